/*
 * Stand-in for the Facebook SDK 3.x Session (sign-in). No real Facebook login can be had, so
 * opening a session asks for nothing: it issues an access token at once, kept in the app's
 * SharedPreferences as the SDK's token cache is, and the session moves CREATED -> OPENING ->
 * OPENED (or CREATED_TOKEN_LOADED when a cached token exists), each change posted to the
 * callbacks on the main looper.
 *
 * Token format, which the LMS stand-in checks: "fbstub-" followed by the decimal Facebook user
 * id of this device, e.g. "fbstub-4821337731". The id is made once per installation and kept
 * (closing a session clears the token, not the id); Request.newMeRequest reports the same id.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class Session {

	public static final String TOKEN_PREFIX = "fbstub-";
	private static final String PREFS = "com.facebook.stub.Session";
	private static final String KEY_TOKEN = "token";
	private static final String KEY_USER_ID = "user_id";
	private static final String KEY_STATE = "com.facebook.Session.state";

	private static Session sActiveSession;

	private final Context mContext;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final List<StatusCallback> mCallbacks = new ArrayList<StatusCallback>();
	private SessionState mState;
	private String mToken;

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public Session(Context context) {
		mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		mToken = prefs().getString(KEY_TOKEN, null);
		mState = mToken != null ? SessionState.CREATED_TOKEN_LOADED : SessionState.CREATED;
	}

	public static Session getActiveSession() {
		return sActiveSession;
	}

	public static void setActiveSession(Session session) {
		sActiveSession = session;
	}

	/** The caching strategy (null in the callers) is not used: the token lives in the preferences. */
	public static Session restoreSession(Context context, Object cachingStrategy, StatusCallback callback, Bundle bundle) {
		if (bundle == null || bundle.getString(KEY_STATE) == null) {
			return null;
		}
		Session session = new Session(context);
		session.mState = SessionState.valueOf(bundle.getString(KEY_STATE));
		session.mToken = bundle.getString(KEY_TOKEN);
		if (callback != null) {
			session.addCallback(callback);
		}
		return session;
	}

	public static void saveSession(Session session, Bundle bundle) {
		if (session != null && bundle != null) {
			bundle.putString(KEY_STATE, session.mState.name());
			bundle.putString(KEY_TOKEN, session.mToken);
		}
	}

	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		Session session = new Session(activity);
		setActiveSession(session);
		if (allowLoginUI || session.getState() == SessionState.CREATED_TOKEN_LOADED) {
			session.openForRead(new OpenRequest(activity).setCallback(callback));
			return session;
		}
		return null;
	}

	public final SessionState getState() {
		return mState;
	}

	public final boolean isOpened() {
		return mState == SessionState.OPENED;
	}

	public final boolean isClosed() {
		return mState == SessionState.CLOSED || mState == SessionState.CLOSED_LOGIN_FAILED;
	}

	public final String getAccessToken() {
		return mToken;
	}

	public final void openForRead(OpenRequest request) {
		if (mState != SessionState.CREATED && mState != SessionState.CREATED_TOKEN_LOADED) {
			throw new UnsupportedOperationException("Session: an attempt was made to open a session in state " + mState);
		}
		if (request.mCallback != null) {
			addCallback(request.mCallback);
		}
		setState(SessionState.OPENING);
		if (mToken == null) {
			mToken = TOKEN_PREFIX + userId();
			prefs().edit().putString(KEY_TOKEN, mToken).commit();
		}
		setState(SessionState.OPENED);
	}

	/** No login activity is ever started, so no result belongs to this session. */
	public final boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	public final void closeAndClearTokenInformation() {
		mToken = null;
		prefs().edit().remove(KEY_TOKEN).commit();
		if (!isClosed()) {
			setState(SessionState.CLOSED);
		}
	}

	public final void addCallback(StatusCallback callback) {
		synchronized (mCallbacks) {
			if (callback != null && !mCallbacks.contains(callback)) {
				mCallbacks.add(callback);
			}
		}
	}

	public final void removeCallback(StatusCallback callback) {
		synchronized (mCallbacks) {
			mCallbacks.remove(callback);
		}
	}

	private void setState(final SessionState state) {
		mState = state;
		final List<StatusCallback> callbacks;
		synchronized (mCallbacks) {
			callbacks = new ArrayList<StatusCallback>(mCallbacks);
		}
		for (final StatusCallback callback : callbacks) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					callback.call(Session.this, state, null);
				}
			});
		}
	}

	private String userId() {
		SharedPreferences prefs = prefs();
		String id = prefs.getString(KEY_USER_ID, null);
		if (id == null) {
			id = String.valueOf(1000000000L + (new Random().nextLong() & Long.MAX_VALUE) % 9000000000L);
			prefs.edit().putString(KEY_USER_ID, id).commit();
		}
		return id;
	}

	private SharedPreferences prefs() {
		return mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static final class Builder {
		private final Context mContext;

		public Builder(Context context) {
			mContext = context;
		}

		public Session build() {
			return new Session(mContext);
		}
	}

	public static final class OpenRequest {
		private StatusCallback mCallback;

		public OpenRequest(Activity activity) {
		}

		public final OpenRequest setCallback(StatusCallback callback) {
			mCallback = callback;
			return this;
		}

		/** Permissions are granted as asked: there is no user to refuse them. */
		public final OpenRequest setPermissions(List<String> permissions) {
			return this;
		}
	}
}
