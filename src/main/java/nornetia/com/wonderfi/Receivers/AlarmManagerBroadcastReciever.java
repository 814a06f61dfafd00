/*
 * Schedules broadcasts back to this same receiver through AlarmManager, and on each delivery runs
 * Networks.checkNetworks with the receiving context. setNextAlarm calls CancelAlarm, then calls
 * SetAlarm to start an hourly repeating wake-up alarm two minutes from now. CancelAlarm removes
 * the alarms for request codes counting up from zero.
 */
package nornetia.com.wonderfi.Receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import nornetia.com.wonderfi.Network.Networks;

import java.util.Calendar;
import java.util.Date;

public class AlarmManagerBroadcastReciever extends BroadcastReceiver {

    Context mContext;
    SharedPreferences SP;

    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;
        // Each delivery stores the context and the "alarmApp" preferences in the fields, then runs
        // the network check.
        SP = context.getSharedPreferences("alarmApp", Context.MODE_PRIVATE);
        Networks.checkNetworks(context);
    }

    public void SetAlarm(Context con, int id, int day, int hour, int min)
    {
        AlarmManager am = (AlarmManager)con.getSystemService(Context.ALARM_SERVICE);
        Calendar cal = Calendar.getInstance();
        // Only day, hour and minute are replaced. Year and month stay current, and seconds and
        // milliseconds keep their present values. The calendar is lenient, so an out-of-range
        // minute rolls over into the next hour.
        cal.set(cal.get(Calendar.YEAR),cal.get(Calendar.MONTH), day, hour, min);
        Intent i = new Intent(con, AlarmManagerBroadcastReciever.class);

        // The request code id identifies this alarm. Cancelling it needs a PendingIntent built
        // with the same code and an equal intent.
        PendingIntent pi = PendingIntent.getBroadcast(con, id, i, PendingIntent.FLAG_UPDATE_CURRENT);

        am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pi);

        // set hourly repeating alarm
        int interval = 1000 * 60 * 60; // 1 hour
        // Because it reuses the same PendingIntent, this repeating alarm takes the place of the
        // single alarm set above. It fires first at the chosen time and then every hour.
        am.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), interval, pi);
    }

    public void CancelAlarm(Context context,int nSize)
    {
        for(int i=0;i<nSize;i++)
        {
            Intent intent = new Intent(context, AlarmManagerBroadcastReciever.class);
            // Cancels request codes 0 through nSize-1, so an nSize of zero or less cancels
            // nothing.
            PendingIntent sender = PendingIntent.getBroadcast(context, i, intent, 0);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(sender);
        }
    }

    public void setNextAlarm(Context context)
    {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(System.currentTimeMillis()));
        try {
            // Any exception from cancelling is printed, and scheduling still goes ahead.
            CancelAlarm(context,1);
        }
        catch (Exception ex)
        {
            System.out.print(ex.getStackTrace());
        }
        // Minute plus two can pass 59. For example, at 10:58 on the 14th this asks for minute 60,
        // which the calendar turns into 11:00 on the 14th.
        SetAlarm(context,1,cal.get(Calendar.DAY_OF_MONTH),cal.get(Calendar.HOUR_OF_DAY),cal.get(Calendar.MINUTE)+2);
        Log.e("new alert", "alarm,set " + cal.get(Calendar.DAY_OF_MONTH) + " " + cal.get(Calendar.HOUR_OF_DAY) + " " + (cal.get(Calendar.MINUTE) + 2));
    }

}
