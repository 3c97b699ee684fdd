/*
 * Turns aggregator card calls into model objects. Each method gets the current PaymentApi, sends
 * the session token and, where it reads a body, unwraps it with ZenreNixApi.data, so a failure
 * reaches the caller as an IOException. All methods block the calling thread, and scheduleLoad can
 * do so for the whole timeout.
 */
package ru.zenrenix.taxophone.core.payment.internal.aggregator;

import androidx.core.util.Pair;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.zenrenix.taxophone.api.payment.PaymentApi;
import ru.zenrenix.taxophone.api.zenrenix.ZenreNixApi;
import ru.zenrenix.taxophone.core.session.SessionManager;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardForGate;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardVerification;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentCard;

/**
 * The user's cards at the payment aggregator.
 */
public class PaymentAggregatorProvider {

    /**
     * Read on every request, so a session change applies to the next call.
     */
    private static String token() {
        return SessionManager.getInstance().getToken();
    }

    /**
     * The stored card that matches the entered one, or the entered card itself when the
     * aggregator knows none.
     */
    public static CardVerification sendCardForVerify(CardForGate card) throws IOException {
        JsonElement data = ZenreNixApi.data(PaymentApi.getInstance().verifyCard(token(), new Gson().toJsonTree(card).getAsJsonObject()));
        return data.isJsonNull() ? card : new Gson().fromJson(data, PaymentCard.class);
    }

    public static List<PaymentCard> fetchCards() throws IOException {
        JsonElement data = ZenreNixApi.data(PaymentApi.getInstance().getCards(token()));
        // Copied into an ArrayList so callers can add or remove entries; the list from
        // Arrays.asList alone is fixed-size.
        return new ArrayList<>(Arrays.asList(new Gson().fromJson(data, PaymentCard[].class)));
    }

    /**
     * Waits, up to timeoutMs, for the number of active cards to differ from cardCount, as when a
     * card added elsewhere arrives. Gives the cards and whether they changed.
     */
    public static Pair<List, Boolean> scheduleLoad(int cardCount, long timeoutMs) throws IOException, InterruptedException {
        // Example: cardCount 2, timeoutMs 5000, and two active cards on every fetch give about
        // five fetches one second apart, then the cards are returned with false. A third active
        // card on any fetch returns at once with true. At least one fetch always runs, even when
        // the timeout is 0.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            List<PaymentCard> cards = fetchCards();
            int active = 0;
            for (PaymentCard card : cards) {
                active += card.isActive() ? 1 : 0;
            }
            if (active != cardCount || System.currentTimeMillis() >= end) {
                return new Pair<>(cards, active != cardCount);
            }
            // An interruption ends the wait and the InterruptedException goes to the caller.
            Thread.sleep(1000);
        }
    }

    /**
     * Binds a tokenized card to the user.
     */
    public static Boolean addCard(String cardId) throws IOException {
        // Reports only whether the HTTP status was successful; the answer body is not read.
        return PaymentApi.getInstance().addCard(token(), cardId).isSuccessful();
    }

    public static Boolean deleteCard(String cardId) throws IOException {
        return PaymentApi.getInstance().deleteCard(token(), cardId).isSuccessful();
    }

    public static PaymentCard tokenizeCard(CardForGate card, String orderId) throws IOException {
        JsonObject body = new Gson().toJsonTree(card).getAsJsonObject();
        body.addProperty("order_id", orderId);
        return new Gson().fromJson(ZenreNixApi.data(PaymentApi.getInstance().tokenizeCard(token(), body)), PaymentCard.class);
    }
}
