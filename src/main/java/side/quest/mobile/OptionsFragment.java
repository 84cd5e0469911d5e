/*
 * Builds the options screen from R.xml.options and wires up its preferences. The version entry
 * shows the version name and the long version code. install_sidequest and go_to_url both start
 * MainActivity with the actionGoToUrl action and a URL in EXTRA_TEXT. run_command hands the
 * entered text to RunCommandListener.
 */
package side.quest.mobile;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.content.pm.PackageInfoCompat;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

public class OptionsFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.options, rootKey);

        try {
            // Update version
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            String version = pInfo.versionName;
            // For example, version name "1.2" with code 42 gives "Version 1.2 Build 42".
            findPreference("version").setSummary("Version " + version + " Build " + PackageInfoCompat.getLongVersionCode(pInfo));
        } catch (PackageManager.NameNotFoundException e) {
            // The error is only logged, so the version summary is left as it was.
            e.printStackTrace();
        }

        // Install button
        findPreference("install_sidequest").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(getActivity().getBaseContext(), MainActivity.class);
                intent.putExtra(Intent.EXTRA_TEXT, "https://store.example/app/9473/app-inside-your-vr-headset");
                intent.setAction(MainActivity.actionGoToUrl);
                startActivity(intent);
                // Returning false marks the click as not handled by this listener.
                return false;
            }
        });

        // Go to URL
        final EditTextPreference goto_url = (EditTextPreference) findPreference("go_to_url");
        goto_url.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                SettingsActivity activity = (SettingsActivity)getActivity();
                // When the fragment has no activity, nothing is started.
                if (activity != null) {
                    Intent intent = new Intent(activity, MainActivity.class);
                    intent.setAction(MainActivity.actionGoToUrl);
                    intent.putExtra(Intent.EXTRA_TEXT, newValue.toString());
                    startActivity(intent);
                }
                // Returning false rejects the change, so the typed URL is not stored as the
                // preference value.
                return false;
            }
        });

        // Run shell command
        final EditTextPreference command = (EditTextPreference) findPreference("run_command");
        command.setOnPreferenceChangeListener(new RunCommandListener(this));
    }
}
