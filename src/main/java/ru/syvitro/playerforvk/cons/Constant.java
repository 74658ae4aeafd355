/*
 * Holds the shared keys used across the app. These include action names for the music service and
 * DownloadTask results, Intent and argument keys, preference keys, JSON node names, notification
 * channel settings and purchase keys. The String and int values are compile-time constants, which
 * lets the action strings serve as switch case labels.
 */
package ru.syvitro.playerforvk.cons;

public class Constant {
    /* Actions for music service*/
    public static final String STARTFOREGROUND_ACTION = "startforeground";
    public static final String STOPFOREGROUND_ACTION  = "stopforeground";
    /**
     * Returned by DownloadTask when storage permission was not granted. DELETE_ACTION and
     * DOWNLOADING_ACTION are its other two results, so all three must keep distinct values or
     * onPostExecute would take the wrong case.
     */
    public static final String PERMISSION_ACTION      = "permission";//PERMISSION_DENY
    public static final String DELETE_ACTION          = "delete";//DELETE_TRACK
    public static final String DOWNLOADING_ACTION     = "downloading";//DOWNLOADING_TRACK
    public static final String PLAY_ACTION            = "play";//play or pause
    public static final String PREV_ACTION            = "prev";//prev track
    public static final String NEXT_ACTION            = "next";//next track
    public static final String MAIN_ACTION            = "main";// go to main
    public static final String ACTION_MUSIC           = "music";
    public static final int    NOTIFICATION_ID        = 123;
    /* Player constants*/
    public static final String COMMAND               = "COMMAND";
    public static final String ITEM                  = "ITEM";
    public static final String PROG_MILLIS           = "PROG_MILLIS";
    public static final String EX_IS_PLAYING         = "EX_IS_PLAYING";
    public static final String EX_IS_PAUSED          = "EX_IS_PAUSED";
    public static final String SERVICE_COMMAND       = "service_command";
    /* Json response constants (token)*/
    public static final String NOTIFICATION_CHANNEL_ID      = "notification_1";
    public static final String NOTIFICATION_PLAYER_CHANNEL_ID = "player_1";
    public static final int    NOTIFICATION_PLAYER_ID       = 101;
    /**
     * Declared as CharSequence, so unlike the String values here it is not a compile-time constant
     * and cannot serve as a case label.
     */
    public static final CharSequence NOTIFICATION_CHANNEL_NAME = "VK Player Notification";
    public static final String json_response                = "response";
    /**
     * Preference keys; BottomSheetDialog reads the token and user id under these names from the
     * default SharedPreferences.
     */
    public static final String tag_user_id = "USER_ID";
    public static final String tag_token                    = "ACCESS_TOKEN";
    public static final String ACCESS_TOKEN                 = "access_token";
    public static final String ACCESS_DENIED                = "access_denied";
    /*Tags for extra*/
    public static final String tag_query                    = "QUERY";
    public static final String tag_dialog                   = "dialog";
    public static final String tag_search                   = "search";
    public static final String tag_close                    = "close";
    public static final String tag_item                     = "item";
    public static final String tag_id                       = "id";
    public static final String tag_owner_id                 = "owner_id";
    public static final String tag_artist                   = "artist";
    public static final String tag_title                    = "title";
    public static final String tag_url                      = "url";
    public static final String tag_uri                      = "uri";
    public static final String tag_inside_player            = "inside_player";
    public static final String tag_repeat                   = "repeat";
    public static final String tag_shuffle                  = "shuffle";
    public static final String tag_duration                 = "duration";
    /* JSON NODES */
    public static final String json_count       = "count";
    public static final String json_items       = "items";
    /**
     * Default that BottomSheetDialog's preference lookups return when no token or user id is
     * stored, so its VK requests then carry this text rather than null.
     */
    public static final String json_def         = "NA";
    public static final String json_id          = "id";
    public static final String json_owner_id    = "owner_id";
    public static final String json_name        = "first_name";
    public static final String json_surname     = "last_name";
    public static final String json_image       = "photo_200";
    public static final String json_url         = "url";
    public static final String json_duration    = "duration";
    public static final String json_artist      = "artist";
    public static final String json_title       = "title";
    public static final String GROUP_ID        = "130168900";
    public static final String FIREBASE_TAG_TEXT = "text";
    public static final String FIREBASE_TAG_ID   = "id";
    //PURCHASES
    public static final String REMOVE_ADS      = "remove_ads";
    public static final String SET_COLOR       = "setBackgroundColor";
}
