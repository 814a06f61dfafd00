/*
 * Backs a list of downloadable maps: each row shows a ListItem's name, size, state and progress,
 * and its buttons start, pause or cancel that item's download. The same object is the download
 * listener, so progress, pause, cancel, install and connection callbacks update the item's
 * DownloadResource, persist it through the static mapsDAO, keep the activity's active-download
 * queue and step index in preferences, and post notifyDataSetChanged to the UI thread. While a
 * download runs, a Handler re-posts a runnable every second so the next bound row recomputes speed
 * and time left from a timestamped map of received byte chunks. When installing finishes, offline
 * hotspots are requested, and the transaction callbacks onSuccess and onError then mark the map
 * installed or hand it to the activity. Every path casts mActivity to DownloadMaps, and mapsDAO
 * must be assigned before any callback arrives.
 */
package nornetia.com.wonderfi.Adapters;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.skobbler.ngx.SKMaps;

import nornetia.com.wonderfi.Activities.DownloadMaps;
import nornetia.com.wonderfi.Analytics.ButtonClicks;
import nornetia.com.wonderfi.Interfaces.PurchaseType;
import nornetia.com.wonderfi.Interfaces.TransactionResponseListener;
import nornetia.com.wonderfi.Interfaces.iResponse;
import nornetia.com.wonderfi.Models.ListItem;
import nornetia.com.wonderfi.Network.NetworkInterface;
import nornetia.com.wonderfi.R;
import nornetia.com.wonderfi.Services.DownloadHotspotsService;
import nornetia.com.wonderfi.Utils.PermissionUtils;
import nornetia.com.wonderfi.download.SKToolsDownloadItem;
import nornetia.com.wonderfi.download.SKToolsDownloadListener;
import nornetia.com.wonderfi.download.database.DownloadResource;
import nornetia.com.wonderfi.download.database.MapDownloadResource;
import nornetia.com.wonderfi.download.database.MapsDAO;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Download states used below: 0 not queued, 1 queued, 2 downloading, 3 paused,
 * 4 downloaded, 5 installing, 6 installed.
 */
public class MapDownloadAdapter extends ArrayAdapter implements SKToolsDownloadListener, TransactionResponseListener
{
    /**
     * Row holder bound most recently; getView reassigns it for every row, so background callbacks
     * compare its boundResource and only touch the progress bar when that last-bound row shows the
     * resource being reported.
     */
    Holder holder;
    /**
     * Cast to DownloadMaps in nearly every method, so an adapter built with any other Activity
     * fails with ClassCastException on first use.
     */
    Activity mActivity;
    /**
     * Replaced wholesale by setList; getCount and getItem read this list instead of the
     * ArrayAdapter's own storage.
     */
    List<ListItem> listItems = new ArrayList<>();
    /**
     * Maps a millisecond timestamp to the bytes received since the previous progress callback; the
     * TreeMap keeps entries in time order, and calculateDownloadEstimates holds the map's lock
     * while iterating, as a synchronized map requires.
     */
    Map<Long, Long> downloadChunksMap = Collections.synchronizedMap(new TreeMap<Long, Long>());
    /**
     * Set by onInstallFinished and read by onSuccess to add the installed item to the downloaded
     * list; the progress, cancel, pause and install-started callbacks declare locals of the same
     * name that shadow it.
     */
    ListItem affectedListItem;
    /**
     * Resource whose installation finished last; onSuccess and onError act on it, so they depend
     * on onInstallFinished having run first.
     */
    DownloadResource mMapResource;
    /**
     * Together with at least three rows, turns on the buy icon and price for every row.
     */
    boolean isSearchList;
    /**
     * Stays -1 until a start tap passes the gate; it is recorded before the storage-permission
     * check, so it names the tapped row even when permission is still pending.
     */
    int currentPositionItem = -1;
    /**
     * Concatenated as a double, so rows show "0.99$".
     */
    static final double thePrice = 0.99;

    /**
     * Static and shared by all adapter instances; it must be set before any download callback or
     * button tap reaches updateMapResource.
     */
    public static MapsDAO mapsDAO;

    /**
     * Binary multiples used by convertBytesToStringRepresentation; TERRA is 1024^4 =
     * 1,099,511,627,776, which fits easily in a long.
     */
    public static final long KILO = 1024;
    public static final long MEGA = KILO * KILO;
    public static final long GIGA = MEGA * KILO;
    public static final long TERRA = GIGA * KILO;

    /**
     * Gate for start taps: a tap that reaches setupDownload clears it, and the cancel tap,
     * onDownloadPaused, onInstallFinished, onSuccess, onError and setDownloadingSemophore set it
     * again.
     */
    boolean downloadingSemophore = true;

    /**
     * The Handler binds to the Looper of the constructing thread, so the adapter must be created
     * on a thread that has one, normally the UI thread.
     */
    public MapDownloadAdapter(Activity context, int resource)
    {
        super(context, resource);
        mActivity = context;

        handler = new Handler();
    }

    @Override
    public int getCount()
    {
        // Counts listItems, and getView reuses this count for the price rule.
        return listItems.size();
    }

    @Override
    public ListItem getItem(int i)
    {
        return listItems.get(i);
    }

    @Override
    public long getItemId(int i)
    {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup)
    {
        final ListItem currentItem = getItem(position);

        // A null convertView means no recycled row is available, so a new one is inflated and its
        // views are cached in a Holder tag for reuse.
        if (convertView == null)
        {
            convertView = View.inflate(mActivity, R.layout.maps_download_list_item, null);
            holder = new Holder(convertView);

            convertView.setTag(holder);
        }
        else
        {
            holder = (Holder)convertView.getTag();
        }

        // Records which resource this row now shows; a recycled row drops its old resource here,
        // so late progress callbacks for that resource no longer update it.
        holder.boundResource = currentItem.downloadResource;
        holder.downloadNameText.setText(currentItem.name);

        // Price applies only to search results with three or more rows; a search returning two
        // maps hides the price on both.
        if (getCount() >= 3 && isSearchList) {
            holder.buyImage.setVisibility(View.VISIBLE);
            holder.price.setText(thePrice + "$");
            holder.price.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.buyImage.setVisibility(View.GONE);
            holder.price.setVisibility(View.GONE);
        }

        // The arrow is shown only for items with at least one child.
        if (currentItem.children == null || currentItem.children.isEmpty())
        {
                holder.arrowImage.setVisibility(View.GONE);
        }
        else
        {
            holder.arrowImage.setVisibility(View.VISIBLE);
        }

        if (currentItem.downloadResource != null)
        {
            final String name = currentItem.name;
            DownloadResource downloadResource = currentItem.downloadResource;
            // Only state 2 counts as active here, so queued (1) and installing (5) rows keep the
            // detailed progress area hidden.
            final boolean currentDownloading = downloadResource.getDownloadState() == 2;

            if (currentDownloading)
            {
                holder.pbProgress.setVisibility(View.VISIBLE);
                holder.cancelImage.setVisibility(View.VISIBLE);
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.progressDetailsLayout.setVisibility(View.VISIBLE);
                // Truncated integer percentage, e.g. 5,000,000 of 20,000,000 bytes gives 25, used
                // for both the bar and the label.
                holder.progressBar.setProgress(getPercentage(downloadResource));
                holder.percentageText.setText(getPercentage(downloadResource) + "%");

                if (downloadResource.getDownloadState() == 3)
                {
                    holder.timeLeftText.setText("-");
                    holder.speedText.setText("-");
                }
                else
                {
                    // The flag is raised by updater once per second and cleared by the first
                    // downloading row bound afterwards, so other rows keep their previous speed
                    // and time texts until the next tick; estimates cover the last 20 seconds.
                    if (refreshDownloadEstimates)
                    {
                        Pair<String, String> downloadEstimations = calculateDownloadEstimates(downloadResource, 20);

                        holder.speedText.setText(downloadEstimations.first);
                        holder.timeLeftText.setText(downloadEstimations.second);

                        refreshDownloadEstimates = false;
                    }
                }
            }
            else
            {
                holder.progressBar.setVisibility(View.GONE);
                holder.progressDetailsLayout.setVisibility(View.GONE);

                holder.pbProgress.setVisibility(View.GONE);
                holder.cancelImage.setVisibility(View.GONE);
            }


            // Total size is the SKM/ZIP part plus the TXG part; resources that are not
            // MapDownloadResource stay at 0, which hides the size area.
            long sizeInBytes = 0;
            if (downloadResource instanceof MapDownloadResource)
            {
                MapDownloadResource mapDownloadResource = (MapDownloadResource)downloadResource;

                sizeInBytes +=
                        mapDownloadResource.getSkmAndZipFilesSize() +
                                mapDownloadResource.getTXGFileSize();
            }

            if (sizeInBytes != 0)
            {
                holder.middleLayout.setVisibility(View.VISIBLE);
                holder.downloadSizeText.setVisibility(View.VISIBLE);
                // For example 1,572,864 bytes is shown as "1.5 MB".
                holder.downloadSizeText.setText(convertBytesToStringRepresentation (sizeInBytes));
            }
            else
            {
                holder.middleLayout.setVisibility(View.GONE);
                holder.downloadSizeText.setVisibility(View.GONE);
            }

            // States outside 0 to 6 leave the state text a recycled row had before.
            switch (downloadResource.getDownloadState())
            {
                case 0:
                    holder.stateText.setText(mActivity.getResources().getString(R.string.NotQueued));
                    break;

                case 1:
                    holder.stateText.setText(mActivity.getResources().getString(R.string.Queued));
                    break;

                case 2:
                    holder.stateText.setText(mActivity.getResources().getString(R.string.downloading));
                    break;

                case 3:
                    holder.stateText.setText(mActivity.getResources().getString(R.string.paused));
                    break;

                case 4:
                    holder.stateText.setText(mActivity.getResources().getString(R.string.downloaded));
                    break;

                case 5:
                    holder.stateText.setText(mActivity.getResources().getString(R.string.installing));
                    break;

                case 6:
                    holder.stateText.setText(mActivity.getResources().getString(R.string.installed));
                    break;
            }

            // Installed rows show the check icon, and each bind writes the name under itself into
            // the "downloadedMaps" preferences; commit writes synchronously.
            if (downloadResource.getDownloadState() == 6)
            {
                holder.startPauseImage.setImageResource(R.drawable.check);

                holder.pbProgress.setVisibility(View.GONE);
                holder.cancelImage.setVisibility(View.GONE);

                holder.startPauseImage.setVisibility(View.VISIBLE);

                mActivity.getSharedPreferences("downloadedMaps", 0).edit().putString(name, name).commit();
            }
            else
            {
                // States 0, 3 and 4 show the download icon; 1, 2 and 5 hide it and show the
                // spinner and cancel button instead.
                if (downloadResource.getDownloadState() != 2 &&
                        downloadResource.getDownloadState() != 1 &&
                        downloadResource.getDownloadState() != 5)
                {
                    holder.startPauseImage.setImageResource(R.drawable.downlaod_yellow);
                    holder.startPauseImage.setVisibility(View.VISIBLE);

                    holder.pbProgress.setVisibility(View.GONE);
                    holder.cancelImage.setVisibility(View.GONE);
                }
                else
                {
                    holder.startPauseImage.setVisibility(View.GONE);

                    holder.pbProgress.setVisibility(View.VISIBLE);
                    holder.cancelImage.setVisibility(View.VISIBLE);
                }
            }
        }
        else
        {
            // Rows without a resource get no download controls at all.
            holder.downloadSizeText.setVisibility(View.GONE);
            holder.middleLayout.setVisibility(View.GONE);
            holder.progressBar.setVisibility(View.GONE);
            holder.progressDetailsLayout.setVisibility(View.GONE);
            holder.downloadSizeText.setVisibility(View.GONE);
            holder.startPauseImage.setVisibility(View.GONE);
            holder.pbProgress.setVisibility(View.GONE);
            holder.cancelImage.setVisibility(View.GONE);
        }

        // Listeners are reattached on every bind so they capture this bind's position and item
        // instead of those of the row's previous use.
        holder.startPauseImage.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // While the gate is closed, further start taps are ignored.
                if (downloadingSemophore)
                {
                    currentPositionItem = position;

                    // Request code 2001 is passed to the permission check; when it returns false,
                    // the gate stays open and nothing starts.
                    if (PermissionUtils.verifyPermissions(mActivity, PermissionUtils.PERMISSIONS_STORAGE, 2001))
                    {
                        // Closed before setupDownload, so a second tap during setup or download is
                        // ignored until a callback or cancel reopens the gate.
                        downloadingSemophore = false;

                        setupDownload(currentItem);
                    }
                }
            }
        });

        holder.cancelImage.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Reopens the start gate no matter which branch runs.
                downloadingSemophore = true;
                // For anything not installed, the download manager is asked to cancel; only a
                // false result resets the resource here to state 0 with zero bytes, persists it,
                // drops it from the active queue and saves that queue.
                if (currentItem.downloadResource.getDownloadState() != 6)
                {
                    boolean downloadCancelled = ((DownloadMaps)mActivity).getDownloadManager().cancelDownload(currentItem.downloadResource.getCode());
                    if (!downloadCancelled)
                    {
                        currentItem.downloadResource.setDownloadState((byte) 0);
                        currentItem.downloadResource.setNoDownloadedBytes(0);

                        mapsDAO.updateMapResource((MapDownloadResource)currentItem.downloadResource);

                        ((DownloadMaps)mActivity).getActiveDownloads().remove(currentItem.downloadResource);
                        ((DownloadMaps)mActivity).getAppContext().getAppPrefs().saveDownloadQueuePreference(((DownloadMaps)mActivity).getActiveDownloads());

                        notifyDataSetChanged();
                    }
                }
                else
                {
                    // Tapping cancel on an installed map only resets its state and byte count and
                    // persists them; no files are touched here.
                    currentItem.downloadResource.setDownloadState((byte) 0);
                    currentItem.downloadResource.setNoDownloadedBytes(0);

                    mapsDAO.updateMapResource((MapDownloadResource)currentItem.downloadResource);

                    notifyDataSetChanged();
                }
            }
        });

        return convertView;
    }

    @Override
    public void notifyDataSetChanged()
    {
        // Shows the cancel-all button only while the activity has active downloads, then refreshes
        // rows and lets the activity invalidate its list; the callbacks post this to the UI thread
        // because it changes views.
        mActivity.findViewById(R.id.cancel_all_button).setVisibility
                (
                        ((DownloadMaps)mActivity).getActiveDownloads().isEmpty()
                                ? View.GONE
                                : View.VISIBLE
                );
        super.notifyDataSetChanged();
        ((DownloadMaps)mActivity).invalidateList();
    }

    @Override
    public void onDownloadProgress(SKToolsDownloadItem currentDownloadItem)
    {
        DownloadResource downloadResourceForLine = null;
        // Items in the activity's codes map are updated through their ListItem; any other code
        // falls back to the activity's full resource map.
        ListItem affectedListItem = ((DownloadMaps)mActivity).getCodesMap().get(currentDownloadItem.getItemCode());
        long chunk = 0;
        boolean shouldUpdate = true;
        if (affectedListItem != null)
        {
            // shouldUpdate is true only when the reported state differs from the stored one, so
            // database writes and startPeriodicUpdates happen on transitions, e.g. the first 1 to
            // 2 report, and not on repeated 2 to 2 reports.
            if (currentDownloadItem.getDownloadState() == affectedListItem.downloadResource.getDownloadState())
                shouldUpdate = false;

            // Chunk is the byte growth since the last report, e.g. 1,200,000 minus 1,000,000 gives
            // 200,000; it is taken before the stored count is overwritten.
            chunk = currentDownloadItem.getNoDownloadedBytes() - affectedListItem.downloadResource.getNoDownloadedBytes();
            affectedListItem.downloadResource.setNoDownloadedBytes(currentDownloadItem.getNoDownloadedBytes());
            affectedListItem.downloadResource.setDownloadState(currentDownloadItem.getDownloadState());

            downloadResourceForLine = affectedListItem.downloadResource;
        }
        else
        {
            Map<String, ? extends DownloadResource> allMapResources = ((DownloadMaps)mActivity).getAllMapResources();
            DownloadResource downloadResource = allMapResources.get(currentDownloadItem.getItemCode());

            chunk = currentDownloadItem.getNoDownloadedBytes() - downloadResource.getNoDownloadedBytes();
            if (currentDownloadItem.getDownloadState() == downloadResource.getDownloadState())
                shouldUpdate = false;

            downloadResource.setNoDownloadedBytes(currentDownloadItem.getNoDownloadedBytes());
            downloadResource.setDownloadState(currentDownloadItem.getDownloadState());

            downloadResourceForLine = downloadResource;
        }

        // The percentage is computed on the callback thread; only the UI-thread write to the
        // progress bar is posted, and it happens only if the last-bound row still shows this
        // resource.
        final int percent = getPercentage(downloadResourceForLine);
        final DownloadResource progressResource = downloadResourceForLine;
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (holder != null && holder.boundResource == progressResource)
                    holder.pbProgress.setProgress(percent);
            }
        });


        // State 4 fills the visible bar, removes the resource from the active queue and saves the
        // shortened queue.
        if (downloadResourceForLine.getDownloadState() == 4)
        {
            if (holder != null && holder.boundResource == downloadResourceForLine)
                holder.pbProgress.setProgress(holder.pbProgress.getMax());
            ((DownloadMaps)mActivity).getActiveDownloads().remove(downloadResourceForLine);
            ((DownloadMaps)mActivity).getAppContext().getAppPrefs().saveDownloadQueuePreference(((DownloadMaps)mActivity).getActiveDownloads());

        } else if (downloadResourceForLine.getDownloadState() == 2)
        {
                // Chunks are logged only while downloading, keyed by arrival time, for the
                // sliding-window estimate.
                downloadChunksMap.put(System.currentTimeMillis(), chunk);
                if (shouldUpdate)
                {
                    startPeriodicUpdates();
                }
        }

        // Any state other than downloading stops the updater and drops the logged chunks.
        if (downloadResourceForLine.getDownloadState() != 2)
        {
            stopPeriodicUpdates();
        }

        // The resource is persisted only on a state change, while the step index below is saved on
        // every progress report.
        if (shouldUpdate)
            mapsDAO.updateMapResource((MapDownloadResource)downloadResourceForLine);

        ((DownloadMaps)mActivity).getAppContext().getAppPrefs().saveDownloadStepPreference(currentDownloadItem.getCurrentStepIndex());
    }

    @Override
    public void onDownloadCancelled(String currentDownloadItemCode)
    {
        // Stopped first so no estimate refresh runs against a cancelled download.
        stopPeriodicUpdates();

        // Listed items also get a UI refresh; resources found only in the full map are reset and
        // persisted without one.
        ListItem affectedListItem = ((DownloadMaps)mActivity).getCodesMap().get(currentDownloadItemCode);
        if (affectedListItem != null)
        {
            affectedListItem.downloadResource.setNoDownloadedBytes(0);
            affectedListItem.downloadResource.setDownloadState((byte) 0);

            ((DownloadMaps)mActivity).getActiveDownloads().remove(affectedListItem.downloadResource);
            mapsDAO.updateMapResource((MapDownloadResource)affectedListItem.downloadResource);

            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });

        }
        else
        {
            Map<String, ? extends DownloadResource> allMapResources = ((DownloadMaps) mActivity).getAllMapResources();
            DownloadResource downloadResource = allMapResources.get(currentDownloadItemCode);

            downloadResource.setNoDownloadedBytes(0);
            downloadResource.setDownloadState((byte) 0);

            ((DownloadMaps)mActivity).getActiveDownloads().remove(downloadResource);
            mapsDAO.updateMapResource((MapDownloadResource)downloadResource);
        }

        ((DownloadMaps)mActivity).getAppContext().getAppPrefs().saveDownloadQueuePreference(((DownloadMaps)mActivity).getActiveDownloads());
    }

    @Override
    public void onAllDownloadsCancelled()
    {
        // Also empties the chunk log before the step preference is reset to 0.
        stopPeriodicUpdates();

        ((DownloadMaps)mActivity).getAppContext().getAppPrefs().saveDownloadStepPreference(0);
        // Every active resource is reset in memory, the DAO clears the queue in the database, and
        // the emptied list is saved as the new queue.
        for (DownloadResource downloadResource: ((DownloadMaps)mActivity).getActiveDownloads())
        {
            downloadResource.setDownloadState((byte) 0);
            downloadResource.setNoDownloadedBytes(0);
        }
        mapsDAO.clearResourcesInDownloadQueue();
        ((DownloadMaps)mActivity).getActiveDownloads().clear();
        ((DownloadMaps)mActivity).getAppContext().getAppPrefs().saveDownloadQueuePreference(((DownloadMaps)mActivity).getActiveDownloads());

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onDownloadPaused(SKToolsDownloadItem currentDownloadItem) {
        // A paused download reopens the start gate, so the next tap on that row resumes through
        // setupDownload.
        downloadingSemophore = true;
        stopPeriodicUpdates();

        // State and byte count come from the manager's item, so a later resume starts from the
        // recorded bytes and saved step.
        ListItem affectedListItem = ((DownloadMaps)mActivity).getCodesMap().get(currentDownloadItem.getItemCode());
        if (affectedListItem != null)
        {
            affectedListItem.downloadResource.setDownloadState(currentDownloadItem.getDownloadState());
            affectedListItem.downloadResource.setNoDownloadedBytes(currentDownloadItem.getNoDownloadedBytes());
            mapsDAO.updateMapResource((MapDownloadResource)affectedListItem.downloadResource);

            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });

        }
        else
        {
            Map<String, ? extends DownloadResource> allMapResources = ((DownloadMaps) mActivity).getAllMapResources();
            DownloadResource downloadResource = allMapResources.get(currentDownloadItem.getItemCode());
            downloadResource.setDownloadState(currentDownloadItem.getDownloadState());
            downloadResource.setNoDownloadedBytes(currentDownloadItem.getNoDownloadedBytes());
            mapsDAO.updateMapResource((MapDownloadResource)downloadResource);
        }

        ((DownloadMaps)mActivity).getAppContext().getAppPrefs().saveDownloadStepPreference(currentDownloadItem.getCurrentStepIndex());
    }

    /**
     * Low storage gets no handling here.
     */
    @Override
    public void onNotEnoughMemoryOnCurrentStorage(SKToolsDownloadItem currentDownloadItem) {

    }

    @Override
    public void onInstallStarted(SKToolsDownloadItem currentInstallingItem)
    {
        // Marks the resource as installing (5) and persists it; only listed items trigger a UI
        // refresh.
        ListItem affectedListItem = ((DownloadMaps)mActivity).getCodesMap().get(currentInstallingItem.getItemCode());
        if (affectedListItem != null)
        {
            affectedListItem.downloadResource.setDownloadState((byte) 5);

            mapsDAO.updateMapResource((MapDownloadResource)affectedListItem.downloadResource);

            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });
        }
        else
        {
            DownloadResource downloadResource = ((DownloadMaps)mActivity).getAllMapResources().get(currentInstallingItem.getItemCode());
            downloadResource.setDownloadState((byte) 5);
            mapsDAO.updateMapResource((MapDownloadResource)downloadResource);
        }
    }

    @Override
    public void onInstallFinished(SKToolsDownloadItem currentInstallingItem) {
        // Installing is done, so the start gate opens again before hotspots are fetched.
        downloadingSemophore = true;
        affectedListItem = ((DownloadMaps)mActivity).getCodesMap().get(currentInstallingItem.getItemCode());
                // Declared final so the anonymous response handler below can capture it.
                final DownloadResource resource;
        if (affectedListItem != null) {
             resource = affectedListItem.downloadResource;
        } else {
            resource = ((DownloadMaps) mActivity).getAllMapResources().get(currentInstallingItem.getItemCode());
        }
        ((DownloadMaps)mActivity).setHotspotsInstalled(false);

        ((DownloadMaps)mActivity).setOfflineCallsCounter(0);
        // Kept for onSuccess and onError, which finish or abandon this installation.
        mMapResource = resource;
        // Hotspots are requested by map name, and the result goes to the activity's
        // hotspotsResponse together with the resource; state 6 is set later, in onSuccess.
        NetworkInterface.getInstance().getOfflineHotspots(((MapDownloadResource)resource).getName(), new iResponse() {
            @Override
            public void response(boolean success, String response) {
                ((DownloadMaps)mActivity).hotspotsResponse(resource, success);
            }
        });
    }

    @Override
    public void onSuccess(String response) {
        // Completes the installation begun in onInstallFinished: hotspots are flagged installed,
        // the call counter is reset and mMapResource is marked 6 and persisted.
        downloadingSemophore = true;
        ((DownloadMaps)mActivity).setHotspotsInstalled(true);
        ((DownloadMaps)mActivity).setOfflineCallsCounter(0);
        mMapResource.setDownloadState((byte) 6);
        mapsDAO.updateMapResource((MapDownloadResource)mMapResource);

        // Only an item found in the codes map at install end is added to the downloaded list;
        // resources found through the full map are not.
        if (affectedListItem != null) {
            addToDownloadList(affectedListItem);
        }
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((DownloadMaps)mActivity).setMapsCount();
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onError(String response) {
        // Reopens the gate and lets the activity handle the missing hotspots for mMapResource.
        downloadingSemophore = true;
        ((DownloadMaps) mActivity).handleNoHotspots(mMapResource);
    }


    @Override
    public void onInternetConnectionFailed(SKToolsDownloadItem currentDownloadItem, boolean responseReceivedFromServer)
    {
        // Stops the estimate timer and saves the step index so a later resume can continue from
        // it.
        stopPeriodicUpdates();

        ((DownloadMaps)mActivity).getAppContext().getAppPrefs().saveDownloadStepPreference(currentDownloadItem.getCurrentStepIndex());
    }

    public DownloadResource getMapResource()
    {
        return mMapResource;
    }

    /**
     * Keeps a reference to the given list without copying it, so later changes to that list show
     * up after the next refresh.
     */
    public void setList(List<ListItem> list, boolean isSearchList)
    {
        listItems = list;

        this.isSearchList = isSearchList;

        notifyDataSetChanged();
    }

    public int getCurrentPositionItem()
    {
        return currentPositionItem;
    }

    /**
     * Installed maps do nothing; a running download is paused; otherwise the quota is checked:
     * with allowed 1 and count 1, a map not yet in the downloaded list goes to purchase and is
     * remembered for after the purchase, while a downloaded map starts again for free.
     */
    public void setupDownload(ListItem currentItem)
    {
        if (currentItem.downloadResource.getDownloadState() != 6)
        {
            boolean currentDownloading = currentItem.downloadResource.getDownloadState() == 2;
            if (!currentDownloading)
            {
                if (((DownloadMaps) mActivity).getCount() >= ((DownloadMaps) mActivity).getAllowed()
                        && !((DownloadMaps) mActivity).getDownloadedListItems().contains(currentItem))
                {
                    ((DownloadMaps)mActivity).setItemToDownloadAfterBuy(currentItem);
                    ((DownloadMaps)mActivity).buy(PurchaseType.MAP);
                }
                else
                {
                    // After logging the click, the map download is queued and the hotspot service
                    // is started with the map name as "Country".
                    ButtonClicks.downloadMap(currentItem.name);
                    startDownloadMap(currentItem);
                    Intent intent = new Intent(mActivity, DownloadHotspotsService.class);
                    intent.putExtra("Country", currentItem.name);
                    mActivity.startService(intent);
                }
            } else {
                ((DownloadMaps)mActivity).getDownloadManager().pauseDownloadThread();
            }
        }
    }

    /**
     * Start of the estimate window, reset by each startPeriodicUpdates call; estimates never
     * average over more time than has passed since then.
     */
    long downloadStartTime;
    Handler handler;
    /**
     * Each tick raises refreshDownloadEstimates, posts a list refresh to the UI thread and
     * reschedules itself one second later until stopPeriodicUpdates removes it.
     */
    Runnable updater = new Runnable()
    {
        @Override
        public void run()
        {
            refreshDownloadEstimates = true;
            mActivity.runOnUiThread( new Runnable()
            {
                @Override
                public void run()
                {
                    notifyDataSetChanged();
                }
            } );

            handler.postDelayed(this, 1 * 1000);
        }
    };
    boolean refreshDownloadEstimates;


    /**
     * The first tick comes 3 seconds after the start, giving the chunk log time to fill before a
     * speed is shown.
     */
    public void startPeriodicUpdates()
    {
        downloadStartTime = System.currentTimeMillis();
        handler.postDelayed(updater, 3 * 1000);
    }

    /**
     * Clearing the chunk log here keeps old data out of the next download's estimate.
     */
    public void stopPeriodicUpdates() {
        downloadChunksMap.clear();
        handler.removeCallbacks(updater );
    }

	public void setDownloadingSemophore(boolean value) {
		downloadingSemophore = value;
	}
	
    /**
     * Duplicates are skipped; Collections.sort requires ListItem to be Comparable, and it keeps
     * the activity's downloaded list ordered after each addition.
     */
    void addToDownloadList(ListItem item)
    {
        if (!((DownloadMaps)mActivity).getDownloadedListItems().contains(item))
        {
            ((DownloadMaps) mActivity).addDownloadedListItem(item);
            Collections.sort(((DownloadMaps) mActivity).getDownloadedListItems());
            ((DownloadMaps)mActivity).setCount(1);
        }
    }

    void startDownloadMap(ListItem currentItem)
    {
        // Paused resources (3) skip queueing, so they are not appended to the active list again
        // and keep their stored path; everything else is appended, marked queued, saved and given
        // the downloads folder as its path.
        if (currentItem.downloadResource.getDownloadState() != 3)
        {
            ((DownloadMaps)mActivity).getActiveDownloads().add(currentItem.downloadResource);

            currentItem.downloadResource.setDownloadState((byte) 1);

            ((DownloadMaps)mActivity).getAppContext().getAppPrefs().saveDownloadQueuePreference(((DownloadMaps)mActivity).getActiveDownloads());

            String destination = SKMaps.getInstance().getMapInitSettings().getMapsPath() + "downloads/";

            File file = new File(destination);
            // mkdirs also creates any missing parent folders of the maps path.
            if (!file.exists())
                file.mkdirs();

            currentItem.downloadResource.setDownloadPath(destination);

            mapsDAO.updateMapResource((MapDownloadResource)currentItem.downloadResource);

            mActivity.runOnUiThread( new Runnable()
            {
                @Override
                public void run()
                {
                    notifyDataSetChanged();
                }
            } );
        }

        List<SKToolsDownloadItem> skToolsDownloadItems;

        // An idle manager receives the whole active queue, including earlier queued or paused
        // items; a running one receives only this item, so the current process is not restarted.
        if (!((DownloadMaps)mActivity).getDownloadManager().isDownloadProcessRunning())
        {
            skToolsDownloadItems = createDownloadItemsFromDownloadResources(((DownloadMaps)mActivity).getActiveDownloads());
        }
        else
        {
            List<DownloadResource> mapDownloadResources = new ArrayList<>();
            mapDownloadResources.add(currentItem.downloadResource);

            skToolsDownloadItems = createDownloadItemsFromDownloadResources(mapDownloadResources);
        }

        ((DownloadMaps)mActivity).getDownloadManager().startDownload(skToolsDownloadItems);
        ((DownloadMaps)mActivity).setItemToDownloadAfterBuy(null);
    }

    /**
     * Truncated percentage of the combined SKM/ZIP and TXG size, e.g. 3,000,000 of 12,000,000
     * bytes gives 25; resources of other types report 0.
     */
    int getPercentage(DownloadResource downloadResource)
    {
        int downloadPercentage = 0;
        if (downloadResource instanceof MapDownloadResource)
        {
            MapDownloadResource mapDownloadResource = (MapDownloadResource)downloadResource;
            downloadPercentage =
                    (int)((((float) mapDownloadResource.getNoDownloadedBytes()) /
                            (mapDownloadResource.getSkmAndZipFilesSize() + mapDownloadResource.getTXGFileSize())) * 100.0f);
        }

        return downloadPercentage;
    }

    List<SKToolsDownloadItem> createDownloadItemsFromDownloadResources(List<DownloadResource> downloadResources)
    {
        List<SKToolsDownloadItem> skToolsDownloadItems = new ArrayList<SKToolsDownloadItem>();

        for (DownloadResource currentDownloadResource : downloadResources)
        {
            SKToolsDownloadItem currentItem = currentDownloadResource.toDownloadItem();
            if (currentDownloadResource.getDownloadState() == 1)
            {
                // queued items start from the first step
                currentItem.setCurrentStepIndex((byte) 0);
            }
            else if (currentDownloadResource.getDownloadState() == 3
                    || currentDownloadResource.getDownloadState() == 2)
            {
                // resume paused or running items from the saved step
                int currentStepIndex = ((DownloadMaps)mActivity).getAppContext().getAppPrefs().getIntPreference("downloadStepIndex");

                // The saved int is narrowed to a byte, so only values from -128 to 127 pass
                // through unchanged.
                currentItem.setCurrentStepIndex((byte)currentStepIndex);
            }

            skToolsDownloadItems.add(currentItem);
        }

        return skToolsDownloadItems;
    }


    /**
     * Speed and time left over a sliding window: with a 20-second reference and a start 8 seconds
     * ago, the period is 8,000 ms, and 4,000,000 bytes in that period give 500,000 B/s, shown as
     * "488.3 KB/s".
     */
    Pair<String, String> calculateDownloadEstimates(DownloadResource resource, int referencePeriodInSeconds)
    {
        long referencePeriod = referencePeriodInSeconds * 1000;

        long now = System.currentTimeMillis();

        long downloadPeriod;
        // The window shrinks to the time since downloadStartTime when that is shorter than the
        // reference period.
        if (now - referencePeriod < downloadStartTime)
            downloadPeriod = now - downloadStartTime;
        else
            downloadPeriod = referencePeriod;

        long totalBytesDownloaded = 0;

        synchronized (downloadChunksMap)
        {
        Iterator< Map.Entry< Long, Long > > iterator = downloadChunksMap.entrySet().iterator();

        while(iterator.hasNext())
        {
            Map.Entry< Long, Long > currentEntry = iterator.next();

            long chunkTimestamp = currentEntry.getKey();
            long chunkSize = currentEntry.getValue();

            long chunkAge = now - chunkTimestamp;

            // Chunks older than the reference period are removed from the map while the rest are
            // summed, so the log does not keep growing during long downloads.
            if (chunkAge > referencePeriod)
            {
                iterator.remove();
            }
            else
            {
                totalBytesDownloaded += chunkSize;
            }
        }
        }

        float downloadPeriodSec = ((float) downloadPeriod) / 1000.0f;

        long bytesPerSecond = Math.round((float) totalBytesDownloaded / downloadPeriodSec);

        String timeEstimate = "";
        // With no bytes in the window, the time shows "-" and the speed "0 B/s".
        if (totalBytesDownloaded == 0)
            timeEstimate = "-";
        else if (resource instanceof MapDownloadResource)
        {
            MapDownloadResource mapDownloadResource = (MapDownloadResource)resource;
            long bytesToDownload = mapDownloadResource.getSkmAndZipFilesSize() + mapDownloadResource.getTXGFileSize() - mapDownloadResource.getNoDownloadedBytes();

            // The remaining time scales the window by remaining bytes over received bytes, e.g.
            // 8,000 ms × 20,000,000 / 4,000,000 = 40,000 ms, shown as "00:00:40".
            long estimate = (downloadPeriod* bytesToDownload) / totalBytesDownloaded;

            timeEstimate = getFormattedTime(estimate);
        }

        return new Pair<>(convertBytesToStringRepresentation(bytesPerSecond) + "/s", timeEstimate);
    }

    /**
     * Turns milliseconds into zero-padded hh:mm:ss, e.g. 3,725,000 ms is 3,725 s, giving
     * "01:02:05"; hours are not wrapped, so 100 hours print as "100".
     */
    String getFormattedTime(long time)
    {
        // Builds the pattern "%02d" by escaping the percent sign.
        String format = String.format("%%0%dd", 2);
        long elapsedTime = time / 1000;
        String seconds = String.format(format, elapsedTime % 60);
        String minutes = String.format(format, (elapsedTime % 3600) / 60);
        String hours = String.format(format, elapsedTime / 3600);

        return hours + ":" + minutes + ":" + seconds;
    }



    /**
     * Picks the first unit whose divider does not exceed the value, from largest to smallest, e.g.
     * 1,572,864 bytes gives "1.5 MB"; values of zero or below match nothing and return "0 B".
     */
    String convertBytesToStringRepresentation(long value)
    {
        long[] dividers = new long[] { TERRA, GIGA, MEGA, KILO, 1 };
        String[] units = new String[] { "TB", "GB", "MB", "KB", "B" };


        String result = null;

        for (int i = 0; i < dividers.length; i++)
        {
            final long divider = dividers[i];
            if (value >= divider)
            {
                result = format(value, divider, units[i]);
                break;
            }
        }

        if (result == null) {
            result = "0 B";
        }
        return result;
    }

    /**
     * Divides only when the divider exceeds 1, so 512 bytes print as "512 B"; the pattern allows
     * one decimal at most and groups thousands following the default locale.
     */
    String format(long value, long divider, String unit)
    {
        final double result = divider > 1 ? (double) value / divider : value;

        DecimalFormat decimalFormat = new DecimalFormat("#,##0.#");

        return decimalFormat.format(result) + " " + unit;
    }

    /**
     * Caches one row's views so recycled rows skip repeated lookups; boundResource is the only
     * field that changes per bind.
     */
    class Holder
    {
        ImageView arrowImage;
        TextView downloadSizeText;
        TextView downloadNameText;
        ImageView buyImage;
        TextView price;


        RelativeLayout middleLayout;
        ImageView startPauseImage;
        ProgressBar pbProgress;
        ImageView cancelImage;

        TextView stateText;

        ProgressBar progressBar;

        RelativeLayout progressDetailsLayout;
        TextView percentageText;
        TextView timeLeftText;
        TextView speedText;

        DownloadResource boundResource;

        public Holder (View view)
        {
            arrowImage = (ImageView)view.findViewById(R.id.arrow);
            downloadSizeText = (TextView)view.findViewById(R.id.package_size);
            downloadNameText = (TextView)view.findViewById(R.id.package_name);

            middleLayout = (RelativeLayout)view.findViewById(R.id.middle_layout);
            startPauseImage = (ImageView)view.findViewById(R.id.start_pause);
            pbProgress = (ProgressBar) view.findViewById(R.id.pbProgress);
            cancelImage = (ImageView)view.findViewById(R.id.cancel);

            stateText = (TextView)view.findViewById(R.id.current_state);

            progressBar = (ProgressBar)view.findViewById(R.id.download_progress);

            progressDetailsLayout = (RelativeLayout)view.findViewById(R.id.progress_details);
            percentageText = (TextView)view.findViewById(R.id.percentage);
            timeLeftText = (TextView)view.findViewById(R.id.time_left);
            speedText = (TextView)view.findViewById(R.id.speed);

            buyImage = view.findViewById(R.id.dollar);
            price = view.findViewById(R.id.price);
        }
    }
}
