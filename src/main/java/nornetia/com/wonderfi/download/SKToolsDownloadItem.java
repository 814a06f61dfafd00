package nornetia.com.wonderfi.download;

import java.util.List;

/**
 * One map package to download: its files (steps), downloaded one after the other, and the folder
 * they are installed into. States are those of the download resources: 1 queued, 2 downloading,
 * 3 paused, 4 downloaded, 5 installing, 6 installed.
 */
public class SKToolsDownloadItem {

    /** One file of an item: fetched from url into destinationPath, then unzipped or moved. */
    public static class DownloadStep {
        final String mUrl;
        final String mDestinationPath;
        final long mSize;
        final boolean mUnzip;

        public DownloadStep(String url, String destinationPath, long size, boolean unzip) {
            mUrl = url;
            mDestinationPath = destinationPath;
            mSize = size;
            mUnzip = unzip;
        }
    }

    private final String mItemCode;
    final List<DownloadStep> mSteps;
    final String mInstallPath;
    private volatile byte mDownloadState;
    private volatile long mNoDownloadedBytes;
    private volatile byte mCurrentStepIndex;

    public SKToolsDownloadItem(String itemCode, List<DownloadStep> steps, String installPath, byte downloadState, long noDownloadedBytes) {
        mItemCode = itemCode;
        mSteps = steps;
        mInstallPath = installPath;
        mDownloadState = downloadState;
        mNoDownloadedBytes = noDownloadedBytes;
    }

    public String getItemCode() {
        return mItemCode;
    }

    public byte getDownloadState() {
        return mDownloadState;
    }

    void setDownloadState(byte downloadState) {
        mDownloadState = downloadState;
    }

    public long getNoDownloadedBytes() {
        return mNoDownloadedBytes;
    }

    void setNoDownloadedBytes(long noDownloadedBytes) {
        mNoDownloadedBytes = noDownloadedBytes;
    }

    /** The step the download is at (or starts from). */
    public byte getCurrentStepIndex() {
        return mCurrentStepIndex;
    }

    public void setCurrentStepIndex(byte currentStepIndex) {
        mCurrentStepIndex = currentStepIndex;
    }
}
