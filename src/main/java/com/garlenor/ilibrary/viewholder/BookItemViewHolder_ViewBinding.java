/*
 * Fills the annotated view fields of BookItemViewHolder by looking up each id in the row, and
 * clears them again on unbind. findRequiredViewAsType throws if a view is missing or has the wrong
 * type, so the layout must contain all five ids.
 */
package com.garlenor.ilibrary.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.garlenor.ilibrary.R;

public class BookItemViewHolder_ViewBinding implements Unbinder
{
    /**
     * Set to null by unbind; a null value marks the bindings as already cleared.
     */
    private BookItemViewHolder target;

    public BookItemViewHolder_ViewBinding(BookItemViewHolder target, View source)
    {
        this.target = target;

        target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
        target.author = Utils.findRequiredViewAsType(source, R.id.author, "field 'author'", TextView.class);
        // The view with id date is bound to the field named published.
        target.published = Utils.findRequiredViewAsType(source, R.id.date, "field 'published'", TextView.class);
        target.publisher = Utils.findRequiredViewAsType(source, R.id.publisher, "field 'publisher'", TextView.class);
        target.image = Utils.findRequiredViewAsType(source, R.id.image, "field 'image'", ImageView.class);
    }

    @Override
    public void unbind()
    {
        BookItemViewHolder target = this.target;
        // Calling unbind a second time fails instead of silently doing nothing.
        if (target == null)
        {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.title = null;
        target.author = null;
        target.published = null;
        target.publisher = null;
        target.image = null;

    }
}
