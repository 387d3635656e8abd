/*
 * Main screen of the app: a navigation drawer, a header that shows either a login button or the
 * signed-in user's nickname and avatar, and a WebView that lists streams. onCreate builds the
 * views, fills the header from the shared `Lv` state and installs a launcher shortcut once. It
 * then branches on connectivity and session. With no session, it runs `Lv.auth` with the saved
 * credentials and opens the login screen on success. With a session, it loads the stream list and
 * calls `Lv.initDaemon`. Clicks in the list come back from JavaScript and open either the player
 * or an external viewer.
 */
package com.callenor.lv;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.StrictMode;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;

import utils.UrlImageParser;

public class MainActivity extends LvActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * The header-related fields are set in onCreate and read by setUser, so setUser only works
     * after onCreate has assigned them.
     */
    Button startMyStream;
    View header;
    Button buttonLogin;
    Menu menu;
    View userGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        fullScreen();
        Lv.log("Main activity start");

        // Lifts every StrictMode check on this thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // The layout must be set before any findViewById call below, or those lookups return null.
        setContentView(R.layout.activity_main);

        setToolbar();

        startMyStream = (Button) findViewById(R.id.startMyStream);
        startMyStream.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startStreamView();
            }
        });

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle links the drawer to the toolbar's navigation button; syncState makes its icon
        // match the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);

        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // This field is not declared in this class; it is assigned here so the inherited code that
        // shows progress can find its holder.
        progressBarHolder = (FrameLayout) findViewById(R.id.progressBarHolder);

        // Header view index 0 is the first header of the navigation view; header, menu and
        // buttonLogin must all be set before setUser runs at the end of onCreate.
        header = navigationView.getHeaderView(0);
        menu = navigationView.getMenu();


        buttonLogin = (Button) header.findViewById(R.id.buttonLogin);
        buttonLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoginView();
            }
        });

        setUser();
        createShortCut();

        // Without a connection, neither auth nor the stream list is attempted; the user only gets
        // an alert.
        if (Lv.isConnected()) {
            // An empty session means no stored login; the saved login and password are sent
            // through Lv.auth instead of loading streams.
            if (Lv.session.isEmpty()) {
                Lv.auth(Lv.loginSaved, Lv.passSaved, true, new Lv.OnRequest() {
                    @Override
                    public void success() {
                        startLoginView();
                    }

                    @Override
                    public void error(String message) {
                        Lv.error(message);
                        Lv.alert(message);
                    }
                });
            } else {
                // Streams are shown and the daemon started only when a session already exists.
                showStreams();
                Lv.initDaemon();
            }
        } else {
            Lv.error("not connect to internet");
            Lv.alert("У вас нет соединения с интернетом. Подключите соединение и запустите приложение снова.");
        }

    }

    public void showStreams() {
        WebView mWebView = (WebView) findViewById(R.id.streamsList);
        // The JS handler is registered before load so it is in place once the page starts sending
        // messages.
        Www www = new Www(mWebView);
        www.onJs("streamClick", new Www.JSMess() {
            @Override
            public void mess(JSONObject json) {
                String streamAlias = json.optString("alias");
                String streamType = json.optString("type");
                String streamUrl = json.optString("url");
                if (streamType.equals("rtmp")) {
                    startPlayerView(streamAlias);
                } else {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(streamUrl));
                    startActivity(browserIntent);
                }
            }
        });


        www.load("/list/");
    }

    /**
     * Switches the drawer header between the logged-in and logged-out state; it is called at
     * startup and again after a successful logout.
     */
    public void setUser() {
        TextView userNick = (TextView) header.findViewById(R.id.userNickName);
        ImageView userAvatar = (ImageView) header.findViewById(R.id.userAvatar);

        // Both checks must pass; if auth is true but user is null, the logged-out layout is shown.
        if (Lv.auth && Lv.user != null) {
            userNick.setText(Lv.user.optString("nickname"));
            // avatar
            String avatar = Lv.user.optString("avatar");
            // optString gives "" when the user has no avatar key, so no load is started and the
            // image view keeps its layout default.
            if (!avatar.isEmpty()) {
                // Loads in the background and shows the image once it is read; an error is only
                // logged.
                new UrlImageParser(userAvatar, this).LoadImage(avatar);
            }

            buttonLogin.setVisibility(View.GONE);
            userNick.setVisibility(View.VISIBLE);

            // The menu group with id user is visible only while logged in and hidden otherwise.
            menu.setGroupVisible(R.id.user, true);
        } else {
            buttonLogin.setVisibility(View.VISIBLE);
            userNick.setVisibility(View.GONE);

            menu.setGroupVisible(R.id.user, false);
        }

    }

    /**
     * Streaming requires a login; unauthenticated users are sent to the login screen instead.
     */
    public void startStreamView() {
        if (Lv.auth) {
            Lv.startActivity(StreamActivity.class);
        } else {
            startLoginView();
        }
    }

    public void startPlayerView(String streamAlias) {
        // The alias is passed under the "streamAlias" extra, the key PlayerActivity reads in its
        // onCreate.
        Lv.startActivity(PlayerActivity.class, "streamAlias", streamAlias);
    }

    public void startLoginView() {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
    }

    public void startSettingsView() {
        Lv.startActivity(SettingsActivity.class);
    }

    private void exit() {
        // finishAffinity finishes this activity and those below it in the current task that share
        // its affinity.
        finishAffinity();
    }

    public void createShortCut() {

        // Any non-null stored value counts as already installed; the value written below is "1".
        String shortcut = Lv.getSetting("shortcut");

        // the shortcut is installed only once
        if (shortcut != null) {
            return;
        }

        // The shortcut is requested through the launcher's install broadcast; "duplicate" false
        // asks the launcher not to add a second copy.
        Intent shortcutintent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        shortcutintent.putExtra("duplicate", false);
        shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_NAME, Lv.APP_NAME);

        Parcelable icon = Intent.ShortcutIconResource.fromContext(getApplicationContext(), R.mipmap.ic_launcher);
        shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
        shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(getApplicationContext(), MainActivity.class));
        sendBroadcast(shortcutintent);
        // The flag is stored right after the broadcast, whether or not the launcher accepted it,
        // so the request is sent at most once.
        Lv.putSetting("shortcut", "1");

    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        MenuItem item = menu.findItem(R.id.appVer);
        // The appVer item is a label whose title is replaced with the app version string.
        item.setTitle(Lv.appVersion);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Both ids are checked on their own, and the superclass handler is called for every item,
        // including these two.
        if (id == R.id.exitApp) {
            exit();
        }
        if (id == R.id.sendDebug) {
            Lv.sendDebugAll();
        }

        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        if (id == R.id.logout) {
            Lv.logout(new Lv.OnRequest() {
                @Override
                public void success() {
                    // The header is refreshed only on successful logout, so it flips back to the
                    // login button.
                    setUser();
                }

                @Override
                public void error(String message) {
                    Lv.alert("Ошибка выхода");
                }
            });
        }

        if (id == R.id.startStream) {
            startStreamView();
        }

        if (id == R.id.home) {
            // Starts MainActivity again through Lv.startActivity rather than only closing the
            // drawer.
            Lv.startActivity(MainActivity.class);
        }

        if (id == R.id.settings) {
            startSettingsView();
        }

        if (id == R.id.profile) {
            Lv.startActivity(ProfileActivity.class);
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;

    }

}
