/*
 * Checks the ad rules. The bottom banner of the level-complete screen depends on whether the user
 * holds license data. A flow still moves on to its next screen when its interstitial fails.
 * Special interstitials depend on the phone's network operator.
 */
package com.velbetec.speechtrainer.sp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;
import com.velbetec.speechtrainer.sp.R;
import com.velbetec.speechtrainer.sp.SpTrainerApplication;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.welmemex.flowengine.FlowEngine;
import org.welmemex.flowengine.ads.AdProviderFactory;

@RunWith(RobolectricTestRunner.class)
public class TrialAdsTest {

	private final Application mApp = RuntimeEnvironment.getApplication();

	/**
	 * Only creates the screen, without setting it up fully, and returns the first view placed in
	 * its banner slot, or null when the slot is empty.
	 */
	private View bottomBanner() {
		Activity screen = Robolectric.buildActivity(SpShareLevelCompleteUiActivity.class).create().get();
		ViewGroup slot = (ViewGroup) screen.findViewById(R.id.bottom_banner);
		return slot.getChildCount() > 0 ? slot.getChildAt(0) : null;
	}

	@Test
	public void trialUserGetsBannerAndLicensedUserNone() {
		// A guest session that expires an hour from now (3,600,000 ms) and has no license data
		// gets an AdView.
		SpTrainerApplication.getUserData().setLmsSessionExpirationTime(System.currentTimeMillis() + 3600000);
		assertTrue(bottomBanner() instanceof AdView);

		// Once license data is set, nothing is placed in the slot.
		SpTrainerApplication.getUserData().setLicenseData("signature", Long.MAX_VALUE, new long[0], false, new long[0], new HashMap<Long, Long>());
		assertNull(bottomBanner());
	}

	@Test
	public void flowMovesOnWhenTheInterstitialFails() {
		Activity from = Robolectric.buildActivity(Activity.class).setup().get();
		// The failing interstitial in this test comes from this factory with a null argument.
		FlowEngine.getEngine().setAdProviderFactory(new AdProviderFactory(null));
		FlowEngine.getEngine().setShowAds(true);
		Intent next = new Intent(from, SpSettingsUiActivity.class);

		FlowEngine.getEngine().startFlowIntent(from, next, null, true);
		// With ads on, startFlowIntent starts nothing at once. The intent, the same object, is
		// started only after the main looper runs.
		assertNull(shadowOf(from).peekNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(next, shadowOf(from).getNextStartedActivity());
	}

	@Test
	public void specialInterstitialsOnlyOnIndianNetworks() {
		ShadowTelephonyManager telephony = shadowOf((TelephonyManager) mApp.getSystemService(Context.TELEPHONY_SERVICE));
		telephony.setNetworkOperator("40445");
		// The first operator code turns special interstitials on, and the second turns them off.
		assertTrue(SpTrainerApplication.getBranding().showSpecialInterstitials(mApp));
		telephony.setNetworkOperator("310260");
		assertFalse(SpTrainerApplication.getBranding().showSpecialInterstitials(mApp));
	}
}
