package side.quest.mobile;

import org.json.JSONObject;

// Contains a 'callback' function that can be passed around to
// receive a JSON object
public interface JsonCallback {
    void onJsonReceived(JSONObject json);
}
