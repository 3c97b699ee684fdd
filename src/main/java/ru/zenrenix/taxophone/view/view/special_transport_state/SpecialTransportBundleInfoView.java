/*
 * Shows a closable panel with a bundle title, an order line and a comma-joined list of the order's
 * attributes. The bundle and order setters only store their values; refreshInfo reads both, writes
 * the three texts and then notifies the listener. The listener can use the height methods to
 * animate the attributes row from its current height to its natural height through
 * applyAttrsHeight. The close button asks the listener to hide the panel rather than hiding it
 * itself.
 */
package ru.zenrenix.taxophone.view.view.special_transport_state;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransportOrder;
import ru.zenrenix.taxophone.view.view.common.AttrItem;

/**
 * The bundle's title, the order with its status and the order's attributes, and a button that
 * closes the panel.
 */
public class SpecialTransportBundleInfoView extends LinearLayout {

    public interface Listener {
        /**
         * The texts were refreshed; the attributes' height may have changed.
         */
        void onBundleInfoUpdated();

        void setBundleInfoVisible(boolean isVisible);
    }

    private final TextView titleView;
    private final TextView orderView;
    private final TextView attrsView;
    private final List<View> innerViews;
    private Listener listener;
    private OrderBundle bundle;
    private SpecialTransportOrder order;

    public SpecialTransportBundleInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setBackgroundColor(0xFFFFFFFF);
        // Padding is in raw pixels.
        setPadding(32, 16, 32, 16);
        ImageView closeButton = new ImageView(context);
        closeButton.setImageResource(R.drawable.bundles_close);
        closeButton.setOnClickListener(view -> listener.setBundleInfoVisible(false));
        titleView = new TextView(context);
        titleView.setTextSize(18);
        orderView = new TextView(context);
        attrsView = new TextView(context);
        // Arrays.asList gives a fixed-size list, and getInnerViews hands out this same list, so
        // callers cannot add or remove entries.
        innerViews = Arrays.asList(titleView, orderView, attrsView);
        addView(closeButton);
        for (View inner : innerViews) {
            addView(inner);
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setCurrentBundle(OrderBundle bundle) {
        this.bundle = bundle;
    }

    public void setSpecialTransportOrder(SpecialTransportOrder order) {
        this.order = order;
    }

    public void refreshInfo() {
        // Both setCurrentBundle and setSpecialTransportOrder must have been called before this.
        titleView.setText(bundle.getTitle());
        // Joins the order title and its formatted status with a middle dot: title T and status
        // text S give T · S.
        orderView.setText(order.getTitle() + " · " + SpecialTransportOrder.formatStatus(order.getStatus()));
        List<String> attrTitles = new ArrayList<>();
        if (order.getAttrs() != null) {
            for (AttrItem attr : order.getAttrs()) {
                attrTitles.add(attr.getTitle());
            }
        }
        // No attributes gives an empty text; titles A and B give A, B.
        attrsView.setText(TextUtils.join(", ", attrTitles));
        // Called after the texts are set, so any measuring done in the listener sees the new
        // content.
        listener.onBundleInfoUpdated();
    }

    public List<View> getInnerViews() {
        return innerViews;
    }

    /**
     * The attributes' natural height.
     */
    public int getAttrViewHeight() {
        // measure(0, 0) passes UNSPECIFIED for both sides, so the text is measured without any
        // width limit.
        attrsView.measure(0, 0);
        return attrsView.getMeasuredHeight();
    }

    /**
     * The attributes' height now, where their animation starts.
     */
    public int getViewInitialHeight() {
        return attrsView.getHeight();
    }

    public void applyAttrsHeight(int height) {
        ViewGroup.LayoutParams params = attrsView.getLayoutParams();
        // Sets an explicit pixel height; setLayoutParams requests a new layout so the change
        // shows.
        params.height = height;
        attrsView.setLayoutParams(params);
    }

    public void applyVisibility(boolean isVisible) {
        // GONE takes the panel out of the layout, so the views below it move up.
        setVisibility(isVisible ? VISIBLE : GONE);
    }
}
