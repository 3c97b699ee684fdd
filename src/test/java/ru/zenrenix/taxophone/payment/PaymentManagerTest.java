/*
 * Covers PaymentManager end to end against the server: card listing, tokenizing and adding,
 * payment info, estimates and polling, confirmation, final payment sums, and the rule checks built
 * from settings and state. Each test starts by blocking on the current order, because many calls
 * take its id and the preference keys asserted later carry it. Tests change the singleton's
 * PaymentState directly and use set for settings. They then confirm results through the server's
 * control endpoints, through the preferences, or through the state itself.
 */
package ru.zenrenix.taxophone.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;

import java.io.IOException;
import java.util.List;

import ru.zenrenix.taxophone.StandInTest;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.core.order.OrderManager;
import ru.zenrenix.taxophone.payment.aggregator.PaymentService;
import ru.zenrenix.taxophone.payment.manager.PaymentManager;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardForGate;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentCard;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentEstimate;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentState;

public class PaymentManagerTest extends StandInTest {

    /**
     * Refreshed in the setup step, since paymentMethodLatch calls reset() and then takes a new
     * instance.
     */
    private PaymentManager manager;
    private PaymentState state;

    @Before
    public void currentOrder() {
        OrderManager.getInstance().observeCurrentOrder().blockingFirst();
        manager = PaymentManager.getInstance();
        state = manager.getPaymentState();
    }

    /**
     * Returns the most recent final payment body the server received, so each assert reads the
     * effect of the call just made.
     */
    private JsonObject lastFinalPayment() throws IOException {
        JsonArray all = call("GET", "control/final_payments", null).getAsJsonArray();
        return all.get(all.size() - 1).getAsJsonObject();
    }

    // ------------------------------------------------------------------ cards

    @Test
    public void fetchCardsKeepsTheActiveOnesAndCachesThem() {
        // The server's list reduces to the single active card c1, and the same card is left in the
        // manager's cache.
        List<PaymentCard> cards = manager.fetchCards().blockingGet();
        assertEquals(1, cards.size());
        assertEquals("c1", cards.get(0).getId());
        assertTrue(cards.get(0).isVisa());
        assertEquals(1, manager.getCardCount());
        assertEquals("c1", manager.getCards().get(0).getId());

        // After the cache is cleared, fetchCard for one id refills it to one entry, showing that
        // single fetches also cache.
        manager.clearCards();
        assertEquals(0, manager.getCardCount());
        assertTrue(manager.getCards().isEmpty());
        assertEquals("c1", manager.fetchCard("c1").blockingGet().getId());
        assertEquals(1, manager.getCardCount());
    }

    @Test
    public void tokenizeVerifyAndAddACard() {
        PaymentCard card = manager.tokenizeCard(new CardForGate("4111111111111111", "A B", "12/30", "123"), "101").blockingGet();
        assertTrue(card.isVisa());
        try {
            // A number that differs from the accepted one only in its last digit is refused; the
            // error surfaces as a RuntimeException from blockingGet.
            manager.tokenizeCard(new CardForGate("4111111111111112", "A B", "12/30", "123"), "101").blockingGet();
            fail("bad number");
        } catch (RuntimeException expected) {
        }
        // verifyCard yields a PaymentCard when a number is given and hands the CardForGate back
        // when the number is empty.
        assertTrue(manager.verifyCard(new CardForGate("5555555555554444", "", "", "")).blockingGet() instanceof PaymentCard);
        assertTrue(manager.verifyCard(new CardForGate("", "", "", "")).blockingGet() instanceof CardForGate);

        // addCard signals success on the add-card subject, clears the adding flag and puts the
        // card first in the cache. It also stores the card id under card_token, and a fresh fetch
        // then lists two cards.
        manager.addCard(card);
        assertTrue(manager.getAddCardSubject().blockingFirst());
        assertFalse(manager.isCardAdding());
        assertEquals(card.getId(), manager.getCards().get(0).getId());
        assertEquals(card.getId(), TaxophoneApplication.preferences().getString("card_token", null));
        assertEquals(2, manager.fetchCards().blockingGet().size());
    }

    @Test
    public void cardsLoadingFiltersWhenTheListChanged() {
        // The cards subject emits true once loading has finished, and the loading flag is off by
        // then.
        manager.startCardsLoading();
        assertTrue(manager.getCardsSubject().blockingFirst());
        assertFalse(manager.isLoadingCards());
        assertEquals(1, manager.getCardCount());
    }

    // ------------------------------------------------------------------ payments

    @Test
    public void paymentInfoIsStoredOnlyInCashlessMode() {
        set("taxi_id", "taxi-5");
        state.setPaymentInfoId("gpay-token");
        // With Google Pay chosen, the fetched info is not stored in state; only after cashless is
        // chosen is it stored and written to payment_info_json.
        state.selectGooglePay();
        manager.fetchPaymentInfo().blockingGet();
        assertNull(state.getCard());
        state.selectCashless();
        PaymentInfo info = manager.fetchPaymentInfo().blockingGet();
        assertSame(info, state.getCard());
        assertTrue(TaxophoneApplication.preferences().getString("payment_info_json", "").contains(info.getCardId()));
    }

    @Test
    public void estimatesAndPolls() throws Exception {
        PaymentEstimate estimate = manager.estimatePayment("c1", 120).blockingGet();
        assertTrue(estimate.isPending());
        // Polling with 99 changes the same estimate instead of making a new one, and the server
        // then records 99.0 as the amount.
        assertEquals(estimate.getId(), manager.pollEstimate("c1", 99).blockingFirst().getId());
        assertEquals("99.0", call("GET", "control/payments", null).getAsJsonArray().get(0).getAsJsonObject().get("amount").getAsString());

        // Moves the payment out of pending on the server so that checkPaymentStatus has a final
        // state to emit.
        call("POST", "control/payments/" + estimate.getId(), "{\"status\":\"succeeded\"}");
        assertEquals(estimate.getId(), manager.checkPaymentStatus(estimate.getId()).blockingFirst().getId());
        assertEquals(estimate.getId(), manager.estimateOrderPayment(OrderManager.getInstance().getCurrentOrder()).blockingGet().getId());
    }

    @Test
    public void confirmRouteAfterCode() throws Exception {
        String id = PaymentService.createOrderPayment("c1", 150).getId();
        // Puts the payment into waiting_confirm with code 42 and succeeded as the next status;
        // confirming with 42 then stores the payment id under the order's preference key.
        call("POST", "control/payments/" + id, "{\"status\":\"waiting_confirm\",\"confirm_code\":\"42\",\"then\":\"succeeded\"}");
        assertEquals(id, manager.confirmPayment(id, "42").blockingGet().getId());
        assertEquals(id, TaxophoneApplication.preferences().getString("order_payment_101", null));
    }

    @Test
    public void cardRequestsOnTheChosenCard() throws Exception {
        state.selectCard("c1");
        // With card c1 chosen the request check passes before any payment exists.
        // verifyCardRequest needs the payment created next and records the paid order id.
        assertTrue(manager.checkPaymentRequest().blockingGet());
        PaymentService.createOrderPayment("c1", 150);
        assertTrue(manager.verifyCardRequest().blockingGet());
        assertEquals("101", TaxophoneApplication.preferences().getString("paid_order_id", null));
    }

    @Test
    public void recalculatePriceNormalisesCostsFirst() throws Exception {
        state.selectCashless();
        // Runs on cashless and sends a final body with is_final true; the server's order then
        // reads "paid".
        manager.recalculatePrice(true).blockingAwait();
        JsonObject body = lastFinalPayment();
        // additional 0 with maximal 400: additional takes 400 and maximal becomes 0
        assertEquals(350.0, body.get("bonus_sum").getAsDouble(), 0);
        assertEquals(0.0, body.get("cash_sum").getAsDouble(), 0);
        assertEquals(300.0, body.get("cashless_sum").getAsDouble(), 0);
        assertTrue(body.get("is_final").getAsBoolean());
        assertEquals(400.0, state.getAdditionalCost(), 0);
        assertEquals("paid", call("GET", "backend/orders/101", null).getAsJsonObject()
                .getAsJsonObject("data").getAsJsonObject("payment").get("status").getAsString());
    }

    @Test
    public void updateTariffSendsArgumentsAndStoresThemAfter() throws Exception {
        // The arguments reach the server first. State takes the total 500 and the additional 30
        // only after that, as the refused call below shows.
        manager.updateTariff(500, 410, 310, 30, false).blockingAwait();
        assertEquals(500.0, lastFinalPayment().get("bonus_sum").getAsDouble(), 0);
        assertEquals(500.0, state.getTotalCost(), 0);
        assertEquals(30.0, state.getAdditionalCost(), 0);

        set("vtm_key", "wrong");
        try {
            manager.updateTariff(1, 2, 3, 4, false).blockingAwait();
            fail("refused");
        } catch (RuntimeException expected) {
        }
        assertEquals(500.0, state.getTotalCost(), 0);
    }

    @Test
    public void finishAndResetClearThePaymentFlow() {
        state.setPaymentInfoId("gpay-token");
        state.setPendingPayment("p1");
        // resetPaymentFlow drops the pay token but keeps the pending payment; only finishPayment
        // clears that.
        manager.resetPaymentFlow();
        assertNull(state.getPayToken());
        assertTrue(state.hasPendingPayment());
        manager.finishPayment();
        assertFalse(state.hasPendingPayment());
    }

    // ------------------------------------------------------------------ rules

    @Test
    public void paymentMethodLatch() {
        state.selectCashless();
        // The first check after choosing cashless returns false and the very next returns true
        // with no change in between, so the first call flips an internal flag.
        assertFalse(manager.isPaymentMethodValid());
        assertTrue(manager.isPaymentMethodValid());
        // reset drops the singleton, so getInstance returns a manager whose flag starts over.
        manager.reset();
        PaymentManager fresh = PaymentManager.getInstance();
        fresh.getPaymentState().selectCash();
        assertFalse(fresh.isPaymentMethodValid());
        fresh.getPaymentState().selectGooglePay();
        assertTrue(fresh.isPaymentMethodValid());
        fresh.getPaymentState().selectCash();
        // Once Google Pay has made the check pass, going back to cash keeps it passing.
        assertTrue(fresh.isPaymentMethodValid());
    }

    @Test
    public void cardRulesFollowSettingsAndState() {
        set("default_card_usable", true);
        assertTrue(manager.isDefaultCardUsable());
        state.selectCashless();
        // Choosing cashless turns the default card off even though the setting allows it.
        assertFalse(manager.isDefaultCardUsable());

        set("card_enabled", true);
        // card_based blocks card payment on its own, and card_only_available re-enables it.
        assertTrue(manager.canUseCardPayment());
        set("card_based", true);
        assertFalse(manager.canUseCardPayment());
        set("card_only_available", true);
        assertTrue(manager.canUseCardPayment());

        set("payment_enabled", true);
        set("payment_required", true);
        // With both payment settings on, isCardPaymentAllowed follows the runtime switch set
        // through setPaymentsEnabled.
        manager.setPaymentsEnabled(true);
        assertTrue(manager.isCardPaymentAllowed());
        manager.setPaymentsEnabled(false);
        assertFalse(manager.isCardPaymentAllowed());
    }

    @Test
    public void orderRules() throws Exception {
        set("order_allowed", true);
        set("entity_allowed", true);
        assertFalse(manager.isEntityOrderPayable());
        assertTrue(manager.isOrderReadyForPay());
        // The plain current order is ready for pay, is not payable as an entity, and totals 350.
        assertEquals(350.0, manager.getTotalAmount(), 0);

        // Turns the order into an entity order with a 30 tip; re-observing the order is needed
        // before the manager sees the change.
        call("POST", "control/orders/101", "{\"type\":\"entity\",\"status\":\"calc_completed\",\"payment\":{\"tip\":30}}");
        OrderManager.getInstance().observeCurrentOrder().blockingFirst();
        // The total is now the tip alone, and the order is payable as an entity instead of ready
        // for pay.
        assertEquals(30.0, manager.getTotalAmount(), 0);
        assertTrue(manager.isEntityOrderPayable());
        assertFalse(manager.isOrderReadyForPay());
        assertFalse(manager.isOrderCalcCompleted());
        set("order_calc_completed", true);
        assertTrue(manager.isOrderCalcCompleted());
        set("payment_enabled", true);
        set("payment_required", true);
        manager.setPaymentsEnabled(true);
        // For this entity order, card payment stays refused even with the settings and the switch
        // on.
        assertFalse(manager.isCardPaymentAllowed());
        manager.setPaymentsEnabled(false);
    }
}
