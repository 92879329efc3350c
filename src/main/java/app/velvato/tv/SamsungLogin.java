/*
 * Catches the redirect back from the Samsung account sign-in page on a loopback socket and reports
 * the token or the failure through Done. start closes any earlier server, binds a new one to PORT
 * and serves it on a background thread. serve reads requests until one reaches /callback, answers
 * the browser with a short HTML page, calls Done once and returns. stop closes the socket, which
 * makes a blocked accept throw and ends the thread. start and stop are synchronized so the server
 * field is not replaced while it is being closed.
 */
package app.velvato.tv;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/** Login da conta Samsung: a página de entrada da Samsung volta para http://localhost:PORT/callback
 *  com o token (na query ou no corpo do form); enquanto a tela de login está aberta, um servidor
 *  mínimo em 127.0.0.1 escuta essa volta. */
final class SamsungLogin {
    /**
     * Called from the serving thread with the callback result, or from the caller of start when
     * binding fails.
     */
    interface Done {
        void onToken(String token);
        void onError(String message);
    }

    static final int PORT = 47615;
    static final String URL = "https://account.samsung.com/accounts/v1/signIn?response_type=token"
            + "&response_mode=form_post&redirect_uri=http%3A%2F%2Flocalhost%3A" + PORT + "%2Fcallback";

    private ServerSocket server;

    synchronized void start(Done done) {
        stop();
        try {
            ServerSocket s = new ServerSocket();
            // Reuse lets a new sign-in bind PORT again right after an earlier socket on it has
            // closed.
            s.setReuseAddress(true);
            s.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT));
            server = s;
            // The thread gets s itself rather than the field, so when a later start replaces
            // server, this loop sees its own socket closed and ends.
            new Thread(() -> serve(s, done)).start();
        } catch (Exception e) { done.onError("Não consegui abrir o login: " + e.getMessage()); }
    }

    /** Para de escutar; chamar de novo não faz nada. */
    synchronized void stop() {
        if (server == null) return;
        try { server.close(); } catch (Exception ignored) {}
        server = null;
    }

    private void serve(ServerSocket s, Done done) {
        while (!s.isClosed()) {
            try (Socket c = s.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8));
                // A request line such as "POST /callback HTTP/1.1" splits on spaces.
                // String.valueOf turns a null read into "null", which gives one element and falls
                // back to path "/".
                String[] line = String.valueOf(in.readLine()).split(" ");
                int len = 0;
                for (String h; (h = in.readLine()) != null && !h.isEmpty(); )
                    if (h.toLowerCase().startsWith("content-length:")) len = Integer.parseInt(h.substring(15).trim());
                char[] body = new char[len];
                // read can return fewer chars than asked, so it loops until len chars have arrived
                // or the stream ends early.
                for (int n = 0; n < len; ) { int r = in.read(body, n, len - n); if (r < 0) break; n += r; }
                Uri u = Uri.parse("http://localhost" + (line.length > 1 ? line[1] : "/"));
                // Any other path gets a 404 and the loop keeps listening for the real callback.
                if (!"/callback".equals(u.getPath())) { reply(c, "404 Not Found", ""); continue; }
                // O form_post manda os campos no corpo; o redirect comum, na query.
                if (len > 0) u = Uri.parse("http://localhost/callback?" + new String(body));
                String token = u.getQueryParameter("access_token"), err = u.getQueryParameter("error");
                // Body and query take the same route: a body "access_token=abc&state=x" becomes
                // the query of a dummy URL, giving token "abc".
                boolean ok = err == null && token != null && !token.isEmpty();
                reply(c, "200 OK", ok ? "Login feito. Voltando ao MULTI CENA…" : "Login não concluído.");
                if (ok) done.onToken(token);
                else done.onError(err != null ? "Login Samsung falhou: " + err : "A Samsung não devolveu o token");
                return;
            } catch (Exception e) {
                if (s.isClosed()) return;
            }
        }
    }

    private static void reply(Socket c, String status, String text) throws Exception {
        byte[] b = ("<html><body><p>" + text + "</p></body></html>").getBytes(StandardCharsets.UTF_8);
        OutputStream out = c.getOutputStream();
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: text/html; charset=utf-8\r\nContent-Length: " + b.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(b);
        out.flush();
    }
}
