package com.fendatro.smartconnect.connection.speedtest;

import java.util.concurrent.TimeUnit;

final class DataHelper {

    private DataHelper() {
    }

    /**
     * @return the rate in bytes per second, 0 if no time was taken
     */
    static double calculate(long dataBytes, long timeInNano) {
        if (timeInNano <= 0) {
            return 0;
        }
        return dataBytes * (double) TimeUnit.SECONDS.toNanos(1) / timeInNano;
    }
}
