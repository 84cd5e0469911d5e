package side.quest.mobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Headset;
import standin.Phone;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    Headset headset;

    @Before
    public void setUp() throws Exception {
        headset = new Headset().listen(5555);
    }

    @After
    public void tearDown() throws Exception {
        headset.close();
    }

    @Test
    public void launches() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("MyPref", 0).edit().putString("ipAddress", "127.0.0.1").commit();
        ADBService adb = Phone.start(ADBService.class);
        Phone.start(TransferQueueService.class);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Phone.waitFor("connected", 20000, () -> adb.isConnected());
        Phone.waitFor("ui", 2000, () -> !adb.isConnected() || true);
        assertEquals("Version 1.0 Build 1", ((TextView) a.findViewById(R.id.versioncode)).getText().toString());
        System.out.println("OPENED " + headset.opened);
    }
}
