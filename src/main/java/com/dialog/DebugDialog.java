/*
 * Shows the receive counters kept in StateInfo's static fields, plus the last rejected data as
 * colon-separated hex. The values are copied into the labels once, when the view is built. Tapping
 * the title runs GetData again to refresh them.
 */
package com.dialog;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.common.Utils;
import com.example.galrivo.R;
import com.model.StateInfo;

public class DebugDialog extends DialogFragment implements View.OnClickListener {
    private TextView txtTotal, txtVaild, txtErrorCount, txtLastError,txtTitle;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.dialog_debug_info, container);
        BindID(view);
        GetData();
        return view;
    }

    void BindID(View view) {
        txtTotal = (TextView) view.findViewById(R.id.txt_debug_total);
        txtVaild = (TextView) view.findViewById(R.id.txt_debug_vaild);
        txtErrorCount = (TextView) view.findViewById(R.id.txt_debug_error_count);
        txtLastError = (TextView) view.findViewById(R.id.txt_debug_error_data);
        txtTitle = (TextView) view.findViewById(R.id.txt_debug_title);
        // The title is the only refresh control, and nothing updates these labels on its own.
        txtTitle.setOnClickListener(this);
    }

    void GetData() {
        txtTotal.setText(String.valueOf(StateInfo.ReceiveTotal) );
        txtVaild.setText(String.valueOf(StateInfo.ReceiveValid) );
        txtErrorCount.setText(String.valueOf(StateInfo.ReceiveInvalidByteCount));
        // If ReceiveLastError is null, byte2HexStr shows the text "NULL" rather than hex.
        txtLastError.setText(Utils.byte2HexStr(StateInfo.ReceiveLastError));
    }

    @Override
    public void onClick(View v) {
        GetData();
    }
}
