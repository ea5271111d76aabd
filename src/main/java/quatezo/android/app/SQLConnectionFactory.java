/*
 * Opens a SQLite file at version 1 without creating or changing any table. Both lifecycle
 * callbacks only log, so a higher DATABASE_VERSION would reach onUpgrade and change no schema.
 */
package quatezo.android.app;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the legacy app database; its data has moved to the user database.
 */
public class SQLConnectionFactory extends SQLiteOpenHelper {
    private static final String LOG_TAG = SQLConnectionFactory.class.getSimpleName();
    private static final String DATABASE_NAME = "mcontrol.db";
    private static final int DATABASE_VERSION = 1;

    public SQLConnectionFactory(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        ClientLog.i(LOG_TAG, "onCreate " + DATABASE_NAME);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        ClientLog.i(LOG_TAG, "onUpgrade " + oldVersion + " -> " + newVersion);
    }
}
