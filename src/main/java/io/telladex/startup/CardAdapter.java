/*
 * RecyclerView adapter that shows a single community card whose apply button opens a form URL in
 * the hosting fragment. getItemCount and getItemViewType fix the list at one item of the community
 * type, so onCreateViewHolder inflates the community layout and onBindViewHolder routes that
 * holder to bindCommunityCard. The banner branch runs only if a holder reports the banner view
 * type.
 */
package io.telladex.startup;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import io.telladex.startup.cards.BannerViewHolder;
import io.telladex.startup.cards.CommunityViewHolder;

import kotlin.jvm.internal.Intrinsics;

public final class CardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View type ids are only compared with each other, so the two values just need to differ.
     */
    private final int bannerViewType;
    private final int communityViewType;
    private BaseFragment fragment;

    public CardAdapter(BaseFragment baseFragment) {
        Intrinsics.checkNotNullParameter(baseFragment, "fragmentBase");
        this.fragment = baseFragment;
        this.communityViewType = 5642;
        this.bannerViewType = 6592;
    }

    private final void bindBannerCard(BannerViewHolder bannerViewHolder, int i) {
    }

    private final void bindCommunityCard(CommunityViewHolder communityViewHolder, int i) {
        ((Button) communityViewHolder.getCommunityItem().findViewById(ViewIds.applyButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                Log.d("Startup", "click applyButton");
                // The fragment is read at click time, not at bind time, and the URL comes from
                // FormUrlProvider.
                CardAdapter.getFragment(CardAdapter.this).openUrl(FormUrlProvider.INSTANCE.getFormUrl());
            }
        });
    }

    @Override
    public int getItemCount() {
        return 1;
    }

    @Override
    public int getItemViewType(int i) {
        return this.communityViewType;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        Intrinsics.checkNotNullParameter(holder, "holder");
        // Nothing is bound for NO_POSITION.
        if (i != RecyclerView.NO_POSITION) {
            // Dispatch uses the holder's own view type, so each cast gets the holder class that
            // onCreateViewHolder built for that type.
            int l = holder.getItemViewType();
            if (l == this.communityViewType) {
                bindCommunityCard((CommunityViewHolder) holder, i);
            } else if (l == this.bannerViewType) {
                bindBannerCard((BannerViewHolder) holder, i);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        Intrinsics.checkNotNullParameter(viewGroup, "parent");
        LayoutInflater from = LayoutInflater.from(viewGroup.getContext());
        RecyclerView.ViewHolder viewHolder = null;
        if (i == this.communityViewType) {
            // attachToRoot is false because RecyclerView attaches the item view itself; the parent
            // only supplies layout params.
            View inflate = from.inflate(R.layout.card_community_item, viewGroup, false);
            Intrinsics.checkNotNullExpressionValue(inflate, "inflater.inflate(R.layou…nity_item, parent, false)");
            viewHolder = new CommunityViewHolder(inflate);
        } else if (i == this.bannerViewType) {
            View inflate2 = from.inflate(R.layout.card_banner_item, viewGroup, false);
            Intrinsics.checkNotNullExpressionValue(inflate2, "inflater.inflate(R.layou…nner_item, parent, false)");
            viewHolder = new BannerViewHolder(inflate2);
        }
        // Throws when the view type matches neither id, since viewHolder is still null.
        Intrinsics.checkNotNull(viewHolder);
        return viewHolder;
    }

    public static final BaseFragment getFragment(CardAdapter adapter) {
        return adapter.fragment;
    }
}
