/*
 * Tests the Samsung sign-in flow under Robolectric. samsungLogin() adds a WebView overlay, and the
 * test plays the redirect by calling the app's local callback on SamsungLogin.PORT. The app must
 * then forward the token with the page's session to ServerStub and report through
 * window.onSamsungLogin. Before each test, the app's "server" preference is pointed at a fresh
 * ServerStub, which is shut down afterwards.
 */
package app.velvato.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 8: samsungLogin() overlays the sign-in page; its redirect (played here, the sign-in service
 *  is not rebuilt) hands the token to the app's server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SamsungLoginTest {
    private ServerStub server;

    @Before public void start() throws Exception {
        server = new ServerStub();
        // Points the app at this stub's random port, and commit() writes it synchronously before
        // any Page is built.
        Page.prefs("tv").edit().putString("server", server.url()).commit();
    }

    @After public void stop() throws Exception { server.stop(); }

    /** The sign-in service's redirect to the app's local callback. */
    private static String redirect(String query, String form) throws Exception {
        // A non-null form is written as a body, which makes HttpURLConnection send a POST.
        // Otherwise the result travels in the query as a GET, such as ?error=access_denied.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + SamsungLogin.PORT + "/callback" + query).openConnection();
        if (form != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        // Reading blocks until the app answers, and the returned text is the page a browser would
        // show. If nothing listens, the connection throws ConnectException.
        try (InputStream in = c.getInputStream()) { return new String(in.readAllBytes(), StandardCharsets.UTF_8); }
    }

    private static WebView overlay(Page p) {
        p.js.samsungLogin();
        // samsungLogin() posts its work to the main looper, so idling it is what attaches the
        // overlay at child index 2.
        shadowOf(Looper.getMainLooper()).idle();
        return (WebView) p.root.getChildAt(2);
    }

    @Test public void loginHandsTheTokenToTheServer() throws Exception {
        Page p = new Page();
        p.js.setSession("{\"user\":\"ana\"}");
        WebView login = overlay(p);
        assertEquals(SamsungLogin.URL, shadowOf(login).getLastLoadedUrl());

        // The form's tok%2B1 is URL-encoded, so the app must decode it to tok+1 before handing it
        // on.
        assertTrue(redirect("", "access_token=tok%2B1&token_type=bearer").contains("Login feito"));
        p.await("window.onSamsungLogin(true,'')");
        assertEquals("tok+1", server.logins.get(0).getString("token"));
        assertEquals("{\"user\":\"ana\"}", server.logins.get(0).getString("session"));
        // Two children again means the overlay was removed after success.
        assertEquals(2, p.root.getChildCount());
    }

    @Test public void refusalsReachThePageAndBackCancels() throws Exception {
        Page p = new Page();
        WebViewClient client = shadowOf(overlay(p)).getWebViewClient();
        // A navigation to a Google sign-in address is intercepted (true), and the page gets a
        // toast pointing to the Samsung account.
        assertTrue(client.shouldOverrideUrlLoading(null, MainActivityTest.request("https://accounts.google.com/o/oauth2", true)));
        assertTrue(p.await("window.toast(").contains("conta Samsung"));
        redirect("?error=access_denied", null);
        p.await("window.onSamsungLogin(false,\"Login Samsung falhou: access_denied\")");
        assertEquals(2, p.root.getChildCount());
        // An empty token must fail with this exact message, which is also the error text the
        // server stub returns with its 400.
        try { TvBridge.get(p.activity).installer.sendLogin(""); fail(); }
        catch (Exception e) { assertEquals("Token Samsung vazio", e.getMessage()); }

        overlay(p);
        p.activity.onBackPressed();
        p.await("window.onSamsungLogin(false,'Login cancelado')");
        assertEquals(2, p.root.getChildCount());
        Thread.sleep(100);   // the listening thread lets go of the socket
        // After cancelling, the callback port must be closed, so fail() is reached only if the app
        // still answers.
        try { fail("still listening: " + redirect("?access_token=late", null)); } catch (java.net.ConnectException expected) {}
        p.controller.pause().stop().destroy();
    }
}
