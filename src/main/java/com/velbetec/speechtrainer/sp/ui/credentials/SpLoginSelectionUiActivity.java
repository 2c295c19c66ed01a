/*
 * Offers the first login choice: guest, Facebook, or opening the privacy policy. The guest and
 * Facebook handlers both finish with SpMainActivity.RESULT_CODE. Only the guest path removes
 * SHOW_LOGIN_KEY and sets a guest alias. The Facebook path only records FACEBOOK as the external
 * authenticator on the LMS user data.
 */
package com.velbetec.speechtrainer.sp.ui.credentials;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;

import com.velbetec.analytics.enums.Action;
import com.velbetec.analytics.enums.Label;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.sp.R;
import com.velbetec.speechtrainer.sp.SpTrainerApplication;
import com.velbetec.speechtrainer.sp.main.SpMainActivity;
import com.velbetec.speechtrainer.userdata.UserDataManager;

public class SpLoginSelectionUiActivity extends SpLoginUiActivityBase {
	
    public static final int RESULT_CODE_GO_SelectLogin = getActivity_Go_ResultCode();

	@Override
    protected int getContentViewResourceId() {
		return R.layout.login_selection;
    }

	@Override
	protected int getThisActivityResultCode() {
		return RESULT_CODE_GO_SelectLogin;
	}

	@Override
	protected String getTag() {
		return this.getClass().getName();
	}

	public void onGuestClick(View v) {
		// commit writes synchronously, so the key is already removed before finish runs.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor editor = sp.edit();
		editor.remove(SpMainActivity.SHOW_LOGIN_KEY).commit();
		SpTrainerApplication.getAnalyticsProvider().sendUserProfileCategoryAction(Action.ClickGuest, Label.Null.toString(), null);
		
		SpTrainerApplication.getConfig().setUserAlias(getString(R.string.guest_user));
		setResult(SpMainActivity.RESULT_CODE);
		finish();
    }
	
	public void onFacebookClick(final View v) {
		TrainerApplication.getAnalyticsProvider().sendUserProfileCategoryAction(Action.ClickFacebook, Label.Null.toString(), null);
		UserDataManager userData = TrainerApplication.getLmsConnector().getUserData();
        // Leaves SHOW_LOGIN_KEY in place and sets no alias; the stored authenticator is the only
        // state this path changes.
        userData.setExternalAuthenticator(UserDataManager.Authenticator.FACEBOOK);
		setResult(SpMainActivity.RESULT_CODE);
		finish();
	}

	public void onPolicyClick(final View v) {
		// Hands the policy link to whichever app handles ACTION_VIEW for that URI, without leaving
		// this screen.
		final Intent privacy = new Intent(Intent.ACTION_VIEW, Uri.parse(this.getString(R.string.privacy_policy_link)));
		this.startActivity(privacy);
	}
	
	@Override
    protected String getAnalyticsPageName() {
		return "Login Selection";
    }
}
