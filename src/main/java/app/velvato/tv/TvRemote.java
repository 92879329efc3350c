package app.velvato.tv;

import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONObject;

// === CONTROLE REMOTO (Samsung Tizen via WebSocket persistente) ===
final class TvRemote {

    /**
     * Callbacks run on the WebSocket and worker threads. onTvEvent gets every parsed message,
     * after status handling and any matching waiter.
     */
    interface Listener {
        void onTvChanged();                       // conexão/status mudou
        void onTvEvent(JSONObject msg);           // qualquer mensagem recebida da TV
    }

    private static final String APP_NAME = "MULTI CENA";
    /**
     * The first id that the REST check reports as installed is used. If none is confirmed, the
     * first entry is the fallback.
     */
    static final String[] BROWSERS = {"3202010022079", "org.tizen.browser"};

    private final Listener listener;
    private final SharedPreferences sp;
    private volatile WebSocket ws;
    private volatile String ip;
    /**
     * Keyed by event name, so there is one waiter per event. A second emitAndWait on the same
     * event replaces the first, and the first then only times out.
     */
    private final Map<String, CompletableFuture<JSONObject>> waiting = new ConcurrentHashMap<>();
    volatile String status = "off";           // off | waiting_allow | connecting | connected | denied | error
    volatile String lastError = "";
    private volatile String pendingUrl;
    private volatile long pendingUntil;
    /**
     * Backoff step for reconnects. It is capped at 6 and reset to 0 once the channel connects.
     */
    private int attempt = 0;

    TvRemote(SharedPreferences sp, Listener listener) {
        this.sp = sp;
        this.listener = listener;
        this.ip = sp.getString("tv_ip", null);
    }

    String ip() { return ip; }
    boolean connected() { return "connected".equals(status); }

    // Conecta (ou reconecta) o WebSocket. token vem salvo entre sessões via SharedPreferences.
    synchronized void connect(String newIp) {
        // A new IP drops the saved token, because it belonged to the previous TV. The new TV must
        // approve the app again.
        if (newIp != null && !newIp.equals(ip)) { ip = newIp; sp.edit().putString("tv_ip", ip).remove("tv_token").apply(); }
        if (ip == null) return;
        // fecha conexão anterior
        WebSocket old = ws;
        ws = null;
        // Callbacks from the cancelled socket are ignored by the w != ws checks below, so they
        // cannot change status or start a retry.
        if (old != null) old.cancel();
        // The Base64 of APP_NAME is the name the TV shows in its approval prompt.
        String name = Base64.encodeToString(APP_NAME.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        String token = sp.getString("tv_token", "");
        String url = "wss://" + ip + ":8002/api/v2/channels/samsung.remote.control?name=" + name
                + (token.isEmpty() ? "" : "&token=" + token);
        // With no token the TV asks the user to allow the app, hence waiting_allow.
        status = token.isEmpty() ? "waiting_allow" : "connecting";
        listener.onTvChanged();
        // Retries are tied to this IP. A retry is skipped if another TV was selected in the
        // meantime.
        final String myIp = ip;
        ws = Net.LAN.newWebSocket(new Request.Builder().url(url).build(), new WebSocketListener() {
            @Override public void onMessage(WebSocket w, String payload) {
                try { handle(new JSONObject(payload)); } catch (Exception ignored) {}
            }
            @Override public void onFailure(WebSocket w, Throwable t, Response r) {
                // A quick failure can come before ws is assigned: wait for the connect that made it.
                synchronized (TvRemote.this) {
                    if (w != ws) return;
                    status = "error"; lastError = String.valueOf(t.getMessage());
                    listener.onTvChanged();
                    retry(myIp);
                }
            }
            @Override public void onClosed(WebSocket w, int code, String reason) {
                if (w != ws) return;
                // A denied status stops the reconnect loop until connect is called again.
                if (!"denied".equals(status)) { status = "off"; listener.onTvChanged(); retry(myIp); }
            }
        });
    }

    private void retry(String forIp) {
        // Delay grows linearly and stops at 6 steps: 3s, 6s, 9s … 18s.
        attempt = Math.min(attempt + 1, 6);
        long delay = 3000L * attempt;
        final WebSocket failed = ws;
        new Thread(() -> {
            try { Thread.sleep(delay); } catch (InterruptedException ignored) {}
            // connect(null) keeps the current IP and whatever token is saved by then. A disconnect
            // or a newer connect replaces the socket that failed, and the retry is dropped.
            if (failed == ws && forIp.equals(ip) && !connected() && !"denied".equals(status)) connect(null);
        }).start();
    }

    private void handle(JSONObject m) {
        String event = m.optString("event");
        if ("ms.channel.connect".equals(event)) {
            JSONObject d = m.optJSONObject("data");
            String token = d != null ? d.optString("token", "") : "";
            // An empty token is never saved, so an existing token is not overwritten.
            if (!token.isEmpty()) sp.edit().putString("tv_token", token).apply();
            status = "connected"; attempt = 0; listener.onTvChanged();
        } else if ("ms.channel.unauthorized".equals(event)) {
            status = "denied"; lastError = "A TV recusou. Aceite o pedido \"MULTI CENA\" na tela da TV."; listener.onTvChanged();
        } else if ("ms.channel.timeOut".equals(event)) {
            status = "error"; lastError = "Tempo esgotado esperando você aceitar na TV"; listener.onTvChanged();
        }
        // Quando a TV abre o teclado (imeStart) e há uma URL armada ainda válida, digita a URL sozinha.
        if ("ms.remote.imeStart".equals(event)) {
            String url = pendingUrl;
            // pendingUrl is cleared before typing, so one armed URL is typed at most once.
            if (url != null && System.currentTimeMillis() < pendingUntil) {
                pendingUrl = null;
                new Thread(() -> {
                    // The pauses give the TV keyboard time to open and to take the text before
                    // input is ended.
                    try { Thread.sleep(400); text(url); Thread.sleep(300); inputEnd(); }
                    catch (Exception ignored) {}
                }).start();
            }
        }
        CompletableFuture<JSONObject> wf = waiting.remove(event);
        if (wf != null) wf.complete(m);
        listener.onTvEvent(m);
    }

    private void requireConnected() throws Exception {
        if (!connected()) throw new Exception("TV não conectada (" + status + ")");
    }

    // Manda "ms.channel.emit" e espera a resposta no evento de mesmo nome (até timeoutMs).
    // Retorna a mensagem completa da TV, ou null no timeout.
    private JSONObject emitAndWait(String event, JSONObject data, long timeoutMs) throws Exception {
        requireConnected();
        CompletableFuture<JSONObject> f = new CompletableFuture<>();
        // Registered before sending, so a fast reply cannot arrive before the waiter exists.
        waiting.put(event, f);
        JSONObject params = new JSONObject().put("event", event).put("to", "host");
        if (data != null) params.put("data", data);
        ws.send(new JSONObject().put("method", "ms.channel.emit").put("params", params).toString());
        try {
            return f.get(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (TimeoutException te) {
            // The waiter is removed on timeout so a late reply is not delivered to it.
            waiting.remove(event, f);
            return null;
        }
    }

    // === comandos ===
    void key(String code, String cmd) throws Exception {
        requireConnected();
        JSONObject params = new JSONObject()
                .put("Cmd", cmd == null ? "Click" : cmd)
                .put("DataOfCmd", code.startsWith("KEY_") ? code : "KEY_" + code.toUpperCase())
                .put("Option", "false")
                .put("TypeOfRemote", "SendRemoteKey");
        ws.send(new JSONObject().put("method", "ms.remote.control").put("params", params).toString());
    }

    void text(String s) throws Exception {
        requireConnected();
        // Text is sent as Base64 of its UTF-8 bytes, so accents and symbols survive.
        String b64 = Base64.encodeToString(s.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        JSONObject params = new JSONObject()
                .put("Cmd", b64).put("DataOfCmd", "base64").put("TypeOfRemote", "SendInputString");
        ws.send(new JSONObject().put("method", "ms.remote.control").put("params", params).toString());
    }

    void inputEnd() throws Exception {
        requireConnected();
        ws.send(new JSONObject().put("method", "ms.remote.control")
                .put("params", new JSONObject().put("TypeOfRemote", "SendInputEnd")).toString());
    }

    // Abre um app instalado via REST (POST /applications/<id>, sem token). true se 200.
    boolean restLaunch(String appId) {
        if (ip == null) return false;
        Request req = new Request.Builder()
                .url("http://" + ip + ":8001/api/v2/applications/" + appId)
                .post(RequestBody.create(new byte[0])).build();
        // Only launches get the longer 10s read timeout. Other REST calls keep the PROBE defaults.
        OkHttpClient c = Net.PROBE.newBuilder().readTimeout(10, TimeUnit.SECONDS).build();
        // Only exactly 200 counts. Any other code or failure returns false.
        try (Response r = c.newCall(req).execute()) { return r.code() == 200; }
        catch (Exception e) { return false; }
    }

    // O app está instalado na TV? (GET /applications/<id> -> 200 instalado)
    boolean restExists(String appId) {
        try {
            JSONObject r = rest("GET", "/api/v2/applications/" + appId);
            return r.getInt("status") == 200;
        } catch (Exception e) { return false; }
    }

    // Abre um app. Ordem:
    // 1) REST POST /applications/<id> (só quando não há metaTag);
    // 2) WS ed.apps.launch como fallback, com DEEP_LINK quando nenhuma ação é informada.
    JSONObject launch(String appId, String action, String metaTag) throws Exception {
        // REST is used only when there is no metaTag, because the POST sends an empty body and
        // cannot carry one.
        if (metaTag == null && restLaunch(appId)) {
            return new JSONObject().put("appId", appId).put("via", "rest").put("ok", true);
        }
        return wsLaunch(appId, action, metaTag);
    }

    JSONObject wsLaunch(String appId, String action, String metaTag) throws Exception {
        JSONObject params = new JSONObject().put("appId", appId).put("action_type", action == null ? "DEEP_LINK" : action);
        if (metaTag != null) params.put("metaTag", metaTag);
        JSONObject resp = emitAndWait("ed.apps.launch", params, 5000);
        JSONObject out = new JSONObject().put("appId", appId).put("action_type", params.getString("action_type"));
        // On timeout tvResponse is JSON null rather than being left out.
        out.put("tvResponse", resp == null ? JSONObject.NULL : resp.opt("data"));
        return out;
    }

    // Abre o navegador da TV e arma a URL para ser digitada quando a barra de endereço for selecionada
    // (o celular digita ao receber imeStart).
    JSONObject openUrl(String url) throws Exception {
        requireConnected();
        String browser = null;
        for (String b : BROWSERS) if (restExists(b)) { browser = b; break; }
        if (browser == null) browser = BROWSERS[0];
        // The URL is armed before launching, so the imeStart that follows the browser opening is
        // caught. The window is 120s.
        pendingUrl = url; pendingUntil = System.currentTimeMillis() + 120_000;
        // Tenta abrir o navegador pelos dois canais (WS sem espera e REST).
        try { wsLaunchNoWait(browser, "NATIVE_LAUNCH", url); } catch (Exception ignored) {}
        boolean restOk = restLaunch(browser);
        return new JSONObject().put("ok", restOk).put("browser", browser)
                .put("typing", "selecione a barra de endereço na TV que o celular digita a URL");
    }

    // Arma uma URL em aguardo — será digitada quando a TV abrir o teclado (imeStart) dentro de windowMs.
    void armText(String url, long windowMs) {
        pendingUrl = url; pendingUntil = System.currentTimeMillis() + windowMs;
    }

    // pressiona e segura uma tecla por ms milissegundos.
    void keyHold(String code, long ms) throws Exception {
        key(code, "Press");
        Thread.sleep(ms);
        try { key(code, "Release"); } catch (Exception ignored) {}
    }

    // digita a URL imediatamente, sem esperar imeStart, e desarma a URL pendente.
    void typeUrlNow(String url) throws Exception {
        // Disarmed first, so a later imeStart does not type the URL a second time.
        pendingUrl = null;
        text(url);
        Thread.sleep(300);
        inputEnd();
    }

    // Emite ed.apps.launch sem esperar resposta da TV.
    private void wsLaunchNoWait(String appId, String action, String metaTag) throws Exception {
        // The only caller here is openUrl, which checks the connection before calling.
        JSONObject params = new JSONObject().put("appId", appId).put("action_type", action);
        if (metaTag != null) params.put("metaTag", metaTag);
        JSONObject emit = new JSONObject().put("event", "ed.apps.launch").put("to", "host").put("data", params);
        ws.send(new JSONObject().put("method", "ms.channel.emit").put("params", emit).toString());
    }

    // Lista os apps instalados na TV. Fluxo: emit ed.installedApp.get -> resposta ed.installedApp.get
    JSONObject installedApps() throws Exception {
        JSONObject resp = emitAndWait("ed.installedApp.get", null, 6000);
        // Unlike wsLaunch, a timeout here is an error and not a null result.
        if (resp == null) throw new Exception("TV não respondeu a lista de apps");
        JSONObject d = resp.optJSONObject("data");
        if (d != null) return d;
        // If the reply has no data object, the whole message is returned under "raw".
        return new JSONObject().put("raw", resp);
    }

    // === REST sem token (LAN, porta 8001) ===
    // path começa com /api/v2/...
    JSONObject rest(String method, String path) throws Exception {
        if (ip == null) throw new Exception("Nenhuma TV selecionada");
        if (path == null || !path.startsWith("/api/v2/")) throw new Exception("path deve começar com /api/v2/");
        // GET is sent with no body. Other methods get an empty body, because OkHttp requires one
        // for POST.
        RequestBody body = method == null || "GET".equals(method) ? null : RequestBody.create(new byte[0]);
        Request req = new Request.Builder().url("http://" + ip + ":8001" + path)
                .method(method == null ? "GET" : method, body).build();
        try (Response r = Net.PROBE.newCall(req).execute()) {
            String txt = r.body() != null ? r.body().string() : "";
            JSONObject out = new JSONObject().put("status", r.code());
            // The body is a parsed JSON object when possible, otherwise the raw text.
            try { out.put("body", new JSONObject(txt)); } catch (Exception e) { out.put("body", txt); }
            return out;
        }
    }

    /**
     * Clearing ws makes the socket callbacks and a pending retry see a stale socket, so no
     * reconnect follows. The listener is not notified.
     */
    void disconnect() { WebSocket w = ws; ws = null; status = "off"; if (w != null) w.cancel(); }
}
