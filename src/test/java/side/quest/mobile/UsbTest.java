/*
 * Robolectric tests of the app's USB path. Each test attaches a Headset through UsbHost, then
 * drives MainActivity, SettingsActivity or WifiActivity until the shared adb object reports the
 * expected state and connection mode. The tests cover the first connection and its one-time
 * warning, the permission prompt answered by deny and then allow, launch by the USB attach intent,
 * loss of the link on detach, and the move from USB to TCP. The fields and helpers headset, adb,
 * launch, waitFor and screen come from AppTest.
 */
package side.quest.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.UsbHost;

public class UsbTest extends AppTest {
    @Test
    public void attachedHeadsetConnectsAndWarnsOnce() throws Exception {
        // The second argument is true here, and false in the tests that exercise the permission
        // prompt and the attach intent.
        UsbHost.attach(headset, true);
        MainActivity main = launch(MainActivity.class).get();
        waitFor("connected", () -> adb.getConnectionType() == ConnectionMode.USB && screen(main).contains("Connected!"));
        waitFor("warning", () -> main.findViewById(R.id.usbWarningScreen).getVisibility() == View.VISIBLE);
        main.findViewById(R.id.continueUSB).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.usbWarningScreen).getVisibility());
        // Pressing continue stores hideUsbWarning in MyPref, which is why the warning is still
        // hidden on the second MainActivity at the end of this test.
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("MyPref", 0).getBoolean("hideUsbWarning", false));

        SettingsActivity settings = launch(SettingsActivity.class).get();
        PreferenceFragmentCompat options = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings_container);
        ((EditTextPreference) options.findPreference("run_command")).callChangeListener("shell:getprop ro.product.model");
        waitFor("output over USB", () -> screen(settings).contains("Output: Headset stand-in"));

        // The current connection object is kept so the next wait can tell a fresh connection apart
        // from the old one still being up.
        Object first = adb.adbConnection;
        MainActivity next = launch(MainActivity.class).get();
        waitFor("connected again", () -> adb.isConnected() && adb.adbConnection != first);
        // The warning stays hidden on a new MainActivity because of the stored hideUsbWarning
        // flag.
        assertEquals(View.GONE, next.findViewById(R.id.usbWarningScreen).getVisibility());
    }

    @Test
    public void permissionIsAskedThenItsAnswerConnects() throws Exception {
        UsbDevice device = UsbHost.attach(headset, false);
        launch(MainActivity.class);
        // The app must ask permission for exactly this device before anything connects.
        waitFor("asked", () -> device.equals(UsbHost.asked()));
        // While the prompt is open, the attempt is held in CONNECTING, neither connected nor given
        // up.
        assertEquals(ConnectionState.CONNECTING, adb.state);
        // Deny ends the attempt and its dialog; the USB button asks again.
        UsbHost.deny();
        waitFor("denied", () -> adb.state == ConnectionState.NOT_CONNECTED && !ShadowDialog.getLatestDialog().isShowing());
        launch(WifiActivity.class).get().findViewById(R.id.enable_usb_button).performClick();
        // Pressing the USB button after a denial makes the service try again, so its state goes
        // back to CONNECTING.
        waitFor("asked again", () -> adb.state == ConnectionState.CONNECTING);
        UsbHost.allow();
        waitFor("connected", () -> adb.isConnected() && adb.getConnectionType() == ConnectionMode.USB);
        // Allowing also closes the dialog that the attempt showed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void attachIntentLaunchesMainActivityWhichConnectsToItsDevice() throws Exception {
        UsbDevice device = UsbHost.attach(headset, false);
        Intent attached = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device);
        // The manifest must route USB_DEVICE_ATTACHED to MainActivity; only the first matching
        // activity is checked.
        assertEquals(MainActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(attached, 0).get(0).activityInfo.name);
        Robolectric.buildActivity(MainActivity.class, attached).setup();
        // The device was attached with false, as in the permission test, yet this wait expects a
        // USB connection without any allow() call.
        waitFor("connected", () -> adb.isConnected() && adb.getConnectionType() == ConnectionMode.USB);
    }

    @Test
    public void detachDisconnects() throws Exception {
        UsbDevice device = UsbHost.attach(headset, true);
        MainActivity main = launch(MainActivity.class).get();
        waitFor("connected", adb::isConnected);
        UsbHost.detach(device);
        ImageView icon = main.findViewById(R.id.connected_icon);
        // Detaching turns the icon red through an SRC_ATOP filter. PorterDuffColorFilter compares
        // by color and mode, so a newly built filter can be tested for equality.
        waitFor("red icon", () -> new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP).equals(icon.getColorFilter()));
        // After the icon changes, the service must also have left any connected or connecting
        // state.
        assertEquals(ConnectionState.NOT_CONNECTED, adb.state);
    }

    @Test
    public void enableWifiOverUsbSwitchesToTcp() throws Exception {
        UsbHost.attach(headset, true);
        launch(MainActivity.class);
        waitFor("USB", () -> adb.isConnected() && adb.getConnectionType() == ConnectionMode.USB);
        WifiActivity wifi = launch(WifiActivity.class).get();
        ((EditText) wifi.findViewById(R.id.connect_ip_address)).setText(headset.address);
        // The enable button is pressed while the USB link is up and the headset's address is typed
        // in, so the app moves the link to TCP.
        wifi.findViewById(R.id.enable_button).performClick();
        waitFor("TCP", () -> adb.isConnected() && adb.getConnectionType() == ConnectionMode.TCP);
        // tcpip:5555 among the opened services shows that the switch went through adbd's restart
        // on TCP port 5555, which Headset answers with its restarting message.
        assertTrue(headset.opened.contains("tcpip:5555"));
    }
}
