/*
 * Bundles what a server validation of one purchase needs: Play's purchase data and signature, the
 * parsed PurchaseBean, and price, currency, type and actId. As a plain bean, it can be written to
 * storage and read back until validation succeeds.
 */
package com.solnevik.api.config;

/**
 * A purchase kept in storage until the server has validated it.
 */
public class PurchaseObj {
    private String publicKey;
    private String signature;
    /**
     * The raw purchase JSON as Play sent it; the signature covers these exact characters, so the
     * text is kept alongside purchaseBean rather than rebuilt from it.
     */
    private String purchaseData;
    private long price;
    private String currency;
    private PurchaseBean purchaseBean;
    private int type;
    private String actId;

    public String getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getPurchaseData() {
        return purchaseData;
    }

    public void setPurchaseData(String purchaseData) {
        this.purchaseData = purchaseData;
    }

    public long getPrice() {
        return price;
    }

    public void setPrice(long price) {
        this.price = price;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public PurchaseBean getPurchaseBean() {
        return purchaseBean;
    }

    public void setPurchaseBean(PurchaseBean purchaseBean) {
        this.purchaseBean = purchaseBean;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getActId() {
        return actId;
    }

    public void setActId(String actId) {
        this.actId = actId;
    }
}
