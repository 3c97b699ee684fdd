/*
 * Runs the end of a taxi order's payment. It swaps a distribution view, a payment options view and
 * a completion view in one content container, and drives card, Google Pay, cash or bonus payment
 * through PaymentManager. Each current-order emission passes through handleOrderState and then
 * handleOrderStatus. A filter then decides whether PaymentManager should estimate the order
 * payment, and estimates from every flow end in onEstimateResult, which opens an auth step,
 * finalizes through retryPayment or shows failure. Boolean fields keep one-time steps and dialogs
 * from repeating across emissions, and every Rx subscription joins one CompositeDisposable that
 * disposeAll disposes. open and openAndPay set the static autoPay flag that onCreate reads.
 */
package ru.zenrenix.taxophone.view.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.view.ViewCompat;

import com.google.android.gms.wallet.AutoResolveHelper;
import com.google.android.gms.wallet.PaymentData;
import com.google.android.gms.wallet.PaymentDataRequest;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.reactivex.Completable;
import io.reactivex.Single;

import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.analytics.Analytics;
import ru.zenrenix.taxophone.core.history.OrderHistoryManager;
import ru.zenrenix.taxophone.core.logging.ErrorLogger;
import ru.zenrenix.taxophone.core.news.NewsManager;
import ru.zenrenix.taxophone.core.order.OrderManager;
import ru.zenrenix.taxophone.core.order_creation.OrderCreationManager;
import ru.zenrenix.taxophone.payment.manager.PaymentManager;
import ru.zenrenix.taxophone.core.settings.AppSettings;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentEstimate;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentState;
import ru.zenrenix.taxophone.ui.dialogs.CancelOrderNotificationDialog;
import ru.zenrenix.taxophone.ui.dialogs.CardAuthDialog;
import ru.zenrenix.taxophone.ui.dialogs.MessageDialog;
import ru.zenrenix.taxophone.ui.dialogs.RateAppDialog;
import ru.zenrenix.taxophone.view.view.finish_order.FinishOrderCompletionView;
import ru.zenrenix.taxophone.view.view.finish_order.FinishOrderPaymentDistributionView;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;
import ru.zenrenix.taxophone.view.view.finish_order.FinishOrderPaymentOptionsView;

/**
 * The listener interfaces let the three content views, the card auth dialog and the rate dialog
 * call back into the payment flow here.
 */
public class FinishOrderActivity extends BaseActivity implements FinishOrderPaymentDistributionView.DistributionListener, FinishOrderPaymentOptionsView.OptionsListener, FinishOrderCompletionView.CompletionListener, CardAuthDialog.Listener, RateAppDialog.Listener {

    /**
     * Static, so it is shared by every instance; it is set just before startActivity and read in
     * onCreate to decide whether handleAutoPay runs.
     */
    private static boolean autoPay;
    private FinishOrderPaymentDistributionView distributionView;
    private FinishOrderPaymentOptionsView optionsView;
    private FinishOrderCompletionView completionView;
    private ProgressDialog progressDialog;
    /**
     * Id of the payment being checked or confirmed. startPaymentFlow sets it from a pending
     * payment and handlePaymentAction sets it from an estimate; requestEstimate and confirmPayment
     * send it.
     */
    private String paymentId;
    private boolean cancelNotificationShown;
    private boolean ordersLoadStarted;
    private boolean initialized;
    private boolean referralOpened;
    private boolean rateDialogShown;
    private boolean distributionUpdated;
    /**
     * Makes an estimate that asks for user action open the auth step only once per pay click;
     * onPayClick clears it before a card payment.
     */
    private boolean paymentActionHandled;
    /**
     * Set once the payment-type-changed notice is handled; showPaymentFailure shows nothing until
     * it is true.
     */
    private boolean holdConfirmShown;
    /**
     * Starts true. retryOnFailure (OK on the type-changed dialog) clears it and dismissFailure
     * sets it again, so the failure dialog can appear only after that confirmation and until the
     * failure dialog itself is closed.
     */
    private boolean failureDialogSuppressed = true;
    /**
     * Set when a card flow starts and reset on every onResume; shouldPayByCard reads it.
     */
    private boolean paymentStarted;

    /**
     * True from the start of a payment flow until success or error. While it is true, a failed
     * payment state neither dismisses the progress dialog nor shows the error toast.
     */
    private boolean paymentInProgress;
    /**
     * Limits the error toast to one per started payment; startPaymentFlow and startCardPayment
     * clear it.
     */
    private boolean paymentErrorShown;
    /**
     * After disposeAll, RxJava's CompositeDisposable disposes any later added subscription at
     * once, so requests started afterwards do not deliver results.
     */
    private final io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();
    /**
     * Kept apart from the composite so subscribeOrders can tell whether the order stream is still
     * live.
     */
    private io.reactivex.disposables.Disposable ordersDisposable;
    private io.reactivex.disposables.Disposable paymentDisposable;
    private io.reactivex.disposables.Disposable cardPaymentDisposable;

    /**
     * Drops the pending payment and resets the stored payment for the current order id, as a
     * string. Without a current order it does nothing.
     */
    private void clearOrderPaymentInfo() {
        final PaymentManager paymentManager = PaymentManager.getInstance();
        final Order order = OrderManager.getInstance().getCurrentOrder();
        if (order != null) {
            paymentManager.getPaymentState().setPendingPayment(null);
            paymentManager.resetPayment(String.valueOf(order.getId()));
        }
    }

    /**
     * Final step of every successful finalization (retryPayment, payWithTariff). disposeAll also
     * stops the order stream, so no later emission can start another payment.
     */
    private void onPaymentSuccess() {
        progressDialog.dismiss();
        showCompletionView();
        Toast.makeText(FinishOrderActivity.this, R.string.activity_finish_order_payment_success, Toast.LENGTH_LONG).show();
        updateLastOrderTimestamp();
        disposeAll();
        Analytics.getInstance().logPaymentSuccess();
        Analytics.getInstance().logOrderFinished();
        paymentInProgress = false;
    }

    private void initProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.activity_finish_order_payment_progress));
        // Not cancelable, so every path that shows it must dismiss it on success or error.
        progressDialog.setCancelable(false);
    }

    /**
     * First map step on every order emission. The first call initializes the screen once: it
     * estimates the card payment, picks the first view and sets the progress state.
     */
    private Order handleOrderState(Order order) {
        if (!initialized) {
            initialized = true;
            estimatePaymentIfNeeded();
            showInitialView();
            updateButtonsState();
        }
        updateChildViews();
        PaymentManager paymentManager = PaymentManager.getInstance();
        PaymentState paymentInfo = paymentManager.getPaymentState();
        if (order.isCompleted()) {
            double amount = paymentInfo.getCardAmount();
            boolean cashless = paymentInfo.isCardPayment();
            double total = paymentInfo.getTotalAmount();
            double paid = paymentInfo.getPaidAmount();
            // A finished card payment with no card share left: for example total 500, paid 500 and
            // card amount 0 finalize the payment and show completion, and this emission skips the
            // type-change and cancel handling below. The amounts are compared with exact double
            // equality.
            if (cashless && amount <= 0.0 && paid == total && paymentManager.isPaymentCompleted()) {
                retryPayment();
                progressDialog.dismiss();
                showCompletionView();
                return order;
            }
        }
        // The type-changed notice and the switch to options happen once; holdConfirmShown also
        // unlocks the failure dialog.
        if (paymentInfo.isPaymentTypeChanged() && !holdConfirmShown) {
            showPaymentTypeChanged();
            holdConfirmShown = true;
            showOptionsView();
            updateLastOrderTimestamp();
        } else {
            // A nonzero prepaid amount shows completion just like a finished or archived order.
            if (order.isFinished() || order.isArchived() || paymentInfo.getPrepaidAmount() != 0) {
                showCompletionView();
            }
            // The loaded list is not used. onOrdersLoaded only opens referral sharing when it is
            // enabled and not yet opened. The history is loaded once.
            if (order.isArchived() && !ordersLoadStarted) {
                // Set before subscribing so the next emission does not start a second load.
                ordersLoadStarted = true;
                io.reactivex.disposables.Disposable ordersSubscription = OrderHistoryManager.getInstance().loadOrders().subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(this::onOrdersLoaded,
                        error -> ErrorLogger.getInstance().log(error));
                disposables.add(ordersSubscription);
            }
            // Shown once; closing it runs onOrderCompleted, which leaves this screen for the main
            // screen.
            if (order.isCancelled() && !cancelNotificationShown) {
                cancelNotificationShown = true;
                CancelOrderNotificationDialog dialog = new CancelOrderNotificationDialog();
                String reason = order.getCancelReason();
                if (!TextUtils.isEmpty(reason)) {
                    dialog.setReason(reason);
                }
                dialog.setOnCloseListener(this::onOrderCompleted);
                dialog.setCancelable(false);
                dialog.show(getSupportFragmentManager(), "cancel_order_notification_dialog");
            }
        }
        return order;
    }

    /**
     * Static adapter for the second map step: runs handleOrderStatus and passes the order on
     * unchanged.
     */
    public static Order handleOrderCallback(FinishOrderActivity activity, Order order) {
        activity.handleOrderStatus(order);
        return order;
    }

    private void showPaymentError() {
        Toast.makeText(FinishOrderActivity.this, R.string.activity_finish_order_payment_error, Toast.LENGTH_LONG).show();
    }

    /**
     * The Boolean from the verification is dropped; only completion or error goes on.
     */
    private io.reactivex.CompletableSource verifyCardCompletable(PaymentInfo card, double amount) throws Exception {
        return verifyCardAndCheck(card, amount).ignoreElement();
    }

    /**
     * The flag is set before showing, so repeated calls from resume and completion show the dialog
     * at most once.
     */
    private void showRateAppDialog() {
        if (!rateDialogShown && AppSettings.getInstance().isRateAppEnabled()) {
            rateDialogShown = true;
            RateAppDialog dialog = new RateAppDialog();
            dialog.setListener(this);
            dialog.setCancelable(false);
            dialog.show(getSupportFragmentManager(), "RATE_APP_DIALOG_TAG");
        }
    }

    /**
     * The flag stops onOrdersLoaded from opening sharing again, and onResume uses it to show the
     * rate dialog when the user comes back.
     */
    private void openReferralSharing() {
        referralOpened = true;
        Analytics.getInstance().logReferralSharingOpened();
        ReferralCodeSharingActivity.open(this);
    }

    private void onDistributionError(Throwable error) throws Exception {
        progressDialog.dismiss();
        ErrorLogger.getInstance().log(error);
        Toast.makeText(FinishOrderActivity.this, R.string.activity_finish_order_distribution_error, Toast.LENGTH_LONG).show();
    }

    /**
     * Clears autoPay so a plain open does not run handleAutoPay.
     */
    public static void open(Context context) {
        autoPay = false;
        Intent intent = new Intent(context, FinishOrderActivity.class);
        context.startActivity(intent);
    }

    /**
     * Sets autoPay so onCreate runs handleAutoPay for this launch.
     */
    public static void openAndPay(Context context) {
        autoPay = true;
        Intent intent = new Intent(context, FinishOrderActivity.class);
        context.startActivity(intent);
    }

    /**
     * Estimates without an amount leave the stored estimate untouched.
     */
    private void onEstimateLoaded(PaymentEstimate estimate) throws Exception {
        if (estimate != null && !TextUtils.isEmpty(estimate.getAmount())) {
            setEstimateValue(estimate);
        }
    }

    /**
     * onCreate and onSubscribe both call this; the early return keeps a single live order
     * subscription.
     */
    private void subscribeOrders() {
        final io.reactivex.disposables.Disposable disposable = ordersDisposable;
        if (disposable != null && !disposable.isDisposed()) {
            return;
        }
        // Subscribes on io, runs both order handlers on the main thread, filters, estimates on io
        // and delivers on the main thread. retry() with no count resubscribes after every error,
        // so errors are shown through doOnError and the stream keeps running; the error handler in
        // subscribe is therefore not reached.
        io.reactivex.disposables.Disposable subscription = ordersDisposable =
                OrderManager.getInstance().observeCurrentOrder()
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .map(order -> handleOrderChange(this, order))
                        .map(order -> handleOrderCallback(this, order))
                        .filter(this::shouldPayByCard)
                        .observeOn(io.reactivex.schedulers.Schedulers.io())
                        .flatMapSingle(order -> PaymentManager.getInstance().estimateOrderPayment(order))
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .doOnError(this::onPaymentError)
                        .retry()
                        .subscribe(this::onEstimateResult, this::onPaymentError);
        // The same subscription is also in the composite, so disposeAll ends it too.
        disposables.add(subscription);
    }

    /**
     * Since && binds tighter than ||, this is true when a pending payment exists and card payment
     * is allowed, or when card payment is selected and a payment was started since the last
     * resume. For example, no pending payment, card selected and paymentStarted true passes the
     * filter.
     */
    private boolean shouldPayByCard(Order order) {
        PaymentManager paymentManager = PaymentManager.getInstance();
        PaymentState paymentInfo = paymentManager.getPaymentState();
        boolean cardPaymentAvailable = paymentManager.isCardPaymentAllowed();
        boolean pendingPayment = paymentInfo.hasPendingPayment();
        boolean cashless = paymentInfo.isCardPayment();
        return pendingPayment && cardPaymentAvailable || cashless && paymentStarted;
    }

    /**
     * Restores the progress and finalization state at startup. A nonzero prepaid amount only
     * finalizes. Otherwise a requested unsplit payment shows progress, prepaid mode stops there,
     * and the Google Pay cases below stop without further work.
     */
    private void updateButtonsState() {
        final PaymentManager paymentManager = PaymentManager.getInstance();
        PaymentState paymentInfo = paymentManager.getPaymentState();
        if (paymentInfo.getPrepaidAmount() != 0) {
            retryPayment();
            return;
        }
        if (paymentManager.isPaymentRequested() && !paymentInfo.isPaymentSplit()) {
            progressDialog.show();
        }
        if (paymentManager.isPrepaidMode()) {
            return;
        }
        // Google Pay skips the remaining checks while awaiting confirmation, when the order is no
        // longer active, or when the payment is split.
        boolean googlePayWithoutProgress = paymentInfo.isGpayPayment() && paymentManager.isWaitingForConfirmation() ||
                paymentInfo.isGpayPayment() && !OrderManager.getInstance().isOrderActive() ||
                paymentInfo.isGpayPayment() && paymentInfo.isPaymentSplit();
        if (googlePayWithoutProgress) {
            return;
        }
        // Processing but not completed only shows progress; accepted or completed also finalizes;
        // a pending cashless payment only shows progress.
        if (paymentManager.isPaymentProcessing() && !paymentManager.isPaymentCompleted()) {
            progressDialog.show();
            return;
        }
        if (paymentManager.isPaymentAccepted() || paymentManager.isPaymentCompleted()) {
            progressDialog.show();
            retryPayment();
        } else if (paymentManager.isCashlessPaymentPending()) {
            progressDialog.show();
        }
    }

    /**
     * Unparseable or null amounts are ignored and leave the stored estimate unchanged.
     */
    private void setEstimateValue(PaymentEstimate estimate) {
        try {
            PaymentManager.getInstance().getPaymentState().setEstimatedAmount(Double.parseDouble(estimate.getAmount()));
        } catch (NumberFormatException ignore) {
        } catch (NullPointerException ignore) { }
    }

    /**
     * Refreshes only views attached to the window. The distribution view is refreshed once per
     * activity; the options and completion views are refreshed on every emission.
     */
    private void updateChildViews() {
        if (distributionView != null && ViewCompat.isAttachedToWindow(distributionView) && !distributionUpdated) {
            distributionUpdated = true;
            distributionView.refreshDistribution();
        }
        if (optionsView != null && ViewCompat.isAttachedToWindow(optionsView)) {
            optionsView.refreshOptions();
        }
        if (completionView != null && ViewCompat.isAttachedToWindow(completionView)) {
            completionView.refreshCompletion();
        }
    }

    /**
     * Runs after onDistributionConfirm's tariff update and card verification, and returns the user
     * to the payment options.
     */
    private void onPayRequestedSuccess() {
        progressDialog.dismiss();
        showOptionsView();
    }

    /**
     * Results of startCardPayment reset the stored payment for the order before going through the
     * common estimate handling.
     */
    private void onPaymentUpdated(PaymentEstimate estimate) throws Exception {
        clearOrderPaymentInfo();
        onEstimateResult(estimate);
    }

    /**
     * Error counterpart of onPaymentUpdated: resets the stored payment, then reports as any other
     * payment error.
     */
    private void onPaymentUpdateError(Throwable error) throws Exception {
        clearOrderPaymentInfo();
        onPaymentError(error);
    }

    /**
     * The loaded list itself is not read here.
     */
    private void onOrdersLoaded(List list) throws Exception {
        if (AppSettings.getInstance().isReferralSharingEnabled() && !referralOpened) {
            openReferralSharing();
        }
    }

    private io.reactivex.CompletableSource verifyCardForPayment(PaymentInfo card, double amount) throws Exception {
        return verifyCardAndCheck(card, amount).ignoreElement();
    }

    private io.reactivex.CompletableSource verifyCardForTariff(PaymentInfo card, double targetPayment) throws Exception {
        return verifyCardAndCheck(card, targetPayment).ignoreElement();
    }

    /**
     * Asks for verification whenever a card is present, whatever the amount; with no card it
     * succeeds with true at once.
     */
    private Single<Boolean> verifyCardIfNeeded(PaymentInfo card) {
        if (card != null) {
            return PaymentManager.getInstance().verifyCardRequest();
        }
        return Single.just(true);
    }

    /**
     * Asks for verification only when a card is present and the amount is exactly 0. For example,
     * a card with amount 300 gives Single.just(true) and no request, while amount 0 sends the
     * request.
     */
    private Single<Boolean> verifyCardAndCheck(PaymentInfo card, double amount) {
        if (card != null && amount == 0) {
            return PaymentManager.getInstance().verifyCardRequest();
        }
        return Single.just(true);
    }

    /**
     * Button handler of the failure dialog: hides later failure dialogs again.
     */
    private void dismissFailure() {
        failureDialogSuppressed = true;
    }

    /**
     * OK handler of the type-changed dialog: allows the failure dialog from now on.
     */
    private void retryOnFailure() {
        failureDialogSuppressed = false;
    }

    /**
     * Static adapter for the first map step: runs handleOrderState and passes the order on
     * unchanged.
     */
    public static Order handleOrderChange(FinishOrderActivity activity, Order order) {
        activity.handleOrderState(order);
        return order;
    }

    /**
     * A paid order goes straight to completion; otherwise a required distribution comes before the
     * payment options.
     */
    private void showInitialView() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        if (paymentManager.isPaid()) {
            showCompletionView();
        } else if (paymentManager.isDistributionRequired()) {
            showDistributionView();
        } else {
            showOptionsView();
        }
    }

    /**
     * If the order stream has not yet initialized the screen, the first view is picked here; the
     * progress state is set either way.
     */
    private void handleAutoPay() {
        if (!initialized) {
            showInitialView();
        }
        updateButtonsState();
    }

    /**
     * Card payment entry point. It stops with an error toast when no card id is stored, and
     * resumes an existing pending payment for the current order (id 0 without an order) by
     * checking its status instead of creating a new one.
     */
    private void startPaymentFlow() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        PaymentState paymentInfo = paymentManager.getPaymentState();
        String cardId = paymentInfo.getCardId();
        if (TextUtils.isEmpty(cardId)) {
            showPaymentError();
            return;
        }
        progressDialog.show();
        Order order = OrderManager.getInstance().getCurrentOrder();
        long orderId = order != null ? order.getId() : 0;
        String pendingPaymentId = paymentManager.getPendingPaymentId(orderId);
        if (!TextUtils.isEmpty(pendingPaymentId)) {
            paymentId = pendingPaymentId;
            requestEstimate();
            return;
        }
        // Target amount: the card share if positive, else the whole order. For example, card
        // amount 0 and order amount 700 give 700. A type change always uses the order amount.
        double targetPayment;
        if (paymentInfo.getCardAmount() > 0) {
            targetPayment = paymentInfo.getCardAmount();
        } else {
            targetPayment = paymentInfo.getOrderAmount();
        }
        if (paymentInfo.isPaymentTypeChanged()) {
            targetPayment = paymentInfo.getOrderAmount();
        }
        // A split, partly paid payment with a zero card target in prepaid or confirmation-wait
        // mode charges the order amount instead of 0.
        if (targetPayment == 0 &&
                paymentInfo.isPaymentSplit() && paymentInfo.getPaidAmount() > 0 && (paymentManager.isPrepaidMode() || paymentManager.isWaitingForConfirmation())) {
            targetPayment = paymentInfo.getOrderAmount();
        }
        // Polled estimates go to onEstimateResult; the handle is kept so cancelEstimate can stop
        // polling once the result is final.
        final io.reactivex.disposables.Disposable disposable = paymentDisposable =
                paymentManager.pollEstimate(cardId, targetPayment)
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(this::onEstimateResult, this::onPaymentError);
        disposables.add(disposable);
        // These flags are set after subscribing and only on the new-payment path, not when a
        // pending payment is resumed.
        paymentStarted = true;
        paymentErrorShown = false;
        paymentInProgress = true;
    }

    /**
     * Stops estimate polling; called once an estimate succeeded, failed or was null.
     */
    private void cancelEstimate() {
        final io.reactivex.disposables.Disposable estimateDisposable = paymentDisposable;
        if (estimateDisposable != null && !estimateDisposable.isDisposed()) {
            estimateDisposable.dispose();
        }
    }

    /**
     * Runs after Google Pay returns payment data. It verifies the card if one is stored, fetches
     * payment info, then polls estimates for that card id; results pass through onPaymentUpdated,
     * which resets the stored payment first.
     */
    private void startCardPayment() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        PaymentInfo card = paymentManager.getPaymentState().getCard();
        double amount = paymentManager.getPaymentState().getCardAmount();
        PaymentState paymentInfo = paymentManager.getPaymentState();
        // The amount is fixed before subscribing: a positive card amount is charged, otherwise the
        // order amount, so with card amount 0 and order amount 900 it is 900.
        final double finalTargetPayment = amount > 0 ? paymentInfo.getCardAmount() : paymentInfo.getOrderAmount();
        progressDialog.show();
        io.reactivex.disposables.Disposable cardDisposable = cardPaymentDisposable =
                verifyCardIfNeeded(card)
                        .toFlowable()
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .flatMap(verified -> paymentManager.fetchPaymentInfo()
                                .toFlowable())
                        .flatMap(result -> paymentManager.pollEstimate(result.getCardId(), finalTargetPayment))
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(this::onPaymentUpdated, this::onPaymentUpdateError);
        disposables.add(cardDisposable);
        paymentErrorShown = false;
        paymentInProgress = true;
        paymentStarted = true;
    }

    private void cancelCardRequest() {
        final io.reactivex.disposables.Disposable cardDisposable = cardPaymentDisposable;
        if (cardDisposable != null && !cardDisposable.isDisposed()) {
            cardDisposable.dispose();
        }
    }

    /**
     * Second map step on every order emission: reacts to the payment outcome in PaymentState. A
     * success ends the flow through onPaymentSuccess. A failure dismisses progress and shows the
     * toast once, but only when no payment is in progress. A changed payment type skips both.
     */
    private Order handleOrderStatus(Order order) {
        PaymentState paymentInfo = PaymentManager.getInstance().getPaymentState();
        if (paymentInfo.isPaymentSucceeded() && !paymentInfo.isPaymentTypeChanged()) {
            onPaymentSuccess();
        } else if (paymentInfo.isPaymentFailed() && !paymentInfo.isPaymentTypeChanged()) {
            if (!paymentInProgress) {
                progressDialog.dismiss();
            }
            if (!paymentErrorShown && !paymentInProgress) {
                paymentErrorShown = true;
                showPaymentError();
            }
        }
        return order;
    }

    /**
     * Used for null or failed estimates: returns to the options and shows the failure dialog if
     * allowed.
     */
    private void showOptionsAndFailure() {
        showOptionsView();
        showPaymentFailure();
    }

    /**
     * Stores the estimate id for the later confirm or status check. "amount" opens the card auth
     * dialog, whose code reaches confirmPayment through onConfirmCode. "web_form" stores the form
     * URL and opens PaymentAuthActivity. Any other action type does nothing.
     */
    private void handlePaymentAction(PaymentEstimate estimate) {
        final String action;
        paymentId = estimate.getId();
        action = estimate.getActionType();
        if ("amount".equals(action)) {
            CardAuthDialog dialog = new CardAuthDialog();
            dialog.setListener(this);
            dialog.setCancelable(false);
            dialog.show(getSupportFragmentManager(), "CARD_AUTH_DIALOG_TAG");
        } else if ("web_form".equals(action)) {
            PaymentManager.getInstance().setPaymentFormUrl(estimate.getFormUrl());
            PaymentAuthActivity.open(this);
        }
    }

    /**
     * Checks the status of the stored paymentId; used when resuming a pending payment and after
     * request 525 returns RESULT_OK.
     */
    private void requestEstimate() {
        io.reactivex.disposables.Disposable subscription =
                PaymentManager.getInstance().checkPaymentStatus(paymentId)
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(this::onEstimateResult, this::onPaymentError);
        disposables.add(subscription);
    }

    /**
     * Common sink for estimates from polling, status checks, confirmation and the order stream. A
     * null estimate is treated like a failure: options, failure dialog and both requests
     * cancelled.
     */
    private void onEstimateResult(PaymentEstimate estimate) {
        if (estimate == null) {
            showOptionsAndFailure();
            cancelEstimate();
            cancelCardRequest();
            return;
        }
        final PaymentState paymentInfo = PaymentManager.getInstance().getPaymentState();
        // An action-required estimate that was already handled falls through to the success and
        // failure checks. A success clears the pending payment and finalizes through retryPayment.
        if (estimate.isActionRequired() && !paymentActionHandled) {
            paymentActionHandled = true;
            handlePaymentAction(estimate);
        } else if (estimate.isSucceeded() && !paymentInfo.isPaymentTypeChanged()) {
            paymentInfo.setPendingPayment(null);
            retryPayment();
            cancelEstimate();
            cancelCardRequest();
        } else if (estimate.isFailed()) {
            showOptionsAndFailure();
            cancelEstimate();
            cancelCardRequest();
        }
        // Runs for every non-null estimate, whatever branch was taken; an unparseable amount is
        // ignored.
        String value = estimate.getAmount();
        if (!TextUtils.isEmpty(value)) {
            try {
                double result = Double.parseDouble(value);
                paymentInfo.setEstimatedAmount(result);
            } catch (NumberFormatException ignored) {
            }
        }
    }

    /**
     * Updates the tariff with the last flag false, then verifies the card through
     * verifyCardAndCheck, so verification happens only when cardPayment is 0. On success it runs
     * the given callback (startPaymentFlow, requestGooglePayment or onPayRequestedSuccess); errors
     * go to onDistributionError.
     */
    private void payWithCallback(double targetPayment, double driverPayment, double managerPayment, double cardPayment, FinishOrderActivity.SuccessCallback callback) {
        PaymentInfo card = PaymentManager.getInstance().getPaymentState().getCard();
        io.reactivex.disposables.Disposable subscription =
                PaymentManager.getInstance().updateTariff(targetPayment, driverPayment, managerPayment, cardPayment, false)
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .andThen(Completable.defer(() -> verifyCardForPayment(card, cardPayment)))
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(callback::onSuccess, this::onDistributionError);
        disposables.add(subscription);
    }

    /**
     * Common error end of a payment flow: dismisses progress, logs, shows the toast once, saves
     * the timestamp, ends paymentInProgress and enables the pay button again.
     */
    private void onPaymentError(Throwable e) {
        progressDialog.dismiss();
        ErrorLogger.getInstance().log(e);
        if (!paymentErrorShown) {
            paymentErrorShown = true;
            showPaymentError();
        }
        updateLastOrderTimestamp();
        paymentInProgress = false;
        if (optionsView != null) {
            optionsView.setPayButtonState(true);
        }
    }

    /**
     * Cash, cashless mode, bonus or an already paid order are finalized directly. A card payment
     * starts the card flow with the action flag cleared. Google Pay disables the pay button until
     * request 42 returns.
     */
    @Override
    public void onPayClick() {
        PaymentState paymentInfo = PaymentManager.getInstance().getPaymentState();
        if (paymentInfo.isCashSelected() || paymentInfo.isCashlessMode() ||
                paymentInfo.isBonusSelected() || paymentInfo.isAlreadyPaid()) {
            progressDialog.show();
            retryPayment();
            return;
        }
        if (paymentInfo.isCardPayment()) {
            paymentActionHandled = false;
            startPaymentFlow();
        } else if (paymentInfo.isGpayPayment()) {
            if (optionsView != null) {
                optionsView.setPayButtonState(false);
            }
            requestGooglePayment();
        }
    }

    /**
     * Finalizes the payment with recalculatePrice(true) and card verification. Success goes through
     * onPaymentSuccess, which also calls disposeAll.
     */
    private void retryPayment() {
        PaymentInfo card = PaymentManager.getInstance().getPaymentState().getCard();
        double cardPayment = PaymentManager.getInstance().getPaymentState().getCardAmount();
        // defer builds the verification only after the recalculation completes; the card and
        // amount were read before subscribing.
        io.reactivex.disposables.Disposable disposable =
                PaymentManager.getInstance().recalculatePrice(true)
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .andThen(Completable.defer(() -> verifyCardCompletable(card, cardPayment)))
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(this::onPaymentSuccess, this::onPaymentError);
        disposables.add(disposable);
    }

    /**
     * Also the close handler of the cancel notification: it stops all subscriptions, resets order
     * creation, opens the main screen and finishes.
     */
    @Override
    public void onOrderCompleted() {
        Analytics.getInstance().logOrderCancelled();
        disposeAll();
        OrderCreationManager.getInstance().reset();
        MainActivity.open(this);
        finish();
    }

    /**
     * Tries the store app scheme first, then the web page, and shows a toast when no activity can
     * handle either.
     */
    public void openPlayStore() {

        final PackageManager packageManager = getPackageManager();
        final String packageName = getPackageName();

        Uri applicationInStore = Uri.parse("market://details?id=" + packageName);
        Uri applicationInPlayStore = Uri.parse("https://play.google.com/store/apps/details?id=" + packageName);

        Intent intentApplicationInStore = new Intent(Intent.ACTION_VIEW, applicationInStore);
        Intent intentApplicationInPlayStore = new Intent(Intent.ACTION_VIEW, applicationInPlayStore);

        if (intentApplicationInStore.resolveActivity(packageManager) != null) {
            startActivity(intentApplicationInStore);
        } else if (intentApplicationInPlayStore.resolveActivity(packageManager) != null) {
            startActivity(intentApplicationInPlayStore);
        } else {
            Toast.makeText(this, R.string.dialog_about_unable_to_cancel_order_title, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onProgressHide() {
        progressDialog.dismiss();
    }

    @Override
    public void onRateNow() {
        openPlayStore();
        AppSettings.getInstance().disableRateAppRequest();
        Analytics.getInstance().logRateAppAction("rate_now");
    }

    @Override
    public void onConfirmCode(String confirmCode) {
        confirmPayment(confirmCode);
    }

    /**
     * Base class hook; the guard in subscribeOrders makes extra calls harmless.
     */
    @Override
    protected void onSubscribe() {
        subscribeOrders();
    }

    /**
     * Ends every subscription added so far, the order stream included.
     */
    private void disposeAll() {
        disposables.dispose();
    }

    /**
     * Updates the tariff and card verification, then returns to the options through
     * onPayRequestedSuccess.
     */
    @Override
    public void onDistributionConfirm(double targetPayment, double driverPayment, double managerPayment, double cardPayment) {
        progressDialog.show();
        payWithCallback(targetPayment, driverPayment, managerPayment, cardPayment, this::onPayRequestedSuccess);
    }

    @Override
    public void onShowDistribution() {
        showDistributionView();
    }

    @Override
    public void onRateLater() {
        Analytics.getInstance().logRateAppAction("not_now");
    }

    @Override
    public void onDoNotAskAgain() {
        AppSettings.getInstance().disableRateAppRequest();
        Analytics.getInstance().logRateAppAction("do_not_ask");
    }

    @Override
    public void onAddCard() {
        AddCardActivity.open(this);
    }

    /**
     * Saves the timestamp under the current order id, or 0 without an order.
     */
    private void updateLastOrderTimestamp() {
        final Order order = OrderManager.getInstance().getCurrentOrder();
        PaymentManager paymentManager = PaymentManager.getInstance();
        paymentManager.saveTimestamp(order != null ? order.getId() : 0);
    }

    /**
     * Saves only orders with a positive id.
     */
    private void saveOrderState() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order != null && order.getId() > 0L) {
            OrderManager.getInstance().saveOrder(String.valueOf(order.getId()));
        }
    }

    private void showCompletionView() {
        // Если экран завершения уже отображается, выходим.
        if (completionView != null && ViewCompat.isAttachedToWindow(completionView)) {
            if (!rateDialogShown && AppSettings.getInstance().isRateAppEnabled()) {
                showRateAppDialog();
            }
            return;
        }
        // First display: a new view replaces the content, progress closes, and referral sharing
        // takes precedence over the rate dialog, which onResume then shows after the user comes
        // back. The order state is saved at the end.
        completionView = new FinishOrderCompletionView(this);
        completionView.setListener(this);
        showContent(R.id.finish_order_content_container, completionView);
        progressDialog.dismiss();
        if (AppSettings.getInstance().isReferralSharingEnabled()) {
            openReferralSharing();
        } else if (!rateDialogShown && AppSettings.getInstance().isRateAppEnabled()) {
            showRateAppDialog();
        }
        saveOrderState();
    }

    /**
     * The view is created once and reused, so its state survives switching to other views.
     */
    private void showDistributionView() {
        if (distributionView == null) {
            distributionView = new FinishOrderPaymentDistributionView(this);
            distributionView.setListener(this);
        }
        showContent(R.id.finish_order_content_container, distributionView);
    }

    /**
     * Created once and reused; onActivityResult and onPaymentError reach the same instance to
     * reload cards or enable the button.
     */
    private void showOptionsView() {
        if (optionsView == null) {
            optionsView = new FinishOrderPaymentOptionsView(this);
            optionsView.setListener(this);
        }
        showContent(R.id.finish_order_content_container, optionsView);
    }

    /**
     * The progress stays while a payment is in progress. The dialog needs the type-change
     * confirmation first and stays hidden while suppressed; its button suppresses it again.
     */
    private void showPaymentFailure() {
        if (progressDialog.isShowing() && !paymentInProgress) {
            progressDialog.dismiss();
        }
        if (!holdConfirmShown) {
            return;
        }
        if (failureDialogSuppressed) {
            return;
        }
        MessageDialog dialog = new MessageDialog();
        dialog.setTitleRes(R.string.finish_order_activity_payment_failure_title);
        dialog.setMessageRes(R.string.finish_order_activity_payment_failure);
        dialog.setButtonTextRes(R.string.available_crews_status_cancel_order_dialog_negative_button);
        dialog.setCancelable(false);
        dialog.setOnButtonClickListener(this::dismissFailure);
        dialog.showDialog(getSupportFragmentManager(), null, FinishOrderActivity.this);
    }

    /**
     * handleOrderState calls this before setting holdConfirmShown, so the guard lets the first
     * call through; the OK button then allows failure dialogs.
     */
    private void showPaymentTypeChanged() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (holdConfirmShown) {
            return;
        }
        MessageDialog dialog = new MessageDialog();
        dialog.setTitleRes(R.string.select_crew_status_view_payment_type_changed_title);
        dialog.setMessageRes(R.string.finish_order_activity_hold_confirm_wait);
        dialog.setButtonTextRes(R.string.app_ok);
        dialog.setCancelable(false);
        dialog.setOnButtonClickListener(this::retryOnFailure);
        dialog.showDialog(getSupportFragmentManager(), null, FinishOrderActivity.this);
    }

    @Override
    protected void onPause() {
        onPauseScreen();
        super.onPause();
    }

    /**
     * Clearing paymentStarted means the order filter ignores the card-selected case until a new
     * payment starts after this resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        paymentStarted = false;
        onResumeScreen();
        refreshScreen();
        // Shows the rate dialog after coming back from referral sharing, when it was held back for
        // sharing.
        if (referralOpened && !rateDialogShown && AppSettings.getInstance().isRateAppEnabled()) {
            showRateAppDialog();
        }
    }

    /**
     * Cash, cashless mode, bonus, or a target equal to the total cost update the tariff with the
     * flag true and finalize through payWithTariff. Card and Google Pay update the tariff first
     * and then start their payment; other payment types do nothing.
     */
    @Override
    public void onPayRequested(double targetPayment, double driverPayment, double managerPayment, double cardPayment) {
        if (PaymentManager.getInstance().getPaymentState().isCashSelected() || PaymentManager.getInstance().getPaymentState().isCashlessMode() ||
                PaymentManager.getInstance().getPaymentState().isBonusSelected() || PaymentManager.getInstance().getPaymentState().getTotalCost() == targetPayment) {
            progressDialog.show();
            payWithTariff(targetPayment, driverPayment, managerPayment, cardPayment);
            return;
        }
        FinishOrderActivity.SuccessCallback callback;
        if (PaymentManager.getInstance().getPaymentState().isCardPayment()) {
            progressDialog.show();
            // The card share is added to driverPayment and zeroed. For example, driver 200 and
            // card 300 reach distributePayment as driver 500 and card 0.
            if (cardPayment > 0) {
                driverPayment += cardPayment;
                cardPayment = 0;
            }
            callback = this::startPaymentFlow;
        } else if (PaymentManager.getInstance().getPaymentState().isGpayPayment()) {
            // Same folding of the card share into the driver share as for a card, but without
            // showing progress.
            if (cardPayment > 0) {
                driverPayment += cardPayment;
                cardPayment = 0;
            }
            callback = this::requestGooglePayment;
        } else {
            return;
        }
        payWithCallback(targetPayment, driverPayment, managerPayment, cardPayment, callback);
    }

    /**
     * Tariff update with the last flag true, then card verification only when cardPayment is 0,
     * then onPaymentSuccess; errors go to onPaymentError.
     */
    private void payWithTariff(double targetPayment, double driverPayment, double managerPayment, double cardPayment) {
        PaymentInfo card = PaymentManager.getInstance().getPaymentState().getCard();
        io.reactivex.disposables.Disposable subscription =
                PaymentManager.getInstance().updateTariff(targetPayment, driverPayment, managerPayment, cardPayment, true)
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .andThen(Completable.defer(() -> verifyCardForTariff(card, cardPayment)))
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(this::onPaymentSuccess, this::onPaymentError);
        disposables.add(subscription);
    }

    /**
     * The progress dialog must exist before subscribeOrders and handleAutoPay, which show and
     * dismiss it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_finish_order);
        initProgressDialog();
        subscribeOrders();
        if (autoPay) {
            handleAutoPay();
        }
        if (NewsManager.getInstance().hasUnreadNews()) {
            NewsActivity.open(this);
        }
    }

    @Override
    protected void onDestroy() {
        // Every subscription is disposed, so no result reaches the destroyed activity.
        progressDialog.dismiss();
        disposeAll();
        if (optionsView != null) {
            optionsView.release();
        }
        super.onDestroy();
    }

    @Override
    protected void onContentReady() {
        // Метод-заглушка.
    }

    @Override
    public void onBackPressed() {
        // Clears the base class's backPressListener before the default back handling.
        backPressListener = null;
        super.onBackPressed();
    }

    /**
     * Sends the user's code with the stored paymentId; the resulting estimate goes through
     * onEstimateResult like the others.
     */
    private void confirmPayment(String confirmCode) {
        io.reactivex.disposables.Disposable confirmSubscription =
                PaymentManager.getInstance().confirmPayment(paymentId, confirmCode)
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(this::onEstimateResult, this::onPaymentError);
        disposables.add(confirmSubscription);
    }

    /**
     * Request 421 with RESULT_OK reloads the cards in the options view.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 525 && resultCode == RESULT_OK) {
            requestEstimate();
        } else if (requestCode == 421 && resultCode == RESULT_OK) {
            if (optionsView != null) {
                optionsView.reloadCards();
            }
        } else if (requestCode == 42) {
            FinishOrderPaymentOptionsView optionsView;
            if (resultCode == RESULT_OK) {
                final PaymentData paymentData = PaymentData.getFromIntent(data);
                String payMethod = getPayMethod(paymentData);
                final PaymentManager paymentManager = PaymentManager.getInstance();
                final PaymentState paymentInfo = paymentManager.getPaymentState();
                String paymentInfoId = getPaymentInfoId(paymentData);
                paymentInfo.setPaymentInfoId(paymentInfoId);
                if (paymentData == null || TextUtils.isEmpty(payMethod)) {
                    optionsView = this.optionsView;
                    if (optionsView == null) {
                        return;
                    }
                } else {
                    paymentInfo.setPayMethod(payMethod);
                    startCardPayment();
                    return;
                }
            } else {
                if (resultCode != RESULT_CANCELED) {
                    return;
                }
                optionsView = this.optionsView;
                if (optionsView == null) {
                    return;
                }
            }
            optionsView.setPayButtonState(true);
        }
    }

    /**
     * Only a card payment with a stored card id and a positive card amount is estimated; errors
     * are only logged.
     */
    private void estimatePaymentIfNeeded() {
        final PaymentManager paymentManager = PaymentManager.getInstance();
        if (!paymentManager.getPaymentState().isCardPayment()) {
            return;
        }
        String cardId = paymentManager.getPaymentState().getCardId();
        if (TextUtils.isEmpty(cardId)) {
            return;
        }
        final double amount = paymentManager.getPaymentState().getCardAmount();
        if (amount <= 0) {
            return;
        }
        io.reactivex.disposables.Disposable subscription =
                paymentManager.estimatePayment(cardId, amount)
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(this::onEstimateLoaded, error -> ErrorLogger.getInstance().log(error));
        disposables.add(subscription);
    }

    /**
     * Opens Google Pay for the amount startCardPayment charges; the answer comes back as
     * request 42.
     */
    private void requestGooglePayment() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        PaymentState paymentInfo = paymentManager.getPaymentState();
        double amount = paymentInfo.getCardAmount() > 0 ? paymentInfo.getCardAmount() : paymentInfo.getOrderAmount();
        // The gateway builds the request JSON for the amount, and the Google Pay client turns it
        // into a PaymentDataRequest.
        PaymentDataRequest request = PaymentDataRequest.fromJson(paymentManager.getGateway().buildPaymentDataRequest(amount).toString());
        AutoResolveHelper.resolveTask(paymentManager.getPaymentsClient().loadPaymentData(request), this, 42);
    }

    /**
     * Parses the answer's JSON and returns its paymentMethodData object, or null when there is no
     * answer.
     */
    private static JsonObject getPaymentMethodData(PaymentData data) {
        return data != null ? JsonParser.parseString(data.toJson()).getAsJsonObject().getAsJsonObject("paymentMethodData") : null;
    }

    /**
     * The card info of the answer (cardNetwork and cardDetails) as JSON, or null.
     */
    private String getPayMethod(PaymentData data) {
        JsonObject methodData = getPaymentMethodData(data);
        return methodData != null && methodData.has("info") ? methodData.get("info").toString() : null;
    }

    /**
     * The payment token the answer carries for the gateway, or null.
     */
    private String getPaymentInfoId(PaymentData data) {
        JsonObject methodData = getPaymentMethodData(data);
        return methodData != null && methodData.has("tokenizationData")
                ? methodData.getAsJsonObject("tokenizationData").get("token").getAsString() : null;
    }

    /**
     * Lets payWithCallback take a method reference to run once the tariff update and verification
     * complete.
     */
    @FunctionalInterface
    private interface SuccessCallback {
        void onSuccess();
    }
}
