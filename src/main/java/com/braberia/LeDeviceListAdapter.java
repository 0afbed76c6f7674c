/*
 * Backs the device list with an ordered list of Bluetooth devices. addDevice appends a device only
 * when no equal one is held, clear empties the list, and getView renders one manager_item row per
 * position. Each row keeps its two TextViews in a ViewHolder stored as the view's tag, so a
 * recycled row skips the findViewById lookups done when a row is first inflated.
 */
package com.braberia;

import android.bluetooth.BluetoothDevice;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.example.galrivo.R;

import java.util.ArrayList;

/**
 * The devices found by ManagerDialog's scan, each listed once with its name and address.
 */
public class LeDeviceListAdapter extends BaseAdapter {

	private LayoutInflater mInflator;
	/**
	 * Rows follow insertion order: getItem indexes straight into this list, and getItemId returns
	 * the position itself.
	 */
	private ArrayList<BluetoothDevice> mLeDevices = new ArrayList<BluetoothDevice>();

	class ViewHolder {
		TextView txtName;
		TextView txtAddress;
	}

	public LeDeviceListAdapter(LayoutInflater li) {
		super();
		mInflator = li;
	}

	public void addDevice(BluetoothDevice device) {
		// contains relies on BluetoothDevice.equals, which compares addresses, so repeated scan
		// results for one device add no second row.
		if (!mLeDevices.contains(device)) {
			mLeDevices.add(device);
		}
	}

	public void clear() {
		mLeDevices.clear();
	}

	@Override
	public int getCount() {
		return mLeDevices.size();
	}

	@Override
	public BluetoothDevice getItem(int position) {
		return mLeDevices.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {
		ViewHolder viewHolder;

		if (null == view) {
			view = mInflator.inflate(R.layout.manager_item, null);
			viewHolder = new ViewHolder();
			viewHolder.txtAddress = (TextView) view.findViewById(R.id.txt_manager_item_mac);
			viewHolder.txtName = (TextView) view.findViewById(R.id.txt_manager_item_name);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}

		BluetoothDevice device = mLeDevices.get(position);
		final String deviceName = device.getName();
		// A device that reports a null or empty name shows the unknown_device string instead.
		if (deviceName != null && deviceName.length() > 0) {
			viewHolder.txtName.setText(deviceName);
		} else {
			viewHolder.txtName.setText(R.string.unknown_device);
		}
		viewHolder.txtAddress.setText(device.getAddress());
		return view;
	}
}
