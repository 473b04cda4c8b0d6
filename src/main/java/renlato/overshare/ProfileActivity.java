/*
 * Shows the signed-in user's profile and lets them edit the name, bio, avatar and cover image. On
 * start it uses Volley to read the user's record as JSON from the Firebase Realtime Database REST
 * endpoint, then fills the labels and the counters that decide whether the friend-list screens
 * open. Editing swaps the labels for text fields. Picking an image opens a dialog that leads to
 * the camera or the gallery, then to CropImageActivity. The cropped result is written to a local
 * PNG, and its URI is held as a pending upload. Save uploads the pending avatar to Firebase
 * Storage, then the pending cover, and each successful upload writes its download URL together
 * with the name and bio through FirebaseUtil. Request codes tie each startActivityForResult call
 * to its branch in onActivityResult, while mCurrentPhotoPath and cameraFrom carry state from the
 * launch to the result.
 */
package renlato.overshare;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.om.html.htmlimage.HtmlImage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import renlato.overshare.util.FirebaseUtil;
import renlato.overshare.view.Label;

public class ProfileActivity extends AppCompatActivity implements View.OnClickListener {
    private SharedPreferences spfs;
    private ImageView iv_back,iv_settings,iv_edit_profile,iv_save_profile,iv_image_pick,iv_cover_image_pick;
    private HtmlImage iv_profile,iv_cover_profile;
    private Label tv_userName, tv_tokens, tv_panic_tokens, tv_bio, tv_level, tv_gender, tv_birthday, tv_emailid, tv_phone, tv_oFriends, tv_following, tv_sidekicks;
    private EditText et_update_status,et_update_name;
    /**
     * Distinct request codes let onActivityResult tell a camera capture (100), a cover pick (200),
     * a profile pick (300) and a crop result (400) apart; the value 2 is used only for the
     * permission request.
     */
    private static final int CAMERA_CAPTURE_IMAGE_REQUEST_CODE = 100;
    private static final int GALLERY_PICK_COVER_IMAGE_REQUEST_CODE = 200;
    private static final int GALLERY_PICK_PROFILE_IMAGE_REQUEST_CODE = 300;
    private static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 2;
    private static final int REQUEST_CROP_ICON = 400;
    /**
     * Passed to the cropper as both output width and height, so each crop is requested as a 256 by
     * 256 image.
     */
    private static final int MAX_SIZE_IMAGE=256;
    /**
     * Writes and storage paths are keyed by this Firebase Auth user's uid, while the profile read
     * uses userID from preferences.
     */
    private FirebaseUser user;
    private FirebaseDatabase database;
    private String userID;
    private ProgressDialog pd;
    private static final String TAG = "ProfileActivity";
    /**
     * These counters stay 0 until the profile response arrives, because org.json optInt returns 0
     * for missing keys. A value of 0 makes the matching tap show a toast instead of opening a
     * list.
     */
    private int sidekicks=0,following=0,o_friends=0,myLevel=0,o_points=0,panic_bal=0;
    /**
     * A non-null value means a cropped image file is waiting to be uploaded by the save button.
     * Each upload's success handler sets its own value back to null.
     */
    public Uri profileImageUri = null,coverImageUri=null;
    /**
     * Set by createImageFile when a capture starts and read by onActivityResult to decode the
     * photo the camera wrote there.
     */
    String mCurrentPhotoPath;
    Uri cameraUri;
    /**
     * Either "profile" or "cover". It is set when the camera option is tapped and passed to
     * cropImage after the capture returns, because the camera result itself carries no target.
     */
    String cameraFrom;
    /**
     * Shared by both upload paths. It holds the last successful download URL and is set to null on
     * either failure.
     */
    private String downloadUrlOfProfile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        // All view lookups, listeners and the first profile fetch happen here, so setContentView
        // must run before it.
        setUpUI();

    }

    private void setUpUI(){
        spfs= PreferenceManager.getDefaultSharedPreferences(this);
        tv_userName = (Label)findViewById(R.id.tv_userName);
        tv_tokens = (Label)findViewById(R.id.tv_tokens);
        tv_panic_tokens = (Label)findViewById(R.id.tv_panic_tokens);
        tv_bio = (Label)findViewById(R.id.tv_bio);
        tv_level = (Label)findViewById(R.id.tv_level);
        tv_gender = (Label)findViewById(R.id.tv_gender);
        tv_birthday = (Label)findViewById(R.id.tv_birthday);
        tv_emailid = (Label)findViewById(R.id.tv_emailid);
        tv_phone = (Label)findViewById(R.id.tv_phone);
        tv_oFriends = (Label)findViewById(R.id.tv_oFriends);
        tv_following = (Label)findViewById(R.id.tv_following);
        tv_sidekicks = (Label)findViewById(R.id.tv_sidekicks);
        // Placeholder zero counts shown until GetProfileData replaces them with server values.
        tv_oFriends.setText("0\n\n"+ getString(R.string.o_friends));
        tv_following.setText("0\n\n"+ getString(R.string.following));
        tv_sidekicks.setText("0\n\n"+ getString(R.string.sidekicks));

        iv_profile = (HtmlImage)findViewById(R.id.iv_profile);
        iv_cover_profile = (HtmlImage)findViewById(R.id.iv_cover_profile);
        et_update_status = (EditText)findViewById(R.id.et_update_status);
        et_update_name = (EditText)findViewById(R.id.et_update_name);
        iv_back = (ImageView)findViewById(R.id.iv_back);
        iv_settings = (ImageView)findViewById(R.id.iv_settings);
        iv_edit_profile = (ImageView)findViewById(R.id.iv_edit_profile);
        iv_save_profile = (ImageView)findViewById(R.id.iv_save_profile);
        iv_image_pick = (ImageView)findViewById(R.id.iv_image_pick);
        iv_cover_image_pick = (ImageView)findViewById(R.id.iv_cover_image_pick);
        iv_back.setOnClickListener(this);
        iv_settings.setOnClickListener(this);
        iv_edit_profile.setOnClickListener(this);
        iv_save_profile.setOnClickListener(this);
        iv_image_pick.setOnClickListener(this);
        iv_cover_image_pick.setOnClickListener(this);
        tv_sidekicks.setOnClickListener(this);
        tv_following.setOnClickListener(this);
        tv_oFriends.setOnClickListener(this);
        tv_level.setOnClickListener(this);
        tv_panic_tokens.setOnClickListener(this);
        user = FirebaseAuth.getInstance().getCurrentUser();
        database = FirebaseDatabase.getInstance();
        // The stored user ID chooses which record GetProfileData reads; it is written elsewhere
        // under the key "USERID".
        userID=spfs.getString("USERID","");
        pd = new ProgressDialog(ProfileActivity.this);
        pd.setMessage("Please wait..");
        // The loading dialog cannot be dismissed by the user. It closes only in the response or
        // error handler of GetProfileData, or when an upload replaces it.
        pd.setCancelable( false );
        pd.setCanceledOnTouchOutside(false);
        GetProfileData();

    }
    /**
     * Shows the blocking dialog, issues a single GET and fills every label from the returned JSON.
     * The dialog is dismissed on both the success and the error path. Missing keys come back as
     * empty strings or zeros from opt methods, so a sparse record still renders.
     */
    private void GetProfileData(){
        if (!pd.isShowing()) {
            pd.show();
        }
        // A DatabaseReference's string form is the absolute URL of that database location.
        // Appending ".json" turns it into a Firebase REST read that returns the record as plain
        // JSON.
        StringRequest request = new StringRequest(Request.Method.GET,database.getReference("users/" + userID) + ".json", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e(TAG, "onResponse:response= " +response);

                try {
                    JSONObject object = new JSONObject(response);
                    tv_userName.setText(object.optString("name"));
                    tv_tokens.setText("Tokens Balance: "+ object.optString("token"));
                    tv_panic_tokens.setText("Panic Mode Balance: "+ object.optString("panic_token"));
                    tv_bio.setText(object.optString("bio"));
                    // The edit fields are seeded from the loaded values so that opening edit mode
                    // starts from the current name and bio. The cursor is placed at the end of the
                    // name.
                    et_update_name.setText(tv_userName.getText().toString());
                    et_update_name.setSelection(tv_userName.getText().toString().length());
                    et_update_status.setText(tv_bio.getText().toString());
                    // Level and o_points are kept in fields because the level tap forwards them to
                    // LevelsActivity rather than refetching.
                    sidekicks=object.optInt("sidekicks");
                    following=object.optInt("following");
                    o_friends=object.optInt("o_friends");
                    myLevel=object.optInt("level");
                    o_points=object.optInt("o_points");
                    tv_following.setText(following+"\n\n"+ getString(R.string.following));
                    tv_oFriends.setText(o_friends+"\n\n"+ getString(R.string.o_friends));
                    tv_sidekicks.setText(sidekicks+"\n\n"+ getString(R.string.sidekicks));
                    tv_gender.setText(object.optString("gender"));
                    tv_birthday.setText(object.optString("dob"));
                    tv_emailid.setText(object.optString("email"));
                    // The stored number is shown with a leading plus sign added here, so the
                    // record is expected to hold it without one.
                    tv_phone.setText("+"+object.optString("number"));
                    String profile=object.optString("profile_url");
                    // optString returns an empty string for a missing key, so the image view keeps
                    // its layout default when no URL is stored.
                    if(!profile.equals(""))
                        iv_profile.setSrcUrl(profile);
                    String coverProfile=object.optString("cover_profile_url");
                    if(!coverProfile.equals(""))
                        iv_cover_profile.setSrcUrl(coverProfile);
                }catch (JSONException e){
                    e.printStackTrace();
                    Log.e(TAG, "onResponse: "+e );
                }
                if (pd.isShowing()) {
                    pd.dismiss();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                Log.e(TAG, "onErrorResponse: "+error.getMessage() );
                if (pd.isShowing()) {
                    pd.dismiss();
                }

            }
        });

        // A new request queue is built on every call; Volley delivers the response and error
        // callbacks on the main thread, so views are updated directly.
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        requestQueue.add(request);
    }
    @Override
    public void onClick(View v) {
        // One listener serves every clickable view, and the branch is chosen by view ID.
        switch ((v.getId())){
            case R.id.iv_back:
                onBackPressed();
                break;
            case R.id.tv_panic_tokens:
                startActivity(new Intent(this,PanicModeActivity.class));
                break;
            case R.id.tv_level:
                Intent i=new Intent(ProfileActivity.this,LevelsActivity.class);
                // Forwards the level and points from the last profile response; before that
                // response both are 0.
                i.putExtra("level",myLevel);
                i.putExtra("o_points",o_points);
                startActivity(i);

                break;
            case R.id.tv_sidekicks:
                if(sidekicks!=0)
                    startActivity(new Intent(this,SidekicksFriendsActivity.class));
                else
                    Toast.makeText(this,getResources().getString(R.string.zero_sidekicks),Toast.LENGTH_SHORT).show();
                break;
            case R.id.tv_following:
                if (following != 0)
                    startActivity(new Intent(this, FollowingsFriendsActivity.class));
                else
                    Toast.makeText(this, getResources().getString(R.string.zero_following), Toast.LENGTH_SHORT).show();
                break;
            case R.id.tv_oFriends:
                if (o_friends != 0)
                    startActivity(new Intent(this, OFriendsActivity.class));
                else
                    Toast.makeText(this, getResources().getString(R.string.zero_ofriends), Toast.LENGTH_SHORT).show();
                break;
            // Enters edit mode by hiding the labels and the edit icon and showing the text fields,
            // the save icon and both image pickers. ResetUI reverses this.
            case R.id.iv_edit_profile:
                iv_edit_profile.setVisibility(View.GONE);
                tv_userName.setVisibility(View.GONE);
                tv_bio.setVisibility(View.GONE);
                iv_save_profile.setVisibility(View.VISIBLE);
                iv_image_pick.setVisibility(View.VISIBLE);
                iv_cover_image_pick.setVisibility(View.VISIBLE);
                et_update_name.setVisibility(View.VISIBLE);
                et_update_name.requestFocus();
                et_update_status.setVisibility(View.VISIBLE);
                break;
            case R.id.iv_save_profile:
                // The order is fixed: a pending avatar uploads first, and its success handler
                // starts the cover upload. If only a cover is pending it uploads alone, and with
                // neither pending only the text is written.
                if(profileImageUri!=null)
                    uploadImage(profileImageUri);
                else{
                    if(coverImageUri!=null)
                        uploadCoverImage(coverImageUri);
                    else{
                        Map<String, Object> map = new HashMap<String, Object>();
                        map.put("bio", et_update_status.getText().toString().trim());
                        map.put("name", et_update_name.getText().toString().trim());
                        // This path does not wait for any result. ResetUI runs straight away and
                        // copies the trimmed edits into the labels.
                        FirebaseUtil.updateChildren(user.getUid(), map);
                        ResetUI();
                    }
                }
                break;
            case R.id.iv_cover_image_pick:
                // The gallery request code passed here also decides, through cameraDialog, which
                // image a camera capture will replace.
                openCameraDialog(null,GALLERY_PICK_COVER_IMAGE_REQUEST_CODE);
                break;
            case R.id.iv_image_pick:
                openCameraDialog(null,GALLERY_PICK_PROFILE_IMAGE_REQUEST_CODE);
                break;
            case R.id.iv_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                // The profile screen is finished when settings opens, so going back from settings
                // does not return here.
                finish();
                break;

        }
    }
    /**
     * Leaves edit mode and shows the trimmed field text in the labels, so the screen reflects the
     * edits without another fetch.
     */
    private void ResetUI(){
        iv_save_profile.setVisibility(View.GONE);
        iv_image_pick.setVisibility(View.GONE);
        iv_cover_image_pick.setVisibility(View.GONE);
        et_update_name.setVisibility(View.GONE);
        et_update_status.setVisibility(View.GONE);
        tv_userName.setVisibility(View.VISIBLE);
        tv_userName.setText(et_update_name.getText().toString().trim());
        tv_bio.setVisibility(View.VISIBLE);
        tv_bio.setText(et_update_status.getText().toString().trim());
        iv_edit_profile.setVisibility(View.VISIBLE);
    }
    /**
     * Passes straight through to cameraDialog with the same view and request code.
     */
    public void openCameraDialog(View view,int code){
        cameraDialog(view,code);
    }
    /**
     * The code is the gallery's request code. A camera capture always returns with
     * CAMERA_CAPTURE_IMAGE_REQUEST_CODE, so the code is kept as cameraFrom for its crop.
     */
    @SuppressLint("ResourceAsColor")
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void cameraDialog(View view,final int code) {
        final Dialog dialog = new Dialog(ProfileActivity.this);
        dialog.setContentView(R.layout.dialog);
        dialog.setTitle(getString(R.string.select_option).toUpperCase());
        dialog.show();
        TextView TakeCameraImage = (TextView) dialog
                .findViewById(R.id.textView2);
        TakeCameraImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A code of 300 maps to "profile"; any other code, including 200, maps to "cover".
                cameraFrom = code == GALLERY_PICK_PROFILE_IMAGE_REQUEST_CODE ? "profile" : "cover";
                captureImage();
                dialog.dismiss();

            }
        });
        TextView TakeGallaryImage = (TextView) dialog
                .findViewById(R.id.textView1);

        TakeGallaryImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent galIntent = new Intent();
                galIntent.setType("image/*");
                // ACTION_PICK on the external images collection, wrapped in a chooser. The result
                // returns with the same code, 200 or 300, which onActivityResult uses to pick the
                // crop target.
                Intent i = new Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                try {
                    Log.e(TAG,"onClick: request code="+code);
                    startActivityForResult(Intent.createChooser(i,
                            getString(R.string.select_picture)), code);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                dialog.dismiss();


            }
        });
        TextView cancel = (TextView) dialog
                .findViewById(R.id.textView4);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();
            }
        });

    }
    private void captureImage() {
        // From Android M onward, both storage write and camera must be granted before capturing.
        // If either is missing, both are requested with code 2, and onRequestPermissionsResult
        // starts the capture once they are granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED
                    || checkSelfPermission(
                    Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED)) {
            if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) ;
            // The capture is not started in this branch; it resumes from the permission callback,
            // where cameraFrom still holds the target chosen in the dialog.
            requestPermissions(new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.CAMERA},
                    MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
        } else {
            // EXTRA_OUTPUT makes the camera write the full-size photo to the temp file. The
            // returned intent carries no image, so the result handler decodes from
            // mCurrentPhotoPath. Without a temp file createImageFile returns null and nothing starts.
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            try {
                intent.putExtra(MediaStore.EXTRA_OUTPUT,
                        Uri.fromFile(createImageFile()));
                Log.e(TAG,"captureImage: file="+mCurrentPhotoPath);
                startActivityForResult(intent,
                        CAMERA_CAPTURE_IMAGE_REQUEST_CODE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Granting WRITE_EXTERNAL_STORAGE also grants READ_EXTERNAL_STORAGE, so this check
            // passes after the request made in captureImage, when the camera was granted too.
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED
                    && checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                // Only code 2 restarts the capture. If the permissions were denied, the outer
                // check fails and nothing happens.
                switch (requestCode) {
                    case MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE:

                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        try {
                            // The result handler reads the photo from mCurrentPhotoPath
                            intent.putExtra(MediaStore.EXTRA_OUTPUT,
                                    Uri.fromFile(createImageFile()));
                            startActivityForResult(intent,
                                    CAMERA_CAPTURE_IMAGE_REQUEST_CODE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        break;

                    default:
                        return;
                }
            }
        }
    }
    /**
     * Rotates around the origin with filtering enabled and returns a new bitmap. For 90 and 270
     * degrees the width and height swap, so a 1000x750 input becomes 750x1000.
     */
    public static Bitmap rotateImage(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 final Intent data) {
        try {
            if (requestCode == CAMERA_CAPTURE_IMAGE_REQUEST_CODE
                    && resultCode == RESULT_OK) {
                Log.e(TAG, "onActivityResult run");

                Bitmap bitmap = null;

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;

                // The photo is downsampled to roughly 1024 by 720 before rotation so the full
                // camera resolution is never decoded.
                bitmap = decodeSampledBitmapFromFile(mCurrentPhotoPath,1024,720);
                try {
                    ExifInterface exif = new ExifInterface(
                            mCurrentPhotoPath);
                    int orientation = exif
                            .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                    Log.e(TAG,"onActivityResult: orientation="+orientation);


                    // Only the three pure rotations are corrected. Mirrored or undefined
                    // orientations leave the bitmap as decoded, and any exception here keeps the
                    // unrotated bitmap.
                    switch (orientation) {
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            bitmap = rotateImage(bitmap, 90);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            bitmap = rotateImage(bitmap, 180);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            bitmap = rotateImage(bitmap, 270);
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Save the image on disk
                File picturesDir = new File("/sdcard/Pictures");
                picturesDir.mkdirs();
                // The corrected bitmap is inserted into the media store to get a content URI the
                // cropper can open. The temp file at mCurrentPhotoPath is not deleted here.
                cameraUri =getImageUri(this, bitmap);
                Log.e(TAG,"onActivityResult: CameraUri="+cameraUri);

                cropImage(cameraUri,cameraFrom);
            } else if (requestCode == GALLERY_PICK_PROFILE_IMAGE_REQUEST_CODE) {
                Log.e(TAG,"onActivityResult: profile");
                if (data != null && resultCode == RESULT_OK) {

                    Uri selectedImage = data.getData();
                    Log.e(TAG, "onActivityResult:selectedImage= " + selectedImage);
                    cropImage(selectedImage,"profile");



                } else {
                    Log.e("Status:", "Photopicker canceled");
                }
            } else if (requestCode == GALLERY_PICK_COVER_IMAGE_REQUEST_CODE) {
                Log.e(TAG,"onActivityResult: cover profile");
                if (data != null && resultCode == RESULT_OK) {
                    Uri selectedImage = data.getData();
                    Log.e(TAG, "onActivityResult:selectedImage= " + selectedImage);
                    cropImage(selectedImage,"cover");

                } else {
                    Log.e("Status:", "Photopicker canceled");
                }
            } else if (requestCode == REQUEST_CROP_ICON) {
                // The crop result is routed back by the "from" tag that cropImage attached. Only
                // "profile" targets the avatar, and every other value targets the cover. A null
                // data or null tag throws here, and the outer catch swallows it, so nothing is
                // updated.
                Bundle extras = data.getExtras();
                if (extras != null) {
                    Bitmap photo = extras.getParcelable("data");
                    String from=extras.getString("from");
                    Log.e(TAG,"onActivityResult:from= "+from+" photo="+photo);
                    // The cropped bitmap is shown as a preview at once, before any upload.
                    if(from.equals("profile"))
                        iv_profile.setImageBitmap(photo);
                    else
                        iv_cover_profile.setImageBitmap(photo);

                    FileOutputStream out = null;
                    File cropFile=null;
                    // Fixed file names mean each new crop overwrites the previous one for the same
                    // target. The file URI saved below therefore always points at the latest crop.
                    if(from.equals("profile"))
                        cropFile = new File(Environment.getExternalStorageDirectory(), "crop.png");
                    else
                        cropFile = new File(Environment.getExternalStorageDirectory(), "crop_cover.png");
                    try {
                        out = new FileOutputStream(cropFile);
                        // PNG is lossless, so the quality value of 100 has no effect on the
                        // output.
                        photo.compress(Bitmap.CompressFormat.PNG, 100, out);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            if (out != null) {
                                out.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    Log.e(TAG, cropFile.getAbsolutePath() + "=CameraImage file");
                    // These file URIs are what the save button checks. A non-null profileImageUri or
                    // coverImageUri means a cropped image is waiting to be uploaded.
                    if(from.equals("profile"))
                        profileImageUri=Uri.parse("file://" + cropFile.getAbsolutePath());
                    else
                        coverImageUri=Uri.parse("file://" + cropFile.getAbsolutePath());


                }


            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs in finally so the superclass still gets every result, even when a branch above
            // throws.
            super.onActivityResult(requestCode, resultCode, data);
        }

    }


    /**
     * Returns a content URI for the bitmap after inserting it into the media store with the fixed
     * title "Title" and description "Desc". The string that insertImage returns is parsed as that
     * URI.
     */
    public Uri getImageUri(Context inContext, Bitmap inImage) {
        String path =null;

        try {
            path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", "Desc");
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG,"getImageUri: e= "+e.getMessage()+"");
        }
        Log.e(TAG,"getImageUri: "+path);



        return Uri.parse(path);
    }
    /**
     * Get the real path from the URI
     */
    public String getRealPathFromURI(Uri uri) {
        // Reads the DATA column of the first row of the query. It expects the query to return at
        // least one row.
        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
        cursor.moveToFirst();
        int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
        return cursor.getString(idx);
    }

    /**
     * Launches CropImageActivity with the source given both as the intent data and as the
     * KEY_SOURCE_URI extra, a 256x256 output size and the target tag. The result comes back under
     * code 400.
     */
    public void cropImage(Uri filePath,String from) {

        try {

            Intent intent = new Intent(this, CropImageActivity.class);
            Uri uri = Uri.parse("" + filePath);
            intent.setDataAndType(uri, "image/*");
            intent.putExtra("KEY_SOURCE_URI", uri.toString());
            intent.putExtra("KEY_OUTPUT_X", MAX_SIZE_IMAGE);
            intent.putExtra("KEY_OUTPUT_Y", MAX_SIZE_IMAGE);
            intent.putExtra("from",from);
            Log.e(TAG,"Start for begin");
            startActivityForResult(intent, REQUEST_CROP_ICON);
            Log.e(TAG,"Start for Crop");

        } catch (ActivityNotFoundException anfe) {
            String errorMessage = "Whoops - your device doesn't support the crop action!";
            Toast toast = Toast
                    .makeText(this, errorMessage, Toast.LENGTH_SHORT);
            toast.show();
        }
    }
    /**
     * createTempFile adds random digits between the prefix and the suffix, so two captures in the
     * same second still get different files. For example, a capture might produce
     * JPEG_<date>_<time>_<digits>.png in the public Pictures folder.
     */
    private File createImageFile() {
        File picturesDir = new File("/sdcard/Pictures");
        picturesDir.mkdirs();

        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
                .format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File image = null;
        try {
            image = File.createTempFile(imageFileName, /*
                                     * prefix
													 */
                    ".png", /* suffix */
                    storageDir /* directory */
            );
        } catch (IOException eio) {
            eio.printStackTrace();
            return null;
        }

        // This field is the only link between the capture launch and its result, so the result
        // handler depends on it being set here.
        mCurrentPhotoPath = image.getAbsolutePath();


        return image;
    }
    /**
     * The sample size is based on height first. If the width that size would give still exceeds
     * the limit, it is replaced by the width ratio. For 4000x3000 with limits 1024x720:
     * round(3000/720)=4, and 4000/4=1000 fits, so the result is 1000x750. For 3000x4000:
     * round(4000/720)=6, 3000/6=500 fits, and the decoder rounds 6 down to the power of two 4,
     * giving 750x1000.
     */
    public static Bitmap decodeSampledBitmapFromFile(String filePath, int reqDesiredWidth, int reqDesiredHeight) {

        int inSampleSize = 1;

        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass only reads the dimensions into options without allocating pixels. An
        // unreadable file leaves them negative, so the sample size stays 1 and the second decode
        // returns null.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        int originalHeight = options.outHeight;
        int originalWidth = options.outWidth;
        Log.e(TAG,"decodeSampledBitmapFromFile: original width="+originalWidth+" height="+originalHeight);

        // RGB_565 uses two bytes per pixel and drops alpha, which halves memory compared with
        // ARGB_8888.
        options.inPreferredConfig = Bitmap.Config.RGB_565;

        if (originalHeight > reqDesiredHeight ) {
            inSampleSize = Math.round((float) originalHeight/ (float) reqDesiredHeight);
        }
        // Width is checked against the size the height-based sampling would give
        int expectedWidth = originalWidth / inSampleSize;
        if (expectedWidth > reqDesiredWidth ) {
            inSampleSize = Math.round((float) originalWidth / (float) reqDesiredWidth);
        }

        options.inSampleSize = inSampleSize;

        options.inJustDecodeBounds = false;

        Bitmap b= BitmapFactory.decodeFile(filePath, options);
        Log.e(TAG,"decodeSampledBitmapFromFile: decode width="+options.outWidth+" height="+options.outHeight);
        return b;

    }
    /**
     * Uploads the cropped avatar file from uri to a fixed storage path, so each upload replaces
     * the user's previous avatar. On success it writes the URL with the current name and bio, and
     * then starts any pending cover upload.
     */
    private void uploadImage(Uri uri) {
        // Get a reference to store file at profile/<uId>.png
        FirebaseStorage storage = FirebaseStorage.getInstance();
        StorageReference storageRef = storage.getReference();
        iv_profile.setDrawingCacheEnabled(true);
        iv_profile.buildDrawingCache();
        Bitmap bitmap = iv_profile.getDrawingCache();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] data = baos.toByteArray();

        StorageReference profileImageRef = null;
        try {
            profileImageRef = storageRef.child("profile/" + user.getUid() + ".png");
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (profileImageRef != null) {
            if (pd != null) {
                if (pd.isShowing()) {
                    pd.dismiss();

                }
            }
            // The shared pd field is replaced by a new dialog, so each later dismiss in this class
            // acts on this upload dialog.
            pd = ProgressDialog.show(this, "", "Uploading profile...");
            pd.setCanceledOnTouchOutside(false);
            pd.setCancelable(false);
            UploadTask uploadTask = profileImageRef.putFile(uri);

            uploadTask
                    // Listen for failure
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception exception) {
                            if(pd!=null){
                                if(pd.isShowing()){
                                    pd.dismiss();
                                }
                            }
                            // Failure neither leaves edit mode nor clears profileImageUri, so
                            // pressing save again retries the same file.
                            downloadUrlOfProfile=null;
                            AlertDialog.Builder dialog = new AlertDialog.Builder(ProfileActivity.this);
                            dialog.setTitle(R.string.accept);
                            dialog.setMessage(R.string.image_upload_failed);

                            dialog.show();
                            Toast.makeText(ProfileActivity.this, "Failed to update profile", Toast.LENGTH_SHORT).show();

                        }
                    })

                    // Listen for success
                    .addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                        @Override
                        public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                            // Get and log the download URL
                            Uri downloadUrl = taskSnapshot.getDownloadUrl();
                            downloadUrlOfProfile=downloadUrl.toString();
                            Log.e(TAG,"downloadUrl: "+downloadUrlOfProfile);

                            Map<String, Object> map = new HashMap<String, Object>();
                            // Name and bio go in the same update as the URL, so text edits are
                            // saved together with the image.
                            map.put("bio", et_update_status.getText().toString().trim());
                            map.put("name", et_update_name.getText().toString().trim());
                            map.put("profile_url", downloadUrlOfProfile);
                            FirebaseUtil.updateChildren(user.getUid(), map);
                            ResetUI();
                            // Cleared only after success, so the next save does not upload the
                            // same avatar again.
                            profileImageUri=null;

                            if(pd!=null){
                                if(pd.isShowing()){
                                    pd.dismiss();
                                }
                            }
                            // The cover upload starts only after the avatar succeeds; if the
                            // avatar fails, the cover stays pending.
                            if(coverImageUri!=null)
                                uploadCoverImage(coverImageUri);
                        }
                    });

        }

    }
    /**
     * Same flow as uploadImage, but with the "_cover" path, the cover_profile_url key and
     * coverImageUri. Nothing is chained after it.
     */
    private void uploadCoverImage(Uri uri) {
        // Get a reference to store file at profile/<uId>_cover.png
        FirebaseStorage storage = FirebaseStorage.getInstance();
        StorageReference storageRef = storage.getReference();
        iv_profile.setDrawingCacheEnabled(true);
        iv_profile.buildDrawingCache();
        Bitmap bitmap = iv_profile.getDrawingCache();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] data = baos.toByteArray();

        StorageReference coverImageRef = null;
        try {
            coverImageRef = storageRef.child("profile/" + user.getUid() + "_cover.png");
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (coverImageRef != null) {
            if (pd != null) {
                if (pd.isShowing()) {
                    pd.dismiss();

                }
            }
            pd = ProgressDialog.show(this, "", "Uploading cover profile...");
            pd.setCanceledOnTouchOutside(false);
            pd.setCancelable(false);
            // putFile sends the cropped file at uri; storage writes to a fixed name, so each
            // upload overwrites the previous cover.
            UploadTask uploadTask = coverImageRef.putFile(uri);

            uploadTask
                    // Listen for failure
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception exception) {
                            if(pd!=null){
                                if(pd.isShowing()){
                                    pd.dismiss();
                                }
                            }
                            // Failure keeps coverImageUri set and stays in edit mode, so a later
                            // save retries the cover.
                            downloadUrlOfProfile=null;
                            AlertDialog.Builder dialog = new AlertDialog.Builder(ProfileActivity.this);
                            dialog.setTitle(R.string.accept);
                            dialog.setMessage(R.string.image_upload_failed);

                            dialog.show();
                            Toast.makeText(ProfileActivity.this, "Failed to update profile", Toast.LENGTH_SHORT).show();
                        }
                    })

                    // Listen for success
                    .addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                        @Override
                        public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                            // Get and log the download URL
                            Uri downloadUrl = taskSnapshot.getDownloadUrl();
                            downloadUrlOfProfile=downloadUrl.toString();
                            Log.e(TAG,"downloadUrl: "+downloadUrlOfProfile);

                            Map<String, Object> map = new HashMap<String, Object>();
                            map.put("bio", et_update_status.getText().toString().trim());
                            map.put("name", et_update_name.getText().toString().trim());
                            // Only cover_profile_url changes besides name and bio, so a
                            // profile_url written just before by the chained avatar upload is
                            // kept.
                            map.put("cover_profile_url", downloadUrlOfProfile);
                            FirebaseUtil.updateChildren(user.getUid(), map);
                            ResetUI();
                            // Cleared last, so a save pressed after this has no cover left to
                            // upload.
                            coverImageUri=null;

                            if(pd!=null){
                                if(pd.isShowing()){
                                    pd.dismiss();
                                }
                            }

                        }
                    });

        }

    }

}
