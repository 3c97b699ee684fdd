/*
 * Maps a payment document into PaymentEstimate for the Gson instance built in
 * PaymentService.parsePayment. The id comes from data.id and the payment fields from
 * data.attributes. The confirmation fields come from the top-level "meta" object, but only when
 * the status is "waiting_confirm". An explicit JSON null becomes a Java null, and values are read
 * as strings, so a numeric amount of 350 is stored as "350".
 */
package ru.zenrenix.taxophone.payment.aggregator;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentEstimate;

class PaymentDeserializer implements JsonDeserializer<PaymentEstimate> {

    @Override
    public PaymentEstimate deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        final PaymentEstimate paymentEstimate = new PaymentEstimate();
        // Every key read below must be present. An absent key makes get return a Java null, and
        // the following isJsonNull call then throws a NullPointerException instead of yielding a
        // null field.
        final JsonObject jsonObject = json.getAsJsonObject();

        final JsonObject dataJsonObject = jsonObject.getAsJsonObject("data");

        JsonElement idJsonObject = dataJsonObject.get("id");
        paymentEstimate.setId(idJsonObject.isJsonNull() ? null : idJsonObject.getAsString());

        final JsonObject attributes = dataJsonObject.getAsJsonObject("attributes");

        JsonElement amountJsonObject = attributes.get("amount");
        paymentEstimate.setAmount(amountJsonObject.isJsonNull() ? null : amountJsonObject.getAsString());

        JsonElement cardIdJsonObject = attributes.get("card_id");
        paymentEstimate.setCardId(cardIdJsonObject.isJsonNull() ? null : cardIdJsonObject.getAsString());

        // The commission value is read from the key "comission" as spelled here, so the response
        // must use that exact key.
        JsonElement commissionJsonObject = attributes.get("comission");
        paymentEstimate.setCommission(commissionJsonObject.isJsonNull() ? null : commissionJsonObject.getAsString());

        JsonElement currencyJsonObject = attributes.get("currency");
        paymentEstimate.setCurrency(currencyJsonObject.isJsonNull() ? null : currencyJsonObject.getAsString());

        JsonElement descriptionJsonObject = attributes.get("description");
        paymentEstimate.setDescription(descriptionJsonObject.isJsonNull() ? null : descriptionJsonObject.getAsString());

        JsonElement orderIdJsonObject = attributes.get("order_id");
        paymentEstimate.setOrderId(orderIdJsonObject.isJsonNull() ? null : orderIdJsonObject.getAsString());

        JsonElement statusJsonObject = attributes.get("status");
        final String status = statusJsonObject.isJsonNull() ? null : statusJsonObject.getAsString();
        paymentEstimate.setStatus(status);

        JsonElement  failedReasonJsonObject = attributes.get("failed_reason");
        paymentEstimate.setFailedReason(failedReasonJsonObject.isJsonNull() ? null : failedReasonJsonObject.getAsString());

        JsonElement  createdJsonObject = attributes.get("created");
        paymentEstimate.setCreated(createdJsonObject.isJsonNull() ? null : createdJsonObject.getAsString());

        JsonElement  finishedJsonObject = attributes.get("finished");
        paymentEstimate.setFinished(finishedJsonObject.isJsonNull() ? null : finishedJsonObject.getAsString());

        // The status check is written null-first so a JSON null status skips the meta block.
        // Confirmation data lives beside "data", not inside it, and the "meta" object is required
        // only in this state.
        if (status != null && status.equals("waiting_confirm")) {
            final JsonObject metaJsonObject = jsonObject.getAsJsonObject("meta");

            JsonElement confirmationJsonObject = metaJsonObject.get("confirmation");
            paymentEstimate.setConfirmation(confirmationJsonObject.isJsonNull() ? null : confirmationJsonObject.getAsString());

            JsonElement confirmationPathJsonObject = metaJsonObject.get("confirmation_path");
            paymentEstimate.setConfirmationPath(confirmationPathJsonObject.isJsonNull() ? null : confirmationPathJsonObject.getAsString());
        }

        return paymentEstimate;
    }
}
