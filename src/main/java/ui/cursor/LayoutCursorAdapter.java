/*
 * Abstract cursor adapter whose newView and newDropDownView both inflate the single layout id
 * passed to the constructor. Each view uses the parent only for layout parameters and is not
 * attached to it.
 */
package ui.cursor;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class LayoutCursorAdapter extends BaseCursorAdapter {
    /**
     * Starts equal to layoutId, and nothing shown here changes it, so drop-down views use the same
     * layout as rows.
     */
    private int dropDownLayoutId;
    private LayoutInflater layoutInflater;
    private int layoutId;

    @Deprecated
    public LayoutCursorAdapter( Context context,  int resId,  Cursor cursor, boolean z) {
        super(context, cursor, z);
        this.layoutId = resId;
        this.dropDownLayoutId = resId;
        this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View newView( Context context,  Cursor cursor,  ViewGroup viewGroup) {
        return this.layoutInflater.inflate(this.layoutId, viewGroup, false);
    }

    @Override
    public View newDropDownView( Context context,  Cursor cursor,  ViewGroup viewGroup) {
        return this.layoutInflater.inflate(this.dropDownLayoutId, viewGroup, false);
    }
}
