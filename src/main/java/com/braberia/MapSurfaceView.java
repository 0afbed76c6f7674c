/*
 * Draws a yellow trail of positions onto an offscreen bitmap and shows that bitmap on a
 * SurfaceView. Init sizes the bitmap and fits the map area to the view through SetCenterPosition.
 * It then paints the background, a scale label and a marker for each entry of
 * MainActivity.MapPosition. A worker thread started by Start replays
 * MainActivity.mStateInfo.ListPosition from its first entry, adding a segment for each change of
 * screen point, then keeps polling for appended positions and posts every change. GetPosition
 * moves the shared PositionOffset forward, and GetPoint projects with static centre and
 * degrees-per-pixel fields that SetCenterPosition must have filled.
 */
package com.braberia;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.galrivo.MainActivity;
import com.common.Constant;
import com.common.Utils;
import com.example.galrivo.R;
import com.model.MyPosition;

public class MapSurfaceView extends SurfaceView implements Runnable, SurfaceHolder.Callback
{
    private SurfaceHolder holder;
    private Thread mThread;
    public volatile Boolean mRunning;
    /**
     * Static, so a later surfaceCreated or run reuses the size of the last Init; zero means Init
     * has not run yet.
     */
    private static int mWidth = 0;
    private static int mHeigth = 0;
    private Bitmap mTrailCache;
    private Bitmap mBackground;
    private static final String TAG = "MapSurfaceView";
    private final int KmPerDegreeLat = 111;    // 每纬度内的公里数
    /**
     * Recomputed from the centre latitude in SetCenterPosition and rounded to whole kilometres.
     */
    private int KmPerDegreeLon;                // 每经度内的公里数,cos(a)*111
    /**
     * Degrees per screen pixel on each axis, derived from Scale; static because the static
     * GetPoint divides by them.
     */
    private static double latPerDip;
    private static double lonPerDip;
    /**
     * Scale is the distance in kilometres covered by this many pixels.
     */
    private final int DpPerScale = 50;
    private double Scale = 0.01;
    /**
     * Pixel centre of the view; GetPoint maps CenterPosition onto it.
     */
    public static Point CenterPoint;
    private static MyPosition CenterPosition;
    private Point LastPoint = null;   //上个点的位置
    private static int mCarOffest = 25;
    private double LastAngle = 0;

    public MapSurfaceView(Context context)
    {
        super(context);
        // Registering the callback makes surfaceCreated run Init as soon as the surface exists.
        holder = getHolder();
        holder.addCallback(this);
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width,
            int height)
    {
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder)
    {
        // The first creation falls back to a height of 700 and the activity's window width.
        if (mWidth != 0)
        {
            Init(mHeigth, mWidth);
        }
        else
        {
            Init(700, MainActivity.mWindowWidth);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder)
    {
        // Only ends the worker's loops; the cached bitmap is kept.
        mRunning = false;
    }

    @Override
    public void run()
    {

        // Init builds a fresh cache, so each run starts from the background and erases the trail
        // of an earlier run.
        if (mWidth != 0)  //初始化缓冲画布
        {
            Init(mHeigth, mWidth);
        }
        do
        {
            // The continue jumps to the while(mRunning) check, so this polls every 10 ms until the
            // first position arrives or Stop is called.
            if (MainActivity.mStateInfo.ListPosition.size() == 0) //无数据时等待
            {
                try
                {
                    Thread.sleep(10);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }

                continue;
            }
            //当前点
            MainActivity.mStateInfo.PositionOffset = 0; //重置已读数据长度
            // The first position only sets the start of the line; nothing is drawn for it.
            MyPosition Position = GetPosition();  //当前点
            LastPoint = GetPoint(Position);
            Paint p1 = new Paint();//设置一个笔刷大小是3的黄色的画笔
            p1.setColor(Color.YELLOW);
            p1.setStrokeWidth(3);

            // Drains every position already listed into the cache and posts the result once,
            // rather than posting per segment.
            while (true)  //写入缓冲画布
            {
                Position = GetPosition(); //新的点
                if (Position == null) //数据已读完，进入监控模式
                {
                    // No canvas once the surface is destroyed; the monitoring loop then ends.
                    Canvas c = holder.lockCanvas();
                    if (c != null)
                    {
                        c.drawBitmap(mTrailCache, 0, 0, null);
                        holder.unlockCanvasAndPost(c);
                    }
                    break; // break写入缓冲画布循环
                }
                else
                {
                    Point NowPoint = GetPoint(Position);
                    // Two fixes that truncate to the same pixel would give a zero-length line, so
                    // they are skipped and LastPoint stays.
                    if (NowPoint.x != LastPoint.x || NowPoint.y != LastPoint.y)
                    {
                        Canvas cCache = new Canvas(mTrailCache);
                        cCache.drawLine(LastPoint.x, LastPoint.y, NowPoint.x, NowPoint.y, p1);
                        LastPoint = NowPoint;
                    }
                }
            }
            // GetPoint(null) returns null when nothing new has arrived, which leads to the 200 ms
            // sleep. Any exception is printed and polling goes on.
            while (mRunning)  //监视循环
            {
                try
                {
                    synchronized (holder)
                    {
                        Point NowPoint = GetPoint(GetPosition());    //当前点

                        if (NowPoint != null)
                        {
                            if (NowPoint.x != LastPoint.x || NowPoint.y != LastPoint.y)   //取消重复绘制，使速度提高
                            {
                                Canvas cCache = new Canvas(mTrailCache);
                                cCache.drawLine(LastPoint.x, LastPoint.y, NowPoint.x, NowPoint.y, p1);

                                Canvas c = holder.lockCanvas();
                                c.drawBitmap(mTrailCache, 0, 0, null);
                                holder.unlockCanvasAndPost(c);
                                LastPoint = NowPoint;
                            }


                        }
                        else
                        {
                            Thread.sleep(200);     //无新数据时停200毫秒
                        }
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            // After monitoring ends the method returns, so the do-while repeats only through the
            // continue above.
            return;

        }
        while (mRunning);
    }


    /**
     * Each call starts a new thread, after the one of an earlier Start has ended. Stop only clears
     * the flag, so a running thread ends when its loop next checks mRunning.
     */
    public void Start()
    {
        // Joining first means two threads started here never draw into mTrailCache or move
        // PositionOffset at once.
        if (mThread != null)
        {
            mRunning = false;
            try
            {
                mThread.join();
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }
        mThread = new Thread(this);
        // Set before start so the new thread's loops see true.
        mRunning = true;
        mThread.start();
    }

    public void Stop()
    {
        mRunning = false;
    }

    /**
     * Posts the cache when the surface exists; without it lockCanvas gives no canvas.
     * SetCenterPosition must run first so the markers below use the new centre and scale.
     */
    public void Init(int height, int width)
    {
        mWidth = width;
        mHeigth = height;
        CenterPoint = new Point(width / 2, height / 2); //中心点坐标
        // Uses the mWidth and mHeigth stored just above, so the order of these steps matters.
        SetCenterPosition();

        // A new bitmap on each call discards any trail drawn before.
        mTrailCache = Bitmap.createBitmap(mWidth, mHeigth, Bitmap.Config.ARGB_8888);

        //背景图片
        Bitmap background = BitmapFactory.decodeResource(getResources(), Constant.ThemeBg);
        Canvas canvas = new Canvas(mTrailCache);
        canvas.drawBitmap(background, null, new Rect(0, 0, mWidth, mHeigth), null);

        Paint pText = new Paint();
        pText.setColor(Color.BLACK);
        pText.setTextSize(20);

        //初始化比例尺
        Bitmap imgScale = BitmapFactory.decodeResource(this.getResources(), R.drawable.scale);
        // Scale * 2 matches the scale bitmap drawn 100 pixels wide at x 10 to 110, twice
        // DpPerScale.
        String txtScale = String.valueOf(Utils.GetVisiableValue(Utils.GetSpeedValue(Scale * 2), 2)) + " " + Utils.GetDistanceUnit();

        Rect bounds = new Rect();
        pText.getTextBounds(txtScale, 0, txtScale.length(), bounds);
        canvas.drawBitmap(imgScale, null, new Rect(10, 40, 110, 60), null);
        // Subtracting bounds.left and bounds.top puts the text box's corner at the chosen point.
        // For example, bounds.top of -15 puts the baseline at y 45 and the top of the text at 30.
        canvas.drawText(txtScale, Constant.IsMPH ? 20 - bounds.left : 30 - bounds.left, 30 - bounds.top, pText);

        //画地图标记点
        Bitmap imgStar = BitmapFactory.decodeResource(this.getResources(), R.drawable.star);
        for (int i = 0; i < MainActivity.MapPosition.size(); i++)
        {
            Point _point = GetPoint(MainActivity.MapPosition.get(i));
            // Each marker is a 10 by 10 pixel square centred on its projected point.
            canvas.drawBitmap(imgStar, null, new Rect(_point.x - 5, _point.y - 5, _point.x + 5, _point.y + 5), null);
        }

        Canvas c = holder.lockCanvas();
        if (c != null)
        {
            c.drawBitmap(mTrailCache, 0, 0, null);
            holder.unlockCanvasAndPost(c);
        }
    }

    public void SetCenterPosition()
    {
        // With an empty MapPosition these stay zero, so the centre becomes latitude and longitude
        // 0 and Scale falls to its 0.05 floor.
        double _maxLng = 0.0;   //最大经度
        double _maxLat = 0.0;   //最大纬度
        double _minLng = 0.0;   //最小经度
        double _minLat = 0.0;    //最小纬度

        for (int i = 0; i < MainActivity.MapPosition.size(); i++)  //遍历以获取经纬度的最大值最小值
        {
            MyPosition _temp = MainActivity.MapPosition.get(i);
            if (i == 0)
            {
                _maxLng = _minLng = _temp.Longitude;
                _maxLat = _minLat = _temp.Latitude;
            }
            else
            {
                if (_maxLng < _temp.Longitude)
                {
                    _maxLng = _temp.Longitude;
                }
                if (_minLng > _temp.Longitude)
                {
                    _minLng = _temp.Longitude;
                }

                if (_maxLat < _temp.Latitude)
                {
                    _maxLat = _temp.Latitude;
                }
                if (_minLat > _temp.Latitude)
                {
                    _minLat = _temp.Latitude;
                }
            }

        }

        //地图中心点
        CenterPosition = new MyPosition((_maxLng - _minLng) / 2 + _minLng, (_maxLat - _minLat) / 2 + _minLat);

        //计算比例尺
        KmPerDegreeLon = (int) Math.round(KmPerDegreeLat * Math.cos(Math.toRadians(CenterPosition.Latitude)));
        // Dividing by 80% of the width leaves a 10% margin on each side. Example: a span of 0.02°
        // longitude and 0.01° latitude at 45°, on a 1000 by 700 view, gives KmPerDegreeLon 78, a
        // 0.0975 longitude scale and a 0.0991 latitude scale.
        double _lonPerDip = (_maxLng - _minLng) / (mWidth * 0.8);
        double _scaleLng = KmPerDegreeLon * _lonPerDip * DpPerScale;
        double _latPerDip = (_maxLat - _minLat) / (mHeigth * 0.8);
        double _scaleLat = KmPerDegreeLat * _latPerDip * DpPerScale;
        // The larger scale is kept so both axes fit.
        Scale = _scaleLng > _scaleLat ? _scaleLng : _scaleLat;
        // Rounds up to the next 0.05 step: 0.0991 gives 0.10. An exact multiple still moves one
        // step up, so 0.10 gives 0.15.
        Scale = Scale < 0.05 ? 0.05 : (((int) (Scale / 0.05)) + 1) * 0.05;
        // With Scale 0.10 and 78 km per degree, one pixel is about 0.0000256°, so the 0.01°
        // half-span above lands about 390 pixels from the centre.
        lonPerDip = Scale / KmPerDegreeLon / DpPerScale;
        latPerDip = Scale / KmPerDegreeLat / DpPerScale;
    }

    public static Point GetPoint(MyPosition pos)
    {
        Point _point = null;
        try
        {
            int x = CenterPoint.x + (int) ((pos.Longitude - CenterPosition.Longitude) / lonPerDip);
            // Latitude is subtracted because screen y grows downward. The int cast truncates
            // toward zero.
            int y = CenterPoint.y - (int) ((pos.Latitude - CenterPosition.Latitude) / latPerDip);
            _point = new Point(x, y);
            return _point;
        }
        catch (Exception e)
        {
            // A null pos, or a CenterPoint not yet set by Init, ends here and yields null.
            return _point;
        }
    }

    MyPosition GetPosition()
    {
        MyPosition position = null;
        // Returns the next unread entry and advances the shared offset, or null once the reader
        // has caught up with the list.
        if (MainActivity.mStateInfo.PositionOffset < MainActivity.mStateInfo.ListPosition.size())
        {
            MainActivity.mStateInfo.PositionOffset++;
            position = MainActivity.mStateInfo.ListPosition.get(MainActivity.mStateInfo.PositionOffset - 1);
        }
        return position;
    }
}
