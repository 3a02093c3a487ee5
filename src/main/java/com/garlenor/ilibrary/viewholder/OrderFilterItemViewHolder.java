/*
 * Binds one OrderFilter into an item_order_filter row through ButterKnife and reports taps to the
 * dialog callback given at creation. The constructor is private, so create is the only way to
 * build one.
 */
package com.garlenor.ilibrary.viewholder;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.garlenor.ilibrary.R;
import com.garlenor.ilibrary.model.OrderFilter;
import com.garlenor.ilibrary.utils.OrderFilterDialog;

/**
 * Row for one OrderFilter. A tap passes the order to onPositiveButton of the dialog's callback.
 */
public class OrderFilterItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
{
    /**
     * Holds the last item passed to fillWithItem and stays null until then, so a tap before any
     * fill passes null to the callback.
     */
    private OrderFilter m_item = null;
    private final OrderFilterDialog.OrderFilterDialogInterface mCallback;

    @BindView(R.id.value)
    TextView value;

    private OrderFilterItemViewHolder(@NonNull View itemView, OrderFilterDialog.OrderFilterDialogInterface callback)
    {
        super(itemView);
        mCallback = callback;
        // Binding must run before fillWithItem, which writes to the bound value view.
        ButterKnife.bind(this, itemView);
        itemView.setOnClickListener(this);
    }

    public static OrderFilterItemViewHolder create(Activity activity, OrderFilterDialog.OrderFilterDialogInterface callback, ViewGroup parent)
    {
        View view = LayoutInflater.from(activity).inflate(R.layout.item_order_filter, parent, false);
        return new OrderFilterItemViewHolder(view, callback);
    }

    public void fillWithItem(OrderFilter item)
    {
        // A null item leaves the row showing, and reporting, its previous item.
        if (item == null)
        {
            return;
        }

        m_item = item;

        value.setText(m_item.value);
    }

    @Override
    public void onClick(View view)
    {
        if (mCallback != null)
        {
            mCallback.onPositiveButton(m_item);
        }
    }
}
