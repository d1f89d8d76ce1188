/*
 * Stand-in for CameraX's camera preview view (androidx.camera.view.PreviewView), which is not
 * served here: the camera is a device, so this is a plain FrameLayout that the camera_preview
 * layout inflates and CameraPreviewBinding holds; it shows no frames.
 */
package androidx.camera.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class PreviewView extends FrameLayout {
  public PreviewView(@NonNull Context context) {
    super(context);
  }

  public PreviewView(@NonNull Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
  }
}
