/*
 * Shows one form's title and response count taken from the launching intent, and offers buttons to
 * share the form link, share the edit link or open the form editor. onCreate fills the texts, sets
 * up analytics and starts loading an interstitial ad; the ad listener reloads after each close so
 * an ad can be ready for the next edit click. Every button press logs a SELECT_CONTENT analytics
 * event whose content type names the action.
 */
package basic.guru.forms;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.analytics.FirebaseAnalytics;

public class ViewFormsActivity extends AppCompatActivity {
    private InterstitialAd interstitialAd;
    private FirebaseAnalytics firebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_view_forms);
        final TextView txtTitle = (TextView) findViewById(R.id.txt_form_title);
        txtTitle.setText(getIntent().getStringExtra("TITLE"));
        final TextView txtResponseCount = (TextView) findViewById(R.id.txt_view_response_count);
        // TITLE and RESPONSE_COUNT are read as string extras and shown exactly as the sender
        // supplied them.
        txtResponseCount.setText(getIntent().getStringExtra("RESPONSE_COUNT"));
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.interstitial_ad_unit_id));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Load the next interstitial.
                requestNewInterstitial();
            }
        });
        requestNewInterstitial();
    }

    /**
     * Dispatches on the clicked view's id: SHARE_URL is shared as the form link and URL as the
     * edit link.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_share_form_link:
                shareLink(getIntent().getStringExtra("SHARE_URL"));
                sendFirebaseEvent("shared_form_link");
                break;
            case R.id.btn_share_edit_link:
                shareLink(getIntent().getStringExtra("URL"));
                sendFirebaseEvent("shared_edit_link");
                break;
            case R.id.btn_edit_form:
                sendFirebaseEvent("Clicked_Edit_forms");

                // The editor receives the same URL, SHARE_URL and TITLE extras this screen was
                // given.
                Intent intent = new Intent(this, FormsActivity.class);
                intent.putExtra("URL", getIntent().getStringExtra("URL"));
                intent.putExtra("SHARE_URL", getIntent().getStringExtra("SHARE_URL"));
                intent.putExtra("TITLE", getIntent().getStringExtra("TITLE"));
                startActivity(intent);
                // The ad is shown after the editor is started, so it appears over the editor; if
                // none has loaded, the editor opens alone and no interstitial event is logged.
                if (interstitialAd.isLoaded()) {
                    interstitialAd.show();
                    sendFirebaseEvent("interstitial_Edit_forms");
                }
                break;
            default:
                break;
        }
    }

    private void shareLink(String URL) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        // The shared text is three lines: the fixed prefix, the form title from this screen's
        // intent, then the given link.
        sendIntent.putExtra(Intent.EXTRA_TEXT, "Forms(Google Forms)\n" + getIntent().getStringExtra("TITLE") + "\n" + URL);
        sendIntent.setType("text/plain");
        startActivity(sendIntent);
    }

    /**
     * Builds an ad request registered for one test device and starts loading it; loading finishes
     * later through the ad listener.
     */
    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("CF15B34C03FBC9326DE60C26B0645853")
                .build();

        interstitialAd.loadAd(adRequest);
    }

    /**
     * Every event is logged under the same SELECT_CONTENT name and told apart only by its
     * CONTENT_TYPE parameter.
     */
    private void sendFirebaseEvent(final String type) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, type);
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }
}
