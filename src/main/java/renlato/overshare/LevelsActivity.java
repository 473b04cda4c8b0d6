/*
 * Shows the signed-in user's level and experience points, taken from the launch extras "level" and
 * "o_points" (both defaulting to 0), as text and as the position of a disabled seek bar.
 * GetProfileData fetches the user's record from a realtime-database REST URL with Volley and only
 * logs the parsed JSON. It keeps a progress dialog shown while the request runs.
 */
package renlato.overshare;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import org.json.JSONException;
import org.json.JSONObject;

import renlato.overshare.view.Label;

public class LevelsActivity extends AppCompatActivity {

    private static final String TAG = "LevelsActivity";

    private FirebaseUser user;
    private ImageView iv_back;
    private ProgressDialog pd;
    private SeekBar seek_bar;
    private int myLevel;
    private int o_points;
    private Label tv_level, tv_o_points;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_levels);
        user = FirebaseAuth.getInstance().getCurrentUser();

        Intent i = getIntent();
        myLevel = i.getIntExtra("level", 0);
        o_points = i.getIntExtra("o_points", 0);

        tv_level = (Label) findViewById(R.id.tv_level);
        tv_o_points = (Label) findViewById(R.id.tv_o_points);
        iv_back = (ImageView) findViewById(R.id.iv_back);
        seek_bar = (SeekBar) findViewById(R.id.seek_bar);
        // Disabled, so the bar only displays progress and cannot be dragged.
        seek_bar.setEnabled(false);
        tv_level.setText("Lv " + myLevel);
        // The denominator is fixed at 750, so 300 points reads "(300/750)". The seek bar gets the
        // raw point count, and how full it looks depends on the bar's max from the layout.
        tv_o_points.setText(getString(R.string.experience_points) + " (" + o_points + "/750)");

        seek_bar.setProgress(o_points);

        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

    }

    /**
     * Builds a new RequestQueue on each call and adds one GET for users/<uid>.json. The progress
     * dialog is dismissed on both the success path and the error path.
     */
    private void GetProfileData() {

        if (!pd.isShowing()) {
            pd.show();
        }

        StringRequest request = new StringRequest(Request.Method.GET, "https://realtime-db.example/users/" + user.getUid() + ".json",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        try {
                            // A parse failure is only logged. The dismiss below sits outside the
                            // try, so the dialog still closes.
                            JSONObject object = new JSONObject(response);
                            Log.e(TAG, "onResponse: " + object);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e(TAG, "onResponse: " + e);
                        }

                        if (pd.isShowing()) {
                            pd.dismiss();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                Log.e(TAG, "onErrorResponse: " + error.getMessage());
                if (pd.isShowing()) {
                    pd.dismiss();
                }
            }
        });

        RequestQueue requestQueue = Volley.newRequestQueue(this);
        requestQueue.add(request);

    }

}
