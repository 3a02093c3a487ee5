/*
 * Binds FilterFragment's three text fields and two buttons to the views with matching ids, and
 * unbind sets all five fields back to null so the fragment holds no views after its layout is
 * gone.
 */
package com.garlenor.ilibrary.fragments;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.garlenor.ilibrary.R;

public class FilterFragment_ViewBinding implements Unbinder {
  private FilterFragment target;

  public FilterFragment_ViewBinding(FilterFragment target, View source) {
    this.target = target;

    // Fails with a message naming the field if the id is missing from the layout or the view is
    // not of the expected type.
    target.mKind = Utils.findRequiredViewAsType(source, R.id.kind, "field 'mKind'", EditText.class);
    target.mLibrary = Utils.findRequiredViewAsType(source, R.id.library, "field 'mLibrary'", EditText.class);
    target.mOrderBy = Utils.findRequiredViewAsType(source, R.id.orderBy, "field 'mOrderBy'", EditText.class);
    target.mButtonApply = Utils.findRequiredViewAsType(source, R.id.buttonApply, "field 'mButtonApply'", Button.class);
    target.mButtonClear = Utils.findRequiredViewAsType(source, R.id.buttonClear, "field 'mButtonClear'", Button.class);
  }

  @Override
  public void unbind() {
    FilterFragment target = this.target;
    // The target is cleared on the first call, so calling unbind twice throws instead of silently
    // clearing fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mKind = null;
    target.mLibrary = null;
    target.mOrderBy = null;
    target.mButtonApply = null;
    target.mButtonClear = null;
  }
}
