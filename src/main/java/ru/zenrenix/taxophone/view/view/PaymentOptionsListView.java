/*
 * Shows the payment choices (bonus, cashless, cash, an add-card row, saved cards and Google Pay)
 * as rows in a LinearLayout, and reads and writes the selection held in PaymentManager's
 * PaymentState. populateItems rebuilds every row, then repaints them and starts loading bonus
 * amounts; setListener and setViewState must be called before it, because the row builders and
 * click handlers read both fields. A click on a row changes the selection and goes through
 * finishOrNavigate, which saves it and either ends the flow through the listener or repaints the
 * rows. Adding and deleting cards run as RxJava subscriptions on the IO scheduler and deliver
 * results on the main thread. While they run, the card rows are replaced by a progress row and
 * then rebuilt from PaymentManager's card list. Every subscription goes into one
 * CompositeDisposable, which is disposed when the view leaves the window.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import io.reactivex.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.config.ServerSettings;
import ru.zenrenix.taxophone.core.logging.ErrorLogger;
import ru.zenrenix.taxophone.core.order.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.core.parameters.ParametersReceiver;
import ru.zenrenix.taxophone.payment.manager.PaymentManager;
import ru.zenrenix.taxophone.core.settings.AppSettings;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardForGate;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentCard;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardVerification;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentState;
import ru.zenrenix.taxophone.ui.dialog.CardAgreementDialog;
import ru.zenrenix.taxophone.ui.dialog.CardDeleteDialog;
import ru.zenrenix.taxophone.utils.DrawableUtils;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.state.ScreenType;

public class PaymentOptionsListView extends BaseView implements CardDeleteDialog.CardDeleteListener {

    /**
     * Callbacks to the host. onOptionsUpdated runs after every finishOrNavigate. onFinish runs
     * only on the finish-order screen when tips are enabled. onCancel comes from the card-adding
     * and agreement-dialog paths.
     */
    public interface PaymentOptionsListener {
        void onOptionsUpdated();

        void onCancel();

        void onFinish();
    }

    /**
     * Parent for every row; populateItems clears it and refills it in a fixed order.
     */
    private LinearLayout container;

    private PaymentOptionsItemView cashItem;
    private PaymentOptionsItemView cashlessItem;
    private PaymentOptionsItemView bonusItem;
    private PaymentOptionsItemView updatingItem;
    private PaymentOptionsItemView addCardItem;
    private PaymentOptionsItemView googlePayItem;

    /**
     * Parallel to cardItems: reloadCards fills both in the same order, and bindCardItems pairs
     * them by index.
     */
    private List<PaymentCard> cards;
    private List<PaymentOptionsItemView> cardItems;
    /**
     * Every row added by the add methods, including card rows, in insertion order;
     * updateItemDividers uses this order to hide the last divider.
     */
    private List<PaymentOptionsItemView> allItems;

    private ScreenType screen;
    private PaymentOptionsListener listener;

    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Provider id captured in initView and compared with the current one in onDetachedFromWindow.
     */
    private String paymentProviderId;
    private boolean isRefreshingCards;
    /**
     * Card chosen in onRemoveCardClicked, read later by onDeleteConfirmed.
     */
    private PaymentCard cardToDelete;


    public PaymentOptionsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The lists are created before initView so they exist before any row method can touch
        // them; the second constructor repeats the same setup.
        cardItems = new ArrayList<>();
        allItems = new ArrayList<>();
        cards = new ArrayList<>();
        initView();
    }

    public PaymentOptionsListView(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
        cardItems = new ArrayList<>();
        allItems = new ArrayList<>();
        cards = new ArrayList<>();
        initView();
    }

    /**
     * Builds one saved-card row, with selection and removal handlers bound to this card. The
     * comment text includes the card type from PaymentManager. The row is put into cardItems, the
     * container and allItems, and its icon and checked state are applied later by bindCardItems.
     */
    private void addCardItem(final PaymentCard card) {
        final PaymentOptionsItemView view = new PaymentOptionsItemView(getContext());
        view.setClickListener(v -> onCardSelected(card, v));
        view.setRemoveCardClickListener(v -> onRemoveCardClicked(card, v));
        view.setTitle(card.getTitle());
        view.setComment(getContext().getString(R.string.select_payment_options_card_commission, PaymentManager.getInstance().getCardType()));
        view.setRemoveCardImageVisibility(true);
        cardItems.add(view);
        container.addView(view);
        allItems.add(view);
    }

    private void onCardSelected(final PaymentCard card, View v) {
        // Selects the card by its id in the shared state; the row visuals change only after
        // finishOrNavigate repaints them.
        PaymentManager.getInstance().getPaymentState().selectCard(card.getId());
        finishOrNavigate();
    }

    /**
     * The card is kept in a field because the dialog reports confirmation through
     * onDeleteConfirmed without the card. The cast requires the view's context to be a FragmentActivity.
     */
    private void onRemoveCardClicked(final PaymentCard card, View v) {
        cardToDelete = card;

        CardDeleteDialog dialog = new CardDeleteDialog();
        dialog.setListener(this);
        dialog.show(((FragmentActivity) getContext()).getSupportFragmentManager(), "CARD_DELETE_DIALOG_TAG");
    }

    /**
     * Removes the progress row (if any) and all card rows from the container, and empties
     * cardItems so it can be rebuilt in step with cards.
     */
    private void removeCardItems() {
        container.removeView(updatingItem);
        for (View cardItem : cardItems) {
            container.removeView(cardItem);
        }

        cardItems.clear();
    }

    /**
     * Visa and Mastercard get their brand icon, and any other card gets the generic bank-card
     * icon. In every case an unselected card's icon is tinted with the disabled color, and the
     * check mark is a radio button that is active only for the selected card.
     */
    private void bindCardItem(PaymentCard card, PaymentOptionsItemView item) {
        Drawable drawable;
        boolean isChecked = PaymentManager.getInstance().getPaymentState().isCardSelected(card.getId());
        int imageResourceId = R.drawable.ic_bank_card;
        if (card.isVisa()) {
            imageResourceId = R.drawable.ic_visa;

            drawable = !isChecked
                    ? DrawableUtils.getTintedIconDrawable(imageResourceId, R.color.icon_disabled_color)
                    : getResources().getDrawable(imageResourceId);
        } else if (card.isMastercard()) {
            imageResourceId = R.drawable.ic_mastercard;

            drawable = !isChecked
                    ? DrawableUtils.getTintedIconDrawable(imageResourceId, R.color.icon_disabled_color)
                    : getResources().getDrawable(imageResourceId);
        } else {
            if (isChecked) {
                drawable = DrawableUtils.getIconDrawable(R.drawable.ic_bank_card);
            } else {
                drawable = DrawableUtils.getTintedIconDrawable(imageResourceId, R.color.icon_disabled_color);
            }
        }

        item.setIcon(drawable, false, false);
        item.setActiveTitle(isChecked);
        item.setCheckIcon(isChecked
                ? DrawableUtils.getCheckIconDrawable(R.drawable.icon_radio_button_active)
                : ContextCompat.getDrawable(getContext(), R.drawable.icon_radio_button_inactive)
        );
    }

    private void onBonusClicked(View v) {
        // Bonus is toggled rather than selected, so it can combine with another choice; only the
        // bonus row is repainted and finishOrNavigate is not called.
        PaymentManager.getInstance().getPaymentState().toggleBonus();

        updateBonusItem();
    }

    private void onCashClicked(View v) {
        PaymentManager.getInstance().getPaymentState().selectCash();

        finishOrNavigate();
    }

    private void onCashlessClicked(View v) {
        PaymentManager.getInstance().getPaymentState().selectCashless();

        finishOrNavigate();
    }

    private void onGooglePayClicked(View v) {
        // Google Pay needs an authorized user; otherwise a toast is shown and the selection stays
        // as it was.
        if (!AppSettings.getInstance().isAuthorized()) {
            Toast.makeText(getContext(), R.string.auth_required, Toast.LENGTH_SHORT).show();
            return;
        }

        PaymentManager.getInstance().getPaymentState().selectGooglePay();

        finishOrNavigate();
    }

    private void finishOrNavigate() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        PaymentState paymentState = paymentManager.getPaymentState();
        // Saves the selection once if it is not yet saved, so each selection handler persists its
        // change before the UI reacts.
        if (!paymentState.isSaved()) {
            paymentState.save();
        }

        // On the finish-order screen with tips enabled, the host takes over through onFinish.
        // Otherwise the rows are repainted in place. The screen field must be set, or equals
        // throws here.
        if (screen.equals(ScreenType.FINISH_ORDER_SCREEN) && paymentManager.isTipsEnabled()) {
            listener.onFinish();
        } else {
            updateAllItems();
            bindCardItems();
        }

        // Runs on both branches, so the host always learns that the selection changed.
        listener.onOptionsUpdated();
    }

    private void onAddCardClicked(PaymentManager paymentManager, View v) {
        // A limit of 0 means no limit. For example, with a limit of 3 and 3 saved cards, 3 >= 3
        // shows the limit toast and nothing is added.
        int limit = paymentManager.getCardLimit();
        if (limit != 0 && paymentManager.getCardCount() >= limit) {
            Toast.makeText(getContext(), R.string.activity_add_card_limit, Toast.LENGTH_SHORT).show();
            return;
        }

        // Disables the add-card row while the add flow runs; the error, success, unauthorized and
        // agreement paths re-enable it.
        updateAddCardItem(false);
        tryAddCard();
    }

    private void tryAddCard() {
        if (!AppSettings.getInstance().isAuthorized()) {
            Toast.makeText(getContext(), R.string.auth_required, Toast.LENGTH_SHORT).show();
            // Re-enables the row that onAddCardClicked just disabled, because no add flow was
            // started.
            updateAddCardItem(true);
        } else {
            addCard();
        }
    }

    private void onAddCardError(Throwable throwable) {
        // Rebuilds the card rows even on failure, so the list leaves any progress row and shows
        // the manager's current cards.
        reloadCards();

        Toast.makeText(getContext(), R.string.activity_add_card_error, Toast.LENGTH_SHORT).show();
        ErrorLogger.getInstance().log(throwable);

        updateAddCardItem(true);
    }

    private void onAddCardResult(boolean isResult) {
        // Card rows are rebuilt for any result, but the success toast and re-enabling of the
        // add-card row happen only when the result is true.
        reloadCards();

        if (isResult) {
            Toast.makeText(getContext(), R.string.activity_add_card_success, Toast.LENGTH_SHORT).show();
            updateAddCardItem(true);
        }
    }

    /**
     * The Boolean value is ignored; any emission is treated as a finished deletion.
     */
    private void onCardDeleted(Boolean cardDeleted) throws Exception {
        refreshAfterDelete();
    }

    private void onDeleteCardError(Throwable throwable) {
        reloadCards();

        Toast.makeText(getContext(), R.string.activity_delete_card_error, Toast.LENGTH_SHORT).show();
        ErrorLogger.getInstance().log(throwable);
    }

    /**
     * After rebuilding the card rows, the selection is reset to cash whichever card was removed;
     * finishOrNavigate then saves it and notifies the host.
     */
    private void refreshAfterDelete() {
        reloadCards();

        PaymentManager.getInstance().getPaymentState().selectCash();

        finishOrNavigate();

        Toast.makeText(getContext(), R.string.activity_delete_card_success, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onDetachedFromWindow() {
        String currentPaymentProviderId = PaymentManager.getInstance().getPaymentState().getProviderId();
        // Reports whether the selected payment provider changed while the view was shown
        boolean needFillNotPortableFlags = !currentPaymentProviderId.equals(paymentProviderId);

        // Pairs with the onOpen call in initView.
        ParametersReceiver.getInstance().onClose(needFillNotPortableFlags);

        // Disposing stops pending bonus and card subscriptions, so their callbacks no longer touch
        // this view after detach.
        disposables.dispose();
        super.onDetachedFromWindow();
    }

    private void initView() {
        // Inflates the layout into this view (attachToRoot is true), so root is this view and the
        // container is found inside it.
        final View root = LayoutInflater.from(getContext()).inflate(R.layout.layout_payment_options_list_view, this, true);
        container = root.findViewById(R.id.payment_options_list_layout);
        final PaymentManager paymentManager = PaymentManager.getInstance();
        // Snapshot of the provider at creation, used on detach to tell whether the user switched
        // provider.
        paymentProviderId = paymentManager.getPaymentState().getProviderId();

        ParametersReceiver.getInstance().onOpen();
    }

    public void setListener(PaymentOptionsListener listener) {
        this.listener = listener;
    }

    public void setViewState(ScreenType screen) {
        this.screen = screen;
    }

    /**
     * Scrolls only when the container sits directly in a ScrollView. The 500 ms postDelayed runs
     * the scroll on a later pass of the message loop, after the rows just added.
     */
    private void scrollToBottom() {
        if (container.getParent() instanceof ScrollView) {
            final ScrollView parent = (ScrollView) container.getParent();
            parent.postDelayed(() -> parent.fullScroll(View.FOCUS_DOWN), 500);
        }
    }

    /**
     * Repaints bonus, cashless, cash and Google Pay rows from the current state, then the
     * dividers; the add-card row and card rows are handled separately.
     */
    private void updateAllItems() {
        updateBonusItem();
        updateCashlessItem();
        updateCashItem();
        updateGooglePayItem();
        updateItemDividers();
    }

    /**
     * Every row except the last in allItems shows a divider. For example, with 4 rows, indices 0
     * to 2 get dividers (i < 3) and index 3 does not.
     */
    private void updateItemDividers() {
        if (allItems.isEmpty()) {
            return;
        }

        int itemCount = allItems.size();
        for (int i = 0; i < itemCount; i++) {
            PaymentOptionsItemView item = allItems.get(i);
            if (item != null) {
                item.setDividerVisible(i < itemCount - 1);
            }
        }
    }

    private void updateBonusItem() {
        // The bonus row is shown only when card payment can be used.
        final boolean isCardBonusVisible = PaymentManager.getInstance().canUseCardPayment();
        bonusItem.setVisibility(isCardBonusVisible ? View.VISIBLE : View.GONE);

        // On the main screen the row works as a checkbox toggle, shown with check icons instead of
        // radio buttons. On the finish-order screen it is hidden even when card payment is usable.
        // On any other screen it stays visible with its earlier look.
        if (isCardBonusVisible) {
            if (screen.equals(ScreenType.MAIN_SCREEN)) {
                final boolean isBonusActive = PaymentManager.getInstance().getPaymentState().isBonusSelected();
                final Drawable icon = isBonusActive
                        ? DrawableUtils.getIconDrawable(R.drawable.ic_bonus)
                        : DrawableUtils.getTintedIconDrawable(R.drawable.ic_bonus, R.color.icon_disabled_color);

                bonusItem.setIcon(icon, false, false);
                bonusItem.setCheckIcon(isBonusActive
                        ? DrawableUtils.getCheckIconDrawable(R.drawable.icon_chek_active)
                        : ContextCompat.getDrawable(getContext(), R.drawable.icon_chek_inactive)
                );

                bonusItem.setActiveTitle(isBonusActive);
                bonusItem.setActiveAmount(isBonusActive);
            } else if (screen.equals(ScreenType.FINISH_ORDER_SCREEN)) {
                bonusItem.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Safe to call before the row exists: when card payment is not allowed, addCardItem stays null
     * and this does nothing. The disabled state tints the icons and turns off clicks, so a second
     * add cannot start while one runs.
     */
    private void updateAddCardItem(boolean isEnabled) {
        if (addCardItem != null) {
            addCardItem.setTitle(R.string.select_payment_options_add_card);
            if (isEnabled) {
                addCardItem.setIcon(DrawableUtils.getIconDrawable(R.drawable.ic_add_card), false, false);
                addCardItem.setActiveTitle(true);
                addCardItem.setCheckIcon(DrawableUtils.getCheckIconDrawable(R.drawable.icon_plus_button_active));
                addCardItem.setClickable(true);
            } else {
                addCardItem.setIcon(DrawableUtils.getTintedIconDrawable(R.drawable.ic_add_card, R.color.icon_disabled_color), false, false);
                addCardItem.setActiveTitle(false);
                addCardItem.setCheckIcon(DrawableUtils.getTintedCheckIconDrawable(R.drawable.icon_plus_button_active, R.color.footer_button_view_disabled_color));
                addCardItem.setClickable(false);
            }
        }
    }

    private void updateCashItem() {
        // Uses the same condition as addCashItem, which creates cashItem only then, so this block
        // never runs on a null row.
        if (!PaymentManager.getInstance().isEntityOrderPayable()) {
            final boolean isCashActive = PaymentManager.getInstance().getPaymentState().isCashSelected();
            final Drawable icon = isCashActive
                    ? DrawableUtils.getIconDrawable(R.drawable.ic_cash)
                    : DrawableUtils.getTintedIconDrawable(R.drawable.ic_cash, R.color.icon_disabled_color);

            cashItem.setIcon(icon, false, false);
            cashItem.setActiveTitle(isCashActive);
            cashItem.setCheckIcon(isCashActive
                    ? DrawableUtils.getCheckIconDrawable(R.drawable.icon_radio_button_active)
                    : ContextCompat.getDrawable(getContext(), R.drawable.icon_radio_button_inactive)
            );
        }
    }

    private void updateCashlessItem() {
        // The row is shown when the order is allowed, and counts as active for plain cashless or
        // corporate cashless selection.
        final boolean isCashlessVisible = PaymentManager.getInstance().isOrderAllowed();

        final boolean isCashlessActive = PaymentManager.getInstance().getPaymentState().isCashlessSelected()
                || PaymentManager.getInstance().getPaymentState().isCorporateCashlessSelected();

        cashlessItem.setVisibility(isCashlessVisible ? View.VISIBLE : View.GONE);

        cashlessItem.setIcon(isCashlessActive
                        ? DrawableUtils.getIconDrawable(R.drawable.ic_beznal)
                        : DrawableUtils.getTintedIconDrawable(R.drawable.ic_beznal, R.color.icon_disabled_color),
                false, true);
        cashlessItem.setActiveTitle(isCashlessActive);
        cashlessItem.setCheckIcon(isCashlessActive
                ? DrawableUtils.getCheckIconDrawable(R.drawable.icon_radio_button_active)
                : ContextCompat.getDrawable(getContext(), R.drawable.icon_radio_button_inactive)
        );
    }

    private void loadBonuses() {
        // Shows progress on the bonus and cashless rows until onBonusesLoaded clears it; an error
        // is only logged.
        bonusItem.setBonusProgress(true);
        cashlessItem.setBonusProgress(true);
        final io.reactivex.disposables.Disposable disposable = OrderManager.getInstance().getBonuses()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::onBonusesLoaded, e -> ErrorLogger.getInstance().log(e));
        disposables.add(disposable);
    }

    /**
     * The loaded list is not read; amounts are taken from PaymentManager and the current order.
     */
    private void onBonusesLoaded(List bonuses) throws Exception {
        bonusItem.setBonusProgress(false);
        cashlessItem.setBonusProgress(false);

        updateBonusAmount();
        updateCashlessAmount();
    }

    private void updateBonusAmount() {
        if (OrderManager.getInstance().isOrderLoaded()) {
            bonusItem.setAmount(PaymentManager.getInstance().getBonusAmount());
        } else {
            // Without a loaded order the bonus amount is cleared to an empty string.
            bonusItem.setAmount("");
        }
    }

    private void updateCashlessAmount() {
        final Order order = OrderManager.getInstance().getCurrentOrder();
        // With no current order the cashless amount is left as it is.
        if (order == null) {
            return;
        }

        if (order.isCashless()) {
            // The server setting picks between formatAmount and formatPrice for the order cost. A
            // non-cashless order clears the amount with null.
            final String cost = ServerSettings.getInstance().useFormattedPrice()
                    ? PaymentManager.getInstance().formatAmount(order.getCost())
                    : PaymentManager.getInstance().formatPrice(order.getCost());

            cashlessItem.setAmount(cost);
        } else {
            cashlessItem.setAmount(null);
        }
    }

    private void addGooglePayItem() {
        // Google Pay is added only when the wallet is enabled, so googlePayItem stays null
        // otherwise; updateGooglePayItem checks for that.
        if (PaymentManager.getInstance().isWalletEnabled()) {
            googlePayItem = new PaymentOptionsItemView(getContext());
            googlePayItem.setTitle("Google Pay");
            googlePayItem.setRemoveCardImageVisibility(false);
            googlePayItem.setClickListener(this::onGooglePayClicked);
            container.addView(googlePayItem);

            final boolean isGooglePayActive = PaymentManager.getInstance().getPaymentState().isGpayPayment();

            googlePayItem.setActiveTitle(isGooglePayActive);
            allItems.add(googlePayItem);
        }
    }

    private void addBonusItem() {
        bonusItem = new PaymentOptionsItemView(getContext());
        bonusItem.setTitle(R.string.select_payment_options_bonus);
        // The click handler exists only on the main screen, so on other screens the bonus row
        // cannot be toggled.
        if (screen.equals(ScreenType.MAIN_SCREEN)) {
            bonusItem.setClickListener(this::onBonusClicked);
        }
        container.addView(bonusItem);
        bonusItem.setRemoveCardImageVisibility(false);
        allItems.add(bonusItem);
    }

    private void addCashlessItem() {
        cashlessItem = new PaymentOptionsItemView(getContext());
        OrderManager orderManager = OrderManager.getInstance();
        // A loaded, non-null order gives the row its title. When no order is loaded, the generic
        // cashless string is used. When the order is loaded but null, the row has no title.
        if (orderManager.isOrderLoaded()) {
            Order order = orderManager.getCurrentOrder();
            if (order != null) {
                cashlessItem.setTitle(order.getTitle());
            }
        } else {
            cashlessItem.setTitle(getContext().getString(R.string.select_payment_options_cashless, ""));
        }
        cashlessItem.setClickListener(this::onCashlessClicked);
        container.addView(cashlessItem);
        // Starts with no amount; updateCashlessAmount fills it once bonuses load.
        cashlessItem.setAmount(null);
        cashlessItem.setRemoveCardImageVisibility(false);
        allItems.add(cashlessItem);
    }

    private void addCashItem() {
        if (!PaymentManager.getInstance().isEntityOrderPayable()) {
            cashItem = new PaymentOptionsItemView(getContext());
            cashItem.setTitle(R.string.select_payment_options_cash);
            cashItem.setClickListener(this::onCashClicked);
            container.addView(cashItem);
            cashItem.setRemoveCardImageVisibility(false);
            allItems.add(cashItem);
        }
    }

    @Override
    public void onDeleteConfirmed() {
        // Uses the card stored in onRemoveCardClicked, then shows the progress row and waits for
        // the manager's update stream.
        PaymentManager.getInstance().deleteCard(cardToDelete);
        showUpdatingCardsItem();
        getDeletingCardUpdates();
    }

    private void getAddingCardUpdates() {
        // Emits Booleans handled by onAddCardResult; errors go to onAddCardError. The disposable
        // is kept for disposal on detach.
        final io.reactivex.disposables.Disposable disposable = PaymentManager.getInstance().getCardsSubject()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::onAddCardResult, this::onAddCardError);
        disposables.add(disposable);
    }

    private void getDeletingCardUpdates() {
        // Emissions are handled as deletion results by onCardDeleted, and errors by
        // onDeleteCardError.
        final io.reactivex.disposables.Disposable disposable = PaymentManager.getInstance().getAddCardSubject()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::onCardDeleted, this::onDeleteCardError);
        disposables.add(disposable);
    }

    private void reloadCards() {
        // Guards against rebuilding the card list while it is already being rebuilt
        if (!isRefreshingCards) {
            isRefreshingCards = true;
            // Takes the manager's current card list, then tears down and recreates one row per
            // card in the same order, so bindCardItems can pair them by index.
            cards = PaymentManager.getInstance().getCards();
            removeCardItems();
            for (PaymentCard item : cards) {
                addCardItem(item);
            }
            bindCardItems();
            isRefreshingCards = false;
        }
    }

    private void bindCardItems() {
        // Does nothing when either list is empty; otherwise it relies on reloadCards having built
        // one row per card in matching order.
        if (cards.size() != 0 && cardItems.size() != 0) {
            for (int i = 0; i < cards.size(); i++) {
                bindCardItem(cards.get(i), cardItems.get(i));
            }
        }
    }

    private void addAddCardItemIfAllowed() {
        final PaymentManager paymentManager = PaymentManager.getInstance();
        // The add-card row appears only when card payment is allowed and the order is not payable
        // by a legal entity. refreshCards uses the same condition.
        if (paymentManager.isCardPaymentAllowed() && !paymentManager.isEntityOrderPayable()) {
            addCardItem = new PaymentOptionsItemView(getContext());
            updateAddCardItem(true);
            addCardItem.setClickListener(v -> onAddCardClicked(paymentManager, v));
            addCardItem.setRemoveCardImageVisibility(false);
            container.addView(addCardItem);
            allItems.add(addCardItem);
        }
    }

    private void refreshCards() {
        final PaymentManager paymentManager = PaymentManager.getInstance();

        if (paymentManager.isCardPaymentAllowed() && !paymentManager.isEntityOrderPayable()) {
            // While the manager is loading cards, a progress row replaces the cards and the
            // add-result stream is watched. While it is adding a card, the progress row is shown
            // and the stream handled by the deletion path is watched. Otherwise the card rows are
            // rebuilt at once.
            if (paymentManager.isLoadingCards()) {
                showUpdatingCardsItem();
                getAddingCardUpdates();
            } else if (paymentManager.isCardAdding()) {
                showUpdatingCardsItem();
                getDeletingCardUpdates();
            } else {
                reloadCards();
            }
        }
    }

    @Override
    public void populateItems() {
        // Clearing the container and allItems first lets populateItems run again without
        // duplicating rows.
        container.removeAllViews();

        allItems.clear();

        // This order sets the on-screen order: bonus, cashless, cash, add card, the cards (or a
        // progress row), then Google Pay.
        addBonusItem();
        addCashlessItem();
        addCashItem();
        addAddCardItemIfAllowed();
        refreshCards();
        addGooglePayItem();

        // Repaints only after every row exists; loadBonuses then fills the amounts asynchronously.
        updateAllItems();
        loadBonuses();
    }

    private void showUpdatingCardsItem() {
        // A new progress row is created each time, but removeCardItems first drops the one kept in
        // updatingItem, so at most one is in the container.
        removeCardItems();
        updatingItem = new PaymentOptionsItemView(getContext());
        updatingItem.setIcon(DrawableUtils.getTintedIconDrawable(R.drawable.ic_bank_card, R.color.icon_disabled_color), false, false);
        updatingItem.setTitle(R.string.select_payment_options_updating_cards);
        updatingItem.setActiveTitle(false);
        updatingItem.setCardProgress(true);
        updatingItem.setRemoveCardImageVisibility(false);
        container.addView(updatingItem);
    }

    /**
     * The row exists only if isWalletEnabled was true when populateItems ran, so both conditions
     * are checked.
     */
    private void updateGooglePayItem() {
        if (!PaymentManager.getInstance().isWalletEnabled() || googlePayItem == null) {
            return;
        }

        final boolean isGooglePayActive = PaymentManager.getInstance().getPaymentState().isGpayPayment();
        googlePayItem.setActiveTitle(isGooglePayActive);
        googlePayItem.setCheckIcon(isGooglePayActive
                ? DrawableUtils.getCheckIconDrawable(R.drawable.icon_radio_button_active)
                : ContextCompat.getDrawable(getContext(), R.drawable.icon_radio_button_inactive)
        );
        googlePayItem.setIcon(isGooglePayActive
                        ? ContextCompat.getDrawable(getContext(), R.drawable.ic_google_pay_mark_800_gray)
                        : DrawableUtils.getTintedDrawableOnColor(R.drawable.ic_google_pay_mark_800_gray, R.color.icon_disabled_color, Color.WHITE),
                true, false);
    }

    /**
     * Public entry for the add-card flow. It tells the manager to start loading, shows the
     * progress row, subscribes to the result and scrolls down to the new row's position.
     */
    public void startAddingCard() {
        PaymentManager.getInstance().startCardsLoading();
        showUpdatingCardsItem();
        getAddingCardUpdates();
        scrollToBottom();
    }

    private void handleCardAddError(Throwable throwable) throws Exception {
        // When payment is not required the host is told to cancel; otherwise the user must accept
        // the card agreement. The error is logged in both cases.
        if (!PaymentManager.getInstance().isPaymentRequired()) {
            listener.onCancel();
        } else {
            showCardAgreementDialog();
        }

        ErrorLogger.getInstance().log(throwable);
    }

    private void addCard() {
        final CardForGate cardForGate = new CardForGate("", "", "", "");
        // Verification runs on the IO scheduler and delivers its result on the main thread, where
        // onCardOperationResult or handleCardAddError handles it.
        final io.reactivex.disposables.Disposable disposable = PaymentManager.getInstance().verifyCard(cardForGate)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::onCardOperationResult, this::handleCardAddError);

        disposables.add(disposable);
    }

    private void onCardOperationResult(CardVerification result) throws Exception {
        // A CardForGate result follows the same branch as an error. A PaymentCard result opens the
        // agreement dialog only when payment is required. Any other result type is ignored.
        if (result instanceof CardForGate) {
            if (!PaymentManager.getInstance().isPaymentRequired()) {
                listener.onCancel();
            } else {
                showCardAgreementDialog();
            }
        } else if (result instanceof PaymentCard && PaymentManager.getInstance().isPaymentRequired()) {
            showCardAgreementDialog();
        }
    }

    private void showCardAgreementDialog() {
        CardAgreementDialog cardDialog = new CardAgreementDialog();
        // The dialog cannot be cancelled, so the user has to either agree or decline. The cast
        // requires a FragmentActivity context.
        cardDialog.setCancelable(false);
        cardDialog.setListener(getCardAgreementDialogListener());
        cardDialog.show(((FragmentActivity) getContext()).getSupportFragmentManager(), null);
    }

    private CardAgreementDialog.CardAgreementListener getCardAgreementDialogListener() {
        return new CardAgreementDialog.CardAgreementListener() {
            @Override
            public void onAgreed() {
                // Agreeing re-enables the add-card row that onAddCardClicked disabled.
                updateAddCardItem(true);
            }

            @Override
            public void onDeclined() {
                // Declining cancels through the host only when a listener has been set.
                if (listener != null) {
                    listener.onCancel();
                }
            }
        };
    }
}
