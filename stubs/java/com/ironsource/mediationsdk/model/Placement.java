// Stand-in for IronSource's Placement: the ad placement a reward belongs to.
package com.ironsource.mediationsdk.model;

public class Placement {

    private final String mPlacementName;

    public Placement(String placementName) {
        mPlacementName = placementName;
    }

    public String getPlacementName() {
        return mPlacementName;
    }
}
