/*
 * Serves as a lazily built, process-wide holder of the current PaymentState, the Google Pay
 * gateway and the flags and subjects of card operations. Most queries delegate straight to the
 * static stores PaymentSettings, PaymentFeatures, PaymentPrefs and PaymentRepository. Network
 * calls are wrapped in Single, Observable, Flowable or Completable and run only on subscription.
 * Their results go through the small Function classes of this package, or through lambdas, into
 * private handlers that update state and storage. Card add, delete and load run on the io
 * scheduler and report through BehaviorSubjects that callers fetch with getters after starting the
 * operation. reset() drops the singleton, but the static paymentsEnabled flag outlives it.
 */
package ru.zenrenix.taxophone.payment.manager;

import android.content.Context;

import com.google.android.gms.wallet.PaymentsClient;
import com.google.gson.GsonBuilder;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.subjects.BehaviorSubject;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.locale.LocaleProvider;
import ru.zenrenix.taxophone.core.order.OrderManager;
import ru.zenrenix.taxophone.core.payment.internal.PaymentFlags;
import ru.zenrenix.taxophone.core.payment.internal.aggregator.PaymentAggregatorProvider;
import ru.zenrenix.taxophone.core.payment.internal.aggregator.PaymentTokenProvider;
import ru.zenrenix.taxophone.payment.aggregator.AggregatorPayments;
import ru.zenrenix.taxophone.payment.aggregator.DurationFormatter;
import ru.zenrenix.taxophone.payment.aggregator.FinalPaymentSender;
import ru.zenrenix.taxophone.payment.aggregator.PaymentService;
import ru.zenrenix.taxophone.payment.gpay.GatewayConfig;
import ru.zenrenix.taxophone.payment.gpay.GooglePayRequests;
import ru.zenrenix.taxophone.core.payment.internal.storage.PaymentFeatures;
import ru.zenrenix.taxophone.core.payment.internal.storage.PaymentPrefs;
import ru.zenrenix.taxophone.core.payment.internal.storage.PaymentRepository;
import ru.zenrenix.taxophone.core.payment.internal.storage.PaymentSettings;
import ru.zenrenix.taxophone.core.settings.AppSettings;
import ru.zenrenix.taxophone.core.taxiorder.TaxiOrderManager;
import ru.zenrenix.taxophone.core.taxiorder.models.TaxiOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardForGate;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardRequest;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardVerification;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentCard;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentEstimate;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentRequest;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentState;

/**
 * Main class for all work with payments.
 * Stores info about last payment and cards.
 */
public class PaymentManager {

    /**
     * Volatile, so the double-checked locking in getInstance publishes a fully built manager.
     * reset() sets it back to null, and the next getInstance builds a new one.
     */
    private static volatile PaymentManager instance;

    /**
     * Set by addCard and deleteCard and cleared in onCardAdded or onCardDeleted. Those handlers
     * run only when the provider call returns a result.
     */
    private boolean cardAdding;
    /**
     * The card fields below are only held for callers through their setters and getters; no code
     * here reads them.
     */
    private String cardNumber;
    private String cardHolder;
    private String cardExpiry;
    /**
     * True from startCardsLoading until onCardsLoaded runs.
     */
    private boolean loadingCards;
    /**
     * Starts false. isPaymentMethodValid sets it once a cashless, card or gPay method has been
     * checked. After that, later cash and cashless checks pass.
     */
    private boolean cashlessAllowed;
    private PaymentsClient paymentsClient;
    private PaymentState paymentState;
    /**
     * Static, so the value survives reset() and carries over to every later instance.
     */
    private static boolean paymentsEnabled;
    private GooglePayRequests gateway;
    /**
     * Null until the first addCard or deleteCard. Each of those calls replaces it, so a subscriber
     * of an earlier subject sees no later result.
     */
    private BehaviorSubject<Boolean> addCardSubject;
    /**
     * Null until startCardsLoading, which makes a new subject on each call.
     */
    private BehaviorSubject<Boolean> cardsSubject;
    private String paymentFormUrl;


    /**
     * Gateway settings are read from PaymentSettings only here. Later changes reach the gateway
     * config only after reset() and a new getInstance().
     */
    private PaymentManager() {
        this.paymentState = new PaymentState();
        this.gateway = new GooglePayRequests();

        gateway.setConfig(createGatewayConfig());

        paymentsClient = gateway.createPaymentsClient();
    }

    /**
     * Get last instance of payment manager.
     *
     * @return current payment manager
     */
    public static PaymentManager getInstance() {
        // The first check skips the lock once the manager exists. The second check, inside the
        // lock, stops two threads that both saw null from each building a manager.
        if (instance == null) {
            synchronized (PaymentManager.class) {
                if (instance == null) {
                    instance = new PaymentManager();
                }
            }
        }

        return instance;
    }

    private PaymentInfo savePaymentInfo(PaymentInfo info) throws Exception {
        // Outside cashless mode, or for a null info, nothing is stored and the argument is
        // returned as it came in.
        if (paymentState.isCashlessMode() && info != null) {
            paymentState.setPaymentInfo(info);
            // Final, transient and static fields are excluded, so the stored JSON holds only the
            // mutable instance fields of the info.
            storePaymentJson(new GsonBuilder()
                    .excludeFieldsWithModifiers(
                            Modifier.FINAL,
                            Modifier.TRANSIENT,
                            Modifier.STATIC)
                    .create().toJson(info));
        }
        return info;
    }

    public String formatTimestamp(long timestamp) {
        return PaymentPrefs.formatTimestamp(timestamp);
    }

    public void saveTimestamp(long timestamp) {
        PaymentPrefs.saveTimestamp(timestamp);
    }

    public String formatAmount(double amount) {
        return DurationFormatter.formatDuration(amount);
    }

    public Single<CardVerification> verifyCard(CardForGate card) {
        // The provider call runs on subscription. CardValidator turns a null verification into an
        // IOException error.
        return Single.fromCallable(() -> PaymentAggregatorProvider.sendCardForVerify(card)).map(CardValidator.INSTANCE);
    }

    private Boolean onCardAdded(PaymentCard card, Boolean result) throws Exception {
        // The flag is cleared before the result check, so it is false even when a failed add
        // throws below.
        cardAdding = false;

        // On success the card is cached, its id is saved as the token, and the cards of an active
        // taxi order are synced. A false result becomes an IOException, which reaches
        // addCardSubject as an error.
        if (result) {
            PaymentRepository.saveCard(card);
            saveToken(card.getId());
            syncTaxiOrderCards();
        } else {
            throw new IOException();
        }
        return true;
    }

    public GooglePayRequests getGateway() {
        return gateway;
    }

    private String getGatewayName() {
        return PaymentSettings.getGatewayName();
    }

    private String getGatewayMerchantId() {
        return PaymentSettings.getGatewayMerchantId();
    }

    private GatewayConfig createGatewayConfig() {
        return new GatewayConfig(getGatewayName(), getGatewayMerchantId(), null);
    }

    private void clearPaymentState() {
        paymentState.clearTokens();
    }

    private void saveToken(String cardId) {
        PaymentPrefs.saveToken(cardId);
    }

    private void syncTaxiOrderCards() {
        // An inactive TaxiOrderManager means nothing is saved.
        if (!TaxiOrderManager.getInstance().isActive()) {
            return;
        }

        List<TaxiOrder> orderList = TaxiOrderManager.getInstance().getOrders();
        if (orderList != null && !orderList.isEmpty()) {
            // saveCardId is called once per order, in list order. A null or empty list saves
            // nothing.
            for (TaxiOrder order : orderList) {
                PaymentPrefs.saveCardId(order.getCardId());
            }
        }
    }

    private Boolean onOrderCompleted(Boolean shouldClear) throws Exception {
        // Only a true flag with an active order saves that order's id, as a string. The flag
        // itself is returned unchanged either way.
        if (shouldClear) {
            Order order = OrderManager.getInstance().getActiveOrder();
            if (order != null) {
                saveOrderId(String.valueOf(order.getId()));
            }
        }
        return shouldClear;
    }

    public static boolean isPaymentsAvailable() {
        return PaymentFeatures.isEnabled();
    }

    public boolean isPaymentsEnabled() {
        return paymentsEnabled;
    }

    public void setPaymentsEnabled(boolean enabled) {
        paymentsEnabled = enabled;
    }

    public boolean isRecurringEnabled() {
        return PaymentFeatures.isRecurringEnabled();
    }

    public void saveOrderId(String orderId) {
        PaymentPrefs.saveOrderId(orderId);
    }

    public BehaviorSubject<Boolean> getAddCardSubject() {
        return addCardSubject;
    }

    public boolean isPaymentCheckEnabled() {
        return PaymentFeatures.isPaymentCheckEnabled();
    }

    public boolean isPaymentRequired() {
        return PaymentSettings.isRequired();
    }

    public boolean isCashPaymentAvailable() {
        // Needs a selected card and the cashless setting. isCashAvailable needs the same card but
        // the opposite setting, so at most one of the two is true at a time.
        return paymentState.hasSelectedCard() && PaymentSettings.isCashless();
    }

    public boolean isBookingPaymentAvailable() {
        return paymentState.isCashlessMode() && !PaymentSettings.isCompleted();
    }

    public boolean isCardOnlyAvailable() {
        return PaymentFeatures.isCardOnlyAvailable();
    }

    public boolean isCashAvailable() {
        return paymentState.hasSelectedCard() && !PaymentSettings.isCashless();
    }

    public boolean isCardAdding() {
        return cardAdding;
    }

    public boolean isApplePayEnabled() {
        return PaymentFlags.isApplePayEnabled();
    }

    public boolean isDefaultCardUsable() {
        // All four conditions must hold. For example, cashless mode alone makes this false
        // whatever the features say.
        return !isCashPaymentAvailable()
                && !paymentState.isCashlessMode()
                && !paymentState.isEstimated()
                && PaymentFeatures.isDefaultCardUsable();
    }

    public void setCardExpiry(String cardExpiry) {
        this.cardExpiry = cardExpiry;
    }

    private CardRequest getCardRequest() {
        return AggregatorPayments.buildCardRequest();
    }

    private void clearPendingPayment() {
        // Clears only when a pending payment exists.
        if (paymentState.hasPendingPayment()) {
            paymentState.clearPending();
        }
    }

    public Single<PaymentCard> fetchCard(String cardId) {
        return Single.fromCallable(() -> PaymentRepository.requestCard(cardId));
    }

    private void commitIfAllowed() {
        // Clears the pending payment only when the order is allowed. In finishPayment this can
        // follow clearPendingPayment.
        if (isOrderAllowed()) {
            paymentState.clearPending();
        }
    }

    public String getGatewayLocale() {
        return PaymentSettings.getGatewayLocale();
    }

    public boolean isAutoPayEnabled() {
        return PaymentFeatures.isAutoPayEnabled();
    }

    public boolean isPaymentDisabled() {
        return PaymentFeatures.isPaymentDisabled();
    }

    public boolean isCashlessOnly() {
        return PaymentSettings.isCashlessOnly();
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public int getCardLimit() {
        return PaymentSettings.getCardLimit();
    }

    public String getCurrencyCode() {
        return PaymentSettings.getCurrencyCode();
    }

    /**
     * The country of the app's locale, empty when it names none.
     */
    public String getCountryCode() {
        return LocaleProvider.getInstance().getLocale().getCountry();
    }

    public boolean isWalletEnabled() {
        return PaymentFlags.isWalletEnabled();
    }

    public boolean isPrepaidMode() {
        return PaymentFeatures.isPrepaidMode();
    }

    public String getTerminalId() {
        return PaymentFeatures.getTerminalId();
    }

    public String getPaymentNote() {
        return paymentState.getNote();
    }

    private void normalizeCostFields() {
        // moves the maximal or minimal cost into the additional cost when the latter is not set
        if (paymentState.getAdditionalCost() == 0
                && (paymentState.isEstimated() || paymentState.isCashlessMode())
                && paymentState.getMaximalCost() > 0) {
            // Maximal cost wins. With additional 0, maximal 500 and minimal 200 in estimated mode,
            // additional becomes 500, maximal 0, and minimal stays 200.
            paymentState.setAdditionalCost(paymentState.getMaximalCost());
            paymentState.setMaximalCost(0);
        } else if (paymentState.getAdditionalCost() == 0
                && (paymentState.isEstimated() || paymentState.isCashlessMode())
                && paymentState.getMinimalCost() > 0) {
            // Reached only when maximal is not above 0. For example, maximal 0 and minimal 200
            // give additional 200 and minimal 0.
            paymentState.setAdditionalCost(paymentState.getMinimalCost());
            paymentState.setMinimalCost(0);
        }
    }

    public boolean canUseCardPayment() {
        // With a card-based setting the card-only check decides. Otherwise isCardEnabled decides,
        // which is the same feature flag tested again on the next line.
        boolean cardAvailable = PaymentSettings.isCardBased() ? isCardOnlyAvailable() : isCardEnabled();
        return cardAvailable && PaymentFeatures.isCardEnabled();
    }

    public String getCardHolder() {
        return cardHolder;
    }

    public Observable<PaymentEstimate> checkPaymentStatus(String paymentId) {
        // defer makes pollPayment run at each subscription rather than when the Observable is
        // built. Its single result is then emitted after a 3000 ms delay.
        return Observable.defer(() -> Observable.just(PaymentService.pollPayment(paymentId))).delay(3000L, TimeUnit.MILLISECONDS);
    }

    public boolean isOrderAllowed() {
        return PaymentFeatures.isOrderAllowed();
    }

    /**
     * Outside background sync, the state's card list is emptied before the given list is
     * filtered. A null list ends in IOException.
     */
    private List validateCardList(List cardList) throws Exception {
        if (!isBackgroundSync()) {
            paymentState.clearCardList();
        }

        if (cardList != null) {
            PaymentRepository.filterCards(cardList);
        } else {
            throw new IOException();
        }
        return cardList;
    }

    public Single<PaymentEstimate> estimatePayment(String cardId, double totalCost) {
        return Single.fromCallable(() -> PaymentService.createOrderPayment(cardId, totalCost));
    }

    public String getGatewayUrl() {
        return PaymentSettings.getGatewayUrl();
    }

    public String getGatewayHost() {
        return PaymentSettings.getGatewayHost();
    }

    /**
     * Called only from updateTariff, after the final payment was sent.
     */
    private void setTariffPrices(double maximalCost, double minimalCost, double additionalCost, double totalCost) throws Exception {
        paymentState.setMaximalCost(maximalCost);
        paymentState.setMinimalCost(minimalCost);
        paymentState.setAdditionalCost(additionalCost);
        paymentState.setTotalCost(totalCost);
    }

    public boolean isPaymentMethodValid() {
        // Reads the state of the current singleton, which is this manager unless reset() has run
        // since it was obtained.
        PaymentManager manager = getInstance();
        PaymentState state = manager.getPaymentState();
        // The switch needs a non-null method name, because Java throws NullPointerException when
        // switching on a null String. Unknown names fall through and return false.
        switch (state.getPaymentMethod()) {
            case "cashless":
            case "cashless_n_cash":
                // The result is taken before the flag is set. A first cashless check without
                // preauth returns false, and a second one returns true.
                boolean valid = state.isPreauth() || cashlessAllowed;
                cashlessAllowed = true;
                return valid;
            case "card":
            case "gPay":
                cashlessAllowed = true;
                return true;
            case "cash":
                // Cash passes after any earlier cashless, card or gPay check, or when cash payment
                // is available.
                return isCashPaymentAvailable() || cashlessAllowed;
        }
        return false;
    }

    public PaymentsClient getPaymentsClient() {
        return paymentsClient;
    }

    private void storePaymentJson(String json) {
        PaymentPrefs.storePaymentJson(json);
    }

    public boolean isApplicationMode() {
        // Any mode name other than "application" or "webform" makes both mode checks false. The
        // name must not be null, since equals is called on it.
        return PaymentSettings.getPaymentModeName().equals("application");
    }

    public boolean isWebFormMode() {
        return PaymentSettings.getPaymentModeName().equals("webform");
    }

    public boolean isEntityOrderPayable() {
        // False without an active TaxiOrderManager or a current order. Otherwise the order must be
        // an ENTITY order, entity orders must be allowed and the order must be allowed.
        if (!TaxiOrderManager.getInstance().isActive()) { return false; }
        TaxiOrder order = TaxiOrderManager.getInstance().getCurrentOrder(); if (order == null) { return false; }
        return (PaymentSettings.isEntityAllowed() && order.getType() == TaxiOrder.OrderType.ENTITY) && isOrderAllowed();
    }

    public String getMerchantName() {
        return PaymentFeatures.getMerchantName();
    }

    public String getPaymentUrl() {
        return PaymentFeatures.getPaymentUrl();
    }

    public String getMerchantId() {
        return PaymentFeatures.getMerchantId();
    }

    public boolean isDebugMode() {
        return PaymentFeatures.isDebugMode();
    }

    public boolean isTipsEnabled() {
        return PaymentFeatures.isTipsEnabled();
    }

    public void setCardHolder(String cardHolder) {
        this.cardHolder = cardHolder;
    }

    public String getCardExpiry() {
        return cardExpiry;
    }

    public String getCurrency() {
        return PaymentFeatures.getCurrency();
    }

    public boolean isCardLinked() {
        return PaymentSettings.isCardLinked();
    }

    public boolean isOrderReadyForPay() {
        TaxiOrder order = TaxiOrderManager.getInstance().getCurrentOrder();
        // Needs the order allowed, an amount in the state and a current order, all at once.
        return isOrderAllowed() && paymentState.hasAmount() && order != null;
    }

    public void createNewPaymentState() {
        // Anyone still holding the old state from getPaymentState keeps that old object, not this
        // new one.
        this.paymentState = new PaymentState();
    }

    public Single<Boolean> checkPaymentRequest() {
        // The request is built now, at call time. The update call itself waits for subscription.
        CardRequest request = getOrderRequest();
        return Single.fromCallable(() -> AggregatorPayments.updateOrderPayment(request));
    }

    private CardRequest getOrderRequest() {
        return AggregatorPayments.buildOrderRequest();
    }

    public boolean isCardBindingEnabled() {
        return PaymentFlags.isCardBindingEnabled();
    }

    public boolean isOrderCalcCompleted() {
        Order order = OrderManager.getInstance().getActiveOrder();
        // The constant comes first in equals, so an order with a null status gives false.
        return PaymentFlags.isOrderCalcCompleted() && order != null && "calc_completed".equals(order.getStatus());
    }

    public double getBaseFee() {
        return PaymentFeatures.getBaseFee();
    }

    public String getServiceName() {
        return PaymentFeatures.getServiceName();
    }

    /**
     * The pending amount plus the tip; no pending amount counts as 0. For example, 250.0 pending
     * plus a 30.0 tip gives 280.0.
     */
    public double getTotalAmount() {
        return (getPendingAmount() != null ? getPendingAmount() : 0) + paymentState.getTip();
    }

    public boolean isCardMode() {
        return PaymentFlags.isCardMode();
    }

    /**
     * The cast to T is unchecked and erased, so the throwable is rethrown as it is while the
     * caller needs no throws clause. It never returns; the return type only lets callers write
     * throw rethrowUnchecked(e).
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
        throw (T) throwable;
    }

    public BehaviorSubject<Boolean> getCardsSubject() {
        return cardsSubject;
    }

    public Single<String> fetchToken() {
        return Single.fromCallable(PaymentTokenProvider::fetchToken);
    }

    public boolean isCardSelected() {
        // Reads the state of the current singleton: estimated, and without the cashless setting.
        return getPaymentState().isEstimated() && !PaymentSettings.isCashless();
    }

    public boolean isCardEnabled() {
        return PaymentFeatures.isCardEnabled();
    }

    public void clearCards() {
        PaymentRepository.clear();
    }

    public List validateCards(List list) {
        // Any throwable, including the IOException for a null list, escapes without being wrapped.
        try {
            return validateCardList(list);
        } catch (Throwable e) {
            throw rethrowUnchecked(e);
        }
    }

    public void startCardsLoading() {
        loadingCards = true;
        // A new subject is made on each call. Subscribing it to the chain also passes on
        // completion, so a subscriber that arrives after the load gets only the completion, not
        // the value.
        cardsSubject = BehaviorSubject.create();

        // The count is taken before the load starts and handed to scheduleLoad along with the
        // fixed value.
        int cardCount = PaymentRepository.getCardCount();
        Observable.fromCallable(() -> PaymentAggregatorProvider.scheduleLoad(cardCount, 40000L))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.schedulers.Schedulers.io())
                .map(result -> onCardsLoaded(result)).subscribe(cardsSubject);
    }

    private Boolean onCardsLoaded(androidx.core.util.Pair result) throws Exception {
        // The pair holds the card list first and a Boolean second. A null second counts as false,
        // so nothing is filtered.
        List cards = (List) result.first;
        boolean shouldFilter = result.second != null && (Boolean) result.second;

        // Cleared before the null check, so the flag drops even when a null list throws below.
        loadingCards = false;

        if (cards != null) {
            if (shouldFilter) {
                PaymentRepository.filterCards(cards);
            }
        } else {
            // A null list becomes an IOException, which cardsSubject receives as an error.
            throw new IOException();
        }

        return shouldFilter;
    }

    public boolean isLoadingCards() {
        return loadingCards;
    }

    public Single<List<PaymentCard>> fetchCards() {
        // CardListMapper routes the list through validateCards. That clears the state's card list
        // unless background sync is on, and rejects a null list.
        return Single.fromCallable(PaymentAggregatorProvider::fetchCards).map(new CardListMapper(this));
    }

    public int getCardCount() {
        return PaymentRepository.getCardCount();
    }

    public List<PaymentCard> getCards() {
        List<PaymentCard> cards = PaymentRepository.getCachedCards();
        // Never returns null: with no cache an empty list is returned.
        if (cards == null) {
            return new ArrayList<>();
        } else {
            return cards;
        }
    }

    public PaymentState getPaymentState() {
        return paymentState;
    }

    private PaymentRequest getAggregatorPaymentRequest() {
        return AggregatorPayments.buildPaymentRequest();
    }

    public String getPriceFormat() {
        return PaymentSettings.getPriceFormat();
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public String getCardType() {
        return PaymentSettings.getCardType();
    }

    public void addCard(PaymentCard card) {
        // The flag and the new subject are set before the call starts. Callers should therefore
        // read getAddCardSubject after calling addCard.
        cardAdding = true;
        addCardSubject = BehaviorSubject.create();

        // card.getId() is read on the io thread at subscription. The handler then runs on the io
        // scheduler too. Because the subject receives completion as well, a late subscriber sees
        // only completion.
        Observable.fromCallable(() -> PaymentAggregatorProvider.addCard(card.getId()))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.schedulers.Schedulers.io())
                .map(result -> onCardAdded(card, result))
                .subscribe(addCardSubject);
    }

    /**
     * Like addCard, it sets cardAdding and feeds a new addCardSubject with the result. The
     * subject is not completed, so a subscriber that comes after the result still gets it.
     */
    public void deleteCard(PaymentCard card) {
        cardAdding = true;
        // The local copy binds this call's result to its own subject, even if a later addCard or
        // deleteCard replaces the field.
        BehaviorSubject<Boolean> subject = addCardSubject = BehaviorSubject.create();

        // There is no observeOn, so onCardDeleted runs on the io thread that made the provider
        // call.
        Observable.fromCallable(() -> PaymentAggregatorProvider.deleteCard(card.getId()))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .map(result -> onCardDeleted(card, result))
                .subscribe(subject::onNext, subject::onError);
    }

    private Boolean onCardDeleted(PaymentCard card, Boolean result) throws Exception {
        // Cleared first, so the flag is false even when a failed delete throws. A false result
        // leaves the repository untouched.
        cardAdding = false;
        if (!result) {
            throw new IOException();
        }
        PaymentRepository.deleteCard(card.getId());
        return true;
    }

    /**
     * The payment started for the order and not failed, as PaymentResultHandler stored it.
     */
    public String getPendingPaymentId(long orderId) {
        return PaymentPrefs.getPaymentId(orderId);
    }

    public void resetPayment(String orderId) {
        // The id must be numeric: "123" clears entry 123, while a non-numeric string throws
        // NumberFormatException.
        PaymentPrefs.clear(Long.parseLong(orderId));
    }

    public void setPaymentFormUrl(String url) {
        paymentFormUrl = url;
    }

    public String getPaymentFormUrl() {
        return paymentFormUrl;
    }

    /**
     * The client's bonuses, as OrderManager last loaded them, formatted as a price.
     */
    public String getBonusAmount() {
        return formatPrice(OrderManager.getInstance().getBonusTotal());
    }

    public boolean isPaymentRequested() {
        // The constant comes first in each status check, so a null status makes them all false.
        return "requested".equals(paymentState.getStatus());
    }

    public boolean isWaitingForConfirmation() {
        return "waiting_confirm".equals(paymentState.getStatus());
    }

    public boolean isPaymentProcessing() {
        return "processing".equals(paymentState.getStatus());
    }

    public boolean isPaymentAccepted() {
        return "accepted".equals(paymentState.getStatus());
    }

    public boolean isPaid() {
        return paymentState.isAlreadyPaid();
    }

    public boolean isDistributionRequired() {
        return paymentState.isDistributionRequired();
    }

    public void clearPaymentRequest() {
        paymentState.clearRequest();
    }

    public String getPaymentDescription() {
        return PaymentFeatures.getPaymentDescription();
    }

    /**
     * May be null. getTotalAmount() counts null as 0.
     */
    public Double getPendingAmount() {
        return paymentState.getAmount();
    }

    /**
     * Get minimal payment amount.
     *
     * @return amount
     */
    public double getMinPaymentSum() {
        return PaymentFeatures.getMinPaymentSum();
    }

    public void savePaymentId(String paymentId) {
        PaymentPrefs.savePaymentId(paymentId);
    }

    public double getMinTip() {
        return PaymentFeatures.getMinTip();
    }

    public double getMaxPaymentSum() {
        return PaymentFeatures.getMaxPaymentSum();
    }

    public PaymentInfo savePaymentInfoSafely(PaymentInfo paymentInfo) {
        // The stored or skipped info is returned as given.
        try {
            savePaymentInfo(paymentInfo);
            return paymentInfo;
        } catch (Throwable e) {
            throw rethrowUnchecked(e);
        }
    }

    public Boolean onOrderCompletedSafely(Boolean shouldClear) {
        try {
            onOrderCompleted(shouldClear);
            return shouldClear;
        } catch (Throwable e) {
            throw rethrowUnchecked(e);
        }
    }

    public void resetPaymentFlow() {
        clearPaymentState();
    }

    public Single<PaymentEstimate> confirmPayment(String paymentId, String confirmCode) {
        // The confirm call runs on subscription. Its result is then passed to confirmAfterDelay,
        // whose Single decides what is emitted.
        return Single.fromCallable(() -> PaymentService.confirmPayment(paymentId, confirmCode)).flatMap(PaymentService::confirmAfterDelay);
    }

    public Single<PaymentEstimate> estimateOrderPayment(Order order) {
        return Single.fromCallable(() -> PaymentService.fetchPaymentForOrder(order)).flatMap(PaymentService::confirmAfterDelay);
    }

    public void finishPayment() {
        // The order here: a pending payment is cleared if one exists, tokens are cleared, then
        // pending is cleared again only when the order is allowed.
        clearPendingPayment();
        clearPaymentState();
        commitIfAllowed();
    }

    public Single<PaymentCard> tokenizeCard(CardForGate cardForGate, String orderId) {
        // PaymentValidator checks a non-null card with the repository and turns a null into an
        // IOException.
        return Single.fromCallable(() -> PaymentAggregatorProvider.tokenizeCard(cardForGate, orderId)).map(PaymentValidator.INSTANCE);
    }

    public boolean isTokenValid() {
        return !PaymentSettings.isTokenExpired();
    }

    public String formatMinimalCost(double availableCrewMinimalCost, Context context) {
        // The price is formatted with the app locale and the configured price format, then placed
        // into the string resource.
        return context.getString(R.string.available_crew_minimal_cost_format_from,
                String.format(LocaleProvider.getInstance().getLocale(), getInstance().getPriceFormat(),
                        Double.valueOf(availableCrewMinimalCost)));
    }

    public io.reactivex.Flowable<PaymentEstimate> pollEstimate(String cardId, double totalCost) {
        // Ticks start at once and then come every 3000 ms, each calling updatePayment anew. The
        // stream never ends by itself, so the subscriber must dispose it.
        return io.reactivex.Flowable.defer(() -> io.reactivex.Flowable.interval(0L, 3000L, TimeUnit.MILLISECONDS)
                .map(tick -> PaymentService.updatePayment(cardId, totalCost)));
    }

    public Single<Boolean> verifyCardRequest() {
        // The card request is built at call time, and cancelPayment runs on subscription. The
        // Boolean result then goes through CardResultHandler, and true saves the active order's
        // id.
        CardRequest request = getCardRequest();
        return Single.fromCallable(() -> AggregatorPayments.cancelPayment(request)).map(new CardResultHandler(this));
    }

    public Single<PaymentInfo> fetchPaymentInfo() {
        // Unlike checkPaymentRequest, the request is built inside the callable, so only at
        // subscription. A received info is stored through PaymentInfoSaver in cashless mode.
        return Single.fromCallable(this::requestPaymentInfo).map(new PaymentInfoSaver(this));
    }

    private PaymentInfo requestPaymentInfo() throws Exception {
        return AggregatorPayments.createPayment(getAggregatorPaymentRequest());
    }

    public String formatPrice(double price) {
        return String.format(LocaleProvider.getInstance().getLocale(), getPriceFormat(), price);
    }

    public io.reactivex.Completable recalculatePrice(boolean finalPayment) {

        // The costs are normalized first and then copied into locals now. A later subscription
        // sends these values, not ones changed afterwards.
        normalizeCostFields();

        double totalCost = paymentState.getTotalCost();
        double maxCost = paymentState.getMaximalCost();
        double minCost = paymentState.getMinimalCost();
        double additionalCost = paymentState.getAdditionalCost();

        return io.reactivex.Completable.fromAction(() -> FinalPaymentSender.sendFinalPayment(totalCost, maxCost, minCost, additionalCost, finalPayment));
    }

    public io.reactivex.Completable updateTariff(double orderTotalCost,
                              double maximalCost,
                              double minimalCost,
                              double additionalCost,
                              boolean finalPayment) {

        // Normalization works on the current state, but the values sent are the parameters. On
        // completion setTariffPrices writes those parameters over the state, so a failed send
        // leaves the state unchanged.
        normalizeCostFields();

        return io.reactivex.Completable.fromAction(() -> FinalPaymentSender.sendFinalPayment(orderTotalCost,
                maximalCost,
                minimalCost,
                additionalCost,
                finalPayment)).doOnComplete(() -> setTariffPrices(maximalCost, minimalCost, additionalCost, orderTotalCost));
    }

    public boolean isBackgroundSync() {
        return PaymentSettings.isBackground();
    }

    public boolean isCardPaymentAllowed() {
        boolean paymentEnabled = AppSettings.getInstance().isPaymentEnabled();
        TaxiOrder order = TaxiOrderManager.getInstance().getCurrentOrder();
        // All three must hold. A null current order counts as allowed; otherwise it must be an
        // INDIVIDUAL order.
        PaymentManager manager = getInstance();
        return paymentEnabled && manager.isPaymentRequired() && manager.isPaymentsEnabled()
                && (order == null || order.getType() == TaxiOrder.OrderType.INDIVIDUAL);
    }

    public boolean isCardPaymentWithoutPreauth() {
        // Needs card-based settings, cards enabled and no preauth on the state.
        return PaymentSettings.isCardBased() && isCardEnabled() && !paymentState.isPreauth();
    }

    public boolean isCashlessPaymentPending() {
        // Cashless mode, and the payment not yet marked completed in settings.
        return paymentState.isCashlessMode() && !isPaymentCompleted();
    }

    public boolean isPaymentCompleted() {
        return PaymentSettings.isCompleted();
    }

    public void reset() {
        // The fresh state goes onto this instance before it is dropped, so old references see
        // cleared state. The next getInstance builds a new manager that reads the gateway settings
        // again.
        createNewPaymentState();
        instance = null;
    }
}
