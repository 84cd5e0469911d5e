/*
 * Runs the text entered in run_command as a shell command. It first checks that the settings
 * activity's ADB service exists and is connected, and shows a Snackbar in settings_container if
 * not. Otherwise it starts a CommandThread.
 */
package side.quest.mobile;

import android.widget.RelativeLayout;

import androidx.preference.Preference;

import com.google.android.material.snackbar.Snackbar;

class RunCommandListener implements Preference.OnPreferenceChangeListener {
    final OptionsFragment fragment;

    RunCommandListener(OptionsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        SettingsActivity activity = (SettingsActivity) fragment.getActivity();
        if (activity == null) {
            return false;
        }
        final RelativeLayout layout = activity.findViewById(R.id.settings_container);

        // The service is null until its binding reports in.
        if (activity.adbService == null || !activity.adbService.isConnected()) {
            Snackbar.make(layout, "Not Connected!", Snackbar.LENGTH_SHORT).show();
            return false;
        }

        new CommandThread(this, activity, newValue, layout).start();
        // Every path returns false, so the entered command is never saved as the preference value.
        return false;
    }
}
