/*
 * Holds the gateway name and merchant id that GooglePayRequests writes into the tokenization
 * parameters of Google Pay requests.
 */
package ru.zenrenix.taxophone.payment.gpay;

public class GatewayConfig {

    private String gateway;
    private String gatewayMerchantId;

    public GatewayConfig(String gateway, String gatewayMerchantId, String privateKey) {
        this.gateway = gateway;
        this.gatewayMerchantId = gatewayMerchantId;
    }

    String getGateway() {
        return gateway;
    }

    String getGatewayMerchantId() {
        return gatewayMerchantId;
    }
}
