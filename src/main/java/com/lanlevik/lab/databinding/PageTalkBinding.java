/*
 * Gives typed access to the views of the page_talk layout. The root is built either by the inflate
 * methods from that layout or passed in to bind from elsewhere. bind checks seventeen ids in a
 * fixed order, alphabetical by id. Only when all are found does it wrap them and the root in one
 * object with final fields. The first missing id ends the lookup and goes into a
 * NullPointerException, so callers never see a partly filled binding.
 */
package com.lanlevik.lab.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lanlevik.lab.R;

/**
 * Nothing here reads or changes the views' state; it only holds references. Callers set text,
 * listeners and checked state themselves through the public fields.
 */
public final class PageTalkBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnNewSession;

  @NonNull
  public final Button btnReplay;

  @NonNull
  public final Button btnServerCloud;

  @NonNull
  public final Button btnServerMac;

  @NonNull
  public final Button btnTalk;

  @NonNull
  public final CheckBox checkAuto;

  /**
   * The binding holds the EditText view, not its content, so reading its text later gives whatever
   * the user has typed by then.
   */
  @NonNull
  public final EditText editServer;

  /**
   * The id level_bar also appears in the mic page layout. Lookups stay inside this root, so the
   * two do not collide.
   */
  @NonNull
  public final ProgressBar levelBar;

  /**
   * The two ScrollViews differ only by id, scroll_talk_log and scroll_transcript. If the ids were
   * swapped in the layout, bind would not notice, since both have the same class.
   */
  @NonNull
  public final ScrollView scrollTalkLog;

  @NonNull
  public final ScrollView scrollTranscript;

  @NonNull
  public final Spinner spinnerLang;

  @NonNull
  public final Spinner spinnerMic;

  @NonNull
  public final TextView txtTalkLog;

  @NonNull
  public final TextView txtTalkStatus;

  @NonNull
  public final TextView txtTimer;

  @NonNull
  public final TextView txtTiming;

  @NonNull
  public final TextView txtTranscript;

  private PageTalkBinding(@NonNull LinearLayout rootView, @NonNull Button btnNewSession,
      @NonNull Button btnReplay, @NonNull Button btnServerCloud, @NonNull Button btnServerMac,
      @NonNull Button btnTalk, @NonNull CheckBox checkAuto, @NonNull EditText editServer,
      @NonNull ProgressBar levelBar, @NonNull ScrollView scrollTalkLog,
      @NonNull ScrollView scrollTranscript, @NonNull Spinner spinnerLang,
      @NonNull Spinner spinnerMic, @NonNull TextView txtTalkLog, @NonNull TextView txtTalkStatus,
      @NonNull TextView txtTimer, @NonNull TextView txtTiming, @NonNull TextView txtTranscript) {
    this.rootView = rootView;
    this.btnNewSession = btnNewSession;
    this.btnReplay = btnReplay;
    this.btnServerCloud = btnServerCloud;
    this.btnServerMac = btnServerMac;
    this.btnTalk = btnTalk;
    this.checkAuto = checkAuto;
    this.editServer = editServer;
    this.levelBar = levelBar;
    this.scrollTalkLog = scrollTalkLog;
    this.scrollTranscript = scrollTranscript;
    this.spinnerLang = spinnerLang;
    this.spinnerMic = spinnerMic;
    this.txtTalkLog = txtTalkLog;
    this.txtTalkStatus = txtTalkStatus;
    this.txtTimer = txtTimer;
    this.txtTiming = txtTiming;
    this.txtTranscript = txtTranscript;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PageTalkBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with no parent and no attaching, so the caller must add
    // getRoot to a container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PageTalkBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is done by hand below, because with true LayoutInflater.inflate returns the
    // parent, not the page root that bind must receive.
    View root = inflater.inflate(R.layout.page_talk, parent, false);
    // A true flag with a null parent throws a NullPointerException from addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PageTalkBinding bind(@NonNull View rootView) {
    int id;
    // Each step sets id before its lookup, so on a break id names the view that was not found.
    missingId: {
      id = R.id.btn_new_session;
      Button btnNewSession = ViewBindings.findChildViewById(rootView, id);
      if (btnNewSession == null) {
        break missingId;
      }

      id = R.id.btn_replay;
      Button btnReplay = ViewBindings.findChildViewById(rootView, id);
      if (btnReplay == null) {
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

      id = R.id.btn_talk;
      Button btnTalk = ViewBindings.findChildViewById(rootView, id);
      if (btnTalk == null) {
        break missingId;
      }

      id = R.id.check_auto;
      CheckBox checkAuto = ViewBindings.findChildViewById(rootView, id);
      if (checkAuto == null) {
        break missingId;
      }

      id = R.id.edit_server;
      EditText editServer = ViewBindings.findChildViewById(rootView, id);
      if (editServer == null) {
        break missingId;
      }

      id = R.id.level_bar;
      ProgressBar levelBar = ViewBindings.findChildViewById(rootView, id);
      if (levelBar == null) {
        break missingId;
      }

      id = R.id.scroll_talk_log;
      ScrollView scrollTalkLog = ViewBindings.findChildViewById(rootView, id);
      if (scrollTalkLog == null) {
        break missingId;
      }

      id = R.id.scroll_transcript;
      ScrollView scrollTranscript = ViewBindings.findChildViewById(rootView, id);
      if (scrollTranscript == null) {
        break missingId;
      }

      id = R.id.spinner_lang;
      Spinner spinnerLang = ViewBindings.findChildViewById(rootView, id);
      if (spinnerLang == null) {
        break missingId;
      }

      id = R.id.spinner_mic;
      Spinner spinnerMic = ViewBindings.findChildViewById(rootView, id);
      if (spinnerMic == null) {
        break missingId;
      }

      id = R.id.txt_talk_log;
      TextView txtTalkLog = ViewBindings.findChildViewById(rootView, id);
      if (txtTalkLog == null) {
        break missingId;
      }

      id = R.id.txt_talk_status;
      TextView txtTalkStatus = ViewBindings.findChildViewById(rootView, id);
      if (txtTalkStatus == null) {
        break missingId;
      }

      id = R.id.txt_timer;
      TextView txtTimer = ViewBindings.findChildViewById(rootView, id);
      if (txtTimer == null) {
        break missingId;
      }

      id = R.id.txt_timing;
      TextView txtTiming = ViewBindings.findChildViewById(rootView, id);
      if (txtTiming == null) {
        break missingId;
      }

      id = R.id.txt_transcript;
      TextView txtTranscript = ViewBindings.findChildViewById(rootView, id);
      if (txtTranscript == null) {
        break missingId;
      }

      // The root is cast only after all seventeen lookups, so a root that is not a LinearLayout
      // gives a ClassCastException instead of the missing-view message.
      return new PageTalkBinding((LinearLayout) rootView, btnNewSession, btnReplay, btnServerCloud,
          btnServerMac, btnTalk, checkAuto, editServer, levelBar, scrollTalkLog, scrollTranscript,
          spinnerLang, spinnerMic, txtTalkLog, txtTalkStatus, txtTimer, txtTiming, txtTranscript);
    }
    // Only the first missing id is reported. If both btn_talk and txt_timer were absent, the
    // lookup would stop at btn_talk, which comes first, and the message would name only btn_talk.
    // txt_timer would be reported only once btn_talk is present.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
