/*
 * Base for Robolectric tests that run the app against a local Site, started before each test and
 * stopped after it, with Lv's static state pointed at that site and cleared. Tests act through
 * polling helpers: waitFor idles the main looper every 20 ms until a condition holds. dialog,
 * alert and started build on waitFor to hand out each shown alert dialog or started activity once.
 * Other helpers sign in through the app, act as other users straight over HTTP, replay a page's
 * bridge calls into a web view, and open a second chat socket.
 */
package com.callenor.lv;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import site.Site;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Runs the app under Robolectric against a fresh site stand-in for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    Site site;
    /**
     * Index of the next shown dialog not yet handed out. JUnit makes a new instance per test, so
     * it starts at 0 each time.
     */
    private int dialogsSeen = 0;

    /**
     * Condition polled by waitFor; an exception it throws ends the wait.
     */
    abstract static class Cond {
        abstract boolean ok() throws Exception;
    }

    @Before
    public void startSite() throws Exception {
        site = new Site(0, 0, 200);
        // Lv's statics outlive a test, so each one a test may touch is reset here: the address
        // points to this site, session data is emptied, and user, stream, activity and chat are
        // set to null.
        Lv.proto = "http";
        Lv.domain = "127.0.0.1";
        Lv.uri = site.base;
        Lv.session = Lv.token = Lv.wsServerUri = Lv.daemonAlias = "";
        Lv.auth = false;
        Lv.user = Lv.stream = null;
        Lv.mActivity = null;
        Lv.DaemonChat = null;
    }

    @After
    public void stopSite() throws Exception {
        // Ends every process started under this test JVM, so none outlives the test.
        for (Iterator<ProcessHandle> logcat = ProcessHandle.current().descendants().iterator(); logcat.hasNext(); ) {
            logcat.next().destroy();
        }
        site.stop();
    }

    /** Idles the main looper while requests and socket frames travel, until cond holds. */
    void waitFor(String what, Cond cond) throws Exception {
        // Idles and checks at once, then every 20 ms for up to 10 s (about 500 rounds). Idling
        // first lets callbacks posted to the main thread run before each check.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            ShadowLooper.idleMainLooper();
            if (cond.ok()) return;
        }
        fail("Timed out waiting for " + what);
    }

    void idle(int ms) throws Exception {
        // Runs ms / 20 rounds of idling plus a 20 ms sleep: idle(500) gives 25 rounds, and
        // anything under 20 gives none.
        for (int i = 0; i < ms / 20; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    /** The next alert dialog that the app shows (alerts, popups, web dialogs). */
    Dialog dialog() throws Exception {
        final List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Non-alert dialogs are skipped for good, and the one returned is counted as seen, so each
        // alert dialog comes back once, in the order shown.
        waitFor("a dialog", new Cond() {
            boolean ok() {
                while (dialogsSeen < dialogs.size() && !(dialogs.get(dialogsSeen) instanceof AlertDialog)) dialogsSeen++;
                return dialogsSeen < dialogs.size();
            }
        });
        return dialogs.get(dialogsSeen++);
    }

    String alert() throws Exception {
        // The dialog must hold a TextView with android.R.id.message, as a plain alert does.
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    Intent started() throws Exception {
        final Intent[] next = new Intent[1];
        waitFor("an activity start", new Cond() {
            boolean ok() {
                // getNextStartedActivity consumes one start per call, so each call to started
                // returns the next start not yet taken.
                return (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;
            }
        });
        return next[0];
    }

    @SuppressWarnings("unchecked")
    <T extends Activity> T open(Intent intent) throws Exception {
        // The class comes from the intent's explicit component, so an intent without one fails
        // here. setup brings the activity up to resumed and visible.
        return Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
    }

    <T extends Activity> T open(Class<T> cls) throws Exception {
        return open(new Intent(RuntimeEnvironment.getApplication(), cls));
    }

    PlayerActivity player(String alias) throws Exception {
        return open(new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class).putExtra("streamAlias", alias));
    }

    static Object field(Object object, String name) throws Exception {
        // getDeclaredField looks only at the object's exact runtime class, not its superclasses.
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    /** Signs the app in through Lv.auth, as MainActivity does. */
    void signIn(final String login) throws Exception {
        Lv.auth(login, login + "-pass", new Lv.OnRequest() {
            public void success() { }
            public void error(String error) { fail(error); }
        });
        waitFor("sign-in", new Cond() {
            boolean ok() {
                // Waits for this very login, so a user signed in by an earlier call does not
                // satisfy it.
                return Lv.user != null && Lv.user.optString("login").equals(login);
            }
        });
    }

    /** A request to the site from outside the app: form is posted when given. */
    String http(String path, String session, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(site.base + path).openConnection();
        if (session != null) c.setRequestProperty("Cookie", "callenor=" + session);
        // setDoOutput makes the connection send a POST. The form goes as given, without URL
        // encoding.
        if (form != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(form.getBytes("UTF-8"));
        }
        InputStream in = c.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // getInputStream throws on an error status, so a failing request fails the test; the body
        // is read one byte at a time to the end.
        for (int b; (b = in.read()) >= 0; ) out.write(b);
        return out.toString("UTF-8");
    }

    /** Another user's session, signed in on the site (its data: session, token, user). */
    JSONObject session(String login) throws Exception {
        return new JSONObject(http("/api/auth", null, "login=" + login + "&pass=" + login + "-pass")).getJSONObject("data");
    }

    /** That user goes live; gives the stream's data. */
    JSONObject goLive(String login) throws Exception {
        JSONObject s = session(login);
        return new JSONObject(http("/api/stream", s.getString("session"), "_token=" + s.getString("token"))).getJSONObject("data");
    }

    /** Plays a page in the app's web view as a browser would: page start, then its bridge calls. */
    void page(WebView view, String url, String html) {
        shadowOf(view).getWebViewClient().onPageStarted(view, url, null);
        Www.JSHandler bridge = (Www.JSHandler) shadowOf(view).getJavascriptInterface("LvMobileAppInterface");
        // Each receiver('name', 'json') becomes one bridge call, with &quot; and then &amp;
        // undone. So &amp;quot; comes out as &quot;, a single level of unescaping.
        Matcher m = Pattern.compile("receiver\\('(\\w+)', '([^']*)'\\)").matcher(html);
        while (m.find()) bridge.receiver(m.group(1), m.group(2).replace("&quot;", "\"").replace("&amp;", "&"));
    }

    /** A second chat connection beside the app's, for the given session. */
    class Peer extends WebSocketClient {
        /**
         * Filled on the socket's own thread and read and pruned by the test thread, hence a
         * copy-on-write list.
         */
        final List<JSONObject> frames = new CopyOnWriteArrayList<>();

        Peer(String session) throws Exception {
            // The session travels as a cookie on the handshake, and connectBlocking returns once
            // the handshake is done.
            super(URI.create(site.wsUri), new Draft_17(), Collections.singletonMap("Cookie", "callenor=" + session), 0);
            connectBlocking();
        }

        void send(String mess, JSONObject data) throws Exception {
            send(new JSONObject().put("mess", mess).put("data", data).toString());
        }

        JSONObject await(final String mess) throws Exception {
            final JSONObject[] found = new JSONObject[1];
            waitFor(mess, new Cond() {
                boolean ok() {
                    // The first matching frame is removed, so each frame answers only one await.
                    for (JSONObject f : frames) if (f.optString("mess").equals(mess) && frames.remove(f)) return (found[0] = f) != null;
                    return false;
                }
            });
            // Gives the frame's response object, or null when it has none.
            return found[0].optJSONObject("response");
        }

        public void onOpen(ServerHandshake handshake) { }
        public void onMessage(String message) {
            try {
                frames.add(new JSONObject(message));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        public void onClose(int code, String reason, boolean remote) { }
        public void onError(Exception ex) { }
    }
}
