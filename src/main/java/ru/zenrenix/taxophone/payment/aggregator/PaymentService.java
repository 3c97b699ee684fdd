/*
 * Wraps the aggregator's order-payment endpoints: create, update, fetch by order, confirm with a
 * code, and poll until a final status. Each call sends the session token and parses the reply with
 * parsePayment through PaymentDeserializer. An unsuccessful HTTP reply or a Gson parse error ends
 * in IOException. confirmAfterDelay chains PaymentResultHandler, a 3-second delay and pollPayment
 * into one Single.
 */
package ru.zenrenix.taxophone.payment.aggregator;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import io.reactivex.Single;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.concurrent.TimeUnit;

import retrofit2.Response;

import ru.zenrenix.taxophone.api.payment.PaymentApi;
import ru.zenrenix.taxophone.core.logging.ErrorLogger;
import ru.zenrenix.taxophone.core.order.OrderManager;
import ru.zenrenix.taxophone.core.payment.internal.storage.PaymentSettings;
import ru.zenrenix.taxophone.core.session.SessionManager;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentEstimate;

public class PaymentService {

    /**
     * Blocks the calling thread: while the payment is pending it sleeps 10 seconds and calls
     * itself again with the id from the latest reply. A failed status throws IOException directly,
     * since that exception is not in the catch list. An interrupt during the sleep is logged and
     * then ends in IOException as well.
     */
    public static PaymentEstimate pollPayment(String paymentId) throws IOException {
        String token = SessionManager.getInstance().getToken();

        Response<JsonObject> response = PaymentApi.getInstance().getPayment(token, paymentId);

        if (response != null && response.isSuccessful()) {
            JsonObject jsonObject = response.body();

            try {
                PaymentEstimate paymentEstimate = parsePayment(jsonObject);

                if (paymentEstimate.isPending()) {
                    Thread.sleep(10_000);
                    return pollPayment(paymentEstimate.getId());
                } else {
                    if (paymentEstimate.isFailed()) {
                        throw new IOException();
                    } else { // succeeded
                        return paymentEstimate;
                    }
                }
            } catch (JsonParseException | IllegalStateException | InterruptedException e) {
                ErrorLogger.getInstance().logException(e);
            }
        }

        throw new IOException();
    }

    /**
     * The order matters: the handler saves or clears the payment id before polling starts.
     * Single.delay runs on RxJava's computation scheduler by default, so pollPayment and its
     * 10-second sleeps block that scheduler's thread.
     */
    public static Single<PaymentEstimate> confirmAfterDelay(PaymentEstimate paymentEstimate) {
        return Single.just(paymentEstimate)
                .map(PaymentResultHandler.INSTANCE)
                .delay(3000, TimeUnit.MILLISECONDS)
                .map(s -> pollPayment(s.getId()));
    }

    public static PaymentEstimate confirmPayment(String paymentId, String confirmCode) throws IOException {
        String token = SessionManager.getInstance().getToken();

        Response<JsonObject> response = PaymentApi.getInstance().confirmPayment(token, paymentId, buildConfirmBody(confirmCode));

        if (response != null && response.isSuccessful()) {
            JsonObject jsonObject = response.body();
            try {
                return parsePayment(jsonObject);
            } catch (JsonParseException | IllegalStateException e) {
                ErrorLogger.getInstance().logException(e);
            }
        }

        throw new IOException();
    }

    /**
     * Returns 0 when no order is current; package-private so PaymentResultHandler can key its
     * stored payment ids.
     */
    static long getCurrentOrderId() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        return order != null ? order.getId() : 0;
    }

    public static PaymentEstimate fetchPaymentForOrder(Order order) throws IOException{
        String token = SessionManager.getInstance().getToken();

        Response<JsonObject> response = PaymentApi.getInstance().getOrderPayment(token, String.valueOf(order.getId()));

        if (response != null && response.isSuccessful()) {
            JsonObject jsonObject = response.body();
            try {
                return parsePayment(jsonObject);
            } catch (JsonParseException | IllegalStateException e) {
                ErrorLogger.getInstance().logException(e);
            }
        }

        throw new IOException();
    }

    /**
     * Produces {"meta":{"confirm_code":...}}, with no "data" part.
     */
    private static JsonObject buildConfirmBody(String confirmCode) {
        final JsonObject metaJsonObject = new JsonObject();
        metaJsonObject.addProperty("confirm_code", confirmCode);
        final JsonObject json = new JsonObject();
        json.add("meta", metaJsonObject);
        return json;
    }

    /**
     * The amount is sent as Double.toString, e.g. 120.5 becomes "120.5", and the description is
     * empty. Without a current order, Gson writes order_id as a JSON null. This body is shared by
     * createOrderPayment and updatePayment.
     */
    private static JsonObject buildOrderPaymentBody(double amount) {
        final Order order = OrderManager.getInstance().getCurrentOrder();
        final JsonObject json = new JsonObject();
        final JsonObject dataJsonObject = new JsonObject();
        final JsonObject attributesJsonObject = new JsonObject();

        final String orderID = order != null ? String.valueOf(order.getId()) : null;
        final String accountID = OrderManager.getInstance().getAccountId();

        attributesJsonObject.addProperty("amount", Double.toString(amount));
        attributesJsonObject.addProperty("currency", PaymentSettings.getCurrency());
        attributesJsonObject.addProperty("description", "");
        attributesJsonObject.addProperty("order_id", orderID);
        attributesJsonObject.addProperty("account_id", accountID);
        dataJsonObject.addProperty("type", "order_payments");
        dataJsonObject.add("attributes", attributesJsonObject);
        json.add("data", dataJsonObject);

        return json;
    }

    public static PaymentEstimate createOrderPayment(String cardId, double amount) throws IOException {
        final String token = SessionManager.getInstance().getToken();
        final Response<JsonObject> response = PaymentApi.getInstance().createOrderPayment(cardId, token, buildOrderPaymentBody(amount));

        if (response != null && response.isSuccessful()) {
            final JsonObject jsonObject = response.body();
            try {
                return parsePayment(jsonObject);
            } catch (JsonParseException | IllegalStateException  e) {
                ErrorLogger.getInstance().logException(e);
            }
        }

        throw new IOException();
    }

    /**
     * A fresh Gson with PaymentDeserializer is built per call. The deserializer receives the whole
     * document, not just "data", because it also needs "meta".
     */
    private static PaymentEstimate parsePayment(JsonObject jsonObject) throws JsonParseException, IllegalStateException {
        final GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(PaymentEstimate.class, new PaymentDeserializer());

        final Gson gson = gsonBuilder.excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC).create();
        return gson.fromJson(jsonObject, PaymentEstimate.class);
    }

    /**
     * Sends the same body as createOrderPayment to the update endpoint, and handles the reply and
     * errors the same way.
     */
    public static PaymentEstimate updatePayment(String cardId, double amount) throws IOException {
        String token = SessionManager.getInstance().getToken();
        Response<JsonObject> response = PaymentApi.getInstance().updatePayment(cardId, token, buildOrderPaymentBody(amount));

        if (response != null && response.isSuccessful()) {
            JsonObject jsonObject = response.body();
            try {
                return parsePayment(jsonObject);
            } catch (JsonParseException | IllegalStateException e) {
                ErrorLogger.getInstance().logException(e);
            }
        }

        throw new IOException();
    }

}
