/*
 * Gson model of a stored card. isVisa and isMastercard ignore case, so "VISA" counts as Visa,
 * while isActive needs exactly "active". PaymentRepository's filterCards drops cards that are not
 * active.
 */
package ru.zenrenix.taxophone.provider.payment_provider.models;

/**
 * A card stored at the payment aggregator.
 */
public class PaymentCard implements CardVerification {

    private String id;
    private String title;
    private String brand;
    private String status;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public boolean isVisa() {
        return "visa".equalsIgnoreCase(brand);
    }

    public boolean isMastercard() {
        return "mastercard".equalsIgnoreCase(brand);
    }

    public boolean isActive() {
        return "active".equals(status);
    }
}
