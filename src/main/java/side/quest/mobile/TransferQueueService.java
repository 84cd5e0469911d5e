/*
 * Runs install tasks one at a time as a foreground Android service: a worker thread started in
 * onCreate blocks on taskQueue until enqueueTask or enqueueFromKey adds a task and notifies it.
 * Each task walks its file list by index through processFileAt, which downloads a remote file,
 * unpacks an archive into new entries, or pushes the file over ADB and installs APKs, then moves
 * on with advanceToNextFile until the last file or a failure. Progress and results go to the
 * registered TransferListeners, while ProgressListener gets queue counts. A task ends when its
 * StatusListener fires, which clears active, turns ADB auto-connect off and calls processQueue for
 * the next task. Cancelling works by polling: a task whose state is CANCELLING is switched to FAIL
 * at the next progress tick or step check.
 */
package side.quest.mobile;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.webkit.URLUtil;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.android.volley.Cache;
import com.android.volley.Network;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bound in-process through LocalBinder; setAdbService must be called before tasks can run, since
 * processFileAt fails every task while adbService is null.
 */
public class TransferQueueService extends Service {
    ADBService adbService;
    IBinder binder = new LocalBinder();
    /**
     * Receives the number of waiting tasks, plus one while a task runs; it may be null, so each
     * call site checks it first.
     */
    ProgressListener progressListener;

    /**
     * Directory under the app's files dir, ending in a separator, where downloads land and
     * archives are unpacked; downloadFile, unzipFile and installDownloadedFile all build the same
     * tmpDownloadDir + entry name path, so they must agree.
     */
    String tmpDownloadDir;

    /**
     * Lets clients in the same process get this service object from the IBinder returned by
     * onBind.
     */
    public class LocalBinder extends Binder {
        public TransferQueueService getService() {
            return TransferQueueService.this;
        }
    }

    private String tag = "TransferQueueService";
    /**
     * Tasks waiting for the worker; the queue is also the monitor for wait and notify, so each add
     * is done inside synchronized (taskQueue) and followed by notify to wake processQueue.
     */
    Queue<InstallTask> taskQueue = new ConcurrentLinkedQueue<>();
    /**
     * Tasks created by enqueueFromKey, including placeholders still being retrieved; enqueueTask
     * does not add here. isAlreadyQueued scans this list for duplicates.
     */
    ArrayList<InstallTask> allTasks = new ArrayList<>();
    List<TransferListener> listeners = new ArrayList<>();
    /**
     * Set by processQueue to the task it starts; the end-of-task StatusListener clears its active
     * flag.
     */
    public InstallTask currentTask;
    ArrayList<InstallTaskPreference> preferences = new ArrayList<>();

    public void setProgressListener(ProgressListener listener) {
        this.progressListener = listener;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public NotificationCompat.Builder notificationBuilder;

    /**
     * Called from onCreate only on Android O and later, because NotificationChannel needs that API
     * level. The channel is created with IMPORTANCE_NONE and the notification with minimum
     * priority; its two actions open MainActivity or ShutdownActivity.
     */
    private void createForegroundNotification() {
        String NOTIFICATION_CHANNEL_ID = "side.quest.mobile";
        String channelName = "AppLoader ";
        NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_NONE);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(chan);
        Intent stopIntent = new Intent(this, ShutdownActivity.class);
        stopIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Both PendingIntents use request code 0 but target different activities, so
        // FLAG_UPDATE_CURRENT does not merge one into the other.
        PendingIntent pendingStopIntent = PendingIntent.getActivity(this, 0, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        @SuppressLint("UnspecifiedImmutableFlag")
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
        Notification notification = notificationBuilder.setOngoing(true)
                .setSmallIcon(R.drawable.mark)
                .setContentTitle("AppLoader service is running")
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setCategory(Notification.CATEGORY_SERVICE)
                .addAction(R.drawable.mark, "Open AppLoader", pendingIntent)
                .addAction(R.drawable.baseline_clear_all_white_48, "Stop service", pendingStopIntent)
                .build();
        // Assigning replaces whatever flags the builder set, leaving FLAG_ONGOING_EVENT alone.
        notification.flags = Notification.FLAG_ONGOING_EVENT;
        startForeground(2, notification);
    }

    @Override
    public void onCreate() {
        // Set before the worker thread starts, because processFileAt and the download and unzip
        // steps read it as soon as a task begins.
        tmpDownloadDir = getFilesDir().toString() + File.separator + "tmp_download" + File.separator;
        Log.d(tag, "TransferQueueService onCreate");
        initRequestQueue();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createForegroundNotification();
        } else {
            // Before O no channel is created, so startForeground gets a bare Notification.
            startForeground(1, new Notification());
        }
        // The worker blocks in wait, so it needs its own thread; each later round of processQueue
        // runs on whichever thread reports the finished task's end.
        new Thread() {
            @Override
            public void run() {
                processQueue();
            }
        }.start();
    }

    /**
     * Takes the next task, blocking while the queue is empty; wait releases the taskQueue monitor
     * so enqueueTask and enqueueFromKey can add and notify. It starts only the task's first file;
     * the StatusListener passed to processFileAt is the task's end signal and calls processQueue
     * again, so the next task starts only after the previous one reports its end.
     */
    void processQueue() {
        InstallTask task;
        synchronized (taskQueue) {
            while (true) {
                task = taskQueue.poll();
                if (task == null) {
                    try {
                        if (progressListener != null) {
                            // Reports the queue size, which poll has just found empty, before
                            // going to sleep.
                            progressListener.onProgress(taskQueue.size());
                        }
                        taskQueue.wait();
                    } catch (InterruptedException e) {
                        // An interrupt is only logged; the loop then polls again.
                        e.printStackTrace();
                    }
                } else {
                    break;
                }
            }
            if (progressListener != null) {
                // Counts the task just taken plus those still waiting, e.g. with 3 queued, poll
                // leaves 2 and 3 is reported.
                progressListener.onProgress(taskQueue.size() + 1);
            }
            currentTask = task;
            // Stored on the task by processFileAt and fired when the task ends: with null after
            // the last file, or with the message of the step that stopped it.
            processFileAt(task, new StatusListener() {
                @Override
                public void onStatus(String status) {
                    currentTask.active = false;
                    // Turns off auto-connect again once the task has ended, whether it succeeded
                    // or failed. A task that ended for want of the ADB service has none to reset.
                    if (adbService != null) adbService.autoConnect = false;

                    // Takes the next task on the thread that reported this one's end.
                    processQueue();
                }
            }, 0);
        }
    }

    /**
     * Downloads item.path into tmpDownloadDir under the entry's name, keeping the downloader in
     * task.downloader so a progress tick can cancel it. On success it wakes the device and calls
     * finished, a ZipOrInstallStep that chooses between unzipping and pushing.
     */
    void downloadFile(InstallTask task, StatusListener status, int index, String fileLabel, FileEntry item, FinishListener finished) {
        FileDownloader downloader = new FileDownloader(this, new PushListener() {
            @Override
            public void onError(String error) {
                // Listeners learn of the failure through onSuccess, with the error as its first
                // argument.
                task.state = TaskState.FAIL;
                task.message = error;
                for (TransferListener listener : listeners) {
                    listener.onSuccess(error, task.name, error);
                }
                Log.d(tag, error);
            }

            @Override
            public void onFinish(String message, long size) {
                // A cancel or failure seen at this point ends the task through status instead of
                // moving on.
                if (handleCancelledOrFailed(task, status)) return;

                wakeDeviceIfAsleep();

                // fileLabel is empty or starts with a space, so this reads "Downloaded File 1 of
                // 2" for a two-file task, or just "Downloaded".
                task.message = "Downloaded" + fileLabel;
                for (TransferListener listener : listeners) {
                    listener.onFinished(message, task.name, task.message);
                }
                finished.onFinished();
            }

            @Override
            public void onProgress(Integer progress, boolean update, long size) {
                // Cancellation is checked on each progress tick: the download is cancelled and the
                // task marked FAIL, so a later handleCancelledOrFailed call sees FAIL and ends the
                // task.
                if (task.state == TaskState.CANCELLING) {
                    task.downloader.cancel(true);
                    task.state = TaskState.FAIL;
                    task.message = "Cancelled.";
                    return;
                }
                task.progress = progress;
                // E.g. "Downloading File 2 of 3 - 40%" for the second of three files at 40
                // percent.
                task.message = "Downloading" + fileLabel + " - " + progress + "%";
                for (TransferListener listener : listeners) {
                    listener.onDownloadProgress(progress, task.name, task.message);
                }
            }

            @Override
            public void start() {
                task.state = TaskState.DOWNLOADING;
                task.message = "Downloading" + fileLabel;
                for (TransferListener listener : listeners) {
                    listener.onStatus(task.name, task.message);
                }
            }
        });
        task.downloader = downloader;
        File f = new File(tmpDownloadDir);
        // Created on first use; mkdirs also makes any missing parent directories.
        if (!f.exists()) {
            f.mkdirs();
        }
        // getAbsolutePath drops tmpDownloadDir's trailing separator and one is added back, giving
        // the same file that unzipFile and installDownloadedFile later read.
        downloader.execute(item.path, f.getAbsolutePath() + File.separator + item.getName());
    }

    /**
     * Handles the file at index of a task; the callback chain comes back here through
     * advanceToNextFile with index + 1 until the last file. It checks, in order, that an ADB
     * service exists, that it is connected and that the task is neither cancelled nor failed; a
     * failing check ends the task through status.
     */
    void processFileAt(InstallTask task, StatusListener status, int index) {
        // The task is marked active before any check, so handleCancelledOrFailed below treats it
        // as running and reports through status.
        task.listener = status;
        task.active = true;

        if (adbService == null) {
            task.state = TaskState.FAIL;
            task.message = "No ADB Service!!";
            // Reports synchronously, so processQueue is entered again on this same thread.
            status.onStatus("No ADB Service!!");
            return;
        }
        if (!checkAdbConnected(task, status)) return;
        if (handleCancelledOrFailed(task, status)) return;

        FileEntry item = task.files.get(index);
        // E.g. 3 files at index 1 give " File 2 of 3"; a single file gives an empty label.
        String fileLabel = task.files.size() > 1
                ? " File " + (index + 1) + " of " + task.files.size()
                : "";

        // Enabled before each file's step and left on until the task ends.
        adbService.autoConnect = true;
        // Entries unpacked from an archive (usePath) are already local, so they skip the download
        // and go straight to push and installApk; remote entries are downloaded first, and
        // ZipOrInstallStep picks the step after that.
        if (item.usePath) {
            installDownloadedFile(task, status, index, fileLabel, item, () -> installApk(task, status, index, fileLabel, item));
        } else {
            downloadFile(task, status, index, fileLabel, item, new ZipOrInstallStep(this, item, task, status, index, fileLabel));
        }
    }

    // Returns false only while the task is active and neither failed nor being cancelled.
    boolean handleCancelledOrFailed(InstallTask task, StatusListener status) {
        // A null or inactive task returns true without calling status, since an inactive task has
        // already reported its end. An active CANCELLING task becomes FAIL and listeners are told
        // "Cancelled."; any active FAIL or CANCELLING task then ends through status with its
        // message.
        if (task != null && task.active) {
            TaskState state = task.state;
            if (state != TaskState.FAIL && state != TaskState.CANCELLING) {
                return false;
            }
            if (state == TaskState.CANCELLING) {
                task.state = TaskState.FAIL;
                task.message = "Cancelled.";
                for (TransferListener listener : listeners) {
                    listener.onSuccess(task.message, task.name, task.message);
                }
            }
            status.onStatus(task.message);
        }
        return true;
    }

    /**
     * Installs the APK pushed to /data/local/tmp/temp.apk, the fixed path installDownloadedFile
     * writes; because the chain moves on only from onFinish, each install finishes before the next
     * push replaces that file. task.size comes from the push's onFinish.
     */
    void installApk(InstallTask task, StatusListener status, int index, String fileLabel, FileEntry item) {
        if (item.type == FileType.APK) {
            adbService.installApk("/data/local/tmp/temp.apk", task.size, new PushListener() {
                @Override
                public void onError(String error) {
                    task.state = TaskState.FAIL;
                    task.message = error;
                    for (TransferListener listener : listeners) {
                        listener.onSuccess(error, task.name, error);
                    }
                }

                @Override
                public void onFinish(String message, long size) {
                    if (handleCancelledOrFailed(task, status)) return;
                    Log.d(tag, message);
                    // The output is trimmed before the comparison below, so "Success" followed by
                    // a newline still counts.
                    task.message = message.trim();
                    // An incompatible-update failure for packages under this prefix leads to an
                    // uninstall and a fresh install instead of failing.
                    if (message.contains("INSTALL_FAILED_UPDATE_INCOMPATIBLE") && message.contains("com.oculus.environment.prod.")) {
                        retryInstallAfterUninstall(message, task, status, index, fileLabel, item);
                        return;
                    }
                    // Any other output fails the task and ends it through status, so the remaining
                    // files are not processed.
                    if (!task.message.equals("Success")) {
                        Log.d(tag, "Install failed..." + message);
                        task.state = TaskState.FAIL;
                        status.onStatus(task.message);
                        for (TransferListener listener : listeners) {
                            listener.onSuccess(task.message, task.name, task.message);
                        }
                        return;
                    }
                    Log.d(tag, "Install completed successfully...");
                    task.state = TaskState.SUCCESS;
                    for (TransferListener listener : listeners) {
                        listener.onSuccess(message, task.name, task.message);
                    }

                    Log.d(tag, "done!");
                    // Only a successful install moves on to the next file.
                    advanceToNextFile(task, status, index);
                }

                @Override
                public void onProgress(Integer progress, boolean update, long size) {
                    task.message = "Installing...";
                    for (TransferListener listener : listeners) {
                        listener.onInstallProgress(progress, task.name, task.message);
                    }
                    Log.d(tag, "progress!");
                }

                @Override
                public void start() {
                    Log.d(tag, "Started!");
                }
            });
        } else {
            // Non-APK entries that reach this point need no install step after their push, so they
            // count as done at once.
            task.state = TaskState.SUCCESS;
            task.message = "Success";
            for (TransferListener listener : listeners) {
                listener.onSuccess(null, task.name, task.message);
            }
            advanceToNextFile(task, status, index);
        }
    }

    /**
     * Pulls the first dotted name out of the failure text, runs pm uninstall on it and, only when
     * the output is "Success", runs installApk again on the APK still at the temp path. Any other
     * output, or an error, fails and ends the task.
     */
    private void retryInstallAfterUninstall(String message, InstallTask task, StatusListener status, int index, String fileLabel, FileEntry item) {
        String packageName = extractPackageName(message);
        if (packageName != null) {
            task.packageName = packageName;
            adbService.execShellWithCallback("shell:pm uninstall " + packageName, new OutputListener() {
                @Override
                public void onError(String error) {
                    task.message = "Install Failed...";
                    task.state = TaskState.FAIL;
                    status.onStatus("Install Failed...");
                    for (TransferListener listener : listeners) {
                        listener.onSuccess(task.message, task.name, task.message);
                    }
                }

                @Override
                public void onOutput(String output) {
                    if (output.trim().equals("Success")) {
                        Log.d(tag, "Uninstall: " + output);
                        installApk(task, status, index, fileLabel, item);
                    } else {
                        task.message = "Install Failed...";
                        task.state = TaskState.FAIL;
                        status.onStatus("Install Failed...");
                        for (TransferListener listener : listeners) {
                            listener.onSuccess(task.message, task.name, task.message);
                        }
                    }
                }
            });
        }
    }

    /**
     * Ends the task with a null status at the last index, e.g. index 2 of 3 files; otherwise
     * handles index + 1. The size is read at each call, so entries inserted by ZipContentsAdder
     * are counted.
     */
    void advanceToNextFile(InstallTask task, StatusListener status, int index) {
        if (index == task.files.size() - 1) {
            status.onStatus(null);
            return;
        }
        processFileAt(task, status, index + 1);
    }

    /**
     * Returns the first run of name characters that holds a dot followed by a letter, e.g.
     * "com.example.app" from "Failure: package com.example.app signatures differ"; returns null
     * when no such dotted name is found.
     */
    private String extractPackageName(String error) {
        Pattern pattern = Pattern.compile("([A-Za-z]*[A-Za-z\\d_]*\\.)+[A-Za-z][A-Za-z\\d_]*");
        Matcher matcher = pattern.matcher(error);
        if (matcher.find()) {
            return matcher.group(0);
        }
        return null;
    }

    /**
     * Unpacks the archive that downloadFile saved at tmpDownloadDir + entry name into
     * tmpDownloadDir itself, and stores the returned names in task.installedPaths for
     * ZipContentsAdder, which turns them into entries after the archive. Progress goes out through
     * onDownloadProgress, and a cancel is checked on each tick as in downloadFile.
     */
    void unzipFile(InstallTask task, StatusListener status, int index, String fileLabel, FileEntry item, FinishListener finished) {
        UnzipTask unzipTask = new UnzipTask(new UnzipListener() {
            @Override
            public void onError(String error) {
                task.state = TaskState.FAIL;
                task.message = error;
                for (TransferListener listener : listeners) {
                    listener.onSuccess(error, task.name, error);
                }
                Log.d(tag, error);
            }

            @Override
            public void onFinish(String message, String[] filenames) {
                if (handleCancelledOrFailed(task, status)) return;

                task.installedPaths = filenames;
                task.progress = 100;
                task.message = "Unzip completed " + fileLabel;
                for (TransferListener listener : listeners) {
                    listener.onDownloadProgress(task.progress, task.name, task.message);
                }
                finished.onFinished();
            }

            @Override
            public void onProgress(Integer progress, String filename) {
                if (task.state == TaskState.CANCELLING) {
                    task.unzipper.cancel(true);
                    task.state = TaskState.FAIL;
                    task.message = "Cancelled.";
                    return;
                }
                task.progress = progress;
                task.message = "Unzipping " + filename + " " + fileLabel + " - " + progress + "%";
                for (TransferListener listener : listeners) {
                    listener.onDownloadProgress(task.progress, task.name, task.message);
                }
            }

            @Override
            public void start() {
                task.progress = 0;
                task.message = "Unzip files... " + fileLabel;
                for (TransferListener listener : listeners) {
                    listener.onDownloadProgress(task.progress, task.name, task.message);
                }
            }
        });
        task.unzipper = unzipTask;
        File f = new File(tmpDownloadDir);
        if (!f.exists()) {
            f.mkdirs();
        }
        unzipTask.execute(tmpDownloadDir + item.getName(), f.getAbsolutePath());
    }

    /**
     * Pushes a local file to the device: APKs go to the fixed temp path that installApk installs
     * from, and OBBs go into an obb folder named after the package parsed from the file name. When
     * the push finishes it stores the size, wakes the device and calls finished.
     */
    void installDownloadedFile(InstallTask task, StatusListener status, int index, String fileLabel, FileEntry item, FinishListener finished) {
        AdbPushTask transfer = new AdbPushTask(this.getApplicationContext(), adbService, new PushListener() {
            @Override
            public void onError(String error) {
                task.state = TaskState.FAIL;
                task.message = error;
                for (TransferListener listener : listeners) {
                    listener.onSuccess(error, task.name, error);
                }
                Log.d(tag, error);
            }

            @Override
            public void onFinish(String message, long size) {
                if (handleCancelledOrFailed(task, status)) return;

                wakeDeviceIfAsleep();

                // installApk passes this size on to the ADB install.
                task.size = size;
                task.message = "Installing" + fileLabel;
                for (TransferListener listener : listeners) {
                    listener.onWaiting(message, task.name, task.message);
                }
                finished.onFinished();
            }

            @Override
            public void onProgress(Integer progress, boolean update, long size) {
                if (task.state == TaskState.CANCELLING) {
                    task.transfer.cancel(true);
                    task.state = TaskState.FAIL;
                    task.message = "Cancelled.";
                    return;
                }
                task.message = "Installing" + fileLabel + " - " + progress + "%";
                task.progress = progress;
                for (TransferListener listener : listeners) {
                    listener.onInstallProgress(progress, task.name, task.message);
                }
            }

            @Override
            public void start() {
                task.state = TaskState.INSTALLING;
                task.message = "Installing" + fileLabel;
                for (TransferListener listener : listeners) {
                    listener.onInstalling(task.name, task.message);
                }
            }
        });

        // Kept so a progress tick can cancel the push.
        task.transfer = transfer;
        // A downloaded file sits in the temp directory; an unpacked one is read from its own path,
        // which may be in a folder of the archive.
        String localFile = item.usePath ? item.path : tmpDownloadDir + item.getName();
        if (item.type == FileType.APK) {
            transfer.execute(localFile, "/data/local/tmp/temp.apk");
            return;
        } else if (item.type == FileType.OBB) {
            String obb = URLUtil.guessFileName(item.path, null, null);
            // Expects names like main.5.com.example.game.obb: group 1 gives com.example.game, so
            // the file goes to /sdcard/Android/obb/com.example.game/main.5.com.example.game.obb.
            Pattern p = Pattern.compile("[a-z]{4,5}.[0-9]{1,}.([A-z0-9.]{1,}).obb");
            Matcher m = p.matcher(obb);
            if (m.matches()) {
                String packageName = m.group(1);
                transfer.execute(localFile, "/sdcard/Android/obb/" + packageName + "/" + obb);
                return;
            } else {
                // A name that does not fit marks the task failed, but control still reaches the
                // index check below.
                task.message = "OBB filename error: " + obb;
                Log.d(tag, task.message);
                task.state = TaskState.FAIL;
                for (TransferListener listener : listeners) {
                    listener.onSuccess(task.message, task.name, task.message);
                }
            }
            // On the last file the task ends with null; otherwise processFileAt for index + 1
            // reaches its FAIL check and ends the task with this message, unless the ADB
            // connection check fails first.
            if (index == task.files.size() - 1) {
                status.onStatus(null);
                return;
            }
        } else {
            // Types other than APK and OBB, such as a ZIP entry unpacked from another archive, are
            // not pushed.
            task.message = "Not a file we can install.";
            Log.d(tag, "Not a file we can install.");
            task.state = TaskState.FAIL;
            for (TransferListener listener : listeners) {
                listener.onSuccess(task.message, task.name, task.message);
            }
            if (index == task.files.size() - 1) {
                status.onStatus(null);
                return;
            }
        }

        processFileAt(task, status, index + 1);
    }

    /**
     * Needs both a non-null adbConnection and isConnected; on failure the task ends through
     * listener without any TransferListener being told.
     */
    boolean checkAdbConnected(InstallTask task, StatusListener listener) {
        if (adbService.adbConnection == null || !adbService.isConnected()) {
            task.state = TaskState.FAIL;
            task.message = "Not connected.";
            listener.onStatus(task.message);
            return false;
        }
        return true;
    }

    /**
     * Reads the power service's wakefulness line and presses the power key when it is not Awake;
     * errors from the query are ignored. Runs after each finished download and push, and an
     * IllegalStateException from the shell call is swallowed so the step that called it still goes
     * on.
     */
    public void wakeDeviceIfAsleep() {
        try {
            adbService.execShellWithCallback("shell:dumpsys power | grep mWakefulness=", new OutputListener() {
                @Override
                public void onError(String error) {

                }

                @Override
                public void onOutput(String output) {
                    // Any output without mWakefulness=Awake, including an empty one, counts as
                    // asleep.
                    if (!output.trim().contains("mWakefulness=Awake")) {
                        Log.d(tag, "Device asleep, waking up.");
                        adbService.execShell("shell:input keyevent KEYCODE_POWER");
                    }
                }
            });
        } catch (IllegalStateException e) {
            // ignored
        }
    }

    /**
     * Creates a placeholder task named with a random UUID, lists it at once in allTasks as
     * RETRIEVING, then fills it from the server's answer for installKey. The answer's first app
     * must have an apps_id not already listed and at least one link from the APK, OBB or "Github
     * Release" provider; otherwise the placeholder is removed and listener.onError gives the
     * reason.
     */
    public void enqueueFromKey(String installKey, OutputListener listener) {
        InstallTask newTask = new InstallTask();
        newTask.name = UUID.randomUUID().toString();
        newTask.url = "Retrieving...";
        newTask.state = TaskState.RETRIEVING;
        // Listed before the lookup, but queued and the worker notified only after the files are
        // filled in.
        allTasks.add(newTask);
        requestInstallFromKey(installKey, rawInfo -> {
            try {
                if (rawInfo == null) {
                    // The server could not be reached or sent no data, so the placeholder leaves
                    // the list.
                    allTasks.remove(newTask);
                    listener.onError("Could not reach the server, please try again...");
                    return;
                }
                JSONArray apps = rawInfo.getJSONArray("apps");
                if (apps.length() < 1) {
                    // The placeholder has no files to install, so it leaves the list.
                    allTasks.remove(newTask);
                    listener.onError("No app to install...");
                    return;
                }
                // Only the first app in the answer is used. isAlreadyQueued runs before
                // newTask.finished is set, so the placeholder, already in allTasks, never matches
                // itself.
                int appsId = apps.getJSONObject(0).getInt("apps_id");
                if (isAlreadyQueued(appsId)) {
                    allTasks.remove(newTask);
                    listener.onError("App already in the install list...");
                    return;
                }

                newTask.state = TaskState.WAITING;
                newTask.info = apps.getJSONObject(0);
                // From here on, isAlreadyQueued compares this task too.
                newTask.finished = true;
                newTask.url = newTask.info.getString("name");

                JSONArray urls = newTask.info.getJSONArray("urls");
                // Each accepted link becomes one FileEntry in the answer's order and sends its own
                // onOutput message; links from other providers are skipped.
                for (int i = 0; i < urls.length(); i++) {
                    String type = urls.getJSONObject(i).getString("provider");
                    if (type.equals("APK") || type.equals("OBB") || type.equals("Github Release")) {
                        String filePath = urls.getJSONObject(i).getString("link_url");
                        FileEntry fileEntry = new FileEntry();
                        fileEntry.path = filePath;
                        // Github Release links get their type from the file extension via
                        // resolveFileType; the APK and OBB providers map directly.
                        fileEntry.type = type.equals("Github Release") ? resolveFileType(fileEntry) : (type.equals("APK") ? FileType.APK : (type.equals("OBB") ? FileType.OBB : FileType.ZIP));
                        newTask.files.add(fileEntry);
                        listener.onOutput("Added " + newTask.url + " to the install list!");
                    }
                }
                if (newTask.files.isEmpty()) {
                    // None of the app's links is a file the queue can install.
                    allTasks.remove(newTask);
                    listener.onError("No files to install...");
                    return;
                }

                // Added and notified under the monitor, so a worker blocked in processQueue wakes
                // up with the filled task.
                synchronized (taskQueue) {
                    taskQueue.add(newTask);
                    taskQueue.notify();
                }
                if (progressListener != null) {
                    // Reports waiting tasks plus one, as processQueue does for the running task.
                    progressListener.onProgress(taskQueue.size() + 1);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // An answer missing a field fills no task, so the placeholder leaves the list.
                allTasks.remove(newTask);
                listener.onError("Could not read the app's details, please try again...");
            }

        });
    }

    /**
     * Only tasks with the finished flag (their info filled from the portal) are compared; the info
     * of other tasks is never read.
     */
    boolean isAlreadyQueued(int appsId) throws JSONException {
        // A listed task whose info lacks apps_id makes getInt throw JSONException, which
        // enqueueFromKey catches.
        for (InstallTask task : allTasks) {
            if (task.finished) {
                if (task.info.getInt("apps_id") == appsId) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * POSTs a JSON object holding the token to the install-from-key endpoint and hands the
     * response's data object to callback.
     */
    private void requestInstallFromKey(String installKey, final JsonCallback callback) {
        final JSONObject params = new JSONObject();
        try {
            // The token is the part of the key after sidequestUrlPrefix. If the prefix is absent,
            // indexing [1] throws ArrayIndexOutOfBoundsException.
            params.put("token", installKey.split(MainActivity.sidequestUrlPrefix)[1]);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The body is null here and supplied by getBody instead. On a network error, or an answer
        // without data, the callback gets null.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, ServerUrls.apiUrl + "/install-from-key", null,
                response -> {
                    try {
                        callback.onJsonReceived(response.getJSONObject("data"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callback.onJsonReceived(null);
                    }
                },
                error -> callback.onJsonReceived(null)) {
            @Override
            public byte[] getBody() {
                try {
                    return params == null ? null : params.toString().getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", params, "utf-8");
                    return null;
                }
            }

            // Declares JSON for both the body and the answer, and sends the site URL as Origin.
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                headers.put("Origin", ServerUrls.siteUrl);
                headers.put("Accept", "application/json");
                return headers;
            }
        };
        // Runs asynchronously on the queue started by initRequestQueue.
        requestQueue.add(request);
    }

    /**
     * Created in onCreate by initRequestQueue; requestInstallFromKey adds its requests here.
     */
    RequestQueue requestQueue;

    /**
     * The disk cache in the app's cache directory is capped at 1024 * 1024 bytes, that is 1 MiB.
     */
    private void initRequestQueue() {
        // Instantiate the cache
        Cache cache = new DiskBasedCache(getCacheDir(), 1024 * 1024);

        // Set up the network to use HttpURLConnection as the HTTP client.
        Network network = new BasicNetwork(new HurlStack());
        this.requestQueue = new RequestQueue(cache, network);
        // Instantiate the RequestQueue with the cache and network. Start the queue.
        this.requestQueue.start();
    }

    /**
     * Queues a ready-made task, resetting its state and message. Unlike enqueueFromKey, it neither
     * adds the task to allTasks nor checks for duplicates.
     */
    public void enqueueTask(InstallTask task) {
        task.state = TaskState.WAITING;
        task.message = "Waiting to install...";

        synchronized (taskQueue) {
            taskQueue.add(task);
            taskQueue.notify();
        }

        if (progressListener != null) {
            progressListener.onProgress(taskQueue.size() + 1);
        }
    }

    /**
     * Adding the same listener twice has no effect, so a registered listener gets each event once.
     */
    public void addListener(TransferListener listener) {
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    /**
     * Removing a listener that was never added does nothing.
     */
    public void removeListener(TransferListener listener) {
        if (listeners.contains(listener))
            listeners.remove(listener);
    }

    /**
     * Takes the part after the last dot of the name URLUtil guesses from the path, lowercased,
     * e.g. a path ending in Game.OBB gives OBB. Unknown extensions, and names with no dot, fall
     * back to APK.
     */
    public FileType resolveFileType(FileEntry entry) {
        String guessedName = URLUtil.guessFileName(entry.path, null, null);
        String[] split = guessedName.split("\\.");
        String ext = (split.length > 0) ? split[split.length - 1].toLowerCase() : "";
        if (ext.equals("apk")) {
            return FileType.APK;
        } else if (ext.equals("obb")) {
            return FileType.OBB;
        } else if (ext.equals("zip")) {
            return FileType.ZIP;
        }
        return FileType.APK;
    }

    /**
     * Returns the live list, not a copy, so later changes by the service show through.
     */
    public ArrayList<InstallTask> getTasks() {
        return allTasks;
    }

    /**
     * Until this is called, processFileAt fails every task with "No ADB Service!!".
     */
    public void setAdbService(ADBService adbService) {
        this.adbService = adbService;
    }

    /**
     * Reports the waiting count alone, without the +1 that enqueueTask and processQueue add for a
     * running task.
     */
    public void notifyProgress() {
        if(progressListener != null) {
            progressListener.onProgress(taskQueue.size());
        }
    }
}
