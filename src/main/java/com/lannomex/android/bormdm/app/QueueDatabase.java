package com.lannomex.android.bormdm.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lannomex.android.bormdm.app.queue.QueueItem;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * SQLite-backed FIFO of serialized QueueItems; each queue name is its own database file with one
 * table.
 */
public class QueueDatabase<T extends QueueItem> extends SQLiteOpenHelper {
    private final String queueName;
    /**
     * Static so all instances for the same queue name share one open connection.
     */
    private static final Map<String, SQLiteDatabase> databases = new ConcurrentHashMap<>();
    private static final String DB_NAME = "DbQueue";

    private final static String TABLE_DB_QUEUE = "DbQueue";
    private final static String KEY_ID = "_id";
    private final static String KEY_OBJECT = "object_data";

    public QueueDatabase(Context context, String queueName) {
        super(Util.getDatabaseContext(context), queueName, null, 1);
        this.queueName = queueName;
    }

    /**
     * Double-checked open, locked on the shared map so that queue threads open each database once.
     */
    private SQLiteDatabase getDatabase() {
        // each queue thread has its own object but the database
        // is reusable and shared between threads
        if (!databases.containsKey(queueName)) {
            synchronized (databases) {
                if (!databases.containsKey(queueName)) {
                    databases.put(queueName, this.getWritableDatabase());
                }
            }
        }
        return databases.get(queueName);
    }

    private byte[] serialize(Serializable object) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(baos);
        oos.writeObject(object);
        oos.close();
        return baos.toByteArray();
    }

    /**
     * Uses Java serialization; changing an item class's serialVersionUID or removing it makes
     * stored rows unreadable.
     */
    private Object deserialize(byte[] objectData) throws IOException, ClassNotFoundException {
        ByteArrayInputStream bais = new ByteArrayInputStream(objectData);
        ObjectInputStream ois = new ObjectInputStream(bais);
        Object object = ois.readObject();
        ois.close();
        return object;
    }

    /**
     * Returns the list of items stored in this database. If maxItems exceeds the amount
     * of items in the queue, less are returned.
     */
    public List<T> getItems(int maxItems) {
        List<T> doFilterList = new ArrayList<>();
        try {
            String selectQuery = "SELECT  * FROM " + TABLE_DB_QUEUE;
            Cursor cursor = getDatabase().rawQuery(selectQuery, null);

            if (cursor.moveToFirst()) {
                int index = 0;
                do {
                    long itemId = cursor.getLong(0);
                    byte[] objectData = cursor.getBlob(1);
                    try {
                        T object = (T) deserialize(objectData);
                        object.setQueueId(itemId);
                        doFilterList.add(object);
                    } catch (IOException e) {
                        AppLogger.logException(DB_NAME, "IOException at getAllItems", e);
                    } catch (ClassNotFoundException | IllegalArgumentException e) {
                        AppLogger.logException(DB_NAME, "Exception at getAllItems", e);
                        deleteItem(itemId);
                    }
                    index++;
                } while (cursor.moveToNext() && index < maxItems);
            }
            cursor.close();
        } catch (Exception e) {
            AppLogger.logException(DB_NAME, "Exception at getAllItems!", e);
        }
        return doFilterList;
    }

    /**
     * Reads and returns the item at the given position in the queue, or null if there is none.
     * An item whose class cannot be found is deleted from the queue.
     */
    public T peekItemAt(int position) {
        T item = null;
        try {
            String selectQuery = "SELECT * FROM " + TABLE_DB_QUEUE
                    + " ORDER BY _id LIMIT 1 OFFSET " + position;
            Cursor cursor = getDatabase().rawQuery(selectQuery, null);
            if (cursor.moveToFirst()) {
                long itemId = cursor.getLong(0);
                byte[] objectData = cursor.getBlob(1);
                try {
                    T object = (T) deserialize(objectData);
                    object.setQueueId(itemId);
                    item = object;
                } catch (ClassNotFoundException e) {
                    AppLogger.logException(DB_NAME, "ClassNotFoundException at pop", e);
                    deleteItem(itemId);
                }
            }
            cursor.close();
        } catch (Exception e) {
            AppLogger.logException(DB_NAME, "Exception at pop", e);
        }
        return item;
    }

    /**
     * Reads and returns the first item from the queue if present. Otherwise returns null.
     * <p>
     * If the item could not be read due to class not found etc reasons, the item state is treated
     * as an error and it is deleted from the queue. This is done to enable the rest of the
     * items to be handled by the client application as even a single corrupt entry blocks the
     * whole queue. However the users should always be logging the errors somehow!
     *
     * @return The first item from the queue.
     */
    public T popFirst() {
        return fetchFirst(true);
    }

    /**
     * Reads and returns the first item from the queue. Request does not remove the
     * entry from the queue.
     *
     * @return The first item from the queue.
     */
    public T peekFirst() {
        return fetchFirst(false);
    }


    /**
     * Reads the lowest _id. When delete is true it removes the row only after a successful read,
     * so undecodable rows are deleted in both modes.
     */
    private T fetchFirst(boolean delete) {
        T doFilter = null;
        Cursor cursor = null;
        try {
            String selectMinQuery = "SELECT * FROM " + TABLE_DB_QUEUE
                    + " WHERE _id=(SELECT MIN(_id) FROM " + TABLE_DB_QUEUE + ")";

            cursor = getDatabase().rawQuery(selectMinQuery, null);
            if (cursor.moveToFirst()) {
                long itemId = cursor.getLong(0);
                byte[] objectData = cursor.getBlob(1);
                try {
                    T object = (T) deserialize(objectData);
                    object.setQueueId(itemId);
                    doFilter = object;
                    if (delete) {
                        deleteItem(itemId);
                    }
                } catch (ClassNotFoundException | InvalidClassException e) {
                    // this probably means that we were able to write the object but not read it
                    // to prevent the rest of the queue to be blocked, delete the item
                    AppLogger.logException(DB_NAME, "ClassNotFoundException at pop", e);
                    deleteItem(itemId);
                }
            }
        } catch (Exception e) {
            AppLogger.logException(DB_NAME, "Exception at pop", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return doFilter;
    }

    /**
     * Counts by loading all rows; returns 0 on any error, which is indistinguishable from empty.
     */
    public int getItemCount() {
        try {
            String countQuery = "SELECT  * FROM " + TABLE_DB_QUEUE;
            Cursor cursor = getDatabase().rawQuery(countQuery, null);
            int count = cursor.getCount();
            cursor.close();
            return count;
        } catch (Exception e) {
            AppLogger.logException(DB_NAME, "Exception at getItemCount", e);
            return 0;
        }
    }

    /**
     * Returns the new row id or -1. Reusing an existing queue id makes the insert fail on the
     * primary key if that row still exists.
     */
    public long pushItem(T object) {
        try {
            Long itemId = object.getQueueId();
            byte[] objectData = serialize(object);
            SQLiteDatabase db = getDatabase();
            ContentValues values = new ContentValues();
            // keep the existing id if there is one
            if (itemId != null) {
                values.put(KEY_ID, itemId);
            }
            values.put(KEY_OBJECT, objectData);
            long id = db.insert(TABLE_DB_QUEUE, null, values);
            // set the id to the object
            if (id == -1) {
                AppLogger.logError(DB_NAME, "Cannot push item: " + object);
            } else {
                object.setQueueId(id);
            }
            return id;
        } catch (Exception e) {
            AppLogger.logException(DB_NAME, "Exception at push", e);
        }
        return -1L;
    }

    /**
     * Returns false when the object has no id, no row matches, or serialization fails.
     */
    public boolean updateItem(T object) {
        Long itemId = object.getQueueId();
        if (itemId == null) {
            // something must be broken it does not have queue id
            AppLogger.logWarning(DB_NAME, "queueId is null cannot update");
            return false;
        }
        SQLiteDatabase database = getDatabase();

        try {
            byte[] objectData = serialize(object);
            ContentValues values = new ContentValues();
            values.put(KEY_OBJECT, objectData);
            int result = database.update(TABLE_DB_QUEUE, values, KEY_ID + "=?",
                    new String[]{String.valueOf(itemId)});
            return (result != 0);
        } catch (Exception e) {
            AppLogger.logException(DB_NAME, "IOException at pop", e);
            return false;
        }
    }

    public void clearQueue() {
        String deleteQuery = "DELETE FROM " + TABLE_DB_QUEUE;
        getDatabase().execSQL(deleteQuery);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String createTable = "CREATE TABLE " + TABLE_DB_QUEUE + "("
                + KEY_ID + " INTEGER PRIMARY KEY,"
                + KEY_OBJECT + " BLOB" + ")";
        db.execSQL(createTable);
    }

    /**
     * Any version change drops all queued items.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_DB_QUEUE);
        // Create tables again
        onCreate(db);
    }

    public void deleteItem(long itemId) {
        try {
            getDatabase().delete(TABLE_DB_QUEUE, KEY_ID + " = ?",
                    new String[]{String.valueOf(itemId)});
        } catch (Exception e) {
            AppLogger.logException(DB_NAME, "Exception at deleteItem", e);
        }
    }

    /**
     * Limited to 10000 items; larger queues are silently truncated.
     */
    public List<T> getAllQueuedItems() {
        final int BLOCK = 10000;
        return getItems(BLOCK);
    }
}
