package com.velbetec.speechtrainer;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.velbetec.common.SpLog;

import java.util.HashSet;
import java.util.Set;

/**
 * A started service that keeps the process alive while background work (database writes,
 * downloads, progress reports) holds a key: it is started with the first key and stopped when the
 * last key is given back.
 */
public class OriginOfLifeService extends Service {

	private static final String TAG = "SP_ST OriginOfLife";
	private static final Set<Object> msKeys = new HashSet<Object>();

	public static Object keepMeAlive(Context context) {
		Object key = new Object();
		synchronized (msKeys) {
			msKeys.add(key);
			if (msKeys.size() == 1) {
				Context appContext = context.getApplicationContext();
				appContext.startService(new Intent(appContext, OriginOfLifeService.class));
			}
		}
		return key;
	}

	public static void noNeedToKeepMeAlive(Context context, Object key) {
		synchronized (msKeys) {
			if (msKeys.remove(key) && msKeys.isEmpty()) {
				Context appContext = context.getApplicationContext();
				appContext.stopService(new Intent(appContext, OriginOfLifeService.class));
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		SpLog.d(TAG, "Keeping the process alive");
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
