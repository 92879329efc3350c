/*
 * Runs a web app in a full-screen WebView and exposes a JavaScript interface, CineAndroid, through
 * which the page reaches native code. Page calls land in Js; blocking work such as TV commands
 * runs on its own thread, and answers return by evaluating window callbacks through js() on the UI
 * thread. TV state is pushed from TvBridge only while the activity is resumed, because the
 * listener is added in onResume and removed in onPause. A built-in offline screen covers the
 * WebView when the main document fails to load, and a second WebView covers everything during the
 * account login until SamsungLogin reports a token or an error.
 */
package app.velvato.tv;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

/** Casca nativa do MULTI CENA para Android celular e Android TV.
 *  Carrega o app web numa WebView com uma ponte JavaScript (CineAndroid)
 *  para o player nativo, o controle das TVs, o login Samsung e a atualização. */
public class MainActivity extends Activity implements TvBridge.Listener {
  /**
   * The same dark color is used for the root, both screens and the system bars, so the surface
   * never flashes light.
   */
  static final String BG = "#07070b";
  private WebView web;
  private View offline;
  private FrameLayout root;
  private WebView login;
  /**
   * mainError is set when the main document fails and reset when each page load starts; it stops
   * onPageFinished from hiding the offline screen after a failed load.
   */
  private boolean mainError = false, isTv;
  /**
   * Request code for the player; onActivityResult ignores results carrying any other code.
   */
  static final int REQ_PLAYER = 7;
  /**
   * A single login flow object, stopped both when the overlay closes and when the activity is
   * destroyed.
   */
  private final SamsungLogin samsung = new SamsungLogin();

  @Override protected void onCreate(Bundle icicle) {
    setTheme(R.style.AppTheme);
    super.onCreate(icicle);
    // Decided once: it forces landscape, tags the user agent and the app URL, and makes the
    // WebView focusable for the D-pad.
    isTv = detectTv();
    setRequestedOrientation(isTv ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    // Obtained before the WebView exists, because the Js bridge and onResume both depend on it.
    tvb = TvBridge.get(this);
    Updater.init(this);
    bars();

    root = new FrameLayout(this);
    root.setBackgroundColor(Color.parseColor(BG));

    web = new WebView(this);
    web.setBackgroundColor(Color.parseColor(BG));
    WebSettings s = web.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    s.setDatabaseEnabled(true);
    s.setCacheMode(WebSettings.LOAD_DEFAULT);
    s.setMediaPlaybackRequiresUserGesture(false);
    // Because mixed content is never allowed, the https page cannot load http subresources.
    s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    // The suffix lets the page detect the native shell and TV mode; the default user agent is kept
    // in front of it.
    s.setUserAgentString(s.getUserAgentString() + " MULTI CENA/1.0.0" + (isTv ? " AndroidTV" : ""));
    CookieManager.getInstance().setAcceptCookie(true);

    web.setWebViewClient(new WebViewClient() {
      // O próprio app fica dentro; tudo que não é ele abre no navegador de verdade.
      @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
        Uri u = req.getUrl(); String h = u.getHost() == null ? "" : u.getHost();
        // The app's own host and its subdomains stay in the WebView (false). Every other
        // navigation is cancelled here and handed to the system through an intent.
        if (h.equals("velvato.example") || h.endsWith(".velvato.example")) return false;
        openExternal(u.toString()); return true;
      }
      @Override public void onPageStarted(WebView v, String url, Bitmap fav) { mainError = false; }
      @Override public void onReceivedError(WebView v, WebResourceRequest req, WebResourceError err) {
        // Só o documento principal cai na tela de offline; erro de imagem/logo não.
        if (req.isForMainFrame()) { mainError = true; showOffline(true); }
      }
      // Because onPageFinished also fires after a failed load, mainError keeps the offline screen
      // up in that case.
      @Override public void onPageFinished(WebView v, String url) { if (!mainError) showOffline(false); }
    });
    web.setWebChromeClient(new WebChromeClient());
    // The page calls these as window.CineAndroid. They run off the UI thread, so any view work
    // inside them goes through runOnUiThread.
    web.addJavascriptInterface(new Js(), "CineAndroid");
    if (isTv) { web.setFocusable(true); web.setFocusableInTouchMode(true); } // D-pad navega a página
    root.addView(web, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

    offline = buildOffline();
    offline.setVisibility(View.GONE);
    root.addView(offline, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    setContentView(root);

    if (icicle != null) web.restoreState(icicle);
    // Restores the page after the activity is recreated. The app URL is loaded fresh only when
    // there was no saved state or the restore produced no URL.
    if (icicle == null || web.getUrl() == null) web.loadUrl(appUrl());
    if (isTv) web.requestFocus();
  }

  private String appUrl() {
    return "https://velvato.example/app/?platform=android" + (isTv ? "&tv=1" : "");
  }

  private boolean detectTv() {
    UiModeManager um = (UiModeManager) getSystemService(UI_MODE_SERVICE);
    // TV mode is detected either from the current UI mode or from the leanback system feature.
    if (um != null && um.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) return true;
    PackageManager pm = getPackageManager();
    return pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK) || pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK);
  }

  @Override protected void onSaveInstanceState(Bundle out) { super.onSaveInstanceState(out); web.saveState(out); }

  /**
   * The TV listener is attached only while the activity is visible, so onState is not called while
   * it is paused.
   */
  @Override protected void onResume() { super.onResume(); web.onResume(); tvb.addListener(this); }
  @Override protected void onPause() { tvb.removeListener(this); web.onPause(); super.onPause(); }
  @Override protected void onDestroy() { samsung.stop(); super.onDestroy(); }

  @Override public void onBackPressed() {
    // Back with the login overlay open closes it and tells the page that the login was cancelled.
    if (login != null) { closeLogin(); js("window.onSamsungLogin && window.onSamsungLogin(false,'Login cancelado')"); return; }
    // On the offline screen, Back goes straight to the default action without asking the page.
    if (offline.getVisibility() == View.VISIBLE) { super.onBackPressed(); return; }
    // primeiro a página (fecha modal/menu); sem ninguém abrindo, volta o histórico
    js("(function(){try{return window.cpBack ? !!window.cpBack() : false}catch(e){return false}})()", r -> {
      if ("true".equals(r)) return;
      if (web.canGoBack()) web.goBack(); else finish();
    });
  }

  // ---------------- TvBridge: a página assina o estado vivo ----------------

  @Override public void onState(JSONObject state) {
    // The state's JSON text is inserted as a JavaScript object literal.
    js("window.onTvState && window.onTvState(" + state + ")");
  }

  // ---------------- player de vídeo ----------------

  @Override protected void onActivityResult(int req, int res, Intent data) {
    super.onActivityResult(req, res, data);
    // Skips results from other requests and results that carry no intent.
    if (req != REQ_PLAYER || data == null) return;
    try {
      // Positions arrive in milliseconds and are sent as seconds; for example, a pos of 95500
      // becomes 95.5. Missing extras become 0 or false.
      JSONObject r = new JSONObject()
          .put("key", data.getStringExtra("key"))
          .put("pos", data.getLongExtra("pos", 0) / 1000.0)
          .put("dur", data.getLongExtra("dur", 0) / 1000.0)
          .put("qi", data.getIntExtra("qi", 0))
          .put("fin", data.getBooleanExtra("fin", false))
          .put("intro", data.getIntExtra("intro", 0))
          .put("outro", data.getIntExtra("outro", 0));
      js("window.cpPlayerClosed && window.cpPlayerClosed(" + r + ")");
    } catch (Exception ignored) {}
  }

  // ---------------- ponte JavaScript ----------------

  private void js(String code) { js(code, null); }
  /**
   * evaluateJavascript must run on the UI thread, so js() can be called from any thread; cb
   * receives the result as JSON text.
   */
  private void js(String code, ValueCallback<String> cb) {
    runOnUiThread(() -> web.evaluateJavascript(code, cb));
  }
  private TvBridge tvb;

  private void reply(String id, boolean ok, Object data) {
    // Data is sent as a quoted string, so any text, including quotes, stays a valid literal.
    // Objects arrive as their string form, and null arrives as "null".
    js("window.__cb && window.__cb(" + JSONObject.quote(id) + "," + ok + "," + JSONObject.quote(String.valueOf(data)) + ")");
  }

  /** Links que o app precisa abrir fora. */
  private void openExternal(String url) {
    // NEW_TASK allows a start from outside an activity task. If no app can handle the URL, a toast
    // is shown instead.
    try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); }
    catch (Exception e) { js("window.toast && window.toast('Não consegui abrir o link')"); }
  }

  final class Js {
    @JavascriptInterface public String platform() { return "android"; }
    @JavascriptInterface public boolean isTv() { return isTv; }
    /**
     * Same version string that onCreate appends to the user agent.
     */
    @JavascriptInterface public String version() { return "1.0.0"; }
    @JavascriptInterface public boolean autoUpdate() { return true; }
    @JavascriptInterface public int versionCode() { return 1; }

    @JavascriptInterface public void updateApk(String url) {
      // An empty or null URL falls back to the default download. A path without an http or https
      // scheme is prefixed with the app's origin.
      if (url == null || url.isEmpty()) url = "https://velvato.example/dl/velvato.apk";
      if (!url.startsWith("http")) url = "https://velvato.example" + url;
      Updater.start(MainActivity.this, url, res ->
        js("window.onApkUpdate && window.onApkUpdate(" + res.toString() + ")"));
    }

    @JavascriptInterface public void setSession(String json) { tvb.setSession(json); }
    @JavascriptInterface public String getSession() { return tvb.session(); }

    /** Abre o player de vídeo nativo; o resultado volta em onActivityResult. */
    @JavascriptInterface public void play(String json) {
      // Parsing happens on the UI thread as well, so bad JSON or a missing url becomes a toast.
      // kind defaults to vod and startSec to 0, and the raw JSON is passed along too.
      runOnUiThread(() -> {
        try {
          JSONObject o = new JSONObject(json);
          Intent it = new Intent(MainActivity.this, PlayerActivity.class)
              .putExtra("url", o.getString("url"))
              .putExtra("title", o.optString("title"))
              .putExtra("subtitle", o.optString("subtitle"))
              .putExtra("kind", o.optString("kind", "vod"))
              .putExtra("startSec", o.optDouble("startSec", 0))
              .putExtra("key", o.optString("key"))
              .putExtra("json", json);
          startActivityForResult(it, REQ_PLAYER);
        } catch (Exception e) {
          js("window.toast && window.toast(" + JSONObject.quote("Não consegui abrir o player: " + e.getMessage()) + ")");
        }
      });
    }

    /** Abre uma URL no navegador de fora. */
    @JavascriptInterface public void openExternal(String url) {
      // Hops to the UI thread and calls the activity's own openExternal.
      runOnUiThread(() -> MainActivity.this.openExternal(url));
    }

    @JavascriptInterface public void exec(String id, String method, String paramsJson) {
      // Each call gets its own thread because tvb.exec may block on the network. The answer
      // returns through reply with the caller's id, and an exception becomes a failed reply
      // carrying its message. Null or empty params become an empty object.
      new Thread(() -> {
        try {
          Object data = tvb.exec(method, paramsJson != null && !paramsJson.isEmpty() ? new JSONObject(paramsJson) : new JSONObject());
          reply(id, true, data);
        } catch (Exception e) { reply(id, false, e.getMessage()); }
      }).start();
    }

    /** Login Samsung numa WebView por cima da página. */
    @JavascriptInterface public void samsungLogin() { runOnUiThread(MainActivity.this::openLogin); }
  }

  // ---------------- tela offline (sem internet) ----------------

  private int dp(int v) { return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics()); }

  /**
   * Built in code with no layout resource. The button hides the overlay and reloads the app URL.
   */
  private View buildOffline() {
    LinearLayout ll = new LinearLayout(this);
    ll.setOrientation(LinearLayout.VERTICAL);
    ll.setGravity(Gravity.CENTER);
    ll.setBackgroundColor(Color.parseColor(BG));
    ll.setPadding(dp(32), dp(32), dp(32), dp(32));

    TextView logo = new TextView(this);
    logo.setText(Html.fromHtml("<b>MULTI <font color='#ff4d4d'>CENA</font></b>", Html.FROM_HTML_MODE_LEGACY));
    logo.setTextColor(Color.WHITE); logo.setTextSize(30); logo.setLetterSpacing(0.04f);
    ll.addView(logo);

    TextView t = new TextView(this);
    t.setText("Sem conexão com a internet");
    t.setTextColor(Color.WHITE); t.setTextSize(18); t.setGravity(Gravity.CENTER);
    t.setPadding(0, dp(24), 0, dp(6));
    ll.addView(t);

    TextView d = new TextView(this);
    d.setText("Confira o Wi-Fi ou os dados móveis e tente de novo.");
    d.setTextColor(Color.parseColor("#9a9aab")); d.setTextSize(14); d.setGravity(Gravity.CENTER);
    ll.addView(d);

    TextView btn = new TextView(this);
    btn.setText("Tentar de novo");
    btn.setTextColor(Color.WHITE); btn.setTextSize(16); btn.setTypeface(null, Typeface.BOLD); btn.setGravity(Gravity.CENTER);
    btn.setPadding(dp(28), dp(14), dp(28), dp(14));
    GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
        new int[]{Color.parseColor("#ff2e55"), Color.parseColor("#ff8a3d")});
    g.setCornerRadius(dp(14));
    btn.setBackground(g);
    // Focusable so the D-pad can reach it once showOffline moves focus onto the overlay.
    btn.setFocusable(true); btn.setClickable(true);
    btn.setOnClickListener(v -> { showOffline(false); web.loadUrl(appUrl()); });
    LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
    bp.topMargin = dp(28);
    ll.addView(btn, bp);
    return ll;
  }

  private void showOffline(boolean off) {
    // Posted to the UI thread so that it can be called from any thread.
    runOnUiThread(() -> {
      offline.setVisibility(off ? View.VISIBLE : View.GONE);
      if (off) offline.requestFocus();
    });
  }

  // ---------------- login Samsung pela própria página ----------------

  private void openLogin() {
    // Only one login at a time. On a token, the overlay closes and the token is handed to the
    // installer on a background thread, after which the page learns the outcome. On an error, the
    // overlay closes and the page gets the message.
    if (login != null) return;
    samsung.start(new SamsungLogin.Done() {
      @Override public void onToken(String token) {
        runOnUiThread(MainActivity.this::closeLogin);
        new Thread(() -> {
          try { tvb.installer.sendLogin(token); js("window.onSamsungLogin && window.onSamsungLogin(true,'')"); }
          catch (Exception e) { js("window.onSamsungLogin && window.onSamsungLogin(false," + JSONObject.quote(String.valueOf(e.getMessage())) + ")"); }
        }).start();
      }
      @Override public void onError(String message) {
        runOnUiThread(MainActivity.this::closeLogin);
        js("window.onSamsungLogin && window.onSamsungLogin(false," + JSONObject.quote(message) + ")");
      }
    });

    login = new WebView(this);
    login.setBackgroundColor(Color.WHITE);
    WebSettings s = login.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    login.setWebChromeClient(new WebChromeClient());
    login.setWebViewClient(new WebViewClient() {
      // O login pelo Google é barrado aqui; só e-mail e senha da conta Samsung.
      @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
        Uri u = req.getUrl();
        // Navigations to the third-party sign-in host are cancelled with a hint, and all other
        // pages load normally.
        if (u != null && "accounts.google.com".equalsIgnoreCase(u.getHost())) {
          js("window.toast && window.toast('Entre com e-mail e senha da conta Samsung (o botão do Google não funciona aqui)')");
          return true;
        }
        return false;
      }
    });
    // Added last, so it sits above both the app WebView and the offline screen.
    root.addView(login, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    login.loadUrl(SamsungLogin.URL);
  }

  private void closeLogin() {
    samsung.stop();
    // Because of the null check, a second call does nothing more than stop the flow.
    if (login != null) { root.removeView(login); login.destroy(); login = null; }
  }

  // ---------------- barras do sistema ----------------

  @SuppressWarnings("deprecation")
  private void bars() {
    Window w = getWindow();
    int bg = Color.parseColor(BG);
    w.setStatusBarColor(bg);
    w.setNavigationBarColor(bg);
    // Clearing all flags also removes the light-bar flags, so the icons stay light on the dark
    // bars.
    w.getDecorView().setSystemUiVisibility(0);   // ícones claros (fundo escuro em tudo)
  }
}
