/*
 * Lists the .mp4 files in a folder named by the app_name1 string at the root of external storage,
 * newest first. onResume rebuilds the list each time the screen shows, so new or deleted videos
 * appear on return. The click listener set in onCreate reads the same videos list by position and
 * sends the file's absolute path to SavedVideoActivity as the videourl extra.
 */
package com.lornevex.naturevideomaker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Lists the videos in the folder the editors save to, newest first; a tap plays one in
 * SavedVideoActivity. The list is read again each time the screen shows.
 */
public class MySavedVideos extends Activity {

    ListView listView;
    TextView emptyText;
    /**
     * Kept in the same order as the adapter's names, so a list position indexes straight into it.
     */
    final ArrayList<File> videos = new ArrayList<File>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_videos);
        listView = findViewById(R.id.lvVideos);
        emptyText = findViewById(R.id.txtEmpty);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(MySavedVideos.this, SavedVideoActivity.class);
                intent.putExtra("videourl", videos.get(position).getAbsolutePath());
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        videos.clear();
        // listFiles gives null when the folder does not exist or cannot be read, which leaves the
        // list empty.
        File[] files = new File(Environment.getExternalStorageDirectory(), getString(R.string.app_name1)).listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile() && file.getName().endsWith(".mp4")) {
                    videos.add(file);
                }
            }
        }
        Collections.sort(videos, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                // The arguments are swapped so larger modification times, the newer files, come
                // first.
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        ArrayList<String> names = new ArrayList<String>();
        for (File file : videos) {
            names.add(file.getName());
        }
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
        emptyText.setVisibility(videos.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
