/*
 * Feeds a list-style view with category rows that show a name, a sub-description, a background
 * image and a button for sub-categories. Callers fill it with loadDataSet and receive taps through
 * the Delegate set by setDelegate. getView reuses rows through a ViewHolder kept in the row's tag.
 * The Realm is used while binding to get each category's sub-description and sub-category count.
 */
package com.aldatix.category;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.aldatix.R;
import com.aldatix.managers.ImageManager;
import com.aldatix.models.Category;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

public class CategoryAdapter extends BaseAdapter {

    /**
     * Receives the two kinds of tap. Both listeners read the delegate field at click time, so a
     * delegate set or replaced after rows exist is still used, and with no delegate a tap does
     * nothing.
     */
    public interface Delegate {
        void onClickedSubCategoriesButton(Category category);
        void onClickedCategory(Category category);
    }

    private class ViewHolder {
        TextView txtCategoryName;
        TextView txtSubCategoryCount;
        ImageView btnShowSubCategories;
        AppCompatImageView imageCategoryBackgroud;
    }

    private List<Category> categories = new ArrayList<>();
    private Delegate delegate = null;
    private final Realm realm;
    private Context context;

    public CategoryAdapter(Realm realm, Context context) {
        this.realm = realm;
        this.context = context;
    }

    /**
     * Replaces the content and calls notifyDataSetChanged so the view redraws. The elements are
     * added to the adapter's own list, so later changes to the passed list itself are not seen.
     */
    public void loadDataSet(List<Category> set) {
        categories.clear();
        categories.addAll(set);
        this.notifyDataSetChanged();
    }

    public Delegate getDelegate() {
        return delegate;
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public int getCount() {
        return categories.size();
    }

    @Override
    public Category getItem(int position) {
        return categories.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = null;
        ViewHolder holder = null;
        // A new row is inflated, with its holder stored in the tag, only when no recycled view is
        // given; otherwise the holder is read back from the tag.
        if (convertView == null) {
            holder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(context);
            row = inflater.inflate(R.layout.listitem_category, parent, false);
            holder.txtCategoryName = row.findViewById(R.id.txtCategoryName);
            holder.txtSubCategoryCount = row.findViewById(R.id.txtSubCategoryCount);
            holder.btnShowSubCategories = row.findViewById(R.id.btnShowSubCategories);
            holder.imageCategoryBackgroud = row.findViewById(R.id.imageCategoryBackgroud);
            row.setTag(holder);
        } else {
            row = convertView;
            holder = (ViewHolder) row.getTag();
        }

        final Category category = categories.get(position);

        // A null or no longer valid Realm object skips every field update, so a recycled row keeps
        // the previous category's text and image.
        if (category != null && category.isValid()) {
            holder.txtCategoryName.setText(category.realmGet$name());
            holder.txtSubCategoryCount.setText(category.getSubDescription(realm));
            ImageManager.loadImage(holder.imageCategoryBackgroud, category.realmGet$visualUrl());

            // With zero sub-categories the button is hidden and no listener is set, and GONE also
            // removes the space it took.
            if (category.getSubCategorySize(realm) <= 0){
                holder.btnShowSubCategories.setVisibility(View.GONE);
            }else{
                holder.btnShowSubCategories.setVisibility(View.VISIBLE);
                holder.btnShowSubCategories.setOnClickListener(v -> {
                    Delegate currentDelegate = CategoryAdapter.this.delegate;
                    if (currentDelegate != null)
                        currentDelegate.onClickedSubCategoriesButton(category);
                });
            }
        }

        // Set outside the validity check, so the delegate can receive a null or invalid category
        // when the binding above was skipped.
        row.setOnClickListener(v -> {
            Delegate currentDelegate = delegate;
            if (currentDelegate != null)
                currentDelegate.onClickedCategory(category);
        });

        return row;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }
}
