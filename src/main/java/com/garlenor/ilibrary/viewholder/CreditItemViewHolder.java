/*
 * A list row shows a purchasable product from a Play Billing SkuDetails: its title, description,
 * and price followed by its currency code. Only the buy button acts; it passes the bound
 * SkuDetails to a listener set through setCallback. A tap on the row itself does nothing.
 */
package com.garlenor.ilibrary.viewholder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;
import com.garlenor.ilibrary.R;

public class CreditItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
{
    private SkuDetails m_item = null;
    private BillingClient mBilling;
    /**
     * Set separately from create; while null, the buy button does nothing.
     */
    private OnItemViewHolderListener mCallback;

    /**
     * Implemented by the screen that starts the purchase for the chosen product.
     */
    public interface OnItemViewHolderListener
    {
        void onClick(SkuDetails skuDetails);
    }

    @BindView(R.id.name)
    TextView name;
    @BindView(R.id.detail)
    TextView detail;
    @BindView(R.id.price)
    TextView price;
    @BindView(R.id.buy)
    Button buy;

    private CreditItemViewHolder(@NonNull View itemView)
    {
        super(itemView);
        ButterKnife.bind(this, itemView);
        itemView.setOnClickListener(this);
    }

    public void setCallback(OnItemViewHolderListener callback)
    {
        mCallback = callback;
    }

    public static CreditItemViewHolder create(Context context, ViewGroup parent)
    {
        View view = LayoutInflater.from(context).inflate(R.layout.item_credit, parent, false);
        return new CreditItemViewHolder(view);
    }

    /**
     * A null item leaves the row and its buy listener unchanged.
     */
    public void fillWithItem(SkuDetails item)
    {
        if (item == null)
        {
            return;
        }

        m_item = item;

        name.setText(m_item.getTitle());
        detail.setText(m_item.getDescription());
        // A formatted price of "$0.99" with code "USD", for example, shows "$0.99 USD".
        price.setText(m_item.getPrice() + " " + m_item.getPriceCurrencyCode());
        // Each bind replaces the previous buy listener, and the listener reads m_item when
        // clicked, so it always reports the most recently bound product.
        buy.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (mCallback != null)
                {
                    mCallback.onClick(m_item);
                }
            }
        });
    }

    /**
     * Row taps are ignored; purchases go only through the buy button.
     */
    @Override
    public void onClick(View view)
    {
    }
}
