/*
 * Lets the user set four alarm thresholds, a motor level and a speaker toggle, starting from the
 * values held in Constant. Moving a bar only relabels it through onProgressChanged. Releasing a
 * bar copies its progress into Constant and persists it: alarm values go through
 * MainActivity.mDbHelper.SetAlarmInfo, and the motor level goes through MainActivity.SaveSetting.
 * BindID must run before init, because the listeners and labels it wires are what turn init's
 * setProgress calls into visible text.
 */
package com.dialog;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galrivo.MainActivity;
import com.common.Constant;
import com.common.DbAdapter;
import com.common.Utils;
import com.example.galrivo.R;

public class AlarmSettingDialog extends DialogFragment implements SeekBar.OnSeekBarChangeListener,View.OnClickListener {

    /**
     * Each bar pairs with the label that has the same suffix, and the speaker image works as the
     * toggle button.
     */
    SeekBar seekBarBv = null, seekBarBt = null,seekBarMt = null,seekBarEt = null,seekBarMl = null;
    TextView txtBv = null, txtBt = null,txtMt = null,txtEt = null,txtMl = null;
    ImageView btnSpeaker;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view=inflater.inflate(R.layout.dialog_setting,container);
        BindID(view);
        init();
        return view;
    }
    private void BindID(View view)
    {
        seekBarBv=(SeekBar)view.findViewById(R.id.seekbar_bv);
        seekBarBv.setOnSeekBarChangeListener(this);
        seekBarBt=(SeekBar)view.findViewById(R.id.seekbar_bt);
        seekBarBt.setOnSeekBarChangeListener(this);
        seekBarMt=(SeekBar)view.findViewById(R.id.seekbar_mt);
        seekBarMt.setOnSeekBarChangeListener(this);
        seekBarEt=(SeekBar)view.findViewById(R.id.seekbar_et);
        seekBarEt.setOnSeekBarChangeListener(this);
        seekBarMl=(SeekBar)view.findViewById(R.id.seekbar_ml);
        seekBarMl.setOnSeekBarChangeListener(this);

        txtBv=(TextView)view.findViewById(R.id.txt_bv_value);
        txtBt=(TextView)view.findViewById(R.id.txt_bt_value);
        txtMt=(TextView)view.findViewById(R.id.txt_mt_value);
        txtEt=(TextView)view.findViewById(R.id.txt_et_value);
        txtMl=(TextView)view.findViewById(R.id.txt_mls_value);
        btnSpeaker=(ImageView)view.findViewById(R.id.img_speaker);
        btnSpeaker.setOnClickListener(this);
    }
    private void init()
    {
        // Progress values are restored exactly as stored, so the temperature bars hold Celsius
        // whatever unit is displayed.
        seekBarBv.setProgress(Constant.AlarmBatteryVol);
        seekBarBt.setProgress(Constant.AlarmBatteryTemp);
        seekBarMt.setProgress(Constant.AlarmMotorTemp);
        seekBarEt.setProgress(Constant.AlarmEscTemp);
        seekBarMl.setProgress(Constant.MotorLevel);
        btnSpeaker.setImageResource(Constant.AlarmSpeaker ?R.drawable.speaker :R.drawable.mute);
    }
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // fromUser is ignored, so the labels also update when init sets the bars.
        switch (seekBar.getId())
        {
            // The bar moves in half-volt steps: progress 20 reads "10.0 V".
            case R.id.seekbar_bv: txtBv.setText(progress / 2f + " V"); break;
            // Progress is taken as Celsius and converted for display: 60 shows as 60.0, or as
            // 140.0 in Fahrenheit, followed by the unit.
            case R.id.seekbar_bt: txtBt.setText(Utils.GetVisiableValue(Utils.GetTempValue(progress), 1) + " " + Utils.GetTempUnit()); break;
            case R.id.seekbar_mt: txtMt.setText(Utils.GetVisiableValue(Utils.GetTempValue(progress), 1) + " " + Utils.GetTempUnit());break;
            case R.id.seekbar_et: txtEt.setText(Utils.GetVisiableValue(Utils.GetTempValue(progress), 1) + " " + Utils.GetTempUnit());break;
            // Level labels are even numbers starting at 2: progress 0 shows "2", and progress 4
            // shows "10".
            case R.id.seekbar_ml:  txtMl.setText((progress + 1) * 2 + ""); break;
            default:break;
        }
    }



    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Each key is a Sys_AlarmConfig column name, from DbAdapter.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Values are saved only when the bar is released, so a drag causes one write instead of
        // one per step.
        switch (seekBar.getId())
        {
            case R.id.seekbar_bv:
                Constant.AlarmBatteryVol = seekBar.getProgress();
                MainActivity.mDbHelper.SetAlarmInfo(DbAdapter.KEY_BatteryVol, Constant.AlarmBatteryVol);
                break;
            case R.id.seekbar_bt:
                Constant.AlarmBatteryTemp = seekBar.getProgress();
                MainActivity.mDbHelper.SetAlarmInfo(DbAdapter.KEY_BatteryTemp, Constant.AlarmBatteryTemp);
                break;
            case R.id.seekbar_mt:
                Constant.AlarmMotorTemp = seekBar.getProgress();
                MainActivity.mDbHelper.SetAlarmInfo(DbAdapter.KEY_MotorTemp, Constant.AlarmMotorTemp);
                break;
            case R.id.seekbar_et:
                Constant.AlarmEscTemp = seekBar.getProgress();
                MainActivity.mDbHelper.SetAlarmInfo(DbAdapter.KEY_EscTemp, Constant.AlarmEscTemp);
                break;
            case R.id.seekbar_ml:
                // The motor level is kept as a setting rather than in the alarm table, which has
                // no column for it.
                Constant.MotorLevel = seekBar.getProgress();
                MainActivity.SaveSetting(Constant.KEY_SETTING_MOTOR_LEVEL,Constant.MotorLevel);
                break;
            default:break;
        }
    }

    @Override
    public void onClick(View v) {
        // Only btnSpeaker registers this listener, so every click flips the flag. The flag is
        // stored as 1 for on and 0 for off.
        Constant.AlarmSpeaker = !Constant.AlarmSpeaker;
        btnSpeaker.setImageResource(Constant.AlarmSpeaker ?R.drawable.speaker :R.drawable.mute);
        MainActivity.mDbHelper.SetAlarmInfo(DbAdapter.KEY_Speaker, Constant.AlarmSpeaker ? 1: 0);
    }
}
