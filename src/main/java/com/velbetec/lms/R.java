package com.velbetec.lms;

public final class R {
	public static final class bool {
		public static final int ga_autoActivityTracking=0x7f0d0000;
		public static final int ga_debug=0x7f0d0002;
		public static final int ga_reportUncaughtExceptions=0x7f0d0001;
	}

	public static final class integer {
		public static final int ga_dispatchPeriod=0x7f0b0002;
	}

	public static final class string {
		public static final int analytics_commerce_tracking_id=0x7f0a0026;
		public static final int analytics_tracking_id=0x7f0a0025;
		public static final int mixpanel_toekn=0x7f0a0027;
	}
}
