/*
 * Holds the special-transport bundle history for the whole process. fetchBundles loads the bundle
 * list, and fetchCrews then merges crews from the special-transport orders into those same bundle
 * objects. fetchOrderDetails loads one bundle's orders. The bundle and order being shown are kept
 * here too, and clear resets all three. Each fetch is a lazy Single that calls the backend only
 * when subscribed, on the subscriber's scheduler.
 */
package ru.zenrenix.taxophone.core.specialtransport;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import io.reactivex.Single;

import java.util.Arrays;
import java.util.List;

import ru.zenrenix.taxophone.api.zenrenix.ZenreNixApi;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransportOrder;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.bundles.OrderItem;

/**
 * The order bundles of the bundle history and the bundle and order it shows, loaded from the
 * backend.
 */
public class DataStore {

    private static final DataStore INSTANCE = new DataStore();

    /**
     * Volatile because the fetches assign these fields on background threads while other threads
     * read them.
     */
    private volatile List<OrderItem> bundles;
    private volatile OrderItem currentBundle;
    private volatile SpecialTransportOrder specialTransportOrder;

    public static DataStore getInstance() {
        return INSTANCE;
    }

    public Single<List<OrderItem>> fetchBundles() {
        return Single.fromCallable(() -> {
            JsonElement data = ZenreNixApi.data(ZenreNixApi.getInstance().getBundles());
            // Arrays.asList gives a fixed-size list: its items can be changed, but none added or
            // removed.
            bundles = Arrays.asList(new Gson().fromJson(data, OrderItem[].class));
            return bundles;
        });
    }

    /**
     * Adds the crews of each special transport order to the loaded bundle it belongs to; the
     * result is the loaded bundles.
     */
    public Single<List<OrderItem>> fetchCrews() {
        return Single.fromCallable(() -> {
            JsonElement data = ZenreNixApi.data(ZenreNixApi.getInstance().getSpecialTransportOrders());
            SpecialTransportOrder[] orders = new Gson().fromJson(data, SpecialTransportOrder[].class);
            // Must run after fetchBundles has completed, because it walks the list that call
            // stored; after clear, bundles is null again.
            for (OrderItem bundle : bundles) {
                for (SpecialTransportOrder order : orders) {
                    // Every order is checked against every bundle, so a bundle with several orders
                    // gets all their crews. Orders without items add nothing.
                    if (order.getBundleId() == bundle.getId() && order.getItems() != null) {
                        bundle.getCrews().addAll(order.getItems());
                    }
                }
            }
            return bundles;
        });
    }

    /**
     * The orders of the bundle.
     */
    public Single<List<SpecialTransportOrder>> fetchOrderDetails(long bundleId) {
        return Single.fromCallable(() -> {
            JsonElement data = ZenreNixApi.data(ZenreNixApi.getInstance().getBundle(bundleId));
            // Reads the "orders" array inside the bundle's data, not the data itself.
            return Arrays.asList(new Gson().fromJson(data.getAsJsonObject().get("orders"), SpecialTransportOrder[].class));
        });
    }

    public List<OrderItem> getBundles() {
        return bundles;
    }

    public OrderItem getCurrentBundle() {
        return currentBundle;
    }

    public void setCurrentBundle(OrderItem item) {
        currentBundle = item;
    }

    public SpecialTransportOrder getSpecialTransportOrder() {
        return specialTransportOrder;
    }

    public void saveOrder(SpecialTransportOrder order) {
        specialTransportOrder = order;
    }

    public void clear() {
        bundles = null;
        currentBundle = null;
        specialTransportOrder = null;
    }
}
