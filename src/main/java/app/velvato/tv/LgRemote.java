/*
 * Keeps one control WebSocket to a TV on the local network, pairs with it and then serves blocking
 * request/reply calls over it. connect() stores the address and calls open(), which first tries a
 * TLS socket and, if that fails before pairing, retries once without TLS. When the socket opens,
 * register() sends the pairing payload read from an asset, and handle() moves status between
 * connecting, waiting_allow, connected, denied and error, telling the listener of each move.
 * request() tags each message with a fresh id and parks a future in waiting until handle()
 * completes it from the reply with the same id. Remote buttons go over a second pointer socket
 * that key() opens on first use; the address and the pairing key persist in the preferences as
 * lg_ip and lg_key.
 */
package app.velvato.tv;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONObject;

/** Fala com a TV LG pelo protocolo SSAP sobre WebSocket local (wss na porta 3001,
 *  com volta para ws na 3000). O pareamento pede o "OK" na tela da TV e a chave
 *  (client-key) fica salva pra não repedir. */
final class LgRemote {
    private final Context ctx;
    private final SharedPreferences sp;
    private final TvRemote.Listener listener;
    /**
     * Written by connect() under the lock and read from other threads. While it is null, connect()
     * returns without opening a socket.
     */
    private volatile String ip;
    /**
     * ws is the control socket. Each callback compares its own socket with it, so events from a
     * socket that was cancelled and replaced are ignored. pointer is the button socket: it is null
     * until key() opens it and is cleared when it closes or fails.
     */
    private WebSocket ws, pointer;
    /**
     * Maps request ids to the futures of callers waiting for a reply. handle() fills them from the
     * socket thread while request() adds and removes them from caller threads, which is why the
     * map is concurrent.
     */
    private final Map<String, CompletableFuture<JSONObject>> waiting = new ConcurrentHashMap<>();
    private final AtomicInteger seq = new AtomicInteger();
    /**
     * Decides whether the next open() uses TLS. It is switched off after a failed TLS attempt and
     * set back to true only when connect() receives a different address.
     */
    private volatile boolean secure = true;
    /**
     * status holds off, connecting, waiting_allow, connected, denied or error; connected() is true
     * only for the exact value connected.
     */
    volatile String status = "off", lastError = "";

    LgRemote(Context ctx, SharedPreferences sp, TvRemote.Listener listener) {
        this.ctx = ctx; this.sp = sp; this.listener = listener;
        // Restores the last address, so connect(null) can reconnect without asking for it again.
        this.ip = sp.getString("lg_ip", null);
    }

    String ip() { return ip; }
    boolean connected() { return "connected".equals(status); }

    /**
     * Synchronized so that it cannot interleave with the TLS fallback in onFailure, which locks
     * the same object. A new address replaces the old one, drops the stored key and turns TLS back
     * on; null or the same address just reopens the current TV.
     */
    synchronized void connect(String newIp) {
        if (newIp != null && !newIp.equals(ip)) {
            ip = newIp;
            sp.edit().putString("lg_ip", ip).remove("lg_key").apply(); // troca de TV invalida o pareamento
            secure = true;
        }
        if (ip == null) return;
        open();
    }

    private void open() {
        if (ws != null) ws.cancel();
        // The pointer socket belongs to the old session, so it is dropped here; key() reopens it
        // on demand.
        if (pointer != null) { pointer.cancel(); pointer = null; }
        status = "connecting"; lastError = "";
        listener.onTvChanged();
        // Captured so that this socket's callbacks know which mode they started in, even after
        // open() has flipped secure.
        final boolean sec = secure;
        String url = (sec ? "wss://" : "ws://") + ip + (sec ? ":3001" : ":3000");
        ws = Net.LAN.newWebSocket(new Request.Builder().url(url).build(), new WebSocketListener() {
            // Pairing always starts with the manifest as stored in the asset (first = true).
            @Override public void onOpen(WebSocket w, Response r) { register(w, true); }

            @Override public void onMessage(WebSocket w, String text) {
                if (w != ws) return;
                // Replies that are not valid JSON are dropped.
                try { handle(new JSONObject(text)); } catch (Exception ignored) {}
            }

            @Override public void onFailure(WebSocket w, Throwable t, Response r) {
                // A porta fechada pode falhar antes de ws ser atribuído: espera o open() que o criou.
                synchronized (LgRemote.this) {
                    if (w != ws) return;
                    // Falls back only for a TLS attempt that never reached the prompt or the
                    // connected state. For example, if wss on 3001 is refused, secure becomes
                    // false and open() tries ws on 3000; if that also fails, sec is false and the
                    // status becomes error.
                    if (sec && !connected() && !"waiting_allow".equals(status)) {
                        secure = false;                 // tentar de novo sem TLS
                        open();
                        return;
                    }
                    status = "error";
                    lastError = "A TV LG não respondeu (" + t.getMessage() + ")";
                    listener.onTvChanged();
                }
            }

            @Override public void onClosed(WebSocket w, int code, String reason) {
                if (w != ws) return;
                // A close leaves denied in place, so the refusal message stays visible instead of
                // turning into off.
                if (!"denied".equals(status)) { status = "off"; listener.onTvChanged(); }
            }
        });
    }

    /**
     * With first = true, sends the asset manifest under id reg0. With first = false, it removes
     * signed, sets appVersion, appends two permissions and sends under id reg1. A stored key goes
     * out as client-key so the TV can skip its prompt; without one, status becomes waiting_allow
     * before the send.
     */
    private void register(WebSocket w, boolean first) {
        try {
            JSONObject pairing = new JSONObject(asset("lg_pairing.json"));
            if (!first) { // 2ª tentativa: manifest sem assinatura
                JSONObject m = pairing.getJSONObject("manifest");
                m.remove("signed"); m.put("appVersion", "1.0");
                m.getJSONArray("permissions").put("CONTROL_INPUT_TEXT").put("CONTROL_MOUSE_AND_KEYBOARD");
            }
            String key = sp.getString("lg_key", "");
            if (!key.isEmpty()) pairing.put("client-key", key);
            else { status = "waiting_allow"; listener.onTvChanged(); } // pediu pra TV: avisa quem usa
            w.send(new JSONObject().put("type", "register").put("id", first ? "reg0" : "reg1")
                    .put("payload", pairing).toString());
        } catch (Exception e) {
            // A missing asset or a JSON failure ends pairing as error.
            status = "error"; lastError = "Falha ao montar o pareamento: " + e.getMessage();
            listener.onTvChanged();
        }
    }

    private void handle(JSONObject msg) {
        String type = msg.optString("type"), id = msg.optString("id");
        JSONObject payload = msg.optJSONObject("payload");
        // Replies whose id starts with reg belong to pairing and never complete a request future.
        if (id.startsWith("reg")) {
            if ("registered".equals(type)) {
                String key = payload != null ? payload.optString("client-key", "") : "";
                // The key from registered is saved so the next connection skips the prompt. An
                // empty key leaves the stored one untouched.
                if (!key.isEmpty()) sp.edit().putString("lg_key", key).apply();
                status = "connected"; listener.onTvChanged();
            } else if ("response".equals(type) && payload != null && "PROMPT".equals(payload.optString("pairingType"))) {
                status = "waiting_allow"; listener.onTvChanged();   // TV pediu: esperar a confirmação
            } else if ("error".equals(type)) {
                String err = msg.optString("error");
                // Order of recovery: a reg0 error mentioning blacklisted retries with the unsigned
                // manifest as reg1. Otherwise, if a key is stored and the error does not mention
                // cancel, the key is deleted and pairing restarts with a prompt. Anything else
                // ends as denied.
                if ("reg0".equals(id) && err.toLowerCase().contains("blacklisted")) register(ws, false);
                else if (!sp.getString("lg_key", "").isEmpty() && !err.contains("cancel")) {
                    sp.edit().remove("lg_key").apply();             // chave velha: pedir de novo
                    register(ws, true);
                } else { status = "denied"; lastError = err.contains("cancel") ? "A TV recusou. Aceite o pedido na tela da TV." : err; listener.onTvChanged(); }
            }
            return;
        }
        // Other messages are matched to requests by id. Events and late replies whose future has
        // already been removed are dropped.
        CompletableFuture<JSONObject> f = waiting.remove(id);
        if (f != null) f.complete(msg);
    }

    /** Requisição SSAP — bloqueante, chamar fora da thread de UI. */
    JSONObject request(String uri, JSONObject payload, long timeoutMs) throws Exception {
        // Fails at once unless paired, then blocks until the reply or the timeout. On timeout the
        // future is removed, so a late reply is discarded. The whole message, including type, is
        // returned; a reply of type error is not thrown, so callers must check it.
        if (!connected() || ws == null) throw new Exception("TV LG não conectada");
        // The ids run q1, q2 and so on, so they never collide with reg0 or reg1.
        String id = "q" + seq.incrementAndGet();
        CompletableFuture<JSONObject> f = new CompletableFuture<>();
        waiting.put(id, f);
        JSONObject msg = new JSONObject().put("type", "request").put("id", id).put("uri", uri);
        if (payload != null) msg.put("payload", payload);
        ws.send(msg.toString());
        try { return f.get(timeoutMs, TimeUnit.MILLISECONDS); }
        catch (Exception e) { waiting.remove(id); throw new Exception("A TV LG não respondeu"); }
    }

    /** Abre uma URL no navegador da TV: tenta o "open" e, se falhar,
     *  o "launch" do app browser. */
    JSONObject openUrl(String url) throws Exception {
        JSONObject r = null;
        boolean ok = false;
        // Any failure of open (exception, timeout, or a reply of type error) falls through to
        // launch, whose exceptions propagate. raw holds the reply of the last attempt.
        try { r = request("ssap://system.launcher/open", new JSONObject().put("target", url), 8000); ok = r != null && !"error".equals(r.optString("type")); } catch (Exception ignored) {}
        if (!ok) {
            r = request("ssap://system.launcher/launch", new JSONObject().put("id", "com.webos.app.browser")
                    .put("params", new JSONObject().put("target", url)), 8000);
            ok = !"error".equals(r.optString("type"));
        }
        return new JSONObject().put("ok", ok).put("browser", "webos").put("raw", r);
    }

    JSONObject info() {
        // Gives null when not connected, on timeout, or when the reply has no payload.
        try { return request("ssap://com.webos.service.update/getCurrentSWInformation", null, 4000).optJSONObject("payload"); }
        catch (Exception e) { return null; }
    }

    /** Botão remoto (nomes do controle: UP, RETURN, HOME...). */
    void key(String name) throws Exception {
        // KEY_UP and UP map to the same button. POWER is sent as a turn-off request instead of a
        // button, and RETURN is renamed BACK.
        String k = name.replace("KEY_", "");
        if ("POWER".equals(k)) { request("ssap://system/turnOff", null, 4000); return; }
        if ("RETURN".equals(k)) k = "BACK";
        // On the first button, asks the TV for a socket path, connects to it and waits up to 5 s
        // for onOpen. Later presses reuse the socket until it closes or fails.
        if (pointer == null) {
            JSONObject r = request("ssap://com.webos.service.networkinput/getPointerInputSocket", null, 5000);
            String sock = r.optJSONObject("payload") != null ? r.optJSONObject("payload").optString("socketPath") : "";
            if (sock.isEmpty()) throw new Exception("A TV LG não liberou o controle");
            CompletableFuture<Boolean> opened = new CompletableFuture<>();
            pointer = Net.LAN.newWebSocket(new Request.Builder().url(sock).build(), new WebSocketListener() {
                @Override public void onOpen(WebSocket w, Response r) { opened.complete(true); }
                @Override public void onFailure(WebSocket w, Throwable t, Response r) {
                    opened.complete(false); if (w == pointer) pointer = null;
                }
                @Override public void onClosed(WebSocket w, int code, String reason) { if (w == pointer) pointer = null; }
            });
            if (!opened.get(5, TimeUnit.SECONDS)) { pointer = null; throw new Exception("Controle da TV LG indisponível"); }
        }
        // Each button frame is made of text lines ending with a blank line.
        pointer.send("type:button\nname:" + k + "\n\n");
    }

    void disconnect() {
        if (ws != null) ws.cancel();
        if (pointer != null) pointer.cancel();
        // Does not notify the listener. Requests still waiting for a reply end by timeout.
        ws = null; pointer = null; status = "off";
    }

    /**
     * Also erases the saved address and key, so the next connection needs a new address and a
     * fresh pairing.
     */
    void forget() { disconnect(); ip = null; sp.edit().remove("lg_ip").remove("lg_key").apply(); }

    /**
     * Reads the whole asset and decodes it as UTF-8; the loop ends when read returns -1 at end of
     * stream.
     */
    private String asset(String name) throws Exception {
        try (var in = ctx.getAssets().open(name); var out = new ByteArrayOutputStream()) {
            byte[] b = new byte[4096]; int n;
            while ((n = in.read(b)) > 0) out.write(b, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
