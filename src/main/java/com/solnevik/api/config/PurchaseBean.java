/*
 * Mirrors the keys of Play's purchase JSON through getters and setters, so a JSON library can fill
 * it by name; field names must match those keys exactly for a value to land.
 */
package com.solnevik.api.config;

/**
 * A Google Play purchase, as the purchase JSON that Play sends.
 */
public class PurchaseBean {
    private String orderId;
    private String packageName;
    private String productId;
    /**
     * Milliseconds since the epoch, as Play reports purchase times.
     */
    private long purchaseTime;
    /**
     * Play's purchase state code, kept as the raw number.
     */
    private int purchaseState;
    private String purchaseToken;
    /**
     * Stays 0 when the JSON carries no quantity.
     */
    private int quantity;
    /**
     * Stays false unless the JSON reports the purchase acknowledged.
     */
    private boolean acknowledged;

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public void setPurchaseTime(long purchaseTime) {
        this.purchaseTime = purchaseTime;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public void setPurchaseState(int purchaseState) {
        this.purchaseState = purchaseState;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public void setPurchaseToken(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public void setAcknowledged(boolean acknowledged) {
        this.acknowledged = acknowledged;
    }
}
