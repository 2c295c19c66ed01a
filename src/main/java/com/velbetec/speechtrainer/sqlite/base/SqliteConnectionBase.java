package com.velbetec.speechtrainer.sqlite.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;

import com.velbetec.common.SpLog;
import com.velbetec.speechtrainer.OriginOfLifeService;

import java.util.EmptyStackException;
import java.util.Stack;

/**
 * Opens the "UserData" database at SQL_SCHEMA_VERSION. Subclasses supply the tables helper, the
 * log tag and the purge step.
 */
public abstract class SqliteConnectionBase extends SQLiteOpenHelper {

	/**
	 * Raising this value makes the framework call onUpgrade with the old and new versions the next
	 * time the database opens.
	 */
	public static final int SQL_SCHEMA_VERSION = 10;
	private static final String SQLITE_FILE_NAME = "UserData";
	protected final Context mAppContext;
	private Stack<Object> mKeepAliveKeys;
	protected final SharedPreferences mAppPrefs;
	protected final ITablesHelper mTablesHelper;
	
	public SqliteConnectionBase(Context context) 
	{
		super(context, SQLITE_FILE_NAME, null, SQL_SCHEMA_VERSION);
		mAppContext = context;
		mAppPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		this.mKeepAliveKeys = new Stack<Object>();
		// This runs from the superclass constructor, so a subclass override executes before that
		// subclass's own fields are initialized.
		mTablesHelper = createTablesHelper();
	}

	protected abstract ITablesHelper createTablesHelper();

	/**
	 * call to release the service keep alive object that was acquired by {@link #keepMeAlive()}.
	 * keepMeAlive and No Need to keep me alive should be called consecutively! .
	 */
	public void releaseMe(){
		Object keepAliveKey;
		try {
			// Keys are released last-in, first-out. A release with no matching keepMeAlive only
			// logs a warning.
			keepAliveKey = mKeepAliveKeys.pop();
			OriginOfLifeService.noNeedToKeepMeAlive(mAppContext, keepAliveKey);
		} catch (EmptyStackException e) {
			SpLog.w(getTAG(), "No key to release from keepalive!", e);
		}
		
	}

	/**
	 * call to mark that the service needs to live.i.e we call some async operation.
	 * keepMeAlive and No Need to keep me alive should be called consecutively! .
	 * Also add this object for keep alive to be used by {@link #releaseMe()}
	 */
	public void keepMeAlive() {
		Object keepAliveKey = OriginOfLifeService.keepMeAlive(mAppContext);
		// Each call holds one key until a matching releaseMe pops it.
		mKeepAliveKeys.push(keepAliveKey);
	}
	/**
	 * returns the shared preferences object used to store application configuration.
	 * @return
	 */
	public SharedPreferences getSharedPreferences(){
		return mAppPrefs;
	}

	/**
	 * called by the framework to create a new DB and all its tables (when installing the application).
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		this.mTablesHelper.createTables(db);
	}
	/**
	 * called by the framework on application upgrade. In case of changes to the DB schema we alter existing tables.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		this.mTablesHelper.updateTables(db, oldVersion, newVersion);
	}

	public Context getApplicationContext(
	)
	{ return this.mAppContext; }

	public void purgeTables(SQLiteDatabase db, String...tables) {
		this.mTablesHelper.purgeTables(db, tables);
	}
	protected abstract String getTAG(
	);
	abstract public void purgeDB(
	);
}
