/*
 * Inflates or wraps the main screen layout, whose root is a DrawerLayout, and exposes its nine
 * required views as public final fields. Both inflate overloads end in bind, which checks each
 * child id in turn. It builds the holder only when all are found, and otherwise throws with the
 * missing id's name. The drawer field and the root returned by getRoot are the same object.
 */
package com.soldalia.simpleexplorer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.soldalia.simpleexplorer.R;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final DrawerLayout rootView;

  @NonNull
  public final LinearLayout appBar;

  @NonNull
  public final FrameLayout container;

  @NonNull
  public final FrameLayout content;

  /**
   * Same instance as rootView, because bind passes the cast root for both constructor arguments.
   */
  @NonNull
  public final DrawerLayout drawer;

  @NonNull
  public final MaterialButton grantButton;

  @NonNull
  public final NavigationView nav;

  @NonNull
  public final LinearLayout permissionPanel;

  @NonNull
  public final TabLayout tabs;

  @NonNull
  public final MaterialToolbar toolbar;

  /**
   * Private, so only bind constructs it, after every lookup has returned non-null.
   */
  private ActivityMainBinding(@NonNull DrawerLayout rootView, @NonNull LinearLayout appBar,
      @NonNull FrameLayout container, @NonNull FrameLayout content, @NonNull DrawerLayout drawer,
      @NonNull MaterialButton grantButton, @NonNull NavigationView nav,
      @NonNull LinearLayout permissionPanel, @NonNull TabLayout tabs,
      @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.appBar = appBar;
    this.container = container;
    this.content = content;
    this.drawer = drawer;
    this.grantButton = grantButton;
    this.nav = nav;
    this.permissionPanel = permissionPanel;
    this.tabs = tabs;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public DrawerLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with false and adding the view by hand keeps the return value the inflated root,
    // not the parent. A true attachToParent needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Looks up each required child; on the first missing one, leaves the block with its id.
    int id;
    // The lookup order decides which id is reported when several are missing: appBar is checked
    // first and toolbar last.
    missingId: {
      id = R.id.appBar;
      LinearLayout appBar = ViewBindings.findChildViewById(rootView, id);
      if (appBar == null) {
        break missingId;
      }

      id = R.id.container;
      FrameLayout container = ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }

      id = R.id.content;
      FrameLayout content = ViewBindings.findChildViewById(rootView, id);
      if (content == null) {
        break missingId;
      }

      // The root itself is the drawer.
      DrawerLayout drawer = (DrawerLayout) rootView;

      // Because the root cast above runs before these lookups, a root that is not a DrawerLayout
      // throws ClassCastException before grantButton, nav, permissionPanel, tabs or toolbar are
      // checked.
      id = R.id.grantButton;
      MaterialButton grantButton = ViewBindings.findChildViewById(rootView, id);
      if (grantButton == null) {
        break missingId;
      }

      id = R.id.nav;
      NavigationView nav = ViewBindings.findChildViewById(rootView, id);
      if (nav == null) {
        break missingId;
      }

      id = R.id.permissionPanel;
      LinearLayout permissionPanel = ViewBindings.findChildViewById(rootView, id);
      if (permissionPanel == null) {
        break missingId;
      }

      id = R.id.tabs;
      TabLayout tabs = ViewBindings.findChildViewById(rootView, id);
      if (tabs == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Reached only once all eight child lookups have found a view.
      return new ActivityMainBinding(drawer, appBar, container, content,
          drawer, grantButton, nav, permissionPanel, tabs, toolbar);
    }
    // getResourceName yields a full name such as com.soldalia.simpleexplorer:id/tabs for the
    // exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
