/*
 * Wraps one list row holding a SquareViewPager, which sizes itself to its tallest page, and hands
 * it to binding code.
 */
package io.telladex.startup.cards;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import io.telladex.startup.R;
import io.telladex.startup.util.SquareViewPager;

public final class SlidesViewHolder extends RecyclerView.ViewHolder {

    private SquareViewPager slidesPager;

    public SlidesViewHolder(View view) {
        super(view);
        // Typed lookup, resolved once per holder.
        this.slidesPager = view.findViewById(R.id.slidesPager);
    }

    public final SquareViewPager getSlidesPager() {
        return this.slidesPager;
    }

}
