/*
 * Shows the home list of "favorite" promotion pages in a RecyclerView inside a SwipeRefreshLayout,
 * and loads more pages as the user scrolls. onViewCreated sets up the pull-to-refresh listener,
 * the layout manager, a SupportAdapter and a scroll listener. Pulling down calls refreshFirstPage,
 * which requests page 1; reaching the last row requests page+1 through
 * StartupApi.loadPromotionPage. Both request callbacks share the page and hasMore fields and the
 * spinner's refreshing state, then call notifyDataSetChanged on whatever adapter the list holds.
 * Views are fetched through findViewCached, whose map onDestroyView empties.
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

import kotlin.Unit;

/**
 * The fragment keeps no item list of its own, only the paging state in page and hasMore; the rows
 * are drawn by the SupportAdapter it hands itself to.
 */
public final class FragHome extends BaseFragment {
    /**
     * Holds the parent passed to onCreateView, which is also given to the base class through
     * setContainer.
     */
    private ViewGroup container;
    /**
     * Redraws the home list from the adapter's current data. Both null checks matter:
     * findViewCached returns null once the fragment has no view, and a list with no adapter has
     * nothing to notify.
     */
    @Override
    public void checkRefreshUI() {
        Log.d("Startup", "Home checkRefreshUI");
        RecyclerView localRecyclerView = (RecyclerView) findViewCached(ViewIds.recyclerHomeItem);

        if(localRecyclerView!=null){
            RecyclerView.Adapter adapter =  localRecyclerView.getAdapter();

            if(adapter  != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Created in onViewCreated with this fragment and set on the list; null until then.
     */
    private SupportAdapter adapter;
    private int page = 0;       // last page that was loaded; none before the first
    private boolean hasMore = true;  // cleared once a page request reports no further items

    /**
     * Runs after onCreateView has inflated frag_home, so getView() is set and findViewCached can
     * reach the list and the refresh layout.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        ((SwipeRefreshLayout) findViewCached(ViewIds.refreshHomeContent)).setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public final void onRefresh() {
                // Looks the layout up at refresh time instead of capturing it; while the view
                // lives, the cached entry comes back.
                refreshFirstPage((SwipeRefreshLayout) findViewCached(ViewIds.refreshHomeContent));
            }
        });
        Context context = this.getContext();
        // Throws NullPointerException right here if the fragment has no context, rather than
        // failing later inside the layout manager.
        Objects.requireNonNull(context);

        // Vertical and not reversed; the scroll listener reads item counts and the last visible
        // position from this same instance.
        LinearLayoutManagerWrapper layoutManager = new LinearLayoutManagerWrapper(context, RecyclerView.VERTICAL, false);

        RecyclerView recyclerHomeItem = (RecyclerView)this.findViewCached(ViewIds.recyclerHomeItem);
        recyclerHomeItem.setLayoutManager(layoutManager);
        this.adapter = new SupportAdapter(this);
        RecyclerView recyclerWithAdapter = (RecyclerView)this.findViewCached(ViewIds.recyclerHomeItem);

        recyclerWithAdapter.setAdapter(this.adapter);

        RecyclerView recyclerForScroll = (RecyclerView)this.findViewCached(ViewIds.recyclerHomeItem);
        RecyclerView.OnScrollListener listener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // This check runs on every scroll callback. With getItemCount() at 20, a findLastVisibleItemPosition() of 19 or more
                // requests page page+1, but only while hasMore is true.
                int totalItemCount = layoutManager.getItemCount();
                int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout)findViewCached(ViewIds.refreshHomeContent);
                // request the next page once the last item is on screen
                // The spinner stays on while a page is on its way, so that page is not asked for twice.
                if (lastVisibleItem >= totalItemCount - 1 && getHasMore() && !refreshLayout.isRefreshing()) {
                    int nextPage = getPage() + 1;
                    refreshLayout.setRefreshing(true);

                    // The callback receives a Boolean success and must return Unit because the API
                    // takes a Kotlin function. A true result advances page by one and redraws;
                    // false is taken as the end of the list and clears hasMore, which stops
                    // further scroll requests until refreshFirstPage sets it again.
                    StartupApi.INSTANCE.loadPromotionPage("favorite", nextPage, success -> {
                        if (success) {
                            // Increments the current page instead of assigning nextPage. Example:
                            // with page 0 the first request asks for page 1, and on success page
                            // becomes 1, so the next end-of-list scroll asks for page 2.
                            setPage(getPage() + 1);
                            RecyclerView localRecyclerView = (RecyclerView) findViewCached(ViewIds.recyclerHomeItem);
                            if (localRecyclerView != null) {
                                RecyclerView.Adapter adapter = localRecyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        } else {
                            setHasMore(false);
                        }

                        // Looked up again because the view may be gone by the time the request
                        // answers; then findViewCached returns null and the spinner is left alone.
                        SwipeRefreshLayout layout = (SwipeRefreshLayout) findViewCached(ViewIds.refreshHomeContent);
                        if (layout != null) {
                            layout.setRefreshing(false);
                        }
                        return Unit.INSTANCE;
                    });
                }

            }
        };

        recyclerForScroll.addOnScrollListener(listener);
    }

    /**
     * Called from the pull-to-refresh listener. It resets page to 1 and hasMore to true before
     * asking for page 1, so a list that had reached its end can page again. The callback ignores
     * the success flag and redraws and hides the spinner either way. A null layout skips
     * everything, including the reset.
     */
    public final void refreshFirstPage(SwipeRefreshLayout swipeLayout) {
        if (swipeLayout != null) {
            SwipeRefreshLayout refreshLayout = swipeLayout;
            this.page = 1;
            this.hasMore = true;

            StartupApi.INSTANCE.loadPromotionPage("favorite", 1, success -> {
                RecyclerView localRecyclerView = (RecyclerView) findViewCached(ViewIds.recyclerHomeItem);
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

    public final SupportAdapter getAdapter() {
        return this.adapter;
    }

    /**
     * Read by the scroll listener; a failed next-page request sets it false and refreshFirstPage
     * sets it true again.
     */
    public final boolean getHasMore() {
        return this.hasMore;
    }

    public final int getPage() {
        return this.page;
    }

    public final void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    public final void setPage(int page) {
        this.page = page;
    }

    /**
     * Passes the home menu string resource id and the parent to the base class, then inflates
     * frag_home without attaching it, since the returned view is added to the parent by the
     * fragment framework.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.setPosition(R.string.menu_home);
        this.setContainer(container);
        View view = inflater.inflate(R.layout.frag_home, container, false);
        this.container = container;
        return view;
    }

    /**
     * Maps a view id, boxed to Integer, to the view found under the current root; findViewCached
     * creates it on first use.
     */
    private HashMap viewCache;

    @Override
    public void clearCache() {
        // Empties the map but keeps it; a null map means no lookup has happened yet.
        HashMap cache = this.viewCache;
        if (cache != null) {
            cache.clear();
        }

    }

    // looks a view up by id once and keeps it until the cache is cleared
    public View findViewCached(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        HashMap cache = this.viewCache;
        // A miss, including an earlier lookup that found nothing, searches the root again.
        View cached = (View) cache.get(id);
        if (cached == null) {
            View root = this.getView();
            // With no view nothing is stored, so a call made after the view exists still searches.
            if (root == null) {
                return null;
            }

            cached = root.findViewById(id);
            // A null result from findViewById is stored as well, but it reads as a miss on the
            // next call.
            cache.put(id, cached);
        }

        return cached;
    }

    /**
     * Clears the cache after the base teardown, so views from the destroyed hierarchy are not
     * handed out once onCreateView builds a new one.
     */
    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        this.clearCache();
    }
}
