/*
 * Keeps the user's payment cards as one JSON array in the app's shared preferences, which is read
 * and rewritten whole on every change. getCachedCards decodes the array, the change methods edit
 * that copy, and store writes it back. requestCard fetches one card from the payment API with the
 * session token, then goes through saveCard. Nothing is held in memory between calls, so each
 * method sees the last stored list.
 */
package ru.zenrenix.taxophone.core.payment.internal.storage;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.api.payment.PaymentApi;
import ru.zenrenix.taxophone.api.zenrenix.ZenreNixApi;
import ru.zenrenix.taxophone.core.session.SessionManager;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentCard;

/**
 * The user's cards as last loaded from the aggregator, kept in settings.
 */
public class PaymentRepository {

    /**
     * Preferences key that holds the JSON array. clear removes it, which makes getCachedCards
     * return null again.
     */
    private static final String CARDS = "cached_cards";

    /**
     * Null until cards were stored.
     */
    public static List<PaymentCard> getCachedCards() {
        String json = TaxophoneApplication.preferences().getString(CARDS, null);
        // The Gson array is copied into an ArrayList because Arrays.asList is fixed-size, and
        // removeCard needs Iterator.remove.
        return json != null ? new ArrayList<>(Arrays.asList(new Gson().fromJson(json, PaymentCard[].class))) : null;
    }

    private static void store(List cards) {
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // the next getCachedCards already sees the new list.
        TaxophoneApplication.preferences().edit().putString(CARDS, new Gson().toJson(cards)).apply();
    }

    public static int getCardCount() {
        List<PaymentCard> cards = getCachedCards();
        return cards != null ? cards.size() : 0;
    }

    /**
     * Replaces a stored card with the same id.
     */
    public static void saveCard(PaymentCard card) {
        List<PaymentCard> cards = getCachedCards();
        if (cards == null) {
            cards = new ArrayList<>();
        }
        // Removing first keeps ids unique, and the card then goes to the end: saving B into [A, B,
        // C] gives [A, C, B].
        removeCard(cards, card.getId());
        cards.add(card);
        store(cards);
    }

    private static void removeCard(List<PaymentCard> cards, String cardId) {
        for (Iterator<PaymentCard> iterator = cards.iterator(); iterator.hasNext(); ) {
            // Removes every card with that id, not only the first.
            if (iterator.next().getId().equals(cardId)) {
                iterator.remove();
            }
        }
    }

    public static void deleteCard(String cardId) {
        List<PaymentCard> cards = getCachedCards();
        // With nothing stored there is nothing to delete, and nothing is written.
        if (cards != null) {
            removeCard(cards, cardId);
            store(cards);
        }
    }

    /**
     * Loads the card from the aggregator and stores it.
     */
    public static PaymentCard requestCard(String cardId) throws IOException {
        // If the request throws, saveCard is not reached and the stored list stays unchanged.
        PaymentCard card = new Gson().fromJson(ZenreNixApi.data(
                PaymentApi.getInstance().getCard(SessionManager.getInstance().getToken(), cardId)), PaymentCard.class);
        saveCard(card);
        return card;
    }

    /**
     * Drops the cards that cannot pay (not active) from the list and stores the rest as the
     * user's cards.
     */
    public static void filterCards(List cards) {
        // Edits the caller's list in place, then stores it as the whole list, so stored cards
        // missing from it are dropped.
        for (Iterator iterator = cards.iterator(); iterator.hasNext(); ) {
            if (!((PaymentCard) iterator.next()).isActive()) {
                iterator.remove();
            }
        }
        store(cards);
    }

    public static void checkCard(PaymentCard card) throws IOException {
        // Reports an inactive card as an IOException, so it can be caught together with request
        // failures.
        if (!card.isActive()) {
            throw new IOException("card is not active");
        }
    }

    public static void clear() {
        TaxophoneApplication.preferences().edit().remove(CARDS).apply();
    }
}
