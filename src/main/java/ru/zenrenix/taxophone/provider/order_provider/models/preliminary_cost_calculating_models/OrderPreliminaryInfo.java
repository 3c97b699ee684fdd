/*
 * Gson model that maps crew type ids to costs calculated before the order. getCostFor wraps each
 * lookup in a Cost that is never null.
 */
package ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models;

import java.util.Map;

import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;

/**
 * The costs calculated for an order before it started, by crew type id.
 */
public class OrderPreliminaryInfo {

    public static class Cost {

        private final double cost;

        Cost(double cost) {
            this.cost = cost;
        }

        public double getCost() {
            return cost;
        }
    }

    private Map<String, Double> costs;

    /**
     * A crew type with no calculated cost gets a cost of 0.
     */
    public Cost getCostFor(CrewType crewType) {
        // A missing map and a missing id both give 0: with costs {"eco": 250.0}, crew type "eco"
        // gets 250 and "vip" gets 0.
        Double cost = costs != null ? costs.get(crewType.getId()) : null;
        return new Cost(cost != null ? cost : 0);
    }
}
