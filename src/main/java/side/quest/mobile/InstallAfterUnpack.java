/*
 * Once a pushed file is on the device, calls installApk with the fields held by its
 * ZipOrInstallStep.
 */
package side.quest.mobile;

class InstallAfterUnpack implements FinishListener {
    final ZipOrInstallStep step;

    InstallAfterUnpack(ZipOrInstallStep step) {
        this.step = step;
    }

    @Override
    public void onFinished() {
        step.service.installApk(step.task, step.status, step.index, step.label, step.entry);
    }
}
