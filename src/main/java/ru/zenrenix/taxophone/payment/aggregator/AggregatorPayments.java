/*
 * Builds payment-aggregator requests from app-wide singleton state and sends them through
 * PaymentApi. That state is the payment state, session token, current order, selected crew type,
 * profile and settings. buildPaymentRequest gathers amount, contacts, taxi id, Google Pay token
 * and currency. createPayment turns that request into a nested "data"/"attributes" JSON body and
 * maps the "data" object of a successful reply into PaymentInfo. buildCardRequest and
 * buildOrderRequest produce CardRequest objects for cancelPayment and updateOrderPayment, which
 * count a call as successful only on HTTP 204. Missing inputs surface as IllegalArgumentException,
 * while network and parse failures surface as IOException.
 */
package ru.zenrenix.taxophone.payment.aggregator;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Modifier;

import retrofit2.Response;

import ru.zenrenix.taxophone.api.payment.PaymentApi;
import ru.zenrenix.taxophone.core.crew.CrewTypeManager;
import ru.zenrenix.taxophone.core.logging.ErrorLogger;
import ru.zenrenix.taxophone.core.order.OrderManager;
import ru.zenrenix.taxophone.payment.manager.PaymentManager;
import ru.zenrenix.taxophone.core.profile.ProfileManager;
import ru.zenrenix.taxophone.core.session.SessionManager;
import ru.zenrenix.taxophone.core.settings.AppSettings;
import ru.zenrenix.taxophone.core.taxi.TaxiServiceManager;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardRequest;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentRequest;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentResponse;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentState;

public class AggregatorPayments {

    /**
     * Returns null when the payment state holds no card. Otherwise the order id is set to -1, so
     * passing this request to updateOrderPayment would fail in buildOrderBody, which needs a
     * positive id.
     */
    public static CardRequest buildCardRequest() {
        PaymentInfo paymentInfo = PaymentManager.getInstance().getPaymentState().getCard();

        if (paymentInfo == null) {
            return null;
        }

        return new CardRequest(-1, paymentInfo.getCardId(), SessionManager.getInstance().getToken());
    }

    /**
     * Every field is read from shared singletons at call time, so the result reflects whatever
     * order, crew type and token are current. The amount comes from getPreliminaryCost, and the
     * order id is 0 when there is no current order. The payment system is fixed to "gpay", and the
     * currency code is upper-cased, e.g. "rub" becomes "RUB".
     */
    public static PaymentRequest buildPaymentRequest() {
        return new PaymentRequest(getPreliminaryCost(),
                ProfileManager.getInstance().getEmail(),
                AppSettings.getInstance().getPhone(),
                TaxiServiceManager.getInstance().getTaxiId(),
                PaymentManager.getInstance().getPaymentState().getPayToken(),
                "gpay",
                PaymentManager.getInstance().getCurrencyCode().toUpperCase(),
                SessionManager.getInstance().getToken(),
                getOrderId());
    }

    /**
     * Returns null if either the current order or the stored card is missing; both are needed
     * because the request carries the order id and the card id together.
     */
    public static CardRequest buildOrderRequest() {
        Order currentOrder = OrderManager.getInstance().getCurrentOrder();

        if (currentOrder == null) {
            return null;
        }

        PaymentInfo paymentInfo = PaymentManager.getInstance().getPaymentState().getCard();

        if (paymentInfo == null) {
            return null;
        }

        return new CardRequest(currentOrder.getId(), paymentInfo.getCardId(), SessionManager.getInstance().getToken());
    }

    /**
     * The session token goes to the API call separately, while the rest of the request becomes the
     * JSON body; buildPaymentBody may throw IllegalArgumentException before any network call. On a
     * successful reply only the "data" object is parsed. A missing "data" key gives a
     * NullPointerException, and a non-object gives an IllegalStateException. Such parse errors are
     * logged and then fall through to the same IOException as an HTTP failure.
     */
    public static PaymentInfo createPayment(PaymentRequest paymentRequest) throws IOException, IllegalArgumentException {
        if (paymentRequest == null) {
            throw new IllegalArgumentException("request params error");
        }

        Response<JsonObject> response = PaymentApi.getInstance().createPayment(paymentRequest.getToken(), buildPaymentBody(paymentRequest));

        if (response != null && response.isSuccessful()) {
            JsonObject jsonObject = response.body();
            if (jsonObject != null) {
                try {
                    final JsonElement element = jsonObject.get("data");
                    final JsonObject data = element.getAsJsonObject();
                    // Final, transient and static fields of PaymentResponse are skipped, so only
                    // plain instance fields are filled from the JSON.
                    Gson gson = new GsonBuilder()
                            .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                            .create();

                    PaymentResponse paymentData = gson.fromJson(data, new TypeToken<PaymentResponse>() {}.getType());
                    return new PaymentInfo(paymentData);
                } catch (JsonParseException | IllegalStateException | NullPointerException e) {
                    ErrorLogger.getInstance().logException(e);
                }
            }
        }

        throw new IOException("payment_aggregator response error");
    }

    /**
     * Success needs exactly status 204; another 2xx code such as 200 still ends in IOException.
     * The returned value is true when the body is empty, which is what a 204 reply carries.
     */
    public static boolean cancelPayment(CardRequest cardRequest) throws IOException, IllegalArgumentException {
        if (cardRequest == null) {
            throw new IllegalArgumentException("request params error");
        }

        Response<JsonObject> response = PaymentApi.getInstance().cancelPayment(cardRequest.getCardId(), cardRequest.getToken());

        if (response != null && response.isSuccessful() && response.raw().code() == 204) {
            return response.body() == null;
        }

        throw new IOException("payment_aggregator response error");
    }

    /**
     * Falls back to 0 when no order is current, so the payment request is still built without an
     * order.
     */
    private static long getOrderId() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order == null) {
            return 0;
        }

        return order.getId();
    }

    /**
     * Uses a three-step fallback. With no selected crew type the result is 0. Otherwise the
     * preliminary cost for that crew type is used when it is nonzero, and the crew type's default
     * cost is used if not. Example: a preliminary cost of 0 and a default cost of 300 gives 300.
     */
    private static double getPreliminaryCost() {
        CrewTypeManager crewTypeManager = CrewTypeManager.getInstance();

        CrewType selectedCrewType = crewTypeManager.getSelectedCrewType();
        if (selectedCrewType == null) {
            return 0;
        }

        OrderPreliminaryInfo info = OrderManager.getInstance().getPreliminaryInfo();
        if (info != null) {
            OrderPreliminaryInfo.Cost preliminaryCost = info.getCostFor(selectedCrewType);
            if (preliminaryCost.getCost() != 0) {
                return preliminaryCost.getCost();
            }
        }

        return selectedCrewType.getDefaultCost();
    }

    /**
     * Rejects an empty taxi id, pay token or payment system before building anything. The amount
     * is sent as a string, e.g. 350.0 becomes "350.0".
     */
    private static JsonObject buildPaymentBody(PaymentRequest paymentRequest) throws IllegalArgumentException {
        if (TextUtils.isEmpty(paymentRequest.getTaxiId())) {
            throw new IllegalArgumentException("empty vtm key");
        }
        if (TextUtils.isEmpty(paymentRequest.getPayToken())) {
            throw new IllegalArgumentException("empty pay token");
        }
        if (TextUtils.isEmpty(paymentRequest.getPaySystem())) {
            throw new IllegalArgumentException("empty payment system");
        }

        JsonObject json = new JsonObject();
        JsonObject data = new JsonObject();
        JsonObject attributes = new JsonObject();
        attributes.addProperty("owner_type", "client");
        attributes.addProperty("taxi_id", paymentRequest.getTaxiId());
        attributes.addProperty("phone", paymentRequest.getPhone());
        attributes.addProperty("email", paymentRequest.getEmail());
        attributes.addProperty("payment_systems", paymentRequest.getPaySystem());
        attributes.addProperty("pay_token", paymentRequest.getPayToken());
        attributes.addProperty("amount", String.valueOf(paymentRequest.getAmount()));
        attributes.addProperty("currency", paymentRequest.getCurrency());

        // The order id is added only when the request holds one.
        if (paymentRequest.getOrderId() != null) {
            attributes.addProperty("order_id", String.valueOf(paymentRequest.getOrderId()));
        }

        // The "info" block is added only when the stored card details carry both the network and
        // the details text.
        PaymentState paymentState = PaymentManager.getInstance().getPaymentState();
        if (paymentState.getCardDetails() != null &&
                paymentState.getCardDetails().cardDetails != null &&
                paymentState.getCardDetails().cardNetwork != null) {

            JsonObject info = new JsonObject();
            info.addProperty("cardNetwork", paymentState.getCardDetails().cardNetwork);
            info.addProperty("cardDetails", paymentState.getCardDetails().cardDetails);
            attributes.add("info", info);
        }

        data.addProperty("type", "order_payments");
        data.add("attributes", attributes);
        json.add("data", data);
        return json;
    }

    /**
     * Rejects zero and negative ids, including the -1 set by buildCardRequest, so only an
     * order-bound CardRequest can be sent through updateOrderPayment.
     */
    private static JsonObject buildOrderBody(long orderId) throws IllegalArgumentException {
        if (orderId <= 0) {
            throw new IllegalArgumentException("order id incorrect");
        }

        JsonObject json = new JsonObject();
        JsonObject data = new JsonObject();
        JsonObject attributes = new JsonObject();
        attributes.addProperty("order_id", Long.toString(orderId));
        data.addProperty("type", "order_payments");
        data.add("attributes", attributes);
        json.add("data", data);
        return json;
    }

    /**
     * The body carries only the order id, while the card id and token go into the call itself.
     * Success follows the same exact-204 rule as cancelPayment.
     */
    public static boolean updateOrderPayment(CardRequest cardRequest) throws IOException, IllegalArgumentException {
        if (cardRequest == null) {
            throw new IllegalArgumentException("request params error");
        }

        Response<JsonObject> response = PaymentApi.getInstance().updateOrderPayment(cardRequest.getCardId(), cardRequest.getToken(),
                buildOrderBody(cardRequest.getOrderId()));

        if (response != null && response.isSuccessful() && response.raw().code() == 204) {
            return response.body() == null;
        }

        throw new IOException("payment_aggregator response error");
    }
}
