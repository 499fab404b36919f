package com.adobe.aem.guides.service.request;

/**
 * An internal request that failed, or whose response status was not acceptable; then it holds
 * the response body and status.
 */
public class RequestException extends Exception {

    private final String content;
    private final int status;

    public RequestException(String message) {
        this(message, null, 0);
    }

    public RequestException(String message, Throwable cause) {
        super(message, cause);
        this.content = null;
        this.status = 0;
    }

    public RequestException(String message, String content, int status) {
        super(message);
        this.content = content;
        this.status = status;
    }

    /** The body of the response that was not acceptable, or null. */
    public String getContent() {
        return content;
    }

    /** The status of the response that was not acceptable, or 0. */
    public int getStatus() {
        return status;
    }
}
