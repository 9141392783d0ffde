/*
 * Carries the description of one downloadable resource: its URL, display name, byte length, a raw
 * header string, cookie, source page URL, a key, optional width and height, a header map and a
 * content type. The constructors fill the core request fields, and the rest are set afterwards
 * through setters. The list-taking constructor turns several URLs into one parent whose subs hold
 * a child entry per URL, while the other constructors leave subs null. Instances are Serializable,
 * so any map or list stored in them must also be serializable for serialization to succeed.
 */
package me.vd.lib.download.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DownloadData implements Serializable {
    private String resourceName;
    private long contentLength;
    private String downloadUrl;
    private String headerString;
    private String cookie;
    private String webPageUrl;
    private String contentType;
    private String key;
    /**
     * Null after the six- and seven-argument constructors. The list constructor always makes it a
     * non-null list, which stays empty unless more than one URL was given, so callers must
     * null-check it before iterating.
     */
    private List<DownloadData> subs;

    private int width;
    private int height;
    /**
     * Holds the reference passed in and is separate from headerString; nothing here keeps the two
     * in step.
     */
    private Map<String, String> downloadHeaders;

    public List<DownloadData> getSubs() {
        return subs;
    }

    /**
     * Leaves key, subs, contentType, width, height and downloadHeaders at their defaults of null
     * or 0.
     */
    public DownloadData(long contentLength, String resourceName, String downloadUrl,
                        String headerString, String cookie, String webPageUrl) {
        this.contentLength = contentLength;
        this.resourceName = resourceName;
        this.downloadUrl = downloadUrl;
        this.headerString = headerString;
        this.cookie = cookie;
        this.webPageUrl = webPageUrl;
    }

    public void setDownloadHeaders(Map<String, String> headers) {
        this.downloadHeaders = headers;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public Map<String, String> getDownloadHeaders() {
        return downloadHeaders;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public DownloadData(long contentLength, String resourceName, String downloadUrl,
                        String headerString, String cookie, String webPageUrl, String key) {
        this.contentLength = contentLength;
        this.resourceName = resourceName;
        this.downloadUrl = downloadUrl;
        this.headerString = headerString;
        this.cookie = cookie;
        this.webPageUrl = webPageUrl;
        this.key = key;
    }

    /**
     * A null list leaves downloadUrl null and subs empty. A non-null list must contain at least
     * one URL, because its first element is read unconditionally.
     */
    public DownloadData(long contentLength, String resourceName, List<String> downloadUrlList,
                        String headerString, String cookie, String webPageUrl, String key) {
        this.contentLength = contentLength;
        this.resourceName = resourceName;
        this.headerString = headerString;
        this.cookie = cookie;
        this.webPageUrl = webPageUrl;
        this.key = key;
        this.subs = new ArrayList<>();
        if (downloadUrlList != null) {
            this.downloadUrl = downloadUrlList.get(0);
            if (downloadUrlList.size() > 1) {
                // With more than one URL, every entry, the first included, becomes a child with
                // length 0 and empty strings. For example, [a, b] gives downloadUrl a and subs for
                // a and b, so the first URL appears both on the parent and as the first child.
                for (String cell : downloadUrlList) {
                    subs.add(new DownloadData(0, "", cell, "", "", "", ""));
                }
            } else {
                // A one-element list sets only the parent URL and leaves subs empty.
                this.downloadUrl = downloadUrlList.get(0);
            }
        }
    }

    @Override
    public String toString() {
        // Width, height, downloadHeaders and subs are not included in this text.
        return "DownloadData-- downloadUrl: " + downloadUrl +
                ", resourceName: " + resourceName +
                ", contentLength: " + contentLength +
                ", contentType: " + contentType +
                ", webPageUrl: " + webPageUrl +
                ", header: " + headerString +
                ", cookie: " + cookie +
                ", key: " + key;
    }

    public long getContentLength() {
        return contentLength;
    }

    public void setContentLength(long contentLength) {
        this.contentLength = contentLength;
    }

    public String getResourceName() {
        return resourceName;
    }

    public void setResourceName(String resourceName) {
        this.resourceName = resourceName;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getHeaderString() {
        return headerString;
    }

    public void setHeaderString(String headerString) {
        this.headerString = headerString;
    }

    public String getCookie() {
        return cookie;
    }

    public void setCookie(String cookie) {
        this.cookie = cookie;
    }

    public String getWebPageUrl() {
        return webPageUrl;
    }

    public void setWebPageUrl(String webPageUrl) {
        this.webPageUrl = webPageUrl;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }
}
