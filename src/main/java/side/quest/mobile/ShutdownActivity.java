/*
 * Screen with one shutdown button that stops both background services and closes the app's task.
 * It binds the ADB and transfer queue services without starting them. Like the settings screen, it
 * links the ADB service into the transfer queue from whichever connection callback fires second.
 * The button acts only once both bindings have delivered their services, and onDestroy releases
 * whichever bindings connected.
 */
package side.quest.mobile;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

public class ShutdownActivity extends AppCompatActivity {

  TransferQueueService transferQueueService;

  boolean transferBound;
  ServiceConnection transferConnection =
      new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
          TransferQueueService.LocalBinder binder = (TransferQueueService.LocalBinder) service;
          transferQueueService = binder.getService();
          // Null if the ADB binding has not reported in yet; adbConnection links the two when it
          // does.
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

  ADBService adbService;

  boolean adbBound;
  ServiceConnection adbConnection =
      new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
          ADBService.LocalBinder binder = (ADBService.LocalBinder) service;
          adbService = binder.getService();
          // Covers the case where the transfer queue connected first.
          if (transferQueueService != null) {
            transferQueueService.setAdbService(adbService);
          }
          adbBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
          adbBound = false;
          adbService = null;
        }
      };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_shutdown);
    // BIND_AUTO_CREATE creates the service if none is running, but a service created only by
    // binding is destroyed once its last client unbinds.
    bindService(new Intent(this, ADBService.class), adbConnection, Context.BIND_AUTO_CREATE);
    bindService(
        new Intent(this, TransferQueueService.class), transferConnection, Context.BIND_AUTO_CREATE);
    findViewById(R.id.shutdown)
        .setOnClickListener(
            new View.OnClickListener() {
              @Override
              public void onClick(View view) {
                // stopSelf ends the started state, and stopForeground(true) also removes the
                // notification. A service still lives while clients are bound. finishAffinity
                // closes the task's activities, whose onDestroy then unbinds them. A tap before
                // both services have reported in is ignored.
                if (transferQueueService == null || adbService == null) {
                  return;
                }
                transferQueueService.stopSelf();
                transferQueueService.stopForeground(true);
                adbService.stopSelf();
                adbService.stopForeground(true);
                // Finishes this activity and the activities below it in the same task.
                finishAffinity();
              }
            });
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    // Flags turn true only in a connect callback, so a binding that never connected is skipped.
    if (adbBound) {
      unbindService(adbConnection);
    }
    if (transferBound) {
      unbindService(transferConnection);
    }
  }
}
