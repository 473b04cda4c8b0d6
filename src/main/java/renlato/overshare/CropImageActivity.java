/*
 * Shows an image from a URI given by the caller, lets the user adjust a crop frame, and returns
 * the cropped bitmap as the activity result. onCreate reads the launch extras (source URI, crop
 * mode code, quality, output width and height, and a "from" tag), configures the crop view and
 * starts loading. done() then crops, shrinks the bitmap when no output size was given, and
 * finishes with RESULT_OK carrying the bitmap and the unchanged "from" value. back() leaves
 * through normal back handling, which sets no result here.
 */
package renlato.overshare;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.isseiaoki.simplecropview.CropImageView;
import com.isseiaoki.simplecropview.callback.CropCallback;
import com.isseiaoki.simplecropview.callback.LoadCallback;
import com.isseiaoki.simplecropview.callback.SaveCallback;

import renlato.overshare.util.Util;

public class CropImageActivity extends AppCompatActivity {

    /**
     * Codes a caller passes under KEY_CROP_MODE. onCreate maps them to CropImageView.CropMode, and
     * any other value, including a missing extra (read as 0), falls back to CUSTOM.
     */
    public static final int CROP_MODE_SQUARE = 1;
    public static final int CROP_MODE_CIRCLE = 2;
    public static final int CROP_MODE_CUSTOM = 3;
    public static final int CROP_MODE_FIT_IMAGE = 4;
    public static final int CROP_MODE_FREE = 5;

    public static final String KEY_SOURCE_URI = "KEY_SOURCE_URI";
    public static final String KEY_CROP_MODE = "KEY_CROP_MODE";
    public static final String KEY_OUTPUT_QUALITY = "KEY_OUTPUT_QUALITY";
    public static final String KEY_OUTPUT_X = "KEY_OUTPUT_X";
    public static final String KEY_OUTPUT_Y = "KEY_OUTPUT_Y";
    private static final String TAG = "CropImageActivity";
    // Longest side of a crop returned without an output size: the bitmap travels in the result
    // intent, which the binder limits to about 1 MB (256x256 ARGB is 256 KB).
    private static final int MAX_RESULT_SIZE = 256;

    private CropImageView mCropView;

    private CropImageView.CropMode mCropMode;
    private Uri sourceUri;
    private int mQuality;
    private int mX;
    private int mY;
    private String from;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        setContentView(R.layout.crop_image_activity);
        Util.setGradient(findViewById(R.id.header));

        Intent i = getIntent();
        // The source URI arrives as a string extra, not as a Parcelable Uri, so callers must put
        // uri.toString().
        sourceUri = Uri.parse(i.getStringExtra(KEY_SOURCE_URI));

        switch (i.getIntExtra(KEY_CROP_MODE, 0)) {
            case CROP_MODE_SQUARE:
                mCropMode = CropImageView.CropMode.SQUARE;
                break;
            case CROP_MODE_CIRCLE:
                mCropMode = CropImageView.CropMode.CIRCLE;
                break;
            case CROP_MODE_CUSTOM:
                mCropMode = CropImageView.CropMode.CUSTOM;
                break;
            case CROP_MODE_FIT_IMAGE:
                mCropMode = CropImageView.CropMode.FIT_IMAGE;
                break;
            case CROP_MODE_FREE:
                mCropMode = CropImageView.CropMode.FREE;
                break;
            default:
                mCropMode = CropImageView.CropMode.CUSTOM;
        }

        // Quality defaults to 100 and is clamped to 0..100, so 150 becomes 100 and -5 becomes 0.
        mQuality = i.getIntExtra(KEY_OUTPUT_QUALITY, 100);
        if (mQuality < 0) {
            mQuality = 0;
        } else if (mQuality > 100) {
            mQuality = 100;
        }

        mX = i.getIntExtra(KEY_OUTPUT_X, 0);
        mY = i.getIntExtra(KEY_OUTPUT_Y, 0);

        from = i.getStringExtra("from");

        mCropView = (CropImageView) findViewById(R.id.cropImageView);

        // PNG is lossless, so Bitmap compression ignores the quality value in this format.
        mCropView.setCompressFormat(Bitmap.CompressFormat.PNG);
        mCropView.setCompressQuality(mQuality);

        mCropView.setCropMode(mCropMode);
        // Output size is applied only when both sides are positive. Otherwise the view keeps its
        // own output size, and done() scales the result down to MAX_RESULT_SIZE.
        if (mX > 0 && mY > 0) {
            mCropView.setOutputWidth(mX);
            mCropView.setOutputHeight(mY);
        }

        // Both load callbacks only log. After a failed load the view stays empty, and done() can
        // still be pressed.
        mCropView.startLoad(sourceUri, new LoadCallback() {
            @Override
            public void onSuccess() {

                Log.e(TAG, "LoadCallback" + " onSuccess =");

            }

            @Override
            public void onError() {

                Log.e(TAG, "LoadCallback" + " onError =");

            }
        });

    }

    public void back(View view) {
        onBackPressed();
    }

    public void done(View view) {

        // A null save URI is passed, and the cropped bitmap is taken from CropCallback. The
        // SaveCallback methods only log.
        mCropView.startCrop(null, new CropCallback() {
            @Override
            public void onSuccess(Bitmap cropped) {

                Log.e(TAG, "CropCallbackd" + " onSuccess =");

                // Example: a 1024x768 crop gives scale = min(1, 256/1024) = 0.25, so the result is
                // 256x192. A 200x100 crop gives min(1, 1.28) = 1 and keeps its size.
                if (mX <= 0 || mY <= 0) {
                    float scale = Math.min(1f, (float) MAX_RESULT_SIZE / Math.max(cropped.getWidth(), cropped.getHeight()));
                    cropped = Bitmap.createScaledBitmap(cropped, Math.round(cropped.getWidth() * scale),
                            Math.round(cropped.getHeight() * scale), true);
                }
                Intent i = new Intent();
                // The bitmap goes under "data", and "from" is echoed back so the caller can match
                // the result to the request that opened this screen.
                i.putExtra("data", cropped);
                i.putExtra("from", from);
                setResult(Activity.RESULT_OK, i);
                finish();

            }

            @Override
            public void onError() {

                // A crop error only logs; the activity stays open and no result is set.
                Log.e(TAG, "CropCallback" + " onError =");

            }
        }, new SaveCallback() {
            @Override
            public void onSuccess(Uri outputUri) {

                Log.e(TAG, "SaveCallback" + " onSuccess =");
            }

            @Override
            public void onError() {

                Log.e(TAG, "SaveCallback" + " onError =");
            }
        });
    }
}
