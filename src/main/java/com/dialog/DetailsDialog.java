package com.dialog;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.galrivo.MainActivity;
import com.common.Utils;
import com.example.galrivo.R;
import com.model.ValueInfo;

/**
 * Shows a summary of the current run read from MainActivity.mStateInfo. It covers elapsed time,
 * distance, average and maximum speed, and the average and maximum of three temperature lists.
 * GetData runs once, when the view is built, so the numbers are a snapshot and do not follow later
 * changes. Every value passes through the Utils helpers, so units follow the current global
 * settings.
 */
public class DetailsDialog extends DialogFragment {

    private TextView txtTime, txtDistance, txtSpeedAvg, txtSpeedMax, txtBvAvg, txtBvMax,
            txtBtAvg, txtBtMax, txtMtAvg, txtMtMax, txtEtAvg, txtEtMax;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.dialog_data, container);
        BindID(view);
        GetData();
        return view;
    }

    void BindID(View view) {
        txtTime = (TextView) view.findViewById(R.id.txt_data_time);
        txtDistance = (TextView) view.findViewById(R.id.txt_data_distance);
        txtSpeedAvg = (TextView) view.findViewById(R.id.txt_data_avg_speed);
        txtSpeedMax = (TextView) view.findViewById(R.id.txt_data_max_speed);
        txtBtAvg = (TextView) view.findViewById(R.id.txt_data_avg_bt);
        txtBtMax = (TextView) view.findViewById(R.id.txt_data_max_bt);
        txtMtAvg = (TextView) view.findViewById(R.id.txt_data_avg_mt);
        txtMtMax = (TextView) view.findViewById(R.id.txt_data_max_mt);
        txtEtAvg = (TextView) view.findViewById(R.id.txt_data_avg_et);
        txtEtMax = (TextView) view.findViewById(R.id.txt_data_max_et);
    }

    void GetData() {
        txtTime.setText(MainActivity.mStateInfo.GetRunningTime());
        // The value is converted first and then divided by 1000. A Distance of 2500 shows as 2.5,
        // or in MPH mode as about 1553.4 / 1000, which rounds to 1.55.
        txtDistance.setText(Utils.GetVisiableValue(Utils.GetMileValue(MainActivity.mStateInfo.Distance) / 1000f, 2) + " " + Utils.GetDistanceUnit());
        // Speeds are rounded to whole numbers and followed by two spaces and the unit.
        txtSpeedAvg.setText(String.valueOf(Math.round(Utils.GetSpeedValue(MainActivity.mStateInfo.GetAvgSpeed()))) + "  " + Utils.GetSpeedUnit());
        txtSpeedMax.setText(String.valueOf(Math.round(Utils.GetSpeedValue(MainActivity.mStateInfo.MaxSpeed))) +
                "  " + Utils.GetSpeedUnit());

        // The same ValueInfo variable is reused for the battery, ESC and motor lists in turn.
        ValueInfo temp = Utils.GetMaxAndAvg(MainActivity.mStateInfo.ListBatteryTemp);
        // An average of -1 blanks both the average and the maximum label of that list with "-", so
        // each pair is blanked or filled together.
        if(temp.Average==-1)
            txtBtAvg.setText("-");
        else
        txtBtAvg.setText(Utils.GetVisiableValue(Utils.GetTempValue(temp.Average), 1) + " " + Utils.GetTempUnit());
        if(temp.Average==-1)
            txtBtMax.setText("-");
        else
        txtBtMax.setText(Utils.GetVisiableValue(Utils.GetTempValue(temp.Max), 1) + " " + Utils.GetTempUnit());
        temp = Utils.GetMaxAndAvg(MainActivity.mStateInfo.ListEscTemp);
        if(temp.Average==-1)
            txtEtAvg.setText("-");
        else
        txtEtAvg.setText(Utils.GetVisiableValue(Utils.GetTempValue(temp.Average), 1) + " " + Utils.GetTempUnit());
        if(temp.Average==-1)
            txtEtMax.setText("-");
        else
        txtEtMax.setText(Utils.GetVisiableValue(Utils.GetTempValue(temp.Max), 1) + " " + Utils.GetTempUnit());
        temp = Utils.GetMaxAndAvg(MainActivity.mStateInfo.ListMotorTemp);
        if(temp.Average==-1)
            txtMtAvg.setText("-");
        else
        txtMtAvg.setText(Utils.GetVisiableValue(Utils.GetTempValue(temp.Average), 1) + " " + Utils.GetTempUnit());
        if(temp.Average==-1)
            txtMtMax.setText("-");
        else
        txtMtMax.setText(Utils.GetVisiableValue(Utils.GetTempValue(temp.Max), 1) + " " + Utils.GetTempUnit());

    }
}
