package nornetia.com.wonderfi.DB;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import nornetia.com.wonderfi.Beans.NetworkDetails;

@RunWith(RobolectricTestRunner.class)
public class DB_ManagerTest {

    private static String daysAgo(int days) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                .format(new java.util.Date(System.currentTimeMillis() - days * 86400000L));
    }

    private static NetworkDetails day(String day, String wifi) {
        NetworkDetails d = new NetworkDetails();
        d.Day_usage = day;
        d.Wifi_usage = wifi;
        d.Mobile_usage = "0";
        return d;
    }

    /** The usage chart's week, four-week and three-month windows pick the stored days by date. */
    @Test
    public void usageWindowsSelectStoredDaysInDayOrder() {
        Context context = RuntimeEnvironment.getApplication();
        DB_Manager manager = DB_Manager.getDbManager(context);
        manager.addDetails(day(daysAgo(60), "60"));
        manager.addDetails(day(daysAgo(0), "0"));
        manager.addDetails(day(daysAgo(10), "10"));

        assertEquals(list("0"), wifi(manager.getUsageByTimeRange(DB_Manager.dataUsageTime.week)));
        assertEquals(list("10", "0"), wifi(manager.getUsageByTimeRange(DB_Manager.dataUsageTime.fourWeeks)));
        assertEquals(list("60", "10", "0"), wifi(manager.getUsageByTimeRange(DB_Manager.dataUsageTime.threeMonth)));
    }

    private static List<String> list(String... values) {
        List<String> l = new ArrayList<>();
        for (String v : values) l.add(v);
        return l;
    }

    private static List<String> wifi(List<NetworkDetails> rows) {
        List<String> l = new ArrayList<>();
        for (NetworkDetails d : rows) l.add(d.Wifi_usage);
        return l;
    }
}
