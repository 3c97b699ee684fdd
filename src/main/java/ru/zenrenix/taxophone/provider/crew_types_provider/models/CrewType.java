/*
 * Gson model of a crew type. Its id keys OrderPreliminaryInfo's cost map, and a missing
 * default_cost reads as 0.
 */
package ru.zenrenix.taxophone.provider.crew_types_provider.models;

import com.google.gson.annotations.SerializedName;

public class CrewType {

    private String id;
    @SerializedName("default_cost")
    private double defaultCost;

    public String getId() {
        return id;
    }

    public double getDefaultCost() {
        return defaultCost;
    }
}
