/*
 * Binds the info page: a LinearLayout root holding five buttons, an EditText and two TextViews.
 * inflate builds the page from R.layout.page_info and calls bind, and ActivityMainBinding.bind
 * calls bind directly on the view it finds under page_info. bind looks the eight views up by id in
 * a fixed order and throws a NullPointerException naming the first one missing. Because of that,
 * the main screen cannot be bound unless this page is complete.
 */
package com.lanlevik.lab.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lanlevik.lab.R;

public final class PageInfoBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnRefresh;

  @NonNull
  public final Button btnSave;

  @NonNull
  public final Button btnSend;

  @NonNull
  public final Button btnServerCloud;

  @NonNull
  public final Button btnServerMac;

  @NonNull
  public final EditText editServer;

  @NonNull
  public final TextView txtReport;

  @NonNull
  public final TextView txtStatus;

  /**
   * Called only from bind once every lookup has found its view, so each field is non-null.
   */
  private PageInfoBinding(@NonNull LinearLayout rootView, @NonNull Button btnRefresh,
      @NonNull Button btnSave, @NonNull Button btnSend, @NonNull Button btnServerCloud,
      @NonNull Button btnServerMac, @NonNull EditText editServer, @NonNull TextView txtReport,
      @NonNull TextView txtStatus) {
    this.rootView = rootView;
    this.btnRefresh = btnRefresh;
    this.btnSave = btnSave;
    this.btnSend = btnSend;
    this.btnServerCloud = btnServerCloud;
    this.btnServerMac = btnServerMac;
    this.editServer = editServer;
    this.txtReport = txtReport;
    this.txtStatus = txtStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PageInfoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PageInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so that the inflater returns the page root for bind; parent only
    // shapes the layout params. A true attachToParent needs a non-null parent for addView.
    View root = inflater.inflate(R.layout.page_info, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PageInfoBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be named in the exception.
    int id;
    // A failed lookup leaves this labeled block with id set to the id that was just tried, which
    // the code after the block reports.
    missingId: {
      id = R.id.btn_refresh;
      Button btnRefresh = ViewBindings.findChildViewById(rootView, id);
      if (btnRefresh == null) {
        break missingId;
      }

      id = R.id.btn_save;
      Button btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }

      id = R.id.btn_send;
      Button btnSend = ViewBindings.findChildViewById(rootView, id);
      if (btnSend == null) {
        break missingId;
      }

      id = R.id.btn_server_cloud;
      Button btnServerCloud = ViewBindings.findChildViewById(rootView, id);
      if (btnServerCloud == null) {
        break missingId;
      }

      id = R.id.btn_server_mac;
      Button btnServerMac = ViewBindings.findChildViewById(rootView, id);
      if (btnServerMac == null) {
        break missingId;
      }

      // The inferred type is EditText, so a view under edit_server that is only a TextView throws
      // ClassCastException instead of binding.
      id = R.id.edit_server;
      EditText editServer = ViewBindings.findChildViewById(rootView, id);
      if (editServer == null) {
        break missingId;
      }

      id = R.id.txt_report;
      TextView txtReport = ViewBindings.findChildViewById(rootView, id);
      if (txtReport == null) {
        break missingId;
      }

      id = R.id.txt_status;
      TextView txtStatus = ViewBindings.findChildViewById(rootView, id);
      if (txtStatus == null) {
        break missingId;
      }

      // The root must be a LinearLayout. In the main screen this is the view found under
      // page_info.
      return new PageInfoBinding((LinearLayout) rootView, btnRefresh, btnSave, btnSend,
          btnServerCloud, btnServerMac, editServer, txtReport, txtStatus);
    }
    // Example: if btn_refresh and btn_save exist but btn_send does not, the loop of checks stops
    // at btn_send and the message carries its resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
