/*
 * Delegates to OrderManager and keeps no state of its own, so every call reflects OrderManager at
 * that moment.
 */
package ru.zenrenix.taxophone.core.taxiorder;

import java.util.Collections;
import java.util.List;

import ru.zenrenix.taxophone.core.order.OrderManager;
import ru.zenrenix.taxophone.core.taxiorder.models.TaxiOrder;

/**
 * The taxi's view of the client's order: the current order that OrderManager loaded.
 */
public class TaxiOrderManager {

    private static final TaxiOrderManager INSTANCE = new TaxiOrderManager();

    public static TaxiOrderManager getInstance() {
        return INSTANCE;
    }

    public boolean isActive() {
        return OrderManager.getInstance().isOrderActive();
    }

    public TaxiOrder getCurrentOrder() {
        return OrderManager.getInstance().getCurrentOrder();
    }

    public List<TaxiOrder> getOrders() {
        TaxiOrder order = getCurrentOrder();
        // With no current order the result is null, not an empty list; otherwise it is an
        // unmodifiable one-element list.
        return order != null ? Collections.singletonList(order) : null;
    }
}
