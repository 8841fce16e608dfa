/*
 * Bridges java.net cookie handling to the WebView's cookie store. Incoming Set-Cookie values are
 * written to that store under the request URI, and outgoing requests read their Cookie header back
 * from it. Both put and get bypass the store passed to the constructor.
 */
package basic.guru.forms;

import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A java.net cookie handler that keeps its cookies in the WebView's store, so HttpURLConnection
 * requests carry the same cookies as the signed-in WebView.
 */
public class WebkitCookieManagerProxy extends java.net.CookieManager {
    private final android.webkit.CookieManager webkitCookieManager = android.webkit.CookieManager.getInstance();

    public WebkitCookieManagerProxy(CookieStore store, CookiePolicy cookiePolicy) {
        super(store, cookiePolicy);
    }

    @Override
    public void put(URI uri, Map<String, List<String>> responseHeaders) {
        for (Map.Entry<String, List<String>> header : responseHeaders.entrySet()) {
            // Header names are matched case-insensitively, so "set-cookie" is copied too.
            if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
                for (String cookie : header.getValue())
                    webkitCookieManager.setCookie(uri.toString(), cookie);
            }
        }
    }

    @Override
    public Map<String, List<String>> get(URI uri, Map<String, List<String>> requestHeaders) {
        final String cookie = webkitCookieManager.getCookie(uri.toString());
        // With no stored cookie the map is empty, and the request goes out with no Cookie header.
        if (cookie == null)
            return Collections.emptyMap();
        return Collections.singletonMap("Cookie", Collections.singletonList(cookie));
    }
}
