/*
 * Immutable value that ties an order id to a card id and a token, all fixed at construction.
 */
package ru.zenrenix.taxophone.provider.payment_provider.models;

public class CardRequest {

    private final long orderId;
    private final String cardId;
    private final String token;

    public CardRequest(long orderId, String cardId, String token) {
        this.orderId = orderId;
        this.cardId = cardId;
        this.token = token;
    }

    public long getOrderId() {
        return orderId;
    }

    public String getCardId() {
        return cardId;
    }

    public String getToken() {
        return token;
    }
}
