/*
 * Inflates a ViewPager layout, keeps the pager for getViewPager(), and hands itself and its child
 * fragment manager to the hosting ActivityMainFlavor.
 */
package io.telladex.startup

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.ViewPager

class HomeViewPagerFragment : BaseFragment() {

    private var viewPager:ViewPager? = null

    /**
     * Null until onCreateView has run.
     */
    fun getViewPager() = viewPager


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val f = inflater.inflate(R.layout.frag_view_pager, container, false)

        viewPager = f.findViewById(ViewIds.viewPager)


        setContainer(container)

        (activity as ActivityMainFlavor).setHomeFragment(this)
        (activity as ActivityMainFlavor).initMainViewPager(childFragmentManager)


        return f
    }


}
