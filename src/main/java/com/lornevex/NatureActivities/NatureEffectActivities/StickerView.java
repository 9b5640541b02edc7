/*
 * Draws one bitmap through a matrix and changes that matrix from touch gestures. setImageBitmap
 * resets placement, and place centres and shrinks the bitmap once the view has a non-zero size,
 * whichever of the two happens last. A down touch picks a mode from where it lands: delete handle,
 * resize handle or bitmap body. Move events then translate or scale the matrix, and the lift
 * confirms a delete. Touches outside are refused so views beneath get them, and the listener hears
 * when a sticker not in edit mode is touched.
 */
package com.lornevex.NatureActivities.NatureEffectActivities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

/**
 * A sticker laid full-size over the editing frame. The bitmap is drawn through a matrix; in edit
 * mode a border, a delete handle (top-left) and a resize handle (bottom-right) are drawn too.
 * Touches outside the bitmap are not taken, so they reach the views below.
 */
public class StickerView extends View {

    public interface StickerOperationListener {
        void onDelete();

        void onSelected(StickerView stickerView);

        void onMoveToTop(StickerView stickerView);
    }

    private static final int NONE = 0, MOVE = 1, SCALE = 2, DELETE = 3;

    private Bitmap bitmap;
    private final Matrix matrix = new Matrix();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float handleRadius;
    /**
     * placed stays true after the first centring, so later size changes do not move a sticker the
     * user has already dragged or scaled.
     */
    private boolean inEdit, placed;
    private StickerOperationListener listener;
    private int mode = NONE;
    private float lastX, lastY;

    public StickerView(Context context) {
        super(context);
        // Handle radius in px is 12 dp, e.g. 36 px at density 3; hit tests accept 1.5 times this.
        handleRadius = 12 * getResources().getDisplayMetrics().density;
    }

    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        placed = false;
        place();
        invalidate();
    }

    public void setInEdit(boolean inEdit) {
        this.inEdit = inEdit;
        invalidate();
    }

    public void setOperationListener(StickerOperationListener listener) {
        this.listener = listener;
    }

    // Centres the bitmap the first time the view has a size, at most half the view's smaller side.
    private void place() {
        if (placed || bitmap == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        // Example: a 400x300 view and a 1000x500 bitmap give min(1, 300/2/1000) = 0.15, so the
        // bitmap becomes 150x75 and is offset by (125, 112.5) to sit centred; small bitmaps keep
        // scale 1.
        float scale = Math.min(1f, Math.min(getWidth(), getHeight()) / 2f
                / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        matrix.setScale(scale, scale);
        matrix.postTranslate((getWidth() - bitmap.getWidth() * scale) / 2,
                (getHeight() - bitmap.getHeight() * scale) / 2);
        placed = true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        place();
    }

    // The bitmap's bounds in view coordinates.
    private RectF bounds() {
        // The matrix only ever holds scale and translation, so the mapped rectangle is the exact
        // on-screen box that drawing and hit tests use.
        RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        matrix.mapRect(rect);
        return rect;
    }

    private boolean near(float x, float y, float px, float py) {
        return Math.hypot(x - px, y - py) <= handleRadius * 1.5f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null) {
            return;
        }
        canvas.drawBitmap(bitmap, matrix, null);
        if (!inEdit) {
            return;
        }
        RectF rect = bounds();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(handleRadius / 5);
        paint.setColor(Color.WHITE);
        canvas.drawRect(rect, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.RED);
        canvas.drawCircle(rect.left, rect.top, handleRadius, paint);
        paint.setColor(Color.BLUE);
        canvas.drawCircle(rect.right, rect.bottom, handleRadius, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        float x = ev.getX(), y = ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (bitmap == null) {
                    return false;
                }
                RectF rect = bounds();
                // Handles are live only in edit mode and are tested before the body, so a touch on
                // a corner deletes or resizes rather than moves.
                if (inEdit && near(x, y, rect.left, rect.top)) {
                    mode = DELETE;
                } else if (inEdit && near(x, y, rect.right, rect.bottom)) {
                    mode = SCALE;
                } else if (rect.contains(x, y)) {
                    mode = MOVE;
                } else {
                    // Returning false refuses the whole gesture, letting the touch reach views
                    // beneath.
                    return false;
                }
                // Outside edit mode the mode can only be MOVE here; the host is told so it can
                // select the sticker and bring it forward while the drag continues.
                if (!inEdit && listener != null) {
                    listener.onSelected(this);
                    listener.onMoveToTop(this);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mode == MOVE) {
                    matrix.postTranslate(x - lastX, y - lastY);
                } else if (mode == SCALE) {
                    // Scales about the centre by how much farther from it the finger now is.
                    RectF b = bounds();
                    double before = Math.hypot(lastX - b.centerX(), lastY - b.centerY());
                    float scale = (float) (Math.hypot(x - b.centerX(), y - b.centerY()) / before);
                    // Example: moving from 100 px to 120 px from the centre scales by 1.2; the
                    // step is skipped when the previous point sat on the centre or when the width
                    // would drop to the handle diameter or less.
                    if (before > 0 && b.width() * scale > handleRadius * 2) {
                        matrix.postScale(scale, scale, b.centerX(), b.centerY());
                    }
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                // Deletes only if the finger lifts still near the delete handle, so dragging off
                // it cancels.
                if (mode == DELETE && near(x, y, bounds().left, bounds().top) && listener != null) {
                    listener.onDelete();
                }
                mode = NONE;
                break;
        }
        lastX = x;
        lastY = y;
        return true;
    }
}
