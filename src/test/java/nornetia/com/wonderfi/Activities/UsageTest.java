package nornetia.com.wonderfi.Activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import nornetia.com.wonderfi.Application.App;
import nornetia.com.wonderfi.Beans.NetworkDetails;
import nornetia.com.wonderfi.DB.DB_Handler;
import nornetia.com.wonderfi.DB.DB_Manager;
import nornetia.com.wonderfi.R;
import nornetia.com.wonderfi.Services.CheckNetworkUsageService;

// The usage database is a singleton kept across tests; the month test clears it and runs last.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class UsageTest {

    private static final int MB = 1024 * 1024;

    private static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** Day/month of the day n days ago, as the chart labels it. */
    private static String day(int n) {
        return new SimpleDateFormat("d/M", Locale.US).format(new Date(System.currentTimeMillis() - n * 24L * 3600 * 1000));
    }

    /** The alarm goes off: its broadcast reaches the receiver, which starts the usage service. */
    private static void fire(ShadowAlarmManager.ScheduledAlarm alarm) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        alarm.operation.send();
        idle(Duration.ofSeconds(6));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(CheckNetworkUsageService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(CheckNetworkUsageService.class, started).create();
    }

    /**
     * Splash sets the hourly alarm; each time it fires, today's received Wi-Fi and mobile bytes
     * since the last run go into the usage database. The Usage screen charts the days of each
     * range: 7 days (each day over its own date, a day without a row empty), 4 weeks and 3 months.
     */
    @Test
    public void hourlyAlarmRecordsTodaysUsageAndTheScreenChartsIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Earlier days' rows, as their runs left them (Wi-Fi MB, mobile MB): yesterday 2 and 1;
        // 3, 20 and 60 days ago 1, 2 and 4 over Wi-Fi only.
        int[][] rows = {{1, 2, 1}, {3, 1, 0}, {20, 2, 0}, {60, 4, 0}};
        for (int[] row : rows) {
            NetworkDetails day = new NetworkDetails();
            day.Day_usage = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                    .format(new Date(System.currentTimeMillis() - row[0] * 24L * 3600 * 1000));
            day.Wifi_usage = String.valueOf(row[1] * MB);
            day.Mobile_usage = String.valueOf(row[2] * MB);
            DB_Manager.getDbManager(app).addDetails(day);
        }

        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[request.requestedPermissions.length]);
        idle(Duration.ofSeconds(1));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_HOUR, alarm.getIntervalMs());

        // The first run only takes the counters as its starting point.
        ShadowTrafficStats.setTotalRxBytes(10 * MB);
        ShadowTrafficStats.setMobileRxBytes(4 * MB);
        fire(alarm);
        // An hour later the device has received 6 MB more over Wi-Fi and 2 MB more over mobile.
        ShadowTrafficStats.setTotalRxBytes(18 * MB);
        ShadowTrafficStats.setMobileRxBytes(6 * MB);
        fire(alarm);

        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        NetworkDetails row = DB_Manager.getDbManager(app).getusageByDay(today);
        assertEquals(String.valueOf(6 * MB), row.Wifi_usage);
        assertEquals(String.valueOf(2 * MB), row.Mobile_usage);

        // The screen opens on 7 days; the buttons switch to 4 weeks and 3 months, which take in
        // the days 20 and then 60 days ago as well.
        Usage usage = Robolectric.buildActivity(Usage.class).setup().get();
        int[] ids = {0, R.id.fwBtn, R.id.tmBtn};
        String[] wifiTotals = {"9Mb", "11Mb", "15Mb"};
        int[] wifiShares = {75, 78, 83};
        for (int range = 0; range < ids.length; range++) {
            int id = ids[range];
            if (id != 0) {
                usage.findViewById(id).performClick();
            }
            ViewGroup chart = usage.findViewById(R.id.chartLayout);
            for (int i = 0; i < 100 && chart.getChildCount() < 2; i++) {
                Thread.sleep(10);
                idle(Duration.ofMillis(100));
            }
            // A Wi-Fi and a mobile chart, with the range's totals.
            assertEquals(2, chart.getChildCount());
            assertEquals(wifiTotals[range], ((TextView) usage.findViewById(R.id.progreesWifiTxt)).getText().toString());
            assertEquals("3Mb", ((TextView) usage.findViewById(R.id.progreesMobileTxt)).getText().toString());
            assertEquals(wifiShares[range], ((ProgressBar) usage.findViewById(R.id.horizontalProgress)).getProgress());
            if (id == 0) {
                // The last four of the 7 days: each date's label over its Wi-Fi bar (in MB).
                XYSeries wifiBars = ((XYMultipleSeriesDataset) ReflectionHelpers.getField(
                        ReflectionHelpers.getField(chart.getChildAt(0), "mChart"), "mDataset")).getSeriesAt(0);
                Map<Double, String> labels = ((XYMultipleSeriesRenderer) ReflectionHelpers.getField(
                        ReflectionHelpers.getField(chart.getChildAt(1), "mChart"), "mRenderer")).getXTextLabels();
                List<String> slots = new ArrayList<String>();
                for (int x = 4; x <= 7; x++) {
                    slots.add(labels.get((double) x) + " " + Math.round(wifiBars.getY(2 * x - 1) * 1024));
                }
                assertEquals(Arrays.asList(day(3) + " 1", day(2) + " 0", day(1) + " 2", day(0) + " 6"), slots);
            }
        }
    }

    /** Usage two months ago and today only: the 3 months chart keeps last month's bar empty. */
    @Test
    public void monthWithoutUsageKeepsItsEmptyBar() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DB_Handler.getInstance(app).getDB().delete(DB_Handler.TABLE_DAYLY_NETWORK_USAGE, null, null);
        Calendar twoMonthsAgo = Calendar.getInstance();
        twoMonthsAgo.add(Calendar.MONTH, -2);
        for (Date date : new Date[]{twoMonthsAgo.getTime(), new Date()}) {
            NetworkDetails day = new NetworkDetails();
            day.Day_usage = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(date);
            day.Wifi_usage = String.valueOf(MB);
            day.Mobile_usage = "0";
            DB_Manager.getDbManager(app).addDetails(day);
        }
        Usage usage = Robolectric.buildActivity(Usage.class).setup().get();
        ViewGroup chart = usage.findViewById(R.id.chartLayout);
        for (int i = 0; i < 100 && chart.getChildCount() < 2; i++) {
            Thread.sleep(10);
            idle(Duration.ofMillis(100));
        }
        usage.findViewById(R.id.tmBtn).performClick();
        for (int i = 0; i < 100 && chart.getChildCount() < 2; i++) {
            Thread.sleep(10);
            idle(Duration.ofMillis(100));
        }
        XYSeries wifiBars = ((XYMultipleSeriesDataset) ReflectionHelpers.getField(
                ReflectionHelpers.getField(chart.getChildAt(0), "mChart"), "mDataset")).getSeriesAt(0);
        List<Long> bars = new ArrayList<Long>();
        for (int x = 1; x <= 3; x++) {
            bars.add(Math.round(wifiBars.getY(2 * x - 1) * 1024));
        }
        assertEquals(Arrays.asList(1L, 0L, 1L), bars);
    }
}
