/*
 * Static helpers for unit conversion, text formatting, simple statistics and random numbers. The
 * temperature, speed and distance helpers read the global flags Constant.IsFahrenheit and
 * Constant.IsMPH on every call. A converted value should therefore be shown with the matching
 * Get...Unit result, read under the same setting.
 */
package com.common;

import android.content.Context;
import android.graphics.Point;
import android.widget.Toast;

import com.model.ValueInfo;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class Utils {
    /**
     * 获取当前温度单位下的数值
     * @param ctemp 摄氏度
     * @return
     */
    public static float GetTempValue(float ctemp)
    {
        if(Constant.IsFahrenheit)
        {
            // For example, 25 °C gives 32 + 45 = 77.
            return 32f + (1.8f * ctemp);
        }
        else
        {
            return ctemp;
        }
    }

    /**
     *
     * @param last 起始
     * @param now 最终
     * @return 角度
     */
    public static int GetAngle(Point last, Point now) {
        int x = now.x - last.x;
        int y = now.y - last.y;
        // atan2 gives -180 to 180 degrees. Negatives are moved into 0..359 and then 90 is added,
        // so results run from 90 to 449 and are not wrapped: a step of (+1, 0) gives 90, (0, +1)
        // gives 180, and (0, -1) gives 270 + 90 = 360.
        int result = (int)Math.toDegrees(Math.atan2(y, x));
        if (result < 0) {
            result += 360;
        }
        return result + 90;
    }


    public static String byte2HexStr(byte[] b)
    {
        if (b == null) return "NULL";
        String hs="";
        String stmp="";
        for (int n=0;n<b.length;n++)
        {
            // Masking with 0xFF stops negative bytes from sign-extending, so -1 prints as FF. With
            // the zero padding and colon separator, {0x0A, -1} becomes "0A:FF", and an empty array
            // gives "".
            stmp=(Integer.toHexString(b[n] & 0XFF));
            if (stmp.length()==1)
                hs=hs+"0"+stmp;
            else
                hs=hs+stmp;
            if (n<b.length-1)  hs=hs+":";
        }
        return hs.toUpperCase();
    }


    public static double GetSpeedValue(double kmh)
    {
        if(Constant.IsMPH == true)
            return kmh * 0.6213712;
        else
            return kmh;
    }
    public static float GetMileValue(double km)
    {
        if(Constant.IsMPH == true)
            return (float)(km * 0.6213712);
        else
            return (float)km;
    }

    /**
     * 获取当前速度单位
     * @return
     */
    public static String GetSpeedUnit()
    {
        return Constant.IsMPH?Constant.MphUnit:Constant.KmhUnit;
    }
    public static String GetDistanceUnit()
    {
        return Constant.IsMPH?Constant.MUnit:Constant.KmUnit;
    }
    public static String GetTempUnit()
    {
        return Constant.IsFahrenheit?Constant.FtempUnit:Constant.CtempUnit;
    }



    public static String GetTimeDiff(Date begin){
        return GetTimeDiff(begin,new Date());
    }

    public static String GetTimeDiff(Date begin,Date end)
    {

        long diff =end.getTime() - begin.getTime();
        // Days are split off but never printed, so only the hours within the last day appear: a
        // difference of 26 h 5 min 3 s formats as "02:05:03".
        long day = diff / (1000 * 60 * 60 * 24);
        long hour = (diff-day * (1000 * 60 * 60 * 24)) / (1000 * 60 * 60);
        long minute = (diff-day * (1000 * 60 * 60 * 24)-hour * (1000 * 60 * 60)) / (1000 * 60);
        long second = (diff-day * (1000 * 60 * 60 * 24)-hour * (1000 * 60 * 60)-minute*(1000*60)) / 1000;
        return (hour < 10 ? "0" + hour : hour) + ":"
                + (minute < 10 ? "0" + minute : minute) + ":"
                + (second < 10 ? "0" + second : second);

    }

    /**
     * 获取随机数
     * @param lower 最小值
     * @param upper 最大值
     * @return
     */
    public static int GetRandomInt(int lower, int upper)
    {
        if(upper <= lower)
            return 0;

        Random ra = new Random();
        // nextInt's bound is exclusive, so lower 3 and upper 6 yield 3, 4 or 5. If upper <= lower,
        // the method returns 0 before nextInt is reached.
        return ra.nextInt(upper-lower) + lower;
    }
    /**
     * 获取给定精度内的数值
     * @param data 原始数据
     * @param decimal 精度
     * @return
     */
    public static double GetVisiableValue(double data, int decimal)
    {
        if(decimal < 0)
            decimal = 0;
        int temp = (int) Math.pow(10, decimal);
        // Rounds half up at the given decimal place: 12.345 with 1 decimal gives round(123.45) =
        // 123, then 12.3.
        return Math.round(temp * data) / (double) temp;
    }

    /**
     * 获取最大值和平均值
     * @param list
     * @return
     */
    public static ValueInfo GetMaxAndAvg(List<Float> list)
    {
        ValueInfo info = new ValueInfo();
        if (list.size() > 0)
        {
            int count = 0;
            float total = 0;
            float temp;
            for(int i = 0; i < list.size();i++)
            {
                temp = list.get(i);

                // Negative entries are skipped and count toward neither the average nor the
                // maximum, so [20, -1, 40] averages to 30 over two values. If no entry counts,
                // including for an empty list, Average keeps its ValueInfo starting value.
                if(temp >= 0)
                {
                    count++;
                    total += temp;
                    if(info.Max <= temp)
                        info.Max = temp;
                }
            }
            if (count > 0)
            {
                info.Average = total / count;
            }
            return info;
        }
        return info;
    }

    public static long TimeToSecond(Date date)
    {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        int hour, minute, second;
        hour = cal.get(Calendar.HOUR_OF_DAY);
        minute = cal.get(Calendar.MINUTE);
        second = cal.get(Calendar.SECOND);
        // Keeps only the local time of day: 13:05:10 on any date gives 46800 + 300 + 10 = 47110.
        return hour * 3600 + minute * 60 + second;
    }

    public static void ShowTip(int stringResId,Context context)
    {
        Toast.makeText(context, stringResId, Toast.LENGTH_SHORT).show();
    }
}
