package ru.zenrenix.taxophone.provider.payment_provider.models;

/**
 * What a card check answers: the entered card (CardForGate) when the aggregator knows no such card,
 * or the stored PaymentCard it matched.
 */
public interface CardVerification {
}
