/*
 * Draws a bar in code with a back icon and a white 20sp title. The style setters only store their
 * values, which take effect together when applyStyle runs. Callers therefore set the background
 * type and the title flag first, then call applyStyle.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.common.BackgroundType;

/**
 * A back button and a title; applyStyle applies the background type and the title flag.
 */
public class TopBarView extends LinearLayout {

    private final ImageView backButton;
    private final TextView titleView;
    private BackgroundType backgroundType;
    private boolean showTitle;

    public TopBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
        backButton = new ImageView(context);
        backButton.setImageResource(R.drawable.bundles_back);
        // Padding is in raw pixels, not dp.
        backButton.setPadding(16, 16, 16, 16);
        titleView = new TextView(context);
        titleView.setTextColor(0xFFFFFFFF);
        // setTextSize without a unit uses scaled pixels, so the title follows the user's font size
        // setting.
        titleView.setTextSize(20);
        addView(backButton);
        addView(titleView);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setClickListener(OnClickListener listener) {
        backButton.setOnClickListener(listener);
    }

    /**
     * The bar has no menu button, so showMenu has nothing to show.
     */
    public void setButtonsVisibility(boolean showBack, boolean showMenu) {
        backButton.setVisibility(showBack ? VISIBLE : GONE);
    }

    public void setShouldShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public void setBackgroundType(BackgroundType backgroundType) {
        this.backgroundType = backgroundType;
    }

    public void applyStyle() {
        // backgroundType must be set before this call. showTitle defaults to false, so the title
        // stays hidden until setShouldShowTitle(true) is applied.
        setBackgroundColor(backgroundType.getColor());
        titleView.setVisibility(showTitle ? VISIBLE : GONE);
    }
}
