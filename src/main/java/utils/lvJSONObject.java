/*
 * JSONObject subclass that only forwards the string-parsing and empty constructors.
 */
package utils;

import org.json.JSONException;
import org.json.JSONObject;

public class lvJSONObject extends JSONObject {

    public lvJSONObject(String json) throws JSONException
    {
        super(json);
    }

    public lvJSONObject() {}
}
