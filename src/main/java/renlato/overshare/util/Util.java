package renlato.overshare.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;

import renlato.overshare.R;
import renlato.overshare.view.Label;

/**
 * Static helpers for the background gradient and the milestone dialog shown at levels 9, 19, ...,
 * 99.
 */
public class Util {
    private static final String TAG = "Util";
    /**
     * Non-null while a milestone dialog is open, or after its activity was destroyed with it open;
     * showMilestoneDialog shows nothing new until it is cleared or its activity is destroyed.
     */
    public static Dialog dialog;

    public static void setGradient(final View view) {
        // Three colour stops running from top-left to bottom-right.
        GradientDrawable gd = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[]{0xFFFF7F42, 0xFFFD2749, 0xFFFE0046});

        view.setBackground(gd);
    }

    /**
     * False only for 9, 19, 29, ... 99; every other value, including 109 and negatives, gives
     * true.
     */
    public static boolean checkMyLevel(int level) {
        switch (level) {
            case 9:
                return false;

            case 19:
                return false;

            case 29:
                return false;

            case 39:
                return false;

            case 49:
                return false;

            case 59:
                return false;

            case 69:
                return false;

            case 79:
                return false;

            case 89:
                return false;

            case 99:
                return false;
        }
        return true;
    }

    /**
     * Same levels as checkMyLevel: level 9 shows level0_complete, 19 shows level1_complete, up to
     * 99; other values show nothing.
     */
    public static void levelCheck(Context mContext, int level) {
        Log.e(TAG, "levelCheck: ");

        if (level == 9) {
            //Level0
            showMilestoneDialog(mContext, mContext.getString(R.string.level0_complete));
        }

        if (level == 19) {
            //Level1
            showMilestoneDialog(mContext, mContext.getString(R.string.level1_complete));
        }

        if (level == 29) {
            //Level2
            showMilestoneDialog(mContext, mContext.getString(R.string.level2_complete));
        }

        if (level == 39) {
            //Level3
            showMilestoneDialog(mContext, mContext.getString(R.string.level3_complete));
        }

        if (level == 49) {
            //Level4
            showMilestoneDialog(mContext, mContext.getString(R.string.level4_complete));
        }

        if (level == 59) {
            //Level5
            showMilestoneDialog(mContext, mContext.getString(R.string.level5_complete));
        }

        if (level == 69) {
            //Level6
            showMilestoneDialog(mContext, mContext.getString(R.string.level6_complete));
        }

        if (level == 79) {
            //Level7
            showMilestoneDialog(mContext, mContext.getString(R.string.level7_complete));
        }

        if (level == 89) {
            //Level8
            showMilestoneDialog(mContext, mContext.getString(R.string.level8_complete));
        }

        if (level == 99) {
            //Level9
            showMilestoneDialog(mContext, mContext.getString(R.string.level9_complete));
        }

    }


    public static void showMilestoneDialog(Context mContext, String msg) {
        // While a dialog is already open the call does nothing, so msg is dropped. A dialog whose
        // activity was destroyed (closed or rotated) while it was open no longer counts.
        if (dialog == null || dialog.getOwnerActivity().isDestroyed()) {
            dialog = new Dialog(mContext);
            dialog.setOwnerActivity((Activity) mContext);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_milestone);
            dialog.setCanceledOnTouchOutside(true);
            // Cancelling (outside touch or back) must also release the dialog,
            // otherwise no later milestone dialog could be shown
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface d) {
                    dialog = null;
                }
            });

            Label tv_msg = (Label) dialog.findViewById(R.id.tv_msg);
            tv_msg.setText(msg);

            Label tv_ok = (Label) dialog.findViewById(R.id.tv_ok);
            tv_ok.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // dismiss does not fire the cancel listener, so the reference is cleared here
                    // too.
                    dialog.dismiss();
                    dialog = null;
                }
            });

            dialog.show();
            // Sized after show so the window spans the full width; wrap height fits the message.
            dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT);

        }
    }

}
