/*
 * Finds TVs on the local network. scan first runs an SSDP multicast search, which collects the
 * responding IPs and, for LG replies, their description URLs. It then adds every other host of the
 * phone's /24 and probes each address on a pool of 48 threads: first the Samsung REST probe, then
 * the LG checks, which use the SSDP URL map shared through a ConcurrentHashMap. The call blocks
 * for about 2.5 s of SSDP plus up to 25 s of probing, and returns one JSON object per IP.
 */
package app.velvato.tv;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

// === DESCOBERTA DE TVS ===
final class TvScanner {
    private TvScanner() {}

    static JSONArray scan(Context ctx) throws Exception {
        String myIp = Net.localIp();
        if (myIp == null) throw new Exception("Sem Wi-Fi: conecte o celular na mesma rede da TV");
        Map<String, String> ssdpLocations = new ConcurrentHashMap<>();
        // The LinkedHashSet puts SSDP hits first and silently drops the same addresses when the
        // /24 loop adds them again; SSDP IPs outside the subnet are still probed.
        Set<String> ips = new LinkedHashSet<>(ssdp(ctx, ssdpLocations));        // IPs achados via SSDP primeiro
        String prefix = myIp.substring(0, myIp.lastIndexOf('.') + 1);   // varredura da /24
        for (int i = 1; i < 255; i++) { String a = prefix + i; if (!a.equals(myIp)) ips.add(a); }
        List<JSONObject> found = Collections.synchronizedList(new ArrayList<>());
        ExecutorService pool = Executors.newFixedThreadPool(48);
        for (String ip : ips) pool.execute(() -> {
            JSONObject tv = probe(ip);
            // The LG probe runs only when the Samsung probe returned null, so a host can never
            // appear with both brands.
            if (tv == null) tv = probeLg(ip, ssdpLocations.get(ip));
            if (tv != null) found.add(tv);
        });
        pool.shutdown();
        // awaitTermination returns after 25 s even if probes are still running; anything they add
        // later is not in this snapshot.
        pool.awaitTermination(25, TimeUnit.SECONDS);
        JSONArray out = new JSONArray(); Set<String> dedup = new LinkedHashSet<>();
        // Iterating a synchronizedList requires holding its lock. The dedup keeps the first object
        // seen for each IP, in completion order.
        synchronized (found) { for (JSONObject tv : found) if (dedup.add(tv.optString("ip"))) out.put(tv); }
        return out;
    }

    // Samsung: GET http://<ip>:8001/api/v2/ devolve as informações do aparelho.
    static JSONObject probe(String ip) {
        Request req = new Request.Builder().url("http://" + ip + ":8001/api/v2/").build();
        try (Response r = Net.PROBE.newCall(req).execute()) {
            // A null result means "not a Samsung TV". So does a non-2xx reply, a missing body, a
            // missing "device" object, or any network or JSON exception caught below.
            if (!r.isSuccessful() || r.body() == null) return null;
            JSONObject root = new JSONObject(r.body().string());
            JSONObject dev = root.optJSONObject("device");
            if (dev == null) return null;
            JSONObject tv = new JSONObject();
            tv.put("ip", ip);
            // The name falls back from device.name to the top-level name, then to "Samsung TV".
            tv.put("name", dev.optString("name", root.optString("name", "Samsung TV")));
            tv.put("model", dev.optString("modelName"));
            tv.put("os", dev.optString("OS"));
            tv.put("mac", dev.optString("wifiMac"));
            tv.put("power", dev.optString("PowerState"));
            tv.put("tokenAuth", "true".equals(dev.optString("TokenAuthSupport")));
            tv.put("type", dev.optString("type"));
            tv.put("brand", "samsung");
            tv.put("raw", root);
            return tv;
        } catch (Exception e) { return null; }
    }

    // LG webOS: porta 3001 aberta, ou porta 3000 aberta (com "hello" quando não veio via SSDP).
    static JSONObject probeLg(String ip, String ssdpLocation) {
        boolean port3001 = port(ip, 3001);
        // Port 3000 is tried only when 3001 is closed, which saves one 700 ms connect on hosts
        // that answer on 3001.
        boolean port3000 = !port3001 && port(ip, 3000);
        // Without an SSDP location, the host needs 3001 open, or 3000 open plus a passing hello.
        // With a location, either open port is enough, because the SSDP reply already showed webOS
        // markers.
        if (ssdpLocation == null && !port3001 && (!port3000 || !hello(ip))) return null;
        if (ssdpLocation != null && !port3001 && !port3000) return null;

        JSONObject out;
        try {
            out = new JSONObject();
            out.put("ip", ip);
            out.put("brand", "lg");
            out.put("name", "TV LG");
            out.put("model", "webOS");
            out.put("os", "webOS");
        } catch (Exception e) {
            return null;
        }

        // The location can be an empty string when the LG reply had no LOCATION URL. Building that
        // request throws, the exception is ignored, and the default name and model stay.
        if (ssdpLocation != null) {
            try (Response r = Net.PROBE.newCall(
                    new Request.Builder().url(ssdpLocation).build()).execute()) {
                String xml = r.body() != null ? r.body().string() : "";
                String fn = tag(xml, "friendlyName");
                String mdl = tag(xml, "modelName");
                if (fn != null) out.put("name", fn);
                if (mdl != null) out.put("model", mdl);
            } catch (Exception ignored) {}
        }

        return out;
    }

    private static boolean port(String ip, int p) {
        try (Socket s = new Socket()) {
            // Any failure, including the 700 ms timeout or a refused connection, counts as a
            // closed port.
            s.connect(new InetSocketAddress(ip, p), 700);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean hello(String ip) {
        Request req = new Request.Builder().url("http://" + ip + ":3000/").build();
        try (Response r = Net.PROBE.newCall(req).execute()) {
            String text = r.body() != null ? r.body().string() : "";
            // Passes only for a short body, under 200 chars, that contains "hello" in any case; a
            // full web page on port 3000 is rejected.
            return text.length() < 200 && text.toLowerCase().contains("hello");
        } catch (Exception e) {
            return false;
        }
    }

    private static String tag(String xml, String name) {
        // Returns the trimmed text of the first element of 1 to 80 chars without '<'. Example:
        // <friendlyName>Sala</friendlyName> gives "Sala"; nested tags or longer text give null.
        Matcher m = Pattern.compile(
                "<" + name + ">([^<]{1,80})</" + name + ">").matcher(xml);
        return m.find() ? m.group(1).trim() : null;
    }

    // IPs que sinalizaram presença. Junta em `locations` os IPs cuja resposta tem LG/webOS.
    private static List<String> ssdp(Context ctx, Map<String, String> locations) {
        List<String> found = new ArrayList<>();
        // MulticastLock permite receber as respostas multicast pelo Wi-Fi enquanto a busca roda.
        WifiManager wmgr = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.MulticastLock ml = wmgr != null ? wmgr.createMulticastLock("velvato-ssdp") : null;
        MulticastSocket sock = null;
        try {
            if (ml != null) {
                // With reference counting off, the single release in finally frees the lock
                // however acquire was called.
                ml.setReferenceCounted(false);
                ml.acquire();
            }
            sock = new MulticastSocket();
            // The 600 ms receive timeout lets the loop re-check the 2500 ms deadline. A receive
            // started just before the deadline can overrun it by up to 600 ms.
            sock.setSoTimeout(600);
            InetAddress group = InetAddress.getByName("239.255.255.250");
            // alvos: controle remoto Samsung, DIAL e segunda tela LG webOS
            String[] ssdpTargets = {"urn:samsung.com:device:RemoteControlReceiver:1",
                "urn:dial-multiscreen-org:service:dial:1",
                "urn:lge-com:service:webos-second-screen:1"};
            for (String st : ssdpTargets) {
                String q = "M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nMX: 2\r\nST: " + st + "\r\n\r\n";
                byte[] bytes = q.getBytes(StandardCharsets.US_ASCII);
                sock.send(new DatagramPacket(bytes, bytes.length, group, 1900));
            }
            long deadline = System.currentTimeMillis() + 2500;
            byte[] buf = new byte[2048];
            Pattern locWanted = Pattern.compile("(?i)LOCATION:\\s*http://([0-9.]+)");
            Pattern locAny = Pattern.compile("(?i)LOCATION:\\s*(http://\\S+)");
            while (System.currentTimeMillis() < deadline) {
                try {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    sock.receive(p);
                    String resp = new String(p.getData(), 0, p.getLength(), StandardCharsets.US_ASCII);
                    Matcher m = locWanted.matcher(resp);
                    // The numeric host from the LOCATION header is preferred, and the packet's
                    // sender address is the fallback, so the key matches the address that probeLg
                    // later receives.
                    String rip = m.find() ? m.group(1) : p.getAddress().getHostAddress();
                    if (!found.contains(rip)) {
                        found.add(rip);
                    }
                    // Only replies with a "webos" or "lge-com" marker are stored in locations,
                    // which is what relaxes the port check in probeLg.
                    if (resp.toLowerCase().contains("webos") || resp.contains("lge-com")) {
                        Matcher lm = locAny.matcher(resp);
                        locations.put(rip, lm.find() ? lm.group(1) : "");
                    }
                } catch (SocketTimeoutException te) {
                    // continua esperando até o prazo
                }
            }
        } catch (Exception ignored) {
            // SSDP é opcional: a varredura da /24 continua mesmo se ele falhar.
        } finally {
            if (sock != null) sock.close();
            if (ml != null && ml.isHeld()) ml.release();
        }
        return found;
    }
}
