/*
 * Calls PaymentService and FinalPaymentSender directly against the server. Tests create an order
 * payment, then force its status through the control endpoint to reach confirmation, polling and
 * failure paths. They check results on the stored payment, in the preferences, or as the
 * IOException the service throws. The setup step loads the current order first, because payment
 * creation and the order_payment preference key use its id. The last test swaps in a local
 * HttpServer to cover a success answer that carries no code.
 */
package ru.zenrenix.taxophone.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import ru.zenrenix.taxophone.StandInTest;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.core.order.OrderManager;
import ru.zenrenix.taxophone.payment.aggregator.FinalPaymentSender;
import ru.zenrenix.taxophone.payment.aggregator.PaymentService;
import ru.zenrenix.taxophone.payment.manager.PaymentManager;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentEstimate;

public class PaymentServiceTest extends StandInTest {

    @Before
    public void currentOrder() {
        OrderManager.getInstance().observeCurrentOrder().blockingFirst();
    }

    /**
     * Sets a payment's server-side state from a JSON body, such as its status or the code that
     * confirmation needs.
     */
    private void control(String paymentId, String json) throws IOException {
        call("POST", "control/payments/" + paymentId, json);
    }

    private JsonObject stored(String paymentId) throws IOException {
        return call("GET", "aggregator/payments/" + paymentId, null).getAsJsonObject().getAsJsonObject("data").getAsJsonObject("attributes");
    }

    @Test
    public void createUpdateAndFetchOrderPayment() throws Exception {
        // A new order payment starts pending and is stored with its amount, here 150.0.
        PaymentEstimate created = PaymentService.createOrderPayment("c1", 150);
        assertTrue(created.isPending());
        assertEquals("150.0", stored(created.getId()).get("amount").getAsString());

        // Updating with card c1 changes the existing payment's amount to 200.0 and keeps its id
        // rather than creating another payment.
        PaymentEstimate updated = PaymentService.updatePayment("c1", 200);
        assertEquals(created.getId(), updated.getId());
        assertEquals("200.0", stored(created.getId()).get("amount").getAsString());

        assertEquals(created.getId(), PaymentService.fetchPaymentForOrder(OrderManager.getInstance().getCurrentOrder()).getId());
    }

    @Test
    public void confirmCodeMovesThePaymentOnlyAsAllowed() throws Exception {
        String id = PaymentService.createOrderPayment("c1", 150).getId();
        // Sets code 1234 and succeeded as the status that follows a correct confirmation.
        control(id, "{\"status\":\"waiting_confirm\",\"confirmation\":\"amount\",\"confirm_code\":\"1234\",\"then\":\"succeeded\"}");
        try {
            // A wrong code ends in an IOException, and the payment can still be confirmed
            // afterwards.
            PaymentService.confirmPayment(id, "0000");
            fail("wrong code");
        } catch (IOException expected) {
        }
        PaymentEstimate confirmed = PaymentService.confirmPayment(id, "1234");
        assertFalse(confirmed.isPending());
        assertFalse(confirmed.isFailed());
        assertEquals("succeeded", stored(id).get("status").getAsString());
    }

    @Test
    public void pollEndsWhenPaymentLeavesPending() throws Exception {
        String id = PaymentService.createOrderPayment("c1", 150).getId();
        control(id, "{\"status\":\"succeeded\"}");
        // A succeeded payment ends the poll with that payment; a failed one ends it with an
        // IOException.
        assertEquals(id, PaymentService.pollPayment(id).getId());
        control(id, "{\"status\":\"failed\"}");
        try {
            PaymentService.pollPayment(id);
            fail("failed payment");
        } catch (IOException expected) {
        }
    }

    @Test
    public void confirmAfterDelayStoresOrClearsThePaymentId() throws Exception {
        PaymentEstimate estimate = PaymentService.createOrderPayment("c1", 150);
        control(estimate.getId(), "{\"status\":\"succeeded\"}");
        // On success the payment id is stored under order_payment_101.
        assertEquals(estimate.getId(), PaymentService.confirmAfterDelay(estimate).blockingGet().getId());
        assertEquals(estimate.getId(), TaxophoneApplication.preferences().getString("order_payment_101", null));

        control(estimate.getId(), "{\"status\":\"failed\"}");
        PaymentEstimate failed = PaymentService.fetchPaymentForOrder(OrderManager.getInstance().getCurrentOrder());
        try {
            // blockingGet wraps the checked IOException in a RuntimeException, so the cause is
            // checked instead; the stored id is removed on failure.
            PaymentService.confirmAfterDelay(failed).blockingGet();
            fail("failed payment");
        } catch (RuntimeException expected) {
            assertTrue(expected.getCause() instanceof IOException);
        }
        assertNull(TaxophoneApplication.preferences().getString("order_payment_101", null));
    }

    private JsonObject lastFinalPayment() throws IOException {
        com.google.gson.JsonArray all = call("GET", "control/final_payments", null).getAsJsonArray();
        return all.get(all.size() - 1).getAsJsonObject();
    }

    @Test
    public void finalPaymentBodyRules() throws Exception {
        // Worked example with card c1 and sendFinalPayment(10, 100, 20, 350, true): bonus_sum
        // takes the first argument and cashless_sum the third. bank_card_sum takes 350, cash_sum
        // is 0 and pay_system is "card".
        PaymentManager.getInstance().getPaymentState().selectCard("c1");
        FinalPaymentSender.sendFinalPayment(10, 100, 20, 350, true);
        JsonObject body = lastFinalPayment();
        assertEquals(101, body.get("order_id").getAsLong());
        assertEquals(0.0, body.get("cash_sum").getAsDouble(), 0);
        assertEquals(350.0, body.get("bank_card_sum").getAsDouble(), 0);
        assertEquals("card", body.getAsJsonObject("auto_payment").get("pay_system").getAsString());
        assertEquals(10.0, body.get("bonus_sum").getAsDouble(), 0);
        assertEquals(20.0, body.get("cashless_sum").getAsDouble(), 0);

        PaymentManager.getInstance().getPaymentState().selectGooglePay();
        // With Google Pay, the 350 moves to cash_sum, bank_card_sum is 0, pay_system is "gpay",
        // and the false last argument shows as is_final false.
        FinalPaymentSender.sendFinalPayment(0, 100, 0, 350, false);
        body = lastFinalPayment();
        assertEquals(350.0, body.get("cash_sum").getAsDouble(), 0);
        assertEquals(0.0, body.get("bank_card_sum").getAsDouble(), 0);
        assertEquals("gpay", body.getAsJsonObject("auto_payment").get("pay_system").getAsString());
        assertFalse(body.get("is_final").getAsBoolean());

        PaymentManager.getInstance().getPaymentState().selectCash();
        // With cash, cash_sum takes the second argument, 100, and no auto_payment is sent, yet
        // cashless is still true.
        FinalPaymentSender.sendFinalPayment(0, 100, 0, 350, true);
        body = lastFinalPayment();
        assertEquals(100.0, body.get("cash_sum").getAsDouble(), 0);
        assertFalse(body.has("auto_payment"));
        assertTrue(body.get("cashless").getAsBoolean());
    }

    @Test
    public void finalPaymentRefusedByTheBackend() throws Exception {
        set("vtm_key", "wrong");
        try {
            // A wrong vtm_key makes the server answer with a failure code, which becomes an
            // IOException.
            FinalPaymentSender.sendFinalPayment(0, 100, 0, 350, true);
            fail("code 2");
        } catch (IOException expected) {
        }

        // a backend that answers success with no code
        HttpServer backend = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Binds to a free loopback port, since port 0 lets the system choose; the content length 2
        // matches the two bytes of "{}".
        backend.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("{}".getBytes());
            exchange.close();
        });
        backend.start();
        set("server_url", "http://localhost:" + backend.getAddress().getPort() + "/");
        try {
            // A success status with no code in the body is still treated as failure.
            FinalPaymentSender.sendFinalPayment(0, 100, 0, 350, true);
            fail("no code");
        } catch (IOException expected) {
        } finally {
            // Stops the server at once whether or not the call threw, so the port is released.
            backend.stop(0);
        }
    }
}
