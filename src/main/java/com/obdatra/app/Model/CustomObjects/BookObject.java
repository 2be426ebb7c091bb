/*
 * A serializable bean for one store book: identifiers, display text, links, prices, narration
 * details, a version and two flags, each reached through plain accessors. Numeric and boolean
 * fields start at zero and false. Every string field starts as the empty string, so a freshly
 * built object yields no null text.
 */
package com.obdatra.app.Model.CustomObjects;

import java.io.Serializable;

/**
 * A book as the store lists it. The strings start empty because PurchasedBookObject copies them into
 * NOT NULL columns.
 */
public class BookObject implements Serializable
{
    /**
     * Identifier of the book, 0 until setBookId is called.
     */
    private long bookId;
    private String bookName;
    private String authorName;
    private String isbn;
    private double price;
    private String bookImage;
    private String previewLink;
    private String affiliatedLink;
    private String description;
    /**
     * Kept as text rather than a number; nothing here parses it or relates it to price or
     * finalPrice.
     */
    private String discount;
    /**
     * Set independently of price and discount; this class computes no price from the other two.
     */
    private double finalPrice;
    private String narratedBy;
    /**
     * Stored as text exactly as received; nothing here converts it to a time unit.
     */
    private String duration;
    /**
     * Starts at 0 until setVersion is called; the class itself never compares or increments it.
     */
    private int version;
    /**
     * False by default, so a new object counts as not purchased until setPurchased(true).
     */
    private boolean purchased;
    /**
     * Both affiliate fields start empty like the other strings, so callers can read them without a
     * null check unless a setter stored null.
     */
    private String affiliatedIconServerUrl;
    private String affiliatedLinkText;
    /**
     * False by default and changed only through setPublicDomain.
     */
    private boolean publicDomain;

    public BookObject()
    {
        this.bookName = "";
        this.authorName = "";
        this.isbn = "";
        this.bookImage = "";
        this.previewLink = "";
        this.affiliatedLink = "";
        this.description = "";
        this.discount = "";
        this.narratedBy = "";
        this.duration = "";
        this.affiliatedIconServerUrl = "";
        this.affiliatedLinkText = "";
    }

    public long getBookId() {
        return bookId;
    }

    public void setBookId(long bookId) {
        this.bookId = bookId;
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

    public void setPrice(double price) {
        this.price = price;
    }

    public String getBookImage() {
        return bookImage;
    }

    public void setBookImage(String bookImage) {
        this.bookImage = bookImage;
    }

    public String getPreviewLink() {
        return previewLink;
    }

    public void setPreviewLink(String previewLink) {
        this.previewLink = previewLink;
    }

    public String getAffiliatedLink() {
        return affiliatedLink;
    }

    public void setAffiliatedLink(String affiliatedLink) {
        this.affiliatedLink = affiliatedLink;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDiscount(String discount) {
        this.discount = discount;
    }

    public double getFinalPrice() {
        return finalPrice;
    }

    public void setFinalPrice(double finalPrice) {
        this.finalPrice = finalPrice;
    }

    public String getNarratedBy() {
        return narratedBy;
    }

    public void setNarratedBy(String narratedBy) {
        this.narratedBy = narratedBy;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public boolean isPurchased() {
        return purchased;
    }

    public void setPurchased(boolean purchased) {
        this.purchased = purchased;
    }

    public String getAffiliatedIconServerUrl() {
        return affiliatedIconServerUrl;
    }

    public void setAffiliatedIconServerUrl(String affiliatedIconServerUrl) {
        this.affiliatedIconServerUrl = affiliatedIconServerUrl;
    }

    public String getAffiliatedLinkText() {
        return affiliatedLinkText;
    }

    public void setAffiliatedLinkText(String affiliatedLinkText) {
        this.affiliatedLinkText = affiliatedLinkText;
    }

    public boolean isPublicDomain() {
        return publicDomain;
    }

    public void setPublicDomain(boolean publicDomain) {
        this.publicDomain = publicDomain;
    }
}
