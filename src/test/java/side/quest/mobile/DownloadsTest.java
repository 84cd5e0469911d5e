/*
 * Tests the downloads screen against the queue, after AppTest has started the portal and main
 * screen. Each row is a preference in the fragment under R.id.settings_container, keyed by the
 * task's name. One test covers the empty list and its back button. Another follows a failed task
 * through Retry and the clear buttons, and checks that a later task gets no row. The third holds a
 * download open on a named pipe to cancel it twice and check the transfer badge.
 */
package side.quest.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;

public class DownloadsTest extends AppTest {
    @Before
    public void startPortal() throws Exception {
        startPortalAndMain();
    }

    DownloadsFragment fragment(DownloadsActivity downloads) {
        return (DownloadsFragment) downloads.getSupportFragmentManager().findFragmentById(R.id.settings_container);
    }

    InstallTaskPreference row(DownloadsActivity downloads, InstallTask task) {
        // Returns null once the task's row has been removed, which the clear and cancel checks
        // rely on.
        return fragment(downloads).findPreference(task.name);
    }

    @Test
    public void emptyListShowsBack() throws Exception {
        // No link has been clicked yet, so the queue is empty.
        DownloadsActivity downloads = launch(DownloadsActivity.class).get();
        assertTrue(screen(downloads).contains("Nothing is downloading."));
        fragment(downloads).noTaskPreference.backButton.performClick();
        assertTrue(downloads.isFinishing());
    }

    @Test
    public void rowsFollowTheQueueRetryAndClear() throws Exception {
        // Installed before connect, so it fails with "Not connected." and its row offers Retry.
        InstallTask failed = install("APP");
        connect();
        // Connected now, but gone.apk is missing, so this task ends failed with a 404 and stays
        // failed.
        InstallTask gone = install("GONE");
        DownloadsActivity downloads = launch(DownloadsActivity.class).get();
        // A row's views are null until the list binds it, so the wait checks titleView as well as
        // the preference.
        waitFor("rows", () -> row(downloads, failed) != null && row(downloads, failed).titleView != null);
        InstallTaskPreference row = row(downloads, failed);
        assertEquals("App", row.titleView.getText().toString());
        assertEquals("Not connected.", row.summaryView.getText().toString());
        assertEquals("Retry", row.cancelRetryButton.getText().toString());

        // Retry puts the same task back on the queue; this time the headset is connected, so it
        // ends at Success with the bar at 100.
        row.cancelRetryButton.performClick();
        waitFor("retried", () -> row.summaryView.getText().toString().equals("Success") && row.progressBar.getProgress() == 100);
        assertEquals(View.GONE, row.cancelRetryButton.getVisibility());
        // After success the cancel/retry button is hidden and the skip button becomes Clear.
        assertEquals("Clear", row.skipButton.getText().toString());
        // A task listed after the screen opened has no row, and its messages leave the others alone.
        InstallTask late = install("BROKEN");
        // Running the main looper delivers the late task's updates before the old row is checked
        // again.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Success", row.summaryView.getText().toString());

        // Clear done removes the retried, now successful task's row but leaves gone, which failed,
        // in the queue.
        downloads.findViewById(R.id.clear_done).performClick();
        assertEquals(null, row(downloads, failed));
        assertTrue(queue.allTasks.contains(gone));
        downloads.findViewById(R.id.clear_failed).performClick();
        // After clear failed, only late, the task listed after the screen opened, is left in the
        // queue, and the screen finishes.
        assertEquals(List.of(late), queue.allTasks);
        assertTrue(downloads.isFinishing());
    }

    @Test
    public void cancelTwiceRemovesTheRunningTaskAndTheBadgeCounts() throws Exception {
        // The slow file is a pipe: its download runs until the test writes the pipe's content.
        File slow = new File(folder, "slow.apk");
        // Needs a host with the mkfifo command; a non-zero exit fails the test at once.
        assertEquals(0, new ProcessBuilder("mkfifo", slow.getPath()).start().waitFor());
        CountDownLatch served = new CountDownLatch(1), release = new CountDownLatch(1);
        Thread writer = new Thread(() -> {
            // Opening a FIFO for writing blocks until a reader opens it, so served reaches zero
            // only once the portal has opened slow.apk.
            try (FileOutputStream pipe = new FileOutputStream(slow)) {
                served.countDown();
                // Nothing is written until release, so the download stays stalled.
                release.await();
                pipe.write(standin.Headset.apk("com.example.slow"));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // As a daemon thread, the writer does not keep the JVM alive if the test fails before
        // releasing it.
        writer.setDaemon(true);
        writer.start();
        connect();
        // startInstall rather than install, because SLOW cannot finish until the pipe is released.
        InstallTask stalled = startInstall("SLOW");
        waitFor("download started", () -> served.getCount() == 0);
        // Nine tasks queue behind the stalled one, ten in all, and the badge shows "9+" instead of
        // a number.
        for (int i = 1; i <= 9; i++) startInstall("APP" + i);
        TextView badge = main.findViewById(R.id.transfers_number);
        waitFor("badge", () -> badge.getText().toString().equals("9+") && badge.getVisibility() == View.VISIBLE);

        DownloadsActivity downloads = launch(DownloadsActivity.class).get();
        waitFor("rows", () -> row(downloads, stalled) != null && row(downloads, stalled).cancelRetryButton != null);
        InstallTaskPreference row = row(downloads, stalled);
        assertEquals("Cancel", row.cancelRetryButton.getText().toString());
        // The first click only moves the running task to CANCELLING and changes its summary.
        row.cancelRetryButton.performClick();
        assertEquals(TaskState.CANCELLING, stalled.state);
        assertEquals("Cancelling...", row.summaryView.getText().toString());
        // The second click removes the row and the task from the queue outright.
        row.cancelRetryButton.performClick();
        assertEquals(null, row(downloads, stalled));
        assertTrue(!queue.allTasks.contains(stalled));

        // With the pipe released, the remaining APP tasks all install demo.apk. The badge is
        // expected to turn INVISIBLE once the queue holds only successes.
        release.countDown();
        waitFor("queue done", () -> badge.getVisibility() == View.INVISIBLE && queue.allTasks.stream().allMatch(t -> t.state == TaskState.SUCCESS));
        assertTrue(headset.packages.contains("com.example.demo"));
    }
}
