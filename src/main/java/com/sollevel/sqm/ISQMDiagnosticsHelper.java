package com.sollevel.sqm;

/**
 * Collects the traces that go into the diagnostics of an SQM connection record.
 */
public interface ISQMDiagnosticsHelper
{
    void addAuthDiscoveryAttemptTrace(String url, String response);

    void addAuthLoginPollTrace(String url, String response);

    void addAuthLoginUrlTrace(String loginUrl);

    void addErrorTrace(String code, String detail);

    void addAmIOnTrace(String url, String userAgent, String responseData, int statusCode, boolean proxyUsed);

    void setGisReplyMessage(String gisReplyMessage);
}
