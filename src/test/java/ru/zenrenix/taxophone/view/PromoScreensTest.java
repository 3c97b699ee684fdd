/*
 * Checks the discounts and guides screens under Robolectric. The discounts screen must show every
 * discount the backend lists and record that they were viewed. The guides screen must mark guides
 * as viewed on resume and show one page and one dot per page string. On close, guides must lead to
 * the discounts screen only while new discounts exist. PromoState is a shared singleton: opening
 * DiscountsActivity clears hasNewDiscounts for later screens, and a discount dated after the
 * stored view time makes it true again.
 */
package ru.zenrenix.taxophone.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonElement;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.StandInTest;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.core.promo.PromoState;
import ru.zenrenix.taxophone.ui.fragments.DiscountsFragment;
import ru.zenrenix.taxophone.view.activities.DiscountsActivity;
import ru.zenrenix.taxophone.view.activities.GuidesActivity;

public class PromoScreensTest extends StandInTest {

    /**
     * Retries up to 500 times, sleeping 10 ms and idling the main looper each round, so about five
     * seconds in all. The final assert turns a timeout into a test failure.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.call());
    }

    /**
     * Joins the text of every TextView under view in depth-first order, one per line, so tests can
     * search the whole tree with contains.
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder all = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }

    @Test
    public void discountsScreenShowsTheDiscountsAndSavesTheyWereViewed() throws Exception {
        DiscountsActivity activity = Robolectric.buildActivity(DiscountsActivity.class).setup().get();
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.discounts_container);
        assertTrue(fragment instanceof DiscountsFragment);
        // Each title the backend lists must show up somewhere in the fragment's views.
        for (JsonElement discount : call("GET", "backend/discounts", null).getAsJsonObject().getAsJsonArray("data")) {
            String title = discount.getAsJsonObject().get("title").getAsString();
            waitFor(() -> texts(fragment.getView()).contains(title));
        }
        assertTrue(TaxophoneApplication.preferences().getLong("discounts_viewed_at", 0) > 0);
        assertFalse(PromoState.getInstance().hasNewDiscounts());

        activity.findViewById(R.id.discounts_close).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void guidesShowOneDotPerPageAndCloseLeadsToNewDiscountsOnly() throws Exception {
        // Only created and started, so the check before resume shows that guides_viewed is not set
        // yet.
        ActivityController<GuidesActivity> controller = Robolectric.buildActivity(GuidesActivity.class).create().start();
        GuidesActivity activity = controller.get();
        assertFalse(TaxophoneApplication.preferences().getBoolean("guides_viewed", false));
        controller.resume().visible();
        assertTrue(TaxophoneApplication.preferences().getBoolean("guides_viewed", false));

        String[] pages = activity.getResources().getStringArray(R.array.guides_pages);
        ViewPager pager = activity.findViewById(R.id.guides_pager);
        assertEquals(pages.length, pager.getAdapter().getCount());
        assertEquals(pages.length, ((TabLayout) activity.findViewById(R.id.guides_dots)).getTabCount());
        waitFor(() -> texts(pager).contains(pages[0]));

        // Close leads to DiscountsActivity only while new discounts exist. Once a
        // DiscountsActivity has been set up they count as seen, so a second guides screen closes
        // without starting anything.
        waitFor(() -> PromoState.getInstance().hasNewDiscounts());
        activity.findViewById(R.id.guides_close).performClick();
        assertEquals(DiscountsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        Robolectric.buildActivity(DiscountsActivity.class).setup();
        GuidesActivity again = Robolectric.buildActivity(GuidesActivity.class).setup().get();
        again.findViewById(R.id.guides_close).performClick();
        assertNull(shadowOf(again).getNextStartedActivity());
        assertTrue(again.isFinishing());
    }

    @Test
    public void aDiscountDatedAfterTheViewIsNewAgain() throws Exception {
        Robolectric.buildActivity(DiscountsActivity.class).setup();
        long viewedAt = TaxophoneApplication.preferences().getLong("discounts_viewed_at", 0);
        // Redating d2 to one more than discounts_viewed_at and reloading, while blocking until the
        // load completes, must make it count as new.
        call("POST", "control/discounts/d2", "{\"date\": " + (viewedAt + 1) + "}");
        PromoState.getInstance().loadDiscounts().blockingGet();
        assertTrue(PromoState.getInstance().hasNewDiscounts());
    }
}
