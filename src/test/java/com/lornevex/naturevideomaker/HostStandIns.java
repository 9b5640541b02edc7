/*
 * Gives tests a content server process, a connected Wi-Fi network, a MediaStore provider and a
 * cleared FileProvider cache. contentServerAndWifi starts the server once per JVM and keeps it in
 * a static field, but applies the network setup on every call, since each Robolectric test gets a
 * fresh application. mediaStore registers a provider backed by an in-memory SQLite database whose
 * rows point at real files, which openFile opens read-only.
 */
package com.lornevex.naturevideomaker;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.ServerSocket;
import java.net.Socket;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the host gives the app and Robolectric lacks: the content server stand-in from stubs/
 * running on this machine, a named Wi-Fi network, and a small MediaStore provider.
 */
public class HostStandIns {
    /**
     * Null until the first contentServerAndWifi call; it then stays set for the rest of the JVM,
     * so later calls reuse the process.
     */
    private static Process server;

    /** Starts stubs/server once per JVM on a free port and points ApiConfig at it (content.port). */
    public static synchronized void contentServerAndWifi() throws Exception {
        if (server == null) {
            int port;
            // Binding port 0 asks the OS for a free port, which is released again right away and
            // handed to the script.
            try (ServerSocket free = new ServerSocket(0)) {
                port = free.getLocalPort();
            }
            server = new ProcessBuilder("python3", "stubs/server/content_server.py", "" + port)
                    .inheritIO().start();
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
            System.setProperty("content.port", "" + port);
            // Polls every 100 ms until a TCP connection succeeds; after a little over 100 failed
            // tries, about 10 s, the last connection error is rethrown.
            for (int i = 0; ; i++) {
                try (Socket s = new Socket("127.0.0.1", port)) {
                    break;
                } catch (java.io.IOException e) {
                    if (i > 100) throw e;
                    Thread.sleep(100);
                }
            }
        }
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Marks Wi-Fi connected and available, both as the active network and under its type, so
        // code checking either way sees it.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        // Names the networks as a device does ("WIFI", "MOBILE"); Robolectric leaves the names null.
        for (NetworkInfo info : cm.getAllNetworkInfo()) {
            org.robolectric.util.ReflectionHelpers.setField(info, "mTypeName",
                    ConnectivityManager.getNetworkTypeName(info.getType()));
        }
    }

    /** Registers the MediaStore stand-in and returns it, so a test can add rows. */
    public static MediaStoreStandIn mediaStore() {
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        return Robolectric.buildContentProvider(MediaStoreStandIn.class).create(info).get();
    }

    /** Images, audio and video rows (content://media/external/KIND/media[/id]) over real files. */
    public static class MediaStoreStandIn extends ContentProvider {
        SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // create(null) opens an in-memory database, so each provider instance starts empty.
            db = SQLiteDatabase.create(null);
            for (String kind : new String[]{"images", "audio", "video"}) {
                // Each table is named like the second path segment of the URIs, so every operation
                // picks its table straight from the URI.
                db.execSQL("CREATE TABLE " + kind + " (_id INTEGER PRIMARY KEY, _data TEXT, title TEXT,"
                        + " bucket_id TEXT, bucket_display_name TEXT, width INTEGER, height INTEGER)");
            }
            return true;
        }

        /** Adds a row for a file and returns its content URI. */
        public Uri add(Uri table, File file, String bucket, int width, int height) {
            ContentValues values = new ContentValues();
            values.put("_data", file.getAbsolutePath());
            values.put("title", file.getName());
            // bucket_id is derived from the bucket name's hashCode, so files given the same bucket
            // name share an id; a null bucket leaves both columns null.
            values.put("bucket_id", bucket == null ? null : "" + bucket.hashCode());
            values.put("bucket_display_name", bucket);
            values.put("width", width);
            values.put("height", height);
            return insert(table, values);
        }

        private static String where(Uri uri, String selection) {
            if (!uri.getLastPathSegment().matches("\\d+")) return selection;
            String byId = "_id=" + uri.getLastPathSegment();
            return selection == null ? byId : "(" + selection + ") AND " + byId;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return db.query(uri.getPathSegments().get(1), projection, where(uri, selection), args, null, null, order);
        }

        @Override
        public String getType(Uri uri) {
            return uri.getPathSegments().get(1).equals("images") ? "image/png" : "video/mp4";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The new row id is appended to the table URI, giving the row URI that query and
            // openFile accept.
            return ContentUris.withAppendedId(uri, db.insert(uri.getPathSegments().get(1), null, values));
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return db.delete(uri.getPathSegments().get(1), where(uri, selection), args);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return db.update(uri.getPathSegments().get(1), values, where(uri, selection), args);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opens the row's _data file read-only whatever mode is asked; an unknown row gives
            // FileNotFoundException.
            try (Cursor c = query(uri, new String[]{"_data"}, null, null, null)) {
                if (!c.moveToFirst()) throw new FileNotFoundException(uri.toString());
                return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
            }
        }
    }

    /** FileProvider caches its roots statically, but each test has its own external storage: forget them. */
    public static void freshFileProviderRoots() throws Exception {
        // Reflection clears FileProvider's private static sCache map so the next lookup builds
        // roots for this test's storage paths.
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }
}
