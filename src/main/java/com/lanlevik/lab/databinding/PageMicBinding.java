/*
 * Gives typed access to the views of the page_mic layout. Both inflate methods build the view tree
 * from that layout and pass its root to bind. bind finds eighteen child views by id and stores
 * them, with the root, in one object whose fields never change. bind can also be called on a root
 * built elsewhere. Lookup stops at the first id not found and throws, so a returned binding has
 * every field set.
 */
package com.lanlevik.lab.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lanlevik.lab.R;

/**
 * Instances come only from bind, because the constructor is private, and every field points into
 * the one view tree that getRoot returns.
 */
public final class PageMicBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Each public field holds the view found under the id spelled the same way in snake case, here
   * btn_play. Its class is fixed by the variable it is assigned to in bind.
   */
  @NonNull
  public final Button btnPlay;

  @NonNull
  public final Button btnPlayMp;

  @NonNull
  public final Button btnRecord;

  @NonNull
  public final Button btnVol80;

  @NonNull
  public final Button btnVolDown;

  @NonNull
  public final Button btnVolUp;

  @NonNull
  public final RadioGroup groupMic;

  /**
   * The id level_bar is looked up by the talk page binding too. Each bind searches only beneath
   * the root it is given, so each binding gets the bar from its own tree.
   */
  @NonNull
  public final ProgressBar levelBar;

  @NonNull
  public final RadioButton rbMicBuiltin;

  @NonNull
  public final RadioButton rbMicDefault;

  @NonNull
  public final RadioButton rbMicUsb;

  @NonNull
  public final ScrollView scrollMicLog;

  @NonNull
  public final Spinner spinnerSource;

  @NonNull
  public final TextView txtMicDevices;

  @NonNull
  public final TextView txtMicLog;

  @NonNull
  public final TextView txtMicStats;

  @NonNull
  public final TextView txtMicStatus;

  @NonNull
  public final TextView txtMicVolume;

  private PageMicBinding(@NonNull LinearLayout rootView, @NonNull Button btnPlay,
      @NonNull Button btnPlayMp, @NonNull Button btnRecord, @NonNull Button btnVol80,
      @NonNull Button btnVolDown, @NonNull Button btnVolUp, @NonNull RadioGroup groupMic,
      @NonNull ProgressBar levelBar, @NonNull RadioButton rbMicBuiltin,
      @NonNull RadioButton rbMicDefault, @NonNull RadioButton rbMicUsb,
      @NonNull ScrollView scrollMicLog, @NonNull Spinner spinnerSource,
      @NonNull TextView txtMicDevices, @NonNull TextView txtMicLog, @NonNull TextView txtMicStats,
      @NonNull TextView txtMicStatus, @NonNull TextView txtMicVolume) {
    this.rootView = rootView;
    this.btnPlay = btnPlay;
    this.btnPlayMp = btnPlayMp;
    this.btnRecord = btnRecord;
    this.btnVol80 = btnVol80;
    this.btnVolDown = btnVolDown;
    this.btnVolUp = btnVolUp;
    this.groupMic = groupMic;
    this.levelBar = levelBar;
    this.rbMicBuiltin = rbMicBuiltin;
    this.rbMicDefault = rbMicDefault;
    this.rbMicUsb = rbMicUsb;
    this.scrollMicLog = scrollMicLog;
    this.spinnerSource = spinnerSource;
    this.txtMicDevices = txtMicDevices;
    this.txtMicLog = txtMicLog;
    this.txtMicStats = txtMicStats;
    this.txtMicStatus = txtMicStatus;
    this.txtMicVolume = txtMicVolume;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * With a null parent, LayoutInflater builds no layout params for the root. The root's
   * layout_width and layout_height from the layout file are therefore not applied until the caller
   * adds it to a container.
   */
  @NonNull
  public static PageMicBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PageMicBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // false is always passed and attaching is done by hand below. With true,
    // LayoutInflater.inflate returns the parent, not the inflated root that bind needs. Passing
    // parent still lets the inflater make layout params for the root.
    View root = inflater.inflate(R.layout.page_mic, parent, false);
    // When attachToParent is true, parent must not be null, or addView throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PageMicBinding bind(@NonNull View rootView) {
    // Declared outside the labeled block so the code after it still sees the last id tried.
    int id;
    missingId: {
      id = R.id.btn_play;
      // findChildViewById takes its return type from the variable it is assigned to. A view of
      // another class under btn_play therefore throws a ClassCastException at this assignment, and
      // only a missing view gives null.
      Button btnPlay = ViewBindings.findChildViewById(rootView, id);
      if (btnPlay == null) {
        break missingId;
      }

      id = R.id.btn_play_mp;
      Button btnPlayMp = ViewBindings.findChildViewById(rootView, id);
      if (btnPlayMp == null) {
        break missingId;
      }

      id = R.id.btn_record;
      Button btnRecord = ViewBindings.findChildViewById(rootView, id);
      if (btnRecord == null) {
        break missingId;
      }

      id = R.id.btn_vol_80;
      Button btnVol80 = ViewBindings.findChildViewById(rootView, id);
      if (btnVol80 == null) {
        break missingId;
      }

      id = R.id.btn_vol_down;
      Button btnVolDown = ViewBindings.findChildViewById(rootView, id);
      if (btnVolDown == null) {
        break missingId;
      }

      id = R.id.btn_vol_up;
      Button btnVolUp = ViewBindings.findChildViewById(rootView, id);
      if (btnVolUp == null) {
        break missingId;
      }

      id = R.id.group_mic;
      RadioGroup groupMic = ViewBindings.findChildViewById(rootView, id);
      if (groupMic == null) {
        break missingId;
      }

      id = R.id.level_bar;
      ProgressBar levelBar = ViewBindings.findChildViewById(rootView, id);
      if (levelBar == null) {
        break missingId;
      }

      id = R.id.rb_mic_builtin;
      RadioButton rbMicBuiltin = ViewBindings.findChildViewById(rootView, id);
      if (rbMicBuiltin == null) {
        break missingId;
      }

      id = R.id.rb_mic_default;
      RadioButton rbMicDefault = ViewBindings.findChildViewById(rootView, id);
      if (rbMicDefault == null) {
        break missingId;
      }

      id = R.id.rb_mic_usb;
      RadioButton rbMicUsb = ViewBindings.findChildViewById(rootView, id);
      if (rbMicUsb == null) {
        break missingId;
      }

      id = R.id.scroll_mic_log;
      ScrollView scrollMicLog = ViewBindings.findChildViewById(rootView, id);
      if (scrollMicLog == null) {
        break missingId;
      }

      id = R.id.spinner_source;
      Spinner spinnerSource = ViewBindings.findChildViewById(rootView, id);
      if (spinnerSource == null) {
        break missingId;
      }

      id = R.id.txt_mic_devices;
      TextView txtMicDevices = ViewBindings.findChildViewById(rootView, id);
      if (txtMicDevices == null) {
        break missingId;
      }

      id = R.id.txt_mic_log;
      TextView txtMicLog = ViewBindings.findChildViewById(rootView, id);
      if (txtMicLog == null) {
        break missingId;
      }

      id = R.id.txt_mic_stats;
      TextView txtMicStats = ViewBindings.findChildViewById(rootView, id);
      if (txtMicStats == null) {
        break missingId;
      }

      id = R.id.txt_mic_status;
      TextView txtMicStatus = ViewBindings.findChildViewById(rootView, id);
      if (txtMicStatus == null) {
        break missingId;
      }

      id = R.id.txt_mic_volume;
      TextView txtMicVolume = ViewBindings.findChildViewById(rootView, id);
      if (txtMicVolume == null) {
        break missingId;
      }

      // The cast comes after all lookups, so a root that is not a LinearLayout fails with a
      // ClassCastException, not the missing-view message.
      return new PageMicBinding((LinearLayout) rootView, btnPlay, btnPlayMp, btnRecord, btnVol80,
          btnVolDown, btnVolUp, groupMic, levelBar, rbMicBuiltin, rbMicDefault, rbMicUsb,
          scrollMicLog, spinnerSource, txtMicDevices, txtMicLog, txtMicStats, txtMicStatus,
          txtMicVolume);
    }
    // This line is reached only through a break, so id is the first id in lookup order that was
    // not found. If btn_record were absent, getResourceName would give a name of the form
    // package:id/btn_record, and the message would end with it.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
