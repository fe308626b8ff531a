// Stand-in for the map SDK's geocoding result (Java, as the SDK is): the location is null when
// the address could not be placed.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.model.LatLng;

public class GeoCodeResult {
    private final String address;
    private final LatLng location;

    public GeoCodeResult(String address, LatLng location) {
        this.address = address;
        this.location = location;
    }

    public String getAddress() {
        return address;
    }

    public LatLng getLocation() {
        return location;
    }
}
