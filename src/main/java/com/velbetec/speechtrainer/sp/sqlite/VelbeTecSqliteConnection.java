/*
 * Supplies SqliteConnectionBase with its log tag, its table helper and the list of tables to
 * purge. On first creation it also seeds the unit metadata preferences. The two public keys are
 * shared with SqliteTableHelper, whose schema 10 upgrade removes them.
 */
package com.velbetec.speechtrainer.sp.sqlite;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import com.velbetec.speechtrainer.sqlite.base.ITablesHelper;
import com.velbetec.speechtrainer.sqlite.base.SqliteConnectionBase;

public class VelbeTecSqliteConnection extends SqliteConnectionBase
{
    public VelbeTecSqliteConnection(Context context)
    {
        super(context);
    }

    // Preference key for the id of the unit metadata
    public static final String METADATA_ID = "METADATA_ID";

    // Preference key for the version of the unit metadata
    public static final String METADATA_VERSION = "METADATA_VERSION";


    private static final String TAG = "SP_ST_VelbeTecSqlite_V3";


    @Override
    protected String getTAG()
    {
        return TAG;
    }

    @Override
    protected ITablesHelper createTablesHelper()
    {
        return new SqliteTableHelper(mAppContext);
    }


    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // The metadata id is seeded to 1 and the version to "0" before the base class creates the
        // tables.
        SharedPreferences.Editor editor = mAppPrefs.edit();
        editor.putInt(METADATA_ID, 1);
        editor.putString(METADATA_VERSION, "0");
        editor.commit();

        super.onCreate(db);
    }

    @Override
    public synchronized void purgeDB()
    {
        // Ranking is left out of this list, so ranking rows survive a purge while all other tables
        // are emptied.
        mTablesHelper.purgeTables(getWritableDatabase(), "Units", "Categories", "UnitsCategories", "CategoriesInfo","SpeakingSession","SessionSentence", "ListeningSession","ServerMessages");
    }
}
