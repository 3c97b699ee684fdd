/*
 * Loads a bundle's details for a history item as a deferred Single. Nothing is fetched until
 * something subscribes, and the request runs on the subscriber's scheduler.
 */
package ru.zenrenix.taxophone.core.bundles;

import com.google.gson.Gson;

import io.reactivex.Single;

import ru.zenrenix.taxophone.api.zenrenix.ZenreNixApi;
import ru.zenrenix.taxophone.core.bundles.details.Details;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.bundles.OrderItem;

public class BundleRepository {

    private static final BundleRepository INSTANCE = new BundleRepository();

    public static BundleRepository getInstance() {
        return INSTANCE;
    }

    /**
     * A failed or data-less answer reaches the Single as its error, through ZenreNixApi.data.
     */
    public Single<Details> getBundleDetails(OrderItem item) {
        return Single.fromCallable(() ->
                new Gson().fromJson(ZenreNixApi.data(ZenreNixApi.getInstance().getBundle(item.getId())), Details.class));
    }
}
