/*
 * Static date helpers. They format an epoch-millisecond string as dd/MM/yyyy in the activity's
 * locale, build a fresh yyyy-MM-dd formatter used for day keys, count whole days between dates,
 * and parse UTC timestamp strings into Date.
 */
package nornetia.com.wonderfi.Utils;

import android.app.Activity;
import android.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtil {

    /**
     * Every convertToDate call shares this parser. The quoted 'Z' is matched as plain text, so the
     * zone comes from the GMT setting applied before each parse.
     */
    static SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

    public static String getDateFromEpoch(Activity activity, String epoch){
        String date = "";
        Locale current;
        current = activity.getResources().getConfiguration().locale;
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy",current);
        // The epoch string is read as milliseconds. Non-numeric text throws NumberFormatException
        // to the caller.
        date = sdf.format(new Date(Long.parseLong(epoch)));
        return date;

    }

    public static DateFormat getDateFormat(){
        SimpleDateFormat dateFormat;
        dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        return  dateFormat;
    }

    public static int getDifferenceInDays(Date d1, Date d2){
        int result = 0;
        try{

            long diffInMs = (d2.getTime() - d1.getTime());
            // Integer division truncates toward zero: 36 hours gives 1, and a d2 earlier than d1
            // gives a negative count. A null date throws inside the try, so the method returns 0.
            long diffInDays = diffInMs / (1000 * 60 * 60 * 24);
            result = (int)diffInDays;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;

    }


    public static Date convertToDate(String str) {
        Date date = null;
        DateUtil.parser.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            // Unparseable text is logged, and the method returns null.
            date = DateUtil.parser.parse(str);
        } catch (ParseException e) {
            Log.e("convertToDate", e.toString());
        }
        return date;
    }



}
