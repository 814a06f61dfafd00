/*
 * Shows how much data went over Wi‑Fi and over mobile for a chosen span: the last week by day,
 * four weeks by week, or three months by month. It shows this as a percentage bar, two size labels
 * and a stacked bar chart. onCreate and the three span buttons clear the chart and call getUsage,
 * which reads usage rows from DB_Manager on a Needle background thread. It folds the rows into two
 * parallel lists of per‑bucket totals, with zero buckets for gaps, and passes them to the UI
 * thread, where the totals fill the bar and labels and drawChart overlays a Wi‑Fi chart and a
 * mobile chart. A request counter lets only the newest getUsage result reach the screen.
 * getDataUsageTask repeats the same bucketing through AsyncTask, writes shared fields from its
 * worker thread and has no counter check.
 */
package nornetia.com.wonderfi.Activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import nornetia.com.wonderfi.Analytics.Analytics;
import nornetia.com.wonderfi.Beans.NetworkDetails;
import nornetia.com.wonderfi.DB.DB_Manager;
import nornetia.com.wonderfi.R;
import nornetia.com.wonderfi.Services.CheckNetworkUsageService;
import nornetia.com.wonderfi.Utils.DateUtil;
import nornetia.com.wonderfi.Utils.HippoTranslation;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import needle.Needle;
import needle.UiRelatedTask;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.BarChart;
import org.achartengine.model.RangeCategorySeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class Usage extends Activity implements View.OnClickListener {


    private final String TAG = Usage.class.getSimpleName();
    /**
     * Span buttons; onClick maps sdBtn, fwBtn and tmBtn to the week, fourWeeks and threeMonth
     * spans, and setBtnsColors highlights one of them.
     */
    private TextView mSdBtn, mfwBtn, mtmBtn;

    /**
     * Holds the Wi‑Fi share of all usage in the shown span, as a whole percentage from 0 to 100.
     */
    private ProgressBar mHorizontalProgress;

    /**
     * Span of the most recent request; drawChart reads it to choose the x‑axis width and the slot
     * labels, so it must match the data being drawn.
     */
    private DB_Manager.dataUsageTime selectedDataUsageTime;

    /**
     * Wi‑Fi and mobile totals for the span, scaled to Kb, Mb or Gb and cut to whole numbers.
     */
    private TextView mProgreesWifiTxt, mProgreesMobileTxt;
    /**
     * Written only by getDataUsageTask; getUsage keeps its rows in a local list instead.
     */
    private List<NetworkDetails> list;

    /**
     * Shows the translated "since" text followed by mFirstDayOfGraph.
     */
    private TextView mTimeTv;
    /**
     * -1 means the display metrics were not read; drawChart then keeps its default margins and
     * text size.
     */
    private int screenHeight = -1,screenWidth = -1;
    /**
     * Date of the oldest row, such as "January 1st"; a request that finds no rows leaves the
     * previous value in place.
     */
    public String mFirstDayOfGraph;
    /**
     * Bumped on the UI thread by each getUsage call; a finished task updates the screen only if
     * its captured number still equals this one.
     */
    private int mUsageRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initTools must run before initControllers, because the listeners are set on the views
        // that initTools looks up; the reverse order would hit null fields.
        setContentView(R.layout.fragment_usage);

        initTools();
        initControllers();
        // Runs on every creation of the activity; if the service is already running, Android
        // delivers it one more start command.
        runNetworkCheckService();



        //try to remove view
        try {
            // Any failure to find or clear the chart layout is ignored here.
            RelativeLayout chartLayout = (RelativeLayout) findViewById(R.id.chartLayout);
            chartLayout.removeAllViews();
        }catch (Exception e){}

        try {
            //get screen width and height
            DisplayMetrics displaymetrics = new DisplayMetrics();
            // Read before the first chart is drawn, since drawChart picks smaller margins and text
            // for widths of 720 pixels or less.
            getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            screenHeight = displaymetrics.heightPixels;
            screenWidth = displaymetrics.widthPixels;
        }catch (Exception e){
            e.printStackTrace();
        }

        // The first load uses the week span but does not call setBtnsColors, so the buttons keep
        // their layout colors until one is clicked.
        getUsage(DB_Manager.dataUsageTime.week);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports the class's simple name as the screen name on every resume, including returns
        // from other screens.
        Analytics.setScreenName(this, getClass().getSimpleName());
    }

    @Override
    public void onClick(View v) {
        // Each case highlights its button and clears the old chart views before requesting.
        // drawChart only adds views, so without the clear the new pair would sit on the old one.
        // Exceptions in that part are ignored, and getUsage still runs. Other ids do nothing.
        switch (v.getId()) {
            case R.id.sdBtn:
                try{
                    setBtnsColors(graphEnum.S_DAYS);
                    RelativeLayout chartLayout = (RelativeLayout) findViewById(R.id.chartLayout);
                    chartLayout.removeAllViews();
                }catch (Exception ex){}

                getUsage(DB_Manager.dataUsageTime.week);
                break;
            case R.id.fwBtn:
                try {
                    setBtnsColors(graphEnum.F_WEEKS);
                    RelativeLayout chartLayout = (RelativeLayout) findViewById(R.id.chartLayout);
                    chartLayout.removeAllViews();
                }catch(Exception ex){}
                getUsage(DB_Manager.dataUsageTime.fourWeeks);
                break;
            case R.id.tmBtn:
                try {
                    setBtnsColors(graphEnum.T_MONTH);
                    RelativeLayout chartLayout = (RelativeLayout) findViewById(R.id.chartLayout);
                    chartLayout.removeAllViews();
                }catch(Exception ex){}
                getUsage(DB_Manager.dataUsageTime.threeMonth);
                break;

        }
    }

    private void initControllers() {
        // All three buttons share this activity as their listener, and onClick tells them apart by
        // view id.
        mSdBtn.setOnClickListener(this);
        mfwBtn.setOnClickListener(this);
        mtmBtn.setOnClickListener(this);
    }

    private void initTools() {

        // The layout must contain these ids with these view types, or the casts throw
        // ClassCastException.
        mSdBtn = (TextView) findViewById(R.id.sdBtn);
        mfwBtn = (TextView) findViewById(R.id.fwBtn);
        mtmBtn = (TextView) findViewById(R.id.tmBtn);
        mTimeTv = (TextView) findViewById(R.id.timeTv);
        mHorizontalProgress = (ProgressBar) findViewById(R.id.horizontalProgress);
        mProgreesWifiTxt = (TextView) findViewById(R.id.progreesWifiTxt);
        mProgreesMobileTxt = (TextView) findViewById(R.id.progreesMobileTxt);
    }

    private void getUsage(final DB_Manager.dataUsageTime dataUsageSpan) {
        // Set before the background work starts; drawChart reads this field, and doWork reads the
        // parameter.
        selectedDataUsageTime = dataUsageSpan;
        // The final local fixes this request's number for the task; a later call raises
        // mUsageRequest, so this task's result is then dropped in thenDoUiRelatedWork.
        final int request = ++mUsageRequest;
        // Needle runs doWork on a background thread, then passes its result to thenDoUiRelatedWork
        // on the UI thread. Pair.first holds Wi‑Fi buckets and Pair.second holds mobile buckets.
        Needle.onBackgroundThread().execute(new UiRelatedTask<Pair<ArrayList<Long>,ArrayList<Long>>>() {
            // Running Wi‑Fi sum, added to only in week mode.
            long mWifiUsage;
            // Task‑local first‑day label; it stays null when there are no rows or the first date
            // fails to parse.
            String mFirstDay;

            @Override
            protected Pair<ArrayList<Long>,ArrayList<Long>> doWork() {
                // Runs off the UI thread. The first day is kept in mFirstDay and copied to
                // mFirstDayOfGraph in thenDoUiRelatedWork.
                final DB_Manager.dataUsageTime selectedDataUsageTime = dataUsageSpan;
                // Rows for the span passed to getUsage; a null or empty result skips bucketing, so
                // both lists end up with only padding zeros.
                final List<NetworkDetails> list = DB_Manager.getDbManager(Usage.this).getUsageByTimeRange(selectedDataUsageTime);

                // Parallel lists in which index i is the same bucket in both; every add below goes
                // to both so their lengths stay equal.
                ArrayList<Long> wifiList = new ArrayList<>();
                ArrayList<Long> mobileList = new ArrayList<>();

                // A counter of 0 means no bucket is open yet; month numbers run 1–12 and
                // WEEK_OF_YEAR starts at 1, so 0 never matches a real value. The monthley and
                // Monthly sums serve as the open bucket in both month and week modes.
                int monthCounter = 0, weekCounter = 0;
                long monthleyWifiUsage = 0, mobileMonthlyUsage = 0;
                Date lastDate = null;

                if (list != null && list.size() > 0) {
                    try {
                        // getDateWithMonthName throws on a bad date, which leaves mFirstDay null.
                        mFirstDay = getDateWithMonthName(list.get(0).Day_usage);
                    }catch(ParseException e) {e.printStackTrace();}

                    if (list.size() > 0) {

                        for (int t = 0; t < list.size(); t++) {

                            Date currentDate = null;
                            try {
                                // A row whose date fails to parse leaves currentDate null; only
                                // week mode replaces it with a date.
                                currentDate = DateUtil.getDateFormat().parse(list.get(t).Day_usage);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            // Only the four‑week path uses this calendar.
                            Calendar c = Calendar.getInstance();

                            if (selectedDataUsageTime == DB_Manager.dataUsageTime.week) {

                                // The first row opens the day list with no gap check, since there
                                // is no earlier date yet.
                                if (t == 0) {
                                    lastDate = currentDate;
                                    wifiList.add(Long.parseLong(list.get(t).Wifi_usage));
                                    mobileList.add(Long.parseLong(list.get(t).Mobile_usage));
                                }else{
                                    //fix dates
                                    if (currentDate == null){
                                        currentDate = lastDate;
                                    }

                                    // Gap filling: rows run oldest first, so a row 3 days after
                                    // the previous one inserts two zero days before it, and 0 or 1
                                    // inserts none. A row whose date failed to parse reuses
                                    // lastDate, so it adds no gap.
                                    int different = DateUtil.getDifferenceInDays(lastDate, currentDate);

                                    if (different > 1) {
                                        for (int i=1; i < different; i++) {
                                            wifiList.add(0L);
                                            mobileList.add(0L);
                                        }
                                    }
                                    lastDate = currentDate;
                                    // The row's own day goes after any gap zeros; rows on days 1,
                                    // 2 and 5 give [d1, d2, 0, 0, d5].
                                    wifiList.add(Long.parseLong(list.get(t).Wifi_usage));
                                    mobileList.add(Long.parseLong(list.get(t).Mobile_usage));
                                }
                                long daylyWifiUsage = Long.parseLong(list.get(t).Wifi_usage);
                                long daylyMobileUsage = Long.parseLong(list.get(t).Mobile_usage);

                                mWifiUsage += daylyWifiUsage;

                            } else if(selectedDataUsageTime == DB_Manager.dataUsageTime.threeMonth){
                                // Month of the row as a number from 1 to 12, taken from its
                                // two‑digit "MM" form.
                                int intMonth = Integer.parseInt((String) DateFormat.format("MM",currentDate));

                                // A row in the month already open adds to that month's sums.
                                if (monthCounter == intMonth){
                                    monthleyWifiUsage += Long.parseLong(list.get(t).Wifi_usage);
                                    mobileMonthlyUsage += Long.parseLong(list.get(t).Mobile_usage);
                                }else{
                                    // On the first row no month is open yet, so nothing is
                                    // flushed.
                                    if (monthCounter != 0){
                                        wifiList.add(monthleyWifiUsage);
                                        mobileList.add(mobileMonthlyUsage);

                                        // Rows run oldest first, so a gap of more than one month
                                        // inserts zero months between. The difference wraps at the
                                        // year end, so month 12 followed by month 2 gives 2.
                                        // Example: months 1, 1, 3 give buckets [sum of 1, 0, sum
                                        // of 3].
                                        int different = (intMonth - monthCounter + 12) % 12;
                                        if (different > 1) {
                                            for (int i=1; i < different; i++) {
                                                wifiList.add(0L);
                                                mobileList.add(0L);
                                            }
                                        }
                                    }

                                    // The new month's bucket starts with this row's values, not
                                    // with zero plus them.
                                    monthleyWifiUsage =  Long.parseLong(list.get(t).Wifi_usage);
                                    mobileMonthlyUsage =  Long.parseLong(list.get(t).Mobile_usage);
                                    monthCounter = intMonth;
                                }
                            }else{
                                // Every span other than week and threeMonth takes this path and
                                // groups rows by WEEK_OF_YEAR, the same way months are grouped.
                                c.setTime(currentDate);
                                int intWeek = c.get(Calendar.WEEK_OF_YEAR);
                                if (weekCounter == intWeek){
                                    monthleyWifiUsage += Long.parseLong(list.get(t).Wifi_usage);
                                    mobileMonthlyUsage += Long.parseLong(list.get(t).Mobile_usage);
                                }else{
                                    if (weekCounter != 0){
                                        wifiList.add(monthleyWifiUsage);
                                        mobileList.add(mobileMonthlyUsage);

                                        // A negative difference means the year turned over. The
                                        // week number of the date intWeek weeks earlier is added
                                        // to it. Example: open week 52, row in week 1, difference
                                        // -51; if that earlier date is in week 52, the result is
                                        // 1, so no zero weeks are inserted.
                                        int different = intWeek - weekCounter;
                                        if (different < 0) {
                                            Calendar p = (Calendar) c.clone();
                                            p.add(Calendar.WEEK_OF_YEAR, -intWeek);
                                            different += p.get(Calendar.WEEK_OF_YEAR);
                                        }
                                        if (different > 1) {
                                            for (int i=1; i < different; i++) {
                                                wifiList.add(0L);
                                                mobileList.add(0L);
                                            }
                                        }
                                    }
                                    monthleyWifiUsage =  Long.parseLong(list.get(t).Wifi_usage);
                                    mobileMonthlyUsage = Long.parseLong(list.get(t).Mobile_usage);
                                    weekCounter = intWeek;
                                }

                            }
                        }

                        // Month and week modes leave their last bucket open in the loop, so it is
                        // flushed here; week mode has already appended every row.
                        if (selectedDataUsageTime != DB_Manager.dataUsageTime.week){
                            wifiList.add(monthleyWifiUsage);
                            mobileList.add(mobileMonthlyUsage);
                        }

                    }
                }

                // Reversed copies with the newest bucket first, so padding zeros added at their
                // end land on the oldest side once they are reversed back.
                ArrayList<Long> opWList = new ArrayList<>();
                ArrayList<Long> opMList = new ArrayList<>();

                // We reverse the array list to display first week first.
                for (int t = wifiList.size() - 1; t > -1; t--) {
                    opWList.add(wifiList.get(t));
                    opMList.add(mobileList.get(t));
                }

                //display at least maxValues points in graph
                int vauesMax = 0;
                if (selectedDataUsageTime == DB_Manager.dataUsageTime.week)
                {
                    // These minimums of 7 days, 4 weeks and 3 months match the labelled slots that
                    // drawChart sets up for each span.
                    vauesMax = 7;
                }else if (selectedDataUsageTime == DB_Manager.dataUsageTime.fourWeeks) {
                    vauesMax = 4;
                }else {
                    vauesMax = 3;
                }

                // Lists that are already long enough are kept unchanged. Example: 5 day buckets
                // become [0, 0, b1 … b5] after padding and the second reversal.
                if (wifiList.size() < vauesMax) {
                    for (int t = opWList.size(); t < vauesMax; t++) {
                        opWList.add(0L);
                        opMList.add(0L);
                    }
                }
                // The original lists are reused to hold the final oldest‑first order.
                wifiList.clear();
                mobileList.clear();
                // We reverse the array list to display first week first.
                for (int t = opWList.size() - 1; t > -1; t--) {
                    wifiList.add(opWList.get(t));
                    mobileList.add(opMList.get(t));
                }

                // Each result ends with one extra zero bucket, so the lists hold at least 8, 5 or
                // 4 entries; these are the x‑axis maxima that drawChart sets per span.
                wifiList.add(0L);
                mobileList.add(0L);

                return new Pair<>(wifiList,mobileList);
            }

            @Override
            protected void thenDoUiRelatedWork(Pair<ArrayList<Long>,ArrayList<Long>> dataList) {
                // Drops the result of any request followed by a newer getUsage call, so quick
                // clicks cannot draw an older span over a newer one; the check runs on the UI
                // thread, where the counter is changed.
                if (request != mUsageRequest) {
                    return;
                }
                // Copied here on the UI thread; when the task found no first day, the label keeps
                // the earlier value.
                if (mFirstDay != null) {
                    mFirstDayOfGraph = mFirstDay;
                }
                double totalDataUsage = 0;
                double totalWifiUsage = 0;
                double totalMobileUsage = 0;

                // Padding zeros add nothing, so the totals equal the sums of the real buckets.
                for (int t=0;t<dataList.first.size();t++){
                    totalDataUsage = dataList.first.get(t) + totalDataUsage + dataList.second.get(t);
                    totalWifiUsage += dataList.first.get(t);
                    totalMobileUsage += dataList.second.get(t);
                }

                // With no usage at all, both totals are 0 and the division gives NaN; Java casts
                // NaN to int as 0, so the bar shows empty.
                double wifiPercentage = (totalWifiUsage / totalDataUsage)*100;
                if (mFirstDayOfGraph != null) {
                    mTimeTv.setText(HippoTranslation.getInstance(Usage.this).translate(getResources().getString(R.string.since)) + " " + mFirstDayOfGraph);
                }

                mHorizontalProgress.setProgress((int) wifiPercentage);

                // Each step divides by 1024, so 5,242,880 gives 5120 Kb, 5 Mb and about 0.005 Gb.
                double WKb = totalWifiUsage / 1024;
                double MKb = totalMobileUsage / 1024;
                double WMB = WKb / 1024;
                double MMB = MKb / 1024;
                double WGB = WMB/1024;
                double MGB = MMB/1024;

                // Over 1 Mb and under 1 Gb shows Mb, under 1 Mb shows Kb, and anything else shows
                // Gb, each cut to a whole number; the example above shows "5Mb".
                if (WGB < 1 && WMB > 1){
                    mProgreesWifiTxt.setText((int) WMB + "Mb");
                }else if (WMB < 1){
                    mProgreesWifiTxt.setText((int) WKb + "Kb");
                }else {
                    mProgreesWifiTxt.setText((int) WGB + "Gb");
                }

                // Mobile uses the same unit rule as Wi‑Fi.
                if (MGB < 1 && MMB > 1){
                    mProgreesMobileTxt.setText((int) MMB + "Mb");
                }else if (MMB < 1){
                    mProgreesMobileTxt.setText((int) MKb + "Kb");
                }else {
                    mProgreesMobileTxt.setText((int) MGB + "Gb");
                }

                // drawChart adds views without clearing, so it relies on the caller having cleared
                // the layout first.
                drawChart(dataList);
            }
        });
    }

    private String getMonth(int subMonth) {
        // Moves back subMonth months from now; on March 31, one month back clamps to the end of
        // February, which still gives "Feb".
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MONTH, -subMonth);

        String month_name = cal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.ENGLISH);

        // Returns the first three letters of the English month name, whatever the device locale
        // is.
        return month_name.substring(0,3);
    }

    /**
     * Label for the date subDay days before today, as day/month with the month counted from 1.
     */
    private String getDay(int subDay) {
        // cal.DATE is the static Calendar.DATE. Example: on 3 January, getDay(6) steps back into
        // December and returns "28/12".
        Calendar cal = Calendar.getInstance();
        cal.add(cal.DATE, -subDay);

        int monthInt = cal.get(Calendar.MONTH);
        int dayInt = cal.get(Calendar.DAY_OF_MONTH);

        return String.valueOf(dayInt) +"/"+
                String.valueOf(monthInt + 1);

    }

    private void runNetworkCheckService(){
        // Starts CheckNetworkUsageService in the background; this screen only reads what the
        // database already holds.
        Intent i = new Intent(this, CheckNetworkUsageService.class);
        this.startService(i);
    }

    /**
     * Names the highlighted button: S_DAYS is the week span, F_WEEKS is fourWeeks and T_MONTH is
     * threeMonth, as onClick maps them.
     */
    enum graphEnum{
        S_DAYS,
        F_WEEKS,
        T_MONTH
    }
    /**
     * The chosen button gets an orange background with white text, and the other two get gray with
     * darker gray text; each call sets all six colors.
     */
    public void setBtnsColors(graphEnum btnsColors) {
        switch (btnsColors) {
            case S_DAYS: {
                mSdBtn.setBackgroundColor(ContextCompat.getColor(this, R.color.our_orange));
                mfwBtn.setBackgroundColor(ContextCompat.getColor(this, R.color.gray));
                mtmBtn.setBackgroundColor(ContextCompat.getColor(this, R.color.gray));

                mSdBtn.setTextColor(ContextCompat.getColor(this, R.color.white));
                mfwBtn.setTextColor(ContextCompat.getColor(this, R.color.darker_gray));
                mtmBtn.setTextColor(ContextCompat.getColor(this, R.color.darker_gray));
                break;
            }
            case F_WEEKS: {
                mSdBtn.setBackgroundColor(ContextCompat.getColor(this, R.color.gray));
                mfwBtn.setBackgroundColor(ContextCompat.getColor(this, R.color.our_orange));
                mtmBtn.setBackgroundColor(ContextCompat.getColor(this, R.color.gray));

                mSdBtn.setTextColor(ContextCompat.getColor(this, R.color.darker_gray));
                mfwBtn.setTextColor(ContextCompat.getColor(this, R.color.white));
                mtmBtn.setTextColor(ContextCompat.getColor(this, R.color.darker_gray));
                break;
            }
            case T_MONTH: {
                mSdBtn.setBackgroundColor(ContextCompat.getColor(this, R.color.gray));
                mfwBtn.setBackgroundColor(ContextCompat.getColor(this, R.color.gray));
                mtmBtn.setBackgroundColor(ContextCompat.getColor(this, R.color.our_orange));

                mSdBtn.setTextColor(ContextCompat.getColor(this, R.color.darker_gray));
                mfwBtn.setTextColor(ContextCompat.getColor(this, R.color.darker_gray));
                mtmBtn.setTextColor(ContextCompat.getColor(this, R.color.white));
                break;
            }
        }
    }

    /**
     * Draws two range bar charts on top of each other in chartLayout: Wi‑Fi bars from 0 to the
     * Wi‑Fi value, and mobile bars from the Wi‑Fi top up to Wi‑Fi plus mobile. Together they look
     * like one stacked bar per bucket.
     */
    private void drawChart(Pair<ArrayList<Long>,ArrayList<Long>> dataAmount){

        RelativeLayout chartLayout = (RelativeLayout) findViewById(R.id.chartLayout);
        RangeCategorySeries wifiSeries = new RangeCategorySeries(getString(R.string.data_usage));
        RangeCategorySeries mobileSeries = new RangeCategorySeries(getString(R.string.data_usage));

        // Starts at 1 so an all‑zero span still has a y axis; otherwise it becomes the largest
        // stacked total plus 1, cut to an int, so 2.4 GB gives 3.
        int yMax = 1;
        boolean isTB = false;
        for (int t=0;t<dataAmount.first.size(); t++) {

            // These divisions are on longs, so megabytes are whole numbers before the double
            // divisions. 3,000,000,000 gives 2,929,687 KB, 2861 MB and about 2.79 GB.
            long WrxKb = dataAmount.first.get(t) / 1024;
            long MrxKb = dataAmount.second.get(t) / 1024;
            double WrxMB = WrxKb / 1024;
            double MrxMB = MrxKb / 1024;
            double WrxGB = WrxMB/1024;
            double MrxGB = MrxMB/1024;
            double WrxTB = WrxGB/1024;
            double MrxTB = MrxGB/1024;

            if (!isTB){
                if (yMax < (WrxGB+MrxGB)){
                    yMax = (int) (WrxGB+MrxGB+1);
                }
            }else{
                yMax = (int) (WrxTB+MrxTB+1);
            }

            // Once a stacked total pushes yMax above 999 GB, both series are cleared and the rest
            // of the buckets go in as terabytes, with yMax taken from terabyte values from then
            // on.
            if (!isTB && yMax > 999){// switch to terabyte scale
                wifiSeries.clear();
                mobileSeries.clear();
                t = 0;
                isTB = true;
            }

            if(!isTB){
                // RangeCategorySeries.add takes a lower and an upper bound, so the mobile bar
                // starts where the Wi‑Fi bar ends.
                wifiSeries.add((double) 0,WrxGB);
                mobileSeries.add(WrxGB, WrxGB+ MrxGB);
            }else {
                wifiSeries.add((double) 0,WrxTB);
                mobileSeries.add(WrxTB, WrxTB+ MrxTB);
            }
        }

        // Each series gets its own dataset and, further down, its own view, so the two charts are
        // separate and are stacked by layering.
        XYMultipleSeriesDataset wifi_dataset = new XYMultipleSeriesDataset();
        wifi_dataset.addSeries(wifiSeries.toXYSeries());
        XYMultipleSeriesDataset mobile_dataset = new XYMultipleSeriesDataset();
        mobile_dataset.addSeries(mobileSeries.toXYSeries());

        //configure
        XYSeriesRenderer wifiRenderer = new XYSeriesRenderer();
        // Value text is turned off for both bars, so no numbers are drawn over them.
        wifiRenderer.setChartValuesTextSize(0); // Numbers on top
        wifiRenderer.setColor(ContextCompat.getColor(this, R.color.our_orange));
        wifiRenderer.setDisplayChartValues(false); // Numbers on top

        XYSeriesRenderer mobileRenderer = new XYSeriesRenderer();
        mobileRenderer.setChartValuesTextSize(0); // Numbers on top
        mobileRenderer.setColor(ContextCompat.getColor(this, R.color.darker_gray));
        mobileRenderer.setDisplayChartValues(false); // Numbers on top

        // Both renderers get the same y range, x range and margins so their bars line up; only the
        // mobile renderer draws labels.
        XYMultipleSeriesRenderer mWifiMultiRenderer = new XYMultipleSeriesRenderer();
        XYMultipleSeriesRenderer mMobileMultiRenderer = new XYMultipleSeriesRenderer();
        mWifiMultiRenderer.addSeriesRenderer(wifiRenderer);
        mWifiMultiRenderer.setYAxisMax(yMax);
        mWifiMultiRenderer.setYAxisMin(0);

        mWifiMultiRenderer.setXLabels(0);

        // The x‑axis maximum is the span's minimum bucket count plus one: 8 for a week, 5 for four
        // weeks and 4 for three months.
        if (selectedDataUsageTime == DB_Manager.dataUsageTime.week){
            mWifiMultiRenderer.setXAxisMax(8);
        }else if (selectedDataUsageTime == DB_Manager.dataUsageTime.fourWeeks){
            mWifiMultiRenderer.setXAxisMax(5);
        } else {
            mWifiMultiRenderer.setXAxisMax(4);

        }

        mWifiMultiRenderer.setXAxisMin(0);
        mWifiMultiRenderer.setZoomEnabled(false, false);
        mWifiMultiRenderer.setPanEnabled(false, false);
        mWifiMultiRenderer.setFitLegend(true);
        mWifiMultiRenderer.setInScroll(false);
        mWifiMultiRenderer.setBarSpacing(0.5);
        mWifiMultiRenderer.setShowLabels(false);
        mWifiMultiRenderer.setBackgroundColor(Color.TRANSPARENT);
        mWifiMultiRenderer.setApplyBackgroundColor(true);
        mWifiMultiRenderer.setShowGridY(false);
        mWifiMultiRenderer.setShowAxes(false);
        mWifiMultiRenderer.setShowGridX(false);
        mWifiMultiRenderer.setShowGrid(false);
        mWifiMultiRenderer.setAntialiasing(false);

        // The Wi‑Fi renderer has labels turned off above, so this label count has no visible
        // effect on its chart.
        mWifiMultiRenderer.setYLabels(yMax*10);
        mWifiMultiRenderer.setBarSpacing(0.5);
        mWifiMultiRenderer.setMarginsColor(Color.WHITE);
        mWifiMultiRenderer.setAxisTitleTextSize(50);
        mWifiMultiRenderer.setYLabelsAlign(Paint.Align.RIGHT);

        mMobileMultiRenderer.setYLabelsAlign(Paint.Align.RIGHT);
        mMobileMultiRenderer.setShowLabels(true);
        mMobileMultiRenderer.addSeriesRenderer(mobileRenderer);
        mMobileMultiRenderer.setYAxisMax(yMax);
        mMobileMultiRenderer.setYAxisMin(0);
        mMobileMultiRenderer.setShowAxes(false);
        mMobileMultiRenderer.setShowGridY(false);
        mMobileMultiRenderer.setShowGrid(false);
        mMobileMultiRenderer.setBackgroundColor(Color.TRANSPARENT);
        mMobileMultiRenderer.setApplyBackgroundColor(true);

        // Slots 0 and 8 stay blank, and slots 1 to 7 show the days from six days ago through
        // today, matching the oldest‑first data order.
        if (selectedDataUsageTime == DB_Manager.dataUsageTime.week) {
            mMobileMultiRenderer.setXAxisMax(8);
            mMobileMultiRenderer.setXTitle("");


            mMobileMultiRenderer.setXLabels(0);
            mMobileMultiRenderer.addXTextLabel(0, "");
            mMobileMultiRenderer.addXTextLabel(1, getDay(6));
            mMobileMultiRenderer.addXTextLabel(2, getDay(5));
            mMobileMultiRenderer.addXTextLabel(3, getDay(4));
            mMobileMultiRenderer.addXTextLabel(4, getDay(3));
            mMobileMultiRenderer.addXTextLabel(5, getDay(2));
            mMobileMultiRenderer.addXTextLabel(6, getDay(1));
            mMobileMultiRenderer.addXTextLabel(7, getDay(0));
            mMobileMultiRenderer.addXTextLabel(8, "");
        } else if(selectedDataUsageTime == DB_Manager.dataUsageTime.fourWeeks){
            mMobileMultiRenderer.setXTitle("");
            mMobileMultiRenderer.setXAxisMax(5);

            mMobileMultiRenderer.setXLabels(0);
            mMobileMultiRenderer.setShowLabels(true);
            mMobileMultiRenderer.addXTextLabel(0, "");
            // The labels run from week_four at slot 1 to week_one at slot 4, so the oldest week
            // sits on the left.
            mMobileMultiRenderer.addXTextLabel(1, getString(R.string.week_four));
            mMobileMultiRenderer.addXTextLabel(2, getString(R.string.week_three));
            mMobileMultiRenderer.addXTextLabel(3, getString(R.string.week_two));
            mMobileMultiRenderer.addXTextLabel(4, getString(R.string.week_one));
            mMobileMultiRenderer.addXTextLabel(5, "");

        }else {
            mMobileMultiRenderer.setXTitle("");
            mMobileMultiRenderer.setXAxisMax(4);

            mMobileMultiRenderer.setXLabels(0);
            mMobileMultiRenderer.setShowLabels(true);
            mMobileMultiRenderer.addXTextLabel(0, "");
            // Month labels come from today's date, not from the row dates: two months ago, last
            // month and this month.
            mMobileMultiRenderer.addXTextLabel(1, getMonth(2));
            mMobileMultiRenderer.addXTextLabel(2, getMonth(1));
            mMobileMultiRenderer.addXTextLabel(3, getMonth(0));
            mMobileMultiRenderer.addXTextLabel(4, "");

        }

        mMobileMultiRenderer.setXAxisMin(0);
        mMobileMultiRenderer.setZoomEnabled(false, false);
        mMobileMultiRenderer.setPanEnabled(false, false);
        mMobileMultiRenderer.setFitLegend(true);
        mMobileMultiRenderer.setInScroll(false);
        mMobileMultiRenderer.setBarSpacing(0.5);
        mMobileMultiRenderer.setMarginsColor(Color.WHITE);
        mMobileMultiRenderer.setAxisTitleTextSize(50);
        // Only the mobile chart draws labels, so only its label colors are set.
        mMobileMultiRenderer.setXLabelsColor(ContextCompat.getColor(this, R.color.darker_gray));
        mMobileMultiRenderer.setYLabelsColor(0, ContextCompat.getColor(this, R.color.darker_gray));

        //default
        int[] marginRes = new int[]{100, 100, 75, -50};
        int textSize = 30;

        //if screen is smaller then 720p
        if (screenWidth != -1 && screenWidth <= 720) {
            // Used for widths of 720 pixels or less; a width of -1 means unknown and keeps the
            // defaults.
            marginRes = new int[]{50, 50, 25, 0};
            textSize = 12;
        }

        // Both charts get the same margins so their plot areas overlap exactly.
        mWifiMultiRenderer.setMargins(marginRes);
        mMobileMultiRenderer.setMargins(marginRes);
        mMobileMultiRenderer.setLabelsTextSize(textSize);
        mMobileMultiRenderer.setChartTitleTextSize(58);
        mMobileMultiRenderer.setChartTitle("");

        mWifiMultiRenderer.setZoomRate(100);
        mMobileMultiRenderer.setZoomRate(100);
        // Both views are range bar charts, in which each bar spans the two bounds added to its
        // series.
        GraphicalView wifi_chartView = ChartFactory.getRangeBarChartView(this, wifi_dataset, mWifiMultiRenderer, BarChart.Type.DEFAULT);
        GraphicalView mobile_chartView = ChartFactory.getRangeBarChartView(this, mobile_dataset, mMobileMultiRenderer, BarChart.Type.DEFAULT);

        //draw the drawing :)
        chartLayout.addView(wifi_chartView);
        // Added after the Wi‑Fi view, so it draws on top; its transparent background lets the
        // Wi‑Fi bars show beneath.
        chartLayout.addView(mobile_chartView);
    }

    /**
     *
     * @param dateStr A string which represents a date in the format of DateUtil.getDateFormat()
     * @return MonthName Day. For example: January 1st
     * @throws ParseException
     */
    private String getDateWithMonthName(String dateStr) throws ParseException {
        // A parse failure is thrown to the caller, and the month name is always in English.
        Calendar cal = Calendar.getInstance();
        cal.setTime(DateUtil.getDateFormat().parse(dateStr));

        // Gets first day of graph
        String month_name = cal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.ENGLISH);
        // Examples of the suffix rule below: 11, 12 and 13 give "11th", "12th" and "13th", and 22
        // gives "22nd".
        int day = cal.get(Calendar.DAY_OF_MONTH);
        String dayString;

        // Days 1, 21 and 31 get "st", 2 and 22 get "nd", 3 and 23 get "rd", and the rest get "th".
        if(day == 1 || day == 21 || day == 31)
        {
            dayString = day + "st";
        }
        else if(day == 2 || day == 22)
        {
            dayString = day + "nd";
        }
        else if(day == 3 || day == 23)
        {
            dayString = day + "rd";
        }
        else{
            dayString = day + "th";
        }
        return month_name + " " +dayString;
    }

    /**
     * AsyncTask version of the getUsage bucketing, creating the same lists, totals and chart.
     * Building an instance starts it, and an AsyncTask runs only once.
     */
    public class getDataUsageTask extends AsyncTask<Void, Void, Pair<ArrayList<Long>,ArrayList<Long>>> {

        /**
         * Running Wi‑Fi sum, added to only in week mode.
         */
        long mWifiUsage;

        public getDataUsageTask(DB_Manager.dataUsageTime usageTime) {
            // Sets the shared span field and calls execute() inside the constructor, so the task
            // must be built on the UI thread, where AsyncTask requires execute to be called.
            selectedDataUsageTime = usageTime;
            execute();
        }

        @Override
        protected Pair<ArrayList<Long>,ArrayList<Long>> doInBackground(Void... params) {
            Log.i("TEST","GOTHERE");
            // Assigns the activity's list field from the worker thread, reading the span from the
            // shared field rather than from a copy.
            list = DB_Manager.getDbManager(Usage.this).getUsageByTimeRange(selectedDataUsageTime);

            ArrayList<Long> wifiList = new ArrayList<>();
            ArrayList<Long> mobileList = new ArrayList<>();

            int monthCounter = 0, weekCounter = 0;
            long monthleyWifiUsage = 0, mobileMonthlyUsage = 0;
            Date lastDate = null;

            if (list != null && list.size() > 0) {
                try {
                    // Writes mFirstDayOfGraph directly from the worker thread, while getUsage
                    // waits and copies it on the UI thread.
                    mFirstDayOfGraph = getDateWithMonthName(list.get(0).Day_usage);
                }catch(ParseException e) {e.printStackTrace();}

                if (list.size() > 0) {

                    for (int t = 0; t < list.size(); t++) {

                        Date currentDate = null;
                        try {
                            currentDate = DateUtil.getDateFormat().parse(list.get(t).Day_usage);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        Calendar c = Calendar.getInstance();

                        // Every branch reads the shared selectedDataUsageTime field, so the value
                        // in that field when each row is handled decides the bucketing.
                        if (selectedDataUsageTime == DB_Manager.dataUsageTime.week) {

                            if (t == 0) {
                                lastDate = currentDate;
                                wifiList.add(Long.parseLong(list.get(t).Wifi_usage));
                                mobileList.add(Long.parseLong(list.get(t).Mobile_usage));
                            }else{
                                //fix dates
                                if (currentDate == null){
                                    currentDate = lastDate;
                                }

                                // Same gap filling as in getUsage: rows 3 days apart insert two
                                // zero days.
                                int different = DateUtil.getDifferenceInDays(lastDate, currentDate);


                                if (different > 1) {
                                    for (int i=1; i < different; i++) {
                                        wifiList.add(0L);
                                        mobileList.add(0L);
                                    }
                                }
                                lastDate = currentDate;
                                wifiList.add(Long.parseLong(list.get(t).Wifi_usage));
                                mobileList.add(Long.parseLong(list.get(t).Mobile_usage));
                            }
                            long daylyWifiUsage = Long.parseLong(list.get(t).Wifi_usage);
                            long daylyMobileUsage = Long.parseLong(list.get(t).Mobile_usage);

                            mWifiUsage += daylyWifiUsage;

                        } else if(selectedDataUsageTime == DB_Manager.dataUsageTime.threeMonth){
                            int intMonth = Integer.parseInt((String) DateFormat.format("MM",currentDate));

                            if (monthCounter == intMonth){
                                monthleyWifiUsage += Long.parseLong(list.get(t).Wifi_usage);
                                mobileMonthlyUsage += Long.parseLong(list.get(t).Mobile_usage);
                            }else{
                                if (monthCounter != 0){
                                    wifiList.add(monthleyWifiUsage);
                                    mobileList.add(mobileMonthlyUsage);

                                    // Same wrapping month difference as getUsage: month 12
                                    // followed by month 2 gives 2, so one zero month is inserted.
                                    int different = (intMonth - monthCounter + 12) % 12;
                                    if (different > 1) {
                                        for (int i=1; i < different; i++) {
                                            wifiList.add(0L);
                                            mobileList.add(0L);
                                        }
                                    }
                                }

                                monthleyWifiUsage =  Long.parseLong(list.get(t).Wifi_usage);
                                mobileMonthlyUsage =  Long.parseLong(list.get(t).Mobile_usage);
                                monthCounter = intMonth;
                            }
                        }else{
                            c.setTime(currentDate);
                            int intWeek = c.get(Calendar.WEEK_OF_YEAR);
                            if (weekCounter == intWeek){
                                monthleyWifiUsage += Long.parseLong(list.get(t).Wifi_usage);
                                mobileMonthlyUsage += Long.parseLong(list.get(t).Mobile_usage);
                            }else{
                                if (weekCounter != 0){
                                    wifiList.add(monthleyWifiUsage);
                                    mobileList.add(mobileMonthlyUsage);

                                    // Same year‑turn fix as getUsage, adding the week number of
                                    // the date intWeek weeks earlier.
                                    int different = intWeek - weekCounter;
                                    if (different < 0) {
                                        Calendar p = (Calendar) c.clone();
                                        p.add(Calendar.WEEK_OF_YEAR, -intWeek);
                                        different += p.get(Calendar.WEEK_OF_YEAR);
                                    }
                                    if (different > 1) {
                                        for (int i=1; i < different; i++) {
                                            wifiList.add(0L);
                                            mobileList.add(0L);
                                        }
                                    }
                                }
                                monthleyWifiUsage =  Long.parseLong(list.get(t).Wifi_usage);
                                mobileMonthlyUsage = Long.parseLong(list.get(t).Mobile_usage);
                                weekCounter = intWeek;
                            }

                        }
                    }

                    // Flushes the last open month or week bucket, as in getUsage.
                    if (selectedDataUsageTime != DB_Manager.dataUsageTime.week){
                        wifiList.add(monthleyWifiUsage);
                        mobileList.add(mobileMonthlyUsage);
                    }

                }
            }

            ArrayList<Long> opWList = new ArrayList<>();
            ArrayList<Long> opMList = new ArrayList<>();

            // We reverse the array list to display first week first.
            for (int t = wifiList.size() - 1; t > -1; t--) {
                opWList.add(wifiList.get(t));
                opMList.add(mobileList.get(t));
            }

            //display at least maxValues points in graph
            int vauesMax = 0;
            if (selectedDataUsageTime == DB_Manager.dataUsageTime.week)
            {
                vauesMax = 7;
            }else if (selectedDataUsageTime == DB_Manager.dataUsageTime.fourWeeks) {
                vauesMax = 4;
            }else {
                vauesMax = 3;
            }

            // Pads the oldest side up to the span's minimum bucket count, as getUsage does.
            if (wifiList.size() < vauesMax) {
                for (int t = opWList.size(); t < vauesMax; t++) {
                    opWList.add(0L);
                    opMList.add(0L);
                }
            }
            wifiList.clear();
            mobileList.clear();
            // We reverse the array list to display first week first.
            for (int t = opWList.size() - 1; t > -1; t--) {
                wifiList.add(opWList.get(t));
                mobileList.add(opMList.get(t));
            }

            // The same trailing zero bucket that drawChart's x‑axis width expects.
            wifiList.add(0L);
            mobileList.add(0L);

            return new Pair<>(wifiList,mobileList);
        }

        @Override
        protected void onPostExecute(Pair<ArrayList<Long>,ArrayList<Long>> dataList) {
            // No request‑number check is made here, so this result is applied even if getUsage was
            // called after the task started.
            super.onPostExecute(dataList);

            double totalDataUsage = 0;
            double totalWifiUsage = 0;
            double totalMobileUsage = 0;

            for (int t=0;t<dataList.first.size();t++){
                totalDataUsage = dataList.first.get(t) + totalDataUsage + dataList.second.get(t);
                totalWifiUsage += dataList.first.get(t);
                totalMobileUsage += dataList.second.get(t);
            }

            // With no usage, 0/0 gives NaN, and the int cast below turns it into 0.
            double wifiPercentage = (totalWifiUsage / totalDataUsage)*100;
            if (mFirstDayOfGraph != null) {
                mTimeTv.setText(HippoTranslation.getInstance(Usage.this).translate(getResources().getString(R.string.since)) + " " + mFirstDayOfGraph);
            }

            mHorizontalProgress.setProgress((int) wifiPercentage);

            double WKb = totalWifiUsage / 1024;
            double MKb = totalMobileUsage / 1024;
            double WMB = WKb / 1024;
            double MMB = MKb / 1024;
            double WGB = WMB/1024;
            double MGB = MMB/1024;

            if (WGB < 1 && WMB > 1){
                mProgreesWifiTxt.setText((int) WMB + "Mb");
            }else if (WMB < 1){
                mProgreesWifiTxt.setText((int) WKb + "Kb");
            }else {
                mProgreesWifiTxt.setText((int) WGB + "Gb");
            }

            if (MGB < 1 && MMB > 1){
                mProgreesMobileTxt.setText((int) MMB + "Mb");
            }else if (MMB < 1){
                mProgreesMobileTxt.setText((int) MKb + "Kb");
            }else {
                mProgreesMobileTxt.setText((int) MGB + "Gb");
            }

            // Like getUsage, this draws without clearing chartLayout, so any clearing must happen
            // before the task starts.
            drawChart(dataList);

        }
    }
}
