/*
 * Holds one cached JSON response string and its expiry time in epoch milliseconds.
 */
package com.sollevel.themis.db;

class CachedThemisResponse {
    final long expiryTime;
    final String themisAPResponse;

    CachedThemisResponse(long expiryTime, String themisResponse) {
        this.expiryTime = expiryTime;
        this.themisAPResponse = themisResponse;
    }
}
