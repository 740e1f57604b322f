package app.log;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class AppLog {

    /** The one logger of the library. */
    public static final AppLog LOG = new AppLog("AppLog");

    private final String tag;

    /**
     * Private: LOG is the only instance, so every message carries the tag "AppLog".
     */
    private AppLog(String tag) {
        this.tag = tag;
    }

    public void i(String msg) {
        Log.i(tag, msg);
    }

    public void e(String msg) {
        Log.e(tag, msg);
    }

    /**
     * Logs a JSON text indented, or as it is when it isn't JSON.
     */
    public void json(String text) {
        // Only objects and arrays are reindented, two spaces a level; a JSON string, number or
        // literal is logged unchanged.
        try {
            Object value = new JSONTokener(text).nextValue();
            if (value instanceof JSONObject) {
                text = ((JSONObject) value).toString(2);
            } else if (value instanceof JSONArray) {
                text = ((JSONArray) value).toString(2);
            }
        } catch (JSONException e) {
            // not JSON: logged as it is
        }
        Log.i(tag, text);
    }
}
