/*
 * Shows a list of DeviceProperty entries as rows of name and value text, each row inflated from
 * the layout passed in, which must contain the rowInfoName and rowInfoValue text views. getView
 * inflates a row only when no recycled view is offered, and caches both text views in a ViewHolder
 * stored as the view's tag. bindRow then fills them from the item at that position.
 */
package app.devicestate;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.deskcenter.mobile.R;

import java.util.List;

public class InfoRowAdapter extends ArrayAdapter<DeviceProperty> {
    private final Context context;
    private final int layoutId;
    private final List<DeviceProperty> items;

    public InfoRowAdapter(Context context, int layoutId,
                          List<DeviceProperty> items) {
        super(context, layoutId, items);
        this.layoutId = layoutId;
        this.context = context;
        this.items = items;
    }

    /**
     * The name always gets ": " appended, so key "Battery" shows as "Battery: ". A null value
     * writes an empty string rather than skipping the set, so a recycled row never keeps the
     * previous item's value.
     */
    public void bindRow(InfoRowAdapter.ViewHolder holder, DeviceProperty item) {
        holder.nameView.setText(item.getKey() + ": ");

        if (item.getValue() != null) {
            String valueString = item.getValue().toString();
            holder.valueView.setText(valueString);
        } else
            holder.valueView.setText("");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        InfoRowAdapter.ViewHolder holder = null;

        if (convertView == null) {
            // The cast needs the adapter's context to be an Activity; any other Context throws
            // ClassCastException here.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            convertView = inflater.inflate(layoutId, parent, false);

            holder = new InfoRowAdapter.ViewHolder();
            holder.nameView = (TextView) convertView.findViewById(R.id.rowInfoName);
            holder.valueView = (TextView) convertView.findViewById(R.id.rowInfoValue);
            convertView.setTag(holder);
        } else {
            // This relies on every recycled view having come from this method, which is what
            // attaches the holder at the tag.
            holder = (InfoRowAdapter.ViewHolder) convertView.getTag();
        }

        DeviceProperty item = items.get(position);
        bindRow(holder, item);
        return convertView;
    }

    static class ViewHolder {
        TextView nameView;
        TextView valueView;
    }
}
