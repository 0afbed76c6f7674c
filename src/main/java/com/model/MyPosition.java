/*
 * Holds one longitude/latitude pair in decimal degrees as public fields.
 */
package com.model;

public class MyPosition {

	public MyPosition(double lon,double lat){
		Longitude = lon;
		Latitude = lat;
	}
	
	public double Longitude;
	
	public double Latitude;
}
