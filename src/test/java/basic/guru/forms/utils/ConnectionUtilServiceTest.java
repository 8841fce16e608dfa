/*
 * Checks that ConnectionUtilService sends a request built from its extras ("urlString", "method",
 * "jsonDocument") to a LocalServer. It also checks that the service broadcasts the reply with its
 * status code and the echoed action tag.
 */
package basic.guru.forms.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import basic.guru.forms.LocalServer;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConnectionUtilServiceTest {

    @Test
    public void sendsTheBodyWithTheMethodAndBroadcastsTheReply() throws Exception {
        try (LocalServer server = new LocalServer()) {
            server.reply = "{\"saved\":true}";
            Intent request = new Intent().putExtra("urlString", server.url()).putExtra("method", "POST")
                    .putExtra("jsonDocument", "{\"title\":\"Survey\"}").putExtra("action", "SAVE_FORM");
            // Handled directly, so the request and the broadcast are both done before the
            // assertions run.
            Robolectric.buildIntentService(ConnectionUtilService.class, request).handleIntent();

            assertEquals("POST", server.method);
            assertEquals("{\"title\":\"Survey\"}", server.body);
            List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
            // The last broadcast is taken, since broadcasts sent before it remain in the recorded
            // list.
            Intent reply = broadcasts.get(broadcasts.size() - 1);
            assertEquals("serverResponse", reply.getAction());
            // Trimmed, so whitespace around the body read from the connection does not fail the
            // match.
            assertEquals("{\"saved\":true}", reply.getStringExtra("response").trim());
            assertEquals(200, reply.getIntExtra("responseCode", 0));
            assertEquals("SAVE_FORM", reply.getStringExtra("action"));
        }
    }
}
