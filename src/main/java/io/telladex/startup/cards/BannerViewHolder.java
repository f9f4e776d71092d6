/*
 * Wraps one list row and exposes its banner child view for binding.
 */
package io.telladex.startup.cards;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import io.telladex.startup.R;

public final class BannerViewHolder extends RecyclerView.ViewHolder {

    private View bannerItem;

    public BannerViewHolder(View item) {
        super(item);
        // Found once per holder; recycled rows reuse it without searching.
        this.bannerItem = item.findViewById(R.id.card_banner_item);
    }

    public final View getBannerItem() {
        return this.bannerItem;
    }

}
