/*
 * Rule checks that need Android resources and shadows but no backend: ReadMoreTextView cutting and
 * expanding long text, StartupApi.parsePromotions mapping JSON into items, AppUtils formatting
 * amounts and local phone numbers, and the arrays g.q.b.a.a and g.q.b.a.b return for collections.
 * Every test calls the code directly on Robolectric's application context, without building an
 * activity.
 */
package io.telladex.startup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Test
    public void readMoreTruncatesExpandsAndCollapses() {
        Context context = RuntimeEnvironment.getApplication();
        // The view is built on the application context rather than an activity, so AppTheme is set
        // on that context before the view is created.
        context.setTheme(R.style.AppTheme);
        ReadMoreTextView view = new ReadMoreTextView(context, null);
        List<String> changes = new ArrayList<>();
        // The listener is a Kotlin function type, so the Java lambda has to return
        // kotlin.Unit.INSTANCE.
        view.postStateChangeListener((v, from, to) -> {
            changes.add(from + ">" + to);
            return kotlin.Unit.INSTANCE;
        });
        String full = "0123456789".repeat(10);
        view.setText(full, TextView.BufferType.NORMAL);
        // The 100-character text is cut to its first 63 characters with the more_text label
        // appended; clicking switches between this cut and the full text.
        assertEquals(full.substring(0, 63) + context.getString(R.string.more_text), view.getText().toString());
        view.performClick();
        assertEquals(full, view.getText().toString());
        view.performClick();
        assertEquals(full.substring(0, 63) + context.getString(R.string.more_text), view.getText().toString());
        assertEquals(List.of("COLLAPSED>EXPANDED", "EXPANDED>COLLAPSED"), changes);
        // Text that fits is shown as given, with no label added.
        view.setText("short", TextView.BufferType.NORMAL);
        assertEquals("short", view.getText().toString());
        // text given by a layout is cut like any other
        view = new ReadMoreTextView(context, Robolectric.buildAttributeSet().addAttribute(android.R.attr.text, full).build());
        assertEquals(full.substring(0, 63) + context.getString(R.string.more_text), view.getText().toString());
    }

    @Test
    public void parsePromotionsMapsFieldsDropsKeylessAndFailsWhole() throws Exception {
        // The second entry lacks promotion_key, which makes it the one the parse drops.
        JSONArray list = new JSONArray("[{\"promotion_key\":\"a\",\"promotion_name\":\"A\",\"group_name\":\"commercial\",\"view_count\":7,"
                + "\"date_live_from\":\"20260101\",\"date_live_to\":\"20270101\",\"partner_display_name\":\"P\",\"partner_path_logo\":\"/l.png\","
                + "\"link_url\":\"https://a.example\",\"path_banner\":\"/b.png\",\"comment\":\"text\"},{\"promotion_name\":\"no key\"}]");
        List<SessionStore.ServiceItem> items = StartupApi.INSTANCE.parsePromotions("g", 1, list);
        assertEquals(1, items.size());
        SessionStore.ServiceItem item = items.get(0);
        assertEquals(List.of("a", "A", "commercial", "20260101", "20270101", "P", "/l.png", "https://a.example", "/b.png", "text"),
                List.of(item.getKey(), item.getName(), item.getGroupName(), item.getStartDate(), item.getEndDate(), item.getPartnerName(),
                        item.getLogoPath(), item.getLinkUrl(), item.getBannerPath(), item.getComment()));
        // view_count arrives as a JSON number and must come through as the int 7.
        assertEquals(7, item.getViewCount());
        // A non-object element such as 5 empties the whole result, even though the first entry
        // alone would parse.
        assertTrue(StartupApi.INSTANCE.parsePromotions("g", 1, new JSONArray("[{\"promotion_key\":\"a\"}, 5]")).isEmpty());
    }

    @Test
    public void formatAmountGroupsTheWholePart() {
        // Whole parts are grouped in threes with commas; "1234.50" drops its trailing zero to give
        // 1,234.5, and "1234" shows no decimal point.
        assertEquals("1,234", AppUtils.INSTANCE.formatAmount(1234));
        assertEquals("1,234.5", AppUtils.INSTANCE.formatAmount("1234.50"));
        assertEquals("1,234", AppUtils.INSTANCE.formatAmount("1234"));
        assertEquals("0", AppUtils.INSTANCE.formatAmount(0));
    }

    @Test
    public void localPhoneNumberReplacesTheCountryCode() {
        SessionStore.UserSession session = SessionStore.instance.getUserSession();
        // With code 44 stored, the leading 44 is replaced by 0, so 4412345 gives 012345; another
        // prefix such as 82, or an empty number, gives "".
        session.setPhoneCountryCode("44");
        assertEquals("012345", AppUtils.INSTANCE.getLocalPhoneNumber("4412345"));
        assertEquals("", AppUtils.INSTANCE.getLocalPhoneNumber("8212345"));
        assertEquals("", AppUtils.INSTANCE.getLocalPhoneNumber(""));
        // without one stored, the network's country picks the code from CountryCodes
        session.setPhoneCountryCode("");
        // With the network country set to kr, the expected result strips a leading 82 and adds 0,
        // so 821012345678 gives 01012345678.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setNetworkCountryIso("kr");
        assertEquals("01012345678", AppUtils.INSTANCE.getLocalPhoneNumber("821012345678"));
    }

    @Test
    public void collectionCopiesHoldTheElementsRead() {
        List<String> list = List.of("x", "y");
        assertArrayEquals(new Object[] {"x", "y"}, g.q.b.a.a(list));
        // a size that says more than the iterator yields gives an array of the elements read
        assertArrayEquals(new Object[] {"x", "y"}, g.q.b.a.a(new AbstractCollection<String>() {
            @Override public Iterator<String> iterator() { return list.iterator(); }
            @Override public int size() { return 5; }
        }));
        String[] room = {"a", "b", "c", "d"};
        assertSame(room, g.q.b.a.b(list, room));
        assertArrayEquals(new String[] {"x", "y", null, "d"}, room);
        Object[] grown = g.q.b.a.b(list, new String[1]);
        assertEquals(String[].class, grown.getClass());
        assertArrayEquals(new Object[] {"x", "y"}, grown);
    }
}
