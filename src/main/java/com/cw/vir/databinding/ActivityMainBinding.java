/*
 * Holds typed references to the ten views of the main screen: a progress indicator, the app count
 * text, the app RecyclerView, a swipe-refresh container, a toolbar, and a panel with icon, title,
 * detail text and add button. inflate loads R.layout.activity_main unattached, optionally adds it
 * to a parent, then calls bind. bind resolves each id in turn and builds the binding only when all
 * ten are found; otherwise it throws NullPointerException with the resource name of the first
 * missing id.
 */
package com.cw.vir.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cw.vir.R;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;

/**
 * Every public field is final and set once in the private constructor, so a binding always refers
 * to the one view tree it was bound to.
 */
public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearProgressIndicator activityProgress;

  @NonNull
  public final TextView appCount;

  @NonNull
  public final RecyclerView appList;

  @NonNull
  public final MaterialButton emptyAdd;

  @NonNull
  public final TextView emptyDetail;

  @NonNull
  public final ImageView emptyIcon;

  @NonNull
  public final LinearLayout emptyPanel;

  @NonNull
  public final TextView emptyTitle;

  /**
   * Declared as SwipeRefreshLayout, so the view with id swipe_refresh must be of that class or a
   * subclass, or the lookup's cast fails.
   */
  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

  @NonNull
  public final MaterialToolbar toolbar;

  private ActivityMainBinding(@NonNull LinearLayout rootView,
      @NonNull LinearProgressIndicator activityProgress, @NonNull TextView appCount,
      @NonNull RecyclerView appList, @NonNull MaterialButton emptyAdd,
      @NonNull TextView emptyDetail, @NonNull ImageView emptyIcon,
      @NonNull LinearLayout emptyPanel, @NonNull TextView emptyTitle,
      @NonNull SwipeRefreshLayout swipeRefresh, @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.activityProgress = activityProgress;
    this.appCount = appCount;
    this.appList = appList;
    this.emptyAdd = emptyAdd;
    this.emptyDetail = emptyDetail;
    this.emptyIcon = emptyIcon;
    this.emptyPanel = emptyPanel;
    this.emptyTitle = emptyTitle;
    this.swipeRefresh = swipeRefresh;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and attach false; the caller must add getRoot() to a window or
    // container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false here, so inflate returns the layout root rather than the parent; when
    // attachToParent is true, addView attaches it after inflation, and a null parent then fails.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    missingId: {
      // Lookups run in declaration order, so with several ids missing only the first one, starting
      // with activity_progress, is named in the error.
      id = R.id.activity_progress;
      // The result is assigned straight to the declared view type, so a view with this id of
      // another class throws ClassCastException rather than reaching the missing-id path.
      LinearProgressIndicator activityProgress = ViewBindings.findChildViewById(rootView, id);
      if (activityProgress == null) {
        break missingId;
      }

      id = R.id.app_count;
      TextView appCount = ViewBindings.findChildViewById(rootView, id);
      if (appCount == null) {
        break missingId;
      }

      id = R.id.app_list;
      RecyclerView appList = ViewBindings.findChildViewById(rootView, id);
      if (appList == null) {
        break missingId;
      }

      id = R.id.empty_add;
      MaterialButton emptyAdd = ViewBindings.findChildViewById(rootView, id);
      if (emptyAdd == null) {
        break missingId;
      }

      id = R.id.empty_detail;
      TextView emptyDetail = ViewBindings.findChildViewById(rootView, id);
      if (emptyDetail == null) {
        break missingId;
      }

      id = R.id.empty_icon;
      ImageView emptyIcon = ViewBindings.findChildViewById(rootView, id);
      if (emptyIcon == null) {
        break missingId;
      }

      id = R.id.empty_panel;
      LinearLayout emptyPanel = ViewBindings.findChildViewById(rootView, id);
      if (emptyPanel == null) {
        break missingId;
      }

      id = R.id.empty_title;
      TextView emptyTitle = ViewBindings.findChildViewById(rootView, id);
      if (emptyTitle == null) {
        break missingId;
      }

      id = R.id.swipe_refresh;
      SwipeRefreshLayout swipeRefresh = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefresh == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Reached only after all ten lookups succeed; the root is cast to LinearLayout, so a
      // different layout root type throws here.
      return new ActivityMainBinding((LinearLayout) rootView, activityProgress, appCount, appList,
          emptyAdd, emptyDetail, emptyIcon, emptyPanel, emptyTitle, swipeRefresh, toolbar);
    }
    // Only runs after a break, when id holds the failing lookup's id; getResourceName turns it
    // into a readable name such as "com.cw.vir:id/empty_panel".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
