/*
 * Collects shared constants: dashboard list types, on/off flags, request codes, broadcast action
 * strings, intent extra keys and notification ids, plus an enum linking notification categories to
 * ints. Many groups reuse the same small numbers (1, 2, 3), so a value only has meaning within its
 * own group. Code should compare against the named constant rather than a literal.
 */
package com.obdatra.app.Model.Constants;

public class GeneralConstants {
    public static final String URI_ALLOWED_CHARACTERS = "@#&=*+-_.,:!?()/~'%";
    public static final String NOTIFICATION_ACTION = "action";
    public static final String NOTIFICATION_TYPE = "notificationType";
    public static final int PUBLIC_DOMAIN_BOOK = 1;
    /**
     * The five dashboard list kinds use distinct values 1 to 5 within this group.
     */
    public final static int DASHBOARD_LIST_POPULAR = 1;
    public final static int DASHBOARD_LIST_NEW = 2;
    public final static int DASHBOARD_LIST_SEARCH = 3;
    public final static int DASHBOARD_LIST_ALL = 4;
    public final static int DASHBOARD_LIST_SELECTIVE = 5;
    public final static int BACK_PRESS = 3000;
    public final static int SPLASH_TIME_OUT = 500;
    public final static int NOTIFICATION_PLAYER_ID = 9;
    /**
     * These store a boolean as an int: 1 for true and 0 for false.
     */
    public final static int FLAG_TRUE = 1;
    public final static int FLAG_FALSE = 0;
    /**
     * These request codes overlap numerically with other groups, so a receiver must know which
     * group a value came from.
     */
    public final static int MYBOOKS_PLAY = 1;
    public final static int MYBOOKS_DOWNLOAD = 2;
    public final static int PURCHASED_CHAPTERS_ONCREATE = 1;
    public final static int PURCHASED_CHAPTERS_ONCLICK_DOWNLOAD = 2;
    public final static int PURCHASED_CHAPTERS_ONCLICK_STREAM = 3;
    public final static int PURCHASED_CHAPTERS_ONCLICK_UPDATE = 4;
    /**
     * Receivers must register for these exact strings. MediaPlaybackServiceManager sends
     * BROADCAST_START_CHAPTER both when a chapter starts and when the last chapter finishes, so a
     * receiver checks isLastChapterFinished to tell the two cases apart.
     */
    public static final String BROADCAST_AFFILIATED_DOWNLOAD = "com.obdatra.pro1.AFFILIATED_DOWNLOAD";
    public static final String BROADCAST_DOWNLOAD_PROGRESS = "com.obdatra.pro1.DOWNLOAD_PROGRESS";
    public static final String BROADCAST_DOWNLOAD_START = "com.obdatra.pro1.DOWNLOAD_START";
    public static final String BROADCAST_DOWNLOAD_CANCEL = "com.obdatra.pro1.DOWNLOAD_CANCEL";
    public static final String BROADCAST_DOWNLOAD_STATUS = "com.obdatra.pro1.DOWNLOAD";
    public static final String BROADCAST_START_CHAPTER = "com.obdatra.pro1.START_CHAPTER";
    public static final String BROADCAST_AUDIO_CONTROL = "com.obdatra.pro1.AUDIO_CONTROL";
    public static final String BROADCAST_AUDIO_PREPARED = "com.obdatra.pro1.AUDIO_PREPARED";
    public static final String BROADCAST_AUDIO_ERROR = "com.obdatra.pro1.AUDIO_ERROR";
    public static final String BROADCAST_AUDIO_TOGGLE = "com.obdatra.pro1.AUDIO_TOGGLE";
    public static final String BROADCAST_AUDIO_COMPLETE = "com.obdatra.pro1.AUDIO_COMPLETE";
    /**
     * These are key names for intent extras and bundle entries, so the sender and reader must use
     * the same constant.
     */
    public static final String PURCHASEDBOOK_UPDATE_FLAG = "isForUpdate";
    public static final String PURCHASEDBOOK_SERVER_ID = "bookServerId";
    public static final String REQUEST_ID = "requestId";
    public static final String DOWNLOAD_PROGRESS_VALUES = "value";
    public static final String DOWNLOAD_PROGRESS_INDEX = "index";
    public static final String AFFILIATED_ICON_LOCAL_URL = "localUrl";
    public static final String AFFILIATED_ICON_SERVER_URL = "serverUrl";
    public static final int PURCHASED_BOOKS_SIZE = 100;
    public static final int LIKE_DIALOG_COUNT = 5;
    /**
     * These are codes for notification player actions, with the values 1 (toggle), 2 (play) and 3
     * (pause).
     */
    public static final int NOTIFICATION_ACTION_PLAY_PAUSE = 1;
    public static final int NOTIFICATION_ACTION_PLAY = 2;
    public static final int NOTIFICATION_ACTION_PAUSE = 3;
    /**
     * These category values feed the NOTIFICATIONS enum below: 1 download, 2 player, 3 push and 4
     * general.
     */
    public static final int NOTIFICATION_PLAYER = 2;
    public static final int NOTIFICATION_PUSH = 3;
    public static final int NOTIFICATION_GENERAL = 4;
    public static final int NOTIFICATION_DOWNLOAD = 1;
    public static final int NOTIFICATION_DOWNLOAD_ID = 2;

    /**
     * Each constant carries the int from the fields above, so Player.getId() returns 2 and
     * General.getId() returns 4.
     */
    public enum NOTIFICATIONS {
        Download(NOTIFICATION_DOWNLOAD), Player(NOTIFICATION_PLAYER), Push(NOTIFICATION_PUSH), General(NOTIFICATION_GENERAL);

        private final int id;

        NOTIFICATIONS(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }
}
