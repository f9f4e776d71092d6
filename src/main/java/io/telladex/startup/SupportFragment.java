/*
 * Shows one group's promotion items in a paged RecyclerView with pull-to-refresh, built from
 * arguments that Factory.create packs into a Bundle. onViewCreated reads those arguments and looks
 * the group up in SessionStore. When the group has children, it switches the requested name to the
 * first child's. It then sets up the refresh listener, layout manager, SupportListAdapter and a
 * scroll listener. Pulling down calls refreshFirstPage for page 1; reaching the last row asks
 * StartupApi.loadPromotionPage for page+1 of getGroupName(). The callbacks share page, hasMore and
 * the spinner's refreshing state, and views come through findViewCached, which onDestroyView
 * empties.
 */
package io.telladex.startup;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.HashMap;
import java.util.Objects;

import io.telladex.startup.SessionStore.ItemGroup;
import kotlin.Unit;

public final class SupportFragment extends BaseFragment {
    /**
     * Factory's constructor is private, so code outside SupportFragment reaches create through
     * this instance, built in the static initializer.
     */
    public static final Factory FACTORY;

    /**
     * Redraws the support list from the adapter's data; the null checks cover a fragment with no
     * view, where findViewCached returns null, and a list with no adapter yet.
     */
    @Override
    public void checkRefreshUI() {
        Log.d("Startup", "Support checkRefreshUI");
        RecyclerView localRecyclerView = (RecyclerView) findViewCached(ViewIds.recyclerSupportItem);

        if(localRecyclerView!=null){
            RecyclerView.Adapter adapter =  localRecyclerView.getAdapter();

            if(adapter  != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Created in onViewCreated with this fragment and set on the list; null before that.
     */
    private SupportListAdapter adapter;
    private int page = 0;       // last page that was loaded; none before the first
    private boolean hasMore = true;  // cleared once a page request reports no further items
    private String groupName = "";    // group whose items are requested
    /**
     * Read from the arguments and only logged in this class.
     */
    private String groupDisplayName = "";
    /**
     * The "menuIndex" argument, 0 when absent; like the display name it is only logged here.
     */
    private int menuIndex;
    /**
     * Group found by the argument name in SessionStore; null when no group matches.
     */
    private ItemGroup group;
    /**
     * First child of group, chosen in onViewCreated; null when group is missing or has no
     * children, and replaceable through setSubGroup.
     */
    private ItemGroup subGroup;

    /**
     * Reads the arguments first because groupName must be settled before any request goes out;
     * with no arguments both names become "" and menuIndex 0.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Bundle arguments = this.getArguments();
        String displayName = "";
        String name;
        if (arguments == null || (name = arguments.getString("groupName", "")) == null) {
            name = "";
        }

        this.groupName = name;
        if (arguments != null) {
            String argDisplayName = arguments.getString("groupDisplayName", "");
            if (argDisplayName != null) {
                displayName = argDisplayName;
            }
        }

        this.groupDisplayName = displayName;
        this.menuIndex = arguments != null ? arguments.getInt("menuIndex", 0) : 0;

        // The lookup uses the argument name, before it may be swapped for a child's name below.
        ItemGroup category = SessionStore.instance.findGroupByName(this.groupName);
        this.group = category;

        if (category != null) {
            Log.d("Startup", this.groupName + ", \uce74\ud14c\uace0\ub9ac \uc11c\ube0c\uba54\ub274 \uac1c\uc218:" + category.getChildren().size());
            // items are requested for the first sub-menu's group
            if (category.getChildren().size() > 0) {
                ItemGroup firstSubMenu = category.getChildren().get(0);
                this.subGroup = firstSubMenu;
                if (firstSubMenu != null) {
                    // Example: the arguments name a group whose children are [B, C]. group keeps
                    // the parent, subGroup is B, and every page request from then on uses B's
                    // name.
                    this.groupName = firstSubMenu.getName();
                    Log.d("Startup", this.groupName + ", \uce74\ud14c\uace0\ub9ac  \uadf8\ub8f9 \uc774\ub984 \uc124\uc815");
                }
            }
        }

        Log.d("Startup", "FragSupport onViewCreated ->  groupName:" + this.groupName + ", displayName:" + this.groupDisplayName + ", menuIndex:" + this.menuIndex);
        ((SwipeRefreshLayout) this.findViewCached(ViewIds.refreshSupportContent)).setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public final void onRefresh() {
                refreshFirstPage((SwipeRefreshLayout) findViewCached(ViewIds.refreshSupportContent));
            }
        });
        Context context = this.getContext();
        // Throws NullPointerException here if the fragment has no context, rather than inside the
        // layout manager.
        Objects.requireNonNull(context);

        // The scroll listener below reads item counts and the last visible position from this same
        // instance.
        LinearLayoutManagerWrapper layoutManager = new LinearLayoutManagerWrapper(context, RecyclerView.VERTICAL, false);
        RecyclerView recyclerSupportItem = (RecyclerView)this.findViewCached(ViewIds.recyclerSupportItem);

        recyclerSupportItem.setLayoutManager(layoutManager);
        this.adapter = new SupportListAdapter(this);
        RecyclerView recyclerWithAdapter = (RecyclerView)this.findViewCached(ViewIds.recyclerSupportItem);
        recyclerWithAdapter.setAdapter(this.adapter);

        RecyclerView recyclerToScroll = (RecyclerView)this.findViewCached(ViewIds.recyclerSupportItem);
        RecyclerView.LayoutManager currentLayoutManager = recyclerToScroll.getLayoutManager();
        if (currentLayoutManager != null) {
            // Scrolls the list toward its first row once, at setup.
            currentLayoutManager.smoothScrollToPosition((RecyclerView)this.findViewCached(ViewIds.recyclerSupportItem), null, 0);
        }

        ((RecyclerView)this.findViewCached(ViewIds.recyclerSupportItem)).addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Same trigger as on the home list: with getItemCount() at 20, a findLastVisibleItemPosition() of 19 or more counts
                // as reaching the end.
                int totalItemCount = layoutManager.getItemCount();
                int lastVisibleItem = layoutManager.findLastVisibleItemPosition();

                SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) findViewCached(ViewIds.refreshSupportContent);

                // request the next page once the last item is on screen
                // The spinner stays on while a page is on its way, so that page is not asked for twice.
                if (lastVisibleItem >= totalItemCount - 1 && !refreshLayout.isRefreshing()) {
                    Log.d("Startup", "\ud398\uc774\uc9c0 \ub9c8\uc9c0\ub9c9 \ud56d\ubaa9 \ud45c\uc2dc");
                    // Unlike the home list, hasMore is tested inside so that the end-of-content
                    // case can be logged; with hasMore false nothing is requested and the spinner
                    // stays off.
                    if (hasMore) {
                        int nextPage = page + 1;

                        refreshLayout.setRefreshing(true);

                        Log.d("Startup", "\ub2e4\uc74c \ud398\uc774\uc9c0 \uc694\uccad :" + nextPage);

                        // Same contract as on the home list: a Boolean success and a Unit result.
                        // Success raises page by one (page 0, request 1, page becomes 1) and
                        // redraws; failure clears hasMore, so later scrolls only log.
                        StartupApi.INSTANCE.loadPromotionPage(getGroupName(), nextPage, success -> {
                            if (success) {
                                setPage(getPage() + 1);
                                Log.d("Startup", "\ub2e4\uc74c \ud398\uc774\uc9c0 \uc99d\uac00 :" + getPage());
                                RecyclerView localRecyclerView = (RecyclerView)findViewCached(ViewIds.recyclerSupportItem);
                                if (localRecyclerView != null) {
                                    RecyclerView.Adapter adapter = localRecyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            } else {
                                setHasMore(false);
                                Log.d("Startup", "\ub2e4\uc74c \ud398\uc774\uc9c0 \uc5c6\uc74c :" + getPage());
                            }

                            // Looked up again because the view may be destroyed while the request
                            // is pending, in which case findViewCached returns null.
                            SwipeRefreshLayout layout = (SwipeRefreshLayout)findViewCached(ViewIds.refreshSupportContent);
                            if (layout != null) {
                                layout.setRefreshing(false);
                            }
                            return Unit.INSTANCE;
                        });
                    } else {
                        Log.d("Startup", "\ucee8\ud150\uce20 \ub9c8\uc9c0\ub9c9 \ud56d\ubaa9 \ud45c\uc2dc");
                    }
                }

            }
        });
    }

    /**
     * Resets page to 1 and hasMore to true, then asks for page 1 of this.groupName, which by now
     * may be the first child's name. The callback redraws and hides the spinner whatever the
     * result, and a null layout skips the reset as well.
     */
    public final void refreshFirstPage(SwipeRefreshLayout swipeLayout) {
        if (swipeLayout != null) {
            SwipeRefreshLayout refreshLayout = swipeLayout;

            this.page = 1;
            this.hasMore = true;

            StartupApi.INSTANCE.loadPromotionPage(this.groupName, 1, success -> {
                RecyclerView localRecyclerView = (RecyclerView) findViewCached(ViewIds.recyclerSupportItem);
                if (localRecyclerView != null) {
                    RecyclerView.Adapter adapter = localRecyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }

                SwipeRefreshLayout layout = refreshLayout;
                if (layout != null) {
                    layout.setRefreshing(false);
                }
                return Unit.INSTANCE;
            });

        }

    }

    /**
     * The scroll listener reads the name through here, so a setGroupName call changes which group
     * later page requests ask for.
     */
    public final String getGroupName() {
        return this.groupName;
    }

    public final boolean getHasMore() {
        return this.hasMore;
    }

    public final int getPage() {
        return this.page;
    }

    public final ItemGroup getGroup() {
        return this.group;
    }

    public final ItemGroup getSubGroup() {
        return this.subGroup;
    }

    public final void setSubGroup(ItemGroup subGroup) {
        this.subGroup = subGroup;
    }

    public final void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public final void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    public final void setPage(int page) {
        this.page = page;
    }

    /**
     * Holds the parent from onCreateView, which is also passed to the base class via setContainer.
     */
    private ViewGroup container;

    /**
     * Passes the support menu string resource id and the parent to the base class, then inflates
     * frag_support without attaching it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.setPosition(R.string.menu_support);
        this.setContainer(container);

        View view = inflater.inflate(R.layout.frag_support, container, false);
        this.container = container;
        return view;
    }

    /**
     * Maps a view id, boxed to Integer, to the view found under the current root; created lazily
     * by findViewCached.
     */
    private HashMap viewCache;

    @Override
    public void clearCache() {
        HashMap cache = this.viewCache;
        if (cache != null) {
            cache.clear();
        }

    }

    // looks a view up by id once and keeps it until the cache is cleared
    public View findViewCached(int view) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        HashMap cache = this.viewCache;
        // A stored null counts as a miss, so an id that found nothing is searched again on every
        // call.
        View cached = (View) cache.get(view);
        if (cached == null) {
            View root = this.getView();
            // With no view nothing is cached, so the lookup is retried once the view exists.
            if (root == null) {
                return null;
            }

            cached = root.findViewById(view);
            cache.put(view, cached);
        }

        return cached;
    }

    /**
     * Empties the cache after the base teardown, so a recreated view never gets views from the old
     * hierarchy.
     */
    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        this.clearCache();
    }

    /**
     * Builds a SupportFragment whose Bundle carries the three values that onViewCreated reads back
     * under the same keys. If a key is renamed on one side only, the fragment falls back to "" or
     * 0.
     */
    public static final class Factory {
        public final SupportFragment create(String groupName, String groupDisplayName, int menuIndex) {
            SupportFragment fragment = new SupportFragment();
            Bundle arguments = new Bundle();
            arguments.putString("groupName", groupName);
            arguments.putString("groupDisplayName", groupDisplayName);
            arguments.putInt("menuIndex", menuIndex);
            fragment.setArguments(arguments);
            return fragment;
        }

        private Factory() {
        }
    }

    static {
        FACTORY = new SupportFragment.Factory();
    }
}
