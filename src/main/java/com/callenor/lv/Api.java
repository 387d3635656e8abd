/*
 * Sends form-encoded POST requests to the server's API and ajax endpoints and hands the parsed
 * JSON result to an ApiResult callback. A caller creates an Api, may call setActivity and title,
 * adds body fields with set, and then calls exec or ajax. Each request shows the activity's
 * overlay, attaches the stored session as a cookie, and hides the overlay once a response or a
 * failure arrives. The last result also stays in the public data, error and error_code fields,
 * which each response overwrites.
 */
package com.callenor.lv;

import android.text.Html;
import android.text.Spanned;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.impl.cookie.BasicClientCookie;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Api {

    AsyncHttpClient client;
    PersistentCookieStore myCookieStore;
    /**
     * Body fields collected by set and sent with every later exec or ajax call on this instance,
     * because nothing in this class removes entries.
     */
    private Map<String, String> params =  new HashMap<String, String>();
    /**
     * Both endpoint URLs are built from Lv.uri in the constructor.
     */
    private String urlApi = "";
    private String urlAjax = "";

    LvActivity activity = null;
    private String call = null;
    /**
     * Title passed to the activity overlay when a request starts; it stays null until title is
     * called.
     */
    private String overlayTitle = null;

    public JSONObject data = null;
    public String error = null;
    public String error_code = null;

    public Api(){
        urlApi = Lv.uri + "/api";
        urlAjax = Lv.uri + "/ajax.php";
        client = new AsyncHttpClient();
        // The timeout is given in milliseconds, so requests fail after 10 seconds.
        client.setTimeout(10000);
        client.setUserAgent(Lv.userAgent);
        myCookieStore = new PersistentCookieStore(Lv.mContext);
        // The persistent store is emptied, so cookies left from earlier instances are not sent;
        // the session cookie is added again before each request by setCookie.
        myCookieStore.clear();
        if(!Lv.authBasic.isEmpty()){
            // The limit of 2 keeps any later colons in the password, so "a:b:c" gives user "a" and
            // password "b:c".
            String[] authParams = Lv.authBasic.split(":", 2);
            client.setBasicAuth(authParams[0], authParams[1]);
        }
        client.setCookieStore(myCookieStore);
    }

    public void setActivity(LvActivity a){
        activity = a;
    }

    public void title(String title){
        overlayTitle = title;
    }

    /**
     * Posts to the API path named by call and expects a JSON object whose "error" field is an
     * empty string on success.
     */
    public void exec(final String call, final ApiResult handler){
        overlay(true, overlayTitle);
        if(Lv.session.length() > 0) {
            Lv.log("set session");
            setCookie("callenor", Lv.session);
        }
        // With call "ban" the target becomes Lv.uri + "/api/ban".
        urlApi = urlApi + "/" + call;
        RequestParams post = new RequestParams(params);
        // The token goes only into this request's body, not into params.
        if(Lv.token.length() > 0) {
            Lv.log("add token to post");
            post.add("_token", Lv.token);
        }
        Lv.log("API:"+urlApi);Lv.log(post);
        client.post(urlApi,
                post,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onStart() { }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONObject response) {
                        Lv.log("Api onSuccess");
                        Lv.log(response.toString());
                        overlay(false);
                        try {
                            // get throws JSONException when "error" is missing, and the catch
                            // below turns that into handler.error. Because the value goes through
                            // toString, a numeric 0 becomes "0", which is non-empty and takes the
                            // error path.
                            error = response.get("error").toString();
                            error_code = response.get("error").toString();
                            // data is null when "data" is absent or is not an object, and success
                            // then receives null.
                            data = response.optJSONObject("data");
                            if(error.length() == 0){
                                handler.success(data);
                            }else{
                                handler.error(error);
                                Lv.error(error);
                            }
                        } catch (JSONException e) {
                            handler.error(e.getMessage());
                            Lv.error(e);
                        }
                    }

                    // This overload and the next cover failures with a non-JSON body and with a
                    // JSON body; both go to netError, which also hides the overlay.
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        netError(throwable, statusCode, handler);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                          JSONObject errorResponse) {
                        netError(throwable, statusCode, handler);
                    }
                });
    }

    /**
     * func is either a complete query string or a bare function name that is expanded into the
     * standard query below.
     */
    public void ajax(String func, final ApiResult handler){
        overlay(true, overlayTitle);
        if(Lv.session.length() > 0) {
            setCookie("callenor", Lv.session);
        }
        String query = func;
        // Если func выглядит как простое название быстрой функции от ajax
        if(Lv.test(func, "^[a-z0-9_]+$")){
            // "{post}" is URL-encoded to "%7Bpost%7D", so func "foo" gives
            // "cl=callenor&f=foo&params=%7Bpost%7D".
            query = "cl=callenor&f="+func+"&params="+ URLEncoder.encode("{post}");
        }
        String url = urlAjax + "?"+ query;
        Lv.log("Ajax req: "+url);Lv.log(params);
        // Unlike exec, no "_token" field is added here.
        RequestParams post = new RequestParams(params);
        client.post(url,
                post,
                new JsonHttpResponseHandler() {

                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONObject response) {
                        Lv.log(response.toString()); overlay(false);
                        try {
                            data = response.optJSONObject("data");
                            // "res" decides the outcome: an array is joined into an error text,
                            // the string "0" or a missing or null value gives a generic error, and
                            // any other value means success.
                            JSONArray dataArray = response.optJSONArray("res");
                            String dataString = response.optString("res");
                            if(dataArray != null){
                                Lv.log("Array");
                                error = "";
                                // For ["a","b"] the error text becomes "a\nb" and error_code is
                                // set to "1".
                                for (int i = 0; i < dataArray.length(); i++) {
                                    error += (i > 0 ? "\n" : "") + dataArray.getString(i);
                                }
                                error_code = "1";
                            }
                            if(dataString != null){
                                if("0".equals(dataString)) {
                                    error_code = "1";
                                    error = "Ошибка";
                                }
                            }
                            // isNull is true both when "res" is absent and when it is JSON null.
                            if(response.isNull("res")){
                                error_code = "1";
                                error = "Ошибка";
                            }
                            if(error_code != null && !error_code.isEmpty()){
                                // fromHtml strips markup from the server text, so "<b>x</b>"
                                // reaches the handler as "x".
                                Spanned spanned = Html.fromHtml(error);
                                handler.error(spanned.toString());
                            }else{
                                handler.success(data);
                            }
                        } catch (JSONException e) {
                            // A JSONException is only printed, so the handler gets no callback;
                            // the overlay has already been hidden.
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        overlay(false); netError(throwable, statusCode, handler);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                          JSONObject errorResponse) {
                        overlay(false); netError(throwable, statusCode, handler);
                    }
                });
    }

    // Обработчик ошибки сети
    private void netError(Throwable throwable, int statusCode, final ApiResult handler){
        overlay(false);
        handler.error("Ошибка сети, проверьте соединение");
        Lv.error("Api connection error: code: "+statusCode+", "+throwable.getMessage());
    }

    // Добавляет cookie для домена приложения
    private void setCookie(String name, String value){
        // The domain Lv.domain and path "/" let the cookie go with requests to both the API and
        // ajax URLs.
        BasicClientCookie newCookie = new BasicClientCookie(name, value);
        newCookie.setDomain(Lv.domain);
        newCookie.setPath("/");
        myCookieStore.addCookie(newCookie);
    }

    // Всплывающее сообщение
    private void overlay(Boolean show, String title){
        // Without an activity the overlay is skipped, an error is logged, and the request still
        // goes ahead.
        if(this.activity != null) {
            this.activity.overlay(show, title);
        }else{
            Lv.error("No activity");
        }
    }

    private void overlay(Boolean show) {
        overlay(show, "");
    }

    public void set(String name, String value){
        // A repeated name replaces the earlier value.
        params.put(name, value);
    }

    /**
     * Callback used by exec and ajax: success gets the "data" object, and error gets a readable
     * message.
     */
    interface ApiResult{
        void success(JSONObject data);
        void error(String text);
    }


}
