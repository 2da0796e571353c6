package com.sylario.alltypeface;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Typeface;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SetTest {

    private static final String FONT = "/system/fonts/Font.ttf";

    @Test
    public void setsTheFontOnEveryTextViewOfAnActivity() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout outer = new LinearLayout(activity);
        FrameLayout inner = new FrameLayout(activity);
        TextView text = new TextView(activity);
        Button button = new Button(activity);
        ImageView image = new ImageView(activity);
        inner.addView(text);
        inner.addView(image);
        outer.addView(inner);
        outer.addView(button);
        activity.setContentView(outer);

        set.set(activity, FONT);

        assertEquals(Typeface.createFromFile(FONT), text.getTypeface());
        assertEquals(Typeface.createFromFile(FONT), button.getTypeface());
    }

    @Test
    public void setsTheFontOnATextViewGivenAlone() {
        TextView text = new TextView(Robolectric.buildActivity(Activity.class).get());

        set.set(text, FONT);

        assertEquals(Typeface.createFromFile(FONT), text.getTypeface());
    }
}
