/*
 * Builds a vertical list inside a scroll view in code and fills it from the array PromoState
 * loads. The load runs on the io scheduler and results arrive on the main thread, where each
 * element becomes one row. Errors go to ErrorLogger and leave the list empty. The subscription
 * lives from onCreateView until onDestroyView disposes it, so a late result does not add rows to a
 * discarded view.
 */
package ru.zenrenix.taxophone.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import ru.zenrenix.taxophone.core.logging.ErrorLogger;
import ru.zenrenix.taxophone.core.promo.PromoState;

/**
 * The discounts the server offers, a title and a text each.
 */
public class DiscountsFragment extends Fragment {

    private Disposable disposable;

    public static DiscountsFragment newInstance() {
        return new DiscountsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScrollView scroll = new ScrollView(inflater.getContext());
        LinearLayout list = new LinearLayout(inflater.getContext());
        list.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(list);
        disposable = PromoState.getInstance().loadDiscounts()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(discounts -> showDiscounts(list, discounts), ErrorLogger.getInstance()::log);
        return scroll;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        disposable.dispose();
    }

    private void showDiscounts(LinearLayout list, JsonArray discounts) {
        for (JsonElement element : discounts) {
            // Each element must be an object with string title and text members, or the row
            // building throws inside the subscriber.
            JsonObject discount = element.getAsJsonObject();
            TextView item = new TextView(list.getContext());
            // Padding is in raw pixels, not dp, so the spacing changes with screen density.
            item.setPadding(48, 24, 48, 24);
            item.setText(discount.get("title").getAsString() + "\n" + discount.get("text").getAsString());
            list.addView(item);
        }
    }
}
