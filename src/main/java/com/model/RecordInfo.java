/*
 * Plain data holder for one saved ride: an id given at construction, a track list that starts
 * empty, and summary figures such as distance, speeds, and temperature and voltage extremes and
 * averages.
 */
package com.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RecordInfo {

	public RecordInfo(int id){
		ID = id;
	}
	
	public int ID;
	
	public String Name;
	
	public List<MyPosition> ListPosition = new ArrayList<MyPosition>();
	
	public String RunTime;
	
	public double Distance;
	
	public Date CreateTime;
	
	public double SpeedAvg;
	
	public double speedMax;
	
	public double BatteryTempMax;
	
	public double BatteryTempAvg;
	
	public double MotorTempMax;
	
	public double MotorTempAvg;
	
	public double EscTempMax;
	
	public double EscTempAvg;
	
	public double VolMax;
	
	public double VolMin;
	
	public double VolAvg;
}
