package app.velvato.tv;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

// === REDE LOCAL (TVs) ===
final class Net {
    private Net() {}

    /** TVs usam certificado autoassinado e nenhum nome que bata: aceita qualquer um, só na LAN. */
    static final OkHttpClient LAN = lan();

    /** Descoberta e REST: timeouts curtos, para a varredura da /24 caber nos 25s. */
    static final OkHttpClient PROBE = LAN.newBuilder()
            .connectTimeout(1, TimeUnit.SECONDS).readTimeout(3, TimeUnit.SECONDS).build();

    private static OkHttpClient lan() {
        X509TrustManager any = new X509TrustManager() {
            @Override public void checkClientTrusted(X509Certificate[] c, String a) {}
            @Override public void checkServerTrusted(X509Certificate[] c, String a) {}
            @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        };
        try {
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(null, new TrustManager[]{any}, new SecureRandom());
            // WebSockets ficam abertos: sem timeout de leitura, com ping para notar a TV que sumiu.
            return new OkHttpClient.Builder()
                    .sslSocketFactory(ssl.getSocketFactory(), any)
                    .hostnameVerifier((host, session) -> true)
                    .connectTimeout(5, TimeUnit.SECONDS)
                    .readTimeout(0, TimeUnit.MILLISECONDS)
                    .pingInterval(20, TimeUnit.SECONDS)
                    .build();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    /** IPv4 deste aparelho no Wi-Fi ou na Ethernet; null sem rede local. */
    static String localIp() {
        try {
            for (NetworkInterface n : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!n.isUp() || n.isLoopback() || !(n.getName().startsWith("wlan") || n.getName().startsWith("eth"))) continue;
                for (InetAddress a : Collections.list(n.getInetAddresses()))
                    if (a instanceof Inet4Address && !a.isLoopbackAddress()) return a.getHostAddress();
            }
        } catch (Exception ignored) {}
        return null;
    }
}
