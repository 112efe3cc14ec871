/*
 * Stand-in for the Fetch2 download library (com.tonyodev.fetch2): what to download and where to.
 * The id is derived from both, as Fetch2 does.
 */
package com.tonyodev.fetch2;

/**
 * Keeps only url and file; Fetch2's Request also carries headers and priority.
 */
public class Request {
    private final String url;
    private final String file;

    public Request(String url, String file) {
        this.url = url;
        this.file = file;
    }

    public int getId() {
        return (url + file).hashCode();
    }

    public String getUrl() {
        return url;
    }

    public String getFile() {
        return file;
    }
}
