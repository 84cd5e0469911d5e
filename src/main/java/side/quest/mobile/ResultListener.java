package side.quest.mobile;

/**
 * ResultListener is an interface you can implement to receive a connection state
 * or output.
 */
public interface ResultListener {

    void onResult(final ConnectionState result);

    void onOutput(String headsetIp, String localIp);
}
