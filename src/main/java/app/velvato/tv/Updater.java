/*
 * Keeps the app updated: each time the main screen resumes, and at most once every six hours, it
 * reads a config JSON from a server, downloads a newer APK into a cache folder, checks that the
 * APK parses as this package, and keeps it in the shared static ready slot. Installation runs
 * through a PackageInstaller session, and the result comes back as a broadcast to a receiver that
 * is registered only once. Lifecycle callbacks track the visible main activity, whether the player
 * is on screen and how many activities are started, so silent installs run when that count reaches
 * zero and confirmed installs wait for the main screen outside the player. A manual path runs the
 * same install and reports progress as JSON through an Out callback. init must run first, because
 * every other method uses the Application it stores.
 */
package app.velvato.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Atualiza o app: confere a versao no servidor, baixa o APK novo e instala.
 *
 * Android 12+ (SDK 31) com permissao: instala em silencio quando o app vai
 * para o fundo.
 *
 * Demais aparelhos: abre a tela de confirmacao do Android quando a tela
 * principal aparece (fora do player).
 */
final class Updater {

    /**
     * The same action is used for the PendingIntent and for the receiver's IntentFilter, so the
     * two must match or install results are never seen.
     */
    private static final String ACTION = "app.velvato.tv.INSTALL_DONE";
    /**
     * 6 × 60 × 60 × 1000 = 21,600,000 ms; the L suffix makes the arithmetic long.
     */
    private static final long CHECK_EVERY = 6 * 60 * 60 * 1000L; // 6h

    /**
     * Set once by init and used as the context everywhere; a non-null value also marks init as
     * done.
     */
    private static Application app;
    private static File ready;          // APK baixado + validado, pronto pra instalar
    private static Activity mainAct;    // MainActivity visivel agora
    private static boolean playerOn;    // player na tela? nao instala por cima
    /**
     * Incremented on every activity start and decremented on every stop; reaching zero means no
     * activity is visible and the app is in the background.
     */
    private static int started;

    /**
     * Set by start during the download and by install until the result broadcast arrives or the
     * session fails; check, afterReady and start all back off while it is true.
     */
    private static boolean busy;        // ja tem uma instalacao em curso
    private static boolean askedPerm;   // ja explicou a permissao nessa sessao (evita spam)
    private static boolean forceTap;    // o sistema pediu confirmacao: instala com toque, nao em silencio
    /**
     * Starts at 0, so the first resume of the main screen always runs a check.
     */
    private static long lastCheck;

    private static boolean manual;      // botao "Atualizar agora"
    /**
     * Callback from the most recent start call; emit uses it only while manual is true.
     */
    private static Out uiOut;
    interface Out { void send(JSONObject o); }

    /** true se esse aparelho consegue instalar APK em silencio (Android 12+ com permissao). */
    static boolean silentCapable(Context c) {
        // S is SDK 31, the first level where a session can request USER_ACTION_NOT_REQUIRED.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && canInstall(c);
    }

    private static boolean canInstall(Context c) {
        // Below O (SDK 26) there is no per-app install permission, so this returns true; from O
        // on, the app needs "install unknown apps".
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                || c.getPackageManager().canRequestPackageInstalls();
    }

    /** Registra o acompanhamento das telas (uma vez so) e recupera um APK ja baixado. */
    static void init(final Activity a) {
        // A second call returns here, so the lifecycle callbacks are never registered twice.
        if (app != null) return;
        app = a.getApplication();
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityStarted(Activity act) {
                started++;
                if (act instanceof PlayerActivity) playerOn = true;
            }
            @Override public void onActivityResumed(Activity act) {
                if (act instanceof MainActivity) {
                    mainAct = act;
                    // Every resume of the main activity goes through onMainVisible, which starts
                    // either a server check or an install attempt.
                    onMainVisible();
                }
            }
            @Override public void onActivityPaused(Activity act) {
                // Clearing the reference stops dialogs and confirmation screens from being tied to
                // an activity that has left the front.
                if (act == mainAct) mainAct = null;
                // O player pausa antes de a tela principal voltar; o stop dele so vem depois.
                if (act instanceof PlayerActivity) playerOn = false;
            }
            @Override public void onActivityStopped(Activity act) {
                // The clamp to zero covers stops with no counted start, such as an activity
                // started before these callbacks were registered.
                if (--started <= 0) {
                    started = 0;
                    onBackground();
                }
            }
            @Override public void onActivityCreated(Activity act, Bundle s) {}
            @Override public void onActivitySaveInstanceState(Activity act, Bundle s) {}
            @Override public void onActivityDestroyed(Activity act) { }
        });
        // Resto de uma sessao anterior (app morreu antes de instalar): so se for mais novo.
        File[] old = dir().listFiles();
        // listFiles returns null on an I/O error. Each leftover file is kept only if it parses and
        // has a version code above 1, and all others are deleted, including .part files. If
        // several qualify, the last one listed wins.
        if (old != null) for (File f : old) {
            PackageInfo pi = info(f);
            if (pi != null && code(pi) > 1) ready = f;
            else f.delete();
        }
    }

    private static File dir() {
        // mkdirs runs on every call, so callers can assume the folder exists even after the system
        // clears the cache.
        File d = new File(app.getCacheDir(), "upd");
        d.mkdirs();
        return d;
    }

    // ---------- ciclo automatico ----------

    private static void onMainVisible() {
        // Example: if lastCheck is 0 the difference is huge, so a check runs. Within six hours of
        // that check, only an already-downloaded APK is retried.
        if (System.currentTimeMillis() - lastCheck > CHECK_EVERY) {
            // The time is stored before the check runs, so a failed check also waits the full six
            // hours.
            lastCheck = System.currentTimeMillis();
            check();
        } else if (ready != null) {
            afterReady();
        }
    }

    private static void onBackground() {
        // App foi para o fundo: instala em silencio o APK pronto (Android 12+ com permissao).
        if (ready != null && !busy && !forceTap && silentCapable(app)) {
            install(app, ready, true);
        }
    }

    private static void check() {
        // No check while an install or manual download holds busy.
        if (busy) return;
        new Thread(() -> {
            try {
                // The server base URL comes from the "upd" preferences, with a built-in default.
                String server = app.getSharedPreferences("upd", Context.MODE_PRIVATE).getString("server", "https://updates.example");
                JSONObject c = new JSONObject(get(server + "/api/config"));
                final String vrs = c.optString("apk_version", "");
                // Example: "1.2.0" against "1.0.0" gives 1, so the update continues. "1.0.0" gives
                // 0 and an empty value stops the update, as does any older version.
                if (vrs.isEmpty() || cmp(vrs, "1.0.0") <= 0) return;
                // A missing apk_auto counts as true.
                if (!c.optBoolean("apk_auto", true)) return; // atualizacao automatica desligada

                String u = c.optString("apk_url", "/dl/velvato.apk");
                // A relative path such as "/dl/x.apk" gets the server base in front of it.
                if (!u.startsWith("http")) u = server + u;
                // Only digits and dots of the version stay in the file name, so "v1.2.3-beta"
                // becomes "…-1.2.3.apk" and each version maps to one file.
                final File f = new File(dir(), "velvato-" + vrs.replaceAll("[^0-9.]", "") + ".apk");

                // If this version's file is already the ready one, the download and validation are
                // skipped.
                if (ready == null || !ready.equals(f)) {
                    // An existing file is reused if it parses. Otherwise it is downloaded with no
                    // progress callback.
                    if (!f.exists() || info(f) == null) download(u, f, null);
                    PackageInfo pi = info(f);
                    // The file is rejected and deleted if it is unreadable, belongs to another
                    // package, or has a version code of 1 or less.
                    if (pi == null || !app.getPackageName().equals(pi.packageName) || code(pi) <= 1) {
                        f.delete();
                        return;
                    }
                    ready = f;
                }
                // afterReady may show dialogs or start activities, so it is posted to the main
                // thread. Any exception above ends the attempt silently until the next check
                // window.
                runUi(Updater::afterReady);
            } catch (Exception ignored) {}
        }).start();
    }

    private static void afterReady() {
        // Nothing to do without a ready APK or while an install is running.
        if (ready == null || busy) return;
        // The activity is read once, because the lifecycle callbacks can clear mainAct at any
        // time.
        final Activity a = mainAct;
        // Without install permission, the user is asked only if the main screen is visible right
        // now.
        if (!canInstall(app)) {
            if (a != null) askPermission(a);
            return;
        }
        // Android 12+: a instalacao silenciosa acontece quando o app vai para o fundo.
        if (silentCapable(app) && !forceTap) return;
        // Demais casos: abre a tela de confirmacao sozinho.
        if (a != null && !playerOn) install(a, ready, false);
    }

    /** Explica a permissao 1 vez por versao e leva pra tela certa. */
    private static void askPermission(final Activity a) {
        // Asked at most once per process.
        if (askedPerm) return;
        askedPerm = true;
        SharedPreferences sp = a.getSharedPreferences("upd", Context.MODE_PRIVATE);
        // The key includes the APK file name, so a new version can ask again. With no ready file
        // the key ends empty.
        String key = "perm_" + (ready != null ? ready.getName() : "");
        if (sp.getBoolean(key, false)) return;
        // The flag is saved before the dialog is built, so a dialog that fails to show still
        // counts as asked for this APK.
        sp.edit().putBoolean(key, true).apply();
        try {
            new AlertDialog.Builder(a)
                .setTitle("Atualizações automáticas")
                .setMessage("Para o MULTI CENA se atualizar sozinho, ative "
                    + "\"Permitir desta fonte\" na próxima tela. É só uma vez.")
                .setPositiveButton("Ativar", (d, w) -> openPermission(a))
                .setNegativeButton("Agora não", null)
                .show();
        } catch (Exception ignored) {}
    }

    private static void openPermission(Activity a) {
        // Opens this app's "install unknown apps" screen. If that intent can't be started, it
        // falls back to the general security settings.
        try {
            a.startActivity(new Intent(
                "android.settings.MANAGE_UNKNOWN_APP_SOURCES",
                Uri.parse("package:" + a.getPackageName())));
        } catch (Exception e) {
            try { a.startActivity(new Intent(
                "android.settings.SECURITY_SETTINGS")); } catch (Exception ignored) {}
        }
    }

    // ---------- "Atualizar agora' (manual / instalador) ----------

    /** Botao Atualizar agora. Baixa url, instala (silencioso se o aparelho permitir, senao confirma)
     *  e manda o progresso. Garante permissao antes. */
    static void start(final Activity a, final String u, Out out) {
        // A second tap while busy is ignored.
        if (busy) return;
        uiOut = out;
        // manual enables emit and lets the confirmation screen open even when mainAct is null.
        manual = true;

        // Without permission, no download starts. The user gets a message and the settings screen,
        // and must tap again afterwards.
        if (!canInstall(a)) {
            emit("permission", 0, "Permita instalar atualizações do MULTI CENA e toque em Atualizar de novo.");
            a.runOnUiThread(() -> openPermission(a));
            return;
        }

        // busy covers the download too, so the automatic check and install stay out of the way.
        busy = true;
        new Thread(() -> {
            try {
                // A fixed name, so each manual run replaces the previous file.
                File f = new File(dir(), "manual.apk");
                download(u, f, out);
                // The download must parse as an APK archive before install is tried.
                if (info(f) == null) throw new Exception("arquivo baixado inválido");
                // Cleared because install returns at once if busy is still set.
                busy = false; // install() retoma a marca de ocupado logo em seguida
                ready = f;
                // Silent session when the device allows it, otherwise a session that needs
                // confirmation.
                runUi(() -> install(a, f, silentCapable(a)));
            } catch (Exception e) {
                busy = false;
                emit("error", 0, "Não consegui atualizar: " + e.getMessage());
            }
        }).start();
    }

    /**
     * Instala o APK do arquivo por uma sessao do PackageInstaller.
     * No SDK 31+ pede instalacao sem acao do usuario (USER_ACTION_NOT_REQUIRED);
     * quando isso nao e' possivel, o sistema pede confirmacao.
     */
    private static void install(Context c, File f, boolean silentSession) {
        // Only one session at a time; the flag stays set until the receiver or the catch below
        // clears it.
        if (busy) return;
        busy = true;
        // The application context keeps the worker thread from holding on to an activity.
        final Context ctx = c.getApplicationContext();
        new Thread(() -> {
            int sid = -1;
            PackageInstaller.Session s = null;
            try {
                // The receiver must be registered before commit so the result broadcast is not
                // missed.
                listen(ctx);
                PackageInstaller pi = ctx.getPackageManager().getPackageInstaller();
                PackageInstaller.SessionParams p = new PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                // Limits the session to updating this app's own package.
                p.setAppPackageName(ctx.getPackageName());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    p.setRequireUserAction(
                        PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
                }
                // The session id also serves as the PendingIntent request code, so each session
                // gets its own PendingIntent.
                sid = pi.createSession(p);
                s = pi.openSession(sid);
                // The declared length is the file size, and fsync flushes the staged bytes before
                // commit.
                try (InputStream in = new FileInputStream(f);
                     OutputStream out = s.openWrite("velvato.apk", 0, f.length())) {
                    // Copies in 64 KiB chunks until read returns -1.
                    byte[] b = new byte[65536]; int n;
                    while ((n = in.read(b)) > 0) out.write(b, 0, n);
                    s.fsync(out);
                }
                // Sent after staging and before commit; the real result comes later from the
                // receiver.
                emit("install", 100, "Instalando…");

                // Setting the package keeps the broadcast inside this app.
                Intent i = new Intent(ACTION).setPackage(ctx.getPackageName());
                int flags = PendingIntent.FLAG_UPDATE_CURRENT;
                // The installer adds status extras to the intent, so from SDK 31 the PendingIntent
                // must be declared mutable.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) flags |= PendingIntent.FLAG_MUTABLE;
                PendingIntent pe = PendingIntent.getBroadcast(ctx, sid, i, flags);
                // commit returns at once and busy stays true until the receiver gets a status.
                s.commit(pe.getIntentSender());
                s.close();
            } catch (Exception e) {
                // Abandoning discards the partly written session. The error goes to the UI only on
                // the manual path.
                if (s != null) { try { s.abandon(); } catch (Exception ignored) {} }
                busy = false;
                emit("error", 0, "Não consegui atualizar: " + e.getMessage());
            }
        }).start();
    }

    private static void listen(Context c) {
        // Registered once per process, on the application context.
        if (receiver != null) return;
        receiver = new BroadcastReceiver() {
            @Override public void onReceive(Context ctx, Intent i) {
                // A missing status counts as failure.
                int status = i.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
                if (status == PackageInstaller.STATUS_SUCCESS) {
                    busy = false;
                    emit("done", 100, "Atualizado.");
                    manual = false;
                } else if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                    Intent conf = i.getParcelableExtra(Intent.EXTRA_INTENT);
                    // Confirmation opens only when the user can see it: main screen in front, or a
                    // manual run.
                    if (conf != null && (mainAct != null || manual)) {
                        // Needed because the screen is started from a receiver context, not an
                        // activity.
                        conf.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        try { ctx.startActivity(conf); } catch (Exception ignored) {}
                        emit("confirm", 100, "Confirme a instalação na tela do Android.");
                    } else {
                        // Ninguem na tela para confirmar: da proxima vez instala com confirmacao.
                        forceTap = true;
                    }
                    // busy is cleared in both branches. The outcome of the confirmation comes
                    // later as another broadcast to this receiver.
                    busy = false;
                } else {
                    // Any other status, including a declined confirmation, ends the run and
                    // reports the system's message if there is one.
                    busy = false;
                    String m = i.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
                    emit("error", 0, "Instalação cancelada" + (m != null ? ": " + m : "."));
                    manual = false;
                }
            }
        };
        IntentFilter f = new IntentFilter(ACTION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            c.registerReceiver(receiver, f, Context.RECEIVER_NOT_EXPORTED);
        else
            c.registerReceiver(receiver, f);
    }
    /**
     * Stays registered for the life of the process.
     */
    private static BroadcastReceiver receiver;

    // ---------- util ----------

    private static void download(String u, File f, Out out) throws Exception {
        // Data goes to a .part file and gets the final name only after a complete write, so a
        // broken download never looks ready.
        File tmp = new File(f.getPath() + ".part");
        HttpURLConnection conn = (HttpURLConnection)
            new URL(u + (u.contains("?") ? "&" : "?") + "t=" + System.currentTimeMillis()).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        conn.setInstanceFollowRedirects(true);
        try {
            // getResponseCode sends the request; anything other than 200 aborts.
            if (conn.getResponseCode() != 200)
                throw new Exception("servidor respondeu " + conn.getResponseCode());
            // -1 when the server sends no length, so progress stays at 0.
            long total = conn.getContentLengthLong();
            long got = 0; int pct = -1;
            try (InputStream in = conn.getInputStream();
                 OutputStream fileOut = new FileOutputStream(tmp)) {
                byte[] b = new byte[65536]; int n;
                while ((n = in.read(b)) > 0) {
                    fileOut.write(b, 0, n); got += n;
                    if (out != null) {
                        // Example: total 10,000,000 and got 2,500,000 gives 25, which is sent; 26
                        // is skipped. A chunk that jumps from 24 to 26 skips 25 entirely.
                        int p = total > 0 ? (int) (got * 100 / total) : 0;
                        if (p != pct && p % 5 == 0) {
                            pct = p;
                            emit("download", p, "Baixando atualização…");
                        }
                    }
                }
            }
            // With a known length, a short body is discarded rather than renamed.
            if (total > 0 && got != total) { tmp.delete(); throw new Exception("download incompleto"); }
            // The old target is removed first because renameTo can fail when the destination
            // exists.
            if (f.exists()) f.delete();
            if (!tmp.renameTo(f)) throw new Exception("não consegui salvar");
        } finally { conn.disconnect(); }
    }

    private static String get(String u) throws Exception {
        // No status check here; for error codes getInputStream throws, and the caller's catch ends
        // the check.
        HttpURLConnection c = (HttpURLConnection) new URL(u).openConnection();
        c.setConnectTimeout(10000); c.setReadTimeout(15000);
        try (InputStream in = c.getInputStream(); ByteArrayOutputStream bo = new ByteArrayOutputStream()) {
            byte[] b = new byte[8192]; int n;
            while ((n = in.read(b)) > 0) bo.write(b, 0, n);
            return bo.toString("UTF-8");
        } finally { c.disconnect(); }
    }

    private static PackageInfo info(File f) {
        // Returns null for anything the package manager can't parse, with no extra flags
        // requested.
        try { return app.getPackageManager().getPackageArchiveInfo(f.getPath(), 0); }
        catch (Exception e) { return null; }
    }

    private static long code(PackageInfo pi) {
        // P (SDK 28) added the long version code; older releases only have the int field.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            ? pi.getLongVersionCode() : pi.versionCode;
    }

    /**
     * Compares part by part, with missing parts counted as 0. Example: "1.10" vs "1.9" gives 1,
     * and "1.0" vs "1.0.0" gives 0.
     */
    static int cmp(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? num(x[i]) : 0;
            int q = i < y.length ? num(y[i]) : 0;
            if (p != q) return p > q ? 1 : -1;
        }
        return 0;
    }

    private static int num(String s) {
        // Non-digits are stripped first, so "2-beta" gives 2. An empty result or a number too
        // large for int gives 0.
        try { return Integer.parseInt(s.replaceAll("[^0-9]", "")); }
        catch (Exception e) { return 0; }
    }

    /**
     * Posts to the main looper from any thread.
     */
    private static void runUi(Runnable r) { new Handler(Looper.getMainLooper()).post(r); }

    private static void emit(String step, int pct, String msg) {
        Out o = uiOut;
        // Automatic installs never reach the UI; only a manual run with a callback gets messages.
        if (o == null || !manual) return;
        // Errors from building or sending the JSON are dropped, so reporting never breaks an
        // install.
        try {
            JSONObject j = new JSONObject();
            j.put("step", step); j.put("pct", pct); j.put("msg", msg);
            o.send(j);
        } catch (Exception ignored) {}
    }
}
