package com.tallatia.mobile.core.http;

/**
 * Per-request flags passed to TallatiaOkHttp.query. Calls in this client pass null instead when they
 * need none.
 */
public class TallatiaHttpOptions{
    public boolean usePostData;
    public boolean followRedirects;
    public boolean isAsyncCall = false;
    /**
     * This is null until setProtocolContentType is called.
     */
    private String protocolContentType;
    public boolean hideRawPostData;
    public boolean isEventTracking = false;

    public void setProtocolContentType(String protocolContentType) {
        this.protocolContentType = protocolContentType;
    }
    public String getProtocolContentType(){
        return this.protocolContentType;
    }
}
