/*
 * Keeps one process-wide handler that builds a SQLite open helper for the download-resources
 * database and gives it to a MapsDAO, the only DAO it exposes. The helper creates the maps table
 * when the database is first created and, on a version change, drops and recreates it, so stored
 * map rows are lost on upgrade.
 */
package nornetia.com.wonderfi.download.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Owns the database of download resources and its DAOs.
 */
public class ResourcesDAOHandler {

    static final String DATABASE_NAME = "downloadResources.db";
    /**
     * Raising this makes the helper run onUpgrade, which wipes the maps table.
     */
    static final int DATABASE_VERSION = 1;

    private static ResourcesDAOHandler sInstance;

    private final MapsDAO mMapsDAO;

    private ResourcesDAOHandler(Context context) {
        mMapsDAO = new MapsDAO(new SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL(MapsDAO.CREATE_TABLE);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                db.execSQL("DROP TABLE IF EXISTS " + MapsDAO.TABLE_MAPS);
                onCreate(db);
            }
        });
    }

    public static synchronized ResourcesDAOHandler getInstance(Context context) {
        // The application context is kept, so the singleton does not hold on to the caller's
        // Activity.
        if (sInstance == null) sInstance = new ResourcesDAOHandler(context.getApplicationContext());
        return sInstance;
    }

    public MapsDAO getMapsDAO() {
        return mMapsDAO;
    }
}
