/*
 * Holds the backend REST endpoints, each built by appending a path to BASE_URL when the class
 * loads, so changing BASE_URL moves every endpoint together. Some entries end in "/" or
 * "?IdList=", and callers must append an id or id list directly to them.
 */
package com.obdatra.app.Model.Constants;

public class APIConstants {
    public final static String API_ERROR_RESPONSE = "Api Error Response";
    public final static String BASE_URL = "http://service.example/ObdaTra/api/";
    /**
     * Ends with the query key, so the caller appends the id list, giving BASE_URL +
     * "GetBookChapterVersion/?IdList=" + ids.
     */
    public final static String GET_VERSIONS_FOR_BOOKS_AND_CHAPTERS = BASE_URL + "GetBookChapterVersion/?IdList=";
    public final static String GET_VERSIONS_FOR_BOOKS = BASE_URL + "GetBookVersion/?IdList=";
    public final static String SAVE_DEVICE_DETAILS = BASE_URL + "Device";
    public final static String BUY_BOOK = BASE_URL + "PurchaseFreeBook";
    public final static String GET_ALL_LANGUAGES = BASE_URL + "Language";
    public final static String GET_ALL_CATEGORIES = BASE_URL + "Category";
    public final static String GET_ALL_POPULAR_BOOKS = BASE_URL + "PopularBooks";
    public final static String GET_ALL_NEW_BOOKS = BASE_URL + "NewBooks";
    public final static String GET_ALL_BOOKS_BY_CATEGORY = BASE_URL + "BooksByCategory";
    public final static String GET_BOOK_BY_ID = BASE_URL + "BookById";
    /**
     * The trailing slash means the caller appends an id as the last path segment; the same applies
     * to the stream, download and encryption-key URLs below.
     */
    public final static String GET_CHAPTER_LIST = BASE_URL + "FreeBookMedia/";
    public final static String DASHBOARD_SEARCH = BASE_URL + "SearchBookForMobile";
    public final static String DASHBOARD_SEARCH_BY_CATEGORY = BASE_URL + "SearchBooksByCategory";
    public final static String GET_PURCHASED_BOOKS = BASE_URL + "PurchasedBook";
    public final static String GET_CHAPTER_WISE_AUDIO = BASE_URL + "StreamBook/";
    public final static String GET_DOWNLOAD_LINK = BASE_URL + "DownloadBook/";
    public final static String GET_ENCRYPTION_KEY = BASE_URL + "EncryptionKey/";
    public final static String SEND_FEEDBACK = BASE_URL + "Feedback";
    /**
     * This is a plain topic name, not a URL, and is not prefixed with BASE_URL.
     */
    public final static String SUBSCRIPTION_TOPIC = "book";
    public final static String PLAYER_DYNAMIC_LINK = BASE_URL + "PlayerLink";
}
