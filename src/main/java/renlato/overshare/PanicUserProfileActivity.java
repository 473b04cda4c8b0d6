/*
 * Shows a panic alert's sender and opens their location in a map app. onCreate reads the "name"
 * and "location" extras from the launching intent and parses location as a lat,lng pair, the same
 * comma form PanicModeActivity writes. The show-on-map label then calls showOnMap with those
 * fields.
 */
package renlato.overshare;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import renlato.overshare.view.Label;

public class PanicUserProfileActivity extends AppCompatActivity {
    private static final String TAG = "PanicUserProfile";
    private String name;
    private double latitude, longitude;

    //Views
    private ImageView iv_back;
    private Label tv_show_on_map;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_panic_user_profile);
        //Init views
        iv_back = (ImageView) findViewById(R.id.iv_back);
        tv_show_on_map = (Label) findViewById(R.id.tv_show_on_map);
        Intent i = getIntent();
        if (i != null) {
            Log.e(TAG, "onCreate: uId=" + i.getStringExtra("uId") + " location= " + i.getStringExtra("location"));
            name = i.getStringExtra("name");
            // The location extra splits on the comma into two doubles, e.g. "12.5,77.25" gives
            // latitude 12.5 and longitude 77.25.
            latitude = Double.parseDouble(i.getStringExtra("location").split(",")[0]);
            longitude = Double.parseDouble(i.getStringExtra("location").split(",")[1]);
        }

        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        tv_show_on_map.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOnMap();
            }
        });
    }

    private void showOnMap() {
        // Builds a geo URI whose q part repeats the coordinates with the name in parentheses as a
        // label. Uri.encode escapes the comma and spaces, e.g. 12.5,77.25(name) becomes
        // 12.5%2C77.25(name), and z=16 sets the map zoom.
        String uriBegin = "geo:" + latitude + "," + longitude;
        String query = latitude + "," + longitude + "(" + name + ")";
        String encodedQuery = Uri.encode(query);
        String uriString = uriBegin + "?q=" + encodedQuery + "&z=16";
        Uri uri = Uri.parse(uriString);
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, uri);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }

    }
}
