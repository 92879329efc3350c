/*
 * Plays one stream full screen from the Intent extras and hands playback progress back as the
 * activity result. onCreate builds a black FrameLayout with the VideoView under a title and
 * subtitle overlay, attaches a MediaController, and starts playback once the view is prepared,
 * seeking first for "vod" items. Completion sets fin and calls finish, and Back also reaches
 * finish. finish puts key, position and duration from the VideoView, plus qi, intro and outro from
 * the "json" extra, into the result before the activity closes.
 */
package app.velvato.tv;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import org.json.JSONObject;

/** Player de vídeo nativo: VideoView com MediaController (o D-pad da TV comanda).
 *  Ao terminar ou ao sair, devolve à MainActivity a posição, a duração e se chegou ao fim. */
public class PlayerActivity extends Activity {
  private VideoView video;
  /**
   * Set only by the completion listener, so fin true in the result means playback reached the end
   * rather than the user leaving.
   */
  private boolean fin = false;

  @Override protected void onCreate(Bundle icicle) {
    super.onCreate(icicle);
    Intent it = getIntent();
    FrameLayout root = new FrameLayout(this);
    root.setBackgroundColor(Color.BLACK);
    video = new VideoView(this);
    root.addView(video, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT, Gravity.CENTER));

    LinearLayout top = new LinearLayout(this);
    top.setOrientation(LinearLayout.VERTICAL);
    top.setPadding(32, 24, 32, 24);
    top.addView(label(it.getStringExtra("title"), 20, Color.WHITE));
    top.addView(label(it.getStringExtra("subtitle"), 14, Color.parseColor("#9a9aab")));
    root.addView(top, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.TOP));
    setContentView(root);

    MediaController mc = new MediaController(this);
    mc.setAnchorView(video);
    video.setMediaController(mc);
    // vod retoma de onde parou; live não tem posição para buscar.
    boolean vod = "vod".equals(it.getStringExtra("kind"));
    // startSec is a double in seconds: 12.5 becomes 12500 ms, and the cast drops any fraction of a
    // millisecond.
    int startMs = (int) (it.getDoubleExtra("startSec", 0) * 1000);
    // The seek waits for onPrepared because the media has no position before then; for live
    // streams or a zero start, playback simply starts.
    video.setOnPreparedListener(mp -> { if (vod && startMs > 0) video.seekTo(startMs); video.start(); });
    video.setOnCompletionListener(mp -> { fin = true; finish(); });
    video.setVideoURI(Uri.parse(it.getStringExtra("url")));
    video.requestFocus();
  }

  private TextView label(String text, int size, int color) {
    TextView t = new TextView(this);
    t.setText(text);
    t.setTextSize(size);
    t.setTextColor(color);
    t.setShadowLayer(4, 0, 0, Color.BLACK);
    return t;
  }

  /** Fim do vídeo ou Voltar: o resultado vai para MainActivity.onActivityResult. */
  @Override public void finish() {
    Intent it = getIntent();
    JSONObject j;
    // A missing or malformed "json" extra falls back to an empty object, so optInt below gives 0
    // for qi, intro and outro and finish does not fail.
    try { j = new JSONObject(it.getStringExtra("json")); } catch (Exception e) { j = new JSONObject(); }
    // getDuration can be negative before the media is prepared, so dur is clamped to zero or more.
    Intent r = new Intent()
        .putExtra("key", it.getStringExtra("key"))
        .putExtra("pos", (long) video.getCurrentPosition())
        .putExtra("dur", (long) Math.max(0, video.getDuration()))
        .putExtra("fin", fin);
    for (String n : new String[]{"qi", "intro", "outro"}) r.putExtra(n, j.optInt(n));
    setResult(RESULT_OK, r);
    super.finish();
  }
}
