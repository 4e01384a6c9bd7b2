/*
 * Shows a grid of categories: in main mode the visible top-level categories in ascending
 * sortOrder, otherwise the visible sub-categories of the category whose id was passed in.
 * Arguments written by newInstance are read in onCreate. The grid and adapter are built in
 * onViewCreated. Only then does onActivityCreated fill the categories list and hand it to the
 * adapter, so that order matters. Categories with no items, counted recursively through their
 * sub-categories, are left out. Tapping a category opens an ItemsFragment, and tapping its
 * sub-categories button opens another CategoriesFragment for that category.
 */
package com.aldatix.category

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.GridView
import com.aldatix.R
import com.aldatix.base.BaseFragment
import com.aldatix.item.fragment.ItemsFragment
import com.aldatix.models.Category
import com.aldatix.shared.utils.Pages
import com.aldatix.shared.utils.Utils
import io.realm.Sort
import kotlin.jvm.JvmStatic

class CategoriesFragment : BaseFragment(), CategoryAdapter.Delegate {

    lateinit var listView: GridView

    lateinit var adapter: CategoryAdapter

    var categories = ArrayList<Category>()

    var isMain = true

    var parentCategoryId: String? = null

    companion object {

        const val Tag = "CategoriesFragment"

        const val kIsMain = "kIsMain"

        const val kParentCategoryId = "kParentCategoryId"

        @JvmStatic
        fun newInstance(isMain: Boolean, parentCategoryId: String?): CategoriesFragment {
            val fragment = CategoriesFragment()
            val args = Bundle()
            args.putBoolean(kIsMain, isMain)
            args.putString(kParentCategoryId, parentCategoryId)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without arguments the defaults stay in place: main mode and a null parent id.
        arguments?.let { args ->
            isMain = args.getBoolean(kIsMain, true)
            parentCategoryId = args.getString(kParentCategoryId, "")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_categories, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        listView = view.findViewById(R.id.listView)
        adapter = CategoryAdapter(realm, context)
        listView.adapter = adapter
        adapter.delegate = this
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Cleared first so that a repeated call rebuilds the list instead of appending duplicates
        // to the list this fragment keeps.
        categories.clear()
        if (isMain) {
            title = Pages.CATEGORIES

            // The query already drops hidden categories, but the loop below still checks isMain
            // and whether the category has any items at all.
            var categoryData = realm.where(Category::class.java).equalTo("isHidden", false).findAll()
                .sort("sortOrder", Sort.ASCENDING)
            categoryData.forEach {
                // For example, a main category with no items of its own but a sub-category holding
                // 3 items counts 3 and is shown.
                if (it.isMain && !it.isHidden && itemsSize(it) > 0) {
                    categories.add(it)
                }
            }

        } else {
            val category =
                realm.where(Category::class.java).equalTo("id", parentCategoryId).findFirst()

            // Sub-categories are kept in their stored order, not resorted, and each is still
            // filtered for items and visibility.
            category?.subCategories?.let {
                val size = it.size
                for (i in 0 until size) {
                    it[i]?.let {
                        if (itemsSize(it) > 0) {
                            if (!it.isHidden) {
                                categories.add(it)
                            }
                        }
                    }
                }
                // The title comes from the unfiltered sub-category list: it is the name of the
                // first parent of the first sub-category.
                title = it.first()?.parentCategories?.first()?.name
            }
        }
        prepareListView()
    }

    private fun prepareListView() {
        // Portrait gives 2 columns and any other orientation gives 3. The value is stored in the
        // shared Utils field before being applied to the grid.
        if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            Utils.columnCountCatgory = 2
        } else {
            Utils.columnCountCatgory = 3
        }

        listView.numColumns = Utils.columnCountCatgory
        adapter.loadDataSet(categories)
    }

    // Counts the items of the category and, recursively, of all its sub-categories.
    private fun itemsSize(category: Category): Int {
        // Walks the whole sub-tree, so the cost grows with the number of descendants. For example,
        // 2 own items plus a sub-category with 3 items and a grandchild with 0 returns 5.
        var size = 0
        size += category.getItems(realm).size
        if (category.subCategories.size > 0) {
            category.subCategories.forEach {
                size += itemsSize(it)
            }
        }
        return size
    }

    override fun onReceivedBasketUpdated() {
    }

    override fun onInterceptActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    }

    override val fragmentTag: String get() {
        return Tag
    }

    override fun onClickedCategory(clickedCategory: Category?) {
        clickedCategory?.let {
            // For a non-main category, the ItemsFragment receives the first parent's id plus the
            // clicked id. For a main category, both ids are the same.
            val category: Category? = if (!it.isMain) {
                it.parentCategories?.first()
            } else {
                clickedCategory
            }

            category?.id?.let {
                val fragment: BaseFragment = ItemsFragment.newInstanceForCategories(it, clickedCategory.id)
                pushFragment(fragment)
            }
        }
    }

    /**
     * Opens a new CategoriesFragment in sub-category mode with this category as parent. A null
     * category does nothing.
     */
    override fun onClickedSubCategoriesButton(category: Category?) {
        if (category != null) {
            pushFragment(newInstance(false, category.id))
        }
    }
}
