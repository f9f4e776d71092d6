/*
 * Wraps one list row and exposes its community child view for binding.
 */
package io.telladex.startup.cards;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import io.telladex.startup.R;

public final class CommunityViewHolder extends RecyclerView.ViewHolder {

    private View communityItem;

    public CommunityViewHolder(View item) {
        super(item);
        // Cached at construction so recycled rows skip the view-tree search.
        this.communityItem = item.findViewById(R.id.card_community_item);
    }

    public final View getCommunityItem() {
        return this.communityItem;
    }

}
