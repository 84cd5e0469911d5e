/*
 * Runs one shell command off the UI thread through the settings activity's ADB service. The
 * CommandOutputListener it passes reads this thread's activity and layout back for display.
 */
package side.quest.mobile;

import android.widget.RelativeLayout;

class CommandThread extends Thread {
    final SettingsActivity activity;
    final Object value;
    final RelativeLayout layout;

    CommandThread(RunCommandListener listener, SettingsActivity activity, Object value, RelativeLayout layout) {
        this.activity = activity;
        this.value = value;
        this.layout = layout;
    }

    @Override
    public void run() {
        if (activity == null)
            return;
        activity.adbService.execShellWithCallback(value.toString(), new CommandOutputListener(this));
    }
}
