/*
 * A ViewPager whose measure pass, when the parent leaves height open, probes each page and then
 * measures again with a fixed height; touches go straight to ViewPager.
 */
package io.telladex.startup.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public final class SquareViewPager extends ViewPager {

    public SquareViewPager(Context context, AttributeSet args) {
        super(context, args);
    }

    // When the height is not exact, size the pager to its tallest child.
    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int mode = MeasureSpec.getMode(heightSpec);
        // An EXACTLY height skips this block and is used as given.
        if (mode == MeasureSpec.UNSPECIFIED || mode == MeasureSpec.AT_MOST) {
            // Measures once with the original spec before the children are probed.
            super.onMeasure(widthSpec, heightSpec);
            int maxHeight = 0;
            // Holds the last index, not a count: with no children it is -1, the loop is skipped
            // and the height becomes 0.
            int childCount = getChildCount() - 1;
            if (childCount >= 0) {
                int childIndex = 0;
                while (true) {
                    View childAt = getChildAt(childIndex);
                    // Each child gets the pager's width spec but an unbounded height, so it
                    // reports its natural height.
                    childAt.measure(widthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                    int measuredHeight = childAt.getMeasuredHeight();
                    if (measuredHeight > maxHeight) {
                        maxHeight = measuredHeight;
                    }
                    if (childIndex == childCount) {
                        break;
                    }
                    childIndex++;
                }
            }
            // Example: pages of 300 and 450 pixels give an exact 450.
            heightSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthSpec, heightSpec);
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        return super.onTouchEvent(motionEvent);
    }

}
