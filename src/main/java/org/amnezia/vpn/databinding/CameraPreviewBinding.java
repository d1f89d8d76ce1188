/*
 * Binds the views of the camera_preview layout into typed final fields: a LinearLayout root
 * holding a close button, three text views and a CameraX PreviewView. Callers either inflate the
 * layout through inflate or wrap an already inflated root through bind. Both paths end in bind,
 * which looks up each child by id and throws if any is absent. So every instance holds all six
 * views.
 */
package org.amnezia.vpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import org.amnezia.vpn.R;

public final class CameraPreviewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button closeScanner;

  @NonNull
  public final TextView scannerDetail;

  @NonNull
  public final TextView scannerHint;

  @NonNull
  public final TextView scannerTitle;

  @NonNull
  public final PreviewView viewFinder;

  private CameraPreviewBinding(@NonNull LinearLayout rootView, @NonNull Button closeScanner,
      @NonNull TextView scannerDetail, @NonNull TextView scannerHint,
      @NonNull TextView scannerTitle, @NonNull PreviewView viewFinder) {
    this.rootView = rootView;
    this.closeScanner = closeScanner;
    this.scannerDetail = scannerDetail;
    this.scannerHint = scannerHint;
    this.scannerTitle = scannerTitle;
    this.viewFinder = viewFinder;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CameraPreviewBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the view stays detached and its layout params are not resolved
    // against any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CameraPreviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false and attaches by hand so the result is the layout root, not the parent; parent
    // must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.camera_preview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CameraPreviewBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the error below can name the first missing view.
    int id;
    // Any failed lookup breaks out of this labeled block with id still set to that view's id,
    // which skips the constructor.
    missingId: {
      id = R.id.closeScanner;
      Button closeScanner = ViewBindings.findChildViewById(rootView, id);
      if (closeScanner == null) {
        break missingId;
      }

      id = R.id.scannerDetail;
      TextView scannerDetail = ViewBindings.findChildViewById(rootView, id);
      if (scannerDetail == null) {
        break missingId;
      }

      id = R.id.scannerHint;
      TextView scannerHint = ViewBindings.findChildViewById(rootView, id);
      if (scannerHint == null) {
        break missingId;
      }

      id = R.id.scannerTitle;
      TextView scannerTitle = ViewBindings.findChildViewById(rootView, id);
      if (scannerTitle == null) {
        break missingId;
      }

      id = R.id.viewFinder;
      PreviewView viewFinder = ViewBindings.findChildViewById(rootView, id);
      if (viewFinder == null) {
        break missingId;
      }

      // The cast requires the root passed to bind to be a LinearLayout; any other type throws
      // ClassCastException.
      return new CameraPreviewBinding((LinearLayout) rootView, closeScanner, scannerDetail,
          scannerHint, scannerTitle, viewFinder);
    }
    // Turns the numeric id into its resource name for a readable message, such as the name of
    // R.id.scannerHint.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
