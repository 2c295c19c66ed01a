/*
 * Drives the shop screen through a Play Store purchase against the test's InAppBillingService,
 * which registerTheStore binds for the store's bind intent and fills with three products and their
 * prices. buyTheYearPlan moves through ScreenFlow to the purchase activity, builds the store's
 * BuyActivity from the intent that activity started, and delivers the buy screen's result back by
 * hand. awaitPopup and clickPopupButton poll the latest dialog for a given text. The paid flag is
 * static on InAppBillingService, so unpay resets it after each test.
 */
package com.velbetec.payments.playstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.BuyActivity;
import com.android.vending.billing.InAppBillingService;
import com.velbetec.speechtrainer.AppStart;
import com.velbetec.speechtrainer.sp.R;
import com.velbetec.speechtrainer.sp.ui.ScreenFlow;
import com.velbetec.speechtrainer.sp.ui.SpShopUiActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * A guest buys a plan in the shop with the configured provider, the Play Store, whose billing
 * service is the stand-in (registered here for the bind intent, as Robolectric resolves none).
 */
@RunWith(RobolectricTestRunner.class)
public class ShopPurchaseTest {

	/**
	 * Set in registerTheStore; used for strings, started intents and preferences.
	 */
	private Application mApp;

	@Before
	public void registerTheStore() {
		mApp = RuntimeEnvironment.getApplication();
		// The app's bind only reaches the registered service if its intent has this same action
		// and package.
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		// Binding this intent yields the binder of a service that setupService created and
		// started.
		shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", InAppBillingService.class.getName()),
				Robolectric.setupService(InAppBillingService.class).onBind(bind));
		// Prices are given as the store reports them; the shop row shows them unchanged, as the
		// "27,99 €" check below shows.
		InAppBillingService.setProduct("full_access_year", "All lessons, one year", "27,99 €");
		InAppBillingService.setProduct("category_1", "Beginner lessons", "8,99 €");
		InAppBillingService.setProduct("category_2", "Basic lessons", "8,99 €");
	}

	@After
	public void unpay() {
		// setPaid is static, so without this reset a paid test would leave the store paid for the
		// next one.
		InAppBillingService.setPaid(false);
	}

	/** Opens the shop, taps the year plan (showing the store's price), confirms, and runs the store's buy screen. */
	private SpShopUiActivity buyTheYearPlan() throws Exception {
		// The cast fails if the shop button leads to any screen other than SpShopUiActivity.
		SpShopUiActivity shop = (SpShopUiActivity) ScreenFlow.click(ScreenFlow.start(), R.id.shop_btn);
		ListView list = (ListView) shop.findViewById(R.id.products_list);
		// Row 0 must be the year plan, since its button has to carry that plan's price.
		View row = list.getAdapter().getView(0, null, list);
		TextView price = (TextView) row.findViewById(R.id.buy_button);
		assertEquals("27,99 €", price.getText().toString());
		price.performClick();
		// Tapping the price opens a confirmation popup, and the purchase goes on only after its
		// yes button.
		clickPopupButton(mApp.getString(R.string.yes));

		PlayStorePurchaseActivity purchase = (PlayStorePurchaseActivity) ScreenFlow.next(10000);
		// setup takes the buy screen through its start-up, so its result code and intent are set
		// by the time the shadow reads them.
		ActivityController<BuyActivity> store = Robolectric.buildActivity(BuyActivity.class, nextStartedIntent()).setup();
		ShadowActivity shadowStore = shadowOf(store.get());
		// Robolectric hands no result back: deliver the buy screen's result as Android does.
		shadowOf(purchase).internalCallDispatchActivityResult(null, shadowOf(purchase).getLastIntentSenderRequest().requestCode,
				shadowStore.getResultCode(), shadowStore.getResultIntent());
		return shop;
	}

	private Intent nextStartedIntent() throws Exception {
		// Up to 200 rounds of ScreenFlow.idle(50), then an AssertionError.
		for (int i = 0; i < 200; i++) {
			ScreenFlow.idle(50);
			// getNextStartedActivity consumes the intent, so each started activity is returned
			// once.
			Intent intent = shadowOf(mApp).getNextStartedActivity();
			if (intent != null) {
				return intent;
			}
		}
		throw new AssertionError("nothing started");
	}

	private static Dialog awaitPopup(String text) throws Exception {
		for (int i = 0; i < 200; i++) {
			ScreenFlow.idle(50);
			Dialog dialog = ShadowDialog.getLatestDialog();
			// The dialog must be showing and must contain the text among its visible texts, so an
			// earlier dismissed popup or a different one does not match.
			if (dialog != null && dialog.isShowing() && AppStart.visibleTexts(dialog.getWindow().getDecorView()).contains(text)) {
				return dialog;
			}
		}
		throw new AssertionError("no popup saying " + text + "; last: " + AppStart.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
	}

	private static void clickPopupButton(String text) throws Exception {
		Dialog popup = awaitPopup(text);
		// Only touchable views are searched, and the button text must match exactly; with no match
		// nothing is clicked and the method returns quietly.
		for (View view : popup.getWindow().getDecorView().getTouchables()) {
			if (view instanceof Button && ((Button) view).getText().toString().equals(text)) {
				view.performClick();
				return;
			}
		}
	}

	@Test
	public void theStoreAnswersUnpaidAndTheShopSaysTheBuyWasCanceled() throws Exception {
		// The store answers unpaid unless setPaid(true) was called.
		Activity shop = buyTheYearPlan();
		awaitPopup(mApp.getString(R.string.buy_canceled_message));
		// A canceled buy leaves the shop open.
		assertFalse(shop.isFinishing());
	}

	@Test
	public void aPaidPurchaseTheServerRefusesShowsTheServerFailurePopupAndItsRetry() throws Exception {
		// With the store paid, the buy succeeds at the store and goes on to the server's
		// verification.
		InAppBillingService.setPaid(true);
		// the store's real product, not its always-verified test product
		PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean(mApp.getString(R.string.sandbox_use_key), false).commit();
		buyTheYearPlan();
		// This popup appears when the server refuses the purchase report.
		awaitPopup(mApp.getString(R.string.lms_failed_updating_purchase));
		// The server refused the unpaid report (104): nothing is kept, so the retry sends nothing.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(mApp).contains("com.velbetec.lms.services.PURCHASE_DATA"));
		// Tapping retry sends nothing, since no report was kept.
		clickPopupButton(mApp.getString(R.string.retry));
		ScreenFlow.idle(200);
		// After the retry the popup is closed and no new dialog is showing.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
