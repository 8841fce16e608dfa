/*
 * Drives LaunchActivity against a LocalServer. Each test points FORMS_URL at the server, launches
 * the activity, runs the service request the activity started, and lets the reply broadcast reach
 * the activity's receiver. The first test checks the list rows, the saved copy, the extras a tap
 * sends and the alarm. The second checks that an unreachable server changes nothing.
 */
package basic.guru.forms;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.ListView;

import basic.guru.forms.utils.ConnectionUtilService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {
    private final Application application = RuntimeEnvironment.getApplication();
    private final SharedPreferences preferences = application.getSharedPreferences("GURU", Context.MODE_PRIVATE);

    /** Launches LaunchActivity against the address and runs the request that it started. */
    private ListView launch(String url) {
        // Set before launch, because onCreate reads the address when it builds the request.
        preferences.edit().putString(AppConstants.FORMS_URL, url).commit();
        LaunchActivity activity = Robolectric.setupActivity(LaunchActivity.class);
        // The started service does not run on its own here, so its intent is taken from the
        // started services and handled directly.
        Robolectric.buildIntentService(ConnectionUtilService.class, shadowOf(application).getNextStartedService()).handleIntent();
        // Idling the main looper delivers the reply broadcast to the receiver before the list is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return (ListView) activity.findViewById(R.id.list_forms);
    }

    @Test
    public void listsAndSavesTheFormsAndOpensATappedOne() throws Exception {
        try (LocalServer server = new LocalServer()) {
            server.reply = "[\"Survey~~~~f1~~~~edit1~~~~share1~~~~7\",\"Poll~~~~f2~~~~edit2~~~~share2~~~~0\"]";
            ListView list = launch(server.url());

            assertEquals(2, list.getCount());
            assertEquals("Survey (7)", list.getItemAtPosition(0));
            assertEquals("Poll (0)", list.getItemAtPosition(1));
            // Trimmed, so whitespace around the stored reply does not fail the comparison.
            assertEquals(server.reply, preferences.getString(AppConstants.FORMS_DATA, "").trim());

            // The second row is tapped so the extras must come from entry 1 ("Poll"), not entry 0,
            // checking that row positions and entries stay in step.
            shadowOf(list).performItemClick(1);
            Intent view = shadowOf(application).getNextStartedActivity();
            assertEquals(ViewFormsActivity.class.getName(), view.getComponent().getClassName());
            assertEquals("Poll", view.getStringExtra("TITLE"));
            assertEquals("0", view.getStringExtra("RESPONSE_COUNT"));
            assertEquals("edit2", view.getStringExtra("URL"));
            assertEquals("share2", view.getStringExtra("SHARE_URL"));

            ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(application.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
            assertEquals(AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarm.getIntervalMs());
            // The alarm's PendingIntent must target ResponseCountService and repeat every fifteen
            // minutes.
            assertEquals(ResponseCountService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        }
    }

    @Test
    public void serverDownLeavesTheListAndTheSavedCopy() throws Exception {
        String url;
        // The server is closed before launch, so its address refuses connections.
        try (LocalServer server = new LocalServer()) {
            url = server.url();
        }
        preferences.edit().putString(AppConstants.FORMS_DATA, "[\"Survey~~~~f1~~~~edit1~~~~share1~~~~7\"]").commit();
        // The list stays empty because rows come only from a reply, never from the saved copy.
        assertEquals(0, launch(url).getCount());
        assertEquals("[\"Survey~~~~f1~~~~edit1~~~~share1~~~~7\"]", preferences.getString(AppConstants.FORMS_DATA, ""));
    }
}
