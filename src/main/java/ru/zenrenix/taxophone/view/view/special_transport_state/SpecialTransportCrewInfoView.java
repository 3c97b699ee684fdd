/*
 * Lists orders as tappable text rows under a fixed status line at the top. refreshCrews rebuilds
 * every row from the list given to setOrders. Each row names its order, with the titles of its
 * items indented beneath, and tapping a row reports that order's id.
 */
package ru.zenrenix.taxophone.view.view.special_transport_state;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransportOrder;

/**
 * A status line, then one row per order with the crews it has; a row selects its order.
 */
public class SpecialTransportCrewInfoView extends LinearLayout {

    public interface Listener {
        void onOrderSelected(long orderBundleId);
    }

    private final TextView statusView;
    private Listener listener;
    private List<SpecialTransportOrder> orders;

    public SpecialTransportCrewInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setBackgroundColor(0xFFFFFFFF);
        statusView = new TextView(context);
        statusView.setPadding(32, 16, 32, 16);
        addView(statusView);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setOrders(List<SpecialTransportOrder> orders) {
        this.orders = orders;
    }

    public void refreshCrews() {
        // Child 0 is the status line and everything after it is dropped; when only the status line
        // is present, this removes nothing.
        removeViews(1, getChildCount() - 1);
        // orders must be set before this call. The list is kept by reference, so changes made to
        // it show on the next refresh.
        for (SpecialTransportOrder order : orders) {
            StringBuilder text = new StringBuilder(order.getTitle());
            if (order.getItems() != null) {
                for (SpecialTransportOrder crew : order.getItems()) {
                    // Each item goes on its own line, indented four spaces: order O with items a
                    // and b gives O, followed by a and b indented.
                    text.append("\n    ").append(crew.getTitle());
                }
            }
            TextView row = new TextView(getContext());
            row.setText(text);
            row.setPadding(32, 16, 32, 16);
            row.setOnClickListener(view -> listener.onOrderSelected(order.getId()));
            addView(row);
        }
    }

    public void setStatusText(String statusText) {
        statusView.setText(statusText);
    }
}
