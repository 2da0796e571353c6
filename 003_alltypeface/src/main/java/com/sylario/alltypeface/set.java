package com.sylario.alltypeface;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class set {

    public static void set(Activity activity, String fontPath) {
        // Starting at the decor view reaches every view in the window.
        set(activity.getWindow().getDecorView(), fontPath);
    }

    public static void set(View view, String fontPath) {
        // The view itself takes the font when it is a TextView (Buttons and EditTexts too). Views
        // that are not TextViews, or a font file that fails to load, are skipped.
        try {
            ((TextView) view).setTypeface(Typeface.createFromFile(fontPath));
        } catch (Exception ex) {
        }
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            for (int i = 0; i < vg.getChildCount(); i++) {
                View child = vg.getChildAt(i);
                // Each child, leaf or ViewGroup, is set once by the recursive call.
                if (child != null) {
                    set(child, fontPath);
                }
            }
        }
    }
}
