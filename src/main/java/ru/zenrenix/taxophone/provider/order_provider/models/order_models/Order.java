/*
 * Gson model of an order from the backend; it adds order data and a nested Payment block to
 * TaxiOrder's card and payer type. The status helpers compare the raw status string exactly, so a
 * null or unknown status makes all of them false. PaymentState takes the Payment object and reads
 * and writes its public fields directly.
 */
package ru.zenrenix.taxophone.provider.order_provider.models.order_models;

import com.google.gson.annotations.SerializedName;

import ru.zenrenix.taxophone.core.taxiorder.models.TaxiOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;

/**
 * The client's order as the backend serves it, with its payment data.
 */
public class Order extends TaxiOrder {

    /**
     * The order's payment data: what is charged, how and how far the payment got.
     */
    public static class Payment {
        /**
         * Public and mutable because PaymentState's setters write into this same object.
         */
        public String method;
        public String status;
        public boolean split;
        @SerializedName("distribution_required")
        public boolean distributionRequired;
        @SerializedName("type_changed")
        public boolean typeChanged;
        @SerializedName("order_amount")
        public double orderAmount;
        @SerializedName("card_amount")
        public double cardAmount;
        @SerializedName("total_amount")
        public double totalAmount;
        @SerializedName("paid_amount")
        public double paidAmount;
        @SerializedName("prepaid_amount")
        public double prepaidAmount;
        public String note;
        public boolean preauth;
        /**
         * Boxed, so a missing amount stays null and differs from 0; PaymentState.hasAmount tests
         * exactly that.
         */
        public Double amount;
        public double tip;
        @SerializedName("max_cost")
        public double maximalCost;
        @SerializedName("min_cost")
        public double minimalCost;
        @SerializedName("additional_cost")
        public double additionalCost;
        @SerializedName("total_cost")
        public double totalCost;
        @SerializedName("cashless_disabled")
        public boolean cashlessDisabled;
        @SerializedName("bonus_disabled")
        public boolean bonusDisabled;
        @SerializedName("bank_card_disabled")
        public boolean bankCardDisabled;
        /**
         * Copied into PaymentState's pending payment each time the payment is set, null included.
         */
        @SerializedName("pending_payment_id")
        public String pendingPaymentId;
    }

    private long id;
    /**
     * Only "completed", "finished", "archived" and "cancelled" have helpers; any other value is
     * visible only through getStatus.
     */
    private String status;
    private String title;
    private boolean cashless;
    private double cost;
    @SerializedName("cancel_reason")
    private String cancelReason;
    @SerializedName("account_id")
    private String accountId;
    /**
     * Null when the response has no "preliminary" object, and getPreliminaryInfo returns it as is.
     */
    private OrderPreliminaryInfo preliminary;
    /**
     * Null when absent, in which case PaymentState.setOrderPayment substitutes an empty Payment.
     */
    private Payment payment;

    public long getId() {
        return id;
    }

    public String getStatus() {
        return status;
    }

    public boolean isCompleted() {
        // The match is case-sensitive, so "Completed" gives false.
        return "completed".equals(status);
    }

    public boolean isFinished() {
        return "finished".equals(status);
    }

    public boolean isArchived() {
        return "archived".equals(status);
    }

    public boolean isCancelled() {
        return "cancelled".equals(status);
    }

    /**
     * The name of the account a cashless order is billed to.
     */
    public String getTitle() {
        return title;
    }

    public boolean isCashless() {
        return cashless;
    }

    public double getCost() {
        return cost;
    }

    public String getCancelReason() {
        return cancelReason;
    }

    public String getAccountId() {
        return accountId;
    }

    public OrderPreliminaryInfo getPreliminaryInfo() {
        return preliminary;
    }

    public Payment getPayment() {
        return payment;
    }
}
