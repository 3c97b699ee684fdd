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

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.StandInTest;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.payment.manager.PaymentManager;
import ru.zenrenix.taxophone.view.activities.AddCardActivity;
import ru.zenrenix.taxophone.view.activities.FinishOrderActivity;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.PaymentAuthActivity;
import ru.zenrenix.taxophone.view.activities.ReferralCodeSharingActivity;
import ru.zenrenix.taxophone.view.view.PaymentOptionsItemView;
import ru.zenrenix.taxophone.view.view.finish_order.FinishOrderCompletionView;
import ru.zenrenix.taxophone.view.view.finish_order.FinishOrderPaymentDistributionView;
import ru.zenrenix.taxophone.view.view.finish_order.FinishOrderPaymentOptionsView;

public class FinishOrderActivityTest extends StandInTest {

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

    private FinishOrderActivity open() throws InterruptedException {
        FinishOrderActivity activity = Robolectric.buildActivity(FinishOrderActivity.class).setup().get();
        // under Robolectric the first order may arrive before the window is attached; the
        // options list is then filled by the next one
        await(() -> content(activity) != null && (!(content(activity) instanceof FinishOrderPaymentOptionsView)
                || ((ViewGroup) activity.findViewById(R.id.payment_options_list_layout)).getChildCount() > 0));
        return activity;
    }

    /** Card payment on: the settings that make card rows and card flows available. */
    private void cardsOn() {
        set("payment_enabled", true);
        set("payment_required", true);
        PaymentManager.getInstance().setPaymentsEnabled(true);
    }

    private static View content(FinishOrderActivity activity) {
        ViewGroup container = activity.findViewById(R.id.finish_order_content_container);
        return container.getChildCount() > 0 ? container.getChildAt(0) : null;
    }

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

    private static PaymentOptionsItemView row(Activity activity, String title) {
        View view = text(activity.getWindow().getDecorView(), title);
        while (view != null && !(view instanceof PaymentOptionsItemView)) {
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        return (PaymentOptionsItemView) view;
    }

    private static AlertDialog dialog(FinishOrderActivity activity, String tag) {
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment != null ? (AlertDialog) fragment.getDialog() : null;
    }

    private static boolean toast(int textRes) {
        return ShadowToast.showedToast(TaxophoneApplication.instance().getString(textRes));
    }

    private JsonArray payments() throws IOException {
        return call("GET", "control/payments", null).getAsJsonArray();
    }

    private JsonObject lastPayment() throws IOException {
        JsonArray all = payments();
        return all.size() > 0 ? all.get(all.size() - 1).getAsJsonObject() : null;
    }

    private boolean finalPaymentPosted() throws IOException {
        return call("GET", "control/final_payments", null).getAsJsonArray().size() > 0;
    }

    private interface Check {
        boolean get() throws Exception;
    }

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
        assertTrue(content(open()) instanceof FinishOrderPaymentOptionsView);
        call("POST", "control/orders/101", "{\"payment\":{\"distribution_required\":true}}");
        assertTrue(content(open()) instanceof FinishOrderPaymentDistributionView);
        call("POST", "control/orders/101", "{\"payment\":{\"status\":\"paid\"}}");
        assertTrue(content(open()) instanceof FinishOrderCompletionView);
    }

    @Test
    public void cancelledOrderNoticeReturnsToMain() throws Exception {
        call("POST", "control/orders/101", "{\"status\":\"cancelled\",\"cancel_reason\":\"No cars\"}");
        FinishOrderActivity activity = open();
        await(() -> dialog(activity, "cancel_order_notification_dialog") != null);
        dialog(activity, "cancel_order_notification_dialog").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    // ------------------------------------------------------------------ options list

    @Test
    public void choosingAnOptionRestylesSavesAndEnablesPay() throws Exception {
        cardsOn();
        set("wallet_enabled", true);
        PaymentManager.getInstance().fetchCards().blockingGet();
        FinishOrderActivity activity = open();
        activity.findViewById(R.id.finish_order_pay).setEnabled(false);
        row(activity, "•••• 4242").performClick();
        assertTrue(PaymentManager.getInstance().getPaymentState().isCardSelected("c1"));
        assertEquals("c1", TaxophoneApplication.preferences().getString("payment_card_id", null));
        assertTrue(activity.findViewById(R.id.finish_order_pay).isEnabled());
        assertEquals(Color.BLACK, ((TextView) text(row(activity, "•••• 4242"), "•••• 4242")).getCurrentTextColor());
        assertEquals(Color.GRAY, ((TextView) text(row(activity, "Cash"), "Cash")).getCurrentTextColor());

        row(activity, "Google Pay").performClick();
        assertTrue(PaymentManager.getInstance().getPaymentState().isGpayPayment());
        row(activity, "Acme Ltd").performClick();
        assertTrue(PaymentManager.getInstance().getPaymentState().isCashlessSelected());
        row(activity, "Cash").performClick();
        assertEquals("cash", TaxophoneApplication.preferences().getString("payment_method", null));
    }

    @Test
    public void addCardLimitAndDeleteCard() throws Exception {
        cardsOn();
        set("card_limit", 1);
        PaymentManager.getInstance().fetchCards().blockingGet();
        FinishOrderActivity activity = open();
        row(activity, "Add a card").performClick();
        assertTrue(toast(R.string.activity_add_card_limit));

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
        cardsOn();
        PaymentManager.getInstance().fetchCards().blockingGet();
        FinishOrderActivity activity = open();
        activity.findViewById(R.id.finish_order_add_card).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(AddCardActivity.class.getName(), started.getComponent().getClassName());
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, null);
        assertTrue(row(activity, "Updating cards…") != null);

        String id = call("POST", "aggregator/cards", "{\"number\":\"5555555555554444\",\"expiry\":\"12/30\"}")
                .getAsJsonObject().getAsJsonObject("data").get("id").getAsString();
        call("POST", "aggregator/cards/" + id + "/bind", null);
        await(() -> toast(R.string.activity_add_card_success));
        assertTrue(row(activity, "•••• 4444") != null);
    }
}
