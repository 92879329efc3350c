/*
 * A single shared instance lets the web page drive a TV of either brand and hear its state. get
 * builds it once on the application context, creating both remotes with itself as their listener,
 * plus the Installer, all over the "tv" preferences. exec maps a method name from the page to a
 * remote call, choosing the lg or samsung remote by the stored "brand". Changes and events from
 * the remotes come back through onTvChanged and onTvEvent, which rebuild state() and push it to
 * each registered Listener.
 */
package app.velvato.tv;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

// === PONTE DAS TVS: a página chama exec e assina o estado vivo ===
final class TvBridge implements TvRemote.Listener {

    interface Listener { void onState(JSONObject state); }

    /**
     * Tests set it back to null to simulate a fresh process.
     */
    static TvBridge instance;               // um só para o app (contexto da aplicação)

    private final Context ctx;
    private final SharedPreferences sp;     // tv_ip/tv_token, lg_ip/lg_key, brand, session, server
    private final TvRemote samsung;
    private final LgRemote lg;
    final Installer installer;
    /**
     * Copy-on-write lets push iterate while a listener is added or removed from another thread.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    static synchronized TvBridge get(Context c) {
        if (instance == null) instance = new TvBridge(c.getApplicationContext());
        return instance;
    }

    private TvBridge(Context c) {
        ctx = c;
        sp = c.getSharedPreferences("tv", Context.MODE_PRIVATE);
        samsung = new TvRemote(sp, this);
        lg = new LgRemote(c, sp, this);
        installer = new Installer(this, sp);
    }

    /**
     * The contains check keeps a listener that registers twice from getting each state twice.
     */
    void addListener(Listener l) { if (!listeners.contains(l)) listeners.add(l); }
    void removeListener(Listener l) { listeners.remove(l); }

    // A sessão da página sobrevive a reinícios do app.
    void setSession(String json) { sp.edit().putString("session", json).apply(); }
    String session() { return sp.getString("session", null); }

    @Override public void onTvChanged() { push(null); }
    @Override public void onTvEvent(JSONObject msg) { push(msg); }

    /**
     * Each push carries a full fresh snapshot, with the event, when there is one, under "event".
     * Any exception, from building state or from a listener, is swallowed and ends delivery for
     * that push.
     */
    private void push(JSONObject event) {
        try {
            JSONObject s = state();
            if (event != null) s.put("event", event);
            for (Listener l : listeners) l.onState(s);
        } catch (Exception ignored) {}
    }

    private String brand() { return sp.getString("brand", "samsung"); }
    private boolean lg() { return "lg".equals(brand()); }

    JSONObject state() throws Exception {
        return new JSONObject().put("brand", brand())
                .put("samsung", tv(samsung.ip(), samsung.status, samsung.lastError))
                .put("lg", tv(lg.ip(), lg.status, lg.lastError));
    }

    private static JSONObject tv(String ip, String status, String error) throws Exception {
        // JSONObject.put with a null value removes the key, so a missing ip is stored as
        // JSONObject.NULL to keep the "ip" field present.
        return new JSONObject().put("ip", ip == null ? JSONObject.NULL : ip).put("status", status).put("error", error);
    }

    /**
     * Absent or JSON-null fields give null; optString alone would turn JSON null into the text
     * "null".
     */
    private static String opt(JSONObject p, String name) { return p.isNull(name) ? null : p.optString(name); }

    /** Comandos da página (CineAndroid.exec). Bloqueante: roda fora da thread de UI. */
    Object exec(String method, JSONObject p) throws Exception {
        JSONObject ok = new JSONObject().put("ok", true);
        switch (method) {
            case "scan": return TvScanner.scan(ctx);
            case "connect":
                // The brand is saved before connecting, so lg() below and later commands follow
                // the brand just asked for. A missing brand means samsung.
                sp.edit().putString("brand", p.optString("brand", "samsung")).apply();
                if (lg()) lg.connect(opt(p, "ip")); else samsung.connect(opt(p, "ip"));
                return state();
            case "state": return state();
            case "disconnect": if (lg()) lg.disconnect(); else samsung.disconnect(); return state();
            case "forget": lg.forget(); return state();
            case "key":
                if (lg()) lg.key(p.getString("code")); else samsung.key(p.getString("code"), opt(p, "cmd"));
                return ok;
            // keyHold through rest always go to the samsung remote, and forget and info always go
            // to lg, whatever brand is stored.
            case "keyHold": samsung.keyHold(p.getString("code"), p.getLong("ms")); return ok;
            case "text": samsung.text(p.getString("text")); return ok;
            case "inputEnd": samsung.inputEnd(); return ok;
            case "typeUrl": samsung.typeUrlNow(p.getString("url")); return ok;
            case "armText": samsung.armText(p.getString("url"), p.optLong("windowMs", 120_000)); return ok;
            case "launch": return samsung.launch(p.getString("appId"), opt(p, "action"), opt(p, "metaTag"));
            case "installedApps": return samsung.installedApps();
            case "rest": return samsung.rest(p.optString("method", "GET"), p.getString("path"));
            case "openUrl": return lg() ? lg.openUrl(p.getString("url")) : samsung.openUrl(p.getString("url"));
            case "info": return lg.info();
            default: throw new Exception("Comando desconhecido: " + method);
        }
    }
}
