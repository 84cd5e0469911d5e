package side.quest.mobile;

/**
 * OutputListener is an interface you can implement to receive the result
 * of the output from commands.
 */
public interface OutputListener {

    void onOutput(String output);
    void onError(String error);
}
