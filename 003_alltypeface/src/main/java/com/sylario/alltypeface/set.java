package com.sylario.alltypeface;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class set {

    public static void set(Activity activity, String newTypeface) {
        // Starting at the decor view reaches every view in the window.
        View view = activity.getWindow().getDecorView();
        set(view, newTypeface);
    }

    public static void set(View view, String newTypeface) {
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            // Only a ViewGroup that is also a TextView takes the font here. A failed cast or font
            // load is ignored.
            try {
                ((TextView) view).setTypeface(Typeface.createFromFile(newTypeface));
            } catch (Exception ex) {
            }
            for (int i = 0; i < vg.getChildCount(); i++) {
                View child = vg.getChildAt(i);
                // Leaf TextViews are not ViewGroups, so the recursive call ignores them; they get
                // their font here in the parent's loop.
                if (child != null) {
                    // Views that are not TextViews, or a font file that fails to load, are skipped
                    try {
                        ((TextView) child).setTypeface(Typeface.createFromFile(newTypeface));
                    } catch (Exception ex) {
                    }
                    set(child, newTypeface);
                }
            }
        }
    }
}
