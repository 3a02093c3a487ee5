/*
 * Connects ProfileFragment's annotated fields to views inside an inflated layout, and clears them
 * again. The constructor looks up each view by id and assigns it to the matching field. unbind
 * sets every field to null and may be called only once.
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

public class ProfileFragment_ViewBinding implements Unbinder {
  private ProfileFragment target;

  public ProfileFragment_ViewBinding(ProfileFragment target, View source) {
    this.target = target;

    // findRequiredView throws when the id is absent from the source layout, so every bound id must
    // exist in profile_user_container.
    target.m_swipeLayout = Utils.findRequiredViewAsType(source, R.id.swipe_layout, "field 'm_swipeLayout'", SwipeRefreshLayout.class);
    target.email = Utils.findRequiredViewAsType(source, R.id.email, "field 'email'", TextView.class);
    target.name = Utils.findRequiredViewAsType(source, R.id.name, "field 'name'", TextView.class);
    target.image = Utils.findRequiredViewAsType(source, R.id.pokeUser_image, "field 'image'", ImageView.class);
    target.button = Utils.findRequiredViewAsType(source, R.id.button, "field 'button'", Button.class);
    target.mainContainer = Utils.findRequiredView(source, R.id.mainContainer, "field 'mainContainer'");
    target.link = Utils.findRequiredView(source, R.id.link, "field 'link'");
  }

  @Override
  public void unbind() {
    ProfileFragment target = this.target;
    // A second unbind finds target already null and throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.m_swipeLayout = null;
    target.email = null;
    target.name = null;
    target.image = null;
    target.button = null;
    target.mainContainer = null;
    target.link = null;
  }
}
