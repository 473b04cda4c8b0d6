/*
 * Exercises the profile screen under Robolectric: loading the signed-in user's record, navigation
 * taps, zero-count guards, saving an edited name and bio, and the gallery and camera picture
 * routes through the crop screen. Each test begins with start(), which waits for the asynchronous
 * profile answer. Answers from other screens are simulated with receiveResult on the same request
 * intent, and stored values are checked with read() on paths under users/alice01. The camera tests
 * depend on the public pictures folder, which one test replaces so that no file can be created
 * there.
 */
package renlato.overshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

public class ProfileActivityTest extends AppTest {

    /**
     * Builds a fully set-up screen, then runs idle() up to 50 times until the user name text is
     * filled. If the answer never comes, it returns after 50 rounds and the later assertions fail
     * instead of hanging.
     */
    private ProfileActivity start() {
        signInAlice();
        ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        // Volley answers from its own threads; wait (bounded) for the REST answer.
        for (int i = 0; i < 50 && text(activity, R.id.tv_userName).isEmpty(); i++) {
            idle();
        }
        return activity;
    }

    /**
     * Reads a TextView's text by id and backs every displayed-field check.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Clicks a view and returns the class name of the screen that click started, or null when
     * nothing started. getNextStartedActivity removes what it returns, so each call sees only the
     * newest start.
     */
    private static String clickAndGetStarted(ProfileActivity activity, int id) {
        activity.findViewById(id).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void showsTheRecordFromTheRestAnswerAndOpensTheOtherScreens() {
        ProfileActivity activity = start();
        assertEquals("Alice", text(activity, R.id.tv_userName));
        // The token counters show as a label and a value. The three friend counts below show as
        // the count, a blank line, then the label string.
        assertEquals("Tokens Balance: 1500", text(activity, R.id.tv_tokens));
        assertEquals("Panic Mode Balance: 1", text(activity, R.id.tv_panic_tokens));
        assertEquals("Sunsets and street food.", text(activity, R.id.tv_bio));
        assertEquals("2\n\n" + app.getString(R.string.following), text(activity, R.id.tv_following));
        assertEquals("1\n\n" + app.getString(R.string.sidekicks), text(activity, R.id.tv_sidekicks));
        assertEquals("2\n\n" + app.getString(R.string.o_friends), text(activity, R.id.tv_oFriends));
        assertEquals("+15550101", text(activity, R.id.tv_phone));

        activity.findViewById(R.id.tv_level).performClick();
        Intent levels = shadowOf(activity).getNextStartedActivity();
        assertEquals(LevelsActivity.class.getName(), levels.getComponent().getClassName());
        // The levels screen gets level and o_points as int extras, and the -1 defaults make a
        // missing extra fail.
        assertEquals(3, levels.getIntExtra("level", -1));
        assertEquals(120, levels.getIntExtra("o_points", -1));

        assertEquals(SidekicksFriendsActivity.class.getName(), clickAndGetStarted(activity, R.id.tv_sidekicks));
        assertEquals(FollowingsFriendsActivity.class.getName(), clickAndGetStarted(activity, R.id.tv_following));
        assertEquals(OFriendsActivity.class.getName(), clickAndGetStarted(activity, R.id.tv_oFriends));
        assertEquals(PanicModeActivity.class.getName(), clickAndGetStarted(activity, R.id.tv_panic_tokens));
        assertEquals(SettingsActivity.class.getName(), clickAndGetStarted(activity, R.id.iv_settings));
        // isFinishing is checked only after all the taps, so it holds whichever tap finished the
        // screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void zeroCountsGiveTheirMessageInsteadOfAnEmptyList() {
        Map<String, Object> zero = new HashMap<>();
        zero.put("following", 0);
        zero.put("sidekicks", 0);
        zero.put("o_friends", 0);
        // The counts are overwritten before the screen opens, so the record it loads already holds
        // zeros.
        database.getReference("users/alice01").updateChildren(zero);
        ProfileActivity activity = start();

        // A zero count starts no screen and shows the matching zero_* message instead.
        assertNull(clickAndGetStarted(activity, R.id.tv_sidekicks));
        assertEquals(app.getString(R.string.zero_sidekicks), ShadowToast.getTextOfLatestToast());
        assertNull(clickAndGetStarted(activity, R.id.tv_following));
        assertEquals(app.getString(R.string.zero_following), ShadowToast.getTextOfLatestToast());
        assertNull(clickAndGetStarted(activity, R.id.tv_oFriends));
        assertEquals(app.getString(R.string.zero_ofriends), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void editedNameAndBioAreSavedTrimmed() {
        ProfileActivity activity = start();
        // The edit icon replaces the name text with an editable field holding the current name.
        activity.findViewById(R.id.iv_edit_profile).performClick();
        EditText name = activity.findViewById(R.id.et_update_name);
        assertEquals(View.VISIBLE, name.getVisibility());
        assertEquals("Alice", name.getText().toString());
        // The padding spaces are deliberate: both the stored name and the shown name must come
        // back trimmed as Alicia.
        name.setText("  Alicia ");
        ((EditText) activity.findViewById(R.id.et_update_status)).setText("Night markets now.");
        activity.findViewById(R.id.iv_save_profile).performClick();
        // The save writes asynchronously, so idle() runs before the values are read back.
        idle();

        assertEquals("Alicia", read("users/alice01/name"));
        assertEquals("Night markets now.", read("users/alice01/bio"));
        assertEquals("Alicia", text(activity, R.id.tv_userName));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_userName).getVisibility());
        // After saving, the edit field is hidden again and the plain name view is visible.
        assertEquals(View.GONE, name.getVisibility());
    }

    @Test
    public void aPickedPictureIsCroppedUploadedAndItsAddressStored() {
        ProfileActivity activity = start();
        activity.findViewById(R.id.iv_edit_profile).performClick();
        activity.findViewById(R.id.iv_image_pick).performClick();
        Dialog source = ShadowDialog.getLatestDialog();
        // textView1 in the source dialog is the gallery choice, and it launches a chooser.
        source.findViewById(R.id.textView1).performClick();
        Intent gallery = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, gallery.getAction());

        Uri picked = Uri.fromFile(new File("stubs/data/picture.png").getAbsoluteFile());
        // The gallery answer is a file uri to the sample picture, and the profile screen forwards
        // it to the crop screen under KEY_SOURCE_URI.
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
        Intent crop = shadowOf(activity).getNextStartedActivity();
        assertEquals(picked.toString(), crop.getStringExtra(CropImageActivity.KEY_SOURCE_URI));

        String url = cropAndSave(activity, crop);
        // The stored address is a local file uri. Its file decodes to 256 by 256, so the cropped
        // image is what was saved.
        assertTrue(url, url.startsWith("file:"));
        Bitmap stored = BitmapFactory.decodeFile(Uri.parse(url).getPath());
        assertNotNull(stored);
        assertEquals(256, stored.getWidth());
        assertEquals(256, stored.getHeight());
        // The name is unchanged, so saving a picture leaves the other fields as they were.
        assertEquals("Alice", read("users/alice01/name"));
    }

    @Test
    public void aPhotoTakenForTheProfilePictureBecomesTheProfilePicture() throws Exception {
        ProfileActivity activity = start();
        activity.findViewById(R.id.iv_edit_profile).performClick();
        activity.findViewById(R.id.iv_image_pick).performClick();
        // textView2 is the camera choice. It starts an image capture whose EXTRA_OUTPUT points at
        // a file the app chose.
        ShadowDialog.getLatestDialog().findViewById(R.id.textView2).performClick();
        Intent camera = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The device's camera: the photo is written where the app asked.
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.copy(Paths.get("stubs/data/picture.png"), Paths.get(photo.getPath()), StandardCopyOption.REPLACE_EXISTING);
        // An empty result intent is enough here, because the photo is taken from the EXTRA_OUTPUT
        // file and not from the result data.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, new Intent());

        String url = cropAndSave(activity, shadowOf(activity).getNextStartedActivity());
        assertTrue(url, url.startsWith("file:"));
        // cover_profile_url stays empty, so the photo goes to profile_url only.
        assertEquals("", read("users/alice01/cover_profile_url"));
    }

    @Test
    public void noPlaceForThePhotoMeansNoCameraAndNoCrash() throws Exception {
        // The pictures folder can take no file (a read-only place).
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // delete() must succeed, so the pictures folder has to be empty here before the link
        // replaces it.
        assertTrue(pictures.delete());
        Files.createSymbolicLink(pictures.toPath(), Paths.get("/proc"));
        ProfileActivity activity = start();
        activity.findViewById(R.id.iv_edit_profile).performClick();
        activity.findViewById(R.id.iv_image_pick).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.textView2).performClick();
        // With nowhere to put the photo, the camera tap starts nothing, and the test ending
        // without an exception shows there was no crash.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** Crops what the profile sent to the crop screen, then saves; the stored profile_url. */
    private String cropAndSave(ProfileActivity activity, Intent crop) {
        // The crop intent must target the crop screen, which is then launched with that same
        // intent so it reads the same source uri.
        assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        ((ViewGroup) cropper.findViewById(R.id.header)).getChildAt(1).performClick();
        // The header's second child, clicked above, confirms the crop and finishes the screen. Its
        // result code and intent are then handed back as the answer to the crop request.
        assertTrue(cropper.isFinishing());
        shadowOf(activity).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());

        // Only the save tap writes the picture address, and idle() lets that write land before
        // profile_url is read.
        activity.findViewById(R.id.iv_save_profile).performClick();
        idle();
        return (String) read("users/alice01/profile_url");
    }
}
