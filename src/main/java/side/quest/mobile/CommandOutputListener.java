/*
 * Relays a shell command's output and errors to the UI thread, which shows them as Snackbars
 * through ShowOutputRunnable and ShowErrorRunnable.
 */
package side.quest.mobile;

class CommandOutputListener implements OutputListener {
    final CommandThread thread;

    CommandOutputListener(CommandThread thread) {
        this.thread = thread;
    }

    @Override
    public void onError(String error) {
        // With no activity to post to, the message is dropped.
        if (thread.activity == null) {
            return;
        }
        thread.activity.runOnUiThread(new ShowErrorRunnable(this, error));
    }

    @Override
    public void onOutput(String output) {
        if (thread.activity == null) {
            return;
        }
        thread.activity.runOnUiThread(new ShowOutputRunnable(this, output));
    }
}
