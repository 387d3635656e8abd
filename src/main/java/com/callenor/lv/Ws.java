/*
 * Keeps one WebSocket connection to a URI alive and fans its traffic out to registered OnEvent
 * listeners. The constructor connects at once with a session cookie, user agent and origin header.
 * Each opened connection starts a 30-second ping timer. Remote closes and errors null the socket,
 * report a state and call reconnect. reconnect retries on the main looper with a growing pause
 * until a server message or close() sets stopReconnect. Outgoing calls wrap a name and a data
 * object into one JSON string.
 */
package com.callenor.lv;

import android.os.Handler;
import android.os.Looper;

import java.net.URI;
import java.nio.channels.NotYetConnectedException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

import utils.lvJSONObject;

class Ws {

    public static int STATE_OPENED = 1;
    public static int STATE_CLOSED = 2;
    public static int STATE_RECONNECT = 3;
    public static int STATE_ERROR = 4;
    public static int STATE_CLOSED_MANUAL = 5;

    private ArrayList<OnEvent> _listeners = new ArrayList<>(0);
    private static Map<String, String> headers = new HashMap<String, String>();

    /**
     * True only between onOpen and the next close, closing or error callback; send refuses to send
     * while it is false.
     */
    public volatile Boolean opened = false;

    private static int timeout = 5;

    private Timer timerPing;
    private Ping timerTaskPing;

    private volatile int reconnectCount = 0;
    /**
     * Once set, reconnect returns without retrying. It is set by close(), by a server message
     * carrying stopReconnect, or after more than 1000 attempts.
     */
    private volatile boolean stopReconnect = false;

    private int _reconnectPause = 1000;
    private volatile int reconnectPause = _reconnectPause;

    private volatile WebSocketClient ws = null;
    private URI uri = null;
    private int pingInterval = 30*1000;//ms
    private int idObject = 0;//debug

    public Ws(URI my_uri) {
        idObject = System.identityHashCode(this);//debug
        uri = my_uri;
        connect();
    }

    private void startPing() {
        stopPing();

        timerPing = new Timer();
        timerTaskPing = new Ping();

        // The first ping fires one interval after opening, then every 30 seconds on the Timer's
        // own thread.
        timerPing.schedule(timerTaskPing, pingInterval, pingInterval);
    }

    private void stopPing() {

        if (timerPing != null)
            timerPing.cancel();
    }

    private void connect() {

        Lv.log("Connecting... " + uri);

        Map<String, String> headers = new HashMap<>();//input headers
        // The session is sent as a cookie on the handshake.
        headers.put("Cookie", "callenor=" + Lv.session);
        headers.put("User-Agent", Lv.userAgent);
        headers.put("Origin", "Android app");

        ws = new WebSocketClient(uri, new Draft_17(), headers, timeout * 1000) {

            @Override
            public void onOpen(ServerHandshake handshakedata) {

                Lv.log("new connection opened");

                // A successful open resets the backoff to 1000 ms and the attempt count to zero.
                reconnectPause = _reconnectPause;
                reconnectCount = 0;
                opened = true;
                startPing();

                for (int i = 0; i < _listeners.size(); i++) {
                    _listeners.get(i).onState(STATE_OPENED, "");
                }
            }

            @Override
            public void onMessage(String message) {

                Lv.log("received message: " + message);

                // отправим сообщение во все реги чтобы они его разослали
                for (int i = 0; i < _listeners.size(); i++) {

                    try {

                        // The text is parsed again for each listener, so with no listeners the
                        // stopReconnect and disconnect keys are never looked at.
                        JSONObject mess = new JSONObject(message);

                        if (mess.has("stopReconnect")) {
                            Lv.log("stopReconnect");
                            stopReconnect = true;
                        }

                        if (mess.has("disconnect")) {
                            close();
                        }

                        _listeners.get(i).onMessage(mess);
                    } catch (JSONException e) {
                        Lv.error(e.getMessage());
                    }
                }


            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                // The close codes are documented in class org.java_websocket.framing.CloseFrame

                opened = false;

                // Closes that were not started by the server are ignored here. So is any close
                // after close() or another callback has already nulled ws; this keeps one failure
                // from scheduling two reconnects.
                if (!remote || ws == null) {
                    return;
                }

                Lv.error("ws close, code: " + code + ", additional info: " + reason + ", remote: " + (remote ? "yes" : "no"));

                ws = null;

                for (int i = 0; i < _listeners.size(); i++) {
                    _listeners.get(i).onState(STATE_CLOSED, reason);
                }

                Ws.this.reconnect();
            }

            @Override
            public void onClosing(int code, String reason, boolean remote) {
                opened = false;

                if (ws != null) {
                    if (remote) {
                        Lv.error("ws closing, code: " + code + ", additional info: " + reason + ", remote: " + (remote ? "yes" : "no"));
                    }

                    ws = null;

                    for (int i = 0; i < _listeners.size(); i++) {
                        // A remote closing is reported as STATE_CLOSED, and a local one as
                        // STATE_CLOSED_MANUAL.
                        _listeners.get(i).onState((remote) ? STATE_CLOSED : STATE_CLOSED_MANUAL, reason);
                    }

                    Ws.this.reconnect();
                }
            }

            @Override
            public void onError(Exception ex) {
                opened = false;

                if (ws !=  null) {
                    Lv.error("an error occurred:" + ex.getMessage());

                    ws = null;

                    for (int i = 0; i < _listeners.size(); i++) {
                        _listeners.get(i).onState(STATE_ERROR, ex.getMessage());
                    }

                    Ws.this.reconnect();
                }
            }

        };

        ws.connect();
    }

    public void close() {
        Lv.log("Ws close: " + idObject);

        opened = false;

        if (ws != null) {
            // stopReconnect is set and ws is nulled so that the close callbacks that follow do not
            // schedule a retry.
            stopReconnect = true;
            ws.close();
            ws = null;
        } else {
            Lv.error("ws null");
        }

        stopPing();
    }

    private void reconnect() {
        // A non-null ws means a connection attempt is already in place.
        if ((stopReconnect) || (ws != null)) {
            return;
        }

        Lv.error("try reconnect...");

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable(){
            public void run() {
                // The count rises before connecting. After the 10th attempt the pause becomes 5 s,
                // after the 100th it becomes 60 s, and the 1001st attempt is the last.
                reconnectCount++;
                Lv.error("reconnect ws: " + reconnectCount);
                connect();

                if (reconnectCount == 10) {
                    reconnectPause = 5000;

                } else if (reconnectCount == 100) {
                    reconnectPause = 60000;
                }

                if (reconnectCount > 1000) {
                    stopReconnect = true;
                }

                for (int i = 0; i < _listeners.size(); i++) {
                    _listeners.get(i).onState(STATE_RECONNECT, String.valueOf(reconnectCount));
                }
            }
        }, reconnectPause);
    }

    public void setListener(OnEvent callback) {
        _listeners.add(callback);
    }

    private void fire(String event, Object... args){
    }

    public void send(String mess) {
        send(mess, new JSONObject());
    }

    public void send(String mess, JSONObject obj) {
        // Messages are dropped with a log line while the socket is missing or not yet opened;
        // nothing is queued.
        if (ws ==  null || !opened) {
            Lv.error("ws is null: " + idObject);
            return;
        }
        try {
            // The result has the form {"mess": name, "data": obj}, so send("ping") produces
            // {"mess":"ping","data":{}}.
            lvJSONObject message = (lvJSONObject) new lvJSONObject()
                    .put("mess", mess)
                    .put("data", obj);
            // отправлять на сервер обьект message похоже нельзя
            // в начале передавать его тхлько как String поэтому преобразуем
            String m = message.toString();
            Lv.log("Send ws: " + m);
            ws.send(m);
        } catch (JSONException e) {
            Lv.error(e.getMessage());
        } catch (NotYetConnectedException e) {
            Lv.error(e.getMessage());
        } catch (WebsocketNotConnectedException e) {
            Lv.error("ws not connected: " + idObject);
        }
    }

    /**
     * Sends a join whose data holds the room name and the mobile_app flag "1".
     */
    public void Join(String streamName) {
        try {
            // join stream
            send("join", new JSONObject()
                    .put("room", streamName)
                    .put("mobile_app", "1") //TODO перенести в Lv! не здесь!
            );

        } catch (JSONException e) {
            Lv.error(e.getMessage());
        }
    }

    /**
     * Runs on the Timer thread and uses send, so pings are dropped while the socket is not open.
     */
    class Ping extends TimerTask {

        public void run() {
            Lv.log("ping");
            send("ping");
        }
    }

    // класс события от ws для передачи событий об изменении состояния ws, ошибках, результатах запросов
    interface OnEvent {

        void onMessage(JSONObject mess);
        void onState(int state, String message);
    }
}
