package com.velbetec.speechtrainer.sp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.Session;
import com.velbetec.lms.services.Credentials;
import com.velbetec.speechtrainer.sp.R;
import com.velbetec.speechtrainer.sp.SpTrainerApplication;
import com.velbetec.speechtrainer.sp.facebook.FacebookUtilities;
import com.velbetec.speechtrainer.sp.main.SpMainActivity;
import com.velbetec.speechtrainer.sp.ui.credentials.SpEmailLoginUiActivity;
import com.velbetec.speechtrainer.sp.ui.credentials.SpLoginSelectionUiActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The sign-in screens as a guest reaches them from the side menu's Sign in, and as the splash
 * shows them after a sign-out. A finished screen's result travels back as Android hands it: the
 * login flow's through the dashboard to the splash, which then signs in again.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginScreensTest {

	private final Application mApp = RuntimeEnvironment.getApplication();

	/** The Facebook stand-in's session and the app's Facebook user are static: a signed-in one is forgotten. */
	@After
	public void forgetFacebook() {
		Session.setActiveSession(null);
		FacebookUtilities.fbUser = null;
	}

	static Activity openLoginSelection(Activity dashboard) throws Exception {
		DashboardTest.tapMenuItem(dashboard, R.string.sign_in);
		Activity selection = ScreenFlow.next(10000);
		assertTrue(selection instanceof SpLoginSelectionUiActivity);
		return selection;
	}

	/** Hands a finished screen's result to the screen that started it for requestCode, which resumes. */
	private static void returnResult(Activity finished, Activity caller, int requestCode) {
		assertTrue(finished.isFinishing());
		Instrumentation host = new Instrumentation();
		host.callActivityOnPause(caller);
		shadowOf(caller).internalCallDispatchActivityResult(null, requestCode, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		host.callActivityOnResume(caller);
	}

	/** The login selection's result goes through the dashboard to the splash: the screen the splash opens next. */
	private static Activity backToTheSplash(Activity selection, Activity dashboard) throws Exception {
		returnResult(selection, dashboard, 0);
		returnResult(dashboard, ScreenFlow.splash(), 1);
		return ScreenFlow.next(30000);
	}

	/** A guest signs up with an email from the side menu: the dashboard the splash opens then. */
	static Activity signUpWithEmail(String email, String password) throws Exception {
		Activity dashboard = ScreenFlow.start();
		Activity selection = openLoginSelection(dashboard);
		Activity form = ScreenFlow.click(selection, R.id.login_with_email);
		((EditText) form.findViewById(R.id.signin_username_input)).setText(email);
		((EditText) form.findViewById(R.id.signin_password_input)).setText(password);
		form.findViewById(R.id.btn_login).performClick();
		for (int i = 0; i < 300 && !form.isFinishing(); i++) {
			ScreenFlow.idle(50);
		}
		returnResult(form, selection, 1);
		return backToTheSplash(selection, dashboard);
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Facebook signs in through its stand-in; signing out restarts the app at the login selection, where guest carries on. */
	@Test
	public void facebookSignsInAndOutThenGuestCarriesOn() throws Exception {
		Activity dashboard = ScreenFlow.start();
		Activity selection = openLoginSelection(dashboard);
		selection.findViewById(R.id.facebook_login_button).performClick();
		dashboard = backToTheSplash(selection, dashboard);
		assertEquals("Facebook User", text(dashboard, R.id.dashboard_user_name));
		assertEquals(View.VISIBLE, dashboard.findViewById(R.id.dashboard_facebook_user_image).getVisibility());

		DashboardTest.tapMenuItem(dashboard, R.string.sign_out);
		Activity splash = ScreenFlow.next(30000);
		assertTrue(splash instanceof SpMainActivity);
		selection = ScreenFlow.next(30000);
		assertTrue(selection instanceof SpLoginSelectionUiActivity);
		selection.findViewById(R.id.guest_login_button).performClick();
		returnResult(selection, splash, 0);
		dashboard = ScreenFlow.next(30000);
		assertTrue(dashboard instanceof SpDashboardFlatUiActivity);
		assertEquals(mApp.getString(R.string.guest_user), SpTrainerApplication.getConfig().getUserAlias());
		assertTrue(SpTrainerApplication.getUserData().isDefaultCredentials());
	}

	@Test
	public void emailSignUpGoesBackToTheSplashSignedIn() throws Exception {
		Activity dashboard = signUpWithEmail("jane@example.com", "secret123");
		assertEquals("Jane", text(dashboard, R.id.dashboard_user_name));
		assertFalse(SpTrainerApplication.getUserData().isDefaultCredentials());
	}

	/**
	 * The login selection links the privacy policy and the email form, which checks as the user
	 * types: an empty or malformed email shows its message and keeps sign-in off; a short
	 * password only shows its hint.
	 */
	@Test
	public void loginSelectionLinksThePolicyAndTheEmailFormValidatesAsYouType() throws Exception {
		Activity selection = openLoginSelection(ScreenFlow.start());
		selection.findViewById(R.id.privacy_policy_link).performClick();
		Intent policy = shadowOf(mApp).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, policy.getAction());
		assertEquals(mApp.getString(R.string.privacy_policy_link), policy.getDataString());

		Activity form = ScreenFlow.click(selection, R.id.login_with_email);
		assertTrue(form instanceof SpEmailLoginUiActivity);
		EditText email = (EditText) form.findViewById(R.id.signin_username_input);
		EditText password = (EditText) form.findViewById(R.id.signin_password_input);
		View badEmail = form.findViewById(R.id.username_invalid_text);
		View shortPassword = form.findViewById(R.id.password_invalid_text);
		View signIn = form.findViewById(R.id.btn_login);
		assertEquals(View.VISIBLE, badEmail.getVisibility());
		assertFalse(signIn.isEnabled());

		password.setText("short");
		email.setText("jane@");
		assertEquals(View.VISIBLE, badEmail.getVisibility());
		assertFalse(signIn.isEnabled());
		email.setText(" jane@example.com ");
		assertEquals(View.INVISIBLE, badEmail.getVisibility());
		assertEquals(View.VISIBLE, shortPassword.getVisibility());
		assertTrue(signIn.isEnabled());
		password.setText("long enough");
		assertEquals(View.INVISIBLE, shortPassword.getVisibility());
		password.setText("");
		assertFalse(signIn.isEnabled());
		email.setText("");
		assertEquals(View.VISIBLE, badEmail.getVisibility());
	}

	/** Forgot password: the reset waits for a valid email; an unknown one is told so, a registered one gets its password. */
	@Test
	public void forgotPasswordTellsUnknownFromRegisteredEmails() throws Exception {
		Activity form = ScreenFlow.click(openLoginSelection(ScreenFlow.start()), R.id.login_with_email);
		Credentials.register("kim", "secret123", "kim@example.com");
		Activity forgot = ScreenFlow.click(form, R.id.forgot_password_link);
		EditText email = (EditText) forgot.findViewById(R.id.reset_email_input);
		View reset = forgot.findViewById(R.id.btn_reset);
		assertFalse(reset.isEnabled());

		email.setText("nobody@example.com");
		reset.performClick();
		String support = mApp.getString(R.string.no_user_found_for_email, mApp.getString(R.string.support_email));
		ScreenFlow.tap(ScreenFlow.popup(support), mApp.getString(R.string.ok));
		assertFalse(forgot.isFinishing());

		email.setText("kim@example.com");
		reset.performClick();
		ScreenFlow.tap(ScreenFlow.popup(mApp.getString(R.string.cred_recovery_success, "kim@example.com")), mApp.getString(R.string.ok));
		assertTrue(forgot.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(forgot).getResultCode());
	}
}
