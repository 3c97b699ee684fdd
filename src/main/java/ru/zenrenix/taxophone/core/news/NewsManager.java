/*
 * Keeps the latest news list in a volatile field that load() replaces from a background thread.
 * Readers on any thread see either the empty list or a whole loaded list.
 */
package ru.zenrenix.taxophone.core.news;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import ru.zenrenix.taxophone.api.zenrenix.ZenreNixApi;
import ru.zenrenix.taxophone.core.logging.ErrorLogger;

/**
 * The service's news, loaded in the background at the app's start.
 */
public class NewsManager {

    private static NewsManager instance;

    /**
     * Starts empty, so getNews and hasUnreadNews work before any load finishes.
     */
    private volatile JsonArray news = new JsonArray();

    private NewsManager() {
    }

    /**
     * Loads the news of the server in force; until they arrive there are none.
     */
    public void load() {
        // Cleared first, so news from a previous server is not shown while the new request runs.
        // If the request fails, the list stays empty and the error is only logged.
        news = new JsonArray();
        Single.fromCallable(() -> ZenreNixApi.data(ZenreNixApi.getInstance().getNews()).getAsJsonArray())
                .subscribeOn(Schedulers.io())
                .subscribe(loaded -> news = loaded, ErrorLogger.getInstance()::log);
    }

    public static synchronized NewsManager getInstance() {
        if (instance == null) {
            instance = new NewsManager();
        }
        return instance;
    }

    public JsonArray getNews() {
        return news;
    }

    public boolean hasUnreadNews() {
        for (JsonElement item : news) {
            if (item.getAsJsonObject().has("unread") && item.getAsJsonObject().get("unread").getAsBoolean()) {
                return true;
            }
        }
        return false;
    }
}
