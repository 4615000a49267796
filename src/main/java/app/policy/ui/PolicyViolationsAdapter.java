/*
 * Shows a list of strings, one per row, in a layout chosen by the caller, putting each string into
 * the row's policyDetailViolationsLabel text view. Rows are recycled through a ViewHolder stored
 * as the view's tag.
 */
package app.policy.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.deskcenter.mobile.R;

import java.util.List;

public class PolicyViolationsAdapter extends ArrayAdapter<String> {
    private final int layoutId;
    private final Activity activity;
    private final List<String> items;

    public PolicyViolationsAdapter(Activity activity, int layoutId, List<String> items) {
        super(activity, layoutId, items);
        this.layoutId = layoutId;
        this.activity = activity;
        this.items = items;
    }

    /**
     * Looks up the label on every bind, so a recycled view's holder always points at that view's
     * own label.
     */
    private void bindView(ViewHolder holder, int position, View convertView) {
        holder.label = convertView.findViewById(R.id.policyDetailViolationsLabel);
        holder.label.setText(items.get(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new view is inflated only when there is none to reuse; attach is false so the list,
        // not the inflater, adds it to parent.
        if (convertView == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            convertView = inflater.inflate(layoutId, parent, false);
            holder = new ViewHolder();
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        bindView(holder, position, convertView);
        return convertView;
    }

    static class ViewHolder {
        TextView label;
    }
}
