/*
 * Hosts the options screen in an activity that starts and binds two background services, the ADB
 * service and the transfer queue service. Each connection callback stores its service, and
 * whichever of the two connects second hands the ADB service to the transfer queue, so the link is
 * made in either arrival order. Fragments reach the ADB service through the public field.
 * onDestroy releases only the bindings whose flags show a connection was made.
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
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.Objects;

public class SettingsActivity extends AppCompatActivity {

    boolean adbBound;
    /**
     * Set when adbConnection connects and cleared when it disconnects; null until then, so readers
     * such as shell command threads must check it.
     */
    public ADBService adbService;
    boolean transferBound;
    TransferQueueService transferQueueService;
    ServiceConnection transferConnection =
            new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName className, IBinder service) {
                    TransferQueueService.LocalBinder binder =
                            (TransferQueueService.LocalBinder) service;
                    transferQueueService = binder.getService();
                    // The ADB binding may not have reported in yet; adbConnection makes the same
                    // link when it does.
                    if (adbService != null) {
                        transferQueueService.setAdbService(adbService);
                    }
                    transferBound = true;
                }

                @Override
                public void onServiceDisconnected(ComponentName componentName) {
                    transferBound = false;
                    transferQueueService = null;
                }
            };
    ServiceConnection adbConnection =
            new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName className, IBinder service) {
                    ADBService.LocalBinder binder = (ADBService.LocalBinder) service;
                    adbService = binder.getService();
                    adbBound = true;
                    if (transferQueueService != null) {
                        transferQueueService.setAdbService(adbService);
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName componentName) {
                    adbBound = false;
                    adbService = null;
                    Log.d("SETTINGS", "Service disconnected from settings");
                }
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // replace, not add, so that a recreated activity does not stack a second options fragment
        // in the container.
        transaction.replace(R.id.settings_container, new OptionsFragment());
        transaction.commit();
        startAndBindServices();
        ActionBar actionBar = getSupportActionBar();
        // Fails fast with a NullPointerException if the theme supplies no action bar.
        Objects.requireNonNull(actionBar);
        actionBar.setDisplayHomeAsUpEnabled(true);
        applyStatusBarStyle();
    }

    void applyStatusBarStyle() {
        Window window = getWindow();
        window
                .clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // Dark navy, with red 18, green 21 and blue 45.
        window.setStatusBarColor(Color.rgb(18, 21, 45));
    }

    /**
     * Each service is started before it is bound, so it keeps running after this activity unbinds;
     * a service that is only bound is destroyed when its last client leaves.
     */
    void startAndBindServices() {
        startService(new Intent(this, ADBService.class));
        startService(new Intent(this, TransferQueueService.class));
        Intent intent = new Intent(this, ADBService.class);
        bindService(intent, adbConnection, Context.BIND_AUTO_CREATE);
        Intent transferIntent = new Intent(this, TransferQueueService.class);
        bindService(transferIntent, transferConnection, Context.BIND_AUTO_CREATE);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        // The flags are true only after a connect callback, so a binding that never connected is
        // not unbound here.
        if (adbBound) {
            unbindService(adbConnection);
        }
        if (transferBound) {
            unbindService(transferConnection);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        // The up arrow enabled in onCreate acts like back; other items return false and fall
        // through to default handling.
        if (itemId == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return false;
    }
}
