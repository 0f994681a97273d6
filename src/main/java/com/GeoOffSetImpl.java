/*
 * Shifts one fixed point by the interpolated offset from the grid that mapType "google" selects,
 * applies the reverse shift to the same point, and prints longitude then latitude of each result.
 */
package com;

import com.tordalia.leap.map.tools.Algorithm;
import com.tordalia.leap.map.tools.MapOffsetAPI;
import com.tordalia.leap.map.tools.MapPos;

public class GeoOffSetImpl {

	public static void main(String[] args) {
		double x = 118.780819;
		double y = 32.022542;
		String mapType = "google";
		MapPos ori =new MapPos(x,y);
		MapPos offres = MapOffsetAPI.getMapPosWithOffset(ori, Algorithm.Interpolation, mapType);
		System.out.println(offres.getLongitude());
		System.out.println(offres.getLatitude());
		// The reverse shift is applied to ori, not to offres, and lowercasing has no effect
		// because the map type is matched ignoring case.
		MapPos orires = MapOffsetAPI.getMapPosOfOrigin(ori, Algorithm.Interpolation, mapType.toLowerCase());
		System.out.println(orires.getLongitude());
		System.out.println(orires.getLatitude());
	}

}
