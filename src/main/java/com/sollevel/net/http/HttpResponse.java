/*
 * Serializable record of one HTTP exchange: request URL, method and id, raw status code and
 * message, headers as a map and as Apache BasicHeader objects, body, timestamps, content metadata,
 * any Throwable, and the raw input stream. Most setters are package-private, so only code in this
 * package can fill most fields; public getters expose all of them. A few setters (headers, body,
 * response code, throwable) are public. mUrl is final and is fixed by whichever constructor runs,
 * while every other field stays at its Java default until set. getResponseCode folds the redirect
 * statuses together on read; the raw code itself is never exposed.
 */
package com.sollevel.net.http;

import java.io.InputStream;
import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicHeader;

public class HttpResponse implements Serializable {

    /**
     * A fixed serialVersionUID lets serialized instances be read back as long as the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 5847719786957029870L;
    private String mTargetUri;
    private String mResponseMessage;
    private String mRequestMethod;
    /**
     * Holds the status exactly as set; folding of redirect codes happens only in getResponseCode.
     */
    private int mResponseCode;
    private Map<String, List<String>> mHeaderFields;
    private Map<String, List<String>> mRequestProperties;
    private String mResponseBody;
    private BasicHeader[] mApacheHeaders;
    private long mIfModifiedSince;
    private long mDate;
    private long mLastModified;
    private long mExpiration;
    private int mContentLength;
    private String mContentEncoding;
    private String mContentType;
	/**
	 * The URL the request was made to; mTargetUri is a separate field with its own setter.
	 */
	private final String mUrl;
	private Throwable mThrowable;
    /**
     * Like every field here it is not transient, so serializing an instance succeeds only if each
     * non-null field value, including this stream, is itself serializable.
     */
    private InputStream mInputStream;
    private int mRequestId;
     
    /**
     * Only the URL is set; the request id stays 0 and the method null until their setters are
     * called.
     */
    public HttpResponse(String requestURL) {
    	mUrl = requestURL;
    }
    
    /**
     * The method is stored as its toString() text; passing a null method throws
     * NullPointerException.
     */
    protected HttpResponse(int requestId, AsyncHttpClient.Method method, String url) {
    	mRequestId = requestId;
    	mRequestMethod = method.toString();
    	mUrl = url;
    }

    public int getRequestId() {
        return mRequestId;
    }
    
    public String getContentEncoding() {
        return mContentEncoding;
    }

    public int getContentLength() {
        return mContentLength;
    }

    public String getContentType() {
        return mContentType;
    }

    public long getDate() {
        return mDate;
    }

    public long getExpiration() {
        return mExpiration;
    }

	/**
	 * Returns the stored map reference itself, so callers and this object share the same map.
	 */
	public Map<String, List<String>> getHeaderFields() {
        return mHeaderFields;
    }

    public BasicHeader[] getApacheHeaders() {
        return mApacheHeaders;
    }

    public long getIfModifiedSince() {
        return mIfModifiedSince;
    }

    public long getLastModified() {
        return mLastModified;
    }

    public String getResponseMessage() {
        return mResponseMessage;
    }

    public String getRequestMethod() {
        return mRequestMethod;
    }

	public Map<String, List<String>> getRequestProperties() {
        return mRequestProperties;
    }

    public String getResponseBody() {
        return mResponseBody;
    }

    /**
     * All redirect codes are reported as 302.
     */
    public int getResponseCode() {
    	// Worked cases: a stored 307 returns 302, 301 returns 302, 304 is not listed and returns
    	// 304, and 200 returns 200.
    	int actualResponseCode;
        switch(mResponseCode) {
            case 301:
            case 302:
            case 303:
            case 307:
            case 308:
            	actualResponseCode = 302;
            	break;
            default:
            	actualResponseCode = mResponseCode;
        }
        return actualResponseCode;
    }
    
    public String getTargetUri() {
        return mTargetUri;
    }
    
	public Throwable getThrowable() {
		return mThrowable;
	}
	
	public String getURL() {
        return mUrl;
    }

    /**
     * Returns the stored stream as is; it is never read or closed by this class.
     */
    public InputStream getInputStream() {
        return mInputStream;
    }
    
    void setRequestId(int id) {
        mRequestId = id;
    }
    
    void setContentEncoding(String contentEncoding) {
        mContentEncoding = contentEncoding;
    }

    void setContentLength(int contentLength) {
        mContentLength = contentLength;
    }

    void setContentType(String contentType) {
        mContentType = contentType;
    }

    void setDate(long date) {
        mDate = date;
    }

    void setExpiration(long expiration) {
        mExpiration = expiration;
    }

    public void setHeaderFields(Map<String, List<String>> headerFields) {
        mHeaderFields = headerFields;
    }

    void setApacheHeaders(BasicHeader[] apacheHeaders) {
        mApacheHeaders = apacheHeaders;
    }

    void setIfModifiedSince(long IfModifiedSince) {
        mIfModifiedSince = IfModifiedSince;
    }

    void setLastModified(long lastModified) {
        mLastModified = lastModified;
    }

    void setResponseMessage(String responseMessage) {
        mResponseMessage = responseMessage;
    }

    void setRequestMethod(String requestMethod) {
        mRequestMethod = requestMethod;
    }

	void setRequestProperties(Map<String, List<String>> properties) {
        mRequestProperties = properties;
    }

    /**
     * Stores the stream without reading, wrapping or closing it; whoever consumes it owns closing
     * it.
     */
    void setRawInputStream(InputStream in) {
        mInputStream = in;
    }
 
    public void setResponseBody(String responseBody) {
        mResponseBody = responseBody;
    }
    
    /**
     * Public, unlike most setters here; it stores the raw code and the redirect mapping is applied
     * only when read.
     */
    public void setResponseCode(int responseCode) {
        mResponseCode = responseCode;
    }

    void setTargetUri(String targetUri) {
        mTargetUri = targetUri;
    }

	public void setThrowable(Throwable throwable) {
		mThrowable = throwable;
	}
    
}
