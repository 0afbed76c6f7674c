/*
 * Wraps the app's SQLite database, which has three tables: a single alarm-config row with id 1,
 * trip summary records, and track points linked to a record by RecordID and ordered by Index. open
 * must run before any other call, because it creates the helper and sets mDb. GetAlarmInfo copies
 * the config row into the Constant statics, and SetAlarmInfo updates one of its columns. AddRecord
 * inserts a summary and then its points, GetRecord reads both back, and RemoveRecord deletes both.
 */
package com.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.model.MyPosition;
import com.model.RecordInfo;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class DbAdapter {
	private String TAG="DbAdapter";
	
    private static final String DATABASE_NAME = "GalrivoDb";
    /**
     * Raising this makes onUpgrade drop every table, so all stored records, tracks and alarm
     * settings are lost.
     */
    private static final int DATABASE_VERSION = 8;
    
    private static final String TableName_Record = "Sys_Record";
    
    private static final String TableName_Position = "Sys_Position";
    
    private static final String TableName_AlarmConfig = "Sys_AlarmConfig";
    
    public static final String KEY_PrimaryKey = "id";

    public static final String KEY_Name = "Name";
    
    public static final String KEY_CreateTime = "CreateTime";
    
    public static final String KEY_RunTime = "RunTime";
    
    public static final String KEY_VolAvg = "VolAvg";

    public static final String KEY_VolMin = "VolMin";
    
    public static final String KEY_VolMax = "VolMax";

    public static final String KEY_BatteryTempAvg = "BatteryTempAvg";
    
    public static final String KEY_BatteryTempMax = "BatteryTempMax";

    public static final String KEY_MotorTempAvg = "MotorTempAvg";
    
    public static final String KEY_MotorTempMax = "MotorTempMax";

    public static final String KEY_EscTempAvg = "EscTempAvg";
    
    public static final String KEY_EscTempMax = "EscTempMax";

    public static final String KEY_Distance = "Distance";
    
    public static final String KEY_SpeedAvg = "SpeedAvg";
    
    public static final String KEY_speedMax = "SpeedMax";
    
    public static final String KEY_RecordID = "RecordID";
    
    /**
     * The brackets quote the SQLite keyword Index and are part of the column name string used in
     * the position insert.
     */
    public static final String KEY_Index = "[Index]";

    public static final String KEY_Longitude = "Longitude";
    
    public static final String KEY_Latitude = "Latitude";
    
    public static final String KEY_BatteryVol = "BatteryVol";
    
    public static final String KEY_BatteryTemp = "BatteryTemp";
    
    public static final String KEY_MotorTemp = "MotorTemp";
    
    public static final String KEY_EscTemp = "EscTemp";

    /**
     * These three columns hold booleans as integers, where only 1 reads back as true.
     */
    public static final String KEY_IsMPH = "UnitMph";
    
    public static final String KEY_IsFahrenheit = "UnitFahrenheit";
    
    public static final String KEY_Speaker = "Speaker";

    private final Context mCtx;

    /**
     * Creates the schema on first open and rebuilds it on a version change.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
        	// The alarm-config table is created before its init statement runs against it.
        	// GetAlarmInfo and SetAlarmInfo only touch the row with id 1 and change nothing when
        	// it is absent.
        	db.execSQL(SQLStatement.construct_SQL_statement_AlarmConfig());
        	db.execSQL(SQLStatement.init_SQL_statement_AlarmConfig());
        	db.execSQL(SQLStatement.construct_SQL_statement_Record());
        	db.execSQL(SQLStatement.construct_SQL_statement_Position());
        	Log.i("创建表", "完毕");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        	// Drops all three tables whatever oldVersion is, then recreates them empty through
        	// onCreate.
        	db.execSQL("DROP TABLE IF EXISTS " + TableName_AlarmConfig);
        	db.execSQL("DROP TABLE IF EXISTS " + TableName_Record);
        	db.execSQL("DROP TABLE IF EXISTS " + TableName_Position);
            Log.i("数据库版本过时", "重构");
            onCreate(db);
        }
    }

    
    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;
    
    public DbAdapter(Context ctx) {
        this.mCtx = ctx;
    }
    
    /**
     * getWritableDatabase may create or upgrade the database on the first call. The helper is
     * reused on later calls, and returning this allows chaining.
     */
    public DbAdapter open() throws SQLException {
        if (mDbHelper == null) {
        	mDbHelper = new DatabaseHelper(mCtx);
        }
        mDb = mDbHelper.getWritableDatabase();
        Log.i("数据库", "打开");
        return this;
    }

    /**
     * Needs a prior open, since mDbHelper is only created there; closing the helper also closes
     * mDb.
     */
    public void closeDB() {
    	Log.i("数据库", "关闭");
        mDbHelper.close();
    }
    
    /**
     * 从数据库获取告警设置
     * */
    public void GetAlarmInfo()
    {
    	Log.i(TAG,"读取告警设置");
    	// If no row has id 1, the Constant fields keep their current values.
    	Cursor mCursor =mDb.query(TableName_AlarmConfig, null, "id=?", new String[]{"1"}, null, null, null);
    	if (mCursor.getCount()>0) {
    		Log.i(TAG,"读取告警设置成功");
    		mCursor.moveToFirst();
    		Constant.AlarmBatteryTemp= mCursor.getInt(mCursor.getColumnIndex(KEY_BatteryTemp));
    		Constant.AlarmBatteryVol= mCursor.getInt(mCursor.getColumnIndex(KEY_BatteryVol));
    		Constant.AlarmEscTemp= mCursor.getInt(mCursor.getColumnIndex(KEY_EscTemp));
    		Constant.AlarmMotorTemp= mCursor.getInt(mCursor.getColumnIndex(KEY_MotorTemp));
    		Constant.IsMPH= mCursor.getInt(mCursor.getColumnIndex(KEY_IsMPH))==1;
    		Constant.IsFahrenheit= mCursor.getInt(mCursor.getColumnIndex(KEY_IsFahrenheit))==1;
    		Constant.AlarmSpeaker= mCursor.getInt(mCursor.getColumnIndex(KEY_Speaker))==1;
    	}
    	mCursor.close();
    }
    
    /**
     * 保存告警设置值
     * */
    public void SetAlarmInfo(String key,int value)
	{
	    ContentValues values = new ContentValues();
	    values.put(key,value);
	    String whereClause="id=?";
	    String[] whereArgs={"1"};
	    Log.i(TAG,"更新告警值:"+key);
    	try
    	{
    		mDb.update(TableName_AlarmConfig, values, whereClause, whereArgs);
    	}
    	catch(SQLiteException e){
    		Log.e(TAG,"更新告警值异常");
    		e.printStackTrace();
    	}
	}
    
    /**
     * 清空指定记录
     * */
    public void RemoveRecord(int id)
    {
    	Log.i(TAG, "清空纪录:"+id);
    	try
    	{
    		// Deletes the summary first; if that throws, the points are not deleted and
    		// RemovePosition's return value is ignored.
    		mDb.execSQL("delete from "+TableName_Record+" where "+KEY_PrimaryKey+" = "+id);
    		RemovePosition(id);
    	}
    	catch(SQLiteException e){
    		Log.e(TAG, "清空纪录异常");
    		e.printStackTrace();
    	}
    }
    
    /**
     * 清空相应轨迹位置信息
     * */
    private boolean RemovePosition(long id)
    {
    	boolean ok=false;
    	try
    	{
    		Log.i(TAG, "删除位置"+id);
    		mDb.execSQL("delete from "+TableName_Position+" where "+KEY_RecordID+" = "+id);
    		ok=true;
    	}
    	catch(SQLiteException e){
    		Log.e(TAG, "删除位置异常"+id);
    	}
    	return ok;
    }
    
    /**
     * 添加纪录
     * */
    public boolean AddRecord(RecordInfo record) 
    {
    	boolean ok=false;
        ContentValues rd = new ContentValues();
        rd.put(KEY_Name, record.Name);
        // CreateTime is stored as text in Constant.TimeFormat so GetRecord can parse it back.
        rd.put(KEY_CreateTime, Constant.TimeFormat.format(record.CreateTime));
        rd.put(KEY_RunTime, record.RunTime);
        rd.put(KEY_VolAvg, record.VolAvg);
        rd.put(KEY_VolMin, record.VolMin);
        rd.put(KEY_VolMax, record.VolMax);
        rd.put(KEY_BatteryTempAvg, record.BatteryTempAvg);
        rd.put(KEY_BatteryTempMax, record.BatteryTempMax);
        rd.put(KEY_MotorTempAvg, record.MotorTempAvg);
        rd.put(KEY_MotorTempMax, record.MotorTempMax);
        rd.put(KEY_EscTempAvg, record.EscTempAvg);
        rd.put(KEY_EscTempMax, record.EscTempMax);
        rd.put(KEY_Distance, record.Distance);
        rd.put(KEY_SpeedAvg, record.SpeedAvg);
        rd.put(KEY_speedMax, record.speedMax);
        
        Log.i(TAG, "新增纪录");
        try
        {
        	// The new row id becomes the RecordID that links every track point to this record.
        	long recordID= mDb.insert(TableName_Record, null, rd);
        	AddPosition(record.ListPosition, recordID);
        	ok=true;
        }
        catch(SQLiteException e){
        	Log.e(TAG, "新增纪录异常");
        	e.printStackTrace();
        }
        return ok;
    }
    
    /**
     * 添加轨迹位置信息
     * */
    private void AddPosition(List<MyPosition> trackPositions,long recordID)
    {
    	//清空当前纪录的位置信息
    	RemovePosition(recordID);
    	
    	// All points are committed together or, if any insert throws, none are; endTransaction in
    	// finally rolls back unless setTransactionSuccessful was reached. An empty list commits
    	// nothing.
    	mDb.beginTransaction();
        try{
        	for(int i=0;i<trackPositions.size();i++)
        	{
        		MyPosition mapPosition=trackPositions.get(i);
        		// The loop index i is stored as Index, so point order is kept; for example, the
        		// third point gets Index 2.
        		mDb.execSQL("insert into "+TableName_Position+"("+KEY_RecordID+", "+KEY_Index+","+KEY_Longitude+","+KEY_Latitude+") values(?,?,?,?)",
        				new Object[]{recordID,i,mapPosition.Longitude,mapPosition.Latitude});
        	}
        	mDb.setTransactionSuccessful();
	    }
        finally{
        	mDb.endTransaction();
        }
    }
    
    /**
     * 读取所有纪录信息
     * */
    public Cursor GetAllRecord() {
    	Log.i(TAG, "读取所有纪录");
    	Cursor mCursor =mDb.query(TableName_Record, null, null, null, null, null, null);
    	if (mCursor.getCount()>0) {
			mCursor.moveToFirst();
		}
        return mCursor;
    }
    
    /**
     * 读取相应纪录(包括位置数据)
     * */
    public RecordInfo GetRecord(int id)
    {
    	// Stays null when no record has this id.
    	RecordInfo record=null;
    	Log.i(TAG, "读取纪录数据："+id);
    	Cursor mCursor =mDb.query(TableName_Record, null, KEY_PrimaryKey+"=?", new String[]{String.valueOf(id)}, null, null, null);
    	if (mCursor.getCount()>0) {
    		mCursor.moveToFirst();
    		record=new RecordInfo(id);
	   	    record.Name=mCursor.getString(mCursor.getColumnIndex(KEY_Name));
	   	    try {
	   	    	// On a ParseException CreateTime is not set by this method and the remaining
	   	    	// fields are still read.
	   	    	record.CreateTime=Constant.TimeFormat.parse(mCursor.getString(mCursor.getColumnIndex(KEY_CreateTime)));
	   	    } catch (ParseException e) {
	   	    	e.printStackTrace();
	   	    }
	   	    record.RunTime=mCursor.getString(mCursor.getColumnIndex(KEY_RunTime));
	   	    record.VolAvg=mCursor.getDouble(mCursor.getColumnIndex(KEY_VolAvg));
	   	    record.VolMin=mCursor.getDouble(mCursor.getColumnIndex(KEY_VolMin));
	   	    record.VolMax=mCursor.getDouble(mCursor.getColumnIndex(KEY_VolMax));
	   	    record.BatteryTempAvg=mCursor.getDouble(mCursor.getColumnIndex(KEY_BatteryTempAvg));
	   	    record.BatteryTempMax=mCursor.getDouble(mCursor.getColumnIndex(KEY_BatteryTempMax));
	   	    record.MotorTempAvg=mCursor.getDouble(mCursor.getColumnIndex(KEY_MotorTempAvg));
	   	    record.MotorTempMax=mCursor.getDouble(mCursor.getColumnIndex(KEY_MotorTempMax));
	   	    record.EscTempAvg=mCursor.getDouble(mCursor.getColumnIndex(KEY_EscTempAvg));
	   	    record.EscTempMax=mCursor.getDouble(mCursor.getColumnIndex(KEY_EscTempMax));
	   	    record.Distance=mCursor.getDouble(mCursor.getColumnIndex(KEY_Distance));
	   	    record.SpeedAvg=mCursor.getDouble(mCursor.getColumnIndex(KEY_SpeedAvg));
	   	    record.speedMax=mCursor.getDouble(mCursor.getColumnIndex(KEY_speedMax));
	   	 // A second query loads the track points for the same id.
	   	 record.ListPosition=GetPosition(id);
		}
    	mCursor.close();
        return record;
    }
    
    /**
     * 读取轨迹位置数据
     * */
    private List<MyPosition> GetPosition(int id) {
    	Log.i(TAG, "读取轨迹位置数据："+id);
    	// There is no ORDER BY, so points come back in the table's default row order rather than
    	// sorted explicitly by Index.
    	Cursor mCursor =mDb.query(TableName_Position, null, KEY_RecordID+"=?", new String[]{String.valueOf(id)}, null, null, null);
    	List<MyPosition> trackPositions=new ArrayList<MyPosition>();
    	Log.i(TAG, "轨迹位置数据个数："+mCursor.getCount());
    	if (mCursor.getCount()>0) {
    		mCursor.moveToFirst();
    		do{
    			double lon=mCursor.getDouble(mCursor.getColumnIndex(KEY_Longitude));
    			double lat=mCursor.getDouble(mCursor.getColumnIndex(KEY_Latitude));
    			MyPosition mapPosition=new MyPosition(lon, lat);
    			trackPositions.add(mapPosition);
	    	}while(mCursor.moveToNext());
		}
    	mCursor.close();
        return trackPositions;
    }
}
