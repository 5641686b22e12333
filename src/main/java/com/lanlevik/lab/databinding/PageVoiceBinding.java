/*
 * Gives typed access to the views of the page_voice layout. inflate builds the tree from that
 * layout, bind finds thirteen child views by id under the root, and the result holds them with the
 * root in final fields. Lookups run in a fixed order, and the first id not found raises a
 * NullPointerException naming it, so a returned binding is always complete.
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

/**
 * Each inflate call makes a new view tree and a new binding. Calling bind twice on the same root
 * gives two objects pointing at the same views.
 */
public final class PageVoiceBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnSpeakEn;

  @NonNull
  public final Button btnSpeakPl;

  @NonNull
  public final Button btnSpeakUk;

  @NonNull
  public final Button btnTone;

  @NonNull
  public final Button btnToneMp;

  @NonNull
  public final Button btnTtsStop;

  /**
   * btn_vol_80, btn_vol_down and btn_vol_up are also ids in the mic page layout. Because each bind
   * searches only under its own root, this binding gets the buttons of this page.
   */
  @NonNull
  public final Button btnVol80;

  @NonNull
  public final Button btnVolDown;

  @NonNull
  public final Button btnVolUp;

  @NonNull
  public final ScrollView scrollVoiceLog;

  @NonNull
  public final TextView txtTtsStatus;

  @NonNull
  public final TextView txtVoiceLog;

  @NonNull
  public final TextView txtVolume;

  private PageVoiceBinding(@NonNull LinearLayout rootView, @NonNull Button btnSpeakEn,
      @NonNull Button btnSpeakPl, @NonNull Button btnSpeakUk, @NonNull Button btnTone,
      @NonNull Button btnToneMp, @NonNull Button btnTtsStop, @NonNull Button btnVol80,
      @NonNull Button btnVolDown, @NonNull Button btnVolUp, @NonNull ScrollView scrollVoiceLog,
      @NonNull TextView txtTtsStatus, @NonNull TextView txtVoiceLog, @NonNull TextView txtVolume) {
    this.rootView = rootView;
    this.btnSpeakEn = btnSpeakEn;
    this.btnSpeakPl = btnSpeakPl;
    this.btnSpeakUk = btnSpeakUk;
    this.btnTone = btnTone;
    this.btnToneMp = btnToneMp;
    this.btnTtsStop = btnTtsStop;
    this.btnVol80 = btnVol80;
    this.btnVolDown = btnVolDown;
    this.btnVolUp = btnVolUp;
    this.scrollVoiceLog = scrollVoiceLog;
    this.txtTtsStatus = txtTtsStatus;
    this.txtVoiceLog = txtVoiceLog;
    this.txtVolume = txtVolume;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates without a parent, so the root's layout_ attributes from the file give no layout
   * params until it is added to a container.
   */
  @NonNull
  public static PageVoiceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PageVoiceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false is passed because attaching through the inflater would make it return the parent. bind
    // would then search the parent's children and cast the parent to LinearLayout.
    View root = inflater.inflate(R.layout.page_voice, parent, false);
    // parent must be non-null here, or addView throws a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PageVoiceBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block is left by a break on the first null lookup, so reaching the return means
    // all thirteen views were found.
    missingId: {
      id = R.id.btn_speak_en;
      // A view of the wrong class under this id gives a ClassCastException at the assignment,
      // since the result type comes from the variable.
      Button btnSpeakEn = ViewBindings.findChildViewById(rootView, id);
      if (btnSpeakEn == null) {
        break missingId;
      }

      id = R.id.btn_speak_pl;
      Button btnSpeakPl = ViewBindings.findChildViewById(rootView, id);
      if (btnSpeakPl == null) {
        break missingId;
      }

      id = R.id.btn_speak_uk;
      Button btnSpeakUk = ViewBindings.findChildViewById(rootView, id);
      if (btnSpeakUk == null) {
        break missingId;
      }

      id = R.id.btn_tone;
      Button btnTone = ViewBindings.findChildViewById(rootView, id);
      if (btnTone == null) {
        break missingId;
      }

      id = R.id.btn_tone_mp;
      Button btnToneMp = ViewBindings.findChildViewById(rootView, id);
      if (btnToneMp == null) {
        break missingId;
      }

      id = R.id.btn_tts_stop;
      Button btnTtsStop = ViewBindings.findChildViewById(rootView, id);
      if (btnTtsStop == null) {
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

      id = R.id.scroll_voice_log;
      ScrollView scrollVoiceLog = ViewBindings.findChildViewById(rootView, id);
      if (scrollVoiceLog == null) {
        break missingId;
      }

      id = R.id.txt_tts_status;
      TextView txtTtsStatus = ViewBindings.findChildViewById(rootView, id);
      if (txtTtsStatus == null) {
        break missingId;
      }

      id = R.id.txt_voice_log;
      TextView txtVoiceLog = ViewBindings.findChildViewById(rootView, id);
      if (txtVoiceLog == null) {
        break missingId;
      }

      id = R.id.txt_volume;
      TextView txtVolume = ViewBindings.findChildViewById(rootView, id);
      if (txtVolume == null) {
        break missingId;
      }

      return new PageVoiceBinding((LinearLayout) rootView, btnSpeakEn, btnSpeakPl, btnSpeakUk,
          btnTone, btnToneMp, btnTtsStop, btnVol80, btnVolDown, btnVolUp, scrollVoiceLog,
          txtTtsStatus, txtVoiceLog, txtVolume);
    }
    // For example, if btn_tone_mp is missing, the lookups for btn_speak_en through btn_tone
    // succeed and the next returns null. id still holds btn_tone_mp, and its full resource name
    // ends the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
