/*
 * Stand-in for the Facebook SDK 3.x WebDialog (the web share dialog). No Facebook page can be
 * had: the dialog shows what would be posted with Share and Cancel buttons; Share completes
 * with a post id, Cancel or back with a FacebookOperationCanceledException.
 */
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;

public class WebDialog extends Dialog {

	private final OnCompleteListener mListener;
	private boolean mCompleted;

	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	private WebDialog(Context context, final Session session, String action, Bundle params, OnCompleteListener listener) {
		super(context);
		mListener = listener;
		setTitle(action);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView text = new TextView(context);
		StringBuilder story = new StringBuilder();
		for (String key : new String[] { "name", "description", "link" }) {
			if (params != null && params.getString(key) != null) {
				story.append(params.getString(key)).append('\n');
			}
		}
		text.setText(story);
		layout.addView(text);
		Button share = new Button(context);
		share.setText("Share");
		share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle values = new Bundle();
				String token = session != null ? session.getAccessToken() : null;
				values.putString("post_id", (token != null ? token : "") + "_" + System.currentTimeMillis());
				complete(values, null);
			}
		});
		layout.addView(share);
		Button cancel = new Button(context);
		cancel.setText("Cancel");
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});
		layout.addView(cancel);
		setContentView(layout);
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				complete(null, new FacebookOperationCanceledException("User canceled the dialog"));
			}
		});
	}

	private void complete(Bundle values, FacebookException error) {
		if (!mCompleted) {
			mCompleted = true;
			if (mListener != null) {
				mListener.onComplete(values, error);
			}
		}
		dismiss();
	}

	public static class Builder {
		private final Context mContext;
		private final Session mSession;
		private final String mAction;
		private final Bundle mParams;
		private OnCompleteListener mListener;

		public Builder(Context context, Session session, String action, Bundle params) {
			mContext = context;
			mSession = session;
			mAction = action;
			mParams = params;
		}

		public Builder setOnCompleteListener(OnCompleteListener listener) {
			mListener = listener;
			return this;
		}

		public WebDialog build() {
			return new WebDialog(mContext, mSession, mAction, mParams, mListener);
		}
	}
}
