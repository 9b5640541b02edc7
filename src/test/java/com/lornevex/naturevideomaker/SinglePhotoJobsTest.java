/*
 * Runs the single-photo jobs under Robolectric with native graphics: pick a photo, edit it with
 * filters, stickers and text, turn it into a video, then play, share and delete the result.
 * Fixtures are real files on external storage, made from bitmaps or by ffmpeg, and results are
 * checked by pixel colour or by ffprobe output. Much of the work runs in the background, so
 * until() polls with a real-time limit while stepping the main looper. Static state, such as
 * EditImageActivity.savedFile, ApiConfig.gifListUrl and ScreenUtils.showRateDialog, carries across
 * tests and is reset or restored where a test changes it.
 */
package com.lornevex.naturevideomaker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lornevex.NatureActivities.NatureEffectActivities.ApiConfig;
import com.lornevex.NatureActivities.NatureEffectActivities.EditState;
import com.lornevex.NatureActivities.NatureEffectActivities.EffectActivity;
import com.lornevex.NatureActivities.NatureEffectActivities.MusicActivity;
import com.lornevex.NatureActivities.NatureEffectActivities.ScreenUtils;
import com.lornevex.NatureActivities.NatureEffectActivities.SingleImageEditor;
import com.lornevex.NatureActivities.NatureEffectActivities.StickerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.IntPredicate;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SinglePhotoJobsTest {
    /**
     * Colour of the right half of the picked test photo; the left half is white.
     */
    static final int SKY = Color.rgb(40, 120, 200);
    /**
     * Colour matchers for rendered views. The three near() ones allow small colour drift, while
     * HANDLE only accepts pure Color.BLUE pixels.
     */
    static final IntPredicate RED = near(Color.rgb(253, 0, 0)), BLUE = near(Color.rgb(32, 95, 254)),
            YELLOW = near(Color.rgb(253, 253, 0)), HANDLE = c -> c == Color.BLUE;
    /**
     * Every MediaPlayer created after photoToVideo() sets its listener, in creation order;
     * playing() reads it by index.
     */
    final List<MediaPlayer> players = new ArrayList<>();

    /**
     * Deletes the frame PNG that a test may have saved, so the static savedFile path does not
     * point into a later test.
     */
    @After
    public void dropSavedFrame() {
        if (EditImageActivity.savedFile != null) EditImageActivity.savedFile.delete();
    }

    /**
     * Matches when the sum of the absolute red, green and blue differences is under 40. For
     * example, rgb(240, 10, 5) against rgb(253, 0, 0) gives 13 + 10 + 5 = 28, which matches.
     */
    static IntPredicate near(int rgb) {
        return c -> Math.abs(Color.red(c) - Color.red(rgb)) + Math.abs(Color.green(c) - Color.green(rgb))
                + Math.abs(Color.blue(c) - Color.blue(rgb)) < 40;
    }

    /**
     * Checks done first, so a condition that already holds returns at once. Otherwise each round
     * idles the looper 100 ms and sleeps 20 ms of real time, so background threads can finish, and
     * gives up after 60 s of wall time.
     */
    static void until(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 60000; !done.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle(100);
        }
    }

    static void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static File ext(String name) {
        File f = new File(Environment.getExternalStorageDirectory(), name);
        f.getParentFile().mkdirs();
        return f;
    }

    /**
     * Reads all of the merged output, then fails if the exit code is not zero, using that output
     * as the failure message.
     */
    static String run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(out, 0, p.waitFor());
        return out;
    }

    /**
     * MainActivity asks for an image with ACTION_GET_CONTENT as soon as it is set up. A null uri
     * is sent back as RESULT_CANCELED, and in both cases the activity must finish.
     */
    static MainActivity pick(Uri data) {
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent pick = shadowOf(m).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        // The result intent is non-null even on cancel; only its data is null.
        shadowOf(m).receiveResult(pick, data == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, new Intent().setData(data));
        assertTrue(m.isFinishing());
        return m;
    }

    /**
     * Builds a 300x150 photo, white on the left and SKY on the right, saves it as PNG, picks it,
     * and opens the editor from the intent MainActivity started.
     */
    static EditImageActivity editor() throws Exception {
        Bitmap b = Bitmap.createBitmap(300, 150, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.WHITE);
        Canvas c = new Canvas(b);
        // Clipping to the right half makes drawColor paint only x from 150 to 299.
        c.clipRect(150, 0, 300, 150);
        c.drawColor(SKY);
        File f = ext("picked.png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        EditImageActivity ed = Robolectric.buildActivity(EditImageActivity.class,
                shadowOf(pick(Uri.fromFile(f))).getNextStartedActivity()).setup().get();
        // The editor loads the image asynchronously, so tests wait until the view actually has a
        // drawable.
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

    /**
     * Bounding box of pixels that match p. Right and bottom hold the last matching coordinate, not
     * one past it, and stay -1 when nothing matches.
     */
    static Rect box(Bitmap b, IntPredicate p) {
        Rect r = new Rect(9999, 9999, -1, -1);
        for (int x = 0; x < b.getWidth(); x++)
            for (int y = 0; y < b.getHeight(); y++)
                if (p.test(b.getPixel(x, y)))
                    r.set(Math.min(r.left, x), Math.min(r.top, y), Math.max(r.right, x), Math.max(r.bottom, y));
        return r;
    }

    /**
     * Renders v and checks whether any pixel matches p, using the -1 right edge that box() leaves
     * when nothing is found.
     */
    static boolean has(View v, IntPredicate p) {
        return box(render(v), p).right >= 0;
    }

    /**
     * Sends down, move and up 10 ms apart, then runs due looper tasks so the view's reaction shows
     * in the next render.
     */
    static void touch(View v, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x1, y1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x1, y1, 0));
        idle(0);
    }

    /**
     * Scrolls first because only bound, laid-out rows have a view holder to click.
     */
    static void tap(RecyclerView rv, int position) throws InterruptedException {
        rv.scrollToPosition(position);
        until(() -> rv.findViewHolderForAdapterPosition(position) != null);
        rv.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    static void filters(EditImageActivity ed) throws InterruptedException {
        ed.effectButton.performClick();
        until(() -> ed.filterRecycler.getAdapter() != null);
    }

    /**
     * Opens the sticker strip and taps its first item; the new StickerView is taken as the last
     * child of frameLayout.
     */
    static StickerView sticker(EditImageActivity ed) throws InterruptedException {
        ed.stickerButton.performClick();
        tap(ed.stickerRecycler, 0);
        // The added view is only measured after layout, so the wait below holds off any render
        // until its width is non-zero.
        StickerView s = (StickerView) ed.frameLayout.getChildAt(ed.frameLayout.getChildCount() - 1);
        until(() -> s.getWidth() > 0);
        return s;
    }

    static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    /** Job 2: the picked photo opens EditImageActivity in mode 0, scaled into the frame; a cancelled pick opens nothing. */
    @Test
    public void pickOpensEditorShowingThePhoto() throws Exception {
        // A cancelled pick must start nothing.
        assertNull(shadowOf(pick(null)).getNextStartedActivity());
        EditImageActivity ed = editor();
        assertEquals(0, EditState.mode);
        assertEquals(View.GONE, ed.cropLayout.getVisibility());
        Bitmap b = shown(ed.imageView);
        // The 300x150 photo is scaled to the frame width, keeping its 2:1 ratio, so both halves
        // still show at a quarter and three quarters of the width.
        assertEquals(ed.frameWidth, b.getWidth());
        assertEquals(b.getWidth() / 2, b.getHeight());
        assertEquals(Color.WHITE, b.getPixel(b.getWidth() / 4, b.getHeight() / 2));
        assertEquals(SKY, b.getPixel(b.getWidth() * 3 / 4, b.getHeight() / 2));
    }

    /** A pick that is no image, or a file that is gone, shows a toast and opens no editor. */
    @Test
    public void pickThatCannotBeReadOpensNothing() throws Exception {
        File notImage = ext("notes.txt");
        Files.write(notImage.toPath(), "not an image".getBytes());
        for (File f : new File[]{notImage, ext("gone.png")}) {
            assertNull(shadowOf(pick(Uri.fromFile(f))).getNextStartedActivity());
            assertEquals("Could not open this image", ShadowToast.getTextOfLatestToast());
        }
        assertEquals(2, ShadowToast.shownToastCount());
    }

    /** Job 3: the effect button fills the strip with 14 previews; taps show the app's own filters, GPU ones the stand-in's copy. */
    @Test
    public void filtersShowTheirPixels() throws Exception {
        EditImageActivity ed = editor();
        filters(ed);
        assertEquals(14, ed.filterRecycler.getAdapter().getItemCount());
        for (Bitmap p : EditImageActivity.filterPreviews) assertNotNull(p);
        Bitmap src = EditImageActivity.currentBitmap;
        int x = src.getWidth() * 3 / 4, y = src.getHeight() / 2;
        // Each row is a strip position followed by the expected red, green and blue of the SKY
        // half after tapping it.
        int[][] expected = {{5, 58, 149, 241}, {6, 51, 107, 228}, {9, 0, 116, 184}, {13, 63, 102, 227}};
        for (int[] e : expected) {
            tap(ed.filterRecycler, e[0]);
            assertEquals("position " + e[0], Color.rgb(e[1], e[2], e[3]), shown(ed.imageView).getPixel(x, y));
        }
        assertEquals(Color.rgb(255, 183, 255), shown(ed.imageView).getPixel(src.getWidth() / 4, y));
        // These positions must show a new bitmap that is pixel-equal to the source.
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
        StickerView s = sticker(ed);
        assertEquals(View.VISIBLE, ed.stickerRecycler.getVisibility());
        // The strip has one item per entry in assets/sticker.
        assertEquals(ed.getAssets().list("sticker").length, ed.stickerRecycler.getAdapter().getItemCount());
        assertEquals(2, ed.frameLayout.getChildCount());
        assertSame(s, ed.selectedView);
        IntPredicate drawn = c -> Color.alpha(c) > 0;
        Rect a = box(render(s), drawn);
        assertTrue(has(s, HANDLE));
        // Dragging from the sticker's centre by (30, 20) must move its drawn box by exactly that
        // much.
        touch(s, a.centerX(), a.centerY(), a.centerX() + 30, a.centerY() + 20);
        Rect b = box(render(s), drawn);
        assertEquals(a.left + 30, b.left);
        assertEquals(a.top + 20, b.top);
        Rect h = box(render(s), HANDLE);
        // Dragging the handle by (20, 20) must widen the drawn box by more than 20 px.
        touch(s, h.centerX(), h.centerY(), h.centerX() + 20, h.centerY() + 20);
        Rect c = box(render(s), drawn);
        assertTrue(c.width() > b.width() + 20);
        // A tap at (1, 1) on the frame, outside the sticker, clears the selection and hides the
        // handle.
        touch(ed.frameLayout, 1, 1, 1, 1);
        assertFalse(has(s, HANDLE));
        touch(s, c.centerX(), c.centerY(), c.centerX(), c.centerY());
        assertTrue(has(s, HANDLE));
        // A tap 12 dp inside the top-left corner of the drawn box deletes the sticker. At density
        // 1 that is 12 px from the corner, and frameLayout goes back to one child.
        float r = 12 * ed.getResources().getDisplayMetrics().density;
        touch(s, c.left + r, c.top + r, c.left + r, c.top + r);
        assertEquals(1, ed.frameLayout.getChildCount());
    }

    /**
     * Opens AddTextToImage from the editor's request, types text, presses done, and passes its
     * result code and intent back to the editor.
     */
    static void addText(EditImageActivity ed, String text) {
        ed.textButton.performClick();
        Intent req = shadowOf(ed).getNextStartedActivity();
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
        assertTrue(EditImageActivity.stickerBitmap.getWidth() > EditImageActivity.stickerBitmap.getHeight());
        assertTrue(has(s, c -> c == Color.WHITE));
        // Text that is only spaces must not add a second sticker.
        addText(ed, "  ");
        assertEquals(2, ed.frameLayout.getChildCount());
    }

    /** Job 6: done saves the filtered frame with its sticker, unselected, as a PNG and opens SingleImageEditor with its path. */
    @Test
    public void doneSavesTheFrameAndOpensThePhotoToVideoEditor() throws Exception {
        EditImageActivity ed = editor();
        filters(ed);
        tap(ed.filterRecycler, 13);
        StickerView s = sticker(ed);
        // The red part of the sticker is found before saving, so its centre pixel can be compared
        // with the saved PNG.
        Rect sticker = box(render(s), near(Color.rgb(229, 57, 53)));
        ed.doneButton.performClick();
        until(ed::isFinishing);
        Intent next = shadowOf(ed).getNextStartedActivity();
        assertEquals(SingleImageEditor.class.getName(), next.getComponent().getClassName());
        Bitmap saved = BitmapFactory.decodeFile(next.getStringExtra("videourl"));
        assertEquals(EditImageActivity.currentBitmap.getWidth(), saved.getWidth());
        assertEquals(EditImageActivity.currentBitmap.getHeight(), saved.getHeight());
        // The corner pixel comes from the white half after filter 13; the next line checks the SKY
        // half.
        assertEquals(Color.rgb(255, 183, 255), saved.getPixel(5, 5));
        assertEquals(Color.rgb(63, 102, 227), saved.getPixel(saved.getWidth() - 5, saved.getHeight() - 5));
        assertEquals(render(s).getPixel(sticker.centerX(), sticker.centerY()), saved.getPixel(sticker.centerX(), sticker.centerY()));
        // No HANDLE pixel in the saved image shows the sticker was saved without its selection
        // handle.
        assertEquals(-1, box(saved, HANDLE).right);
    }

    /**
     * Opens SingleImageEditor from a saved frame once HostStandIns.contentServerAndWifi() has run.
     * It returns once the first player is playing and the preview shows RED.
     */
    SingleImageEditor photoToVideo() throws Exception {
        HostStandIns.contentServerAndWifi();
        // EMULATE makes the shadow players act on calls made in the wrong state instead of
        // throwing. Recording each player lets playing() check how many were created.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> {
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
            players.add(mp);
        });
        // Gives both audio paths a 14000 ms length so prepare() on either one succeeds.
        for (String f : new String[]{"Lovemusic/videomusic.mp3", "Forest.mp3"})
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ext(f).getPath()), new ShadowMediaPlayer.MediaInfo(14000, 0));
        EditImageActivity ed = editor();
        ed.doneButton.performClick();
        until(ed::isFinishing);
        SingleImageEditor se = Robolectric.buildActivity(SingleImageEditor.class, shadowOf(ed).getNextStartedActivity()).setup().get();
        // playing(0) needs exactly one player created and playing.
        until(() -> playing(0) && has(se.findViewById(R.id.dancer), RED));
        return se;
    }

    /**
     * True only when exactly player + 1 players exist and the last one is playing. playing(1)
     * therefore also proves that a second player was made.
     */
    boolean playing(int player) {
        return players.size() == player + 1 && players.get(player).isPlaying();
    }

    /**
     * Opens EffectActivity from the editor's request. A negative position leaves it with back, and
     * any other position clicks that grid item; only the result code is passed back.
     */
    static void effect(SingleImageEditor se, int position) throws InterruptedException {
        se.findViewById(R.id.btneffects).performClick();
        Intent pick = shadowOf(se).getNextStartedActivity();
        EffectActivity fx = Robolectric.buildActivity(EffectActivity.class, pick).setup().get();
        GridView grid = fx.findViewById(R.id.gridEffects);
        until(() -> grid.getAdapter() != null);
        if (position < 0) fx.onBackPressed();
        else grid.performItemClick(null, position, position);
        shadowOf(se).receiveResult(pick, shadowOf(fx).getResultCode(), null);
    }

    /**
     * Presses done, waits until the editor starts an activity, requires DisplayCreatedVideo, and
     * returns the file from its "video_path" extra.
     */
    static File done(SingleImageEditor se) throws Exception {
        se.findViewById(R.id.btndone).performClick();
        until(() -> shadowOf(se).peekNextStartedActivity() != null);
        Intent shown = shadowOf(se).getNextStartedActivity();
        assertEquals(DisplayCreatedVideo.class.getName(), shown.getComponent().getClassName());
        return new File(shown.getStringExtra("video_path"));
    }

    /**
     * Uses ffmpeg to extract the first video frame to frame.png and decodes it for pixel checks.
     */
    static Bitmap firstFrame(File mp4) throws Exception {
        File png = ext("frame.png");
        run("ffmpeg", "-v", "error", "-y", "-i", mp4.getPath(), "-frames:v", "1", png.getPath());
        return BitmapFactory.decodeFile(png.getPath());
    }

    /** Job 7: song, GIF preview, effect picker, music picker and duration bar make a real MP4 that DisplayCreatedVideo opens. */
    @Test
    public void photoBecomesAVideo() throws Exception {
        File song = ext("Forest.mp3");
        // Writes a real 14 s tone to Forest.mp3, matching the 14000 ms media info registered in
        // photoToVideo().
        run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "sine=duration=14", song.getPath());
        HostStandIns.mediaStore().add(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song, null, 0, 0);
        SingleImageEditor se = photoToVideo();
        // The first dialog shown is the download-progress dialog, which must reach "100 %" and be
        // dismissed.
        Dialog percent = ShadowDialog.getShownDialogs().get(0);
        assertEquals("100 %", text(percent.findViewById(R.id.txtperc)));
        assertFalse(percent.isShowing());
        // Files.mismatch returns -1 only when the two files are byte-for-byte the same.
        assertEquals(-1, Files.mismatch(ext("Lovemusic/videomusic.mp3").toPath(), Paths.get("stubs/server/songs/song01.mp3")));
        View gif = se.findViewById(R.id.dancer);

        // Leaving the picker without a choice keeps the RED preview; picking position 1 swaps it
        // to BLUE.
        effect(se, -1);
        idle(0);
        assertTrue(has(gif, RED));
        effect(se, 1);
        until(() -> has(gif, BLUE) && !has(gif, RED));
        // Picking an effect stores its GIF under LoveGif, which must match the file served for
        // that effect.
        assertEquals(-1, Files.mismatch(ext("LoveGif").listFiles()[0].toPath(), Paths.get("stubs/server/gifs/effect02.gif")));

        se.findViewById(R.id.btnmusic).performClick();
        Intent pick = shadowOf(se).getNextStartedActivity();
        MusicActivity music = Robolectric.buildActivity(MusicActivity.class, pick).setup().get();
        ((ListView) music.findViewById(R.id.lvSongs)).performItemClick(null, 0, 0);
        shadowOf(se).receiveResult(pick, shadowOf(music).getResultCode(), null);
        // Returning from the music picker must make a second player, on Forest.mp3, and start it.
        until(() -> playing(1));
        assertEquals(song.getPath(), SingleImageEditor.musicPath);
        assertEquals(DataSource.toDataSource(song.getPath()), shadowOf(players.get(1)).getDataSource());

        // Opens the duration bar and gives it 100 ms to lay out before its width is used.
        se.findViewById(R.id.btnduration).performClick();
        View bar = se.findViewById(R.id.demo_3_seek_bar_1);
        idle(100);
        // Aims at 20 % of the track inside 8 px insets on each side. For example, a width of 216
        // gives x = 8 + 200 × 0.2 = 48.
        float x = 8 + (bar.getWidth() - 16) * 0.2f;
        touch(bar, x, bar.getHeight() / 2f, x, bar.getHeight() / 2f);
        File mp4 = done(se);
        assertEquals(ext("NatureVideos"), mp4.getParentFile());
        String[] probe = run("ffprobe", "-v", "error", "-show_entries", "stream=codec_type,duration",
                "-of", "csv=p=0", mp4.getPath()).trim().split("\\s+");
        // ffprobe prints one "codec_type,duration" line per stream, so the output must be exactly
        // one video line and one audio line.
        assertEquals(2, probe.length);
        assertTrue(probe[0].startsWith("video,") && probe[1].startsWith("audio,"));
        // Both streams must last about 10 s, within half a second, whatever the song's 14 s
        // length.
        for (String stream : probe) assertEquals(10, Double.parseDouble(stream.split(",")[1]), 0.5);
        Bitmap frame = firstFrame(mp4);
        assertEquals(720, frame.getWidth());
        assertTrue(BLUE.test(frame.getPixel(174, 174)));
        assertTrue(near(Color.WHITE).test(frame.getPixel(100, 600)));
        assertTrue(near(SKY).test(frame.getPixel(600, 600)));
    }

    /** A picker left without a choice after a pick keeps that effect for done; a music picker left so replays the song. */
    @Test
    public void pickersLeftWithoutAChoiceKeepWhatWasChosen() throws Exception {
        SingleImageEditor se = photoToVideo();
        effect(se, 2);
        until(() -> has(se.findViewById(R.id.dancer), YELLOW));
        effect(se, -1);
        se.findViewById(R.id.btnmusic).performClick();
        Intent pick = shadowOf(se).getNextStartedActivity();
        MusicActivity music = Robolectric.buildActivity(MusicActivity.class, pick).setup().get();
        // No audio file is registered in this test, so the music list is empty.
        assertEquals(View.VISIBLE, music.findViewById(R.id.txtNoSongs).getVisibility());
        music.onBackPressed();
        shadowOf(se).receiveResult(pick, shadowOf(music).getResultCode(), null);
        until(() -> playing(1));
        // A YELLOW pixel at (174, 174) in the first frame shows that the effect picked before the
        // choiceless exit is still used.
        assertTrue(YELLOW.test(firstFrame(done(se)).getPixel(174, 174)));
    }

    /** Without a network the GIF list is not asked for and done only says to wait; a picker whose list fails shows a toast. */
    @Test
    public void photoToVideoWithoutTheGifListFailsSoftly() throws Exception {
        HostStandIns.contentServerAndWifi();
        // Marks every network disconnected before the editor starts, so the editor sees no
        // connection when it is set up.
        for (NetworkInfo n : ((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo())
            shadowOf(n).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        EditImageActivity ed = editor();
        ed.doneButton.performClick();
        until(ed::isFinishing);
        SingleImageEditor se = Robolectric.buildActivity(SingleImageEditor.class, shadowOf(ed).getNextStartedActivity()).setup().get();
        assertTrue(ShadowToast.showedToast("No Internet Connection"));
        until(() -> !ShadowDialog.getLatestDialog().isShowing());
        se.findViewById(R.id.btndone).performClick();
        assertEquals("Wait...", ShadowToast.getTextOfLatestToast());
        // The effect picker has no list to choose from here.
        effect(se, 0);
        assertEquals("Please Apply Effect", ShadowToast.getTextOfLatestToast());
        se.findViewById(R.id.btndone).performClick();
        assertEquals("Gif can't save", ShadowToast.getTextOfLatestToast());
        // The URL is static and shared, so the finally block restores it even if an assertion
        // fails.
        String list = ApiConfig.gifListUrl;
        ApiConfig.gifListUrl = ApiConfig.gifBaseUrl + "missing.json";
        try {
            EffectActivity fx = Robolectric.buildActivity(EffectActivity.class).setup().get();
            until(() -> ((GridView) fx.findViewById(R.id.gridEffects)).getAdapter() != null);
            assertEquals(0, ((GridView) fx.findViewById(R.id.gridEffects)).getAdapter().getCount());
            assertEquals("Could not load effects", ShadowToast.getTextOfLatestToast());
        } finally {
            ApiConfig.gifListUrl = list;
        }
    }

    /** Done reports what fails: a photo that can't be decoded, with or without a picked effect, and a song gone from storage. */
    @Test
    public void photoToVideoFailuresAreReported() throws Exception {
        HostStandIns.contentServerAndWifi();
        File bad = ext("bad.png");
        // Three bytes that no image decoder accepts.
        Files.write(bad.toPath(), new byte[]{1, 2, 3});
        SingleImageEditor broken = Robolectric.buildActivity(SingleImageEditor.class,
                new Intent().putExtra("videourl", bad.getPath())).setup().get();
        until(() -> has(broken.findViewById(R.id.dancer), RED));
        broken.findViewById(R.id.btndone).performClick();
        assertEquals("Please upload a photo", ShadowToast.getTextOfLatestToast());
        effect(broken, 2);
        until(() -> has(broken.findViewById(R.id.dancer), YELLOW));
        broken.findViewById(R.id.btndone).performClick();
        assertEquals("Please upload a photo", ShadowToast.getTextOfLatestToast());

        SingleImageEditor se = photoToVideo();
        // Removes the downloaded song so that done fails in the background.
        assertTrue(ext("Lovemusic/videomusic.mp3").delete());
        se.findViewById(R.id.btndone).performClick();
        until(() -> "Could not make the video".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, se.findViewById(R.id.rl_prog).getVisibility());
        se.onBackPressed();
        assertTrue(se.isFinishing());
    }

    /**
     * Builds DisplayCreatedVideo for mp4 after setting ScreenUtils.showRateDialog to true.
     */
    static ActivityController<DisplayCreatedVideo> made(File mp4) {
        // Static flag; it is set again on each call, so every screen built here starts with it
        // true.
        ScreenUtils.showRateDialog = true;
        return Robolectric.buildActivity(DisplayCreatedVideo.class, new Intent(RuntimeEnvironment.getApplication(),
                DisplayCreatedVideo.class).putExtra("video_path", mp4.getPath())).setup();
    }

    /**
     * A 65 s, 64x64 single-colour video at 1 fps, giving the "01:05" end label.
     */
    static File mp4() throws Exception {
        File mp4 = ext("NatureVideos/video_1.mp4");
        run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "color=s=64x64:r=1:d=65", mp4.getPath());
        return mp4;
    }

    /**
     * Clicks button in whichever dialog was shown last.
     */
    static void answer(int button) {
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
    }

    static void wentHome(Activity a) {
        assertEquals(LauncherActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    /** Job 8: DisplayCreatedVideo plays, pauses (also when left or asked to delete) and seeks with its time labels, shares through the FileProvider, deletes on yes, asks for a rating once. */
    @Test
    public void madeVideoPlaysSharesDeletesAndAsksForARatingOnce() throws Exception {
        File mp4 = mp4();
        Uri row = HostStandIns.mediaStore().add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, mp4, null, 64, 64);
        ActivityController<DisplayCreatedVideo> screen = made(mp4);
        DisplayCreatedVideo v = screen.get();
        ShadowVideoView player = shadowOf(v.videoView);
        assertEquals(mp4.getPath(), player.getVideoPath());
        // The shadow VideoView has no real decoder, so the length is set by hand before the
        // prepared callback reads it.
        player.setDuration(65000);
        player.getOnPreparedListener().onPrepared(null);
        assertEquals("01:05", text(v.endTimeText));
        v.playButton.performClick();
        assertTrue(v.videoView.isPlaying());
        assertEquals(View.GONE, v.centerPlayButton.getVisibility());
        // Pausing the activity pauses playback, and resuming it plays again.
        screen.pause();
        assertFalse(v.videoView.isPlaying());
        screen.resume();
        assertTrue(v.videoView.isPlaying() && v.isPlaying);
        v.videoView.seekTo(7000);
        idle(300);
        assertEquals("00:07", text(v.startTimeText));
        assertEquals(7000, v.seekBar.getProgress());
        v.playButton.performClick();
        assertFalse(v.videoView.isPlaying());
        assertEquals(View.VISIBLE, v.centerPlayButton.getVisibility());
        // A tap at mid-track on a 65000 ms bar should seek near 32500, within 2000 ms of slack for
        // padding.
        touch(v.seekBar, v.seekBar.getWidth() / 2f, 5, v.seekBar.getWidth() / 2f, 5);
        assertEquals(32500, v.videoView.getCurrentPosition(), 2000);
        assertEquals(DisplayCreatedVideo.formatDuration(v.videoView.getCurrentPosition()), text(v.startTimeText));

        v.shareButton.performClick();
        Intent send = shadowOf(v).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/*", send.getType());
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.lornevex.naturevideomaker.provider", shared.getAuthority());
        // Reading the shared URI through the resolver must give back the exact bytes of the file.
        try (InputStream in = v.getContentResolver().openInputStream(shared)) {
            assertArrayEquals(Files.readAllBytes(mp4.toPath()), in.readAllBytes());
        }

        // Restarts playback so the "no" branch can show that asking to delete paused it.
        v.playButton.performClick();
        v.deleteButton.performClick();
        answer(R.id.btnno);
        assertTrue(mp4.exists());
        assertFalse(v.isPlaying);
        v.playButton.performClick();
        assertTrue(v.videoView.isPlaying());
        v.deleteButton.performClick();
        answer(R.id.btnyes);
        assertFalse(mp4.exists());
        // A yes deletes the file and also the media-store row that was added for it.
        assertEquals(0, v.getContentResolver().query(row, null, null, null, null).getCount());
        idle(2000);
        wentHome(v);

        v.backButton.performClick();
        // The first back shows the rating dialog; yes1 opens the store listing.
        answer(R.id.btnyes1);
        assertEquals("market://details?id=com.lornevex.naturevideomaker", shadowOf(v).getNextStartedActivity().getDataString());
        // The second back shows no dialog and finishes, so the rating is asked only once per
        // screen.
        v.backButton.performClick();
        until(v::isFinishing);
        wentHome(v);
        // A fresh screen through made() asks again; no1 finishes it and goes home.
        v = made(mp4).get();
        v.onBackPressed();
        answer(R.id.btnno1);
        assertTrue(v.isFinishing());
        wentHome(v);
    }

    /** Playback to the end resets the labels and the play icon; no store app means the web listing; deleting a vanished file still goes home. */
    @Test
    public void madeVideoEndsFallsBackToTheWebListingAndDeletesAVanishedFile() throws Exception {
        File mp4 = mp4();
        DisplayCreatedVideo v = made(mp4).get();
        v.playButton.performClick();
        v.videoView.seekTo(9000);
        idle(300);
        shadowOf(v.videoView).getOnCompletionListener().onCompletion(null);
        assertEquals("00:00", text(v.startTimeText));
        assertEquals(0, v.seekBar.getProgress());
        assertFalse(v.isPlaying);

        String web = "https://play.google.com/store/apps/details?id=com.lornevex.naturevideomaker";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = browser.activityInfo.name = "browser";
        shadowOf(v.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        // With activity checking on, a start with no matching activity throws. The store intent
        // then fails, so the listing falls back to the web URL that has a registered browser.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        v.onBackPressed();
        answer(R.id.btnyes1);
        assertEquals(web, shadowOf(v).getNextStartedActivity().getDataString());

        // The file is gone before delete, yet a yes must still lead home after the delay.
        mp4.delete();
        v.deleteButton.performClick();
        answer(R.id.btnyes);
        idle(2000);
        wentHome(v);
    }
}
