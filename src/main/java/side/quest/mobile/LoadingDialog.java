/*
 * Shows and hides a spinner ProgressDialog on the activity's UI thread. The first run builds and
 * shows the dialog, and every later run dismisses it. So show() followed by postShow() first opens
 * the dialog and then closes it. Cancelling the dialog finishes the activity.
 */
package side.quest.mobile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;

public class LoadingDialog implements Runnable, DialogInterface.OnCancelListener {

    private Activity activity;
    private String title, message;
    private ProgressDialog dialog;
    private boolean cancellable;

    public LoadingDialog(Activity activity, String title, String message, boolean cancellable) {
        this.activity = activity;
        this.title = title;
        this.message = message;
        dialog = null;
        this.cancellable = cancellable;
    }

    public static LoadingDialog show(Activity activity, String title, String message, boolean cancellable) {
        LoadingDialog dialog = new LoadingDialog(activity, title, message, cancellable);
        activity.runOnUiThread(dialog);
        return dialog;
    }

    public void postShow() {
        activity.runOnUiThread(this);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        activity.finish();
    }

    @Override
    public void run() {
        if (dialog == null) {

            // In this case dialog stays null, so a later run tries to build the dialog again
            // rather than dismissing it.
            if (activity.isFinishing())
                return;

            dialog = new ProgressDialog(activity);

            dialog.setTitle(title);
            dialog.setMessage(message);

            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

            dialog.setOnCancelListener(this);
            if (cancellable) {
                // Back can cancel it, which finishes the activity through onCancel, but a touch
                // outside cannot.
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(false);
            } else {
                dialog.setCancelable(false);
            }
            dialog.show();
        } else {
            dialog.dismiss();
        }
    }
}
