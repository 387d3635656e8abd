/*
 * Covers the app's screens against the local site. It checks the main screen's header and sign-in
 * state, sign-in from saved keys, and the login and profile pages through their JavaScript bridge.
 * It also checks the stream list, settings, the drawer and options menus, the crash handler chain
 * and the launcher shortcut. Most steps act as a user would, then wait for a started activity or
 * an alert through the helpers in AppTest.
 */
package com.callenor.lv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.Menu;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import utils.UrlImageParser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ScreensTest extends AppTest {

    private String loaded(Activity activity, int id) {
        return shadowOf((WebView) activity.findViewById(id)).getLastLoadedUrl();
    }

    @Test
    public void startShowsHeaderBySignInAndAlertsOffline() throws Exception {
        MainActivity main = open(MainActivity.class);
        assertEquals(View.VISIBLE, main.buttonLogin.getVisibility());
        assertFalse(main.menu.findItem(R.id.logout).isVisible());
        // Takes the activity start the main screen makes on opening, so the next started() sees
        // the click's.
        started();
        main.startMyStream.performClick();
        assertEquals(LoginActivity.class.getName(), started().getComponent().getClassName());

        signIn("anna");
        // the avatar loads beside the screen: its server answers only once the screen is up
        final CountDownLatch up = new CountDownLatch(1);
        final boolean[] answeredAfter = new boolean[1];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    // The handler blocks until the latch opens after open() returns, and records
                    // whether that happened within 5 s.
                    answeredAfter[0] = up.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                // It answers with a redirect to the site's image, so the cache stays keyed by the
                // address the user record holds.
                exchange.getResponseHeaders().add("Location", site.base + "/img/anna.png");
                exchange.sendResponseHeaders(302, -1);
                exchange.close();
            }
        });
        server.start();
        final String address = "http://127.0.0.1:" + server.getAddress().getPort() + "/anna.png";
        Lv.user.put("avatar", address);
        main = open(MainActivity.class);
        up.countDown();
        assertEquals("Анна", ((TextView) main.header.findViewById(R.id.userNickName)).getText().toString());
        final ImageView avatar = (ImageView) main.header.findViewById(R.id.userAvatar);
        waitFor("the avatar", new Cond() {
            boolean ok() {
                return avatar.getDrawable() == UrlImageParser.mDrawableCache.get(address);
            }
        });
        server.stop(0);
        // True only if the request was answered after the screen was up, so loading the avatar did
        // not hold up opening it.
        assertTrue(answeredAfter[0]);
        assertEquals(View.GONE, main.buttonLogin.getVisibility());
        assertTrue(main.menu.findItem(R.id.logout).isVisible());

        Lv.session = "";
        // An empty session and no active network give the offline alert on opening.
        shadowOf((ConnectivityManager) Lv.mContext.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        open(MainActivity.class);
        assertTrue(alert().startsWith("У вас нет соединения с интернетом"));
    }

    @Test
    public void startSignsInWithSavedKeyThenOpensLogin() throws Exception {
        Lv.loginSaved = "anna";
        // The saved key is the pass value from the user record, not the plain password.
        Lv.passSaved = session("anna").getJSONObject("user").getString("pass");
        open(MainActivity.class);
        assertEquals(LoginActivity.class.getName(), started().getComponent().getClassName());
        assertTrue(Lv.auth);
        assertEquals("Анна", Lv.user.getString("nickname"));
        // Sign-in also fills the socket address from the site and the daemon alias.
        assertEquals(site.wsUri, Lv.wsServerUri);
        assertEquals("daemon", Lv.daemonAlias);
        assertFalse(Lv.session.isEmpty() || Lv.token.isEmpty());

        Lv.session = "";
        // A stale key with no session ends in the wrong-credentials alert.
        Lv.passSaved = "old key";
        open(MainActivity.class);
        assertEquals("Неверный логин или пароль", alert());
    }

    @Test
    public void loginPageSignsInAndOutOnlyFromTheSite() throws Exception {
        open(MainActivity.class);
        LoginActivity login = open(started());
        String url = shadowOf(login.loginWeb).getLastLoadedUrl();
        assertEquals(site.base + "/login", url);
        // The page is loaded with the app's session set as a cookie for its address.
        assertEquals("callenor=" + Lv.session, CookieManager.getInstance().getCookie(url));

        String signedIn = http("/login", Lv.session, "login=anna&pass=anna-pass");
        // The same signed-in page under another host is ignored: no sign-in and no screen started.
        page(login.loginWeb, "http://other.example/login", signedIn);
        assertFalse(Lv.auth);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // The token is blanked, so a non-empty one afterwards shows it came from the page.
        Lv.token = "";
        page(login.loginWeb, url, signedIn);
        assertEquals(MainActivity.class.getName(), started().getComponent().getClassName());
        assertTrue(Lv.auth);
        assertFalse(Lv.token.isEmpty());
        // A sign-in from the page saves the login and the stored pass as settings.
        assertEquals("anna", Lv.getSetting("login"));
        assertEquals(Lv.user.getString("pass"), Lv.getSetting("pass"));

        page(login.loginWeb, url, "receiver('logout', '{}')");
        assertFalse(Lv.auth);
    }

    @Test
    public void streamListOpensPlayerOrOutsideViewer() throws Exception {
        goLive("anna");
        signIn("boris");
        MainActivity main = open(MainActivity.class);
        WebView list = (WebView) main.findViewById(R.id.streamsList);
        assertEquals(site.base + "/list/", shadowOf(list).getLastLoadedUrl());

        // The list page's own bridge calls, replayed, open the player for the live stream's alias.
        page(list, site.base + "/list/", http("/list/", Lv.session, null));
        Intent player = started();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("anna", player.getStringExtra("streamAlias"));

        // A stream with type hls and a URL opens in an outside viewer through ACTION_VIEW instead.
        page(list, site.base + "/list/", "receiver('streamClick', '{\"alias\":\"x\",\"type\":\"hls\",\"url\":\"http://video.example/x\"}')");
        Intent outside = started();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("http://video.example/x", outside.getDataString());
    }

    @Test
    public void newPublishReloadsListOnlyWhileMainIsInFront() throws Exception {
        signIn("boris");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        final WebView list = (WebView) main.get().findViewById(R.id.streamsList);
        Cond reloaded = new Cond() {
            boolean ok() {
                return shadowOf(list).getLastLoadedUrl().endsWith("/list/");
            }
        };
        // Lets the loads started on opening settle before the list is blanked as a marker.
        idle(500);
        list.loadUrl("about:blank");
        goLive("anna");
        waitFor("reload", reloaded);

        // Paused behind a player, the main screen ignores a new publish, so the marker stays.
        main.pause();
        ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class,
                new Intent().putExtra("streamAlias", "anna")).setup();
        list.loadUrl("about:blank");
        goLive("vera");
        idle(500);
        assertEquals("about:blank", shadowOf(list).getLastLoadedUrl());

        // Once the player is destroyed and main is resumed, Lv.mActivity points at main again and
        // reloads resume.
        player.pause().stop().destroy();
        main.resume();
        assertEquals(main.get(), Lv.mActivity);
        goLive("anna");
        waitFor("reload after Back", reloaded);
    }

    @Test
    public void settingsLoadAndSaveBandwidth() throws Exception {
        Lv.putSetting("bandwidthFull", "1");
        SettingsActivity settings = open(SettingsActivity.class);
        CheckBox box = (CheckBox) settings.findViewById(R.id.bandwidth);
        assertTrue(box.isChecked());
        box.setChecked(false);
        settings.findViewById(R.id.buttonSave).performClick();
        assertEquals("0", Lv.getSetting("bandwidthFull"));
        assertEquals("Сохранено", alert());

        // Only "1" counts as checked; "true" leaves the box clear.
        Lv.putSetting("bandwidthFull", "true");
        assertFalse(((CheckBox) open(SettingsActivity.class).findViewById(R.id.bandwidth)).isChecked());
    }

    @Test
    public void drawerLogsOutOpensProfileAndHome() throws Exception {
        signIn("anna");
        final MainActivity main = open(MainActivity.class);
        Menu drawer = main.menu;

        drawer.performIdentifierAction(R.id.profile, 0);
        ProfileActivity profile = open(started());
        String url = loaded(profile, R.id.profileWeb);
        assertEquals(site.base + "/profile", url);
        assertEquals("callenor=" + Lv.session, CookieManager.getInstance().getCookie(url));
        // The profile page served with logout=1 signs the app out through its bridge calls.
        page(profile.profileWeb, url, http("/profile?logout=1", Lv.session, null));
        assertFalse(Lv.auth);

        signIn("anna");
        drawer.performIdentifierAction(R.id.home, 0);
        assertEquals(MainActivity.class.getName(), started().getComponent().getClassName());

        // Logout completes asynchronously, so the test waits for the login button. Logout also
        // clears the saved pass and the daemon chat.
        drawer.performIdentifierAction(R.id.logout, 0);
        waitFor("logout", new Cond() {
            boolean ok() {
                return main.buttonLogin.getVisibility() == View.VISIBLE;
            }
        });
        assertFalse(Lv.auth || drawer.findItem(R.id.logout).isVisible());
        assertEquals("", Lv.getSetting("pass"));
        assertNull(Lv.DaemonChat);

        // With no session, opening the profile gives the expired-session alert.
        Lv.session = "";
        open(ProfileActivity.class);
        assertEquals("Сессия истекла", alert());
    }

    @Test
    public void optionsMenuShowsVersionSendsDebugAndExits() throws Exception {
        signIn("anna");
        MainActivity main = open(MainActivity.class);
        idle(100);
        Menu menu = main.toolbar.getMenu();
        assertEquals(Lv.appVersion, menu.findItem(R.id.appVer).getTitle().toString());
        assertTrue(Lv.appVersion.startsWith("1.0, "));

        main.onOptionsItemSelected(menu.findItem(R.id.sendDebug));
        assertEquals("Спасибо!", alert());
        String report = site.debugReports.get(0);
        // The report holds the device model, a DEBUGS section with logcat output, and the app's
        // own log lines.
        assertTrue(report.contains("MODEL: " + Lv.model) && report.contains("DEBUGS:\nlogcat: test line") && report.contains("Application create"));

        // With the site stopped, the report fails with the network error in the alert. A new site
        // is started so that stopSite in @After has one to stop.
        site.stop();
        main.onOptionsItemSelected(menu.findItem(R.id.sendDebug));
        assertEquals("Ошибка отправки отчета: Ошибка сети, проверьте соединение", alert());
        site = new site.Site(0, 0, 200);

        main.onOptionsItemSelected(menu.findItem(R.id.exitApp));
        assertTrue(main.isFinishing());
    }

    @Test
    public void uncaughtExceptionRunsAddedHandlersThenTheSystems() {
        final Throwable[] caught = new Throwable[2];
        // Set before the app's onCreate, so it is the handler in place when the app installs its
        // own.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread thread, Throwable ex) {
                caught[1] = ex;
            }
        });
        RuntimeEnvironment.getApplication().onCreate();
        Lv.addUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread thread, Throwable ex) {
                caught[0] = ex;
            }
        });
        RuntimeException crash = new RuntimeException("crash");
        // One call to the current default handler reaches both the added handler and the earlier
        // default, with the same throwable.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        assertEquals(crash, caught[0]);
        assertEquals(crash, caught[1]);
    }

    @Test
    public void shortcutIsInstalledOnce() throws Exception {
        // Opening the main screen twice must broadcast INSTALL_SHORTCUT only once.
        open(MainActivity.class);
        open(MainActivity.class);
        int shortcuts = 0;
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (intent.getAction().equals("com.android.launcher.action.INSTALL_SHORTCUT")) shortcuts++;
        }
        assertEquals(1, shortcuts);
    }
}
