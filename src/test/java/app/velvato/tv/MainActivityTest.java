/*
 * Robolectric tests for MainActivity as the launcher starts it. They cover the URL and WebView
 * settings it loads with, the TV variant when the leanback feature is present, the offline screen
 * and its retry button, sending links to other hosts to an outside app, Back handling, and keeping
 * the page session. Each test builds a new Page, which clears the bridge and launches the activity
 * through the package's launch Intent.
 */
package app.velvato.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 1 (start, offline screen, outside links, Back), job 2 (session) and job 4 (openExternal). */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Implements WebResourceRequest with a dynamic Proxy so a test can hand the client any URL and
     * frame flag. Only getUrl and isForMainFrame answer; every other method returns null.
     */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class},
                (p, m, a) -> m.getName().equals("getUrl") ? Uri.parse(url) : m.getName().equals("isForMainFrame") ? mainFrame : null);
    }

    @Test public void start() throws Exception {
        Page p = new Page();
        assertEquals(MainActivity.class.getName(), p.activity.getIntent().getComponent().getClassName());
        // Without the leanback feature, the URL carries only platform=android, the user agent ends
        // with the app tag, mixed content is refused, and isTv reports false.
        assertEquals("https://velvato.example/app/?platform=android", shadowOf(p.web).getLastLoadedUrl());
        assertTrue(p.web.getSettings().getUserAgentString().endsWith(" MULTI CENA/1.0.0"));
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, p.web.getSettings().getMixedContentMode());
        assertFalse(p.js.isTv());
    }

    @Test public void startOnTv() throws Exception {
        // Leanback is declared before Page launches the activity. The activity then acts as a TV:
        // tv=1 in the URL, a landscape lock, and the AndroidTV suffix on the user agent.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        Page p = new Page();
        assertEquals("https://velvato.example/app/?platform=android&tv=1", shadowOf(p.web).getLastLoadedUrl());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, p.activity.getRequestedOrientation());
        assertTrue(p.web.getSettings().getUserAgentString().endsWith(" MULTI CENA/1.0.0 AndroidTV"));
        assertTrue(p.js.isTv());
    }

    @Test public void mainFrameErrorShowsOfflineAndRetryReloads() throws Exception {
        Page p = new Page();
        WebViewClient client = shadowOf(p.web).getWebViewClient();
        View offline = p.root.getChildAt(1);
        // An error for a subresource rather than the main frame must leave the offline view
        // hidden.
        client.onReceivedError(p.web, request("https://velvato.example/logo.png", false), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, offline.getVisibility());

        client.onReceivedError(p.web, request("https://velvato.example/app/", true), null);
        // A main-frame error followed by onPageFinished shows the offline view and gives focus to
        // its fourth child, which the test then clicks to retry, so the D-pad starts there.
        client.onPageFinished(p.web, "https://velvato.example/app/");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, offline.getVisibility());
        assertTrue(((ViewGroup) offline).getChildAt(3).isFocused());

        // Loading a blank page first means the URL check below can only pass if the retry click
        // loaded the app URL again.
        p.web.loadUrl("about:blank");
        ((ViewGroup) offline).getChildAt(3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, offline.getVisibility());
        assertEquals("https://velvato.example/app/?platform=android", shadowOf(p.web).getLastLoadedUrl());
    }

    @Test public void otherHostsOpenOutside() throws Exception {
        Page p = new Page();
        WebViewClient client = shadowOf(p.web).getWebViewClient();
        // This subdomain stays inside the WebView, while a different host is handed out as an
        // ACTION_VIEW Intent with the same URL.
        assertFalse(client.shouldOverrideUrlLoading(p.web, request("https://cdn.velvato.example/x", true)));
        assertTrue(client.shouldOverrideUrlLoading(p.web, request("https://wa.me/5511", true)));
        Intent out = shadowOf(p.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("https://wa.me/5511", out.getDataString());

        // openExternal from the page produces the same kind of ACTION_VIEW Intent once the main
        // looper has run.
        p.js.openExternal("https://example.org/help");
        shadowOf(Looper.getMainLooper()).idle();
        out = shadowOf(p.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("https://example.org/help", out.getDataString());
    }

    @Test public void backAsksThePageThenHistoryThenFinishes() throws Exception {
        Page p = new Page();
        // Back first asks the page through evaluateJavascript. The answer "true" means the page
        // handled it, so there is no history step and no finish.
        p.activity.onBackPressed();
        shadowOf(p.web).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertEquals(0, shadowOf(p.web).getGoBackInvocations());
        assertFalse(p.activity.isFinishing());

        shadowOf(p.web).setCanGoBack(true);
        p.activity.onBackPressed();
        // When the page declines, WebView history is used if it can go back; only when there is no
        // history left does the activity finish.
        shadowOf(p.web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals(1, shadowOf(p.web).getGoBackInvocations());

        shadowOf(p.web).setCanGoBack(false);
        p.activity.onBackPressed();
        shadowOf(p.web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(p.activity.isFinishing());
    }

    @Test public void sessionSurvivesRestart() throws Exception {
        Page p = new Page();
        assertEquals(null, p.js.getSession());
        p.js.setSession("{\"user\":\"ana\",\"token\":\"s1\"}");
        // Tearing the activity down and building a new Page, which also clears the bridge, shows
        // the session comes back from SharedPreferences rather than from memory.
        p.controller.pause().stop().destroy();
        assertEquals("{\"user\":\"ana\",\"token\":\"s1\"}", new Page().js.getSession());
    }
}
