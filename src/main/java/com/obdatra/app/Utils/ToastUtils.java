/*
 * Wraps Android Toast and ProgressDialog display behind static helpers. Each toast is built with
 * empty text, given the message and shown, either for a long or short duration and optionally
 * centred. The progress helpers work on a ProgressDialog owned by the caller. They only act when
 * it is not already showing, setting its message and whether a touch outside cancels it.
 * hideProgress dismisses it only if it is showing. Show failures are caught and logged in the two
 * showProgress overloads, but not in the mail and audio variants.
 */
package com.obdatra.app.Utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.calbetra.logger.Business.Logger;

public class ToastUtils {
    /**
     * Chosen over the Context overload when the argument's static type is Activity; its behaviour
     * is the same.
     */
    public static void showToast(Activity activity, String message) {
        Toast toast = Toast.makeText(activity, "", Toast.LENGTH_LONG);
        toast.setText(message);
        toast.show();
    }

    public static void showToast(Context context, String message) {
        Toast toast = Toast.makeText(context, "", Toast.LENGTH_LONG);
        toast.setText(message);
        toast.show();

    }

    public static void showToastShort(Context context, String message) {
        Toast toast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
        toast.setText(message);
        toast.show();
    }

    public static void showToastCenter(Context context, String message) {
        Toast toast = Toast.makeText(context, "", Toast.LENGTH_LONG);
        toast.setText(message);
        // Zero x and y offsets keep the toast exactly at the centre of the screen.
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    public static void showToastCenterShort(Context context, String message) {
        Toast toast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
        toast.setText(message);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    public static void showProgress(ProgressDialog progress, boolean cancel) {
        // If the dialog is already open, nothing changes, including its message and cancel
        // setting, so repeated calls do not re-show or relabel it.
        if (!progress.isShowing()) {
            progress.setMessage("Please Wait");
            // When cancel is true, a touch outside the dialog dismisses it.
            progress.setCanceledOnTouchOutside(cancel);
            // show can throw if the dialog's window cannot be added, for instance after its
            // activity has finished. The exception is logged and the dialog stays hidden.
            try {
                progress.show();
            } catch (Exception e) {
                e.printStackTrace();
                Logger.getInstance().write(Logger.LogLevel.Error, "ToastUtils", "showProgress", e.getMessage(), e.getStackTrace());
            }

        }
    }

    /**
     * Same as the overload above, but with a caller-supplied message instead of the fixed "Please
     * Wait".
     */
    public static void showProgress(ProgressDialog progress, String message, boolean cancel) {
        if (!progress.isShowing()) {
            progress.setMessage(message);
            progress.setCanceledOnTouchOutside(cancel);
            try {
                progress.show();
            } catch (Exception e) {
                e.printStackTrace();
                Logger.getInstance().write(Logger.LogLevel.Error, "ToastUtils", "showProgress", e.getMessage(), e.getStackTrace());
            }
        }
    }


    public static void hideProgress(ProgressDialog progDialog) {
        // The try covers both isShowing and dismiss, so a failure in either is logged instead of
        // reaching the caller.
        try {
            if (progDialog.isShowing()) {
                progDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.getInstance().write(Logger.LogLevel.Error, "ToastUtils", "hideProgress", e.getMessage(), e.getStackTrace());
        }
    }


    public static void showProgressMail(ProgressDialog progress, boolean cancel, final View decorView) {
        if (!progress.isShowing()) {
            progress.setMessage("Please Wait");
            progress.setCanceledOnTouchOutside(cancel);
            // Unlike showProgress, this show is not wrapped in a try, so any exception reaches the
            // caller and the dismiss listener is never attached.
            progress.show();
            // The listener is set after show and replaces any earlier one. Dismissing the dialog,
            // by touch or by hideProgress, re-applies sticky immersive mode with the status and
            // navigation bars hidden on the given decor view.
            progress.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    decorView.setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
                }
            });
        }

    }
    /**
     * Same guard and cancel behaviour as showProgress, with an audio message, but show is not
     * wrapped in a try.
     */
    public static void showProgressForAudio(ProgressDialog progress, boolean cancel) {
        if (!progress.isShowing()) {
            progress.setMessage("Preparing Audio");
            progress.setCanceledOnTouchOutside(cancel);
            progress.show();
        }
    }
}
