package com.velbetec.speechtrainer.naa;

import android.content.Context;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.velbetec.common.SpLog;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.codecs.AudioQuality;

/**
 * Derives network quality from ring buffers of the last 3 MRCP RECOGNIZE and SIP OPTIONS round
 * trips. It then picks codec quality, packet size and timeouts from that quality.
 */
public class NetworkAdaptiveAlgorithmImpl implements NetworkAdaptiveAlgorithm {

	private static final String TAG="SP_ST NAA";
	final private Context mAppContext;

	/**
	 * Guards the round-trip arrays and their write indices. The start timestamps and
	 * mLastNetworkQuality are not accessed under it.
	 */
	private final Object mRoundTripsMonitor=new Object();

	/**
	 * Holds the last 3 MRCP and SIP OPTIONS request round-trip times in milliseconds
	 */
	private long[] mMrcpRoundTrips=new long[3];
	/**
	 * Next slot to overwrite, wrapping to 0. Slots holding 0 are unfilled and are skipped by the
	 * averages.
	 */
	private int mMrcpRoundTripsIndex=0;
	private long[] mSipRoundTrips=new long[3];
	private int mSipRoundTripsIndex=0;

	private NetworkingQuality mLastNetworkQuality=NetworkingQuality.Unknown;
	private NetworkQualityStateListener mQualityChangedListener = null;
	/**
	 * 0 means no timing is in progress; a nonzero value is the send time in epoch ms.
	 */
	private long mMrcpRoundTripStartTimestamp = 0;
	private long mSipOptionsRoundTripStartTimestamp = 0;

	/**
	 * Constructs an instance of the algorithm default implementation
	 * @param applicationContext an Android application context instance
	 */
	public NetworkAdaptiveAlgorithmImpl(Context applicationContext) {
		super();
		mAppContext = applicationContext;
	}

	/**
	 * Set a listener to detect network quality changes (based on MRCP RECOGNIZE and SIP OPTIONS request round-trip times).
	 * @param newListenerToSet the listener to notify, or null to remove it
	 */
	@Override
	public void setNetworkQualityStateListener(NetworkQualityStateListener newListenerToSet) {
		mQualityChangedListener = newListenerToSet;

		// Invoking the listener immediately for current state
		if (newListenerToSet != null)
		{
			// Reports the last quality recorded while a listener was set, which is Unknown before
			// any change was reported.
			mQualityChangedListener.onNetworkQualityChanged(mLastNetworkQuality);
		}
	}

	/**
	 * Get the audio codec quality setting
	 * @return a quality setting to use for audio encoding
	 */
	@Override
	public AudioQuality getCodecAudioQuality() {
		// Returning the audio quality based on current networking quality
		return getAudioQualityBasedOnNetworkQuality();
	}

	/**
	 * Get the maximum amount of audio data to be sent to the server in each packet (in bytes)
	 * @return the maximum amount of audio bytes for the packet
	 */
	@Override
	public int maximumAudioPacketSize() {

		NetworkingQuality currentNetQuality;
		currentNetQuality=getCurrentNetworkingQuality();

		switch (currentNetQuality)
		{
			case Good:
				return 520;

			case Fair:
				return 420;

			case Low:
				return 350;

			case Bad:
				return 300;

			default:
				break;
		}

		// Unknown gets the same size as Fair.
		return 420;
	}

	/**
	 * (Internally used) Gets the audio quality based on current network state
	 * @return an adjusted audio quality value based on current networking quality
	 */
	private AudioQuality getAudioQualityBasedOnNetworkQuality(){
		NetworkingQuality currentNetQuality;

		currentNetQuality=getCurrentNetworkingQuality();

		switch (currentNetQuality)
		{
			case Good:
				return AudioQuality.High;
			case Fair:
				return AudioQuality.Medium;
			case Low:
				return AudioQuality.Low;
			case Bad:
				return AudioQuality.Low;

			default:
				break;
		}

		// With no round-trip data, quality falls back to the connection type.
		return getAudioQualityBasedOnNetworkType();
	}

	/**
	 * Calculates and returns the recommended audio quality based on network type (without looking at round-trip values)
	 * @return a recommended audio quality level
	 */
	private AudioQuality getAudioQualityBasedOnNetworkType()
	{
		AudioQuality audioQuality;

		// Getting the WiFi connection state
		WifiManager wifi=(WifiManager)mAppContext.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo=wifi.getConnectionInfo();
		// getNetworkId() is negative when no network is configured. Only ASSOCIATED or COMPLETED
		// count as a live WiFi link.
		if ((wifiInfo!=null) && (wifiInfo.getNetworkId()>=0) &&
				((wifiInfo.getSupplicantState()== SupplicantState.ASSOCIATED) || (wifiInfo.getSupplicantState()==SupplicantState.COMPLETED)) )
		{
			SpLog.d(TAG, "WiFi connected! Will use High quality codec");
			audioQuality = AudioQuality.High;
		}
		else
		{
			// Determine the connection type for cellular networks, where possible
			TelephonyManager tel = (TelephonyManager) mAppContext.getSystemService(Context.TELEPHONY_SERVICE);
			// Only GPRS and EDGE map to Low; every other type, including unknown ones, gets
			// Medium.
			switch(tel.getNetworkType())
			{
			case TelephonyManager.NETWORK_TYPE_GPRS:
			case TelephonyManager.NETWORK_TYPE_EDGE:
                SpLog.d(TAG, "None 3G connected! Will use Low quality codec");
				audioQuality = AudioQuality.Low;
                break;
			default:
                SpLog.d(TAG, "3G connected! Will use Mediun quality codec (For higher quality codec use WiFi network)");
				audioQuality = AudioQuality.Medium;
			}
		}
		return audioQuality;
	}

	/**
	 * (Internally used) Gets the current MRCP round-trip time
	 * @return the round-trip time of an active round-trip session, or 0 if MRCP round-trip timing is not active
	 */
	private long getCurrentMrcpRoundTrip() {

		// Calculate the MRCP round-trip time until (<now> - <round-trip timestamp>)
		long mrcpTimestamp, roundTrip = 0;

		mrcpTimestamp = mMrcpRoundTripStartTimestamp;

		// Returns 0 when no RECOGNIZE is awaiting its response.
		if (mrcpTimestamp > 0)
		{
			roundTrip = System.currentTimeMillis() - mrcpTimestamp;

			if (TrainerApplication.getConfig().DEBUG())
			{
				SpLog.d(TAG, "MRCP Roundtrip is currently " + roundTrip + "ms");
			}
		}
		else if (TrainerApplication.getConfig().DEBUG())
		{
			SpLog.d(TAG, "No MRCP Roundtrip check is currently active.");
		}

		return roundTrip;
	}

	/**
	 * (Internally used) Gets the average MRCP request round-trip times from collected measurements
	 * @return the average MRCP request round-trip times, or 0 if no round-trip measurements exist
	 */
	private long getAverageMrcpRoundTrip() {

		long avgMrcpTimestamp = 0, validTimestampsSum = 0;
		int validTimestamps = 0;
		int i;

		// Calculate the MRCP round-trip average
		synchronized (mRoundTripsMonitor) {
			// Example: [400, 600, 0] averages to 500, because the empty slot is skipped.
			for (i=0; i< mMrcpRoundTrips.length; i++)
			{
				if (mMrcpRoundTrips[i] > 0)
				{
					validTimestampsSum += mMrcpRoundTrips[i];
					validTimestamps += 1;
				}
			}
		}

		// Make sure that we have valid measurements before calculating the average
		if (validTimestamps > 0)
		{
			avgMrcpTimestamp = validTimestampsSum / validTimestamps;

			if (TrainerApplication.getConfig().DEBUG())
			{
				SpLog.d(TAG, "MRCP Roundtrip avarege is " + avgMrcpTimestamp + "ms");
			}
		}
		else if (TrainerApplication.getConfig().DEBUG())
		{
			SpLog.d(TAG, "No MRCP roundtrips to report");
		}

		return avgMrcpTimestamp;
	}

	/**
	 * (Internally used) Gets the average SIP OPTIONS request round-trip times from collected measurements
	 * @return the average SIP OPTIONS request round-trip times, or 0 if no round-trip measurements exist
	 */
	private long getAverageSipRoundTrip() {

		long avgSipTimestamp = 0, validTimestampsSum = 0;
		int validTimestamps = 0;
		int i;

		// Calculate the SIP round-trip average
		synchronized (mRoundTripsMonitor) {
			for (i=0; i< mSipRoundTrips.length; i++)
			{
				if (mSipRoundTrips[i] > 0)
				{
					validTimestampsSum += mSipRoundTrips[i];
					validTimestamps += 1;
				}
			}
		}

		// Make sure that we have valid measurements before calculating the average
		if (validTimestamps > 0)
		{
			avgSipTimestamp = validTimestampsSum / validTimestamps;

			if (TrainerApplication.getConfig().DEBUG())
			{
				SpLog.d(TAG, "SIP Roundtrip avarege is " + avgSipTimestamp + "ms");
			}
		}
		else if (TrainerApplication.getConfig().DEBUG())
		{
			SpLog.d(TAG, "No SIP roundtrips to report");
		}

		return avgSipTimestamp;
	}

	/**
	 * Gets the amount of milliseconds to wait for a RECOGNIZE response from the server, which is based on previous round-trips
	 * @return the amount of milliseconds to wait for a server RECOGNIZE response
	 */
	@Override
	public int mrcpRecognizeRequestRoundTripMillisecondsTime() {
		int msOfLastRedcognizeRequest;

		// No measurements gives 3000. Otherwise, an average of 600 gives max(1200, 1500) = 1500,
		// and 1000 gives 2000.
		msOfLastRedcognizeRequest=(int)getAverageMrcpRoundTrip();

		// If no measurements exist, timeout to 3 seconds by default
		if (msOfLastRedcognizeRequest <=0)
		{
			return 3000;
		}
		else
		{
            // Twice the average round-trip, but never less than 1.5 seconds
			return Math.max(msOfLastRedcognizeRequest*2, 1500);
		}
	}

	/**
	 * Get the current networking quality based on internal measurements
	 * @return the current networking quality based on internal measurements
	 */
	@Override
	public NetworkingQuality getCurrentNetworkingQuality() {
		long currentMrcpRoundTripTime;
		long averageMrcpRoundTripTime;
		long averageSipRoundTripTime;

		int meassurementItems = 0;
		long qualityFactors = 0;

		currentMrcpRoundTripTime = getCurrentMrcpRoundTrip();
		averageMrcpRoundTripTime = getAverageMrcpRoundTrip();

		// Since the OPTIONS roundtrip is generally faster than a MRCP RECOGNIZE roundtrip, the values should be adjusted by at least 1 second
		averageSipRoundTripTime = getAverageSipRoundTrip();

		// If the current MRCP round-trip is faster than collected average, we use the collected averages. otherwise current is used alone
		if (currentMrcpRoundTripTime < averageMrcpRoundTripTime)
		{
			if (averageMrcpRoundTripTime > 0)
			{
				meassurementItems += 1;
				qualityFactors += averageMrcpRoundTripTime;
			}

            if (averageSipRoundTripTime > 0)
            {
                meassurementItems += 1;
                qualityFactors += averageSipRoundTripTime + 1000;
            }
        }
		else
		{
			// A request still pending longer than the average decides quality alone. Current and
			// average both 0 end as Unknown below.
			meassurementItems = 1;
			qualityFactors = currentMrcpRoundTripTime;
		}

		if ((meassurementItems == 0) || (qualityFactors <= 0))
		{
			return NetworkingQuality.Unknown;
		}

		// Integer division; fractions of a millisecond are dropped.
		qualityFactors = qualityFactors / meassurementItems;

		// At this point we should have an average of the calculated round-trip times. Now determine the current network quality based on these.
		// NOTICE: These values should be fine tuned according to the network configuration
		// values are in ms
		if (qualityFactors > 4000)
		{
			return NetworkingQuality.Bad;
		}
		else if (qualityFactors > 2200)
		{
			return NetworkingQuality.Low;
		}
		else if (qualityFactors > 1500)
		{
			return NetworkingQuality.Fair;
		}
		else if(qualityFactors > 0)
		{
			return NetworkingQuality.Good;
		}
		else
		{
			return NetworkingQuality.Unknown;
		}
	}

	/**
	 * Notify the algorithm implementation that a RECOGNIZE request is about to be sent to the server.
	 */
	@Override
	public void notifyRecognizeRequestStart() {
		// Overwrites any timing already in progress, so only the latest request is measured.
		mMrcpRoundTripStartTimestamp = System.currentTimeMillis();
	}

	/**
	 * Notify the algorithm implementation that a RECOGNIZE response was received from the server.
	 */
	@Override
	public void notifyRecognizeRequestEnd() {

		long roundTrip;
		final long startTimestamp;

		// The measurements should happen only after starting. otherwise nothing is measured
		startTimestamp = mMrcpRoundTripStartTimestamp;
		if (startTimestamp > 0) {

			roundTrip = System.currentTimeMillis() - startTimestamp;
			if (roundTrip > 0)
			{
				if (TrainerApplication.getConfig().DEBUG())
				{
                    SpLog.d(TAG, "MRCP request round-trip took " + roundTrip + "ms.");
                }

				addMrcpRoundTripData(roundTrip);
			}

			// Make sure we reset the timestamp.
			notifyRecognizeRequestTimingDone();
			
		}
	}

    /**
     * Resets the round-trip timestamp since the request has ended.
     */
    @Override
    public void notifyRecognizeRequestTimingDone() {

        // Make sure we reset the timestamp.
        mMrcpRoundTripStartTimestamp = 0;
    }

    /**
	 * Adds a newly calculated round-trip instance to the algorithm implementation, and raise the quality change event as needed
	 * @param roundTripToAdd the new round-trip data to add
	 */
	private void addMrcpRoundTripData(long roundTripToAdd)
	{
		// Add round trip time to index.
		synchronized(mRoundTripsMonitor) {
			// Overwrites the oldest measurement once all 3 slots are filled.
			mMrcpRoundTrips[mMrcpRoundTripsIndex] = roundTripToAdd;
			mMrcpRoundTripsIndex++;
            if (mMrcpRoundTripsIndex >= mMrcpRoundTrips.length) {
                mMrcpRoundTripsIndex = 0;
            }
        }

		// Notify that the network quality has changed
		final NetworkQualityStateListener listener = mQualityChangedListener;
		if (listener != null)
		{
			// Computed outside the monitor, so it can already include a measurement added by
			// another thread.
			final NetworkingQuality currentQuality = getCurrentNetworkingQuality();

			// Fires only on a change. mLastNetworkQuality advances only here, so it stays put
			// while no listener is set.
			if  (currentQuality != mLastNetworkQuality)
			{
				listener.onNetworkQualityChanged(currentQuality);

				mLastNetworkQuality = currentQuality;
			}
		}
	}

	/**
	 * Adds a newly calculated round-trip instance to the algorithm implementation, and raise the quality change event as needed
	 * @param roundTripToAdd the new round-trip data to add (by notifySipOptionsStart() and notifySipOptionsEnd())
	 */
	private void addSipRoundTripData(long roundTripToAdd)
	{
		// Add round trip time to index.
		synchronized(mRoundTripsMonitor) {
			mSipRoundTrips[mSipRoundTripsIndex] = roundTripToAdd;
			mSipRoundTripsIndex++;
			if (mSipRoundTripsIndex >= mSipRoundTrips.length) { mSipRoundTripsIndex = 0; }
		}

		// Notify that the network quality has changed
		final NetworkQualityStateListener listener = mQualityChangedListener;
		if (listener != null)
		{
			final NetworkingQuality currentQuality = getCurrentNetworkingQuality();

			if  (currentQuality != mLastNetworkQuality)
			{
				listener.onNetworkQualityChanged(currentQuality);

				mLastNetworkQuality = currentQuality;
			}
		}
	}

    /**
     * Get the no-input timeout for an MRCP RECOGNIZE request, which is based on previous round-trips
     * @return THE no-input-timeout ms for MRCP Recognize request.
     */
    @Override
    public int getMrcpRecognizeNoInputTimeout() {
        // Gives 8000 ms with no measurements, and at least 6500 ms otherwise.
        return mrcpRecognizeRequestRoundTripMillisecondsTime() + 5000; // Always 5 seconds more then RegconizeRequest
    }

    /**
	 * Notify the algorithm implementation that a SIP OPTIONS request is about to be sent to the server.
	 */
	@Override
	public void notifySipOptionsStart() {
		mSipOptionsRoundTripStartTimestamp = System.currentTimeMillis();
	}

	/**
	 * Notify the algorithm implementation that the response for the SIP OPTIONS request started by notifySipOptionsStart() was received.
	 */
	@Override
	public void notifySipOptionsEnd() {
		long roundTrip;
		final long startTimestamp;

		// The measurements should happen only after starting. otherwise nothing is measured
		if (mSipOptionsRoundTripStartTimestamp > 0) {

			startTimestamp = mSipOptionsRoundTripStartTimestamp;
			roundTrip = System.currentTimeMillis() - startTimestamp;
			if (roundTrip > 0)
			{
				if (TrainerApplication.getConfig().DEBUG())
				{
					SpLog.d(TAG, "SIP OPTIONS request round-trip took " + roundTrip + "ms.");
				}

				addSipRoundTripData(roundTrip);
			}

			// Make sure we reset the timestamp.
			notifySipOptionsTimingDone();
		}
	}

	/**
	 * Clearing the start makes a later notifySipOptionsEnd() a no-op until notifySipOptionsStart()
	 * is called again.
	 */
	@Override
	public void notifySipOptionsTimingDone() {
		mSipOptionsRoundTripStartTimestamp = 0;
	}
	
}
