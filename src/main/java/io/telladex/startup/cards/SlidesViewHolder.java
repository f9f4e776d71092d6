package io.telladex.startup.cards;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import io.telladex.startup.R;
import io.telladex.startup.util.SquareViewPager;

public final class SlidesViewHolder extends RecyclerView.ViewHolder {

    private SquareViewPager slidesPager;

    public SlidesViewHolder(View view) {
        super(view);
        View findViewById = view.findViewById(R.id.slidesPager);
        // Throws ClassCastException if the view with this id is not a SquareViewPager.
        this.slidesPager = (SquareViewPager) findViewById;
        View findViewById2 = view.findViewById(R.id.tab_layout);
        TabLayout tabLayout = (TabLayout) findViewById2;
    }

    public final SquareViewPager getSlidesPager() {
        return this.slidesPager;
    }

}
