// Stand-in for SimpleCropView (com.isseiaoki.simplecropview), a third-party library not served
// here, for running the app under Robolectric.
package com.isseiaoki.simplecropview.callback;

import android.net.Uri;

/**
 * Told where CropImageView.startCrop saved the cropped image.
 */
public interface SaveCallback {

    void onSuccess(Uri outputUri);

    void onError();
}
