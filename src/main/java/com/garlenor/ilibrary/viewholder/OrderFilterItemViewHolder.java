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
 * Row for one OrderFilter. A tap passes the order to onPositiveButton of the shared callback.
 */
public class OrderFilterItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
{
    private OrderFilter m_item = null;

    /**
     * These fields are static, so each create call replaces them for every existing holder. The
     * most recent callback receives all taps.
     */
    private static Activity mActivity;
    protected static OrderFilterDialog.OrderFilterDialogInterface mCallback;

    @BindView(R.id.value)
    TextView value;

    private OrderFilterItemViewHolder(@NonNull View itemView)
    {
        super(itemView);
        ButterKnife.bind(this, itemView);
        itemView.setOnClickListener(this);
    }

    public static OrderFilterItemViewHolder create(Activity activity, OrderFilterDialog.OrderFilterDialogInterface callback, ViewGroup parent)
    {
        mActivity = activity;
        mCallback = callback;

        View view = LayoutInflater.from(mActivity).inflate(R.layout.item_order_filter, parent, false);
        return new OrderFilterItemViewHolder(view);
    }

    public void fillWithItem(OrderFilter item)
    {
        // A null item keeps the previous text and m_item.
        if (item == null)
        {
            return;
        }

        m_item = item;

        value.setText(m_item.value);
    }

    /**
     * m_item is null if tapped before the first bind.
     */
    @Override
    public void onClick(View view)
    {
        if (mCallback != null)
        {
            mCallback.onPositiveButton(m_item);
        }
    }
}
