/*
 * A serializable bean for one chapter: its own id, its server id and its book's server id, name,
 * remote and local file locations, version, order, a download flag and a chapter position. The
 * no-argument constructor leaves the three strings empty and the numbers at zero. The two-argument
 * form reuses it, then sets only the server id and name.
 */
package com.obdatra.app.Model.CustomObjects;

import java.io.Serializable;

public class ChapterObject implements Serializable
{
    private long id;
    private long serverId;
    private long bookServerId;
    private String chapterName;
    private String downloadUrl;
    private String localUrl;
    private int version;
    /**
     * order and chapterPosition are separate ints, and neither setter changes the other.
     */
    private int order;
    /**
     * False until setDownloaded(true); nothing here checks that a file exists at localUrl.
     */
    private boolean downloaded;
    private int chapterPosition;

    public ChapterObject()
    {
        this.chapterName = "";
        this.downloadUrl = "";
        this.localUrl = "";
    }

    /**
     * Used for the "All Chapters" placeholder, whose server id of 0 matches no real chapter.
     */
    public ChapterObject(long serverId, String chapterName)
    {
        // Delegating first keeps downloadUrl and localUrl empty instead of null for the
        // placeholder.
        this();
        this.serverId = serverId;
        this.chapterName = chapterName;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getServerId() {
        return serverId;
    }

    public void setServerId(long serverId) {
        this.serverId = serverId;
    }

    public long getBookServerId() {
        return bookServerId;
    }

    public void setBookServerId(long bookServerId) {
        this.bookServerId = bookServerId;
    }

    public String getChapterName() {
        return chapterName;
    }

    public void setChapterName(String chapterName) {
        this.chapterName = chapterName;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getLocalUrl() {
        return localUrl;
    }

    public void setLocalUrl(String localUrl) {
        this.localUrl = localUrl;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    public int getChapterPosition() {
        return chapterPosition;
    }

    public void setChapterPosition(int chapterPosition) {
        this.chapterPosition = chapterPosition;
    }
}
