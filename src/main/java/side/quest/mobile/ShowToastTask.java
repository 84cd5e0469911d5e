/*
 * Shows a shell error as a short toast in the fragment's activity; it is meant to run on the UI
 * thread through runOnUiThread.
 */
package side.quest.mobile;

import android.widget.Toast;

class ShowToastTask implements Runnable {
  final ShellResultHandler shellResultHandler;
  final String message;

  ShowToastTask(ShellResultHandler shellResultHandler, String message) {
    this.shellResultHandler = shellResultHandler;
    this.message = message;
  }

  @Override
  public void run() {
    Toast.makeText(shellResultHandler.shellCommandThread.toolsFragment.getActivity(), message, Toast.LENGTH_SHORT)
            .show();
  }
}
