package nornetia.com.wonderfi.Activities;

import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.gson.Gson;
import com.skobbler.ngx.SKMapsInitializationException;
import com.skobbler.ngx.packages.SKPackageManager;

import nornetia.com.wonderfi.Adapters.MapDownloadAdapter;
import nornetia.com.wonderfi.Analytics.Analytics;
import nornetia.com.wonderfi.Application.App;
import nornetia.com.wonderfi.Interfaces.iResponse;
import nornetia.com.wonderfi.Models.ListItem;
import nornetia.com.wonderfi.Network.NetworkInterface;
import nornetia.com.wonderfi.R;
import nornetia.com.wonderfi.Utils.Dialogs;
import nornetia.com.wonderfi.Utils.Notify;
import nornetia.com.wonderfi.Views.TranslatedTextView;
import nornetia.com.wonderfi.download.SKToolsDownloadManager;
import nornetia.com.wonderfi.download.database.DownloadResource;
import nornetia.com.wonderfi.download.database.MapDataParser;
import nornetia.com.wonderfi.download.database.MapDownloadResource;
import nornetia.com.wonderfi.download.database.ResourcesDAOHandler;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Screen for browsing and downloading offline maps. The catalogue loads off the UI thread in
 * onCreate. The user's map count then comes from the server, and the search box filters countries
 * by name prefix.
 */
public class DownloadMaps extends Base implements View.OnClickListener {


    public static final String DOWNLOADED_MAPS = "downloadedMaps";

    /** The list view component showing the maps */
    @BindView(R.id.list_view)
    ListView listView;


    @BindView(R.id.progressBar)
    RelativeLayout progressBar;

    @BindView(R.id.et_search)
    EditText etSearch;

    /** An adapter for the list view component */
    MapDownloadAdapter adapter;

    /** The maps downloads manager */
    SKToolsDownloadManager downloadManager;

    /** The list of resources that are currently in the download queue */
    public static List<DownloadResource> activeDownloads = new ArrayList<>();

    @BindView(R.id.tv_get_new_map)
    TranslatedTextView tv_get_new_map;
    /** The list of available map resources */
    public static Map<String, MapDownloadResource> allMapResources;
    /**
     * Maps each resource code to its country or city item. It is filled once the catalogue loads,
     * and a later item with the same code replaces the earlier one.
     */
    Map<String, ListItem> codesMap = new HashMap<>();

    /** All country and city items */
    List<ListItem> currentListItems;
    List<ListItem> mCountriesListItems;
    List<ListItem> mCitiesListItems;
    List<ListItem> mDownloadedListItems;
    App appContext;

    /**
     * Count and allowance reported by the server. setupMapsCountData only overwrites them with
     * positive values.
     */
    int mCount = 0;
    public int allowed = 0;

    /**
     * Number of retries for offline hotspots. It is reset to 0 once hotspots install.
     */
    int mOfflineCallsCounter;
    boolean mIsHotspotsInstalled;

    @BindView(R.id.tv_count_status)
    TextView tvDownloadStatus;

    /**
     * Held until startDownload hands it to the adapter.
     */
    ListItem itemToDownloadAfterBuy;


    /** The search text changed listener */
    private TextWatcher searchTextChangedListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence cs, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence cs, int i, int i1, int i2) {
            String filter = cs.toString().toLowerCase();
            // Before the catalogue loads, currentListItems is null and typing has no effect. Both
            // sides are lowercased, so matching ignores case.
            if(filter != null && currentListItems != null){
                if(!filter.isEmpty()){
                    List<ListItem> filteredList = new LinkedList<ListItem>();
                    // Only countries are searched, and only by name prefix: "fr" matches "France"
                    // but not "Africa".
                    for(ListItem li : mCountriesListItems){
                        if(li.name.toString().toLowerCase().startsWith(filter)){
                            filteredList.add(li);
                        }
                    }
                    adapter.setList(filteredList, true);
                }
                else {
                    // Clearing the search returns to the user's downloaded maps and refreshes the
                    // count labels.
                    setMapsCount();
                    adapter.setList(mDownloadedListItems, false);
                }
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {
            Log.i("jordan test", "afterTextChanged: editable: " + editable.toString());

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps_download);
        ButterKnife.bind(this);
        appContext = (App)getApplication();
        initializeViews();


        final ListItem mapResourcesItem = new ListItem();

        // The catalogue may need a network fetch and database writes, so it loads in the
        // background. onPostExecute runs on the UI thread and builds the list.
        final AsyncTask<Void, Void, Boolean> updateMapResourcesTask = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                // load the map resources in a background thread
                return initializeMapResources();
            }

            @Override
            protected void onPreExecute() {
                startProgress();
            }

            @Override
            protected void onPostExecute(Boolean updateSucceeded) {
                // The update flag is cleared only on success, so a failed load is retried on the
                // next visit.
                if(updateSucceeded){
                    // update of map resources ended successfully
                    appContext.getAppPrefs().saveBooleanPreference("mapResourcesUpdateNeeded", false);

                    // start populating the list view
                    populateWithChildMaps(mapResourcesItem);
                    // Flattens the tree: the children of the top-level items are the countries,
                    // and the children of the countries are the cities.
                    currentListItems = mapResourcesItem.children;
                    for (ListItem li : currentListItems) {
                        mCountriesListItems.addAll(li.children);
                    }

                    for (ListItem item : mCountriesListItems) {
                        mCitiesListItems.addAll(item.children);
                    }

                    // currentListItems becomes one sorted flat list of countries and cities. The
                    // name matching in setupMapsCountData and codesMap both rely on it.
                    currentListItems = new ArrayList<>();
                    currentListItems.addAll(mCountriesListItems);
                    currentListItems.addAll(mCitiesListItems);

                    Collections.sort(currentListItems);
                    for(ListItem item : currentListItems){
                        codesMap.put(item.downloadResource.getCode(), item);
                    }

                    // The reply arrives on a callback, so UI work is posted back to the UI thread.
                    NetworkInterface.getInstance().getMapsCount(new iResponse() {
                        @Override
                        public void response(final boolean response, final String answer) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if(response){
                                        setupMapsCountData(answer);
                                        stopProgress();
                                        // The countryName extra goes into the search box only
                                        // after setupMapsCountData, because that method replaces
                                        // the adapter list with the downloaded maps. Setting the
                                        // text runs the search.
                                        if(!TextUtils.isEmpty(getIntent().getStringExtra("countryName"))){
                                            etSearch.setText(getIntent().getStringExtra("countryName"));
                                        }
                                    }
                                    else {
                                        stopProgress();
                                        if(!TextUtils.isEmpty(getIntent().getStringExtra("countryName"))){
                                            etSearch.setText(getIntent().getStringExtra("countryName"));
                                        }
                                    }
                                }
                            });
                        }
                    });

                    // Created only after a successful load; until then getDownloadManager returns
                    // null.
                    downloadManager = SKToolsDownloadManager.getInstance(adapter);

                    // start the periodic updates of the download progress indicators
                    if (!activeDownloads.isEmpty() && activeDownloads.get(0).getDownloadState() == 2) {
                        adapter.startPeriodicUpdates();
                    }
                } else {
                    // an error occurred while initializing map resources - close the screen
                    finish();
                }
            }
        };
        // From API 11, plain execute() runs tasks one at a time on a shared serial executor. The
        // thread pool keeps this load from waiting behind other tasks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            updateMapResourcesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            updateMapResourcesTask.execute();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum is 0 only when every
        // result is a grant: {0, -1} sums to -1.
        int check = 0;
        for (int grantResult : grantResults) {
            check += grantResult;
        }
        switch (requestCode) {
            case 2001:
                // Skipped while the adapter's current position is -1.
                if (adapter != null && adapter.getCurrentPositionItem() != -1) {
                    if (grantResults.length > 0 && check == PackageManager.PERMISSION_GRANTED) {
                        adapter.setupDownload(adapter.getItem(adapter.getCurrentPositionItem()));
                    }
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.setScreenName(this, getClass().getSimpleName());
    }

    @Override
    protected void onDestroy() {
        stopProgress();
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.cancel_all_button:
                // cancel all scheduled downloads

                // call the download manager
                final boolean allDownloadsCancelled = downloadManager.cancelAllDownloads();
                if (!allDownloadsCancelled) {
                    // in case the download manager did not cancel the queued jobs
                    // update the current download status of the queued jobs
                    for(DownloadResource dr : activeDownloads){
                        // remove all downloaded bytes
                        dr.setNoDownloadedBytes(0L);
                        // the job is no longer in the active queue
                        dr.setDownloadState((byte) 0);
                    }

                    // clear the list of queued jobs
                    activeDownloads.clear();
                    // save the queue in the preferences
                    appContext.getAppPrefs().saveDownloadQueuePreference(activeDownloads);
                    // clear the download queue column in database
                    MapDownloadAdapter.mapsDAO.clearResourcesInDownloadQueue();

                    // refresh the list view
                    adapter.notifyDataSetChanged();
                }
                break;
        }
    }

    @Override
    protected void initializeViews() {
        mCountriesListItems  = new LinkedList<>();
        mCitiesListItems = new LinkedList<>();
        mDownloadedListItems = new ArrayList<>();

        // Consuming every touch keeps taps from reaching the list beneath while the progress
        // overlay is shown.
        progressBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        etSearch.addTextChangedListener(searchTextChangedListener);
        adapter = new MapDownloadAdapter(this, -1);
        listView.setAdapter(adapter);

        tv_get_new_map.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etSearch.requestFocus();
                Notify.showCustomToast(DownloadMaps.this, "Enter a country name in the search box to find new maps.", true);
            }
        });

    }

    @Override
    public void onBackPressed() {
        // The first back press clears a search. Only a back press with an empty box leaves the
        // screen.
        if(!etSearch.getText().toString().isEmpty()){
            etSearch.setText("");
        }
        else {
            super.onBackPressed();
        }
    }

    /**
     * Loads the map resources, fetching them from the server if needed.
     * @return true if the update of map resources ended successfully, false otherwise.
     */
    private boolean initializeMapResources() {
        // Assigned first, because the adapter and the rest of this method use the DAO through this
        // static field.
        MapDownloadAdapter.mapsDAO = ResourcesDAOHandler.getInstance(this).getMapsDAO();

        // allMapResources is static, so a catalogue already loaded in this process is reused and
        // activeDownloads keeps its current contents. The flag stays true for the whole method,
        // and while it is set the method always wipes the table, fetches again and empties the
        // queue.
        if(allMapResources == null || appContext.getAppPrefs().getBooleanPreference("mapResourcesUpdateNeeded")){
            // the available map resources havent been fetched yet or they need to the fetched again - update them

            if(appContext.getAppPrefs().getBooleanPreference("mapResourcesUpdateNeeded")){
                // reset the whole downloads table
                MapDownloadAdapter.mapsDAO.deleteMaps();
            }

            // check if the map resources are already in the database
            allMapResources = MapDownloadAdapter.mapsDAO.getAvailableMapsForACertainType(null);
            // The server is contacted only when the database has no catalogue or an update is
            // flagged.
            if(allMapResources == null || appContext.getAppPrefs().getBooleanPreference("mapResourcesUpdateNeeded")){

                List<MapDownloadResource> mapResources = new ArrayList<MapDownloadResource>();
                // the mapping between a country name and its code
                Map<String, String> codes = new HashMap<String, String>();
                // the mapping between a region name and its code
                Map<String, String> regionCodes = new HashMap<String, String>();

                try {
                    // get an input stream to the JSON file with available map downloads
                    final String mapJsonPath = SKPackageManager.getInstance().getMapsJSONPathForCurrentVersion();
                    final HttpURLConnection urlConnection = (HttpURLConnection) new URL(mapJsonPath).openConnection();

                    MapDataParser parser = new MapDataParser();
                    parser.parseMapJsonData(mapResources, codes, regionCodes, urlConnection.getInputStream());

                    // insert the parsed map resources in database
                    MapDownloadAdapter.mapsDAO.insertMaps(mapResources, codes, regionCodes, this);

                    // read the available map resources from the database
                    allMapResources = MapDownloadAdapter.mapsDAO.getAvailableMapsForACertainType(null);
                } catch (IOException e) {
                    // A failed fetch leaves allMapResources as the database returned it. If that
                    // is null or empty, the method returns false and the screen closes.
                    e.printStackTrace();
                } catch (SKMapsInitializationException e) {
                    e.printStackTrace();
                }
            }

            if(appContext.getAppPrefs().getBooleanPreference("mapResourcesUpdateNeeded")){
                // the maps were updated - clear active downloads
                activeDownloads = new ArrayList<>();
            }
            else {
                // get the active queue to see if there is a download in progress
                activeDownloads = getActiveMapDownloads();
                // Only the head of the queue is checked; state 2 there is changed to 3 and saved
                // to the database.
                if(!activeDownloads.isEmpty() && activeDownloads.get(0).getDownloadState() == 2){
                    // put the map in the paused state
                    activeDownloads.get(0).setDownloadState((byte) 3);
                    MapDownloadAdapter.mapsDAO.updateMapResource((MapDownloadResource)activeDownloads.get(0));
                }
            }
        }

        // the update succeeded if the map resources were fetched
        return (allMapResources != null) && (allMapResources.size() > 0);
    }


    /**
     * Callback for an offline hotspots request. Success marks hotspots installed and resets the
     * retry count.
     */
    public void hotspotsResponse(DownloadResource mapResource, boolean response) {
        if(response){
            // hotspots installed correctly
            adapter.onSuccess(null);

        } else {
            // response: false - hotspots could not be installed
            adapter.onError(null);
        }
    }

    /**
     * Retries up to three more times, and each failed reply comes back through hotspotsResponse.
     * After the third retry fails, the adapter's current map resource is reset to state 0 in
     * memory and in the database, and an error dialog is shown. Once hotspots are installed, later
     * failures are ignored.
     */
    public void handleNoHotspots(final DownloadResource mMapResource) {
        if(!mIsHotspotsInstalled){
            // hotspots are not installed
            if(mOfflineCallsCounter < 3){
                //try to make another call for offline hotspots
                mOfflineCallsCounter++;
                NetworkInterface.getInstance().getOfflineHotspots(((MapDownloadResource)mMapResource).getName(), new iResponse() {
                    @Override
                    public void response(boolean response, String answer) {
                        hotspotsResponse(mMapResource, response);
                    }
                });
            }
            else {
                // too many attempts to get hotspots files - give up on this download - change UI  and DB and show alert to the user
                adapter.getMapResource().setDownloadState((byte) 0);
                MapDownloadAdapter.mapsDAO.updateMapResource((MapDownloadResource)adapter.getMapResource());
                Dialogs.showMessage(this, getResources().getString(R.string.no_hotspots_err_title), getResources().getString(R.string.no_hotspots_err), true);
            }
        }
    }


    /**
     * Read the downloaded maps from server and display them.
     */
    private void setupMapsCountData(String answer){
        // Any parse error is logged and stops the method, leaving whatever was already updated.
        try {
            JSONObject json = new JSONObject(answer);
            // Values are taken only when positive, so a reply of 0 keeps the earlier figures.
            if(json.getInt("count") > 0){
                mCount = json.getInt("count");
            }
            if(json.getInt("allowed") > 0){
                allowed = json.getInt("allowed");
            }

            setMapsCount();
            // If the count is less than 3 on server, present the user with a suggestion to get 3 free maps.
            tv_get_new_map.setText(mCount + getString(R.string.three_free_maps));

            // If the count is 3 or higher, the user has to pay for more maps.
            if(mCount >= 3){
                tv_get_new_map.setText(getString(R.string.three_full_maps));
            }

            // With a count of 0, the downloaded list stays as it was.
            if(mCount > 0){
                // Names arrive as one comma-separated string, and spaces are not trimmed. The
                // LinkedHashSet drops repeats but keeps order, so "France,Spain,France" gives
                // France, Spain.
                String [] names = json.getString("names").split(",");
                Set<String> downloadedSet = new LinkedHashSet<String>(Arrays.asList(names));
                Iterator<String> setIt = downloadedSet.iterator();
                // set the list of downloaded items
                mDownloadedListItems = new ArrayList<ListItem>();
                while(setIt.hasNext()){
                    ListItem li = new ListItem();
                    li.name = setIt.next();
                    mDownloadedListItems.add(li);
                }

                // take all downloaded items from server and find their matching item.
                for(int i = 0; i < mDownloadedListItems.size(); i++){
                    // Matching ignores case. The first matching item replaces the bare
                    // placeholder.
                    for(int k = 0; k < currentListItems.size(); k++){
                        // if a name matches an item in the currentListItems, use that item
                        if(currentListItems.get(k).name.equalsIgnoreCase(mDownloadedListItems.get(i).name)){
                            mDownloadedListItems.set(i, currentListItems.get(k));
                            break;
                        }
                    }
                }

                // remove the names that have no matching item
                for(int i = 0; i < mDownloadedListItems.size(); i++){
                    // Every matched item has a parent set by populateWithChildMaps, so a null
                    // parent marks a name with no match. The i-- rechecks the same index after
                    // remove shifts the rest left.
                    if(mDownloadedListItems.get(i).parent == null){
                        mDownloadedListItems.remove(i);
                        i--;
                    }
                }
                Collections.sort(mDownloadedListItems);
                adapter.setList(mDownloadedListItems, false);
            }

        } catch (Exception e) {
            Log.i("TTT", String.valueOf(e.getMessage()));
        }

    }

    /**
     * Shows the total, then the hint prefixed by the count: a count of 2 gives "2" followed by
     * three_free_maps. From 3 maps on, the hint switches to three_full_maps.
     */
    public void setMapsCount(){
        tvDownloadStatus.setText(getResources().getString(R.string.total) + ": " + mCount + " " +
                getResources().getString(R.string.maps));

        tv_get_new_map.setText(mCount + getString(R.string.three_free_maps));

        // If the count is 3 or higher, the user has to pay for more maps.
        if(mCount >= 3){
            tv_get_new_map.setText(getString(R.string.three_full_maps));
        }
    }


    /**
     * Invalidate the view containing the list of maps available for download.
     */
    public void invalidateList(){
        // redraw the list view
        listView.postInvalidate();
    }


    /**
     * Finds all direct children of a map item  and adds them in the map item's children list.
     *
     * @param mapItem the map item to be expanded
     */
    private void populateWithChildMaps(ListItem mapItem) {
        // get the children of the map item
        List<ListItem> mapChildren = getChildrenOf(mapItem.downloadResource == null ? "" : mapItem.downloadResource.getCode());
        // Children are sorted at every level of the tree.
        Collections.sort(mapChildren);
        // for each map child, find its children maps
        for (ListItem child : mapChildren) {
            // setupMapsCountData relies on this link, using a null parent to spot unmatched names.
            child.parent = mapItem;
            // Each call scans every resource in getChildrenOf, so building the tree costs items ×
            // resources comparisons.
            populateWithChildMaps(child);
        }

        mapItem.children = mapChildren;
    }

    /**
     * Finds all the direct children of a map resource, specified by its parent code.
     *
     * @param parentCode the parent code.
     * @return a list of map items that are children of the parent code provided as the parameter.
     */
    private List<ListItem> getChildrenOf(String parentCode) {
        List<ListItem> children = new ArrayList<ListItem>();

        // Parent codes must match exactly.
        for (final MapDownloadResource mapResource : allMapResources.values()) {
            if (mapResource.getParentCode().equals(parentCode)) {
                ListItem mapItem = new ListItem();
                mapItem.name = mapResource.getName();
                mapItem.downloadResource = mapResource;

                children.add(mapItem);
            }
        }
        return children;
    }

    /**
     * Gets the download queue(active downloads) from Preferences and returns them as a list of map resources.
     * @return the map downloads that are in the download queue.
     */
        List<DownloadResource> getActiveMapDownloads() {
        List<DownloadResource> activeMaps = new ArrayList<DownloadResource>();

        final String mapCodesJosonArray = appContext.getAppPrefs().getStringPreference("downloadQueue");
        Gson gson = new Gson();
        // get the array of codes representing the maps in download queue
        final String[] activeMapCodes = gson.fromJson(mapCodesJosonArray, String[].class);
        // With no stored queue, Gson returns null and the result is empty. Codes keep their stored
        // order, so index 0 is the head of the queue.
        if(activeMapCodes != null) {
            // create the DownloadResource list
            for (final String code : activeMapCodes) {
                activeMaps.add(allMapResources.get(code));
            }
        }
        return activeMaps;
    }

    /**
     * Starts the download of the item saved with setItemToDownloadAfterBuy.
     */
    public void startDownload(){

        adapter.setupDownload(itemToDownloadAfterBuy);
    }
    public App getAppContext() {
        return appContext;
    }

    public Map<String, ListItem> getCodesMap() {
        return codesMap;
    }

    public SKToolsDownloadManager getDownloadManager() {
        return downloadManager;
    }

    public List<DownloadResource> getActiveDownloads() {
        return activeDownloads;
    }

    public int getCount() {
        return mCount;
    }

    /**
     * Adds to the count rather than replacing it: setCount(1) with a count of 2 gives 3.
     */
    public void setCount(int count) {
        this.mCount += count;
    }

    public int getAllowed() {
        return allowed;
    }

    public void setItemToDownloadAfterBuy(ListItem item){
        itemToDownloadAfterBuy = item;
    }

    public Map<String, MapDownloadResource> getAllMapResources() {
        return allMapResources;
    }

    public int getOfflineCallsCounter() {
        return mOfflineCallsCounter;
    }

    public void setOfflineCallsCounter(int mOfflineCallsCounter) {
        this.mOfflineCallsCounter = mOfflineCallsCounter;
    }

    public void setHotspotsInstalled(boolean mIsHotspotsInstalled) {
        this.mIsHotspotsInstalled = mIsHotspotsInstalled;
    }

    public boolean getHotspotsInstalled() {
        return mIsHotspotsInstalled;
    }

    public List<ListItem> getDownloadedListItems() {
        return mDownloadedListItems;
    }

    public void addDownloadedListItem(ListItem item){
        mDownloadedListItems.add(item);
    }

    public void setDownloadingSemaphore(boolean semaphore) {
        adapter.setDownloadingSemophore(semaphore);
    }
}
