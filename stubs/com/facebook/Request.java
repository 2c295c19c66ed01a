/*
 * Stand-in for the Facebook SDK 3.x Request (the Graph "me" request). No Graph server can be
 * had: the user is read from the session's stand-in token ("fbstub-" + user id, see Session),
 * and the callback runs on the main looper, as the SDK's does.
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

public class Request {

	private final Session mSession;
	private final GraphUserCallback mCallback;

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	private Request(Session session, GraphUserCallback callback) {
		mSession = session;
		mCallback = callback;
	}

	public static Request newMeRequest(Session session, GraphUserCallback callback) {
		return new Request(session, callback);
	}

	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				String token = (mSession != null && mSession.isOpened()) ? mSession.getAccessToken() : null;
				if (token == null || !token.startsWith(Session.TOKEN_PREFIX)) {
					mCallback.onCompleted(null, new Response(new FacebookException("Session is not open")));
					return;
				}
				final String id = token.substring(Session.TOKEN_PREFIX.length());
				mCallback.onCompleted(new GraphUser() {
					public String getId() {
						return id;
					}

					public String getName() {
						return "Facebook User";
					}

					public String getFirstName() {
						return "Facebook";
					}
				}, new Response(null));
			}
		});
	}
}
