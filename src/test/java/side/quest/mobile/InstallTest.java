package side.quest.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.Headset;
import standin.Portal;

public class InstallTest extends AppTest {
    File folder;
    Portal portal;
    MainActivity main;

    @Before
    public void startPortal() throws Exception {
        folder = Files.createTempDirectory("portal").toFile();
        write("demo.apk", Headset.apk("com.example.demo"));
        write("main.1.com.example.demo.obb", new byte[5000]);
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("pack.apk"));
            out.write(Headset.apk("com.example.pack"));
            out.putNextEntry(new ZipEntry("main.2.com.example.pack.obb"));
            out.write(new byte[300]);
        }
        write("pack.zip", zip.toByteArray());
        write("broken.apk", "not an apk".getBytes());
        write("env.apk", Headset.apk("com.oculus.environment.prod.demo"));
        write("catalogue.json", ("{"
                + "\"DEMO\": {\"apps_id\": 1, \"name\": \"Demo\", \"urls\": [{\"provider\": \"APK\", \"file\": \"demo.apk\"},"
                + " {\"provider\": \"OBB\", \"file\": \"main.1.com.example.demo.obb\"}]},"
                + "\"PACK\": {\"apps_id\": 2, \"name\": \"Pack\", \"urls\": [{\"provider\": \"Github Release\", \"file\": \"pack.zip\"}]},"
                + "\"GONE\": {\"apps_id\": 3, \"name\": \"Gone\", \"urls\": [{\"provider\": \"APK\", \"file\": \"gone.apk\"}]},"
                + "\"BROKEN\": {\"apps_id\": 4, \"name\": \"Broken\", \"urls\": [{\"provider\": \"APK\", \"file\": \"broken.apk\"}]},"
                + "\"ENV\": {\"apps_id\": 5, \"name\": \"Env\", \"urls\": [{\"provider\": \"APK\", \"file\": \"env.apk\"}]}}").getBytes());
        portal = new Portal(new File(folder, "catalogue.json"), folder, 0);
        ServerUrls.apiUrl = portal.url();
        main = launch(MainActivity.class).get();
    }

    @After
    public void stopPortal() {
        portal.close();
    }

    void write(String name, byte[] content) throws Exception {
        Files.write(new File(folder, name).toPath(), content);
    }

    /** Clicks the key's install link in the portal page and waits for the queue to finish it. */
    InstallTask install(String key) throws Exception {
        WebView web = main.findViewById(R.id.webview);
        int before = queue.allTasks.size();
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, MainActivity.sidequestUrlPrefix + key));
        InstallTask task = queue.allTasks.get(before);
        waitFor(key + " done", () -> (task.state == TaskState.SUCCESS || task.state == TaskState.FAIL) && !task.cancelled);
        return task;
    }

    @Test
    public void installLinkDownloadsPushesAndInstalls() throws Exception {
        connect();
        InstallTask demo = install("DEMO");
        assertTrue(screen(main).contains("Added Demo to the install list!"));
        assertEquals(TaskState.SUCCESS, demo.state);
        assertTrue(headset.packages.contains("com.example.demo"));
        assertEquals(5000, headset.files.get("/sdcard/Android/obb/com.example.demo/main.1.com.example.demo.obb").length);

        InstallTask pack = install("PACK");
        assertEquals(TaskState.SUCCESS, pack.state);
        assertEquals(3, pack.files.size());
        assertTrue(headset.packages.contains("com.example.pack"));
        assertEquals(300, headset.files.get("/sdcard/Android/obb/com.example.pack/main.2.com.example.pack.obb").length);
    }

    @Test
    public void installErrorsShowOnTheTask() throws Exception {
        InstallTask offline = install("DEMO");
        assertEquals("Not connected.", offline.message);
        connect();
        WebView web = main.findViewById(R.id.webview);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, MainActivity.sidequestUrlPrefix + "NOSUCHKEY");
        waitFor("no app", () -> screen(main).contains("No app to install..."));

        InstallTask gone = install("GONE");
        assertEquals(TaskState.FAIL, gone.state);
        assertTrue(gone.message, gone.message.startsWith("Server returned HTTP 404"));
        InstallTask broken = install("BROKEN");
        assertEquals(TaskState.FAIL, broken.state);
        assertTrue(broken.message, broken.message.startsWith("Failure [INSTALL_PARSE_FAILED_NOT_APK"));

        headset.foreignSigned.add("com.oculus.environment.prod.demo");
        InstallTask env = install("ENV");
        assertEquals(TaskState.SUCCESS, env.state);
        assertTrue(headset.opened.contains("shell:pm uninstall com.oculus.environment.prod.demo"));
        assertFalse(headset.foreignSigned.contains("com.oculus.environment.prod.demo"));
        assertTrue(headset.packages.contains("com.oculus.environment.prod.demo"));
    }
}
