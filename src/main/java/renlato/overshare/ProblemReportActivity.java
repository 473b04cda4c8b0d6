/*
 * Lets the signed-in user attach a gallery image and send it, with a typed comment, through
 * whichever email app they choose. onCreate routes three clickable views to onClick. The
 * attachment view opens a small dialog whose gallery option starts a pick for result.
 * onActivityResult stores the returned Uri in attachmentUri and shows a preview. The send branch
 * refuses to build the email until attachmentUri is set, so a pick has to succeed before sending
 * works.
 */
package renlato.overshare;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import renlato.overshare.view.Label;

public class ProblemReportActivity extends AppCompatActivity implements View.OnClickListener{
    private static final String TAG = "ProblemReportActivity";
    /**
     * Tags the gallery pick so onActivityResult can tell its result apart; results with other
     * codes are only passed on to super.
     */
    private static final int GALLERY_PICK_IMAGE_REQUEST_CODE = 300;
    private ImageView iv_back, iv_attachment, iv_attachment_img;
    /**
     * Stays null until a pick returns RESULT_OK with data, and it gates the send branch in
     * onClick.
     */
    private Uri attachmentUri=null;
    private Label tv_send_email;
    private EditText et_email,et_comment_msg;
    private FirebaseUser fUser;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_problem_report);
        fUser = FirebaseAuth.getInstance().getCurrentUser();
        et_email=(EditText)findViewById(R.id.et_email);
        // Needs a signed-in user, since getEmail is called on the result of getCurrentUser without
        // a null check.
        et_email.setText(fUser.getEmail());
        et_comment_msg=(EditText)findViewById(R.id.et_comment_msg);
        iv_back=(ImageView)findViewById(R.id.iv_back);
        iv_attachment=(ImageView)findViewById(R.id.iv_attachment);
        iv_attachment_img=(ImageView)findViewById(R.id.iv_attachment_img);
        tv_send_email=(Label)findViewById(R.id.tv_send_email);
        iv_back.setOnClickListener(this);
        iv_attachment.setOnClickListener(this);
        tv_send_email.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        // The activity is the one listener for all three views, so it tells them apart by view id.
        switch (v.getId()){
            case R.id.iv_back:
                onBackPressed();
                break;
            case R.id.iv_attachment:
                openCameraDialog(v);
                break;
            case R.id.tv_send_email:
                // Sending without an attachment only shows a toast, and no intent is built.
                if(attachmentUri==null){
                    Toast.makeText(this, "Please attach image file to send.", Toast.LENGTH_SHORT).show();
                }else {
                    Intent emailIntent = new Intent(Intent.ACTION_SEND);
                    // The type is an image type because the stream extra carries the picked image
                    // Uri.
                    emailIntent.setType("image/*");
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@helpdesk.example"});
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Report Problem");
                    emailIntent.putExtra(Intent.EXTRA_TEXT, et_comment_msg.getText().toString());
                    emailIntent.putExtra(Intent.EXTRA_STREAM, attachmentUri);
                    // The chooser lets the user pick a mail app each time. The toast below appears
                    // as soon as the chooser starts, not after a mail is sent.
                    startActivity(Intent.createChooser(emailIntent, "Send mail..."));
                    Toast.makeText(this, ""+getString(R.string.support_msg), Toast.LENGTH_SHORT).show();
                }

                break;
        }
    }

    /**
     * Only forwards to cameraDialog; neither method reads the View argument.
     */
    public void openCameraDialog(View v)
    {
        cameraDialog(v);
    }
    @SuppressLint("ResourceAsColor")
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void cameraDialog(View v)
    {
        // The dialog gets listeners on just two views: textView1 opens the gallery and textView4
        // cancels.
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog);
        dialog.setTitle(getString(R.string.select_option).toUpperCase());
        dialog.show();
        TextView TakeGallaryImage = (TextView) dialog.findViewById(R.id.textView1);
        TakeGallaryImage.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                Intent i = new Intent();
                i.setType("image/*");
                // ACTION_PICK on the external images content URI returns a content Uri to
                // onActivityResult under GALLERY_PICK_IMAGE_REQUEST_CODE.
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                try
                {
                    startActivityForResult(Intent.createChooser(intent, getString(R.string.select_picture)), GALLERY_PICK_IMAGE_REQUEST_CODE);

                }
                catch (Exception e)
                {
                    e.printStackTrace();

                }
                // Runs whether or not starting the picker threw, so the dialog never stays open
                // after a tap.
                dialog.dismiss();
            }
        });

        TextView cancel = (TextView) dialog.findViewById(R.id.textView4);
        cancel.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                dialog.dismiss();

            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        try
        {
            if (requestCode == GALLERY_PICK_IMAGE_REQUEST_CODE)
            {
                Log.e(TAG, "onActivityResult: profile");
                // A cancelled pick or missing data leaves any earlier attachmentUri and preview as
                // they were.
                if (data != null && resultCode == RESULT_OK)
                {
                    // Set before the bitmap decode, so if getBitmap throws, the catch below still
                    // leaves a usable attachment, just with no preview.
                    attachmentUri = data.getData();
                     Log.e(TAG, "onActivityResult:selectedImage= "+attachmentUri);
                    // load the picked image into the preview
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), attachmentUri);
                    iv_attachment_img.setImageBitmap(bitmap);

                }
                else
                {
                    Log.e("Status:", "Photopicker canceled");
                }
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // Called after the local handling in every case, including when an exception was caught.
        super.onActivityResult(requestCode, resultCode, data);
    }

}
