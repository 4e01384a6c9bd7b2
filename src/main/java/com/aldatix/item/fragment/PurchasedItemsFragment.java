/*
 * Lists the items flagged soldToCustomer, sorted by sortOrder, as plain item rows under the
 * "AlreadyPurchased" title. onCreateView captures the list view, context and dialog manager, and
 * loadData then runs once from onViewCreated. Later resumes and basket updates only redraw those
 * rows; they do not requery, so the row set stays as first loaded.
 */
package com.aldatix.item.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.aldatix.R;
import com.aldatix.base.BaseActivity;
import com.aldatix.base.BaseFragment;
import com.aldatix.item.adapter.ItemsAdapter;
import com.aldatix.managers.AppLocalizations;
import com.aldatix.managers.Dialog_Manager;
import com.aldatix.models.Item;
import com.aldatix.models.ListItem;

import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;

public class PurchasedItemsFragment extends BaseFragment {

    public static final String Tag = "PurchasedItemsFragment";

    public ListView listView;

    ItemsAdapter itemsAdapter;
    Context context;
    Dialog_Manager dialogManager;
    int selectedPosition = 0;

    public static PurchasedItemsFragment newInstance() {
        PurchasedItemsFragment fragment = new PurchasedItemsFragment();
        Bundle bundle = new Bundle();
        bundle.putString("kFragmentTitle", AppLocalizations.get("AlreadyPurchased"));
        fragment.setArguments(bundle);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.fragment_items, container, false);
        this.listView = view.findViewById(R.id.listView);
        this.context = this.getActivity();
        // The cast requires the host activity to be a BaseActivity, otherwise it throws
        // ClassCastException; the dialog manager is handed to the adapter.
        this.dialogManager = ((BaseActivity)this.getActivity()).dialogManager;
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.loadData();
    }

    void loadData(){
        ArrayList<ListItem> itemsList = new ArrayList();
        RealmResults<Item> items = Item.getItemsQuery(getRealm(), false).and().equalTo("soldToCustomer", true).sort("sortOrder", Sort.ASCENDING).findAll();
        for(int i = 0; i<items.size(); i++) {
            Item obj = items.get(i);
            ListItem item = new ListItem();
            item.item = obj;
            // The index is the position in the query results before the unit-of-measure filter, so
            // skipped items leave gaps in the numbering.
            item.index = i;
            item.type = 1;
            item.subCategoryName = "";
            if (obj.realmGet$objSalesunitOfMeasure() != null) {
                itemsList.add(item);
            }
        }
        // With no rows no adapter is set, so itemsAdapter stays null and the later notify calls
        // are skipped.
        if(itemsList.size() > 0) {
            this.itemsAdapter = new ItemsAdapter(this.context, this.getRealm(), this.dialogManager, itemsList, true);
            this.listView.setAdapter(this.itemsAdapter);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws with the current item state, for example basket changes made on another screen,
        // without rebuilding the list.
        if(this.itemsAdapter != null) {
            this.itemsAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onReceivedBasketUpdated() {
        if(this.itemsAdapter != null) {
            this.itemsAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public String getFragmentTag() {
        return Tag;
    }

    @Override
    public void onInterceptActivityResult(int requestCode, int resultCode, Intent data) {

    }

}
