/*
 * Runs ResponseCountService against a LocalServer, with the saved forms list and the server's
 * fresh list as inputs. Each test checks the notification it posts, or that none is posted. Every
 * check also asserts that the fresh list replaces the saved copy. The last test checks that the
 * request carries the WebView's cookies and that the server's cookie is stored back there.
 */
package basic.guru.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.CookieManager;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResponseCountServiceTest {
    private final Application application = RuntimeEnvironment.getApplication();
    private final SharedPreferences preferences = application.getSharedPreferences("GURU", Context.MODE_PRIVATE);

    /** The forms list with forms A, B, C... holding these response counts. */
    private static String forms(int... counts) {
        JSONArray forms = new JSONArray();
        for (int count = 0; count < counts.length; count++)
            forms.put((char) ('A' + count) + "~~~~id~~~~edit" + (char) ('A' + count) + "~~~~share~~~~" + counts[count]);
        return forms.toString();
    }

    /** Runs the check against the server, with the saved copy and the server's list given. */
    private Notification check(LocalServer server, String saved, String fresh) {
        preferences.edit().putString(AppConstants.FORMS_URL, server.url()).putString(AppConstants.FORMS_DATA, saved).commit();
        server.reply = fresh;
        // Handled directly, so the check runs to completion before the saved copy and the
        // notification are read.
        Robolectric.buildIntentService(ResponseCountService.class, new Intent()).handleIntent();
        assertEquals(fresh, preferences.getString(AppConstants.FORMS_DATA, "").trim());
        // Notification id 0 is read back; null means nothing was posted.
        return shadowOf(application.getSystemService(NotificationManager.class)).getNotification(0);
    }

    @Test
    public void oneFormGainedNotifiesItsTitleAndOpensItsResponses() throws Exception {
        try (LocalServer server = new LocalServer()) {
            // Only B rises, from 2 to 4, so the title counts 2 and the tap opens B's edit address
            // with "#responses" appended.
            Notification notification = check(server, forms(3, 2), forms(3, 4));
            assertEquals("2 new Responses", notification.extras.getString(Notification.EXTRA_TITLE));
            assertEquals("Form - B", notification.extras.getString(Notification.EXTRA_TEXT));
            Intent open = shadowOf(notification.contentIntent).getSavedIntent();
            assertEquals(FormsActivity.class.getName(), open.getComponent().getClassName());
            assertEquals("editB#responses", open.getStringExtra("URL"));
        }
    }

    @Test
    public void severalFormsGainedNotifiesTotalsAndNoneGainedOrANewFormNotifiesNothing() throws Exception {
        try (LocalServer server = new LocalServer()) {
            // A gains 2 and B gains 1 for a total of 3 from 2 forms; C's drop from 1 to 0 is not
            // counted.
            Notification notification = check(server, forms(3, 2, 1), forms(5, 3, 0));
            assertEquals("Forms", notification.extras.getString(Notification.EXTRA_TITLE));
            assertEquals("3 responses from 2 forms", notification.extras.getString(Notification.EXTRA_TEXT));
            assertEquals(LaunchActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

            // Cleared so a null from the checks below shows that nothing new was posted.
            application.getSystemService(NotificationManager.class).cancelAll();
            assertEquals(null, check(server, forms(5, 3, 0), forms(5, 3, 0)));
            // An empty saved list, and below it an added form D with zero responses, post nothing.
            assertEquals(null, check(server, forms(), forms(0)));
            assertEquals(null, check(server, forms(5, 3, 0), forms(5, 3, 0, 0)));
        }
    }

    @Test
    public void requestCarriesTheWebViewCookiesAndStoresTheServersCookie() throws Exception {
        try (LocalServer server = new LocalServer()) {
            // Seeded into the WebView store, which the request is expected to carry, matching what
            // WebkitCookieManagerProxy provides.
            CookieManager.getInstance().setCookie(server.url(), "session=signed-in");
            server.setCookie = "seen=1";
            check(server, forms(1), forms(1));
            assertEquals("session=signed-in", server.cookie);
            // The server's Set-Cookie must land in the WebView store, where the WebView would see
            // it too.
            assertTrue(CookieManager.getInstance().getCookie(server.url()).contains("seen=1"));
        }
    }
}
