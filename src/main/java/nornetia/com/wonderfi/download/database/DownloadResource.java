package nornetia.com.wonderfi.download.database;

import nornetia.com.wonderfi.download.SKToolsDownloadItem;

/**
 * Something that can be downloaded, with its download progress. States: 0 not queued, 1 queued,
 * 2 downloading, 3 paused, 4 downloaded, 5 installing, 6 installed.
 */
public abstract class DownloadResource {
    String code;
    byte downloadState;
    long noDownloadedBytes;
    /** Folder the files are downloaded into. */
    String downloadPath;

    public String getCode() {
        return code;
    }

    public byte getDownloadState() {
        return downloadState;
    }

    public void setDownloadState(byte downloadState) {
        this.downloadState = downloadState;
    }

    public long getNoDownloadedBytes() {
        return noDownloadedBytes;
    }

    public void setNoDownloadedBytes(long noDownloadedBytes) {
        this.noDownloadedBytes = noDownloadedBytes;
    }

    public void setDownloadPath(String downloadPath) {
        this.downloadPath = downloadPath;
    }

    /** The item the download manager downloads for this resource. */
    public abstract SKToolsDownloadItem toDownloadItem();
}
