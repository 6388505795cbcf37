/*
 * Checks that the vertical seek bar turns a touch's y position into progress counted up from the
 * bottom edge, and that it brackets a drag with start and stop callbacks. It then checks that a
 * disabled bar ignores touches. A 40 by 400 pixel layout is forced first so the bar has a height
 * to divide by. The listener records every callback into one list, and the list's string form is
 * compared in order.
 */
package com.bravimex.easymode.home;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VerticalSeekBarTest {

    /**
     * Hands one synthetic event straight to onTouchEvent, skipping dispatch; x is fixed at 5,
     * inside the 40-pixel width, so only y matters.
     */
    private static void touch(VerticalSeekBar bar, int action, float y) {
        long now = SystemClock.uptimeMillis();
        bar.onTouchEvent(MotionEvent.obtain(now, now, action, 5, y, 0));
    }

    @Test
    public void verticalDragSetsProgressFromTheBottomAndReportsStartAndStop() {
        VerticalSeekBar bar = new VerticalSeekBar(RuntimeEnvironment.getApplication(), null);
        bar.setMax(100);
        // Measure and layout must run before any touch, since progress is a fraction of the view
        // height and a zero height gives no usable position.
        bar.measure(View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        bar.layout(0, 0, 40, 400);
        final List<String> events = new ArrayList<>();
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                events.add("progress " + progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                events.add("start");
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                events.add("stop");
            }
        });

        touch(bar, MotionEvent.ACTION_DOWN, 100);
        touch(bar, MotionEvent.ACTION_MOVE, 300);
        touch(bar, MotionEvent.ACTION_UP, 300);
        // The down at y 100 of 400 leaves 300 pixels below the touch, and 300/400 of max 100 gives
        // 75. The move to y 300 leaves 100 below, giving 25, and the up at the same y changes
        // nothing further.
        assertEquals(25, bar.getProgress());
        assertEquals("[start, progress 75, progress 25, stop]", events.toString());

        // A touch at y 0 would give full progress 100 if it were handled, so the unchanged 25
        // shows that the disabled bar dropped it.
        bar.setEnabled(false);
        touch(bar, MotionEvent.ACTION_DOWN, 0);
        assertEquals(25, bar.getProgress());
    }
}
