/*
 * Robolectric tests for the player round trip. The page calls play with JSON and MainActivity
 * starts PlayerActivity for a result. The test builds that activity from the captured Intent and
 * drives its VideoView shadow. It then feeds the result back to MainActivity and reads the
 * cpPlayerClosed JavaScript it evaluates. A second test covers a live stream, completion, and a
 * play call with no url.
 */
package app.velvato.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.VideoView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVideoView;

/** Job 3: play() opens PlayerActivity and its result reaches the page as cpPlayerClosed. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    private static VideoView video(Activity a) {
        // Walks the same view tree PlayerActivity builds: the content view, its FrameLayout, and
        // then the VideoView as the first child.
        return (VideoView) ((ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    }

    /**
     * The main looper is idled before the started activity is read.
     */
    private static Intent play(Page p, String json) {
        p.js.play(json);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(p.activity).getNextStartedActivityForResult().intent;
    }

    @Test public void vodResumesAndReportsPosition() throws Exception {
        Page p = new Page();
        Intent it = play(p, "{\"url\":\"https://cdn.example/f.mp4\",\"title\":\"Filme\",\"kind\":\"vod\","
                + "\"startSec\":12.5,\"key\":\"m1\",\"qi\":2,\"intro\":30}");
        assertEquals(PlayerActivity.class.getName(), it.getComponent().getClassName());
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, it).setup().get();
        ShadowVideoView v = shadowOf(video(player));
        assertEquals("https://cdn.example/f.mp4", v.getVideoURIString());
        // The duration is set to 60000 ms before onPrepared, whose seek moves the shadow position
        // to 12500 ms from startSec 12.5.
        v.setDuration(60_000);
        v.getOnPreparedListener().onPrepared(null);
        assertEquals(ShadowVideoView.START, v.getCurrentVideoState());

        player.finish();   // Voltar: Android finishes the player
        ShadowActivity sp = shadowOf(player);
        assertEquals(Activity.RESULT_OK, sp.getResultCode());
        shadowOf(p.activity).receiveResult(it, sp.getResultCode(), sp.getResultIntent());
        String code = p.await("window.cpPlayerClosed(");
        JSONObject r = new JSONObject(code.substring(code.indexOf("Closed(") + 7, code.lastIndexOf(')')));
        assertEquals("m1", r.getString("key"));
        // pos and dur reach the page in seconds: 12500 ms and 60000 ms arrive as 12.5 and 60.
        assertEquals(12.5, r.getDouble("pos"), 0);
        assertEquals(60, r.getDouble("dur"), 0);
        // fin is false because the player was finished without the completion listener firing.
        assertEquals(false, r.getBoolean("fin"));
        assertEquals(2, r.getInt("qi"));
        assertEquals(30, r.getInt("intro"));
    }

    @Test public void liveDoesNotSeekEndsFinishedAndBadJsonToasts() throws Exception {
        Page p = new Page();
        Intent it = play(p, "{\"url\":\"https://cdn.example/live.m3u8\",\"kind\":\"live\",\"startSec\":40,\"key\":\"c7\"}");
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, it).setup().get();
        ShadowVideoView v = shadowOf(video(player));
        v.getOnPreparedListener().onPrepared(null);
        // Kind "live" skips the seek even with startSec 40, so the position stays 0.
        assertEquals(0, video(player).getCurrentPosition());
        v.getOnCompletionListener().onCompletion(null);
        assertTrue(player.isFinishing());
        assertTrue(shadowOf(player).getResultIntent().getBooleanExtra("fin", false));

        // JSON without a url opens no player; the page gets a toast instead and no activity is
        // started.
        p.js.play("{\"title\":\"sem url\"}");
        assertTrue(p.await("window.toast(").contains("Não consegui abrir o player"));
        assertNull(shadowOf(p.activity).getNextStartedActivityForResult());
    }
}
