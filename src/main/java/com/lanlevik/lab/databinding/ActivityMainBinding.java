/*
 * Wraps the main screen's view tree: a LinearLayout root, five page bindings and the tab bar with
 * its footer text and five buttons. The inflate methods build the tree from R.layout.activity_main
 * and pass it to bind, and callers that already have a tree call bind directly. bind finds each
 * view by id and binds each page's subtree through that page's own bind. Only then does it call
 * the private constructor, so every public field is set once and is non-null.
 */
package com.lanlevik.lab.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lanlevik.lab.R;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Built by handing the view found under page_info to PageInfoBinding.bind; the other four pages
   * follow the same pattern with their own ids.
   */
  @NonNull
  public final PageInfoBinding pageInfo;

  @NonNull
  public final PageMenuBinding pageMenu;

  @NonNull
  public final PageMicBinding pageMic;

  @NonNull
  public final PageTalkBinding pageTalk;

  @NonNull
  public final PageVoiceBinding pageVoice;

  /**
   * Plain views found by id, unlike the pages, which each get their own binding object.
   */
  @NonNull
  public final LinearLayout tabBar;

  @NonNull
  public final TextView tabFooter;

  @NonNull
  public final Button tabInfo;

  @NonNull
  public final Button tabMenu;

  @NonNull
  public final Button tabMic;

  @NonNull
  public final Button tabTalk;

  @NonNull
  public final Button tabVoice;

  private ActivityMainBinding(@NonNull LinearLayout rootView, @NonNull PageInfoBinding pageInfo,
      @NonNull PageMenuBinding pageMenu, @NonNull PageMicBinding pageMic,
      @NonNull PageTalkBinding pageTalk, @NonNull PageVoiceBinding pageVoice,
      @NonNull LinearLayout tabBar, @NonNull TextView tabFooter, @NonNull Button tabInfo,
      @NonNull Button tabMenu, @NonNull Button tabMic, @NonNull Button tabTalk,
      @NonNull Button tabVoice) {
    this.rootView = rootView;
    this.pageInfo = pageInfo;
    this.pageMenu = pageMenu;
    this.pageMic = pageMic;
    this.pageTalk = pageTalk;
    this.pageVoice = pageVoice;
    this.tabBar = tabBar;
    this.tabFooter = tabFooter;
    this.tabInfo = tabInfo;
    this.tabMenu = tabMenu;
    this.tabMic = tabMic;
    this.tabTalk = tabTalk;
    this.tabVoice = tabVoice;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout_ attributes have no container to form layout params from
    // until the caller adds the root somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so that the inflater returns the layout's own root, which bind needs;
    // parent still supplies layout params. With attachToParent true, parent must be non-null for
    // addView.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be named in the exception.
    int id;
    // Any failed lookup breaks out of this labeled block with id still holding the id that was not
    // found. The lookups run in a fixed order, so the first missing view in that order is the one
    // reported.
    missingId: {
      id = R.id.page_info;
      View pageInfo = ViewBindings.findChildViewById(rootView, id);
      if (pageInfo == null) {
        break missingId;
      }
      // Binding the page at once means a view missing inside it throws from PageInfoBinding.bind
      // before any later id here is checked.
      PageInfoBinding binding_pageInfo = PageInfoBinding.bind(pageInfo);

      id = R.id.page_menu;
      View pageMenu = ViewBindings.findChildViewById(rootView, id);
      if (pageMenu == null) {
        break missingId;
      }
      PageMenuBinding binding_pageMenu = PageMenuBinding.bind(pageMenu);

      id = R.id.page_mic;
      View pageMic = ViewBindings.findChildViewById(rootView, id);
      if (pageMic == null) {
        break missingId;
      }
      PageMicBinding binding_pageMic = PageMicBinding.bind(pageMic);

      id = R.id.page_talk;
      View pageTalk = ViewBindings.findChildViewById(rootView, id);
      if (pageTalk == null) {
        break missingId;
      }
      PageTalkBinding binding_pageTalk = PageTalkBinding.bind(pageTalk);

      id = R.id.page_voice;
      View pageVoice = ViewBindings.findChildViewById(rootView, id);
      if (pageVoice == null) {
        break missingId;
      }
      PageVoiceBinding binding_pageVoice = PageVoiceBinding.bind(pageVoice);

      id = R.id.tab_bar;
      // The return type is inferred from this variable, so a view of another class under tab_bar
      // throws ClassCastException rather than yielding null.
      LinearLayout tabBar = ViewBindings.findChildViewById(rootView, id);
      if (tabBar == null) {
        break missingId;
      }

      id = R.id.tab_footer;
      TextView tabFooter = ViewBindings.findChildViewById(rootView, id);
      if (tabFooter == null) {
        break missingId;
      }

      id = R.id.tab_info;
      Button tabInfo = ViewBindings.findChildViewById(rootView, id);
      if (tabInfo == null) {
        break missingId;
      }

      id = R.id.tab_menu;
      Button tabMenu = ViewBindings.findChildViewById(rootView, id);
      if (tabMenu == null) {
        break missingId;
      }

      id = R.id.tab_mic;
      Button tabMic = ViewBindings.findChildViewById(rootView, id);
      if (tabMic == null) {
        break missingId;
      }

      id = R.id.tab_talk;
      Button tabTalk = ViewBindings.findChildViewById(rootView, id);
      if (tabTalk == null) {
        break missingId;
      }

      id = R.id.tab_voice;
      Button tabVoice = ViewBindings.findChildViewById(rootView, id);
      if (tabVoice == null) {
        break missingId;
      }

      return new ActivityMainBinding((LinearLayout) rootView, binding_pageInfo, binding_pageMenu,
          binding_pageMic, binding_pageTalk, binding_pageVoice, tabBar, tabFooter, tabInfo,
          tabMenu, tabMic, tabTalk, tabVoice);
    }
    // Converts the failed id into its resource name, such as one ending in id/tab_voice, so the
    // message names the absent view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
