package app.velvato.tv;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for a Samsung TV (a device, not rebuilt), on 127.0.0.1: the REST API on 8001 and the
 * remote-control channel over TLS (self-signed) on 8002. A client without a token waits until
 * {@link #allow()} or {@link #deny()}; it keeps the keys and text it receives, and its browser
 * sends ms.remote.imeStart once launched, as the TV does when its address bar is picked.
 */
final class SamsungTvStub {
    final MockWebServer rest = new MockWebServer(), remote = new MockWebServer();
    final String browser;
    final Set<String> apps = ConcurrentHashMap.newKeySet(), tokens = ConcurrentHashMap.newKeySet();
    final List<String> keys = new CopyOnWriteArrayList<>(), texts = new CopyOnWriteArrayList<>(),
            launched = new CopyOnWriteArrayList<>();
    final AtomicInteger channels = new AtomicInteger(), inputEnds = new AtomicInteger();
    private final List<WebSocket> waiting = new CopyOnWriteArrayList<>(), open = new CopyOnWriteArrayList<>();

    SamsungTvStub(String browser, String... apps) throws Exception {
        this.browser = browser;
        this.apps.add(browser);
        this.apps.addAll(Arrays.asList(apps));
        rest.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest r) { return rest(r); }
        });
        remote.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest r) { return channel(r); }
        });
        remote.useHttps(selfSigned(), false);
        rest.start(InetAddress.getByName("127.0.0.1"), 8001);
        remote.start(InetAddress.getByName("127.0.0.1"), 8002);
    }

    static javax.net.ssl.SSLSocketFactory selfSigned() {
        HeldCertificate cert = new HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1").build();
        return new HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory();
    }

    private MockResponse rest(RecordedRequest r) {
        String path = r.getRequestUrl().encodedPath();
        try {
            // This /api/v2/ record is short and fixed, while a real TV's reply carries more
            // fields.
            if (path.equals("/api/v2/")) return json(new JSONObject().put("name", "Samsung stand-in").put("device",
                    new JSONObject().put("name", "Samsung stand-in").put("modelName", "STANDIN").put("OS", "Tizen")
                            .put("wifiMac", "00:00:00:00:00:01").put("PowerState", "on")
                            .put("TokenAuthSupport", "true").put("type", "Samsung SmartTV")));
            String id = path.substring(path.lastIndexOf('/') + 1);
            if (path.startsWith("/api/v2/applications/") && apps.contains(id)) {
                // Only POST acts here, and any other method, DELETE included, just reports the
                // running state. A real TV closes the app on DELETE.
                if ("POST".equals(r.getMethod())) launch(id);
                return json(new JSONObject().put("id", id).put("running", launched.contains(id)));
            }
        } catch (Exception ignored) {}
        return new MockResponse().setResponseCode(404).setBody("{\"message\":\"Not Found\"}");
    }

    private static MockResponse json(Object body) { return new MockResponse().setBody(body.toString()); }

    private MockResponse channel(RecordedRequest r) {
        String token = r.getRequestUrl().queryParameter("token");
        return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override public void onOpen(WebSocket ws, okhttp3.Response resp) {
                if (token == null) waiting.add(ws);
                channels.incrementAndGet();
                if (token == null) return;
                if (tokens.contains(token)) { open.add(ws); ws.send(event("ms.channel.connect", new JSONObject())); }
                else ws.send(event("ms.channel.unauthorized", null));
            }
            @Override public void onMessage(WebSocket ws, String text) {
                try { handle(ws, new JSONObject(text)); } catch (Exception ignored) {}
            }
            @Override public void onClosing(WebSocket ws, int code, String reason) { ws.close(code, null); }
            @Override public void onClosed(WebSocket ws, int code, String reason) { open.remove(ws); }
            @Override public void onFailure(WebSocket ws, Throwable t, okhttp3.Response resp) { open.remove(ws); }
        });
    }

    /** The user accepts the prompt on the TV: each waiting client gets a new token. */
    void allow() throws Exception {
        for (WebSocket ws : waiting) {
            String token = "token-" + (tokens.size() + 1);
            tokens.add(token);
            open.add(ws);
            ws.send(event("ms.channel.connect", new JSONObject().put("token", token)));
        }
        waiting.clear();
    }

    /** The user refuses the prompt. */
    void deny() {
        for (WebSocket ws : waiting) ws.send(event("ms.channel.unauthorized", null));
        waiting.clear();
    }

    private void handle(WebSocket ws, JSONObject m) throws Exception {
        JSONObject p = m.getJSONObject("params");
        if ("ms.remote.control".equals(m.optString("method"))) {
            // Remote types other than keys, text and input end, such as mouse moves, are ignored
            // here, though a real TV acts on them.
            String type = p.optString("TypeOfRemote");
            if ("SendRemoteKey".equals(type)) keys.add(p.getString("Cmd") + " " + p.getString("DataOfCmd"));
            else if ("SendInputString".equals(type)) texts.add(new String(Base64.getDecoder().decode(p.getString("Cmd")), StandardCharsets.UTF_8));
            else if ("SendInputEnd".equals(type)) inputEnds.incrementAndGet();
        } else if ("ms.channel.emit".equals(m.optString("method"))) {
            String ev = p.optString("event");
            if ("ed.installedApp.get".equals(ev)) {
                JSONArray list = new JSONArray();
                for (String id : apps) list.put(new JSONObject().put("appId", id).put("name", id));
                ws.send(event(ev, new JSONObject().put("data", list)));
            } else if ("ed.apps.launch".equals(ev)) {
                String id = p.getJSONObject("data").getString("appId");
                ws.send(event(ev, apps.contains(id) ? 200 : 404));
                if (apps.contains(id)) launch(id);
            }
        }
    }

    private void launch(String id) {
        launched.add(id);
        if (id.equals(browser)) for (WebSocket ws : open) ws.send(event("ms.remote.imeStart", ""));
    }

    private static String event(String name, Object data) {
        try { return new JSONObject().put("event", name).put("data", data == null ? JSONObject.NULL : data).toString(); }
        catch (Exception e) { throw new IllegalStateException(e); }
    }

    void stop() throws Exception { rest.shutdown(); remote.shutdown(); }
}
