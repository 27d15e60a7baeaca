/*
 * Holds the shared constants and mutable static state for the publishing layer: keys for stored
 * preferences and payload fields, delimiters, retry and pool sizes, and server endpoint strings.
 * The endpoint fields are concatenated from SERVER_BASE_URL once during class loading, so
 * updateUrls has to run after DEBUG and the package name are known to rebuild them for the chosen
 * server. Identity values such as user id, GAID, targeting flag, shard and creation time live in
 * static fields written by the setters. getUserId and getGAID prefer those in-memory values and
 * fall back to KiwiPreferences when they are null or empty.
 */
package com.draviria.publish;

import android.net.Uri;

public class Config {
	
	/**
	 * Turns on the debug logging in GoogleUtility and, together with the package name, the choice
	 * of the QA server in updateUrls. Because it is not final it can change at runtime, but the
	 * URL fields only follow it when updateUrls runs again.
	 */
	public static boolean DEBUG = true;
	
	public static final String UNKNOWN_SOURCE_NAME = "unknown";
	public static final long RETRY_INTERVAL = 1000;
	public static boolean IS_ADLOOPER_READY = true;
	
	/**
	 * Several of these strings are storage keys: USER_ID_KEY, GAID_KEY and TARGETING_KEY are
	 * passed to KiwiPreferences here and in GoogleUtility. Changing their literals leaves values
	 * already saved under the old names unreachable.
	 */
	public static final String IS_VERY_FIRST_TIME =	"is_very_first_time";
	public static final String MARKET_VERSION_KEY =	"market_version";
	public static final String NO_INTERNET_CONNECTION =	"no_internet";
	public static final String UNKNOWN_INTERNET_CONNECTION =	"unknown_internet_connection";
	public static final String IS_APP_PAUSED =	"is_app_paused";
	public static final String IS_APP_STOPPED =	"is_app_stopped";
	public static final String FROM_NOTIFICATION_TAG =	"from_notification";
	public static final String CURRENT_LEVEL =	"current_level";
	public static final String USER_SHARD_KEY =	"user_shard";
	private static final String ELIGIBILITY_STATUS =	"eligibility_status";
	public static final String USER_ID_KEY =	"user_id";
	public static final String APP_START_TIME =	"start_time";
	public static final String LAST_APP_INIT_TIME =	"last_app_init_time";
	public static final String APP_INIT_LIMIT =	"app_init_limit";
	
	public static final String PACKAGE_NAME = "package_name";
	public static final String APP_VERSION = "app_version";
	public static final String APP_NAME = "app_name";
	public static final String APP_CLOSE_TIME_TAG = "app_close_time_tag";
	public static final String APP_INIT_COUNT_KEY = "app_init_count_key";
	public static final String CLIENT_IP_KEY = "client_ip_key";
	public static final String MAX_NOTIFICATION_DAILY = "maxNotificationDaily";
	public static final String LAST_NOTIFICATION_SHOWN_TIME = "lastNotificationShownTime";
	
	public static final String NOTIFICATIONS_COUNTER_START_TIME = "notificationStartTime";
	public static final String	NOTIFICATIONS_TODAY_TAG		= "notificationsShownToday";
	
	public static final String GLOBAL_NOTIFICATIONS_COUNTER_START_TIME = "globalNostificationStartTime";
	public static final String	TOTAL_NOTIFICATIONS_SHOWN_TODAY_TAG		= "totalNotificationsShownToday";
	/**
	 * Holds the same literal as LAST_NOTIFICATION_SHOWN_TIME, so both names address one stored
	 * entry.
	 */
	public static final String	LAST_NOTIFICATION_TAG		= "lastNotificationShownTime";
	public static final String	MIN_LEVEL					= "min_level";
	public static final String	LEVEL_LIMIT			= "level_limit";
	
	public static final String	APP_INSTALL_RECEIVER_POSITION_KEY	= "app_install_receiver_position_key";
	public static final String	INSTALL_REFERRER_RECEIVER_POSITION_KEY	= "install _referrer_receiver_position_key";
	public static final String	ALL_ASSETS_DOWNLOADED_KEY			= "all_assets_downloaded";
	public static final String	ASSETS_COPIED_KEY			= "assets_copied_key";
	
	public static final String RATED_INTERNAL_APP_KEY = "rated_internal_app_key";
	public static final String RATE_APP_POPUP_THRESHOLD = "rate_app_popup_threshold";
	public static final String RATE_APP_POPUP_OK_BUTTON = "rate_app_popup_ok_button";
	public static final String RATE_APP_POPUP_CLOSE_BUTTON = "rate_app_popup_close_button";
	public static final String RATE_APP_POPUP_TITLE = "rate_app_popup_title";
	public static final String RATE_APP_POPUP_MESSAGE = "rate_app_popup_message";
	public static final String RATE_APP_ASSETS_VERSION_NUMBER = "rate_app_assets_version_number";
	public static final String RATE_APP_POPUP_LEVEL_IDS = "rate_app_popup_level_ids";
	public static final String RATE_APP_POPUP_FORCE_LEVELS = "rate_app_popup_force_levels";
	public static final String RATE_APP_POPUP_RECURRING_LEVEL = "rate_app_popup_recurring_level";
	public static final String RATE_APP_POPUP_START_LEVEL = "rate_app_popup_start_level";
	public static final String RATE_APP_REWARD_ID = "rate_app_reward_id";
	public static final String RATE_APP_REWARD_QUANTITY = "rate_app_reward_quantity"; 
	public static final String RATE_APP_SHOULD_REWARD_ON_RESUME_KEY = "rate_app_should_reward_on_resume_key";
	/**
	 * These two must match the platform's broadcast action names exactly, so unlike the keys
	 * around them their values cannot be renamed freely.
	 */
	public static final String	INTENT_PACKAGE_ADDED		    	= "android.intent.action.PACKAGE_ADDED";
	public static final String	INTENT_INSTALL_REFERRER		        = "com.android.vending.INSTALL_REFERRER";
	
	public static final String COUNTRY_CODE = "COUNTRY_CODE";
	
	public static final String TO_SEND_APP_INSTALL_KEY = "to_send_app_install_key";
	public static final String APP_INSTALL_SENT_KEY = "app_install_sent_key";
	public static final String USER_ELIGIBILITY_KEY = "user_eligibility";
	public static final String IP_SERVICE_URL = "http://ip2country.sourceforge.net/ip2c.php?format=JSON";
	public static final String DEV_ID_KEY = "dev_id_key";
	public static final String HTML_RESPONSE_REGEX_KEY = "html_response_regex";
	public static final String CREATION_TIME_KEY = "creation_time_key";
	public static boolean GET_ACCOUNTS_PERMISSION_AVAILABLE = true;
	
	
	
	public static final String RETRY_URLS_KEY = "retry_urls_key";
	public static final String TEMP_RETRY_URLS_KEY = "temp_retry_urls_key";
	public static final String RETRY_URLS_DELIMITER = "#!#!#";
	public static final String DELIMITER = "#";
	public static final String DELIMITER_COMMA = ",";
	/**
	 * String.split takes a regex, where "|" means alternation. An unquoted pipe therefore splits
	 * between every character, so quote it first, for example with Pattern.quote.
	 */
	public static final String DELIMITER_PIPE = "|";
	public static final int	URL_MAX_RETRY_COUNT			= 3;
	/**
	 * Equal core and maximum sizes of 1 mean a pool built from these values has a single worker,
	 * so its tasks run one after another.
	 */
	public static final int THREAD_POOL_CORE_SIZE = 1;
	public static final int THREAD_POOL_MAXIMUM_SIZE = 1;
	public static final int THREAD_POOL_KEEP_ALIVE_TIME = 20;
	public static final String	XPROMO_APP_INIT_THRESHOLD_KEY			= "xpromo_app_init_threshold";
	public static final String TARGETING_KEY = "targeting_key";
	public static final String GLOBAL_USER_ID_KEY = "global_user_id";
	public static final String GAID_KEY = "gaid";
	public static final String KIWI_USER_ID_KEY = "kiwi_user_id";
	
	public static final String CONTENT_KEY = "utm_content";
	public static final String CAMPAIGN_KEY = "utm_campaign";
	public static final String MEDIUM_KEY = "utm_medium";
	public static final String SOURCE_KEY = "utm_source";
	public static final String OTHER_KEY = "utm_other";
	public static final String IS_PAYER_FLAG = "IS_PAYER_FLAG";
	public static final String ORGANIC_REFERRER_ID = "organic";
	/**
	 * This is the shared prefix of CONTENT_KEY, CAMPAIGN_KEY, MEDIUM_KEY, SOURCE_KEY and OTHER_KEY
	 * above.
	 */
	public static final String REFERRER_PREFIX = "utm_";
	public static final String SEND_AD_NETWORK_CALL_FLAG = "send_ad_network_call";
	
	/**
	 * 6*3600 is 21600, which is six hours when read in seconds. The value is boxed with the Long
	 * constructor, so it is a distinct object from Long.valueOf(21600L) and must be compared with
	 * equals rather than ==.
	 */
	public static final Long APP_INIT_REFRESH_INTERVAL = new Long(6*3600);
	   
	public static final String LAST_UPDATE_TIME_KEY = "last_update_time_key";
	public static final String BACKEND_UPDATE_INTERVAL_KEY = "backend_update_interval_key";
	/**
	 * Kept as a String rather than a number, so callers must parse it before doing arithmetic;
	 * Long.parseLong("3600") gives 3600.
	 */
	public static final String DEFAULT_BACKEND_UPDATE_INTERVAL = "3600";
	public static final String UPDATE_SERVER_WITH_UTM_DETAILS_KEY = "update_server_with_utm_details";

	public static final String LOCATION_KEY = "locations";
	public static final String DEFAULT_LOCATION_NAME = "default";
	public static final long DESTROY_TIMEOUT = 5000;
	public static final String	ASSETS_PATH	= "kiwiPublishingAssets";
	public static final String	LOCAL_ADS_IMAGE_BASE_URL = "http://assets.cdn.example/g24/assets/";
	public static final String	NOTIFICATION_DELAY			= "notificationDelay";
	public static final String	NOTIFICATION_PAYLOAD		= "notificationPayload";
	public static final String	NOTIFICATION_LANDING_PAGE            = "notificationLandingPage";
	public static final String REMINDER_NOTIFICATION_PAYLOAD = "remainderNotificationPayLoad";
	public static final String REMINDER_NOTIFICATION_TEXT = "remainderNotificationText";
	public static final String REMINDER_NOTIFICATION_TITLE = "remainderNotificationTitle";
	
	public static final String	FIVESTAR_BITMAP_UNAVAILABLE	= "fivestar_bitmap_unavailable";
	public static final int	FIVE_STAR_LOAD_BITMAP_RETRY_COUNT	= 3;
	public static final int	FIVE_STAR_LOAD_BITMAP_RETRY_INTERVAL	= 10000;
	public static final int  BITMAP_DOWNLOAD_MAX_RETRY_COUNT = 3;
	
	public static final String	GAME_REMINDER_LAST_NOTIFICATION_TAG	= "gameReminderLastNotificationShownTime";
	public static final String	GAME_PLAY_LAST_NOTIFICATION_TAG	= "gamePlayLastNotificationShownTime";
	public static final String	GAME_REMINDER_NOTIFICATIONS_TODAY_TAG	= "gameReminderNotificationsShownToday";
	public static final String	GAME_PLAY_NOTIFICATIONS_TODAY_TAG	= "gamePlayNotificationsShownToday";
	public static final String	GAME_REMINDER_NOTIFICATIONS_COUNTER_START_TIME	= "gameReminderNotificationStartTime";
	public static final String	GAME_PLAY_NOTIFICATIONS_COUNTER_START_TIME	= "gamePlayNotificationStartTime";
	
	public static final String ACTUAL_IMG_EXTENSION = ".png";
	public static final String IMG_EXTENSION = ".png.al";
	public static final String KIWI_PUBLISHING_FILE_EXTENSION = ".kpub";
	public static final String INITIAL_VECTOR = "1234567890abcdef";
	
	public static final String GAME_TAG_KEY = "game_tag";
	public static boolean IS_GAID_CHANGED = false;
	
	public static final String	NOTIFICATION_TICKERTEXT_TAG = "notificationTickerText";
	public static final String	NOTIFICATION_TITLE_TAG		= "notificationTitle";
	public static final String  NOTIFICATION_MESSAGE_TAG = "notificationMessage";
	public static final String	NOTIFICATION_TYPE_TAG		= "notificationType";
	public static final String	NOTIFICATION_ICON_TAG		= "notificationIcon";
	public static final String	NOTIFICATION_STYLE_TAG		= "notificationStyle";
	public static final String	NOTIFICATION_STYLE_DEFAULT	= "INBOX";
	public static final String	NOTIFICATION_LARGE_ICON_TAG	= "notificationLargeIcon";
	public static final String	NOTIFICATION_STRING_TAG		= "notificationString";
	public static final String	NOTIFICATION_CONTNET_TAG	= "notificationContent";
	public static final String	NOTIFICATION_ID_TAG			= "notificationID";
	public static final String	NOTIFICATION_VOLUME_TAG		= "notification_volume";
	public static final String NOTIFICATION_THROTTLE_TIME_TAG = "notification_throttle_velocity";
	public static final String NOTIFICATION_MIN_TIME_TAG = "notification_min_time";
	
	public static final String NOTIFICATION_WINDOW_START = "notification_window_open_time";
	public static final String NOTIFICATION_WINDOW_CLOSE = "notification_window_close_time";
	public static final String NOTIFICATION_THROTTLE_VELOCITY = "throttle_time_not_over_since_last_notification";
	public static final String NOTIFICATION_MIN_TIME = "min_time_after_app_close_not_over";
	public static final String NOTIFICATION_DARK_HOURS = "in_dark_hours";
	public static final String NOTIFICATION_VOLUME_REACHED = "volume_reached";
	public static final String NOTIFICATION_GLOBAL_VOLUME_REACHED = "global_volume_reached";
	public static final String NOTIFICATION_SOCIAL_LIMIT_REACHED = "social_limit_reached";
	public static final String NOTIFICATION_REASON_DELIMIETER = "/";

	public static final String prod_SERVER_BASE_URL = "http://live.server.example/g55";
	public static final String qa_SERVER_BASE_URL = "http://qa.server.example/g55";
	public static final String dev_SERVER_BASE_URL = "http://qa.server.example/g55";
	public static final String KIWI_INFO_ADDRESS = "support@publisher.example";
	public static final String KIWI_EMAIL_SUBJECT = "";
	
	public static boolean ENABLE_DEV = true;
	
	/**
	 * Starts at the production base. The URL fields below are built from it by simple name during
	 * static initialization, so this field must stay declared above them, because Java rejects
	 * such a read before the declaration. Reassigning it alone does not change those fields;
	 * updateUrls rebuilds them.
	 */
	public static String SERVER_BASE_URL = prod_SERVER_BASE_URL;
	
	
	public static final String PREFS_NAME = "kiwi_publishing_shared_prefs";
	public static String EVENTS_SERVER_URL = SERVER_BASE_URL + "/clientevents?";
	
	public static final String LANDSCAPE = "landscape";
	public static final String PORTRAIT = "portrait";
	public static final String ORIENTATION_UNDEFINED = "undefined";
	public static final String SDK_VERSION = "1.0";
	
	public static String DIFF_BASE_URL = SERVER_BASE_URL + "/customdiff?diff_tag=";
	 
	/**
	 * Until updateUrls runs, CDN_ASSETS_URL ends in "/prod". Afterwards it ends in "/prod/" or
	 * "/qa/", each with a trailing slash.
	 */
	public static String CDN_ASSETS_BASE_URL = "http://assets.storage.example/client_assets/publishing";
	public static String CDN_ASSETS_URL = CDN_ASSETS_BASE_URL + "/prod";
	
	public static String GAME_INFO_URL =  SERVER_BASE_URL + "/kiwipub/get_game_info?pkg_name=";
	public static String NEW_USER_URL =	SERVER_BASE_URL + "/users/new?";
	public static String UPDATE_UTM_DETAILS_URL = SERVER_BASE_URL + "/users/update_utm_details?";
	
	public static final String FEEDBACK_POPUP_TITLE				= "feedback_popup_title";
	public static final String FEEDBACK_POPUP_OPTIONS_TEXT				= "feedback_popup_options_text";
	public static final String FEEDBACK_POPUP_FAQ_URL				= "feedback_popup_faq_url";
	
	  
    
	/**
	 * Chooses the server base and then rebuilds each URL field derived from it, plus
	 * CDN_ASSETS_URL. With DEBUG true and pkgName "com.example.game", the result is the QA base
	 * and "/qa/". With DEBUG false, or with a name such as "org.demo.app", it is the production
	 * base and "/prod/". pkgName must be non-null whenever DEBUG is true, because startsWith is
	 * then called on it; when DEBUG is false the && short-circuits.
	 */
	public static void updateUrls(String pkgName) {
		// debug builds of example packages talk to the QA server
		boolean isDevelopmentMode = false;
	    if (Config.DEBUG && pkgName.startsWith("com.example")) {
	    	isDevelopmentMode = true;
	    }
	    
	    
		if (isDevelopmentMode) {
			if (Config.ENABLE_DEV) {
				Config.SERVER_BASE_URL = Config.qa_SERVER_BASE_URL;
			} else {
				Config.SERVER_BASE_URL = Config.qa_SERVER_BASE_URL;
			}
		} else {
			Config.SERVER_BASE_URL = Config.prod_SERVER_BASE_URL;
			
		}
		
		// These assignments must come after the base is chosen above. They repeat the path
		// suffixes used in the static initializers, so a path change has to be made in both
		// places.
		Config.EVENTS_SERVER_URL = Config.SERVER_BASE_URL + "/clientevents?";
		Config.DIFF_BASE_URL = Config.SERVER_BASE_URL + "/customdiff?diff_tag=";
		Config.GAME_INFO_URL = Config.SERVER_BASE_URL + "/kiwipub/get_game_info?pkg_name=";
		Config.NEW_USER_URL = Config.SERVER_BASE_URL + "/users/new?";
		Config.UPDATE_UTM_DETAILS_URL = Config.SERVER_BASE_URL + "/users/update_utm_details?";
		
		Config.CDN_ASSETS_URL = Config.CDN_ASSETS_BASE_URL +  (isDevelopmentMode ? "/qa/" : "/prod/");
        
    }
	
	public static String getSdkVersion() {
		return Config.SDK_VERSION;
	}
	
	/**
	 * Runtime identity state written by the setters below. USER_SHARD starts as "" while USER_ID,
	 * GAID, KIWI_USER_ID and CREATION_TIME start as null.
	 */
	public static String USER_SHARD = "";
	public static boolean TARGETABLE = true;
	public static String KIWI_USER_ID= null;
	public static String CREATION_TIME = null;
	public static String REFERRER_KEY = "referrer";
	public static String USER_ID = null;
	public static String GAID = null;
	
	
	public static void setUserId(String userId) {
		USER_ID = userId;
	}
	
	public static void setGAID(String gaid) {
		GAID  = gaid;
	}
	
	public static void setTARGETING(boolean targetable) {
		TARGETABLE  =  targetable;
	}
	public static void setCreationTime(String creationTime) {
		CREATION_TIME  = creationTime;
	}
	
	public static void setShardId(String shardId) {
		USER_SHARD  = shardId;
	}
	
	/**
	 * Builds a per-class key by prefixing the name: "Banner" gives "ad_class_name_Banner", and a
	 * null className gives "ad_class_name_null".
	 */
	public static String getAppClassNameKey(String className) {
		return "ad_class_name_" + className;
	}
	
	public static void setKiwiUserId(String kiwiUserId) {
		KIWI_USER_ID  = kiwiUserId;
	}
	
	/**
	 * Only null and "" count; a string of spaces is treated as a real value.
	 */
	public static boolean isNullOrEmpty(String value) {
		return (value == null || "".equals(value));
	}
	
	/**
	 * A value set through setUserId takes priority. An empty string there counts as unset, so the
	 * stored USER_ID_KEY entry is returned instead, whatever KiwiPreferences gives for a missing
	 * key.
	 */
	public static String getUserId() {
		if (!isNullOrEmpty(Config.USER_ID)) {
			return Config.USER_ID;
		}
		return KiwiPreferences.getString(USER_ID_KEY);
	}
	
	/**
	 * Uses the same lookup order as getUserId. GoogleUtility.updateGaidAndTargetingPreferences
	 * writes both the field and the stored GAID_KEY entry.
	 */
	public static String getGAID() {
		if (!isNullOrEmpty(Config.GAID)) {
			return Config.GAID;
		}
		return KiwiPreferences.getString(GAID_KEY);
	}
	
	/**
	 * TARGETABLE is not consulted here; only the stored TARGETING_KEY value decides the result.
	 */
	public static boolean getTargetable() {
		return KiwiPreferences.getBoolean(TARGETING_KEY);
	}
	
	public static Uri getMarketUrl() {
		return Uri.parse("market://details?id=" + KiwiPreferences.getPackageName());
	}

}
