/*
 * Lists the device's audio from MediaStore, sorted by title, and lets a tap pick one file. The
 * chosen path is written into the static musicPath of both SingleImageEditor and
 * MultipleImageEditor before RESULT_OK is returned, so callers read the choice from those fields
 * rather than from a result intent.
 */
package com.lornevex.NatureActivities.NatureEffectActivities;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lornevex.naturevideomaker.R;

import java.util.ArrayList;

/**
 * Lists the device's audio; a tap makes that file the music of both editors.
 */
public class MusicActivity extends Activity {

    /**
     * titles and paths are filled side by side in one loop, so the title at index i belongs to the
     * path at index i; the click handler relies on this to turn a list position into a file.
     */
    final ArrayList<String> titles = new ArrayList<String>();
    final ArrayList<String> paths = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.music_activity);
        Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA},
                null, null, MediaStore.Audio.Media.TITLE);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                titles.add(cursor.getString(0));
                paths.add(cursor.getString(1));
            }
            cursor.close();
        }
        ListView listView = findViewById(R.id.lvSongs);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SingleImageEditor.musicPath = paths.get(position);
                MultipleImageEditor.musicPath = paths.get(position);
                setResult(RESULT_OK);
                finish();
            }
        });
        // Shown when the query returned null or gave no rows.
        findViewById(R.id.txtNoSongs).setVisibility(titles.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
