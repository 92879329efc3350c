/*
 * Drives the Samsung path of TvBridge through the page's exec and call against SamsungTvStub on
 * the fixed ports 8001 and 8002. A first connection waits on the TV's prompt, which paired()
 * accepts before waiting for the page's onTvState. The tests then check keys, text, launches, REST
 * and URL typing against what the stub records. Other tests cover the token kept in preferences, a
 * denial that ends retries, retries ending on disconnect, the launch fallback, REST path checks
 * and TvScanner.probe.
 */
package app.velvato.tv;

import static app.velvato.tv.Page.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 5 and 6: a Samsung TV found by TvScanner.probe and driven through TvBridge, on the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SamsungTest {
    private static final String URL = "https://velvato.example/tv";
    private SamsungTvStub tv;

    @Before public void start() throws Exception { tv = new SamsungTvStub("org.tizen.browser", "tv.youtube"); }

    @After public void stop() throws Exception {
        // TvBridge.instance outlives a test, so it is disconnected before the stub stops, since
        // the next test's stub reuses the same ports.
        if (TvBridge.instance != null) TvBridge.instance.exec("disconnect", new JSONObject());
        tv.stop();
    }

    private static Page connected() throws Exception {
        Page p = new Page();
        p.exec("connect", "{\"ip\":\"127.0.0.1\"}");
        return p;
    }

    /** The user accepts the prompt of the first connection; the page hears the TV's connect event. */
    private void paired(Page p) throws Exception {
        // channels counts every WebSocket the stub accepted, so 1 means the first, token-less
        // socket is waiting on the prompt.
        until("the TV's prompt", () -> tv.channels.get() == 1);
        tv.allow();
        // The connect event carries the freshly issued token.
        p.await("window.onTvState(", "\"status\":\"connected\"", "\"event\":{\"event\":\"ms.channel.connect\"");
    }

    @Test public void samsungThroughTheBridge() throws Exception {
        Page p = new Page();
        // Without a saved token, connect answers at once with waiting_allow rather than connected.
        assertTrue(p.exec("connect", "{\"ip\":\"127.0.0.1\"}").contains("\"status\":\"waiting_allow\""));
        paired(p);

        // The lower-case volup must reach the TV as KEY_VOLUP sent as a Click.
        p.exec("key", "{\"code\":\"volup\"}");
        p.exec("keyHold", "{\"code\":\"KEY_RIGHT\",\"ms\":50}");
        until("the keys", () -> tv.keys.contains("Click KEY_VOLUP") && tv.keys.contains("Release KEY_RIGHT"));
        // A hold arrives as Press, then Release after the given ms, so Press KEY_RIGHT directly
        // follows the volume click.
        assertEquals("Press KEY_RIGHT", tv.keys.get(1));
        // Non-ASCII text checks that the Base64 sent over the channel decodes back as UTF-8.
        p.exec("text", "{\"text\":\"olá\"}");
        p.exec("inputEnd", "{}");
        until("the text", () -> tv.texts.contains("olá") && tv.inputEnds.get() == 1);

        assertTrue(p.exec("launch", "{\"appId\":\"tv.youtube\"}").contains("\"via\":\"rest\""));
        assertTrue(p.exec("installedApps", "{}").contains("tv.youtube"));
        assertTrue(p.exec("rest", "{\"path\":\"/api/v2/\"}").contains("\"status\":200"));
        // openUrl launches the browser, and the stub then emits imeStart. The app types the URL
        // and ends input, so inputEnds reaches 2 after the earlier inputEnd.
        assertTrue(p.exec("openUrl", "{\"url\":\"" + URL + "\"}").contains("\"browser\":\"org.tizen.browser\""));
        until("the URL typed on imeStart", () -> tv.texts.contains(URL) && tv.inputEnds.get() == 2);
        // typeUrl types at once, without waiting for imeStart.
        p.exec("typeUrl", "{\"url\":\"https://velvato.example/b\"}");
        until("the URL typed now", () -> tv.texts.contains("https://velvato.example/b"));

        assertTrue(p.exec("disconnect", "{}").contains("\"status\":\"off\""));
    }

    @Test public void tokenSavedAndReusedAndDroppedForANewTv() throws Exception {
        // A token saved for another IP must not be offered to this TV. If it were, the stub would
        // not prompt, and paired() would never see the first token issued.
        Page.prefs("tv").edit().putString("tv_ip", "127.0.0.9").putString("tv_token", "token-of-another-tv").commit();
        Page p = connected();
        paired(p);
        // token-1, the stub's first issued token, has replaced the old one.
        assertEquals("token-1", Page.prefs("tv").getString("tv_token", null));

        p.exec("disconnect", "{}");
        // With no ip, connect reuses the saved tv_ip, and the saved token connects without a
        // prompt over a second socket.
        assertTrue(p.exec("connect", "{}").contains("\"ip\":\"127.0.0.1\""));
        p.await("window.onTvState(", "\"status\":\"connected\"");
        assertEquals(2, tv.channels.get());
    }

    @Test public void deniedStopsTheRetries() throws Exception {
        Page p = connected();
        until("the TV's prompt", () -> tv.channels.get() == 1);
        tv.deny();
        assertTrue(p.await("window.onTvState(", "\"status\":\"denied\"").contains("A TV recusou"));
        // The channel count must stay 1 through this 3.5 s wait, so no new connection is tried
        // after a denial.
        Thread.sleep(3500);
        assertEquals(1, tv.channels.get());
        // call gives the reply as an array whose second entry is the success flag and whose third
        // is the error text.
        assertTrue(p.call("key", "{\"code\":\"HOME\"}").getString(2).contains("TV não conectada (denied)"));
    }

    @Test public void failureRetriesUntilDisconnected() throws Exception {
        // Stopping the stub first leaves both ports closed, so the connect fails.
        tv.stop();
        Page p = connected();
        p.await("window.onTvState(", "\"status\":\"error\"");
        p.exec("disconnect", "{}");
        // Once disconnected, no pending retry may move the state away from off.
        Thread.sleep(3500);
        assertEquals("off", new JSONObject(p.exec("state", "{}")).getJSONObject("samsung").getString("status"));
    }

    @Test public void launchFallsBackToTheChannelAndArmedUrlIsTypedOnce() throws Exception {
        Page p = connected();
        paired(p);
        // A metaTag turns the launch into DEEP_LINK, and the reply carries the TV's status code,
        // which is 404 for an unknown app.
        JSONObject deep = new JSONObject(p.exec("launch", "{\"appId\":\"tv.youtube\",\"metaTag\":\"v=42\"}"));
        assertEquals("DEEP_LINK", deep.getString("action_type"));
        assertEquals(200, deep.getInt("tvResponse"));
        assertEquals(404, new JSONObject(p.exec("launch", "{\"appId\":\"nope\"}")).getInt("tvResponse"));

        // armText keeps a URL for the next imeStart. Launching the browser twice must still type
        // it once and end input once.
        p.exec("armText", "{\"url\":\"" + URL + "\"}");
        p.exec("launch", "{\"appId\":\"org.tizen.browser\",\"action\":\"NATIVE_LAUNCH\",\"metaTag\":\"x\"}");
        p.exec("launch", "{\"appId\":\"org.tizen.browser\"}");
        until("the armed URL", () -> tv.inputEnds.get() == 1);
        // Leaves time for a second, unwanted typing before the counts are read.
        Thread.sleep(800);
        assertEquals(1, tv.texts.stream().filter(URL::equals).count());
        assertEquals(1, tv.inputEnds.get());
    }

    @Test public void restChecksThePathAndProbeFindsTheTv() throws Exception {
        Page p = new Page();
        // Before any connect no TV is selected, so REST fails with this message.
        assertEquals("Nenhuma TV selecionada", p.call("rest", "{\"path\":\"/api/v2/\"}").getString(2));
        p.exec("connect", "{\"ip\":\"127.0.0.1\"}");
        // Paths outside /api/v2/ are refused with an error instead of a status.
        JSONArray r = p.call("rest", "{\"path\":\"/etc/passwd\"}");
        assertFalse(r.getBoolean(1));
        assertEquals("path deve começar com /api/v2/", r.getString(2));
        // A POST to an unknown app goes through, and the TV's 404 comes back as status.
        assertEquals(404, new JSONObject(p.exec("rest", "{\"method\":\"POST\",\"path\":\"/api/v2/applications/nope\"}")).getInt("status"));
        assertTrue(p.call("bogus", "{}").getString(2).contains("bogus"));

        // probe reads the TV's /api/v2/ record and reports its brand, its model from modelName and
        // its tokenAuth from TokenAuthSupport.
        JSONObject found = TvScanner.probe("127.0.0.1");
        assertEquals("samsung", found.getString("brand"));
        assertEquals("STANDIN", found.getString("model"));
        assertTrue(found.getBoolean("tokenAuth"));
    }
}
