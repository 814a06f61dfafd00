package com.fendatro.smartconnect.connection.speedtest;

import java.net.URL;

interface LatencyListenerInterface {

    /**
     * One round-trip time measured, in ms. Called on the task's thread.
     */
    void onLatencyProgress(float latencyTimeInMillis);

    /**
     * Called on the main thread when the test of one server ends.
     *
     * @param latencyOutput ping style summary: "N packets transmitted, M received, P% packet loss,
     *                      time Tms" and "rtt min/avg/max/mdev = a/b/c/d ms"; null on failure
     */
    void onLatencyTestComplete(URL testServer, String latencyOutput, boolean isSuccess);
}
