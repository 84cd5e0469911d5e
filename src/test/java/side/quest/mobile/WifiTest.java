/*
 * Robolectric tests of connecting by a typed IP address. A successful connect updates the main
 * screen's icon, the status text and the saved address, and it survives a service restart without
 * a second key approval. A closed headset port gives the allow-inside-the-headset error, and the
 * enable-Wi-Fi button answers differently before and after connect().
 */
package side.quest.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import standin.Phone;

public class WifiTest extends AppTest {
    @Test
    public void typedAddressConnectsIsSavedAndReconnectsWithTheSameKey() throws Exception {
        MainActivity main = launch(MainActivity.class).get();
        WifiActivity wifi = launch(WifiActivity.class).get();
        ((EditText) wifi.findViewById(R.id.connect_ip_address)).setText(headset.address);
        wifi.findViewById(R.id.connect_button).performClick();
        waitFor("connected", () -> adb.state == ConnectionState.CONNECTED && screen(wifi).contains("Connected!"));
        ImageView icon = main.findViewById(R.id.connected_icon);
        // On connection, the main screen's icon carries an SRC_ATOP filter of #61B948, compared by
        // color and mode.
        assertEquals(new PorterDuffColorFilter(Color.parseColor("#61B948"), PorterDuff.Mode.SRC_ATOP), icon.getColorFilter());
        TextView status = wifi.findViewById(R.id.ip_status);
        // The status reads "Phone IP: …" first and ends with "Headset IP: " plus the headset's
        // address, so it is checked from both ends.
        waitFor("addresses", () -> status.getText().toString().endsWith("Headset IP: " + headset.address));
        assertTrue(status.getText().toString().startsWith("Phone IP: "));
        // The typed address is saved under ipAddress in MyPref; the restarted service below relies
        // on it to find the headset again.
        assertEquals(headset.address, RuntimeEnvironment.getApplication().getSharedPreferences("MyPref", 0).getString("ipAddress", ""));

        adb.onDestroy();
        // A new service started as MainActivity starts it must reconnect on its own from the saved
        // address.
        ADBService next = Phone.start(ADBService.class);
        waitFor("reconnected", next::isConnected);
        // Headset adds one key per Allow, so a size of 1 means the second connection reused the
        // first key without another approval.
        assertEquals(1, headset.allowedKeys.size());
        // Two opens of shell:exec date show that both connections ran that command.
        assertEquals(2, headset.opened.stream().filter("shell:exec date"::equals).count());
        next.onDestroy();
    }

    @Test
    public void addressWithNothingListeningCannotConnect() throws Exception {
        WifiActivity wifi = launch(WifiActivity.class).get();
        // Closing the headset's server socket leaves its address with nothing listening, so the
        // connect attempt must fail.
        headset.close();
        ((EditText) wifi.findViewById(R.id.connect_ip_address)).setText(headset.address);
        wifi.findViewById(R.id.connect_button).performClick();
        waitFor("error", () -> screen(wifi).contains("Could not connect, you may need to allow inside the headset."));
        assertEquals(ConnectionState.NOT_CONNECTED, adb.state);
    }

    @Test
    public void enableWifiAnswersByConnection() throws Exception {
        WifiActivity wifi = launch(WifiActivity.class).get();
        // Before any connection, the enable button only reports that nothing is connected.
        wifi.findViewById(R.id.enable_button).performClick();
        waitFor("not connected", () -> screen(wifi).contains("Not Connected!"));
        connect();
        // After connect(), the same button reports the existing Wi-Fi link instead of switching
        // it.
        wifi.findViewById(R.id.enable_button).performClick();
        waitFor("already", () -> screen(wifi).contains("Already connected to wifi!"));
    }
}
