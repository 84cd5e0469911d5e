/*
 * Base class for the app's Robolectric tests, giving each test a fresh host. Before each test it
 * swaps AsyncTask's executor, starts a Headset with two package names on port 5555, mounts storage
 * and starts ADBService and TransferQueueService. After each test it destroys the ADB service and
 * closes the headset, and the portal if one was started. startPortalAndMain fills a temp folder
 * with files and a catalogue, one entry for each install outcome the subclasses check, then starts
 * Portal, points ServerUrls at it and launches MainActivity. The other helpers click install
 * links, wait for queue tasks to reach an end state, connect ADB and read screen text, each
 * waiting at most 20 seconds.
 */
package side.quest.mobile;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.Headset;
import standin.Phone;
import standin.Portal;

/** The host for each test: the headset stand-in on 5555, the phone's storage and both services. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * JUnit makes a new instance for each test method, so these fields are set again by startHost
     * every time.
     */
    Headset headset;
    ADBService adb;
    TransferQueueService queue;

    @Before
    public void startHost() throws Exception {
        // Each test is a new app process. AsyncTask's serial executor is static, and the queue's
        // worker waits for new tasks on whichever thread ended the last one, maybe an AsyncTask's.
        ShadowPausedAsyncTask.overrideExecutor(Executors.newSingleThreadExecutor());
        // The two package names given here are what SettingsTest later expects "pm clear" to
        // target, in this order.
        headset = new Headset("com.oculus.vrshell", "com.oculus.vrshell.desktop").listen(5555);
        Phone.mountStorage();
        adb = Phone.start(ADBService.class);
        queue = Phone.start(TransferQueueService.class);
    }

    @After
    public void stopHost() throws Exception {
        // The ADB service is destroyed before the headset stops listening.
        adb.onDestroy();
        headset.close();
        // portal stays null in tests that never call startPortalAndMain, such as MainScreenTest
        // and SettingsTest.
        if (portal != null) portal.close();
    }

    File folder;
    Portal portal;
    MainActivity main;

    /** The portal stand-in with its catalogue, pointed at by ServerUrls, and the main screen. */
    void startPortalAndMain() throws Exception {
        // Each call gets a new temp folder, so files from one test never reach another.
        folder = Files.createTempDirectory("portal").toFile();
        write("demo.apk", Headset.apk("com.example.demo"));
        // 5000 zero bytes; InstallTest checks that exactly this length arrives under the headset's
        // obb folder for com.example.demo.
        write("main.1.com.example.demo.obb", new byte[5000]);
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // The archive holds an APK and an OBB under data/. InstallTest expects the PACK task to
        // list three files and 300 bytes to reach the headset.
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("pack.apk"));
            out.write(Headset.apk("com.example.pack"));
            out.putNextEntry(new ZipEntry("data/main.2.com.example.pack.obb"));
            out.write(new byte[300]);
        }
        write("pack.zip", zip.toByteArray());
        // Text bytes under an .apk name; the install of BROKEN is expected to fail with
        // INSTALL_PARSE_FAILED_NOT_APK.
        write("broken.apk", "not an apk".getBytes());
        write("docs.apk", Headset.apk("com.example.docs"));
        zip = new ByteArrayOutputStream();
        // An archive whose only entry is an empty README, so DOCS's first file gives nothing to
        // install and its second, an APK, must still install.
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("README.txt"));
        }
        write("docs.zip", zip.toByteArray());
        // InstallTest marks this package as signed by someone else, so its install has to
        // uninstall the old package first.
        write("env.apk", Headset.apk("com.oculus.environment.prod.demo"));
        // Nine more apps of one file each fill the queue past the badge's count.
        StringBuilder apps = new StringBuilder();
        // Adds keys APP1 to APP9 with apps_id 11 to 19, all reusing demo.apk. Together with SLOW
        // this gives ten queued tasks, more than the badge counts.
        for (int i = 1; i <= 9; i++) {
            apps.append(", \"APP" + i + "\": {\"apps_id\": " + (10 + i) + ", \"name\": \"App\", \"urls\": [{\"provider\": \"APK\", \"file\": \"demo.apk\"}]}");
        }
        // GONE names gone.apk, which is never written, so its download gets HTTP 404. STORE's only
        // file has provider "Store", which yields no files to install. SLOW names slow.apk, which
        // only DownloadsTest creates, as a pipe. The apps string starts with a comma, so it joins
        // onto the last entry here.
        write("catalogue.json", ("{"
                + "\"DEMO\": {\"apps_id\": 1, \"name\": \"Demo\", \"urls\": [{\"provider\": \"APK\", \"file\": \"demo.apk\"},"
                + " {\"provider\": \"OBB\", \"file\": \"main.1.com.example.demo.obb\"}]},"
                + "\"PACK\": {\"apps_id\": 2, \"name\": \"Pack\", \"urls\": [{\"provider\": \"Github Release\", \"file\": \"pack.zip\"}]},"
                + "\"GONE\": {\"apps_id\": 3, \"name\": \"Gone\", \"urls\": [{\"provider\": \"APK\", \"file\": \"gone.apk\"}]},"
                + "\"BROKEN\": {\"apps_id\": 4, \"name\": \"Broken\", \"urls\": [{\"provider\": \"APK\", \"file\": \"broken.apk\"}]},"
                + "\"ENV\": {\"apps_id\": 5, \"name\": \"Env\", \"urls\": [{\"provider\": \"APK\", \"file\": \"env.apk\"}]},"
                + "\"APP\": {\"apps_id\": 6, \"name\": \"App\", \"urls\": [{\"provider\": \"APK\", \"file\": \"demo.apk\"}]},"
                + "\"DOCS\": {\"apps_id\": 8, \"name\": \"Docs\", \"urls\": [{\"provider\": \"Github Release\", \"file\": \"docs.zip\"}, {\"provider\": \"APK\", \"file\": \"docs.apk\"}]},"
                + "\"STORE\": {\"apps_id\": 9, \"name\": \"Store\", \"urls\": [{\"provider\": \"Store\", \"file\": \"demo.apk\"}]},"
                + "\"SLOW\": {\"apps_id\": 7, \"name\": \"Slow\", \"urls\": [{\"provider\": \"APK\", \"file\": \"slow.apk\"}]}" + apps + "}").getBytes());
        portal = new Portal(new File(folder, "catalogue.json"), folder, 0);
        ServerUrls.apiUrl = portal.url();
        // MainActivity is launched last, once apiUrl points at the new portal.
        main = launch(MainActivity.class).get();
    }

    void write(String name, byte[] content) throws Exception {
        Files.write(new File(folder, name).toPath(), content);
    }

    /** Clicks the key's install link in the portal page, as a person does, and returns its task. */
    InstallTask startInstall(String key) {
        WebView web = main.findViewById(R.id.webview);
        int before = queue.allTasks.size();
        // The link is the app's URL prefix plus the key. The client must return true, meaning the
        // app handled the link itself and did not load the page.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, MainActivity.sidequestUrlPrefix + key));
        // Relies on the click appending its task to allTasks before it returns. If no task is
        // added, get(before) throws IndexOutOfBoundsException.
        return queue.allTasks.get(before);
    }

    /** Installs from the key's link and waits for the queue to finish the task. */
    InstallTask install(String key) throws Exception {
        return finish(startInstall(key), key);
    }

    /** Waits for the queue to finish the task. */
    static InstallTask finish(InstallTask task, String what) throws InterruptedException {
        // SUCCESS or FAIL alone is not enough; the task's active flag must also be false before it
        // counts as finished.
        waitFor(what + " done", () -> (task.state == TaskState.SUCCESS || task.state == TaskState.FAIL) && !task.active);
        return task;
    }

    <T extends Activity> ActivityController<T> launch(Class<T> activity) throws InterruptedException {
        // setup() runs the full start-up lifecycle.
        ActivityController<T> controller = Robolectric.buildActivity(activity).setup();
        // The condition is true from the start, so the call returns after Phone.waitFor's first
        // check. The label ties that pause to the activity binding the services.
        Phone.waitFor("services bound", 5000, () -> true);
        return controller;
    }

    void connect() throws Exception {
        // Connects to the headset's address with null as the second argument, then waits up to 20
        // seconds for isConnected.
        adb.connectTcp(headset.address, null);
        waitFor("connected", adb::isConnected);
    }

    static String screen(Activity activity) {
        // Texts are joined with newlines in layout order, so a contains check can match text from
        // one view or across neighbouring ones.
        return String.join("\n", AppStart.visibleTexts(activity.getWindow().getDecorView()));
    }

    static void waitFor(String what, java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Every wait in the subclasses shares this 20000 ms limit.
        Phone.waitFor(what, 20000, condition);
    }
}
