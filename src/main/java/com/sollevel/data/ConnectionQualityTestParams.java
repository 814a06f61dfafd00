package com.sollevel.data;

/**
 * Parameters of one kind of connection quality test: the resource fetched from the download
 * server, the download time limit (ms), the number of bytes to upload and the upload time limit
 * (ms).
 */
public class ConnectionQualityTestParams
{
    private final String mDownloadResource;
    private final long mDownloadTimeout;
    private final int mUploadSize;
    private final long mUploadTimeout;

    public ConnectionQualityTestParams(String downloadResource, long downloadTimeout, int uploadSize, long uploadTimeout)
    {
        mDownloadResource = downloadResource;
        mDownloadTimeout = downloadTimeout;
        mUploadSize = uploadSize;
        mUploadTimeout = uploadTimeout;
    }

    public String getDownloadResource()
    {
        return mDownloadResource;
    }

    public long getDownloadTimeout()
    {
        return mDownloadTimeout;
    }

    public int getUploadSize()
    {
        return mUploadSize;
    }

    public long getUploadTimeout()
    {
        return mUploadTimeout;
    }
}
