/*
 * Wraps one list row and exposes its support child view for binding.
 */
package io.telladex.startup.cards;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import io.telladex.startup.R;

public final class SupportViewHolder extends RecyclerView.ViewHolder {

    private View supportItem;

    public SupportViewHolder(View item) {
        super(item);
        // Looked up once; rebinds reuse this reference.
        this.supportItem = item.findViewById(R.id.card_support_item);
    }

    public final View getSupportItem() {
        return this.supportItem;
    }

}
