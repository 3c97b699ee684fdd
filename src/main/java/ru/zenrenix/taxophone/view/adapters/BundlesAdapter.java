/*
 * Turns each bundle into one padded text row: its title, then every crew title on its own indented
 * line. The list is held by reference and setBundles does not notify the RecyclerView, so callers
 * signal changes themselves. A null list counts as empty.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransportOrder;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.bundles.OrderItem;

/**
 * One row per bundle: its title and its crews.
 */
public class BundlesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface OnBundleClickListener {
        void onBundleClick(int position);
    }

    private List<OrderItem> bundles;
    private OnBundleClickListener listener;

    public void setOnBundleClickListener(OnBundleClickListener listener) {
        this.listener = listener;
    }

    public void setBundles(List<OrderItem> bundles) {
        this.bundles = bundles;
    }

    @Override
    public int getItemCount() {
        return bundles == null ? 0 : bundles.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        TextView row = new TextView(parent.getContext());
        row.setPadding(32, 24, 32, 24);
        RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(row) {
        };
        // The position is read at click time, so it follows moves, and it is NO_POSITION, -1,
        // while the row is being removed.
        row.setOnClickListener(view -> listener.onBundleClick(holder.getAdapterPosition()));
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        OrderItem bundle = bundles.get(position);
        StringBuilder text = new StringBuilder(bundle.getTitle());
        // A bundle titled A with crews B and C shows as three lines: A, then an indented B, then
        // an indented C.
        for (SpecialTransportOrder crew : bundle.getCrews()) {
            text.append("\n    ").append(crew.getTitle());
        }
        ((TextView) holder.itemView).setText(text);
    }
}
