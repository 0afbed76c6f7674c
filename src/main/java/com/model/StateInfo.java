/*
 * Turns checksummed telemetry packets into live vehicle state and per-ride statistics. Byte 2 of a
 * packet selects controller fields (0x02), GPS fields (0x01) or both (0x03). Between Start and
 * Stop, GPS packets also update maxima, append sensor samples and grow the track once the vehicle
 * has moved at least 3 m. The receive counters are static, so all instances share them.
 */
package com.model;

import android.graphics.Point;
import android.util.Log;

import com.galrivo.MainActivity;
import com.galrivo.RealTimeActivity;
import com.common.Constant;
import com.common.Utils;
import com.braberia.MySurfaceView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class StateInfo {

	private static final String TAG = "StateInfo";
	
	public StateInfo() {
		CreateDebugPosition();
	}

	/**
	 * Fills 1200 points per leg over 10 legs; (i + 1) % 10 closes the loop back to the first
	 * waypoint, and j + 1 makes each leg end on its next waypoint.
	 */
	void CreateDebugPosition(){//构建虚拟轨迹
		MyPosition[] listPosotion = new MyPosition[]{
				new MyPosition(116.1241,24.28175),
				new MyPosition(116.1241,24.29485),
				new MyPosition(116.1441,24.29485),
				new MyPosition(116.1341,24.28175),
				new MyPosition(116.1341,24.26825),
				new MyPosition(116.1241,24.26825),
				new MyPosition(116.1141,24.26825),
				new MyPosition(116.1141,24.28175),
				new MyPosition(116.1041,24.29485),
				new MyPosition(116.1141,24.29485)
				};
		for(int i = 0;i<10;i++){
			MyPosition last = listPosotion[i];
			MyPosition now = listPosotion[(i + 1) % 10];
			for(int j = 0;j<1200;j++){
				double lon = (now.Longitude - last.Longitude) * (j + 1) / 1200.0 + last.Longitude;
				double lat = (now.Latitude - last.Latitude) * (j + 1) / 1200.0 + last.Latitude;
				DebugPosition[i * 1200 + j] = new MyPosition(lon, lat);
			}
		}
	}
	
	/**
	 * ASCII 'S' and 'W' mark the southern and western hemispheres.
	 */
	private static final byte CODE_S = 0x53;//83
	private static final byte CODE_W = 0x57;//87
	
	public void Init(){
		StartTime = null;
	}
	
	/**
	 * Seeds the track with the current position, so the distance step always has a previous point.
	 * Without a fix yet, the first GPS packet seeds it.
	 */
	public void Start(){
		ListBatteryVol.clear();
		ListBatteryTemp.clear();
		ListMotorTemp.clear();
		ListEscTemp.clear();
		ListPosition.clear();
		if(NowPosition != null){
			ListPosition.add(NowPosition);
		}
		Distance = 0;
		MaxSpeed = 0;
		MaxMotorSpeed = 0;
		MaxHeight = 0;		
		StartTime = new Date();
		Running = true;
		// Outside map mode the track point starts at the surface centre.
		if(!MainActivity.MapMode){
			PointNow = MySurfaceView.CenterPoint;
		}
	}
	
	public void Stop(){
		StopTime = new Date();
		Running = false;
		Speed = 0;
	}
	
	public Date StartTime = null;
	
	public Date StopTime = null;
	
	public boolean Running = false;
	
	/**
	 * Counts bytes of rejected packets, packets passing the checksum, and those among them
	 * carrying GPS.
	 */
	public static int ReceiveInvalidByteCount = 0;
	public static int ReceiveTotal = 0;
	public static int ReceiveValid = 0;
	public static byte[] ReceiveLastError = null;
	
	public MyPosition NowPosition;//当前位置
	
	public int Speed = 0;//km/h
	public int MaxSpeed = 0;//km/h
	
	public double Distance = 0;//米 运行距离
		
	public float BatteryVol = 0;
	public float BatteryTemp = 0;
	public float MotorTemp = 0;//电机温度
	public float EscTemp= 0;
	
	public int MotorSpeed = 0;//rpm
	public int MaxMotorSpeed = 0;//rpm
	
	public int Height = 0; //米
	public int MaxHeight = 0; //米
	
	public List<Float> ListBatteryVol = new ArrayList<Float>();
	public List<Float> ListBatteryTemp = new ArrayList<Float>();
	public List<Float> ListMotorTemp = new ArrayList<Float>();
	public List<Float> ListEscTemp = new ArrayList<Float>();
	
	public List<MyPosition> ListPosition = new ArrayList<MyPosition>();
	
	public Point PointNow;//当前屏幕轨迹点
	
	public int PositionOffset = 0;
	
	public MyPosition[] DebugPosition = new MyPosition[12000];
	public int DebugIndex = 0;

	public void NewDataReceive(byte[] data){
		if(!CheckData(data)){//检查是否有效数据
			ReceiveLastError = data;
			ReceiveInvalidByteCount += data.length;
			Log.e(TAG, "校验失败");
			return;
		}
		ReceiveTotal++;
		if(data[2] == 0x02 || data[2] == 0x03){//电调
			RealTimeActivity.StateNow = true;
			// Voltage arrives in thousandths: raw 12600 becomes 12.6.
			BatteryTemp = bytesToInt2(data,15);
			EscTemp = bytesToInt2(data, 17);		
			MotorTemp = bytesToInt2(data,19);
			BatteryVol = bytesToInt2(data, 21) / 1000f;
			// For example, raw 100 with level 6 gives 8571 rpm.
			MotorSpeed = (int) (bytesToInt2(data, 23) * 600 / (float) (Constant.MotorLevel + 1));
		}else{
			RealTimeActivity.StateNow = false;
		}
		if(data[2] == 0x01 || data[2] == 0x03){//GPS
			// Height arrives in tenths and is truncated: raw 1234 gives 123.
			Height = bytesToInt4(data, 25) / 10;
			if(!RealTimeActivity.GpsNow){
				RealTimeActivity.SetGpsState(true);
			}
			ReceiveValid++;
			double longitude = GetLongitude(data);
			double latitude = GetLatitude(data);
			NowPosition = new MyPosition(longitude, latitude);
			// Position and map point update even without a ride; the statistics below wait for
			// Start.
			if(MainActivity.MapMode){				
				PointNow = MySurfaceView.GetPoint(NowPosition);
			}
			if(!Running){
				return;
			}
			// Hundredths, truncated: raw 1234 gives 12 km/h.
			Speed = bytesToInt2(data, 3) / 100;
			
			if(Speed > MaxSpeed){
				MaxSpeed = Speed;
			}
			if(MotorSpeed > MaxMotorSpeed){
				MaxMotorSpeed = MotorSpeed;
			}
			if(Height > MaxHeight){
				MaxHeight = Height;
			}
			
			// A GPS-only packet records the sensor values left by the last controller packet.
			ListBatteryVol.add(BatteryVol);
			ListBatteryTemp.add(BatteryTemp);
			ListMotorTemp.add(MotorTemp);
			ListEscTemp.add(EscTemp);
			
			// If Start had no fix, the first position seeds the track; its distance to itself is
			// 0, so it is not added twice.
			if(ListPosition.isEmpty()){
				ListPosition.add(NowPosition);
			}
			MyPosition _last = ListPosition.get(ListPosition.size() - 1);
			double _distance = GetDistance(_last.Longitude, _last.Latitude, NowPosition.Longitude, NowPosition.Latitude);						
			if(_distance >= 3)//超过3米才记录位置点 误差3米左右
			{
				// A null screen point keeps the previous one, while distance and track still grow.
				Point temp = MySurfaceView.GetPoint(NowPosition);
				if(temp != null){
					PointNow = temp;					
				}
				Distance += _distance;
				ListPosition.add(NowPosition);				
			}
		}else{
			if(RealTimeActivity.GpsNow){
				RealTimeActivity.SetGpsState(false);
			}
		}		
	}
	
	/**
	 * XORs all bytes but the last and compares the result with the last byte; null or empty input
	 * throws inside the try and yields false, and a one-byte packet matches itself.
	 */
	boolean CheckData(byte[] data){
		try {
			byte temp = data[0];
			for(int i = 1;i<data.length - 1;i++){
				temp ^= data[i];
			}		
			return (temp == data[data.length - 1]);
		} catch (Exception e) {
			Log.e(TAG, "CheckData ERROR:" + e.getMessage());
		}
		return false;		
	}
	
	/**
	 * Zeros when never started, or when stopped without a stop time; otherwise the time helper's
	 * difference from StartTime, up to StopTime once stopped.
	 */
	public String GetRunningTime(){
		if(StartTime == null){
			return "00:00:00";
		}else if(Running){
			return Utils.GetTimeDiff(StartTime);
		}else {			
			if(StopTime == null){
				return "00:00:00";
			}
			return Utils.GetTimeDiff(StartTime, StopTime);
		}		
	}
	
	/**
	 * Converts m/s to km/h from the running time's seconds: 1000 m over 300 s gives 12.
	 */
	public int GetAvgSpeed(){
		String[] temp = GetRunningTime().split(":");
		Calendar calendar = new GregorianCalendar(2000, 1, 1, 
				Integer.parseInt(temp[0]), Integer.parseInt(temp[1]), Integer.parseInt(temp[2]));
		Date time = calendar.getTime();
		return (int)(Distance / Utils.TimeToSecond(time) * 3.6f);
	}
	
	/**
	 * Haversine distance in metres using the WGS84 equatorial radius; 0.0001° of latitude is about
	 * 11.1 m.
	 */
	public double GetDistance(double long1, double lat1, double long2,
			double lat2) {
		double R = 6378137; 
		lat1 = lat1 * Math.PI / 180.0;
		lat2 = lat2 * Math.PI / 180.0;
		double a = lat1 - lat2;
	    double b = (long1 - long2) * Math.PI / 180.0;
	    double sa2 = Math.sin(a / 2.0);
	    double sb2 = Math.sin(b / 2.0);
	    return 2 * R * Math.asin(Math.sqrt(sa2 * sa2 + Math.cos(lat1) * Math.cos(lat2) * sb2 * sb2));
	}
	
	/**
	 * The value at offset 11 is in hundred-thousandths of a degree, with the hemisphere byte at
	 * 10: raw 2428175 with 'S' gives -24.28175.
	 */
	private static double GetLatitude(byte[] bytes){
		double lat = bytesToInt4(bytes, 11);
		if(bytes[10] == CODE_S){//南半球
			lat = -lat;
		}
		return lat / 100000;
	}
	
	private static double GetLongitude(byte[] bytes){
		double lon = bytesToInt4(bytes, 6);
		if(bytes[5] == CODE_W){//西半球
			lon = -lon;
		}
		return lon / 100000;
	}
	
	/**
	 * Little-endian signed 16-bit: 0x10 0x27 gives 10000, and 0xFF 0xFF folds 65535 to -1.
	 */
	private static int bytesToInt2(byte[] b,int offset){
		int ret = (b[offset + 1] & 0xFF) << 8 | (b[offset] & 0xFF);
		if(ret >= 32768){
			ret = ret - 65536;
		}
		return ret;
	}
	
	/**
	 * Little-endian 32-bit; the masks drop the sign extension from byte promotion, and the top
	 * byte's shift supplies the sign.
	 */
	private static int bytesToInt4(byte[] b,int offset){
		int addr = b[offset] & 0xFF;
		addr |= (b[offset + 1] << 8 & 0xFF00);   
		addr |= (b[offset + 2] << 16 & 0xFF0000);  
		addr |= (b[offset + 3] << 24 & 0xFF000000); 
		return addr;
	}
}
