/*
 * Base for LMS remote calls: factory methods build a RestServiceImpl for GET, POST or PUT from a
 * base URL and a service name, and callers then add name/value parameters. callRemoteService runs
 * the subclass's performRemoteServiceCall and trims the reply. A failure that comes back in under
 * a second is treated as transient: the call sleeps one second, tries to resolve the host only to
 * log the result, and retries exactly once.
 */
package com.velbetec.lms.services;

import android.os.SystemClock;

import com.velbetec.common.SpLog;
import com.velbetec.lms.services.rest.RestClient;
import com.velbetec.lms.services.rest.RestServiceImpl;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * @description
 *     An abstract class used for performing LMS service calls.
 */
public abstract class ServiceBase {

    protected final String TAG;

    /**
     * The host name is cut out of this base address before a retry; the service name is kept
     * separately in mMethod.
     */
    private final String mUrl;
    private final String mMethod;
    /**
     * Filled by addParameter in call order; duplicate names are kept as separate pairs.
     */
    private final ArrayList<NameValuePair> mParameters;

    protected ServiceBase(String tag, String url, String method) {
        TAG = tag;
        mUrl = url;
        mMethod = method;
        mParameters = new ArrayList<NameValuePair>();
    }

    public static ServiceBase createService(String tag, String serviceName) {
        // Each two-argument factory uses the configured server address followed by the fixed REST
        // path, so the URL ends with a slash and the service name is passed on separately.
        final String url =
            new StringBuilder()
                .append(EntryPoint.getConfig().getLmsServerAddress())
                .append("/services/velbetec_rest/")
                .toString();

        return createService(tag, url, serviceName);
    }

    public static ServiceBase createPostService(String tag, String serviceName) {
        final String url =
            new StringBuilder()
                .append(EntryPoint.getConfig().getLmsServerAddress())
                .append("/services/velbetec_rest/")
                .toString();

        return createPostService(tag, url, serviceName);
    }

    public static ServiceBase createPutService(String tag, String serviceName) {
        final String url =
            new StringBuilder()
                .append(EntryPoint.getConfig().getLmsServerAddress())
                .append("/services/velbetec_rest/")
                .toString();

        return createPutService(tag, url, serviceName);
    }

    public static ServiceBase createService(String tag, String url, String serviceName) {
        return new RestServiceImpl(tag, url, serviceName, RestClient.RequestMethod.GET);
    }

    public static ServiceBase createPostService(String tag, String url, String serviceName) {
        return new RestServiceImpl(tag, url, serviceName, RestClient.RequestMethod.POST);
    }

    public static ServiceBase createPutService(String tag, String url, String serviceName) {
        return new RestServiceImpl(tag, url, serviceName, RestClient.RequestMethod.PUT);
    }

    public void addParameter(String parameterName, String parameterValue) {
        mParameters.add(new BasicNameValuePair(parameterName, parameterValue));
    }

    protected Collection<NameValuePair> getParameters() {
        // Returns the live list, not a copy, so subclasses see every parameter added so far.
        return mParameters;
    }

    protected String getServiceUrl() {
        return mUrl;
    }

    protected String getServiceMethod() {
        return mMethod;
    }

    private String internal_performRemoteServiceCall() throws IOException, UnsupportedEncodingException {
        //get a response
        String response = performRemoteServiceCall();
        // A null from the subclass is passed through untouched.
        if(response != null){
            //trim whitespaces
            response = response.trim();
        }
        return response;
    }

    abstract protected String performRemoteServiceCall() throws IOException, UnsupportedEncodingException;

    public final String callRemoteService() throws IOException, UnsupportedEncodingException {

        String response;

        // elapsedRealtime is monotonic, so changes to the wall clock cannot distort the one-second
        // threshold.
        final long networkOperationStartTime = SystemClock.elapsedRealtime();

        try {
            response = internal_performRemoteServiceCall();
        } catch(IOException ioException) {
            // If the network call failed quickly, wait a second and retry it once;
            // otherwise rethrow the error.

            final long networkOperationEndTime = SystemClock.elapsedRealtime();
            final long timeSpentInNetworkingCall = networkOperationEndTime - networkOperationStartTime;

            // A failure that took 1000 ms or more, such as a timeout, is rethrown without a retry.
            if(timeSpentInNetworkingCall >= 1000) {
                throw ioException;
            }

            SpLog.i(TAG, "It seems the network error was quick. Let's sleep a bit (maybe it was a g3<->WiFi switch), and try again.");

            // Sleep for a bit.
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // An interrupted sleep is only printed, and the retry still goes ahead.
                e.printStackTrace();
            }

            // Try to resolve the host name, just to see that we have connection
            try {
                int preHostRawIndex = mUrl.indexOf("://");
                final int preHostIndex = preHostRawIndex >= 0 ? preHostRawIndex + "://".length() : 0;

                int postHostRawIndex = mUrl.indexOf('/', preHostIndex);
                final int postHostIndex = postHostRawIndex >= 0 ? postHostRawIndex : mUrl.length();
                final String lmsHostname = mUrl.substring(preHostIndex, postHostIndex);

                final InetAddress resolvedAddress = InetAddress.getByName(lmsHostname);
                SpLog.i(TAG, "Resolved %s to %s", mUrl, resolvedAddress.toString());

            } catch (UnknownHostException e) {
                // A lookup failure is logged and swallowed; the retry below runs either way.
                SpLog.e(TAG, "Was unable to resolved %s", mUrl);
                SpLog.exception(TAG, e);
            }

            // Call again
            response = internal_performRemoteServiceCall();
        }

        // Reached after the first attempt or after the single retry; an IOException from the retry
        // propagates to the caller.
        return response;
    }
}
