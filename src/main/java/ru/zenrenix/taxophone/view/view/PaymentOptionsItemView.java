/*
 * Builds one selectable payment row in code: a horizontal line with an icon, a stacked title and
 * optional comment, an amount, a spinner, a red remove label and a check image, followed by a
 * full-width divider. Callers fill the row through its setters. Two independent progress flags are
 * merged by updateProgress into the visibility of the spinner and the amount. Sizes in dp are
 * converted with the screen density, so the icon and spinner scale across displays.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * One row of the payment options: icon, title with comment, amount, progress, remove button and
 * check mark, with a divider under it.
 */
public class PaymentOptionsItemView extends LinearLayout {

    private final ImageView icon;
    private final TextView title;
    private final TextView comment;
    private final TextView amount;
    private final ProgressBar progress;
    private final TextView removeCard;
    private final ImageView checkIcon;
    private final View divider;
    /**
     * Both flags start false. The spinner shows while either one is set, as decided in
     * updateProgress.
     */
    private boolean bonusProgress;
    private boolean cardProgress;

    public PaymentOptionsItemView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        icon = new ImageView(context);
        row.addView(icon, new LayoutParams(dp(32), dp(32)));
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        title = new TextView(context);
        comment = new TextView(context);
        comment.setVisibility(GONE);
        texts.addView(title);
        texts.addView(comment);
        // Width 0 with weight 1 lets the text column take all the width that the fixed-size icon,
        // amount and buttons leave over.
        row.addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        amount = new TextView(context);
        row.addView(amount);
        progress = new ProgressBar(context);
        progress.setVisibility(GONE);
        row.addView(progress, new LayoutParams(dp(24), dp(24)));
        removeCard = new TextView(context);
        removeCard.setText(ru.zenrenix.taxophone.R.string.payment_option_remove);
        removeCard.setTextColor(Color.RED);
        row.addView(removeCard);
        checkIcon = new ImageView(context);
        row.addView(checkIcon, new LayoutParams(dp(24), dp(24)));
        addView(row);
        divider = new View(context);
        divider.setBackgroundColor(Color.LTGRAY);
        // The divider is one pixel high, not one dp, so it stays a hairline on dense screens.
        addView(divider, new LayoutParams(LayoutParams.MATCH_PARENT, 1));
    }

    /**
     * Scales dp to pixels and truncates the result: at density 2.625, dp(32) gives 84.
     */
    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density);
    }

    public void setClickListener(View.OnClickListener listener) {
        setOnClickListener(listener);
    }

    public void setRemoveCardClickListener(View.OnClickListener listener) {
        removeCard.setOnClickListener(listener);
    }

    public void setRemoveCardImageVisibility(boolean visible) {
        removeCard.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setTitle(String text) {
        title.setText(text);
    }

    public void setTitle(int textRes) {
        title.setText(textRes);
    }

    public void setComment(String text) {
        // The comment starts hidden and only this method shows it; nothing in this class hides it
        // again.
        comment.setText(text);
        comment.setVisibility(VISIBLE);
    }

    /**
     * A wide icon (a payment mark) takes twice the width; a tall one twice the height.
     */
    public void setIcon(Drawable drawable, boolean wide, boolean tall) {
        icon.setImageDrawable(drawable);
        // Edits the existing layout params in place. The wide and tall flags act independently, so
        // wide alone gives a 64 by 32 dp icon.
        icon.getLayoutParams().width = dp(wide ? 64 : 32);
        icon.getLayoutParams().height = dp(tall ? 64 : 32);
    }

    public void setCheckIcon(Drawable drawable) {
        checkIcon.setImageDrawable(drawable);
    }

    public void setActiveTitle(boolean active) {
        title.setTextColor(active ? Color.BLACK : Color.GRAY);
    }

    public void setActiveAmount(boolean active) {
        amount.setTextColor(active ? Color.BLACK : Color.GRAY);
    }

    public void setAmount(String text) {
        amount.setText(text);
    }

    public void setDividerVisible(boolean visible) {
        divider.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setBonusProgress(boolean show) {
        bonusProgress = show;
        updateProgress();
    }

    public void setCardProgress(boolean show) {
        cardProgress = show;
        updateProgress();
    }

    /**
     * Bonus progress replaces the amount with the spinner, while card progress shows the spinner
     * beside the amount. For example, with bonus false and card true, both the spinner and the
     * amount are visible.
     */
    private void updateProgress() {
        progress.setVisibility(bonusProgress || cardProgress ? VISIBLE : GONE);
        amount.setVisibility(bonusProgress ? GONE : VISIBLE);
    }
}
