/*
 * Drives the saved-videos flow end to end under Robolectric, using real MP4 files that ffmpeg
 * writes into the NatureVideos folder on external storage. mp4() writes each clip, gives it a
 * modification time, reads its length with ffprobe, and registers it both with ShadowMediaPlayer
 * and with a media-store row. Tests then walk LauncherActivity to MySavedVideos to
 * SavedVideoActivity, and check the list, the player, sharing and deleting against those files and
 * rows. Helpers advance the main looper by set amounts, so checks made after a delay, such as
 * reopening the list, depend on those idle calls.
 */
package com.lornevex.naturevideomaker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyVideosJobTest {
    /**
     * Content URI whose rows mp4() adds and rowsFor() counts; the delete checks read the same
     * table.
     */
    private static final Uri VIDEOS = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    /**
     * Folder the list screen is expected to read. Every fixture file goes here, so shared paths
     * end in /NatureVideos/<name>.
     */
    private final File dir = new File(Environment.getExternalStorageDirectory(), "NatureVideos");
    /**
     * Made on the first mp4() call and then reused for the rest of that test instance.
     */
    private HostStandIns.MediaStoreStandIn store;

    /**
     * Runs both before and after each test, so no test begins with file-provider roots left over
     * from another.
     */
    @Before
    @After
    public void fileProvider() throws Exception {
        HostStandIns.freshFileProviderRoots();
    }

    /**
     * Runs a host command and returns only the first line of its merged stdout and stderr, or null
     * if there is no output. A non-zero exit code fails the test.
     */
    private static String run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
        assertEquals(0, p.waitFor());
        return out;
    }

    /**
     * Makes a 2 s, 64x64, 10 fps test-pattern MP4 named name in dir. It then registers the clip so
     * that both MediaPlayer and the media store know about it.
     */
    private File mp4(String name, long modified) throws Exception {
        dir.mkdirs();
        File f = new File(dir, name);
        run("/usr/bin/ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=64x64:rate=10:duration=2",
                "-pix_fmt", "yuv420p", f.getPath());
        f.setLastModified(modified);
        // ffprobe prints the duration in seconds, for example "2.000000", which becomes 2000 ms.
        // This value drives the "00:02" label and the SeekBar max of about 2000.
        int ms = (int) (1000 * Double.parseDouble(run("ffprobe", "-v", "error", "-show_entries",
                "format=duration", "-of", "csv=p=0", f.getPath())));
        // Without this entry, ShadowMediaPlayer does not know the clip's length, so prepare() in
        // play() would report no duration.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getPath()), new ShadowMediaPlayer.MediaInfo(ms, 0));
        if (store == null) store = HostStandIns.mediaStore();
        store.add(VIDEOS, f, "NatureVideos", 64, 64);
        return f;
    }

    /**
     * Runs main-looper tasks that fall due within ms of simulated time; delayed posts in the
     * activities only fire through this.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Waits 100 ms of looper time, then takes the next started activity and fails unless it
     * targets cls. A null result fails with a NullPointerException.
     */
    private static Intent next(Activity a, Class<?> cls) {
        idle(100);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return i;
    }

    private static <T extends Activity> T open(Class<T> cls, Intent i) {
        return Robolectric.buildActivity(cls, i).setup().get();
    }

    private static MySavedVideos list(Activity from) {
        return open(MySavedVideos.class, next(from, MySavedVideos.class));
    }

    /**
     * Joins the adapter items with spaces and trims the result, so two files read "newer.mp4
     * older.mp4" and an empty list reads "".
     */
    private static String rows(MySavedVideos list) {
        ListView lv = list.findViewById(R.id.lvVideos);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) s.append(lv.getAdapter().getItem(i)).append(' ');
        return s.toString().trim();
    }

    /**
     * Clicks row row, opens the SavedVideoActivity it starts, and hands a prepared player over the
     * same path to the VideoView's prepared listener. That prepared callback is what makes the
     * activity read the duration and set its labels and bar.
     */
    private static SavedVideoActivity play(MySavedVideos list, int row) throws Exception {
        ListView lv = list.findViewById(R.id.lvVideos);
        lv.performItemClick(lv.getChildAt(row), row, row);
        Intent i = next(list, SavedVideoActivity.class);
        SavedVideoActivity a = open(SavedVideoActivity.class, i);
        // A separate MediaPlayer stands in for the VideoView's own, so its duration comes from the
        // media info that mp4() registered for the path in "videourl".
        MediaPlayer mp = new MediaPlayer();
        mp.setDataSource(i.getStringExtra("videourl"));
        mp.prepare();
        shadowOf((VideoView) a.findViewById(R.id.vvScreen)).getOnPreparedListener().onPrepared(mp);
        return a;
    }

    /**
     * Sends down, move and up at one x inside the padded track. For example, width 200 with 10 px
     * padding on each side and fraction 0.6 gives x = 10 + 0.6 × 180 = 118.
     */
    private static void drag(View v, float fraction) {
        long t = SystemClock.uptimeMillis();
        float x = v.getPaddingLeft() + fraction * (v.getWidth() - v.getPaddingLeft() - v.getPaddingRight());
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, v.getHeight() / 2f, 0));
        }
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Counts media-store rows whose _data column equals the file's path; delete tests expect 0 for
     * the removed clip and 1 for the kept one.
     */
    private int rowsFor(File f) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(VIDEOS, null, "_data=?", new String[]{f.getPath()}, null)) {
            return c.getCount();
        }
    }

    /**
     * Opens the delete dialog, checks that it shows, clicks button, and checks that the dialog
     * closed, for either yes or no.
     */
    private static void confirm(SavedVideoActivity a, int button) {
        a.findViewById(R.id.imgDeleteVideo).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        d.findViewById(button).performClick();
        assertFalse(d.isShowing());
    }

    /** Job 14: my videos lists the made MP4s; one plays, pauses, seeks, shares, is deleted, and the list comes back without it. */
    @Test
    public void myVideosListPlayShareDelete() throws Exception {
        // The larger modification time makes newer.mp4 sort first, so row 1 is older.mp4.
        File older = mp4("older.mp4", 1_000_000_000_000L), newer = mp4("newer.mp4", 1_100_000_000_000L);
        LauncherActivity home = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        home.findViewById(R.id.btnMyVideos).performClick();
        MySavedVideos list = list(home);
        assertEquals(View.GONE, list.findViewById(R.id.txtEmpty).getVisibility());
        assertEquals("newer.mp4 older.mp4", rows(list));

        // Row 1 is older.mp4 because the list puts the newer file first.
        SavedVideoActivity a = play(list, 1);
        VideoView vv = a.findViewById(R.id.vvScreen);
        SeekBar bar = a.findViewById(R.id.seekVideo);
        assertEquals(older.getPath(), shadowOf(vv).getVideoPath());
        assertEquals("00:02", text(a, R.id.tvSeekRight));
        // The bar max comes from the ffprobe duration, and the 100 ms tolerance covers encoder
        // rounding around 2000.
        assertEquals(2000, bar.getMax(), 100);
        a.findViewById(R.id.ivBtnPreview22).performClick();
        assertTrue(vv.isPlaying());
        assertEquals(View.GONE, a.findViewById(R.id.ivBtnPreview).getVisibility());
        idle(300);
        assertEquals(100, bar.getProgress());
        // 60 % of a track of about 2000 lands past 1000 ms. The left label shows whole seconds, so
        // it reads "00:01".
        drag(bar, 0.6f);
        assertEquals(bar.getProgress(), vv.getCurrentPosition());
        assertTrue(bar.getProgress() > 1000);
        assertEquals("00:01", text(a, R.id.tvSeekLeft));
        a.findViewById(R.id.ivBtnPreview22).performClick();
        assertFalse(vv.isPlaying());
        assertEquals(View.VISIBLE, a.findViewById(R.id.ivBtnPreview).getVisibility());

        // The share button goes through a chooser wrapping ACTION_SEND, with the file exposed as a
        // FileProvider content URI rather than a file path.
        a.findViewById(R.id.ivBtnNext).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("com.lornevex.naturevideomaker.provider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith("/NatureVideos/older.mp4"));

        // A yes removes the file and its store row but leaves newer.mp4 and its row in place.
        confirm(a, R.id.btnyes);
        assertFalse(older.exists());
        assertEquals(0, rowsFor(older));
        assertEquals(1, rowsFor(newer));
        // Gives the delayed return to the list time to fire before next() looks for it.
        idle(2000);
        assertEquals("newer.mp4", rows(list(a)));
    }

    /** Listing: a missing or empty folder says so, only .mp4 files are rows, and the folder is read again on resume. */
    @Test
    public void listSaysWhenEmptyKeepsOnlyMp4AndRereadsOnResume() throws Exception {
        ActivityController<MySavedVideos> c = Robolectric.buildActivity(MySavedVideos.class).setup();
        assertEquals(View.VISIBLE, c.get().findViewById(R.id.txtEmpty).getVisibility());
        // A folder named clip.mp4 is made so that only regular files with an .mp4 name count.
        // note.txt and clip.mp4.txt check the suffix match.
        assertTrue(new File(dir, "clip.mp4").mkdirs());
        new File(dir, "note.txt").createNewFile();
        new File(dir, "clip.mp4.txt").createNewFile();
        // pause() then resume() makes the screen read the folder again; without it the earlier
        // empty state would still show.
        c.pause().resume();
        assertEquals("", rows(c.get()));
        assertEquals(View.VISIBLE, c.get().findViewById(R.id.txtEmpty).getVisibility());
        mp4("made.mp4", 1_000_000_000_000L);
        c.pause().resume();
        assertEquals("made.mp4", rows(c.get()));
        assertEquals(View.GONE, c.get().findViewById(R.id.txtEmpty).getVisibility());
    }

    /** Instagram: missing, a toast and nothing started; installed, the video goes to it as a content URI and any result (99) goes home. */
    @Test
    public void instagramMissingToastsInstalledSendsVideoAndResultGoesHome() throws Exception {
        File f = mp4("clip.mp4", 1_000_000_000_000L);
        // A null intent is enough for MySavedVideos, and row 0 is the only clip.
        SavedVideoActivity a = play(open(MySavedVideos.class, null), 0);
        View ig = a.findViewById(R.id.btn_instagram);
        ig.performClick();
        assertEquals("Please download Instagram App", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());

        // Registers a launchable activity in the package the share button targets, so the second
        // click finds the app installed.
        ComponentName app = new ComponentName("com.instagram.android", "com.instagram.android.Main");
        ShadowPackageManager pm = shadowOf(a.getPackageManager());
        pm.addActivityIfNotPresent(app);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(app, launcher);
        // Starts playback first so the assertion below shows that sharing pauses it.
        a.findViewById(R.id.ivBtnPreview).performClick();
        ig.performClick();
        assertFalse(((VideoView) a.findViewById(R.id.vvScreen)).isPlaying());
        ShadowActivity.IntentForResult sent = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(99, sent.requestCode);
        assertEquals(Intent.ACTION_SEND, sent.intent.getAction());
        assertEquals("com.instagram.android", sent.intent.getPackage());
        assertEquals("video/*", sent.intent.getType());
        Uri uri = sent.intent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.lornevex.naturevideomaker.provider", uri.getScheme() + "://" + uri.getAuthority());
        assertTrue(uri.getPath().endsWith("/NatureVideos/clip.mp4"));
        // A cancelled result under request code 99 must still lead to LauncherActivity with
        // FLAG_ACTIVITY_CLEAR_TOP, and the file is kept.
        shadowOf(a).receiveResult(sent.intent, Activity.RESULT_CANCELED, null);
        assertTrue((next(a, LauncherActivity.class).getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(f.exists());
    }

    /** Delete "no", player end and back: "no" pauses and keeps file and row, the end rewinds bar and labels, back opens the list. */
    @Test
    public void noKeepsTheVideoEndRewindsAndBackReturnsToTheList() throws Exception {
        File f = mp4("clip.mp4", 1_000_000_000_000L);
        SavedVideoActivity a = play(open(MySavedVideos.class, null), 0);
        VideoView vv = a.findViewById(R.id.vvScreen);
        SeekBar bar = a.findViewById(R.id.seekVideo);
        // Clicking the video area starts playback, the same as the play buttons.
        a.findViewById(R.id.VideoViewRelative).performClick();
        assertTrue(vv.isPlaying());
        confirm(a, R.id.btnno);
        assertFalse(vv.isPlaying());
        // Three seconds of looper time with nothing started shows that "no" schedules no
        // navigation.
        idle(3000);
        assertNull(shadowOf(a).getNextStartedActivity());
        assertTrue(f.exists());
        assertEquals(1, rowsFor(f));

        a.findViewById(R.id.ivBtnPreview).performClick();
        // 90 % of the 2 s track is about 1.8 s, which the whole-second label shows as "00:01".
        drag(bar, 0.9f);
        assertEquals("00:01", text(a, R.id.tvSeekLeft));
        // Calls the completion listener directly with a null player, as playback reaching the end
        // would.
        shadowOf(vv).getOnCompletionListener().onCompletion(null);
        assertEquals(0, bar.getProgress());
        assertEquals("00:00", text(a, R.id.tvSeekLeft));
        assertEquals(View.VISIBLE, a.findViewById(R.id.ivBtnPreview).getVisibility());

        a.findViewById(R.id.ivBtnBack).performClick();
        assertEquals("clip.mp4", rows(list(a)));
    }
}
