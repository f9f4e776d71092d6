/*
 * Shows a vertical list in a RecyclerView filled by a CardAdapter bound to this fragment.
 * onCreateView inflates the layout and records the container, onViewCreated then attaches a layout
 * manager and the adapter, and checkRefreshUI later tells the attached adapter to rebind every
 * row. Child views are found through findCachedView, which keeps each lookup in a map by id;
 * onDestroyView empties that map so lookups against a recreated view search the new hierarchy.
 */
package io.telladex.startup;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;

import kotlin.jvm.internal.Intrinsics;

public final class CommunityFragment extends BaseFragment {
   private ViewGroup container;
   private CardAdapter adapter;
   private HashMap viewCache;

   @Override
   public void checkRefreshUI() {
      Log.d("Startup", "community checkRefreshUI");
      // Returns without effect when the view is not created yet or no adapter is attached, so it
      // can be called before onViewCreated.
      RecyclerView view = (RecyclerView)this.findCachedView(ViewIds.recyclerCommnutyItem);
      if (view != null) {
         RecyclerView.Adapter adapter = view.getAdapter();
         if (adapter != null) {
            adapter.notifyDataSetChanged();
         }
      }

   }

   @Override
   public void onViewCreated(View view, Bundle savedInstanceState) {
      Intrinsics.checkNotNullParameter(view, "view");
      Context context = this.getContext();
      Intrinsics.checkNotNull(context);
      Intrinsics.checkNotNullExpressionValue(context, "context!!");
      // Vertical and not reversed, so the first item sits at the top.
      LinearLayoutManagerWrapper layoutManager = new LinearLayoutManagerWrapper(context, RecyclerView.VERTICAL, false);
      RecyclerView recyclerView = (RecyclerView)this.findCachedView(ViewIds.recyclerCommnutyItem);
      Intrinsics.checkNotNullExpressionValue(recyclerView, "recyclerCommnutyItem");
      recyclerView.setLayoutManager(layoutManager);
      this.adapter = new CardAdapter(this);
      // This second lookup is answered from the cache filled by the lookup above.
      RecyclerView adapterTarget = (RecyclerView)this.findCachedView(ViewIds.recyclerCommnutyItem);
      Intrinsics.checkNotNullExpressionValue(adapterTarget, "recyclerCommnutyItem");
      adapterTarget.setAdapter(this.adapter);
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      Intrinsics.checkNotNullParameter(inflater, "inflater");
      this.setPosition(R.string.menu_community);
      this.setContainer(container);
      // attachToRoot is false because the fragment manager adds the returned view to the container
      // itself.
      View view = inflater.inflate(R.layout.frag_community, container, false);
      Intrinsics.checkNotNullExpressionValue(view, "inflater.inflate(R.layou…munity, container, false)");
      this.container = container;
      return view;
   }

   @Override
   public void clearCache() {
      if (this.viewCache != null) {
         this.viewCache.clear();
      }

   }

   /**
    * With no view root it returns null and caches nothing. An id that is not found caches null,
    * which the map lookup cannot tell apart from a miss, so that id is searched again on the next
    * call.
    */
   public View findCachedView(int id) {
      if (this.viewCache == null) {
         this.viewCache = new HashMap();
      }

      View view = (View)this.viewCache.get(id);
      if (view == null) {
         View root = this.getView();
         if (root == null) {
            return null;
         }

         view = root.findViewById(id);
         this.viewCache.put(id, view);
      }

      return view;
   }

   @Override
   public void onDestroyView() {
      super.onDestroyView();
      this.clearCache();
   }
}
