/*
 * Application subclass that supplies this app's branding and SQLite-backed repositories through
 * the base class's singleton factory methods. At startup it registers flows, records Google Play
 * Services availability and sets a default language. It keeps per-title quiz attempt counts in a
 * static map that exists only after onCreate runs. Two reset paths, restartAppication and signIn,
 * clear credentials, the database, unit data and sync state, and can then restart the app.
 */
package com.velbetec.speechtrainer.sp;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.facebook.Session;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.branding.Branding;
import com.velbetec.speechtrainer.session.ScoresStorageManager;
import com.velbetec.speechtrainer.sp.facebook.FacebookUtilities;
import com.velbetec.speechtrainer.sp.main.SpMainActivity;
import com.velbetec.speechtrainer.sp.sqlite.VelbeTecSqliteConnection;
import com.velbetec.speechtrainer.sp.sqlite.repositories.RankingRepository;
import com.velbetec.speechtrainer.sp.sqlite.repositories.ScoresRepository;
import com.velbetec.speechtrainer.sp.sqlite.repositories.UnitsDataRepository;
import com.velbetec.speechtrainer.sp.sqlite.repositories.UserDataRepository;
import com.velbetec.speechtrainer.sqlite.base.SqliteConnectionBase;
import com.velbetec.speechtrainer.unit.UnitsDataStorage;
import com.velbetec.speechtrainer.unit.UnitsProvider;
import com.velbetec.speechtrainer.userdata.UserDataManager;
import com.velbetec.speechtrainer.userdata.ranking.RankingData;

import java.io.File;
import java.util.HashMap;

/**
 * VelbeTec Trainer Application.
 * this class will contain all default overrides.
 *
 */
public class SpTrainerApplication extends TrainerApplication 
{	
	/**
	 * Set once in onCreate and false until then.
	 */
	private static boolean mGoogleServicesAvailable = false;
	/**
	 * Maps a quiz title to its attempt count. It is null until onCreate, and restartAttempts
	 * replaces it with an empty map.
	 */
	public static HashMap<String, Integer> mQuizAttempt	= null;

    @Override
    public void onCreate() 
    {
        super.onCreate();
        ((SpBranding)getBranding()).registerFlow(getApplicationContext());      
        // Any status other than SUCCESS counts as unavailable.
        mGoogleServicesAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext()) == ConnectionResult.SUCCESS;
        mQuizAttempt = new HashMap<String, Integer>();
        setDefaultLanguage();
    }        
    
    /**
     * The resource default is applied only when it is non-empty, a config exists and no locale is
     * set yet, so a locale already chosen is kept.
     */
    protected void setDefaultLanguage () {
    	// This function will set the default language for the app according to the resource file.
    	String defaultLang = getString(R.string.default_starting_language);
    	if(defaultLang != null && defaultLang.length() > 0 && getConfig() != null && getConfig().getCurrentLocaleId() == null) {
    		getConfig().setCurrentLocaleId(defaultLang);
    	}
    }
    
	/**
	 * The first call for a title stores 1 and each later call adds 1. For example, three calls
	 * with "Quiz A" leave 3.
	 */
	public static void addQuizAttempt(String title)
    {
  	  if(mQuizAttempt.containsKey(title))
  	  {
  		 int value = mQuizAttempt.get(title);
  		 mQuizAttempt.put(title, value + 1);   		  
  	  }
  	  else if(!mQuizAttempt.containsKey(title))
  	  {
  		  mQuizAttempt.put(title, 1);
  	  }
    }
  	  
  	 /**
  	  * Returns -1 for a title never recorded, which keeps "never attempted" apart from any real
  	  * count of 1 or more.
  	  */
  	 public static int getQuizAttempt(String title)
  	 {
	  	  if(mQuizAttempt.containsKey(title))
	  		return mQuizAttempt.get(title);
	  	  else
	  		return -1;
 	 }
	
  	 public static void restartAttempts()
  	 {
  		mQuizAttempt = new HashMap<String, Integer>();
  	 }
    
	@Override
    protected Branding createBrandingSingleton() 
	{
		return new SpBranding();
	}
	
	@Override
    protected SqliteConnectionBase createSqliteSingleton() 
	{
		return new VelbeTecSqliteConnection(getApplicationContext());
	}
	
	/**
	 * All four repositories below are built on the same msSqlite connection held by the base
	 * class.
	 */
	@Override
	public UnitsDataStorage createUnitsDataStorageSingleton() 
	{
		return new UnitsDataRepository(msSqlite);
	}
	
	@Override
	public RankingData createRankingDataSingleton() 
	{
		return new RankingRepository(msSqlite);
	}	

	@Override
	public UserDataManager createUserDataManagerSingleton() 
	{
		return new UserDataRepository(msSqlite);
	}

	@Override
	public ScoresStorageManager createScoresStorageManagerSingleton() 
	{
		return new ScoresRepository(msSqlite);
	}

    /**
     * @return whether Google Play Services are available on this device
     */
	public static boolean isGoogleServicesAvailable()
	{
		return mGoogleServicesAvailable;
	}

	public static void purgeDB()
	{
		msSqlite.purgeDB();
	}
		
	/**
	 * When the user has default credentials, those are reset to nulls and the LMS session expiry
	 * is set to -1. Otherwise user data, LMS session data, the active Facebook session and the
	 * cached Facebook user are all cleared. The shared wipe of the login flag, alias, database,
	 * quiz attempts, unit metadata, downloaded units, sync time, download manager and app files
	 * follows either way.
	 */
	public void restartAppication(boolean isRestart)
	{		
		final UserDataManager mUserDataManager = this.getUserData();
				
		if(mUserDataManager.isDefaultCredentials())
		{
			this.getUserData().setCredentials(null, null,true);
			this.getUserData().setLmsSessionExpirationTime(-1L);
		}
		else
		{	
			this.getUserData().clearUserData();
			this.getUserData().clearLmsSessionData();
		
			if(Session.getActiveSession() != null)
				Session.getActiveSession().closeAndClearTokenInformation();
			
			FacebookUtilities.fbUser = null;
		}
		
		SharedPreferences sharedPref =  PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
		SharedPreferences.Editor editor = sharedPref.edit();				
		// commit() writes the flag synchronously rather than in the background.
		editor.putBoolean(SpMainActivity.SHOW_LOGIN_KEY, true).commit();	

		this.getConfig().setUserAlias(null);
		SpTrainerApplication.purgeDB();	
		SpTrainerApplication.restartAttempts();
		this.getUnitsDataStorage().clearUnitsMetadata();
		UnitsProvider.getInstance().deleteDownloadedUnits();	
		this.getLmsConnector().resetLastSyncTime(getApplicationContext());						
		this.restartDownloadManager();
		this.clearApplicationData();
		
		if(isRestart)
			this.restart();
	}

	/**
	 * The parent of the cache directory is the app's data directory. Every entry in it except
	 * "lib" is removed recursively.
	 */
	public void clearApplicationData() {
	      
	    File cache = getCacheDir();
	    File appDir = new File(cache.getParent());
	    if (appDir.exists()){
	        String[] children = appDir.list();
	        for (String s : children) {
	            if (!s.equals("lib")) {
	                deleteDir(new File(appDir, s));
	                Log.i("TAG", "File /data/data/APP_PACKAGE/" + s +" DELETED");
	            }
	        }
	    }
	}
	
	/**
	 * Empties directories depth-first before deleting them, because File.delete cannot remove a
	 * non-empty directory. It returns false at the first child that fails to delete, and a plain
	 * file goes straight to delete.
	 */
	public static boolean deleteDir(File dir) {
	    if (dir != null && dir.isDirectory()) {
	        String[] children = dir.list();
	        for (int i = 0; i < children.length; i++) {
	            boolean success = deleteDir(new File(dir, children[i]));
	            if (!success) {
	                return false;
	            }
	        }
	    }
	    return dir.delete();
	}
	
	/**
	 * Performs the same credential reset as restartAppication, but sets the login flag only when
	 * showLogin is true. It also deletes the profile file and leaves the rest of the app's files
	 * in place.
	 */
	public void signIn(boolean showLogin, boolean isRestart)
	{	
		final UserDataManager mUserDataManager = this.getUserData();
	
		if(mUserDataManager.isDefaultCredentials())
		{
			this.getUserData().setCredentials(null, null,true);
			this.getUserData().setLmsSessionExpirationTime(-1L);
		}
		else
		{	
			this.getUserData().clearUserData();
			this.getUserData().clearLmsSessionData();
		
			if(Session.getActiveSession() != null)
				Session.getActiveSession().closeAndClearTokenInformation();
			
			FacebookUtilities.fbUser = null;
		}
		
		if(showLogin)
		{
			SharedPreferences sharedPref =  PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
			SharedPreferences.Editor editor = sharedPref.edit();				
			editor.putBoolean(SpMainActivity.SHOW_LOGIN_KEY, true).commit();	
		}

		File profile = new File(this.getConfig().getProfileFilePath());
		// The boolean result is ignored, so a missing profile file does not stop the reset.
		profile.delete();
		
		this.getConfig().setUserAlias(null);
		SpTrainerApplication.purgeDB();	
		SpTrainerApplication.restartAttempts();
		this.getUnitsDataStorage().clearUnitsMetadata();
		UnitsProvider.getInstance().deleteDownloadedUnits();	
		this.getLmsConnector().resetLastSyncTime(getApplicationContext());						
		this.restartDownloadManager();
		
		if(isRestart)
			this.restart();
	}	
	
}
