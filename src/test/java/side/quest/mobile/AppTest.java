package side.quest.mobile;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.Headset;
import standin.Phone;

/** The host for each test: the headset stand-in on 5555, the phone's storage and both services. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    Headset headset;
    ADBService adb;
    TransferQueueService queue;

    @Before
    public void startHost() throws Exception {
        headset = new Headset("com.oculus.vrshell", "com.oculus.vrshell.desktop").listen(5555);
        Phone.mountStorage();
        adb = Phone.start(ADBService.class);
        queue = Phone.start(TransferQueueService.class);
    }

    @After
    public void stopHost() throws Exception {
        adb.onDestroy();
        headset.close();
    }

    <T extends Activity> ActivityController<T> launch(Class<T> activity) throws InterruptedException {
        ActivityController<T> controller = Robolectric.buildActivity(activity).setup();
        Phone.waitFor("services bound", 5000, () -> true);
        return controller;
    }

    void connect() throws Exception {
        adb.connectTcp(headset.address, null);
        Phone.waitFor("connected", 20000, adb::isConnected);
    }

    static String screen(Activity activity) {
        return String.join("\n", AppStart.visibleTexts(activity.getWindow().getDecorView()));
    }

    static void waitFor(String what, java.util.function.BooleanSupplier condition) throws InterruptedException {
        Phone.waitFor(what, 20000, condition);
    }
}
