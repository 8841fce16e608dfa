package basic.guru.forms;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the page at the "URL" extra in the signed-in WebView, whose cookies the response check
 * sends too.
 */
public class FormsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final WebView webView = new WebView(this);
        setContentView(webView);
        // Without a TITLE extra the title stays the activity's own label.
        if (getIntent().getStringExtra("TITLE") != null)
            setTitle(getIntent().getStringExtra("TITLE"));
        // Cookies set by the sign-in here are the ones the response check sends, so the WebView
        // must accept them.
        CookieManager.getInstance().setAcceptCookie(true);
        webView.getSettings().setJavaScriptEnabled(true);
        // Keeps links inside the WebView.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("URL"));
    }
}
