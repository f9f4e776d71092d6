/*
 * Wraps one list row and exposes its deadline child view for binding.
 */
package io.telladex.startup.cards;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import io.telladex.startup.R;

public final class DeadlineViewHolder extends RecyclerView.ViewHolder {

    private View deadlineItem;

    public DeadlineViewHolder(View item) {
        super(item);
        // Held for the holder's lifetime; every rebind reuses this same view.
        this.deadlineItem = item.findViewById(R.id.card_deadline_item);
    }

    public final View getDeadlineItem() {
        return this.deadlineItem;
    }

}
