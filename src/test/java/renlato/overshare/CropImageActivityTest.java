package renlato.overshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

public class CropImageActivityTest extends AppTest {

    /** Started as ProfileActivity.cropImage starts it, plus the quality extra. */
    private CropImageActivity start(String path, int quality) {
        Uri uri = Uri.fromFile(new File(path).getAbsoluteFile());
        Intent intent = new Intent(app, CropImageActivity.class).setDataAndType(uri, "image/*")
                .putExtra(CropImageActivity.KEY_SOURCE_URI, uri.toString())
                .putExtra(CropImageActivity.KEY_OUTPUT_X, 256)
                .putExtra(CropImageActivity.KEY_OUTPUT_Y, 100)
                .putExtra(CropImageActivity.KEY_OUTPUT_QUALITY, quality)
                .putExtra("from", "cover");
        return Robolectric.buildActivity(CropImageActivity.class, intent).setup().get();
    }

    private static void done(CropImageActivity activity) {
        ((ViewGroup) activity.findViewById(R.id.header)).getChildAt(1).performClick();
    }

    private static int quality(CropImageActivity activity) {
        return ReflectionHelpers.getField(activity.findViewById(R.id.cropImageView), "compressQuality");
    }

    @Test
    public void cropsToTheOutputSizeAndReturnsItWithFrom() {
        CropImageActivity activity = start("stubs/data/picture.png", 150);
        assertEquals(100, quality(activity));
        done(activity);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("cover", result.getStringExtra("from"));
        Bitmap cropped = result.getParcelableExtra("data");
        assertEquals(256, cropped.getWidth());
        assertEquals(100, cropped.getHeight());
    }

    @Test
    public void lowQualityIsClampedAndAnUnreadableImageReturnsNothing() {
        CropImageActivity activity = start("stubs/data/no-such-picture.png", -5);
        assertEquals(0, quality(activity));
        done(activity);

        assertFalse(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());

        ((ViewGroup) activity.findViewById(R.id.header)).getChildAt(0).performClick();
        assertTrue(activity.isFinishing());
    }
}
