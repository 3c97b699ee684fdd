/*
 * Renders the map area as text on a fixed background. redraw reads the current bundle and the
 * saved order from the DataStore singleton and lists their titles, and reset clears them. The text
 * is anchored to the bottom center, so setBottomPadding decides how high it sits above panels that
 * overlap the map.
 */
package ru.zenrenix.taxophone.view.view.map.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import ru.zenrenix.taxophone.core.specialtransport.DataStore;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransportOrder;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.bundles.OrderItem;

/**
 * The map under the bundle history. This plain map names what it shows, the current bundle and
 * the items of the saved order, above its bottom padding.
 */
public class MapViewBase extends TextView {

    public MapViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xFFDCE8D4);
        setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
    }

    public void setBottomPadding(int padding) {
        // Only the bottom edge changes; the left, top and right padding are kept.
        setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), padding);
    }

    /**
     * Shows the current bundle and the items of the saved order from DataStore.
     */
    public void redraw() {
        DataStore dataStore = DataStore.getInstance();
        StringBuilder text = new StringBuilder();
        OrderItem bundle = dataStore.getCurrentBundle();
        if (bundle != null) {
            text.append(bundle.getTitle());
        }
        SpecialTransportOrder order = dataStore.getSpecialTransportOrder();
        if (order != null && order.getItems() != null) {
            for (SpecialTransportOrder item : order.getItems()) {
                // Each item goes on its own line after the bundle title: bundle A with items x and
                // y gives A, x and y on three lines. Without a bundle, the text starts with a
                // newline.
                text.append('\n').append(item.getTitle());
            }
        }
        setText(text);
    }

    /**
     * Shows nothing until the next redraw.
     */
    public void reset() {
        setText(null);
    }

    public void setMapVisible(boolean isVisible) {
        // INVISIBLE rather than GONE keeps the view's space in the layout, so panels placed around
        // it do not move.
        setVisibility(isVisible ? VISIBLE : INVISIBLE);
    }

    /**
     * A plain map places nothing by coordinates, so there is nothing to correct.
     */
    public void setShouldUseCoordinatesCorrection(boolean shouldCorrect) {
    }
}
