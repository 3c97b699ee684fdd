/*
 * Builds the JSON objects for Google Pay's readiness check and payment-data request, and creates
 * the PaymentsClient that consumes them. Both requests share a base with API version 2.0 and a
 * single card payment method. That method allows 3DS cryptograms and Visa and Mastercard, and uses
 * gateway tokenization taken from the GatewayConfig. setConfig must be called before either build
 * method, because the gateway parameters read the config. Transaction info pulls currency, country
 * and price formatting from PaymentManager.
 */
package ru.zenrenix.taxophone.payment.gpay;

import android.text.TextUtils;

import com.google.android.gms.wallet.PaymentsClient;
import com.google.android.gms.wallet.Wallet;
import com.google.android.gms.wallet.WalletConstants;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Locale;

import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.payment.manager.PaymentManager;

public class GooglePayRequests {

    /**
     * Needed by buildGatewayParameters; it stays null until setConfig is called, and any build
     * before then throws a NullPointerException.
     */
    private GatewayConfig config;

    private JsonArray buildAuthMethods() {
        JsonArray allowedAuthMethods = new JsonArray();
        allowedAuthMethods.add("CRYPTOGRAM_3DS");

        return allowedAuthMethods;
    }

    private JsonArray buildCardNetworks() {
        JsonArray allowedCardNetworks = new JsonArray();
        allowedCardNetworks.add("VISA");
        allowedCardNetworks.add("MASTERCARD");

        return allowedCardNetworks;
    }

    private JsonObject buildBaseRequest() {
        JsonObject baseRequest = new JsonObject();
        baseRequest.addProperty("apiVersion", 2);
        baseRequest.addProperty("apiVersionMinor", 0);
        return baseRequest;
    }

    /**
     * The same card method object shape is used for both the readiness check and the payment
     * request, so allowed networks and auth methods stay consistent between them.
     */
    private JsonObject buildCardPaymentMethod() {
        JsonObject parameters = new JsonObject();
        parameters.add("allowedAuthMethods", buildAuthMethods());
        parameters.add("allowedCardNetworks", buildCardNetworks());
        parameters.addProperty("billingAddressRequired", false);

        JsonObject cardPaymentMethod = new JsonObject();
        cardPaymentMethod.addProperty("type", "CARD");
        cardPaymentMethod.add("parameters", parameters);
        cardPaymentMethod.add("tokenizationSpecification", buildTokenizationSpecification());

        return cardPaymentMethod;
    }

    private JsonObject buildTokenizationSpecification() {
        JsonObject tokenizationSpecification = new JsonObject();
        tokenizationSpecification.addProperty("type", "PAYMENT_GATEWAY");
        tokenizationSpecification.add("parameters", buildGatewayParameters());
        return tokenizationSpecification;
    }

    private JsonObject buildMerchantInfo() {
        JsonObject merchantInfo = new JsonObject();
        merchantInfo.addProperty("merchantName", "Sample Merchant");
        return merchantInfo;
    }

    /**
     * Reads the config for each call, so a later setConfig affects subsequently built requests.
     */
    private JsonObject buildGatewayParameters() {
        JsonObject parameters = new JsonObject();
        parameters.addProperty("gateway", config.getGateway());
        parameters.addProperty("gatewayMerchantId", config.getGatewayMerchantId());
        return parameters;
    }

    /**
     * In the Google Pay API, "ESTIMATED" marks the total as one that may still change, which fits
     * a taxi fare known only in advance.
     */
    private String getTotalPriceStatus() {
        return "ESTIMATED";
    }

    private JsonObject buildTransactionInfo(double orderValue) {
        // Currency and country codes are upper-cased. Locale.US in the totalPrice format keeps a
        // dot as the decimal separator whatever the device locale is.
        String currencyCode = PaymentManager.getInstance().getCurrencyCode().toUpperCase();
        String countryCode = PaymentManager.getInstance().getCountryCode().toUpperCase();
        String totalPrice = PaymentManager.getInstance().formatPrice(orderValue);

        JsonObject transactionInfo = new JsonObject();
        // The amount is sent with two decimals, e.g. 350.0 becomes "350.00". The formatted price is
        // used only as the display label.
        transactionInfo.addProperty("totalPrice", String.format(Locale.US, "%.2f", orderValue));
        transactionInfo.addProperty("totalPriceStatus", getTotalPriceStatus());
        transactionInfo.addProperty("currencyCode", currencyCode);
        transactionInfo.addProperty("totalPriceLabel", totalPrice);

        // The country code is sent only when PaymentManager supplies a non-empty one.
        if (!TextUtils.isEmpty(countryCode)) {
            transactionInfo.addProperty("countryCode", countryCode);
        }

        return transactionInfo;
    }

    /**
     * Request obj to check if gpay is available
     */
    public JsonObject buildIsReadyRequest() {
        // Has no transaction info; it asks only whether the allowed card method can be used.
        JsonObject isReadyToPayRequest = buildBaseRequest();
        JsonArray allowedPaymentMethods = new JsonArray();
        allowedPaymentMethods.add(buildCardPaymentMethod());
        isReadyToPayRequest.add("allowedPaymentMethods", allowedPaymentMethods);
        return isReadyToPayRequest;
    }

    /**
     * Request obj to start pay by gpay
     */
    public JsonObject buildPaymentDataRequest(double orderValue) {
        // Builds the full request for a given amount: the shared card method plus transaction
        // info, merchant info and no e-mail request.
        JsonObject paymentDataRequest = buildBaseRequest();
        JsonArray allowedPaymentMethods = new JsonArray();
        allowedPaymentMethods.add(buildCardPaymentMethod());

        paymentDataRequest.add("allowedPaymentMethods", allowedPaymentMethods);
        paymentDataRequest.add("transactionInfo", buildTransactionInfo(orderValue));
        paymentDataRequest.add("merchantInfo", buildMerchantInfo());
        paymentDataRequest.addProperty("emailRequired", false);

        return paymentDataRequest;
    }

    public PaymentsClient createPaymentsClient() {
        // Uses the production wallet environment with the light theme, bound to the application
        // context rather than an activity.
        Wallet.WalletOptions walletOptions = new Wallet.WalletOptions.Builder()
                .setEnvironment(WalletConstants.ENVIRONMENT_PRODUCTION)
                .setTheme(WalletConstants.THEME_LIGHT)
                .build();

        return Wallet.getPaymentsClient(TaxophoneApplication.instance(), walletOptions);
    }

    public void setConfig(GatewayConfig config) {
        this.config = config;
    }
}
