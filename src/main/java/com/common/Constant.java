/*
 * Holds app-wide static settings: display unit labels and flags, the date format for stored
 * records, alarm thresholds, theme resources, the motor level and settings keys. The mutable
 * fields start with the defaults shown here, and DbAdapter.GetAlarmInfo overwrites the unit flags
 * and alarm values from the database.
 */
package com.common;

import com.example.galrivo.R;

import java.text.SimpleDateFormat;

public class Constant {
	//单位-------------------------------------------
	public final static String CtempUnit="℃";
	public final static String FtempUnit="℉";
	public final static String KmhUnit="KM/H";
	public final static String MphUnit="MPH";
	public final static String KmUnit="Km";
	public final static String MUnit="Miles";
	/**
	 * Set from the UnitMph column when GetAlarmInfo finds the config row; a stored 1 means true.
	 */
	public static boolean IsMPH=false;//是否英里
	public static boolean IsFahrenheit=false;//是否华氏度
	
	//格式-------------------------------------------
	public static SimpleDateFormat TimeFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	public final static double MinScare=0.01;//最小偏移量
	//告警值-------------------------------------------
	public static int AlarmBatteryVol=20;//电池电压
	public static int AlarmBatteryTemp=70;//电池温度
	public static int AlarmMotorTemp=70;//电机温度
	public static int AlarmEscTemp=70;//电调温度
	public static boolean AlarmSpeaker=true;//报警提示音
	//背景值-------------------------------------------
	public static int  ThemeIcon=R.drawable.ship;//风格图标
	public static int  ThemeBg=R.drawable.bg_sea;//风格背景
	//设置值-------------------------------------------
	public static int MotorLevel=6;//电机级数
	//设置主键-----------------------------------------
	public final static String KEY_SETTING_MAP_PN="map_position_num";
	/**
	 * MapActivity appends the point index, giving keys such as map_position_lng_0.
	 */
	public final static String KEY_SETTING_MAP_LNG="map_position_lng_";
	public final static String KEY_SETTING_MAP_LAT="map_position_lat_";
	public final static String KEY_SETTING_MOTOR_LEVEL="motor_level";
}
