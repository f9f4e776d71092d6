/*
 * Exercises the four tabs of ActivityMainFlavor against the test backend: the home favorites list
 * with its paging and deadline card, the support tab's categories and slides, card actions that
 * update counters on the server, the community form link, and date labels. Tests edit data before
 * startBackend, so the server starts with the added promotions and favorites. They then read the
 * server's counters back through promotion. list waits until the adapter has four tabs and the
 * wanted tab has a view. row scrolls a position into view before reading it, because the
 * RecyclerView binds only rows near the screen.
 */
package io.telladex.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.nex3z.flowlayout.FlowLayout;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class BrowsingTest extends BackendTestCase {
    private ActivityMainFlavor activity;

    /**
     * Does not wait; list, row and settle do the waiting.
     */
    private ActivityMainFlavor open() {
        activity = Robolectric.buildActivity(ActivityMainFlavor.class).setup().get();
        return activity;
    }

    private RecyclerView list(int tab, int id) throws InterruptedException {
        // Waits for four tabs because the tabs are rebuilt once the status arrives, and for the
        // tab's view because its fragment creates the view later.
        passTime(() -> activity.getPagerAdapter() != null && activity.getPagerAdapter().getCount() == 4
                && activity.getPagerAdapter().getFragment(tab).getView() != null);
        return activity.getPagerAdapter().getFragment(tab).getView().findViewById(id);
    }

    private static View row(RecyclerView list, int position) throws InterruptedException {
        list.scrollToPosition(position);
        // scrollToPosition takes effect on the next layout pass. If the holder is still missing
        // after ten seconds, the next line throws NullPointerException.
        passTime(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private JSONObject promotion(String key) {
        // Finds the promotion by a linear scan and returns null if none matches. The tests read
        // counters from the returned object after server calls, so the server's updates to data
        // show up here.
        JSONArray promotions = data.optJSONArray("promotions");
        for (int i = 0; i < promotions.length(); i++) {
            if (promotions.optJSONObject(i).optString("promotion_key").equals(key)) return promotions.optJSONObject(i);
        }
        return null;
    }

    private JSONObject addPromotion(String key, String viewGroup, String from, String to) throws Exception {
        // Dates use the yyyyMMdd form, and an empty date_live_to means no end; the link URL is
        // built from the key.
        JSONObject promotion = new JSONObject().put("promotion_key", key).put("promotion_name", "Promotion " + key)
                .put("view_group", viewGroup).put("date_live_from", from).put("date_live_to", to).put("link_url", "https://p.example/" + key);
        data.getJSONArray("promotions").put(promotion);
        return promotion;
    }

    @Test
    public void homeListsFavoritesPageByPageWithDeadlineCard() throws Exception {
        // Twelve promotions live since 20260101 with no end, each also added to the favorites list
        // under "1".
        for (int i = 0; i < 12; i++) {
            addPromotion("fav" + i, "events", "20260101", "");
            data.getJSONObject("favorites").getJSONArray("1").put("fav" + i);
        }
        startBackend();
        logIn("demo@example.com", "startup123");
        open();
        // the tabs are built again once the service status answers; then pull to refresh loads page 1
        settle();
        FragHome fragment = (FragHome) activity.getPagerAdapter().getFragment(0);
        // Calls refresh directly instead of simulating a swipe.
        fragment.refreshFirstPage((SwipeRefreshLayout) fragment.findViewCached(ViewIds.refreshHomeContent));
        settle();
        // Page 1 holds 10 saved items and the fragment's page counter reads 1.
        assertEquals(10, SessionStore.instance.getSavedItems().size());
        assertEquals(1, fragment.getPage());
        // Tab 0 is the home list and tab 2 the events list.
        RecyclerView home = list(0, ViewIds.recyclerHome), events = list(2, ViewIds.recyclerSupportItem);
        // the deadline card lists the favorites whose end is ahead, with the days left
        List<String> deadlines = texts(row(home, 0));
        assertEquals("Startup Hall", deadlines.get(0));
        assertTrue(deadlines.get(1).endsWith(" days left"));
        assertEquals("City Startup Fund", deadlines.get(2));
        // reaching the end loads page 2, once however often the list scrolls on while it loads;
        // the same on the events tab, which lists these promotions too
        assertEquals(11, events.getAdapter().getItemCount());
        for (RecyclerView list : new RecyclerView[] {home, events}) {
            // Scrolling to the last row asks for the next page. The short idle and the extra
            // one-pixel scroll reach the end again while that page loads, and that must not start
            // a second load.
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            list.scrollBy(0, -1);
        }
        settle();
        // 14 saved items, no more, shows page 2 was added once. The home count is the deadline
        // card, the fourteen items and two further rows.
        assertEquals(14, SessionStore.instance.getSavedItems().size());
        assertEquals(1 + 14 + 2, home.getAdapter().getItemCount());
        assertEquals(15, events.getAdapter().getItemCount());
        // tapping a deadline row scrolls the list to that favorite
        int target = ((SupportAdapter) home.getAdapter()).findPositionOfKey("seed-grant");
        home.scrollToPosition(0);
        // A condition that never holds runs the looper the full ten seconds, letting the scroll to
        // the top finish.
        passTime(() -> false);
        ((android.widget.ListView) row(home, 0).findViewById(ViewIds.cardDeadlineListView)).getChildAt(1).performClick();
        LinearLayoutManager layout = (LinearLayoutManager) home.getLayoutManager();
        // Before the tap the target is below the visible rows, so the next check proves the tap
        // scrolled to it.
        assertTrue(target > layout.findLastVisibleItemPosition());
        assertTrue(passTime(() -> layout.findFirstVisibleItemPosition() <= target && target <= layout.findLastVisibleItemPosition()));
        // with the backend gone, the page that fails stops the spinner, so pull to refresh works again
        stopServer();
        home.scrollToPosition(home.getAdapter().getItemCount() - 1);
        settle();
        assertFalse(((SwipeRefreshLayout) fragment.findViewCached(ViewIds.refreshHomeContent)).isRefreshing());
    }

    @Test
    public void supportTabShowsCategoriesSlidesAndItems() throws Exception {
        startBackend();
        open();
        RecyclerView support = list(1, ViewIds.recyclerSupportItem);
        // Four rows: the categories, the slides, then seed-grant at 2 and growth-loan at 3.
        assertTrue(passTime(() -> support.getAdapter().getItemCount() == 4));
        FlowLayout categories = row(support, 0).findViewById(ViewIds.categoryLayout);
        Button funding = (Button) categories.getChildAt(0), mentoring = (Button) categories.getChildAt(1);
        assertEquals("Funding", funding.getText().toString());
        // The first category starts selected.
        assertTrue(funding.isSelected());
        assertEquals(1, ((ViewPager) row(support, 1).findViewById(R.id.slidesPager)).getAdapter().getCount());
        assertEquals("Seed grant 2027", texts(row(support, 2)).get(0));
        mentoring.performClick();
        // Choosing Mentoring leaves two rows, the categories and one item, and moves the selection
        // to that button.
        assertTrue(passTime(() -> support.getAdapter().getItemCount() == 2));
        assertTrue(mentoring.isSelected());
        assertFalse(funding.isSelected());
        assertEquals("Mentor office hours", texts(row(support, 1)).get(0));
    }

    @Test
    public void cardActionsReachTheServer() throws Exception {
        startBackend();
        logIn("demo@example.com", "startup123");
        open();
        RecyclerView support = list(1, ViewIds.recyclerSupportItem);
        assertTrue(passTime(() -> support.getAdapter().getItemCount() == 4));
        View loan = row(support, 3);
        // one view count per item, however often it is bound
        assertTrue(passTime(() -> promotion("growth-loan").optInt("view_count") == 311));
        support.getAdapter().notifyDataSetChanged();
        passTime(() -> false);
        assertEquals(311, promotion("growth-loan").getInt("view_count"));
        assertEquals(View.VISIBLE, loan.findViewById(ViewIds.supportAd).getVisibility());
        // favorite on: the server adds it, the star follows and the favorites are reloaded
        ImageView star = row(support, 3).findViewById(ViewIds.supportFavorite);
        star.performClick();
        // The star turns selected only together with the item appearing in the saved favorites.
        assertTrue(passTime(() -> star.isSelected() && SessionStore.instance.hasSavedItem("growth-loan")));
        // share, open link, read more
        row(support, 3).findViewById(ViewIds.supportShare).performClick();
        // Share starts a chooser that wraps an ACTION_SEND carrying the link as its text.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("https://bank.example/growth", shared.getStringExtra(Intent.EXTRA_TEXT));
        row(support, 3).findViewById(ViewIds.supportLink).performClick();
        // Opening the link starts a view of the URL and raises the server's click count to 1.
        assertEquals("https://bank.example/growth", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        assertTrue(passTime(() -> promotion("growth-loan").optInt("click_count") == 1));
        ReadMoreTextView more = row(support, 2).findViewById(ViewIds.supportDescription);
        // Clicking the description expands it and counts a click for seed-grant.
        more.performClick();
        assertTrue(more.isExpanded());
        assertTrue(passTime(() -> promotion("seed-grant").optInt("click_count") == 1));
        // the slides pager's card: its display counts once, its star adds the favorite
        View slide = ((ViewPager) row(support, 1).findViewById(R.id.slidesPager)).getChildAt(0);
        assertTrue(passTime(() -> promotion("accelerator").optInt("view_count") == 981));
        ImageView slideStar = slide.findViewById(ViewIds.support_favorite);
        slideStar.performClick();
        assertTrue(passTime(() -> slideStar.isSelected() && SessionStore.instance.hasSavedItem("accelerator")));
        // favorite off on the home list: the server removes it and the list drops it
        RecyclerView home = list(0, ViewIds.recyclerHome);
        int before = home.getAdapter().getItemCount();
        // The home row is found by key, so the test does not depend on where growth-loan lands
        // after the reload.
        row(home, ((SupportAdapter) home.getAdapter()).findPositionOfKey("growth-loan")).findViewById(ViewIds.support_favorite).performClick();
        assertTrue(passTime(() -> home.getAdapter().getItemCount() == before - 1));
        assertFalse(SessionStore.instance.hasSavedItem("growth-loan"));
    }

    @Test
    public void communityCardOpensTheForm() throws Exception {
        startBackend();
        open();
        RecyclerView community = list(3, ViewIds.recyclerCommnutyItem);
        row(community, 0).findViewById(ViewIds.applyButton).performClick();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // The apply button opens the URL that FormUrlProvider gives.
        assertEquals(FormUrlProvider.INSTANCE.getFormUrl(), opened.getDataString());
    }

    @Test
    public void dateLabelFollowsStartAndEnd() throws Exception {
        // Dates are formatted with the US locale into the yyyyMMdd form the backend data uses.
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd", Locale.US);
        long now = System.currentTimeMillis();
        data.put("promotions", new JSONArray());
        // Each promotion sets up one label: "202701" gives "Starts 2027.1"; an end three days and
        // an hour ahead gives "3 days left"; an end an hour ahead gives "Last day"; a past range
        // gives "2025.1.1 - 2025.3.1 Ended"; the short start "2025" gives an empty label.
        addPromotion("starts", "events", "202701", "");
        addPromotion("ahead", "events", "20260101", day.format(now + 3 * 86400000L + 3600000L));
        addPromotion("last", "events", "20260101", day.format(now + 3600000L));
        addPromotion("passed", "events", "20250101", "20250301");
        addPromotion("bad", "events", "2025", "20250301");
        // Adding bad and starts to the favorites puts both on the home list too.
        data.getJSONObject("favorites").getJSONArray("1").put("bad").put("starts");
        startBackend();
        logIn("demo@example.com", "startup123");
        open();
        RecyclerView events = list(2, ViewIds.recyclerSupportItem);
        // Six rows: position 0 is not a promotion, so the labels are read from position 1 on, in
        // the order the promotions were added.
        passTime(() -> events.getAdapter().getItemCount() == 6);
        assertEquals(6, events.getAdapter().getItemCount());
        String[] expected = {"Starts 2027.1", "3 days left", "Last day", "2025.1.1 - 2025.3.1 Ended", ""};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], ((android.widget.TextView) row(events, i + 1).findViewById(ViewIds.supportDate)).getText().toString());
        }
        // the home list's labels too; an ended favorite whose start is short shows no date
        RecyclerView home = list(0, ViewIds.recyclerHome);
        // With these two favorites, row 0 holds the starts card and row 1 the bad one, whose short
        // start leaves its date empty.
        assertTrue(passTime(() -> ((SupportAdapter) home.getAdapter()).findPositionOfKey("bad") == 1));
        assertEquals("Starts 2027.1", ((android.widget.TextView) row(home, 0).findViewById(ViewIds.support_date)).getText().toString());
        assertEquals("", ((android.widget.TextView) row(home, 1).findViewById(ViewIds.support_date)).getText().toString());
    }
}
