/*
 * Tests ViewFormsActivity, built afresh for each test with a form's title, count and both
 * addresses as extras. The tests check the shown text, the share intents, and the edit intent,
 * which is then opened in a real FormsActivity. Analytics events are read back from log entries
 * under the "FirebaseAnalytics" tag, where logEvent writes each event's name and parameters.
 */
package basic.guru.forms;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ViewFormsActivityTest {
    private static final String EDIT = "https://forms.example/f1/edit";
    private static final String SHARE = "https://forms.example/f1/view";

    /**
     * The activity is created and set up once per test, because JUnit makes a new test instance
     * each time.
     */
    private final ViewFormsActivity activity = Robolectric.buildActivity(ViewFormsActivity.class,
            new Intent(RuntimeEnvironment.getApplication(), ViewFormsActivity.class)
                    .putExtra("TITLE", "Survey").putExtra("RESPONSE_COUNT", "7")
                    .putExtra("URL", EDIT).putExtra("SHARE_URL", SHARE)).setup().get();

    private static List<String> analyticsEvents() {
        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics"))
            events.add(item.msg.replaceAll(".*content_type=(\\w+).*", "$1"));
        return events;
    }

    @Test
    public void showsTheTitleAndResponseCount() {
        assertEquals("Survey", ((TextView) activity.findViewById(R.id.txt_form_title)).getText().toString());
        assertEquals("7", ((TextView) activity.findViewById(R.id.txt_view_response_count)).getText().toString());
    }

    @Test
    public void sharesTheFormLinkAndTheEditLink() {
        activity.findViewById(R.id.btn_share_form_link).performClick();
        Intent shared = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("text/plain", shared.getType());
        // Both kinds of share text have the same shape, a fixed heading line and the form's title,
        // with only the final link differing.
        assertEquals("Forms(Google Forms)\nSurvey\n" + SHARE, shared.getStringExtra(Intent.EXTRA_TEXT));

        activity.findViewById(R.id.btn_share_edit_link).performClick();
        assertEquals("Forms(Google Forms)\nSurvey\n" + EDIT, shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(List.of("shared_form_link", "shared_edit_link"), analyticsEvents());
    }

    @Test
    public void editOpensTheFormInTheWebViewAndShowsAnInterstitialEachTime() {
        activity.findViewById(R.id.btn_edit_form).performClick();
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(FormsActivity.class.getName(), edit.getComponent().getClassName());
        // The edit intent also carries the share address, and the FormsActivity built from it must
        // load the edit address.
        assertEquals(SHARE, edit.getStringExtra("SHARE_URL"));

        FormsActivity forms = Robolectric.buildActivity(FormsActivity.class, edit).setup().get();
        // FormsActivity sets the WebView itself as its content view, so it is the first child of
        // the content frame.
        WebView webView = (WebView) ((ViewGroup) forms.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(EDIT, shadowOf(webView).getLastLoadedUrl());
        assertEquals("Survey", forms.getTitle().toString());

        // The closed interstitial's listener loads the next one, so the second edit shows one too.
        activity.findViewById(R.id.btn_edit_form).performClick();
        // Each edit click logs the click and then the interstitial, in that order, once per click.
        assertEquals(List.of("Clicked_Edit_forms", "interstitial_Edit_forms", "Clicked_Edit_forms", "interstitial_Edit_forms"),
                analyticsEvents());
    }
}
