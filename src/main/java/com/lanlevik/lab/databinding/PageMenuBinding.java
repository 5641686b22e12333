/*
 * Binds the menu page: a LinearLayout root with four buttons, a LinearLayout container, a
 * ScrollView and three TextViews. The page is reached either through inflate, which builds it from
 * R.layout.page_menu and binds it, or from ActivityMainBinding.bind, which passes the view found
 * under page_menu. bind checks nine ids in a fixed order and stops at the first one absent. It
 * then throws a NullPointerException carrying that id's resource name.
 */
package com.lanlevik.lab.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lanlevik.lab.R;

public final class PageMenuBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnBigMenu;

  @NonNull
  public final Button btnBigTest;

  @NonNull
  public final Button btnClear;

  @NonNull
  public final Button btnSendKitchen;

  /**
   * Typed as a LinearLayout, so a view of another class under grid_dishes fails the bind with
   * ClassCastException.
   */
  @NonNull
  public final LinearLayout gridDishes;

  /**
   * The ScrollView and the text under txt_big_log are looked up separately; bind does not check
   * that one sits inside the other.
   */
  @NonNull
  public final ScrollView scrollBigLog;

  @NonNull
  public final TextView txtBigLog;

  @NonNull
  public final TextView txtBigStatus;

  @NonNull
  public final TextView txtOrderSummary;

  /**
   * Only bind calls this, after all nine lookups succeeded, so no argument is null.
   */
  private PageMenuBinding(@NonNull LinearLayout rootView, @NonNull Button btnBigMenu,
      @NonNull Button btnBigTest, @NonNull Button btnClear, @NonNull Button btnSendKitchen,
      @NonNull LinearLayout gridDishes, @NonNull ScrollView scrollBigLog,
      @NonNull TextView txtBigLog, @NonNull TextView txtBigStatus,
      @NonNull TextView txtOrderSummary) {
    this.rootView = rootView;
    this.btnBigMenu = btnBigMenu;
    this.btnBigTest = btnBigTest;
    this.btnClear = btnClear;
    this.btnSendKitchen = btnSendKitchen;
    this.gridDishes = gridDishes;
    this.scrollBigLog = scrollBigLog;
    this.txtBigLog = txtBigLog;
    this.txtBigStatus = txtBigStatus;
    this.txtOrderSummary = txtOrderSummary;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PageMenuBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PageMenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the page's own root as the result for bind, while parent supplies its layout
    // params. A true attachToParent requires a non-null parent for addView.
    View root = inflater.inflate(R.layout.page_menu, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PageMenuBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be named in the exception.
    int id;
    // Each step sets id before looking it up, so a break out of this labeled block leaves id
    // naming the view that was missing.
    missingId: {
      id = R.id.btn_big_menu;
      Button btnBigMenu = ViewBindings.findChildViewById(rootView, id);
      if (btnBigMenu == null) {
        break missingId;
      }

      id = R.id.btn_big_test;
      Button btnBigTest = ViewBindings.findChildViewById(rootView, id);
      if (btnBigTest == null) {
        break missingId;
      }

      id = R.id.btn_clear;
      Button btnClear = ViewBindings.findChildViewById(rootView, id);
      if (btnClear == null) {
        break missingId;
      }

      id = R.id.btn_send_kitchen;
      Button btnSendKitchen = ViewBindings.findChildViewById(rootView, id);
      if (btnSendKitchen == null) {
        break missingId;
      }

      id = R.id.grid_dishes;
      // The variable's type drives the inferred return type, so the ClassCastException for a
      // mismatched view arises on this line.
      LinearLayout gridDishes = ViewBindings.findChildViewById(rootView, id);
      if (gridDishes == null) {
        break missingId;
      }

      id = R.id.scroll_big_log;
      ScrollView scrollBigLog = ViewBindings.findChildViewById(rootView, id);
      if (scrollBigLog == null) {
        break missingId;
      }

      id = R.id.txt_big_log;
      TextView txtBigLog = ViewBindings.findChildViewById(rootView, id);
      if (txtBigLog == null) {
        break missingId;
      }

      id = R.id.txt_big_status;
      TextView txtBigStatus = ViewBindings.findChildViewById(rootView, id);
      if (txtBigStatus == null) {
        break missingId;
      }

      id = R.id.txt_order_summary;
      TextView txtOrderSummary = ViewBindings.findChildViewById(rootView, id);
      if (txtOrderSummary == null) {
        break missingId;
      }

      // Casting the root assumes the page's top view is a LinearLayout, as the view found under
      // page_menu must be when the main screen is bound.
      return new PageMenuBinding((LinearLayout) rootView, btnBigMenu, btnBigTest, btnClear,
          btnSendKitchen, gridDishes, scrollBigLog, txtBigLog, txtBigStatus, txtOrderSummary);
    }
    // Example: if the first eight ids are found but txt_order_summary is not, id holds
    // R.id.txt_order_summary and its resource name ends the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
