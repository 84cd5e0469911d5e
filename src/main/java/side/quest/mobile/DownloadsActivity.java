/*
 * Shows the downloads list by placing a DownloadsFragment in the settings layout, and binds to
 * TransferQueueService so its menu can clear finished or failed tasks. transferService is null
 * until the binding connects, and clearTasks does nothing before then.
 */
package side.quest.mobile;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.Objects;

public class DownloadsActivity extends AppCompatActivity {

    TransferQueueService transferService;
    boolean bound;

    /**
     * Matches are collected first and removed afterwards, because removeTask removes from the same
     * preferences list the loop walks. Rows with no task are cleared whichever state is asked for.
     * When no rows are left the screen closes, and notifyProgress runs either way.
     */
    void clearTasks(TaskState taskState) {
        if (transferService == null) {
            return;
        }
        ArrayList<InstallTaskPreference> removing = new ArrayList<>();
        for (InstallTaskPreference pref : transferService.preferences) {
            // If the task was never set, it will be null
            if (pref.task == null || pref.task.state == taskState) {
                removing.add(pref);
            }
        }
        for (InstallTaskPreference pref : removing) {
            pref.removeTask();
        }
        if (transferService.preferences.size() == 0) {
            onBackPressed();
        }
        transferService.notifyProgress();
    }

    void setupStatusBar() {
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.rgb(18, 21, 45));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        trans.replace(R.id.settings_container, new DownloadsFragment());
        trans.commit();
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        setupStatusBar();
        bindService(new Intent(this, TransferQueueService.class), serviceConnection,
                Context.BIND_AUTO_CREATE);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unbinds only once onServiceConnected has set bound.
        if (bound) {
            unbindService(serviceConnection);
        }
    }

    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            TransferQueueService.LocalBinder binder = (TransferQueueService.LocalBinder) service;
            transferService = binder.getService();
            bound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            bound = false;
            transferService = null;
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        if (item.getItemId() == R.id.clear_done) {
            clearTasks(TaskState.SUCCESS);
        } else if (item.getItemId() == R.id.clear_failed) {
            clearTasks(TaskState.FAIL);
        }

        // The two clear items return false even though they were handled; only the home item
        // returns true.
        return false;
    }
}
