/*
 * Stores stat records in the SQLite table "stat" created by StatDatabaseHelper: insert, read by
 * priority, and delete by id list or by age. Errors are logged and turned into -1, an empty list
 * or 0 instead of being thrown.
 */
package cn.alletia.nga.stat.report;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import cn.brivovia.library.log.core.Logger;
import cn.alletia.nga.stat.model.StatRecord;

import java.util.ArrayList;
import java.util.List;

public class StatDatabase {

    private static final Logger logger = Logger.getLogger(StatDatabase.class.getName());

    private Context context;

    private SQLiteDatabase db;

    /**
     * Throws IllegalArgumentException for a null context or an empty file name. It opens a
     * writable database at once, so table creation happens during construction.
     */
    public StatDatabase(Context context, String dbFile) {
        if (context == null || TextUtils.isEmpty(dbFile)) {
            throw new IllegalArgumentException("parameter error.");
        }

        this.context = context;
        db = new StatDatabaseHelper(this, this.context, dbFile, null, 1).getWritableDatabase();
    }

    /**
     * _id is left out so SQLite assigns it. Returns the new row id, or -1 on failure, including an
     * OutOfMemoryError from a large blob.
     */
    public final long insert(StatRecord entity) {
        try {
            ContentValues values = new ContentValues();
            values.put("data", entity.data);
            values.put("priority", entity.priority);
            values.put("insert_time", entity.insertTime);
            values.put("extend1", entity.extend1);
            values.put("extend2", entity.extend2);
            long result = db.insert("stat", null, values);
            logger.debug("Stat# result: " + result);
            return result;
        } catch (Exception e) {
            logger.error(e);
        } catch (OutOfMemoryError e) {
            logger.error(e);
        }
        return -1L;
    }

    /**
     * A null projection returns every column in table order, so indices 0 to 5 match the CREATE
     * TABLE order: _id, data, priority, insert_time, extend1, extend2.
     */
    private List<StatRecord> query(String selection, String[] selectionArgs) {
        List<StatRecord> list = new ArrayList<StatRecord>();
        Cursor cursor = null;
        try {
            cursor = db.query("stat", null, selection, selectionArgs, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    int id = cursor.getInt(0);
                    byte[] content = cursor.getBlob(1);
                    int priority = cursor.getInt(2);
                    long insertTime = cursor.getLong(3);
                    int extend1 = cursor.getInt(4);
                    String extend2 = cursor.getString(5);

                    StatRecord entity = new StatRecord(id, content, priority, insertTime, extend1, extend2);
                    list.add(entity);

                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            logger.error(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return list;
    }

    /**
     * Priority 1 returns every record whatever its stored priority; any other value returns only
     * exact matches.
     */
    public final List<StatRecord> queryByPriority(int priority) {
        List<StatRecord> list;
        if (priority == 1) {
            list = query(null, null);
        } else {
            list = query("priority=?", new String[]{String.valueOf(priority)});
        }

        return list;
    }

    /**
     * whereClause must already be an SQL list in parentheses, e.g. "(3,5,9)", which becomes "_id
     * in (3,5,9)". Returns the number of rows deleted, or 0 on error.
     */
    public final int deleteWhere(String whereClause) {
        int result = 0;
        try {
            whereClause = "_id in " + whereClause;
            String[] whereArgs = null;
            result = db.delete("stat", whereClause, whereArgs);
            logger.debug("Stat# result: " + result);
        } catch (Exception e) {
            logger.error(e);
            result = 0;
        }

        return result;
    }

    /**
     * The comparison is strict: with time 1000, a row at 999 is deleted and a row at 1000 is kept.
     */
    public final int deleteOlderThan(final long time) {
        int count = 0;
        try {
            StringBuilder whereClause = new StringBuilder();
            whereClause.append("insert_time<").append(time);
            String[] whereArgs = null;
            count = db.delete("stat", whereClause.toString(), whereArgs);
        } catch (Exception e) {
            logger.error(e);
        }

        return count;
    }
}
