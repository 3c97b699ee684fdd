/*
 * Measures views and times their animations. The measuring helpers report the navigation bar
 * height and a view's unconstrained height. The overlay pair toggles a background and a back
 * button while fading a container. The bundle-info pair fades inner views, while HeightApplier and
 * VisibilityApplier callbacks, owned by the caller, make the actual layout changes.
 */
package ru.zenrenix.taxophone.utils.layout;

import android.animation.ValueAnimator;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Layout helpers of the bundle history: the attributes overlay and the bundle info panel, each
 * animated over 250 ms.
 */
public class LayoutUtils {

    private static final long DURATION = 250L;

    public interface HeightApplier {
        void apply(int height);
    }

    public interface VisibilityApplier {
        void apply(boolean isVisible);
    }

    /**
     * The height of the system navigation bar, which the map keeps clear of.
     */
    public static int getBottomOffset() {
        Resources resources = Resources.getSystem();
        int id = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the platform has no such dimension, and that case is
        // reported as a zero offset.
        return id != 0 ? resources.getDimensionPixelSize(id) : 0;
    }

    /**
     * The view's natural height.
     */
    public static int getViewHeight(View view) {
        // Zero for both specs means UNSPECIFIED, so the view reports the size its content wants
        // without any parent limit.
        view.measure(0, 0);
        return view.getMeasuredHeight();
    }

    /**
     * Shows the background and the back button, lets onShow fill the container and fades it in.
     */
    public static void showAttrsOverlay(View background, View backButton, ViewGroup container, Runnable onShow) {
        background.setVisibility(View.VISIBLE);
        backButton.setVisibility(View.VISIBLE);
        onShow.run();
        // onShow and the alpha reset run in the same pass before any redraw, so the new content
        // appears only through the fade.
        container.setAlpha(0f);
        container.animate().alpha(1f).setDuration(DURATION);
    }

    /**
     * Hides the background and the back button and fades the container out, then runs onHidden.
     */
    public static void hideAttrsOverlay(View background, View backButton, ViewGroup container, Runnable onHidden) {
        background.setVisibility(View.GONE);
        backButton.setVisibility(View.GONE);
        container.animate().alpha(0f).setDuration(DURATION).withEndAction(onHidden);
    }

    /**
     * Fades the inner views in while the attributes' height goes from initialHeight to
     * attrsHeight.
     */
    public static void animateBundleInfoAttrs(View view, List<View> innerViews, HeightApplier applier,
                                              int attrsHeight, int initialHeight) {
        for (View inner : innerViews) {
            inner.animate().alpha(1f).setDuration(DURATION);
        }
        ValueAnimator animator = ValueAnimator.ofInt(initialHeight, attrsHeight).setDuration(DURATION);
        animator.addUpdateListener(update -> applier.apply((int) update.getAnimatedValue()));
        animator.start();
    }

    /**
     * Fades the inner views in or out; the view is shown at once or hidden once they have faded.
     */
    public static void animateBundleInfoVisibility(View view, List<View> innerViews, VisibilityApplier applier,
                                                   boolean isVisible) {
        if (isVisible) {
            applier.apply(true);
        }
        for (View inner : innerViews) {
            inner.animate().alpha(isVisible ? 1f : 0f).setDuration(DURATION);
        }
        // When showing, the applier gets true twice, before the fade and after it. When hiding, it
        // gets false only after the fade, so the views stay visible while fading out.
        view.postDelayed(() -> applier.apply(isVisible), DURATION);
    }
}
