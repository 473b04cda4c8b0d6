/*
 * Checks how Util.levelCheck shows milestone dialogs through the shared static Util.dialog slot.
 * While one dialog is open, further calls do nothing. Closing it with OK, cancelling it, or
 * destroying its activity lets the next one appear. The After method nulls the slot so one test's
 * dialog cannot block another.
 */
package renlato.overshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import renlato.overshare.util.Util;

public class UtilTest extends AppTest {

    @After
    public void closeDialog() {
        Util.dialog = null;
    }

    @Test
    public void anOpenMilestoneBlocksTheNextUntilClosed() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Level 9 shows the level0_complete message.
        Util.levelCheck(activity, 9);
        Dialog first = Util.dialog;
        assertTrue(first.isShowing());

        Util.levelCheck(activity, 19);
        // While the first dialog is still showing, level 19 neither replaces it nor changes its
        // text.
        assertSame(first, Util.dialog);
        assertEquals(activity.getString(R.string.level0_complete),
                ((TextView) first.findViewById(R.id.tv_msg)).getText().toString());

        // OK closes it and frees the slot.
        first.findViewById(R.id.tv_ok).performClick();
        assertFalse(first.isShowing());
        assertNull(Util.dialog);
        Util.levelCheck(activity, 19);
        Dialog second = Util.dialog;
        assertNotSame(first, second);

        // Cancelling (back, touch outside) frees it too.
        second.cancel();
        // idle() lets the cancel callback run before the slot is checked.
        idle();
        assertNull(Util.dialog);
        Util.levelCheck(activity, 29);
        assertTrue(Util.dialog.isShowing());
    }

    @Test
    public void aMilestoneLeftOpenByADestroyedScreenDoesNotBlockTheNext() {
        ActivityController<Activity> rotated = Robolectric.buildActivity(Activity.class).setup();
        Util.levelCheck(rotated.get(), 9);
        // The activity is destroyed while its dialog is still in the slot. Level 19 on a new
        // activity must still show its own level1_complete dialog.
        rotated.pause().stop().destroy();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Util.levelCheck(activity, 19);
        assertTrue(Util.dialog.isShowing());
        assertEquals(activity.getString(R.string.level1_complete),
                ((TextView) Util.dialog.findViewById(R.id.tv_msg)).getText().toString());
    }
}
