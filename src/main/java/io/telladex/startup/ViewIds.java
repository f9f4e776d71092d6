/*
 * Collects the R.id values under the names the rest of the code and the tests use, grouped by
 * layout in comments. Each constant holds only an int, so findViewById with a name whose view is
 * missing from the layout being searched returns null rather than failing here.
 */
package io.telladex.startup;

/**
 * The view ids under the names the code uses. Names that stand for one view of one layout share
 * its id.
 */
public final class ViewIds {
    // activity_main
    public static final int rootLayout = R.id.rootLayout;
    /**
     * MainActivity finds the toolbar by this id for its menu items, back arrow and title.
     */
    public static final int toolbar = R.id.toolbar;
    public static final int tabLayout = R.id.tabLayout;
    // frag_view_pager
    public static final int viewPager = R.id.viewPager;
    // frag_home
    public static final int refreshHomeContent = R.id.refreshHomeContent;
    public static final int recyclerHome = R.id.recyclerHome;
    /**
     * recyclerHomeItem and homeRecyclerView below both resolve to recyclerHome, so all three find
     * the same RecyclerView.
     */
    public static final int recyclerHomeItem = R.id.recyclerHome;
    public static final int homeRecyclerView = R.id.recyclerHome;
    // frag_support
    public static final int refreshSupportContent = R.id.refreshSupportContent;
    /**
     * swipeRefresh is the support layout's refresh view; the home layout's is refreshHomeContent.
     */
    public static final int swipeRefresh = R.id.refreshSupportContent;
    public static final int recyclerSupportItem = R.id.recyclerSupportItem;
    // frag_community, card_community_item
    public static final int recyclerCommnutyItem = R.id.recyclerCommnutyItem;
    public static final int applyButton = R.id.applyButton;
    // card_banner_item, card_deadline_item, deadline_list_item, card_category_item
    public static final int imageTutorial = R.id.imageTutorial;
    public static final int cardDeadlineListView = R.id.cardDeadlineListView;
    public static final int deadlineItemName = R.id.deadlineItemName;
    public static final int deadlineItemDays = R.id.deadlineItemDays;
    public static final int deadlineItemProgress = R.id.deadlineItemProgress;
    public static final int categoryLayout = R.id.categoryLayout;
    // card_support_item
    public static final int support_logo = R.id.support_logo;
    /**
     * Every card view from here to supportLink has a snake_case and a camelCase name holding the
     * same R.id value, so code may use either form.
     */
    public static final int supportLogo = R.id.support_logo;
    public static final int support_image = R.id.support_image;
    public static final int supportImage = R.id.support_image;
    public static final int support_title = R.id.support_title;
    public static final int supportTitle = R.id.support_title;
    public static final int support_url = R.id.support_url;
    public static final int supportUrl = R.id.support_url;
    public static final int support_ad = R.id.support_ad;
    public static final int supportAd = R.id.support_ad;
    public static final int support_date = R.id.support_date;
    public static final int supportDate = R.id.support_date;
    public static final int support_text = R.id.support_text;
    /**
     * Both description names point to support_text rather than to a view of their own; the tests
     * cast that view to ReadMoreTextView.
     */
    public static final int support_description = R.id.support_text;
    public static final int supportDescription = R.id.support_text;
    public static final int support_favorite = R.id.support_favorite;
    public static final int supportFavorite = R.id.support_favorite;
    public static final int support_share = R.id.support_share;
    public static final int supportShare = R.id.support_share;
    public static final int support_share_text = R.id.support_share_text;
    public static final int supportShareText = R.id.support_share_text;
    /**
     * A third name for the share text view besides support_share_text and supportShareText.
     */
    public static final int textViewShare = R.id.support_share_text;
    public static final int support_link = R.id.support_link;
    public static final int supportLink = R.id.support_link;
    public static final int textViewSee = R.id.textViewSee;
    // popup_loading
    public static final int progressBar = R.id.progressBar;
    // frag_account_login
    public static final int scrollViewLogin = R.id.scrollViewLogin;
    public static final int layoutLoginForm = R.id.layoutLoginForm;
    public static final int imageViewLogo = R.id.imageViewLogo;
    public static final int textViewTitle = R.id.textViewTitle;
    public static final int editTextLoginEmail = R.id.editTextLoginEmail;
    public static final int editTextLoginPassword = R.id.editTextLoginPassword;
    public static final int textViewLoginResult = R.id.textViewLoginResult;
    /**
     * Spelled with a capital first letter, the same as the layout id it copies.
     */
    public static final int LoginButton = R.id.LoginButton;
    public static final int buttonForgotPassword = R.id.buttonForgotPassword;
    // frag_account_ready
    public static final int buttonGoogleSignIn = R.id.buttonGoogleSignIn;

    /**
     * Private so the class holds only constants and has no instances.
     */
    private ViewIds() {
    }
}
