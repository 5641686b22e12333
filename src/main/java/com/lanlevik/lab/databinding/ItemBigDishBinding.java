/*
 * Binds a dish tile whose root LinearLayout holds an emoji, a name and a price TextView. inflate
 * creates the tile from R.layout.item_big_dish and hands it to bind. bind finds the three texts by
 * id and fails with a NullPointerException naming the first one that is absent.
 */
package com.lanlevik.lab.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lanlevik.lab.R;

public final class ItemBigDishBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Same object as the root view: bind stores the one cast root in both fields.
   */
  @NonNull
  public final LinearLayout tileRoot;

  @NonNull
  public final TextView txtEmoji;

  @NonNull
  public final TextView txtName;

  @NonNull
  public final TextView txtPrice;

  private ItemBigDishBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout tileRoot,
      @NonNull TextView txtEmoji, @NonNull TextView txtName, @NonNull TextView txtPrice) {
    this.rootView = rootView;
    this.tileRoot = tileRoot;
    this.txtEmoji = txtEmoji;
    this.txtName = txtName;
    this.txtPrice = txtPrice;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemBigDishBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemBigDishBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent gives the tile layout params suited to it, while false keeps the tile's own
    // root as the return value. A true attachToParent then needs a non-null parent for addView.
    View root = inflater.inflate(R.layout.item_big_dish, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemBigDishBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be named in the exception.
    LinearLayout tileRoot = (LinearLayout) rootView;

    // Each step assigns id before its lookup, so after a break id names the failed view.
    int id;
    missingId: {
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

      // The root was already cast before any lookup, so a root that is not a LinearLayout fails
      // with ClassCastException before this point.
      return new ItemBigDishBinding((LinearLayout) rootView, tileRoot, txtEmoji, txtName,
          txtPrice);
    }
    // Example: if txt_emoji is found but txt_name is not, id holds R.id.txt_name and its resource
    // name goes into the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
