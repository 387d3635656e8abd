/*
 * Links a Ws connection to chat handling: it registers a listener, shows connection-state changes
 * as toasts, and forwards each message to onMessage. onMessage turns the message's "mess" field
 * into a method name of the form OnMess<Name> and calls that public method on the UI thread with
 * the message's "response" object. Subclasses add handlers just by declaring such methods with a
 * JSONObject parameter. The usual sequence is "authorized", then Join with the stream name, then
 * "joined".
 */
package com.callenor.lv;

import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatBase extends Lv {
    Ws ws = null;
    String streamName = null;
    LvActivity activity = null;

    public ChatBase(Ws ws, String streamName) {
        this.ws = ws; // копируем линк на Ws
        this.streamName = streamName;
        // The activity is captured once, at construction; it is used for toasts and for posting
        // handlers to the UI thread.
        this.activity = Lv.mActivity;
        // Without a Ws no listener is set, so no messages or state changes reach this object.
        if(ws != null) ws.setListener(new Ws.OnEvent() {
            @Override
            public void onMessage(JSONObject msg) {
                ChatBase.this.onMessage(msg);
            }
            @Override
            public void onState(int state, String mess) {
                if(state == Ws.STATE_OPENED) {

                }
                // ": " and the reason are appended only when a message text is supplied.
                if(state == Ws.STATE_CLOSED) mToast("Соединение с чатом потеряно"+(mess != null ? ": "+mess : ""));
                if(state == Ws.STATE_ERROR) mToast("Ошибка соединения с чатом"+(mess != null ? ": "+mess : ""));
                if(state == Ws.STATE_RECONNECT) mToast("Пересоединяюсь с чатом...");
            }
        });

    }

    /**
     * Мобильный тостер, выплывающее сообщение
     */
    public void mToast(String text) {
        // The text is copied into a final local so that the anonymous Runnable can use it.
        final String t = text;
        // Toasts are posted to the UI thread through the activity; if there is no activity,
        // nothing is shown.
        if (this.activity != null) this.activity.runOnUiThread(new Runnable() {
            public void run() {
                Toast mToast = Toast.makeText(ChatBase.this.activity, "", Toast.LENGTH_SHORT);
                mToast.setText(t);
                mToast.show();
            }
        });
    }

    public void Join(String streamName) {
        ws.Join(streamName);
    }

    // Отправить текст
    public void sendMess(String mess) {
        if (this.ws != null) try {
            // Sends a "chat" event carrying the text and this object's room name.
            ws.send("chat", new JSONObject()
                    .put("text", mess)
                    .put("room", this.streamName)
            );
        } catch (JSONException e) {
            Lv.error(e.getMessage());
        }
    }

    public void leave() {
        if (this.ws != null) this.ws.close();
    }


    // Обработчик сообщений из веб-сокета
    public void onMessage(JSONObject msg) {
        // optString returns "" when "mess" is absent, so such messages are ignored.
        String mess = msg.optString("mess");
        final JSONObject data = msg.optJSONObject("response");
        if (mess.length() > 0) {
            // Only the first character is uppercased: "newPublish" becomes "OnMessNewPublish" and
            // "new_publish" becomes "OnMessNew_publish".
            String methodName = "OnMess" + mess.substring(0, 1).toUpperCase() + mess.substring(1);
            try {
                // getMethod finds only public methods, including inherited ones, whose single
                // parameter is JSONObject. data is null when "response" is missing or is not an
                // object.
                final Method method = this.getClass().getMethod(methodName, JSONObject.class);
                Lv.log("Fire: " + methodName);
                // Работаем в главном потоке активности
                this.activity.runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            // An exception thrown inside a handler arrives wrapped in
                            // InvocationTargetException and is only logged.
                            method.invoke(ChatBase.this, data);
                        } catch (IllegalArgumentException e) {
                            Lv.error(e.getMessage());
                            e.printStackTrace();
                        } catch (IllegalAccessException e) {
                            Lv.error(e.getMessage());
                            e.printStackTrace();
                        } catch (InvocationTargetException e) {
                            Lv.error(e.getMessage());
                            e.printStackTrace();
                        }
                    }
                });
            } catch (SecurityException e) {
                error(e.getMessage());
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                // Для этого сообщения нет обработчика
            }
        }
    }

    /* Далее вспомогательные обработчики сообщений из веб-сокета, названия методов всегда имеют вид
     *  OnMess<mess>, mess - приходящее поле ws сообщения
     */

    public void OnMessAuthorized(JSONObject data){
        mToast("Вход в чат...");
        // Joins the room given at construction once the server reports authorization.
        this.Join(this.streamName);
    }

    // Вошли в чат
    public void OnMessJoined(JSONObject data){
        if(activity != null) {
            Toast.makeText(this.activity, "В чате", Toast.LENGTH_SHORT).show();
        }
    }

    public void OnMessPing(JSONObject data){
        ws.send("pong");
    }

    public void OnMessError(String error){
        Lv.alert(error);
    }

    public void OnMessError(JSONObject data){
        // Each entry of "errors" becomes its own alert; without that array nothing is shown.
        JSONArray errors = data.optJSONArray("errors");
        if(errors != null) try {
            for (int i = 0; i < errors.length(); i++) {
                Lv.alert(errors.get(i).toString());
            }
        } catch (JSONException e) {
            Lv.error(e.getMessage());
        }
    }

    public void OnMessOpenAnother(JSONObject data) {
        Lv.alert("Чат уже открыт");
    }

}
