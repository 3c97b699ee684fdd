/*
 * Describes an order as a record that nests: a bundle order holds its crews as further instances
 * of the same type, each with its own id, title, status and attributes. The static formatter turns
 * a raw status into display text, and setItems lets a caller replace the nested list after the
 * record is built.
 */
package ru.zenrenix.taxophone.provider.special_transport_provider.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import ru.zenrenix.taxophone.view.view.common.AttrItem;

/**
 * An order of a bundle, or one of its crews (a crew is shown with its own title and status).
 */
public class SpecialTransportOrder {

    private long id;
    @SerializedName("bundle_id")
    private long bundleId;
    private String title;
    private String status;
    @SerializedName("crews")
    private List<SpecialTransportOrder> items;
    private List<AttrItem> attrs;

    /**
     * "in_progress" reads "In progress"; null reads "".
     */
    public static String formatStatus(String status) {
        if (status == null || status.isEmpty()) {
            return "";
        }
        String text = status.replace('_', ' ');
        // Only the first character changes case and the rest is kept, so "on_hold_now" gives "On
        // hold now".
        return Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }

    public long getId() {
        return id;
    }

    public long getBundleId() {
        return bundleId;
    }

    public String getTitle() {
        return title;
    }

    public String getStatus() {
        return status;
    }

    public List<SpecialTransportOrder> getItems() {
        return items;
    }

    public void setItems(List<SpecialTransportOrder> items) {
        this.items = items;
    }

    public List<AttrItem> getAttrs() {
        return attrs;
    }
}
