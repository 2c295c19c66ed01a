/*
 * Builds one HTTP request from a URL, the parameters and headers added so far, sends it with
 * Apache HttpClient, and keeps the status code, reason phrase and body text for the caller.
 * Callers add parameters and headers, then call Execute. Execute shapes the request by method and
 * hands it to executeRequest, which sets timeouts, runs the request and stores the results in the
 * instance fields. The getters mean something only after Execute returns; if it throws, the fields
 * keep their earlier values.
 */
package com.velbetec.lms.services.rest;

import android.text.TextUtils;

import com.velbetec.common.SpLog;
import com.velbetec.lms.services.EntryPoint;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;

public class RestClient
{
    private static final String TAG = "SP_REST";

    /**
     * Selects where Execute puts the parameters: GET puts them only in the query string, POST only
     * in a form body, and PUT in both.
     */
    public static enum RequestMethod
    {
        GET, POST, PUT
    };

    protected final String url;

    /**
     * Both lists keep insertion order and are never cleared, so a second Execute on the same
     * instance resends every parameter added so far.
     */
    protected final ArrayList <NameValuePair> params;
    protected final ArrayList <NameValuePair> headers;

    public String requestBody;

    protected int responseCode;
    protected String message;

    /**
     * Set only when the response has an entity; otherwise it keeps its earlier value, which is
     * null on a new instance.
     */
    protected String response;

    public String getResponse()
    {
        return response;
    }

    public String getErrorMessage()
    {
        return message;
    }

    public int getResponseCode()
    {
        return responseCode;
    }

    public RestClient(String url)
    {
        this.url = url;
        params = new ArrayList<NameValuePair>();
        headers = new ArrayList<NameValuePair>();
    }

    public void AddParam(String name, String value)
    {
        params.add(new BasicNameValuePair(name, value));
    }

    public void AddHeader(String name, String value)
    {
        headers.add(new BasicNameValuePair(name, value));
    }

    /**
     * Builds the request for the chosen method, attaches the form body, headers and user agent,
     * then passes it to executeRequest; network and read failures come back as IOException.
     */
    public void Execute(RequestMethod method) throws IOException
    {
        HttpUriRequest request = null;

        switch (method)
        {
            case GET:
            {
                // add parameters
                String combinedParams = "";
                if (!params.isEmpty())
                {
                    for (NameValuePair p : params)
                    {
                        // Pairs with an empty or null name or value are left out of the query
                        // string, yet setEntity below still receives the full list.
                        if (TextUtils.isEmpty(p.getName()) || TextUtils.isEmpty(p.getValue()))
                        {
                            continue;
                        }

                        String paramString = p.getName() + "=" + URLEncoder.encode(p.getValue(), "UTF-8");

                        // The first kept pair finds an empty string and gets '?'; every later pair
                        // finds at least '?a=b' and gets '&'. For a=1 and b="x y" the URL ends in
                        // "?a=1&b=x+y".
                        if (combinedParams.length() > 1)
                        {
                            combinedParams += "&" + paramString;
                        }
                        else
                        {
                            combinedParams += "?" + paramString;
                        }
                    }
                }

                request = new HttpGet(url + combinedParams);

                break;
            }
            case POST:
            {
                // There is no query string here; the parameters reach the server only through the
                // form entity added below.
                HttpPost post = new HttpPost(url);
                request = post;
                break;
            }
            case PUT:
            {
                // add parameters
                String combinedParams = "";
                if (!params.isEmpty())
                {
                    for (NameValuePair p : params)
                    {
                        if (TextUtils.isEmpty(p.getName()) || TextUtils.isEmpty(p.getValue()))
                        {
                            continue;
                        }

                        String paramString = p.getName() + "=" + URLEncoder.encode(p.getValue(), "UTF-8");

                        if (combinedParams.length() > 1)
                        {
                            combinedParams += "&" + paramString;
                        }
                        else
                        {
                            combinedParams += "?" + paramString;
                        }
                    }
                }


                // HttpPut can carry a body, so these same parameters are also sent form-encoded in
                // the body below.
                request = new HttpPut(url + combinedParams);

                break;
            }
        }

        SpLog.v(TAG, "REST " + request.getMethod() + " URL:\n" + String.valueOf(request.getURI()));

        // add parameters as the request body
        if (request instanceof HttpEntityEnclosingRequestBase && !params.isEmpty())
        {
            ((HttpEntityEnclosingRequestBase) request).setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
        }

        // add headers
        for (NameValuePair h : headers)
        {
            request.addHeader(h.getName(), h.getValue());
        }

        // The user agent comes from the app-wide details held by EntryPoint and is set on this
        // request's own parameters.
        HttpProtocolParams.setUserAgent(request.getParams(), EntryPoint.getAppDetails().getClientUserAgent());

        executeRequest(request, url);
    }

    private void executeRequest(HttpUriRequest request, String url) throws IOException
    {
        StringBuilder requestBody = new StringBuilder();
        // The log text lists every parameter, including those skipped from the query string; it is
        // built only for the debug log.
        for (NameValuePair pair : params)
        {
            requestBody.append(pair.getName() + " = " + pair.getValue() + '\n');
        }

        SpLog.d(TAG, "LMS request: %s\n%s", request.getURI(), requestBody.toString());

        // Setting timeout parameters...
        request.getParams().setParameter(HttpConnectionParams.CONNECTION_TIMEOUT, new Integer(10000));

        request.getParams().setParameter(HttpConnectionParams.SO_LINGER, new Integer(7000));

        // The connect and socket read timeouts are in milliseconds: connecting may take up to 10
        // s, and each wait for data up to 15 s, before the call fails.
        request.getParams().setParameter(HttpConnectionParams.SO_TIMEOUT, new Integer(15000));

        // A new client is created for each call. Its connection manager is shut down when the call
        // ends, on success and on the exception paths.
        HttpClient client = new DefaultHttpClient();
        try
        {

            HttpResponse httpResponse = client.execute(request);

            // The status and reason phrase are stored before the body is read, so they are set
            // even when reading the body fails.
            responseCode = httpResponse.getStatusLine().getStatusCode();
            message = httpResponse.getStatusLine().getReasonPhrase();

            HttpEntity entity = httpResponse.getEntity();

            if (entity != null)
            {

                InputStream instream = entity.getContent();
                String body = convertStreamToString(instream);
                // A null body means the read failed inside convertStreamToString; raising an
                // IOException sends it through the shutdown-and-rethrow path below.
                if (body == null)
                {
                    throw new IOException("Response body could not be read");
                }
                response = body;

                SpLog.d(TAG, "LMS response is: " + response);

                // Closing the input stream will trigger connection release
                instream.close();
            }

            client.getConnectionManager().shutdown();
        } catch (ClientProtocolException e)
        {
            // ClientProtocolException extends IOException, so this clause must stay before the
            // IOException one.
            client.getConnectionManager().shutdown();
            e.printStackTrace();
            throw e;
        } catch (IOException e)
        {
            client.getConnectionManager().shutdown();
            e.printStackTrace();
            throw e;
        }
    }

    private static String convertStreamToString(InputStream is)
    {
        // This uses the platform default charset. Empty lines are dropped, and each kept line ends
        // with line.separator. A read error returns null. The stream is always
        // closed here.
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        final String NL = System.getProperty("line.separator");
        try
        {
            while ((line = reader.readLine()) != null)
            {
                // For a body "a\n\nb" the result is "a", NL, "b", NL: the blank line is dropped
                // and a final separator is added.
                if (line.length() > 0)
                {
                    sb.append(line).append(NL);
                }
            }
        } catch (IOException e)
        {
            e.printStackTrace();
            return null;
        } finally
        {
            try
            {
                is.close();
            } catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

}
