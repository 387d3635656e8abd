package com.callenor.lv;

import android.os.Bundle;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;

import org.json.JSONObject;

public class LoginActivity extends LvActivity {

    EditText loginView;
    EditText passView;
    Button buttonLogin;
    String login;
    String loginSaved;
    String pass;
    String passSaved;
    WebView loginWeb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);
        setToolbar();

        buttonLogin = (Button) findViewById(R.id.buttonLogin);
        loginView = (EditText) findViewById(R.id.login);
        passView = (EditText) findViewById(R.id.pass);
        progressBarHolder = (FrameLayout) findViewById(R.id.progressBarHolder);
        loginWeb = (WebView) findViewById(R.id.openLogin);
        Www www = new Www(loginWeb);
        // The page reports a successful login by sending a "user" message, which triggers the
        // switch to MainActivity.
        www.onJs("user", new Www.JSMess() {
            @Override
            public void mess(JSONObject json) {
                Lv.initUser(json);
                Lv.startActivity(MainActivity.class);
            }
        });
        www.load("/login");
    }
}
