package ru.zenrenix.taxophone.payment.gpay;

/**
 * Holds the gateway name and gateway merchant id sent in the Google Pay tokenization parameters.
 */
public class GatewayConfig {

    private String gateway;
    private String gatewayMerchantId;

    public GatewayConfig(String merchantId, String publicKey, String privateKey) {
        this.gateway = merchantId;
        this.gatewayMerchantId = publicKey;
    }

    String getGateway() {
        return gateway;
    }

    String getGatewayMerchantId() {
        return gatewayMerchantId;
    }
}
