/*
 * Tests the settings screen: the notification switch saved in preferences, signing out, and the
 * taps that open other screens or share targets. start() builds and idles a new instance each
 * time. This lets a second instance show whether the saved switch state is read back.
 */
package renlato.overshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.Switch;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingsActivityTest extends AppTest {

    private SettingsActivity start() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle();
        return activity;
    }

    /**
     * Takes the next started intent and returns its target class name.
     */
    private String next(SettingsActivity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void switchPersistsAndSignOutClearsTheCredentials() {
        signInAlice();
        SettingsActivity activity = start();
        Switch notification = (Switch) activity.findViewById(R.id.switch_notification);
        assertTrue(notification.isChecked());
        notification.performClick();
        // The click alone saves is_notification as false. The true default makes a missing write
        // fail.
        assertFalse(prefs().getBoolean("is_notification", true));
        // A newly started second instance shows the switch unchecked, so the value is loaded from
        // preferences when the screen starts.
        assertFalse(((Switch) start().findViewById(R.id.switch_notification)).isChecked());

        activity.findViewById(R.id.tv_signout).performClick();
        // Sign-out clears the Firebase user and sets EMAIL and PASSWORD to empty strings. The null
        // default shows the keys are blanked, not removed.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals("", prefs().getString("EMAIL", null));
        assertEquals("", prefs().getString("PASSWORD", null));
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The login screen starts with exactly NEW_TASK and CLEAR_TASK, so no earlier screen stays
        // behind it.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getFlags());
    }

    @Test
    public void opensFeedbackPurchasesAndShareTargets() {
        signInAlice();
        SettingsActivity activity = start();
        activity.findViewById(R.id.tv_feedback).performClick();
        assertEquals(ProblemReportActivity.class.getName(), next(activity));
        activity.findViewById(R.id.tv_other_iap).performClick();
        assertEquals(OtherIAPActivity.class.getName(), next(activity));

        activity.findViewById(R.id.tv_invite).performClick();
        Dialog share = ShadowDialog.getLatestDialog();
        // The first share target is addressed by package name and carries the invite_msg string as
        // EXTRA_TEXT.
        share.findViewById(R.id.iv_whatsapp).performClick();
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.whatsapp", sent.getPackage());
        assertEquals(app.getString(R.string.invite_msg), sent.getStringExtra(Intent.EXTRA_TEXT));

        // An app that is not installed: its message.
        shadowOf(app).checkActivities(true);
        // checkActivities(true) makes the shadow application refuse intents that no installed
        // activity handles. This target therefore fails, its message shows, and the share dialog
        // stays open.
        share.findViewById(R.id.iv_twitter).performClick();
        assertEquals("Twitter not installed yet", ShadowToast.getTextOfLatestToast());
        assertTrue(share.isShowing());
    }
}
