/*
 * Runs the home screen: a three-page tab pager (Live, Local, Global), a daily check-in reward
 * dialog, level upgrades driven by the user's o_points, and the entry point for starting a
 * broadcast. setUpUI wires the views, starts four background services, turns the device location
 * into a "locality region country" text, and schedules the check-in dialog five seconds later.
 * Each onResume reads o_points and level from the user's "users" record, then attaches child
 * listeners on "following", "followers" and "o_friends" that write their counts back onto that
 * record; onPause detaches those three listeners. The address held in myLocationAddres is shared
 * by the pager's fragment arguments and by every broadcast launch.
 */
package renlato.overshare;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import renlato.overshare.fragment.GlobalFragment;
import renlato.overshare.fragment.LiveFragment;
import renlato.overshare.fragment.LocalFragment;
import renlato.overshare.model.Users;
import renlato.overshare.service.ChatNotificationService;
import renlato.overshare.service.NotificationService;
import renlato.overshare.service.OFriendsRemoveService;
import renlato.overshare.service.PanicModeService;
import renlato.overshare.util.FirebaseUtil;
import renlato.overshare.util.Util;
import renlato.overshare.view.Label;

/**
 * The activity is its own click listener for the tab labels and toolbar icons, and the
 * LocationListener handed to requestLocationUpdates, so removeUpdates(this) is what stops the
 * location callbacks.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener, LocationListener {
    private static final String TAG = "MainActivity";
    private Label tv_live, tv_local, tv_global, tv_overShare;
    private ImageView iv_profile, iv_live, iv_setting, iv_notification;

    private LiveFragment liveFragment;
    private LocalFragment localFragment;
    private GlobalFragment globalFragment;

    private FirebaseUser firebaseUser;
    private FirebaseDatabase database;
    /**
     * Kept so onPause can detach exactly the listeners the load methods attached; each load call
     * overwrites the stored reference with the new listener.
     */
    private ChildEventListener followersChildEventListener, followingChildEventListener, oFriendsChildEventListener;
    private ValueEventListener profileValueEventListener;

    /**
     * Keys of the child entries under following, followers and o_friends for the signed-in user;
     * only their sizes are written back to the database.
     */
    private ArrayList<String> followingArrayList, followersArrayList, oFriendsArrayList;

    private ViewPager viewPager;
    private FragmentPagerAdapter pagerAdapter;

    private LocationManager manager;
    private Location mylocation;
    /**
     * Turns true once onLocationChanged gets a non-null address for a fix; from then on a further
     * fix only stops the updates.
     */
    private boolean foundLocation = false;
    /**
     * Stays null until geocoding succeeds; while it is null the broadcast prompts show a toast and
     * the location settings dialog instead of opening MyBroadcastActivity.
     */
    private String myLocationAddres;
    private SharedPreferences spfs;

    private int followings = 0, followers = 0, oFriends = 0;
    /**
     * Epoch milliseconds as a decimal string, read from "last_check_in_date" and rewritten on each
     * check-in; an empty string means no check-in has been saved.
     */
    private String lastCheckIn = "";
    /**
     * dayCount is the streak day shown in the check-in dialog, point is the reward picked for that
     * day, and o_points and level mirror the user record after loadMyProfile and upgradeLevel.
     */
    private int dayCount = 0, point = 0, o_points = 0, level = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setUpUI();
    }

    private void setUpUI() {
        tv_live = (Label) findViewById(R.id.tv_live);
        tv_local = (Label) findViewById(R.id.tv_local);
        tv_global = (Label) findViewById(R.id.tv_global);
        tv_overShare = (Label) findViewById(R.id.tv_overShare);
        iv_profile = (ImageView) findViewById(R.id.iv_profile);
        iv_live = (ImageView) findViewById(R.id.iv_live);
        iv_setting = (ImageView) findViewById(R.id.iv_setting);
        iv_notification = (ImageView) findViewById(R.id.iv_notification);

        // Every database path built in this activity uses firebaseUser.getUid(), so this screen
        // expects a signed-in user before it opens.
        firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        database = FirebaseDatabase.getInstance();
        Log.e(TAG, "setUpUI: "+firebaseUser);
        spfs = PreferenceManager.getDefaultSharedPreferences(this);
        // The check-in date and streak count persist in default shared preferences, so the streak
        // survives restarts of the app.
        lastCheckIn = spfs.getString("last_check_in_date", "");
        dayCount = spfs.getInt("day_count", 0);
        Log.e(TAG, "setUpUI: LastCheckIn=" + lastCheckIn + " \ndayCount=" + dayCount);
        tv_live.setOnClickListener(this);
        tv_local.setOnClickListener(this);
        tv_global.setOnClickListener(this);
        tv_overShare.setOnClickListener(this);
        iv_profile.setOnClickListener(this);
        iv_live.setOnClickListener(this);
        iv_setting.setOnClickListener(this);
        iv_notification.setOnClickListener(this);

        liveFragment = new LiveFragment();
        localFragment = new LocalFragment();
        globalFragment = new GlobalFragment();

        // These services are started on every setUpUI; Android delivers another start command to a
        // service that is already running instead of creating a second instance.
        startService(new Intent(this, NotificationService.class));
        startService(new Intent(this, PanicModeService.class));
        startService(new Intent(this, OFriendsRemoveService.class));
        startService(new Intent(this, ChatNotificationService.class));

        // getLocation may return a last known fix at once; passing it to onLocationChanged
        // resolves the address without waiting for the first update from the listener.
        mylocation = getLocation();
        if (mylocation != null) {
            onLocationChanged(mylocation);
        } else {
            Toast.makeText(this, "Location not found", Toast.LENGTH_SHORT).show();
        }
        // The pager starts on page 0, so the Live label gets the selected background up front.
        viewPager = (ViewPager) findViewById(R.id.pager);
        pagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        resetTabBackground();
        tv_live.setBackground(getResources().getDrawable(R.drawable.selected_tab_background));
        // Keeps the tab highlight in step with swipes; positions 0, 1 and 2 are the same indices
        // onClick passes to setCurrentItem for the three labels.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            public void onPageSelected(int position) {
                Log.e(TAG, "onPageScrolled: " + "position= " + position);
                resetTabBackground();
                if (position == 0) {
                    tv_live.setBackground(getResources().getDrawable(R.drawable.selected_tab_background));
                } else if (position == 1) {
                    tv_local.setBackground(getResources().getDrawable(R.drawable.selected_tab_background));
                } else if (position == 2) {
                    tv_global.setBackground(getResources().getDrawable(R.drawable.selected_tab_background));
                }
            }

            public void onPageScrollStateChanged(int state) {
            }
        });

        followingArrayList = new ArrayList<>();
        followersArrayList = new ArrayList<>();
        oFriendsArrayList = new ArrayList<>();

        // Daily check-in streak: continues on the next calendar day, restarts after a missed day
        if (!lastCheckIn.equals("")) {
            // lastCheckIn holds the epoch milliseconds saved by the check-in button, so it parses
            // straight back into a Date.
            Date lastDate = new Date();
            lastDate.setTime(Long.parseLong(lastCheckIn));

            Date todayDate = new Date();
            if (todayDate.after(lastDate)) {
                // Days are counted between local midnights, so a late check-in continues next morning
                TimeZone zone = TimeZone.getDefault();
                // Example with a local offset of +2 hours: a check-in at 23:30 local time (21:30
                // UTC) on day N and a launch at 08:00 local on day N+1 shift to day numbers N and
                // N+1, so days is 1 although only 8.5 hours have passed.
                int days = (int) ((todayDate.getTime() + zone.getOffset(todayDate.getTime())) / (24 * 60 * 60 * 1000)
                        - (lastDate.getTime() + zone.getOffset(lastDate.getTime())) / (24 * 60 * 60 * 1000));
                // dayCount is raised before the day gap is checked. A gap of 1 continues the
                // streak (a saved 3 becomes day 4, worth 100 points); a gap above 1 restarts at
                // day 1; a gap of 0 means a check-in already happened today, so no dialog appears,
                // and because only the check-in button saves day_count the raised value is not
                // stored.
                dayCount = dayCount + 1;
                if (days != 0) {
                    if (days > 1) {
                        dayCount = 1;
                    }
                    // The dialog opens five seconds after setup and reads dayCount at that moment.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showOPointsEarnDialog(dayCount);
                        }
                    }, 5000);

                }
            }
        } else {
            // With no saved check-in, dayCount goes from its stored value (0 by default) to 1
            // after five seconds, so the first dialog offers day 1.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    dayCount = dayCount + 1;
                    showOPointsEarnDialog(dayCount);
                }
            }, 5000);

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clearing loadProfile makes the live icon ignore taps until the fresh profile read
        // arrives; loadMyProfile also reattaches the three count listeners that onPause removed.
        loadProfile=false;
        loadMyProfile();
    }

    @Override
    public void onClick(View v) {
        // Tab labels move the pager; the profile, search, notification and settings icons each
        // open their own activity; the live icon starts the broadcast flow.
        switch (v.getId()) {
            case R.id.iv_profile:
                startActivity(new Intent(this, ProfileActivity.class));
                break;
            case R.id.tv_overShare:
                startActivity(new Intent(this, SearchUsersActivity.class));
                break;
            case R.id.iv_notification:
                startActivity(new Intent(this, NotificationsActivity.class));
                break;
            case R.id.tv_live:
                viewPager.setCurrentItem(0);
                break;
            case R.id.tv_local:
                viewPager.setCurrentItem(1);
                break;
            case R.id.tv_global:
                viewPager.setCurrentItem(2);
                break;
            case R.id.iv_setting:
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            case R.id.iv_live:
                // Taps are ignored until loadMyProfile has stored level, so the level check below
                // never works on the default 0.
                if(loadProfile) {
                    Log.e(TAG, "onClick: "+level);
                    // When Util.checkMyLevel(level) returns false, levelCheck runs instead and the
                    // broadcast prompt is skipped; levelCheck shows a milestone dialog only for
                    // levels 9, 19 and so on up to 99.
                    if(!Util.checkMyLevel(level)){
                        levelCheck(level);
                        return;
                    }
                    // Both answers open MyBroadcastActivity with the address under
                    // "myBoradcastLocation"; Yes sets "record" to true and No sets it to false.
                    // Without an address, both show a toast and the location settings dialog
                    // instead.
                    new AlertDialog.Builder(this).setIcon(R.drawable.logo).setTitle(getResources().getString(R.string.save_local)).setMessage(getResources().getString(R.string.save_local_txt)).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (myLocationAddres != null) {
                                Intent i = new Intent(MainActivity.this, MyBroadcastActivity.class);
                                i.putExtra("myBoradcastLocation", myLocationAddres);
                                i.putExtra("record", true);
                                startActivity(i);
                            } else {
                                Toast.makeText(MainActivity.this, "Sorry unable to find your location", Toast.LENGTH_SHORT).show();
                                locationEnableDialog();
                            }
                        }
                    }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (myLocationAddres != null) {
                                Intent i = new Intent(MainActivity.this, MyBroadcastActivity.class);
                                i.putExtra("myBoradcastLocation", myLocationAddres);
                                i.putExtra("record", false);
                                startActivity(i);
                            } else {
                                Toast.makeText(MainActivity.this, "Sorry unable to find your location", Toast.LENGTH_SHORT).show();
                                locationEnableDialog();
                            }
                            dialog.dismiss();
                        }
                    }).show();
                }

                break;
        }
    }

    /**
     * All three labels go back to the unselected background first, so after a caller highlights
     * one tab exactly one label looks selected.
     */
    private void resetTabBackground() {
        tv_live.setBackground(getResources().getDrawable(R.drawable.unselected_tab_background));
        tv_local.setBackground(getResources().getDrawable(R.drawable.unselected_tab_background));
        tv_global.setBackground(getResources().getDrawable(R.drawable.unselected_tab_background));
    }

    private Users myDetails;
    private boolean loadProfile;
    /**
     * Reads the profile once per call. loadFollowingUsers runs right after the read is queued, not
     * when it finishes, so the count listeners attach while the profile read is still pending.
     */
    private void loadMyProfile() {
        Query q = database.getReference("users" + "/" + firebaseUser.getUid());
        q.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The database returns whole numbers as Long, hence the (int)(long) unboxing; this
                // line expects the record to contain both o_points and level.
                Map<String, Object> map = (Map<String, Object>) dataSnapshot.getValue();
                o_points = (int) (long) map.get("o_points");
                level = (int) (long) map.get("level");
                loadProfile=true;
                // Runs on every profile load, so points saved past 700 since the last load are
                // converted before any new check-in reward is added.
                upgradeLevel();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e(TAG, "onCancelled: ");
            }
        });
        loadFollowingUsers();
    }

    /**
     * Converts each full 700 o_points into one level and keeps the remainder. Example: 1650 points
     * at level 3 gives increase 2 and remaining 250, so level 5 with 250 points is written in one
     * updateChildren call and mirrored in the fields. Below 700 points, or when
     * Util.checkMyLevel(level) returns false, nothing changes.
     */
    private void upgradeLevel() {
        if (o_points >= 700 && Util.checkMyLevel(level)) {
            Map<String,Object> map=new HashMap<>();
            int increase=o_points / 700;
            int remaining=o_points-(increase * 700);
            map.put("level",level+increase);
            map.put("o_points",remaining);
            FirebaseUtil.updateChildren(firebaseUser.getUid(),map);
            o_points=remaining;
            level=level+increase;
        }
    }

    private void loadFollowingUsers() {
        // The list is cleared because each onResume attaches a new listener, and Firebase replays
        // onChildAdded for each existing child; without the clear the keys would be counted twice.
        followingArrayList.clear();
        Query q = database.getReference("following").child(firebaseUser.getUid());
        followingChildEventListener = q.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                if (dataSnapshot.exists()) {
                    followingArrayList.add(dataSnapshot.getKey());
                }
                // The count is written after each added child, so attaching to 3 existing entries
                // writes 1, 2 and then 3; the last write always equals the list size. Following
                // counts go into the user's "following" field.
                Map<String, Object> map = new HashMap<>();
                map.put("following", followingArrayList.size());
                FirebaseUtil.updateChildren(firebaseUser.getUid(), map);
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                Log.e(TAG, "onChildChanged: " + dataSnapshot);
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                // Removes the key by value; if the key is not in the list the size stays the same
                // and the same count is written again.
                followingArrayList.remove(dataSnapshot.getKey());
                Map<String, Object> map = new HashMap<>();
                map.put("following", followingArrayList.size());
                FirebaseUtil.updateChildren(firebaseUser.getUid(), map);
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {
                Log.e(TAG, "onChildMoved: " + dataSnapshot);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e(TAG, "onCancelled: " + databaseError);
            }
        });
        loadFollowersUsers();
    }

    private void loadFollowersUsers() {
        // Same clear, replay and count pattern as loadFollowingUsers, applied to the "followers"
        // node; the count goes into the user's "sidekicks" field.
        followersArrayList.clear();
        Query q = database.getReference("followers").child(firebaseUser.getUid());
        followersChildEventListener = q.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                if (dataSnapshot.exists()) {
                    followersArrayList.add(dataSnapshot.getKey());
                }
                Map<String, Object> map = new HashMap<>();
                // Follower counts are stored under "sidekicks", not "followers", so readers of the
                // user record must use that field name.
                map.put("sidekicks", followersArrayList.size());
                FirebaseUtil.updateChildren(firebaseUser.getUid(), map);
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                Log.e(TAG, "onChildChanged: " + dataSnapshot);
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                followersArrayList.remove(dataSnapshot.getKey());
                Map<String, Object> map = new HashMap<>();
                map.put("sidekicks", followersArrayList.size());
                FirebaseUtil.updateChildren(firebaseUser.getUid(), map);
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {
                Log.e(TAG, "onChildMoved: " + dataSnapshot);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e(TAG, "onCancelled: " + databaseError);
            }
        });
        // The o_friends listener is the last link in the chain that loadMyProfile starts.
        loadOFriendsUsers();
    }

    private void loadOFriendsUsers() {
        // Same pattern again for "o_friends", with the count stored in the user's "o_friends"
        // field.
        oFriendsArrayList.clear();
        Query q = database.getReference("o_friends").child(firebaseUser.getUid());
        oFriendsChildEventListener = q.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                if (dataSnapshot.exists()) {
                    oFriendsArrayList.add(dataSnapshot.getKey());
                }
                Map<String, Object> map = new HashMap<>();
                map.put("o_friends", oFriendsArrayList.size());
                FirebaseUtil.updateChildren(firebaseUser.getUid(), map);
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                Log.e(TAG, "onChildChanged: " + dataSnapshot);
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                oFriendsArrayList.remove(dataSnapshot.getKey());
                Map<String, Object> map = new HashMap<>();
                map.put("o_friends", oFriendsArrayList.size());
                FirebaseUtil.updateChildren(firebaseUser.getUid(), map);
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {
                Log.e(TAG, "onChildMoved: " + dataSnapshot);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e(TAG, "onCancelled: " + databaseError);
            }
        });
    }

    @Override
    protected void onPause() {
        // These string paths point at the same locations as the child(uid) references used to
        // attach, which lets each stored listener be removed from where it was added.
        database.getReference("followers" + "/" + firebaseUser.getUid()).removeEventListener(followersChildEventListener);
        database.getReference("following" + "/" + firebaseUser.getUid()).removeEventListener(followingChildEventListener);
        database.getReference("o_friends" + "/" + firebaseUser.getUid()).removeEventListener(oFriendsChildEventListener);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The location updates requested in getLocation hold this activity as their listener
        if (manager != null) {
            // manager is assigned in getLocation; the updates it requested with this as listener
            // would otherwise keep calling into a destroyed activity.
            manager.removeUpdates(this);
        }
        super.onDestroy();
    }

    /**
     * Builds "locality adminArea country" from the first English-locale Geocoder result. Returns
     * null when loc is null, when no address comes back, or when the lookup throws IOException;
     * callers treat null as "location not found".
     */
    private String getAddress(Location loc) {
        String strAdd = null;
        if (loc == null) {
            return strAdd;
        }
        Geocoder geocoder = new Geocoder(this, Locale.ENGLISH);
        try {
            // At most one address is requested, since only the first result is used.
            List<Address> addresses = geocoder.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
            if (addresses != null && !addresses.isEmpty()) {
                Address returnedAddress = addresses.get(0);
                StringBuilder strReturnedAddress = new StringBuilder("");
                for (int i = 0; i < returnedAddress.getMaxAddressLineIndex(); i++) {
                }
                strReturnedAddress.append(returnedAddress.getLocality()).append(" ");
                strReturnedAddress.append(returnedAddress.getAdminArea()).append(" ");
                strReturnedAddress.append(returnedAddress.getCountryName());
                strAdd = strReturnedAddress.toString();
                Log.e(TAG, "getAddress: " + strAdd);
            } else {
                Log.e(TAG, "getAddress: No Address returned!");
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "getAddress: Canont get Address!");
        }
        return strAdd;
    }

    /**
     * Returns the best fix available right now and registers this activity for updates every 10
     * seconds or 30 metres on each enabled provider. A GPS last known fix takes precedence over a
     * network one. With neither provider enabled it shows the settings dialog and returns null;
     * without permission on Android M and above it requests permission with code 20 and returns
     * null.
     */
    public Location getLocation() {
        Location location = null;
        manager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        // Below Android M the permissions are granted at install, so the check short-circuits;
        // from M on, either fine or coarse permission is enough to continue.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ActivityCompat.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this,
                        android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            try {
                boolean isGPSEnabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                boolean isNetworkEnabled = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                if (isGPSEnabled || isNetworkEnabled) {
                    //Check if Network is enabled
                    if (isNetworkEnabled) {
                        // Network is tried first, so a network fix is the fallback when GPS has no
                        // last known location.
                        manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 30, this);
                        if (manager != null) {
                            location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        }
                    }
                    boolean checkLocation = false;
                    //Check GPS is enabled
                    if (isGPSEnabled) {
                        if (!checkLocation) {
                            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 30, this);
                            if (manager != null) {
                                // A GPS fix replaces the network one; without a GPS fix the network one stays
                                Location gpsLocation = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                                if (gpsLocation != null) {
                                    location = gpsLocation;
                                }
                            }
                        }
                    }
                } else {
                    //Not enabled gps and network dialog
                    locationEnableDialog();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Activity.requestPermissions exists only from API 23; this branch is reached only
            // there, because older versions pass the check above.
            requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION}, 20);
        }
        return location;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 20:
                // Retries only when both the fine and the coarse permission are granted; granting
                // just one leaves the location as it was until the next launch.
                if (grantResults.length >= 2
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    // The fix returned here is not passed to onLocationChanged; the address then
                    // comes from the updates getLocation has just registered.
                    mylocation = getLocation();
                }
                break;
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Geocodes every update until an address is found, then stores the coordinates as strings
        // under "location_latitude" and "location_longitude" for other screens to read.
        if (!foundLocation) {
            Log.e(TAG, "onLocationChanged: true first time");
            myLocationAddres = getAddress(location);
            if (myLocationAddres != null) {
                foundLocation = true;
                SharedPreferences.Editor ed = spfs.edit();
                ed.putString("location_latitude", location.getLatitude() + "");
                ed.putString("location_longitude", location.getLongitude() + "");
                ed.commit();
            }
        } else {
            // After the address is known, the next update stops all location updates. If the
            // permission check fails here, permission is requested again and the updates stay
            // registered.
            if (manager != null) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ActivityCompat.checkSelfPermission(this,
                        android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                        ActivityCompat.checkSelfPermission(this,
                                android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    manager.removeUpdates(this);
                } else {
                    requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION}, 20);
                    return;
                }
            }
            Log.e(TAG, "onLocationChanged: else");
        }
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }

    /**
     * Offers to open the system location settings; the cancel button does nothing more, because
     * AlertDialog closes itself on any button click.
     */
    private void locationEnableDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage(getResources().getString(R.string.gps_network_not_enabled));
        dialog.setPositiveButton(getResources().getString(R.string.open_location_settings), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
                Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(myIntent);
            }
        });
        dialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {

            }
        });
        dialog.show();
    }

    /**
     * Shows the seven-slot streak dialog, highlights the slot for day and sets the reward to 25
     * times the day (day 1 gives 25, day 7 gives 175). A day outside 1 to 7 highlights nothing and
     * leaves point at its previous value, 0 on first use.
     */
    private void showOPointsEarnDialog(final int day) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setContentView(R.layout.daily_earn_opoints);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);

        Label tv_check_in = (Label) dialog.findViewById(R.id.tv_check_in);
        ImageView iv_cancel = (ImageView) dialog.findViewById(R.id.iv_cancel);
        Label tv_day1 = (Label) dialog.findViewById(R.id.tv_day1);
        Label tv_day2 = (Label) dialog.findViewById(R.id.tv_day2);
        Label tv_day3 = (Label) dialog.findViewById(R.id.tv_day3);
        Label tv_day4 = (Label) dialog.findViewById(R.id.tv_day4);
        Label tv_day5 = (Label) dialog.findViewById(R.id.tv_day5);
        Label tv_day6 = (Label) dialog.findViewById(R.id.tv_day6);
        LinearLayout layout_day7 = (LinearLayout) dialog.findViewById(R.id.layout_day7);


        switch (day) {
            case 1:
                tv_day1.setBackground(getResources().getDrawable(R.drawable.button_background));
                point = 25;
                break;
            case 2:
                tv_day2.setBackground(getResources().getDrawable(R.drawable.button_background));
                point = 50;
                break;
            case 3:
                tv_day3.setBackground(getResources().getDrawable(R.drawable.button_background));
                point = 75;
                break;
            case 4:
                tv_day4.setBackground(getResources().getDrawable(R.drawable.button_background));
                point = 100;
                break;
            case 5:
                tv_day5.setBackground(getResources().getDrawable(R.drawable.button_background));
                point = 125;
                break;
            case 6:
                tv_day6.setBackground(getResources().getDrawable(R.drawable.button_background));
                point = 150;
                break;
            case 7:
                layout_day7.setBackground(getResources().getDrawable(R.drawable.button_background));
                point = 175;
                break;
        }
        iv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        tv_check_in.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves the current time so the next launch can compare local days. day_count is
                // stored as dayCount below 7; after day 7 it is stored as 0, so the next day's
                // increment starts a new week at day 1.
                SharedPreferences.Editor ed = spfs.edit();
                ed.putString("last_check_in_date", new Date().getTime() + "");

                if (dayCount < 7) {
                    ed.putInt("day_count", dayCount);
                } else {
                    ed.putInt("day_count", 0);
                }
                ed.commit();
                Map<String, Object> map = new HashMap<>();
                // The reward is added to o_points as loaded from the profile, and the sum is
                // written over the user's o_points field.
                map.put("o_points", o_points + point);
                FirebaseUtil.updateChildren(firebaseUser.getUid(), map);
                // The confirmation dialog shows the same day and reward that were just saved.
                oPointsEarnDialog(dayCount, point);
                dialog.dismiss();
            }
        });

        // The dialog is posted five seconds after setup, so it is skipped if the activity is
        // already finishing by then; once shown, its window is widened to the full screen width.
        if (!isFinishing()) {
            dialog.show();
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * A plain confirmation that shows the day number and the points earned; OK or a tap outside
     * closes it.
     */
    private void oPointsEarnDialog(int day, int point) {
        final Dialog dialog = new Dialog(MainActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_earn_opoints);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);

        Label tv_ok = (Label) dialog.findViewById(R.id.tv_ok);
        Label tv_day = (Label) dialog.findViewById(R.id.tv_day);
        Label tv_earn_points = (Label) dialog.findViewById(R.id.tv_earn_points);

        tv_day.setText("Day " + day);
        tv_earn_points.setText("Earn O-Points " + point);

        tv_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Picks a milestone message for levels 9, 19 and so on up to 99; the values are exclusive, so
     * at most one dialog opens, and other levels show nothing.
     */
    private void levelCheck(int level) {
        Log.e(TAG, "levelCheck: ");
        if (level == 9)
            showMilestoneDialog(getString(R.string.level0_complete));
        if (level == 19)
            showMilestoneDialog(getString(R.string.level1_complete));
        if (level == 29)
            showMilestoneDialog(getString(R.string.level2_complete));
        if (level == 39)
            showMilestoneDialog(getString(R.string.level3_complete));
        if (level == 49)
            showMilestoneDialog(getString(R.string.level4_complete));
        if (level == 59)
            showMilestoneDialog(getString(R.string.level5_complete));
        if (level == 69)
            showMilestoneDialog(getString(R.string.level6_complete));
        if (level == 79)
            showMilestoneDialog(getString(R.string.level7_complete));
        if (level == 89)
            showMilestoneDialog(getString(R.string.level8_complete));
        if (level == 99)
            showMilestoneDialog(getString(R.string.level9_complete));
    }

    /**
     * OK closes the milestone and leads into the same save-locally broadcast prompt as the live
     * icon; Cancel only closes it.
     */
    private void showMilestoneDialog(String msg) {
        final Dialog dialog = new Dialog(MainActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_milestone);
        dialog.setCanceledOnTouchOutside(true);
        Label tv_msg = (Label) dialog.findViewById(R.id.tv_msg);
        tv_msg.setText(msg);

        Label tv_ok = (Label) dialog.findViewById(R.id.tv_ok);
        Label tv_cancel = (Label) dialog.findViewById(R.id.tv_cancel);

        tv_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Same Yes and No handling as the live icon: "record" is true for Yes and false
                // for No, and without an address the location settings dialog is shown.
                new AlertDialog.Builder(MainActivity.this).setIcon(R.drawable.logo).setTitle(getResources().getString(R.string.save_local)).setMessage(getResources().getString(R.string.save_local_txt)).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (myLocationAddres != null) {
                            Intent i = new Intent(MainActivity.this, MyBroadcastActivity.class);
                            i.putExtra("myBoradcastLocation", myLocationAddres);
                            i.putExtra("record", true);
                            startActivity(i);
                        } else {
                            Toast.makeText(MainActivity.this, "Sorry unable to find your location", Toast.LENGTH_SHORT).show();
                            locationEnableDialog();
                        }
                    }
                }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (myLocationAddres != null) {
                            Intent i = new Intent(MainActivity.this, MyBroadcastActivity.class);
                            i.putExtra("myBoradcastLocation", myLocationAddres);
                            i.putExtra("record", false);
                            startActivity(i);
                        } else {
                            Toast.makeText(MainActivity.this, "Sorry unable to find your location", Toast.LENGTH_SHORT).show();
                            locationEnableDialog();
                        }
                        dialog.dismiss();
                    }
                }).show();
            }
        });
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Stays true for two seconds after the first back press.
     */
    boolean doubleBackToExitPressedOnce = false;

    @Override
    public void onBackPressed() {
        // A second press inside the window falls through to the normal back behaviour; otherwise
        // the flag is set, a toast is shown and a posted runnable clears the flag after 2000 ms.
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
        } else {
            this.doubleBackToExitPressedOnce = true;
            Toast.makeText(MainActivity.this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    doubleBackToExitPressedOnce = false;
                }
            }, 2000);
        }
    }

    /**
     * Serves the three fragment instances created in setUpUI in a fixed order: Live, Local,
     * Global.
     */
    public class FragmentPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {
        final int PAGE_COUNT = 3;
        private String tabTitles[] = new String[]{"Live", "Local", "Global"};

        public FragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return PAGE_COUNT;
        }

        /**
         * The support FragmentPagerAdapter calls getItem only when the fragment for a position is
         * not yet in the fragment manager, so the address is captured at that moment and may still
         * be null. Live and Local receive it under "address"; Global gets no arguments.
         */
        @Override
        public Fragment getItem(int position) {
            Log.e("TAG", "getItem: " + position);
            Fragment fragment = null;
            Bundle bundle = new Bundle();
            bundle.putString("address", myLocationAddres);
            if (position == 0) {
                liveFragment.setArguments(bundle);
                fragment = liveFragment;
            } else if (position == 1) {
                localFragment.setArguments(bundle);
                fragment = localFragment;
            } else {
                fragment = globalFragment;
            }
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles follow the same 0 to 2 order as getItem and the tab labels.
            return tabTitles[position];
        }
    }
}
