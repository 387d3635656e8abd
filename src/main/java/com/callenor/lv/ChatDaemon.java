/*
 * A ChatBase whose only added handler reloads the stream list when "newPublish" arrives while a
 * MainActivity is in front.
 */
package com.callenor.lv;

import org.json.JSONObject;

public class ChatDaemon extends ChatBase {
    public ChatDaemon(Ws ws, String streamName) {
        super(ws, streamName);
    }

    public void OnMessNewPublish(JSONObject data) {
        if(Lv.mActivity != null && Lv.mActivity.isInFront && Lv.mActivity instanceof MainActivity){
            ((MainActivity) Lv.mActivity).showStreams();
        }

    }

}
