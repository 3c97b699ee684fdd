/*
 * Holds the payment side of the current order in two parts. The first is the user's choice of
 * method, card and bonus, which reaches shared preferences only through save. The second is the
 * order's Payment block from the backend, which most getters read. The select methods change the
 * choice and clear the saved flag, save writes it and sets the flag, and a new instance starts
 * from what was last saved. Google Pay data, the estimated amount and the pending payment id live
 * only in memory, and setOrderPayment fills the method from the order when none is chosen.
 */
package ru.zenrenix.taxophone.provider.payment_provider.models;

import android.content.SharedPreferences;

import com.google.gson.Gson;

import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.core.payment.internal.storage.PaymentRepository;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;

/**
 * The payment of the current order: the way to pay the user chose (kept in settings once saved),
 * the Google Pay answer, and the order's payment data from the backend.
 */
public class PaymentState {

    /**
     * The card Google Pay paid with, as its answer describes it.
     */
    public static class CardDetails {
        public String cardDetails;
        /**
         * The field names match the keys of the Google Pay card info JSON, because setPayMethod
         * decodes it with Gson's default naming.
         */
        public String cardNetwork;
    }

    private String paymentMethod;
    private PaymentInfo card;
    private boolean bonusSelected;
    private boolean saved;
    private String payToken;
    private CardDetails cardDetails;
    private Double estimatedAmount;
    private String pendingPayment;
    /**
     * Starts as an empty Payment, so every getter below works before setOrderPayment is called.
     */
    private Order.Payment orderPayment = new Order.Payment();

    /**
     * Starts from the choice last saved.
     */
    public PaymentState() {
        SharedPreferences prefs = TaxophoneApplication.preferences();
        paymentMethod = prefs.getString("payment_method", null);
        String cardId = prefs.getString("payment_card_id", null);
        card = cardId != null ? new PaymentInfo(cardId) : null;
        bonusSelected = prefs.getBoolean("payment_bonus", false);
        // An earlier save counts as saved only if it stored a method.
        saved = paymentMethod != null;
    }

    public boolean isSaved() {
        return saved;
    }

    public void save() {
        // A null value removes the key, so saving a choice without a card forgets the old card id.
        TaxophoneApplication.preferences().edit()
                .putString("payment_method", paymentMethod)
                .putString("payment_card_id", card != null ? card.getCardId() : null)
                .putBoolean("payment_bonus", bonusSelected)
                .apply();
        saved = true;
    }

    private void select(String method, String cardId) {
        paymentMethod = method;
        // A new method always replaces the card, so choosing cash drops the selected card.
        card = cardId != null ? new PaymentInfo(cardId) : null;
        saved = false;
    }

    public void selectCard(String cardId) {
        select("card", cardId);
    }

    public void selectCash() {
        select("cash", null);
    }

    public void selectCashless() {
        select("cashless", null);
    }

    public void selectGooglePay() {
        select("gPay", null);
    }

    public void toggleBonus() {
        bonusSelected = !bonusSelected;
        saved = false;
    }

    public String getPaymentMethod() {
        return paymentMethod;
    }

    /**
     * The chosen way to pay, with the card for a card payment.
     */
    public String getProviderId() {
        // For example, method "card" with card "c1" gives "card:c1", while "cash", or "card" with
        // no card, gives just the method.
        return paymentMethod + (isCardPayment() && card != null ? ":" + card.getCardId() : "");
    }

    public boolean isCashSelected() {
        return "cash".equals(paymentMethod);
    }

    public boolean isCashlessSelected() {
        return "cashless".equals(paymentMethod);
    }

    /**
     * No select method sets this value; it can only come from setOrderPayment or from preferences.
     */
    public boolean isCorporateCashlessSelected() {
        return "cashless_n_cash".equals(paymentMethod);
    }

    public boolean isCashlessMode() {
        return isCashlessSelected() || isCorporateCashlessSelected();
    }

    public boolean isCardPayment() {
        return "card".equals(paymentMethod);
    }

    public boolean isGpayPayment() {
        return "gPay".equals(paymentMethod);
    }

    public boolean isBonusSelected() {
        return bonusSelected;
    }

    public boolean isCardSelected(String cardId) {
        // cardId must not be null.
        return isCardPayment() && card != null && cardId.equals(card.getCardId());
    }

    public boolean hasSelectedCard() {
        return card != null;
    }

    public String getCardId() {
        return card != null ? card.getCardId() : null;
    }

    public PaymentInfo getCard() {
        return card;
    }

    public void setPaymentInfo(PaymentInfo paymentInfo) {
        // Unlike select, this does not clear the saved flag; save is still needed for the card to
        // persist.
        card = paymentInfo;
    }

    public void clearRequest() {
        card = null;
    }

    /**
     * The Google Pay token of the payment.
     */
    public void setPaymentInfoId(String payToken) {
        this.payToken = payToken;
    }

    public String getPayToken() {
        return payToken;
    }

    /**
     * The card info of the Google Pay answer, as JSON with cardNetwork and cardDetails.
     */
    public void setPayMethod(String cardInfoJson) {
        // Replaces the details on each call; a null string gives null details.
        cardDetails = new Gson().fromJson(cardInfoJson, CardDetails.class);
    }

    public CardDetails getCardDetails() {
        return cardDetails;
    }

    public void clearTokens() {
        payToken = null;
        cardDetails = null;
    }

    public void clearCardList() {
        // Clears the card list that PaymentRepository keeps for everyone who uses it, not only for
        // this state.
        PaymentRepository.clear();
    }

    public void setEstimatedAmount(double amount) {
        estimatedAmount = amount;
    }

    public boolean isEstimated() {
        // Only the presence of an estimate is exposed; the amount itself is not read back here.
        return estimatedAmount != null;
    }

    /**
     * Takes the order's payment data as the backend sent it; without any, the order part is
     * empty. Until the user chose a way to pay, the order's own is taken.
     */
    public void setOrderPayment(Order.Payment payment) {
        orderPayment = payment != null ? payment : new Order.Payment();
        // Overwrites any id set by setPendingPayment, and clears it when the order has none.
        pendingPayment = orderPayment.pendingPaymentId;
        if (paymentMethod == null) {
            // A method already chosen or loaded wins. The order's method is only a fallback and
            // does not mark the state unsaved.
            paymentMethod = orderPayment.method;
        }
    }

    /**
     * How far the order's payment got: requested, waiting_confirm, processing, accepted, pending,
     * succeeded, failed or paid.
     */
    public String getStatus() {
        return orderPayment.status;
    }

    public boolean isPaymentSucceeded() {
        return "succeeded".equals(orderPayment.status);
    }

    public boolean isPaymentFailed() {
        return "failed".equals(orderPayment.status);
    }

    public boolean isAlreadyPaid() {
        return "paid".equals(orderPayment.status);
    }

    public boolean isPaymentSplit() {
        return orderPayment.split;
    }

    public boolean isDistributionRequired() {
        return orderPayment.distributionRequired;
    }

    public boolean isPaymentTypeChanged() {
        return orderPayment.typeChanged;
    }

    public double getOrderAmount() {
        return orderPayment.orderAmount;
    }

    public double getCardAmount() {
        return orderPayment.cardAmount;
    }

    public double getTotalAmount() {
        return orderPayment.totalAmount;
    }

    public double getPaidAmount() {
        return orderPayment.paidAmount;
    }

    public double getPrepaidAmount() {
        return orderPayment.prepaidAmount;
    }

    public boolean hasPendingPayment() {
        return pendingPayment != null;
    }

    public void setPendingPayment(String paymentId) {
        pendingPayment = paymentId;
    }

    public void clearPending() {
        pendingPayment = null;
    }

    public String getNote() {
        return orderPayment.note;
    }

    public boolean isPreauth() {
        return orderPayment.preauth;
    }

    public boolean hasAmount() {
        // Tells a missing amount apart from an amount of 0.
        return orderPayment.amount != null;
    }

    public Double getAmount() {
        return orderPayment.amount;
    }

    public double getTip() {
        return orderPayment.tip;
    }

    public double getMaximalCost() {
        return orderPayment.maximalCost;
    }

    public void setMaximalCost(double maximalCost) {
        // The cost setters write into the Payment passed to setOrderPayment, so the Order that
        // holds it sees the new values too.
        orderPayment.maximalCost = maximalCost;
    }

    public double getMinimalCost() {
        return orderPayment.minimalCost;
    }

    public void setMinimalCost(double minimalCost) {
        orderPayment.minimalCost = minimalCost;
    }

    public double getAdditionalCost() {
        return orderPayment.additionalCost;
    }

    public void setAdditionalCost(double additionalCost) {
        orderPayment.additionalCost = additionalCost;
    }

    public double getTotalCost() {
        return orderPayment.totalCost;
    }

    public void setTotalCost(double totalCost) {
        orderPayment.totalCost = totalCost;
    }

    public boolean isCashlessDisabled() {
        return orderPayment.cashlessDisabled;
    }

    public boolean isBonusDisabled() {
        return orderPayment.bonusDisabled;
    }

    public boolean isBankCardDisabled() {
        return orderPayment.bankCardDisabled;
    }
}
