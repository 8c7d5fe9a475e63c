package androidx.viewbinding;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.IdRes;
import androidx.annotation.Nullable;

/**
 * Small replacement for androidx.viewbinding.ViewBindings (the view-binding runtime is not served
 * here): the one helper the generated bindings call.
 */
public final class ViewBindings {
    private ViewBindings() {
    }

    /**
     * Finds the direct or nested child of {@code rootView} with the given id, searching only the
     * children (not the root itself), as the library does.
     */
    @Nullable
    @SuppressWarnings("unchecked")
    public static <T extends View> T findChildViewById(View rootView, @IdRes int id) {
        if (!(rootView instanceof ViewGroup)) {
            return null;
        }
        ViewGroup group = (ViewGroup) rootView;
        for (int i = 0; i < group.getChildCount(); i++) {
            View view = group.getChildAt(i).findViewById(id);
            if (view != null) {
                return (T) view;
            }
        }
        return null;
    }
}
