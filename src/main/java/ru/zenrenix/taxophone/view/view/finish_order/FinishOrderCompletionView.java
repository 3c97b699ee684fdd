/*
 * Shows the completion screen in code: a fixed title, the paid amount read from the PaymentManager
 * singleton, and a close button that reports back through CompletionListener. The paid text is
 * filled once at construction and again on each refreshCompletion call.
 */
package ru.zenrenix.taxophone.view.view.finish_order;

import android.content.Context;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.payment.manager.PaymentManager;

/**
 * The order is done: what was paid, and a button to leave.
 */
public class FinishOrderCompletionView extends LinearLayout {

    public interface CompletionListener {
        void onOrderCompleted();
    }

    private final TextView paid;
    private CompletionListener listener;

    public FinishOrderCompletionView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        TextView title = new TextView(context);
        title.setText(R.string.finish_order_completed);
        addView(title);
        paid = new TextView(context);
        addView(paid);
        Button close = new Button(context);
        close.setText(R.string.finish_order_close);
        // The listener is read at click time, so setListener must be called before the button can
        // be pressed.
        close.setOnClickListener(v -> listener.onOrderCompleted());
        addView(close);
        refreshCompletion();
    }

    public void setListener(CompletionListener listener) {
        this.listener = listener;
    }

    public void refreshCompletion() {
        // Formats whatever paid amount the shared payment state holds at the moment of the call;
        // the text does not update on its own.
        paid.setText(PaymentManager.getInstance().formatPrice(PaymentManager.getInstance().getPaymentState().getPaidAmount()));
    }
}
