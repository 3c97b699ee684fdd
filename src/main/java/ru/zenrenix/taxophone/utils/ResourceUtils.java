/*
 * Resolves a drawable resource id through the application instance, so callers need no context of
 * their own.
 */
package ru.zenrenix.taxophone.utils;

import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import ru.zenrenix.taxophone.TaxophoneApplication;

public class ResourceUtils {

    public static Drawable getDrawable(int drawableRes) {
        return ContextCompat.getDrawable(TaxophoneApplication.instance(), drawableRes);
    }
}
