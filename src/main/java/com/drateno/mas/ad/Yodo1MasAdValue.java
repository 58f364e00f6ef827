/*
 * Holds the revenue details of one ad event: the amount, its precision label, the currency and the
 * network name. It offers plain getters and setters and can export the values as a map.
 */
package com.drateno.mas.ad;

import java.util.HashMap;
import java.util.Map;

public class Yodo1MasAdValue {
    private String currency;
    private String networkName;
    /**
     * Stays 0.0 until set.
     */
    private double revenue;
    private String revenuePrecision;

    public String getCurrency() {
        return this.currency;
    }

    public String getNetworkName() {
        return this.networkName;
    }

    /**
     * Builds a new map on each call. Revenue is boxed as a Double, and strings that were never set
     * are stored as null values, which HashMap allows.
     */
    public Map<String, Object> getPropertiesMap() {
        HashMap<String, Object> result = new HashMap<>();
        result.put("revenue", Double.valueOf(this.revenue));
        result.put("revenuePrecision", this.revenuePrecision);
        result.put("currency", this.currency);
        result.put("networkName", this.networkName);
        return result;
    }

    public double getRevenue() {
        return this.revenue;
    }

    public String getRevenuePrecision() {
        return this.revenuePrecision;
    }

    public void setCurrency( String currency) {
        this.currency = currency;
    }

    public void setNetworkName( String networkName) {
        this.networkName = networkName;
    }

    public void setRevenue(double revenue) {
        this.revenue = revenue;
    }

    public void setRevenuePrecision( String revenuePrecision) {
        this.revenuePrecision = revenuePrecision;
    }
    
}
