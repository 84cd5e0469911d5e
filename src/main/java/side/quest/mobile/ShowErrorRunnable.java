/*
 * Posted to the UI thread by CommandOutputListener.onError. It shows the error text, prefixed with
 * "Error: ", as a short Snackbar on the command thread's layout.
 */
package side.quest.mobile;

import com.google.android.material.snackbar.Snackbar;

class ShowErrorRunnable implements Runnable {
    final CommandOutputListener outputListener;
    final String message;

    ShowErrorRunnable(CommandOutputListener outputListener, String message) {
        this.outputListener = outputListener;
        this.message = message;
    }

    @Override
    public void run() {
        Snackbar.make(outputListener.thread.layout, "Error: " + message, Snackbar.LENGTH_SHORT).show();
    }
}
