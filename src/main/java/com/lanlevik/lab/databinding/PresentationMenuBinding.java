/*
 * Gives typed access to the presentation_menu layout by holding its LinearLayout root and two
 * child views that bind finds by id. inflate builds the tree and hands the root to bind, and a
 * missing id ends in a NullPointerException that names it.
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

public final class PresentationMenuBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * This view has the same class as the root, so only the id grid_big tells them apart in bind.
   */
  @NonNull
  public final LinearLayout gridBig;

  @NonNull
  public final TextView txtBigFooter;

  private PresentationMenuBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout gridBig,
      @NonNull TextView txtBigFooter) {
    this.rootView = rootView;
    this.gridBig = gridBig;
    this.txtBigFooter = txtBigFooter;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PresentationMenuBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PresentationMenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false is passed so that bind receives the inflated root, not parent.
    View root = inflater.inflate(R.layout.presentation_menu, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PresentationMenuBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.grid_big;
      LinearLayout gridBig = ViewBindings.findChildViewById(rootView, id);
      if (gridBig == null) {
        break missingId;
      }

      id = R.id.txt_big_footer;
      TextView txtBigFooter = ViewBindings.findChildViewById(rootView, id);
      if (txtBigFooter == null) {
        break missingId;
      }

      return new PresentationMenuBinding((LinearLayout) rootView, gridBig, txtBigFooter);
    }
    // If grid_big is missing, txt_big_footer is never looked up, and the message names grid_big.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
