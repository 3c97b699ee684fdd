/*
 * Has no getters: the entered fields are only set in the constructor. It is one of the two answers
 * a card check can give, through CardVerification.
 */
package ru.zenrenix.taxophone.provider.payment_provider.models;

/**
 * Card data as entered, sent to the aggregator to be checked or tokenized.
 */
public class CardForGate implements CardVerification {

    private String number;
    private String holder;
    private String expiry;
    private String cvc;

    public CardForGate(String number, String holder, String expiry, String cvc) {
        this.number = number;
        this.holder = holder;
        this.expiry = expiry;
        this.cvc = cvc;
    }
}
