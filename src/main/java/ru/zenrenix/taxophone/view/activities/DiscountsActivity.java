/*
 * Shows the discounts screen: onCreate inflates the layout, puts a new DiscountsFragment into its
 * container, wires the close button and marks discounts as viewed in PromoState, saving that state
 * at once.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.FragmentTransaction;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.promo.PromoState;
import ru.zenrenix.taxophone.ui.fragments.DiscountsFragment;
import ru.zenrenix.taxophone.utils.ResourceUtils;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;

public class DiscountsActivity extends BaseActivity {
    private ImageView closeButton;

    public static void start(Context context) {
        context.startActivity(new Intent(context, DiscountsActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_discounts);

        closeButton = findViewById(R.id.discounts_close);

        showDiscountsFragment();
        setupCloseButton();
        initDiscountsState();
    }

    private void setupCloseButton() {
        closeButton.setImageDrawable(ResourceUtils.getDrawable(R.drawable.icon_close_item));
        closeButton.setOnClickListener(this::onCloseClick);
    }

    private void showDiscountsFragment() {
        DiscountsFragment offersFragment = DiscountsFragment.newInstance();

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // replace removes whatever fragment the container already holds before adding the new
        // instance.
        transaction.replace(R.id.discounts_container, offersFragment);
        transaction.commit();
    }

    private void onCloseClick(View view) {
        // Close uses the same path as system back.
        onBackPressed();
    }

    private void initDiscountsState() {
        PromoState promoState = PromoState.getInstance();
        // Discounts are marked viewed and saved on every creation, before the user interacts with
        // the screen.
        promoState.markDiscountsViewed();
        promoState.saveState(promoState.getCurrentState());
    }
}
