/*
 * Shows two tabs, campaigns and new items, in one RecyclerView, with an app bar button that
 * switches between a paged horizontal carousel and a vertical list or grid. The chosen style is
 * saved under kListStylePaged and defaults to paged. onViewCreated binds the views and labels the
 * tabs. onActivityCreated then wires the style button, creates the snap helper, applies the saved
 * style and starts listening for tab changes. changeStyle swaps the layout manager and calls
 * setPage, which builds a new adapter for the tab held in selectedTabPosition.
 */
package com.aldatix.campaign

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.aldatix.EdafApplication
import com.aldatix.R
import com.aldatix.base.BaseFragment
import com.aldatix.main.activity.MainActivity
import com.aldatix.managers.AppLocalizations
import com.aldatix.shared.utils.Utils
import com.aldatix.shared.views.EdafAppBar
import com.google.android.material.tabs.TabLayout
import kotlin.jvm.JvmStatic

class CampaignsFragment : BaseFragment() {

    /**
     * Kept so that a style change redraws the same tab. It starts at 0, the campaigns tab.
     */
    private var selectedTabPosition: Int = 0

    fun isCampaignsPaged(): Boolean {
        return EdafApplication.getSettingProvider().getBoolean(kListStylePaged, true)
    }

    fun setCampaignsPaged(value: Boolean) {
        EdafApplication.getSettingProvider().putBoolean(kListStylePaged, value)
    }

    override val fragmentTag: String
        get() = Tag

    private var mainActivity: MainActivity? = null

    private var tabLayout: TabLayout? = null
    private var snapHelper: PagerSnapHelper? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is MainActivity) {
            mainActivity = context
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_campaigns, container, false)
    }

    lateinit var recyclerView: RecyclerView
    lateinit var mLayoutManager: RecyclerView.LayoutManager

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        tabLayout = view.findViewById(R.id.tab_layout)

        recyclerView = view.findViewById(R.id.recycleView)

        // The layout must define at least two tabs, otherwise the !! below throws.
        val firstTab = tabLayout!!.getTabAt(0)
        val secondTab = tabLayout!!.getTabAt(1)

        firstTab!!.text = AppLocalizations.get("Campaigns")
        secondTab!!.text = AppLocalizations.get("NewItem")
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        appBar?.styleButton?.apply {
            visibility = View.VISIBLE
            setOnClickListener {
                // The new value is saved before changeStyle runs, so changeStyle and setPage read
                // the flipped setting.
                setCampaignsPaged(!isCampaignsPaged())
                changeStyle(isCampaignsPaged())
            }
        }

        // This must exist before the first changeStyle, which dereferences snapHelper with !!.
        snapHelper = PagerSnapHelper()
        changeStyle(isCampaignsPaged())

        tabLayout!!.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                selectedTabPosition = tab.position
                setPage(selectedTabPosition)
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {

            }

            override fun onTabReselected(tab: TabLayout.Tab) {

            }
        })
        // The initial render: on first creation selectedTabPosition is 0, so the campaigns adapter
        // is shown.
        setPage(selectedTabPosition)
    }

    override fun onDestroyView() {
        super.onDestroyView()

        appBar?.let {
            // The style button is visible only while this fragment's view exists;
            // onActivityCreated turns it on.
            it.styleButton.visibility = View.GONE
        }
    }

    /**
     * Any index other than 0 shows new items. Each adapter receives !isCampaignsPaged(), which is
     * true in list or grid mode. A new adapter is built on every call.
     */
    fun setPage(selectedTabIndex: Int) {
        if (selectedTabIndex == 0) {
            title = AppLocalizations.get("Campaigns")
            recyclerView.adapter = CampaignsAdapter(realm, !isCampaignsPaged())
        } else {
            title = AppLocalizations.get("NewItem")
            recyclerView.adapter = NewItemsAdapter(realm, !isCampaignsPaged())
        }
    }

    fun changeStyle(isPaged: Boolean) {
        appBar?.let {
            // The icon shows the style a tap would switch to: the list icon while paged, the
            // carousel icon otherwise. It reads the stored setting, not isPaged.
            it.styleButton?.setImageResource(
                if (!isCampaignsPaged()) R.drawable.ic_view_carousel_black_24dp else R.drawable.ic_format_list_bulleted_black_24dp
            )
        }

        if (isPaged) {
            mLayoutManager = LinearLayoutManager(context,
                RecyclerView.HORIZONTAL, false)
            recyclerView.layoutManager = mLayoutManager
            // On phones the snap helper stops a fling one item at a time; on tablets the paged row
            // scrolls freely.
            if (!Utils.isTablet()) {
                snapHelper!!.attachToRecyclerView(recyclerView)
            }
            recyclerView.setItemAnimator(DefaultItemAnimator())
        } else {
            // Passing null detaches the snap helper from the RecyclerView it was attached to, so
            // vertical scrolling does not snap.
            snapHelper!!.attachToRecyclerView(null)
            recyclerView.setItemAnimator(null)
            // Tablets get a two-column grid and phones a single column.
            mLayoutManager = if (Utils.isTablet()) {
                GridLayoutManager(context, 2)
            } else {
                LinearLayoutManager(context, RecyclerView.VERTICAL, false)
            }
            recyclerView.layoutManager = mLayoutManager
        }

        // The adapter is rebuilt because its constructor takes the layout flag.
        setPage(selectedTabPosition)
    }

    /**
     * Redraws every row of the current adapter after the basket changes.
     */
    override fun onReceivedBasketUpdated() {
        recyclerView.adapter?.notifyDataSetChanged()
    }

    companion object {
        private var Tag = "CampaignsFragment"
        private var kListStylePaged = "kListStylePaged"

        @JvmStatic
        fun newInstance(): CampaignsFragment {
            val fragment = CampaignsFragment()
            val arguments = Bundle()
            fragment.arguments = arguments
            return fragment
        }

        /**
         * Returns the same string as fragmentTag.
         */
        val tag: String
            get() = Tag
    }

    override fun onInterceptActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    }
}
