/*
 * Handles the Copy action on an output Snackbar. It puts the command output on the clipboard as
 * plain text and confirms with a short Snackbar. It reaches the activity and layout through the
 * chain runnable, output listener, command thread.
 */
package side.quest.mobile;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;

class CopyClickListener implements View.OnClickListener {
    final ShowOutputRunnable runnable;

    CopyClickListener(ShowOutputRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onClick(View view) {
        ClipboardManager cm = (ClipboardManager)runnable.outputListener.thread.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText("ADB Command Output", runnable.output));
        Snackbar.make(runnable.outputListener.thread.layout, "Copied to clipboard.", Snackbar.LENGTH_SHORT).show();
    }
}
