/*
 * Feeds an Android list with three kinds of rows, chosen per row by ListItem.type: 0 is a category
 * header, 1 is a sellable item with basket controls and 2 is a plain search group title. getView
 * inflates a layout and caches its widgets in a ViewHolder, or reuses a recycled view, and then
 * binds the row's data. On item rows the plus, add and minus buttons change the basket through
 * BasketManager, and updateItemViewStatus then refreshes that row's count and minus button. If a
 * plus press finds the price below cost and a dialog manager exists, the press opens a reason
 * dialog instead. That dialog writes the basket line with BasketManager.setItem and rebinds the
 * whole list.
 */
package com.aldatix.item.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.aldatix.R;
import com.aldatix.main.activity.MainActivity;
import com.aldatix.managers.AppLocalizations;
import com.aldatix.managers.BasketManager;
import com.aldatix.managers.BasketManagerCompletion;
import com.aldatix.managers.Dialog_Manager;
import com.aldatix.managers.ImageManager;
import com.aldatix.models.Category;
import com.aldatix.models.Item;
import com.aldatix.models.ListItem;
import com.aldatix.models.UnitOfMeasure;
import com.aldatix.shared.utils.Utils;

import io.realm.Realm;

import java.util.ArrayList;

public class ItemsAdapter extends BaseAdapter {
    public static final String TAG = "AdapterItems";

    /**
     * The caller's list is kept as passed. getCount, getItem and getView read it live, so a change
     * the caller makes shows after notifyDataSetChanged.
     */
    private ArrayList<ListItem> data;
    /**
     * Used only to build each category header's item-count text through getSubDescription.
     */
    private final Realm realm;
    private Context context;
    private LayoutInflater layoutInflater;
    /**
     * Starts from animateFirstEntry and is shared by every row. A successful plus add sets it true
     * and a failed one sets it false, so it decides whether the next successful add plays the
     * fly-to-basket animation.
     */
    private boolean animationEnabled;
    /**
     * Read once in the constructor, so a later change to the app setting has no effect on an
     * adapter that already exists.
     */
    private boolean splitEnabled;
    private Dialog_Manager dialogManager;
    /**
     * Fixed per adapter. When true, every item row hides its price, basket buttons, inventory,
     * badges and markers, which leaves only the name, id, measurement and image.
     */
    private boolean typeMultipleItemsFromBarcode = false;

    /**
     * Receives the id of the category whose sub-category button was pressed on a header row.
     */
    public interface OnSubCategoryClickListener {
        void onSubCategoryClicked(String categoryId);
    }
    /**
     * While this is null, presses on the sub-category button do nothing.
     */
    private OnSubCategoryClickListener onSubCategoryClickListener = null;

    public OnSubCategoryClickListener getOnSubCategoryClickListener() {
        return onSubCategoryClickListener;
    }

    public void setOnSubCategoryClickListener(OnSubCategoryClickListener onSubCategoryClickListener) {
        this.onSubCategoryClickListener = onSubCategoryClickListener;
    }

    public ItemsAdapter(Context context, Realm realm, Dialog_Manager dialogManager, ArrayList<ListItem> listItems, Boolean animateFirstEntry) {
        this.realm = realm;
        this.context = context;
        layoutInflater = LayoutInflater.from(this.context);
        data = listItems;
        animationEnabled = animateFirstEntry;
        splitEnabled = Utils.getAppSetting().splitSalesLinesEnabled;
        this.dialogManager = dialogManager;
    }

    /**
     * Same setup as the first constructor, plus the barcode display mode.
     */
    public ItemsAdapter(Context context, Realm realm, Dialog_Manager dialogManager, ArrayList<ListItem> listItems, Boolean animateFirstEntry, boolean typeMultipleItemsFromBarcode) {
        this.realm = realm;
        this.typeMultipleItemsFromBarcode = typeMultipleItemsFromBarcode;
        this.context = context;
        layoutInflater = LayoutInflater.from(this.context);
        data = listItems;
        animationEnabled = animateFirstEntry;
        splitEnabled = Utils.getAppSetting().splitSalesLinesEnabled;
        this.dialogManager = dialogManager;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    /**
     * Each type must be 0, 1 or 2, because getViewTypeCount reports 3. Views are recycled per
     * type, so an out-of-range type breaks recycling.
     */
    @Override
    public int getItemViewType(int position) {
        return data.get(position).type;
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public ListItem getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the id, so ids are not stable once the data changes.
        return position;
    }

    /**
     * Each holder fills only the fields for its own row type and leaves the others null. Binding
     * code must therefore touch only the fields of the current type.
     */
    private class ViewHolder {
        TextView txtFirstParentName;
        TextView txtName;
        TextView txtPrice;
        TextView txtItemId;
        View btnAdd;
        Button btnMinus;
        Button btnPlus;
        TextView txtItemsCountInBasket;
        TextView txtMeasurementDescription;
        View panelItemClickArea;
        TextView txtNew;
        TextView txtInventoryQuantity;
        AppCompatImageView imgLogo;
        AppCompatImageView itemFavoriteView;
        View imgWasSold;
        TextView txtCategoryItemCount;
        AppCompatImageView imgCategory;
        View btnShowSubCategories;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        View view = convertView;

        int type = getItemViewType(position);

        // A recycled convertView always has the same type as this position, so its stored holder
        // matches the type-specific binding below. The layouts are inflated with no parent, so the
        // root's XML layout parameters are not applied.
        if (view == null) {
            holder = new ViewHolder();
            switch (type)
            {
                case 0:
                    view = layoutInflater.inflate(R.layout.listitem_items_group_title, null, false);
                    holder.txtFirstParentName = view.findViewById(R.id.txtFirstParentName);
                    holder.btnShowSubCategories = view.findViewById(R.id.btnShowSubCategories);

                    holder.imgCategory = view.findViewById(R.id.imageCategoryBackgroud);
                    holder.txtCategoryItemCount = view.findViewById(R.id.txtCategoryItemCount);

                    holder.txtFirstParentName.setClickable(true);
                    break;
                case 1:
                    view = layoutInflater.inflate(R.layout.listitem_item, null, false);
                    holder.imgLogo = view.findViewById(R.id.imgVisual);
                    holder.txtName = view.findViewById(R.id.txtName);
                    holder.txtItemId = view.findViewById(R.id.txtItemId);
                    holder.txtItemsCountInBasket = view.findViewById(R.id.txtItemsCountInBasket);
                    holder.txtMeasurementDescription = view.findViewById(R.id.txtMeasurementDescription);

                    holder.txtFirstParentName = view.findViewById(R.id.txtFirstParentName);

                    holder.txtInventoryQuantity = view.findViewById(R.id.txtInventoryQuantity);
                    holder.txtPrice = view.findViewById(R.id.txtPrice);
                    holder.btnMinus = view.findViewById(R.id.removeItemButton);
                    holder.btnPlus = view.findViewById(R.id.btnPlusToBasket);
                    holder.btnAdd = view.findViewById(R.id.btnAddToBasket);
                    holder.txtNew = view.findViewById(R.id.txtNew);

                    holder.panelItemClickArea = view.findViewById(R.id.panelItemClickArea);

                    holder.imgWasSold = view.findViewById(R.id.imgWasSold);
                    holder.itemFavoriteView = view.findViewById(R.id.imgIsLiked);
                    break;
                case 2:
                    view = layoutInflater.inflate(R.layout.listitem_items_group_title_search, null, false);
                    holder.txtFirstParentName = view.findViewById(R.id.txtFirstParentName);

                    holder.txtFirstParentName.setClickable(false);
                    break;
            }
            // The holder is stored on the view so that a recycled view can skip findViewById.
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // An exception thrown while binding is only printed, and the row is returned partly bound
        // rather than crashing the list.
        try
        {
            final ListItem listItem = getItem(position);
            if (type == 0) {
                final Category category = listItem.category;
                holder.txtFirstParentName.setText(category.getParentPath(category, category.realmGet$name()));
                holder.txtFirstParentName.setTag(listItem.category);
                holder.txtCategoryItemCount.setText(category.getSubDescription(realm));

                ImageManager.loadImage(holder.imgCategory, category.realmGet$visualUrl());

                // The GONE branch is needed because a recycled header may still show the button
                // from an earlier category. The id is copied into a final local so the click
                // reports the category bound at this moment.
                if (category.realmGet$subCategories().size() > 0) {
                    final String categoryId = category.realmGet$id();
                    holder.btnShowSubCategories.setTag(category.realmGet$id());
                    holder.btnShowSubCategories.setVisibility(View.VISIBLE);
                    holder.btnShowSubCategories.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (onSubCategoryClickListener != null) {
                                onSubCategoryClickListener.onSubCategoryClicked(categoryId);
                            }
                        }
                    });
                } else {
                    holder.btnShowSubCategories.setVisibility(View.GONE);
                }
            } else if (type == 1) {
                final Item item = listItem.item;
                holder.txtName.setText(item.realmGet$name());
                holder.txtItemId.setText(item.realmGet$id());
                holder.txtMeasurementDescription.setText(item.getMesaurementDescription());

                holder.txtInventoryQuantity.setText(item.getInventoryTxt());
                holder.txtInventoryQuantity.setBackgroundResource(item.getInventoryStatusColor());

                holder.txtPrice.setText(item.getPriceForUnits());
                holder.panelItemClickArea.setTag(item.realmGet$id());

                ImageManager.loadImage(holder.imgLogo, item.getVisual());
                // The badge is reset first because recycled rows keep their old state. The
                // campaign check runs after the new check, so an item that is both new and on
                // campaign shows "Offer". isCampaign is a string compared with "true".
                holder.txtNew.setVisibility(View.GONE);
                if (item.realmGet$isNew()) {
                    holder.txtNew.setVisibility(View.VISIBLE);
                    holder.txtNew.setText(AppLocalizations.get("New"));
                }
                if (item.realmGet$isCampaign().equals("true")) {
                    holder.txtNew.setVisibility(View.VISIBLE);
                    holder.txtNew.setText(AppLocalizations.get("Offer"));
                }

                // Reset before the check for the same reason of recycling, so an item not sold to
                // the customer never shows a marker left from another row.
                holder.imgWasSold.setVisibility(View.INVISIBLE);
                if (item.getSoldToCustomer()) {
                    holder.imgWasSold.setVisibility(View.VISIBLE);
                }

                holder.btnAdd.setTag(item);
                holder.btnAdd.setOnClickListener(v -> holder.btnPlus.performClick()); // adds the item's sales unit, as the plus button
                // The listeners below capture these finals together with the current item. The
                // listeners are set again on every bind, so a recycled row always acts on the item
                // it now shows.
                final Button btnminus=holder.btnMinus;
                final TextView txtBasketCount=holder.txtItemsCountInBasket;
                updateItemViewStatus(btnminus, txtBasketCount, item);
                final ImageView imgLogo=holder.imgLogo;

                holder.btnPlus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The per-unit price is the sales unit's price divided by its quantityPer,
                        // so a pack priced 12 holding 6 tests 2 against cost. Without a dialog
                        // manager the under-cost check is skipped and the item is added normally.
                        if (item.isUnderCost(item.getSalesUnitOfMeasure().realmGet$price() / item.getSalesUnitOfMeasure().realmGet$quantityPer(), item.getSalesUnitOfMeasure())
                                && dialogManager != null) {
                            // The dialog sets the basket line to the current quantity rather than
                            // adding to it. With 3 already in the basket it sets 3 at the
                            // sales-unit price with a reason; an empty basket gives 1.
                            double quantity = BasketManager.getBasketQuantityOfItem(item, item.realmGet$objSalesunitOfMeasure());
                            if(quantity == 0) quantity = 1;
                            showUnderCostReasonDialog(item, item.getSalesUnitOfMeasure(), quantity, item.getSalesUnitOfMeasure().realmGet$price(), false);
                            return;
                        }

                        // Adds one sales unit. On success the animation plays only if the flag was
                        // already on, the row is refreshed, and the flag is then turned on for
                        // later adds.
                        BasketManager.increaseItem(item, 1.0, item.getSalesUnitOfMeasure(), null, new BasketManagerCompletion() {
                            @Override
                            public void onSuccess(String message) {
                                if (animationEnabled) {
                                    MainActivity.addedToBasketAnimation(context, imgLogo, "");
                                }
                                updateItemViewStatus(btnminus, txtBasketCount, item);
                                animationEnabled = true;
                            }

                            @Override
                            public void onFailure(BasketManager.Error error) {
                                Dialog_Manager.showToast(error.getErrorMessage());
                                animationEnabled = false;
                            }
                        });
                    }
                });

                holder.btnMinus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Removes one sales unit. Only the count and minus button of this row are
                        // refreshed, not the rest of the list.
                        BasketManager.decreaseItem(item, 1.0, item.realmGet$objSalesunitOfMeasure(), new BasketManagerCompletion() {
                            @Override
                            public void onSuccess(String message) {
                                updateItemViewStatus(btnminus, txtBasketCount, item);
                            }

                            @Override
                            public void onFailure(BasketManager.Error error) {
                                Dialog_Manager.showToast(error.getErrorMessage());
                            }
                        });
                    }
                });

                // Shows the favourite marker only for liked items. INVISIBLE keeps its space in
                // the layout so rows line up.
                if(item.realmGet$isLiked())
                {
                    holder.itemFavoriteView.setVisibility(View.VISIBLE);
                } else {
                    holder.itemFavoriteView.setVisibility(View.INVISIBLE);
                }

                // This runs after every visibility choice above so that it overrides them. The
                // flag never changes for an adapter, so the hidden widgets are not restored.
                if(typeMultipleItemsFromBarcode == true){
                    holder.itemFavoriteView.setVisibility(View.GONE);
                    holder.imgWasSold.setVisibility(View.GONE);
                    holder.btnAdd.setVisibility(View.GONE);
                    holder.txtPrice.setVisibility(View.GONE);
                    holder.btnPlus.setVisibility(View.GONE);
                    holder.btnMinus.setVisibility(View.GONE);
                    holder.txtInventoryQuantity.setVisibility(View.GONE);
                    holder.txtNew.setVisibility(View.GONE);
                }
            } else if (type == 2) {
                // A search title row shows only its stored sub-category name and has no click
                // handling.
                holder.txtFirstParentName.setText(listItem.subCategoryName);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return view;
    }

    /**
     * The minus button is shown when the item is in the basket and split lines are off, or at any
     * time when negative quantities are allowed. For example, with 2 in the basket and split off,
     * the minus shows and the count shows 2. With split on and negatives off, the minus is hidden
     * and the count shows "0".
     */
    private void updateItemViewStatus(Button btn, TextView txtBasketCount, Item item) {
        double quantity = BasketManager.getBasketQuantityOfItem(item, item.realmGet$objSalesunitOfMeasure());
        if ((quantity != 0 && !splitEnabled) || Utils.getAppSetting().getNegativeQuantitiesAllowed()) {
            btn.setVisibility(View.VISIBLE);
        } else {
            btn.setVisibility(View.INVISIBLE);
        }
        if (!splitEnabled) {
            txtBasketCount.setText(Utils.getDoubleToShow(quantity));
        }
        else {
            txtBasketCount.setText("0");
        }
    }

    /**
     * Builds the under-cost reason dialog, shows it through dialogManager, and on OK sets the
     * item's basket line at the given quantity and price with the typed reason.
     */
    private void showUnderCostReasonDialog(final Item item, final UnitOfMeasure unitOfMeasure, final double quantity, final double overallPrice, final boolean temporary) {
        View dlgReasonUndercost = LayoutInflater.from(context).inflate(R.layout.dialogbox_undercost_reason, null);

        final EditText edtUndercostReason = dlgReasonUndercost.findViewById(R.id.edtUndercostReason);
        Button btnOk = dlgReasonUndercost.findViewById(R.id.btnOk);
        Button btnCancel = dlgReasonUndercost.findViewById(R.id.btnCancel);

        AppLocalizations.setFromTag(dlgReasonUndercost.findViewById(R.id.btnOk));
        AppLocalizations.setFromTag(dlgReasonUndercost.findViewById(R.id.btnCancel));

        LinearLayout list = dlgReasonUndercost.findViewById(R.id.panelUnderCostReasons);
        // Clears the panel before the reason rows are added so that it holds only the rows built
        // here.
        list.removeAllViews();
        final ArrayList<CheckBox> checkBoxes = new ArrayList<>();

        // Checks the localization keys UnderCostReason1 to UnderCostReason10. A key whose text is
        // blank gets no row, but its checkbox is still collected, so the clearing loop also covers
        // unused boxes.
        for (int i = 0; i < 10; i++) {
            View listItem = LayoutInflater.from(context).inflate(R.layout.listitem_undercost_reason, null);

            TextView txt = listItem.findViewById(R.id.txt);
            final CheckBox chk = listItem.findViewById(R.id.chk);

            checkBoxes.add(chk);

            String text = AppLocalizations.get("UnderCostReason" + (i + 1)).trim();
            if (!text.equals("")) {
                txt.setText(text);

                list.addView(listItem);

                // Tapping a reason's text unchecks every box, checks this one and copies the text
                // into the edit field with the cursor at the end. The reason that gets saved is
                // whatever the edit field holds, which the user can still change.
                txt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        for (int i = 0; i < checkBoxes.size(); i++) {
                            checkBoxes.get(i).setChecked(false);
                        }
                        chk.setChecked(true);
                        edtUndercostReason.setText(text);
                        edtUndercostReason.setSelection(edtUndercostReason.getText().length());
                    }
                });
            }
        }

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogManager.hide();
            }
        });

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A blank reason after trimming only marks the field with an error, and the dialog
                // stays open.
                final String reason = String.valueOf(edtUndercostReason.getText()).trim();

                if (reason.equals("")) {
                    edtUndercostReason.setError("*");
                } else {
                    // On success the dialog closes and every row is rebound, so the basket counts
                    // refresh. On failure the dialog also closes and the error is shown as a
                    // toast.
                    BasketManager.setItem(item, quantity, unitOfMeasure, overallPrice, reason, null, new BasketManagerCompletion() {
                        @Override
                        public void onSuccess(String message) {
                            dialogManager.hide();
                            notifyDataSetChanged();
                        }

                        @Override
                        public void onFailure(BasketManager.Error error) {
                            dialogManager.hide();
                            Dialog_Manager.showToast(error.getErrorMessage());
                        }
                    });
                }
            }
        });

        // Shown only after all the listeners are wired, so the buttons work from the first tap.
        dialogManager.show(dlgReasonUndercost);
    }
}
