/*
 * Gson model of who pays for an order and with which card.
 */
package ru.zenrenix.taxophone.core.taxiorder.models;

import com.google.gson.annotations.SerializedName;

/**
 * An order as the taxi bills it: who pays (a person or an entity) and with which card.
 */
public class TaxiOrder {

    public enum OrderType {
        @SerializedName("entity")
        ENTITY,
        @SerializedName("individual")
        INDIVIDUAL
    }

    @SerializedName("card_id")
    private String cardId;
    /**
     * Read from "type": "entity" and "individual" map to the constants, while any other string or
     * a missing key leaves it null.
     */
    private OrderType type;

    public String getCardId() {
        return cardId;
    }

    public OrderType getType() {
        return type;
    }
}
