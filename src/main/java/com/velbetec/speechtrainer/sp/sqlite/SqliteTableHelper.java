/*
 * Defines the app's SQLite schema and its migrations. Every table is created with IF NOT EXISTS,
 * so each create call can run again without harm. createTables builds the full schema for a new
 * database. updateTables walks oldVersion forward through numbered stages and then ensures the
 * Ranking table exists. purgeTables deletes rows but keeps the tables.
 */
package com.velbetec.speechtrainer.sp.sqlite;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.velbetec.common.SpLog;
import com.velbetec.speechtrainer.sqlite.DBUtils;
import com.velbetec.speechtrainer.sqlite.base.ITablesHelper;

import java.util.List;

public class SqliteTableHelper implements ITablesHelper
{
    private static final String TAG = "SQLITE_TABLE_HELPER";
    private Context mContext;

    public SqliteTableHelper(Context ctx)
    {
        mContext = ctx;
    }

    @Override
    public void createTables(SQLiteDatabase db)
    {
        createUnitsMetadataTable(db);
        createCategoriesTable(db);
        createUnitsCategoriesTable(db);
        createCategoriesInfoTable(db);
        createSpeakingSessionsTable(db);
        createSessionsSentencesTable(db);
        createListeningSessionsTable(db);
        createServerMessagesTable(db);
        createRankingTable(db);
    }

    @Override
    public void updateTables(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        SpLog.i(TAG, String.format("upgrading db. old version %d, new version %d", oldVersion, newVersion));
        // Stage for schema 9 and below: it adds the category tables and any columns that older
        // Categories or SpeakingSession tables lack.
        if (oldVersion <= 9)
        {
            //upgrade to 10
            SpLog.i(TAG, "Upgrading to schema 10...");
            createCategoriesTable(db);
            createUnitsCategoriesTable(db);
            createCategoriesInfoTable(db);

            // CREATE TABLE IF NOT EXISTS leaves an existing older table with its old columns, so
            // missing columns are added one by one. Each ALTER is guarded by a contains check
            // because ADD COLUMN fails if the column already exists, and a null column list skips
            // the ALTER entirely.
            List<String> colsCat = DBUtils.getColumns(db,"Categories");
            List<String> colsSpeakingSessions = DBUtils.getColumns(db,"SpeakingSession");

            if ((colsCat !=null) && (!colsCat.contains("OrderIndex")))
                db.execSQL("ALTER TABLE Categories ADD COLUMN OrderIndex INTEGER;");
            if ((colsSpeakingSessions !=null) && (!colsSpeakingSessions.contains("DialogNumber")))
                db.execSQL("ALTER TABLE SpeakingSession ADD COLUMN DialogNumber INTEGER;");
            if ((colsSpeakingSessions !=null) && (!colsSpeakingSessions.contains("DialogGrade")))
                db.execSQL("ALTER TABLE SpeakingSession ADD COLUMN DialogGrade DOUBLE;");
            if ((colsSpeakingSessions !=null) && (!colsSpeakingSessions.contains("NumOfSentences")))
                db.execSQL("ALTER TABLE SpeakingSession ADD COLUMN NumOfSentences INTEGER;");

            // Bumping the version lets the next stage run in the same call. For example, 9 becomes
            // 10, enters the stage for 10, and ends at 11. Any version at or below 10 reaches the
            // second stage.
            oldVersion++;
        }

        // Stage for schema 10: it empties Units and UnitsCategories and removes the metadata id
        // and version preference keys that VelbeTecSqliteConnection.onCreate seeds.
        if (oldVersion <= 10)
        {
            //upgrade to 11
            db.delete("Units", null, null);
            db.delete("UnitsCategories", null, null);

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            SharedPreferences.Editor edt = prefs.edit();
            edt.remove(VelbeTecSqliteConnection.METADATA_ID);
            edt.remove(VelbeTecSqliteConnection.METADATA_VERSION);
            edt.commit();

            oldVersion++;
        }

        // This runs after every upgrade whatever the old version, so databases from before Ranking
        // existed gain it. When the table is already there, the call does nothing.
        createRankingTable(db);
    }

    @Override
    public void purgeTables(SQLiteDatabase db, String... tableNames)
    {
        // A null where clause deletes every row of each named table. The table definitions stay.
        for(String table : tableNames)
            db.delete(table, null, null);
    }

    private void createUnitsMetadataTable(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE IF NOT EXISTS Units (Id INTEGER PRIMARY KEY, Name TEXT, Type TEXT, Level TEXT, Version TEXT, Free INTEGER, SortOrder INTEGER, UnitSize INTEGER, PosterUrl TEXT, AverageScore REAL, Coverage REAL);");
    }

    private void createCategoriesTable(SQLiteDatabase db)
    {
        // OrderIndex is part of the fresh definition, matching the column the schema 10 upgrade
        // adds to older tables.
        db.execSQL("CREATE TABLE IF NOT EXISTS Categories (" +
                   "CategoryId INTEGER PRIMARY KEY, TabName TEXT, DisplayName TEXT, Description TEXT, " +
                   "ImageURL TEXT, StartLevel INTEGER, EndLevel INTEGER, UnlockedUnits INTEGER, FreeUnits INTEGER, Color TEXT, OrderIndex INTEGER);");
    }

    private void createUnitsCategoriesTable(SQLiteDatabase db)
    {
        // The composite primary key stops the same category and unit pair from being stored twice.
        db.execSQL("CREATE TABLE IF NOT EXISTS UnitsCategories (" +
                   "CategoryId INTEGER NOT NULL, UnitMetadataId INTEGER NOT NULL, " +
                   "PRIMARY KEY (CategoryId, UnitMetadataId) );");
    }

    private void createCategoriesInfoTable(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE IF NOT EXISTS CategoriesInfo (" +
                    "CategoryId INTEGER PRIMARY KEY, LevelIndex INTEGER, LevelTimestamp BIGINT);");
    }


    private void createSpeakingSessionsTable(SQLiteDatabase db)
    {
        // DialogNumber, DialogGrade and NumOfSentences are the same columns the upgrade adds to
        // older SpeakingSession tables.
        db.execSQL("CREATE TABLE IF NOT EXISTS SpeakingSession (SessionId INTEGER PRIMARY KEY, UnitId INTEGER, UnitLevel INTEGER, SessionTime INTEGER, DialogNumber INTEGER, DialogGrade DOUBLE, NumOfSentences INTEGER);");
    }

    private void createSessionsSentencesTable(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE IF NOT EXISTS SessionSentence (SentenceId INTEGER PRIMARY KEY, SessionId INTEGER, NodeId INTEGER, Grade INTEGER, RankLevel INTEGER);");
    }

    private void createListeningSessionsTable(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE IF NOT EXISTS ListeningSession (SessionId INTEGER PRIMARY KEY, UnitId INTEGER, UnitLevel INTEGER, Questions INTEGER, Answers INTEGER, SessionTime INTEGER);");
    }

    private void createServerMessagesTable(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE IF NOT EXISTS ServerMessages (MessageId INTEGER PRIMARY KEY);");
    }

    private void createRankingTable(SQLiteDatabase db)
    {
        // Ranking has no primary key, so duplicate rank rows are allowed.
        db.execSQL("CREATE TABLE IF NOT EXISTS Ranking (RankLevel INTEGER, RankAchivedTime INTEGER);");
    }
}
