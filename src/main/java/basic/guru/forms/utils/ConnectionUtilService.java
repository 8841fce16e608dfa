/*
 * Runs one HTTP request per incoming intent, taking urlString, jsonDocument and method from its
 * extras, and broadcasts the outcome as a "serverResponse" intent carrying the body, the status
 * code and the caller's action string. httpConnection writes the JSON body when one is given and
 * reads the reply through convertStreamToString. A static java.net CookieManager is created by the
 * first instance and shared by later ones; cookieHandler copies a connection's Set-Cookie headers
 * into it.
 */
package basic.guru.forms.utils;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import basic.guru.forms.AppConstants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

/**
 * URL common helper
 */
public class ConnectionUtilService extends IntentService {
    /**
     * Set by httpConnection and read right after it in onHandleIntent; if a request fails before a
     * status is read, the value left by this instance's previous request, or 0, is broadcast.
     */
    private int responseCode = 0;
    public static CookieManager cookieManager ;

    /**
     * A constructor is required, and must call the super IntentService(String)
     * constructor with a name for the worker thread.
     */
    public ConnectionUtilService() {
        super("ConnectionUtilService");
        // The null check keeps a single cookie store across service instances in the same process.
        if(cookieManager==null)
            cookieManager = new CookieManager();

    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // A null jsonDocument extra means no request body is sent.
        final String response = httpConnection(intent.getStringExtra("urlString"), intent.getStringExtra("jsonDocument"), intent.getStringExtra("method"));
        // Receivers listen for the "serverResponse" action and tell requests apart by the echoed
        // "action" extra.
        final Intent serverResponse = new Intent("serverResponse");
        serverResponse.putExtra("response", response);
        serverResponse.putExtra("responseCode", responseCode);
        serverResponse.putExtra("action", intent.getStringExtra("action"));
        sendBroadcast(serverResponse);
        Log.d("WHILOGS","Response: "+response);
        Log.d("WHILOGS","Response Code: "+responseCode);
    }

    protected String httpConnection(String urlString, String jsonDocument, String method) {
        String response = "";
        HttpURLConnection httpConn = null;
        try {
            URL url = new URL(urlString);
            httpConn = (HttpURLConnection) url.openConnection();
            httpConn.setRequestMethod(method);
            httpConn.setRequestProperty("Content-Type", "application/json");
            // Output must be enabled before connect for the body to be written afterwards, and
            // only when a body exists.
            if (jsonDocument != null)
                httpConn.setDoOutput(true);
            final SharedPreferences preferences = getSharedPreferences("GURU", Context.MODE_PRIVATE);
            final String cookie = preferences.getString(AppConstants.cookies,"");
            if(cookie.length()>0){
            }
            httpConn.connect();
            // The body is written in the platform default charset, and writer and stream are
            // closed before the status is read.
            if (jsonDocument != null) {
                OutputStream os = httpConn.getOutputStream();
                OutputStreamWriter osw = new OutputStreamWriter(os);
                osw.write(jsonDocument);
                osw.flush();
                osw.close();
                os.close();
            }
            responseCode = httpConn.getResponseCode();
            InputStream responseStream = null;

            if (responseCode == HttpURLConnection.HTTP_OK) {
                responseStream = httpConn.getInputStream();
            } else {
                // A null error stream, as when no body accompanies the error, becomes "".
                responseStream = httpConn.getErrorStream();
            }
            response = convertStreamToString(responseStream);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (java.io.IOException e) {
            e.printStackTrace();
        } finally {
            if (httpConn != null)
                httpConn.disconnect();
        }
        // Returns "" on a malformed URL or I/O failure, so the broadcast then carries an empty
        // response.
        return response;
    }

    /**
     * Joins all lines, each followed by the platform line separator, and closes the stream; a null
     * stream gives "".
     */
    private static String convertStreamToString(InputStream is) {
        BufferedReader reader = null;
        StringBuilder sb = null;
        String line;
        if (is != null) {
            try {
                reader = new BufferedReader(new InputStreamReader(is));
                sb = new StringBuilder();

                while ((line = reader.readLine()) != null) {
                    sb.append(line).append(System.getProperty("line.separator"));
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return sb.toString();
        } else {
            return "";
        }
    }

    /**
     * Looks up the lower-case "set-cookie" header list and, for each value, stores only the first
     * cookie HttpCookie.parse returns, filed under a null URI.
     */
    private void cookieHandler(final HttpURLConnection conn) {
        List<String> cookiesHeader = conn.getHeaderFields().get("set-cookie");
        if(cookiesHeader != null)
        {
            for (String cookie : cookiesHeader)
            {
                cookieManager.getCookieStore().add(null, HttpCookie.parse(cookie).get(0));
            }
        }
    }

}
