/*
 * Base activity for screens that subclass it. onCreate records the display size and prepares one
 * progress dialog that overlay shows or hides with a title. onResume and onPause keep isInFront
 * current. The helpers move views in drawing order, show or hide the soft keyboard, add an
 * in-layout progress overlay, switch the window to fullscreen and open a dialog whose WebView is
 * loaded through Www, optionally with POST data. The inner LvDialog builds that themed dialog with
 * a close button.
 */
package com.callenor.lv;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.HashMap;

public class LvActivity extends AppCompatActivity {

    protected FrameLayout progressBarHolder = null;
    protected int screenWidth = 0;
    protected int screenHeight = 0;
    protected Toolbar toolbar = null;
    private ProgressDialog progressBar = null;
    /**
     * Set in onCreate; onResume and onPause update isInFront through it.
     */
    protected LvActivity self = null;

    /**
     * True only between onResume and onPause.
     */
    public Boolean isInFront = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        self = this;
        // Pixel size of the default display, read once at creation and not refreshed later.
        screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        screenHeight = getWindowManager().getDefaultDisplay().getHeight();

        // One dialog per activity, reused by every overlay call and dismissed in onDestroy.
        progressBar = new ProgressDialog(this);
        progressBar.setMessage("Ожидайте...");
    }

    /**
     * Needs a layout containing R.id.toolbar to be set first; the navigation button opens
     * MainActivity through Lv.startActivity, which starts it from Lv.mActivity.
     */
    protected void setToolbar() {
        //toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Lv.startActivity(MainActivity.class);
            }
        });
    }

    public void overlay(Boolean show, String title) {
        if(!isFinishing()) { //do something only while the activity is not finishing
            Lv.i("overlay: " + show);

            // A null or empty title falls back to "Загружаю"; on a finishing activity the dialog
            // is left alone and only an error is logged.
            if(title != null && !title.isEmpty()) progressBar.setTitle(title);
            else progressBar.setTitle("Загружаю");

            if (show) progressBar.show();
            else progressBar.dismiss();
        }

        else Lv.error("Overlay: the activity finished");
    }

    public void overlay(Boolean show) {
        overlay(show, "");
    }

    /**
     *
     * @param view - view for set position
     * @param back - put the view to the back instead of the front
     */
    public void setPos(View view, Boolean back) {
        // Removing the view and adding it back at index 0 draws it first, behind its siblings;
        // adding it at the end draws it on top. A view without a parent is left untouched.
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) {
            parent.removeView(view);

            if(back) parent.addView(view, 0);
            else parent.addView(view);
        }
    }

    protected void keyboardClose() {
        //Hide the soft keyboard of the focused view
        View view = this.getCurrentFocus();

        // Nothing is hidden when no view has focus.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    protected void keyboardOpen(EditText editText) {
        InputMethodManager imgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imgr.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     *
     * @param show
     * @param v - view for set overlay
     */
    public void overlayInner(boolean show, View v) {
        // An overlay already tagged "lv_overlay" under v is reused. Otherwise
        // include_progress_overlay is inflated and attached only when v is one of the four layout
        // types checked below.
        FrameLayout overlay = (FrameLayout)v.findViewWithTag("lv_overlay");

        if(overlay == null) { //create overlay
            overlay = (FrameLayout)getLayoutInflater().inflate(R.layout.include_progress_overlay, null, false);

            //attach overlay to v
            if(v instanceof RelativeLayout) ((RelativeLayout) v).addView(overlay);
            if(v instanceof AbsoluteLayout) ((AbsoluteLayout) v).addView(overlay);
            if(v instanceof FrameLayout) ((FrameLayout) v).addView(overlay);
	        if(v instanceof LinearLayout) ((LinearLayout) v).addView(overlay);
        }

        if(show) overlay.setVisibility(View.VISIBLE);
        else overlay.setVisibility(View.GONE);
    }


    /**
     * Fullscreen mode
     * Keeps the screen on, hides the title and the status bar
     */
    protected void fullScreen() {
        //remove notification bar
        Window win = getWindow();

        //keep screen active
        win.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Android accepts requestWindowFeature only before content is added, so fullScreen has to
        // run before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        win.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    protected WebView openWWWdialog(String title) {
	    LvDialog dialog = new LvDialog(title);
	    dialog.setView(R.layout.dialog_www);
	    dialog.show();

	    // The WebView is looked up after show, once the dialog content is in place; callers check
	    // for null before loading.
	    WebView webview = (WebView) dialog.dlg.findViewById(R.id.wwwholder);

        return webview;
    }

    protected void dialogWww(String title, String url) {
        WebView mWebView = openWWWdialog(title);

        if (mWebView != null) {
            Www www = new Www(mWebView);
            www.load(url);
        }
    }

    protected void dialogWwwPost(String title, String url, HashMap<String, String> post) {
        WebView mWebView = openWWWdialog(title);

        if (mWebView != null) {
            Www www = new Www(mWebView);
            // POST data is set before load so that the first request can use it.
            www.setPost(post);
            www.load(url);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        self.isInFront = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        self.isInFront = false;
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps an open progress dialog from outliving its window.
        progressBar.dismiss();
        super.onDestroy();
    }
    
/**
 * Non-static inner class: it uses LvActivity.this as the dialog context and the activity's
 * inflater.
 */
class LvDialog {
    private AlertDialog.Builder builder;
    public AlertDialog dlg;

    public LvDialog(String title) {
        builder = new AlertDialog.Builder(LvActivity.this, R.style.LvDialogTheme).setTitle(title);

        //cancel button
        builder.setNegativeButton("Закрыть", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) { }
        });

        //build
        dlg = builder.create();
    }

    public void show() { dlg.show(); }

    public void setView(int id) {
        //top padding of 16dp on the dialog view
        dlg.setView(getLayoutInflater().inflate(id, null), 0, Lv.dpToPx(16), 0, 0);
    }
}


}
