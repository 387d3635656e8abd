/*
 * Loads the site's /profile page into this screen's web view through Www, once the layout, toolbar
 * and progress holder are in place.
 */
package com.callenor.lv;

import android.os.Bundle;
import android.webkit.WebView;
import android.widget.FrameLayout;

/**
 * The user's profile, shown by the site's own page.
 */
public class ProfileActivity extends LvActivity {

    WebView profileWeb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_profile);
        setToolbar();

        progressBarHolder = (FrameLayout) findViewById(R.id.progressBarHolder);
        profileWeb = (WebView) findViewById(R.id.profileWeb);
        Www www = new Www(profileWeb);
        www.load("/profile");
    }
}
