/*
 * Lists saved records and lets the user delete them. The constructor copies every row from the
 * shared database helper in MainActivity into an in-memory list once, and the adapter methods read
 * that list rather than the database. Each row's delete icon gets a listener that holds its
 * position. Confirming the dialog removes the record from the database, then from the list, and
 * tells the list view to redraw.
 */
package com.braberia;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.common.DbAdapter;
import com.galrivo.MainActivity;
import com.example.galrivo.R;

import java.util.ArrayList;

public class RecordListAdapter extends BaseAdapter{
	
	private LayoutInflater mInflator;
	private ArrayList<RecordBaseInfo> mRecord;
	private Context mContext;

	
	class ViewHolder{
		TextView txtTime;
		TextView txtName;
		ImageView btnDelete;
	}
	
	public RecordListAdapter(LayoutInflater li,Context context){
		super();
		mContext = context;
		mRecord = new ArrayList<RecordBaseInfo>();
		mInflator = li;
		
		// Rows are copied only when the cursor reports at least one; each pass stores the key,
		// name and creation time, and the loop ends when moveToNext returns false. The cursor is
		// closed either way.
		Cursor cursor = MainActivity.mDbHelper.GetAllRecord();
        if(cursor.getCount()>0)
        {
        	do{
        		RecordBaseInfo info = new RecordBaseInfo();
        		info.id = cursor.getInt(cursor.getColumnIndex(DbAdapter.KEY_PrimaryKey));
        		info.Name = cursor.getString(cursor.getColumnIndex(DbAdapter.KEY_Name));
        		info.CreateTime = cursor.getString(cursor.getColumnIndex(DbAdapter.KEY_CreateTime));
        		
        		mRecord.add(info);
        	}while(cursor.moveToNext());
        }
        cursor.close();
	}
	@Override
	public int getCount() {
		return mRecord.size();
	}

	@Override
	public RecordBaseInfo getItem(int position) {
		return mRecord.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The database primary key serves as the item id, so it can be passed straight to
		// RemoveRecord.
		return getItem(position).id;
	}

	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {
		ViewHolder viewHolder;
		
		// A null view means there is no recycled row, so the layout is inflated and its child
		// views are cached in a ViewHolder tag; recycled rows reuse that tag and skip the
		// findViewById lookups.
		if(null == view)
		{
			view = mInflator.inflate(R.layout.manager_item, null);
			viewHolder = new ViewHolder();
			viewHolder.txtTime = (TextView)view.findViewById(R.id.txt_manager_item_mac);
			viewHolder.txtName = (TextView)view.findViewById(R.id.txt_manager_item_name);
			viewHolder.btnDelete = (ImageView)view.findViewById(R.id.img_manager_item_selected);
			
			view.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder)view.getTag();
		}
		
		RecordBaseInfo record = mRecord.get(position);
       	viewHolder.txtName.setText(record.Name);
       	viewHolder.txtTime.setText(record.CreateTime);
       	
       	viewHolder.btnDelete.setImageResource(R.drawable.delete);
       	// A fresh listener is attached on every bind because a recycled row may now show a
       	// different position.
       	viewHolder.btnDelete.setOnClickListener( new DeleteButtonListener(position));
		return view;
	}
	
	// Asks for confirmation, then deletes the record at the given position
	class DeleteButtonListener implements View.OnClickListener {  
		   private int position;   
		      
		   DeleteButtonListener(int pos) {  
		      position = pos;  
		   }  
		      
		   public void onClick(View v) {
			   new AlertDialog.Builder(mContext)  
				.setTitle(mContext.getText(R.string.record_delete_tip))  
				.setIcon(android.R.drawable.ic_dialog_info)  
				.setPositiveButton(mContext.getText(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
	                    // The id is read before the list entry is removed; in the other order the
	                    // lookup would return the next record's id, or go out of bounds for the
	                    // last row.
	                    MainActivity.mDbHelper.RemoveRecord(getItem(position).id);
	                    mRecord.remove(position);
	                    // Without this the list view keeps showing the deleted row, and its count
	                    // no longer matches getCount.
	                    notifyDataSetChanged();
					}  
				})
				
				.setNegativeButton(mContext.getText(R.string.cancel), null)  
				.show(); 
		   }  
	}
	
	/**
	 * Holds one database row; its fields are set only in the adapter's constructor.
	 */
	class RecordBaseInfo
	{
		String Name;
		int id;
		String CreateTime;
	}

}
