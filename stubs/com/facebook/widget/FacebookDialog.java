/*
 * Stand-in for the Facebook SDK 3.x FacebookDialog (the native share dialog). The Facebook app
 * is never installed here, so canPresentShareDialog answers false and callers use WebDialog;
 * present() shows the same stand-in WebDialog "feed".
 */
package com.facebook.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.facebook.Session;

public class FacebookDialog {

	private final Activity mActivity;
	private final Bundle mParams;

	public enum ShareDialogFeature {
		SHARE_DIALOG
	}

	private FacebookDialog(Activity activity, Bundle params) {
		mActivity = activity;
		mParams = params;
	}

	public static boolean canPresentShareDialog(Context context, ShareDialogFeature... features) {
		return false;
	}

	public void present() {
		new WebDialog.Builder(mActivity, Session.getActiveSession(), "feed", mParams).build().show();
	}

	public static class ShareDialogBuilder {
		private final Activity mActivity;
		private final Bundle mParams = new Bundle();

		public ShareDialogBuilder(Activity activity) {
			mActivity = activity;
		}

		public ShareDialogBuilder setLink(String link) {
			mParams.putString("link", link);
			return this;
		}

		public ShareDialogBuilder setName(String name) {
			mParams.putString("name", name);
			return this;
		}

		public ShareDialogBuilder setPicture(String picture) {
			mParams.putString("picture", picture);
			return this;
		}

		public ShareDialogBuilder setDescription(String description) {
			mParams.putString("description", description);
			return this;
		}

		public FacebookDialog build() {
			return new FacebookDialog(mActivity, mParams);
		}
	}
}
