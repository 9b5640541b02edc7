package com.lornevex.naturevideomaker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaPlayer;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.lornevex.NatureActivities.NatureEffectActivities.EditState;
import com.lornevex.NatureActivities.NatureEffectActivities.EffectActivity;
import com.lornevex.NatureActivities.NatureEffectActivities.MusicActivity;
import com.lornevex.NatureActivities.NatureEffectActivities.ScreenUtils;
import com.lornevex.NatureActivities.NatureEffectActivities.SingleImageEditor;
import com.lornevex.NatureActivities.NatureEffectActivities.StickerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.IntPredicate;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SinglePhotoJobsTest {
    static final int SKY = Color.rgb(40, 120, 200);

    static void until(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 60000; !done.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    static Uri png(int w, int h) throws Exception {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.WHITE);
        Canvas c = new Canvas(b);
        c.clipRect(w / 2, 0, w, h);
        c.drawColor(SKY);
        File f = File.createTempFile("pick", ".png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(f);
    }

    static MainActivity main() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static EditImageActivity editor() throws Exception {
        MainActivity m = main();
        shadowOf(m).receiveResult(shadowOf(m).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(png(300, 150)));
        EditImageActivity ed = Robolectric.buildActivity(EditImageActivity.class,
                shadowOf(m).getNextStartedActivity()).setup().get();
        until(() -> ed.imageView.getDrawable() != null);
        return ed;
    }

    static Bitmap shown(ImageView v) {
        return ((BitmapDrawable) v.getDrawable()).getBitmap();
    }

    static Bitmap render(View v) {
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    static Rect box(Bitmap b, IntPredicate p) {
        Rect r = new Rect(9999, 9999, -1, -1);
        for (int x = 0; x < b.getWidth(); x++)
            for (int y = 0; y < b.getHeight(); y++)
                if (p.test(b.getPixel(x, y))) r.set(Math.min(r.left, x), Math.min(r.top, y), Math.max(r.right, x), Math.max(r.bottom, y));
        return r;
    }

    static void touch(View v, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x1, y1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x1, y1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void tap(RecyclerView rv, int position) throws InterruptedException {
        rv.scrollToPosition(position);
        until(() -> rv.findViewHolderForAdapterPosition(position) != null);
        rv.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /** Job 2: the picked photo opens EditImageActivity in mode 0, scaled into the frame; a cancelled pick opens nothing. */
    @Test
    public void pickOpensEditorShowingThePhoto() throws Exception {
        MainActivity m = main();
        Intent pick = shadowOf(m).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        shadowOf(m).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertTrue(m.isFinishing());
        assertNull(shadowOf(m).getNextStartedActivity());

        EditImageActivity ed = editor();
        assertEquals(0, EditState.mode);
        assertEquals(View.GONE, ed.cropLayout.getVisibility());
        Bitmap b = shown(ed.imageView);
        assertEquals(ed.frameWidth, b.getWidth());
        assertEquals(b.getWidth() / 2, b.getHeight());
        assertEquals(Color.WHITE, b.getPixel(b.getWidth() / 4, b.getHeight() / 2));
        assertEquals(SKY, b.getPixel(b.getWidth() * 3 / 4, b.getHeight() / 2));
    }

    /** Job 3: the effect button fills the strip with 14 previews; taps show the app's own filters, GPU ones the stand-in's copy. */
    @Test
    public void filtersShowTheirPixels() throws Exception {
        EditImageActivity ed = editor();
        ed.effectButton.performClick();
        until(() -> ed.filterRecycler.getAdapter() != null);
        assertEquals(14, ed.filterRecycler.getAdapter().getItemCount());
        for (Bitmap p : EditImageActivity.filterPreviews) assertNotNull(p);
        Bitmap src = EditImageActivity.currentBitmap;
        int x = src.getWidth() * 3 / 4, y = src.getHeight() / 2;
        int[][] expected = {{5, 58, 149, 241}, {6, 51, 107, 228}, {9, 0, 116, 184}, {13, 63, 102, 227}};
        for (int[] e : expected) {
            tap(ed.filterRecycler, e[0]);
            assertEquals("position " + e[0], Color.rgb(e[1], e[2], e[3]), shown(ed.imageView).getPixel(x, y));
        }
        assertEquals(Color.rgb(255, 183, 255), shown(ed.imageView).getPixel(src.getWidth() / 4, y));
        for (int p : new int[]{0, 1, 2, 3, 4, 7, 8, 10, 11, 12}) {
            tap(ed.filterRecycler, p);
            assertNotSame(src, shown(ed.imageView));
            assertTrue("position " + p, src.sameAs(shown(ed.imageView)));
        }
    }

    /** Job 4: a sticker from assets/sticker is added selected, dragged, resized, unselected by a frame tap, reselected and deleted. */
    @Test
    public void stickersMoveResizeSelectAndDelete() throws Exception {
        EditImageActivity ed = editor();
        ed.stickerButton.performClick();
        assertEquals(View.VISIBLE, ed.stickerRecycler.getVisibility());
        assertEquals(ed.getAssets().list("sticker").length, ed.stickerRecycler.getAdapter().getItemCount());
        tap(ed.stickerRecycler, 0);
        FrameLayout fl = ed.frameLayout;
        assertEquals(2, fl.getChildCount());
        StickerView s = (StickerView) fl.getChildAt(1);
        assertSame(s, ed.selectedView);
        until(() -> s.getWidth() > 0);
        IntPredicate drawn = c -> Color.alpha(c) > 0, blue = c -> c == Color.BLUE;
        Rect a = box(render(s), drawn);
        assertFalse(box(render(s), blue).isEmpty());
        touch(s, a.centerX(), a.centerY(), a.centerX() + 30, a.centerY() + 20);
        Rect b = box(render(s), drawn);
        assertEquals(a.left + 30, b.left);
        assertEquals(a.top + 20, b.top);
        Rect h = box(render(s), blue);
        touch(s, h.centerX(), h.centerY(), h.centerX() + 20, h.centerY() + 20);
        Rect c = box(render(s), drawn);
        assertTrue(c.width() > b.width() + 20);
        touch(fl, 1, 1, 1, 1);
        assertTrue(box(render(s), blue).isEmpty());
        touch(s, c.centerX(), c.centerY(), c.centerX(), c.centerY());
        assertFalse(box(render(s), blue).isEmpty());
        float r = 12 * ed.getResources().getDisplayMetrics().density;
        touch(s, c.left + r, c.top + r, c.left + r, c.top + r);
        assertEquals(1, fl.getChildCount());
    }

    static void addText(EditImageActivity ed, String text) {
        ed.textButton.performClick();
        Intent req = shadowOf(ed).getNextStartedActivity();
        assertEquals(AddTextToImage.class.getName(), req.getComponent().getClassName());
        AddTextToImage t = Robolectric.buildActivity(AddTextToImage.class, req).setup().get();
        t.editText.setText(text);
        t.findViewById(R.id.btnDone).performClick();
        assertTrue(t.isFinishing());
        shadowOf(ed).receiveResult(req, shadowOf(t).getResultCode(), shadowOf(t).getResultIntent());
    }

    /** Job 5: typed text comes back as a new sticker; empty text adds nothing. */
    @Test
    public void textBecomesASticker() throws Exception {
        EditImageActivity ed = editor();
        addText(ed, "Hello");
        assertEquals(2, ed.frameLayout.getChildCount());
        StickerView s = (StickerView) ed.frameLayout.getChildAt(1);
        until(() -> s.getWidth() > 0);
        Bitmap text = EditImageActivity.stickerBitmap;
        assertTrue(text.getWidth() > text.getHeight());
        assertFalse(box(render(s), c -> c == Color.WHITE).isEmpty());
        addText(ed, "  ");
        assertEquals(2, ed.frameLayout.getChildCount());
    }

    /** Job 6: done saves the frame with its sticker as a PNG and opens SingleImageEditor with its path in "videourl". */
    @Test
    public void doneSavesTheFrameAndOpensThePhotoToVideoEditor() throws Exception {
        EditImageActivity ed = editor();
        ed.stickerButton.performClick();
        tap(ed.stickerRecycler, 0);
        StickerView s = (StickerView) ed.frameLayout.getChildAt(1);
        until(() -> s.getWidth() > 0);
        Rect sticker = box(render(s), c -> c != 0 && c != Color.BLUE && c != Color.WHITE);
        ed.doneButton.performClick();
        until(ed::isFinishing);
        Intent next = shadowOf(ed).getNextStartedActivity();
        assertEquals(SingleImageEditor.class.getName(), next.getComponent().getClassName());
        Bitmap saved = android.graphics.BitmapFactory.decodeFile(next.getStringExtra("videourl"));
        Bitmap photo = EditImageActivity.currentBitmap;
        assertEquals(photo.getWidth(), saved.getWidth());
        assertEquals(photo.getHeight(), saved.getHeight());
        assertEquals(Color.WHITE, saved.getPixel(5, 5));
        assertEquals(SKY, saved.getPixel(saved.getWidth() - 5, saved.getHeight() - 5));
        assertEquals(render(s).getPixel(sticker.centerX(), sticker.centerY()), saved.getPixel(sticker.centerX(), sticker.centerY()));
        assertTrue(box(saved, c -> c == Color.BLUE).right < 0);
    }

    static String run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(out, 0, p.waitFor());
        return out;
    }

    static Intent toVideo() throws Exception {
        EditImageActivity ed = editor();
        ed.doneButton.performClick();
        until(ed::isFinishing);
        return shadowOf(ed).getNextStartedActivity();
    }

    static int count(View v, IntPredicate p) {
        Bitmap b = render(v);
        int n = 0;
        for (int x = 0; x < b.getWidth(); x++)
            for (int y = 0; y < b.getHeight(); y++)
                if (p.test(b.getPixel(x, y))) n++;
        return n;
    }

    static final IntPredicate RED = c -> Color.red(c) > 200 && Color.green(c) < 60 && Color.blue(c) < 60,
            BLUE = c -> Color.blue(c) > 200 && Color.red(c) < 90 && Color.green(c) < 140;

    /** Job 7: song, GIF preview, effect picker, music picker and duration bar make a real MP4 that DisplayCreatedVideo opens. */
    @Test
    public void photoBecomesAVideo() throws Exception {
        HostStandIns.contentServerAndWifi();
        HostStandIns.networkTypeNames();
        File ext = Environment.getExternalStorageDirectory(), song = new File(ext, "Forest.mp3");
        run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "sine=duration=14", song.getPath());
        HostStandIns.mediaStore().add(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song, null, 0, 0);
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> {
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
            players.add(mp);
        });
        File downloaded = new File(ext, "Lovemusic/videomusic.mp3");
        for (File f : new File[]{downloaded, song})
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getPath()), new ShadowMediaPlayer.MediaInfo(14000, 0));

        SingleImageEditor se = Robolectric.buildActivity(SingleImageEditor.class, toVideo()).setup().get();
        Dialog percent = ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(R.id.txtperc) != null).findFirst().get();
        until(() -> players.size() == 1 && players.get(0).isPlaying());
        assertEquals("100 %", ((TextView) percent.findViewById(R.id.txtperc)).getText().toString());
        assertFalse(percent.isShowing());
        assertEquals(-1, Files.mismatch(downloaded.toPath(), Paths.get("stubs/server/songs/song01.mp3")));
        View gif = se.findViewById(R.id.dancer);
        until(() -> count(gif, RED) > 0);

        se.findViewById(R.id.btneffects).performClick();
        Intent pick = shadowOf(se).getNextStartedActivity();
        EffectActivity fx = Robolectric.buildActivity(EffectActivity.class, pick).setup().get();
        GridView grid = fx.findViewById(R.id.gridEffects);
        until(() -> grid.getAdapter() != null);
        assertEquals(3, grid.getAdapter().getCount());
        grid.performItemClick(null, 1, 1);
        shadowOf(se).receiveResult(pick, shadowOf(fx).getResultCode(), null);
        until(() -> count(gif, BLUE) > 0 && count(gif, RED) == 0);
        assertEquals(-1, Files.mismatch(new File(ext, "LoveGif").listFiles()[0].toPath(), Paths.get("stubs/server/gifs/effect02.gif")));

        se.findViewById(R.id.btneffects).performClick();
        pick = shadowOf(se).getNextStartedActivity();
        fx = Robolectric.buildActivity(EffectActivity.class, pick).setup().get();
        fx.onBackPressed();
        shadowOf(se).receiveResult(pick, shadowOf(fx).getResultCode(), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(count(gif, BLUE) > 0);

        se.findViewById(R.id.btnmusic).performClick();
        pick = shadowOf(se).getNextStartedActivity();
        MusicActivity music = Robolectric.buildActivity(MusicActivity.class, pick).setup().get();
        ListView list = music.findViewById(R.id.lvSongs);
        list.performItemClick(null, 0, 0);
        shadowOf(se).receiveResult(pick, shadowOf(music).getResultCode(), null);
        until(() -> players.size() == 2 && players.get(1).isPlaying());
        assertEquals(song.getPath(), SingleImageEditor.musicPath);

        se.findViewById(R.id.btnduration).performClick();
        View bar = se.findViewById(R.id.demo_3_seek_bar_1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        float x = 8 + (bar.getWidth() - 16) * 0.2f;
        touch(bar, x, bar.getHeight() / 2f, x, bar.getHeight() / 2f);
        se.findViewById(R.id.btndone).performClick();
        until(() -> shadowOf(se).peekNextStartedActivity() != null);
        Intent shown = shadowOf(se).getNextStartedActivity();
        assertEquals(DisplayCreatedVideo.class.getName(), shown.getComponent().getClassName());
        File mp4 = new File(shown.getStringExtra("video_path"));
        assertEquals(new File(ext, "NatureVideos"), mp4.getParentFile());
        String[] probe = run("ffprobe", "-v", "error", "-show_entries", "stream=codec_type,duration",
                "-of", "csv=p=0", mp4.getPath()).trim().split("\\s+");
        assertEquals(2, probe.length);
        assertTrue(probe[0].startsWith("video,") && probe[1].startsWith("audio,"));
        for (String stream : probe) assertEquals(10, Double.parseDouble(stream.split(",")[1]), 0.5);
        File png = new File(ext, "frame.png");
        run("ffmpeg", "-v", "error", "-y", "-i", mp4.getPath(), "-frames:v", "1", png.getPath());
        Bitmap frame = android.graphics.BitmapFactory.decodeFile(png.getPath());
        assertEquals(720, frame.getWidth());
        assertTrue(BLUE.test(frame.getPixel(174, 174)));
        assertEquals(Color.WHITE, frame.getPixel(100, 600));
        assertTrue(Math.abs(Color.blue(frame.getPixel(600, 600)) - Color.blue(SKY)) < 8);
    }

    static DisplayCreatedVideo made(File mp4) {
        ScreenUtils.showRateDialog = true;
        return Robolectric.buildActivity(DisplayCreatedVideo.class, new Intent(RuntimeEnvironment.getApplication(),
                DisplayCreatedVideo.class).putExtra("video_path", mp4.getPath())).setup().get();
    }

    static String text(TextView v) {
        return v.getText().toString();
    }

    /** Job 8: DisplayCreatedVideo plays, pauses and seeks with its time labels, shares through the FileProvider, deletes on yes, asks for a rating once. */
    @Test
    public void madeVideoPlaysSharesDeletesAndAsksForARatingOnce() throws Exception {
        File mp4 = new File(Environment.getExternalStorageDirectory(), "NatureVideos/video_1.mp4");
        mp4.getParentFile().mkdirs();
        run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "color=s=64x64:r=1:d=65", mp4.getPath());
        DisplayCreatedVideo v = made(mp4);
        ShadowVideoView player = shadowOf(v.videoView);
        assertEquals(mp4.getPath(), player.getVideoPath());
        player.setDuration(65000);
        player.getOnPreparedListener().onPrepared(null);
        assertEquals("01:05", text(v.endTimeText));
        v.playButton.performClick();
        assertTrue(v.videoView.isPlaying());
        assertEquals(View.GONE, v.centerPlayButton.getVisibility());
        v.videoView.seekTo(7000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals("00:07", text(v.startTimeText));
        assertEquals(7000, v.seekBar.getProgress());
        v.playButton.performClick();
        assertFalse(v.videoView.isPlaying());
        assertEquals(View.VISIBLE, v.centerPlayButton.getVisibility());
        touch(v.seekBar, v.seekBar.getWidth() / 2f, 5, v.seekBar.getWidth() / 2f, 5);
        assertTrue(Math.abs(v.videoView.getCurrentPosition() - 32500) < 2000);
        assertEquals(DisplayCreatedVideo.formatDuration(v.videoView.getCurrentPosition()), text(v.startTimeText));

        v.shareButton.performClick();
        Intent send = shadowOf(v).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/*", send.getType());
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.lornevex.naturevideomaker.provider/", shared.toString().substring(0, 49));
        try (java.io.InputStream in = v.getContentResolver().openInputStream(shared)) {
            assertArrayEquals(Files.readAllBytes(mp4.toPath()), in.readAllBytes());
        }

        v.deleteButton.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnno).performClick();
        assertTrue(mp4.exists());
        v.deleteButton.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnyes).performClick();
        assertFalse(mp4.exists());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(LauncherActivity.class.getName(), shadowOf(v).getNextStartedActivity().getComponent().getClassName());

        v.backButton.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnyes1).performClick();
        assertEquals("market://details?id=com.lornevex.naturevideomaker", shadowOf(v).getNextStartedActivity().getDataString());
        v.backButton.performClick();
        until(v::isFinishing);
        assertEquals(LauncherActivity.class.getName(), shadowOf(v).getNextStartedActivity().getComponent().getClassName());
        v = made(mp4);
        v.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnno1).performClick();
        assertTrue(v.isFinishing());
        assertEquals(LauncherActivity.class.getName(), shadowOf(v).getNextStartedActivity().getComponent().getClassName());
    }
}
