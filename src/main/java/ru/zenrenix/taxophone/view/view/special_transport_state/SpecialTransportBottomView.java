/*
 * Lays out a back icon and a text button in a row and forwards their clicks to Listener. The
 * button's label comes from setButtonText, and setDisplayType accepts the only DisplayType value
 * without changing anything.
 */
package ru.zenrenix.taxophone.view.view.special_transport_state;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import ru.zenrenix.taxophone.R;

/**
 * A back button and a button that opens the attributes.
 */
public class SpecialTransportBottomView extends LinearLayout {

    public enum DisplayType {
        HISTORY
    }

    public interface Listener {
        void onBottomBackClicked();

        void onAttrsOpened();
    }

    private final Button button;
    private Listener listener;

    public SpecialTransportBottomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xFFFFFFFF);
        ImageView backButton = new ImageView(context);
        backButton.setImageResource(R.drawable.bundles_back);
        backButton.setPadding(16, 16, 16, 16);
        // The listener is read at click time, so it must be set before either control is pressed.
        backButton.setOnClickListener(view -> listener.onBottomBackClicked());
        button = new Button(context);
        button.setOnClickListener(view -> listener.onAttrsOpened());
        addView(backButton);
        // Width 0 with weight 1 makes the button fill the width left over after the back icon.
        addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
    }

    /**
     * History is the only display type: back and the attributes.
     */
    public void setDisplayType(DisplayType displayType) {
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setButtonText(int stringRes) {
        button.setText(stringRes);
    }
}
