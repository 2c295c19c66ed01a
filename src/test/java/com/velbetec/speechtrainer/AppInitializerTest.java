/*
 * Runs AppInitializer synchronously on the test thread and reads its done and failed flags. One
 * test uses the real TrainerApplication. The other gives it an ApplicationMembersSetter whose
 * context throws on getAssets; that callback records the fatal-failure notice in mFatal, and run
 * must not throw.
 */
package com.velbetec.speechtrainer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppInitializerTest {

	/**
	 * Set only by the onInitializationFatalFailure callback of the failing test.
	 */
	private boolean mFatal;

	/** Welcome-folder copy, codec warm-up and sounds run to the done state. */
	@Test
	public void initializationReachesDone() {
		// The cast holds only when the manifest's Application, which the runner creates, is
		// TrainerApplication.
		final TrainerApplication app = (TrainerApplication) RuntimeEnvironment.getApplication();
		AppInitializer init = new AppInitializer(app);
		// run is called directly, not on a background thread, so the state is final when it
		// returns.
		init.run();
		assertTrue(init.isInitializationDone());
		assertFalse(init.isInitializationFailed());
	}

	/** A failing step ends in the failed state and tells the application, without throwing. */
	@Test
	public void failingStepEndsInFailedState() {
		// Any initialization step that opens assets through this context fails.
		final Context broken = new ContextWrapper(RuntimeEnvironment.getApplication()) {
			@Override
			public AssetManager getAssets() {
				throw new IllegalStateException("no assets");
			}
		};
		AppInitializer init = new AppInitializer(new AppInitializer.ApplicationMembersSetter() {
			@Override
			public Context getApplicationContext() {
				return broken;
			}

			@Override
			public void onInitializationFatalFailure() {
				mFatal = true;
			}
		});
		init.run();
		assertTrue(init.isInitializationFailed());
		// The failure is reported to the application callback as well as kept in the initializer's
		// own state.
		assertTrue(mFatal);
	}
}
