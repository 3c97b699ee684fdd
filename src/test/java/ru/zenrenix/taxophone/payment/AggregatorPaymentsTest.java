/*
 * Drives AggregatorPayments against the server behind StandInTest, using its call and set helpers.
 * Each test puts values into settings and into the shared PaymentState, builds a request with one
 * of the build*Request factories and sends it. It then reads the server's aggregator and control
 * endpoints to see what actually arrived. Checks on bad input go through expectIllegal, which
 * demands an IllegalArgumentException with an exact message. Refusals from the server are expected
 * as IOExceptions instead.
 */
package ru.zenrenix.taxophone.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;

import java.io.IOException;

import ru.zenrenix.taxophone.StandInTest;
import ru.zenrenix.taxophone.core.order.OrderManager;
import ru.zenrenix.taxophone.payment.aggregator.AggregatorPayments;
import ru.zenrenix.taxophone.payment.aggregator.PaymentService;
import ru.zenrenix.taxophone.payment.manager.PaymentManager;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentRequest;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentState;

public class AggregatorPaymentsTest extends StandInTest {

    /**
     * The PaymentManager's state object; each test fills it before calling a build*Request
     * factory, so the built request reflects what the test set.
     */
    private PaymentState state;

    @Before
    public void currentOrder() {
        // Blocks until the first current order is emitted, so requests built later can carry its
        // id; the asserts expecting order "101" depend on this having finished.
        OrderManager.getInstance().observeCurrentOrder().blockingFirst();
        state = PaymentManager.getInstance().getPaymentState();
    }

    /**
     * Unwraps the data.attributes envelope of one stored payment, so callers read fields such as
     * status directly.
     */
    private JsonObject payment(String id) throws IOException {
        return call("GET", "aggregator/payments/" + id, null).getAsJsonObject()
                .getAsJsonObject("data").getAsJsonObject("attributes");
    }

    @Test
    public void googlePayPaymentCarriesRequestAndCardInfo() throws Exception {
        set("taxi_id", "taxi-5");
        set("selected_crew_type", "econom");
        set("currency_code", "rub");
        // The token and the pay-method JSON together drive the card the server creates: its title
        // is asserted below as the network and the details joined by a space, "VISA 1111".
        state.setPaymentInfoId("gpay-token");
        state.setPayMethod("{\"cardNetwork\":\"VISA\",\"cardDetails\":\"1111\"}");

        // The returned PaymentInfo's card id is the link checked twice below, once on the card
        // endpoint and once on the recorded payment.
        PaymentInfo info = AggregatorPayments.createPayment(AggregatorPayments.buildPaymentRequest());

        JsonObject card = call("GET", "aggregator/cards/" + info.getCardId(), null).getAsJsonObject().getAsJsonObject("data");
        assertEquals("VISA 1111", card.get("title").getAsString());
        // Takes the first recorded payment, so it relies on this test's createPayment being the
        // only payment the server holds.
        JsonObject payment = call("GET", "control/payments", null).getAsJsonArray().get(0).getAsJsonObject();
        assertEquals(info.getCardId(), payment.get("card_id").getAsString());
        assertEquals("350.0", payment.get("amount").getAsString());
        // currency_code was set as lower-case "rub" yet arrives as "RUB", so the request
        // upper-cases it.
        assertEquals("RUB", payment.get("currency").getAsString());
        assertEquals("101", payment.get("order_id").getAsString());
    }

    @Test
    public void preliminaryCostFallsBackToCrewDefault() throws Exception {
        set("taxi_id", "taxi-5");
        set("selected_crew_type", "comfort");
        state.setPaymentInfoId("gpay-token");
        // No cost is set for the comfort crew here, and the assert expects the server to record
        // 450.0.
        AggregatorPayments.createPayment(AggregatorPayments.buildPaymentRequest());
        assertEquals("450.0", call("GET", "control/payments", null).getAsJsonArray().get(0).getAsJsonObject().get("amount").getAsString());
    }

    @Test
    public void cancelAndAttachTheChosenCard() throws Exception {
        // Makes c1 the chosen card, which buildCardRequest and buildOrderRequest then pick up.
        state.selectCard("c1");
        String paymentId = PaymentService.createOrderPayment("c1", 100).getId();

        // Cancels the pending payment made above before attaching the card to the order; the
        // payment's stored status is then "cancelled".
        assertTrue(AggregatorPayments.cancelPayment(AggregatorPayments.buildCardRequest()));
        assertEquals("cancelled", payment(paymentId).get("status").getAsString());

        assertTrue(AggregatorPayments.updateOrderPayment(AggregatorPayments.buildOrderRequest()));
        assertEquals("101", call("GET", "aggregator/cards/c1", null).getAsJsonObject()
                .getAsJsonObject("data").get("order_id").getAsString());
    }

    @Test
    public void badRequestsAreRefusedBeforeTheCall() throws Exception {
        // With no card chosen yet, buildCardRequest yields null, which cancelPayment rejects on
        // the next line.
        assertNull(AggregatorPayments.buildCardRequest());
        expectIllegal(() -> AggregatorPayments.cancelPayment(null), "request params error");
        expectIllegal(() -> AggregatorPayments.createPayment(null), "request params error");
        // Each of these requests blanks exactly one field, so each message pins down a single
        // check: taxi id, pay token, then pay system.
        expectIllegal(() -> AggregatorPayments.createPayment(request("", "tok", "gpay")), "empty vtm key");
        expectIllegal(() -> AggregatorPayments.createPayment(request("taxi", "", "gpay")), "empty pay token");
        expectIllegal(() -> AggregatorPayments.createPayment(request("taxi", "tok", "")), "empty payment system");
        state.selectCard("c1");
        // A card request lacks what updateOrderPayment needs and is refused with "order id
        // incorrect".
        expectIllegal(() -> AggregatorPayments.updateOrderPayment(AggregatorPayments.buildCardRequest()), "order id incorrect");
        // No payment reached the server, which shows every check above runs before any HTTP call.
        assertTrue(call("GET", "control/payments", null).getAsJsonArray().size() == 0);
    }

    /**
     * Only the taxi id, pay token and pay system vary between calls; the remaining constructor
     * arguments are fixed.
     */
    private static PaymentRequest request(String taxiId, String payToken, String paySystem) {
        return new PaymentRequest(10, "", "", taxiId, payToken, paySystem, "RUB", "t-1", 101L);
    }

    /**
     * Like Runnable, but run may throw checked exceptions, so the lambdas can call methods that
     * declare IOException.
     */
    private interface Call {
        void run() throws Exception;
    }

    /**
     * fail throws an AssertionError, which this catch does not take, so a call that throws nothing
     * still fails the test; other exception types also propagate.
     */
    private static void expectIllegal(Call call, String message) throws Exception {
        try {
            call.run();
            fail(message);
        } catch (IllegalArgumentException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void otherAnswersEndInIOException() throws Exception {
        // c9 is a card the server does not know, so both calls below must end in an IOException.
        PaymentManager.getInstance().getPaymentState().selectCard("c9");
        for (Call call : new Call[]{() -> AggregatorPayments.updateOrderPayment(AggregatorPayments.buildOrderRequest()),
                () -> AggregatorPayments.cancelPayment(AggregatorPayments.buildCardRequest())}) {
            try {
                call.run();
                fail("unknown card");
            } catch (IOException expected) {
                // Rules out a failed connection, so the IOException has to come from the server's
                // refusal rather than from the network.
                assertFalse(expected instanceof java.net.ConnectException);
            }
        }
    }
}
