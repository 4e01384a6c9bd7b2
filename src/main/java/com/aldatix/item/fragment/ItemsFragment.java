/*
 * Shows items in a ListView in one of two modes, chosen by the "favorite" argument. The first mode
 * flattens a category tree into header rows and item rows. The second lists the liked, non-deleted
 * items. Category mode loads once from onActivityCreated: loadData calls the recursive fillData,
 * which walks the category and its visible subcategories depth-first into one shared list.
 * Favorite mode rebuilds on every onResume. refresh reruns whichever loader applies, while basket
 * updates only redraw the current adapter. In category mode a scroll listener puts the top row's
 * category path into the title, and a subcategory tap in the adapter pushes a CategoriesFragment.
 */
package com.aldatix.item.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.aldatix.R;
import com.aldatix.base.BaseFragment;
import com.aldatix.category.CategoriesFragment;
import com.aldatix.item.adapter.ItemsAdapter;
import com.aldatix.managers.AppLocalizations;
import com.aldatix.managers.Dialog_Manager;
import com.aldatix.models.Category;
import com.aldatix.models.Item;
import com.aldatix.models.ListItem;

import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;

public class ItemsFragment extends BaseFragment implements ItemsAdapter.OnSubCategoryClickListener {

    public static final String TagForFavorites = "FavoriteItemsFragment";
    public static final String TagForItems = "ItemsFragment";

    public ListView listView;

    ItemsAdapter itemsAdapter;
    Dialog_Manager dialogManager;
    public Category category;
    public String selectedCategoryId;
    /**
     * Row index in the flattened list where the selected category's rows begin; fillData writes it
     * and loadData scrolls there.
     */
    int selectedPosition = 0;
    /**
     * Copied from the "favorite" argument in onCreate and used to pick the loader; isFavorites
     * reads the argument itself, so getFragmentTag works even before onCreate.
     */
    private boolean forFavoriteItems = false;

    @Override
    public String getFragmentTag() {
        return this.isFavorites() ? TagForFavorites : TagForItems;
    }

    /**
     * Returns false when there is no arguments bundle or the key is absent, so any fragment not
     * built by newInstanceForFavoriteItems counts as a category list.
     */
    public boolean isFavorites() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            return bundle.getBoolean("favorite", false);
        }
        return false;
    }

    /**
     * Sets no category ids, so onActivityCreated skips the category load and onResume fills the
     * list instead.
     */
    public static ItemsFragment newInstanceForFavoriteItems() {
        ItemsFragment fragment = new ItemsFragment();
        Bundle bundle = new Bundle();
        bundle.putString("kFragmentTitle", AppLocalizations.get("FavoriteItems"));
        bundle.putBoolean("favorite", true);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * categoryId is the root of the tree to flatten, and selectedCategoryId marks the category to
     * scroll to; no title key is set, so the scroll listener supplies the title.
     */
    public static ItemsFragment newInstanceForCategories(String categoryId, String selectedCategoryId) {
        ItemsFragment fragment = new ItemsFragment();
        Bundle bundle = new Bundle();
        bundle.putString("categoryId", categoryId);
        bundle.putString("selectedCategoryId", selectedCategoryId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            this.forFavoriteItems = bundle.getBoolean("favorite", false);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_items, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.listView = view.findViewById(R.id.listView);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.dialogManager = getDialogManager(); // the rows' under-cost reason dialog needs it
        if (this.forFavoriteItems == false) {
            // A null category (unknown id) or null selectedCategoryId makes fillData throw before
            // adding a row; its catch swallows it, the list stays empty, and loadData sets no
            // adapter.
            String categoryId = getArguments().getString("categoryId");
            this.selectedCategoryId = getArguments().getString("selectedCategoryId");
            this.category = getRealm().where(Category.class).equalTo("id", categoryId).findFirst();
            this.loadData(this.category, this.selectedCategoryId);
        }
    }

    public void onResume() {
        super.onResume();
        // Favorites requery on each resume so the rows follow the current isLiked values; the
        // category list is not reloaded here.
        if (this.forFavoriteItems == true) {
            reloadFavoriteListData();
        }
    }

    public void refresh() {
        if (this.forFavoriteItems == true) {
            this.reloadFavoriteListData();
        } else {
            this.loadData(this.category, this.selectedCategoryId);
        }
    }

    /**
     * Only when at least one row exists does this replace the adapter, scroll to selectedPosition
     * and install the title listener; an empty result leaves any previous adapter in place.
     */
    private void loadData(Category category, String selectedCategoryId) {
        ArrayList<ListItem> itemsList = new ArrayList();
        fillData(itemsList, category, selectedCategoryId);
        if (itemsList.size() > 0) {
            this.itemsAdapter = new ItemsAdapter(getContext(), getRealm(), this.dialogManager, itemsList, true);
            this.itemsAdapter.setOnSubCategoryClickListener(this);
            listView.setAdapter(this.itemsAdapter);
            listView.setSelection(selectedPosition);
            listView.setOnScrollListener(null);
            listView.setOnScrollListener(
                    new AbsListView.OnScrollListener() {
                        @Override
                        public void onScrollStateChanged(AbsListView view, int scrollState) {
                        }

                        @Override
                        public void onScroll(AbsListView view, final int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                            // The title follows the section at the top of the screen: header rows
                            // and item rows both carry their category's path in subCategoryName.
                            ListItem listItem = (ListItem) view.getAdapter().getItem(firstVisibleItem);
                            setTitle(listItem.subCategoryName);
                        }
                    });
        }
    }

    /**
     * Pre-order walk that appends to the caller's list. For each category it records the selection
     * position, adds an optional header, then item rows, then recurses into non-hidden
     * subcategories in stored order.
     */
    private void fillData(ArrayList<ListItem> items, Category category, final String selectedCategoryId) {

        try {
            RealmResults<Item> itemsSubResults = category.getItems(getRealm()).where().equalTo("isDeleted", false).sort("sortOrder", Sort.ASCENDING).findAll();
            // remember where the selected category starts in the list
            if (selectedCategoryId.equals(category.realmGet$id())) {
                // items.size() counts the rows added by earlier categories and is taken before
                // this category's header. If a main root adds 3 item rows and the selected
                // subcategory comes next, selectedPosition is 3, which is that subcategory's
                // header.
                selectedPosition = items.size();
            }
            // Main categories add rows without a heading, and a non-main category with no
            // subcategories and no non-deleted items gets no header.
            if (category.getIsMain() == false && (category.getSubCategorySize(getRealm()) > 0 || itemsSubResults.size() > 0)) {
                ListItem header = new ListItem();
                header.type = 0; // category header
                header.category = category;
                header.subCategoryName = category.getParentPath(category, category.realmGet$name());
                items.add(header);
            }
            for (int i = 0; i < itemsSubResults.size(); i++) {
                Item sub = itemsSubResults.get(i);
                ListItem row = new ListItem();
                row.item = sub;
                // The index is the position within this category's sorted non-deleted results,
                // counted before the unit filter below. If item 1 of three lacks a unit, the rows
                // carry indexes 0 and 2.
                row.index = i;
                row.type = 1; // item row
                row.subCategoryName = category.getParentPath(category, category.realmGet$name());
                // Items without a sales unit of measure get no row.
                if (sub.realmGet$objSalesunitOfMeasure() != null) {
                    items.add(row);
                }
            }
            for (Category subCat : category.realmGet$subCategories()) {
                if (subCat.realmGet$isHidden() == false) {
                    this.fillData(items, subCat, selectedCategoryId);
                }
            }
        } catch (Exception e) {
            // An exception ends only this category's walk; rows already appended stay, and the
            // parent's loop carries on with the next sibling.
            e.printStackTrace();
        }
    }

    private void reloadFavoriteListData() {
        // Unlike category mode, this adds no headers and no unit filter, and fixes every index at
        // 0. The adapter is set even when empty, so unliking the last favorite clears the list.
        RealmResults<Item> items = Item.getItemsQuery(getRealm(), false).and().equalTo("isDeleted", false).and().
                equalTo("isLiked", true).sort("sortOrder", Sort.ASCENDING).findAll();
        ArrayList<ListItem> itemsList = new ArrayList();
        for (Item obj : items) {
            ListItem item = new ListItem();
            item.item = obj;
            item.type = 1;
            item.index = 0;
            itemsList.add(item);
        }
        this.itemsAdapter = new ItemsAdapter(getContext(), getRealm(), this.dialogManager, itemsList, true);
        listView.setAdapter(this.itemsAdapter);
    }

    @Override
    public void onSubCategoryClicked(String selectedCategoryId) {
        // The tapped subcategory id becomes the selection of the pushed fragment.
        pushFragment(CategoriesFragment.newInstance(false, selectedCategoryId));
    }

    @Override
    public void onInterceptActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onReceivedBasketUpdated() {
        // Redraws the existing rows without requerying, so the row set stays as loaded.
        if (this.itemsAdapter != null) {
            this.itemsAdapter.notifyDataSetChanged();
        }
    }


}
