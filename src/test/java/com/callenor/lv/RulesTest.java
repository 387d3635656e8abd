/*
 * Checks the request rules of Api and a few small helpers. run turns one ajax or exec call into a
 * string, "ok" or "error: " plus the text, and waits for it. answered points Lv.uri at a separate
 * HttpServer that gives every request the same status and body, so each rule can be checked on its
 * own.
 */
package com.callenor.lv;

import android.content.pm.PackageManager;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import utils.PermsUtils;
import utils.UrlImageParser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class RulesTest extends AppTest {

    /** Runs one request; gives "ok" or "error: " and the text. */
    private String run(Api api, String call, boolean ajax) throws Exception {
        final String[] result = new String[1];
        Api.ApiResult handler = new Api.ApiResult() {
            public void success(JSONObject data) {
                result[0] = "ok";
            }

            public void error(String text) {
                result[0] = "error: " + text;
            }
        };
        // ajax and exec follow different rules, as the tests below show.
        if (ajax) api.ajax(call, handler);
        else api.exec(call, handler);
        waitFor(call, new Cond() {
            boolean ok() {
                return result[0] != null;
            }
        });
        return result[0];
    }

    /** The same request against a server that always answers body with status. */
    private String answered(final int status, final String body, boolean ajax) throws Exception {
        // Port 0 takes any free port, which is read back for Lv.uri. The finally block stops the
        // server even when the wait fails.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws java.io.IOException {
                byte[] bytes = body.getBytes("UTF-8");
                exchange.sendResponseHeaders(status, bytes.length);
                exchange.getResponseBody().write(bytes);
                exchange.close();
            }
        });
        server.start();
        Lv.uri = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            return run(new Api(), "foo", ajax);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void ajaxCallsAjaxPhp() throws Exception {
        signIn("anna");
        Api report = new Api();
        // The report text travels as the mess field; a request without it is refused.
        report.set("mess", "отчет");
        assertEquals("ok", run(report, "debug", true));
        assertEquals("отчет", site.debugReports.get(0));
        assertEquals("error: Пустой отчет", run(new Api(), "debug", true));
    }

    @Test
    public void execNeedsErrorKeyAndReportsNetworkFailures() throws Exception {
        // exec reads the error key even on success, so a body without it surfaces the JSON
        // library's missing-key message. A 500 status gives the network error instead.
        assertEquals("error: No value for error", answered(200, "{\"data\": {}}", false));
        assertEquals("error: Ошибка сети, проверьте соединение", answered(500, "{\"error\": \"\"}", false));
    }

    @Test
    public void ajaxDecidesByRes() throws Exception {
        // For ajax, a res array is an error whose parts are joined by spaces with tags removed:
        // "<b>раз</b>" and "два" give "раз два". A res of "0", 0 or null gives the generic error,
        // while false counts as success.
        assertEquals("error: раз два", answered(200, "{\"res\": [\"<b>раз</b>\", \"два\"]}", true));
        assertEquals("error: Ошибка", answered(200, "{\"res\": \"0\"}", true));
        assertEquals("error: Ошибка", answered(200, "{\"res\": 0}", true));
        assertEquals("error: Ошибка", answered(200, "{\"res\": null}", true));
        assertEquals("ok", answered(200, "{\"res\": false}", true));
    }

    @Test
    public void dialogWwwPostAddsTheToken() throws Exception {
        SettingsActivity screen = open(SettingsActivity.class);
        HashMap<String, String> post = new HashMap<>();
        post.put("q", "a b");
        Lv.session = "s";
        // With no token the call alerts and leaves the map without _token. dialog() takes the
        // first alert dialog shown, so alert reads the second.
        screen.dialogWwwPost("Поиск", "/search", post);
        dialog();
        assertEquals("Токет не получен", alert());
        assertFalse(post.containsKey("_token"));

        Lv.token = "t";
        screen.dialogWwwPost("Поиск", "/search", post);
        // Once a token is set, it is written into the caller's own map.
        assertEquals("t", post.get("_token"));
    }

    @Test
    public void wsDisconnectsAndReconnectsUnlessStopped() throws Exception {
        signIn("boris");
        final Ws ws = Lv.getWs();
        waitFor("open socket", new Cond() {
            boolean ok() {
                return ws.opened;
            }
        });
        // Frames are fed straight into the client object, as if the server had sent them.
        final Object first = field(ws, "ws");
        ((WebSocketClient) first).onMessage("{\"disconnect\": 1}");
        waitFor("reconnect", new Cond() {
            boolean ok() throws Exception {
                ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
                return ws.opened && field(ws, "ws") != first;
            }
        });

        ((WebSocketClient) field(ws, "ws")).onMessage("{\"stopReconnect\": 1, \"disconnect\": 1}");
        // Twenty rounds of 200 ms of looper time give any pending reconnect the chance to fire
        // before the checks.
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        assertFalse(ws.opened);
        assertNull(field(ws, "ws"));
    }

    @Test
    public void frameSizeFitsTheStrides() {
        // Each side rounds down to a multiple of its stride: 400 to 384, 300 to 288, and 10 or 7
        // to 0.
        assertArrayEquals(new int[]{640, 480}, StreamChatActivity.getWHByStride(640, 480, 16, 16));
        assertArrayEquals(new int[]{384, 288}, StreamChatActivity.getWHByStride(400, 300, 16, 16));
        assertArrayEquals(new int[]{0, 0}, StreamChatActivity.getWHByStride(10, 7, 16, 16));
    }

    @Test
    public void permissionsNeedEveryGrant() {
        // An empty result counts as refused, and every entry must be granted.
        assertFalse(PermsUtils.verifyPermissions(new int[0]));
        assertFalse(PermsUtils.verifyPermissions(new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED}));
        assertTrue(PermsUtils.verifyPermissions(new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED}));
    }

    @Test
    public void imagesLoadFromSiteAddressOnceCached() throws Exception {
        SettingsActivity screen = open(SettingsActivity.class);
        final UrlImageParser parser = new UrlImageParser(new TextView(screen), screen);
        final String address = site.base + "/img/smile.png";
        // A path starting with / is resolved against the site address, which is also the cache
        // key, so the second call returns the cached instance.
        parser.getDrawable("/img/smile.png");
        waitFor("the image", new Cond() {
            boolean ok() {
                return UrlImageParser.mDrawableCache.containsKey(address);
            }
        });
        assertSame(UrlImageParser.mDrawableCache.get(address), parser.getDrawable("/img/smile.png"));
    }
}
