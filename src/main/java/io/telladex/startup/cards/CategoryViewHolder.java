/*
 * Wraps one list row and exposes its category child view for binding.
 */
package io.telladex.startup.cards;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import io.telladex.startup.R;

public final class CategoryViewHolder extends RecyclerView.ViewHolder {

    private View categoryItem;

    public CategoryViewHolder(View item) {
        super(item);
        // Found once here; findViewById returns null if the layout lacks this id.
        this.categoryItem = item.findViewById(R.id.card_category_item);
    }

    public final View getCategoryItem() {
        return this.categoryItem;
    }

}
