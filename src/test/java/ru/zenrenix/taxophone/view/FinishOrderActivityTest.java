/*
 * Drives the finish-order screen under Robolectric through the endpoints and settings reached by
 * the inherited call and set helpers. Each test sets up order, payment or settings state, opens
 * the activity, clicks through its rows, buttons and dialogs, and then checks which view is shown,
 * which toasts appeared, what was saved in preferences and which payments the server recorded.
 * Every opened screen is kept in opened so that destroyScreens can tear it down after the test.
 * Asynchronous work is waited for with await, which polls a condition while idling the main
 * looper. Conditions that query the server are wrapped with server so that their checked
 * exceptions fail the test.
 */
package ru.zenrenix.taxophone.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.android.gms.wallet.PaymentsClient;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.StandInTest;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.core.news.NewsManager;
import ru.zenrenix.taxophone.payment.manager.PaymentManager;
import ru.zenrenix.taxophone.view.activities.AddCardActivity;
import ru.zenrenix.taxophone.view.activities.FinishOrderActivity;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.NewsActivity;
import ru.zenrenix.taxophone.view.activities.PaymentAuthActivity;
import ru.zenrenix.taxophone.view.activities.ReferralCodeSharingActivity;
import ru.zenrenix.taxophone.view.view.PaymentOptionsItemView;
import ru.zenrenix.taxophone.view.view.finish_order.FinishOrderCompletionView;
import ru.zenrenix.taxophone.view.view.finish_order.FinishOrderPaymentDistributionView;
import ru.zenrenix.taxophone.view.view.finish_order.FinishOrderPaymentOptionsView;

public class FinishOrderActivityTest extends StandInTest {

    /**
     * Polls for up to 15 seconds. Between checks it runs pending main-looper tasks and sleeps 20
     * ms, so callbacks that background work posts to the main thread get delivered. A condition
     * that is already true returns at once, before any idling. After the deadline the test fails
     * with "timed out".
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Every activity opened through open(), in opening order, so that destroyScreens can end them
     * all. Tests that open several screens leave each one running until then.
     */
    private final List<ActivityController<FinishOrderActivity>> opened = new ArrayList<>();

    @After
    public void destroyScreens() {
        for (ActivityController<FinishOrderActivity> controller : opened) {
            // Takes each opened screen through pause, stop and destroy so none stays alive into
            // the next test. rateAppAndReferralOnCompletion calls this mid-test and then clears
            // the list.
            controller.pause().stop().destroy();
        }
    }

    /**
     * Opens a new FinishOrderActivity through the full lifecycle and waits until its content
     * container holds a view. When that view is the payment options list, it also waits until the
     * list has at least one row, so callers can look rows up right away.
     */
    private FinishOrderActivity open() throws InterruptedException {
        ActivityController<FinishOrderActivity> controller = Robolectric.buildActivity(FinishOrderActivity.class).setup();
        opened.add(controller);
        FinishOrderActivity activity = controller.get();
        // under Robolectric the first order may arrive before the window is attached; the
        // options list is then filled by the next one
        await(() -> content(activity) != null && (!(content(activity) instanceof FinishOrderPaymentOptionsView)
                || ((ViewGroup) activity.findViewById(R.id.payment_options_list_layout)).getChildCount() > 0));
        return activity;
    }

    /** Card payment on: the settings that make card rows and card flows available, and a start. */
    private void cardsOn() {
        set("payments_feature_enabled", true);
        set("payment_enabled", true);
        set("payment_required", true);
        TaxophoneApplication.instance().start();
    }

    /** Card payment on and the screen open with the user's cards, which the screen loads itself. */
    private FinishOrderActivity openWithCards() throws InterruptedException {
        cardsOn();
        FinishOrderActivity activity = open();
        // The 4242 card row appearing means the screen has loaded the card list. Other tests rely
        // on this card having the id c1.
        await(() -> row(activity, "•••• 4242") != null);
        return activity;
    }

    /**
     * Returns the view for the screen's current state: the content container's first child, or
     * null while the container is empty. Tests compare its type with the options, distribution or
     * completion view to tell which state is shown.
     */
    private static View content(FinishOrderActivity activity) {
        ViewGroup container = activity.findViewById(R.id.finish_order_content_container);
        return container.getChildCount() > 0 ? container.getChildAt(0) : null;
    }

    /**
     * Depth-first search that returns the first TextView whose text equals the string exactly, or
     * null. Buttons match too, since Button extends TextView, which is how "Remove", "Pay" and
     * "Split the fare" are clicked.
     */
    private static TextView text(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = text(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Depth-first search that returns the first EditText under root, or null. In the split view it
     * finds only the first field, so the second field is reached by child index.
     */
    private static EditText editText(View root) {
        if (root instanceof EditText) {
            return (EditText) root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) root).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Finds the given title anywhere in the window's decor view and walks up the parents to the
     * enclosing PaymentOptionsItemView. It returns null if the text is missing or no such row
     * encloses it.
     */
    private static PaymentOptionsItemView row(Activity activity, String title) {
        View view = text(activity.getWindow().getDecorView(), title);
        while (view != null && !(view instanceof PaymentOptionsItemView)) {
            // The decor view's parent is a ViewParent that is not a View, so reaching it ends the
            // walk with null.
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        return (PaymentOptionsItemView) view;
    }

    /**
     * Looks the dialog fragment up by tag and returns its AlertDialog, or null while no fragment
     * with that tag is added. Callers await a non-null result before clicking buttons.
     */
    private static AlertDialog dialog(FinishOrderActivity activity, String tag) {
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment != null ? (AlertDialog) fragment.getDialog() : null;
    }

    /**
     * True if any toast with this string was shown during the test, not only the most recent one.
     */
    private static boolean toast(int textRes) {
        return ShadowToast.showedToast(TaxophoneApplication.instance().getString(textRes));
    }

    private JsonArray payments() throws IOException {
        return call("GET", "control/payments", null).getAsJsonArray();
    }

    /**
     * Treats the last element of the list as the newest payment. Returns null while there are
     * none, which is what the await loops wait on.
     */
    private JsonObject lastPayment() throws IOException {
        JsonArray all = payments();
        return all.size() > 0 ? all.get(all.size() - 1).getAsJsonObject() : null;
    }

    /**
     * True once at least one final payment has been posted, whatever its content.
     */
    private boolean finalPaymentPosted() throws IOException {
        return call("GET", "control/final_payments", null).getAsJsonArray().size() > 0;
    }

    /**
     * Like BooleanSupplier, but allowed to throw, so server queries that declare IOException can
     * serve as conditions.
     */
    private interface Check {
        boolean get() throws Exception;
    }

    /**
     * Adapts a throwing check for await. Any exception becomes an AssertionError, which ends the
     * poll and fails the test instead of being retried.
     */
    private static BooleanSupplier server(Check check) {
        return () -> {
            try {
                return check.get();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        };
    }

    // ------------------------------------------------------------------ opening

    @Test
    public void initialViewFollowsThePaymentState() throws Exception {
        // The default order opens on the options list. After each POST a fresh screen must pick
        // the matching view: distribution when distribution_required is set, completion once the
        // status is paid.
        assertTrue(content(open()) instanceof FinishOrderPaymentOptionsView);
        call("POST", "control/orders/101", "{\"payment\":{\"distribution_required\":true}}");
        assertTrue(content(open()) instanceof FinishOrderPaymentDistributionView);
        call("POST", "control/orders/101", "{\"payment\":{\"status\":\"paid\"}}");
        assertTrue(content(open()) instanceof FinishOrderCompletionView);
    }

    @Test
    public void cancelledOrderNoticeReturnsToMain() throws Exception {
        // A cancelled order makes the screen show the cancel notice. Confirming it must start
        // MainActivity and finish this screen.
        call("POST", "control/orders/101", "{\"status\":\"cancelled\",\"cancel_reason\":\"No cars\"}");
        FinishOrderActivity activity = open();
        await(() -> dialog(activity, "cancel_order_notification_dialog") != null);
        dialog(activity, "cancel_order_notification_dialog").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the click before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    // ------------------------------------------------------------------ options list

    @Test
    public void choosingAnOptionRestylesSavesAndEnablesPay() throws Exception {
        set("wallet_enabled", true);
        FinishOrderActivity activity = openWithCards();
        // Pay is disabled by hand first, so the check below proves that choosing a row enables it.
        activity.findViewById(R.id.finish_order_pay).setEnabled(false);
        row(activity, "•••• 4242").performClick();
        // Choosing the card must select c1 in the payment state and save it as payment_card_id. It
        // must also restyle the rows, with the chosen title black and the others, such as Cash,
        // gray.
        assertTrue(PaymentManager.getInstance().getPaymentState().isCardSelected("c1"));
        assertEquals("c1", TaxophoneApplication.preferences().getString("payment_card_id", null));
        assertTrue(activity.findViewById(R.id.finish_order_pay).isEnabled());
        assertEquals(Color.BLACK, ((TextView) text(row(activity, "•••• 4242"), "•••• 4242")).getCurrentTextColor());
        assertEquals(Color.GRAY, ((TextView) text(row(activity, "Cash"), "Cash")).getCurrentTextColor());

        // The Google Pay row exists because wallet_enabled was set. The company row selects
        // cashless, and Cash is saved as the payment_method preference.
        row(activity, "Google Pay").performClick();
        assertTrue(PaymentManager.getInstance().getPaymentState().isGpayPayment());
        row(activity, "Acme Ltd").performClick();
        assertTrue(PaymentManager.getInstance().getPaymentState().isCashlessSelected());
        row(activity, "Cash").performClick();
        assertEquals("cash", TaxophoneApplication.preferences().getString("payment_method", null));
    }

    @Test
    public void addCardLimitAndDeleteCard() throws Exception {
        set("card_limit", 1);
        FinishOrderActivity activity = openWithCards();
        // With card_limit 1 and one card already listed, the add row must refuse with the limit
        // toast.
        row(activity, "Add a card").performClick();
        assertTrue(toast(R.string.activity_add_card_limit));

        // Removing asks for confirmation. After the success toast the row is gone, the selection
        // falls back to cash, and fetching c1 from the server must fail with an IOException.
        text(row(activity, "•••• 4242"), "Remove").performClick();
        await(() -> dialog(activity, "CARD_DELETE_DIALOG_TAG") != null);
        dialog(activity, "CARD_DELETE_DIALOG_TAG").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> toast(R.string.activity_delete_card_success));
        assertNull(row(activity, "•••• 4242"));
        assertTrue(PaymentManager.getInstance().getPaymentState().isCashSelected());
        try {
            call("GET", "aggregator/cards/c1", null);
            fail("deleted on the server");
        } catch (IOException expected) {
        }
    }

    @Test
    public void cardAddedElsewhereArrivesAfterAddCard() throws Exception {
        FinishOrderActivity activity = openWithCards();
        activity.findViewById(R.id.finish_order_add_card).performClick();
        Intent[] started = new Intent[1];
        // Pops started intents until AddCardActivity appears, skipping any other activity started
        // before it.
        await(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null
                && AddCardActivity.class.getName().equals(started[0].getComponent().getClassName()));
        shadowOf(activity).receiveResult(started[0], Activity.RESULT_OK, null);
        // Returning RESULT_OK makes the screen show an "Updating cards…" row while it waits for
        // the new card.
        assertTrue(row(activity, "Updating cards…") != null);

        // The card is created and bound on the server only, not through the screen. The screen
        // must find it by itself, show its row and give the success toast.
        String id = call("POST", "aggregator/cards", "{\"number\":\"5555555555554444\",\"expiry\":\"12/30\"}")
                .getAsJsonObject().getAsJsonObject("data").get("id").getAsString();
        call("POST", "aggregator/cards/" + id + "/bind", null);
        await(() -> toast(R.string.activity_add_card_success));
        assertTrue(row(activity, "•••• 4444") != null);
    }

    // ------------------------------------------------------------------ paying

    private FinishOrderActivity openWithCard() throws Exception {
        // Opens with the cards loaded and selects c1 by clicking its row.
        FinishOrderActivity activity = openWithCards();
        row(activity, "•••• 4242").performClick();
        return activity;
    }

    private void pay(FinishOrderActivity activity) {
        activity.findViewById(R.id.finish_order_pay).performClick();
    }

    @Test
    public void cardPaymentConfirmedByCodeIsFinalised() throws Exception {
        FinishOrderActivity activity = openWithCard();
        pay(activity);
        // The screen creates the payment in the background, charging the order's 350 to c1.
        await(server(() -> lastPayment() != null));
        assertEquals("c1", lastPayment().get("card_id").getAsString());
        assertEquals("350.0", lastPayment().get("amount").getAsString());
        // The server is told to require a code, 1234, and then to succeed. Entering that code in
        // the dialog must lead to the completion view, the success toast and a posted final
        // payment.
        call("POST", "control/payments/" + lastPayment().get("id").getAsString(),
                "{\"status\":\"waiting_confirm\",\"confirmation\":\"amount\",\"confirm_code\":\"1234\",\"then\":\"succeeded\"}");
        await(() -> dialog(activity, "CARD_AUTH_DIALOG_TAG") != null);
        AlertDialog codeDialog = dialog(activity, "CARD_AUTH_DIALOG_TAG");
        editText(codeDialog.getWindow().getDecorView()).setText("1234");
        codeDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> content(activity) instanceof FinishOrderCompletionView);
        assertTrue(toast(R.string.activity_finish_order_payment_success));
        assertTrue(finalPaymentPosted());
    }

    /**
     * Presses pay, waits for the resulting payment, sets its server state to the given JSON and
     * returns its id.
     */
    private String createdPaymentId(FinishOrderActivity activity, String status) throws Exception {
        pay(activity);
        await(server(() -> lastPayment() != null));
        String id = lastPayment().get("id").getAsString();
        call("POST", "control/payments/" + id, status);
        return id;
    }

    @Test
    public void webFormOpensPaymentAuthAndItsReturnChecksThePayment() throws Exception {
        FinishOrderActivity activity = openWithCard();
        String id = createdPaymentId(activity,
                "{\"status\":\"waiting_confirm\",\"confirmation\":\"web_form\",\"confirmation_path\":\"http://127.0.0.1/form\"}");
        Intent[] started = new Intent[1];
        // A web_form confirmation must open PaymentAuthActivity, with the form URL kept in
        // PaymentManager. The payment is marked succeeded before the result comes back, so the
        // check made on return finds it paid.
        await(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null
                && PaymentAuthActivity.class.getName().equals(started[0].getComponent().getClassName()));
        assertEquals("http://127.0.0.1/form", PaymentManager.getInstance().getPaymentFormUrl());
        call("POST", "control/payments/" + id, "{\"status\":\"succeeded\"}");
        shadowOf(activity).receiveResult(started[0], Activity.RESULT_OK, null);
        await(() -> content(activity) instanceof FinishOrderCompletionView);
        assertTrue(finalPaymentPosted());
    }

    @Test
    public void noCardGivesTheErrorAndAFailedPaymentReturnsToOptions() throws Exception {
        // The order is paid by card but no card is selected. Pay must then give the error toast
        // and create no payment.
        call("POST", "control/orders/101", "{\"payment\":{\"method\":\"card\",\"order_amount\":350}}");
        FinishOrderActivity activity = open();
        pay(activity);
        assertTrue(toast(R.string.activity_finish_order_payment_error));
        assertTrue(payments().size() == 0);

        // openWithCard turns cards on and saves c1 as selected, so a second, fresh screen pays
        // with it. After the payment fails, the test waits a fixed 3.5 s instead of a condition.
        // It then expects the options list back and no final payment.
        openWithCard();
        FinishOrderActivity paying = open();
        createdPaymentId(paying, "{\"status\":\"failed\"}");
        Thread.sleep(3500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(content(paying) instanceof FinishOrderPaymentOptionsView);
        assertFalse(finalPaymentPosted());
    }

    @Test
    public void storedPendingPaymentIsResumed() throws Exception {
        // A succeeded payment for order 101 on c1 is made directly and its id stored as
        // order_payment_101. Pressing pay must reuse it: a final payment gets posted while the
        // server still holds just that one payment.
        String id = call("POST", "aggregator/cards/c1/payments", "{\"data\":{\"attributes\":{\"amount\":\"350.0\",\"order_id\":\"101\"}}}")
                .getAsJsonObject().getAsJsonObject("data").get("id").getAsString();
        call("POST", "control/payments/" + id, "{\"status\":\"succeeded\"}");
        set("order_payment_101", id);
        pay(openWithCard());
        await(server(this::finalPaymentPosted));
        assertEquals(1, payments().size());
    }

    @Test
    public void googlePayAnswers() throws Exception {
        set("wallet_enabled", true);
        set("taxi_id", "taxi-5");
        FinishOrderActivity activity = open();
        row(activity, "Google Pay").performClick();
        // With no answer prepared, the PaymentsClient returns no payment data. Pay is disabled
        // while waiting and enabled again once the cancelled result is delivered by the looper.
        pay(activity);
        assertFalse(activity.findViewById(R.id.finish_order_pay).isEnabled());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.findViewById(R.id.finish_order_pay).isEnabled());

        // With an answer prepared, the card network and digits become a server card titled "VISA
        // 1111", which is charged the 350 order amount.
        PaymentsClient.answerNextRequest("{\"paymentMethodData\":{\"info\":{\"cardNetwork\":\"VISA\",\"cardDetails\":\"1111\"},"
                + "\"tokenizationData\":{\"token\":\"gpay-token\"}}}");
        pay(activity);
        await(server(() -> lastPayment() != null));
        String card = lastPayment().get("card_id").getAsString();
        assertEquals("VISA 1111", call("GET", "aggregator/cards/" + card, null).getAsJsonObject().getAsJsonObject("data").get("title").getAsString());
        assertEquals("350.0", lastPayment().get("amount").getAsString());
    }

    @Test
    public void splitIsSentThenTheCardFlowContinues() throws Exception {
        // The order puts 250 of 350 on the card, and c1 is saved as selected before the screen
        // opens. The screen therefore creates a payment right away, before any split.
        call("POST", "control/orders/101", "{\"payment\":{\"method\":\"card\",\"order_amount\":350,\"card_amount\":250}}");
        PaymentManager.getInstance().getPaymentState().selectCard("c1");
        PaymentManager.getInstance().getPaymentState().save();
        cardsOn();
        FinishOrderActivity activity = open();
        await(server(() -> lastPayment() != null));
        activity.findViewById(R.id.finish_order_split).performClick();
        FinishOrderPaymentDistributionView split = (FinishOrderPaymentDistributionView) content(activity);
        // The first field gets 100 and the fourth child, another EditText, gets 250. Pay then
        // sends the non-final split. After it there are two payments: the first cancelled, the new
        // one for 250.
        editText(split).setText("100");
        ((EditText) split.getChildAt(3)).setText("250");
        text(split, "Pay").performClick();
        await(server(() -> payments().size() == 2));
        JsonObject sent = call("GET", "control/final_payments", null).getAsJsonArray().get(0).getAsJsonObject();
        assertEquals(350.0, sent.get("bonus_sum").getAsDouble(), 0);
        assertEquals(350.0, sent.get("cash_sum").getAsDouble(), 0);
        assertFalse(sent.get("is_final").getAsBoolean());
        assertEquals("cancelled", payments().get(0).getAsJsonObject().get("status").getAsString());
        assertEquals("250.0", lastPayment().get("amount").getAsString());

        set("vtm_key", "wrong");
        text(split, "Split the fare").performClick();
        await(() -> toast(R.string.activity_finish_order_distribution_error));
    }

    @Test
    public void cashIsFinalisedWithoutACardFlow() throws Exception {
        // No card flow is turned on here. Pay completes at once, with the completion view, the
        // success toast, a final payment and no card payment.
        FinishOrderActivity activity = open();
        pay(activity);
        await(() -> content(activity) instanceof FinishOrderCompletionView);
        assertTrue(toast(R.string.activity_finish_order_payment_success));
        assertTrue(finalPaymentPosted());
        assertEquals(0, payments().size());
    }

    @Test
    public void cashlessRowIsFinalisedWithoutACardFlow() throws Exception {
        set("order_allowed", true);
        FinishOrderActivity activity = open();
        row(activity, "Acme Ltd").performClick();
        pay(activity);
        await(() -> content(activity) instanceof FinishOrderCompletionView);
        assertTrue(finalPaymentPosted());
        assertEquals(0, payments().size());
    }

    @Test
    public void unreadNewsOpenOnTheFirstOpen() throws Exception {
        // Starting the application loads the news. Once unread news exist, the first screen opened
        // must start NewsActivity.
        TaxophoneApplication.instance().start();
        await(() -> NewsManager.getInstance().hasUnreadNews());
        FinishOrderActivity activity = open();
        assertEquals(NewsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rateAppAndReferralOnCompletion() throws Exception {
        // On a paid order with rate_app_enabled, the completion shows the rate dialog. The neutral
        // button keeps the setting on, so a second screen asks again. The positive button turns it
        // off and shows the toast checked below.
        call("POST", "control/orders/101", "{\"payment\":{\"status\":\"paid\"}}");
        set("rate_app_enabled", true);
        FinishOrderActivity activity = open();
        await(() -> dialog(activity, "RATE_APP_DIALOG_TAG") != null);
        dialog(activity, "RATE_APP_DIALOG_TAG").getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertTrue(TaxophoneApplication.preferences().getBoolean("rate_app_enabled", false));
        FinishOrderActivity again = open();
        await(() -> dialog(again, "RATE_APP_DIALOG_TAG") != null);
        dialog(again, "RATE_APP_DIALOG_TAG").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(toast(R.string.dialog_about_unable_to_cancel_order_title));
        assertFalse(TaxophoneApplication.preferences().getBoolean("rate_app_enabled", true));

        // an archived order: the next poll of it neither loads the history nor opens sharing again
        destroyScreens();
        // Cleared so the @After pass does not try to destroy these screens a second time.
        opened.clear();
        call("POST", "control/orders/101", "{\"status\":\"archived\"}");
        set("referral_sharing_enabled", true);
        FinishOrderActivity sharing = open();
        Intent[] started = new Intent[1];
        await(() -> (started[0] = shadowOf(sharing).getNextStartedActivity()) != null
                && ReferralCodeSharingActivity.class.getName().equals(started[0].getComponent().getClassName()));
        // Idles for a second so the first poll can finish, then drains everything it started. The
        // next 5.5 s of idling covers a later poll, which must start nothing.
        for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        while (shadowOf(sharing).getNextStartedActivity() != null) {
            // the first poll's opens
        }
        for (long end = System.currentTimeMillis() + 5500; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNull(shadowOf(sharing).getNextStartedActivity());
    }
}
