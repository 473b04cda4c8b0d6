/*
 * Lists notifications stored as one JSON array string under "live_notification" in the default
 * shared preferences. Each object's "uId", "name" and "time" fields become a Notification row
 * shown through NotificationAdapter, and a "no notifications" label appears when nothing is
 * parsed. The preference is read once in onCreate, so later changes show only when the activity is
 * created again.
 */
package renlato.overshare;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import renlato.overshare.adapter.NotificationAdapter;
import renlato.overshare.model.Notification;
import renlato.overshare.view.Label;

public class NotificationsActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "NotificationsActivity";
    private ImageView iv_back;

    private String live_notification;
    private Notification notification;
    private ArrayList<Notification> notificationArrayList;

    private Label tv_no_noti;
    private ListView notification_list;

    private SharedPreferences spfs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);
        setUpUI();
    }

    private void setUpUI() {

        spfs = PreferenceManager.getDefaultSharedPreferences(this);
        // The default "[]" makes a missing key parse as an empty array rather than fail.
        live_notification = spfs.getString("live_notification", "[]");

        iv_back = (ImageView) findViewById(R.id.iv_back);
        tv_no_noti = (Label) findViewById(R.id.tv_no_noti);

        notification_list = (ListView) findViewById(R.id.notification_list);

        Log.e(TAG, "setUpUI:live_notification= " + live_notification);

        iv_back.setOnClickListener(this);

        notificationArrayList = new ArrayList<>();

        try {
            JSONArray ar1 = new JSONArray(live_notification);

            if (ar1.length() > 0) {
                for (int i = 0; i < ar1.length(); i++) {

                    // optString yields "" for missing fields. getJSONObject throws if an element
                    // is not an object, which jumps to the catch and keeps the rows parsed before
                    // it.
                    JSONObject ob1 = ar1.getJSONObject(i);
                    Notification noti = new Notification();
                    noti.setId(ob1.optString("uId"));
                    noti.setName(ob1.optString("name"));
                    noti.setTime(ob1.optString("time"));

                    notificationArrayList.add(noti);
                }
            }

        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        // The empty-state label is shown when nothing was parsed, and the adapter is still set
        // with the empty list.
        if (notificationArrayList.size() == 0) {
            tv_no_noti.setVisibility(View.VISIBLE);
        }
        NotificationAdapter adapter = new NotificationAdapter(this, R.layout.notification_list_item, notificationArrayList);
        notification_list.setAdapter(adapter);

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.iv_back:
                onBackPressed();
                break;
        }

    }

}
