package app.velvato.tv;

import java.net.InetAddress;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;

/**
 * Stand-in for an LG webOS TV (a device, not rebuilt), on 127.0.0.1: SSAP over WebSocket on 3001
 * (TLS, self-signed) and on 3000 (plain), either of which can stay closed, plus the pointer input
 * socket that it hands out on itself. A register without a client-key it issued waits on the PROMPT
 * until {@link #allow()} or {@link #refuse()}. Plain HTTP on its ports answers "hello" and a UPnP
 * description at /description.xml.
 */
final class LgTvStub {
    private static final Map<String, String> NEEDS = Map.of(
            "ssap://system.launcher/open", "LAUNCH",
            "ssap://system.launcher/launch", "LAUNCH",
            "ssap://com.webos.service.update/getCurrentSWInformation", "READ_UPDATE_INFO",
            "ssap://system/turnOff", "CONTROL_POWER",
            "ssap://com.webos.service.networkinput/getPointerInputSocket", "CONTROL_INPUT_JOYSTICK");

    final MockWebServer wss = new MockWebServer(), ws = new MockWebServer();
    final Set<String> keys = ConcurrentHashMap.newKeySet();
    final List<String> requests = new CopyOnWriteArrayList<>(), buttons = new CopyOnWriteArrayList<>(),
            registers = new CopyOnWriteArrayList<>();
    volatile boolean blacklistSigned, off;
    final List<Ssap> prompts = new CopyOnWriteArrayList<>();

    LgTvStub(boolean tls, boolean plain) throws Exception {
        if (tls) {
            wss.useHttps(SamsungTvStub.selfSigned(), false);
            serve(wss, "wss", 3001);
        }
        if (plain) serve(ws, "ws", 3000);
    }

    private void serve(MockWebServer s, String scheme, int port) throws Exception {
        s.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest r) {
                String path = r.getRequestUrl().encodedPath();
                if (!"websocket".equalsIgnoreCase(r.getHeader("Upgrade")))
                    return new MockResponse().setBody(path.equals("/description.xml")
                            ? "<root><device><friendlyName>LG stand-in</friendlyName><modelName>OLED00STANDIN</modelName></device></root>"
                            : "hello world");
                if (path.equals("/pointer")) return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
                    @Override public void onMessage(WebSocket w, String text) {
                        for (String line : text.split("\n")) if (line.startsWith("name:")) buttons.add(line.substring(5));
                    }
                    @Override public void onClosing(WebSocket w, int code, String reason) { w.close(code, null); }
                });
                return new MockResponse().withWebSocketUpgrade(new Ssap(scheme + "://127.0.0.1:" + port + "/pointer"));
            }
        });
        s.start(InetAddress.getByName("127.0.0.1"), port);
    }

    /** The user accepts the pairing on the TV: each waiting client is registered with a new key. */
    void allow() throws Exception {
        for (Ssap c : prompts) {
            String key = "key-" + (keys.size() + 1);
            keys.add(key);
            c.registered = true;
            c.socket.send(msg("registered", c.regId, new JSONObject().put("client-key", key)).toString());
        }
        prompts.clear();
    }

    /** The user refuses the pairing. */
    void refuse() throws Exception {
        for (Ssap c : prompts) c.socket.send(msg("error", c.regId, new JSONObject()).put("error", "403 cancelled by user").toString());
        prompts.clear();
    }

    private static JSONObject msg(String type, String id, JSONObject payload) throws Exception {
        return new JSONObject().put("type", type).put("id", id).put("payload", payload);
    }

    /** One SSAP connection. */
    final class Ssap extends WebSocketListener {
        final String pointer;
        final Set<String> granted = new HashSet<>();
        volatile WebSocket socket;
        volatile String regId;
        volatile boolean registered;

        Ssap(String pointer) { this.pointer = pointer; }

        @Override public void onMessage(WebSocket w, String text) {
            socket = w;
            try {
                JSONObject m = new JSONObject(text);
                String id = m.optString("id");
                if ("register".equals(m.optString("type"))) register(w, id, m.getJSONObject("payload"));
                else w.send(request(id, m.optString("uri"), m.optJSONObject("payload")).toString());
            } catch (Exception ignored) {}
        }

        private void register(WebSocket w, String id, JSONObject p) throws Exception {
            JSONObject manifest = p.getJSONObject("manifest");
            registers.add(manifest.has("signed") ? "signed" : "unsigned");
            if (blacklistSigned && manifest.has("signed")) {
                w.send(msg("error", id, new JSONObject()).put("error", "403 manifest blacklisted").toString());
                return;
            }
            for (int i = 0; i < manifest.getJSONArray("permissions").length(); i++) granted.add(manifest.getJSONArray("permissions").getString(i));
            String key = p.optString("client-key");
            regId = id;
            if (keys.contains(key)) {
                registered = true;
                w.send(msg("registered", id, new JSONObject().put("client-key", key)).toString());
            } else if (!key.isEmpty()) {
                w.send(msg("error", id, new JSONObject()).put("error", "401 invalid client-key").toString());
            } else {
                prompts.add(this);
                w.send(msg("response", id, new JSONObject().put("pairingType", "PROMPT").put("returnValue", true)).toString());
            }
        }

        private JSONObject request(String id, String uri, JSONObject p) throws Exception {
            String need = NEEDS.get(uri);
            // Only the five URIs in NEEDS are served, and any other gets 404 here. A real webOS TV
            // answers many more SSAP services, such as volume and media control.
            if (need == null) return msg("error", id, new JSONObject()).put("error", "404 no such service or method");
            if (!registered || !granted.contains(need)) return msg("error", id, new JSONObject()).put("error", "401 insufficient permissions");
            requests.add(uri + (p == null ? "" : " " + p.optString("target")));
            JSONObject out = new JSONObject().put("returnValue", true);
            if (uri.endsWith("/turnOff")) off = true;
            if (uri.endsWith("/getPointerInputSocket")) out.put("socketPath", pointer);
            if (uri.endsWith("/getCurrentSWInformation")) out.put("product_name", "webOS stand-in").put("model_name", "OLED00STANDIN").put("major_ver", "01").put("minor_ver", "00");
            return msg("response", id, out);
        }

        @Override public void onClosing(WebSocket w, int code, String reason) { w.close(code, null); }
    }

    void stop() throws Exception { wss.shutdown(); ws.shutdown(); }
}
