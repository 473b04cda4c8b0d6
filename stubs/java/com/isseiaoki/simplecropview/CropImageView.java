// Stand-in for SimpleCropView (com.isseiaoki.simplecropview), a third-party library not served
// here, for running the app under Robolectric.
package com.isseiaoki.simplecropview;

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
import java.io.IOException;
import java.io.InputStream;

/**
 * An ImageView that loads an image from a Uri, shows it, and crops it: the centre square for
 * SQUARE, CIRCLE and CUSTOM (the library's CUSTOM frame is 1:1 by default), the whole frame for
 * FIT_IMAGE and FREE, then scales the result to the output size. There is no crop frame to drag,
 * and nothing is saved. The work runs on the calling (main) thread, so the callbacks come on it
 * before the call returns.
 */
public class CropImageView extends ImageView {

    private static final String TAG = "CropImageView";

    public enum CropMode {
        SQUARE, CIRCLE, CUSTOM, FIT_IMAGE, FREE
    }

    private Bitmap source;
    private CropMode cropMode = CropMode.SQUARE;
    private int outputWidth, outputHeight;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Taken and unused: the stand-in saves nothing. */
    public void setCompressFormat(Bitmap.CompressFormat format) {
    }

    /** Taken and unused: the stand-in saves nothing. */
    public void setCompressQuality(int quality) {
    }

    public void setCropMode(CropMode mode) {
        cropMode = mode;
    }

    /**
     * Width of the cropped bitmap in pixels; unless both sides are set, the crop keeps its size.
     */
    public void setOutputWidth(int width) {
        outputWidth = width;
    }

    public void setOutputHeight(int height) {
        outputHeight = height;
    }

    /**
     * Decodes the image at source (content: or file:) and shows it.
     */
    public void startLoad(Uri source, LoadCallback callback) {
        InputStream in = null;
        Bitmap bitmap = null;
        try {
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
     * Crops the loaded image and passes it to cropCallback; saveUri and saveCallback are not
     * used. Without a loaded image cropCallback.onError is called.
     */
    public void startCrop(Uri saveUri, CropCallback cropCallback, SaveCallback saveCallback) {
        if (source == null) {
            Log.e(TAG, "startCrop: no image loaded");
            cropCallback.onError();
            return;
        }
        cropCallback.onSuccess(scale(crop(source)));
    }

    private Bitmap crop(Bitmap bitmap) {
        if (cropMode == CropMode.FIT_IMAGE || cropMode == CropMode.FREE)
            return bitmap;
        int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
        return Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2, (bitmap.getHeight() - side) / 2,
                side, side);
    }

    private Bitmap scale(Bitmap bitmap) {
        if (outputWidth <= 0 || outputHeight <= 0)
            return bitmap;
        return Bitmap.createScaledBitmap(bitmap, outputWidth, outputHeight, true);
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
