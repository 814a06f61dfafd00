package nornetia.com.wonderfi.download;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import nornetia.com.wonderfi.download.database.DownloadResource;

import java.util.List;

/**
 * Preferences of the offline map downloader: the update flag, the download queue (a Gson array of
 * resource codes, head first) and the step the head of the queue had reached.
 */
public class ApplicationPreferences {

    public static final String PREFS_NAME = "downloadPreferences";
    public static final String DOWNLOAD_QUEUE = "downloadQueue";
    public static final String DOWNLOAD_STEP_INDEX = "downloadStepIndex";

    private final SharedPreferences mPrefs;

    public ApplicationPreferences(Context context) {
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void saveBooleanPreference(String key, boolean value) {
        mPrefs.edit().putBoolean(key, value).apply();
    }

    public boolean getBooleanPreference(String key) {
        return mPrefs.getBoolean(key, false);
    }

    public int getIntPreference(String key) {
        return mPrefs.getInt(key, 0);
    }

    /** Null when nothing was saved. */
    public String getStringPreference(String key) {
        return mPrefs.getString(key, null);
    }

    public void saveDownloadStepPreference(int currentStepIndex) {
        mPrefs.edit().putInt(DOWNLOAD_STEP_INDEX, currentStepIndex).apply();
    }

    public void saveDownloadQueuePreference(List<DownloadResource> queue) {
        String[] codes = new String[queue.size()];
        for (int i = 0; i < codes.length; i++) {
            codes[i] = queue.get(i).getCode();
        }
        mPrefs.edit().putString(DOWNLOAD_QUEUE, new Gson().toJson(codes)).apply();
    }
}
