package com.velbetec.speechtrainer;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.telephony.TelephonyManager;

import com.velbetec.analytics.IAnalyticsProvider;
import com.velbetec.analytics.SpAnalyticsReport;
import com.velbetec.common.AndroidSpLogger;
import com.velbetec.common.ApplicationDetails;
import com.velbetec.common.SpLog;
import com.velbetec.lms.services.EntryPoint;
import com.velbetec.payments.BillingServiceProvider;
import com.velbetec.speechtrainer.branding.Branding;
import com.velbetec.speechtrainer.downloadmanager.DownloaderService;
import com.velbetec.speechtrainer.downloadmanager.IDownloadManager;
import com.velbetec.speechtrainer.lms.LmsConnector;
import com.velbetec.speechtrainer.lms.LmsConnectorImpl;
import com.velbetec.speechtrainer.naa.NetworkAdaptiveAlgorithm;
import com.velbetec.speechtrainer.naa.NetworkAdaptiveAlgorithmImpl;
import com.velbetec.speechtrainer.session.ScoresStorageManager;
import com.velbetec.speechtrainer.sqlite.base.SqliteConnectionBase;
import com.velbetec.speechtrainer.unit.UnitsDataStorage;
import com.velbetec.speechtrainer.unit.UnitsProvider;
import com.velbetec.speechtrainer.userdata.UserDataManager;
import com.velbetec.speechtrainer.userdata.ranking.RankingData;
import com.velbetec.speechtrainer.workers.AudioInputWorker;

import java.io.File;
import java.util.Random;

/**
 * The Application base class: onCreate creates every singleton the app reaches through the
 * statics below, in the order their constructors need.
 */
public abstract class TrainerApplication extends Application implements AppInitializer.ApplicationMembersSetter {

	private static final String TAG = "SP_ST TrainerApplication";

	private static TrainerApplication msInstance;
	private static ApplicationDetails msApplicationDetails;
	private static Configuration msConfig;
	private static Branding msBranding;
	protected static SqliteConnectionBase msSqlite;
	private static UnitsDataStorage msUnitsDataStorage;
	private static RankingData msRankingData;
	private static UserDataManager msUserData;
	private static ScoresStorageManager msScoresStorage;
	private static LmsConnector msLmsConnector;
	private static NetworkAdaptiveAlgorithm msNaa;
	/**
	 * Created with the class, so static initialisers can use it before onCreate.
	 */
	private static final Random msRandom = new Random();
	private static IDownloadManager msDownloader;
	private static AudioInputWorker msAudioInput;

	private final ServiceConnection mDownloaderConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			if (service instanceof DownloaderService.DownloadServiceBinder) {
				msDownloader = ((DownloaderService.DownloadServiceBinder) service).getService();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			msDownloader = null;
		}
	};

	protected abstract Branding createBrandingSingleton();

	protected abstract SqliteConnectionBase createSqliteSingleton();

	protected abstract UnitsDataStorage createUnitsDataStorageSingleton();

	protected abstract RankingData createRankingDataSingleton();

	protected abstract UserDataManager createUserDataManagerSingleton();

	protected abstract ScoresStorageManager createScoresStorageManagerSingleton();

	@Override
	public void onCreate() {
		super.onCreate();
		msInstance = this;
		SpLog.setImplementation(new AndroidSpLogger());
		Thread.setDefaultUncaughtExceptionHandler(new ChewbaccaUncaughtExceptionHandler(this, Thread.getDefaultUncaughtExceptionHandler()));

		// The configuration reads the application details, and the LMS services read both.
		msApplicationDetails = new TrainerApplicationDetails(this);
		msConfig = new ConfigurationImpl(this);
		// The folder for the user's files: units, the crash log, the profile picture.
		new File(msConfig.getStoragePath()).mkdirs();
		EntryPoint.initialize(msConfig, msApplicationDetails);

		// The repositories share the one SQLite connection.
		msBranding = createBrandingSingleton();
		msSqlite = createSqliteSingleton();
		msUnitsDataStorage = createUnitsDataStorageSingleton();
		msRankingData = createRankingDataSingleton();
		msUserData = createUserDataManagerSingleton();
		msScoresStorage = createScoresStorageManagerSingleton();
		msLmsConnector = new LmsConnectorImpl();

		SpAnalyticsReport.initialize(this, msUserData.getUsername(), msConfig.shouldSendUsageStatistics());
		BillingServiceProvider.initialize(this, getAnalyticsProvider());
		getBranding().registerUnitBuilders(this);
		UnitsProvider.createInstance(getUnitsDataStorage());
		msNaa = new NetworkAdaptiveAlgorithmImpl(this);
		// Bound from the start, so a catalog's first (auto) download finds getDownloader().
		startDownloaderService();

		new AppInitializer(this).start();
	}

	/**
	 * The background initialisation failed: the app goes on without what it could not prepare.
	 */
	@Override
	public void onInitializationFatalFailure() {
		SpLog.e(TAG, "Background initialization failed");
	}

	public static IAnalyticsProvider getAnalyticsProvider() {
		return SpAnalyticsReport.getInstance();
	}

	public static Configuration getConfig() {
		return msConfig;
	}

	public static UserDataManager getUserData() {
		return msUserData;
	}

	public static LmsConnector getLmsConnector() {
		return msLmsConnector;
	}

	public static ScoresStorageManager getSessionsScoresStorage() {
		return msScoresStorage;
	}

	public static UnitsDataStorage getUnitsDataStorage() {
		return msUnitsDataStorage;
	}

	public static ApplicationDetails getApplicationDetails() {
		return msApplicationDetails;
	}

	public static Branding getBranding() {
		return msBranding;
	}

	public static NetworkAdaptiveAlgorithm getNaa() {
		return msNaa;
	}

	public static Random getApplicationRandomizer() {
		return msRandom;
	}

	/**
	 * The downloader service's manager once the service is bound (startDownloaderService).
	 */
	public static IDownloadManager getDownloader() {
		return msDownloader;
	}

	/**
	 * Starts the downloader service and binds to it, so getDownloader returns its manager.
	 */
	public void startDownloaderService() {
		Intent intent = new Intent(this, DownloaderService.class);
		startService(intent);
		bindService(intent, mDownloaderConnection, Context.BIND_AUTO_CREATE);
	}

	public void restartDownloadManager() {
		if (msDownloader != null) {
			msDownloader.recreate();
		}
	}

	/**
	 * Relaunches the launcher activity in a new task, so sign-in and the licence check run again.
	 */
	public static void restart() {
		Intent intent = msInstance.getPackageManager().getLaunchIntentForPackage(msInstance.getPackageName());
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		msInstance.startActivity(intent);
	}

	/**
	 * The clock the LMS session expiry is stored on.
	 */
	public static long getCurrentUtcTimeInMillis() {
		return System.currentTimeMillis();
	}

	public static AudioInputWorker getAudioInput() {
		return msAudioInput;
	}

	/**
	 * Starts reading the microphone with a new worker; a worker still running is stopped first.
	 */
	public static void startAudioInput() {
		stopAudioInput();
		msAudioInput = new AudioInputWorker();
		msAudioInput.start();
	}

	public static void stopAudioInput() {
		if (msAudioInput != null) {
			msAudioInput.stop();
		}
	}

	/**
	 * Device and application details for support mails.
	 */
	public static String getSysInfo() {
		return "Device: " + Build.MANUFACTURER + " " + Build.MODEL + "\n"
				+ "Android: " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")\n"
				+ "Application: " + msApplicationDetails.getClientUserAgent() + "\n"
				+ "Device id: " + msApplicationDetails.getPhonePhysicalIdentification();
	}

	/**
	 * The mobile country code of the current network, or 0 when there is none.
	 */
	public static int getMCC() {
		TelephonyManager tm = (TelephonyManager) msInstance.getSystemService(Context.TELEPHONY_SERVICE);
		String operator = tm == null ? null : tm.getNetworkOperator();
		if (operator == null || operator.length() < 3) {
			return 0;
		}
		try {
			return Integer.parseInt(operator.substring(0, 3));
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
