/*
 * Checks the Google Pay JSON that PaymentManager's gateway builds. The tokenization parameters
 * take the gateway_key and gateway_secret settings. The transaction info carries the total as two
 * decimals in both price fields, the currency code upper-cased, and a country code only when the
 * locale names a country. The second test switches the locale qualifier to "fr" to show the
 * country being left out.
 */
package ru.zenrenix.taxophone.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.annotation.Config;

import ru.zenrenix.taxophone.StandInTest;
import ru.zenrenix.taxophone.payment.manager.PaymentManager;

public class GooglePayRequestsTest extends StandInTest {

    /**
     * Returns the first allowedPaymentMethods entry, where the tokenization specification sits.
     */
    private static JsonObject method(JsonObject request) {
        return request.getAsJsonArray("allowedPaymentMethods").get(0).getAsJsonObject();
    }

    @Test
    public void requestsCarryGatewayFromSettingsAndTheTotal() {
        set("gateway_key", "gateway-x");
        set("gateway_secret", "merchant-7");
        set("currency_code", "rub");
        PaymentManager manager = PaymentManager.getInstance();
        assertNotNull(manager.getPaymentsClient());

        JsonObject gateway = method(manager.getGateway().buildIsReadyRequest())
                .getAsJsonObject("tokenizationSpecification").getAsJsonObject("parameters");
        assertEquals("gateway-x", gateway.get("gateway").getAsString());
        assertEquals("merchant-7", gateway.get("gatewayMerchantId").getAsString());

        // An amount of 350 becomes "350.00" in both totalPrice and totalPriceLabel.
        JsonObject transaction = manager.getGateway().buildPaymentDataRequest(350).getAsJsonObject("transactionInfo");
        assertEquals("350.00", transaction.get("totalPrice").getAsString());
        assertEquals("350.00", transaction.get("totalPriceLabel").getAsString());
        assertEquals("RUB", transaction.get("currencyCode").getAsString());
        // Under the test's default locale the country resolves to "US".
        assertEquals("US", transaction.get("countryCode").getAsString());
    }

    @Test
    @Config(qualifiers = "fr")
    public void noCountryWhenTheLocaleNamesNone() {
        // The "fr" qualifier names a language with no country, so no countryCode key is written at
        // all.
        JsonObject transaction = PaymentManager.getInstance().getGateway().buildPaymentDataRequest(10).getAsJsonObject("transactionInfo");
        assertFalse(transaction.has("countryCode"));
    }
}
