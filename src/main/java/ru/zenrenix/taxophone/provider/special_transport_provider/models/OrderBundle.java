/*
 * Wraps one bundle item and exposes only its title, reading it from the wrapped item each time it
 * is asked.
 */
package ru.zenrenix.taxophone.provider.special_transport_provider.models;

import ru.zenrenix.taxophone.provider.special_transport_provider.models.bundles.OrderItem;

/**
 * The bundle that the bundle info shows.
 */
public class OrderBundle {

    private final OrderItem item;

    public OrderBundle(OrderItem item) {
        this.item = item;
    }

    public String getTitle() {
        return item.getTitle();
    }
}
