package com.torratix.pronavangler.http;

/**
 * The status code and body of one HTTP exchange.
 */
public class LocalHttpResponse {
    private final int statusCode;
    private final String content;

    /**
     * Built by PostAuthorizedInformation with status 0 when no response arrived at all.
     */
    public LocalHttpResponse(int statusCode, String content) {
        this.statusCode = statusCode;
        this.content = content;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getContent() {
        return content;
    }
}
