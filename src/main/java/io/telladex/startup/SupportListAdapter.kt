/*
 * Feeds a RecyclerView for a SupportFragment: row 0 is a category bar of buttons, row 1 is a slide
 * pager when SessionStore.instance.itemsByRegion has entries for the fragment's groupName, and the
 * remaining rows are support cards taken from itemsByCategory under the same groupName.
 * getHeaderCount decides whether one or two header rows come first, and getItemCount,
 * getItemViewType and getSupportInfo all shift positions by it, so the two maps must agree while
 * the list is shown. onCreateViewHolder inflates one layout per view type, and onBindViewHolder
 * dispatches to the matching bind method. A category click changes the fragment's subgroup and
 * groupName and asks it to refresh, which changes what every position maps to. Slide pages are
 * remembered per position across recycling.
 */
package io.telladex.startup

import android.graphics.Color
import android.os.Build
import android.util.Log
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.nex3z.flowlayout.FlowLayout
import io.telladex.startup.SessionStore.ServiceItem
import io.telladex.startup.cards.CategoryViewHolder
import io.telladex.startup.cards.SlidesViewHolder
import io.telladex.startup.cards.SupportViewHolder
import java.util.Calendar

/**
 * The fragment must be a SupportFragment: every data lookup casts it, and any other BaseFragment
 * throws ClassCastException on the first call that needs the group name.
 */
class SupportListAdapter(private var fragment: BaseFragment) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * The three view-type values only need to differ from one another; getItemViewType returns
     * them, and onCreateViewHolder and onBindViewHolder compare against them.
     */
    private val supportViewType: Int = 0x0CBC
    private val pagerViewType: Int = 0x210E
    private val categoryViewType: Int = 0x2052
    /**
     * Maps an adapter position to the slide pager's current page. onViewRecycled writes it and
     * bindPagerHolder reads it, so a pager row scrolled away and back reopens on the same page.
     */
    private val pagePositions: HashMap<Int, Int> = HashMap<Int, Int>()
    /**
     * Holds the buttons of the category row that was last built; the click handler walks this list
     * to clear the selection on every button but the clicked one.
     */
    private val categoryButtons: ArrayList<Button> = ArrayList<Button>()

    private fun bindCategoryHolder(holder: CategoryViewHolder, position: Int) {
        // The FlowLayout inside the row holds one button per child of the fragment's group.
        val row = holder.categoryItem.findViewById<FlowLayout>(ViewIds.categoryLayout)

        // Populate
        val supportFragment = fragment as SupportFragment
        val group = supportFragment.group
        // Without a group nothing is built and the row stays empty, so a later bind, after the
        // group is set, still builds it.
        if (group == null) {
            return
        }

        // Buttons are built only while the row is empty, so a rebound category holder keeps its
        // existing buttons and selection. A rebuilt row replaces the old buttons, and the chosen
        // category starts selected.
        if (row.childCount == 0) {
            // Clearing first keeps the buttons of a previous row out of the selection loop in the
            // click handler.
            categoryButtons.clear()
            for (cat in group.children) {
                // The themed wrapper gives the button the FlowLayoutButton style's defaults, and
                // the text appearance is then applied on top.
                val wrapper = ContextThemeWrapper(fragment.requireContext(), R.style.FlowLayoutButton)

                val btn = Button(wrapper)
                androidx.core.widget.TextViewCompat.setTextAppearance(btn, R.style.FlowLayoutButton)

                btn.text = cat.title
                btn.setTextColor(Color.DKGRAY)

                // Kotlin == calls equals on the category, so the chosen one shows selected in red
                // while the rest stay dark gray.
                if (cat == supportFragment.subGroup) {
                    btn.isSelected = true
                    btn.setTextColor(Color.parseColor("#e9433c"))
                }

                val hPadding = btn.resources.getDimensionPixelSize(R.dimen.sub_menu_category_width_margin)
                val vPadding = btn.resources.getDimensionPixelSize(R.dimen.sub_menu_category_height_margin)
                val minWidth = btn.resources.getDimensionPixelSize(R.dimen.sub_menu_category_min_width_margin)

                // Both the TextView minimums and the View minimums are reset, so the button can
                // shrink to its padding; only minimumWidth keeps a floor taken from the dimen
                // resource.
                btn.minWidth = 0
                btn.minHeight = 0
                btn.minimumWidth = minWidth
                btn.minimumHeight = 0 // Set it to 0

                btn.setPadding(hPadding, vPadding, hPadding, vPadding)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // stateListAnimator exists only from Lollipop on, and clearing it removes the
                    // default elevation animation on press.
                    btn.stateListAnimator = null
                }

                btn.setOnClickListener(View.OnClickListener {
                    // The clicked button is marked here, before the loop below, which skips it by
                    // reference and resets every other button in categoryButtons.
                    btn.isSelected = true
                    btn.setTextColor(Color.parseColor("#e9433c"))

                    // setSubGroup and groupName change the key that every lookup in this adapter
                    // uses. refreshFirstPage receives the swipe-refresh view found through
                    // findViewCached, cast as nullable.
                    supportFragment.setSubGroup(cat)
                    supportFragment.groupName = cat.name
                    supportFragment.refreshFirstPage(
                        supportFragment.findViewCached(ViewIds.swipeRefresh) as SwipeRefreshLayout?
                    )

                    for (oldBtn in categoryButtons) {
                        if (btn != oldBtn) {
                            oldBtn.isSelected = false
                            oldBtn.setTextColor(Color.DKGRAY)
                        }
                    }
                })

                row.addView(btn)
                categoryButtons.add(btn)
            }
        }
    }

    private fun bindSupportHolder(holder: SupportViewHolder, position: Int) {
        // getSupportInfo returns null outside the data range, and then the row keeps whatever it
        // showed from an earlier bind.
        val info = getSupportInfo(position)
            ?: return

        Log.d("Startup", "logo:" + info.logoPath)
        // logoPath holds a path appended to the media host; blank values skip the load.
        if (info.logoPath.isNotBlank()) {
            val imgUrl = "https://media.example" + info.logoPath
            AppUtils.loadImage(
                holder.supportItem.findViewById<ImageView>(ViewIds.supportLogo), imgUrl,
                holder.supportItem.findViewById<ImageView>(ViewIds.supportLogo)
            )
        }

        // The banner follows the same rule as the logo and is loaded into supportImage.
        if (info.bannerPath.isNotBlank()) {

            val imgUrl = "https://media.example" + info.bannerPath

            AppUtils.loadImage(
                holder.supportItem.findViewById<ImageView>(ViewIds.supportImage), imgUrl,
                holder.supportItem.findViewById<ImageView>(ViewIds.supportImage)
            )
        }

        holder.supportItem.findViewById<TextView>(ViewIds.supportTitle).setText(info.name)
        holder.supportItem.findViewById<TextView>(ViewIds.supportUrl).setText(info.linkUrl)
        // Shown only when groupName is "commercial"; set to GONE otherwise so a recycled row
        // does not keep the label.
        if (info.groupName == "commercial") {
            holder.supportItem.findViewById<TextView>(ViewIds.supportAd).setText(
                holder.supportItem.resources.getString(
                    R.string.ad_attribution
                )
            )
            holder.supportItem.findViewById<TextView>(ViewIds.supportAd).visibility = View.VISIBLE
        } else {
            holder.supportItem.findViewById<TextView>(ViewIds.supportAd).visibility = View.GONE
        }

        var dateString = info.startDate
        val endDate = info.endDate

        // Cleared before parsing, so any branch that throws or matches nothing leaves an empty
        // date instead of the text of a recycled row.
        holder.supportItem.findViewById<TextView>(ViewIds.supportDate).text = ""
        // startDate is read as yyyyMM and endDate as yyyyMMdd; the start
        // label is used only when there is no end date. Example: "202403" shows as "2024.3", since
        // toInt drops the leading zero.
        if (dateString.length >= 6 && endDate.isEmpty()) {
            try {
                // A non-numeric start throws NumberFormatException, and the catch below blanks the
                // label.
                val year = dateString.substring(0, 4).toInt()
                val month = dateString.substring(4, 6).toInt()

                val text =
                    holder.supportItem.resources.getString(R.string.label_start_at_month)
                holder.supportItem.findViewById<TextView>(ViewIds.supportDate)
                    .setText(text.replace("[start_month]", "$year.$month"))
            } catch (e: Exception) {
                holder.supportItem.findViewById<TextView>(ViewIds.supportDate).setText("")
            }
        } else if (endDate.length >= 8) {
            // Reached only when endDate has at least 8 characters. A non-empty endDate shorter
            // than that falls to the final else and blanks the label.
            Log.d("Startup", "endDate:" + endDate)
            try {
                val endYear = endDate.substring(0, 4).toInt()
                val endMonth = endDate.substring(4, 6).toInt()
                val endDay = endDate.substring(6, 8).toInt()

                val endDateTime = Calendar.getInstance()
                // This is Calendar.set(year, month, day, hour, minute) with a zero-based month.
                // The deadline is 23:00 on the end day, while seconds and milliseconds keep their
                // values from getInstance.
                endDateTime[endYear, endMonth - 1, endDay, 23] = 0
                val endTime = endDateTime.timeInMillis
                val currentTime = System.currentTimeMillis()

                if (endTime > currentTime) {
                    val timeWillPassed = endTime - currentTime
                    // Whole days come from integer division. Example: an end at 23:00 on the 10th,
                    // checked at 10:00 on the 8th, leaves 61 hours, which gives 2. Anything under
                    // 24 hours gives 0 and the last-day label.
                    val days = timeWillPassed / (24 * 3600 * 1000)
                    if (days > 0) {
                        val text =
                            holder.supportItem.resources.getString(R.string.label_remain_days)
                        holder.supportItem.findViewById<TextView>(ViewIds.supportDate)
                            .setText(text.replace("[days]", days.toString()))
                    } else {
                        holder.supportItem.findViewById<TextView>(ViewIds.supportDate).setText(
                            holder.supportItem.resources.getString(
                                R.string.label_remain_last_day
                            )
                        )
                    }
                } else {
                    // Once the end date has passed, startDate must hold at least 8 digits
                    // (yyyyMMdd); a shorter value throws here, the catch swallows it, and the date
                    // text stays empty from the reset above.
                    val year = dateString.substring(0, 4).toInt()
                    val month = dateString.substring(4, 6).toInt()
                    val day = dateString.substring(6, 8).toInt()

                    val text =
                        holder.supportItem.resources.getString(R.string.label_time_passed)
                    // Example: startDate 20240101 and endDate 20240310 show as "2024.1.1 -
                    // 2024.3.10" followed by the passed label.
                    holder.supportItem.findViewById<TextView>(ViewIds.supportDate)
                        .setText(String.format("$year.$month.$day - $endYear.$endMonth.$endDay $text"))
                }
            } catch (e: Exception) {
            }
        } else {
            holder.supportItem.findViewById<TextView>(ViewIds.supportDate).setText("")
        }

        val rtv = holder.supportItem.findViewById<ReadMoreTextView>(ViewIds.supportDescription)
        // The description starts collapsed on every bind. Expanding it sends a count update with
        // the flags (false, true), the same call the link button makes.
        rtv.setTextAndCollapse(info.comment, TextView.BufferType.NORMAL)
        rtv.setOnStateChangeListener { _, _, newState ->
            if (newState == ReadMoreTextView.State.EXPANDED) {
                StartupApi.updatePromotionCount(
                    info.key,
                    false,
                    true
                ) {}
            }
        }

        val setLike = holder.supportItem.findViewById<ImageView>(ViewIds.supportFavorite)
        // The icon's initial state comes from the saved items held in SessionStore.
        val isFavorite = SessionStore.instance.hasSavedItem(info.key)
        setLike.isSelected = isFavorite
        holder.supportItem.findViewById<ImageView>(ViewIds.supportFavorite).setOnClickListener {
            val like = holder.supportItem.findViewById<ImageView>(ViewIds.supportFavorite)

            // The new value is the opposite of the icon's current selection. The icon changes only
            // when the callback reports a positive favorite or action count, and then page 1 of
            // the favorite list is reloaded and its result is ignored.
            val newValue = !like.isSelected
            StartupApi.setPromotionFavorite(
                info.key,
                newValue
            ) { favoriteCount, actionCount ->
                if (favoriteCount > 0 || actionCount > 0) {
                    val setLike = holder.supportItem.findViewById<ImageView>(ViewIds.supportFavorite)
                    setLike.isSelected = newValue
                    StartupApi.loadPromotionPage(
                        "favorite",
                        1
                    ) { Boolean -> }
                }
            }
        }

        // The share icon and its text label both hand linkUrl to the fragment's shareText.
        holder.supportItem.findViewById<ImageView>(ViewIds.supportShare).setOnClickListener { fragment.shareText(info.linkUrl) }

        holder.supportItem.findViewById<TextView>(ViewIds.supportShareText).setOnClickListener { fragment.shareText(info.linkUrl) }

        val text = AppUtils.formatAmount(info.viewCount)

        holder.supportItem.findViewById<TextView>(ViewIds.textViewSee).setText(text)

        holder.supportItem.findViewById<Button>(ViewIds.supportLink).setOnClickListener {
            Log.d("Startup", "linkurl:" + info.linkUrl)

            // Each tap counts before the fragment opens linkUrl.
            StartupApi.updatePromotionCount(
                info.key,
                false,
                true
            ) {}

            fragment.openUrl(info.linkUrl)
        }

        // SessionStore.instance.viewedKeys acts as a seen-set: the (true, false) count call runs only on the first
        // bind of each key while that entry stays in viewedKeys, not on every rebind.
        if (SessionStore.instance.viewedKeys[info.key] == null) {
            SessionStore.instance.viewedKeys[info.key] = info.key
            StartupApi.updatePromotionCount(
                info.key,
                true,
                false
            ) {}
        }
    }

    private fun bindPagerHolder(holder: SlidesViewHolder, position: Int) {
        Log.d("Startup", "configurePagerHolder pos:" + position)

        val pagerInfo = getPagerItem(position)
            ?: return
        // The initial empty list is replaced at once by the region lookup. A missing entry falls
        // back to an empty list, so the pager adapter always gets a non-null list.
        var datas: ArrayList<ServiceItem>? = ArrayList<ServiceItem>()

        val nav = fragment
        val supportFragment = nav as SupportFragment

        datas = SessionStore.instance.itemsByRegion[supportFragment.groupName]
        if (datas == null) {
            datas = ArrayList<ServiceItem>()
        }

        // A new SupportPagerAdapter is built on each bind, so the slides follow the current
        // groupName.
        val adapter = SupportPagerAdapter(datas, nav)
        holder.slidesPager.adapter = adapter
        // The listener of an earlier bind of this row is dropped, so they do not pile up.
        holder.slidesPager.clearOnPageChangeListeners()
        holder.slidesPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            override fun onPageSelected(position: Int) {
            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        })

        // Restores the page that onViewRecycled saved for this position. Without a saved entry,
        // the page is left as the new adapter set it.
        if (pagePositions.containsKey(position)) {
            val value = pagePositions[position]
            holder.slidesPager.setCurrentItem(value!!)
        }
    }

    fun getHeaderCount(): Int {
        // 1: categoryBar, and there is a slide view if get slide datas from the current group

        val supportFragment = fragment as SupportFragment
        var hasSlide = false
        val datas: ArrayList<ServiceItem>? =
            SessionStore.instance.itemsByRegion[supportFragment.groupName]
        // An empty or missing region list counts as no slides. This matches getItemViewType, which
        // puts the pager at position 1 only when that list is non-empty.
        if (datas != null && datas.size > 0) {
            hasSlide = true
        }

        return if (hasSlide) {
            2
        } else {
            1
        }
    }

    fun getSupportInfo(position: Int): ServiceItem? {
        val supportFragment = fragment as SupportFragment
        val datas: ArrayList<ServiceItem>? =
            SessionStore.instance.itemsByCategory[supportFragment.groupName]
        Log.d(
            "Startup",
            "getSelectAdInfo groupname:" + supportFragment.groupName + " pos: " + position
        )
        // Card rows come after the headers. Example: with slides the header count is 2, so
        // position 2 reads index 0, and positions 0 and 1 return null.
        if (datas != null && (position - getHeaderCount()) >= 0 && (position - getHeaderCount()) < datas.size) {
            val info: ServiceItem? = datas[position - getHeaderCount()]
            return info
        }
        return null
    }

    override fun getItemCount(): Int {
        var count = 0
        val supportFragment = fragment as SupportFragment
        val datas: ArrayList<ServiceItem>? =
            SessionStore.instance.itemsByCategory[supportFragment.groupName]
        Log.d(
            "Startup",
            "getItemCount : groupname:" + supportFragment.groupName + ", size:" + datas?.size + " "
        )
        if (datas != null) {
            count += datas.size
        }

        // Headers are counted even when the category list is missing, so position 0 always exists
        // for the category bar.
        return count + getHeaderCount()
    }

    override fun getItemViewType(position: Int): Int {
        val supportFragment = fragment as SupportFragment
        var datas = SessionStore.instance.itemsByRegion[supportFragment.groupName]
        if (datas == null) {
            datas = ArrayList<ServiceItem>()
        }

        // Position 0 is always the category bar, whatever the data holds.
        if (position == 0) {
            return categoryViewType
        } else if (position == 1 && datas.size > 0) {
            return pagerViewType
        } else {
            return supportViewType
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        if (position == RecyclerView.NO_POSITION || position == -1) return

        // The branch follows the holder's view type, which onCreateViewHolder matched to the
        // holder class, so each cast agrees with that type.
        if (holder.itemViewType == supportViewType) {
            val holder = holder as SupportViewHolder
            bindSupportHolder(holder, position)
        } else if (holder.itemViewType == pagerViewType) {
            val holder = holder as SlidesViewHolder
            bindPagerHolder(holder, position)
        } else if (holder.itemViewType == categoryViewType) {
            val holder = holder as CategoryViewHolder
            bindCategoryHolder(holder, position)
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        var holder: RecyclerView.ViewHolder? = null

        // Each view type has its own layout. Any other value leaves holder null, and the !! below
        // throws NullPointerException.
        if (viewType == supportViewType) {
            val rowView = inflater.inflate(R.layout.card_support_item, parent, false)
            holder = SupportViewHolder(rowView)
        } else if (viewType == pagerViewType) {
            val rowView = inflater.inflate(R.layout.item_recycler_pager, parent, false)
            holder = SlidesViewHolder(rowView)
        } else if (viewType == categoryViewType) {
            val rowView = inflater.inflate(R.layout.card_category_item, parent, false)
            holder = CategoryViewHolder(rowView)
        }
        return holder!!

    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        if (holder is SlidesViewHolder) {
            // The page is stored under the holder's adapter position at recycle time, and
            // bindPagerHolder reads it back when that position is bound again.
            pagePositions[holder.getAdapterPosition()] = holder.slidesPager.currentItem
            super.onViewRecycled(holder)
        }
    }


    fun getPagerItem(position: Int): ServiceItem? {
        val supportFragment = fragment as SupportFragment
        val datas: ArrayList<ServiceItem>? =
            SessionStore.instance.itemsByRegion[supportFragment.groupName]

        // The pager row sits at position 1, so it reads index 0 of the region list. Other
        // positions read further in, and positions out of range return null.
        if (datas != null && (position - 1) >= 0 && (position - 1) < datas.size) {
            val info = datas[position - 1]
            return info
        }
        return null
    }
}
