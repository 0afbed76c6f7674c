/*
 * Draws a yellow trail of positions into an offscreen bitmap shown on a SurfaceView, in one of two
 * modes chosen by MainActivity.MapMode when the worker thread starts. In map mode it fits the view
 * to MainActivity.MapPosition, draws markers and extends a fixed trail as positions arrive. In
 * flight mode the first position becomes the screen centre at the current Scale. When a new point
 * leaves the central 80% box, the thread doubles Scale, rebuilds the cache and replays every
 * position at the new scale. Static size and projection fields feed the static GetPoint, and
 * GetPosition reads MainActivity.mStateInfo through its shared PositionOffset.
 */
package com.braberia;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.galrivo.MainActivity;
import com.common.Constant;
import com.common.Utils;
import com.example.galrivo.R;
import com.model.MyPosition;

public class MySurfaceView extends SurfaceView implements Runnable, SurfaceHolder.Callback
{
    private SurfaceHolder holder;
    private Thread mThread;
    public volatile Boolean mRunning;
    /**
     * Public and static so the size from the last Init can be reused; zero means Init has not run.
     */
    public static int mWidth = 0;
    public static int mHeigth = 0;
    private Bitmap mTrailCache;
    private Bitmap mBackground;
    private static final String TAG = "MySurfaceView";
    private final int KmPerDegreeLat = 111;    // 每纬度内的公里数
    private int KmPerDegreeLon;                // 每经度内的公里数,cos(a)*111
    private static double latPerDip;
    private static double lonPerDip;
    private final int DpPerScale = 50;
    /**
     * Kilometres covered by DpPerScale pixels. Start resets it in flight mode, and the map-mode
     * SetCenterPosition replaces it.
     */
    private double Scale = 0.01;
    public static Point CenterPoint;
    private static MyPosition CenterPosition;
    private Point LastPoint = null;   //上个点的位置
    public static int mCarOffest = 25;
    private double LastAngle = 0;

    /**
     * Registering the callback lets surfaceCreated call Init once the surface exists.
     */
    public MySurfaceView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        holder = getHolder();
        holder.addCallback(this); //注册 SurfaceHolder 回调
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height)
    {

    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder)
    {
        // Without a stored size, the first surface uses a height of 700 and the activity's window
        // width.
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
        // Clearing the flag ends the worker at its next check; the bitmap is left as it is.
        mRunning = false;
    }


    @Override
    public void run()
    {
        // The mode is read once per thread; switching it takes a new Start.
        if (MainActivity.MapMode) //轨迹模式
        {
            if (mWidth != 0)  //初始化缓冲画布
            {
                // A fresh cache from Init clears any trail left by the previous run.
                Init(mHeigth, mWidth);
            }
            do
            {
                // The continue jumps to the while(mRunning) check, so this polls every 10 ms until
                // the first position arrives or Stop is called.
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
                // The first fix only marks where the line begins.
                MyPosition Position = GetPosition();  //当前点
                LastPoint = GetPoint(Position);
                Paint p1 = new Paint();//设置一个笔刷大小是3的黄色的画笔
                p1.setColor(Color.YELLOW);
                p1.setStrokeWidth(3);

                // Positions already queued are drawn into the cache without posting, and a single
                // post follows once GetPosition returns null.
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
                        // Skips fixes that truncate to the pixel already reached, so no
                        // zero-length segments are drawn.
                        if (NowPoint.x != LastPoint.x || NowPoint.y != LastPoint.y)
                        {
                            Canvas cCache = new Canvas(mTrailCache);
                            cCache.drawLine(LastPoint.x, LastPoint.y, NowPoint.x, NowPoint.y, p1);
                            LastPoint = NowPoint;
                        }
                    }
                }
                while (mRunning)  //监视循环
                {
                    try
                    {
                        synchronized (holder)
                        {
                            // A null position gives a null point, which leads to the 200 ms wait
                            // below.
                            Point NowPoint = GetPoint(GetPosition());  //当前点

                            if (NowPoint != null)
                            {
                                if (NowPoint.x != LastPoint.x || NowPoint.y != LastPoint.y)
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
                // Returning here means the do-while loops again only through the empty-list
                // continue.
                return;
            }
            while (mRunning);
        }
        else //飞行模式
        {
            // Each pass is one full rendering at the current Scale; a pass ends when the trail
            // nears the edge or the thread is stopped.
            while (mRunning)
            {
                if (mWidth != 0)
                {
                    // Rebuilds the cache with a label for the current Scale. In flight mode Init
                    // neither refits the scale nor draws markers.
                    Init(mHeigth, mWidth);
                }
                do
                {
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
                    MyPosition Position = GetPosition();  //当前点
                    // Makes the first fix the geographic origin, so it maps exactly to CenterPoint
                    // and LastPoint can be set to it directly.
                    SetCenterPosition(Position); //坐标原点
                    LastPoint = CenterPoint;
                    Paint p1 = new Paint();//设置一个笔刷大小是3的黄色的画笔
                    p1.setColor(Color.YELLOW);
                    p1.setStrokeWidth(3);

                    while (true)  //写入缓冲画布
                    {
                        // Every later fix is projected against that origin at the current Scale
                        // and drawn into the cache without posting.
                        Position = GetPosition(); //新的点
                        if (Position == null) //数据已读完，进入监控模式
                        {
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
                            if (NowPoint.x != LastPoint.x || NowPoint.y != LastPoint.y)
                            {
                                Canvas cCache = new Canvas(mTrailCache);
                                cCache.drawLine(LastPoint.x, LastPoint.y, NowPoint.x, NowPoint.y, p1);
                                LastPoint = NowPoint;
                            }
                        }
                    }
                    while (mRunning)  //监视循环
                    {
                        try
                        {
                            synchronized (holder)
                            {
                                // A null point means no new data and leads to the 200 ms sleep.
                                Point NowPoint = GetPoint(GetPosition());  //当前点

                                if (NowPoint != null)
                                {
                                    //当前点须位于画布边缘10%以内的区域
                                    if ((NowPoint.x > (mWidth / 10) && NowPoint.x < (mWidth / 10 * 9)) && (NowPoint.y > (mHeigth / 10) && NowPoint.y < (mHeigth / 10 * 9)))
                                    {
                                        // Inside the central box, a new pixel gets one segment,
                                        // and the cache is posted at once.
                                        if (NowPoint.x != LastPoint.x || NowPoint.y != LastPoint.y)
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
                                        // Reached when a point falls outside the box: on a
                                        // 1080-wide view, x must lie strictly between 108 and 972.
                                        // The point has already been consumed, but the replay from
                                        // offset 0 draws it again.
                                        break;
                                    }
                                }
                                else
                                {
                                    Thread.sleep(200);
                                }
                            }
                        }
                        catch (Exception e)
                        {
                            // An exception is printed and monitoring continues.
                            e.printStackTrace();
                        }
                    }
                    //轨迹靠近边缘时放大比例尺并重新初始化画布
                    if (mRunning)
                    {
                        // Doubling Scale halves the pixels per degree. For example, 0.01 km per 50
                        // pixels becomes 0.02, so the replayed trail takes half the distance from
                        // the centre.
                        Scale = Scale * 2;
                    }
                    // Leaves the do-while for the outer loop, which calls Init and replays the
                    // list at the new Scale.
                    break;
                }
                while (mRunning);
            }
        }
    }


    /**
     * Starts a new drawing thread once the one of an earlier Start has ended.
     */
    public void Start()
    {
        // Waits for the previous thread to finish so two threads started here don't draw into the
        // same cache.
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
        if (!MainActivity.MapMode)
        {
            // Flight mode starts each run at 0.01 km per 50 pixels. Map mode keeps Scale, because
            // Init recomputes it from the markers.
            Scale = 0.01;
        }
        mThread = new Thread(this);
        // Set before start so the new thread's loops run.
        mRunning = true;
        mThread.start();
    }

    public void Stop()
    {
        mRunning = false;
    }

    public void Init(int height, int width)
    {
        mWidth = width;
        mHeigth = height;

        // CenterPoint must be set before SetCenterPosition and GetPoint use it.
        CenterPoint = new Point(width / 2, height / 2); //中心点坐标
        if (MainActivity.MapMode)
        {
            // Only map mode fits the view to the markers; flight mode sets the centre from the
            // first position in run.
            SetCenterPosition();
        }


        // Replacing the bitmap drops any trail drawn earlier.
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
        // Scale * 2 because the scale bitmap below spans 100 pixels, twice DpPerScale.
        String txtScale = String.valueOf(Utils.GetVisiableValue(Utils.GetSpeedValue(Scale * 2), 2)) + " " + Utils.GetDistanceUnit();

        Rect bounds = new Rect();
        pText.getTextBounds(txtScale, 0, txtScale.length(), bounds);
        canvas.drawBitmap(imgScale, null, new Rect(10, 40, 110, 60), null);
        // Offsetting by bounds.left and bounds.top puts the corner of the text's box at the chosen
        // point. A bounds.top of -15 sets the baseline at 45.
        canvas.drawText(txtScale, Constant.IsMPH ? 20 - bounds.left : 30 - bounds.left, 30 - bounds.top, pText);

        if (MainActivity.MapMode)
        {
            //画地图标记点
            Bitmap imgStar = BitmapFactory.decodeResource(this.getResources(), R.drawable.star);
            for (int i = 0; i < MainActivity.MapPosition.size(); i++)
            {
                Point _point = GetPoint(MainActivity.MapPosition.get(i));
                // Markers here are 24 by 24 pixels centred on the projected point.
                canvas.drawBitmap(imgStar, null, new Rect(_point.x - 12, _point.y - 12, _point.x + 12, _point.y + 12), null);
            }
        }

        Canvas c = holder.lockCanvas();
        if (c != null)
        {
            c.drawBitmap(mTrailCache, 0, 0, null);
            holder.unlockCanvasAndPost(c);
        }
    }

    /**
     * Keeps the current Scale and only recentres. Example: latitude 60 gives KmPerDegreeLon 56, so
     * Scale 0.01 yields about 0.0000036° of longitude per pixel.
     */
    public void SetCenterPosition(MyPosition pos)
    {
        //地图中心点
        CenterPosition = pos;

        //计算比例尺
        KmPerDegreeLon = (int) Math.round(KmPerDegreeLat * Math.cos(Math.toRadians(pos.Latitude)));

        // These divisions must follow the KmPerDegreeLon update above, since lonPerDip depends on
        // it.
        lonPerDip = Scale / KmPerDegreeLon / DpPerScale;
        latPerDip = Scale / KmPerDegreeLat / DpPerScale;
    }

    public void SetCenterPosition()
    {
        // An empty MapPosition leaves these at zero, which centres on latitude and longitude 0 and
        // drops Scale to its 0.01 floor.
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
        KmPerDegreeLon = (int) Math.round(KmPerDegreeLat * Math.cos(Math.toRadians(CenterPosition.Latitude))); //每经度内的公里数
        // Fits the span into 70% of each side, leaving 15% at each edge.
        double _lonPerDip = (_maxLng - _minLng) / (mWidth * 0.7);
        double _scaleLng = KmPerDegreeLon * _lonPerDip * DpPerScale;
        double _latPerDip = (_maxLat - _minLat) / (mHeigth * 0.7);
        double _scaleLat = KmPerDegreeLat * _latPerDip * DpPerScale;
        // The larger of the two scales is kept so that both spans fit.
        Scale = _scaleLng > _scaleLat ? _scaleLng : _scaleLat;
        // Rounds up in steps of 0.01 with a minimum of 0.01. A value already on a step still goes
        // one step higher.
        Scale = Scale < 0.01 ? 0.01 : (((int) (Scale / 0.01)) + 1) * 0.01;

        lonPerDip = Scale / KmPerDegreeLon / DpPerScale;
        latPerDip = Scale / KmPerDegreeLat / DpPerScale;
    }

    /**
     * Rotates a bitmap clockwise by orientationDegree onto a new bitmap. A zero angle returns the
     * same bitmap.
     */
    Bitmap adjustPhotoRotation(Bitmap bm, final int orientationDegree)
    {

        Bitmap returnBm = null;
        if (orientationDegree != 0)
        {

            final double currentAngle;
            if (orientationDegree > 180)
            {
                // 首先顺时针旋转180
                bm = adjustPhotoRotation(bm, 180);
                currentAngle = orientationDegree - 180;
            }
            else
            {
                currentAngle = orientationDegree;
            }

            // A quarter turn swaps width and height; the image is moved from the old centre to the new.
            int width = currentAngle == 180 ? bm.getWidth() : bm.getHeight();
            int height = currentAngle == 180 ? bm.getHeight() : bm.getWidth();
            Matrix m = new Matrix();
            m.setRotate((float) currentAngle, (float) bm.getWidth() / 2, (float) bm.getHeight() / 2);
            m.postTranslate((width - bm.getWidth()) / 2f, (height - bm.getHeight()) / 2f);
            // The result keeps the source bitmap's config.
            returnBm = Bitmap.createBitmap(width, height, bm.getConfig());
            Paint paint = new Paint();
            Canvas canvas = new Canvas(returnBm);
            canvas.drawBitmap(bm, m, paint);
        }
        else
        {
            returnBm = bm;
        }
        return returnBm;

    }

    public static Point GetPoint(MyPosition pos)
    {
        Point _point = null;
        try
        {
            int x = CenterPoint.x + (int) ((pos.Longitude - CenterPosition.Longitude) / lonPerDip);
            // Screen y grows downward, so north-going latitude is subtracted. Both offsets are
            // truncated toward zero by the int cast.
            int y = CenterPoint.y - (int) ((pos.Latitude - CenterPosition.Latitude) / latPerDip);
            _point = new Point(x, y);
        }
        catch (Exception e)
        {
            // A null pos, or a missing centre, is logged and gives null, which the monitoring
            // loops treat as no new data.
            Log.w(TAG, "GetPoint:" + e);
            return _point;
        }
        return _point;
    }

    MyPosition GetPosition()
    {
        MyPosition position = null;
        // Hands out the next unread list entry and advances the shared offset. It returns null
        // once every entry has been read.
        if (MainActivity.mStateInfo.PositionOffset < MainActivity.mStateInfo.ListPosition.size())
        {
            MainActivity.mStateInfo.PositionOffset++;
            position = MainActivity.mStateInfo.ListPosition.get(MainActivity.mStateInfo.PositionOffset - 1);
        }
        return position;
    }
}
