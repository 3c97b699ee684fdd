/*
 * Pairs a payment id with a card id, taken either from the aggregator's PaymentResponse or from a
 * card id alone.
 */
package ru.zenrenix.taxophone.provider.payment_provider.models;

/**
 * The card a payment runs on: a card the user chose, or the one the aggregator made for a Google
 * Pay payment.
 */
public class PaymentInfo {

    private String paymentId;
    private String cardId;

    public PaymentInfo(PaymentResponse response) {
        this.paymentId = response.id;
        this.cardId = response.cardId;
    }

    /**
     * Leaves paymentId null; PaymentState builds its card choice this way.
     */
    PaymentInfo(String cardId) {
        this.cardId = cardId;
    }

    public String getCardId() {
        return cardId;
    }
}
