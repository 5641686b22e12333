/*
 * Gives typed access to the presentation_test layout. inflate builds it, and bind finds three
 * TextViews by id beneath the LinearLayout root and stores them with it. Any id not found ends in
 * a NullPointerException naming that id, so every field of a returned binding is set.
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

/**
 * Nothing here sets text; callers fill the three views through the public fields.
 */
public final class PresentationTestBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView txtTestDetails;

  @NonNull
  public final TextView txtTestResolution;

  @NonNull
  public final TextView txtTestTitle;

  private PresentationTestBinding(@NonNull LinearLayout rootView,
      @NonNull TextView txtTestDetails, @NonNull TextView txtTestResolution,
      @NonNull TextView txtTestTitle) {
    this.rootView = rootView;
    this.txtTestDetails = txtTestDetails;
    this.txtTestResolution = txtTestResolution;
    this.txtTestTitle = txtTestTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PresentationTestBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attaching, so the caller must place getRoot into a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PresentationTestBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with false and adding by hand keeps the return value the inflated root, which bind
    // then casts to LinearLayout.
    View root = inflater.inflate(R.layout.presentation_test, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PresentationTestBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.txt_test_details;
      TextView txtTestDetails = ViewBindings.findChildViewById(rootView, id);
      if (txtTestDetails == null) {
        break missingId;
      }

      id = R.id.txt_test_resolution;
      TextView txtTestResolution = ViewBindings.findChildViewById(rootView, id);
      if (txtTestResolution == null) {
        break missingId;
      }

      id = R.id.txt_test_title;
      TextView txtTestTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtTestTitle == null) {
        break missingId;
      }

      // This line is reached only when all three lookups succeeded. The cast fails with a
      // ClassCastException if the root is of another class.
      return new PresentationTestBinding((LinearLayout) rootView, txtTestDetails,
          txtTestResolution, txtTestTitle);
    }
    // For example, a layout lacking txt_test_title passes the first two lookups, then breaks with
    // id set to txt_test_title, which the message names.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
