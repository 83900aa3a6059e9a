/*
 * Creates the stat table on first open; the schema version is fixed at 1 and upgrades do nothing.
 */
package cn.alletia.nga.stat.report;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

final class StatDatabaseHelper extends SQLiteOpenHelper {
    /**
     * statDatabase, factory and version are ignored; the helper always uses the default cursor
     * factory and version 1.
     */
    StatDatabaseHelper(StatDatabase statDatabase, Context context, String name,
            SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, null, 1);
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        // StatDatabase reads columns by position, so this column order must not change.
        db.execSQL("CREATE TABLE IF NOT EXISTS stat(_id integer primary key AUTOINCREMENT,data blob,priority int,insert_time long,extend1 int,extend2 text)");
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
