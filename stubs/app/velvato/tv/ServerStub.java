package app.velvato.tv;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONObject;

/**
 * Stand-in for the app's server and the update server, on 127.0.0.1: the Samsung login hand-over
 * (POST /api/samsung/login, which keeps each token with its session and refuses an empty one),
 * the update config (GET /api/config answers {@link #config}) and the APK it is given under /dl/.
 */
final class ServerStub {
    final MockWebServer server = new MockWebServer();
    final List<JSONObject> logins = new CopyOnWriteArrayList<>();
    final List<String> paths = new CopyOnWriteArrayList<>();
    volatile JSONObject config = new JSONObject();
    volatile File apk;

    ServerStub() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest r) { return answer(r); }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    String url() { return "http://127.0.0.1:" + server.getPort(); }

    private MockResponse answer(RecordedRequest r) {
        String path = r.getRequestUrl().encodedPath();
        paths.add(path);
        try {
            if (path.equals("/api/samsung/login") && "POST".equals(r.getMethod())) {
                JSONObject login = new JSONObject(r.getBody().readUtf8());
                if (login.optString("token").isEmpty())
                    return new MockResponse().setResponseCode(400).setBody("{\"error\":\"Token Samsung vazio\"}");
                logins.add(login);
                return new MockResponse().setBody("{\"ok\":true}");
            }
            if (path.equals("/api/config")) return new MockResponse().setBody(config.toString());
            if (path.startsWith("/dl/") && apk != null)
                return new MockResponse().setBody(new Buffer().write(Files.readAllBytes(apk.toPath())));
        } catch (Exception ignored) {}
        return new MockResponse().setResponseCode(404);
    }

    void stop() throws Exception { server.shutdown(); }
}
