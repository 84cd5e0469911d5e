package side.quest.mobile;

/**
 * UnzipListener is an interface you can implement to receive updates during the Unzip process.
 */
public interface UnzipListener {

    void start();
    void onProgress(Integer percentage, String filetype);
    void onError(String text);
    /**
     * msg is null on success and otherwise describes the cancel or error. paths lists every file
     * whose extraction started.
     */
    void onFinish(String msg, String[] paths);
}
