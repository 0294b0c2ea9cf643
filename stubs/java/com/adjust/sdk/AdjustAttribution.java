/*
 * Stand-in for the Adjust SDK v4 (see Adjust.java): where the install was attributed to.
 */
package com.adjust.sdk;

public class AdjustAttribution {
    public String trackerToken;
    public String trackerName;
    public String network;
    public String campaign;
    public String adgroup;
    public String creative;
    public String clickLabel;
    public String adid;
    public String costType;
    public Double costAmount;
    public String costCurrency;

    @Override
    public String toString() {
        return "tracker " + trackerToken + " campaign " + campaign + " adgroup " + adgroup + " creative " + creative;
    }
}
