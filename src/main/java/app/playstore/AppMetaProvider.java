/*
 * Keeps one row of app metadata per package name in a local SQLite table. addOrUpdate inserts a
 * record for a new package and updates the existing row otherwise, and getAppMeta returns the
 * stored row or null. All instances share one writable database handle, opened on first use. The
 * schema is created on first open and rebuilt when upgrading from version 3.
 */
package app.playstore;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.lannomex.android.bormdm.app.scraper.AppMeta;

public class AppMetaProvider extends SQLiteOpenHelper {
    private final Context context;
    /**
     * Static, so the handle opened by the first instance that needs it is reused by every later
     * instance.
     */
    private static volatile SQLiteDatabase writableDatabase;
    private String columnPackageName = "packageName";
    private String columnTitle = "title";
    private String columnPrice = "price";
    private String columnSize = "size";
    private String columnGenre = "genre";
    private String columnContentRating = "contentRating";
    private String columnAdSupported = "adSupported";
    private String columnOffersIAP = "offersIAP";
    private String columnLastUsageBucketStartTime = "lastUsageBucketStartTime";
    private String columnLastUsageDuration = "lastUsageDuration";
    private final String dbName = "AppMeta.db";

    public AppMetaProvider(Context context) {
        // Schema version 4, so opening a version 3 database runs onUpgrade.
        super(context, "AppMeta.db", null, 4);
        this.context = context;
    }

    /**
     * Binds the package name as a parameter. The caller owns the returned cursor and must close
     * it.
     */
    private Cursor queryByPackageName(String packageName) {
        String query = "SELECT * FROM AppMeta WHERE " + this.columnPackageName + "= ?";
        SQLiteDatabase database = getDatabase();
        Cursor rawQuery = database.rawQuery(query, new String[]{packageName});
        return rawQuery;
    }

    private SQLiteDatabase getDatabase() {
        if (writableDatabase == null) {
            synchronized (this) {
                if (writableDatabase == null) {
                    writableDatabase = getWritableDatabase();
                }
            }
        }
        return writableDatabase;
    }

    /**
     * Expects the cursor to be on a row that has every column of the table.
     */
    private AppMeta cursorToAppMeta(Cursor cursor) {
        AppMeta appMeta = new AppMeta();
        appMeta.setPackageName(cursor.getString(cursor.getColumnIndex(this.columnPackageName)));
        appMeta.setTitle(cursor.getString(cursor.getColumnIndex(this.columnTitle)));
        appMeta.setPrice(cursor.getString(cursor.getColumnIndex(this.columnPrice)));
        appMeta.setSize(cursor.getString(cursor.getColumnIndex(this.columnSize)));
        appMeta.setGenre(cursor.getString(cursor.getColumnIndex(this.columnGenre)));
        appMeta.setContentRating(cursor.getString(cursor.getColumnIndex(this.columnContentRating)));
        appMeta.setAdSupported(cursor.getString(cursor.getColumnIndex(this.columnAdSupported)));
        appMeta.setOffersIAP(cursor.getString(cursor.getColumnIndex(this.columnOffersIAP)));
        appMeta.setLastUsageBucketStartTime(cursor.getLong(cursor.getColumnIndex(this.columnLastUsageBucketStartTime)));
        appMeta.setLastUsageDuration(cursor.getLong(cursor.getColumnIndex(this.columnLastUsageDuration)));
        return appMeta;
    }

    public long addOrUpdate(AppMeta appMeta) {
        SQLiteDatabase database = getDatabase();
        // A closed shared handle is replaced, for this call only, by one opened directly under the
        // same database name.
        if (!database.isOpen()) {
            database = this.context.openOrCreateDatabase(this.dbName, Context.MODE_NO_LOCALIZED_COLLATORS, null);
        }
        ContentValues contentValues = new ContentValues();
        contentValues.put(this.columnPackageName, appMeta.getPackageName());
        contentValues.put(this.columnTitle, appMeta.getTitle());
        contentValues.put(this.columnPrice, appMeta.getPrice());
        contentValues.put(this.columnSize, appMeta.getSize());
        contentValues.put(this.columnGenre, appMeta.getGenre());
        contentValues.put(this.columnContentRating, appMeta.getContentRating());
        contentValues.put(this.columnAdSupported, appMeta.getAdSupported());
        contentValues.put(this.columnOffersIAP, appMeta.getOffersIAP());
        // Usage fields are written only when set, so an update with null usage values keeps the
        // stored ones. For example, a row with lastUsageDuration 120 still holds 120 after such an
        // update.
        if (appMeta.getLastUsageBucketStartTime() != null) {
            contentValues.put(this.columnLastUsageBucketStartTime, appMeta.getLastUsageBucketStartTime());
        }
        if (appMeta.getLastUsageDuration() != null) {
            contentValues.put(this.columnLastUsageDuration, appMeta.getLastUsageDuration());
        }
        try {
            // Because packageName is unique, a duplicate insert returns -1 instead of throwing.
            // The method therefore returns a new row id, a count of updated rows, or -1 when the
            // write throws.
            long result=database.insertWithOnConflict("AppMeta", null, contentValues, SQLiteDatabase.CONFLICT_IGNORE);
            // The row already exists: update it and report the number of updated rows
            if (result==-1){
                return database.update("AppMeta", contentValues,
                        this.columnPackageName
                                + "=?", new String[]{appMeta.getPackageName()});
            }
            return result;
        } catch (Exception ex) {
            Log.e("AppMetaDb", "Exception in addOrUpdate: " + ex.getMessage(), ex);
            return -1;
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            // The unique constraint on packageName is what addOrUpdate relies on to detect an
            // existing row. A failure here is logged, not thrown, and leaves no table.
            db.execSQL("CREATE TABLE AppMeta(" +
                    this.columnPackageName + " TEXT unique, " +
                    this.columnTitle + " TEXT, " +
                    this.columnPrice + " TEXT, " +
                    this.columnSize + " TEXT, " +
                    this.columnGenre + " TEXT, " +
                    this.columnContentRating + " TEXT, " +
                    this.columnAdSupported + " TEXT, " +
                    this.columnOffersIAP + " TEXT, " +
                    this.columnLastUsageBucketStartTime + " INTEGER, " +
                    this.columnLastUsageDuration + " INTEGER)");
        } catch (SQLException ex) {
            Log.e("AppMetaDb", "SQLException at onCreate", ex);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The upgrade drops the table, so stored metadata is lost. Any other old version throws.
        if (oldVersion == 3) {
            db.execSQL("DROP TABLE IF EXISTS AppMeta");
            onCreate(db);
        } else {
            throw new IllegalStateException("onUpgrade() with unknown oldVersion " + oldVersion);
        }
    }

    /**
     * Returns the first matching row, or null when none matches or the query fails. The cursor is
     * closed either way.
     */
    public AppMeta getAppMeta(String packageName) {
        AppMeta result = null;
        Cursor cursor = null;
        try {
            cursor = queryByPackageName(packageName);
            if (cursor.moveToFirst()) {
                result = this.cursorToAppMeta(cursor);
            }
        } catch (Exception ex) {
            Log.e("AppMetaDb", "Exception at getCurrentSmsDataForUser: " + ex.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }
}
