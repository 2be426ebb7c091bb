package com.seltalor.downloader.Model;

/**
 * One file to download: the chapter's server id, where it comes from and where it is saved.
 */
public class DownloadObject {
    private long id;
    private String sourceUrl;
    private String destinationUrl;
    private boolean downloaded;

    public DownloadObject(long id, String sourceUrl, String destinationUrl) {
        this.id = id;
        this.sourceUrl = sourceUrl;
        this.destinationUrl = destinationUrl;
        this.downloaded = false;
    }

    public long getId() {
        return id;
    }

    public String getSourceUrl() {
        return sourceUrl;
    }

    public String getDestinationUrl() {
        return destinationUrl;
    }

    public boolean getDownloaded() {
        return downloaded;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }
}
