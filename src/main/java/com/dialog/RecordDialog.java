/*
 * Shows records in a list inside a dialog with no title bar; tapping a row hands that row's
 * adapter item id to the registered listener and then closes the dialog. The listener must be set
 * through setOnRecordSelectedListener before any row is tapped, since onItemClick calls it
 * directly.
 */
package com.dialog;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.example.galrivo.R;
import com.braberia.RecordListAdapter;

public class RecordDialog extends DialogFragment implements AdapterView.OnItemClickListener {
	private String TAG = RecordDialog.class.getSimpleName();

	public interface OnRecordSelectedListener {
		void onRecordSelected(int recordId);
	}

	protected OnRecordSelectedListener mOnRecordSelectedListener;
	TextView txtTitle;
	ListView lvRecord;
	RecordListAdapter mRecordListAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		//去掉对话框标题
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		View view = inflater.inflate(R.layout.dialog_record, container);
		// Must run before setAdapter below, because it is what assigns lvRecord.
		BindID(view);
		mRecordListAdapter = new RecordListAdapter(inflater,getActivity());
		lvRecord.setAdapter(mRecordListAdapter);
		return view;
	}
	void BindID(View view){
		txtTitle=(TextView) view.findViewById(R.id.txt_dialog_record_title);
		lvRecord=(ListView) view.findViewById(R.id.lv_record);
		lvRecord.setOnItemClickListener(this);
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The adapter's long id is narrowed to int, so only the low 32 bits reach the listener.
		mOnRecordSelectedListener.onRecordSelected((int) mRecordListAdapter
				.getItemId(position));
		// Closes the dialog only after the listener has returned.
		dismiss();
	}

	public void setOnRecordSelectedListener(
			OnRecordSelectedListener onRecordSelectedListener) {
		mOnRecordSelectedListener = onRecordSelectedListener;
	}

}
