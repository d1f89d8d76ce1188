/*
 * Stand-in for androidx.viewbinding.ViewBinding, which is not served here: a generated binding
 * such as CameraPreviewBinding exposes the root view of its layout through getRoot.
 */
package androidx.viewbinding;

import android.view.View;

import androidx.annotation.NonNull;

public interface ViewBinding {
  @NonNull
  View getRoot();
}
