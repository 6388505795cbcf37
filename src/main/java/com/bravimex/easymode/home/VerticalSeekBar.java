/*
 * Turns a horizontal seek bar upright by swapping width and height when measuring and sizing,
 * rotating the canvas, and mapping touch Y to progress with the top as maximum. Touch start and
 * stop are passed to the listener registered on the base class, which is read through reflection.
 */
package com.bravimex.easymode.home;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

import com.bravimex.easymode.util.ReflectUtils;

public class VerticalSeekBar extends AppCompatSeekBar {
	private SeekBar.OnSeekBarChangeListener seekBarListener;
    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas c) {
        // Rotating by -90 degrees and shifting by the height maps the superclass's horizontal
        // drawing onto the vertical view.
        c.rotate(-90);
        c.translate(-getHeight(), 0);
        super.onDraw(c);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measures as a horizontal bar with the specs swapped, then swaps the result back so the
        // view is tall.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(h, w, oldh, oldw);
    }

    // Update progress when drag.
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled())
            return false;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                notifyStartTracking();
                // Y is measured from the top, so the top gives getMax(); with max 100, height 400
                // and y 100, progress is 100 - 25 = 75.
                setProgress(getMax() - (int) (getMax() * event.getY() / getHeight()));
                // Passes the swapped size to the superclass again after the progress change.
                onSizeChanged(getWidth(), getHeight(), 0, 0);
                break;

            case MotionEvent.ACTION_MOVE:
                setProgress(getMax() - (int) (getMax() * event.getY() / getHeight()));
                onSizeChanged(getWidth(), getHeight(), 0, 0);
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                notifyStopTracking();
                break;
        }
        // Every event is consumed while the bar is enabled.
        return true;
    }
    
    private void notifyStartTracking() {
    	if (seekBarListener == null) {
    		// The listener lives in a private field two classes up; once found it is cached, and
    		// while it is missing each call looks again.
    		Class c= VerticalSeekBar.class.getSuperclass().getSuperclass();
        	seekBarListener = (SeekBar.OnSeekBarChangeListener)ReflectUtils.getFieldValue(c, "mOnSeekBarChangeListener", this);
    	}
    	
    	if (seekBarListener != null) {
    		seekBarListener.onStartTrackingTouch(this);
    	}
	}

	private void notifyStopTracking() {
    	if (seekBarListener == null) {
    		Class c= VerticalSeekBar.class.getSuperclass().getSuperclass();
        	seekBarListener = (SeekBar.OnSeekBarChangeListener)ReflectUtils.getFieldValue(c, "mOnSeekBarChangeListener", this);
		}
    	
    	if (seekBarListener != null) {
    		seekBarListener.onStopTrackingTouch(this);
    	}
	}
}
