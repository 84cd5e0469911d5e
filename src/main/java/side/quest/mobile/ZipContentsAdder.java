package side.quest.mobile;

import android.util.Log;

/**
 * Inserts the unpacked files right after the zip entry, in order, then continues with the first of
 * them.
 */
class ZipContentsAdder implements FinishListener {
    final ZipOrInstallStep step;

    ZipContentsAdder(ZipOrInstallStep step) {
        this.step = step;
    }

    @Override
    public void onFinished() {
        for (int i = 0; i < step.task.installedPaths.length; i++) {
            Log.d("Files", "FileName:" + step.task.installedPaths[i]);
            FileEntry new_entry = new FileEntry();
            new_entry.path = step.task.installedPaths[i];
            new_entry.type = step.service.resolveFileType(new_entry);
            new_entry.usePath = true;
            // For example, with a zip at index 0 holding two files, they take positions 1 and 2,
            // and the old entry at 1 moves to 3.
            step.task.files.add(step.index+1+i, new_entry);
        }
        // The task goes on with the first unpacked file or, for an archive with nothing to
        // install, the entry after it; it is done when the archive was the last one.
        step.service.advanceToNextFile(step.task, step.status, step.index);
    }
}
