/*
 * Holds one book's record as a serializable bean. It carries catalogue details copied from a
 * BookObject, local state such as download flags, the current chapter and a chapter list, and
 * affiliate link details. The affiliate setters normalise their input: null, empty or any-case
 * "null" becomes a fixed placeholder, and bare server addresses get a scheme.
 * hasValidAffiliatedDetails reads back those normalised values. The copy constructor goes through
 * those setters, so a book built from a BookObject already holds normalised affiliate values.
 */
package com.obdatra.app.Model.CustomObjects;

import java.io.Serializable;
import java.util.ArrayList;

public class PurchasedBookObject implements Serializable
{
    /**
     * Local record id; the BookObject constructor never assigns it, so it keeps the Java default
     * of 0 until setId is called.
     */
    private long id;
    /**
     * Filled from BookObject.getBookId() by the copy constructor.
     */
    private long serverId;
    private String bookName;
    private String authorName;
    private String isbn;
    private String serverImageUrl;
    /**
     * Starts empty in both constructors and changes only through setLocalImageUrl.
     */
    private String localImageUrl;
    private String duration;
    private String narrator;
    private String description;
    /**
     * Starts empty in both constructors; only setDecryptionKey gives it a value.
     */
    private String decryptionKey;
    private String timeStamp;
    private String affiliatedLink;
    private String affiliatedIconServerUrl;
    private String affiliatedLinkText;
    /**
     * Unlike the link and server icon fields, its setter stores "" rather than "null" for absent
     * input, which is why hasValidAffiliatedDetails tests for both.
     */
    private String affiliatedIconLocalUrl;

    /**
     * version starts at 0 in both constructors, while serverVersion comes from the BookObject; as
     * Integer, either can hold null if a setter is given null.
     */
    private Integer version;
    private Integer serverVersion;
    private long currentChapter;

    private boolean isUpdated;
    private boolean isDownloaded;
    private boolean isDownloadInProgress;
    private boolean isPublic;
    private ArrayList<ChapterObject> chapterList;

    /**
     * Gives the text fields it sets empty strings and creates a fresh list, so their getters
     * return non-null values on a new object.
     */
    public PurchasedBookObject()
    {
        this.id = 0;
        this.serverId = 0;
        this.bookName = "";
        this.authorName = "";
        this.isbn = "";
        this.serverImageUrl = "";
        this.localImageUrl = "";
        this.duration = "";
        this.narrator = "";
        this.description = "";
        this.decryptionKey = "";
        this.timeStamp = "";
        this.affiliatedLink = "";
        this.affiliatedIconServerUrl = "";
        this.affiliatedLinkText = "";
        this.version = 0;
        this.serverVersion = 0;
        this.currentChapter = 0;
        this.isUpdated = false;
        this.isDownloaded = false;
        this.isDownloadInProgress = false;
        this.isPublic = false;
        this.chapterList = new ArrayList<>();
    }

    /**
     * Copies the catalogue fields from the book; local state starts empty, zero or false, and the
     * chapter list starts empty rather than being taken from the book.
     */
    public PurchasedBookObject(BookObject book)
    {
        this.serverId = book.getBookId();
        this.bookName = book.getBookName();
        this.authorName = book.getAuthorName();
        this.isbn = book.getIsbn();
        this.serverImageUrl = book.getBookImage();
        this.localImageUrl = "";
        this.duration = book.getDuration();
        this.narrator = book.getNarratedBy();
        this.description = book.getDescription();
        this.decryptionKey = "";
        this.timeStamp = "";
        // Using the setters instead of direct assignment normalises the link and server icon URL
        // on the way in; the link text is stored as given.
        this.setAffiliatedLink(book.getAffiliatedLink());
        this.setAffiliatedIconServerUrl(book.getAffiliatedIconServerUrl());
        this.setAffiliatedLinkText(book.getAffiliatedLinkText());
        this.affiliatedIconLocalUrl = "";
        this.version = 0;
        this.serverVersion = book.getVersion();
        this.currentChapter = 0;
        this.isUpdated = false;
        this.isDownloaded = false;
        this.isDownloadInProgress = false;
        // isPublic mirrors the book's public-domain flag.
        this.isPublic = book.isPublicDomain();
        this.chapterList = new ArrayList<>();
    }

    public long getId() {
        return id;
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

    public String getBookName() {
        return bookName;
    }

    public void setBookName(String bookName) {
        this.bookName = bookName;
    }

    public String getAuthorName() {
        return authorName;
    }

    public void setAuthorName(String authorName) {
        this.authorName = authorName;
    }

    public String getIsbn() {
        return isbn;
    }

    public void setIsbn(String isbn) {
        this.isbn = isbn;
    }

    public String getServerImageUrl() {
        return serverImageUrl;
    }

    public void setServerImageUrl(String serverImageUrl) {
        this.serverImageUrl = serverImageUrl;
    }

    public String getLocalImageUrl() {
        return localImageUrl;
    }

    public void setLocalImageUrl(String localImageUrl) {
        this.localImageUrl = localImageUrl;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getNarrator() {
        return narrator;
    }

    public void setNarrator(String narrator) {
        this.narrator = narrator;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDecryptionKey() {
        return decryptionKey;
    }

    public void setDecryptionKey(String encryptionKey) {
        this.decryptionKey = encryptionKey;
    }

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    public boolean isUpdated() {
        return isUpdated;
    }

    public void setUpdated(boolean updated) {
        isUpdated = updated;
    }

    public boolean isDownloaded() {
        return isDownloaded;
    }

    public void setDownloaded(boolean downloaded) {
        isDownloaded = downloaded;
    }

    public boolean isPublic() {
        return isPublic;
    }

    public void setPublic(boolean aPublic) {
        isPublic = aPublic;
    }

    public ArrayList<ChapterObject> getChapterList() {
        return chapterList;
    }

    /**
     * Stores the given list reference itself, so later changes made through that list or through
     * getChapterList show up in this object.
     */
    public void setChapterList(ArrayList<ChapterObject> chapterList) {
        this.chapterList = chapterList;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public long getCurrentChapter() {
        return currentChapter;
    }

    public void setCurrentChapter(long currentChapter) {
        this.currentChapter = currentChapter;
    }

    public Integer getServerVersion() {
        return serverVersion;
    }

    public void setServerVersion(Integer serverVersion) {
        this.serverVersion = serverVersion;
    }

    public boolean isDownloadInProgress() {
        return isDownloadInProgress;
    }

    public void setDownloadInProgress(boolean downloadInProgress) {
        isDownloadInProgress = downloadInProgress;
    }

    public String getAffiliatedLink() {
        return affiliatedLink;
    }

    public void setAffiliatedLink(String affiliatedLink) {
        // Absent input is null, empty, or the text "null" in any case, such as "NULL".
        if(affiliatedLink != null && !affiliatedLink.equalsIgnoreCase("null") && !affiliatedLink.isEmpty())
        {
            if(affiliatedLink.startsWith("https://") || affiliatedLink.startsWith("http://"))
                this.affiliatedLink = affiliatedLink;
            else
            {
                this.affiliatedLink = "http://" + affiliatedLink;
            }
        }
        else
        {
            // Stores the string "null", not a Java null, so once this setter has run,
            // getAffiliatedLink never returns null.
            this.affiliatedLink = "null";
        }
    }

    public String getAffiliatedIconServerUrl()
    {
        return affiliatedIconServerUrl;
    }

    public void setAffiliatedIconServerUrl(String affiliatedIconServerUrl) {
        if(affiliatedIconServerUrl != null && !affiliatedIconServerUrl.equalsIgnoreCase("null") && !affiliatedIconServerUrl.isEmpty())
        {
            if(affiliatedIconServerUrl.startsWith("https://") || affiliatedIconServerUrl.startsWith("http://"))
                this.affiliatedIconServerUrl = affiliatedIconServerUrl;
            else
            {
                this.affiliatedIconServerUrl = "http://" + affiliatedIconServerUrl;
            }
        }
        else
        {
            this.affiliatedIconServerUrl = "null";
        }

    }

    public String getAffiliatedLinkText() {
        return affiliatedLinkText;
    }

    public void setAffiliatedLinkText(String affiliatedLinkText) {
        this.affiliatedLinkText = affiliatedLinkText;
    }

    public String getAffiliatedIconLocalUrl() {
        return affiliatedIconLocalUrl;
    }

    public void setAffiliatedIconLocalUrl(String affiliatedIconLocalUrl) {
        // Absent input becomes "" here instead of "null"; any other value is kept as is with no
        // scheme added.
        if(affiliatedIconLocalUrl != null && !affiliatedIconLocalUrl.equalsIgnoreCase("null") && !affiliatedIconLocalUrl.isEmpty())
        {
            this.affiliatedIconLocalUrl = affiliatedIconLocalUrl;
        }
        else
        {
            this.affiliatedIconLocalUrl = "";
        }
    }

    /**
     * Returns true only when the link, the local icon path and the link text all hold real values;
     * the server icon URL is not checked. Example: a book just built from a BookObject has a local
     * icon of "", so this returns false until setAffiliatedIconLocalUrl is given a path.
     */
    public boolean hasValidAffiliatedDetails()
    {
        boolean hasValid = true;

        // The "null" test matches the placeholder that setAffiliatedLink writes for absent links.
        if(affiliatedLink == null || affiliatedLink.equalsIgnoreCase("null") || affiliatedLink.isEmpty())
            hasValid = false;

        if(affiliatedIconLocalUrl == null || affiliatedIconLocalUrl.equalsIgnoreCase("null") || affiliatedIconLocalUrl.isEmpty())
            hasValid = false;

        // The link text has no normalising setter, so a raw null or "null" from the source is
        // caught here.
        if(affiliatedLinkText == null || affiliatedLinkText.equalsIgnoreCase("null") || affiliatedLinkText.isEmpty())
            hasValid = false;

        return hasValid;
    }
}
