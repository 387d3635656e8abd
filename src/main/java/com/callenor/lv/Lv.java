/*
 * Holds the app's process-wide state in static fields and offers static helpers that the
 * activities call. onCreate sets the context, the version string and the user agent. It then
 * installs a default uncaught-exception handler that runs the registered extra handlers, reports
 * the crash in release builds and then passes it to the previous handler. It also opens the shared
 * preferences and registers the instance for activity lifecycle callbacks, so the current
 * LvActivity is kept in mActivity. Requests through Api (auth, logout, stream, player, debug) are
 * bound to mActivity and store their results in static fields such as session, token, wsServerUri
 * and stream, which getWs and initDaemon read later. log keeps a capped text log that getDebugData
 * bundles with the captured logcat output.
 */
package com.callenor.lv;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.util.TypedValue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Acts as its own ActivityLifecycleCallbacks, so after onCreate registers the instance, every
 * activity lifecycle step goes through activityState.
 */
public class Lv extends Application implements Application.ActivityLifecycleCallbacks {

    private static final String TAG = "Streamhub-core";

    /**
     * Set in onCreate; isConnected and dpToPx dereference it, so they need onCreate to have run
     * first.
     */
    public static Context mContext;
    /**
     * Holds the activity that was last created or resumed; pause, stop and destroy do not clear
     * it, so alert checks isFinishing before using it.
     */
    public static LvActivity mActivity = null;
    public static Activity mActivityOld = null;

    //Debugging
    public static final Boolean DEBUG = BuildConfig.BUILD_TYPE.equals("debug");

    public static String domain = DEBUG ? "www.streamhub.example" : "streamhub.example";
    public static String proto = "https";
    public static String port = DEBUG ? "" : "";
    public static String uri = proto + "://" + domain + (port == "80" || port == "" || port == "443" ? "" : ":" + port);

    public static String authBasic = DEBUG ? "" : "";

    /**
     * Replaced by the ws_uri field of a successful auth response; getWs reads it and refuses to
     * connect while it is empty.
     */
    public static String wsServerUri = DEBUG ? "" : "";
    public static String APP_NAME = DEBUG ? "Streamhub-debug" : "Streamhub.example";
    public static String session = "";
    public static String token = "";
    /**
     * Set true by initUser and false on logout, or when an auth with credentials returns no user
     * object.
     */
    public static Boolean auth = false;
    public static String login = "";
    public static JSONObject user;                          //auth user data
    public static JSONObject stream = null;
    public static String streamServer = "";
    /**
     * Overwritten by each getWs call, which builds a new client every time.
     */
    public static Ws ws = null;
    public static Chat chat = null;
    /**
     * Created at most once per non-empty daemonAlias by initDaemon and reset to null by
     * closeDaemon, so a later initDaemon can create it again.
     */
    public static ChatDaemon DaemonChat = null;
    public static String daemonAlias = "";

    /**
     * These device fields feed both userAgent and the header that getDebugData writes.
     */
    public static String arch = System.getProperty("os.arch");          //ARM,x86, etc
    public static String manufacturer = Build.MANUFACTURER;             //Apple,Sony,etc
    public static String model = Build.MODEL;
    public static String appVersion = "unknown";
    public static String userAgent = "";
    /**
     * Grows only in debug builds, one logcat line per entry, with no size limit.
     */
    public static String outputDebug = "";
    /**
     * log stops adding to this once it holds at least 102400 characters.
     */
    public static String lvLogData = "";

    //SharedPreferences
    private static String APP_PREFERENCES = "callenor_settings";
    /**
     * Both are null until onCreate opens the preferences, so getSetting and putSetting only work
     * after that.
     */
    static SharedPreferences lvSharedPreferences;
    static SharedPreferences.Editor settingsEditor;

    /**
     * Run in insertion order by the default handler that onCreate installs; null entries are
     * skipped.
     */
    private static ArrayList<Thread.UncaughtExceptionHandler> uncaughtExceptionHandlers = new ArrayList<Thread.UncaughtExceptionHandler>();

    @Override
    public void onCreate() {
        super.onCreate();

        mContext = getApplicationContext();

        //APP VERSION
        try {
            // appVersion becomes the versionName, a comma and the day of the last update in
            // dd.MM.yyyy form; if the package is not found, it stays "unknown" and userAgent stays
            // empty.
            PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;
            long lastUpdateTime = pInfo.lastUpdateTime;
            Date lastUpdateDate = new Date(lastUpdateTime);
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
            appVersion = version + ", " + sdf.format(lastUpdateDate);
            userAgent = "Android app: " + arch + " " + manufacturer + " " + model + ", app ver " + appVersion;
            log("VER: " + appVersion);
        } catch (PackageManager.NameNotFoundException e) {
            error(e.toString());
        }

        //DefaultExceptionHandler
        final Thread.UncaughtExceptionHandler systemExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        // The previous default handler is captured first so that it can run last. Order: log the
        // message, run the extra handlers, print the stack, send a report in release builds, then
        // hand the exception to the previous handler.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler(){

            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                String mess = ex.getMessage();
                error("DefaultUncaughtExceptionHandler: " + mess);

                log("Handlers size: " + uncaughtExceptionHandlers.size());

                for (int i = 0; i < uncaughtExceptionHandlers.size(); i++) {
                    if (uncaughtExceptionHandlers.get(i) != null) {
                        log("Run handler");
                        uncaughtExceptionHandlers.get(i).uncaughtException(thread, ex);
                    }
                }

                ex.printStackTrace();
                // In release builds the message, the stack and the device data go to the "debug"
                // action through sendDebug(Throwable).
                if (!DEBUG) sendDebug(ex);

                //the system's handler ends the process
                if (systemExceptionHandler != null) systemExceptionHandler.uncaughtException(thread, ex);
            }
        });

        // Logcat is captured only in debug builds, so reports from release builds have an empty
        // DEBUGS section.
        if(DEBUG) {
            consoleDebug();
        }

        // The preferences must be open before the getSetting calls below, which read the saved
        // login and password into loginSaved and passSaved.
        lvSharedPreferences = getSharedPreferences(APP_PREFERENCES, MODE_PRIVATE);
        settingsEditor = lvSharedPreferences.edit();

        //Sync some stored parameters
        loginSaved = getSetting("login");
        passSaved = getSetting("pass");
        
        // From here on, every activity created in the process updates mActivity through
        // activityState.
        registerActivityLifecycleCallbacks(this);

        //environment
        log("Application create");
        log("Debug mode: " + (DEBUG?"ON":"OFF"));
    }

    //Collects logcat output into outputDebug
    static void consoleDebug() {
        try {
            // Runs the logcat command and reads its output line by line until the stream ends.
            // Lines containing "dalvikvm" are dropped. publishProgress hands each kept line to
            // onProgressUpdate on the main thread, so outputDebug is only appended from that
            // thread. An IOException ends the loop silently.
            new AsyncTask<Void, String, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        String cmd = "logcat";
                        Process process = Runtime.getRuntime().exec(cmd);
                        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

                        String line = "";
                        while ((line = bufferedReader.readLine()) != null) {
                            if (!line.contains("dalvikvm")) { //do the block list here
                                publishProgress(line);
                            }
                        }
                    } catch (IOException e) {}
                    return null;
                }

                @Override
                protected void onProgressUpdate(String... values) {
                    outputDebug += values[0] + "\n";
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR); //logcat never ends: keep the serial executor free
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        activityState(activity, "created");
    }

    @Override
    public void onActivityStarted(Activity activity) {
        activityState(activity, "started");
    }

    @Override
    public void onActivityResumed(Activity activity) {
        activityState(activity, "resumed");
    }

    @Override
    public void onActivityPaused(Activity activity) {
        activityState(activity, "paused");
    }

    @Override
    public void onActivityStopped(Activity activity) {
        activityState(activity, "stopped");
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        activityState(activity, "saveInstance");
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        activityState(activity, "destroyed");
    }

    static void activityState(Activity activity, String state) {
        log("Activity " + activity.toString() + ": " + state);

        // Only "created" and "resumed" change mActivity, so when the user returns to an earlier
        // activity it becomes current again on resume. Every tracked activity is cast to
        // LvActivity.
        if(state == "created" || state == "resumed") {
            mActivity = (LvActivity) activity;
        }
    }

    /**
     * Callback for the static request helpers: success carries no data, and error carries the
     * message from Api.
     */
    interface OnRequest {
        void success();
        void error(String error);
    }
    /**
     * Same as OnRequest, but success receives the response object.
     */
    interface OnRequestJson {
        void success(JSONObject json);
        void error(String error);
    }

    /**
     * Registers an extra handler that is run on uncaught exceptions.
     */
    public static void addUncaughtExceptionHandler(Thread.UncaughtExceptionHandler handler) {
        log("UncaughtExceptionHandler added");
        uncaughtExceptionHandlers.add(handler);
    }

    /**
     * Sends the text as "mess" to the "debug" action, bound to mActivity; the result is shown with
     * alert, which does nothing while mActivity is null.
     */
    static void sendDebug(String mess) {
        log("Send debug: " + mess.length() + " bytes");

        Api api = new Api();
        api.setActivity(mActivity);
        api.set("mess", mess);

        api.exec("debug", new Api.ApiResult() {
            @Override
            public void success(JSONObject msg) {
                alert("Спасибо!", "ok");
            }

            @Override
            public void error(String error) {
                alert("Ошибка отправки отчета: " + error);
            }
        });
    }

    /**
     * Builds "Message:" and "Stack:" sections with one frame per line and puts the device data
     * from getDebugData in front.
     */
    static void sendDebug(Throwable e) {
        String mess = "";

        mess += "Message:\n" + e.getMessage() + "\n\n";

        // Узнаем стек исключения
        mess += "Stack:\n";
        StackTraceElement[] traces = e.getStackTrace();
        for(int i=0; i<traces.length; i++){
            mess += traces[i].toString() + "\n";
        }
        mess += "\n";

        sendDebug(getDebugData() + mess);
    }

    /**
     * Layout: ARCH, MANUF and MODEL lines, then the captured logcat under DEBUGS, then the capped
     * log text under LOGS.
     */
    static String getDebugData() {
        String res = "";

        res += "ARCH: " + arch + "\n";
        res += "MANUF: " + manufacturer + "\n";
        res += "MODEL: " + model + "\n";
        res += "DEBUGS:\n" + outputDebug + "\n";
        res += "\nLOGS:\n" + lvLogData + "\n";

        return res;
    }

    static void sendDebugAll() {
        sendDebug(getDebugData());
    }

    public static Boolean isConnected() {
        Boolean res = false;

        // Needs mContext; returns false when there is no active network or the active one is not
        // connected.
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if(info != null && info.isConnected()) {
            res = true;
        }

        return res;
    }

    public static void alert(String text, Activity activity) {
        alert(text, activity, "alert");
    }

    public static void alert(String text, Activity activity, String type) {
        // Shows nothing for a null or finishing activity. Type "alert" gives the error title and
        // alert icon; any other type gives the message title and info icon, so alert("Спасибо!",
        // "ok") shows an info dialog.
        if(activity != null && !activity.isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                    .setTitle(type == "alert" ? "Ошибка" : "Сообщение")
                    .setMessage(text)
                    .setIcon(type == "alert" ? android.R.drawable.ic_dialog_alert : android.R.drawable.ic_dialog_info);
            builder.setPositiveButton("Закрыть", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.show();
        }
    }

    public static void alert(String text) {
        // Does nothing while no activity has been tracked yet.
        if (mActivity != null) alert(text, mActivity);
    }

    public static void alert(String text, String type) {
        if (mActivity != null) alert(text, mActivity, type);
    }

    static void startActivity(Class cls, Map<String, String> params) {
        // Does nothing while mActivity is null; each map entry becomes a string extra on the
        // intent.
        if (mActivity != null) {
            Intent intent = new Intent(mActivity, cls);

            if (params != null && !params.isEmpty()) {
                for (Map.Entry<String, String> entry : params.entrySet())
                {
                    intent.putExtra(entry.getKey(), entry.getValue());
                }
            }

            mActivity.startActivity(intent);
        }
    }

    static void startActivity(Class cls, String param, String value) {
        Map<String, String> params = new HashMap<String, String>();

        // The pair is added only when both key and value are non-null and non-empty, so
        // startActivity(cls) with "" and "" starts the activity without extras.
        if (param != null && value != null && !param.isEmpty() && !value.isEmpty()) {
            params.put(param, value);
        }

        startActivity(cls, params);
    }

    static void startActivity(Class cls) {
        startActivity(cls, "", "");
    }

    public static void putSetting(String name, String value) {
        // commit writes synchronously on the calling thread, so the value is stored once this
        // returns.
        settingsEditor.putString(name, value);
        settingsEditor.commit();
    }

    public static String getSetting(String name) {
        // Returns null when the key was never stored.
        return lvSharedPreferences.getString(name, null);
    }

    /**
     * optString gives "" for a missing field, so a user object without pass stores an empty saved
     * password. passSaved is not updated here, only loginSaved.
     */
    public static void initUser(JSONObject user) {
        Lv.user = user;

        auth = true;
        String login = user.optString("login");
        String pass = user.optString("pass");

        //put settings when auth success
        putSetting("login", login);
        putSetting("pass", pass);

        loginSaved = login; //sync apps values
    }

    public static void initDaemon() {
        // Needs daemonAlias from a successful auth and no existing daemon; the daemon gets a
        // freshly built Ws from getWs.
        if(!daemonAlias.isEmpty() && DaemonChat == null) {
            DaemonChat = new ChatDaemon(Lv.getWs(), daemonAlias);
        }
    }

    public static void closeDaemon() {
        if(DaemonChat != null) {
            // leave runs before the reference is cleared, so the next initDaemon starts a new
            // daemon.
            DaemonChat.leave();
            DaemonChat = null;
        }
    }

    public static void auth(String login, String pass, OnRequest handler) {
        auth(login, pass, false, handler);
    }

    /**
     * saved adds c=1 to the request. On success, the ws URI, session, token and daemon alias are
     * stored whatever credentials were sent. The user check runs only when both login and pass are
     * non-empty, so an empty login leaves auth unchanged. handler.success runs in every success
     * case, so callers must check isAuth.
     */
    public static void auth(final String login, final String pass, Boolean saved, final OnRequest handler) {
        Api req = new Api();
        req.set("login", login);
        req.set("pass", pass);

        if(saved) req.set("c", "1");

        req.setActivity(mActivity);
        req.title("Авторизация...");

        req.exec("auth", new Api.ApiResult() {
            @Override
            public void success(JSONObject msg) {
                log("auth success");

                wsServerUri = msg.optString("ws_uri");
                session = msg.optString("session");
                token = msg.optString("token");
                daemonAlias = msg.optString("daemonAlias");

                boolean userAuth = false;
                if (login != null && pass != null && login.length() > 0 && pass.length() > 0) {

                    JSONObject user = msg.optJSONObject("user");
                    if (user != null) {
                        log("user success");

                        initUser(user);

                        userAuth = true;
                    }

                    if (!userAuth) {
                        log("user auth error");

                        auth = false;
                    }
                }

                handler.success();
            }

            @Override
            public void error(String msg) {
                log("auth fail");

                handler.error(msg);
            }
        });
    }

    /**
     * On success, clears auth, blanks the saved password while keeping the saved login, closes the
     * daemon chat and then calls the handler.
     */
    public static void logout(final OnRequest handler) {
        Api req = new Api();
        req.setActivity(mActivity);
        req.title("Выход...");
        req.exec("logout", new Api.ApiResult() {
            @Override
            public void success(JSONObject msg) {
                auth = false;

                //remove saved password on logout
                putSetting("pass", "");

                closeDaemon();

                handler.success();
            }

            @Override
            public void error(String msg) {
                handler.error(msg);
            }
        });
    }

    public static void stream(final OnRequest handler) {
        Api req = new Api();
        req.setActivity(mActivity);
        req.title("Загружаю трансляцию...");
        req.set("server", streamServer);
        // Sends the current streamServer and keeps the whole response in stream for later screens.
        req.exec("stream", new Api.ApiResult() {
            @Override
            public void success(JSONObject msg) {
                stream = msg;
                if(stream != null) handler.success();
                else handler.error("Ошибка получения информации о трансляции");
            }

            @Override
            public void error(String msg) {
                handler.error(msg);
            }
        });
    }

    public static void player(String alias, final OnRequestJson handler) {
        Api req = new Api();
        req.setActivity(mActivity);
        req.set("stream_alias", alias);
        req.title("Загружаю плеер...");
        // The response object goes straight to the handler; a null response becomes an error.
        req.exec("player", new Api.ApiResult() {
            @Override
            public void success(JSONObject msg) {
                if(msg != null) handler.success(msg);
                else handler.error("Данные не получены");
            }

            @Override
            public void error(String msg) {
                handler.error(msg);
            }
        });
    }

    /**
     * Creates the Ws client for wsServerUri and returns it, null on error
     */
    public static Ws getWs() {

        // Each call builds a new Ws client for wsServerUri, attaches a listener that ignores every
        // event, stores the client in ws and returns it. It returns null after logging an error
        // when the URI is empty or malformed.
        try {
            if(wsServerUri.length() > 0) {
	            URI uri = new URI(wsServerUri);
	                ws = new Ws(uri);

                    ws.setListener(new Ws.OnEvent() {
                        @Override
                        public void onMessage(JSONObject msg) {
                        }

                        @Override
                        public void onState(int state, String mess) {
                            if(state == Ws.STATE_OPENED) {
                            }

                            if(state == Ws.STATE_CLOSED) {
                            }

                            if(state == Ws.STATE_ERROR) {
                            }
                        }
                    });
		    
		        return ws;
            } else {
                error("Empty ws url");
            }
        } catch (URISyntaxException e) {
            error(e.getMessage());
        }

        return null;
    }

    public static AlertDialog dialog(String title) {
        // Built against mActivity but not shown; the caller shows the dialog and adds content.
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity).setTitle(title);
        builder.setNegativeButton("Закрыть", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        return builder.create();
    }

    public static Boolean test(String str, String rg) {
        // matches needs the whole string to fit the pattern, ignoring case: test("ABC", "[a-c]+")
        // is true, and test("abc1", "[a-c]+") is false.
        Pattern pattern = Pattern.compile(rg, Pattern.CASE_INSENSITIVE);
        return pattern.matcher(str).matches();
    }

    //check if im authorized
    public static boolean isAuth() {
        return auth;
    }

    /**
     * Basic logging method
     * @param o {Object}
     * @param type {String} "" - log message, error, info
     */
    public static void log(Object o, String type) {
        // Type "" goes to Logcat at debug level and "info" at info level with an INFO prefix.
        // "error" goes at error level with an ERROR prefix and a trace of frames from this
        // package, leaving out frames in Lv classes whose method is a logging call. Any other type
        // skips Logcat but is still added to lvLogData.
        String s = String.valueOf(o); //String.valueOf just calls o.toString() for objects
        String sLog = s;
        if(type == "") {
            Log.d(TAG, s);
        }
        else if(type == "error") {
            Log.e(TAG, s);

            //error log prefix
            sLog = "ERROR: " + sLog;
        }
        else if(type == "info") {
            Log.i(TAG, s);

            //info log prefix
            sLog = "INFO: " + sLog;
        }

        if(type == "error") {
            sLog += "\n\tTraces:\n";
            StackTraceElement[] stacks = Thread.currentThread().getStackTrace();
            String packageName = "com.callenor.lv";
            for (int i = 0; i < stacks.length; i++) {
                StackTraceElement el = stacks[i];
                String filename = el.getFileName();
                String className = el.getClassName();
                String methodName = el.getMethodName();
                String classNameL = className.replace(packageName + ".", "");

                //if "log" or "error" in methodName, or it is "i" - this connected with this lib - ignore stack
                if(className.contains(packageName) && !(classNameL.contains("Lv") && (methodName.contains("log") || methodName.contains("error") || methodName.equals("i")))) {
                    String line = filename + ", " + classNameL + "." + methodName + ":" + el.getLineNumber();

                    Log.e(TAG, "\t\t\t" + line);
                    sLog += "\t" + line + "\n";
                }
            }
        }

        // The size check comes before the append, so the last entry can push the text past 102400
        // characters; after that nothing more is added.
        if(lvLogData.length() < 102400) lvLogData += sLog + "\n";
    }

    public static void log(Object o) {
        log(o, "");
    }
    public static void error(Object o) {
        log(o, "error");
    }
    /**
     * for more readable logs, because better visible
     * @param o
     */
    public static void i(Object o) { log(o, "info"); }

    static int dpToPx(int dp) {
        // Rounds the density-scaled value, for example 16 dp at density 2.0 gives 32 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, mContext.getResources().getDisplayMetrics()));
    }

    /**
     * Filled from the preferences in onCreate; initUser updates loginSaved after a successful
     * auth.
     */
    public static String loginSaved = null;    //temp where store auth
    public static String passSaved = null;

}
