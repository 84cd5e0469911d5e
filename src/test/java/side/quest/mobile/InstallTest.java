/*
 * Tests the install flow from portal links and web downloads to the Headset, with the portal and
 * main screen started before each test. The first test follows successful installs of an APK with
 * an OBB, a zip of an APK and an OBB, and an archive with nothing to install followed by an APK.
 * The second covers each error path in one sequence: not connected, unknown key, duplicate, no
 * files, a 404, a bad APK, no free space, a foreign-signed package and an unreachable portal. The
 * third checks the install menu shown for web downloads, by host.
 */
package side.quest.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.webkit.DownloadListener;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowStatFs;

import standin.Headset;
import standin.Phone;

public class InstallTest extends AppTest {
    @Before
    public void startPortal() throws Exception {
        startPortalAndMain();
    }

    @Test
    public void installLinkDownloadsPushesAndInstalls() throws Exception {
        // Connecting first lets the task download, push and install in one run.
        connect();
        InstallTask demo = install("DEMO");
        // The notice appears on the main screen as the link is clicked.
        assertTrue(screen(main).contains("Added Demo to the install list!"));
        assertEquals(TaskState.SUCCESS, demo.state);
        assertTrue(headset.packages.contains("com.example.demo"));
        // The OBB is pushed to /sdcard/Android/obb/ under a folder named for its package, with its
        // 5000 bytes intact.
        assertEquals(5000, headset.files.get("/sdcard/Android/obb/com.example.demo/main.1.com.example.demo.obb").length);

        InstallTask pack = install("PACK");
        assertEquals(TaskState.SUCCESS, pack.state);
        // PACK's catalogue entry names one zip, yet the task ends with three files.
        assertEquals(3, pack.files.size());
        assertTrue(headset.packages.contains("com.example.pack"));
        assertEquals(300, headset.files.get("/sdcard/Android/obb/com.example.pack/main.2.com.example.pack.obb").length);

        // An archive with nothing to install, then an APK: the APK still installs.
        assertEquals(TaskState.SUCCESS, install("DOCS").state);
        // DOCS's empty archive does not stop the APK listed after it.
        assertTrue(headset.packages.contains("com.example.docs"));
    }

    @Test
    public void installErrorsShowOnTheTask() throws Exception {
        // Two links in a row while not connected: both fail, so each row offers Retry.
        InstallTask app = startInstall("APP");
        InstallTask demo = install("DEMO");
        // app was only started, but it was queued before demo, so it has also ended by the time
        // demo has.
        for (InstallTask offline : new InstallTask[] {app, demo}) {
            assertEquals(TaskState.FAIL, offline.state);
            assertEquals("Not connected.", offline.message);
        }
        connect();
        // An unknown key, a key already in the queue and a key with only a "Store" file each show
        // a notice and add no task.
        startInstall("NOSUCHKEY");
        waitFor("no app", () -> screen(main).contains("No app to install..."));
        startInstall("DEMO");
        waitFor("same app", () -> screen(main).contains("App already in the install list..."));
        startInstall("STORE");
        waitFor("no files", () -> screen(main).contains("No files to install..."));
        // Still only the two offline tasks.
        assertEquals(2, queue.allTasks.size());

        // A link whose file is missing, then at once another: the second still installs.
        InstallTask gone = startInstall("GONE");
        InstallTask pack = install("PACK");
        assertEquals(TaskState.FAIL, gone.state);
        // The failure message keeps the HTTP status text, so it is shown as the assertion's
        // message.
        assertTrue(gone.message, gone.message.startsWith("Server returned HTTP 404"));
        assertEquals(TaskState.SUCCESS, pack.state);
        InstallTask broken = install("BROKEN");
        assertEquals(TaskState.FAIL, broken.state);
        assertTrue(broken.message, broken.message.startsWith("Failure [INSTALL_PARSE_FAILED_NOT_APK"));
        // The portal mends the file, but the phone is short of space for it, so the download stops
        // after the headers. A retry with space, as the row's Retry does, gets the new file.
        write("broken.apk", Headset.apk("com.example.broken"));
        // Registers the external storage as 1 << 20 blocks with zero free and zero available.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 0, 0);
        // Enqueuing the same task again is what the row's Retry does.
        queue.enqueueTask(broken);
        assertEquals("Cancelled.", finish(broken, "retry without space").message);
        // Mounting storage again before the second retry gives the download room to finish.
        Phone.mountStorage();
        queue.enqueueTask(broken);
        assertEquals(broken.message, TaskState.SUCCESS, finish(broken, "retry").state);
        assertTrue(headset.packages.contains("com.example.broken"));

        // The headset refuses this package until it is uninstalled; the app is expected to send
        // "pm uninstall" and then install it.
        headset.foreignSigned.add("com.oculus.environment.prod.demo");
        InstallTask env = install("ENV");
        assertEquals(TaskState.SUCCESS, env.state);
        assertTrue(headset.opened.contains("shell:pm uninstall com.oculus.environment.prod.demo"));
        assertFalse(headset.foreignSigned.contains("com.oculus.environment.prod.demo"));
        assertTrue(headset.packages.contains("com.oculus.environment.prod.demo"));

        // With the portal out of reach, the link's row goes and the error shows.
        portal.close();
        InstallTask unanswered = startInstall("APP1");
        waitFor("no portal", () -> screen(main).contains("Could not reach the server, please try again..."));
        assertFalse(queue.allTasks.contains(unanswered));
    }

    @Test
    public void webDownloadOnAnAllowedHostOffersToInstall() throws Exception {
        DownloadListener downloads = shadowOf((WebView) main.findViewById(R.id.webview)).getDownloadListener();
        // A download from a host outside the allowed set does not open the install menu.
        downloads.onDownloadStart("https://example.org/files/game.apk", "", null, "application/octet-stream", 10);
        assertFalse(main.installMenu.isShowing());
        downloads.onDownloadStart("https://cdn.ssl.hwcdn.net/files/game.apk", "", null, "application/octet-stream", 10);
        assertTrue(main.installMenu.isShowing());
        // Cancel closes the menu and queues nothing.
        main.installMenu.getContentView().findViewById(R.id.cancel_button).performClick();
        assertFalse(main.installMenu.isShowing());
        assertTrue(queue.allTasks.isEmpty());

        String obb = "https://github-releases.githubusercontent.com/1/main.3.com.example.web.obb";
        downloads.onDownloadStart(obb, "", null, "application/octet-stream", 10);
        // Install on an OBB link queues a task whose url is only the file name and whose single
        // file keeps the full URL with type OBB.
        main.installMenu.getContentView().findViewById(R.id.install_button).performClick();
        assertFalse(main.installMenu.isShowing());
        InstallTask task = queue.allTasks.get(0);
        assertEquals("main.3.com.example.web.obb", task.url);
        assertEquals(FileType.OBB, task.files.get(0).type);
        assertEquals(obb, task.files.get(0).path);
    }
}
