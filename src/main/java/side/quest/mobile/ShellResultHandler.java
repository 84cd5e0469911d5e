/*
 * Receives the outcome of one shell command and shows it on the fragment's activity through
 * UI-thread tasks: errors appear as a toast, and output appears as a snackbar when the command
 * asked for it.
 */
package side.quest.mobile;

import android.app.Activity;

class ShellResultHandler implements OutputListener {
  final ShellCommandThread shellCommandThread;

  ShellResultHandler(ShellCommandThread shellCommandThread) {
    this.shellCommandThread = shellCommandThread;
  }

  @Override
  public void onError(final String error) {
    final Activity activity =
            shellCommandThread.toolsFragment.getActivity();
    if (activity == null) {
      return;
    }
    activity.runOnUiThread(new ShowToastTask(this, error));
  }

  @Override
  public void onOutput(final String output) {
    final String responseOutput;
    // A null output counts as success; the snackbar task maps the literal "Success" to its success
    // text.
    if (output == null) {
      responseOutput = "Success";
    } else {
      responseOutput = output;
    }
    // The listener runs before the activity check, so chained commands still start even when the
    // result cannot be shown.
    shellCommandThread.finishListener.onFinished();
    if (shellCommandThread.showResult) {
      final Activity activity =
              shellCommandThread.toolsFragment.getActivity();
      if (activity == null) {
        return;
      }
      activity.runOnUiThread(new ShowSnackbarTask(this, responseOutput.trim()));
    }
  }
}
