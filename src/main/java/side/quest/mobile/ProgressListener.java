/*
 * Callback that receives a single int progress value.
 */
package side.quest.mobile;

public interface ProgressListener {
    void onProgress(int progress);
}
