/*
 * Binds a dish tile whose root FrameLayout holds badge, emoji, name and price TextViews. inflate
 * builds the tile from R.layout.item_dish and passes it to bind. bind checks the four texts by id
 * in order and throws a NullPointerException naming the first one that is absent. When all four
 * are found, they and the root go to the private constructor.
 */
package com.lanlevik.lab.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lanlevik.lab.R;

public final class ItemDishBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Refers to the same FrameLayout as rootView, because bind passes the one cast root for both
   * fields.
   */
  @NonNull
  public final FrameLayout tileRoot;

  @NonNull
  public final TextView txtBadge;

  @NonNull
  public final TextView txtEmoji;

  @NonNull
  public final TextView txtName;

  @NonNull
  public final TextView txtPrice;

  private ItemDishBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout tileRoot,
      @NonNull TextView txtBadge, @NonNull TextView txtEmoji, @NonNull TextView txtName,
      @NonNull TextView txtPrice) {
    this.rootView = rootView;
    this.tileRoot = tileRoot;
    this.txtBadge = txtBadge;
    this.txtEmoji = txtEmoji;
    this.txtName = txtName;
    this.txtPrice = txtPrice;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemDishBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemDishBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false returns the tile's own root, which bind needs. A true
    // attachToParent then adds the tile with addView and so needs a non-null parent.
    View root = inflater.inflate(R.layout.item_dish, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemDishBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be named in the exception.
    FrameLayout tileRoot = (FrameLayout) rootView;

    int id;
    // txt_badge is looked up first, so a tile lacking both the badge and the name reports the
    // badge.
    missingId: {
      id = R.id.txt_badge;
      TextView txtBadge = ViewBindings.findChildViewById(rootView, id);
      if (txtBadge == null) {
        break missingId;
      }

      id = R.id.txt_emoji;
      TextView txtEmoji = ViewBindings.findChildViewById(rootView, id);
      if (txtEmoji == null) {
        break missingId;
      }

      id = R.id.txt_name;
      TextView txtName = ViewBindings.findChildViewById(rootView, id);
      if (txtName == null) {
        break missingId;
      }

      id = R.id.txt_price;
      TextView txtPrice = ViewBindings.findChildViewById(rootView, id);
      if (txtPrice == null) {
        break missingId;
      }

      // Reached only when all four lookups returned a view.
      return new ItemDishBinding((FrameLayout) rootView, tileRoot, txtBadge, txtEmoji, txtName,
          txtPrice);
    }
    // id still holds the value from the failed step, since each step assigns id before its lookup.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
