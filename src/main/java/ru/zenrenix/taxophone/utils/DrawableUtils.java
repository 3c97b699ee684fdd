/*
 * Loads drawables through the application context. The plain loaders return the resource as is;
 * the tinted ones mutate and wrap it before applying a colour resource; the layered one stacks the
 * tinted icon over a solid colour. The check-icon methods only delegate to their general
 * counterparts.
 */
package ru.zenrenix.taxophone.utils;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import ru.zenrenix.taxophone.TaxophoneApplication;

public class DrawableUtils {

    public static Drawable getIconDrawable(int drawableRes) {
        return ContextCompat.getDrawable(TaxophoneApplication.instance(), drawableRes);
    }

    public static Drawable getCheckIconDrawable(int drawableRes) {
        return getIconDrawable(drawableRes);
    }

    /**
     * A copy of the icon tinted with the colour resource.
     */
    public static Drawable getTintedIconDrawable(int drawableRes, int colorRes) {
        // mutate gives this drawable its own state, so the tint does not spread to other drawables
        // loaded from the same resource.
        Drawable drawable = DrawableCompat.wrap(getIconDrawable(drawableRes).mutate());
        DrawableCompat.setTint(drawable, ContextCompat.getColor(TaxophoneApplication.instance(), colorRes));
        return drawable;
    }

    public static Drawable getTintedCheckIconDrawable(int drawableRes, int colorRes) {
        return getTintedIconDrawable(drawableRes, colorRes);
    }

    /**
     * The tinted icon over a background of the given colour.
     */
    public static Drawable getTintedDrawableOnColor(int drawableRes, int colorRes, int color) {
        // color is a ready colour value, while colorRes is a resource id resolved for the icon's
        // tint; the first layer is drawn underneath.
        return new LayerDrawable(new Drawable[]{new ColorDrawable(color), getTintedIconDrawable(drawableRes, colorRes)});
    }
}
