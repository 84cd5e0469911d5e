/*
 * Displays one InstallTask as a list row with a progress bar, title, summary and two buttons, and
 * lets the user skip, clear, cancel or retry it. onBindViewHolder fetches the views and wires the
 * buttons each time the row is bound; updateProgress and updateButtons repaint only after that,
 * since they need those views. removeTask takes the task out of the service's preferences,
 * taskQueue and allTasks and out of its category. The button handlers then report the queue size,
 * close the screen once allTasks is empty and call notifyProgress.
 */
package side.quest.mobile;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceViewHolder;

// An Android Preference to handle progress of one downloading task
public class InstallTaskPreference extends Preference {
    public InstallTaskPreference(Context context) {
        super(context);
        setLayoutResource(R.layout.install_task_preference);
    }

    // Task this preference is displaying and connected to
    public InstallTask task = null;

    // Reference to the holder, this let's us fetch views
    PreferenceViewHolder holder;

    /**
     * Set by the creator; removeTask skips the category step when it is null.
     */
    public PreferenceCategory category;
    public ProgressBar progressBar;
    public TextView titleView;
    public TextView summaryView;
    public Button cancelRetryButton;

    public DownloadsFragment parentFragment;
    public TransferQueueService transferService;

    public Button skipButton;

    /**
     * SUCCESS shows only Clear; WAITING shows only skip; FAIL shows Retry and Clear; any other
     * state, such as CANCELLING, shows only Cancel.
     */
    public void updateButtons() {
        if (task == null) {
            return;
        }
        if (task.state == TaskState.SUCCESS || task.state == TaskState.WAITING) {
            cancelRetryButton.setVisibility(View.GONE);
        } else {
            cancelRetryButton.setVisibility(View.VISIBLE);
        }
        if (task.state == TaskState.SUCCESS || task.state == TaskState.FAIL || task.state == TaskState.WAITING) {
            skipButton.setVisibility(View.VISIBLE);
        } else {
            skipButton.setVisibility(View.GONE);
        }

        if (task.state == TaskState.FAIL) {
            cancelRetryButton.setText("Retry");
        } else {
            cancelRetryButton.setText("Cancel");
        }

        if (task.state == TaskState.SUCCESS || task.state == TaskState.FAIL) {
            skipButton.setText("Clear");
        } else {
            skipButton.setText("skip");
        }
    }

    /**
     * A progress of 0 switches the bar to indeterminate, as after a retry or cancel. FAIL and
     * SUCCESS get their own summary colours and every other state gets white. Returns early until
     * onBindViewHolder has found the views.
     */
    public void updateProgress(int progress, String summary) {
        if (progressBar == null) {
            return;
        }
        progressBar.setIndeterminate(progress == 0);
        progressBar.setProgress(progress);
        summaryView.setText(summary);
        int color = Color.WHITE;
        if (task.state == TaskState.FAIL) {
            color = Color.parseColor("#E51253");
        }
        if (task.state == TaskState.SUCCESS) {
            color = Color.parseColor("#61B948");
        }
        summaryView.setTextColor(color);

        updateButtons();
    }

    /**
     * Hides the row at once, before the list rebinds. The task leaves both taskQueue and allTasks,
     * so it is neither run nor counted; any work already running is not stopped here.
     */
    public void removeTask() {
        if (holder != null) {
            holder.itemView.setVisibility(View.INVISIBLE);
        }

        transferService.preferences.remove(this);
        if (category != null) category.removePreference(this);

        if (transferService.taskQueue.contains(task)) {
            transferService.taskQueue.remove(task);
        }
        if (transferService.allTasks.contains(task)) {
            transferService.allTasks.remove(task);
        }
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        this.holder = holder;

        // Only the buttons react to clicks, not the whole preference row
        holder.itemView.setClickable(false);

        titleView = (TextView) holder.findViewById(R.id.title);
        summaryView = (TextView) holder.findViewById(R.id.summary);
        progressBar = (ProgressBar) holder.findViewById(R.id.progressBar);
        cancelRetryButton = (Button) holder.findViewById(R.id.cancelRetry);
        skipButton = (Button) holder.findViewById(R.id.skip);

        // Skip and Clear both remove the row. The progress listener gets the queue size plus one,
        // for example 3 when two tasks remain queued, and the activity closes once allTasks is
        // empty.
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeTask();

                ProgressListener progressListener = transferService.progressListener;

                if (progressListener != null) {
                    progressListener.onProgress(transferService.taskQueue.size() + 1);
                }
                if (parentFragment.transferService.allTasks.size() == 0) {
                    // The download screen should be finished when all tasks are done
                    parentFragment.getActivity().onBackPressed();
                }

                transferService.notifyProgress();
            }
        });

        cancelRetryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (task == null) {
                    return;
                }
                // Retry needs a live ADB connection; otherwise the tap is ignored and the task
                // stays failed.
                if (task.state == TaskState.FAIL) {
                    if (transferService.adbService.adbConnection == null || !transferService.adbService.isConnected()) {
                        return;
                    }
                    transferService.enqueueTask(task);
                    task.message = "Waiting to retry...";
                    updateProgress(0, task.message);
                } else {
                    // A second tap while cancelling removes the task
                    if (task.state == TaskState.CANCELLING) {
                        removeTask();

                        ProgressListener progressListener = transferService.progressListener;

                        if (progressListener != null) {
                            progressListener.onProgress(transferService.taskQueue.size() + 1);
                        }
                        if (parentFragment.transferService.allTasks.size() == 0) {
                            // The download screen should be finished when all tasks are done
                            parentFragment.getActivity().onBackPressed();
                        }
                        transferService.notifyProgress();
                    } else {
                        // This cancels the task
                        if (task.transfer != null) {
                            task.transfer.cancel(true);
                        }
                        if (task.unzipper != null) {
                            task.unzipper.cancel(true);
                        }
                        if (task.downloader != null) {
                            task.downloader.cancel(true);
                        }

                        ProgressListener progressListener = transferService.progressListener;

                        if (progressListener != null) {
                            progressListener.onProgress(transferService.taskQueue.size() + 1);
                        }
                        // Set after the workers are cancelled, so a second tap takes the
                        // CANCELLING branch and removes the row.
                        task.state = TaskState.CANCELLING;
                        task.message = "Cancelling...";
                    }
                    updateProgress(0, task.message);
                }
                transferService.notifyProgress();
            }
        });

        // Runs on each bind. WAITING is forced to an empty determinate bar and FAIL or SUCCESS to
        // a full one, overriding the indeterminate bar that updateProgress sets when progress is
        // 0.
        progressBar.setMax(100);
        if (task != null) {
            titleView.setText(task.url);
            updateProgress(task.progress, task.message);
            if (task.state == TaskState.WAITING) {
                progressBar.setIndeterminate(false);
                progressBar.setProgress(0);
            }
            if (task.state == TaskState.FAIL || task.state == TaskState.SUCCESS) {
                progressBar.setIndeterminate(false);
                progressBar.setProgress(100);
            }
            updateButtons();
        }
    }

}
