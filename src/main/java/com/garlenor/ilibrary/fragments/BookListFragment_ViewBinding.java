/*
 * Copies the search field, list, empty-text view and swipe layout of the book list layout into
 * BookListFragment's fields by resource id. The fragment's ButterKnife.bind call in onCreateView
 * fills them. unbind() nulls the fields and the stored target.
 */
package com.garlenor.ilibrary.fragments;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.garlenor.ilibrary.R;

public class BookListFragment_ViewBinding implements Unbinder {
  private BookListFragment target;

  public BookListFragment_ViewBinding(BookListFragment target, View source) {
    this.target = target;

    target.m_swipeLayout = Utils.findRequiredViewAsType(source, R.id.swipe_layout, "field 'm_swipeLayout'", SwipeRefreshLayout.class);
    target.m_recyclerView = Utils.findRequiredViewAsType(source, R.id.list, "field 'm_recyclerView'", RecyclerView.class);
    target.m_emptyView = Utils.findRequiredViewAsType(source, R.id.empty_view, "field 'm_emptyView'", TextView.class);
    target.mSearch = Utils.findRequiredViewAsType(source, R.id.search, "field 'mSearch'", EditText.class);
  }

  @Override
  public void unbind() {
    BookListFragment target = this.target;
    // Once the target has been cleared, a repeated unbind() throws rather than running again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.m_swipeLayout = null;
    target.m_recyclerView = null;
    target.m_emptyView = null;
    target.mSearch = null;
  }
}
