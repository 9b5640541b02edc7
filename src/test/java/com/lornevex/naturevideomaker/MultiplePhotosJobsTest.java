/*
 * End-to-end Robolectric tests of the multiple-photo flow. It covers picking from gallery buckets,
 * arranging and editing the picks, encoding a slideshow MP4, and adding effects before the final
 * merge. Before each test, five solid-colour PNGs are seeded into a media store split across two
 * buckets. Tests move between screens by catching the next started intent and building the target
 * activity from it, and they pass results back with receiveResult. The selection travels between
 * screens through the static EditState.selectedImages list and MultipleImageSelect's static views.
 * Pictures are checked by sampling pixels from views, or from video frames decoded by the ffmpeg
 * and ffprobe command-line tools, which must be on the PATH.
 */
package com.lornevex.naturevideomaker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.lornevex.NatureActivities.NatureEffectActivities.EditState;
import com.lornevex.NatureActivities.NatureEffectActivities.EffectActivity;
import com.lornevex.NatureActivities.NatureEffectActivities.MultipleImageEditor;
import com.lornevex.NatureActivities.NatureEffectActivities.MusicActivity;
import com.lornevex.NatureActivities.NatureEffectActivities.VideoEffect;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * NATIVE graphics draws real pixels, so rendered views can be sampled; the RealBitmaps shadow
 * makes MediaStore image loads decode the seeded files.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = MultiplePhotosJobsTest.RealBitmaps.class)
public class MultiplePhotosJobsTest {
    /**
     * The expected selection entries are this URI followed by "/" and a row id, for example IMAGES
     * + "/5".
     */
    static final Uri IMAGES = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    static final int RED = Color.RED, GREEN = Color.GREEN, BLUE = Color.BLUE, YELLOW = Color.YELLOW, MAGENTA = Color.MAGENTA;
    /**
     * Replaced in gallery() before every test; tests add and delete rows through it.
     */
    HostStandIns.MediaStoreStandIn store;

    /**
     * Shadows MediaStore.Images.Media.getBitmap so that it decodes the file behind the URI through
     * the resolver, which makes the seeded colours show up in the app's bitmaps.
     */
    @Implements(MediaStore.Images.Media.class)
    public static class RealBitmaps {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver cr, Uri uri) throws Exception {
            // The stream is closed after decoding; bytes that are not an image make decodeStream
            // return null rather than throw.
            try (InputStream in = cr.openInputStream(uri)) {
                return BitmapFactory.decodeStream(in);
            }
        }
    }

    /**
     * Grants storage reading, clears the static music path an earlier test may have set, and seeds
     * five photos; the expected URIs later assume rows 1 to 5 in this order, so red is /1 and
     * magenta is /5.
     */
    @Before
    public void gallery() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MultipleImageEditor.musicPath = null;
        store = HostStandIns.mediaStore();
        int[] colors = {RED, GREEN, BLUE, YELLOW, MAGENTA};
        // i < 2 puts red and green in Beach and blue, yellow and magenta in Forest, which gives
        // the labels "Beach 2" and "Forest 3".
        for (int i = 0; i < colors.length; i++) add(file(solid(colors[i]), false), i < 2 ? "Beach" : "Forest");
    }

    /**
     * 80 by 60 matches the width and height passed to store.add in add().
     */
    static Bitmap solid(int color) {
        Bitmap b = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        return b;
    }

    static File file(Bitmap b, boolean jpeg) throws Exception {
        // The nanoTime suffix keeps files written within one test from overwriting each other.
        File f = new File(Environment.getExternalStorageDirectory(), "p" + System.nanoTime() + (jpeg ? ".jpg" : ".png"));
        try (FileOutputStream o = new FileOutputStream(f)) {
            // Quality 95 only matters for JPEG, which job11 needs because it writes an EXIF
            // orientation into the file.
            b.compress(jpeg ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 95, o);
        }
        return f;
    }

    Uri add(File f, String bucket) {
        return store.add(IMAGES, f, bucket, 80, 60);
    }

    /**
     * Advances the paused main looper's clock by ms and runs the tasks due in that window, so
     * posted delays such as long-press timeouts fire.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Polls for up to 60 seconds of wall time and fails with "timed out" after that; each round
     * advances the looper 100 ms and sleeps 20 ms, so main-thread posts and background threads
     * both move on.
     */
    static void waitFor(BooleanSupplier c) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!c.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle(100);
            Thread.sleep(20);
        }
    }

    /**
     * The one-element array lets the lambda keep its match; intents for other classes are popped
     * and dropped, so a wanted intent queued behind others is still found.
     */
    static Intent started(Activity a, Class<?> cls) throws Exception {
        Intent[] i = new Intent[1];
        waitFor(() -> {
            Intent n = shadowOf(a).getNextStartedActivity();
            if (n != null && n.getComponent().getClassName().equals(cls.getName())) i[0] = n;
            return i[0] != null;
        });
        return i[0];
    }

    /**
     * Sets up the next screen with the caught intent, so it receives the extras the previous
     * screen put in.
     */
    static <T extends Activity> T next(Activity from, Class<T> cls) throws Exception {
        return Robolectric.buildActivity(cls, started(from, cls)).setup().get();
    }

    /**
     * An ImageView holding a BitmapDrawable gives back its bitmap unscaled; any other view is
     * drawn at its current size, which must be nonzero.
     */
    static Bitmap bitmap(View v) {
        if (v instanceof ImageView && ((ImageView) v).getDrawable() instanceof BitmapDrawable)
            return ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap();
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    /**
     * fx and fy are fractions from 0 to 1 of width-1 and height-1, so 1 reaches the last pixel;
     * for 80x60, (.5, .5) reads pixel (39, 29).
     */
    static int px(Bitmap b, float fx, float fy) {
        return b.getPixel((int) (fx * (b.getWidth() - 1)), (int) (fy * (b.getHeight() - 1)));
    }

    /**
     * Each RGB channel may differ by at most 59, and alpha is ignored; for example, 0xffff0000
     * against 0xffd01010 differs by 47, 16 and 16 and passes.
     */
    static boolean near(int want, int got) {
        return Math.abs(Color.red(want) - Color.red(got)) < 60 && Math.abs(Color.green(want) - Color.green(got)) < 60
                && Math.abs(Color.blue(want) - Color.blue(got)) < 60;
    }

    /**
     * Arguments come in triples of colour, x in tenths and y in tenths, so (BLUE, 1, 5) samples
     * 10% across and 50% down; the failure message is the pixel found, in hex.
     */
    static void shows(View v, int... colorAtXY) {
        Bitmap b = bitmap(v);
        for (int i = 0; i < colorAtXY.length; i += 3)
            assertTrue(Integer.toHexString(px(b, colorAtXY[i + 1] / 10f, colorAtXY[i + 2] / 10f)),
                    near(colorAtXY[i], px(b, colorAtXY[i + 1] / 10f, colorAtXY[i + 2] / 10f)));
    }

    /**
     * Merges stderr into stdout and reads everything before waitFor, so the child cannot stall on
     * a full pipe; the exit code is not checked.
     */
    static String run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes()).trim();
        p.waitFor();
        return out;
    }

    /**
     * Prints one CSV line per stream and then the container duration; the assertions expect
     * "video,640,640", then "audio" when music is present, then the seconds.
     */
    static String probe(String video) throws Exception {
        return run("ffprobe", "-v", "error", "-show_entries", "stream=codec_type,width,height:format=duration", "-of", "csv=p=0", video);
    }

    /**
     * Seeks to t seconds and writes a single frame scaled to 100x100 RGB24 on stdout; for fx .2
     * and fy .7, the row is 69 and the column 19, so the pixel starts at byte (69*100+19)*3 =
     * 20757.
     */
    static int videoPixel(String video, double t, float fx, float fy) throws Exception {
        Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-ss", "" + t, "-i", video, "-frames:v", "1",
                "-vf", "scale=100:100", "-f", "rawvideo", "-pix_fmt", "rgb24", "-").start();
        byte[] b = p.getInputStream().readAllBytes();
        int i = ((int) (fy * 99) * 100 + (int) (fx * 99)) * 3;
        // Masking with 255 turns Java's signed bytes into channel values from 0 to 255.
        return Color.rgb(b[i] & 255, b[i + 1] & 255, b[i + 2] & 255);
    }

    /**
     * Gives a bucket cell's name and count joined by a space, such as "Beach 2".
     */
    static String label(View cell) {
        return ((TextView) cell.findViewById(R.id.item_name)).getText() + " " + ((TextView) cell.findViewById(R.id.item_count)).getText();
    }

    /**
     * Reaches the picker the user's way, through the launcher's Multiple button, and waits for
     * bucket cells or a toast; the toast covers an empty gallery.
     */
    static MultipleImageSelect picker() throws Exception {
        LauncherActivity home = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        home.findViewById(R.id.btnMultiple).performClick();
        MultipleImageSelect s = next(home, MultipleImageSelect.class);
        waitFor(() -> MultipleImageSelect.bucketGrid.getChildCount() > 0 || ShadowToast.shownToastCount() > 0);
        return s;
    }

    /**
     * bucket and cells are child indexes in the bucket grid and the image grid; the wait ends once
     * the selected strip holds one view per clicked cell.
     */
    static MultipleImageSelect pick(int bucket, int... cells) throws Exception {
        MultipleImageSelect s = picker();
        MultipleImageSelect.bucketGrid.getChildAt(bucket).performClick();
        GridView g = MultipleImageSelect.imageGrid;
        waitFor(() -> g.getChildCount() > 0);
        for (int c : cells) g.getChildAt(c).performClick();
        waitFor(() -> MultipleImageSelect.selectedContainer.getChildCount() == cells.length);
        return s;
    }

    /**
     * Presses Next and waits until the arrange screen's grid shows one cell per pick.
     */
    static SwapImagesActivity arrange(int bucket, int... cells) throws Exception {
        MultipleImageSelect s = pick(bucket, cells);
        s.findViewById(R.id.ivBtnNext).performClick();
        SwapImagesActivity a = next(s, SwapImagesActivity.class);
        waitFor(() -> a.gridView.getChildCount() == cells.length);
        return a;
    }

    /**
     * Sends one event at the centre of the given child, in the grid's own coordinates; every event
     * carries downTime 0.
     */
    static void touch(View v, int action, int cell) {
        View c = ((ViewGroup) v).getChildAt(cell);
        v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action,
                c.getLeft() + c.getWidth() / 2f, c.getTop() + c.getHeight() / 2f, 0));
    }

    /**
     * A press held for 1000 ms of looper time lets the long press put the grid into drag mode
     * before the move and the release over the target cell; the last idle lets the reorder settle.
     */
    static void drag(GridView g, int from, int to) {
        touch(g, MotionEvent.ACTION_DOWN, from);
        idle(1000);
        touch(g, MotionEvent.ACTION_MOVE, to);
        touch(g, MotionEvent.ACTION_UP, to);
        idle(500);
    }

    /**
     * Passes only when the grid has exactly one cell per colour and the centre of each cell's
     * image matches, in order.
     */
    static void gridShows(GridView g, int... colors) throws Exception {
        waitFor(() -> {
            if (g.getChildCount() != colors.length) return false;
            for (int i = 0; i < colors.length; i++)
                if (!near(colors[i], px(bitmap(g.getChildAt(i).findViewById(R.id.img)), .5f, .5f))) return false;
            return true;
        });
    }

    /**
     * The info line assumes 3 seconds per photo, so two photos read "2 photos, 6 seconds"; the
     * returned intent is the one that starts VideoEffect.
     */
    static Intent slideshow(SwapImagesActivity a, boolean music) throws Exception {
        a.findViewById(R.id.s_done).performClick();
        MultipleImageEditor m = next(a, MultipleImageEditor.class);
        assertEquals(EditState.selectedImages.size() + " photos, " + 3 * EditState.selectedImages.size() + " seconds",
                ((TextView) m.findViewById(R.id.txtInfo)).getText().toString());
        if (music) {
            m.findViewById(R.id.btnMusic).performClick();
            Intent mi = started(m, MusicActivity.class);
            MusicActivity list = Robolectric.buildActivity(MusicActivity.class, mi).setup().get();
            ListView songs = list.findViewById(R.id.lvSongs);
            idle(100);
            assertEquals("song01.mp3", ((TextView) songs.getChildAt(0)).getText().toString());
            songs.performItemClick(songs.getChildAt(0), 0, 0);
            // Robolectric does not route a finished activity's result back by itself, so the
            // list's result code is handed to the editor by hand.
            shadowOf(m).receiveResult(mi, shadowOf(list).getResultCode(), null);
            assertEquals("Music: song01.mp3", ((TextView) m.findViewById(R.id.txtMusic)).getText().toString());
        }
        m.findViewById(R.id.btnDone).performClick();
        return started(m, VideoEffect.class);
    }

    /**
     * HostStandIns.contentServerAndWifi() runs before the screen is built; setup waits until the
     * preview ImageView holds a Glide GifDrawable.
     */
    static VideoEffect effects(Intent in) throws Exception {
        HostStandIns.contentServerAndWifi();
        VideoEffect v = Robolectric.buildActivity(VideoEffect.class, in).setup().get();
        ImageView gif = v.findViewById(R.id.dancer);
        waitFor(() -> gif.getDrawable() instanceof GifDrawable);
        return v;
    }

    /**
     * A negative item leaves the effect picker with back and no choice; otherwise that grid item
     * is clicked.
     */
    static void pickEffect(VideoEffect v, int item) throws Exception {
        v.findViewById(R.id.btneffects1).performClick();
        Intent ei = started(v, EffectActivity.class);
        EffectActivity picker = Robolectric.buildActivity(EffectActivity.class, ei).setup().get();
        GridView effects = picker.findViewById(R.id.gridEffects);
        waitFor(() -> effects.getChildCount() == 3);
        if (item < 0) picker.onBackPressed();
        else effects.performItemClick(effects.getChildAt(item), item, item);
        ImageView gif = v.findViewById(R.id.dancer);
        // The drawable from before the result is kept, so the wait below requires a newly loaded
        // GIF and not the old one.
        Drawable shown = gif.getDrawable();
        shadowOf(v).receiveResult(ei, shadowOf(picker).getResultCode(), null);
        if (item >= 0) waitFor(() -> gif.getDrawable() != shown && gif.getDrawable() instanceof GifDrawable);
    }

    /**
     * Types the words into AddTextToImage, presses its done, and passes the result code back to
     * the effects screen.
     */
    static void text(VideoEffect v, String words) throws Exception {
        v.findViewById(R.id.btn_text).performClick();
        Intent ti = started(v, AddTextToImage.class);
        AddTextToImage t = Robolectric.buildActivity(AddTextToImage.class, ti).setup().get();
        ((EditText) t.findViewById(R.id.etText)).setText(words);
        t.findViewById(R.id.btnDone).performClick();
        shadowOf(v).receiveResult(ti, shadowOf(t).getResultCode(), null);
    }

    /**
     * Clicks the toggle button only while the list is not shown, so an open strip is used as it
     * is; then waits until the wanted child exists.
     */
    static void strip(VideoEffect v, int button, int list, int item) throws Exception {
        ViewGroup r = v.findViewById(list);
        if (!r.isShown()) v.findViewById(button).performClick();
        waitFor(() -> r.getChildCount() > item);
        r.getChildAt(item).performClick();
    }

    /**
     * Returns the "video_path" extra of the intent that opens DisplayCreatedVideo.
     */
    static String done(VideoEffect v) throws Exception {
        v.findViewById(R.id.btndone).performClick();
        return started(v, DisplayCreatedVideo.class).getStringExtra("video_path");
    }

    /** Job 9: buckets with counts, a bucket's images, the strip and its count, delete, delete all, next. */
    @Test
    public void job9PickPhotos() throws Exception {
        MultipleImageSelect s = picker();
        GridView buckets = MultipleImageSelect.bucketGrid, images = MultipleImageSelect.imageGrid;
        assertEquals("Beach 2", label(buckets.getChildAt(0)));
        assertEquals("Forest 3", label(buckets.getChildAt(1)));
        TextView total = s.findViewById(R.id.textViewTotal);
        assertEquals(" / 2 selected", total.getText().toString());
        buckets.getChildAt(1).performClick();
        // The total follows the opened bucket: Forest holds three photos.
        assertEquals(" / 3 selected", total.getText().toString());
        // Forest lists the newest photo first: cell 0 is magenta (/5) and cell 2 is blue (/3);
        // waiting on blue at cell 2 makes sure the thumbnails have loaded.
        waitFor(() -> images.getChildCount() == 3 && near(BLUE, px(bitmap(images.getChildAt(2)), .5f, .5f)));
        assertEquals(View.GONE, buckets.getVisibility());
        shows(images.getChildAt(0), MAGENTA, 5, 5);
        images.getChildAt(0).performClick();
        images.getChildAt(2).performClick();
        ViewGroup strip = MultipleImageSelect.selectedContainer;
        waitFor(() -> strip.getChildCount() == 2 && strip.getChildAt(1).findViewById(R.id.btnDelete).isShown());
        // The selection keeps click order, not grid order.
        assertEquals(Arrays.asList(IMAGES + "/5", IMAGES + "/3"), EditState.selectedImages);
        assertEquals("Select 2 image", MultipleImageSelect.selectedText.getText().toString());
        shows(strip.getChildAt(0).findViewById(R.id.ivThumb), MAGENTA, 5, 5);
        shows(strip.getChildAt(1).findViewById(R.id.ivThumb), BLUE, 5, 5);
        assertTrue(images.getChildAt(2).findViewById(R.id.item_mark).isShown());
        // Deleting the first strip entry removes magenta, so blue moves to the front.
        strip.getChildAt(0).findViewById(R.id.btnDelete).performClick();
        waitFor(() -> strip.getChildCount() == 1);
        shows(strip.getChildAt(0).findViewById(R.id.ivThumb), BLUE, 5, 5);
        assertEquals(Arrays.asList(IMAGES + "/3"), EditState.selectedImages);
        assertEquals("Select 1 image", MultipleImageSelect.selectedText.getText().toString());
        View nextButton = s.findViewById(R.id.ivBtnNext);
        // With one photo selected, Next is refused with a toast; the count of two checked below
        // includes it.
        nextButton.performClick();
        s.findViewById(R.id.imageViewDelete).performClick();
        assertEquals(0, strip.getChildCount());
        assertTrue(EditState.selectedImages.isEmpty());
        assertEquals("Select 0 image", MultipleImageSelect.selectedText.getText().toString());
        nextButton.performClick();
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("Select At Least 2 Images ...", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(s).getNextStartedActivity());
        // Two picks again, so Next now opens the arrange screen.
        images.getChildAt(1).performClick();
        images.getChildAt(0).performClick();
        nextButton.performClick();
        assertNotNull(started(s, SwapImagesActivity.class));
    }

    /** Job 10: the picked images in order; long press and drag reorders; back leaves drag mode; close removes. */
    @Test
    public void job10Arrange() throws Exception {
        // Forest cells 0, 1 and 2 are magenta /5, yellow /4 and blue /3.
        SwapImagesActivity a = arrange(1, 0, 1, 2);
        GridView g = a.gridView;
        gridShows(g, MAGENTA, YELLOW, BLUE);
        // Dragging slot 0 onto slot 2 moves magenta to the end and shifts the others left; the
        // release also ends drag mode.
        drag(g, 0, 2);
        assertFalse(a.gridView.isEditMode());
        assertEquals(Arrays.asList(IMAGES + "/4", IMAGES + "/3", IMAGES + "/5"), EditState.selectedImages);
        gridShows(g, YELLOW, BLUE, MAGENTA);
        // Dragging slot 2 onto slot 1 moves magenta back between yellow and blue.
        drag(g, 2, 1);
        assertEquals(Arrays.asList(IMAGES + "/4", IMAGES + "/5", IMAGES + "/3"), EditState.selectedImages);
        gridShows(g, YELLOW, MAGENTA, BLUE);
        // A long press without a release enters drag mode; the first back only leaves that mode,
        // and the second finishes the screen.
        touch(g, MotionEvent.ACTION_DOWN, 0);
        idle(1000);
        assertTrue(a.gridView.isEditMode());
        View back = a.findViewById(R.id.s_back);
        back.performClick();
        assertFalse(a.gridView.isEditMode());
        assertFalse(a.isFinishing());
        // Closing the middle cell drops /5, leaving yellow and blue.
        g.getChildAt(1).findViewById(R.id.btn_close).performClick();
        assertEquals(Arrays.asList(IMAGES + "/4", IMAGES + "/3"), EditState.selectedImages);
        gridShows(g, YELLOW, BLUE);
        back.performClick();
        assertTrue(a.isFinishing());
    }

    /** Job 11: edit one image (EXIF rotation), crop with rotate and flip, done replaces that item. */
    @Test
    public void job11EditOne() throws Exception {
        // 80x60 photo: red on the top-left quarter, green on the top-right quarter, blue on the
        // bottom half.
        Bitmap b = solid(BLUE);
        Paint p = new Paint();
        p.setColor(RED);
        new Canvas(b).drawRect(0, 0, 40, 30, p);
        p.setColor(GREEN);
        new Canvas(b).drawRect(40, 0, 80, 30, p);
        File jpeg = file(b, true);
        ExifInterface exif = new ExifInterface(jpeg.getPath());
        // With a 90-degree EXIF rotation, the editor should show it portrait: blue on the left,
        // red top-right, green bottom-right.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + ExifInterface.ORIENTATION_ROTATE_90);
        exif.saveAttributes();
        // As the newest Forest photo it becomes cell 0 and magenta moves to cell 1, which is why
        // item 1 is /5 at the end.
        add(jpeg, "Forest");
        SwapImagesActivity a = arrange(1, 0, 1);
        a.gridView.getChildAt(0).findViewById(R.id.btn_edit).performClick();
        Intent ei = started(a, EditImageActivity.class);
        EditImageActivity e = Robolectric.buildActivity(EditImageActivity.class, ei).setup().get();
        // The idle gives the editor time to load and show the image.
        idle(1500);
        assertTrue(e.findViewById(R.id.llcrop).isShown());
        ImageView img = e.findViewById(R.id.img);
        assertTrue(bitmap(img).getHeight() > bitmap(img).getWidth());
        shows(img, BLUE, 1, 5, RED, 9, 2, GREEN, 9, 8);
        e.findViewById(R.id.btn_crop).performClick();
        Intent ci = started(e, CropImageActivity.class);
        CropImageActivity c = Robolectric.buildActivity(CropImageActivity.class, ci).setup().get();
        View crop = ((ViewGroup) c.findViewById(R.id.cropimage)).getChildAt(0);
        shows(crop, BLUE, 1, 5, RED, 9, 2, GREEN, 9, 8);
        // rotate turns the picture 90 degrees clockwise: blue goes to the top, green to
        // bottom-left, red to bottom-right.
        c.findViewById(R.id.rotate).performClick();
        assertTrue(bitmap(crop).getWidth() > bitmap(crop).getHeight());
        shows(crop, BLUE, 5, 1, GREEN, 2, 9, RED, 8, 9);
        // vflip mirrors top to bottom: blue goes to the bottom, green and red to the top.
        c.findViewById(R.id.vflip).performClick();
        shows(crop, BLUE, 5, 9, GREEN, 2, 1, RED, 8, 1);
        // A second clockwise turn makes it portrait again, with green now above red: the reverse
        // of the loaded picture.
        c.findViewById(R.id.rotate).performClick();
        shows(crop, BLUE, 1, 5, GREEN, 9, 2, RED, 9, 8);
        idle(500);
        c.findViewById(R.id.btnnext1).performClick();
        waitFor(c::isFinishing);
        shadowOf(e).receiveResult(ci, shadowOf(c).getResultCode(), null);
        idle(1500);
        shows(img, BLUE, 1, 5, GREEN, 9, 2, RED, 9, 8);
        e.findViewById(R.id.done_ed).performClick();
        waitFor(e::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(e).getResultCode());
        // savedFile is a static field set by the editor; the PNG must have the shown width and
        // green above red.
        File saved = EditImageActivity.savedFile;
        Bitmap png = BitmapFactory.decodeFile(saved.getPath());
        assertEquals(bitmap(img).getWidth(), png.getWidth());
        assertTrue(near(GREEN, px(png, .9f, .2f)) && near(RED, px(png, .9f, .8f)));
        shadowOf(a).receiveResult(ei, Activity.RESULT_OK, null);
        idle(1500);
        // The first item's URI now resolves to a row whose _data is the saved file, while the
        // second item is unchanged.
        try (Cursor row = a.getContentResolver().query(Uri.parse(EditState.selectedImages.get(0)), null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(saved.getPath(), row.getString(row.getColumnIndex("_data")));
        }
        assertEquals(IMAGES + "/5", EditState.selectedImages.get(1));
        saved.delete();
    }

    /** Job 12: done with the picked music makes an MP4 of the images in order, 3 s each, and opens VideoEffect. */
    @Test
    public void job12Slideshow() throws Exception {
        // Registers song01.mp3 from the stubs folder in the audio store so MusicActivity lists it.
        store.add(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new File("stubs/server/songs/song01.mp3"), null, 0, 0);
        // Forest cells 2 and 0: blue first, then magenta.
        Intent v = slideshow(arrange(1, 2, 0), true);
        // Two photos at 3 seconds each.
        assertEquals(6, v.getIntExtra("duration", 0));
        String path = v.getStringExtra("path");
        String[] info = probe(path).split("\n");
        assertEquals("video,640,640", info[0]);
        assertEquals("audio", info[1]);
        assertEquals(6, Double.parseDouble(info[2]), 0.1);
        // 1.5 s falls in the middle of the first photo (0 to 3 s) and 4.5 s in the middle of the
        // second (3 to 6 s).
        assertTrue(near(BLUE, videoPixel(path, 1.5, .5f, .5f)));
        assertTrue(near(MAGENTA, videoPixel(path, 4.5, .5f, .5f)));
    }

    /** Job 13: GIF preview, picked effect, sticker, text, frame; done merges into an MP4 and opens DisplayCreatedVideo. */
    @Test
    public void job13VideoEffects() throws Exception {
        // Yellow then magenta, with no music, so ffprobe reports only the video stream and the
        // duration.
        Intent in = slideshow(arrange(1, 1, 0), false);
        assertEquals("video,640,640\n6.000000", probe(in.getStringExtra("path")));
        VideoEffect v = effects(in);
        pickEffect(v, 1);
        // Choosing effect 1 saves its GIF into LoveGif, byte for byte equal to effect02.gif on the
        // content server.
        File[] got = new File(Environment.getExternalStorageDirectory(), "LoveGif").listFiles();
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/gifs/effect02.gif").toPath()), Files.readAllBytes(got[0].toPath()));
        ViewGroup layer = v.findViewById(R.id.fl);
        strip(v, R.id.btn_sticker, R.id.recycler_view_sticker, 0);
        // The layer starts with one child; the sticker adds the second and the text the third.
        assertEquals(2, layer.getChildCount());
        text(v, "Hi");
        assertEquals(3, layer.getChildCount());
        ImageView frame = v.findViewById(R.id.imgframe);
        strip(v, R.id.btn_frame, R.id.recycler_view_frame, 1);
        // Frame item 1 sets a bitmap, item 0 clears it, and item 2 is the frame left for the
        // merge.
        assertNotNull(((BitmapDrawable) frame.getDrawable()).getBitmap());
        strip(v, R.id.btn_frame, R.id.recycler_view_frame, 0);
        assertNull(((BitmapDrawable) frame.getDrawable()).getBitmap());
        strip(v, R.id.btn_frame, R.id.recycler_view_frame, 2);
        idle(500);
        String out = done(v);
        // The merged video lands under NatureVideos, at 400x400 and still 6 seconds.
        assertTrue(out.startsWith(Environment.getExternalStorageDirectory() + "/NatureVideos/"));
        assertEquals("video,400,400\n6.000000", probe(out));
        // Yellow at 1 s and magenta at 4 s, sampled in the lower-left area, show that the slides
        // keep their order through the merge.
        assertTrue(near(YELLOW, videoPixel(out, 1, .2f, .7f)));
        assertTrue(near(MAGENTA, videoPixel(out, 4, .2f, .7f)));
        assertTrue(near(0xff205ffe, videoPixel(out, 0.2, .25f, .25f)));
        assertTrue(near(0xff6d4c41, videoPixel(out, 4, .01f, .5f)));
        assertTrue(near(0xffe53935, videoPixel(out, 4, .5f, .3f)));
    }

    /** Job 9's gallery rules: a late permission grant loads the buckets, missing files and the app's own bucket left out, back steps, a later visit sees the gallery anew. */
    @Test
    public void pickerGalleryRules() throws Exception {
        // Two rows point at missing files, and one sits in the "Nature Video Maker" bucket; the
        // checks below expect all three left out, with Forest still at 3. These rows take ids 6 to
        // 8, so the next Beach photo is /9.
        add(new File("/nonexistent.png"), "Attic");
        add(new File("/nonexistent.png"), "Forest");
        add(file(solid(RED), false), "Nature Video Maker");
        // With the permission denied the picker has to ask; granting it and replaying the callback
        // with request 100 and result 0 (PERMISSION_GRANTED) loads the buckets.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MultipleImageSelect asked = picker();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        asked.onRequestPermissionsResult(100, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{0});
        waitFor(() -> MultipleImageSelect.bucketGrid.getChildCount() == 2);
        // A fresh picker opens Beach, whose cells are green /2 and red /1, and picks red.
        MultipleImageSelect s = pick(0, 1);
        assertEquals(2, MultipleImageSelect.bucketGrid.getChildCount());
        assertEquals("Forest 3", label(MultipleImageSelect.bucketGrid.getChildAt(1)));
        assertEquals(Arrays.asList(IMAGES + "/1"), EditState.selectedImages);
        View back = s.findViewById(R.id.btn_back111);
        // The first back returns from the images to the buckets; the second finishes the picker.
        back.performClick();
        assertTrue(MultipleImageSelect.bucketGrid.isShown());
        assertFalse(MultipleImageSelect.imageGrid.isShown());
        assertFalse(s.isFinishing());
        back.performClick();
        assertTrue(s.isFinishing());
        // The new blue photo is /9 and newest, so it is Beach's cell 0 and the count is 3; the
        // selection holds only it, so the earlier pick is gone.
        add(file(solid(BLUE), false), "Beach");
        pick(0, 0);
        assertEquals("Beach 3", label(MultipleImageSelect.bucketGrid.getChildAt(0)));
        assertEquals(Arrays.asList(IMAGES + "/9"), EditState.selectedImages);
        assertEquals("Select 1 image", MultipleImageSelect.selectedText.getText().toString());
        // With every image row deleted, the picker shows a toast and an empty bucket grid.
        store.delete(IMAGES, null, null);
        picker();
        assertEquals("No Media Record Found", ShadowToast.getTextOfLatestToast());
        assertEquals(0, MultipleImageSelect.bucketGrid.getChildCount());
    }

    /** Job 13's rules: a later session starts without the earlier pick, empty text and a picker left without a choice add nothing, done then merges the first GIF; a failed merge is reported; offline warns. */
    @Test
    public void videoEffectRules() throws Exception {
        Intent in = slideshow(arrange(1, 1, 0), false);
        VideoEffect v = effects(in);
        // The first session picks effect 2, which saves one GIF into LoveGif.
        pickEffect(v, 2);
        File gifs = new File(Environment.getExternalStorageDirectory(), "LoveGif");
        // A second screen from the same intent: frame 1, blank text that adds no view, and a
        // picker left with back.
        VideoEffect w = effects(in);
        strip(w, R.id.btn_frame, R.id.recycler_view_frame, 1);
        ViewGroup layer = w.findViewById(R.id.fl);
        text(w, " ");
        assertEquals(1, layer.getChildCount());
        pickEffect(w, -1);
        idle(1000);
        // Still one file while nothing is chosen; done then downloads the first GIF, making two.
        assertEquals(1, gifs.list().length);
        String out = done(w);
        assertEquals(2, gifs.list().length);
        assertEquals("video,400,400\n6.000000", probe(out));
        assertTrue(near(0xfffd0000, videoPixel(out, 0.2, .25f, .25f)));
        // Removing the slideshow MP4 makes the merge fail: a toast appears, the progress layout is
        // hidden, and back still finishes.
        new File(in.getStringExtra("path")).delete();
        VideoEffect gone = effects(in);
        gone.findViewById(R.id.btndone).performClick();
        waitFor(() -> "Could not make the video".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, gone.findViewById(R.id.rl_prog).getVisibility());
        gone.onBackPressed();
        assertTrue(gone.isFinishing());
        // Marks every network disconnected; the next screen warns at start and its done only shows
        // "Wait...".
        for (NetworkInfo n : ((ConnectivityManager) w.getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo())
            shadowOf(n).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        VideoEffect off = Robolectric.buildActivity(VideoEffect.class, in).setup().get();
        idle(100);
        assertEquals("No Internet Connection", ShadowToast.getTextOfLatestToast());
        off.findViewById(R.id.btndone).performClick();
        idle(100);
        assertEquals("Wait...", ShadowToast.getTextOfLatestToast());
    }

    /** Job 11's cancels: back from the crop keeps the shown image, back from the editor keeps the item; an item gone from the gallery keeps its cell; an unreadable image closes the editor. */
    @Test
    public void editCancelsKeepTheItem() throws Exception {
        // Magenta /5 and yellow /4; cell 1, yellow, is the one edited.
        SwapImagesActivity a = arrange(1, 0, 1);
        a.gridView.getChildAt(1).findViewById(R.id.btn_edit).performClick();
        Intent ei = started(a, EditImageActivity.class);
        EditImageActivity e = Robolectric.buildActivity(EditImageActivity.class, ei).setup().get();
        idle(1500);
        ImageView img = e.findViewById(R.id.img);
        Bitmap shown = bitmap(img);
        shows(img, YELLOW, 5, 5);
        e.findViewById(R.id.btn_crop).performClick();
        Intent ci = started(e, CropImageActivity.class);
        CropImageActivity c = Robolectric.buildActivity(CropImageActivity.class, ci).setup().get();
        // A rotate followed by back from the crop leaves the editor showing the very same Bitmap
        // instance.
        c.findViewById(R.id.rotate).performClick();
        c.findViewById(R.id.btnback).performClick();
        shadowOf(e).receiveResult(ci, shadowOf(c).getResultCode(), null);
        idle(1500);
        assertSame(shown, bitmap(img));
        // Back from the editor leaves the list and its order unchanged.
        e.findViewById(R.id.bck_ed).performClick();
        shadowOf(a).receiveResult(ei, shadowOf(e).getResultCode(), null);
        idle(1500);
        assertEquals(Arrays.asList(IMAGES + "/5", IMAGES + "/4"), EditState.selectedImages);
        gridShows(a.gridView, MAGENTA, YELLOW);
        // After /5's row is deleted and the grid redrawn, both cells still show.
        store.delete(Uri.parse(IMAGES + "/5"), null, null);
        a.gridView.invalidateViews();
        idle(500);
        assertEquals(2, a.gridView.getChildCount());

        // Three bytes that are not an image, added as Beach's newest photo so it is cell 0;
        // editing it finishes the editor with a toast.
        File junk = new File(Environment.getExternalStorageDirectory(), "junk.png");
        Files.write(junk.toPath(), new byte[]{1, 2, 3});
        add(junk, "Beach");
        SwapImagesActivity b = arrange(0, 0, 1);
        b.gridView.getChildAt(0).findViewById(R.id.btn_edit).performClick();
        EditImageActivity bad = next(b, EditImageActivity.class);
        assertTrue(bad.isFinishing());
        assertEquals("Image can't load", ShadowToast.getTextOfLatestToast());
    }

    /** Job 12's error path: a picked image gone from disk gives a toast, no video, and done stays usable. */
    @Test
    public void slideshowOfAMissingImageFails() throws Exception {
        SwapImagesActivity a = arrange(1, 0, 1);
        // Looks up the file of /4 (yellow, cell 1) and deletes it from disk.
        try (Cursor row = a.getContentResolver().query(Uri.parse(IMAGES + "/4"), null, null, null, null)) {
            row.moveToFirst();
            assertTrue(new File(row.getString(row.getColumnIndex("_data"))).delete());
        }
        a.findViewById(R.id.s_done).performClick();
        MultipleImageEditor m = next(a, MultipleImageEditor.class);
        View done = m.findViewById(R.id.btnDone);
        // done stays disabled while the encode runs and is enabled again after the failure toast,
        // with the progress text cleared and no screen started.
        done.performClick();
        assertFalse(done.isEnabled());
        waitFor(() -> "Could not make the video".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(done.isEnabled());
        assertEquals("", ((TextView) m.findViewById(R.id.txtProgress)).getText().toString());
        assertNull(shadowOf(m).getNextStartedActivity());
    }
}
