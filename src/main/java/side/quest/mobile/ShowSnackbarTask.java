/*
 * Shows a short snackbar anchored to the settings container of the fragment's activity; it is
 * posted to the UI thread.
 */
package side.quest.mobile;

import com.google.android.material.snackbar.Snackbar;

class ShowSnackbarTask implements Runnable {
  final ShellResultHandler shellResultHandler;
  final String message;

  ShowSnackbarTask(ShellResultHandler shellResultHandler, String message) {
    this.shellResultHandler = shellResultHandler;
    this.message = message;
  }

  @Override
  public void run() {
    // Only text equal to "Success" gives the success message; any other text, including real
    // command output, follows the failure prefix.
    Snackbar.make(
                    shellResultHandler.shellCommandThread.toolsFragment.getActivity().findViewById(R.id.settings_container),
                    message.equals("Success") ? "Completed successfully!" : "Something went wrong, please try again... " + message,
                    Snackbar.LENGTH_SHORT)
            .show();
  }
}
