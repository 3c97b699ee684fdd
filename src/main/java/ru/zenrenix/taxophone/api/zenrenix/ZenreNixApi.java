/*
 * Builds Retrofit clients and the taxi backend's blocking endpoint calls, and unwraps their
 * answers. PaymentApi also uses create, so both clients share the same Gson conversion.
 * getInstance rebuilds this client when the server URL setting changes. Callers run a method here,
 * then pass the Response to data(), which turns every failure into an IOException and returns the
 * "data" element.
 */
package ru.zenrenix.taxophone.api.zenrenix;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;

import ru.zenrenix.taxophone.core.settings.AppSettings;

/**
 * The taxi service's backend. The base URL is the setting AppSettings.getServerUrl(); the client
 * is rebuilt when it changes. Each answer is a JSON object with its payload under "data".
 */
public class ZenreNixApi {

    /**
     * No endpoint sends an auth header except postFinalPayment, which sends its key as X-Vtm-Key.
     */
    interface Service {
        @POST("final_payments")
        Call<JsonObject> postFinalPayment(@Header("X-Vtm-Key") String vtmKey, @Body JsonObject body);

        @GET("orders/current")
        Call<JsonObject> getCurrentOrder();

        @GET("crew_types")
        Call<JsonObject> getCrewTypes();

        @GET("bonuses")
        Call<JsonObject> getBonuses();

        @GET("history")
        Call<JsonObject> getOrderHistory();

        @GET("news")
        Call<JsonObject> getNews();

        @GET("discounts")
        Call<JsonObject> getDiscounts();

        // order bundles (bundle history)
        @GET("bundles")
        Call<JsonObject> getBundles();

        /**
         * Ids are longs written into the path as text; for example, id 42 requests bundles/42
         * relative to the base URL.
         */
        @GET("bundles/{id}")
        Call<JsonObject> getBundle(@Path("id") long id);

        @GET("special_transport_orders")
        Call<JsonObject> getSpecialTransportOrders();

        @GET("special_transport_orders/{id}")
        Call<JsonObject> getSpecialTransportOrder(@Path("id") long id);
    }

    /**
     * The cached client. getInstance compares its baseUrl with the setting to decide whether to
     * rebuild.
     */
    private static ZenreNixApi instance;

    private final String baseUrl;
    private final Service service;

    private ZenreNixApi(String baseUrl) {
        this.baseUrl = baseUrl;
        this.service = create(baseUrl, Service.class);
    }

    /**
     * A Retrofit client of the API at baseUrl, with JSON bodies.
     */
    public static <T> T create(String baseUrl, Class<T> api) {
        // A new Retrofit instance is built on every call. Retrofit rejects a base URL whose path
        // does not end in "/", so the URL settings must keep the trailing slash.
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(api);
    }

    /**
     * Rebuilds only when the URL differs. Callers keep whichever instance they were given.
     */
    public static synchronized ZenreNixApi getInstance() {
        String baseUrl = AppSettings.getInstance().getServerUrl();
        if (instance == null || !instance.baseUrl.equals(baseUrl)) {
            instance = new ZenreNixApi(baseUrl);
        }
        return instance;
    }

    /**
     * The "data" of a successful answer; IOException for any other.
     */
    public static JsonElement data(Response<JsonObject> response) throws IOException {
        // Each check covers a different failure: no response, a non-2xx status, an empty body, or
        // a body without "data". A 200 answer that carries only an error object therefore also
        // becomes an IOException. A "data" that is present but JSON null passes the checks and is
        // returned as JsonNull, which OrderManager reads as no current order.
        if (response == null || !response.isSuccessful() || response.body() == null || !response.body().has("data")) {
            throw new IOException("response error");
        }
        return response.body().get("data");
    }

    public Response<JsonObject> postFinalPayment(String vtmKey, JsonObject body) throws IOException {
        return service.postFinalPayment(vtmKey, body).execute();
    }

    public Response<JsonObject> getCurrentOrder() throws IOException {
        return service.getCurrentOrder().execute();
    }

    public Response<JsonObject> getCrewTypes() throws IOException {
        return service.getCrewTypes().execute();
    }

    public Response<JsonObject> getBonuses() throws IOException {
        return service.getBonuses().execute();
    }

    public Response<JsonObject> getOrderHistory() throws IOException {
        return service.getOrderHistory().execute();
    }

    public Response<JsonObject> getNews() throws IOException {
        return service.getNews().execute();
    }

    public Response<JsonObject> getDiscounts() throws IOException {
        return service.getDiscounts().execute();
    }

    // order bundles (bundle history)

    public Response<JsonObject> getBundles() throws IOException {
        return service.getBundles().execute();
    }

    /**
     * The bundle with its orders ("orders").
     */
    public Response<JsonObject> getBundle(long id) throws IOException {
        return service.getBundle(id).execute();
    }

    /**
     * Every special transport order, each with its bundle ("bundle_id") and crews ("crews").
     */
    public Response<JsonObject> getSpecialTransportOrders() throws IOException {
        return service.getSpecialTransportOrders().execute();
    }

    public Response<JsonObject> getSpecialTransportOrder(long id) throws IOException {
        return service.getSpecialTransportOrder(id).execute();
    }
}
