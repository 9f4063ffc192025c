/*
 * The view swaps width and height when measured and sized, so the inherited horizontal SeekBar
 * lays its track out along the view's height, and onDraw turns the canvas to match. Touches bypass
 * SeekBar's own handling: onTouchEvent maps y to progress itself and calls the start and stop
 * methods of the OnSeekChangeListener directly. The platform listener that
 * setOnSeekBarChangeListener installs forwards only progress changes, and the touching flag, set
 * only inside setProgressFromTouch, is what marks them as from the user.
 */
package com.fensaro.rotate.rotate.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar drawn turned a quarter left: 0 at the bottom, max at the top. A drag sets the
 * progress from the touch's y position and reports fromUser true; setProgress from code reports
 * fromUser false.
 */
public class VerticalSeekBar extends SeekBar {

    public interface OnSeekChangeListener {
        void onProgressChanged(VerticalSeekBar verticalSeekBar, int progress, boolean fromUser);

        void onStartTrackingTouch(VerticalSeekBar verticalSeekBar);

        void onStopTrackingTouch(VerticalSeekBar verticalSeekBar);
    }

    private OnSeekChangeListener seekChangeListener;
    private boolean touching = false;

    public VerticalSeekBar(Context context) {
        super(context);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnSeekBarChangeListener(OnSeekChangeListener listener) {
        seekChangeListener = listener;
        // The start and stop callbacks here are left empty because onTouchEvent already calls the
        // listener's own ones.
        super.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (seekChangeListener != null)
                    seekChangeListener.onProgressChanged(VerticalSeekBar.this, progress, fromUser || touching);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    // The SeekBar underneath lays itself out along a width that is this view's height.
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Passing h as the width makes the parent size its track along the view's height.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measured with the specs swapped, then the result swapped back: a slot 40 wide and 300
        // tall measures as 300 by 40 for the SeekBar and reports 40 by 300.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onDraw(Canvas c) {
        // After turning by -90 degrees the drawing's x axis points up, and shifting by -height
        // moves the 0..height span back into the view, so 0 lands at the bottom.
        c.rotate(-90);
        c.translate(-getHeight(), 0);
        super.onDraw(c);
    }

    // The calls below lay the track and thumb out again along the turned axis.
    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    @Override
    public synchronized void setMax(int max) {
        super.setMax(max);
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    @Override
    public void setProgressDrawable(Drawable d) {
        super.setProgressDrawable(d);
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled())
            return false;
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            setPressed(true);
            // Stops a scrolling parent from taking over the vertical drag.
            if (getParent() != null)
                getParent().requestDisallowInterceptTouchEvent(true);
            if (seekChangeListener != null)
                seekChangeListener.onStartTrackingTouch(this);
            setProgressFromTouch(event);
            break;
        case MotionEvent.ACTION_MOVE:
            setProgressFromTouch(event);
            break;
        case MotionEvent.ACTION_UP:
            setProgressFromTouch(event);
            setPressed(false);
            if (seekChangeListener != null)
                seekChangeListener.onStopTrackingTouch(this);
            break;
        // A cancel sets no progress, so the value from the last move stays.
        case MotionEvent.ACTION_CANCEL:
            setPressed(false);
            if (seekChangeListener != null)
                seekChangeListener.onStopTrackingTouch(this);
            break;
        }
        return true;
    }

    private void setProgressFromTouch(MotionEvent event) {
        int height = getHeight();
        if (height <= 0)
            return;
        // Top is max and bottom is 0: with max 100, height 200 and y 50, progress is 100 -
        // round(25) = 75; touches outside the view are clamped to 0..max.
        int progress = getMax() - Math.round(getMax() * event.getY() / height);
        if (progress < 0)
            progress = 0;
        if (progress > getMax())
            progress = getMax();
        // The flag is raised only around this call, so a progress change reported during it counts
        // as from the user.
        touching = true;
        setProgress(progress);
        touching = false;
    }
}
