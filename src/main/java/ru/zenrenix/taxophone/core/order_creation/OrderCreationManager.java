/*
 * Removes the stored crew type choice, so CrewTypeManager.getSelectedCrewType returns null until a
 * new choice is saved.
 */
package ru.zenrenix.taxophone.core.order_creation;

import ru.zenrenix.taxophone.TaxophoneApplication;

/**
 * What the client chose for the next order.
 */
public class OrderCreationManager {

    private static final OrderCreationManager INSTANCE = new OrderCreationManager();

    public static OrderCreationManager getInstance() {
        return INSTANCE;
    }

    /**
     * A new order starts from no chosen crew type.
     */
    public void reset() {
        TaxophoneApplication.preferences().edit().remove("selected_crew_type").apply();
    }
}
