/*
 * Stand-in for androidx.viewbinding.ViewBindings, which is not served here: findChildViewById
 * finds a view of a binding's layout by id among the direct children of its root, or gives null.
 */
package androidx.viewbinding;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class ViewBindings {
  private ViewBindings() {}

  @Nullable
  @SuppressWarnings("unchecked")
  public static <T extends View> T findChildViewById(@NonNull View rootView, int id) {
    // A root that is no ViewGroup has no children to search.
    if (!(rootView instanceof ViewGroup)) {
      return null;
    }
    ViewGroup group = (ViewGroup) rootView;
    for (int index = 0; index < group.getChildCount(); index++) {
      View child = group.getChildAt(index);
      if (child.getId() == id) {
        return (T) child;
      }
    }
    return null;
  }
}
