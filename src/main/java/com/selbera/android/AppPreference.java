/*
 * Holds the application-wide settings as static handles into one preference file named
 * "application". Each handle is bound to a string key and to a second argument of its own type:
 * String, Boolean, Integer or Long. Callers read and write through these shared fields. clear()
 * drops only the access token and the registration id, and leaves every other entry, including
 * USER_ID, in place.
 */
package com.selbera.android;

import com.solrinia.core.helper.PreferenceFile;
import com.solrinia.core.helper.PreferenceFile.SharedPreference;

public class AppPreference {
    private static final String SHARED_PREFERENCE_NAME = "application";
    /**
     * This must stay above the handle fields, because static fields initialise in textual order;
     * moved below them, every value() call would run on a null file.
     */
    static PreferenceFile sPreferenceFile = PreferenceFile.newInstance(SHARED_PREFERENCE_NAME);

    /**
     * All keys share the one file, so each key string must be unique here; generic keys further
     * down such as "id", "url", "name", "start_date" and "end_date" take names that no other entry
     * may reuse.
     */
    public static SharedPreference<String> USER_ID = sPreferenceFile.value("user_id", "");
    public static SharedPreference<String> TOKEN = sPreferenceFile.value("access_token", "");
    public static SharedPreference<String> REGISTRATION_ID = sPreferenceFile.value("registration_id", "");
    private static final String KEY_IS_OPEN_BULLET = "is_open_bullet";
    public static SharedPreference<Boolean> IS_OPEN_BULLET = sPreferenceFile.value(KEY_IS_OPEN_BULLET, true);
    /**
     * The key "contacts" is also bound in UserPreference, but there it lives in the file passed to
     * initPreferenceFile, so the two entries only meet if that file name is "application".
     */
    public static SharedPreference<Boolean> HSA_PUSH_CONTACTS = sPreferenceFile.value("contacts", false);
    public static SharedPreference<Integer> APP_LOCK_TIMES = sPreferenceFile.value("app_lock_time", 0);
    public static SharedPreference<Boolean> IS_First_Bind_Phone = sPreferenceFile.value("is_first_bind", false);
    public static SharedPreference<Integer> BIND_PHONE_GUIDE_TIMES = sPreferenceFile.value("bind_phone_guide_time", 0);
    public static SharedPreference<Boolean> NOT_First_LAUNCH = sPreferenceFile.value("is_first_launch", false);
    public static SharedPreference<Boolean> SHOW_CREATE_ALBUM_GUIDE = sPreferenceFile.value("show_create_album_guid", false);
    /**
     * The 0l literal makes the second argument a Long so that it matches SharedPreference<Long>; a
     * plain 0 would infer Integer and fail to compile.
     */
    public static SharedPreference<Long> FIRST_SHOW_ACT_TIME = sPreferenceFile.value("first_upload_time", 0l);
    public static SharedPreference<Boolean> IS_First_SHOW_ACT = sPreferenceFile.value("first_show_act", false);
    public static SharedPreference<Boolean> IS_First_UPLOAD = sPreferenceFile.value("first_upload", true);
    public static SharedPreference<String> APK_NAME = sPreferenceFile.value("name", "");

    public static SharedPreference<String> SPLASH_ID = sPreferenceFile.value("id", "");
    public static SharedPreference<String> SPLASH_URL = sPreferenceFile.value("url", "");
    public static SharedPreference<Integer> SPLASH_BG_COLOR = sPreferenceFile.value("splash_bg_color", 0);
    public static SharedPreference<Long> SPLASH_START_DATE = sPreferenceFile.value("start_date", 0l);
    public static SharedPreference<Long> SPLASH_END_DATE = sPreferenceFile.value("end_date", 0l);
    public static SharedPreference<Long> QUIT_TIME = sPreferenceFile.value("quit_time", 0l);
    public static SharedPreference<Integer> ALBUM_VIEW_TYPE = sPreferenceFile.value("album_view_type", 0);
    public static SharedPreference<Integer> UNREAD_UMENG_MSG_COUNT = sPreferenceFile.value("unread_umen_msg_count", 0);
    public static SharedPreference<Boolean> CRASH_HELPER = sPreferenceFile.value("CrashHelper", false);

    public static SharedPreference<Boolean> HAS_COMPLETE_SHARE_ALBUM_GUIDE = sPreferenceFile.value(
            "has_complete_share_album_guide", false);


    /**
     * Only the two credential entries are removed; the user id, splash data, guide flags and
     * counters survive, so a later sign-in sees their old values.
     */
    public static final void clear() {
        TOKEN.remove();
        REGISTRATION_ID.remove();
    }
}
