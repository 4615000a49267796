/*
 * Shows a list of ComplianceItem objects as rows built from compliance_row, each with the item's
 * title and description. getView reuses recycled rows when the list offers one. The two TextViews
 * are looked up once per inflated row and cached in a ViewHolder stored as the row's tag. bindRow
 * then copies the item's text into those views.
 */
package app.compliance;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.deskcenter.mobile.R;

import java.util.List;

public class ComplianceAdapter extends ArrayAdapter<ComplianceItem> {

  private final Activity activity;
  /**
   * Same list reference handed to ArrayAdapter, so getView's lookups by position match what the
   * superclass counts.
   */
  private final List<ComplianceItem> items;
  
  public ComplianceAdapter(Activity activity, List<ComplianceItem> items){
    super(activity, R.layout.compliance_row, items);
    this.activity = activity;
    this.items = items;
  }
  static class ViewHolder {
    TextView title;
    TextView description;
  }
  
  private void bindRow(ViewHolder rowData, ComplianceItem item) {
   rowData.title.setText(item.getTitle()); 
   rowData.description.setText(item.getDescription()); 
   
  }
  

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View rowView = convertView;

    ViewHolder viewHolder = null;
    if (rowView == null) {
      LayoutInflater inflater = activity.getLayoutInflater();
      // Passing false for attachToRoot lets the list view add the row itself; the parent is still
      // used to size the layout.
      rowView = inflater.inflate(R.layout.compliance_row,
          parent, false);

      // Configure view holder
      viewHolder = new ViewHolder();
      // Both ids come from the app's own R class, like the layout itself.
      viewHolder.title = (TextView)rowView.findViewById(R.id.title);
      viewHolder.description = (TextView)rowView.findViewById(R.id.description);
      rowView.setTag(viewHolder);
    } else {
      // A row inflated in the branch above carries its ViewHolder as its tag, so the casts and
      // lookups are not repeated on reuse.
      viewHolder = (ViewHolder) rowView.getTag();
    }

    // Bind the item at this position
    ComplianceItem item = items.get(position);
    bindRow(viewHolder, item);
    return rowView;
  }

}
