/*
 * Inflates or wraps the progress dialog layout, a LinearLayout holding a linear progress bar and
 * two text views for a count and a detail line. bind checks the three child ids in the order bar,
 * count, detail. It either returns the holder or throws, naming the first id it could not find.
 */
package com.soldalia.simpleexplorer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.soldalia.simpleexplorer.R;
import com.google.android.material.progressindicator.LinearProgressIndicator;

public final class DialogProgressBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearProgressIndicator bar;

  @NonNull
  public final TextView count;

  @NonNull
  public final TextView detail;

  /**
   * Private, so only bind constructs it, with views already checked to be non-null.
   */
  private DialogProgressBinding(@NonNull LinearLayout rootView,
      @NonNull LinearProgressIndicator bar, @NonNull TextView count, @NonNull TextView detail) {
    this.rootView = rootView;
    this.bar = bar;
    this.count = count;
    this.detail = detail;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogProgressBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogProgressBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with false and then added by hand, so the return value is the dialog root. Passing
    // attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_progress, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogProgressBinding bind(@NonNull View rootView) {
    // Looks up each required child; on the first missing one, leaves the block with its id.
    int id;
    missingId: {
      id = R.id.bar;
      LinearProgressIndicator bar = ViewBindings.findChildViewById(rootView, id);
      if (bar == null) {
        break missingId;
      }

      id = R.id.count;
      TextView count = ViewBindings.findChildViewById(rootView, id);
      if (count == null) {
        break missingId;
      }

      id = R.id.detail;
      TextView detail = ViewBindings.findChildViewById(rootView, id);
      if (detail == null) {
        break missingId;
      }

      // Reached only when bar, count and detail were all found. The cast expects a LinearLayout
      // root.
      return new DialogProgressBinding((LinearLayout) rootView, bar, count, detail);
    }
    // getResourceName gives a full name such as com.soldalia.simpleexplorer:id/count for the
    // exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
