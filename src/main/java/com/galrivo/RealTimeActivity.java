/*
 * Drives a live dashboard screen. Two background loops post messages to a main-thread Handler,
 * which redraws the readings, the speed needle and a position icon from the shared
 * MainActivity.mStateInfo. The status loop posts UPDATE_STATE every 499 ms until the screen is
 * destroyed. The tick loop posts CHANGE_POSITION every 999 ms, from onCreate in map mode and
 * otherwise only during a recording. Button clicks toggle units, open dialogs, pick or reconnect a
 * Bluetooth LE device, start and stop a recording, and save it through MainActivity.mDbHelper.
 * Static button fields let static setters update icons, and those fields are nulled on destroy so
 * the setters then do nothing.
 */
package com.galrivo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.common.Constant;
import com.common.DbAdapter;
import com.common.Utils;
import com.dialog.AlarmSettingDialog;
import com.dialog.DebugDialog;
import com.dialog.DetailsDialog;
import com.dialog.ManagerDialog;
import com.example.galrivo.R;
import com.model.RecordInfo;
import com.model.ValueInfo;
import com.braberia.MySurfaceView;

import java.util.Date;

/**
 * Listens for its own button clicks. Each message the handler gets is one of the int codes
 * declared below, and the two background loops only send such messages.
 */
public class RealTimeActivity extends Activity implements View.OnClickListener {
    private static final String TAG = "RealTimeActivity";

    /**
     * Set to this activity in onCreate. The handler uses it for toasts and dialog text.
     */
    Context mContext;
    /**
     * Status loop thread. onResume checks it so that at most one live loop is started.
     */
    Thread mThreadUpdateStatus;

    ImageView bgMeter;
    ImageView btnStart;
    ImageView btnStop;
    ImageView btnSave;
    ImageView btnDeatils;
    ImageView btnSetting;
    ImageView btnSpeedUnit;
    ImageView btnTempUnit;
    ImageView imgIconNow;

    MySurfaceView mMySurfaceView;

    /**
     * Reading fields refreshed by UPDATE_STATE. Each one shows "-" when no value applies.
     */
    private TextView txtTempB, txtTempE, txtTempM, txtSpeedM, txtHeight, txtVol, txtRunTime, txtDistence;
    /**
     * Container of the height reading. BindID removes it from the layout when
     * MainActivity.mNeedShowHeight is false.
     */
    private RelativeLayout rlHeight;

    /**
     * Static so that SetGpsState and SetManagerIcon can reach the current screen's buttons. They
     * are null before BindID and after onDestroy, and both setters skip their work while they are
     * null.
     */
    public static ImageView btnDebug;
    public static ImageView btnManager;
    /**
     * Whether a GPS fix is reported. It gates the position icon and the height reading, and it is
     * written only while btnDebug exists.
     */
    public static boolean GpsNow = false;
    /**
     * When false, a connected screen still updates time, distance, speed and needle, but blanks
     * the temperature, voltage, RPM and height readings.
     */
    public static boolean StateNow = false;

    /**
     * True while a recording runs. It also switches the manager button between choosing a device
     * and reconnecting the stored one.
     */
    Boolean mStartingBoolean = false;

    ProgressDialog mProgressDialog;

    /**
     * Angle of the last startAnimation target, used as the start angle of the next needle turn.
     */
    private long begin = 0;
    ImageView imgNeedle;
    private TextView txtSpeed;

    /**
     * Message codes for the handler. CHANGE_SPEED_UNIT and CHANGE_TEMP_UNIT fall through into
     * INIT_SPEED_UNIT and INIT_TEMP_UNIT after flipping the unit flag.
     */
    private final int INIT_STATE = 0;
    private final int CHANGE_SPEED_UNIT = 1;
    private final int CHANGE_TEMP_UNIT = 2;
    private final int UPDATE_STATE = 3;
    private final int INIT_SPEED_UNIT = 4;
    private final int INIT_TEMP_UNIT = 5;

    private final int SHOW_MESSAGE = 6;

    private final int CHANGE_POSITION = 7;
    private final int SHOW_ProgressDialog = 8;
    private final int DISMISS_ProgressDialog = 9;
    private final int GPS_STATE = 10;
    /**
     * Last point the icon was moved to. It is null until the first CHANGE_POSITION tick with a
     * fix, which seeds it with MySurfaceView.CenterPoint.
     */
    Point mLastPoint;
    /**
     * Guards the one-time surface Init on the first window focus.
     */
    boolean First = true;
    /**
     * Mirrors the icon's visibility so that VISIBLE is set only once per showing.
     */
    boolean IconShow = false;
    /**
     * Heading the icon was last turned to, and the start angle of its next rotation.
     */
    long mLastAngle = 0;
    /**
     * Loop flag for the position-tick thread, and the thread that ticks now.
     */
    volatile boolean mRunSpeeding = false;
    volatile Thread mThreadRunSpeed;

    /**
     * Built without a Looper argument, so it binds to the thread that constructs the activity, the
     * main thread. Every case below runs there, in the order the messages were sent.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Same effect as SetGpsState. msg.obj must hold a Boolean, since it is cast and
                // unboxed.
                case GPS_STATE:
                    if (btnDebug != null) {
                        if ((Boolean) msg.obj) {
                            GpsNow = true;
                            btnDebug.setImageResource(R.drawable.gps);
                        } else {
                            GpsNow = false;
                            btnDebug.setImageResource(R.drawable.gps_no);
                        }
                    }
                    break;
                case DISMISS_ProgressDialog:
                    // Closes the dialog that was created in onCreate.
                    mProgressDialog.cancel();
                    break;
                case SHOW_ProgressDialog:
                    // arg1 carries a string resource id, not text.
                    mProgressDialog.setMessage(mContext.getText(msg.arg1));
                    mProgressDialog.show();
                    break;
                case SHOW_MESSAGE:
                    // The int overload of makeText reads arg1 as a string resource id.
                    Toast.makeText(mContext, msg.arg1, Toast.LENGTH_SHORT).show();
                    break;
                // Runs about once a second while position ticks are on. The icon is hidden when
                // disconnected, and also while there is no GPS fix.
                case CHANGE_POSITION: {
                    // When disconnected, the icon is hidden but mLastPoint is kept, so the next
                    // move animates from the old point.
                    if (!MainActivity.mConnecting) {
                        imgIconNow.setVisibility(View.INVISIBLE);
                        IconShow = false;
                    } else {
                        if (MainActivity.mStateInfo.PointNow != null) {
                            if (!GpsNow) {
                                imgIconNow.setVisibility(View.INVISIBLE);
                                IconShow = false;
                                break;
                            }
                            // In map mode the position is clamped to the surface bounds
                            if (MainActivity.MapMode) {
                                // The clamp writes into the shared PointNow object itself, so
                                // later readers of mStateInfo see the clamped value. Example: with
                                // mWidth 720, an x of 800 becomes 720 and an x of -5 becomes 0.
                                if (MainActivity.mStateInfo.PointNow.x < 0)
                                    MainActivity.mStateInfo.PointNow.x = 0;
                                if (MainActivity.mStateInfo.PointNow.x > MySurfaceView.mWidth)
                                    MainActivity.mStateInfo.PointNow.x = MySurfaceView.mWidth;
                                if (MainActivity.mStateInfo.PointNow.y < 0)
                                    MainActivity.mStateInfo.PointNow.y = 0;
                                if (MainActivity.mStateInfo.PointNow.y > MySurfaceView.mHeigth)
                                    MainActivity.mStateInfo.PointNow.y = MySurfaceView.mHeigth;
                            }
                            Log.w(TAG, "PointNow：" + MainActivity.mStateInfo.PointNow.x + ":" +
                                    MainActivity.mStateInfo.PointNow.y);
                            // The first tick with a fix only seeds the start point. The icon stays
                            // hidden until the next tick animates it.
                            if (mLastPoint == null) {
                                mLastPoint = MySurfaceView.CenterPoint;
                                break;
                            }
                            // Does nothing when the point is unchanged, yet the icon is still made
                            // visible below.
                            IconAnimation(MainActivity.mStateInfo.PointNow);
                            if (!IconShow) {
                                imgIconNow.setVisibility(View.VISIBLE);
                                IconShow = true;
                            }
                        } else {
                            Log.w(TAG, "PointNow：null");
                        }
                    }
                    break;
                }
                case CHANGE_SPEED_UNIT:
                    // Flips the flag, then falls through so that the INIT case redraws the meter
                    // face and unit icon and stores the new value.
                    Constant.IsMPH = !Constant.IsMPH;
                case INIT_SPEED_UNIT:
                    if (Constant.IsMPH) {
                        bgMeter.setImageResource(R.drawable.bg_meter_mph);
                        btnSpeedUnit.setImageResource(R.drawable.icon_mph);
                    } else {
                        bgMeter.setImageResource(R.drawable.bg_meter_kmh);
                        btnSpeedUnit.setImageResource(R.drawable.icon_kmh);
                    }
                    // Stored as 1 or 0 under the IsMPH key. The INIT case writes the current value
                    // each time it runs, not only after a change.
                    MainActivity.mDbHelper.SetAlarmInfo(DbAdapter.KEY_IsMPH, Constant.IsMPH ? 1 : 0);
                    break;
                case CHANGE_TEMP_UNIT:
                    // Flips the flag, then falls through so that the INIT case swaps the icon and
                    // stores the new value as 1 or 0.
                    Constant.IsFahrenheit = !Constant.IsFahrenheit;
                case INIT_TEMP_UNIT:
                    if (Constant.IsFahrenheit) {
                        btnTempUnit.setImageResource(R.drawable.icon_ftemp);
                    } else {
                        btnTempUnit.setImageResource(R.drawable.icon_ctemp);
                    }
                    MainActivity.mDbHelper.SetAlarmInfo(DbAdapter.KEY_IsFahrenheit, Constant.IsFahrenheit ? 1 : 0);
                    break;
                case INIT_STATE:
                    break;
                case UPDATE_STATE: {
                    // Connected: full refresh with alarm colours. Disconnected: the else branch
                    // resets the colours and blanks the readings but keeps time and distance.
                    if (MainActivity.mConnecting) {
                        boolean alarm = false;
                        if (StateNow) {
                            // The voltage alarm compares half of Constant.AlarmBatteryVol with the
                            // reading and fires at or below it. Example: AlarmBatteryVol 24 gives
                            // 12.0, so a BatteryVol of 11.8 turns the text red and 12.1 leaves it
                            // white.
                            if ((Constant.AlarmBatteryVol / 2.0F) >= MainActivity.mStateInfo.BatteryVol) {
                                txtVol.setTextColor(Color.RED);
                                alarm = true;
                            } else {
                                txtVol.setTextColor(Color.WHITE);
                            }
                            // The temperature alarms fire at or above their limit. Each red
                            // reading sets alarm, so one sound covers them all.
                            if (Constant.AlarmBatteryTemp <= MainActivity.mStateInfo.BatteryTemp) {
                                txtTempB.setTextColor(Color.RED);
                                alarm = true;
                            } else {
                                txtTempB.setTextColor(Color.WHITE);
                            }
                            if (Constant.AlarmEscTemp <= MainActivity.mStateInfo.EscTemp) {
                                txtTempE.setTextColor(Color.RED);
                                alarm = true;
                            } else {
                                txtTempE.setTextColor(Color.WHITE);
                            }
                            if (Constant.AlarmMotorTemp <= MainActivity.mStateInfo.MotorTemp) {
                                txtTempM.setTextColor(Color.RED);
                                alarm = true;
                            } else {
                                txtTempM.setTextColor(Color.WHITE);
                            }
                            // Plays only with the speaker option on and the running flag set.
                            // Because UPDATE_STATE arrives every 499 ms, the sound repeats about
                            // twice a second while any limit is crossed.
                            if (alarm && Constant.AlarmSpeaker && MainActivity.mStateInfo.Running)
                                mSoundPool.play(1, 1, 1, 0, 0, 1);
                            // Readings below -30 are shown as "-" and not converted. Other
                            // readings are converted to the chosen unit, passed through
                            // GetVisiableValue with 0 places and cut to an int by the cast.
                            if (MainActivity.mStateInfo.BatteryTemp < -30) {
                                txtTempB.setText("-");
                            } else {
                                txtTempB.setText((int) Utils.GetVisiableValue(Utils.GetTempValue(MainActivity.mStateInfo.BatteryTemp), 0) + " " + Utils.GetTempUnit());
                            }
                            if (MainActivity.mStateInfo.EscTemp < -30) {
                                txtTempE.setText("-");
                            } else {
                                txtTempE.setText((int) Utils.GetVisiableValue(Utils.GetTempValue(MainActivity.mStateInfo.EscTemp), 0) + " " + Utils.GetTempUnit());
                            }
                            if (MainActivity.mStateInfo.MotorTemp < -30) {
                                txtTempM.setText("-");
                            } else {
                                txtTempM.setText((int) Utils.GetVisiableValue(Utils.GetTempValue(MainActivity.mStateInfo.MotorTemp), 0) + " " + Utils.GetTempUnit());
                            }

                            txtVol.setText(Utils.GetVisiableValue(MainActivity.mStateInfo.BatteryVol, 1) + " V");
                            txtSpeedM.setText(MainActivity.mStateInfo.MotorSpeed + " RPM");
                            // Height needs a GPS fix; without one it shows "-".
                            if (GpsNow) {
                                txtHeight.setText(MainActivity.mStateInfo.Height + " M");
                            } else {
                                txtHeight.setText("-");
                            }
                        } else {
                            txtTempB.setText("-");
                            txtTempE.setText("-");
                            txtTempM.setText("-");
                            txtVol.setText("-");
                            txtSpeedM.setText("-");
                            txtHeight.setText("-");
                        }
                        // Run time, distance, speed and the needle update here even when StateNow
                        // is false.
                        txtRunTime.setText(MainActivity.mStateInfo.GetRunningTime());
                        // Distance is converted by GetMileValue, divided by 1000 and formatted to
                        // 2 places with the unit text. Example: a converted value of 12345 becomes
                        // 12.345 before GetVisiableValue formats it.
                        txtDistence.setText(Utils.GetVisiableValue(Utils.GetMileValue(MainActivity.mStateInfo.Distance) / 1000.0F, 2) + " " + Utils.GetDistanceUnit());
                        // Speed text is the unit-converted speed cut to an int.
                        txtSpeed.setText((int) Utils.GetSpeedValue(MainActivity.mStateInfo.Speed) + "");

                        // The needle angle uses the raw speed, not GetSpeedValue.
                        startAnimation(MainActivity.mStateInfo.Speed);
                    }
                    else
                    {
                        txtVol.setTextColor(Color.WHITE);
                        txtTempB.setTextColor(Color.WHITE);
                        txtTempE.setTextColor(Color.WHITE);
                        txtTempM.setTextColor(Color.WHITE);
                        txtRunTime.setText(MainActivity.mStateInfo.GetRunningTime());
                        txtTempB.setText("-");
                        txtTempE.setText("-");
                        txtTempM.setText("-");
                        txtDistence.setText(Utils.GetVisiableValue(Utils.GetMileValue(MainActivity.mStateInfo.Distance) / 1000.0F, 2) + " " + Utils.GetDistanceUnit());
                        txtVol.setText("-");
                        txtSpeed.setText("-");
                        txtSpeedM.setText("-");
                        txtHeight.setText("-");
                        // Turns the needle back to 0 degrees, animated from its last target angle.
                        startAnimation(0);
                    }
                    break;
                }
            }
        }
    };

    /**
     * Plays the alarm sample. It is created in onCreate and released in onDestroy.
     */
    private SoundPool mSoundPool;

    /**
     * Binds the views and hides details, stop and save until a recording starts. It then queues
     * unit and state refreshes, which the handler runs after onCreate returns because they share
     * the main thread.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this;
        Log.i(TAG, "onCreate called.");
        setContentView(R.layout.activity_realtime);
        BindID();
        btnDeatils.setVisibility(View.INVISIBLE);
        btnStop.setVisibility(View.INVISIBLE);
        btnSave.setVisibility(View.INVISIBLE);
        handler.sendEmptyMessage(INIT_SPEED_UNIT);
        handler.sendEmptyMessage(INIT_TEMP_UNIT);
        handler.sendEmptyMessage(UPDATE_STATE);
        // Up to 10 simultaneous streams on the system audio stream; 5 is the source-quality
        // argument.
        mSoundPool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
        // Loading runs in the background, and UPDATE_STATE plays sound id 1.
        mSoundPool.load(this, R.raw.alarm, 1);
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setCanceledOnTouchOutside(false);
        // In map mode the start button is removed, and btn_stop, showing the start image, becomes
        // the only start/stop toggle. Position ticks begin right away.
        if (MainActivity.MapMode) {
            btnStart.setVisibility(View.GONE);
            btnStop.setImageResource(R.drawable.start);
            btnStop.setVisibility(View.VISIBLE);
            StartRunSpeed();
        }
    }

    /**
     * Init receives the height first and the width second, which is the argument order used at
     * every Init call here.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Log.w(TAG, "onWindowFocusChanged called.");
        if (hasFocus) {
            // The surface size is only known once the window has focus
            if (First) {
                First = false;
                mMySurfaceView.Init(mMySurfaceView.getHeight(), mMySurfaceView.getWidth());
                Log.w(TAG, "mMySurfaceView size:" + mMySurfaceView.getHeight() + "-" + mMySurfaceView.getWidth());
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.w(TAG, "onStart called.");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.w(TAG, "onRestart called.");
    }

    /**
     * Re-applies the static connection and GPS state to the icons, and makes sure the status loop
     * is running.
     */
    @Override
    protected void onResume() {
        super.onResume();
        SetManagerIcon();
        SetGpsState(GpsNow);
        // The update thread runs until the screen is destroyed, so normally only the first resume
        // starts it. A new one is made only if the old one has died.
        if (mThreadUpdateStatus == null) {
            StartUpdateStatus();
        } else {
            if (!mThreadUpdateStatus.isAlive()) StartUpdateStatus();
        }
        // Outside map mode, with ticks running and a connection, the surface is restarted. It is
        // stopped first if still running, so Start is not called on a running surface here.
        if (MainActivity.mConnecting&&mMySurfaceView!=null&&mRunSpeeding&&!MainActivity.MapMode) {
            if(mMySurfaceView.mRunning)mMySurfaceView.Stop();
            mMySurfaceView.Start();

        }
        Log.w(TAG, "onResume called.");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.e(TAG, "onPause called.");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.w(TAG, "onStop called.");
    }

    /**
     * Clearing the tick flag makes the tick thread exit when it next wakes, and the status loop
     * exits by itself through isDestroyed. Nulling the static buttons makes SetGpsState and
     * SetManagerIcon skip them.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        StopRunSpeed();
        mSoundPool.release();
        btnDebug = null;
        btnManager = null;
        Log.w(TAG, "onDestory called.");
    }

    /**
     * Looks up every view and registers this activity as the buttons' click listener. It must run
     * after setContentView, and the handler cases rely on these fields being set.
     */
    private void BindID() {

        btnDeatils = (ImageView) findViewById(R.id.btn_details);
        btnDeatils.setOnClickListener(this);
        btnSave = (ImageView) findViewById(R.id.btn_save);
        btnSave.setOnClickListener(this);
        btnStart = (ImageView) findViewById(R.id.btn_start);
        btnStart.setOnClickListener(this);
        btnStop = (ImageView) findViewById(R.id.btn_stop);
        btnStop.setOnClickListener(this);
        mMySurfaceView = (MySurfaceView) findViewById(R.id.MainSurface);
        imgNeedle = (ImageView) findViewById(R.id.iv_needle);
        txtSpeed = (TextView) findViewById(R.id.txt_speed);
        btnSetting = (ImageView) findViewById(R.id.btn_setting);
        btnSetting.setOnClickListener(this);
        bgMeter = (ImageView) findViewById(R.id.bg_meter);
        txtTempB = (TextView) findViewById(R.id.txt_battery_temp);
        txtTempE = (TextView) findViewById(R.id.txt_esc_temp);
        txtTempM = (TextView) findViewById(R.id.txt_motor_temp);
        txtSpeedM = (TextView) findViewById(R.id.txt_rpm_value);
        txtHeight = (TextView) findViewById(R.id.txt_height);
        rlHeight = (RelativeLayout) findViewById(R.id.rl_height);
        if(!MainActivity.mNeedShowHeight)
        {
            rlHeight.setVisibility(View.GONE);
        }
        btnSpeedUnit = (ImageView) findViewById(R.id.btn_speed_unit);
        btnSpeedUnit.setOnClickListener(this);
        btnTempUnit = (ImageView) findViewById(R.id.btn_temp_unit);
        btnTempUnit.setOnClickListener(this);
        imgIconNow = (ImageView) findViewById(R.id.img_icon_now);
        // Icon image comes from Constant.ThemeIcon. It stays hidden until CHANGE_POSITION has both
        // a fix and a start point.
        imgIconNow.setImageResource(Constant.ThemeIcon);
        imgIconNow.setVisibility(View.INVISIBLE);
        txtRunTime = (TextView) findViewById(R.id.txt_run_time);
        txtDistence = (TextView) findViewById(R.id.txt_distance);
        txtVol = (TextView) findViewById(R.id.txt_vol_value);
        btnManager = (ImageView) findViewById(R.id.btn_manager);
        btnManager.setOnClickListener(this);
        btnDebug = (ImageView) findViewById(R.id.btn_debug);
        btnDebug.setOnClickListener(this);
    }

    /**
     * Dispatches by view id. Unit and state changes go through the handler, and dialogs are
     * fragments shown through the fragment manager.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_speed_unit:
                // UPDATE_STATE is queued after the unit change, so the readings redraw in the new
                // unit at once instead of on the loop's next pass.
                handler.sendEmptyMessage(CHANGE_SPEED_UNIT);
                handler.sendEmptyMessage(UPDATE_STATE);
                break;
            case R.id.btn_temp_unit:
                handler.sendEmptyMessage(CHANGE_TEMP_UNIT);
                handler.sendEmptyMessage(UPDATE_STATE);
                break;
            case R.id.btn_setting: {
                AlarmSettingDialog mAlarmSettingDialog = new AlarmSettingDialog();
                mAlarmSettingDialog.show(getFragmentManager(), "AlarmSettingDialog");
                break;
            }
            case R.id.btn_manager:
                // With no recording running, this button lets the user pick a device. During a
                // recording it only reconnects the stored address.
                if (!mStartingBoolean) {
                    if (!this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                        ShowTip(R.string.ble_not_supported);
                        return;
                    }
                    final BluetoothManager bluetoothManager = (BluetoothManager) this.getSystemService(Context.BLUETOOTH_SERVICE);
                    BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
                    if (mBluetoothAdapter == null) {
                        ShowTip(R.string.error_bluetooth_not_supported);
                        return;
                    }
                    boolean BluetoothOpen = true;

                    // enable() only begins turning the adapter on, so a true result opens the
                    // device dialog even if the adapter is not ready yet.
                    if (!mBluetoothAdapter.isEnabled()) {
                        BluetoothOpen = mBluetoothAdapter.enable();
                    }

                    if (BluetoothOpen) {
                        ManagerDialog mManagerDialog = new ManagerDialog();
                        mManagerDialog.setOnManagerSelectedListener(new ManagerDialog.OnManagerSelectedListener() {
                            @Override
                            public void onManagerSelected(final BluetoothDevice device) {
                                // Stored before connecting, so later reconnects during a recording
                                // use this device.
                                MainActivity.mDeviceAddress = device.getAddress();
                                // Disconnect, close and connect run off the main thread. A failed
                                // connect reports through ShowTip, which only posts to the
                                // handler.
                                Thread t = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (MainActivity.mBluetoothLeService != null) {
                                            MainActivity.mBluetoothLeService.disconnect();
                                            MainActivity.mBluetoothLeService.close();
                                            boolean result = MainActivity.mBluetoothLeService.connect(device.getAddress());
                                            if (!result) {
                                                ShowTip(R.string.connect_faild);
                                            }
                                        }
                                    }
                                });
                                t.start();
                            }
                        });
                        mManagerDialog.show(getFragmentManager(), "ManagerDialog");
                    } else {
                        ShowTip(R.string.bluetooth_not_open);
                    }
                } else {
                    // A live connection is never replaced during a recording.
                    if (MainActivity.mConnecting) {
                        ShowTip(R.string.connect_no_change);
                        break;
                    }
                    // Reconnect to the last used device
                    if (MainActivity.mBluetoothLeService != null) {
                        MainActivity.mBluetoothLeService.disconnect();
                        MainActivity.mBluetoothLeService.close();
                        // Unlike the device-pick path, this reconnect runs on the main thread.
                        boolean result = MainActivity.mBluetoothLeService.connect(MainActivity.mDeviceAddress);
                        if (!result) {
                            ShowTip(R.string.connect_faild);
                        }
                    }
                }
                break;
            case R.id.btn_debug:
                DebugDialog mDebugDialog = new DebugDialog();
                mDebugDialog.show(getFragmentManager(), "DebugDialog");
                break;
            case R.id.btn_stop:
                // btn_stop toggles. While recording, it ends the run and offers save. Otherwise it
                // starts a new run under the same checks as btn_start.
                if (mStartingBoolean) {
                    // Save appears only after a run ends, and starting a new run hides it again.
                    btnSave.setVisibility(View.VISIBLE);
                    btnStop.setImageResource(R.drawable.start);
                    MainActivity.mStateInfo.Stop();
                    mMySurfaceView.Stop();
                    mStartingBoolean = false;
                    MainActivity.SetHistoryEnable(true);
                    // Map mode ticks from onCreate on, recording or not.
                    if (!MainActivity.MapMode) StopRunSpeed();
                } else {
                    if (!MainActivity.mConnecting) {
                        ShowTip(R.string.connect_none);
                        // Opens the device picker, since mStartingBoolean is false on this branch.
                        onClick(btnManager);
                        break;
                    }
                    // A run needs a position in the state info; without one, only a tip is shown.
                    if (MainActivity.mStateInfo.NowPosition == null) {
                        ShowTip(R.string.gps_no_data);
                        break;
                    }
                    // Re-initialises the surface with its current size before each run.
                    mMySurfaceView.Init(mMySurfaceView.getHeight(), mMySurfaceView.getWidth());
                    btnSave.setVisibility(View.INVISIBLE);
                    btnDeatils.setVisibility(View.VISIBLE);
                    btnStop.setImageResource(R.drawable.stop);
                    mMySurfaceView.Start();
                    MainActivity.mStateInfo.Start();
                    mStartingBoolean = true;
                    // History stays disabled for the length of the run and is re-enabled on stop.
                    MainActivity.SetHistoryEnable(false);
                    if (!MainActivity.MapMode) StartRunSpeed();
                }
                break;
            case R.id.btn_details: {
                DetailsDialog mDetailsDialog = new DetailsDialog();
                mDetailsDialog.show(getFragmentManager(), "DetailsDialog");

                break;
            }
            case R.id.btn_save: {
                // Dialog with a text field for the record name. Cancel just closes it.
                final EditText inputName = new EditText(this);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(this.getText(R.string.save_title)).setIcon(android.R.drawable.ic_dialog_info).setView(inputName).setNegativeButton(mContext.getText(R.string.cancel), null);

                builder.setPositiveButton(mContext.getText(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Thread t = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Built on a worker thread, so the statistics are read from the
                                // shared state info when the worker runs, not when OK is pressed.
                                RecordInfo info = new RecordInfo(0);

                                info.CreateTime = new Date();
                                String name = inputName.getText().toString();
                                // An empty name falls back to the creation time formatted by
                                // Constant.TimeFormat.
                                if (name.isEmpty()) name = Constant.TimeFormat.format(info.CreateTime);
                                info.Name = name;
                                info.RunTime = MainActivity.mStateInfo.GetRunningTime();
                                info.Distance = MainActivity.mStateInfo.Distance;
                                info.SpeedAvg = MainActivity.mStateInfo.GetAvgSpeed();
                                info.speedMax = MainActivity.mStateInfo.MaxSpeed;
                                // Each temperature list gives its max and average through one
                                // GetMaxAndAvg call, and the same ValueInfo variable is reused for
                                // the next list.
                                ValueInfo temp = Utils.GetMaxAndAvg(MainActivity.mStateInfo.ListBatteryTemp);
                                info.BatteryTempAvg = temp.Average;
                                info.BatteryTempMax = temp.Max;
                                temp = Utils.GetMaxAndAvg(MainActivity.mStateInfo.ListEscTemp);
                                info.EscTempAvg = temp.Average;
                                info.EscTempMax = temp.Max;
                                temp = Utils.GetMaxAndAvg(MainActivity.mStateInfo.ListMotorTemp);
                                info.MotorTempAvg = temp.Average;
                                info.MotorTempMax = temp.Max;
                                info.VolAvg = 0;
                                info.VolMax = 0;
                                info.VolMin = 0;
                                // The record gets a reference to the live position list, and no
                                // copy is made here.
                                info.ListPosition = MainActivity.mStateInfo.ListPosition;
                                if (MainActivity.mDbHelper.AddRecord(info)) {
                                    ShowTip(R.string.save_success);
                                } else {
                                    ShowTip(R.string.save_failed);
                                }
                                // Dismiss is queued after either result, so the progress dialog
                                // closes on both success and failure.
                                handler.sendEmptyMessage(DISMISS_ProgressDialog);
                            }
                        });
                        // Queued before the worker can queue the dismiss.
                        ShowProgressDialog(R.string.save_ing);
                        t.start();
                    }
                });
                // The name dialog ignores touches outside it.
                builder.show().setCanceledOnTouchOutside(false);
                break;
            }
            case R.id.btn_start:
                // Same preconditions as starting through btn_stop: a connection is required, and
                // without one the picker opens; then a known position is required.
                if (!MainActivity.mConnecting) {
                    ShowTip(R.string.connect_none);
                    onClick(btnManager);
                    break;
                }
                if (MainActivity.mStateInfo.NowPosition == null) {
                    ShowTip(R.string.gps_no_data);
                    break;
                }
                mMySurfaceView.Init(mMySurfaceView.getHeight(), mMySurfaceView.getWidth());
                btnDeatils.setVisibility(View.VISIBLE);
                btnStop.setVisibility(View.VISIBLE);
                // The start button is removed for good, and further runs start and stop through
                // btn_stop.
                btnStart.setVisibility(View.GONE);
                mStartingBoolean = true;
                MainActivity.SetHistoryEnable(false);
                mMySurfaceView.Start();
                MainActivity.mStateInfo.Start();
                if (!MainActivity.MapMode) StartRunSpeed();
                break;

        }
    }

    /**
     * Posts UPDATE_STATE every 499 ms until the screen is destroyed. An interrupt is only logged
     * and the loop continues.
     */
    private void StartUpdateStatus() {
        mThreadUpdateStatus = new Thread(new Runnable() {
            @Override
            public void run() {
                // isDestroyed is checked on each pass, so the loop ends within about one sleep
                // after onDestroy.
                while (!isDestroyed()) {
                    handler.sendEmptyMessage(UPDATE_STATE);
                    try {
                        Thread.sleep(499);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        mThreadUpdateStatus.start();
    }

    private void StartRunSpeed() {
        // Set before the thread starts so that its first loop check passes.
        mRunSpeeding = true;
        // A thread of an earlier start that is still asleep ends when it wakes.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                while (mRunSpeeding && mThreadRunSpeed == Thread.currentThread()) {
                    handler.sendEmptyMessage(CHANGE_POSITION);
                    try {
                        Thread.sleep(999);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        // Assigned before start so the new thread's identity check passes on its first pass. This
        // also retires any older tick thread at its next check.
        mThreadRunSpeed = t;
        t.start();

    }

    private void StopRunSpeed() {
        // Only clears the flag. The thread ends at its next check, within about 999 ms.
        mRunSpeeding = false;
    }

    /**
     * Places the icon at a point with zero duration and records the point as mLastPoint. It shifts
     * by half the icon's height on both axes, so for a square icon the point lands on the icon's
     * centre.
     */
    protected void InitIconPosition(Point now) {
        int Offset = imgIconNow.getHeight() / 2;
        AnimationSet animationSet = new AnimationSet(true);
        TranslateAnimation translateAnimation = new TranslateAnimation(0, now.x - Offset, 0, now.y - Offset);
        translateAnimation.setDuration(0);
        animationSet.addAnimation(translateAnimation);
        animationSet.setFillAfter(true);
        imgIconNow.startAnimation(animationSet);
        mLastPoint = now;
    }

    /**
     * Moves the icon from mLastPoint to now while turning it to the heading from Utils.GetAngle.
     * Nothing happens when the point is unchanged.
     */
    protected void IconAnimation(Point now) {
        if ((mLastPoint.x != now.x) || (mLastPoint.y != now.y)) {
            int Offset = imgIconNow.getHeight() / 2;
            // Translation values are point coordinates minus half the surface size, so the surface
            // centre maps to zero. Example: for a surface 800 by 600, last point (400,300) and new
            // point (500,350), the icon translates from (0,0) to (100,50).
            int WOffset = mMySurfaceView.getWidth() / 2;
            int HOffset = mMySurfaceView.getHeight() / 2;
            AnimationSet animationSet = new AnimationSet(true);
            int end = Utils.GetAngle(mLastPoint, now);
            RotateAnimation rotateAnimation = new RotateAnimation(mLastAngle, end, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                    RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            // The turn takes 100 ms and the move 899 ms, both shorter than the 999 ms gap between
            // ticks.
            rotateAnimation.setDuration(100);
            TranslateAnimation translateAnimation = new TranslateAnimation(mLastPoint.x - WOffset, now.x - WOffset,
                    mLastPoint.y - HOffset, now.y - HOffset);
            translateAnimation.setDuration(899);

            animationSet.addAnimation(rotateAnimation);
            animationSet.addAnimation(translateAnimation);
            // Fill-after holds the icon at its end pose, and the next animation starts from that
            // pose through mLastPoint and mLastAngle.
            animationSet.setFillAfter(true);
            imgIconNow.startAnimation(animationSet);
            mLastAngle = end;
            mLastPoint = now;
        }
    }

    /**
     * Turns the needle from begin to the angle for speed over 1000 ms, pivoting on the image's
     * bottom-right corner. UPDATE_STATE calls this about every 499 ms, so each call restarts from
     * the previous target angle.
     */
    protected void startAnimation(double speed) {
        AnimationSet animationSet = new AnimationSet(true);
        int end = getNeedleAngle(speed);
        RotateAnimation rotateAnimation = new RotateAnimation(begin, end, RotateAnimation.RELATIVE_TO_SELF, 1.0f,
                RotateAnimation.RELATIVE_TO_SELF, 1.0f);
        rotateAnimation.setDuration(1000);
        animationSet.addAnimation(rotateAnimation);
        animationSet.setFillAfter(true);
        imgNeedle.startAnimation(animationSet);
        begin = end;
    }

    // Maps a speed value to the needle rotation angle in degrees
    public int getNeedleAngle(double number) {
        // Two linear pieces meet at 90 degrees for 120: 0 to 120 at 0.75 degrees per unit, and
        // above 120 up to 240 at 0.73. Example: 60 gives 45, and 200 gives 80*0.73+90=148.4, so
        // 148. Negative values and values above 240 give 177.6, the same as 240.
        double angle = 0;
        if (number >= 0 && number <= 120) {
            angle = number * 0.75;
        } else if (number > 120 && number <= 240) {
            angle = (number - 120) * 0.73 + 90;
        } else {
            angle = 177.6;
        }
        // The cast drops the fraction, so 177.6 becomes 177.
        return (int) angle;
    }

    /**
     * Posts a toast request carrying a string resource id. Worker threads call it because it only
     * sends a message.
     */
    private void ShowTip(int Message_Id) {
        Message msg = new Message();
        msg.what = SHOW_MESSAGE;
        msg.arg1 = Message_Id;
        handler.sendMessage(msg);
    }

    /**
     * Posts a progress-dialog request with a string resource id, which the handler sets as the
     * message before showing the dialog.
     */
    private void ShowProgressDialog(int Message_Id) {
        Message msg = new Message();
        msg.what = SHOW_ProgressDialog;
        msg.arg1 = Message_Id;
        handler.sendMessage(msg);
    }

    /**
     * Static entry point for the GPS flag and icon. When btnDebug is null, the flag is left
     * unchanged.
     */
    public static void SetGpsState(boolean GPS) {
        if (btnDebug != null) {
            if (GPS) {
                GpsNow = true;
                btnDebug.setImageResource(R.drawable.gps);
            } else {
                GpsNow = false;
                btnDebug.setImageResource(R.drawable.gps_no);
            }
        }
    }

    /**
     * Shows the Bluetooth icon for the connection state. When disconnected, it also clears the GPS
     * flag and icon, provided btnDebug exists.
     */
    public static void SetManagerIcon() {
        if (btnManager != null) {
            if (MainActivity.mConnecting) {
                btnManager.setImageResource(R.drawable.bluetooth_active);
            } else {
                btnManager.setImageResource(R.drawable.bluetooth);
                if (btnDebug != null) {
                    GpsNow = false;
                    btnDebug.setImageResource(R.drawable.gps_no);
                }
            }
        }
    }
}
