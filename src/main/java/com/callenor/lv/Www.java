/*
 * Wraps a WebView so that it loads pages of the site at Lv.uri with a session cookie, and lets the
 * loaded page send named JSON messages back to the app. The constructor sets up JavaScript, DOM
 * storage and cookies, installs the two clients and the JavaScript bridge, and registers handlers
 * for setSession and logout. load sets the cookie from Lv.session and then issues either a GET or,
 * after setPost, a form POST that carries Lv.token. onPageStarted records each page URL in
 * pageUrl, and the bridge accepts messages only while that URL shares scheme and host with Lv.uri.
 */
package com.callenor.lv;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Www {

    private WebView www = null;
    private CookieManager cookieManager = null;
    /**
     * Handlers keyed by message name; onJs overwrites any earlier handler with the same name, and
     * receiver looks a handler up by the name the page passes.
     */
    private HashMap<String, JSMess> jsMessages = new HashMap<>();
    /**
     * Form fields for load; once set they are sent with every later load until replaced, and load
     * writes _token into this same map because the caller's map is stored, not copied.
     */
    private HashMap<String,String> post;
    private ProgressDialog progressBar;
    /**
     * Written on the UI thread by onPageStarted and read on the JavaScript bridge thread by
     * receiver, so volatile lets the bridge see the latest page.
     */
    private volatile String pageUrl = null;

    /**
     * mess does nothing by default; each registered handler overrides it to act on the parsed
     * options.
     */
    static abstract class JSMess {
        void mess(JSONObject opt) {};
    }

    protected void onJs(String mess, JSMess handler) {
        jsMessages.put(mess, handler);
    }

    public Www(WebView browser) {
        www = browser;

        // This call with true is answered by the call with false in onPageFinished.
        Lv.mActivity.overlayInner(true, browser);

        www.getSettings().setJavaScriptEnabled(true);
        www.getSettings().setAllowFileAccessFromFileURLs(false);
        www.getSettings().setAllowUniversalAccessFromFileURLs(false);
	    www.getSettings().setDomStorageEnabled(true);

        www.setWebViewClient(new client());
        www.setWebChromeClient(new clientChrome());

        // From API 21, CookieManager alone handles cookies and third-party cookies are enabled per
        // WebView; older releases need a CookieSyncManager created before use and an explicit
        // sync.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptThirdPartyCookies(browser, true);
        } else {
            final CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(Lv.mActivity);
            cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            cookieSyncMngr.sync();
        }

        // Pages reach JSHandler by calling LvMobileAppInterface.receiver with a name and a JSON
        // string; only methods annotated @JavascriptInterface are exposed.
        browser.addJavascriptInterface(new JSHandler(), "LvMobileAppInterface");

        onJs("setSession", new JSMess() {
            @Override
            public void mess(JSONObject opt) {
                Lv.log("new session received");
                // optString gives an empty string for a missing key, so a message without session
                // makes the next load show the expired-session alert instead of loading.
                Lv.session = opt.optString("session");
                Lv.token = opt.optString("token");
            }
        });

        onJs("logout", new JSMess() {
            @Override
            public void mess(JSONObject opt) {
                Lv.auth = false;
            }
        });

    }

    protected class JSHandler {
        @JavascriptInterface
        public void receiver(String mess, String opt) {
            // A null pageUrl, meaning no page has started yet, or a page on another host or scheme
            // gets the message dropped.
            if ( ! isSiteUrl(pageUrl) ) {
                Lv.error("message ignored from " + pageUrl);
                return;
            }
            try {
                // Invalid JSON in opt is printed and dropped; a name with no registered handler is
                // ignored.
                JSONObject json = new JSONObject(opt);
                JSMess message = jsMessages.get(mess);
                if (message != null) message.mess(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public String toString() {
            return "injectedObject";
        }
    }

    /**
     * Only scheme and host are compared, without regard to case; port and path are ignored. A page
     * on the right host over another scheme is rejected, and a URL with no host fails.
     */
    private boolean isSiteUrl(String url) {
        if (url == null || Lv.uri == null) return false;
        Uri page = Uri.parse(url);
        Uri base = Uri.parse(Lv.uri);
        return page.getHost() != null && page.getHost().equalsIgnoreCase(base.getHost())
                && page.getScheme() != null && page.getScheme().equalsIgnoreCase(base.getScheme());
    }

    /**
     * Sets one cookie for Lv.uri with path /, so it goes with every path of that site; for example
     * name s and value 42 give s=42; path=/.
     */
    private void setCookie(String name,String val){
        String cookies = "";
        cookies += name+"="+val+"; path=/";
        cookieManager.setCookie(Lv.uri,cookies);
    }

    public void setPost(HashMap<String, String> posting){
        post = posting;
    }

    public void load(String url)
    {
        // Lv.session must be non-null; an empty session only shows an alert and loads nothing.
        if ( ! Lv.session.isEmpty() ) {
            setCookie("callenor",Lv.session);
            Map<String, String> headers = new HashMap<String, String>();

            // A url that Lv.test does not accept against ^http.+ is treated as relative and
            // prefixed with Lv.uri.
            if ( ! Lv.test(url,"^http.+")) url = Lv.uri+url;

            Lv.log("Load www: url "+url);

            if (post==null) {
                www.loadUrl(url, headers);
            } else {
                if ( ! Lv.token.isEmpty() ) post.put("_token",Lv.token);
                    else Lv.alert("Токет не получен");
                String postdata="";
                // Only values are URL-encoded, and each pair ends with &, so fields a and b
                // holding x y and 1 give a=x+y&b=1& in the map's iteration order.
                for (Map.Entry<String, String> entry : post.entrySet()) {
                    try {
                        postdata+=entry.getKey()+"="+ URLEncoder.encode(entry.getValue(),"utf-8")+"&";
                    } catch (UnsupportedEncodingException e) {
                        Lv.error(e.getMessage());
                    }
                }

                www.postUrl(url,postdata.getBytes());
            }
        } else {
            Lv.error("session empty");
            Lv.alert("Сессия истекла");
        }
    };

    private class client extends WebViewClient
    {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            pageUrl = url;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            Lv.mActivity.overlayInner(false, www);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error ) {
            Lv.error("Error: "+error);
        }
    }

    private class clientChrome extends WebChromeClient
    {

        @Override
        public void onPermissionRequest(final PermissionRequest request) {
            Lv.mActivity.runOnUiThread(new Runnable() {
                @Override
                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                public void run() {
                    Lv.alert("onPermissionRequest");
                }
            });
        }
    }

}
