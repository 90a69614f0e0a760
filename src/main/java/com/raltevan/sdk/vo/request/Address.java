/*
 * Coordinates are primitive doubles, so an unset latitude or longitude is sent as 0.0, never null.
 */
package com.raltevan.sdk.vo.request;

/** Customer location. */
public class Address {

    private double latitude;
    private double longitude;

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
}
