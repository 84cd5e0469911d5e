package side.quest.mobile;

public interface FinishListener {
    /**
     * A method you can implement to receive notice when the work finishes.
     */
    void onFinished();
}
