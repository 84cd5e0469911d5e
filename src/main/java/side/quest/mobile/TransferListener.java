/*
 * Callbacks registered with the transfer queue service. Each passes key and name strings, some add
 * a message or an Integer progress, and onFailed adds a boolean flag.
 */
package side.quest.mobile;

public interface TransferListener {
    void onWaiting(String key, String name, String message);
    void onInstalling(String key, String name);
    void onFinished(String key, String name, String message);
    void onDownloadProgress(Integer progress, String key, String name);
    void onFailed(String key, String name, String message, boolean rateLimit);
    void onStatus(String key, String name);
    void onInstallProgress(Integer progress, String key, String name);
    void onSuccess(String key, String name, String message);
}
