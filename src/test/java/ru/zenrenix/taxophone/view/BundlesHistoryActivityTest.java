/*
 * Drives BundlesHistoryActivity under Robolectric against the server, reading what the screen
 * shows as plain text. open builds the activity and waits for the first load. waitFor advances the
 * main looper in 20 ms steps until a condition holds, so asynchronous loads and layout can finish.
 * text flattens every TextView under a view, depth first and one per line. This lets each test
 * compare the whole of a panel with a single string. Tests cover the bundle list, the empty and
 * failure cases, choosing a bundle or an order, back navigation, the attributes overlay, and map
 * padding and visibility.
 */
package ru.zenrenix.taxophone.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.StandInTest;
import ru.zenrenix.taxophone.utils.layout.LayoutUtils;
import ru.zenrenix.taxophone.view.activities.BundlesHistoryActivity;
import standin.StandInServer;

public class BundlesHistoryActivityTest extends StandInTest {

    private ActivityController<BundlesHistoryActivity> controller;
    private BundlesHistoryActivity activity;

    private void open() {
        // setup runs the activity through create, start and resume, which starts the bundle load.
        controller = Robolectric.buildActivity(BundlesHistoryActivity.class).setup();
        activity = controller.get();
        // The progress view being hidden is taken as the end of the load, whether it succeeded or
        // failed.
        waitFor(() -> !shown(R.id.download_progress));
    }

    private void waitFor(BooleanSupplier condition) {
        // Gives up after 5000 ms on the clock, failing with "timed out" rather than looping
        // forever.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle(20);
        }
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private boolean shown(int id) {
        return view(id).getVisibility() == View.VISIBLE;
    }

    /** The texts of the view's TextViews, one a line. */
    private static String text(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder text = new StringBuilder();
        // The instanceof test sits in the loop condition, so a view that is neither a TextView nor
        // a ViewGroup adds nothing.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text.append(text(((ViewGroup) view).getChildAt(i)));
        }
        return text.toString();
    }

    private TextView map() {
        // The map container's first child, which in these tests is a TextView whose text shows
        // what the map draws.
        return (TextView) ((ViewGroup) view(R.id.map_container)).getChildAt(0);
    }

    private void selectBundle(int position) {
        RecyclerView recycler = (RecyclerView) view(R.id.recycler);
        // The holder exists only after the RecyclerView has laid out that position, which needs
        // the looper to run.
        waitFor(() -> recycler.findViewHolderForAdapterPosition(position) != null);
        recycler.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    private void openFirstBundle() {
        open();
        selectBundle(0);
        waitFor(() -> shown(R.id.crews_view));
    }

    @Test
    public void opensWithTheBundlesAndTheirCrews() {
        open();
        RecyclerView recycler = (RecyclerView) view(R.id.recycler);
        assertEquals(2, recycler.getAdapter().getItemCount());
        // The adapter already reports 2 items, but the rows are read only once both are attached.
        waitFor(() -> recycler.getChildCount() == 2);
        // Crews are indented under their bundle; the second bundle has none.
        assertEquals("Gravel to the north site\n    Dump truck A 123 BC\n    Dump truck K 456 OE\n"
                + "Sand to the river pier\n", text(recycler));
        assertFalse(shown(R.id.history_empty));
        assertTrue(shown(R.id.top_bar_view));
    }

    @Test
    public void noBundlesShowsTheEmptyText() throws Exception {
        // Copies stubs/seed.json with an empty bundles array into a temp file and restarts the
        // server on it, so only this test sees no bundles.
        JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/seed.json")),
                StandardCharsets.UTF_8)).getAsJsonObject();
        seed.add("bundles", new JsonArray());
        File file = File.createTempFile("seed", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), seed.toString().getBytes(StandardCharsets.UTF_8));
        server.stop();
        server = new StandInServer(0, file.getPath());
        set("server_url", server.url() + "backend/");

        open();
        assertTrue(shown(R.id.history_empty));
        assertEquals("No order bundles yet", ((TextView) view(R.id.history_empty)).getText().toString());
    }

    @Test
    public void aLoadFailureHidesTheProgressAndTellsIt() {
        set("server_url", server.url() + "nowhere/");
        // An unknown path makes the load fail; a toast reports it and the empty text stays hidden,
        // which keeps failure apart from an empty list.
        open();
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.dialog_about_unable_to_cancel_order_title)));
        assertFalse(shown(R.id.history_empty));
    }

    @Test
    public void aBundleShowsItsOrdersAndTheFirstOrdersCrewsOverTheMap() {
        openFirstBundle();
        // Choosing a bundle hides the list and the top bar and shows its orders with the first
        // order's crews.
        assertFalse(shown(R.id.recycler));
        assertFalse(shown(R.id.top_bar_view));
        assertEquals("In progress\nGravel, 20 t\n    Dump truck A 123 BC\nGravel, 15 t\n", text(view(R.id.crews_view)));
        assertTrue(shown(R.id.info_view));
        assertEquals("Gravel to the north site\nGravel, 20 t · In progress\nTipper body, 20 t\n", text(view(R.id.info_view)));
        // The map shows the bundle title and the first order's crews.
        assertEquals("Gravel to the north site\nDump truck A 123 BC", map().getText().toString());
    }

    @Test
    public void aBundleWithoutOrdersShowsTheDialogAndStaysInTheList() {
        open();
        selectBundle(1);
        // The dialog is a fragment found by tag; idle(0) runs the pending work so the dialog
        // exists before its message is read.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("EMPTY_ORDERS_BUNDLE_DIALOG_TAG") != null);
        idle(0);
        assertEquals("This bundle has no orders", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(shown(R.id.recycler));
        assertFalse(shown(R.id.crews_view));
        assertFalse(shown(R.id.info_view));
    }

    @Test
    public void anOrderSelectedInTheCrewsShowsItsStatusAndItsBundlesOrders() {
        openFirstBundle();
        ((ViewGroup) view(R.id.crews_view)).getChildAt(2).performClick();
        assertEquals("Completed\n", text(((ViewGroup) view(R.id.crews_view)).getChildAt(0)));
        assertTrue(text(view(R.id.info_view)).contains("Gravel, 15 t · Completed\nTipper body, 15 t\n"));
        // The map changes later than the panels, hence the wait; it now lists the bundle's orders.
        waitFor(() -> map().getText().toString().equals("Gravel to the north site\nGravel, 20 t\nGravel, 15 t"));

        // An id that matches no order clears the map text and leaves the header as it was.
        activity.onOrderSelected(999);
        assertEquals("", map().getText().toString());
        assertEquals("Completed\n", text(((ViewGroup) view(R.id.crews_view)).getChildAt(0)));
    }

    @Test
    public void backReturnsFromTheBundleToTheListAndThenCloses() {
        openFirstBundle();
        // The first back leaves the bundle: list and top bar return at once and crews hide. The
        // info view hides only after the looper moves on by 300 ms.
        activity.onBackPressed();
        assertTrue(shown(R.id.recycler));
        assertTrue(shown(R.id.top_bar_view));
        assertFalse(shown(R.id.crews_view));
        idle(300);
        assertFalse(shown(R.id.info_view));
        assertFalse(activity.isFinishing());

        // The second back, now in the list, finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theAttributesOverlayOpensAndCloses() {
        openFirstBundle();
        ViewGroup container = (ViewGroup) view(R.id.attrs_list_view_cont);
        // Opens and closes the overlay twice, once with the dimmed background and once with the
        // back control, and checks both close it the same way.
        for (int closer : new int[]{R.id.transparent_black_background, R.id.back_to_state}) {
            ((ViewGroup) view(R.id.bottom_view)).getChildAt(1).performClick();
            assertTrue(shown(R.id.transparent_black_background));
            assertTrue(shown(R.id.back_to_state));
            assertTrue(shown(R.id.attrs_list_view_cont));
            assertEquals("Tipper body\n20 t\n", text(container));

            // Closing removes the attribute rows from the container as well as hiding it, so
            // reopening starts empty.
            view(closer).performClick();
            idle(300);
            assertFalse(shown(R.id.attrs_list_view_cont));
            assertEquals(0, container.getChildCount());
            assertFalse(shown(R.id.transparent_black_background));
            assertFalse(shown(R.id.back_to_state));
        }
    }

    @Test
    public void theMapIsPaddedAboveThePanelsAndHiddenWhilePaused() {
        long started = System.currentTimeMillis();
        open();
        View bottom = view(R.id.bottom_view);
        View crews = view(R.id.crews_view);
        assertTrue(bottom.getMeasuredHeight() > 0 && crews.getMeasuredHeight() > 0);
        // The map's bottom padding equals the heights of both panels plus LayoutUtils' bottom
        // offset.
        assertEquals(bottom.getMeasuredHeight() + crews.getMeasuredHeight() + LayoutUtils.getBottomOffset(),
                map().getPaddingBottom());

        // past the timer of the first resume, which onPause leaves running
        waitFor(() -> System.currentTimeMillis() - started > 2000);
        controller.pause();
        // Pausing hides the map, and it stays hidden right after resume.
        assertEquals(View.INVISIBLE, map().getVisibility());
        controller.resume();
        long resumed = System.currentTimeMillis();
        assertEquals(View.INVISIBLE, map().getVisibility());
        waitFor(() -> map().getVisibility() == View.VISIBLE);
        // The map returns only after at least 1000 ms, measured on the same clock that waitFor
        // uses.
        assertTrue(System.currentTimeMillis() - resumed >= 1000);
    }
}
