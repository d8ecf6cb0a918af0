package com.soldalia.simpleexplorer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.soldalia.simpleexplorer.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.CircularProgressIndicator;

/**
 * Binds pane, one browsing pane: breadcrumbs, list, Home/Network content, paste and selection bars. All are required.
 */
public final class PaneBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout actionBar;

  @NonNull
  public final HorizontalScrollView crumbScroll;

  @NonNull
  public final LinearLayout crumbs;

  @NonNull
  public final TextView empty;

  @NonNull
  public final RecyclerView list;

  @NonNull
  public final CircularProgressIndicator loading;

  @NonNull
  public final LinearLayout pasteBar;

  @NonNull
  public final MaterialButton pasteButton;

  @NonNull
  public final MaterialButton pasteCancel;

  @NonNull
  public final TextView pasteInfo;

  @NonNull
  public final NestedScrollView special;

  @NonNull
  public final LinearLayout specialContent;

  @NonNull
  public final SwipeRefreshLayout swipe;

  private PaneBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout actionBar, @NonNull HorizontalScrollView crumbScroll, @NonNull LinearLayout crumbs, @NonNull TextView empty, @NonNull RecyclerView list, @NonNull CircularProgressIndicator loading, @NonNull LinearLayout pasteBar, @NonNull MaterialButton pasteButton, @NonNull MaterialButton pasteCancel, @NonNull TextView pasteInfo, @NonNull NestedScrollView special, @NonNull LinearLayout specialContent, @NonNull SwipeRefreshLayout swipe) {
    this.rootView = rootView;
    this.actionBar = actionBar;
    this.crumbScroll = crumbScroll;
    this.crumbs = crumbs;
    this.empty = empty;
    this.list = list;
    this.loading = loading;
    this.pasteBar = pasteBar;
    this.pasteButton = pasteButton;
    this.pasteCancel = pasteCancel;
    this.pasteInfo = pasteInfo;
    this.special = special;
    this.specialContent = specialContent;
    this.swipe = swipe;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PaneBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PaneBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.pane, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PaneBinding bind(@NonNull View rootView) {
    // Looks up each required child; on the first missing one, leaves the block with its id.
    int id;
    missingId: {
      id = R.id.actionBar;
      LinearLayout actionBar = ViewBindings.findChildViewById(rootView, id);
      if (actionBar == null) {
        break missingId;
      }

      id = R.id.crumbScroll;
      HorizontalScrollView crumbScroll = ViewBindings.findChildViewById(rootView, id);
      if (crumbScroll == null) {
        break missingId;
      }

      id = R.id.crumbs;
      LinearLayout crumbs = ViewBindings.findChildViewById(rootView, id);
      if (crumbs == null) {
        break missingId;
      }

      id = R.id.empty;
      TextView empty = ViewBindings.findChildViewById(rootView, id);
      if (empty == null) {
        break missingId;
      }

      id = R.id.list;
      RecyclerView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.loading;
      CircularProgressIndicator loading = ViewBindings.findChildViewById(rootView, id);
      if (loading == null) {
        break missingId;
      }

      id = R.id.pasteBar;
      LinearLayout pasteBar = ViewBindings.findChildViewById(rootView, id);
      if (pasteBar == null) {
        break missingId;
      }

      id = R.id.pasteButton;
      MaterialButton pasteButton = ViewBindings.findChildViewById(rootView, id);
      if (pasteButton == null) {
        break missingId;
      }

      id = R.id.pasteCancel;
      MaterialButton pasteCancel = ViewBindings.findChildViewById(rootView, id);
      if (pasteCancel == null) {
        break missingId;
      }

      id = R.id.pasteInfo;
      TextView pasteInfo = ViewBindings.findChildViewById(rootView, id);
      if (pasteInfo == null) {
        break missingId;
      }

      id = R.id.special;
      NestedScrollView special = ViewBindings.findChildViewById(rootView, id);
      if (special == null) {
        break missingId;
      }

      id = R.id.specialContent;
      LinearLayout specialContent = ViewBindings.findChildViewById(rootView, id);
      if (specialContent == null) {
        break missingId;
      }

      id = R.id.swipe;
      SwipeRefreshLayout swipe = ViewBindings.findChildViewById(rootView, id);
      if (swipe == null) {
        break missingId;
      }

      return new PaneBinding((LinearLayout) rootView, actionBar, crumbScroll, crumbs, empty, list, loading, pasteBar, pasteButton, pasteCancel, pasteInfo, special, specialContent, swipe);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
