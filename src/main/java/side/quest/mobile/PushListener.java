package side.quest.mobile;

/**
 * PushListener is an interface you can implement to receive updates during the transfer process.
 */
public interface PushListener {

    void start();
    /**
     * AdbPushTask always passes showPerc as true and time as 0.
     */
    void onProgress(Integer percentage, boolean showPerc, long time);
    void onError(String text);
    /**
     * AdbPushTask passes the file length as time, or 0 when not connected.
     */
    void onFinish(String msg, long time);
}
