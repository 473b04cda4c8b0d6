// Stand-in for SimpleCropView (com.isseiaoki.simplecropview), a third-party library not served
// here, for running the app under Robolectric.
package com.isseiaoki.simplecropview.callback;

/**
 * Told whether CropImageView.startLoad could load the image.
 */
public interface LoadCallback {

    void onSuccess();

    void onError();
}
