package com.velbetec.speechtrainer.lms;

import android.app.Application;
import android.preference.PreferenceManager;

import com.velbetec.speechtrainer.R;
import com.velbetec.stubs.lms.LmsServer;

import java.io.File;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the LMS stand-in on a free loopback port, with a fresh state folder, for one test, and
 * points the app's LMS address preference at it.
 */
public class LmsStandInRule extends ExternalResource {
	private final TemporaryFolder mState = new TemporaryFolder();
	private LmsServer mServer;
	private int mPort;

	@Override
	protected void before() throws Throwable {
		mState.create();
		start(0);
		Application app = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString(app.getString(R.string.settings_lms_server_address_key), mServer.getBaseUrl()).commit();
	}

	/** Starts the stand-in on port (0: any), on the same state folder. */
	public void start(int port) throws Exception {
		mServer = new LmsServer(new File("stubs/lms-data"), mState.getRoot());
		mPort = mServer.start(port);
	}

	public void stop() {
		mServer.stop();
	}

	public int getPort() {
		return mPort;
	}

	@Override
	protected void after() {
		stop();
		mState.delete();
	}
}
