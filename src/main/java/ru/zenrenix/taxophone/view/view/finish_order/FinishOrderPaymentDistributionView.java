/*
 * Builds a form in code with the order total and three decimal fields for the driver, manager and
 * card shares. Both buttons read the fields at click time and hand the same four numbers to
 * DistributionListener, one to confirm the split and one to request payment. The target sum is
 * always taken from the PaymentManager state, not from the displayed text. refreshDistribution
 * fills in the total and a suggested card share.
 */
package ru.zenrenix.taxophone.view.view.finish_order;

import android.content.Context;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.payment.manager.PaymentManager;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentState;

/**
 * Splits the order amount between the driver, the manager and the card.
 */
public class FinishOrderPaymentDistributionView extends LinearLayout {

    public interface DistributionListener {
        void onDistributionConfirm(double targetPayment, double driverPayment, double managerPayment, double cardPayment);

        void onPayRequested(double targetPayment, double driverPayment, double managerPayment, double cardPayment);
    }

    private final TextView target;
    private final EditText driver;
    private final EditText manager;
    private final EditText card;
    private DistributionListener listener;

    public FinishOrderPaymentDistributionView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        target = new TextView(context);
        addView(target);
        // Fields are appended in the order driver, manager, card, which places them below the
        // total and above the buttons.
        driver = addAmount(R.string.finish_order_distribution_driver);
        manager = addAmount(R.string.finish_order_distribution_manager);
        card = addAmount(R.string.finish_order_distribution_card);
        Button confirm = new Button(context);
        confirm.setText(R.string.finish_order_split);
        confirm.setOnClickListener(v -> listener.onDistributionConfirm(targetPayment(), amount(driver), amount(manager), amount(card)));
        addView(confirm);
        Button pay = new Button(context);
        pay.setText(R.string.finish_order_pay);
        pay.setOnClickListener(v -> listener.onPayRequested(targetPayment(), amount(driver), amount(manager), amount(card)));
        addView(pay);
    }

    private EditText addAmount(int hintRes) {
        EditText field = new EditText(getContext());
        field.setHint(hintRes);
        // Accepts digits with a decimal point but no sign flag, so a minus cannot be typed.
        field.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        addView(field);
        return field;
    }

    private static double amount(EditText field) {
        String text = field.getText().toString();
        // An empty field counts as 0, so a share left blank is sent as zero; "150.5" parses to
        // 150.5.
        return text.isEmpty() ? 0 : Double.parseDouble(text);
    }

    private double targetPayment() {
        return PaymentManager.getInstance().getPaymentState().getOrderAmount();
    }

    public void setListener(DistributionListener listener) {
        this.listener = listener;
    }

    /**
     * Shows the order amount and proposes the card share the order carries.
     */
    public void refreshDistribution() {
        PaymentState state = PaymentManager.getInstance().getPaymentState();
        target.setText(PaymentManager.getInstance().formatPrice(state.getOrderAmount()));
        // Overwrites the card field and replaces any value the user typed; the driver and manager
        // fields are left unchanged.
        card.setText(String.valueOf(state.getCardAmount()));
    }
}
