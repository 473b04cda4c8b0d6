/*
 * Every Robolectric test here extends this base, and setUpHost runs before each test, so each one
 * starts from the seed with no writes left over from another. The state shared with subclasses is
 * the application, the database, the default preferences, and the static geocoder answer.
 * Subclasses sign in before starting screens that need a user, call idle after each action so
 * callbacks land, and use read to check values the app wrote.
 */
package renlato.overshare;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The host's part for every test: the database reset to the seed in stubs/data, the manifest's
 * permissions granted, a location and its address, and the main looper idled until the app's
 * callbacks, background loads and HTTP answers have arrived.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.ShadowDeviceGeocoder.class)
public abstract class AppTest {

    /**
     * Equals the locality, admin area and country set in setUpHost, joined by single spaces.
     */
    public static final String ADDRESS = "Springfield Region Freedonia";

    protected Application app;
    protected FirebaseDatabase database;

    @Before
    public void setUpHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        database = FirebaseDatabase.getInstance();
        // setValue on the root replaces the whole tree.
        database.getReference().setValue(seed());
        // Grants every permission the manifest requests, so permission checks in the app pass
        // without a prompt.
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), android.content.pm.PackageManager.GET_PERMISSIONS)
                .requestedPermissions);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(39.78);
        location.setLongitude(-89.65);
        location.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        Address address = new Address(Locale.ENGLISH);
        address.setLocality("Springfield");
        address.setAdminArea("Region");
        address.setCountryName("Freedonia");
        List<Address> addresses = new ArrayList<>();
        addresses.add(address);
        // A static field is read by every Geocoder instance and reassigned in each setup, so all
        // tests get the same single address.
        ShadowDeviceGeocoder.addresses = addresses;
        idle();
    }

    /** Signs in through the auth stand-in, as LoginActivity leaves it (USERID stored). */
    protected void signIn(String email, String password, String uid) {
        FirebaseAuth.getInstance().signInWithEmailAndPassword(email, password);
        // The sign-in call is not awaited; idling lets its result arrive before the preferences
        // are written.
        idle();
        prefs().edit().putString("EMAIL", email).putString("PASSWORD", password)
                .putString("USERID", uid).commit();
    }

    protected void signInAlice() {
        signIn("alice@example.com", "alice-pass", "alice01");
    }

    protected SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** The device's media player knows this stream. */
    protected static void registerStream(String url) {
        // Robolectric's media player rejects data sources it has no info for. This registers the
        // stream with a 60 s duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60_000, 0));
    }

    /** Idles the main looper, giving background loads (pictures, HTTP) time to post back. */
    protected static void idle() {
        // 20 rounds of idling plus a 10 ms sleep give other threads at least about 200 ms to post
        // back. The last idle runs anything posted during the final sleep.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The value at a path, read once through the database. */
    protected Object read(String path) {
        // A one-element array lets the anonymous listener hand back the value. The result is null
        // if the path is empty or the callback has not run after one idle.
        final Object[] value = new Object[1];
        database.getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                value[0] = dataSnapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return value[0];
    }

    /**
     * The device's geocoder: every Geocoder answers with the host's address (Robolectric's own
     * shadow keeps its answer per instance, so the app's new Geocoder would find nothing).
     */
    @Implements(Geocoder.class)
    public static class ShadowDeviceGeocoder {
        static List<Address> addresses = new ArrayList<>();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return addresses;
        }
    }

    static Map<String, Object> seed() throws Exception {
        // Resolved against the working directory, so the tests must run from the project root.
        String json = new String(Files.readAllBytes(Paths.get("stubs/data/database.json")), StandardCharsets.UTF_8);
        return toMap(new JSONObject(json));
    }

    private static Map<String, Object> toMap(JSONObject object) throws Exception {
        Map<String, Object> map = new LinkedHashMap<>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = object.get(key);
            // Nested objects become nested maps, recursively, which keeps the tree the database
            // expects.
            if (value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            } else if (value instanceof JSONArray) {
                // Arrays are stored as their JSON text, so [1,2] becomes the string "[1,2]".
                value = value.toString();
            }
            map.put(key, value);
        }
        return map;
    }
}
