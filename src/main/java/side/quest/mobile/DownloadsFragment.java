package side.quest.mobile;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;

import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroupAdapter;
import androidx.preference.PreferenceScreen;
import androidx.preference.PreferenceViewHolder;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * Lists the transfer service's install tasks as preferences inside downloadContainer. Binds the
 * service in onCreate and unbinds in onDestroy.
 */
public class DownloadsFragment extends PreferenceFragmentCompat {
    PreferenceCategory downloadContainer;
    InstallTaskPreference installPreference;
    NoTaskPreference noTaskPreference;
    TransferQueueService transferService;
    TransferListener transferListener;
    /**
     * This is true between onServiceConnected and onServiceDisconnected. onDestroy calls unbindService
     * only when it is set, because unbinding a connection that is not bound throws
     * IllegalArgumentException.
     */
    boolean serviceBound;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The task preferences are created in java and added to the
        // PreferenceCategory `downloadContainer` declared in the xml file
        setPreferencesFromResource(R.xml.transfers, rootKey);
    }

    /**
     * Always uses a transparent divider, whatever drawable is requested.
     */
    @Override
    public void setDivider(Drawable divider) {
        super.setDivider(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * Always hides the dividers, whatever height is requested.
     */
    @Override
    public void setDividerHeight(int height) {
        super.setDividerHeight(0);
    }

    /**
     * Shows a NoTaskPreference when there are no tasks.
     * Otherwise, we look in installTasks, and add new entries as necessary.
     */
    void updateTasks() {
        // Looked up again on every call because the category comes from the xml inflated in
        // onCreatePreferences.
        downloadContainer = (PreferenceCategory) findPreference("downloadContainer");
        ArrayList<InstallTask> installTasks = transferService.getTasks();

        // If no tasks, setup NoTaskPreference
        // Otherwise, remove it entirely
        if (installTasks.size() == 0) {
            // A placeholder is shown while the service reports no tasks.
            noTaskPreference = new NoTaskPreference(getActivity());
            downloadContainer.addPreference(noTaskPreference);
        } else if (noTaskPreference != null) {
            // The placeholder is removed once any task exists. The field is cleared so the next
            // non-empty listing does not try to remove it again.
            downloadContainer.removePreference(noTaskPreference);
            noTaskPreference = null;
        }

        // Add any it doesn't recognize
        for (InstallTask task : installTasks) {
            // Preferences are keyed by task name, so a name already on screen is not added a
            // second time.
            if (findPreference(task.name) == null) {
                InstallTaskPreference tp = new InstallTaskPreference(getActivity());
                tp.parentFragment = this;
                tp.transferService = transferService;
                tp.setKey(task.name);
                // Registering the preference with the service lets findInstallPreference find it
                // by task name.
                transferService.preferences.add(tp);
                tp.task = task;
                tp.category = downloadContainer;
                downloadContainer.addPreference(tp);
            }
        }
    }

    /**
     * Keeps the last lookup. `!=` compares references, so a name that is equal but a different
     * String object also triggers a rescan. If several preferences match, the last one wins. If
     * none matches, null is returned.
     */
    public InstallTaskPreference findInstallPreference(final String name) {
        if (installPreference == null || installPreference.task == null || installPreference.task.name != name) {
            installPreference = null;
            for (InstallTaskPreference preference : transferService.preferences) {
                if (preference.task.name.equals(name)) {
                    installPreference = preference;
                }
            }
        }
        return installPreference;
    }

    /**
     * The preference is updated on the UI thread, so this may be called from any thread. A key
     * with no matching preference is ignored.
     */
    void updateProgress(final int progress, final String key, final String status) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final InstallTaskPreference preference = findInstallPreference(key);
                if (preference != null) {
                    preference.updateProgress(progress, status);
                }
            }
        });
    }

    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            TransferQueueService.LocalBinder b = (TransferQueueService.LocalBinder) binder;
            transferService = b.getService();
            serviceBound = true;
            // transferListener is built in onCreate before the bind request, so it is already set when
            // this runs.
            transferService.addListener(transferListener);
            updateTasks();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
            // With transferService null, onDestroy skips removeListener.
            transferService = null;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Update function
        transferListener = new TransferListener() {
            @Override
            public void onWaiting(String key, String name, String message) {
                // The lookup key here is name, with message as the status. onInstalling, onStatus
                // and the progress callbacks pass key instead.
                updateProgress(0, name, message);
            }

            @Override
            public void onInstalling(String key, String name) {
                updateProgress(0, key, name);
            }

            @Override
            public void onFinished(String key, String name, String message) {
                // Finished, failed and success all report 100. Waiting, installing and status
                // report 0.
                updateProgress(100, name, message);
            }

            @Override
            public void onDownloadProgress(Integer progress, String key, String name) {
                updateProgress(progress, key, name);
            }

            @Override
            public void onFailed(String key, String name, String message, boolean rateLimited) {
                updateProgress(100, name, message);
            }

            @Override
            public void onStatus(String key, String name) {
                updateProgress(0, key, name);
            }

            @Override
            public void onInstallProgress(Integer progress, String key, String name) {
                updateProgress(progress, key, name);
            }

            @Override
            public void onSuccess(String key, String name, String message) {
                updateProgress(100, name, message);
            }
        };

        Intent intent = new Intent(getActivity(), TransferQueueService.class);
        // BIND_AUTO_CREATE starts the service if it is not already running.
        getActivity().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clean up observers and references
        if (transferListener != null && transferService != null) {
            transferService.removeListener(transferListener);
        }
        if (serviceBound) {
            getActivity().unbindService(serviceConnection);
        }
    }

    /**
     * PreferenceGroupAdapter is restricted to the library, which is why the lint check is
     * suppressed.
     */
    @SuppressLint("RestrictedApi")
    @Override
    protected RecyclerView.Adapter onCreateAdapter(PreferenceScreen screen) {
        return new PreferenceGroupAdapter(screen) {
            @Override
            public void onBindViewHolder(PreferenceViewHolder holder, int position) {
                super.onBindViewHolder(holder, position);
                holder.setIsRecyclable(false);
            }
        };
    }
}
