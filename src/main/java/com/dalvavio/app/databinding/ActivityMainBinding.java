/*
 * Binds the main activity layout's views to typed fields so callers can reach them without
 * repeated lookups. Callers either inflate the layout through one of the two inflate overloads or
 * pass an existing root view to bind. Both paths end in bind, which looks up each required child
 * by id and builds a holder whose fields never change. The root must be a FrameLayout, because
 * bind casts it. If any of the eighteen required views is missing, bind throws instead of
 * returning a partial binding.
 */
package com.dalvavio.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.dalvavio.app.R;

/** View binding for layout R.layout.activity_main. */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot, already narrowed to FrameLayout.
   */
  private final FrameLayout rootView;

  public final MaterialButton btnOpenSettings;

  public final MaterialButton btnRetry;

  public final MaterialButton btnRetryOffline;

  public final View dot1;

  public final View dot2;

  public final View dot3;

  public final LinearLayout layoutError;

  public final LinearLayout layoutOffline;

  public final ImageView loadingLogo;

  public final LinearLayout loadingOverlay;

  public final ProgressBar progressBar;

  public final SwipeRefreshLayout swipeRefresh;

  public final TextView tvConnectionType;

  public final TextView tvErrorCode;

  public final TextView tvErrorDesc;

  public final TextView tvErrorMessage;

  public final TextView tvErrorTechnical;

  public final WebView webView;

  /**
   * Private, so bind is the only way to create an instance, and it calls this only after every
   * lookup has returned a non-null view.
   */
  private ActivityMainBinding(@NonNull FrameLayout rootView, @NonNull MaterialButton btnOpenSettings,
      @NonNull MaterialButton btnRetry, @NonNull MaterialButton btnRetryOffline, @NonNull View dot1,
      @NonNull View dot2, @NonNull View dot3, @NonNull LinearLayout layoutError,
      @NonNull LinearLayout layoutOffline, @NonNull ImageView loadingLogo,
      @NonNull LinearLayout loadingOverlay, @NonNull ProgressBar progressBar,
      @NonNull SwipeRefreshLayout swipeRefresh, @NonNull TextView tvConnectionType,
      @NonNull TextView tvErrorCode, @NonNull TextView tvErrorDesc, @NonNull TextView tvErrorMessage,
      @NonNull TextView tvErrorTechnical, @NonNull WebView webView) {
    this.rootView = rootView;
    this.btnOpenSettings = btnOpenSettings;
    this.btnRetry = btnRetry;
    this.btnRetryOffline = btnRetryOffline;
    this.dot1 = dot1;
    this.dot2 = dot2;
    this.dot3 = dot3;
    this.layoutError = layoutError;
    this.layoutOffline = layoutOffline;
    this.loadingLogo = loadingLogo;
    this.loadingOverlay = loadingOverlay;
    this.progressBar = progressBar;
    this.swipeRefresh = swipeRefresh;
    this.tvConnectionType = tvConnectionType;
    this.tvErrorCode = tvErrorCode;
    this.tvErrorDesc = tvErrorDesc;
    this.tvErrorMessage = tvErrorMessage;
    this.tvErrorTechnical = tvErrorTechnical;
    this.webView = webView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the inflater has no container to build layout params from, so the root's
    // XML layout attributes are not applied until the view is added somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false here and attaches by hand below. LayoutInflater returns the parent when
    // it attaches, and bind needs the layout's own root instead. Passing the parent still lets the
    // root get layout params suited to it.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      // When attachToParent is true, parent must be non-null, or this call fails.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Holds the id currently being looked up, so that after a break the error message names
    // exactly the view that was not found.
    int id;
    // Labeled block: each missing view breaks out to the throw below, and success returns from
    // inside. The code after the block therefore runs only on failure.
    missingId: {
      id = R.id.btn_open_settings;
      // Searches the descendants of rootView and yields null when no view has this id. Checks run
      // in a fixed order, so only the first missing view is reported.
      MaterialButton btnOpenSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnOpenSettings == null) {
        break missingId;
      }

      id = R.id.btn_retry;
      MaterialButton btnRetry = ViewBindings.findChildViewById(rootView, id);
      if (btnRetry == null) {
        break missingId;
      }

      id = R.id.btn_retry_offline;
      MaterialButton btnRetryOffline = ViewBindings.findChildViewById(rootView, id);
      if (btnRetryOffline == null) {
        break missingId;
      }

      id = R.id.dot1;
      View dot1 = ViewBindings.findChildViewById(rootView, id);
      if (dot1 == null) {
        break missingId;
      }

      id = R.id.dot2;
      View dot2 = ViewBindings.findChildViewById(rootView, id);
      if (dot2 == null) {
        break missingId;
      }

      id = R.id.dot3;
      View dot3 = ViewBindings.findChildViewById(rootView, id);
      if (dot3 == null) {
        break missingId;
      }

      id = R.id.layout_error;
      LinearLayout layoutError = ViewBindings.findChildViewById(rootView, id);
      if (layoutError == null) {
        break missingId;
      }

      id = R.id.layout_offline;
      LinearLayout layoutOffline = ViewBindings.findChildViewById(rootView, id);
      if (layoutOffline == null) {
        break missingId;
      }

      id = R.id.loading_logo;
      ImageView loadingLogo = ViewBindings.findChildViewById(rootView, id);
      if (loadingLogo == null) {
        break missingId;
      }

      id = R.id.loading_overlay;
      LinearLayout loadingOverlay = ViewBindings.findChildViewById(rootView, id);
      if (loadingOverlay == null) {
        break missingId;
      }

      id = R.id.progress_bar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.swipe_refresh;
      SwipeRefreshLayout swipeRefresh = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefresh == null) {
        break missingId;
      }

      id = R.id.tv_connection_type;
      TextView tvConnectionType = ViewBindings.findChildViewById(rootView, id);
      if (tvConnectionType == null) {
        break missingId;
      }

      id = R.id.tv_error_code;
      TextView tvErrorCode = ViewBindings.findChildViewById(rootView, id);
      if (tvErrorCode == null) {
        break missingId;
      }

      id = R.id.tv_error_desc;
      TextView tvErrorDesc = ViewBindings.findChildViewById(rootView, id);
      if (tvErrorDesc == null) {
        break missingId;
      }

      id = R.id.tv_error_message;
      TextView tvErrorMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvErrorMessage == null) {
        break missingId;
      }

      id = R.id.tv_error_technical;
      TextView tvErrorTechnical = ViewBindings.findChildViewById(rootView, id);
      if (tvErrorTechnical == null) {
        break missingId;
      }

      id = R.id.web_view;
      WebView webView = ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      // The cast happens only after all eighteen lookups succeed. A root that is not a FrameLayout
      // raises ClassCastException here, not the missing-view error.
      return new ActivityMainBinding((FrameLayout) rootView, btnOpenSettings, btnRetry,
          btnRetryOffline, dot1, dot2, dot3, layoutError, layoutOffline, loadingLogo, loadingOverlay,
          progressBar, swipeRefresh, tvConnectionType, tvErrorCode, tvErrorDesc, tvErrorMessage,
          tvErrorTechnical, webView);
    }
    // Turns the numeric id of the first missing view into its full resource name for a readable
    // message. For example, a layout without the retry button would report the name of
    // R.id.btn_retry.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as NullPointerException, so callers see a failed binding as an unchecked error and
    // never get an instance with null fields.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
