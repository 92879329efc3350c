package app.velvato.tv;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** The web page's side in tests: MainActivity as Android starts it from the launcher, its
 *  `CineAndroid` object, and the JavaScript that the app evaluates in the page. */
final class Page {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final ViewGroup root;
    final WebView web;
    final MainActivity.Js js;
    private String seen;
    private int ids;

    /** A new process: no TvBridge yet, Updater untouched, its server set to `updates`. */
    Page(String updates) throws Exception {
        TvBridge.instance = null;
        for (Field f : Updater.class.getDeclaredFields())
            if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                f.setAccessible(true);
                f.set(null, Array.get(Array.newInstance(f.getType(), 1), 0));
            }
        prefs("upd").edit().putString("server", updates).commit();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("app.velvato.tv");
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
        root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        web = (WebView) root.getChildAt(0);
        js = (MainActivity.Js) shadowOf(web).getJavascriptInterface("CineAndroid");
    }

    /** No update server: its port is closed. */
    Page() throws Exception { this("http://127.0.0.1:9"); }

    static SharedPreferences prefs(String name) { return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE); }

    /** Runs the main looper a task at a time until the app evaluates new JavaScript holding all parts. */
    String await(String... parts) throws Exception {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (long end = System.currentTimeMillis() + 15_000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            for (boolean more = true; more; more = !looper.isIdle()) {
                if (!looper.isIdle()) looper.runOneTask();
                String code = shadowOf(web).getLastEvaluatedJavascript();
                if (code == null || code == seen) continue;
                seen = code;
                boolean all = true;
                for (String p : parts) all &= code.contains(p);
                if (all) return code;
            }
        }
        throw new AssertionError("no JavaScript with " + String.join(", ", parts) + "; last: " + seen);
    }

    /** CineAndroid.exec as the page calls it: [id, ok, data] from window.__cb. */
    JSONArray call(String method, String params) throws Exception {
        String id = "c" + (++ids);
        js.exec(id, method, params);
        String code = await("window.__cb(\"" + id + "\"");
        return new JSONArray("[" + code.substring(code.indexOf("__cb(") + 5, code.lastIndexOf(')')) + "]");
    }

    /** The answer of a call that must succeed. */
    String exec(String method, String params) throws Exception {
        JSONArray r = call(method, params);
        assertTrue(method + ": " + r, r.getBoolean(1));
        return r.getString(2);
    }

    static void until(String what, BooleanSupplier ok) throws Exception {
        for (long end = System.currentTimeMillis() + 15_000; !ok.getAsBoolean(); Thread.sleep(20))
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
    }
}
