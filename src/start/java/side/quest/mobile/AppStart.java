/*
 * Runs the app in Robolectric the way Android starts it from the launcher, then prints what the
 * main screen shows and saves a picture of it. First it writes a one-app catalogue and its APK to
 * a temp folder, serves them through Portal and points ServerUrls.apiUrl at that server. It also
 * starts a Headset on port 5555 and saves the headset's address in the "MyPref" preferences. Next
 * it mounts phone storage, starts both services and builds whichever activity the manifest names
 * as launcher. It then waits up to 20 seconds for ADBService to report a connection and idles the
 * main looper. visibleTexts walks the view tree depth first and is reused by AppTest.screen.
 */
package side.quest.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import standin.Headset;
import standin.Phone;
import standin.Portal;

/**
 * The app's start. Robolectric is the Android host here: this launches MainActivity as Android
 * launches the manifest's launcher, with the headset and portal stand-ins running, does the host's
 * part, prints what the main screen shows and draws it to target/main-screen.png. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        // One temp folder holds both the catalogue and the files it names, and Portal is given
        // that folder as the place to serve files from.
        File data = Files.createTempDirectory("portal").toFile();
        Files.write(new File(data, "demo.apk").toPath(), Headset.apk("com.example.demo"));
        File catalogue = new File(data, "catalogue.json");
        // The catalogue maps key DEMO to apps_id 1 with a single APK entry whose "file" is
        // demo.apk, the name written just above.
        Files.write(catalogue.toPath(), ("{\"DEMO\": {\"apps_id\": 1, \"name\": \"Demo app\","
                + " \"urls\": [{\"provider\": \"APK\", \"file\": \"demo.apk\"}]}}").getBytes());
        Portal portal = new Portal(catalogue, data, 0);
        // apiUrl is a static field, so it must be set before the activity is built for the app's
        // requests to reach this portal.
        ServerUrls.apiUrl = portal.url();
        // listen returns the Headset itself, so its address field can be saved into the preference
        // below.
        Headset headset = new Headset().listen(5555);
        // The headset's address, as a person saved it on the Wi-Fi screen before.
        RuntimeEnvironment.getApplication().getSharedPreferences("MyPref", 0).edit()
                .putString("ipAddress", headset.address).commit();

        // Storage and both services are set up before the activity is built, so they are already
        // running when it starts.
        Phone.mountStorage();
        ADBService adb = Phone.start(ADBService.class);
        Phone.start(TransferQueueService.class);
        // The launch intent comes from the package manager and the class is loaded by its name, so
        // this follows whatever the manifest declares rather than a fixed activity class.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setup() takes the activity through create, start, postCreate, resume and visible, so the
        // decor view is attached and laid out.
        Activity main = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup().get();
        // Polls adb::isConnected for up to 20000 ms.
        Phone.waitFor("the saved connection", 20000, adb::isConnected);
        // Two seconds of main-looper time lets posted and delayed UI work run before the screen is
        // read; MainScreenTest shows the splash is gone within one second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        System.out.println("Connection: " + adb.state + " over " + adb.getConnectionType());
        System.out.println("Screen: " + visibleTexts(main.getWindow().getDecorView()));
        View root = main.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size. NATIVE graphics mode, set on the class,
        // is what makes draw produce real pixels.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        // The path is relative to the working directory, and the target directory must already
        // exist or FileOutputStream throws FileNotFoundException.
        try (FileOutputStream png = new FileOutputStream("target/main-screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        // The servers are closed only after the picture is written.
        headset.close();
        portal.close();
    }

    /** The texts on screen: every shown TextView's text, in layout order. */
    static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        // A view that is not VISIBLE returns an empty list and its children are not visited, so a
        // GONE or INVISIBLE parent hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return texts;
        // TextViews with empty text add nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        // Children are visited in index order after the parent's own text, giving pre-order. For
        // example, a visible layout holding a GONE child with "A" and a visible TextView "B"
        // yields ["B"].
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(visibleTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
