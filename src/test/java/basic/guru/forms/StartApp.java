package basic.guru.forms;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.widget.ListView;

import basic.guru.forms.utils.ConnectionUtilService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start, left out of the plain test command: points the forms-list setting at -Dforms.url,
 * launches LaunchActivity, runs the request that it started, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /**
     * Needs -Dforms.url, for example stubs/FormsServer.java's address. Without it, putString gets
     * null, which removes FORMS_URL, so the script address is used.
     */
    @Test
    public void start() {
        Application application = RuntimeEnvironment.getApplication();
        application.getSharedPreferences("GURU", Context.MODE_PRIVATE).edit()
                .putString(AppConstants.FORMS_URL, System.getProperty("forms.url")).commit();
        LaunchActivity activity = Robolectric.setupActivity(LaunchActivity.class);
        // The activity only starts the request, so the started intent is run here, then idling
        // delivers the reply.
        Robolectric.buildIntentService(ConnectionUtilService.class, shadowOf(application).getNextStartedService()).handleIntent();
        shadowOf(Looper.getMainLooper()).idle();

        // LaunchActivity sets no title, so this shows the app's label.
        System.out.println("Title bar: " + activity.getSupportActionBar().getTitle());
        ListView list = (ListView) activity.findViewById(R.id.list_forms);
        for (int row = 0; row < list.getCount(); row++)
            System.out.println(list.getItemAtPosition(row));
    }
}
