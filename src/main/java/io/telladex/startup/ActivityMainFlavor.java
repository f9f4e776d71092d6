/*
 * Builds the main screen's tab pager from the groups in SessionStore and keeps the push token
 * registered. initMainViewPager creates the adapter on first use and adds one fragment per tab. It
 * records the home, community and support tab positions in SessionStore, then attaches the adapter
 * to the home fragment's ViewPager and the TabLayout. Its page listener uses those recorded
 * positions to pick which fragment to refresh, and each page's link callback forwards events to
 * postEvent. onStart fetches the Firebase token into pushToken. logPushTokenRecreate then
 * registers it on a worker thread, together with the advertising id, until the login state marks
 * it registered.
 */
package io.telladex.startup;

import android.util.Log;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Objects;

public final class ActivityMainFlavor extends MainActivity {

    /**
     * Only the first call, while no adapter exists, builds the tabs. Every call, later ones
     * included, attaches the adapter and tab layout again, adds a new page listener and sets the
     * link callbacks.
     */
    public void initMainViewPager(FragmentManager fragmentManager) {
        MainActivity.TabPagerAdapter adapter = getPagerAdapter();
        if (adapter == null) {
            Log.d("Startup", "ActivityMainFlavor " + "initMainViewPager");
            setPagerAdapter(new MainActivity.TabPagerAdapter(fragmentManager));

            // Starting position for groups in the branch without a home group, where position 0 is
            // taken by the home tab.
            int pageCount = 1;
            boolean hasMenuHome = false;

            // This first pass only detects whether any group has the code "home"; Objects.equals
            // allows a null code.
            Iterator<SessionStore.ItemGroup> groupIterator = SessionStore.instance.getGroups().iterator();

            while(groupIterator.hasNext()) {
                if (Objects.equals(groupIterator.next().getCode(), "home")) {
                    hasMenuHome = true;
                    break;
                }
            }

            int tabIndex;
            Iterator<SessionStore.ItemGroup> groups;
            SessionStore.ItemGroup group;
            SupportFragment supportFragment;
            // With a home group, tabs follow group order exactly and tabIndex counts every group.
            // Example: groups [A, home, community] give A 0, home 1, community 2, so homeTabIndex
            // is 1, communityTabIndex 2 and supportTabIndex 0.
            if (hasMenuHome) {
                tabIndex = 0;

                groups = SessionStore.instance.getGroups().iterator();

                while(groups.hasNext()) {
                    group = groups.next();
                    if (Objects.equals(group.getCode(), "home")) {
                        TabPagerAdapter homeAdapter = getPagerAdapter();
                        if (homeAdapter != null) {
                            Fragment homeFragment = new FragHome();
                            String homeTitle = group.getTitle();
                            homeAdapter.addFragment(homeFragment, homeTitle);
                        }

                        // Records the position of the home tab, which the page listener uses to
                        // find FragHome.
                        SessionStore.instance.setHomeTabIndex(tabIndex);
                    } else {
                        boolean isCommunity = Objects.equals(group.getCode(), "community");
                        if (isCommunity) {
                            TabPagerAdapter communityAdapter = getPagerAdapter();
                            if (communityAdapter != null) {
                                Fragment communityFragment = new CommunityFragment();
                                String communityTitle = group.getTitle();
                                communityAdapter.addFragment(communityFragment, communityTitle);
                            }

                            SessionStore.instance.setCommunityTabIndex(tabIndex);
                        } else {
                            String name = group.getName();
                            String title = group.getTitle();
                            int level = group.getLevel();
                            // The fragment gets the group's level as read here, before the
                            // setLevel call below overwrites it with the tab position.
                            supportFragment = SupportFragment.FACTORY.create(name, title, level);
                            TabPagerAdapter supportAdapter = getPagerAdapter();
                            if (supportAdapter != null) {
                                Fragment fragment = supportFragment;
                                String supportTitle = group.getTitle();
                                supportAdapter.addFragment(fragment, supportTitle);
                            }

                            group.setLevel(tabIndex);
                            // With several support groups the stored index ends as the last one's
                            // position.
                            SessionStore.instance.setSupportTabIndex(tabIndex);
                        }
                    }

                    ++tabIndex;
                }
            } else {
                // Without a "home" group, the home tab comes first and the community tab last.
                TabPagerAdapter homeAdapter = getPagerAdapter();
                if (homeAdapter != null) {
                    Fragment homeFragment = new FragHome();
                    // The title comes from the string resource named menu_home rather than from a
                    // group.
                    String homeTitle = AppUtils.INSTANCE.getStringByName(this,"menu_home");
                    homeAdapter.addFragment(homeFragment, homeTitle);
                }

                SessionStore.instance.setHomeTabIndex(0);

                // Home takes position 0, so groups start at 1. With 3 groups: home 0, groups 1–3,
                // community 4, and communityTabIndex becomes 4.
                for(groups = SessionStore.instance.getGroups().iterator(); groups.hasNext(); ++pageCount) {
                    group = groups.next();
                    String name = group.getName();
                    String title = group.getTitle();
                    int level = group.getLevel();
                    // Every group becomes a SupportFragment here, including one whose code is
                    // "community"; the CommunityFragment tab is added separately after the loop.
                    supportFragment = SupportFragment.FACTORY.create(name, title, level);
                    TabPagerAdapter pagerAdapter = getPagerAdapter();
                    if (pagerAdapter != null) {
                        Fragment fragment = supportFragment;
                        String supportTitle = group.getTitle();
                        pagerAdapter.addFragment(fragment, supportTitle);
                    }

                    // As in the other branch, the level is replaced by the tab position only after
                    // the fragment has been created.
                    group.setLevel(pageCount);
                }

                TabPagerAdapter communityAdapter = getPagerAdapter();
                if (communityAdapter != null) {
                    Fragment communityFragment = new CommunityFragment();
                    String communityTitle = AppUtils.INSTANCE.getStringByName(this,"menu_community");
                    communityAdapter.addFragment(communityFragment, communityTitle);
                }

                // supportTabIndex is left unchanged in this branch.
                SessionStore.instance.setCommunityTabIndex(pageCount);
            }
        }

        // getHomeFragment is looked up again before each step, and a step is skipped when the
        // fragment or its ViewPager is null.
        HomeViewPagerFragment homeViewPager = getHomeFragment();
        ViewPager pager;
        if (homeViewPager != null) {
            pager = homeViewPager.getViewPager();
            if (pager != null) {
                pager.setAdapter(getPagerAdapter());
            }
        }

        homeViewPager = getHomeFragment();
        if (homeViewPager != null) {
            pager = homeViewPager.getViewPager();
            if (pager != null) {
                // Keeps up to three pages on each side of the current one alive instead of
                // recreating them.
                pager.setOffscreenPageLimit(3);
            }
        }

        TabLayout tabLayout = (TabLayout)findViewCached(ViewIds.tabLayout);
        homeViewPager = getHomeFragment();
        ViewPager viewPager = homeViewPager == null ? null : homeViewPager.getViewPager();
        // TabLayout builds its tabs from the adapter's page titles; a null pager is passed when
        // there is no home fragment.
        tabLayout.setupWithViewPager(viewPager);
        homeViewPager = getHomeFragment();
        if (homeViewPager != null) {
            pager = homeViewPager.getViewPager();
            if (pager != null) {
                pager.addOnPageChangeListener((new ViewPager.OnPageChangeListener() {

					@Override
					public void onPageScrolled(int i1, float v1, int i2) {
					}

					@Override
					public void onPageScrollStateChanged(int i) {
					}

					@Override
					public void onPageSelected(int i) {
						// The index is saved first, then compared with the home and community
						// positions recorded while building the tabs; any other position is
						// treated as a support page.
						ActivityMainFlavor.this.setCurrentPageIndex(i);
						SessionStore store = SessionStore.instance;
						if (i == store.getHomeTabIndex()) {
							MainActivity.TabPagerAdapter pagerAdapter = ActivityMainFlavor.this.getPagerAdapter();
							Fragment fragment = pagerAdapter == null ? null : pagerAdapter.getFragment(store.getHomeTabIndex());
							// The instanceof check turns a page of an unexpected type into a no-op
							// instead of a cast failure.
							FragHome fm = fragment instanceof FragHome ? (FragHome) fragment : null;

							if(fm != null)
								fm.checkRefreshUI();

						} else if (i == store.getCommunityTabIndex()) {
							MainActivity.TabPagerAdapter pagerAdapter = ActivityMainFlavor.this.getPagerAdapter();
							Fragment fragment = pagerAdapter == null ? null : pagerAdapter.getFragment(store.getCommunityTabIndex());
							CommunityFragment fm = fragment instanceof CommunityFragment ? (CommunityFragment) fragment : null;

							if(fm != null)
								fm.checkRefreshUI();
						} else {
							MainActivity.TabPagerAdapter pagerAdapter = ActivityMainFlavor.this.getPagerAdapter();
							Fragment fragment = pagerAdapter == null ? null : pagerAdapter.getFragment(i);
							SupportFragment fm = fragment instanceof SupportFragment ? (SupportFragment) fragment : null;

							if(fm != null)
								fm.checkRefreshUI();
						}
					}

                }));
            }
        }

        adapter = getPagerAdapter();
        Integer pageCount = adapter == null ? null : adapter.getCount();
        // The loop covers every page the adapter holds.
        int count = pageCount;

        for(int j = 0; j < count; ++j) {
            MainActivity.TabPagerAdapter pagerAdapter = getPagerAdapter();
            // Every page must be a BaseFragment subclass for this cast to succeed.
            final BaseFragment baseFragment = (BaseFragment)(pagerAdapter == null ? null : pagerAdapter.getFragment(j));

            if (null != baseFragment) {
				final class LinkCallback extends kotlin.jvm.internal.Lambda<kotlin.Unit> implements kotlin.jvm.functions.Function1<String, kotlin.Unit> {
					LinkCallback() {
						super(1);
					}

					public void onEvent(String itEvent) {
						Log.d("Startup", "ViewPagerContainerFragment() event setting:" + baseFragment);
						ActivityMainFlavor.this.postEvent(itEvent);
					}

					@Override
					public kotlin.Unit invoke(String itEvent) {

						onEvent(itEvent);

						return kotlin.Unit.INSTANCE;
					}
				}
                // Each page's events go to postEvent; baseFragment is captured only for the log
                // line.
                baseFragment.setLinkCallback(new LinkCallback());
			}
        }
    }

	public  void fetchPushToken() {
        // getToken completes asynchronously; a failed task leaves pushToken unchanged and skips
        // registration.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<String>() {

  	         @Override
            public final void onComplete(com.google.android.gms.tasks.Task<String> task) {
                Log.w("Startup", "pushNotificationTokenRead. task.isSuccessful:" + task.isSuccessful());
                if (task.isSuccessful()) {
                    String string = task.getResult();
                    if (string == null) {
                        // A successful but null result becomes an empty string, which
                        // logPushTokenRecreate treats as blank and ignores.
                        string = "";
                    }

                    pushToken = string;
                    logPushTokenRecreate();
                }

            }
        });
	}

	@Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so a registration that failed earlier is tried again.
        this.fetchPushToken();
    }

    @Override
    public void logPushTokenRecreate() {
        SessionStore sessionStore = SessionStore.instance;
        // Once registration succeeds, this flag ends every later call here.
        if (sessionStore.getLoginState().isRegistered())
            return;

        if (kotlin.text.StringsKt.isBlank(pushToken))
            return;

        if (sessionStore.getUserSession().isLoggedIn()) {
            // AdvertisingIdClient.getAdvertisingIdInfo blocks and must not be called on the main
            // thread, so the lookup and registration run on a new thread.
            new Thread(() -> {
                try {
                    com.google.android.gms.ads.identifier.AdvertisingIdClient.Info idInfo = com.google.android.gms.ads.identifier.AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());

                    Log.d("Startup", "pushNotificationTokenRegister ad id :" + idInfo.getId());
                    // When idInfo.isLimitAdTrackingEnabled() is true, an empty string is stored instead of the id.
                    if (!idInfo.isLimitAdTrackingEnabled()) {
                        SessionStore innerSession = SessionStore.instance;
                        String adTrackingId = idInfo.getId();
                        innerSession.setAdvertisingId(adTrackingId);
                    } else {
                        SessionStore.instance.setAdvertisingId("");
                    }

                    StartupApi.INSTANCE.registerPushToken(pushToken, SessionStore.instance.getAdvertisingId());
                    // Set only after registerPushToken returns; if anything above throws, the flag
                    // stays false and the next call retries.
                    SessionStore.instance.getLoginState().setRegistered(true);
                } catch (Exception error) {
                    error.printStackTrace();
                }
            }).start();
        }
    }

    @Override
    public View findViewCached(int id) {
	if (this.viewCache == null)
		viewCache = new HashMap<Integer, View>();

	// A view that is not found is stored as null, and a null entry is looked up again on the next
	// call, so only found views are reused.
	View v = (View) viewCache.get(id);
	if (v == null) {
		v = findViewById(id);
		viewCache.put(id, v);
	}

        return v;
    }

	/**
	 * Empty until a token arrives, so logPushTokenRecreate returns early before that.
	 */
	private String pushToken = "";
	/**
	 * Created on the first findViewCached call.
	 */
	private HashMap viewCache;
}
