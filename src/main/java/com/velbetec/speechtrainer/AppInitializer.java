package com.velbetec.speechtrainer;

import android.content.Context;
import android.content.SharedPreferences;

import com.velbetec.common.SpLog;
import com.velbetec.speechtrainer.codecs.CodecFactory;

import java.io.IOException;

/**
 * Runs app startup as a background thread and publishes progress as an integer state that other
 * threads poll through ApplicationInitializer. The steps run in a fixed order: asset copying
 * (state 1), then states 3, 4 (codec creation), 5 (sound loading) and finally 6 (done). stopInit
 * sets a flag that is checked only between steps. Any stop or exception leaves the state at -1
 * through the finally block. An exception also calls onInitializationFatalFailure on the owner.
 * The fields are volatile because the owner reads them from other threads.
 */
class AppInitializer extends Thread implements ApplicationInitializer {

	private static final String TAG = "SP_ST AppInit";

	interface ApplicationMembersSetter {

		Context getApplicationContext();

		void onInitializationFatalFailure();

	}

	// Initialization members.
	private volatile int mState = 0;
	/**
	 * Cleared by stopInit; a step already running finishes before the flag is checked.
	 */
	private volatile boolean mShouldRun = true;
	/**
	 * Becomes true only when a units copy actually starts, so callers can tell a long first-run
	 * copy from a normal start.
	 */
	private volatile boolean mCopyingAssetsFiles = false;

	private final ApplicationMembersSetter mApp;

	public AppInitializer(ApplicationMembersSetter app) {
        this.mApp = app;
    }

    public void run() {
		super.run();
		mCopyingAssetsFiles = false;
		try {
			setInitState(1);
			copyAssetsFiles();
			if (!mShouldRun) {
				return;
			}

			setInitState(3);
			if (!mShouldRun) {
				return;
			}

			setInitState(4);
			CodecFactory.createCodec();
			if (!mShouldRun) {
				return;
			}

			setInitState(5);
			initMySounds();
			if (!mShouldRun) {
				return;
			}

			setInitState(6);

		} catch (Exception ex) {
            SpLog.e(TAG, "Failed to initialize!!! ", ex);
            // Set before the callback, so the owner already sees the failed state inside
            // onInitializationFatalFailure.
            mState = -1;
			mApp.onInitializationFatalFailure();
        } finally {
			// any state other than done (6) means failure (-1)
			if (mState != 6)
				mState = -1;
		}
	}

    public void stopInit() {
        mShouldRun = false;
	}
	
	private void initMySounds() {
		try {
			// A failed sound load is only printed, and startup still reaches state 6.
			MySounds.getInstance().loadSounds(getApplicationContext());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private Context getApplicationContext() {
		return mApp.getApplicationContext();
	}


	/**
	 * Copies speech-trainer units from the assets once per units version, then makes sure the welcome videos are on the card.
	 */
	private void copyAssetsFiles() {
		boolean unitsCopied = false;
		SharedPreferences spUnits = getApplicationContext().getSharedPreferences("units", Context.MODE_PRIVATE);
		int unitsVersion = getApplicationContext().getResources().getInteger(R.integer.units_zip_version);
		// The default of -1 means nothing was copied yet. Units are copied again whenever the
		// units_zip_version resource differs from the stored value.
		if (spUnits.getInt("assets_units_version_copied", -1) == unitsVersion) {
			unitsCopied = true;
		}
		if (!unitsCopied) {
			mCopyingAssetsFiles = true;
			AssetsDataAccess.copyUnitsFromAssetsToCard(getApplicationContext());
			SharedPreferences.Editor e = spUnits.edit();
			// The version is stored only after the copy returns, so a copy that throws is tried
			// again on the next start.
			e.putInt("assets_units_version_copied", unitsVersion);
			e.commit();
		}

		// Runs on every start, not only when units were copied.
		AssetsDataAccess.checkWelcomeFolder(getApplicationContext());
	}

	private void setInitState(int state) {
		mState = state;
	}

	@Override
	public int getInitializationState() {
		return mState;
	}

	@Override
	public boolean isInitializationDone() {
		return mState == 6;
	}

	@Override
	public boolean isInitializationFailed() {
		return mState == -1;
	}

    @Override
    public boolean isCopyingAssetsFiles() {
        return mCopyingAssetsFiles;
    }

}
