package ui.cursor;

import android.content.Context;
import android.database.Cursor;
import android.widget.CursorAdapter;

/**
 * Adapter that shows the rows of a cursor; subclasses make and fill the row views.
 */
public abstract class BaseCursorAdapter extends CursorAdapter {

    /**
     * autoRequery true re-queries the cursor when its content changes (deprecated behaviour, run
     * on the UI thread).
     */
    @Deprecated
    public BaseCursorAdapter(Context context, Cursor cursor, boolean autoRequery) {
        super(context, cursor, autoRequery);
    }
}
