/*
 * Collects text and, on Done, renders it as white text on a transparent bitmap sized to fit. The
 * same bitmap is written into EditImageActivity.stickerBitmap and VideoEffect.overlayBitmap before
 * RESULT_OK, so whichever editor opened this screen reads it from its own static field. Blank or
 * whitespace-only text returns RESULT_CANCELED and leaves both fields as they were.
 */
package com.lornevex.naturevideomaker;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.lornevex.NatureActivities.NatureEffectActivities.VideoEffect;

/**
 * Turns typed text into a transparent bitmap for the editors to add as a sticker. The bitmap goes
 * into EditImageActivity.stickerBitmap and VideoEffect.overlayBitmap; empty text cancels.
 */
public class AddTextToImage extends Activity {

    private static final int PADDING = 10;
    EditText editText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_text);
        editText = findViewById(R.id.etText);
        findViewById(R.id.btnDone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = editText.getText().toString().trim();
                if (text.length() == 0) {
                    setResult(RESULT_CANCELED);
                } else {
                    Bitmap bitmap = renderText(text);
                    EditImageActivity.stickerBitmap = bitmap;
                    VideoEffect.overlayBitmap = bitmap;
                    setResult(RESULT_OK);
                }
                finish();
            }
        });
    }

    private Bitmap renderText(String text) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextSize(120);
        paint.setTypeface(Typeface.createFromAsset(getAssets(), "MontserratAlternates-Regular.ttf"));
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // Width is the measured advance and height the ascent-to-descent span, each plus PADDING
        // on both sides; e.g. a line measuring 300.2 px gives 301 + 20 = 321 px.
        int width = (int) Math.ceil(paint.measureText(text)) + 2 * PADDING;
        int height = (int) Math.ceil(metrics.descent - metrics.ascent) + 2 * PADDING;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The ascent is negative, so the baseline lands at PADDING plus the ascent's size and the
        // tallest glyphs start just inside the top padding.
        new Canvas(bitmap).drawText(text, PADDING, PADDING - metrics.ascent, paint);
        return bitmap;
    }
}
