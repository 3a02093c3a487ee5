package com.garlenor.ilibrary.viewholder;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.garlenor.ilibrary.R;

/**
 * Binds OrderFilterItemViewHolder.value to its view. The lookup throws if the id is absent or is not a
 * TextView.
 */
public class OrderFilterItemViewHolder_ViewBinding implements Unbinder
{
    private OrderFilterItemViewHolder target;

    public OrderFilterItemViewHolder_ViewBinding(OrderFilterItemViewHolder target, View source)
    {
        this.target = target;

        target.value = Utils.findRequiredViewAsType(source, R.id.value, "field 'value'", TextView.class);
    }

    /**
     * Can be called only once; a second call throws.
     */
    @Override
    public void unbind()
    {
        OrderFilterItemViewHolder target = this.target;
        if (target == null)
        {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.value = null;

    }
}
