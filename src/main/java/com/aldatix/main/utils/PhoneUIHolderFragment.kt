/*
 * Hosts a tab strip and a ViewPager whose pages are fragments supplied by the host activity. On
 * attach, the activity becomes the FetcherCallback. Once onViewCreated has bound the views,
 * onActivityCreated asks the callback for the page list, shows tabs only when there are two or
 * more pages, and gives the list to FragmentsAdapter. The same list is kept so activity results
 * can be forwarded to every page.
 */
package com.aldatix.main.utils

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.aldatix.R
import com.aldatix.base.BaseFragment
import com.aldatix.main.activity.MainActivity
import com.google.android.material.tabs.TabLayout

class PhoneUIHolderFragment : BaseFragment() {
    companion object {
        const val Tag = "PhoneUIHolderFragment"

        @JvmStatic
        fun newInstance(title: String?): PhoneUIHolderFragment {
            val fragment = PhoneUIHolderFragment()

            val args = Bundle()
            // A null title is stored as an empty string, so the argument is always present.
            args.putString("kFragmentTitle", title ?: "")
            fragment.arguments = args

            return fragment
        }
    }

    interface FetcherCallback {
        fun fetchFragmentsToBePresented() : List<BaseFragment>
    }

    var fetcherCallback: FetcherCallback? = null

    var childFragmentList = ArrayList<BaseFragment>()

    // UI references
    lateinit var tabLayout: TabLayout
    lateinit var viewPager: ViewPager


    /* Lifecycle
    ================================================================================================*/
    override val fragmentTag: String get() {
        return PhoneUIHolderFragment.Tag
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // The host must be MainActivity, which acts as the FetcherCallback; any other host fails
        // at attach time.
        if (context !is MainActivity)
            throw RuntimeException("Fragment router could not be found on context. Missing implementation!!!")

        fetcherCallback = context
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_holder_mobile, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        tabLayout = view.findViewById(R.id.tabLayout)
        // Both lateinit views must be bound here, before onActivityCreated reads them.
        viewPager = view.findViewById(R.id.viewPager)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Prepare the list of fragments to be presented and attach the adapter
        childFragmentList.clear()

        // The list is cleared first so that a repeated call does not add duplicate pages; with no
        // callback the list stays empty.
        fetcherCallback?.let {
            childFragmentList.addAll(it.fetchFragmentsToBePresented())
        }

        // With one page the tabs are hidden and that page's title becomes this fragment's. With
        // zero pages neither branch runs, so the tab strip keeps its layout visibility and the
        // pager is empty.
        if (childFragmentList.size == 1) {
            tabLayout.visibility = View.GONE
            title = childFragmentList[0].title
        } else if (childFragmentList.size > 1) {
            tabLayout.visibility = View.VISIBLE
            tabLayout.setupWithViewPager(viewPager)
        }

        viewPager.adapter = FragmentsAdapter(childFragmentList, childFragmentManager)
    }

    override fun onReceivedBasketUpdated() {
        // Do not update the tabs or title of this fragment when updates happen
    }

    override fun onInterceptActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Every page gets the result in list order, whether or not it is showing.
        for (fragment in childFragmentList) {
            fragment.onInterceptActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Pages come straight from the given list, each fragment's title is its tab label, and only
     * the current page is resumed.
     */
    class FragmentsAdapter(val fragments: List<BaseFragment>, fragmentManager: FragmentManager): FragmentPagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

        override fun getItem(position: Int): Fragment {
            return fragments[position]
        }

        override fun getCount(): Int {
            return fragments.size
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return fragments[position].title
        }

    }
}
