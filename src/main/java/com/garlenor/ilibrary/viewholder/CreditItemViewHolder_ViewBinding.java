/*
 * Assigns the four annotated views of CreditItemViewHolder from the row layout and nulls them on
 * unbind. A missing id or a view of the wrong type makes findRequiredViewAsType throw. Because of
 * that, the item_credit layout must keep name, detail, price and buy.
 */
package com.garlenor.ilibrary.viewholder;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.garlenor.ilibrary.R;

public class CreditItemViewHolder_ViewBinding implements Unbinder
{
    /**
     * Null after unbind, which is how a repeated unbind is detected.
     */
    private CreditItemViewHolder target;

    public CreditItemViewHolder_ViewBinding(CreditItemViewHolder target, View source)
    {
        this.target = target;

        target.name = Utils.findRequiredViewAsType(source, R.id.name, "field 'name'", TextView.class);
        target.detail = Utils.findRequiredViewAsType(source, R.id.detail, "field 'detail'", TextView.class);
        target.price = Utils.findRequiredViewAsType(source, R.id.price, "field 'price'", TextView.class);
        target.buy = Utils.findRequiredViewAsType(source, R.id.buy, "field 'buy'", Button.class);
    }

    @Override
    public void unbind()
    {
        CreditItemViewHolder target = this.target;
        // Unbinding twice throws rather than clearing fields that are already null.
        if (target == null)
        {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.name = null;
        target.detail = null;
        target.price = null;
        target.buy = null;

    }
}
