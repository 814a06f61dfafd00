/*
 * Reads and writes daily usage rows in the DB_Handler usage table, mapping each row to a
 * NetworkDetails object. getDbManager returns the shared instance and also replaces the static
 * context that every later database call uses, so it must run before any method here. Queries
 * fetch one day, all rows, or a window ending now, and updates rewrite a row's mobile and wifi
 * values by id.
 */
package nornetia.com.wonderfi.DB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import nornetia.com.wonderfi.Beans.NetworkDetails;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DB_Manager {

    private static Context mContext;
    private static DB_Manager instance;

    /**
     * Chooses the window length for getUsageByTimeRange; any value other than week or threeMonth
     * gives four weeks.
     */
    public enum dataUsageTime {
        week,
        fourWeeks,
        threeMonth
    }
    /**
     * 2628000000 ms is 365/12 days, about 30.42, so three months spans 7884000000 ms. The
     * seven-day constant is 7 × 86400000.
     */
    private final double Month_MILISECONDS = 2628000000.0;
    private final double SevenDays_MILISECONDS = 604800000.0;

    /**
     * Replaces the stored context on every call, even when the instance already exists.
     */
    public static DB_Manager getDbManager(Context context){
        if(instance == null){
            instance = new DB_Manager();
        }
        mContext = context;

        return instance;
    }


    /**
     * Inserts a new row on every call, even when a row for that day exists, then closes the
     * database. If getDB returns null, this throws NullPointerException.
     */
    public void addDetails(NetworkDetails networkDetails ){
        SQLiteDatabase db = DB_Handler.getInstance(mContext).getDB();
        ContentValues values = new ContentValues();

        values.put(DB_Handler.KEY_DAY, networkDetails.Day_usage);
        values.put(DB_Handler.KEY_MOBILE, networkDetails.Mobile_usage);
        values.put(DB_Handler.KEY_WIFI, networkDetails.Wifi_usage);

        db.insert( DB_Handler.TABLE_DAYLY_NETWORK_USAGE, null, values);
        db.close(); // Closing database connection
    }

    /**
     * Returns the first row whose day equals the argument, or null when none match. Columns are
     * read by name, so their order in the projection does not matter.
     */
    public NetworkDetails getusageByDay(String day) {
        SQLiteDatabase db = DB_Handler.getInstance(mContext).getDB();
        Cursor cursor = db.query(DB_Handler.TABLE_DAYLY_NETWORK_USAGE,
                new String [] {DB_Handler.KEY_ID,
                        DB_Handler.KEY_DAY, DB_Handler.KEY_MOBILE,
                        DB_Handler.KEY_WIFI},
                DB_Handler.KEY_DAY + "=?" ,
                new String[] { String.valueOf(day) },
                null, null, null, null);

        NetworkDetails details = null;

        if(cursor != null && cursor.getCount()>0) {
            cursor.moveToFirst();

            details = new NetworkDetails();
            details.ID = cursor.getString(cursor.getColumnIndex(DB_Handler.KEY_ID));
            details.Day_usage = cursor.getString(cursor.getColumnIndex(DB_Handler.KEY_DAY));
            details.Wifi_usage = cursor.getString(cursor.getColumnIndex(DB_Handler.KEY_WIFI));
            details.Mobile_usage = cursor.getString(cursor.getColumnIndex(DB_Handler.KEY_MOBILE));

        }

        if (cursor != null) {
            cursor.close();
        }
        return details;
    }

    /**
     * Returns every usage row in table order, or an empty list when the table has no rows.
     */
    public List<NetworkDetails> getAllUsage(){
        List<NetworkDetails> theList = new ArrayList<NetworkDetails>();

        // Select All Query
        String selectQuery = "SELECT  * FROM " + DB_Handler.TABLE_DAYLY_NETWORK_USAGE;

        SQLiteDatabase db = DB_Handler.getInstance(mContext).getDB();
        Cursor cursor = db.rawQuery(selectQuery, null);


        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                NetworkDetails details = new NetworkDetails();
                details.ID = cursor.getString(cursor.getColumnIndex(DB_Handler.KEY_ID));
                details.Day_usage = cursor.getString(cursor.getColumnIndex(DB_Handler.KEY_DAY));
                details.Wifi_usage = cursor.getString(cursor.getColumnIndex(DB_Handler.KEY_WIFI));
                details.Mobile_usage = cursor.getString(cursor.getColumnIndex(DB_Handler.KEY_MOBILE));
                // Adding network details to list
                theList.add(details);
            } while (cursor.moveToNext());
        }

        cursor.close();
        return theList;
    }

    /**
     * Sets the window start to now minus the chosen span and formats both ends as yyyy-MM-dd. It
     * returns the rows whose day lies between them inclusive, sorted by day. For week, the start
     * is now minus 604800000 ms, so both the day seven days ago and today are included.
     */
    public List<NetworkDetails> getUsageByTimeRange(dataUsageTime numberOfMonths) {
        List<NetworkDetails> theList = new ArrayList<NetworkDetails>();
        double diffrence;

        if(numberOfMonths == dataUsageTime.threeMonth){
            diffrence = Month_MILISECONDS * 3.0;
        } else if (numberOfMonths == dataUsageTime.week){
            diffrence = SevenDays_MILISECONDS ;
        } else{
            diffrence = SevenDays_MILISECONDS * 4.0;
        }
        long tomorow = System.currentTimeMillis();
        long month = (long) (tomorow - diffrence);
        java.sql.Date tomorowdate = new java.sql.Date(tomorow);
        java.sql.Date monthdate  = new java.sql.Date (month);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        String toDay = sdf.format(tomorowdate);

        SimpleDateFormat sdfMonth = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        String filter = sdfMonth.format(monthdate);
        StringBuilder qBuilder = new StringBuilder();
        // Select All Query
        qBuilder.append("SELECT  * FROM " + DB_Handler.TABLE_DAYLY_NETWORK_USAGE);
        // BETWEEN compares strings here, which matches date order only when stored days use the
        // same yyyy-MM-dd layout as these bounds.
        qBuilder.append(" WHERE " + DB_Handler.KEY_DAY + " BETWEEN '" + filter + "' " + "AND '" + toDay +"'");
        qBuilder.append(" ORDER BY " + DB_Handler.KEY_DAY );

        SQLiteDatabase db = DB_Handler.getInstance(mContext).getDB();
        // Unlike the other methods here, a null database gives an empty list instead of an
        // exception.
        if (db != null) {
            Cursor cursor = db.rawQuery(qBuilder.toString(), null);


            // looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                do {
                    NetworkDetails details = new NetworkDetails();
                    details.ID = cursor.getString(cursor.getColumnIndex(DB_Handler.KEY_ID));
                    details.Day_usage = cursor.getString(cursor.getColumnIndex(DB_Handler.KEY_DAY));
                    details.Wifi_usage = cursor.getString(cursor.getColumnIndex(DB_Handler.KEY_WIFI));
                    details.Mobile_usage = cursor.getString(cursor.getColumnIndex(DB_Handler.KEY_MOBILE));
                    // Adding network details to list
                    theList.add(details);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        return theList;
    }

    /**
     * Rewrites wifi and mobile for the row with the given id and returns the number of rows
     * changed, which is 0 when the id is absent. The day column is left unchanged.
     */
    public int updateNetworkDetails(NetworkDetails details) {

        SQLiteDatabase db = DB_Handler.getInstance(mContext).getDB();

        ContentValues values = new ContentValues();
        values.put(DB_Handler.KEY_WIFI, details.Wifi_usage);
        values.put(DB_Handler.KEY_MOBILE, details.Mobile_usage);

        // updating row
        return db.update(DB_Handler.TABLE_DAYLY_NETWORK_USAGE, values, DB_Handler.KEY_ID + " = ?",
                new String[]{String.valueOf(details.ID)});
    }
}
