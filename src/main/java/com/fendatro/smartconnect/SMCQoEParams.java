package com.fendatro.smartconnect;

/**
 * Class which represents QoE threshold values.
 */
public class SMCQoEParams {
    /**
     * All thresholds are final and set once in the constructor. Note the constructor order:
     * latency, packet loss, download, upload.
     */
    private final int mLatency;
    private final int mPacketLoss;
    private final int mDownloadSpeed;
    private final int mUploadSpeed;

    public SMCQoEParams(int latency, int packetLoss, int downloadSpeed, int uploadSpeed) {
        mLatency = latency;
        mPacketLoss = packetLoss;
        mDownloadSpeed = downloadSpeed;
        mUploadSpeed = uploadSpeed;
    }

    /**
     * Returns latency threshold.
     *
     * @return latency threshold value
     */
    public int getLatencyThreshold() {
        return mLatency;
    }

    /**
     * Returns upload speed threshold.
     *
     * @return upload speed threshold
     */
    public int getUploadSpeedThreshold() {
        return mUploadSpeed;
    }

    /**
     * Returns download speed threshold.
     *
     * @return download speed threshold
     */
    public int getDownloadSpeedThreshold() {
        return mDownloadSpeed;
    }

    /**
     * Returns packet loss threshold.
     *
     * @return packet loss threshold value
     */
    public int getPacketLossThreshold() {
        return mPacketLoss;
    }

    @Override
    public String toString() {
        // Example output: latency 100, packet loss 2, download 500 and upload 200 give
        // "Latency:100, PacketLoss:2, DownloadSpeed:500, UploadSpeed:200".
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append("Latency").append(":").append(Integer.toString(mLatency));
        strBuilder.append(", ");
        strBuilder.append("PacketLoss").append(":").append(Integer.toString(mPacketLoss));
        strBuilder.append(", ");
        strBuilder.append("DownloadSpeed").append(":").append(Integer.toString(mDownloadSpeed));
        strBuilder.append(", ");
        strBuilder.append("UploadSpeed").append(":").append(Integer.toString(mUploadSpeed));
        return strBuilder.toString();
    }
}
