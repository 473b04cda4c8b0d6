// Stand-in for SimpleCropView (com.isseiaoki.simplecropview), a third-party library not served
// here, for running the app under Robolectric.
package com.isseiaoki.simplecropview.callback;

import android.graphics.Bitmap;

/**
 * Receives the cropped, scaled bitmap of CropImageView.startCrop.
 */
public interface CropCallback {

    void onSuccess(Bitmap cropped);

    void onError();
}
