/*
 * Shows the live position, which a background thread polls from MainActivity.mStateInfo about once
 * a second, and lets the user capture up to six points into on-screen slots. Save writes the
 * captured points through MainActivity.SaveSetting, and Reset clears them; both then call
 * MainActivity.InitMapPosition. The polling thread never touches views; it sends Messages that
 * carry the two target view ids in arg1 and arg2, and the handler fills those views on the main
 * thread. Every start-type lifecycle callback refreshes the slots and restarts polling, while
 * pause, stop and destroy clear Focusing.
 */
package com.galrivo;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.common.Constant;
import com.example.galrivo.R;
import com.model.MyPosition;

import java.util.ArrayList;
import java.util.List;

public class MapActivity extends Activity implements OnClickListener {
	private static final String TAG = "MapActivity";
	
	Button btnReset,btnAdd,btnSave;
	
	private TextView txtLon;
	private TextView txtLon_1;
	private TextView txtLon_2;
	private TextView txtLon_3;
	private TextView txtLon_4;
	private TextView txtLon_5;
	private TextView txtLon_6;
	
	private TextView txtLat;
	private TextView txtLat_1;
	private TextView txtLat_2;
	private TextView txtLat_3;
	private TextView txtLat_4;
	private TextView txtLat_5;
	private TextView txtLat_6;
	
	public List<MyPosition> MapPosition=new ArrayList<MyPosition>();
	/**
	 * Keeps the polling thread started by Start running. Any lifecycle callback that clears it
	 * stops the running loop after its current sleep; a later Start's thread replaces it.
	 */
	volatile boolean Focusing=true;
	volatile Thread mPollThread;
	/**
	 * Next slot to fill, from 1 to 6; a value of 7 means every slot is full and further captures
	 * are ignored.
	 */
	int RecordIndex=1;
	//UI反馈消息更新
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(android.os.Message msg) {
			TextView _txtLng=(TextView) findViewById(msg.arg1);
			TextView _txtLat=(TextView) findViewById(msg.arg2);
			if(MainActivity.mStateInfo.NowPosition!=null){
				Log.w(TAG, "NowPosition"+MainActivity.mStateInfo.NowPosition.Longitude+"°"+MainActivity.mStateInfo.NowPosition.Latitude+"°");
				_txtLng.setText(MainActivity.mStateInfo.NowPosition.Longitude+"°");
				_txtLat.setText(MainActivity.mStateInfo.NowPosition.Latitude+"°");
			}
			else
				Log.w(TAG, "NowPosition==null");
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map);
		// BindID must run first, since InitCurrentMap and Clear write to the views it looks up.
		BindID();
		InitCurrentMap();
		Start();
	}
	
	@Override
	protected void onStart() {
		// At launch onCreate, onStart and onResume each call Start in turn; only the thread from
		// the last call keeps polling.
		InitCurrentMap();
		Start();
		super.onStart();
	}
	
	@Override
	protected void onRestart() {
		InitCurrentMap();
		Start();
		super.onRestart();
	}
	
	@Override
	protected void onResume() {
		InitCurrentMap();
		Start();
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		Focusing=false;
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		Focusing=false;
		Log.w(TAG, "onStop called.");
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Focusing=false;
		Log.w(TAG, "onDestory called.");
	}
	
	@Override
	public void onClick(View view) {
		switch(view.getId()){
		case R.id.btn_map_record:
			// Example: after three captures RecordIndex is 4, so the next capture fills the fourth
			// slot's views and raises the index to 5.
			if(MainActivity.mStateInfo.NowPosition!=null && RecordIndex<7){
				switch(RecordIndex){
				case 1:UpdatePosition(R.id.txt_map_long_1, R.id.txt_map_lat_1);break;
				case 2:UpdatePosition(R.id.txt_map_long_2, R.id.txt_map_lat_2);break;
				case 3:UpdatePosition(R.id.txt_map_long_3, R.id.txt_map_lat_3);break;
				case 4:UpdatePosition(R.id.txt_map_long_4, R.id.txt_map_lat_4);break;
				case 5:UpdatePosition(R.id.txt_map_long_5, R.id.txt_map_lat_5);break;
				case 6:UpdatePosition(R.id.txt_map_long_6, R.id.txt_map_lat_6);break;
				default:break;
				}
				MyPosition pos=new MyPosition(MainActivity.mStateInfo.NowPosition.Longitude, 
						MainActivity.mStateInfo.NowPosition.Latitude);
				MapPosition.add(pos);
				RecordIndex++;
			}
			break;
		case R.id.btn_map_reset:
			// Clear empties MapPosition, so the count saved here is 0.
			Clear();
			MainActivity.SaveSetting(Constant.KEY_SETTING_MAP_PN, MapPosition.size());
			MainActivity.InitMapPosition();
			break;
		case R.id.btn_map_save:
			// Saves only points captured on this screen since the last Clear; if none were
			// captured, the count saved is 0.
			MainActivity.SaveSetting(Constant.KEY_SETTING_MAP_PN, MapPosition.size());
			for(int i=0;i<MapPosition.size();i++){
				MyPosition pos=MapPosition.get(i);
				// Coordinates are stored as integers scaled by 100000 and truncated; for example,
				// 113.123456 becomes 11312345.
				MainActivity.SaveSetting(Constant.KEY_SETTING_MAP_LNG+i, (int)(pos.Longitude*100000));
				MainActivity.SaveSetting(Constant.KEY_SETTING_MAP_LAT+i, (int)(pos.Latitude*100000));
			}
			MainActivity.InitMapPosition();
			break;
		}
	}
	
	private void BindID(){
		btnSave=(Button) findViewById(R.id.btn_map_save);
		btnSave.setOnClickListener(this);
		
		btnReset=(Button) findViewById(R.id.btn_map_reset);
		btnReset.setOnClickListener(this);
		
		btnAdd=(Button) findViewById(R.id.btn_map_record);
		btnAdd.setOnClickListener(this);
		
		txtLon=(TextView) findViewById(R.id.txt_map_long);
		txtLon_1=(TextView) findViewById(R.id.txt_map_long_1);
		txtLon_2=(TextView) findViewById(R.id.txt_map_long_2);
		txtLon_3=(TextView) findViewById(R.id.txt_map_long_3);
		txtLon_4=(TextView) findViewById(R.id.txt_map_long_4);
		txtLon_5=(TextView) findViewById(R.id.txt_map_long_5);
		txtLon_6=(TextView) findViewById(R.id.txt_map_long_6);
		
		txtLat=(TextView) findViewById(R.id.txt_map_lat);
		txtLat_1=(TextView) findViewById(R.id.txt_map_lat_1);
		txtLat_2=(TextView) findViewById(R.id.txt_map_lat_2);
		txtLat_3=(TextView) findViewById(R.id.txt_map_lat_3);
		txtLat_4=(TextView) findViewById(R.id.txt_map_lat_4);
		txtLat_5=(TextView) findViewById(R.id.txt_map_lat_5);
		txtLat_6=(TextView) findViewById(R.id.txt_map_lat_6);
	}
	
	/**
	 * Each call starts a new thread that posts the current position to the live fields about once
	 * a second; the thread of an earlier call ends when it wakes.
	 */
	private void Start(){
		// Resetting Focusing here lets the new thread run after a pause or stop had cleared it.
		Focusing=true;
		Thread t = new Thread(new Runnable(){
			@Override
			public void run() {
				while(Focusing && mPollThread==Thread.currentThread()){
					UpdatePosition(R.id.txt_map_long, R.id.txt_map_lat);
					try {
						// An interrupt is only logged, and the loop goes on while Focusing holds
						// and this thread is still mPollThread.
						Thread.sleep(999);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		});
		mPollThread=t;
		t.start();
	}
	
	/**
	 * Passes view ids instead of text, so the handler can fill them on the main thread. It is
	 * called from both the polling thread and onClick.
	 */
	private void UpdatePosition(int lng,int lat){
		Message msg = new Message();
		msg.arg1=lng;
		msg.arg2=lat;
		handler.sendMessage(msg);
	}
	
	/**
	 * Only fills the text views from MainActivity.MapPosition. Points past the sixth are not
	 * shown. Points recorded here and not saved yet are kept.
	 */
	private void InitCurrentMap(){
		if(!MapPosition.isEmpty()) return;
		// Clear also resets RecordIndex to 1, so the next capture writes into the first slot over
		// a restored point.
		Clear();
		if(MainActivity.MapPosition.size()>0){
			for(int i=0;i<MainActivity.MapPosition.size();i++){
				MyPosition pos=MainActivity.MapPosition.get(i);
				switch(i+1){
				case 1:txtLon_1.setText(pos.Longitude+"°");txtLat_1.setText(pos.Latitude+"°");break;
				case 2:txtLon_2.setText(pos.Longitude+"°");txtLat_2.setText(pos.Latitude+"°");break;
				case 3:txtLon_3.setText(pos.Longitude+"°");txtLat_3.setText(pos.Latitude+"°");break;
				case 4:txtLon_4.setText(pos.Longitude+"°");txtLat_4.setText(pos.Latitude+"°");break;
				case 5:txtLon_5.setText(pos.Longitude+"°");txtLat_5.setText(pos.Latitude+"°");break;
				case 6:txtLon_6.setText(pos.Longitude+"°");txtLat_6.setText(pos.Latitude+"°");break;
				default:break;
				}
			}
		}
	}
	
	/**
	 * Blanks only the six slot views; the live position views are left as they are.
	 */
	void Clear(){
		txtLon_1.setText("");txtLon_2.setText("");txtLon_3.setText("");txtLon_4.setText("");txtLon_5.setText("");txtLon_6.setText("");
		txtLat_1.setText("");txtLat_2.setText("");txtLat_3.setText("");txtLat_4.setText("");txtLat_5.setText("");txtLat_6.setText("");
		RecordIndex=1;
		MapPosition.clear();
	}
}
