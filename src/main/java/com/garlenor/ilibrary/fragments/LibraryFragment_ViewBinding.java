/*
 * Connects LibraryFragment's view fields to the views in its inflated layout by id and clears them
 * again on unbind. findRequiredViewAsType fails with an error naming the field when a view is
 * missing or has a different type.
 */
package com.garlenor.ilibrary.fragments;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.garlenor.ilibrary.R;

public class LibraryFragment_ViewBinding implements Unbinder {
  private LibraryFragment target;

  public LibraryFragment_ViewBinding(LibraryFragment target, View source) {
    this.target = target;

    target.m_swipeLayout = Utils.findRequiredViewAsType(source, R.id.swipe_layout, "field 'm_swipeLayout'", SwipeRefreshLayout.class);
    target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
    target.image = Utils.findRequiredViewAsType(source, R.id.image, "field 'image'", ImageView.class);
    target.button = Utils.findRequiredViewAsType(source, R.id.button, "field 'button'", Button.class);
    // mainContainer is declared as a plain View, so only its presence is checked.
    target.mainContainer = Utils.findRequiredView(source, R.id.mainContainer, "field 'mainContainer'");
  }

  @Override
  public void unbind() {
    LibraryFragment target = this.target;
    // A second unbind throws, because the first call already set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.m_swipeLayout = null;
    target.title = null;
    target.image = null;
    target.button = null;
    target.mainContainer = null;
  }
}
