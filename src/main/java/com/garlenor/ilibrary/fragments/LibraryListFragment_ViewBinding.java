/*
 * Connects LibraryListFragment's swipe layout, RecyclerView and empty label to the views in its
 * inflated layout by id, and clears them again on unbind. Each lookup fails with an error naming
 * the field when the view is missing or has a different type.
 */
package com.garlenor.ilibrary.fragments;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.garlenor.ilibrary.R;

public class LibraryListFragment_ViewBinding implements Unbinder {
  private LibraryListFragment target;

  public LibraryListFragment_ViewBinding(LibraryListFragment target, View source) {
    this.target = target;

    target.m_swipeLayout = Utils.findRequiredViewAsType(source, R.id.swipe_layout, "field 'm_swipeLayout'", SwipeRefreshLayout.class);
    target.m_recyclerView = Utils.findRequiredViewAsType(source, R.id.list, "field 'm_recyclerView'", RecyclerView.class);
    target.m_emptyView = Utils.findRequiredViewAsType(source, R.id.empty_view, "field 'm_emptyView'", TextView.class);
  }

  @Override
  public void unbind() {
    LibraryListFragment target = this.target;
    // A second unbind throws, because the first call already set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.m_swipeLayout = null;
    target.m_recyclerView = null;
    target.m_emptyView = null;
  }
}
