/*
 * Holds a bundle's id, its title and a crew list created empty with each instance. The getter
 * always hands out that same list, so additions made through it are what the bundle later shows.
 */
package ru.zenrenix.taxophone.provider.special_transport_provider.models.bundles;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransportOrder;

/**
 * A bundle of special transport orders, as the bundle history lists it.
 */
public class OrderItem {

    private long id;
    private String title;
    private final List<SpecialTransportOrder> crews = new ArrayList<>();

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    /**
     * The crews of the bundle's orders, which DataStore.fetchCrews adds.
     */
    public List<SpecialTransportOrder> getCrews() {
        return crews;
    }
}
