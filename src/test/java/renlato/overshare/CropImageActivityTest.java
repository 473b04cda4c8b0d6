/*
 * Robolectric tests for CropImageActivity. Each test writes a PNG to a temporary file and launches
 * the activity with that file's URI, an optional output size and a "from" tag. It runs the
 * activity through setup, presses the header's done control, and then checks the result code and
 * the bitmap returned in the "data" extra. The unreadable-file case instead checks that done
 * leaves the activity open and that the header's first child closes it.
 */
package renlato.overshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;

public class CropImageActivityTest extends AppTest {

    /** Started as ProfileActivity.cropImage starts it. */
    private CropImageActivity start(File file) {
        // The absolute path makes the file URI independent of the working directory, so the
        // activity can open the file.
        Uri uri = Uri.fromFile(file.getAbsoluteFile());
        // The same URI goes in both as the intent data and as KEY_SOURCE_URI, with a 256x256
        // output size, matching how the profile screen launches the crop.
        Intent intent = new Intent(app, CropImageActivity.class).setDataAndType(uri, "image/*")
                .putExtra(CropImageActivity.KEY_SOURCE_URI, uri.toString())
                .putExtra(CropImageActivity.KEY_OUTPUT_X, 256)
                .putExtra(CropImageActivity.KEY_OUTPUT_Y, 256)
                .putExtra("from", "cover");
        // setup() runs create, start and resume, so the header and image are laid out before done
        // is clicked.
        return Robolectric.buildActivity(CropImageActivity.class, intent).setup().get();
    }

    /**
     * Done is the header's second child (index 1); back is index 0, so this depends on the header
     * layout keeping that order.
     */
    private static void done(CropImageActivity activity) {
        ((ViewGroup) activity.findViewById(R.id.header)).getChildAt(1).performClick();
    }

    @Test
    public void cropsTheCentreSquareToTheOutputSizeAndReturnsItWithFrom() throws Exception {
        // 500x300: red and blue 100-pixel edges around a green centre square.
        Bitmap wide = Bitmap.createBitmap(500, 300, Bitmap.Config.ARGB_8888);
        // Columns 0-99 become red, 400-499 blue and 100-399 stay green, so the 300x300 centre
        // square of this 500x300 image is entirely green.
        wide.eraseColor(Color.GREEN);
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < 100; x++) {
                wide.setPixel(x, y, Color.RED);
                wide.setPixel(499 - x, y, Color.BLUE);
            }
        }
        File file = File.createTempFile("wide", ".png");
        file.deleteOnExit();
        // PNG is lossless, so the exact colours survive, which the pixel assertions need.
        try (FileOutputStream out = new FileOutputStream(file)) {
            wide.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        CropImageActivity activity = start(file);
        done(activity);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("cover", result.getStringExtra("from"));
        Bitmap cropped = result.getParcelableExtra("data");
        assertEquals(256, cropped.getWidth());
        assertEquals(256, cropped.getHeight());
        // Row 128 at columns 0 and 255 lies on the left and right edges of the 256-pixel crop;
        // green there proves the red and blue bands were cut off rather than squeezed in.
        assertEquals(Color.GREEN, cropped.getPixel(0, 128));
        assertEquals(Color.GREEN, cropped.getPixel(255, 128));
    }

    @Test
    public void withoutAnOutputSizeACameraSizedCropStillFitsInTheResult() throws Exception {
        // At 4 bytes per pixel, an unscaled 1500x1500 centre square would take 9,000,000 bytes, so
        // the activity has to scale down on its own when no output size is given.
        Bitmap photo = Bitmap.createBitmap(2000, 1500, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.GREEN);
        File file = File.createTempFile("photo", ".png");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Neither intent data nor output-size extras are set; only the source URI extra is.
        Intent intent = new Intent(app, CropImageActivity.class)
                .putExtra(CropImageActivity.KEY_SOURCE_URI, Uri.fromFile(file).toString()).putExtra("from", "profile");
        CropImageActivity activity = Robolectric.buildActivity(CropImageActivity.class, intent).setup().get();
        done(activity);

        Bitmap cropped = shadowOf(activity).getResultIntent().getParcelableExtra("data");
        // A result intent is limited to about 1 MB.
        assertTrue(cropped.getByteCount() < 1024 * 1024);
        assertEquals(cropped.getWidth(), cropped.getHeight());
        assertEquals(Color.GREEN, cropped.getPixel(cropped.getWidth() / 2, cropped.getHeight() / 2));
    }

    @Test
    public void anUnreadableImageReturnsNothingAndBackCloses() {
        // The path does not exist, so decoding the source fails.
        CropImageActivity activity = start(new File("stubs/data/no-such-picture.png"));
        done(activity);

        // A failed load leaves the result at RESULT_CANCELED and keeps the screen open.
        assertFalse(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());

        ((ViewGroup) activity.findViewById(R.id.header)).getChildAt(0).performClick();
        assertTrue(activity.isFinishing());
    }
}
