/*
 * Looks up the name, detail and image views of LibraryItemViewHolder in the row and assigns them
 * to its fields; unbind nulls them again. findRequiredViewAsType throws on a missing id or a wrong
 * view type, so item_library must provide all three.
 */
package com.garlenor.ilibrary.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.garlenor.ilibrary.R;

public class LibraryItemViewHolder_ViewBinding implements Unbinder
{
    /**
     * Null after unbind, which marks the bindings as cleared.
     */
    private LibraryItemViewHolder target;

    public LibraryItemViewHolder_ViewBinding(LibraryItemViewHolder target, View source)
    {
        this.target = target;

        target.name = Utils.findRequiredViewAsType(source, R.id.name, "field 'name'", TextView.class);
        target.detail = Utils.findRequiredViewAsType(source, R.id.detail, "field 'detail'", TextView.class);
        target.image = Utils.findRequiredViewAsType(source, R.id.image, "field 'image'", ImageView.class);
    }

    @Override
    public void unbind()
    {
        LibraryItemViewHolder target = this.target;
        // Unbinding twice throws instead of clearing again.
        if (target == null)
        {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.name = null;
        target.detail = null;
        target.image = null;

    }
}
