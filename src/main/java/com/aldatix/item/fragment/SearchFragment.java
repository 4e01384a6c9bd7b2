/*
 * Runs a live item search. Every text change reruns a Realm query and replaces the grid's adapter
 * with the matches. The selected tab sets searchOption, which picks what the text is matched
 * against (words in "search" or "searchDescription", a prefix of id, or a prefix of a
 * cross-reference barcode) and the keyboard input type. Switching tabs re-sets the text so the
 * watcher reruns in the new mode. The app bar is hidden here, and the left space acts as a back
 * button except on tablets, where it is gone.
 */
package com.aldatix.item.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.aldatix.R;
import com.aldatix.base.BaseActivity;
import com.aldatix.base.BaseFragment;
import com.aldatix.item.adapter.ItemsAdapter;
import com.aldatix.managers.AppLocalizations;
import com.aldatix.managers.Dialog_Manager;
import com.aldatix.models.CrossReference;
import com.aldatix.models.Item;
import com.aldatix.models.ListItem;
import com.aldatix.shared.utils.Utils;
import com.aldatix.shared.views.EdafAppBar;
import com.aldatix.shared.views.EdafEditText;
import com.google.android.material.tabs.TabLayout;

import io.realm.Case;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;

public class SearchFragment extends BaseFragment {

    public static final String Tag = "SearchFragment";

    EdafEditText searchEditText;
    GridView listView;
    Context context;
    ItemsAdapter itemsAdapter;
    Dialog_Manager dialogManager;
    /**
     * One of "search", "id", "barcode" or "searchDescription", for tabs 0 to 3; the default
     * matches tab 0.
     */
    public String searchOption = "search";
    TabLayout optionTab;
    View viewLeftSpace;
    View viewRightSpace;
    View btnClearText;
    boolean isFirstTouch = true;

    public static SearchFragment newInstance() {
        SearchFragment fragment = new SearchFragment();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.fragment_search, container, false);
        this.context = this.getActivity();

        this.dialogManager = ((BaseActivity)this.getActivity()).dialogManager;
        this.optionTab = view.findViewById(R.id.idTabSearch);
        this.searchEditText = view.findViewById(R.id.edtSearch);
        this.listView = view.findViewById(R.id.gridView);
        this.viewLeftSpace = view.findViewById(R.id.viewLeftSpace);
        this.viewRightSpace = view.findViewById(R.id.viewRightSpace);
        this.btnClearText = view.findViewById(R.id.btnClearText);

        btnClearText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the text fires the watcher, which empties the grid and hides this
                // button again.
                searchEditText.setText("");
            }
        });
        this.viewLeftSpace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getActivity() is null once the fragment is detached; the exception from that is
                // ignored.
                try {
                    getActivity().onBackPressed();
                }catch (Exception e){
                }
            }
        });
        return view;

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Each tab's text from the layout is used as a localization key and replaced by its
        // translation; a tab without text would throw here.
        for(int i = 0; i< optionTab.getTabCount(); i++) {
            TabLayout.Tab tab = optionTab.getTabAt(i);
            tab.setText(AppLocalizations.get(tab.getText().toString()));
        }
        if(Utils.isTablet()){
            this.viewLeftSpace.setVisibility(View.GONE);
        }

        this.optionTab.clearOnTabSelectedListeners();
        this.optionTab.addOnTabSelectedListener(this.onTabSelectedListener);
        this.searchEditText.addTextChangedListener(this.textWatcher);
        // Runs after the watcher is added, so it fires afterTextChanged once, which gives an empty
        // grid and a hidden clear button at start.
        this.searchEditText.setText("");
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        EdafAppBar appBar = this.getAppBar();
        if(appBar != null) {
            appBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        if(this.itemsAdapter != null) {
            this.itemsAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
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

    TabLayout.OnTabSelectedListener onTabSelectedListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            // Positions outside 0 to 3 leave searchOption and the input type unchanged.
            if(tab.getPosition() == 0){
                searchOption = "search";
                searchEditText.setRawInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            }
            if(tab.getPosition() == 1){
                searchOption = "id";
                searchEditText.setRawInputType(InputType.TYPE_CLASS_NUMBER);
            }
            if(tab.getPosition() == 2){
                searchOption = "barcode";
                searchEditText.setRawInputType(InputType.TYPE_CLASS_NUMBER);
            }
            if(tab.getPosition() == 3){
                searchOption = "searchDescription";
                searchEditText.setRawInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            }
            // reload data
            searchEditText.setText(searchEditText.getText());
            // Deferred until the text reset above is handled, then puts the caret back at the end
            // and refocuses the field.
            searchEditText.post(new Runnable() {
                @Override
                public void run() {
                    // Runs on the UI thread after the current batch of messages is processed.
                    searchEditText.setSelection(searchEditText.getText().length());
                    searchEditText.requestFocus();
                }
            });
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {

        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {

        }
    };

    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable s) {
            isFirstTouch = true;
            String searchText = Utils.getNormalizedString(String.valueOf(s));
            // Base set of non-deleted items; every mode narrows or checks against this, and
            // barcode mode uses it to filter the cross references.
            RealmResults<Item> items = Item.getItemsQuery(getRealm(), false).equalTo("isDeleted", false).findAll();

            ArrayList<ListItem> itemsList = new ArrayList();
            // Empty or one-character input gives no rows; the adapter below is still replaced,
            // which clears the grid.
            if(searchText.length() <= 1){
                btnClearText.setVisibility(View.GONE);
            }else{
                btnClearText.setVisibility(View.VISIBLE);
                RealmResults<CrossReference> barcodeItems = null;
                if(searchOption.equalsIgnoreCase("search")) {
                    // Each space-separated word longer than one character narrows the previous
                    // results, so every word must match. For "red bolt x", results contain both
                    // "red" and "bolt", and "x" is ignored, as are empty tokens from double
                    // spaces.
                    String searchTextArr[] = searchText.split(" ");
                    for (String st : searchTextArr) {
                        if (st.length() > 1) {
                            items = items.where()
                                    .contains("search", st, Case.INSENSITIVE).findAll().sort("name", Sort.ASCENDING);
                        }
                    }
                }else if(searchOption.equalsIgnoreCase("barcode")) {
                    // Matches by barcode prefix on CrossReference rather than Item, sorted by the
                    // linked item's name; items keeps the base set for the check below.
                    barcodeItems = getRealm().where(CrossReference.class).beginsWith("barcode", searchText).findAll().sort("item.name", Sort.ASCENDING);
                } else if(searchOption.equalsIgnoreCase("id")) {
                    // beginsWith needs a string field, so the sort by id is by text: "10" comes
                    // before "9".
                    items = items.where().beginsWith("id", searchText).equalTo("isDeleted", false).findAll().sort("id");
                }
                else if(searchOption.equalsIgnoreCase("searchDescription")) {
                    String searchTextArr[] = searchText.split(" ");
                    for (String st : searchTextArr) {
                        if (st.length() > 1) {
                            items = items.where()
                                    .contains("searchDescription", st, Case.INSENSITIVE).equalTo("isDeleted", false).findAll().sort("name", Sort.ASCENDING);
                        }
                    }
                }
                // barcodeItems is non-null only when the barcode branch above ran.
                if(searchOption.equalsIgnoreCase("barcode") && barcodeItems != null) {
                    for (int i = 0; i < barcodeItems.size(); i++) {
                        CrossReference crossReference = barcodeItems.get(i);
                        Item barcodeItem = crossReference.realmGet$item();
                        // One count query per cross reference. An item with several matching
                        // barcodes gets one row per match.
                        if (barcodeItem == null || items.where().equalTo("id", barcodeItem.realmGet$id()).count() == 0) {
                            continue; // deleted, or left out by the items query as in the other modes
                        }
                        ListItem item = new ListItem();
                        item.item = barcodeItem;
                        item.type = 1;
                        itemsList.add(item);
                    }
                }else{
                    for (int i = 0; i < items.size(); i++) {
                        Item obj = items.get(i);
                        ListItem item = new ListItem();
                        item.item = obj;
                        item.type = 1;
                        itemsList.add(item);
                    }
                }
            }

            // Rebuilt on every text change, including the short-text case where itemsList is
            // empty.
            itemsAdapter = new ItemsAdapter(context, getRealm(), dialogManager, itemsList, false);
            listView.setAdapter(itemsAdapter);

        }
    };
}
