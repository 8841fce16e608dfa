/*
 * Polls a forms-list endpoint in the background, compares each form's response count with the copy
 * saved in shared preferences, saves the fresh list and posts a notification when counts have
 * grown. onHandleIntent installs cookie handling, fetches the list through httpConnection (which
 * reads the body with convertStreamToString), compares old and new entries by position, and passes
 * a summary to sendNotification. Each list entry is a string of "~~~~"-separated fields, of which
 * index 0, 2 and 4 are used. The static responseCode holds the status of whichever request ran
 * last.
 */
package basic.guru.forms;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Build;
import android.support.v7.app.NotificationCompat;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.CookieHandler;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * To update response count.
 */
public class ResponseCountService extends IntentService {
    /**
     * Written by httpConnection on every request that reaches a status; being static, it is shared
     * and overwritten by all callers in the process.
     */
    private static int responseCode = 0;
    /**
     *  Get forms details.
     */

    private static final String googleGetFormURL="https://script.google.com/macros/s/YOUR_SCRIPT_ID/exec";

    /**
     * A constructor is required, and must call the super IntentService(String) constructor with a name for the worker thread.
     *
     */
    public ResponseCountService()
    {
        super("ResponseCountService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // The WebView cookie store is prepared and set to accept cookies before the java.net
        // handler is installed below.
        CookieSyncManager.createInstance(getApplicationContext());

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        // Installing this as the process-wide default CookieHandler makes every HttpURLConnection
        // opened afterwards, including the one in httpConnection, consult it for cookies.
        final WebkitCookieManagerProxy coreCookieManager = new WebkitCookieManagerProxy(null, CookiePolicy.ACCEPT_ALL);
        CookieHandler.setDefault(coreCookieManager);
        String urlString = formsURL(this);
        String response = httpConnection(urlString,"GET");
        // An empty string comes back on a bad URL, an I/O failure or an empty body; all of these
        // skip the comparison and leave the stored list untouched.
        if (response.length() > 0) {
            try {
                SharedPreferences preferences = getSharedPreferences("GURU", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                JSONArray getAllFormsNewArray = new JSONArray(response);
                JSONArray getAllFormsOldArray = new JSONArray(preferences.getString(AppConstants.FORMS_DATA, ""));
                // An empty fresh list is neither saved nor notified about.
                if (getAllFormsNewArray.length() > 0) {
                    int newResponseCount = 0;
                    int newResponseForms = 0;
                    String responseSubject = "";
                    String responseURL = "";

                    // This pairs forms by position, so both lists must keep the same order; forms
                    // past the end of the shorter list are not compared.
                    for (int count = 0; count < getAllFormsNewArray.length() && count < getAllFormsOldArray.length(); count++) {
                        // Entries are compared by their string form; for example
                        // "Survey~~~~a~~~~link~~~~b~~~~7" splits so that index 0 is "Survey", 2 is
                        // "link" and 4 is the count "7".
                        String[] newForm = getAllFormsNewArray.get(count).toString().split("~~~~");
                        String[] oldForm = getAllFormsOldArray.get(count).toString().split("~~~~");
                        if (Integer.valueOf(newForm[4]) > Integer.valueOf(oldForm[4])) {
                            newResponseForms++;
                            responseSubject = newForm[0];
                            responseURL = newForm[2];
                            // Example: new counts 7 and 3 against old 5 and 3 give
                            // newResponseForms 1 and newResponseCount 2; subject and URL keep only
                            // the last form that grew.
                            newResponseCount = newResponseCount + (Integer.valueOf(newForm[4]) - Integer.valueOf(oldForm[4]));
                        }
                    }
                    // The fresh list replaces the stored one whether or not any count grew, so the
                    // next run compares against this fetch.
                    editor.putString(AppConstants.FORMS_DATA, response);
                    editor.commit();
                    // One grown form gives a title such as "2 new Responses" with that form's
                    // subject; several give a combined summary; none gives no notification.
                    if(newResponseForms==1){
                        String responses = "Response";
                        if(newResponseCount>1)
                            responses="Responses";
                        sendNotification( newResponseCount + " new "+responses, "Form - " + responseSubject, responseURL,newResponseForms);
                    }else if(newResponseForms>1){
                        // No URL is passed here because the multi-form notification opens
                        // LaunchActivity rather than a single form.
                        sendNotification( "Forms", newResponseCount + " responses from " + newResponseForms + " forms", "",newResponseForms);

                    }

                }
            } catch (JSONException e) {
                // A JSONException from either parse or an element lookup lands here before the
                // commit, so the stored list stays as it was.
                e.printStackTrace();
            }

        }
    }

    /**
     * The forms-list address: the AppConstants.FORMS_URL setting, or the script address when unset.
     */
    static String formsURL(Context context) {
        return context.getSharedPreferences("GURU", Context.MODE_PRIVATE).getString(AppConstants.FORMS_URL, googleGetFormURL);
    }

    /**
     * Sends a request with a JSON content type, reads the body from the normal stream on 200 and
     * from the error stream otherwise, and returns "" when the URL is malformed or I/O fails; the
     * connection is disconnected whenever one was opened.
     */
    public static String httpConnection(String urlString,String method) {
        String response = "";
        HttpURLConnection httpConn = null;
        try {
            URL url = new URL(urlString);
            httpConn = (HttpURLConnection) url.openConnection();
            httpConn.setRequestMethod(method);
            httpConn.setRequestProperty("Content-Type", "application/json");
            httpConn.connect();
            responseCode = httpConn.getResponseCode();
            InputStream responseStream = null;
            if (responseCode == HttpURLConnection.HTTP_OK) {
                responseStream = httpConn.getInputStream();
            } else {
                // The error stream can be null when the server sends no body, which
                // convertStreamToString turns into "".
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
        return response;
    }

    /**
     * Reads every line and appends the platform line separator after each, so "a" and "b" become
     * "a", separator, "b", separator; a null stream yields "" and the stream is closed in finally.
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
     * Builds a tap target, wraps it in a PendingIntent and posts one auto-cancelling notification
     * with the default notification sound.
     */
    private void sendNotification(final String title, final String notificationText, final String responseURL, final int newResponseForms) {
        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        final Intent activityIntent;
        // Exactly one grown form opens FormsActivity; otherwise LaunchActivity is opened.
        if (newResponseForms == 1)
            activityIntent = new Intent(this, FormsActivity.class);
        else
            activityIntent = new Intent(this, LaunchActivity.class);
        activityIntent.putExtra("FROM_PUSH_SERVICE", true);
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // "#responses" is appended to whatever URL is given, so the multi-form case sends just
        // "#responses".
        activityIntent.putExtra("URL", responseURL + "#responses");

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its extras
        // each time.
        final PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        final NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        int icon_id = R.mipmap.ic_launcher;
        // Devices on API 16 or later get a separate drawable as the small icon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            icon_id = R.drawable.lollipop;
        }
        final Notification notification = new NotificationCompat.Builder(this.getBaseContext())
                .setContentTitle(title)
                .setContentText(notificationText)
                .setContentIntent(contentIntent)
                .setSmallIcon(icon_id)
                .setLargeIcon(icon)
                .setAutoCancel(true)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .build();

        // The fixed id 0 makes each new notification replace the previous one.
        notificationManager.notify(0, notification);
    }
}
