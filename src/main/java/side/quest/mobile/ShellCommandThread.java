/*
 * Runs one shell command off the UI thread through the ADB service held by the hosting settings
 * activity, and passes in a handler that reports the result.
 */
package side.quest.mobile;

class ShellCommandThread extends Thread {
  final ToolsFragment toolsFragment;
  final String command;
  final FinishListener finishListener;
  final boolean showResult;

  ShellCommandThread(ToolsFragment toolsFragment, String command, FinishListener finishListener, boolean showResult) {
    this.toolsFragment = toolsFragment;
    this.command = command;
    this.finishListener = finishListener;
    this.showResult = showResult;
  }

  @Override
  public void run() {
    toolsFragment.adbService =
            ((SettingsActivity) toolsFragment.getActivity()).adbService;
    // If the service is not bound yet, the command is dropped silently and the finish listener
    // never fires.
    if (toolsFragment.adbService == null) {
      return;
    }
    toolsFragment.adbService.execShellWithCallback(command,
               new ShellResultHandler(this));
  }
}
