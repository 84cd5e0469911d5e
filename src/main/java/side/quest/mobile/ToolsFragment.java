/*
 * Preference screen of tools where each tap runs ADB shell commands on worker threads. The
 * clear-caches entry clears one package's data, and its finish listener then clears a second
 * package and shows that result. Every other non-category entry treats its summary as
 * comma-separated properties and sets each one; when the texture width property is among them, a
 * font scale change runs as well.
 */
package side.quest.mobile;

import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

public class ToolsFragment extends PreferenceFragmentCompat
    implements PreferenceManager.OnPreferenceTreeClickListener {
  /**
   * Filled in by each ShellCommandThread from the hosting activity before use.
   */
  ADBService adbService;

  void runShellCommand(final String command, final boolean showResult, final FinishListener finishListener) {
    new ShellCommandThread(this, command, finishListener, showResult).start();
  }

  @Override
  public boolean onPreferenceTreeClick(final Preference preference) {
    if (!(preference instanceof PreferenceCategory)) {
      FinishListener finishListener;
      String command;
      if (preference.getKey() != null && preference.getKey().equals("clear_caches")) {
        finishListener = new FinishListener() {
          /**
           * Called when the process has completed.
           */
          @Override
          public void onFinished() {
            runShellCommand("shell:pm clear com.oculus.vrshell.desktop", true, new FinishListener() {
              /**
               * Called when the process has completed.
               */
              @Override
              public void onFinished() {
              }
            });
          }
        };
        command = "shell:pm clear com.oculus.vrshell";
      } else {
        // A summary of "x 1,y 2" starts "shell:setprop x 1" and "shell:setprop y 2" on two
        // separate threads, so their order is not fixed.
        for (String prop : preference.getSummary().toString().split(",")) {
          runShellCommand("shell:setprop " + prop, true, new FinishListener() {
            /**
             * Called when the process has completed.
             */
            @Override
            public void onFinished() {

            }
          });
        }
        if (!preference.getSummary().toString().contains("debug.oculus.textureWidth")) {
          return false;
        }
        finishListener = new FinishListener() {
          /**
           * Called when the process has completed.
           */
          @Override
          public void onFinished() {

          }
        };
        // Sets the font scale to 0.85 and then back to 1.0 in one shell invocation; it runs on its
        // own thread alongside the setprop threads, not after them.
        command = "shell:settings put system font_scale 0.85 && settings put system font_scale 1.0";
      }
      runShellCommand(command, false, finishListener);
    }
    return false;
  }

  @Override
  public void onCreatePreferences(final Bundle savedInstanceState, final String rootKey) {
    setPreferencesFromResource(
        R.xml.tools,
        rootKey);
  }
}
