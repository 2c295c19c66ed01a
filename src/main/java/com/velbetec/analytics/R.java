package com.velbetec.analytics;

public final class R
{
  public static final class bool
  {
    public static final int ga_autoActivityTracking = 2131558400;
    public static final int ga_reportUncaughtExceptions = 2131558401;
    public static final int ga_debug = 2131558402;
  }
  
  public static final class integer
  {
    public static final int ga_dispatchPeriod = 2131427330;
  }
  
  public static final class string
  {
	public static final int analytics_tracking_id = 2131361829;
	public static final int analytics_commerce_tracking_id = 2131361830;
	public static final int mixpanel_toekn = 2131361831;
  }
}
