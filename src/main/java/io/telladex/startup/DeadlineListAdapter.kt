/*
 * Builds one list row per SessionStore.ServiceItem, showing the partner name, either a
 * remaining-days label or, once the end has passed, the start-to-end range, and a progress bar for
 * the time left. Both dates go through AppUtils.parseDateMillis, which places each one at 23:00
 * local time. Tapping a row asks FragHome's adapter for the position of the item's key and
 * smooth-scrolls the home RecyclerView there, so fragmentBase must be a FragHome.
 */
package io.telladex.startup

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * Rows take the start date from getStartDate() and the end date from getEndDate(), both as yyyyMMdd.
 */
class DeadlineListAdapter(

    private val fragmentBase: BaseFragment,
    private val data: ArrayList<SessionStore.ServiceItem>


) : BaseAdapter() {

    override fun getItem(i: Int): SessionStore.ServiceItem? {
        return data[i]
    }

    override fun getItemId(position: Int): Long {

        return position.toLong()
    }

    override fun getCount(): Int {

        Log.d("Startup", "getCount:${data.size}")
        return data.size
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val layout: Int =
            R.layout.deadline_list_item
        val view: View =
            LayoutInflater.from(parent.context).inflate(layout, parent, false)

        val item = getItem(position)
        if (item != null) {
            view.findViewById<TextView>(ViewIds.deadlineItemName).text =
                item.getPartnerName()
            val remainDay = view.findViewById<TextView>(ViewIds.deadlineItemDays).apply {
                // The raw end date is only a starting value, and each branch below replaces it.
                text = item.getEndDate()
            }

            val start = item.getStartDate()
            val end = item.getEndDate()

            val startTime = AppUtils.parseDateMillis(start)
            val endTime = AppUtils.parseDateMillis(end)


            val now = System.currentTimeMillis()
            if (endTime > now) {
                val timeDiff = endTime - now

                // Whole days come from integer division: 36 hours left gives 1, and under 24 hours
                // gives 0, which shows the last-day label.
                val remain = timeDiff / (60 * 60 * 1000 * 24)
                if (remain > 0) {
                    // The "[days]" placeholder in the resource string is replaced by the count.
                    remainDay.text =
                        fragmentBase.resources.getString(R.string.label_remain_days).replace(
                            "[days]",
                            remain.toString()
                        )

                } else {
                    remainDay.text =
                        fragmentBase.resources.getString(R.string.label_remain_last_day)

                }

            } else {
                // Reached when the end has passed or failed to parse (0). toInt drops leading
                // zeros, so month "03" prints as 3; strings shorter than eight characters throw
                // and leave the text empty.
                try {
                    val y1 = end.substring(0, 4).toInt()
                    val m1 = end.substring(4, 6).toInt()
                    val d1 = end.substring(6, 8).toInt()
                    val y2 = start.substring(0, 4).toInt()
                    val m2 = start.substring(4, 6).toInt()
                    val d2 = start.substring(6, 8).toInt()
                    remainDay.text = String.format("$y2.${m2}.${d2} - $y1.${m1}.${d1} ${
                        fragmentBase.resources.getString(R.string.label_time_passed)
                    }")
                } catch (e: Exception) {
                    Log.e("Startup", "시간변한 에러 : ${e}")
                    remainDay.text = String.format("")
                }
            }


            if (startTime > 0 && endTime > 0) {

                // Remaining time as a percentage of 30 days: 15 days left gives 50, more than 30
                // days is capped at 100, and anything at or under zero, including the last 7.2
                // hours, is raised to 3 so a sliver stays visible.
                val prog = ((endTime - now).toFloat() / (30 * 24 * 60 * 60 * 1000L) * 100).toInt()
                var p = if (prog <= 100) prog else 100
                if (p <= 0) p = 3

                view.findViewById<ProgressBar>(ViewIds.deadlineItemProgress).apply {
                    progress = p;
                    secondaryProgress = 0
                }
            } else {
                view.findViewById<ProgressBar>(ViewIds.deadlineItemProgress).apply {
                    progress = 0;
                    secondaryProgress = 0
                }
            }

            // Rotated half a turn so the bar fills from the opposite side.
            view.findViewById<ProgressBar>(ViewIds.deadlineItemProgress).rotation = 180.0f



            // listener
            view.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {

                    // Only a positive position scrolls; null or 0 does nothing.
                    val p = (fragmentBase as FragHome).getAdapter()?.findPositionOfKey(item.getKey())
                    if(p != null && p > 0){
                        val rv = (fragmentBase as FragHome).findViewCached(ViewIds.homeRecyclerView) as RecyclerView
                        rv.smoothScrollToPosition(p)
                    }


                }
            })
        }

        return view
    }


}
