/*
 * Fetches the order history as a deferred Single that copies the backend's "data" array into a
 * list.
 */
package ru.zenrenix.taxophone.core.history;

import com.google.gson.JsonElement;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.api.zenrenix.ZenreNixApi;

public class OrderHistoryManager {

    private static final OrderHistoryManager INSTANCE = new OrderHistoryManager();

    public static OrderHistoryManager getInstance() {
        return INSTANCE;
    }

    /**
     * The client's past orders.
     */
    public Single<List<JsonElement>> loadOrders() {
        return Single.fromCallable(() -> {
            List<JsonElement> orders = new ArrayList<>();
            // getAsJsonArray throws IllegalStateException if "data" is not an array. That error,
            // like an IOException, reaches the subscriber as the Single's error.
            for (JsonElement order : ZenreNixApi.data(ZenreNixApi.getInstance().getOrderHistory()).getAsJsonArray()) {
                orders.add(order);
            }
            return orders;
        });
    }
}
