/*
 * Immutable set of the values for one payment, fixed at construction and read back through
 * getters, with no checks or conversion.
 */
package ru.zenrenix.taxophone.provider.payment_provider.models;

public class PaymentRequest {

    private final double amount;
    private final String email;
    private final String phone;
    private final String taxiId;
    private final String payToken;
    private final String paySystem;
    private final String currency;
    private final String token;
    /**
     * A boxed Long, so a request can carry no order id at all, unlike CardRequest's long.
     */
    private final Long orderId;

    /**
     * The arguments are assigned in order: amount, email, phone, taxi id, pay token, pay system,
     * currency, token, order id. The compiler does not catch two swapped String arguments.
     */
    public PaymentRequest(double amount, String email, String phone, String taxiId, String payToken,
                          String paySystem, String currency, String token, Long orderId) {
        this.amount = amount;
        this.email = email;
        this.phone = phone;
        this.taxiId = taxiId;
        this.payToken = payToken;
        this.paySystem = paySystem;
        this.currency = currency;
        this.token = token;
        this.orderId = orderId;
    }

    public double getAmount() {
        return amount;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }

    public String getTaxiId() {
        return taxiId;
    }

    public String getPayToken() {
        return payToken;
    }

    public String getPaySystem() {
        return paySystem;
    }

    public String getCurrency() {
        return currency;
    }

    public String getToken() {
        return token;
    }

    public Long getOrderId() {
        return orderId;
    }
}
