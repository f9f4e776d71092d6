/*
 * Starts the main screen against the backend with edited server data and checks what it builds
 * from that data. With the groups given in reverse, or with two of them removed, the tab row still
 * reads Home, Support, Events, Community, and the first and last pages keep their own fragment
 * types. An offline service and a raised minimum version each bring up a dialog, and pressing its
 * positive button ends the activity. Each test edits data, then calls startBackend, then builds
 * the activity, and waits with passTime for the asynchronous results.
 */
package io.telladex.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class MainScreenTest extends BackendTestCase {
    /**
     * String.valueOf turns a tab with no text into "null" rather than throwing, so a missing title
     * fails the comparison instead of the helper.
     */
    private static List<String> tabTitles(ActivityMainFlavor activity) {
        TabLayout tabs = activity.findViewById(ViewIds.tabLayout);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) titles.add(String.valueOf(tabs.getTabAt(i).getText()));
        return titles;
    }

    @Test
    public void tabsFollowTheServersGroups() throws Exception {
        // listed backwards: the app sorts parents and children by display order
        JSONArray groups = data.getJSONArray("groups"), reversed = new JSONArray();
        // JSONArray has no reverse, so a new array is filled from the last index down and stored
        // back under the same key before startBackend.
        for (int i = groups.length() - 1; i >= 0; i--) reversed.put(groups.get(i));
        data.put("groups", reversed);
        startBackend();
        ActivityMainFlavor activity = Robolectric.buildActivity(ActivityMainFlavor.class).setup().get();
        // Tabs appear only once the server's answer is handled, so titles are read after waiting
        // for four of them; the flag passTime returns fails the test if they never come.
        assertTrue(passTime(() -> tabTitles(activity).size() == 4));
        assertEquals(List.of("Home", "Support", "Events", "Community"), tabTitles(activity));
        // Support's children must come out Funding then Mentoring although the server listed them
        // the other way round.
        assertEquals(List.of("Funding", "Mentoring"), List.of(SessionStore.instance.findGroupByName("support").getChildren().get(0).getTitle(),
                SessionStore.instance.findGroupByName("support").getChildren().get(1).getTitle()));
        // The first and last tabs are backed by their own fragment classes, looked up through the
        // activity's pager adapter by position.
        assertEquals(FragHome.class, activity.getPagerAdapter().getFragment(0).getClass());
        assertEquals(CommunityFragment.class, activity.getPagerAdapter().getFragment(3).getClass());
    }

    @Test
    public void withoutHomeGroupHomeComesFirstAndCommunityLast() throws Exception {
        JSONArray groups = data.getJSONArray("groups");
        // Index 5 is removed before index 0, because removing 0 first would shift every later
        // group down by one and make index 5 name a different group.
        groups.remove(5);
        groups.remove(0);
        startBackend();
        ActivityMainFlavor activity = Robolectric.buildActivity(ActivityMainFlavor.class).setup().get();
        assertTrue(passTime(() -> tabTitles(activity).size() == 4));
        assertEquals(List.of("Home", "Support", "Events", "Community"), tabTitles(activity));
        assertEquals(SupportFragment.class, activity.getPagerAdapter().getFragment(1).getClass());
        // The adapter's page count must match the four tabs, so no page is kept for the removed
        // groups.
        assertEquals(4, activity.getPagerAdapter().getCount());
    }

    @Test
    public void offlineServiceShowsTheMessageAndCloses() throws Exception {
        // put returns the same JSONObject, so the offline flag and its message are both set on the
        // service entry before startBackend.
        data.getJSONObject("service").put("is_offline", 1).put("offline_message", "Back at noon");
        startBackend();
        ActivityMainFlavor activity = Robolectric.buildActivity(ActivityMainFlavor.class).setup().get();
        // The dialog only shows after the status answer arrives, so the test polls for
        // Robolectric's latest dialog before reading it.
        assertTrue(passTime(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Back at noon", shadowOf(dialog).getMessage().toString());
        // Pressing the positive button must end the screen; passTime polls isFinishing until it
        // turns true.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(passTime(activity::isFinishing));
    }

    @Test
    public void forcedUpdateOpensTheDownloadAndCloses() throws Exception {
        // A minimum Android version of "2" is expected to be above the app's own, which is what
        // makes the update notice appear.
        data.getJSONObject("service").put("version_min_android", "2");
        startBackend();
        ActivityMainFlavor activity = Robolectric.buildActivity(ActivityMainFlavor.class).setup().get();
        assertTrue(passTime(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.notice_force_update), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(passTime(activity::isFinishing));
        // The activity the confirm starts is read after isFinishing, so the VIEW intent for the
        // download is already queued.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://downloads.example/startup.apk", opened.getDataString());
    }
}
