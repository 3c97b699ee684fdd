/*
 * Builds a vertical list of tappable text rows from the attributes of the order held in the
 * DataStore singleton. The rows are rebuilt each time the view is attached to a window, so the
 * list reflects the order at that moment. No order, or an order without attributes, leaves the
 * list empty.
 */
package ru.zenrenix.taxophone.view.view.special_transport_menu;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.zenrenix.taxophone.core.specialtransport.DataStore;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransportOrder;
import ru.zenrenix.taxophone.view.adapters.AttrsDisplayMode;
import ru.zenrenix.taxophone.view.view.common.AttrItem;

/**
 * The attributes of the saved order, one row each, filled whenever the list is attached. A
 * selected row is reported and closes the list.
 */
public class MenuSpecTransportAttrsListView extends LinearLayout {

    public interface Listener {
        void hideOverlay();

        void onAttrSelected(AttrItem attrItem);
    }

    private Listener listener;

    public MenuSpecTransportAttrsListView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundColor(0xFFFFFFFF);
    }

    /**
     * History is the only mode: the rows are the attributes of the order DataStore saved.
     */
    public void setDisplayMode(AttrsDisplayMode.Type mode) {
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Clearing first keeps repeated attach cycles from stacking duplicate rows.
        removeAllViews();
        SpecialTransportOrder order = DataStore.getInstance().getSpecialTransportOrder();
        if (order == null || order.getAttrs() == null) {
            return;
        }
        for (AttrItem attr : order.getAttrs()) {
            TextView row = new TextView(getContext());
            row.setText(attr.getTitle());
            row.setPadding(32, 24, 32, 24);
            // The selection is reported before the overlay is hidden. The listener must be set
            // before any row is tapped.
            row.setOnClickListener(view -> {
                listener.onAttrSelected(attr);
                listener.hideOverlay();
            });
            addView(row);
        }
    }
}
