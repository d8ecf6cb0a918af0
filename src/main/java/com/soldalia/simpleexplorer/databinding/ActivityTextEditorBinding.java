/*
 * Inflates or wraps the text-editor screen and exposes its five children as public final fields.
 * The LinearLayout root holds an app bar, a toolbar, a loading indicator, and a scroll view with
 * an editable text field. Both inflate overloads end in bind, which returns a holder only when all
 * five ids resolve and otherwise throws, naming the first one that is missing.
 */
package com.soldalia.simpleexplorer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.soldalia.simpleexplorer.R;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.progressindicator.CircularProgressIndicator;

public final class ActivityTextEditorBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout appBar;

  @NonNull
  public final CircularProgressIndicator loading;

  @NonNull
  public final NestedScrollView scroll;

  @NonNull
  public final EditText text;

  @NonNull
  public final MaterialToolbar toolbar;

  /**
   * Private, and bind is the only caller; it passes views it has already checked for null.
   */
  private ActivityTextEditorBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout appBar,
      @NonNull CircularProgressIndicator loading, @NonNull NestedScrollView scroll,
      @NonNull EditText text, @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.appBar = appBar;
    this.loading = loading;
    this.scroll = scroll;
    this.text = text;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTextEditorBinding inflate(@NonNull LayoutInflater inflater) {
    // Standalone inflation with no parent, so the root's layout parameters from the XML are not
    // applied against any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTextEditorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Adding the view after inflating with false keeps the inflated view as the returned root.
    // Passing attachToParent true requires a non-null parent.
    View root = inflater.inflate(R.layout.activity_text_editor, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTextEditorBinding bind(@NonNull View rootView) {
    // Looks up each required child; on the first missing one, leaves the block with its id.
    int id;
    // Lookup order is appBar, loading, scroll, text, toolbar. id is set before each lookup, so a
    // break leaves it naming the view that failed.
    missingId: {
      id = R.id.appBar;
      LinearLayout appBar = ViewBindings.findChildViewById(rootView, id);
      if (appBar == null) {
        break missingId;
      }

      id = R.id.loading;
      CircularProgressIndicator loading = ViewBindings.findChildViewById(rootView, id);
      if (loading == null) {
        break missingId;
      }

      id = R.id.scroll;
      NestedScrollView scroll = ViewBindings.findChildViewById(rootView, id);
      if (scroll == null) {
        break missingId;
      }

      id = R.id.text;
      EditText text = ViewBindings.findChildViewById(rootView, id);
      if (text == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The cast expects the layout root to be a LinearLayout, and it runs only after all five
      // views are found.
      return new ActivityTextEditorBinding((LinearLayout) rootView, appBar, loading, scroll, text,
          toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
