package com.soldalia.simpleexplorer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.soldalia.simpleexplorer.R;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/**
 * Binds dialog_server, the add / edit server form. All are required.
 */
public final class DialogServerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextInputEditText domain;

  @NonNull
  public final TextInputLayout domainLayout;

  @NonNull
  public final CheckBox guest;

  @NonNull
  public final TextInputEditText host;

  @NonNull
  public final TextInputLayout hostLayout;

  @NonNull
  public final TextInputEditText name;

  @NonNull
  public final TextInputEditText password;

  @NonNull
  public final TextInputLayout passwordLayout;

  @NonNull
  public final TextInputEditText port;

  @NonNull
  public final TextInputEditText share;

  @NonNull
  public final TextInputLayout shareLayout;

  @NonNull
  public final TextInputEditText user;

  @NonNull
  public final TextInputLayout userLayout;

  private DialogServerBinding(@NonNull LinearLayout rootView, @NonNull TextInputEditText domain, @NonNull TextInputLayout domainLayout, @NonNull CheckBox guest, @NonNull TextInputEditText host, @NonNull TextInputLayout hostLayout, @NonNull TextInputEditText name, @NonNull TextInputEditText password, @NonNull TextInputLayout passwordLayout, @NonNull TextInputEditText port, @NonNull TextInputEditText share, @NonNull TextInputLayout shareLayout, @NonNull TextInputEditText user, @NonNull TextInputLayout userLayout) {
    this.rootView = rootView;
    this.domain = domain;
    this.domainLayout = domainLayout;
    this.guest = guest;
    this.host = host;
    this.hostLayout = hostLayout;
    this.name = name;
    this.password = password;
    this.passwordLayout = passwordLayout;
    this.port = port;
    this.share = share;
    this.shareLayout = shareLayout;
    this.user = user;
    this.userLayout = userLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogServerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogServerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_server, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogServerBinding bind(@NonNull View rootView) {
    // Looks up each required child; on the first missing one, leaves the block with its id.
    int id;
    missingId: {
      id = R.id.domain;
      TextInputEditText domain = ViewBindings.findChildViewById(rootView, id);
      if (domain == null) {
        break missingId;
      }

      id = R.id.domainLayout;
      TextInputLayout domainLayout = ViewBindings.findChildViewById(rootView, id);
      if (domainLayout == null) {
        break missingId;
      }

      id = R.id.guest;
      CheckBox guest = ViewBindings.findChildViewById(rootView, id);
      if (guest == null) {
        break missingId;
      }

      id = R.id.host;
      TextInputEditText host = ViewBindings.findChildViewById(rootView, id);
      if (host == null) {
        break missingId;
      }

      id = R.id.hostLayout;
      TextInputLayout hostLayout = ViewBindings.findChildViewById(rootView, id);
      if (hostLayout == null) {
        break missingId;
      }

      id = R.id.name;
      TextInputEditText name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.password;
      TextInputEditText password = ViewBindings.findChildViewById(rootView, id);
      if (password == null) {
        break missingId;
      }

      id = R.id.passwordLayout;
      TextInputLayout passwordLayout = ViewBindings.findChildViewById(rootView, id);
      if (passwordLayout == null) {
        break missingId;
      }

      id = R.id.port;
      TextInputEditText port = ViewBindings.findChildViewById(rootView, id);
      if (port == null) {
        break missingId;
      }

      id = R.id.share;
      TextInputEditText share = ViewBindings.findChildViewById(rootView, id);
      if (share == null) {
        break missingId;
      }

      id = R.id.shareLayout;
      TextInputLayout shareLayout = ViewBindings.findChildViewById(rootView, id);
      if (shareLayout == null) {
        break missingId;
      }

      id = R.id.user;
      TextInputEditText user = ViewBindings.findChildViewById(rootView, id);
      if (user == null) {
        break missingId;
      }

      id = R.id.userLayout;
      TextInputLayout userLayout = ViewBindings.findChildViewById(rootView, id);
      if (userLayout == null) {
        break missingId;
      }

      return new DialogServerBinding((LinearLayout) rootView, domain, domainLayout, guest, host, hostLayout, name, password, passwordLayout, port, share, shareLayout, user, userLayout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
