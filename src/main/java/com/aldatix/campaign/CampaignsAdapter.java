/*
 * Shows discount campaigns in a RecyclerView, each row with the item's name and image, the
 * struck-through sales price, the campaign price, the discount and a comment. The constructor
 * queries every Campaign from the given Realm once and keeps those whose item lookup returns an
 * item. onCreateViewHolder picks one of three row layouts from isListed and the device type.
 * onBindViewHolder fills a row and wires its tap to open ItemDetailsActivity for that campaign's
 * item and unit of measure. The Realm passed in is kept for item lookups while binding, so it must
 * stay open while the adapter is in use.
 */
package com.aldatix.campaign;

import android.content.Intent;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.aldatix.R;
import com.aldatix.item.activity.ItemDetailsActivity;
import com.aldatix.managers.ImageManager;
import com.aldatix.models.Campaign;
import com.aldatix.models.Item;
import com.aldatix.shared.utils.Utils;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmResults;

public class CampaignsAdapter extends RecyclerView.Adapter<CampaignsAdapter.ViewHolder> {

    /**
     * Chooses the row layout: false gives card layouts that differ between tablet and phone, and
     * true gives a full-width list row. It is set only in the constructor, so it holds for the
     * adapter's whole life.
     */
    boolean isListed = false;

    class ViewHolder extends RecyclerView.ViewHolder {

        AppCompatImageView imgLogo;
        View parentView;
        TextView txtTitle;
        TextView txtOldPrice;
        TextView txtNewPrice;
        TextView txtNew;
        TextView txtDiscountPercentage;
        View panelClickForAreaCategory;

        private ViewHolder(View itemView) {
            super(itemView);
            this.imgLogo = itemView.findViewById(R.id.imgVisual);
            this.parentView = itemView.findViewById(R.id.parentView);
            this.txtTitle = itemView.findViewById(R.id.txtMainTitle);
            this.txtOldPrice = itemView.findViewById(R.id.txtOldPrice);
            this.txtNewPrice = itemView.findViewById(R.id.txtNewPrice);
            this.txtNew = itemView.findViewById(R.id.txtNew);
            this.txtDiscountPercentage = itemView.findViewById(R.id.txtDiscountPercentage);
            this.panelClickForAreaCategory = itemView.findViewById(R.id.panelClickForAreaCategory);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		View layout = null;
		RecyclerView.LayoutParams layoutParams = null;

        if (!isListed) {
            if (Utils.isTablet()) {
                // Tablets get cards as wide as their content and as tall as the parent, while
                // phones get cards that fill the parent in both directions.
                layoutParams = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                layout = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.listitem_campaign, null, false);
            } else {
                layoutParams = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                layout = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.listitem_campaign_phone, null, false);
            }
        } else {
            layoutParams = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layout = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.listitem_campaign_listed, null, false);
        }

        // The view is inflated with no parent, so the root layout params from its XML are dropped,
        // and setting them here is what gives the row its size.
        layout.setLayoutParams(layoutParams);
        return new ViewHolder(layout);
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final int position) {
        // Any exception while binding is only printed, so the row keeps whatever it showed before.
        try {
            Campaign campaign = campaigns.get(position);
            // The constructor kept only campaigns whose item was found, but the item is looked up
            // again here each time the row is bound.
            Item item = campaign.getItem(realm);
            viewHolder.panelClickForAreaCategory.setTag(campaign);
            // The tap handler captures this campaign, so a recycled holder gets a new listener on
            // each bind and opens the item it now shows.
            viewHolder.panelClickForAreaCategory.setOnClickListener(v -> v.getContext().startActivity(new Intent(v.getContext(), ItemDetailsActivity.class)
                    .putExtra("selectedItemId", campaign.itemId).putExtra("unitOfMeasureCode", campaign.unitOfMeasureCode)));

            viewHolder.txtOldPrice.setText(Utils.getMoney(campaign.realmGet$salesPrice()));
            viewHolder.txtNewPrice.setText(Utils.getMoney(campaign.realmGet$campaignPrice()));
            // OR-ing the flag keeps the other paint flags, and it changes nothing when a recycled
            // view already has the flag set.
            viewHolder.txtOldPrice.setPaintFlags(viewHolder.txtOldPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            // "%%" yields a literal percent sign, so the text is "% " followed by String.valueOf
            // of the discount, with the sign first.
            viewHolder.txtDiscountPercentage.setText(String.format("%% %s", String.valueOf(campaign.realmGet$discountPercentage())));
            viewHolder.txtNew.setText(campaign.realmGet$comment());
            viewHolder.txtTitle.setText(item.realmGet$name());
            ImageManager.loadImage(viewHolder.imgLogo, item.getVisual());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return campaigns.size();
    }

    /**
     * Filled once by the constructor, so campaigns added to the database later appear only in a
     * newly built adapter.
     */
    private RealmList<Campaign> campaigns;
    private final Realm realm;

    public CampaignsAdapter (Realm realm, boolean isListed) {
        this.isListed = false;
        this.realm = realm;
        this.isListed = isListed;

        RealmResults<Campaign> results = realm.where(Campaign.class)
                .findAll();

        campaigns = new RealmList<>();

        // Only keep campaigns whose item still exists
        for (int i = 0; i < results.size(); i++) {
            // Drops campaigns whose item lookup returns null, so getItemCount counts only rows
            // that can show a name and image.
            if (results.get(i).getItem(realm) != null)
                campaigns.add(results.get(i));
        }
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

}
