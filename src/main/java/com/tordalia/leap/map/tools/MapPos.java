/*
 * Plain mutable holder for a longitude and latitude in degrees, with public fields and getters;
 * the no-argument constructor leaves both at zero.
 */
package com.tordalia.leap.map.tools;

/**
 * A longitude and latitude pair in degrees; also used to hold a pair of offsets.
 */
public class MapPos {
    public double longitude;
    public double latitude;

    public MapPos()
    {
    }

    public MapPos(double longitude, double latitude)
    {
        this.longitude = longitude;
        this.latitude = latitude;
    }

    public double getLongitude()
    {
        return longitude;
    }

    public double getLatitude()
    {
        return latitude;
    }
}
