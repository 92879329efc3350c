package app.velvato.tv;

import android.content.SharedPreferences;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/** Entrega ao servidor do app o token do login Samsung, junto com a sessão da página. */
final class Installer {
    private static final OkHttpClient HTTP = new OkHttpClient();
    private final TvBridge tvb;
    private final SharedPreferences sp;

    Installer(TvBridge tvb, SharedPreferences sp) { this.tvb = tvb; this.sp = sp; }

    void sendLogin(String token) throws Exception {
        JSONObject body = new JSONObject().put("token", token).put("session", tvb.session());
        Request req = new Request.Builder()
                .url(sp.getString("server", "https://velvato.example") + "/api/samsung/login")
                .post(RequestBody.create(body.toString(), MediaType.get("application/json"))).build();
        try (Response r = HTTP.newCall(req).execute()) {
            if (r.isSuccessful()) return;
            String txt = r.body() != null ? r.body().string() : "";
            // A recusa vem com a mensagem do servidor em "error".
            String msg;
            try { msg = new JSONObject(txt).getString("error"); } catch (Exception e) { msg = "servidor respondeu " + r.code(); }
            throw new Exception(msg);
        }
    }
}
