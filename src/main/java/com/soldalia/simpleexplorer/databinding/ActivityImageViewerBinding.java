/*
 * Inflates or wraps the image-viewer screen layout and gives callers typed references to its eight
 * required child views and its FrameLayout root. Both inflate overloads end in bind, which checks
 * every child by id before building the holder, so an instance exists only when all views were
 * found. Callers read the public final fields directly, and nothing changes after construction.
 */
package com.soldalia.simpleexplorer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.soldalia.simpleexplorer.R;
import com.google.android.material.appbar.MaterialToolbar;

public final class ActivityImageViewerBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout appBar;

  @NonNull
  public final LinearLayout bottomBar;

  @NonNull
  public final TextView delete;

  @NonNull
  public final TextView info;

  @NonNull
  public final TextView openWith;

  @NonNull
  public final ViewPager2 pager;

  @NonNull
  public final TextView share;

  @NonNull
  public final MaterialToolbar toolbar;

  /**
   * Private, so instances come only from bind, which has already checked that each argument is
   * non-null.
   */
  private ActivityImageViewerBinding(@NonNull FrameLayout rootView, @NonNull LinearLayout appBar,
      @NonNull LinearLayout bottomBar, @NonNull TextView delete, @NonNull TextView info,
      @NonNull TextView openWith, @NonNull ViewPager2 pager, @NonNull TextView share,
      @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.appBar = appBar;
    this.bottomBar = bottomBar;
    this.delete = delete;
    this.info = info;
    this.openWith = openWith;
    this.pager = pager;
    this.share = share;
    this.toolbar = toolbar;
  }

  /**
   * Returns the same FrameLayout that bind cast from the inflated view.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityImageViewerBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root's layout parameters from the XML are not resolved
    // against any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityImageViewerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with false and then adding the view by hand makes the method return the inflated
    // root itself rather than the parent. Passing attachToParent true requires a non-null parent.
    View root = inflater.inflate(R.layout.activity_image_viewer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityImageViewerBinding bind(@NonNull View rootView) {
    // Looks up each required child; on the first missing one, leaves the block with its id.
    int id;
    // The order of these checks decides which id is reported when several views are missing:
    // appBar is checked first and toolbar last.
    missingId: {
      id = R.id.appBar;
      LinearLayout appBar = ViewBindings.findChildViewById(rootView, id);
      if (appBar == null) {
        break missingId;
      }

      id = R.id.bottomBar;
      LinearLayout bottomBar = ViewBindings.findChildViewById(rootView, id);
      if (bottomBar == null) {
        break missingId;
      }

      id = R.id.delete;
      TextView delete = ViewBindings.findChildViewById(rootView, id);
      if (delete == null) {
        break missingId;
      }

      id = R.id.info;
      TextView info = ViewBindings.findChildViewById(rootView, id);
      if (info == null) {
        break missingId;
      }

      id = R.id.openWith;
      TextView openWith = ViewBindings.findChildViewById(rootView, id);
      if (openWith == null) {
        break missingId;
      }

      id = R.id.pager;
      ViewPager2 pager = ViewBindings.findChildViewById(rootView, id);
      if (pager == null) {
        break missingId;
      }

      id = R.id.share;
      TextView share = ViewBindings.findChildViewById(rootView, id);
      if (share == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Reached only when all eight lookups succeed. The cast expects the layout root to be a
      // FrameLayout and throws ClassCastException otherwise.
      return new ActivityImageViewerBinding((FrameLayout) rootView, appBar, bottomBar, delete, info,
          openWith, pager, share, toolbar);
    }
    // getResourceName turns the int into a full name such as com.soldalia.simpleexplorer:id/pager,
    // so the exception names the view that is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
