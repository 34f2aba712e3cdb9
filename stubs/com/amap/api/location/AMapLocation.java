package com.amap.api.location;

import android.location.Address;
import android.location.Location;

/**
 * Stand-in for the AMap location SDK's fix: an Android Location with the place it lies in, taken
 * from the Geocoder's Address for it.
 */
public class AMapLocation extends Location {
    private String province;
    private String city;
    private String district;

    AMapLocation(Location location, Address address) {
        super(location);
        if (address != null) {
            province = address.getAdminArea();
            city = address.getLocality();
            district = address.getSubLocality();
        }
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getDistrict() {
        return district;
    }

    /** Android's Address carries no administrative area code. */
    public String getAdCode() {
        return null;
    }
}
