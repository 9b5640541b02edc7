package com.lornevex.NatureActivities.BubbleSeekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * A seek bar with marks along its track and the value shown over the thumb. It is set up through
 * getConfigBuilder(); dragging the thumb changes the value between min and max.
 */
public class BubbleSeekBar extends View {

    public interface OnProgressChangedListener {
        // the value changes while dragging
        void onProgressChanged(int progress, float progressFloat);

        // the finger is lifted
        void onActionUp(int progress, float progressFloat);

        // the final value is set
        void onFinally(int progress, float progressFloat);
    }

    private float min = 0, max = 100, progress = 0;
    private int marks = 2, trackColor = Color.LTGRAY, progressColor = Color.DKGRAY,
            thumbColor = Color.DKGRAY, textColor = Color.DKGRAY;
    private float textSize, trackSize;
    private boolean showMarkText, showThumbText, touchToSeek, snapToMarks;
    private OnProgressChangedListener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Builder builder = new Builder();

    public BubbleSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        textSize = size(TypedValue.COMPLEX_UNIT_SP, 14);
        trackSize = size(TypedValue.COMPLEX_UNIT_DIP, 2);
    }

    private float size(int unit, float value) {
        return TypedValue.applyDimension(unit, value, getResources().getDisplayMetrics());
    }

    public Builder getConfigBuilder() {
        return builder;
    }

    public void setOnProgressChangedListener(OnProgressChangedListener listener) {
        this.listener = listener;
    }

    /**
     * Setters return the builder so they can be chained; build() applies them.
     */
    public class Builder {
        // lowest value
        public Builder min(float value) { min = value; return this; }
        // current value
        public Builder progress(float value) { progress = value; return this; }
        // highest value
        public Builder max(float value) { max = value; return this; }
        // number of marks on the track, both ends included (6 marks = 5 equal sections)
        public Builder markCount(int count) { marks = Math.max(2, count); return this; }
        // track colour
        public Builder trackColor(int color) { trackColor = color; return this; }
        // colour of the track up to the thumb
        public Builder progressColor(int color) { progressColor = color; return this; }
        // thumb colour
        public Builder thumbColor(int color) { thumbColor = color; return this; }
        // show the value under each mark
        public Builder showMarkText() { showMarkText = true; return this; }
        // text colour
        public Builder textColor(int color) { textColor = color; return this; }
        // text size in sp
        public Builder textSize(int sp) { textSize = size(TypedValue.COMPLEX_UNIT_SP, sp); return this; }
        // show the current value over the thumb
        public Builder showThumbText() { showThumbText = true; return this; }
        // a touch anywhere on the track moves the thumb there
        public Builder touchToSeek() { touchToSeek = true; return this; }
        // on release the value moves to the nearest mark
        public Builder snapToMarks() { snapToMarks = true; return this; }
        // track thickness in dp (the thumb radius is four times it)
        public Builder trackSize(int dp) { trackSize = size(TypedValue.COMPLEX_UNIT_DIP, dp); return this; }

        // applies the settings
        public void build() {
            progress = Math.max(min, Math.min(max, progress));
            requestLayout();
            invalidate();
        }
    }

    private float radius() {
        return trackSize * 4;
    }

    private float trackY() {
        return getPaddingTop() + radius() + (showThumbText ? textSize * 1.5f : 0);
    }

    private float left() {
        return getPaddingLeft() + radius();
    }

    private float right() {
        return getWidth() - getPaddingRight() - radius();
    }

    private float thumbX() {
        return max > min ? left() + (right() - left()) * (progress - min) / (max - min) : left();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float height = trackY() + radius() + (showMarkText ? textSize * 1.5f : 0) + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize((int) Math.ceil(height), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = trackY(), x = thumbX(), r = radius();
        paint.setStrokeWidth(trackSize);
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(trackColor);
        canvas.drawLine(x, y, right(), y, paint);
        paint.setColor(progressColor);
        canvas.drawLine(left(), y, x, y, paint);
        for (int i = 0; i < marks; i++) {
            float markX = left() + (right() - left()) * i / (marks - 1);
            paint.setColor(markX <= x ? progressColor : trackColor);
            canvas.drawCircle(markX, y, trackSize * 1.5f, paint);
            if (showMarkText) {
                paint.setColor(textColor);
                canvas.drawText(String.valueOf(Math.round(min + (max - min) * i / (marks - 1))),
                        markX, y + r + textSize * 1.2f, paint);
            }
        }
        paint.setColor(thumbColor);
        canvas.drawCircle(x, y, r, paint);
        if (showThumbText) {
            paint.setColor(textColor);
            canvas.drawText(String.valueOf(Math.round(progress)), x, y - r - textSize * 0.4f, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (!touchToSeek && Math.abs(ev.getX() - thumbX()) > radius() * 2) {
                    return false;
                }
                // fall through: the thumb follows the finger from the first touch
            case MotionEvent.ACTION_MOVE:
                float fraction = (ev.getX() - left()) / Math.max(1, right() - left());
                progress = min + (max - min) * Math.max(0, Math.min(1, fraction));
                invalidate();
                if (listener != null) {
                    listener.onProgressChanged(Math.round(progress), progress);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (listener != null) {
                    listener.onActionUp(Math.round(progress), progress);
                }
                if (snapToMarks) {
                    float step = (max - min) / (marks - 1);
                    progress = step > 0 ? min + Math.round((progress - min) / step) * step : min;
                    invalidate();
                }
                if (listener != null) {
                    listener.onFinally(Math.round(progress), progress);
                }
                break;
        }
        return true;
    }
}
