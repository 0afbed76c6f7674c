/*
 * Scans for Bluetooth LE devices as soon as the dialog's view is built and lists each reported
 * device. The tapped device is handed to the registered OnManagerSelectedListener, and then the
 * dialog closes. Each scan stops itself after SCAN_PERIOD unless the search button stops it first.
 * Scan callbacks and UI changes meet on mHandler, whose message codes drive the list refresh and
 * the button caption. The caption in turn tells onClick whether a scan is running. mScanning is
 * shared by the timeout and the manual stop, so the timeout does nothing after a manual stop.
 */
package com.dialog;

import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.example.galrivo.R;
import com.braberia.LeDeviceListAdapter;

public class ManagerDialog extends DialogFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Receives the device picked from the list. It must be set before a row is tapped, because
     * onItemClick calls it without a null check.
     */
    public interface OnManagerSelectedListener {
        public void onManagerSelected(BluetoothDevice device);
    }

    private LeDeviceListAdapter mLeDeviceListAdapter;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Set when a scan starts, and cleared by the timeout or by a manual stop.
     */
    private boolean mScanning;

    protected OnManagerSelectedListener mOnManagerSelectedListener;

    public void setOnManagerSelectedListener(OnManagerSelectedListener l) {
        mOnManagerSelectedListener = l;
    }

    private static final int REQUEST_ENABLE_BT = 1;
    // Stops scanning after 2 seconds.
    private static final long SCAN_PERIOD = 2000;

    ListView mListView;
    Button btnSearch;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.dialog_manager, container);
        // Initializes Bluetooth adapter.
        final BluetoothManager bluetoothManager =
                (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        mListView = (ListView) view.findViewById(R.id.listview_manager);
        mListView.setOnItemClickListener(this);
        btnSearch = (Button) view.findViewById(R.id.btn_search);
        btnSearch.setOnClickListener(this);
        mLeDeviceListAdapter = new LeDeviceListAdapter(inflater);
        mListView.setAdapter(mLeDeviceListAdapter);
        scanLeDevice(true);
        return view;
    }

    private void scanLeDevice(final boolean enable) {
        if (enable) {
            // Stops scanning after a pre-defined scan period. The timer of an earlier scan is
            // dropped first, so that it can't stop this one early.
            mHandler.removeCallbacksAndMessages(mLeScanCallback);
            // The runnable is posted with mLeScanCallback as its token, which is what the
            // removeCallbacksAndMessages call above matches.
            mHandler.postAtTime(new Runnable() {
                @Override
                public void run() {
                    // After a manual stop this is already false, so the timer neither stops the
                    // adapter again nor changes the caption.
                    if (mScanning) {
                        mScanning = false;
                        mHandler.sendEmptyMessage(2);
                        mBluetoothAdapter.stopLeScan(mLeScanCallback);
                    }
                }
            }, mLeScanCallback, SystemClock.uptimeMillis() + SCAN_PERIOD);

            mScanning = true;
            // Old results are dropped and the emptied list is shown (message 1). Then the caption
            // switches to "Stop" (message 3), and only after that does the scan begin.
            mLeDeviceListAdapter.clear();
            mHandler.sendEmptyMessage(1);
            mHandler.sendEmptyMessage(3);
            mBluetoothAdapter.startLeScan(mLeScanCallback);

        } else {
            mScanning = false;
            mHandler.sendEmptyMessage(2);
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }

    }

    // Device scan callback.
    private BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {


                @Override
                public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {

                    // The scan callback may arrive off the UI thread. The device is added and the
                    // list refreshed through mHandler, on the handler's thread.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mLeDeviceListAdapter.addDevice(device);
                        }
                    });
                    // This message is queued behind the runnable posted above, so
                    // notifyDataSetChanged sees the newly added device.
                    mHandler.sendEmptyMessage(1);
                }

            };

    // 1: refresh the list, 2: scan stopped, 3: scan running
    public final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // The Handler was made without a Looper argument, so it runs on the looper of the
            // thread that constructed this dialog. Codes other than 1 to 3 are ignored.
            switch (msg.what) {
                case 1:
                    mLeDeviceListAdapter.notifyDataSetChanged();
                    break;
                case 2:
                    btnSearch.setText("Research");
                    break;
                case 3: btnSearch.setText("Stop"); break;
            }
        }
    };


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_search:
                // The caption holds the scan state. "Research" means idle, so a press starts a
                // fresh scan; otherwise a scan is running and the press ends it.
                if ("Research".equals(btnSearch.getText().toString())) {
                    mLeDeviceListAdapter.clear();
                    scanLeDevice(true);
                } else {
                    scanLeDevice(false);
                }
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        mOnManagerSelectedListener.onManagerSelected(mLeDeviceListAdapter.getItem(position));
        // Dismissal comes after the callback, so the listener runs while the dialog is still
        // showing.
        dismiss();

    }
}
