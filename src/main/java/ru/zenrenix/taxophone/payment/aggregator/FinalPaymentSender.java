/*
 * Sends the order's final or interim payment breakdown to ZenreNixApi, keyed by the vtm key from
 * AppSettings. The body combines the current order id, payment-state flags and the passed sums.
 * The call succeeds only when the HTTP reply is successful and its JSON "code" equals 0; every
 * other outcome ends in IOException.
 */
package ru.zenrenix.taxophone.payment.aggregator;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.IOException;

import retrofit2.Response;

import ru.zenrenix.taxophone.api.zenrenix.ZenreNixApi;
import ru.zenrenix.taxophone.core.logging.ErrorLogger;
import ru.zenrenix.taxophone.core.order.OrderManager;
import ru.zenrenix.taxophone.payment.manager.PaymentManager;
import ru.zenrenix.taxophone.core.settings.AppSettings;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentState;

public class FinalPaymentSender {

    /**
     * The three "client" flags are the inverses of the payment state's disabled flags. order_id is
     * sent as 0 when no order is current.
     */
    private static JsonObject buildFinalPaymentBody(double bonusSum, double cashSum, double cashlessSum, double totalPrice, boolean finalPayment) {
        JsonObject json = new JsonObject();

        Order currentOrder = OrderManager.getInstance().getCurrentOrder();
        PaymentState paymentState = PaymentManager.getInstance().getPaymentState();

        json.addProperty("order_id", currentOrder != null ? currentOrder.getId() : 0L);

        json.addProperty("cashless", !paymentState.isCashlessDisabled());
        json.addProperty("client_use_bonus", !paymentState.isBonusDisabled());
        json.addProperty("client_use_bank_card", !paymentState.isBankCardDisabled());

        double bankCardSum;

        // For card or Google Pay payments the passed cash sum is overridden. Example with total
        // 500 and cash 200: a final payment sends cash 0 and card 500, while a non-final one sends
        // cash 500 (the larger value) and card 0. For other payment types the cash sum is sent as
        // given and the card sum is 0.
        if (paymentState.isCardPayment() || paymentState.isGpayPayment()) {
            if (finalPayment) {
                cashSum = 0.0;
                bankCardSum = totalPrice;
            } else {
                cashSum = Math.max(cashSum, totalPrice);
                bankCardSum = 0.0;
            }
            json.addProperty("cash_sum", cashSum);
        } else {
            json.addProperty("cash_sum", cashSum);
            bankCardSum = 0.0;
        }

        json.addProperty("bank_card_sum", bankCardSum);

        JsonObject autoPayment = new JsonObject();
        // Google Pay is checked first, so if both flags are set the auto payment is labelled
        // "gpay". With neither set, no "auto_payment" key is sent.
        if (paymentState.isGpayPayment()) {
            autoPayment.addProperty("pay_system", "gpay");
            json.add("auto_payment", autoPayment);
        } else if (paymentState.isCardPayment()) {
            autoPayment.addProperty("pay_system", "card");
            json.add("auto_payment", autoPayment);
        }

        json.addProperty("cashless_sum", cashlessSum);
        json.addProperty("bonus_sum", bonusSum);
        json.addProperty("is_final", finalPayment);

        return json;
    }

    public static void sendFinalPayment(double bonusSum, double cashSum, double cashlessSum, double totalPrice, boolean finalPayment) throws IOException {
        String vtmKey = AppSettings.getInstance().getVtmKey();
        JsonObject body = buildFinalPaymentBody(bonusSum, cashSum, cashlessSum, totalPrice, finalPayment);
        Response<JsonObject> response = ZenreNixApi.getInstance().postFinalPayment(vtmKey, body);

        // The IOException thrown inside the try is not in the catch list, so it propagates without
        // logging. A missing "code" key gives a NullPointerException, and a non-numeric code gives
        // a NumberFormatException or similar; those are logged and then rethrown as IOException.
        if (response != null && response.isSuccessful()) {
            try {
                JsonObject jsonObject = response.body();

                if (jsonObject == null) {
                    throw new IOException();
                }

                int code = jsonObject.get("code").getAsInt();

                if (code != 0) {
                    throw new IOException();
                }

            } catch (JsonParseException | IllegalStateException | NullPointerException | UnsupportedOperationException | NumberFormatException e) {
                ErrorLogger.getInstance().logException(e);
                throw new IOException();
            }
        } else {
            throw new IOException();
        }
    }

}
