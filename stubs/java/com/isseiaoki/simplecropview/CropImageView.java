// Stand-in for SimpleCropView (com.isseiaoki.simplecropview), a third-party library not served
// here, for running the app under Robolectric.
package com.isseiaoki.simplecropview;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.isseiaoki.simplecropview.callback.CropCallback;
import com.isseiaoki.simplecropview.callback.LoadCallback;
import com.isseiaoki.simplecropview.callback.SaveCallback;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An ImageView that loads an image from a Uri, shows it, and crops it: the centre square for
 * SQUARE and CIRCLE, the whole frame for the other modes, then scales the result to the output
 * size. There is no crop frame to drag. The work runs on the calling (main) thread, so the
 * callbacks come on it before the call returns.
 */
public class CropImageView extends ImageView {

    private static final String TAG = "CropImageView";

    public enum CropMode {
        SQUARE, CIRCLE, CUSTOM, FIT_IMAGE, FREE
    }

    private Bitmap source;
    private CropMode cropMode = CropMode.SQUARE;
    private Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.PNG;
    private int compressQuality = 100;
    private int outputWidth, outputHeight;

    public CropImageView(Context context) {
        super(context);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCompressFormat(Bitmap.CompressFormat format) {
        compressFormat = format;
    }

    public void setCompressQuality(int quality) {
        compressQuality = quality;
    }

    public void setCropMode(CropMode mode) {
        cropMode = mode;
    }

    /**
     * Width of the cropped bitmap in pixels; 0 or less keeps the cropped width (or follows the
     * output height's scale when only that is set).
     */
    public void setOutputWidth(int width) {
        outputWidth = width;
    }

    public void setOutputHeight(int height) {
        outputHeight = height;
    }

    /**
     * Decodes the image at source (content:, file: or a plain path) and shows it.
     */
    public void startLoad(Uri source, LoadCallback callback) {
        InputStream in = null;
        Bitmap bitmap = null;
        try {
            if (source.getScheme() == null)
                in = new FileInputStream(source.getPath());
            else
                in = getContext().getContentResolver().openInputStream(source);
            bitmap = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            Log.e(TAG, "startLoad: " + source + " " + e);
        } finally {
            close(in);
        }
        if (bitmap == null) {
            Log.e(TAG, "startLoad: no image at " + source);
            callback.onError();
            return;
        }
        this.source = bitmap;
        setImageBitmap(bitmap);
        callback.onSuccess();
    }

    /**
     * Crops the loaded image and passes it to cropCallback; then, when saveUri is not null,
     * compresses it there and tells saveCallback. Without a loaded image cropCallback.onError is
     * called and nothing is saved.
     */
    public void startCrop(Uri saveUri, CropCallback cropCallback, SaveCallback saveCallback) {
        if (source == null) {
            Log.e(TAG, "startCrop: no image loaded");
            cropCallback.onError();
            return;
        }
        Bitmap cropped;
        try {
            cropped = scale(crop(source));
        } catch (RuntimeException e) {
            Log.e(TAG, "startCrop: " + e);
            cropCallback.onError();
            return;
        }
        cropCallback.onSuccess(cropped);

        if (saveUri == null)
            return;
        OutputStream out = null;
        boolean saved = false;
        try {
            if (saveUri.getScheme() == null || ContentResolver.SCHEME_FILE.equals(saveUri.getScheme()))
                out = new FileOutputStream(saveUri.getPath());
            else
                out = getContext().getContentResolver().openOutputStream(saveUri);
            saved = out != null && cropped.compress(compressFormat, compressQuality, out);
        } catch (Exception e) {
            Log.e(TAG, "startCrop: save to " + saveUri + " " + e);
        } finally {
            close(out);
        }
        if (saved)
            saveCallback.onSuccess(saveUri);
        else
            saveCallback.onError();
    }

    private Bitmap crop(Bitmap bitmap) {
        if (cropMode != CropMode.SQUARE && cropMode != CropMode.CIRCLE)
            return bitmap;
        int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
        return Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2, (bitmap.getHeight() - side) / 2,
                side, side);
    }

    private Bitmap scale(Bitmap bitmap) {
        int width = outputWidth;
        int height = outputHeight;
        if (width <= 0 && height <= 0)
            return bitmap;
        if (width <= 0)
            width = Math.max(1, Math.round((float) bitmap.getWidth() * height / bitmap.getHeight()));
        else if (height <= 0)
            height = Math.max(1, Math.round((float) bitmap.getHeight() * width / bitmap.getWidth()));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    private static void close(Closeable c) {
        if (c == null)
            return;
        try {
            c.close();
        } catch (IOException e) {
            Log.e(TAG, "close: " + e);
        }
    }
}
