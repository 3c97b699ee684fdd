/*
 * Checks text formatting: DurationFormatter turns minutes into hours and minutes and shows
 * negative input as "0 min", and PaymentManager prices keep two decimals. The minimal-cost text
 * follows the price_format setting, so 350.6 under "%.0f ₽" rounds to "351 ₽".
 */
package ru.zenrenix.taxophone.payment;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import ru.zenrenix.taxophone.StandInTest;
import ru.zenrenix.taxophone.payment.aggregator.DurationFormatter;
import ru.zenrenix.taxophone.payment.manager.PaymentManager;

public class FormattingTest extends StandInTest {

    @Test
    public void durationsAndPrices() {
        // 125.7 minutes drops its fraction and splits as 2 h 5 min.
        assertEquals("2 h 5 min", DurationFormatter.formatDuration(125.7));
        assertEquals("0 min", DurationFormatter.formatDuration(-3));
        PaymentManager manager = PaymentManager.getInstance();
        assertEquals("45 min", manager.formatAmount(45));
        assertEquals("350.50", manager.formatPrice(350.5));
        set("price_format", "%.0f ₽");
        assertEquals("from 351 ₽", manager.formatMinimalCost(350.6, ru.zenrenix.taxophone.TaxophoneApplication.instance()));
    }
}
