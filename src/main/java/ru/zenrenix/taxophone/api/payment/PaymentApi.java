/*
 * Wraps the payment aggregator's REST endpoints as blocking calls. Each public method builds a
 * Retrofit call from the inner Service interface, executes it on the calling thread and returns
 * the raw Response. getInstance reads the URL setting on every call and replaces the cached client
 * when the URL differs, so callers should fetch the instance for each use rather than hold on to
 * it. Callers send the session token as the Authorization header and usually unwrap the body with
 * ZenreNixApi.data.
 */
package ru.zenrenix.taxophone.api.payment;

import com.google.gson.JsonObject;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

import ru.zenrenix.taxophone.api.zenrenix.ZenreNixApi;
import ru.zenrenix.taxophone.core.settings.AppSettings;

/**
 * The payment aggregator's HTTP API. The base URL is the setting AppSettings.getPaymentApiUrl();
 * the client is rebuilt when it changes.
 */
public class PaymentApi {

    interface Service {
        @GET("payments/{id}")
        Call<JsonObject> getPayment(@Header("Authorization") String token, @Path("id") String paymentId);

        @POST("payments/{id}/confirm")
        Call<JsonObject> confirmPayment(@Header("Authorization") String token, @Path("id") String paymentId, @Body JsonObject body);

        @GET("orders/{id}/payment")
        Call<JsonObject> getOrderPayment(@Header("Authorization") String token, @Path("id") String orderId);

        /**
         * The card-scoped calls take the card id before the token, unlike the other calls, so keep
         * the argument order in mind.
         */
        @POST("cards/{card}/payments")
        Call<JsonObject> createOrderPayment(@Path("card") String cardId, @Header("Authorization") String token, @Body JsonObject body);

        @PUT("cards/{card}/payments")
        Call<JsonObject> updatePayment(@Path("card") String cardId, @Header("Authorization") String token, @Body JsonObject body);

        @POST("payments")
        Call<JsonObject> createPayment(@Header("Authorization") String token, @Body JsonObject body);

        @DELETE("cards/{card}/payments")
        Call<JsonObject> cancelPayment(@Path("card") String cardId, @Header("Authorization") String token);

        @PUT("cards/{card}/order")
        Call<JsonObject> updateOrderPayment(@Path("card") String cardId, @Header("Authorization") String token, @Body JsonObject body);

        @GET("cards")
        Call<JsonObject> getCards(@Header("Authorization") String token);

        @GET("cards/{card}")
        Call<JsonObject> getCard(@Header("Authorization") String token, @Path("card") String cardId);

        @POST("cards")
        Call<JsonObject> tokenizeCard(@Header("Authorization") String token, @Body JsonObject body);

        @POST("cards/verify")
        Call<JsonObject> verifyCard(@Header("Authorization") String token, @Body JsonObject body);

        @POST("cards/{card}/bind")
        Call<JsonObject> addCard(@Header("Authorization") String token, @Path("card") String cardId);

        @DELETE("cards/{card}")
        Call<JsonObject> deleteCard(@Header("Authorization") String token, @Path("card") String cardId);

        @GET("token")
        Call<JsonObject> fetchToken(@Header("Authorization") String token);
    }

    /**
     * The client for the URL that was read last. When the setting changes it is replaced as a
     * whole, never mutated.
     */
    private static PaymentApi instance;

    /**
     * The URL this client was built for. getInstance compares it with the setting on every call.
     */
    private final String baseUrl;
    private final Service service;

    private PaymentApi(String baseUrl) {
        this.baseUrl = baseUrl;
        this.service = ZenreNixApi.create(baseUrl, Service.class);
    }

    /**
     * Synchronized so that the check and the replacement happen as one step. Example: the setting
     * changes from A to B, so the next call builds a client for B, and later calls that still read
     * B get that same object. A caller that still holds the old object keeps using A.
     */
    public static synchronized PaymentApi getInstance() {
        String baseUrl = AppSettings.getInstance().getPaymentApiUrl();
        if (instance == null || !instance.baseUrl.equals(baseUrl)) {
            instance = new PaymentApi(baseUrl);
        }
        return instance;
    }

    /**
     * Blocks until the answer arrives, so run it off the main thread. A non-2xx status still
     * returns a Response; only transport failures throw IOException. The same holds for every
     * method below.
     */
    public Response<JsonObject> getPayment(String token, String paymentId) throws IOException {
        return service.getPayment(token, paymentId).execute();
    }

    public Response<JsonObject> confirmPayment(String token, String paymentId, JsonObject body) throws IOException {
        return service.confirmPayment(token, paymentId, body).execute();
    }

    public Response<JsonObject> getOrderPayment(String token, String orderId) throws IOException {
        return service.getOrderPayment(token, orderId).execute();
    }

    /**
     * The card id comes first here, as in the Service declaration, and the same order is used by
     * the other card-path methods.
     */
    public Response<JsonObject> createOrderPayment(String cardId, String token, JsonObject body) throws IOException {
        return service.createOrderPayment(cardId, token, body).execute();
    }

    public Response<JsonObject> updatePayment(String cardId, String token, JsonObject body) throws IOException {
        return service.updatePayment(cardId, token, body).execute();
    }

    public Response<JsonObject> createPayment(String token, JsonObject body) throws IOException {
        return service.createPayment(token, body).execute();
    }

    public Response<JsonObject> cancelPayment(String cardId, String token) throws IOException {
        return service.cancelPayment(cardId, token).execute();
    }

    public Response<JsonObject> updateOrderPayment(String cardId, String token, JsonObject body) throws IOException {
        return service.updateOrderPayment(cardId, token, body).execute();
    }

    public Response<JsonObject> getCards(String token) throws IOException {
        return service.getCards(token).execute();
    }

    public Response<JsonObject> getCard(String token, String cardId) throws IOException {
        return service.getCard(token, cardId).execute();
    }

    public Response<JsonObject> tokenizeCard(String token, JsonObject body) throws IOException {
        return service.tokenizeCard(token, body).execute();
    }

    public Response<JsonObject> verifyCard(String token, JsonObject body) throws IOException {
        return service.verifyCard(token, body).execute();
    }

    /**
     * Binds an already tokenized card id with a POST that has no body.
     */
    public Response<JsonObject> addCard(String token, String cardId) throws IOException {
        return service.addCard(token, cardId).execute();
    }

    public Response<JsonObject> deleteCard(String token, String cardId) throws IOException {
        return service.deleteCard(token, cardId).execute();
    }

    /**
     * Sends the session token and gets back an answer whose data holds a "token" field, which
     * PaymentTokenProvider reads.
     */
    public Response<JsonObject> fetchToken(String token) throws IOException {
        return service.fetchToken(token).execute();
    }
}
