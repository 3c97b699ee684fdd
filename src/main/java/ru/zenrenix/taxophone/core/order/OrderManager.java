/*
 * Holds the current order and the bonus total in volatile fields that background loads write and
 * screens read. observeCurrentOrder polls the backend and pushes each loaded order's payment into
 * PaymentManager's payment state, so the payment side relies on this poll running. The special
 * transport helpers fetch one order and follow its bundle id or its items. Every network call here
 * blocks, directly or inside a deferred Rx source, so it has to run off the main thread.
 */
package ru.zenrenix.taxophone.core.order;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import io.reactivex.Flowable;
import io.reactivex.Maybe;
import io.reactivex.Single;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.api.zenrenix.ZenreNixApi;
import ru.zenrenix.taxophone.core.specialtransport.DataStore;
import ru.zenrenix.taxophone.payment.manager.PaymentManager;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransportOrder;

/**
 * The client's current order, loaded from the backend.
 */
public class OrderManager {

    private static final OrderManager INSTANCE = new OrderManager();

    /**
     * Null until a load succeeds, and set back to null when the backend reports no current order.
     */
    private volatile Order currentOrder;
    private volatile double bonusTotal;

    public static OrderManager getInstance() {
        return INSTANCE;
    }

    public Order getCurrentOrder() {
        return currentOrder;
    }

    /**
     * The current order while it runs: not finished, archived or cancelled.
     */
    public Order getActiveOrder() {
        return isOrderActive() ? currentOrder : null;
    }

    public boolean isOrderActive() {
        // Read into a local once, so all the checks test the same order even if a poll replaces
        // the field in the meantime.
        Order order = currentOrder;
        return order != null && !order.isFinished() && !order.isArchived() && !order.isCancelled();
    }

    public String getAccountId() {
        Order order = currentOrder;
        return order != null ? order.getAccountId() : null;
    }

    public OrderPreliminaryInfo getPreliminaryInfo() {
        Order order = currentOrder;
        return order != null ? order.getPreliminaryInfo() : null;
    }

    public boolean isOrderLoaded() {
        return currentOrder != null;
    }

    /**
     * Keeps the id of the last order the client finished.
     */
    public void saveOrder(String orderId) {
        // Written with apply, so the value is in memory at once and reaches the disk later.
        TaxophoneApplication.preferences().edit().putString("last_order_id", orderId).apply();
    }

    /**
     * The client's bonuses; their total is kept for getBonusTotal.
     */
    public Single<List<JsonElement>> getBonuses() {
        return Single.fromCallable(() -> {
            List<JsonElement> bonuses = new ArrayList<>();
            // Example: amounts 100 and 50.5 give a total of 150.5. An item without "amount"
            // throws, and the Single fails without changing the stored total.
            double total = 0;
            for (JsonElement bonus : ZenreNixApi.data(ZenreNixApi.getInstance().getBonuses()).getAsJsonArray()) {
                bonuses.add(bonus);
                total += bonus.getAsJsonObject().get("amount").getAsDouble();
            }
            bonusTotal = total;
            return bonuses;
        });
    }

    public double getBonusTotal() {
        return bonusTotal;
    }

    /**
     * Loads the current order every 5 seconds, starting at once. Each loaded order also fills the
     * order part of the payment state. A tick without a current order emits nothing.
     */
    public Flowable<Order> observeCurrentOrder() {
        // interval ticks on the computation scheduler by default, so each load runs there.
        // flatMapMaybe lets loads overlap if one takes longer than 5 seconds. A failed load ends
        // the stream with its error, so subscribers must resubscribe to keep polling.
        return Flowable.interval(0L, 5L, TimeUnit.SECONDS)
                .flatMapMaybe(tick -> Maybe.fromCallable(this::loadCurrentOrder));
    }

    private Order loadCurrentOrder() throws IOException {
        JsonElement data = ZenreNixApi.data(ZenreNixApi.getInstance().getCurrentOrder());
        // A JSON null "data" means there is no current order. Maybe.fromCallable treats the null
        // return as empty, which is why such a tick emits nothing.
        currentOrder = data.isJsonNull() ? null : new Gson().fromJson(data, Order.class);
        if (currentOrder != null) {
            PaymentManager.getInstance().getPaymentState().setOrderPayment(currentOrder.getPayment());
        }
        return currentOrder;
    }

    /**
     * The orders of the bundle that the special transport order belongs to.
     */
    public Single<List<SpecialTransportOrder>> loadBundleOrders(long orderId) {
        return Single.fromCallable(() -> {
            JsonElement data = ZenreNixApi.data(ZenreNixApi.getInstance().getSpecialTransportOrder(orderId));
            // The bundle id is passed to DataStore.fetchOrderDetails, whose result becomes the
            // Single's list of orders.
            return new Gson().fromJson(data, SpecialTransportOrder.class).getBundleId();
        }).flatMap(DataStore.getInstance()::fetchOrderDetails);
    }

    /**
     * The crews of the special transport order.
     */
    public List<SpecialTransportOrder> loadOrderCrews(long orderId) throws IOException {
        JsonElement data = ZenreNixApi.data(ZenreNixApi.getInstance().getSpecialTransportOrder(orderId));
        return new Gson().fromJson(data, SpecialTransportOrder.class).getItems();
    }
}
