/*
 * createBackground returns the app_background drawable tinted with a random opaque colour.
 * initials returns the upper-cased first letters of space-separated words.
 */
package com.jalrenix.app.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import com.jalrenix.app.kids.R;

import androidx.core.graphics.drawable.DrawableCompat;

import java.util.Random;

public abstract class ThemeUtils {
    public static final Random random = new Random();

    public static Drawable createBackground(Context context) {
        // mutate() gives this drawable its own state, so the tint does not spread to other users
        // of the same resource.
        Drawable drawable = DrawableCompat.wrap(context.getResources().getDrawable(R.drawable.app_background).mutate());
        // Alpha 255 keeps the colour opaque; each channel is drawn uniformly from 0 to 255.
        DrawableCompat.setTint(drawable, Color.argb(255, random.nextInt(256), random.nextInt(256), random.nextInt(256)));
        return drawable;
    }

    public static String initials(String name) {
        StringBuilder initials = new StringBuilder();
        // Splits on single spaces, so runs of spaces produce empty pieces, which are skipped; "ann
        // marie 2nd" gives "AM". Upper-casing uses the default locale.
        for (String word : name.split(" ")) {
            if (!word.isEmpty() && Character.isAlphabetic(word.charAt(0))) {
                initials.append(word.charAt(0));
            }
        }
        return initials.toString().toUpperCase();
    }
}
