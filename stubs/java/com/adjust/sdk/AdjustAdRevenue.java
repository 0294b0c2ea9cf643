/*
 * Stand-in for the Adjust SDK v4 (see Adjust.java): revenue earned from an ad, with the ad's
 * network, unit and placement.
 */
package com.adjust.sdk;

public class AdjustAdRevenue {
    final String source;
    Double revenue;
    String currency;
    String adRevenueNetwork;
    String adRevenueUnit;
    String adRevenuePlacement;

    public AdjustAdRevenue(String source) {
        this.source = source;
    }

    public void setRevenue(Double revenue, String currency) {
        this.revenue = revenue;
        this.currency = currency;
    }

    public void setAdRevenueNetwork(String adRevenueNetwork) {
        this.adRevenueNetwork = adRevenueNetwork;
    }

    public void setAdRevenueUnit(String adRevenueUnit) {
        this.adRevenueUnit = adRevenueUnit;
    }

    public void setAdRevenuePlacement(String adRevenuePlacement) {
        this.adRevenuePlacement = adRevenuePlacement;
    }
}
