/*
 * Plain holder of a payment's fields, all kept as strings and filled through setters; only id,
 * amount, status and the confirmation fields can be read back. Each status helper compares the one
 * status string exactly, so at most one of them is true, and a null or any other status makes all
 * of them false.
 */
package ru.zenrenix.taxophone.provider.payment_provider.models;

/**
 * A payment at the aggregator, as PaymentDeserializer reads it.
 */
public class PaymentEstimate {

    private String id;
    /**
     * Kept as text, so getAmount returns it unparsed.
     */
    private String amount;
    private String cardId;
    private String commission;
    private String currency;
    private String description;
    private String orderId;
    private String status;
    private String failedReason;
    private String created;
    private String finished;
    private String confirmation;
    private String confirmationPath;

    public String getId() {
        return id;
    }

    public boolean isPending() {
        return "pending".equals(status);
    }

    public boolean isFailed() {
        return "failed".equals(status);
    }

    public boolean isSucceeded() {
        return "succeeded".equals(status);
    }

    /**
     * The payment waits for the user: see getActionType.
     */
    public boolean isActionRequired() {
        // Cannot be true together with isPending, because both test the same field.
        return "waiting_confirm".equals(status);
    }

    /**
     * What the user must do: "amount" (enter a code) or "web_form" (fill the form at getFormUrl).
     */
    public String getActionType() {
        return confirmation;
    }

    public String getFormUrl() {
        // Used when getActionType is "web_form"; it stays null unless setConfirmationPath was
        // called.
        return confirmationPath;
    }

    public String getAmount() {
        return amount;
    }

    /**
     * Each setter replaces one field without checking or deriving anything, so an estimate is only
     * as complete as the calls made on it.
     */
    public void setId(String id) {
        this.id = id;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setCardId(String cardId) {
        this.cardId = cardId;
    }

    public void setCommission(String commission) {
        this.commission = commission;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setFailedReason(String failedReason) {
        this.failedReason = failedReason;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public void setFinished(String finished) {
        this.finished = finished;
    }

    public void setConfirmation(String confirmation) {
        this.confirmation = confirmation;
    }

    public void setConfirmationPath(String confirmationPath) {
        this.confirmationPath = confirmationPath;
    }
}
