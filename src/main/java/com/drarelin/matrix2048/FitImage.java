/*
 * An ImageView that shows the drawable named "im_" followed by an integer value, either at once or
 * after a delay posted to the view's own message queue. Each setValue or clearImage call first
 * cancels both pending runnables, so only the latest request takes effect.
 */
package com.drarelin.matrix2048;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class FitImage extends ImageView {
    private int value;

    final Runnable run = new Runnable() {
        @Override
        public void run() {
            setImageResource(getResources().getIdentifier ("im_" + FitImage.this.value , "drawable", getContext().getPackageName()));
        }
    };
    final Runnable runClear = new Runnable() {
        @Override
        public void run() {
            setImageResource(0);
        }
    };
    public FitImage(Context context) {
        super(context);
     }

    public FitImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setValue(int value, long delay) {
        this.value = value;
        removeCallbacks(run);
        removeCallbacks(runClear);

        if (delay == 0){
            // getIdentifier returns 0 when no drawable has that name, and setImageResource(0) then
            // leaves the view without a drawable, as clearImage does.
            setImageResource(getResources().getIdentifier ("im_" + value , "drawable", getContext().getPackageName()));
        } else postDelayed(run, delay);
    }

    public void clearImage(long delay) {
        this.value = 0;
        removeCallbacks(run);
        removeCallbacks(runClear);
        if (delay == 0){
            setImageResource(0);
        } else postDelayed(runClear, delay);
    }

    public int getValue() {
        return value;
    }
}
