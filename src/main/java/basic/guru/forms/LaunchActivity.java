/*
 * Shows the user's forms and keeps them current from one request per launch. onCreate wires the
 * list, registers a receiver for "serverResponse" broadcasts, then starts ConnectionUtilService
 * with a GET for the forms list, tagged with this activity's action. The reply returns as a
 * broadcast, and the receiver parses it into two parallel lists, forms and formsAdapter, whose
 * shared order lets a tapped row find its form. onCreate also schedules ResponseCountService on a
 * repeating alarm. The receiver stays registered until onDestroy.
 */
package basic.guru.forms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import basic.guru.forms.utils.ConnectionUtilService;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The start: lists the user's forms with their response counts, opens one in ViewFormsActivity,
 * and schedules the response check.
 */
public class LaunchActivity extends AppCompatActivity {
    /**
     * The request carries this tag and the reply echoes it back, so the receiver can skip replies
     * to other requests that share the "serverResponse" action.
     */
    private static final String ACTION_GET_FORMS = "GET_FORMS";
    /**
     * Split entries in the same order as formsAdapter's rows, so a row's position indexes its
     * entry; the two are cleared and refilled together.
     */
    private final ArrayList<String[]> forms = new ArrayList<>();
    private ArrayAdapter<String> formsAdapter;

    /**
     * Lists the forms from a non-empty reply to this activity's request and saves it for the
     * response check; an empty reply (the server is down) leaves both as they were.
     */
    private final BroadcastReceiver serverResponseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String response = intent.getStringExtra("response");
            // The action is checked first, so a reply meant for another request is never parsed or
            // saved.
            if (!ACTION_GET_FORMS.equals(intent.getStringExtra("action")) || response.length() == 0)
                return;
            try {
                // Each entry is "~~~~"-separated: title, form id, edit URL, share URL, response count.
                JSONArray formsArray = new JSONArray(response);
                // Saved only once the reply parses as a JSON array; malformed JSON throws before
                // this line and keeps the earlier copy.
                getSharedPreferences("GURU", Context.MODE_PRIVATE).edit().putString(AppConstants.FORMS_DATA, response).commit();
                // Both lists are emptied before refilling, so a later reply replaces the rows
                // instead of appending to them.
                forms.clear();
                formsAdapter.clear();
                for (int count = 0; count < formsArray.length(); count++) {
                    String[] form = formsArray.getString(count).split("~~~~");
                    forms.add(form);
                    // For example, "Survey~~~~f1~~~~edit1~~~~share1~~~~7" splits into five parts
                    // and shows as "Survey (7)".
                    formsAdapter.add(form[0] + " (" + form[4] + ")");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_launch);
        final ListView listForms = (ListView) findViewById(R.id.list_forms);
        formsAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        listForms.setAdapter(formsAdapter);
        listForms.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Parts two and three are the edit and share addresses, passed on as "URL" and
                // "SHARE_URL".
                final String[] form = forms.get(position);
                Intent intent = new Intent(LaunchActivity.this, ViewFormsActivity.class);
                intent.putExtra("TITLE", form[0]);
                intent.putExtra("RESPONSE_COUNT", form[4]);
                intent.putExtra("URL", form[2]);
                intent.putExtra("SHARE_URL", form[3]);
                startActivity(intent);
            }
        });
        // Registered before the request starts, so the reply cannot arrive while no receiver is
        // listening.
        registerReceiver(serverResponseReceiver, new IntentFilter("serverResponse"));

        Intent request = new Intent(this, ConnectionUtilService.class);
        request.putExtra("urlString", ResponseCountService.formsURL(this));
        request.putExtra("method", "GET");
        request.putExtra("action", ACTION_GET_FORMS);
        startService(request);

        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // A fixed request code and intent give an equal PendingIntent on every launch, so the
        // alarm set below replaces the earlier one instead of adding a second.
        PendingIntent responseCheck = PendingIntent.getService(this, 0, new Intent(this, ResponseCountService.class), 0);
        // The first check runs fifteen minutes from now, not at once; RTC_WAKEUP lets it wake the
        // device.
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AlarmManager.INTERVAL_FIFTEEN_MINUTES,
                AlarmManager.INTERVAL_FIFTEEN_MINUTES, responseCheck);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(serverResponseReceiver);
        super.onDestroy();
    }
}
