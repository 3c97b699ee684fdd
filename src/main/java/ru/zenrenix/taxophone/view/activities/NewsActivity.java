/*
 * Joins the title of every news item from NewsManager into one text, each followed by a newline,
 * and shows it as the whole screen. The list is read once in onCreate, so later news appears only
 * when the screen is created again.
 */
package ru.zenrenix.taxophone.view.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.google.gson.JsonElement;

import ru.zenrenix.taxophone.core.news.NewsManager;

/**
 * The service's news, one title a line.
 */
public class NewsActivity extends Activity {

    public static void open(Context context) {
        context.startActivity(new Intent(context, NewsActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StringBuilder titles = new StringBuilder();
        for (JsonElement item : NewsManager.getInstance().getNews()) {
            titles.append(item.getAsJsonObject().get("title").getAsString()).append('\n');
        }
        TextView news = new TextView(this);
        news.setText(titles);
        setContentView(news);
    }
}
