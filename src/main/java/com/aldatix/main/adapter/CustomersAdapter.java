/*
 * Shows a list of customers as rows, each with name, id, balance, credit limit, price group,
 * payment terms, address and phone. setData replaces the adapter's own list and asks the list view
 * to redraw. getView then builds or recycles a row through ViewHolder and fills it from the
 * Customer at that position. The row whose id matches the customer id Utils reports as selected is
 * tinted light blue. Tapping a row tints it and passes that customer's id to the Delegate, if one
 * is set.
 */
package com.aldatix.main.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.aldatix.R;
import com.aldatix.models.Customer;
import com.aldatix.shared.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class CustomersAdapter extends BaseAdapter {

    /**
     * Receives the id of the tapped customer; the adapter calls it only when a delegate has been
     * set, so with none set a tap only changes the row colour.
     */
    public interface Delegate {
        void onCustomerSelected(String customerID);
    }

    private LayoutInflater layoutInflater;
    /**
     * The adapter's own list, never replaced, only cleared and refilled; setData copies the given
     * customers into it, so later changes to the caller's list do not show until setData runs
     * again.
     */
    private List<Customer> data = new ArrayList<>();
    private Delegate delegate = null;

    public CustomersAdapter(Context context){
        layoutInflater = LayoutInflater.from(context);
    }

    public Delegate getDelegate() {
        return delegate;
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    public void setData(List<Customer> customers)
    {
        this.data.clear();
        this.data.addAll(customers);

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Customer getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are simply positions, so row 3 has id 3 whatever customer it holds, and a
        // customer's id changes if setData reorders the list.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;
        // A null convertView means no recycled row is available; the new row's views are looked up
        // once and kept in a ViewHolder stored as the view's tag, which the else branch reads back
        // instead of searching again.
        if(convertView == null){
            viewHolder = new ViewHolder();
            convertView = layoutInflater.inflate(R.layout.listitem_customer, null);
            viewHolder.txtName = convertView.findViewById(R.id.txtName);
            viewHolder.txtItemId = convertView.findViewById(R.id.txtItemId);
            viewHolder.txtBalance = convertView.findViewById(R.id.txtBalance);
            viewHolder.txtCreditLimit = convertView.findViewById(R.id.txtCreditLimit);
            viewHolder.txtPriceGroup = convertView.findViewById(R.id.txtPriceGroup);
            viewHolder.txtPaymentTCode = convertView.findViewById(R.id.txtPaymentTCode);
            viewHolder.txtAdress = convertView.findViewById(R.id.txtAdress);
            viewHolder.txtPhone = convertView.findViewById(R.id.txtPhone);
            viewHolder.clickArea = convertView.findViewById(R.id.clickArea);

            convertView.setTag(viewHolder);
        }
        else{
            viewHolder = (ViewHolder) convertView.getTag();
        }

        Customer customer = getItem(position);

        // Highlight the customer currently stored as selected
        if(customer.realmGet$id().equals(Utils.getCustomerIdFromSP())){
            viewHolder.clickArea.setBackgroundResource(R.color.colorLightBlue);
        }
        else{
            // Recycled rows keep whatever background they had before, so each row that is not the
            // selected one must be reset to white explicitly or an old highlight would reappear on
            // another customer.
            viewHolder.clickArea.setBackgroundResource(R.color.colorWhite);
        }
        viewHolder.clickArea.setTag(customer);

        viewHolder.txtName.setText(customer.realmGet$name());

        viewHolder.txtItemId.setText(customer.realmGet$id());

        viewHolder.txtBalance.setText(Utils.getMoney(customer.realmGet$balance()));

        viewHolder.txtCreditLimit.setText(Utils.getMoney(customer.realmGet$creditLimitLCY()));

        viewHolder.txtPriceGroup.setText(customer.realmGet$priceGroup());

        viewHolder.txtPaymentTCode.setText(customer.realmGet$paymentTermsCode());

        viewHolder.txtAdress.setText(customer.realmGet$address() + " " + customer.realmGet$postCode() + " " + customer.realmGet$city());

        // When the user may not see balances, the two money fields are overwritten with dashes
        // after being filled, so they never show amounts in that case.
        if(!Utils.getUser().getShowBalance())
        {
            viewHolder.txtBalance.setText("---");
            viewHolder.txtCreditLimit.setText("---");
        }

        viewHolder.txtPhone.setText(customer.realmGet$phoneNo());

        final String customerId = customer.realmGet$id();
        final ViewHolder finalViewHolder = viewHolder;
        // Tapping tints only this row; a row highlighted earlier keeps its blue until it is
        // redrawn, for example after setData.
        convertView.setOnClickListener((View view) -> {
            finalViewHolder.clickArea.setBackgroundResource(R.color.colorLightBlue);

            if(delegate!=null)
                delegate.onCustomerSelected(customerId);
        });

        return convertView;
    }

    private class ViewHolder
    {
        TextView txtName;
        TextView txtItemId;
        TextView txtBalance;
        TextView txtCreditLimit;
        TextView txtPriceGroup;
        TextView txtPaymentTCode;
        TextView txtAdress;
        TextView txtPhone;
        View clickArea;
    }
}
