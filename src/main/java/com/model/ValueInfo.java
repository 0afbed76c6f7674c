/*
 * Holds a maximum and an average, each initialised to -1.
 */
package com.model;

public class ValueInfo {

	public float Max = -1;
	
	public float Average = -1;
}
