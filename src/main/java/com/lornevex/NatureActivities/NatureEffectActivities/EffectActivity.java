/*
 * Fetches a JSON array from ApiConfig.gifListUrl on a background task and collects each element's
 * "gif" string. Each name becomes a grid cell whose image Glide loads from ApiConfig.gifBaseUrl
 * plus that name. Tapping a cell stores its position in the static selectedEffect, returns
 * RESULT_OK and closes, so the caller reads the pick from that field and not from an Intent extra.
 */
package com.lornevex.NatureActivities.NatureEffectActivities;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.lornevex.naturevideomaker.R;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * The effect picker: shows the GIFs of the server's list in its order. A tap stores the position
 * in selectedEffect; leaving without a tap leaves it at -1 (none).
 */
public class EffectActivity extends Activity {

    public static int selectedEffect = -1;
    GridView gridView;
    final ArrayList<String> gifNames = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.effect_activity);
        // Reset on each creation so a value left from an earlier visit is not taken for a new
        // pick.
        selectedEffect = -1;
        gridView = findViewById(R.id.gridEffects);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedEffect = position;
                setResult(RESULT_OK);
                finish();
            }
        });
        // The list is fetched once per creation; the grid has no adapter, and so shows nothing,
        // until onPostExecute runs.
        new GifListTask().execute();
    }

    private class GifListTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... voids) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(ApiConfig.gifListUrl).openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(15000);
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    StringBuilder result = new StringBuilder();
                    String line;
                    // Lines are joined without separators, which JSON allows because line breaks
                    // there are only whitespace.
                    while ((line = reader.readLine()) != null) {
                        result.append(line);
                    }
                    return result.toString();
                } finally {
                    connection.disconnect();
                }
            } catch (IOException e) {
                // Not JSON, so onPostExecute reports it.
                return e.toString();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // An element without "gif" throws part way through, so the names added before it
                // stay and are shown alongside the toast.
                JSONArray array = new JSONArray(result);
                for (int i = 0; i < array.length(); i++) {
                    gifNames.add(array.getJSONObject(i).getString("gif"));
                }
            } catch (JSONException e) {
                Toast.makeText(EffectActivity.this, "Could not load effects", Toast.LENGTH_LONG).show();
            }
            // The adapter is set even after a failure, showing whatever names were parsed,
            // possibly none; ArrayAdapter puts the name in txtGif.
            gridView.setAdapter(new ArrayAdapter<String>(EffectActivity.this, R.layout.row_gif, R.id.txtGif, gifNames) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View cell = super.getView(position, convertView, parent);
                    ImageView image = cell.findViewById(R.id.imgGif);
                    // Each bind loads into the reused ImageView, and Glide replaces any earlier
                    // request for that view, so a recycled cell does not keep an old GIF.
                    Glide.with(EffectActivity.this).load(ApiConfig.gifBaseUrl + getItem(position)).into(image);
                    return cell;
                }
            });
        }
    }
}
