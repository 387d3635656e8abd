/*
 * The start command (see README): starts the site stand-in on this machine, points the app's site
 * address at it and opens the app under Robolectric, its host here, as Android does: the
 * Application (Lv), the launcher activity (MainActivity), then each activity that the app starts,
 * in turn, printing what each screen shows. The system property site.ports ("http,ws") picks
 * the stand-in's ports, free ones by default.
 */
package site;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.callenor.lv.Lv;
import com.callenor.lv.MainActivity;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Start {

    private final Set<Dialog> shown = new HashSet<>();

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) System.out.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        String[] ports = System.getProperty("site.ports", "0,0").split(",");
        Site site = new Site(Integer.parseInt(ports[0]), Integer.parseInt(ports[1]), 30000);
        Lv.proto = "http";
        Lv.domain = "127.0.0.1";
        Lv.port = site.base.substring(site.base.lastIndexOf(':') + 1);
        Lv.uri = site.base;
        System.out.println("Сайт: " + site.base + ", чат: " + site.wsUri);

        Intent next = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        while (next != null && next.getComponent() != null) {
            Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(screen, next).setup().get();
            for (int i = 0; i < 60; i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(50);
            }
            show(activity);
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        if (next != null) System.out.println("Внешний просмотр: " + next.getData());
        site.stop();
    }

    private void show(Activity activity) {
        CharSequence title = ((AppCompatActivity) activity).getSupportActionBar().getTitle();
        System.out.println("== " + activity.getClass().getSimpleName() + " «" + title + "»");
        System.out.println("  сессия: " + (Lv.session.isEmpty() ? "нет" : Lv.session)
                + (Lv.auth ? ", пользователь " + Lv.user.optString("nickname") : ", гость"));
        texts(activity.getWindow().getDecorView());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && shown.add(dialog)) {
                TextView message = (TextView) dialog.findViewById(android.R.id.message);
                System.out.println("  диалог: " + (message != null ? message.getText() : dialog));
            }
        }
        if (ShadowToast.getTextOfLatestToast() != null) System.out.println("  тост: " + ShadowToast.getTextOfLatestToast());
    }

    private void texts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  текст: " + ((TextView) view).getText());
        }
        if (view instanceof WebView) {
            String url = shadowOf((WebView) view).getLastLoadedUrl();
            System.out.println("  страница: " + url + ", cookie: " + (url == null ? null : CookieManager.getInstance().getCookie(url)));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i));
        }
    }
}
