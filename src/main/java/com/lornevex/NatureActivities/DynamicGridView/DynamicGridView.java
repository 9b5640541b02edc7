package com.lornevex.NatureActivities.DynamicGridView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

/**
 * GridView whose items can be dragged in edit mode: the dragged cell follows the finger, and
 * lifting it over another cell reports both positions to the OnDragListener.
 */
public class DynamicGridView extends GridView {

    public interface OnDragListener {
        void onDragStarted(int position);

        void onDragPositionsChanged(int originalPosition, int currentPosition);
    }

    private OnDragListener dragListener;
    private boolean editMode;
    private int dragPosition = INVALID_POSITION;
    private View dragView;
    private float downX, downY;

    public DynamicGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnDragListener(OnDragListener listener) {
        dragListener = listener;
    }

    public boolean isEditMode() {
        return editMode;
    }

    // Enters edit mode and starts dragging the item at position (the touch that made the long press goes on).
    public void startEditMode(int position) {
        editMode = true;
        startDrag(position);
    }

    public void stopEditMode() {
        editMode = false;
        endDrag();
    }

    private void startDrag(int position) {
        endDrag();
        if (position == INVALID_POSITION) {
            return;
        }
        dragPosition = position;
        dragView = getChildAt(position - getFirstVisiblePosition());
        if (dragListener != null) {
            dragListener.onDragStarted(position);
        }
    }

    private void endDrag() {
        if (dragView != null) {
            dragView.setTranslationX(0);
            dragView.setTranslationY(0);
        }
        dragView = null;
        dragPosition = INVALID_POSITION;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // In edit mode the grid takes every touch, so any cell can be picked up.
        return editMode || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!editMode) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startDrag(pointToPosition((int) ev.getX(), (int) ev.getY()));
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragView != null) {
                    dragView.setTranslationX(ev.getX() - downX);
                    dragView.setTranslationY(ev.getY() - downY);
                }
                break;
            case MotionEvent.ACTION_UP:
                // The dragged cell goes back first so it does not hide the cell under the finger.
                int original = dragPosition;
                endDrag();
                int current = pointToPosition((int) ev.getX(), (int) ev.getY());
                if (original != INVALID_POSITION && current != INVALID_POSITION
                        && current != original && dragListener != null) {
                    dragListener.onDragPositionsChanged(original, current);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                endDrag();
                break;
        }
        return true;
    }
}
