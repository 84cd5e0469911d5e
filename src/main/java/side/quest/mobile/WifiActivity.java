/*
 * Screen for connecting the ADB service to a headset over Wi-Fi or USB. onCreate starts and binds
 * ADBService; once bound, the service connection fills the address field and status text,
 * registers a listener for address and connection updates, then asks the service to reconnect to a
 * saved device. Buttons run shell services and connections on background threads, with results
 * shown as Snackbars. Every button handler dereferences adbService, which is set only once binding
 * completes. onDestroy removes the listener and unbinds.
 */
package side.quest.mobile;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;

import java.io.IOException;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

public class WifiActivity extends AppCompatActivity {

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected.
     */
    public ADBService adbService;
    /**
     * Decides whether onDestroy calls unbindService.
     */
    boolean bound;
    EditText ipAddressEdit;
    private TextView statusText;

    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ADBService.LocalBinder binder = (ADBService.LocalBinder) service;
            adbService = binder.getService();
            bound = true;


            // Either address may be null while the service is still finding it; the status text
            // then shows "Checking...".
            String ipAddress = binder.getHostAddress();
            String myIpAddress = binder.getLocalAddress();

            ipAddressEdit.setText(ipAddress);

            statusText.setText("Phone IP: " + (myIpAddress == null ? "Checking..." : myIpAddress )+ "\n" + "Headset IP: " + (ipAddress == null ? "Checking..." : ipAddress));

            // Both callbacks post their view updates to the UI thread before touching views.
            adbService.setIpListener(new ResultListener() {
                @Override
                public void onResult(ConnectionState connected) {
                    showConnectionState(connected);
                }

                @Override
                public void onOutput(final String ipAddress, final String myIpAddress) {
                    WifiActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // Leaves the field alone while it has focus, so an address being typed
                            // isn't overwritten, and skips text that already matches.
                            if (!ipAddressEdit.isFocused() && !ipAddressEdit.getText().toString().equals(ipAddress)) {
                                ipAddressEdit.setText(ipAddress);
                            }
                            statusText.setText("Phone IP: " + (myIpAddress == null ? "Checking..." : myIpAddress )+ "\n" + "Headset IP: " + (ipAddress == null ? "Checking..." : ipAddress));
                        }
                    });
                }
            });

            // Called only after the listener is in place.
            adbService.connectSaved();

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Android calls this when the service's process is lost, not on unbind; clearing bound
            // stops onDestroy from unbinding.
            bound = false;
            adbService = null;
            Log.d("SETTINGS", "Service disconnected from settings");

        }
    };

    void showConnectionState(final ConnectionState connectionState) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Only CONNECTED shows a message; CONNECTING and NOT_CONNECTED stay silent.
                switch (connectionState) {
                    case CONNECTED:
                        Snackbar.make(ipAddressEdit, "Connected!", Snackbar.LENGTH_SHORT).show();
                        break;
                    default:
                        break;
                }
            }
        });
    }


    /**
     * setStatusBarColor takes effect only with FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set and
     * translucency cleared.
     */
    void styleStatusBar() {
        Window w = getWindow();
        w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        w.setStatusBarColor(Color.rgb(18, 21, 45));

    }


    /**
     * Reads the address text at call time; errors the service reports through the listener become
     * a Snackbar, while a thrown IOException goes to the caller.
     */
    void connectToAddress() throws IOException {

        adbService.connectTcp(ipAddressEdit.getText().toString(), new OutputListener() {
            @Override
            public void onOutput(String output) {
            }

            @Override
            public void onError(String message) {
                Snackbar.make(ipAddressEdit, message, Snackbar.LENGTH_SHORT).show();
            }
        });
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi);

        Intent intent = new Intent(this, ADBService.class);

        // Started as well as bound, so the service keeps running after this activity unbinds.
        this.startService(intent);

        this.bindService(new Intent(this, ADBService.class),
                serviceConnection, Context.BIND_AUTO_CREATE);


        // Throws if the theme supplies no action bar.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

        styleStatusBar();

        Button enableButton = findViewById(R.id.enable_button);
        Button connectButton = findViewById(R.id.connect_button);
        Button enableUsbButton = findViewById(R.id.enable_usb_button);
        ipAddressEdit = findViewById(R.id.connect_ip_address);

        TextView otgSupport = findViewById(R.id.otg_support);

        // Checks the USB host system feature once, at creation.
        otgSupport.setText(getPackageManager().hasSystemFeature("android.hardware.usb.host") ? "USB OTG Support: Detected" : "USB OTG Support: Not supported");

        statusText = findViewById(R.id.ip_status);

        enableUsbButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Runs the "usb:" shell service, then connects to attached USB devices, off the UI
                // thread because both talk to the device.
                new Thread() {
                    @Override
                    public void run() {
                        adbService.execShell("usb:");
                        adbService.connectUsbDevices();
                    }
                }.start();

            }
        });

        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Runs on the UI thread; a thrown IOException becomes a retry message.
                    connectToAddress();
                } catch (IOException e) {
                    e.printStackTrace();
                    Snackbar.make(ipAddressEdit, "Could not connect, please try again...", Snackbar.LENGTH_SHORT).show();
                }
            }
        });

        enableButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No connection is checked before the TCP case, so the shell command only goes
                // over a connected, non-TCP link.
                if (!adbService.isConnected()) {
                    Snackbar.make(ipAddressEdit, "Not Connected!", Snackbar.LENGTH_SHORT).show();
                } else if (adbService.getConnectionType() == ConnectionMode.TCP) {
                    Snackbar.make(ipAddressEdit, "Already connected to wifi!", Snackbar.LENGTH_SHORT).show();
                } else {
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                // switch the headset's adb to tcp mode, then connect after a short delay
                                adbService.execShell("tcpip:5555");
                                // Waits 2000 ms so the headset's adb can restart listening on port
                                // 5555 before the connect. The timer ends with its one task.
                                Timer timer = new Timer();
                                timer.schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        timer.cancel();
                                        try {
                                            // Runs on the timer's own thread, not the UI thread.
                                            connectToAddress();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                            Snackbar.make(ipAddressEdit, "Could not connect, please try again...", Snackbar.LENGTH_SHORT).show();
                                        }
                                    }
                                }, 2000);
                            } catch (IllegalStateException ignore) {
                                // Catches IllegalStateException raised by execShell or the timer
                                // setup.
                                Snackbar.make(ipAddressEdit, "Connection problem!", Snackbar.LENGTH_SHORT).show();
                            }
                        }
                    }.start();
                }

            }
        });

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The service outlives this screen, so it lets go of the screen's listener.
        if (adbService != null) {
            adbService.setIpListener(null);
        }
        if (bound) {
            // Unbinds only if binding succeeded and the service wasn't lost since.
            unbindService(serviceConnection);
        }

    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Treats the action-bar up arrow as back; every other item returns false, unhandled.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return false;
    }

}
