/*
 * Shows Wi-Fi and mobile data usage for one of three time ranges: seven days, four weeks or three
 * months. Creating the view starts CheckNetworkUsageService and a getDataUsageTask for the week
 * range. Each range button recolors the buttons, empties the chart layout and starts a new task,
 * which cancels the one before it. The task reads usage rows from DB_Manager on a background
 * thread, groups them into days, weeks or months, pads them to a fixed count and hands a pair of
 * byte lists to the UI thread. There the totals fill the progress bar and size labels, and
 * drawChart overlays two stacked range-bar charts on the same y scale.
 */
package nornetia.com.wonderfi.Fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.BarChart;
import org.achartengine.model.RangeCategorySeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class UsageFragment extends Fragment implements View.OnClickListener {

    /**
     * Set in onCreate, so getInstance returns the most recently created fragment, or null before
     * any has been created.
     */
    private static UsageFragment instance;
    private Activity mActivity;

    private final String TAG = UsageFragment.class.getSimpleName();
    /**
     * Written by each getDataUsageTask constructor before it executes, and read by drawChart to
     * choose the x-axis length and labels for the range requested last.
     */
    private DB_Manager.dataUsageTime selectedUsageTime;

    private TextView mSdBtn;
    private TextView mfwBtn, mTimeTv;
    private TextView mtmBtn;
    private TextView mProgreesMobileTxt;
    private TextView mProgreesWifiTxt;
    private ProgressBar mHorizontalProgress;
    /**
     * Date of the first usage row, formatted like "January 15th" and written from the background
     * step; it keeps its old value if the newest task has no rows or the date fails to parse.
     */
    public String mFirstDayOfGraph;
    /**
     * A value of -1 means the display size could not be read, and drawChart then keeps the large
     * label size and margins.
     */
    private int screenHeight = -1, screenWidth = -1;
    private ViewGroup headerView;


    /**
     * Rows from the last database query, replaced by each task's background step.
     */
    private List<NetworkDetails> list;

    /**
     * The most recently started task; a new task cancels it so only the latest request reaches the
     * screen.
     */
    private getDataUsageTask mUsageTask;


    /**
     * Factory method that creates a new instance of this fragment.
     *
     * @return A new instance of fragment UsageFragment.
     */
    public static UsageFragment newInstance() {
        UsageFragment fragment = new UsageFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        instance = this;

        // Screen size is read once here; a failure is only logged and leaves both values at -1.
        try {
            DisplayMetrics displaymetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            screenHeight = displaymetrics.heightPixels;
            screenWidth = displaymetrics.widthPixels;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // analytics
        Analytics.setScreenName(getActivity(), getClass().getSimpleName());
    }

    public static UsageFragment getInstance() {
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Kept as a field because drawChart and the click handler look up the chart layout through
        // it.
        headerView = (ViewGroup) inflater.inflate(R.layout.fragment_usage, container, false);

        initTools(headerView); //init all views, buttons, textVIews...
        initControllers(); // init view onclicks.

        // mActivity is set in onAttach, which the fragment lifecycle runs before onCreateView, so
        // it is non-null here.
        runNetworkCheckService();

        // drawChart only adds views and never removes any, so every path that starts a task
        // empties this layout first, or charts would pile up.
        try {
            ((RelativeLayout) headerView.findViewById(R.id.chartLayout)).removeAllViews();
        } catch (Exception e) {
        }

        // The constructor executes the task itself, so no reference is kept here; the week range
        // is the one shown first.
        new getDataUsageTask(DB_Manager.dataUsageTime.week);

        return headerView;
    }

    private void runNetworkCheckService() {
        Intent i = new Intent(mActivity, CheckNetworkUsageService.class);
        mActivity.startService(i);
    }

    /**
     * init all views clickListeners.
     *
     */
    private void initControllers() {

        // All three range buttons share onClick, which tells them apart by view id.
        mSdBtn.setOnClickListener(this);
        mfwBtn.setOnClickListener(this);
        mtmBtn.setOnClickListener(this);
    }

    /**
     * init head section tools, buttons and more
     *
     * @param view
     */
    private void initTools(ViewGroup view) {

        mSdBtn = (TextView) view.findViewById(R.id.sdBtn);
        mfwBtn = (TextView) view.findViewById(R.id.fwBtn);
        mtmBtn = (TextView) view.findViewById(R.id.tmBtn);
        mTimeTv = (TextView) view.findViewById(R.id.timeTv);
        mHorizontalProgress = (ProgressBar) view.findViewById(R.id.horizontalProgress);
        mProgreesWifiTxt = (TextView) view.findViewById(R.id.progreesWifiTxt);
        mProgreesMobileTxt = (TextView) view.findViewById(R.id.progreesMobileTxt);
    }

    @Override
    public void onClick(View view) {

        // Each case highlights its button, empties the chart and starts a task; a failure while
        // recoloring or clearing is swallowed, so the task still starts.
        switch (view.getId()) {

            case R.id.fwBtn:
                try {
                    setBtnsColors(graphEnum.F_WEEKS);
                    ((RelativeLayout) headerView.findViewById(R.id.chartLayout)).removeAllViews();
                } catch (Exception e) {
                }
                new getDataUsageTask(DB_Manager.dataUsageTime.fourWeeks); //pull details from database and draw thr graph.
                break;

            case R.id.sdBtn:
                try {
                    setBtnsColors(graphEnum.S_DAYS);
                    ((RelativeLayout) headerView.findViewById(R.id.chartLayout)).removeAllViews();
                } catch (Exception e) {
                }

                new getDataUsageTask(DB_Manager.dataUsageTime.week); //pull details from database and draw thr graph.

                break;

            case R.id.tmBtn:
                try {
                    setBtnsColors(graphEnum.T_MONTH);
                    ((RelativeLayout) headerView.findViewById(R.id.chartLayout)).removeAllViews();
                } catch (Exception e) {
                }
                new getDataUsageTask(DB_Manager.dataUsageTime.threeMonth); //pull details from database and draw thr graph.

                break;
        }


    }

    /**
     * change the colors on theree btns arrangment on top of the screen.
     *
     * @param btnsColors
     */
    public void setBtnsColors(graphEnum btnsColors) {
        // The chosen button gets the orange background and white text, and the other two get gray
        // with darker gray text; the default case leaves all colors unchanged.
        switch (btnsColors) {
            case S_DAYS:

                mSdBtn.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.our_orange));
                mfwBtn.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.gray));
                mtmBtn.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.gray));

                mSdBtn.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                mfwBtn.setTextColor(ContextCompat.getColor(getContext(), R.color.darker_gray));
                mtmBtn.setTextColor(ContextCompat.getColor(getContext(), R.color.darker_gray));
                break;
            case F_WEEKS:

                mSdBtn.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.gray));
                mfwBtn.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.our_orange));
                mtmBtn.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.gray));

                mSdBtn.setTextColor(ContextCompat.getColor(getContext(), R.color.darker_gray));
                mfwBtn.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                mtmBtn.setTextColor(ContextCompat.getColor(getContext(), R.color.darker_gray));
                break;
            case T_MONTH:

                mSdBtn.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.gray));
                mfwBtn.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.gray));
                mtmBtn.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.our_orange));

                mSdBtn.setTextColor(ContextCompat.getColor(getContext(), R.color.darker_gray));
                mfwBtn.setTextColor(ContextCompat.getColor(getContext(), R.color.darker_gray));
                mtmBtn.setTextColor(ContextCompat.getColor(getContext(), R.color.white));

                break;

            default:
                break;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Kept so the service start and the task's UI step can reach the activity; cleared again
        // in onDetach.
        mActivity = activity;

    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Null here tells a task that finishes after detach to skip its UI updates.
        mActivity = null;
    }


    /**
     * draw mobile chart and wifi chart and insert them to the screen.
     *
     * @param dataAmount use the data details to build the chart and draw data.
     */
    private void drawChart(Pair<ArrayList<Long>, ArrayList<Long>> dataAmount) {

        // isTB chooses whether bars are in gigabytes or terabytes; yValue becomes the y-axis
        // maximum, one unit above the largest slot's wifi plus mobile total and cast to int, so
        // 2.5 GB plus 0.8 GB gives (int) 4.3, which is 4.
        boolean isTB = false;
        int yValue = 1;

        RelativeLayout chartLayout = (RelativeLayout) headerView.findViewById(R.id.chartLayout);

        // Each slot gets a wifi bar from 0 up to the wifi amount and a mobile bar stacked from
        // there up to the wifi plus mobile total; the two series go to separate charts drawn on
        // top of each other.
        RangeCategorySeries wifiSeries = new RangeCategorySeries("Data Usage");
        RangeCategorySeries mobileSeries = new RangeCategorySeries("Data Usage");

        for (int t = 0; t < dataAmount.first.size(); t++) {
            // Division stays in long arithmetic up to the megabyte value, so 1,572,864 bytes gives
            // 1536 KB and then 1 MB, dropping the half; only the later steps to GB and TB keep
            // fractions.
            long WrxKb = dataAmount.first.get(t) / 1024; // 1024 for KB 1024Kb for mB


            long MrxKb = dataAmount.second.get(t) / 1024;


            double WrxMB = (WrxKb / 1024);
            double MrxMB = (MrxKb / 1024);


            double WrxGB = WrxMB / 1024;

            double MrxGB = MrxMB / 1024;

            double WrxTB = WrxGB / 1024;
            double MrxTB = MrxGB / 1024;



            if (!isTB) {
                if (yValue < (WrxGB + MrxGB)) {
                    yValue = (int) (WrxGB + MrxGB + 1);
                }
            } else {
                if (yValue < (WrxTB + MrxTB)) {
                    yValue = (int) (WrxTB + MrxTB + 1);
                }
            }

            // switch the chart scale from GB to TB
            if(!isTB&&yValue>999)
            {
                // Once any slot passes 999 GB, both series are emptied and t is set to -1, which
                // the loop increment turns into 0, so every slot is rebuilt in terabytes with
                // yValue reset; isTB stays true afterwards, so this happens at most once per call.
                wifiSeries.clear();
                mobileSeries.clear();
                isTB = true;
                yValue = 1;
                t = -1;
                continue;
            }

            if (!isTB) {
                wifiSeries.add(0, WrxGB);

                mobileSeries.add(WrxGB, (WrxGB + MrxGB));
            } else {
                wifiSeries.add(0, WrxTB);

                mobileSeries.add(WrxTB, (WrxTB + MrxTB));
            }


        }


        // Separate datasets let each chart take its own renderer and color.
        XYMultipleSeriesDataset wifiDataset = new XYMultipleSeriesDataset();
        wifiDataset.addSeries(wifiSeries.toXYSeries());

        XYMultipleSeriesDataset mobileDataset = new XYMultipleSeriesDataset();
        mobileDataset.addSeries(mobileSeries.toXYSeries());


        XYSeriesRenderer wifiRenderer = new XYSeriesRenderer();
        wifiRenderer.setChartValuesTextSize(0);
        wifiRenderer.setColor(ContextCompat.getColor(getContext(), R.color.our_orange));
        wifiRenderer.setDisplayChartValues(false);

        XYSeriesRenderer mobileRenderer = new XYSeriesRenderer();
        mobileRenderer.setChartValuesTextSize(0);
        mobileRenderer.setColor(ContextCompat.getColor(getContext(), R.color.darker_gray));
        mobileRenderer.setDisplayChartValues(false);

        XYMultipleSeriesRenderer mWifiMultiRenderer = new XYMultipleSeriesRenderer();
        XYMultipleSeriesRenderer mMobileMultiRenderer = new XYMultipleSeriesRenderer();

        //wifi data
        mWifiMultiRenderer.addSeriesRenderer(wifiRenderer);

        // Both renderers get the same y range from 0 to yValue, so the overlaid wifi and mobile
        // bars line up.
        mWifiMultiRenderer.setYAxisMax(yValue);
        mWifiMultiRenderer.setYAxisMin(0);

        mWifiMultiRenderer.setXLabels(0);

        // The x-axis maximum is 8 for seven days, 5 for four weeks and 4 for three months,
        // matching the blank labels at both ends that the mobile renderer sets.
        if(selectedUsageTime== DB_Manager.dataUsageTime.week)
        {
            mWifiMultiRenderer.setXAxisMax(8);
        }else if (selectedUsageTime== DB_Manager.dataUsageTime.fourWeeks)
        {
            mWifiMultiRenderer.setXAxisMax(5);
        }else{
            mWifiMultiRenderer.setXAxisMax(4);
        }
        mWifiMultiRenderer.setXAxisMin(0);

        mWifiMultiRenderer.setZoomEnabled(false, false);
        mWifiMultiRenderer.setPanEnabled(false, false);
        mWifiMultiRenderer.setFitLegend(true);
        mWifiMultiRenderer.setInScroll(false);
        mWifiMultiRenderer.setBarSpacing(0.5f);
        // Labels stay off on this chart; only the mobile chart, drawn on top, shows axis labels,
        // so they are not drawn twice.
        mWifiMultiRenderer.setShowLabels(false);
        mWifiMultiRenderer.setBackgroundColor(Color.TRANSPARENT);
        mWifiMultiRenderer.setApplyBackgroundColor(true);
        mWifiMultiRenderer.setShowGridY(false);
        mWifiMultiRenderer.setShowAxes(false);
        mWifiMultiRenderer.setShowGridX(false);
        mWifiMultiRenderer.setShowGrid(false);
        mWifiMultiRenderer.setAntialiasing(false);

        // Ten y labels per unit, for example 40 labels for a 4 GB axis.
        mWifiMultiRenderer.setYLabels(yValue * 10);

        mWifiMultiRenderer.setBarSpacing(0.5f);
        mWifiMultiRenderer.setMarginsColor(Color.WHITE);
        mWifiMultiRenderer.setAxisTitleTextSize(50f);
        mWifiMultiRenderer.setYLabelsAlign(Paint.Align.RIGHT);

        //mobile data
        mMobileMultiRenderer.setYLabelsAlign(Paint.Align.RIGHT);
        mMobileMultiRenderer.setShowLabels(true);
        mMobileMultiRenderer.addSeriesRenderer(mobileRenderer);

        mMobileMultiRenderer.setYAxisMax(yValue);
        mMobileMultiRenderer.setYAxisMin(0);

        mMobileMultiRenderer.setShowAxes(false);

        mMobileMultiRenderer.setShowGridY(false);
        mMobileMultiRenderer.setShowGrid(false);

        mMobileMultiRenderer.setBackgroundColor(Color.TRANSPARENT);
        mMobileMultiRenderer.setApplyBackgroundColor(true);

        if(selectedUsageTime== DB_Manager.dataUsageTime.week)
        {

            mMobileMultiRenderer.setXAxisMax(8);
            mMobileMultiRenderer.setXTitle("");
            mMobileMultiRenderer.setXLabels(0);
            // Positions 1 to 7 name the days from six days ago up to today as day/month, and
            // positions 0 and 8 stay blank.
            mMobileMultiRenderer.addXTextLabel(0, "");
            mMobileMultiRenderer.addXTextLabel(1, getDay(6));
            mMobileMultiRenderer.addXTextLabel(2, getDay(5));
            mMobileMultiRenderer.addXTextLabel(3, getDay(4));
            mMobileMultiRenderer.addXTextLabel(4, getDay(3));
            mMobileMultiRenderer.addXTextLabel(5, getDay(2));
            mMobileMultiRenderer.addXTextLabel(6, getDay(1));
            mMobileMultiRenderer.addXTextLabel(7,getDay(0));
            mMobileMultiRenderer.addXTextLabel(8,"");

        }else if (selectedUsageTime== DB_Manager.dataUsageTime.fourWeeks) {
            mMobileMultiRenderer.setXTitle("");
            mMobileMultiRenderer.setXAxisMax(5);
            mMobileMultiRenderer.setXLabels(0);
            mMobileMultiRenderer.setShowLabels(true);
            // Positions 1 to 4 take the week string resources from week_four down to week_one,
            // with blank labels at 0 and 5.
            mMobileMultiRenderer.addXTextLabel(0, "");
            mMobileMultiRenderer.addXTextLabel(1, getString(R.string.week_four));
            mMobileMultiRenderer.addXTextLabel(2, getString(R.string.week_three));
            mMobileMultiRenderer.addXTextLabel(3, getString(R.string.week_two));
            mMobileMultiRenderer.addXTextLabel(4, getString(R.string.week_one));
            mMobileMultiRenderer.addXTextLabel(5,"");
        }else{
            mMobileMultiRenderer.setXTitle("");
            mMobileMultiRenderer.setXAxisMax(4);
            mMobileMultiRenderer.setXLabels(0);
            mMobileMultiRenderer.setShowLabels(true);
            // Positions 1 to 3 name the month two months back, last month and this month, each as
            // a three-letter English abbreviation.
            mMobileMultiRenderer.addXTextLabel(0, "");
            mMobileMultiRenderer.addXTextLabel(1, getMonth(2));
            mMobileMultiRenderer.addXTextLabel(2, getMonth(1));
            mMobileMultiRenderer.addXTextLabel(3, getMonth(0));
            mMobileMultiRenderer.addXTextLabel(4,"");

        }

        mMobileMultiRenderer.setXAxisMin(0);

        mMobileMultiRenderer.setZoomEnabled(false, false);
        mMobileMultiRenderer.setPanEnabled(false, false);
        mMobileMultiRenderer.setFitLegend(true);
        mMobileMultiRenderer.setInScroll(false);
        mMobileMultiRenderer.setBarSpacing(0.5f);
        mMobileMultiRenderer.setMarginsColor(Color.WHITE);
        mMobileMultiRenderer.setAxisTitleTextSize(50f);


        mMobileMultiRenderer.setXLabelsColor(ContextCompat.getColor(getContext(), R.color.darker_gray));
        mMobileMultiRenderer.setYLabelsColor(0, ContextCompat.getColor(getContext(), R.color.darker_gray));

        // Widths of 720 pixels or less get label size 12 and tighter margins; an unknown width of
        // -1 keeps size 30 and the default margins.
        int labelSize = 30;
        int[] margin = {100, 100, 75, -50};
        if (screenWidth != -1 && screenWidth <= 720) {
            Log.w(TAG, "Small screen attach, screenWidth = " + screenWidth);
            labelSize = 12;
            margin = new int[]{50, 50, 25, 0};
        }

        mWifiMultiRenderer.setMargins(margin);
        mMobileMultiRenderer.setMargins(margin);

        mMobileMultiRenderer.setLabelsTextSize(labelSize);
        mMobileMultiRenderer.setChartTitleTextSize(58f);
        mMobileMultiRenderer.setChartTitle("");
        mWifiMultiRenderer.setZoomRate(100);
        mMobileMultiRenderer.setZoomRate(100);

        GraphicalView wifiChartView = ChartFactory.getRangeBarChartView(getActivity(), wifiDataset,
                mWifiMultiRenderer, BarChart.Type.DEFAULT);

        GraphicalView mobileChartView = ChartFactory.getRangeBarChartView(getActivity(), mobileDataset,
                mMobileMultiRenderer, BarChart.Type.DEFAULT);

        // The mobile chart is added after the wifi chart, so the RelativeLayout draws it, with its
        // labels, on top.
        chartLayout.addView(wifiChartView);
        chartLayout.addView(mobileChartView);
    }

    private String getMonth(int i) {
        // Steps back i months from today and returns the first three letters of the English month
        // name, so i = 1 in March gives "Feb".
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MONTH, -i);
        String month_name = cal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.ENGLISH);
        return month_name.substring(0,3);
    }

    private String getDay(int i) {

        // Returns the date i days before today as day/month without zero padding, so 5 March
        // becomes "5/3".
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, -i);
        int monthInt = cal.get(Calendar.MONTH);
        int dayInt = cal.get(Calendar.DATE);
        // Calendar.MONTH is zero-based
        return String.valueOf(dayInt)+"/"+String.valueOf(monthInt + 1);
    }

    /**
     * Parses with DateUtil's format and throws ParseException on a mismatch. Days 1, 21 and 31 take
     * "st", 2 and 22 "nd", 3 and 23 "rd", and every other day takes "th", as in "January 15th".
     */
    private String getDateWithMonthName(String date) throws ParseException {
        Calendar cal = Calendar.getInstance();
        cal.setTime(DateUtil.getDateFormat().parse(date));

        String month_name = cal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.ENGLISH);
        int day = cal.get(Calendar.DAY_OF_MONTH);
        String dayString;
        if (day == 1 || day == 21 || day == 31)
            dayString = day + "st";
        else if (day == 2 || day == 22)
            dayString = day + "nd";
        else if (day == 3 || day == 23)
            dayString = day + "rd";
        else
            dayString = day + "th";
        return month_name + " " + dayString;
    }

    /**
     * get data from database and pull it associated with the required time framme (get dates' stats operation.)
     */
    public class getDataUsageTask extends AsyncTask<Void, Void, Pair<ArrayList<Long>, ArrayList<Long>>> {


        /**
         * Running sum of the daily wifi values, added to only in the week range; it starts at zero
         * for each task.
         */
        long mWifiUsage;

        /**
         * The range this task was created for, kept apart from the fragment's selectedUsageTime,
         * which a later task overwrites.
         */
        private final DB_Manager.dataUsageTime mUsageTime;


        public getDataUsageTask(DB_Manager.dataUsageTime usageTime) {

            // cancel(false) does not interrupt a background step that is already running, but
            // AsyncTask then skips onPostExecute for it, so a slower earlier query cannot
            // overwrite a newer result.
            if (mUsageTask != null) {
                mUsageTask.cancel(false);
            }
            mUsageTask = this;
            mUsageTime = usageTime;
            selectedUsageTime = usageTime;
            // Starts right away from the constructor, so callers only need new; the result is a
            // pair of wifi and mobile byte lists, oldest slot first, ending with one extra zero
            // slot.
            execute();

        }

        @Override
        protected Pair<ArrayList<Long>, ArrayList<Long>> doInBackground(Void... voids) {

            // Each task reads its own range, so a later task cannot change it mid-run.
            DB_Manager.dataUsageTime selectedUsageTime = mUsageTime;
            // Rows are used in the order the query returns them, and the grouping below treats
            // them as oldest first; the first row's date becomes mFirstDayOfGraph.
            list = DB_Manager.getDbManager(getActivity()).getUsageByTimeRange(selectedUsageTime);
            ArrayList<Long> wifiList = new ArrayList<>();
            ArrayList<Long> mobileList = new ArrayList<>();

            // monthCounter and weekCounter hold the group being summed, with 0 meaning none yet,
            // which cannot clash because months parsed from "MM" and weeks of the year start at 1;
            // the two sums hold that group's totals.
            int monthCounter = 0, weekCounter = 0;
            long mMonthlyWifiUsage = 0;
            long mMobileMonthlyUsage = 0;
            Date lastDate = null;
            if (list != null && list.size() > 0) {
                // A date that fails to parse is only logged and leaves mFirstDayOfGraph as it was.
                try {
                    mFirstDayOfGraph = getDateWithMonthName(list.get(0).Day_usage);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                if (list.size() > 0) {

                    for (int t = 0; t < list.size(); t++) {
                        Date currentDate = null;
                        try {
                            currentDate = DateUtil.getDateFormat().parse(list.get(t).Day_usage);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        Calendar c = Calendar.getInstance();
                        // Week range: one slot per row, with zero slots inserted for missing days
                        // between consecutive rows.
                        if (selectedUsageTime == DB_Manager.dataUsageTime.week) {
                            if (t == 0) {
                                lastDate = currentDate;
                                wifiList.add(Long.parseLong(list.get(t).Wifi_usage));
                                mobileList.add(Long.parseLong(list.get(t).Mobile_usage));
                            } else {
                                // An unparsable date reuses the previous row's date, so the gap
                                // computation still gets a date.
                                if (currentDate == null) {
                                    currentDate = lastDate;
                                }

                                int different = DateUtil.getDifferenceInDays(lastDate, currentDate);
                                // A difference of 3 days, as DateUtil reports it, inserts 2 zero
                                // days before this row; a difference of 0 or 1 inserts none.
                                if (different > 1) {
                                    for (int i = 1; i < different; i++) {
                                        wifiList.add(0L);
                                        mobileList.add(0L);
                                    }
                                }
                                lastDate = currentDate;

                                wifiList.add(Long.parseLong(list.get(t).Wifi_usage));
                                mobileList.add(Long.parseLong(list.get(t).Mobile_usage));

                            }
                            long daylyWifiUsage = Long.parseLong(list.get(t).Wifi_usage);
                            long dailyMobileUsage = Long.parseLong(list.get(t).Mobile_usage);
                            mWifiUsage += daylyWifiUsage;
                        } else if (selectedUsageTime == DB_Manager.dataUsageTime.threeMonth) {
                            // The two-digit month is parsed, so "04" gives 4; a new month closes
                            // the previous month's sums into the lists and starts fresh sums from
                            // this row.
                            int intMonth = Integer.parseInt((String) DateFormat.format("MM", currentDate));

                            if (monthCounter == intMonth) {
                                mMonthlyWifiUsage += Long.parseLong(list.get(t).Wifi_usage);
                                mMobileMonthlyUsage += Long.parseLong(list.get(t).Mobile_usage);
                            } else {
                                if (monthCounter != 0) {
                                    wifiList.add(mMonthlyWifiUsage);
                                    mobileList.add(mMobileMonthlyUsage);
                                    // Gaps are filled only when months rise along the list.
                                    // monthCounter 2 and intMonth 5 give 3, which inserts 2 zero
                                    // months. A step of 1 or less adds none, including 1 after 12,
                                    // which gives -11.
                                    int different = intMonth - monthCounter;
                                    if (different > 1) {
                                        for (int i = 1; i < different; i++) {
                                            wifiList.add(0L);
                                            mobileList.add(0L);
                                        }
                                    }
                                }
                                mMonthlyWifiUsage = Long.parseLong(list.get(t).Wifi_usage);
                                mMobileMonthlyUsage = Long.parseLong(list.get(t).Mobile_usage);
                                monthCounter = intMonth;
                            }
                        } else {
                            // Four-week range: rows are grouped by Calendar.WEEK_OF_YEAR, whose
                            // week boundaries follow the default locale, and the month sum
                            // variables are reused for the weekly totals.
                            c.setTime(currentDate);
                            int intWeek = c.get(Calendar.WEEK_OF_YEAR);

                            if (weekCounter == intWeek) {
                                mMonthlyWifiUsage += Long.parseLong(list.get(t).Wifi_usage);
                                mMobileMonthlyUsage += Long.parseLong(list.get(t).Mobile_usage);
                            } else {
                                if (weekCounter != 0) {
                                    wifiList.add(mMonthlyWifiUsage);
                                    mobileList.add(mMobileMonthlyUsage);

                                    // The same gap rule applies to weeks of the year. Week 17
                                    // followed by week 20 inserts two zero weeks, and a drop
                                    // across the year end adds none.
                                    int weekGap = intWeek - weekCounter;
                                    if (weekGap > 1) {
                                        for (int i = 1; i < weekGap; i++) {
                                            wifiList.add(0L);
                                            mobileList.add(0L);
                                        }
                                    }
                                }
                                mMonthlyWifiUsage = Long.parseLong(list.get(t).Wifi_usage);
                                mMobileMonthlyUsage = Long.parseLong(list.get(t).Mobile_usage);
                                weekCounter = intWeek;
                            }
                        }

                    }
                    // The last month or week is still open after the loop, so its sums are
                    // appended here; the week range already added every row inside the loop.
                    if (selectedUsageTime != DB_Manager.dataUsageTime.week) {
                        wifiList.add(mMonthlyWifiUsage);
                        mobileList.add(mMobileMonthlyUsage);
                    }
                }
            }
            ArrayList<Long> opWList = new ArrayList<>();
            ArrayList<Long> opMList = new ArrayList<>();

            // The lists are reversed so zeros appended at the end will sit before the oldest slot
            // once the lists are reversed back.
            for (int r = wifiList.size() - 1; r > -1; r--) {
                opWList.add(wifiList.get(r));
                opMList.add(mobileList.get(r));
            }


            // Slot counts per range are 7 days, 4 weeks or 3 months; five day rows d1 to d5 become
            // [0, 0, d1, d2, d3, d4, d5] after padding and reversing, and lists already at or
            // above the count are kept as they are.
            int vauesMax;
            if (selectedUsageTime == DB_Manager.dataUsageTime.week) {
                vauesMax = 7;
            } else if (selectedUsageTime == DB_Manager.dataUsageTime.fourWeeks) {
                vauesMax = 4;
            } else {
                vauesMax = 3;
            }
            if (wifiList.size() < vauesMax) {
                for (int t = opWList.size()  ; t < vauesMax; t++) {
                    opWList.add(0L);
                    opMList.add(0l);
                }
            }

            wifiList.clear();
            mobileList.clear();

            for (int r = opWList.size()-1; r > -1; r--) {
                wifiList.add(opWList.get(r));
                mobileList.add(opMList.get(r));
            }

            // With this trailing zero slot, a padded list has 8 entries for the week range, 5 for
            // four weeks and 4 for three months, matching the x-axis maxima in drawChart.
            wifiList.add(0L);
            mobileList.add(0L);


            return new Pair<>(wifiList, mobileList);
        }

        @Override
        protected void onPostExecute(Pair<ArrayList<Long>, ArrayList<Long>> dataAmount) {
            super.onPostExecute(dataAmount);

            // A task that finishes after the fragment detaches leaves the views untouched.
            if (mActivity == null) {
                return;
            }


            double totalDataUsage = 0;
            double totalWifiUsage = 0;
            double totalMobileUsage = 0;
            for (int t = 0; t < dataAmount.first.size(); t++) {
                totalDataUsage += dataAmount.first.get(t) + dataAmount.second.get(t);
                totalWifiUsage += dataAmount.first.get(t);
                totalMobileUsage += dataAmount.second.get(t);
            }

            // If every slot is zero this is 0/0, which is NaN, and the int cast turns NaN into 0,
            // so the bar shows no progress.
            double wifiPercentage = totalWifiUsage / totalDataUsage * 100;
            // The time text changes only when a first date was parsed; otherwise it keeps its
            // earlier text.
            if (mFirstDayOfGraph != null && mActivity != null)
                mTimeTv.setText(HippoTranslation.getInstance(mActivity).translate(getResources().getString(R.string.since)) + " " + mFirstDayOfGraph);

            mHorizontalProgress.setProgress((int) wifiPercentage);


            // These divisions stay in double, unlike those in drawChart, and each total is shown
            // truncated in the largest unit that is at least 1: 3,145,728 bytes gives 3072 KB,
            // then 3 MB, which is under 1 GB, so the text is "3Mb".
            double WKb = totalWifiUsage / 1024; // 1024 for KB 1024Kb for mB


            double MKb = totalMobileUsage / 1024;


            double WMB = (WKb / 1024);
            double MMB = (MKb / 1024);


            double WGB = WMB / 1024;

            double MGB = MMB / 1024;

            if (WGB < 1 && WMB > 1) {
                mProgreesWifiTxt.setText((int) WMB + "Mb");
            } else if (WMB < 1) {
                mProgreesWifiTxt.setText((int) WKb + "Kb");
            } else {
                mProgreesWifiTxt.setText((int) WGB + "Gb");
            }

            if (MGB < 1 && MMB > 1) {
                mProgreesMobileTxt.setText((int) MMB + "Mb");
            } else if (MMB < 1) {
                mProgreesMobileTxt.setText((int) MKb + "Kb");
            } else {
                mProgreesMobileTxt.setText((int) MGB + "Gb");
            }


            // The chart is drawn last, into the layout that the code starting this task emptied.
            drawChart(dataAmount);
        }
    }

    /**
     * One constant per range button, used to pick button colors: S_DAYS for the week range,
     * F_WEEKS for four weeks and T_MONTH for three months.
     */
    enum graphEnum {
        S_DAYS,
        F_WEEKS,
        T_MONTH
    }

}
