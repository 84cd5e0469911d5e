/*
 * Callback that receives a status message as one string.
 */
package side.quest.mobile;

public interface StatusListener {
    void onStatus(String status);
}
