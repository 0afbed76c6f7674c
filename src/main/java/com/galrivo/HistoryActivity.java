/*
 * Shows one saved run as text statistics plus a drawn trail. onCreate binds the views and calls
 * Init, which does nothing while mRecordInfo is still null. It then opens a RecordDialog, and the
 * list button reopens it later. Picking a record in either dialog loads it through MainActivity's
 * shared database helper and calls Init again to refill every label. Init converts distance,
 * speeds and temperatures with Utils into the current units. When the record holds at least two
 * positions, Init swaps the map view's background for a bitmap rendered by DrawView.
 */
package com.galrivo;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.common.Constant;
import com.common.Utils;
import com.dialog.RecordDialog;
import com.example.galrivo.R;
import com.model.MyPosition;
import com.model.PositionMap;
import com.model.RecordInfo;

import java.util.List;

public class HistoryActivity extends Activity implements
		View.OnClickListener {

	// Log Tag
	private String TAG = "HistoryActivity";

	// Basic control
	ImageView btnList;
	TextView txtName;
	TextView txtTime;
	TextView txtDistance;
	TextView txtSpeedAvg;
	TextView txtSpeedMax;
	TextView txtBtAvg;
	TextView txtBtMax;
	TextView txtMtAvg;
	TextView txtMtMax;
	TextView txtEtAvg;
	TextView txtEtMax;
	View viewMap;
	
	/**
	 * Bitmap that DrawView renders into; a new one sized to viewMap is created on every call and
	 * wrapped by the returned drawable.
	 */
	Bitmap mTrailCache;
	/**
	 * Rebuilt on every draw from the record's positions and the view size; GetPoint maps a
	 * position to pixels and GetScale feeds the scale label.
	 */
	PositionMap mPositionMap;

	/**
	 * Null until a record is chosen in a RecordDialog; Init skips all work while it is null.
	 */
	RecordInfo mRecordInfo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set layout
		setContentView(R.layout.activity_history_new);

		// Bind id to control
		BindID();

		// On a fresh start no record is loaded yet, so this call changes nothing; the dialog below
		// supplies the first record.
		Init();

		RecordDialog mRecordDialog = new RecordDialog();
		mRecordDialog
				.setOnRecordSelectedListener(new RecordDialog.OnRecordSelectedListener() {
					@Override
					public void onRecordSelected(int id) {
						// Uses the helper MainActivity opens in its own onCreate, so that activity
						// must already have run.
						mRecordInfo = MainActivity.mDbHelper.GetRecord(id);
						Init();
					}
				});
		mRecordDialog.show(getFragmentManager(), "RecordDialog");
	}

	void BindID() {
		// Menu control
		btnList = (ImageView) findViewById(R.id.btn_record_list);
		btnList.setOnClickListener(this);
		
		// Record control
		txtName = (TextView) findViewById(R.id.txt_record_name);
		txtTime = (TextView) findViewById(R.id.txt_record_time);
		txtDistance = (TextView) findViewById(R.id.txt_record_distance);
		txtSpeedAvg = (TextView) findViewById(R.id.txt_record_speed_avg);
		txtSpeedMax = (TextView) findViewById(R.id.txt_record_speed_max);
		txtBtAvg = (TextView) findViewById(R.id.txt_record_bt_avg);
		txtBtMax = (TextView) findViewById(R.id.txt_record_bt_max);
		txtMtAvg = (TextView) findViewById(R.id.txt_record_mt_avg);
		txtMtMax = (TextView) findViewById(R.id.txt_record_mt_max);
		txtEtAvg = (TextView) findViewById(R.id.txt_record_et_avg);
		txtEtMax = (TextView) findViewById(R.id.txt_record_et_max);
		viewMap = findViewById(R.id.view_map);
		// ThemeBg is the background picked by the theme buttons in MainActivity.
		viewMap.setBackgroundResource(Constant.ThemeBg); 
	}


	@Override
	public void onClick(View view) {

		switch (view.getId()) {
		case R.id.btn_record_list:
			RecordDialog mRecordDialog = new RecordDialog();
			mRecordDialog
					.setOnRecordSelectedListener(new RecordDialog.OnRecordSelectedListener() {
						@Override
						public void onRecordSelected(int id) {
							mRecordInfo = MainActivity.mDbHelper.GetRecord(id);
							Init();
						}
					});
			mRecordDialog.show(getFragmentManager(), "RecordDialog");
			break;
		}

	}

	protected void Init() {
		if (mRecordInfo != null) {
			txtName.setText(mRecordInfo.Name);
			txtTime.setText(mRecordInfo.RunTime);
			// The mile value is divided by 1000 before formatting with 2, so a value of 2500
			// becomes 2.5 ahead of the unit text.
			txtDistance.setText(Utils.GetVisiableValue(
					Utils.GetMileValue(mRecordInfo.Distance) / 1000, 2)
					+ " " + Utils.GetDistanceUnit());
			txtSpeedAvg.setText(Math.round(Utils
					.GetSpeedValue(mRecordInfo.SpeedAvg))
					+ "  " + Utils.GetSpeedUnit());
			txtSpeedMax.setText(Math.round(Utils
					.GetSpeedValue(mRecordInfo.speedMax))
					+ "  " + Utils.GetSpeedUnit());
			// A stored -1 means no reading and shows "-"; otherwise the (int) cast drops the
			// fraction of the formatted one-decimal value.
			if (mRecordInfo.BatteryTempAvg != -1){
				txtBtAvg.setText((int) Utils.GetVisiableValue(
						Utils.GetTempValue((float) mRecordInfo.BatteryTempAvg), 1)
						+ " " + Utils.GetTempUnit());
			} else {
				txtBtAvg.setText("-");
			}
			
			if (mRecordInfo.BatteryTempMax != -1){
				txtBtMax.setText((int) Utils.GetVisiableValue(
						Utils.GetTempValue((float) mRecordInfo.BatteryTempMax), 1)
						+ " " + Utils.GetTempUnit());
			} else {
				txtBtMax.setText("-");
			}
			

			if (mRecordInfo.EscTempAvg != -1){
				txtEtAvg.setText((int) Utils.GetVisiableValue(
						Utils.GetTempValue((float) mRecordInfo.EscTempAvg), 1)
						+ " " + Utils.GetTempUnit());
			} else {
				txtEtAvg.setText("-");
			}
			
			if (mRecordInfo.EscTempMax != -1){
				txtEtMax.setText((int) Utils.GetVisiableValue(
						Utils.GetTempValue((float) mRecordInfo.EscTempMax), 1)
						+ " " + Utils.GetTempUnit());
				
			} else {
				txtEtMax.setText("-");
			}
			

			if (mRecordInfo.MotorTempAvg != -1){
				txtMtAvg.setText((int) Utils.GetVisiableValue(
						Utils.GetTempValue((float) mRecordInfo.MotorTempAvg), 1)
						+ " " + Utils.GetTempUnit());
			} else {
				txtMtAvg.setText("-");
			}

			if (mRecordInfo.MotorTempMax != -1){
				txtMtMax.setText((int) Utils.GetVisiableValue(
						Utils.GetTempValue((float) mRecordInfo.MotorTempMax), 1)
						+ " " + Utils.GetTempUnit());
			} else {
				txtMtMax.setText("-");
			}

			// At least two positions are needed to draw a line, and DrawView reads the first
			// element; with zero or one position the plain theme background returns.
			if (mRecordInfo.ListPosition.size() > 1) {
				viewMap.setBackground(DrawView(mRecordInfo.ListPosition));
			} else {
				viewMap.setBackgroundResource(Constant.ThemeBg);
			}
		}
	}
	
	/**
	 * Paints the theme background, the trail as yellow segments, a scale bar with its label, and
	 * start and end markers onto one view-sized bitmap.
	 */
	Drawable DrawView(List<MyPosition> list){
		Paint p = new Paint();  // 创建画笔
		p.setColor(Color.YELLOW);
		p.setStrokeWidth(3);
		
		Paint pText = new Paint();
		pText.setColor(Color.BLACK);
		pText.setTextSize(20);
		
		// Sized to the view's current width and height so the drawable maps one-to-one onto
		// viewMap.
		mTrailCache = Bitmap.createBitmap(viewMap.getWidth(), viewMap.getHeight(), Bitmap.Config.ARGB_8888);
		Bitmap background = BitmapFactory.decodeResource(getResources(), Constant.ThemeBg);
		Canvas canvas = new Canvas(mTrailCache);
		// A null source rect with the full destination rect stretches the background over the
		// whole bitmap.
		canvas.drawBitmap(background, null, new Rect(0,0,mTrailCache.getWidth(), mTrailCache.getHeight()), null);
		
		mPositionMap=new PositionMap(list,new Point(viewMap.getWidth(),viewMap.getHeight()));
		// Each segment joins the previous point to the next; after the loop last holds the final
		// position, which the end marker reuses.
		Point last=mPositionMap.GetPoint(list.get(0)),now;
		for(int i=1;i<list.size();i++){
			now =mPositionMap.GetPoint(list.get(i));
			canvas.drawLine(last.x, last.y, now.x, now.y, p);
			last=now;
		}
		
		// Draw scale icon
		Bitmap imgScale = BitmapFactory.decodeResource(getResources(), R.drawable.scale);
		String txtScale;
		Rect bounds;
		// The label value is twice the map scale, passed through GetSpeedValue and formatted with
		// 2, followed by the distance unit.
		txtScale =Utils.GetVisiableValue(Utils.GetSpeedValue(mPositionMap.GetScale()*2), 2)+" "+ Utils.GetDistanceUnit();
		bounds= new Rect();
		pText.getTextBounds(txtScale, 0, txtScale.length(), bounds);
		canvas.drawBitmap(imgScale, null, new Rect(10,40,110,60),null);
		// Subtracting bounds.left and bounds.top puts the text's top-left corner at x 20 in MPH
		// mode or 30 otherwise, and y 30, whatever the font metrics.
		canvas.drawText(txtScale, Constant.IsMPH?20-bounds.left:30-bounds.left, 30-bounds.top, pText); 

		// Start point and end point
		Bitmap imgStart = BitmapFactory.decodeResource(getResources(), R.drawable.start_point);
		Bitmap imgEnd = BitmapFactory.decodeResource(getResources(), R.drawable.end_point);
		Point posStart = mPositionMap.GetPoint(list.get(0));
		// Each marker is 20 by 30 pixels, centred on x with its bottom 2 pixels below the point; a
		// point at (100,200) gives the rect (90,172)-(110,202).
		canvas.drawBitmap(imgStart, null, new Rect(posStart.x-10,posStart.y-28,posStart.x+10,posStart.y+2),null);
		canvas.drawBitmap(imgEnd, null, new Rect(last.x-10,last.y-28,last.x+10,last.y+2),null);
		return new BitmapDrawable(mTrailCache);
	}

}
