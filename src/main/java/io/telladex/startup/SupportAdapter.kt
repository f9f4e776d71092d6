/*
 * Feeds a RecyclerView of home cards from the shared SessionStore.instance: an optional deadline
 * card first, then one support card per saved item, then two tutorial banners. getItemCount,
 * getItemViewType, bindBanner, bindSupportItem and findPositionOfKey each recompute the same
 * offset (one when deadlineItems is non-empty, else zero), so adapter positions and savedItems
 * indexes stay in step. Support cards load images, build date labels, and send StartupApi view
 * counts and favorite changes. A successful favorite change edits the session lists and then
 * refreshes the whole home list, because row positions depend on those list sizes.
 */
package io.telladex.startup

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import io.telladex.startup.cards.BannerViewHolder
import io.telladex.startup.cards.DeadlineViewHolder
import io.telladex.startup.cards.SupportViewHolder
import java.util.Calendar

class SupportAdapter(fragmentBase: BaseFragment) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    
    /**
     * Used for sharing and opening links, and cast to FragHome after a favorite change, so the
     * adapter must be created with a FragHome for that path to work.
     */
    private var fragment: BaseFragment
    
    init {
        fragment = fragmentBase
    }
    
    /**
     * The three view-type constants only need to differ from one another; onCreateViewHolder and
     * onBindViewHolder both dispatch on them.
     */
    private val viewTypeSupport = 5642

    private val viewTypeBanner = 6592

    private val viewTypeDeadline = 4692
    
    private fun bindBanner(holder: BannerViewHolder, position: Int) {
        // Every findViewById inside this block searches the banner's own view.
        with(holder.bannerItem) {
            var cls = 0
            val sessionStore = SessionStore.instance
            if(sessionStore.deadlineItems.size > 0) cls++
            val pos = position - sessionStore.savedItems.size - cls

            // pos is the index among the banner rows. With a deadline card and 3 saved items,
            // position 4 gives 4 - 3 - 1 = 0 and shows the first tutorial image, while position 5
            // gives 1 and shows the second.
            if(pos == 0) {
                val imageView: ImageView = findViewById<ImageView>(ViewIds.imageTutorial)
                imageView.setImageResource(R.mipmap.home_tutorial_01)
            }
            else {
                val imageView: ImageView = findViewById<ImageView>(ViewIds.imageTutorial)
                imageView.setImageResource(R.mipmap.home_tutorial_02)
            }
        }
    }

    private fun bindSupportItem(holder: SupportViewHolder, position: Int) {
        with(holder.supportItem) {
            var cls: Int = 0
            val session = SessionStore.instance

            // Subtracting the deadline offset turns the adapter position into a savedItems index,
            // for example position 1 with a deadline card maps to index 0. getSavedItem returns
            // null for an index out of range, and then nothing is bound.
            if(session.deadlineItems.size > 0) cls++
            getSavedItem(position - cls)?. let { item ->
                
                Log.d("Startup", "logo:${item.logoPath}")
                // Logo and banner paths are relative and get appended to a fixed asset host; a
                // blank path skips loading that image.
                if(item.logoPath.isNotBlank() == true) {
                    val url = "https://assets.example" + item.logoPath
                    AppUtils.loadImage(findViewById<ImageView>(ViewIds.support_logo), url, findViewById<ImageView>(ViewIds.support_logo))
                }
                if(item.bannerPath.isNotBlank() == true) {
                    val url = "https://assets.example" + item.bannerPath
                    AppUtils.loadImage(findViewById<ImageView>(ViewIds.support_image), url, findViewById<ImageView>(ViewIds.support_image))
                }
                findViewById<TextView>(ViewIds.support_title).setText(item.name)
                findViewById<TextView>(ViewIds.support_url).setText(item.linkUrl)
                // Only the "commercial" group shows the ad attribution label; every other group
                // removes it from the layout with GONE.
                if(item.groupName == "commercial") {
                    findViewById<TextView>(ViewIds.support_ad).setText(resources.getString(R.string.ad_attribution))
                    findViewById<TextView>(ViewIds.support_ad).visibility = View.VISIBLE
                } else {
                    findViewById<TextView>(ViewIds.support_ad).visibility = View.GONE
                }
                val start_date = item.startDate
                val end_date = item.endDate
                // The date label is cleared first so a recycled row keeps no label from an earlier
                // card when neither branch below sets one.
                findViewById<TextView>(ViewIds.support_date).setText("")
                // Dates are digit strings read by position as year, month, day. A start of
                // "202403" with no end date gives "2024.3" in the start label, since toInt drops
                // the leading zero.
                if(start_date.length >= 6 && end_date.isEmpty() == true) {
                    try {
                        val year = start_date.substring(0, 4).toInt()
                        val month = start_date.substring(4, 6).toInt()
                        findViewById<TextView>(ViewIds.support_date).setText(resources.getString(R.string.label_start_at_month).replace("[start_month]", "${year}.${month}"))
                    } catch(e: Exception) {
                        findViewById<TextView>(ViewIds.support_date).setText("")
                    }
                }
                else if(end_date.length >= 8) {
                    try {
                        // An end date of at least 8 characters gives the countdown; any parse
                        // failure falls into the catch and leaves the label blank.
                        val year  = end_date.substring(0, 4).toInt()
                        val month = end_date.substring(4, 6).toInt()
                        val day   = end_date.substring(6, 8).toInt()

                        val cal = Calendar.getInstance()
                        // Calendar months are zero-based, hence month - 1; the deadline counts as
                        // 23:00 local time on the end day.
                        cal.set(year, month - 1, day, 23, 0)
                        val now = System.currentTimeMillis()
                        if(cal.timeInMillis > now) {
                            // Integer division keeps whole days only: 30 hours left gives 1 and
                            // the remaining-days label, while under 24 hours gives 0 and the
                            // last-day label.
                            val left = (cal.timeInMillis - now) /(1000 * 60 * 60 * 24)
                            if(left > 0) {
                                findViewById<TextView>(ViewIds.support_date).setText(resources.getString(R.string.label_remain_days).replace("[days]", left.toString()))
                            }
                            else {
                                findViewById<TextView>(ViewIds.support_date).setText(resources.getString(R.string.label_remain_last_day))
                            }
                        }
                        else {
                            // The passed-deadline label also parses the start date, so a start
                            // date shorter than 8 characters throws here and the catch blanks the
                            // label.
                            val sYear = start_date.substring(0, 4).toInt()
                            val sMonth = start_date.substring(4, 6).toInt()
                            val sDay   = start_date.substring(6, 8).toInt()
                            val time_passed = resources.getString(R.string.label_time_passed)
                            findViewById<TextView>(ViewIds.support_date).text = String.format("${sYear}.${sMonth}.${sDay} - ${year}.${month}.${day} ${time_passed}")
                        }
                    } catch(e: Exception) {
                        findViewById<TextView>(ViewIds.support_date).setText("")
                    }
                }
                val supportText = findViewById<ReadMoreTextView>(ViewIds.support_text)
                supportText.findViewById<ReadMoreTextView>(ViewIds.support_text).apply {
                    setText(item.comment, TextView.BufferType.NORMAL)
                    // Expanding the read-more text reports a count with the same flag pair as the
                    // link click below.
                    setOnStateChangeListener { _, oldState, newState ->
                        if(newState == ReadMoreTextView.State.EXPANDED) {
                            StartupApi.updatePromotionCount(item.key, false, true) {
                                
                            }
                        }
                    }
                }
                // The favorite icon's selected state mirrors whether the session holds this key as
                // saved.
                findViewById<ImageView>(ViewIds.support_favorite).setSelected(session.hasSavedItem(item.key))
                findViewById<ImageView>(ViewIds.support_favorite).setOnClickListener {
                    // The requested state is computed before the call, so the callback sets the
                    // icon to that state whatever the result.
                    val isSelected = !findViewById<ImageView>(ViewIds.support_favorite).isSelected
                    StartupApi.setPromotionFavorite(item.key, isSelected) { key, success ->

                        findViewById<ImageView>(ViewIds.support_favorite).setSelected(isSelected)
                        // On a positive result the item leaves savedItems and every deadline entry
                        // with the same key is removed through the iterator, which allows removal
                        // during the loop.
                        if(success > 0) {
                            session.savedItems.remove(item)
                            val deadlineIt = session.deadlineItems.iterator()
                            while(deadlineIt.hasNext()) {
                                val it = deadlineIt.next()
                                if(it.key == item.key) deadlineIt.remove()
                            }
                            (fragment as FragHome).view?. let {
                                it.findViewById<RecyclerView>(ViewIds.recyclerHome)?. let {
                                    it.adapter?. notifyDataSetChanged()
                                }
                            }
                        }
                    }
                }
                findViewById<ImageView>(ViewIds.support_share).setOnClickListener {
                    fragment.shareText(item.linkUrl)
                }
                findViewById<TextView>(ViewIds.support_share_text).setOnClickListener {
                    fragment.shareText(item.linkUrl)
                }
                // The view count is formatted with AppUtils.formatAmount before it is shown.
                val price = AppUtils.formatAmount(item.viewCount)
                findViewById<TextView>(ViewIds.textViewSee).setText("${price}")
                // A link tap first reports a count, then hands the URL to the fragment to open.
                findViewById<Button>(ViewIds.support_link).setOnClickListener {
                    Log.d("Startup", "linkurl:${item.linkUrl}")
                    StartupApi.updatePromotionCount(item.key, false, true) {
                        
                    }
                    fragment.openUrl(item.linkUrl)
                }
                
                // Count each item's first display only once per session
                val key = item.key
                // session.viewedKeys remembers keys already reported, so scrolling back to an item
                // sends no second count.
                val saves = session.viewedKeys
                if(saves[key] == null) {
                    saves[key] = key
                    StartupApi.updatePromotionCount(key, true, false) {
                        
                    }
                }
                 
            }
        }
    }

    private fun bindDeadlineItem(holder: DeadlineViewHolder, position: Int) {
        // A fresh DeadlineListAdapter is built on each bind from the current deadlineItems.
        val adapter = DeadlineListAdapter(fragment, SessionStore.instance.deadlineItems)
        holder.deadlineItem.findViewById<ListView>(ViewIds.cardDeadlineListView).adapter = adapter
        var totalHeight: Int = 0
        // Each row is measured unconstrained and the heights are summed so the nested ListView can
        // be sized to show all rows inside the RecyclerView.
        for(i in 0..(adapter.getCount() - 1)) {
            val listItem: View = adapter.getView(i, null, holder.deadlineItem.findViewById<ListView>(ViewIds.cardDeadlineListView))
            listItem.measure(0, 0)
            totalHeight += listItem.measuredHeight
        }
        val params = holder.deadlineItem.findViewById<ListView>(ViewIds.cardDeadlineListView).layoutParams
        // Dividers sit only between rows, hence count - 1: three 100px rows with a 2px divider
        // give 300 + 4 = 304.
        params.height = (totalHeight + (holder.deadlineItem.findViewById<ListView>(ViewIds.cardDeadlineListView).dividerHeight * (adapter.getCount() - 1)))
        holder.deadlineItem.findViewById<ListView>(ViewIds.cardDeadlineListView).layoutParams = params
    }
    /**
     * Two banner rows always follow the saved items, plus one for the deadline card when
     * deadlineItems has entries. This count must match the layout used by getItemViewType.
     */
    override fun getItemCount(): Int {
        // With a deadline card and 3 saved items this gives 2 + 3 + 1 = 6 rows.
        var cls: Int = 0
        val session = SessionStore.instance
        if(session.deadlineItems.size > 0) cls++
        return (2 + session.savedItems.size + cls)
    }

    /**
     * Row order is: the deadline card at position 0 when deadlineItems is non-empty, then one row
     * per saved item, then banners. With no saved items, every position is a banner.
     */
    override fun getItemViewType(position: Int): Int {
        val sessionStore = SessionStore.instance
        if(sessionStore.savedItems.size > 0) {
            var cls = 0
            if(sessionStore.deadlineItems.size > 0) {
                cls++
                if(position == 0) return viewTypeDeadline
            }
            // With a deadline card and 2 saved items, cls is 1, so positions 1 and 2 are support
            // cards and positions 3 and 4 are banners.
            return if(position < (cls + sessionStore.savedItems.size)) viewTypeSupport else viewTypeBanner
        }

        return viewTypeBanner
    }
    
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Positions equal to NO_POSITION are ignored; other positions dispatch on the holder's
        // view type.
        if(position != RecyclerView.NO_POSITION) {
            val     viewType    = holder.itemViewType
            if(viewType == viewTypeSupport) {
                bindSupportItem(holder as SupportViewHolder, position)
            }
            else if(viewType == viewTypeBanner) {
                bindBanner(holder as BannerViewHolder, position)
            }
            else if(viewType == viewTypeDeadline) {
                bindDeadlineItem(holder as DeadlineViewHolder, position)
            }
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val     context     =   parent.context
        val     inflater    =   LayoutInflater.from(context)

        // Each view type inflates its own card layout with attachToRoot false, since the
        // RecyclerView attaches the view itself.
        return if (viewType == viewTypeSupport) {
            val v = inflater.inflate(R.layout.card_support_item, parent, false)
            SupportViewHolder(v)
        } else if(viewType == viewTypeBanner) {
            val v = inflater.inflate(R.layout.card_banner_item, parent, false)
            BannerViewHolder(v)
        } else if(viewType == viewTypeDeadline) {
            val v = inflater.inflate(R.layout.card_deadline_item, parent, false)
            DeadlineViewHolder(v)
        } else {
            // Any other view type ends in a NullPointerException from null!!.
            null!!
        }
    }

    /**
     * Returns the adapter position of the saved item with this key, or -1 when none matches.
     */
    fun findPositionOfKey(key: String): Int {
        var pos = -1
        val session = SessionStore.instance
        var cls: Int = 0
        if(session.deadlineItems.size > 0) cls++
        val savedSize = session.savedItems.size
        for(i in 0..(savedSize - 1)) {
            val item = SessionStore.instance.savedItems.get(i)
            if(item != null && item.key == key) {
                // The deadline offset is added back: with a deadline card, a match at savedItems
                // index 2 gives position 3.
                pos = i + cls
                break
            }
        }
        return pos
    }

    fun getSavedItem(position: Int): SessionStore.ServiceItem? {
        val session = SessionStore.instance
        // Out-of-range positions, including the negative ones that banner or deadline rows would
        // produce, return null instead of throwing.
        return if((position < 0) || (position >= session.savedItems.size)) null
        else
            session.savedItems.get(position)
    }
}
