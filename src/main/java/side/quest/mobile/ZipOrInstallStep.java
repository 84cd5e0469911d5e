/*
 * Runs once a download has finished and carries one file's task, entry, index and label: archives
 * go to unzipFile, whose ZipContentsAdder adds their contents as new entries. Every other type is
 * pushed by installDownloadedFile and then installed through InstallAfterUnpack.
 */
package side.quest.mobile;

class ZipOrInstallStep implements FinishListener {
    final TransferQueueService service;
    final FileEntry entry;
    final InstallTask task;
    final StatusListener status;
    final int index;
    final String label;

    ZipOrInstallStep(TransferQueueService service, FileEntry entry, InstallTask task, StatusListener status, int index, String label) {
        this.service = service;
        this.entry = entry;
        this.task = task;
        this.status = status;
        this.index = index;
        this.label = label;
    }

    @Override
    public void onFinished() {
        if (entry.type == FileType.ZIP) {
            service.unzipFile(task, status, index, label, entry, new ZipContentsAdder(this));
        } else {
            service.installDownloadedFile(task, status, index, label, entry, new InstallAfterUnpack(this));
        }
    }
}
