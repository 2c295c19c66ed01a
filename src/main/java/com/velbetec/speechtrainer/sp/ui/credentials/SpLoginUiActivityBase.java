package com.velbetec.speechtrainer.sp.ui.credentials;

import com.velbetec.speechtrainer.sp.ui.SpUiActivityBase;

public abstract class SpLoginUiActivityBase extends SpUiActivityBase {

	/**
	 * Final, so no login screen subclass can require an LMS session.
	 */
	@Override
	protected final boolean isLmsSessionRequired() {
		// Login screens run without an LMS session.
		return false;
	}
}
