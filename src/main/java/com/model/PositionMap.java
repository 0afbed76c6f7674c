/*
 * Maps geographic positions onto screen points. The constructor centres the positions' bounding
 * box on the screen and raises the scale in 0.01 steps until the box fits four fifths of the
 * screen both ways. GetPoint then turns a position's offset from that centre into pixels using the
 * derived degrees-per-dip.
 */
package com.model;

import android.graphics.Point;
import android.util.Log;

import java.util.List;

public class PositionMap {

	private final String TAG = "PositionMap";
	private final int KmPerDegreeLat = 111;//纬度1度 平均距离111km
	private int KmPerDegreeLon;//经度1度 实际距离
	private final int DpPerScale = 50;//1比例 默认占屏幕50个dp
	private double lonPerDip;//1dip对应的经度
	private double latPerDip;//1dip对应的纬度
	
	private Point CenterPoint;
	private MyPosition CenterPosition;
	
	private double Scale = 0.01;//实际比例尺
	
	public double GetScale(){
		return Scale;
	}
	
	public PositionMap(List<MyPosition> listPosition,Point size){
		CenterPoint = new Point(size.x / 2,size.y / 2);
		Log.w(TAG, "CenterPoint:" + CenterPoint.x + "-" + CenterPoint.y);
		//x 经度方向 y纬度方向
		
		MyPosition temp = listPosition.get(0);
		double x_max = temp.Longitude;
		double x_min = temp.Longitude;
		double y_max = temp.Latitude;
		double y_min = temp.Latitude;
		for (MyPosition pos : listPosition) {
			if(pos.Longitude > x_max){
				x_max = pos.Longitude;
			}
			if(pos.Longitude < x_min){
				x_min = pos.Longitude;
			}
			if(pos.Latitude > y_max){
				y_max = pos.Latitude;
			}
			if(pos.Latitude < y_min){
				y_min = pos.Latitude;
			}
		}
		CenterPosition = new MyPosition((x_max - x_min) / 2.0 + x_min, (y_max - y_min) / 2.0 + y_min);
		Log.w(TAG, "CenterPosition:" + CenterPosition.Longitude + "-" + CenterPosition.Latitude);
		// A degree of longitude shrinks with the cosine of latitude; at a centre latitude of 24.28
		// this gives 111 × 0.9115 ≈ 101 km.
		KmPerDegreeLon = (int) Math.round(KmPerDegreeLat * Math.cos(Math.toRadians(CenterPosition.Latitude)));
		double xDistance = Math.abs((x_max - x_min) * KmPerDegreeLon);//km
		double yDistance = Math.abs((y_max - y_min) * KmPerDegreeLat);//km
		// Scale is km per 50 dp and only grows from 0.01; a 1000-wide screen holds 16 × Scale km
		// in four fifths, so a 4.04 km span stops near 0.26.
		while(((Scale / DpPerScale) * size.x * 4.0 / 5.0 < xDistance) || 
				((Scale / DpPerScale) * size.y * 4.0 / 5.0 < yDistance)){
			Scale += 0.01;
		}
		lonPerDip = (Scale / KmPerDegreeLon) / DpPerScale;
		latPerDip = (Scale / KmPerDegreeLat) / DpPerScale;
	}
		
	public Point GetPoint(MyPosition position){
		Point point = null;
		try {
			int x = CenterPoint.x + (int)((position.Longitude - CenterPosition.Longitude) / lonPerDip);
			// Screen y grows downward, so a higher latitude is subtracted to land above the
			// centre.
			int y = CenterPoint.y - (int)((position.Latitude - CenterPosition.Latitude) / latPerDip);
			point = new Point(x, y);
		} catch (Exception e) {
		}
		return point;
	}
}
