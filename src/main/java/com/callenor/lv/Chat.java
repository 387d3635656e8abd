/*
 * Chat logic for one stream's room in StreamChatActivity, adding room-specific OnMess handlers
 * that ChatBase calls by name and a ban action sent through Api. The constructor casts
 * Lv.mActivity, so it must run while a StreamChatActivity is current.
 */
package com.callenor.lv;

import org.json.JSONObject;

public class Chat extends ChatBase {
    StreamChatActivity chatActivity = null;

    public Chat(Ws ws, String streamName) {
        super(ws, streamName);
        chatActivity = (StreamChatActivity) Lv.mActivity;
    }

    /**
     * Бан юзера с полными параметрами
     */
    public void ban(JSONObject mess){
        // mess must hold an "owner" object that itself contains an "info" object; the ban fields
        // are read from both.
        Lv.log("ban"); Lv.log(mess);
        JSONObject owner = mess.optJSONObject("owner");
        JSONObject info = owner.optJSONObject("info");
        // setActivity is not called on this Api, so its overlay steps only log "No activity".
        Api req = new Api();
        // An empty room name is sent when no stream name was given.
        req.set("room", this.streamName != null ? this.streamName : "");
        req.set("scope", "chat");
        req.set("nickname", owner.optString("nickname"));
        req.set("client_id", owner.optString("id"));
        req.set("sid", owner.optString("sid"));
        req.set("uid", info.optString("uid"));
        req.set("ip", owner.optString("ip"));
        req.exec("ban", new Api.ApiResult() {
            @Override
            public void success(JSONObject msg) {
                Lv.log(msg);
            }

            @Override
            public void error(String msg) {
                Lv.error(msg);
            }
        });
    }

    public void OnMessBan(JSONObject data) {
        Lv.alert("Вы забанены");
    }

    /**
     * Reached when an incoming message has mess "updateRoom".
     */
    public void OnMessUpdateRoom(JSONObject data) {
        if(chatActivity != null) chatActivity.updateStat(data);
    }

    @Override
    public void OnMessOpenAnother(JSONObject data) {
        Lv.alert("Чат уже открыт");
    }

    // Новый текст в чате
    public void OnMessMessage(JSONObject data) {
        if(chatActivity != null) chatActivity.drawChatMess(data);
    }

}
