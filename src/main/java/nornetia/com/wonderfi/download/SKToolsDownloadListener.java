/*
 * Callbacks through which a downloader reports a map item's pause, progress, storage shortage,
 * connection loss, and install start and end. It also reports the cancellation of one country or
 * of all downloads.
 */
package nornetia.com.wonderfi.download;

public interface SKToolsDownloadListener {
    void onDownloadCancelled(String countryName);

    void onDownloadPaused(SKToolsDownloadItem item);

    void onDownloadProgress(SKToolsDownloadItem item);

    void onNotEnoughMemoryOnCurrentStorage(SKToolsDownloadItem item);

    void onInternetConnectionFailed(SKToolsDownloadItem item, boolean isResumingAvailable);

    void onInstallStarted(SKToolsDownloadItem item);

    void onInstallFinished(SKToolsDownloadItem item);

    void onAllDownloadsCancelled();
}
