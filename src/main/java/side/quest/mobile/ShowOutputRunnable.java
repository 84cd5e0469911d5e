/*
 * Posted to the UI thread by CommandOutputListener.onOutput. It shows command output in a Snackbar
 * that stays until dismissed.
 */
package side.quest.mobile;

import com.google.android.material.snackbar.Snackbar;

class ShowOutputRunnable implements Runnable {
    final CommandOutputListener outputListener;
    final String output;

    ShowOutputRunnable(CommandOutputListener outputListener, String output) {
        this.outputListener = outputListener;
        this.output = output;
    }

    @Override
    public void run() {
        Snackbar snackbar = Snackbar.make(
                outputListener.thread.layout, "Output: " + output, Snackbar.LENGTH_INDEFINITE);
        // The indefinite length leaves time to press Copy, which CopyClickListener handles.
        snackbar.setAction("Copy", new CopyClickListener(this));
        snackbar.show();
    }
}
