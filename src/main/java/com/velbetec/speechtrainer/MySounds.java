package com.velbetec.speechtrainer;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The short sound effects, loaded once at start into a SoundPool.
 */
public class MySounds {

	private static final String[] SOUND_NAMES = { "mic_open", "quiz_tik", "quiz_right_answer", "quiz_wrong_answer" };
	private static MySounds msInstance;
	private SoundPool mSoundPool;
	private final Map<String, Integer> mSounds = new HashMap<String, Integer>();

	public static synchronized MySounds getInstance() {
		if (msInstance == null) {
			msInstance = new MySounds();
		}
		return msInstance;
	}

	/**
	 * Loads each raw sound once; a sound missing from the resources is an IOException.
	 */
	public synchronized void loadSounds(Context context) throws IOException {
		if (mSoundPool == null) {
			mSoundPool = new SoundPool(SOUND_NAMES.length, AudioManager.STREAM_MUSIC, 0);
		}
		for (String name : SOUND_NAMES) {
			if (mSounds.containsKey(name)) {
				continue;
			}
			int resId = context.getResources().getIdentifier(name, "raw", context.getPackageName());
			if (resId == 0) {
				throw new IOException("Missing sound " + name);
			}
			mSounds.put(name, mSoundPool.load(context, resId, 1));
		}
	}
}
