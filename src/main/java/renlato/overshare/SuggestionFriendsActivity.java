/*
 * Offers up to five users whose token is at least 1000 as people to follow, all preselected, and
 * lets the user toggle rows before following or skipping. The selected ids live in
 * suggestionFollowlist, which row taps keep in step with each row's selected flag. Both the follow
 * and skip paths set the suggestion_time_first preference to true, open MainActivity and finish
 * this screen. The follow path first writes following and followers entries for every selected id.
 */
package renlato.overshare;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import renlato.overshare.adapter.SuggestionFriendsAdapter;
import renlato.overshare.model.SuggestionsFriends;
import renlato.overshare.view.Label;

public class SuggestionFriendsActivity extends AppCompatActivity implements View.OnClickListener {

    private Label tv_skip, tv_follow;
    private ListView list_suggestion;
    private ProgressBar prog_bar;

    private ArrayList<SuggestionsFriends> suggestionsFriendsArrayList;
    /**
     * Ids chosen for following: filled with every loaded suggestion, then changed by row taps.
     */
    private ArrayList<String> suggestionFollowlist;
    private FirebaseUser fUser;
    private FirebaseDatabase database;
    private SuggestionFriendsAdapter friendsAdapter;

     private SharedPreferences spfs;

    private static final String TAG = "SuggestionFriends";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_suggestion_friends);
        spfs = PreferenceManager.getDefaultSharedPreferences(this);
        fUser = FirebaseAuth.getInstance().getCurrentUser();
        database = FirebaseDatabase.getInstance();
        Log.e(TAG, "setUpUI: " + fUser);

        tv_skip = (Label) findViewById(R.id.tv_skip);
        tv_follow = (Label) findViewById(R.id.tv_follow);
        list_suggestion = (ListView) findViewById(R.id.list_suggestion);
        prog_bar = (ProgressBar) findViewById(R.id.prog_bar);
        tv_skip.setOnClickListener(this);
        tv_follow.setOnClickListener(this);

        suggestionsFriendsArrayList = new ArrayList<>();
        suggestionFollowlist = new ArrayList<>();

        friendsAdapter = new SuggestionFriendsAdapter(this, R.layout.suggestion_list_layout, suggestionsFriendsArrayList);
        list_suggestion.setAdapter(friendsAdapter);

        list_suggestion.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                Log.e(TAG, "onItemClick: ");
                SuggestionsFriends frnd = (SuggestionsFriends) parent.getItemAtPosition(position);
                // Keeps the flag and the id list together. Deselecting removes the id with
                // List.remove(Object), and selecting appends it again.
                if (frnd.isSelected()) {
                    frnd.setSelected(false);
                    suggestionFollowlist.remove(frnd.getuId());
                } else {
                    frnd.setSelected(true);
                    suggestionFollowlist.add(frnd.getuId());
                }
                Log.e(TAG, "onItemClick: " + suggestionFollowlist.size());
                friendsAdapter.notifyDataSetChanged();
            }
        });

        getSuggestionFriends();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_skip:
                SharedPreferences.Editor ed=spfs.edit();
                ed.putBoolean("suggestion_time_first", true);
                ed.commit();
                startActivity(new Intent(this, MainActivity.class));
                finish();
                break;
            case R.id.tv_follow:
                // Following needs at least one selected id; an empty selection only shows a toast
                // and stays on this screen.
                if (suggestionFollowlist.size() > 0) {
                    folowSuggestion();
                } else {
                    Toast.makeText(this, "" + getResources().getString(R.string.follow_or_skip), Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    private void getSuggestionFriends() {
        prog_bar.setVisibility(View.VISIBLE);
        // Orders users by their token child and starts at 1000.0, so the result holds the five
        // users with the lowest tokens that are at least 1000.
        Query q = database.getReference("users").orderByChild("token").startAt(1000.0).limitToFirst(5);
        q.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Log.e(TAG, "onDataChange:" + dataSnapshot);
                if (dataSnapshot.exists()) {
                    // The value is a map from user id to that user's fields.
                    Map<String, Object> data = (Map<String, Object>) dataSnapshot.getValue();
                    Iterator<String> itr = data.keySet().iterator();
                    while (itr.hasNext()) {
                        String uId = itr.next();
                        // The signed-in user is skipped, so only four suggestions show when they
                        // fall within the five results.
                        if (!uId.equals(fUser.getUid())) {
                            Map<String, Object> user = (Map<String, Object>) data.get(uId);
                            Log.e(TAG, "onDataChange: uId=" + uId + " name=" + user.get("name"));
                            SuggestionsFriends friend = new SuggestionsFriends();
                            friend.setuId(uId);
                            friend.setName(user.get("name").toString());
                            friend.setBio(user.get("bio").toString());
                            // Cast to Long because the database returns whole numbers as Long.
                            friend.setToken((Long) user.get("token"));
                            friend.setProfile(user.get("profile_url").toString().equals("") ? "" : user.get("profile_url").toString());
                            // Every suggestion starts selected, and its id joins the follow list
                            // to match.
                            friend.setSelected(true);

                            suggestionFollowlist.add(uId);
                            suggestionsFriendsArrayList.add(friend);
                        }
                    }
                    // Sorts only the id list, by string order; the displayed rows keep the order
                    // in which they were added.
                    Collections.sort(suggestionFollowlist);
                    friendsAdapter.notifyDataSetChanged();
                }
                // The bar is hidden whether or not results exist.
                prog_bar.setVisibility(View.GONE);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e(TAG, "onCancelled: ");
                prog_bar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Puts every selected id into following/<me> with one updateChildren call, then makes one
     * followers/<id> write per id to add the current user. The returned tasks are not waited on
     * before leaving the screen.
     */
    private void folowSuggestion() {
        Map<String, Object> map = new HashMap<>();

        for (int i = 0; i < suggestionFollowlist.size(); i++) {
            map.put(suggestionFollowlist.get(i), suggestionFollowlist.get(i));
        }
        database.getReference("following/" + fUser.getUid()).updateChildren(map);

        for (int i = 0; i < suggestionFollowlist.size(); i++) {
            Map<String, Object> map2 = new HashMap<>();
            map2.put(fUser.getUid(), fUser.getUid());
            database.getReference("followers/" + suggestionFollowlist.get(i)).updateChildren(map2);
        }

        SharedPreferences.Editor ed=spfs.edit();
        ed.putBoolean("suggestion_time_first", true);
        // commit writes the flag synchronously before MainActivity starts.
        ed.commit();
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }


}
