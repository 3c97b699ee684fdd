/*
 * Tells a PaymentOptionsListView which screen hosts it; the finish-order options view sets
 * FINISH_ORDER_SCREEN.
 */
package ru.zenrenix.taxophone.view.view.state;

public enum ScreenType {
    MAIN_SCREEN,
    FINISH_ORDER_SCREEN
}
