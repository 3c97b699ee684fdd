/*
 * Gson model of a created payment's id and card id; PaymentInfo reads these package-private fields
 * directly.
 */
package ru.zenrenix.taxophone.provider.payment_provider.models;

import com.google.gson.annotations.SerializedName;

/**
 * The "data" of the aggregator's answer to a created payment.
 */
public class PaymentResponse {

    String id;
    @SerializedName("card_id")
    String cardId;
}
