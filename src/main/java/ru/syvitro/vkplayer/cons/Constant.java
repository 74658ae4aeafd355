/*
 * Shared string and numeric constants: action names, notification channel names and ids, JSON
 * field names and tag keys. DownloadTask returns DELETE_ACTION, DOWNLOADING_ACTION or
 * PERMISSION_ACTION from its background step and switches on them. Those three values must stay
 * distinct, because equal case labels in that switch would not compile.
 */
package ru.syvitro.vkplayer.cons;

public class Constant {
    public static final String ACCESS_DENIED = "access_denied";
    public static final String ACCESS_TOKEN = "access_token";
    public static final String ACTION_MUSIC = "music";
    public static final String COMMAND = "COMMAND";
    /**
     * Result codes from DownloadTask; the value picks which toast, or the delete, runs in
     * onPostExecute.
     */
    public static final String DELETE_ACTION = "delete";
    public static final String DOWNLOADING_ACTION = "downloading";
    public static final String EX_IS_PAUSED = "EX_IS_PAUSED";
    public static final String EX_IS_PLAYING = "EX_IS_PLAYING";
    public static final String FIREBASE_TAG_ID = "id";
    public static final String FIREBASE_TAG_TEXT = "text";
    /**
     * Kept as a string of digits rather than a number.
     */
    public static final String GROUP_ID = "130168900";
    public static final String ITEM = "ITEM";
    public static final String MAIN_ACTION = "main";
    public static final String NEXT_ACTION = "next";
    /**
     * Declared as CharSequence, unlike the other names, which are String.
     */
    public static final CharSequence NOTIFICATION_CHANNEL_NAME = "VK Player Notification";
    public static final String NOTIFICATION_CHANNEL_ID = "notification_1";
    public static final int NOTIFICATION_ID = 123;
    public static final String NOTIFICATION_PLAYER_CHANNEL_ID = "player_1";
    public static final int NOTIFICATION_PLAYER_ID = 101;
    public static final String PERMISSION_ACTION = "permission";
    public static final String PLAY_ACTION = "play";
    public static final String PREV_ACTION = "prev";
    public static final String PROG_MILLIS = "PROG_MILLIS";
    public static final String SERVICE_COMMAND = "service_command";
    public static final String SET_COLOR = "setBackgroundColor";
    public static final String STARTFOREGROUND_ACTION = "startforeground";
    public static final String STOPFOREGROUND_ACTION = "stopforeground";
    public static final String REMOVE_ADS = "remove_ads";
    /**
     * The json_ keys name response fields; json_artist and tag_artist share the value "artist" but
     * are separate constants, so changing one leaves the other as it is.
     */
    public static final String json_artist = "artist";
    public static final String json_count = "count";
    public static final String json_def = "NA";
    public static final String json_duration = "duration";
    public static final String json_id = "id";
    public static final String json_image = "photo_200";
    public static final String json_items = "items";
    public static final String json_name = "first_name";
    public static final String json_owner_id = "owner_id";
    public static final String json_response = "response";
    public static final String json_surname = "last_name";
    public static final String json_title = "title";
    public static final String json_url = "url";
    /**
     * The tag_ keys are a separate group from the json_ ones; several hold the same text, such as
     * tag_url and json_url.
     */
    public static final String tag_artist = "artist";
    public static final String tag_close = "close";
    public static final String tag_dialog = "dialog";
    public static final String tag_duration = "duration";
    public static final String tag_id = "id";
    public static final String tag_inside_player = "inside_player";
    public static final String tag_item = "item";
    public static final String tag_owner_id = "owner_id";
    public static final String tag_query = "QUERY";
    public static final String tag_repeat = "repeat";
    public static final String tag_search = "search";
    public static final String tag_shuffle = "shuffle";
    public static final String tag_title = "title";
    public static final String tag_token = "ACCESS_TOKEN";
    public static final String tag_uri = "uri";
    public static final String tag_url = "url";
    public static final String tag_user_id = "USER_ID";
}
