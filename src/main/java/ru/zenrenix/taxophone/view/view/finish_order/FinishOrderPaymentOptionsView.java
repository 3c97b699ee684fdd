/*
 * Inflates the finish-order payment layout into itself and wires its list and three buttons to
 * OptionsListener. It registers as the PaymentOptionsListView's listener, so list events become
 * pay-button and screen changes: an update enables pay, a finish opens the distribution, and a
 * cancel hides progress. On creation it starts an asynchronous card fetch that rebuilds the list
 * once the cards arrive. release must be called when the view is dropped so that this fetch is
 * disposed.
 */
package ru.zenrenix.taxophone.view.view.finish_order;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.FrameLayout;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.logging.ErrorLogger;
import ru.zenrenix.taxophone.payment.manager.PaymentManager;
import ru.zenrenix.taxophone.view.view.PaymentOptionsListView;
import ru.zenrenix.taxophone.view.view.state.ScreenType;

/**
 * The ways to pay for the finished order, with the pay, split and add-card buttons.
 */
public class FinishOrderPaymentOptionsView extends FrameLayout implements PaymentOptionsListView.PaymentOptionsListener {

    public interface OptionsListener {
        void onPayClick();

        void onShowDistribution();

        void onAddCard();

        void onProgressHide();
    }

    private final PaymentOptionsListView optionsList;
    private final Button payButton;
    private OptionsListener listener;
    private Disposable cardsLoading;

    public FinishOrderPaymentOptionsView(Context context) {
        super(context);
        // attachToRoot set to true puts the layout's children directly under this frame, which the
        // findViewById calls below rely on.
        LayoutInflater.from(context).inflate(R.layout.layout_finish_order_payment_options, this, true);
        optionsList = findViewById(R.id.payment_options_list);
        // The list is told which screen hosts it before any of its items are populated.
        optionsList.setViewState(ScreenType.FINISH_ORDER_SCREEN);
        optionsList.setListener(this);
        payButton = findViewById(R.id.finish_order_pay);
        // The listener is read on each click, so it must be set before the user can press any of
        // the three buttons.
        payButton.setOnClickListener(v -> listener.onPayClick());
        findViewById(R.id.finish_order_split).setOnClickListener(v -> listener.onShowDistribution());
        findViewById(R.id.finish_order_add_card).setOnClickListener(v -> listener.onAddCard());
        loadCards();
    }

    /**
     * With card payment allowed, the user's saved cards are loaded once and the list is rebuilt
     * with them. A load error is only logged.
     */
    private void loadCards() {
        if (PaymentManager.getInstance().isCardPaymentAllowed()) {
            // The fetch runs on the IO scheduler and delivers on the main thread, because
            // populateItems touches views. The card list passed to the callback is not used here.
            cardsLoading = PaymentManager.getInstance().fetchCards()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(cards -> optionsList.populateItems(), ErrorLogger.getInstance()::log);
        }
    }

    public void setListener(OptionsListener listener) {
        this.listener = listener;
    }

    public void refreshOptions() {
        optionsList.populateItems();
    }

    public void setPayButtonState(boolean enabled) {
        payButton.setEnabled(enabled);
    }

    /**
     * Cards come back from adding one: the list shows them updating until they arrive.
     */
    public void reloadCards() {
        optionsList.startAddingCard();
    }

    /**
     * Takes the list off the screen, which ends its subscriptions.
     */
    public void release() {
        if (cardsLoading != null) {
            // Disposing drops a pending fetch, so its callback cannot repopulate a list that is
            // about to be removed.
            cardsLoading.dispose();
        }
        removeAllViews();
    }

    @Override
    public void onOptionsUpdated() {
        // Any list update re-enables pay, even if setPayButtonState(false) was called earlier.
        setPayButtonState(true);
    }

    @Override
    public void onCancel() {
        listener.onProgressHide();
    }

    @Override
    public void onFinish() {
        listener.onShowDistribution();
    }
}
