/*
 * Robolectric tests that drive the lg path end to end. Each test starts a stub TV, opens a Page as
 * the web page would, sends exec commands through CineAndroid, then checks what the stub received
 * and what state reached the page. paired waits for the stub to show its pairing prompt, approves
 * it, and waits for the page to hear "connected". The After hook disconnects through the bridge
 * and stops the stub, so no connection carries over into the next test.
 */
package app.velvato.tv;

import static app.velvato.tv.Page.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 7: an LG TV paired and driven through TvBridge, and found by TvScanner.probeLg, on the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LgTest {
    /**
     * Connect parameters that point the lg remote at the stub on this machine.
     */
    private static final String LG = "{\"ip\":\"127.0.0.1\",\"brand\":\"lg\"}";
    private LgTvStub tv;

    @After public void stop() throws Exception {
        // Guards against a test that failed before any bridge was created.
        if (TvBridge.instance != null) TvBridge.instance.exec("disconnect", new JSONObject());
        if (tv != null) tv.stop();
    }

    private static void paired(Page p, LgTvStub tv) throws Exception {
        // Polls from the test thread until the stub has received a registration prompt.
        until("the TV's prompt", () -> !tv.prompts.isEmpty());
        tv.allow();
        p.await("window.onTvState(", "\"status\":\"connected\"");
    }

    @Test public void lgThroughTheBridge() throws Exception {
        tv = new LgTvStub(true, true);
        Page p = new Page();
        p.exec("connect", LG);
        paired(p, tv);
        // Pairing stores the key the stub handed out, and a single request to the secure socket
        // shows the connection was made once.
        assertEquals("key-1", Page.prefs("tv").getString("lg_key", null));
        assertEquals(1, tv.wss.getRequestCount());

        assertTrue(p.exec("openUrl", "{\"url\":\"https://velvato.example/tv\"}").contains("\"ok\":true"));
        // The open command reaches the stub as the launcher URI followed by the URL, and it is the
        // first request recorded.
        assertEquals("ssap://system.launcher/open https://velvato.example/tv", tv.requests.get(0));
        assertTrue(p.exec("info", "{}").contains("OLED00STANDIN"));
        p.exec("key", "{\"code\":\"KEY_UP\"}");
        p.exec("key", "{\"code\":\"RETURN\"}");
        // Key codes are translated for the TV: KEY_UP becomes UP and RETURN becomes BACK, in the
        // order they were sent.
        until("the buttons", () -> tv.buttons.equals(List.of("UP", "BACK")));
        p.exec("key", "{\"code\":\"POWER\"}");
        // POWER turns the stub off, and this is checked right away without polling.
        assertTrue(tv.off);

        // After disconnect the stored ip remains while status becomes "off"; forget then removes
        // both lg_key and lg_ip.
        assertTrue(p.exec("disconnect", "{}").contains("\"lg\":{\"ip\":\"127.0.0.1\",\"status\":\"off\""));
        p.exec("forget", "{}");
        assertNull(Page.prefs("tv").getString("lg_key", null));
        assertNull(Page.prefs("tv").getString("lg_ip", null));
    }

    @Test public void keySavedAndReusedAndDroppedForANewTv() throws Exception {
        tv = new LgTvStub(true, false);
        // The saved key belongs to another address, so connecting to the new ip drops it and pairs
        // again for key-1. Reconnecting with no ip then reuses the saved address and key without a
        // new prompt, so the stub hands out exactly one key.
        Page.prefs("tv").edit().putString("lg_ip", "127.0.0.9").putString("lg_key", "key-9").commit();
        Page p = new Page();
        p.exec("connect", LG);
        paired(p, tv);
        p.exec("disconnect", "{}");
        p.exec("connect", "{\"brand\":\"lg\"}");
        p.await("window.onTvState(", "\"status\":\"connected\"");
        assertEquals(1, tv.keys.size());
        assertEquals("key-1", Page.prefs("tv").getString("lg_key", null));
    }

    @Test public void plainSocketAndUnsignedManifestWhenBlacklisted() throws Exception {
        tv = new LgTvStub(false, true);
        // With the signed manifest refused, registration is tried signed and then unsigned, and
        // the single connection lands on the plain socket.
        tv.blacklistSigned = true;
        Page p = new Page();
        p.exec("connect", LG);
        paired(p, tv);
        assertEquals(List.of("signed", "unsigned"), tv.registers);
        assertEquals(1, tv.ws.getRequestCount());
        p.exec("key", "{\"code\":\"HOME\"}");
        until("the button", () -> tv.buttons.contains("HOME"));
    }

    @Test public void staleKeyAsksAgainAndRefusalEndsDenied() throws Exception {
        tv = new LgTvStub(true, false);
        // A stored key for the same address that the TV no longer accepts: the remote clears it
        // and waits in waiting_allow, and a refusal ends in denied with the remote's message.
        Page.prefs("tv").edit().putString("lg_ip", "127.0.0.1").putString("lg_key", "key-stale").commit();
        Page p = new Page();
        p.exec("connect", "{\"brand\":\"lg\"}");
        until("the TV's prompt", () -> !tv.prompts.isEmpty());
        assertEquals("waiting_allow", new JSONObject(p.exec("state", "{}")).getJSONObject("lg").getString("status"));
        assertNull(Page.prefs("tv").getString("lg_key", null));
        tv.refuse();
        assertTrue(p.await("window.onTvState(", "\"status\":\"denied\"").contains("A TV recusou"));
    }

    @Test public void probeLgWithAndWithoutSsdp() throws Exception {
        // Before the stub exists nothing is listening, so both probes give null. Later, without a
        // description URL, probeLg falls back to the name "TV LG"; with one, the name and model
        // come from the description the stub serves.
        assertNull(TvScanner.probeLg("127.0.0.1", null));
        assertNull(TvScanner.probe("127.0.0.1"));
        tv = new LgTvStub(false, true);
        assertEquals("TV LG", TvScanner.probeLg("127.0.0.1", null).getString("name"));
        JSONObject described = TvScanner.probeLg("127.0.0.1", "http://127.0.0.1:3000/description.xml");
        assertEquals("LG stand-in", described.getString("name"));
        assertEquals("OLED00STANDIN", described.getString("model"));
        assertEquals("lg", described.getString("brand"));
    }
}
