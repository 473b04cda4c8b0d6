/*
 * Drives the problem-report screen under Robolectric through a refused send, a picked gallery
 * image and a successful send. Clicks go straight to the screen's views, and the started intents
 * are read back from the shadow activity. Each assertion therefore checks what the screen asked
 * the system to do.
 */
package renlato.overshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class ProblemReportActivityTest extends AppTest {

    @Test
    public void mailsOnlyWithAGalleryAttachment() {
        signInAlice();
        ProblemReportActivity activity = Robolectric.buildActivity(ProblemReportActivity.class).setup().get();
        // The email field is already filled from the signed-in account before any input.
        assertEquals("alice@example.com", ((EditText) activity.findViewById(R.id.et_email)).getText().toString());
        activity.findViewById(R.id.tv_send_email).performClick();
        // Sending with no attachment is refused with a toast, and the null next intent shows that
        // nothing was started.
        assertEquals("Please attach image file to send.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity.findViewById(R.id.iv_attachment).performClick();
        // The attachment tap opens a source dialog, and textView1 in it is the gallery choice.
        ShadowDialog.getLatestDialog().findViewById(R.id.textView1).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        // The pick request is wrapped: the started intent carries the ACTION_PICK intent as its
        // EXTRA_INTENT, as a chooser does.
        assertEquals(Intent.ACTION_PICK, ((Intent) pick.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        Uri picture = Uri.fromFile(new File("stubs/data/picture.png").getAbsoluteFile());
        // The result is fed back with the same request intent, so the screen's result handler sees
        // the matching request.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picture));
        assertNotNull(((ImageView) activity.findViewById(R.id.iv_attachment_img)).getDrawable());

        ((EditText) activity.findViewById(R.id.et_comment_msg)).setText("The map is blank.");
        activity.findViewById(R.id.tv_send_email).performClick();
        // The send is wrapped the same way. The real ACTION_SEND intent sits in EXTRA_INTENT and
        // must carry the picked uri, the support address and the comment text.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(picture, mail.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("support@helpdesk.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("The map is blank.", mail.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(app.getString(R.string.support_msg), ShadowToast.getTextOfLatestToast());
    }
}
