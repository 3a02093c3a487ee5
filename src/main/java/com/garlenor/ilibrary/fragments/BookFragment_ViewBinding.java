/*
 * Copies the views of a BookFragment layout into the fragment's fields and clears them again. The
 * constructor looks up each resource id in the given source view and stores the result in the
 * matching field of the target. unbind() then sets those same fields, and the stored target, back
 * to null.
 */
package com.garlenor.ilibrary.fragments;

import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.garlenor.ilibrary.R;

public class BookFragment_ViewBinding implements Unbinder {
  /**
   * Holds the fragment between construction and unbind(); null afterwards, which marks the
   * bindings as cleared.
   */
  private BookFragment target;

  /**
   * Every lookup is a required one, and each typed lookup casts the view to the class it is given.
   */
  public BookFragment_ViewBinding(BookFragment target, View source) {
    this.target = target;

    target.m_swipeLayout = Utils.findRequiredViewAsType(source, R.id.swipe_layout, "field 'm_swipeLayout'", SwipeRefreshLayout.class);
    target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", AutoCompleteTextView.class);
    target.author = Utils.findRequiredViewAsType(source, R.id.author, "field 'author'", EditText.class);
    target.image = Utils.findRequiredViewAsType(source, R.id.image, "field 'image'", ImageView.class);
    // Bound without a type, so mainContainer receives a plain View rather than a specific widget
    // class.
    target.mainContainer = Utils.findRequiredView(source, R.id.mainContainer, "field 'mainContainer'");
    target.button = Utils.findRequiredViewAsType(source, R.id.button, "field 'button'", Button.class);
    target.published = Utils.findRequiredViewAsType(source, R.id.published, "field 'published'", EditText.class);
    target.publisher = Utils.findRequiredViewAsType(source, R.id.publisher, "field 'publisher'", EditText.class);
    target.place = Utils.findRequiredViewAsType(source, R.id.place, "field 'place'", EditText.class);
    target.kind = Utils.findRequiredViewAsType(source, R.id.kind, "field 'kind'", EditText.class);
    target.library = Utils.findRequiredViewAsType(source, R.id.library, "field 'library'", EditText.class);
    target.note = Utils.findRequiredViewAsType(source, R.id.note, "field 'note'", EditText.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progressLoading, "field 'progressBar'", ProgressBar.class);
    target.barcode = Utils.findRequiredViewAsType(source, R.id.barcode, "field 'barcode'", ImageView.class);
    target.scrollView = Utils.findRequiredViewAsType(source, R.id.scrollView, "field 'scrollView'", ScrollView.class);
  }

  @Override
  public void unbind() {
    BookFragment target = this.target;
    // A second unbind() finds the target already null and throws instead of silently running
    // twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields drops the fragment's references to the views, so it no longer holds on to
    // the old view hierarchy.
    target.m_swipeLayout = null;
    target.title = null;
    target.author = null;
    target.image = null;
    target.mainContainer = null;
    target.button = null;
    target.published = null;
    target.publisher = null;
    target.place = null;
    target.kind = null;
    target.library = null;
    target.note = null;
    target.progressBar = null;
    target.barcode = null;
    target.scrollView = null;
  }
}
