/*
 * Shows the guide pages in a ViewPager with a dot indicator TabLayout and marks guides as viewed
 * in PromoState on every resume. On close, it opens DiscountsActivity and finishes itself when
 * PromoState reports new discounts; otherwise it behaves like back.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.promo.PromoState;
import ru.zenrenix.taxophone.utils.ResourceUtils;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;
import ru.zenrenix.taxophone.view.adapters.GuidesPagerAdapter;

public class GuidesActivity extends BaseActivity {
    private ViewPager pager;
    private TabLayout dotsTabLayout;
    private ImageView closeButton;

    public static void start(Context context) {
        context.startActivity(new Intent(context, GuidesActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_guides);

        pager = findViewById(R.id.guides_pager);
        dotsTabLayout = findViewById(R.id.guides_dots);
        closeButton = findViewById(R.id.guides_close);

        setupPager();
        setupCloseButton();
    }

    @Override
    protected void onResume() {
        super.onResume();

        PromoState promoState = PromoState.getInstance();
        // This runs on every resume, including returns from other screens, but unlike
        // DiscountsActivity it does not call saveState here.
        promoState.markGuidesViewed();
    }

    private void setupPager() {
        // The true argument enables auto-refresh, so the dot tabs are rebuilt when the adapter is
        // set just after this call.
        dotsTabLayout.setupWithViewPager(pager, true);

        GuidesPagerAdapter pagerAdapter = new GuidesPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);
    }

    private void setupCloseButton() {
        closeButton.setImageDrawable(ResourceUtils.getDrawable(R.drawable.icon_close_item));
        closeButton.setOnClickListener(this::onCloseClick);
    }

    private void onCloseClick(View view) {
        PromoState promoState = PromoState.getInstance();
        // With new discounts, the guides screen is replaced by the discounts screen through
        // finish(), so back from discounts does not return here.
        if (promoState.hasNewDiscounts()) {
            DiscountsActivity.start(this);
            finish();
        } else {
            onBackPressed();
        }
    }
}
