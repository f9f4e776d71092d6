/*
 * Builds one swipeable promotion card per ServiceItem for a ViewPager, filling in images, texts,
 * an ad label, a date line and favorite, share and link actions. The constructor copies the list
 * and gets a LayoutInflater from the fragment's context, so the fragment must already have a
 * context. instantiateItem inflates and binds a fresh card, adds it to the container and returns
 * it as the page key; destroyItem removes that same view. The SessionStore singleton is shared by
 * all cards: it gives the saved state and records which keys were already counted as viewed.
 */
package io.telladex.startup

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import io.telladex.startup.SessionStore.ServiceItem
import java.util.Calendar

class SupportPagerAdapter(items: List<ServiceItem>?, fragment: BaseFragment) : PagerAdapter() {
    private val fragment: BaseFragment;
    private val items = ArrayList<ServiceItem?>();
    private val inflater: LayoutInflater;

    init {
        this.fragment = fragment;
        // A null or empty list leaves items empty, so getCount returns 0 and no page is built.
        if (items != null && items.isNotEmpty()) {
            this.items.addAll(items);
        }
        val tmpInflater = this.fragment.context?.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The cast throws when the fragment has no context, because the safe call then yields
        // null.
        inflater = tmpInflater as LayoutInflater;
    }

    override fun isViewFromObject(view: View, any: Any): Boolean {
        // Works because instantiateItem returns the inflated view itself as the page key.
        return view === any;
    }

    override fun getCount(): Int {
        return items.size
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // The view is not attached here; it is added to the container only once binding is done.
        val itemView = inflater.inflate(R.layout.card_support_item, container, false);
        val holder = ViewHolder(itemView);

        // A null entry still yields an empty card that is added and returned.
        val promot = items[position];
        if (promot != null) {
            var url: String;
            Log.d("Startup", "logo:" + promot.getLogoPath());
            // Blank paths skip loading, so the image views keep whatever the layout gives them.
            if (!promot.getLogoPath().isBlank()) {
                url = "https://images.example" + promot.getLogoPath();
                AppUtils.loadImage(holder.supportItem.findViewById(ViewIds.support_logo), url, holder.supportItem.findViewById(ViewIds.support_logo));
            }
            if (!promot.getBannerPath().isBlank()) {
                url = "https://images.example" + promot.getBannerPath();
                AppUtils.loadImage(holder.supportItem.findViewById(ViewIds.support_image), url, holder.supportItem.findViewById(ViewIds.support_image));
            }

            holder.supportItem.findViewById<TextView>(ViewIds.support_title).setText(promot.getName());
            holder.supportItem.findViewById<TextView>(ViewIds.support_url).setText(promot.getLinkUrl());

            holder.supportItem.findViewById<TextView>(ViewIds.support_title).setText(promot.getName());
            holder.supportItem.findViewById<TextView>(ViewIds.support_url).setText(promot.getLinkUrl());

            // Only the exact group name "commercial" shows the attribution; any other value hides
            // the label entirely.
            if (promot.getGroupName() == "commercial") {
                holder.supportItem.findViewById<TextView>(ViewIds.support_ad).setText(holder.supportItem.getResources().getString(R.string.ad_attribution));
                holder.supportItem.findViewById<TextView>(ViewIds.support_ad).setVisibility(View.VISIBLE);
            } else {
                holder.supportItem.findViewById<TextView>(ViewIds.support_ad).setVisibility(View.GONE);
            }

            val startDate = promot.getStartDate();
            val endDate = promot.getEndDate();


            // With at least 6 start characters and no end date, only year and month show: "202403"
            // gives "2024.3", since toInt drops the leading zero.
            if (startDate.length >= 6 && endDate.length == 0) {
                try {
                    val year = startDate.substring(0, 4).toInt();
                    val month = startDate.substring(4, 6).toInt();
                    holder.supportItem.findViewById<TextView>(ViewIds.support_date).text = holder.supportItem.getResources().getString(R.string.label_start_at_month).replace("[start_month]", "${year}.${month}");
                } catch(error: Exception) {
                    holder.supportItem.findViewById<TextView>(ViewIds.support_date).text = "";
                }
            } else {
                // An end date needs yyyyMMdd with at least 8 characters; shorter values fall
                // through to an empty date line.
                if (endDate.length >= 8) {
                    Log.d("Startup", "endDate:" + endDate);
                    try {
                        // Calendar months are zero-based
                        val endMonth = endDate.substring(4, 6).toInt() - 1;
                        val endDay = endDate.substring(6, 8).toInt();
                        val endYear = endDate.substring(0, 4).toInt();

                        val calendarEnd = Calendar.getInstance();
                        // The end moment is 23:00 local time on the end day, and the seconds keep
                        // their current value from getInstance.
                        calendarEnd.set(endYear, endMonth, endDay, 23, 0);
                        val endTimeStamp = calendarEnd.timeInMillis //gets date in milliseconds;

                        val timestamp = System.currentTimeMillis();
                        if (endTimeStamp > timestamp) {
                            // Integer division floors to whole days: 2.5 days left shows 2, and
                            // anything under one day gives 0 and the last-day label.
                            val diff = (endTimeStamp - timestamp) / (24 * 60 * 60 * 1000);
                            if (diff > 0) {
                                holder.supportItem.findViewById<TextView>(ViewIds.support_date).text = holder.supportItem.getResources().getString(R.string.label_remain_days).replace("[days]", diff.toString());
                            } else {
                                holder.supportItem.findViewById<TextView>(ViewIds.support_date).text = holder.supportItem.getResources().getString(R.string.label_remain_last_day);
                            }
                        } else {
                            // Once the end has passed, the start date also needs 8 characters; a
                            // shorter one throws, and the catch clears the date view.
                            val year = startDate.substring(0, 4).toInt();
                            // The month is reduced by one and restored at output, so "20240105"
                            // ending "20240120" prints "2024.1.5 - 2024.1.20".
                            val month = startDate.substring(4, 6).toInt() - 1;
                            val date = startDate.substring(6, 8).toInt();
                            holder.supportItem.findViewById<TextView>(ViewIds.support_date).setText(String.format("${year}.${month + 1}.${date} - ${endYear}.${endMonth + 1}.${endDay}"));
                        }
                    } catch(error: Exception) {
                        holder.supportItem.findViewById<TextView>(ViewIds.support_date).text = "";
                    }
                } else {
                    // Reached when the end date is shorter than 8 characters, or when the
                    // start-only case does not apply.
                    holder.supportItem.findViewById<TextView>(ViewIds.support_date).text = "";
                }
            }

            holder.supportItem.findViewById<ReadMoreTextView>(ViewIds.support_description).setText(promot.getComment());

            val session = SessionStore.instance;
            // The icon's selected state mirrors whether the session already holds this key.
            holder.supportItem.findViewById<ImageView>(ViewIds.support_favorite).setSelected(session.hasSavedItem(promot.getKey()));
            holder.supportItem.findViewById<ImageView>(ViewIds.support_favorite).setOnClickListener(View.OnClickListener {
                // The target state is the inverse of what the icon shows at the time of the click.
                val isFavor = !holder.supportItem.findViewById<ImageView>(ViewIds.support_favorite).isSelected();
                // The icon changes only in the callback after the API call, which then reloads
                // page 1 of the favorite list.
                StartupApi.setPromotionFavorite(promot.getKey(), isFavor, { _: Int, _: Int ->
                    run {
                        holder.supportItem.findViewById<ImageView>(ViewIds.support_favorite).setSelected(isFavor);
                        StartupApi.loadPromotionPage("favorite", 1, {});
                    }
                });
            });

            holder.supportItem.findViewById<ImageView>(ViewIds.support_share).setOnClickListener(View.OnClickListener {
                fragment.shareText(promot.getLinkUrl());
            });

            holder.supportItem.findViewById<TextView>(ViewIds.textViewShare).setOnClickListener(View.OnClickListener {
                fragment.shareText(promot.getLinkUrl());
            });
            val title = AppUtils.formatAmount(promot.getViewCount());
            holder.supportItem.findViewById<TextView>(ViewIds.textViewSee).setText(title);
            // The click is reported with the flags false and true before the link opens through
            // the fragment.
            holder.supportItem.findViewById<Button>(ViewIds.support_link).setOnClickListener(View.OnClickListener {
                Log.d("Startup", "linkurl:" + promot.getLinkUrl());
                StartupApi.updatePromotionCount(promot.getKey(), false, true, {});
                fragment.openUrl(promot.getLinkUrl());
            });

            // viewedKeys is used as a set: only the first binding of a key reports a view (flags
            // true and false), so swiping back to a rebuilt page does not count again.
            val label = session.viewedKeys.get(promot.getKey());
            if(label == null) {
                session.viewedKeys.put(promot.getKey(), promot.getKey());
                StartupApi.updatePromotionCount(promot.getKey(), true, false, {
                    run {

                    }
                });
            }
        }
        container.addView(itemView);
        return itemView;
    }

    override fun destroyItem(container: ViewGroup, position: Int, any: Any) {
        // Removes exactly the view that instantiateItem added for this position.
        val view = any as View;
        container.removeView(view);
    }

    /**
     * Holds the card_support_item child of the inflated root; every lookup during binding goes
     * through it.
     */
    inner class ViewHolder {
        val supportItem: View;

        constructor(rootView: View) {
            supportItem = rootView.findViewById(R.id.card_support_item);
        }
    }
}
