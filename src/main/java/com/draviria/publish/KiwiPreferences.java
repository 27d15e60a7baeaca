/*
 * Wraps one SharedPreferences file as a lazily created singleton. It offers static typed getters
 * and setters that each commit at once, plus a per-instance write cache of four typed maps that
 * cache() fills and commitCache() flushes through one editor. On first initialization init()
 * copies the stored user id, shard, creation time and kiwi user id into Config and records whether
 * a user id already exists. The remaining helpers read fixed keys with fallback defaults, parse
 * numeric game parameters and keep a time-window counter.
 */
package com.draviria.publish;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class KiwiPreferences {

    // maintain singleton
    private static KiwiPreferences myInstance;

    private SharedPreferences prefs;

    // map of each int values
    private Map<String, Integer> preferencesMapForInt;

    // map of each Long values
    private Map<String, Long> preferencesMapForLong;

    // map of each String values
    private Map<String, String> preferencesMapForString;

    // map of each boolean values
    private Map<String, Boolean> preferencesMapForBool;

    public long tempRequestExpire = -1;

    public long tempLockExpire = -1;

    public long tempResponseExpire = -1;

    public long timerOffset = -1;
    private  KiwiPreferences(){
    	
    }
    
    /**
     * With no context argument, the app context comes from Aggregator.getAppContextStatic().
     * myInstance is assigned before initialize() runs because init() reads preferences back
     * through getInstance(). Whichever overload runs first fixes the context, and a context passed
     * later is ignored.
     */
    public static KiwiPreferences getInstance() {
    	if(myInstance == null) {
    		myInstance = new KiwiPreferences();
        	myInstance.initialize(Aggregator.getAppContextStatic());
    	}
    	return myInstance;
    }
    
    public static KiwiPreferences getInstance(Context appCtx) {
    	if(myInstance == null) {
    		myInstance = new KiwiPreferences();
        	myInstance.initialize(appCtx);
    	}
    	return myInstance;
    }

    /**
     * Runs only while prefs is null, so repeated calls keep the first preferences file. prefs must
     * be set before init() because init() reads it through getPrefs().
     */
    public void initialize(Context ctx) {
        if (prefs == null) {
            prefs = ctx.getSharedPreferences(
                    "kiwi_publishing_shared_prefs", Context.MODE_PRIVATE);
            init();
        }
    }

    private SharedPreferences getPreferences() {
        return prefs;
    }

    public static SharedPreferences getPrefs() {

        return getInstance().getPreferences();
    }

    /**
     * Removes every key in the file but leaves the cache maps and any values already copied into
     * Config as they are.
     */
    public static void clearPrefs() {
        SharedPreferences.Editor prefEditor = getPrefs().edit();
        prefEditor.clear();
        prefEditor.commit();
    }

    /**
     * A stored user id counts only when it is non-empty: "" or an absent key sets
     * is_very_first_time to true, and any other value is pushed into Config and sets it to false.
     */
    private static void init() {
        // load UserID, UserShard, & Creation_Time value
        // into memory only if really set

        if (!"".equals(KiwiPreferences.getString("user_id", ""))) {
            Config.setUserId(KiwiPreferences
                    .getString("user_id"));
            KiwiPreferences.setBoolean("is_very_first_time", false);
        } else {
            KiwiPreferences.setBoolean("is_very_first_time", true);
        }

        if (KiwiPreferences.getString("user_shard") != null)
            Config.setShardId(KiwiPreferences
                    .getString("user_shard"));

        // If setting the creation time throws and Config.CREATION_TIME is still null, the stored
        // creation_time_key is removed so the next start does not read it again.
        try {
            if (Config.CREATION_TIME == null) {
                if (KiwiPreferences
                        .getString("creation_time_key") != null) {
                    Config.setCreationTime(KiwiPreferences
                            .getString("creation_time_key"));
                }
            }
        } catch (Exception e) {
            if (Config.DEBUG)
                Log.e("Exception: Adprefrences:", "Creation Time not set");

            if (Config.CREATION_TIME == null)
                KiwiPreferences.removeKey("creation_time_key");
        }

        // kiwi_user_id is copied only when Config does not already hold one, so a value set
        // earlier in the process is kept.
        if (Config.KIWI_USER_ID == null) {
            if (KiwiPreferences
                    .getString("kiwi_user_id") != null) {
                Config.setKiwiUserId(KiwiPreferences
                        .getString("kiwi_user_id"));
            }
        }
    }

    /**
     * Each cache map is created on first use. commitCache() reads the fields directly, so it skips
     * maps that were never touched.
     */
    private Map<String, String> getPrefMapForString() {
        if (preferencesMapForString == null) {
            preferencesMapForString = new HashMap<String, String>();
        }
        return preferencesMapForString;
    }

    private Map<String, Integer> getPrefMapForInteger() {
        if (preferencesMapForInt == null) {
            preferencesMapForInt = new HashMap<String, Integer>();
        }
        return preferencesMapForInt;
    }

    private Map<String, Boolean> getPrefMapForBoolean() {
        if (preferencesMapForBool == null) {
            preferencesMapForBool = new HashMap<String, Boolean>();
        }
        return preferencesMapForBool;
    }

    private Map<String, Long> getPrefMapForLong() {
        if (preferencesMapForLong == null) {
            preferencesMapForLong = new HashMap<String, Long>();
        }
        return preferencesMapForLong;
    }

    /**
     * Routes the value to the map for its runtime type. Null values and any type other than
     * String, Boolean, Integer or Long are dropped without notice. Nothing reaches
     * SharedPreferences until commitCache().
     */
    @SuppressWarnings("unchecked")
	public <T> void cache(String id, T value) {
        if (value != null) {
            Map theMap = null;
            
            if (value instanceof String)
                theMap = getPrefMapForString();
            else if (value instanceof Boolean)
                theMap = getPrefMapForBoolean();
            else if (value instanceof Integer)
                theMap = getPrefMapForInteger();
            else if (value instanceof Long)
                theMap = getPrefMapForLong();

            if (theMap != null) {
                theMap.put(id, value);
            }
        }
    }

    /**
     * Writes all four maps into a single editor and commits once. mergeMap() empties each map
     * afterwards, so a second call with no new cache() calls commits nothing new.
     */
    public void commitCache() {
        SharedPreferences.Editor editor = prefs.edit();

        Map[] caches = new Map[] { preferencesMapForInt, preferencesMapForLong, preferencesMapForString, preferencesMapForBool };

        for (Map cache : caches) {
            mergeMap(editor, cache);
        }

        editor.commit();
    }

    public static void removeKey(String key) {
        getPrefs().edit().remove(key).commit();
    }

    public static boolean containsKey(String key) {
        return getPrefs().contains(key);
    }

    /**
     * Each setter commits synchronously on its own editor, so a run of setter calls means one
     * write per call, whereas cache() and commitCache() group them.
     */
    public static void setBoolean(String id, boolean status) {
        SharedPreferences.Editor editor = getPrefs().edit();

        editor.putBoolean(id, status);
        editor.commit();
    }

    public static void setString(String id, String theString) {
        SharedPreferences.Editor editor = getPrefs().edit();

        editor.putString(id, theString);
        editor.commit();
    }

    public static void setInt(String id, int val) {
        SharedPreferences.Editor editor = getPrefs().edit();

        editor.putInt(id, val);
        editor.commit();
    }

    public static void setLong(String id, long val) {
        SharedPreferences.Editor editor = getPrefs().edit();

        editor.putLong(id, val);
        editor.commit();
    }

	/**
	 * Values of other types are not written, but the final clear() still removes them, since the
	 * whole map is emptied.
	 */
	public static void mergeMap(SharedPreferences.Editor editor, Map<String, ?> prefsMap) {
        if (prefsMap != null) {
            for (String id : prefsMap.keySet()) {
                Object val = prefsMap.get(id);

                if (val instanceof String)
                    editor.putString(id, (String) val);
                else if (val instanceof Boolean)
                    editor.putBoolean(id, (Boolean) val);
                else if (val instanceof Long)
                    editor.putLong(id, (Long) val);
                else if (val instanceof Integer)
                    editor.putInt(id, (Integer) val);
            }
            prefsMap.clear();
        }
    }

    public static String getString(String id) {
        return getPrefs().getString(id, null);
    }

    /**
     * Cache getters read only the in-memory maps, not SharedPreferences. A value already committed
     * is missed here because mergeMap() cleared it from the map.
     */
    public String getStringFromCache(String id) {
        Map<String, String> theMap = getPrefMapForString();
        return theMap.get(id);
    }

    public static String getString(String id, String defaultStr) {
        return getPrefs().getString(id, defaultStr);
    }

    public String getStringFromCache(String id, String defaultStr) {
        Map<String, String> theMap = getPrefMapForString();
        return (theMap.get(id) == null) ? defaultStr : theMap.get(id);
    }

    public static int getInt(String id) {
        return getPrefs().getInt(id, 0);
    }

    public int getIntFromCache(String id) {
        Map<String, Integer> theMap = getPrefMapForInteger();
        return (theMap.get(id) == null) ? 0 : theMap.get(id);
    }

    public static int getInt(String id, int defaultVal) {
        return getPrefs().getInt(id, defaultVal);
    }

    public int getIntFromCache(String id, int defaultVal) {
        Map<String, Integer> theMap = getPrefMapForInteger();
        return (theMap.get(id) != null) ? theMap.get(id) : defaultVal;
    }

    public static long getLong(String id) {
        return getPrefs().getLong(id, 0);
    }

    public static long getLong(String id, long defaultVal) {
        return getPrefs().getLong(id, defaultVal);
    }

    public long getLongFromCache(String id) {
        Map<String, Long> theMap = getPrefMapForLong();
        return (theMap.get(id) == null) ? 0 : theMap.get(id);
    }

    public static Boolean getBoolean(String id) {
        return getPrefs().getBoolean(id, false);
    }

    /**
     * Unlike the overload that takes a default, this returns null when the key is not cached.
     */
    public Boolean getBooleanFromCache(String id) {
        Map<String, Boolean> theMap = getPrefMapForBoolean();
        return theMap.get(id);
    }

    public static Boolean getBoolean(String id, boolean defaultVal) {
        return getPrefs().getBoolean(id, defaultVal);
    }

    public Boolean getBooleanFromCache(String id, boolean defaultVal) {
        Map<String, Boolean> theMap = getPrefMapForBoolean();
        return (theMap.get(id) == null) ? defaultVal : theMap.get(id);
    }

    public static boolean xpromoAssetsCopiedToSdCard() {
        return getPrefs().getBoolean("assets_copied_key", false);
    }

    /**
     * The interval is stored as a string and parsed, so a non-numeric stored value makes
     * Long.parseLong throw NumberFormatException to the caller.
     */
    public static long getUpdateTimeIntervalInSecs() {
        String updateIntervalStr = getPrefs().getString("backend_update_interval_key", Config.DEFAULT_BACKEND_UPDATE_INTERVAL);
        return Long.parseLong(updateIntervalStr);
    }

    public static void setUpdateServerWithUtmDetails(boolean inputValue) {
        setBoolean("update_server_with_utm_details", inputValue);
    }

    public static boolean getUpdateServerWithUtmDetails() {
        return getBoolean("update_server_with_utm_details");
    }


    public static boolean isNullOrEmpty(String s){
        return s == null|| "".equals(s);
    }

    /**
     * Times are epoch seconds. Example: lastTime 1000, windowDuration 86400 and now 90000 give
     * 1000 + 86400 − 90000 = −2600, so the window restarts at now and recordKey drops to 0. With
     * now 50000 the result is 37400 and nothing changes. An absent timeTrackKey reads as 0, so
     * with a current clock the first call restarts the window.
     */
    public static void updateLastRefreshTime(String timeTrackKey, long windowDuration, String recordKey) {
        long lastTime = getLong(timeTrackKey);

        double now = System.currentTimeMillis() / 1000.0;
        double timeToNextRefresh = (lastTime + windowDuration - now);
        if (timeToNextRefresh < 0) {
            // window has passed: restart it and reset the counter
            setLong(timeTrackKey, System.currentTimeMillis() / 1000);
            setInt(recordKey, 0);
        }
    }

    /**
     * A missing utm_source reads as "unknown", so users with no recorded source count as organic,
     * as do "organic" and "google".
     */
    public static boolean isUserOrganic() {
        String utmSource = KiwiPreferences.getString("utm_source", "unknown");
        return "organic".equals(utmSource) ||
                "google".equals(utmSource) ||
                "unknown".equals(utmSource);
    }

    public static String getPublicIpAddress() {
        return KiwiPreferences.getString(
                "client_ip_key", "");
    }

    public static final String getGametag() {
        return KiwiPreferences.getString("game_tag");
    }

    public static final String getDevId() {
        return KiwiPreferences.getString(
                "dev_id_key", "unknown");
    }

    public static final String getKiwiUserId() {
        return KiwiPreferences.getString(
                "kiwi_user_id", "-1");
    }

    public static final String getPackageName() {
        return getStringGameParam("package_name", "unknownPkg");
    }

    public static final String getAppName() {
        return getStringGameParam("app_name", "unknownApp");
    }

    public static final String getAppVersion() {
        return getStringGameParam("app_version", "unknownVersion");
    }

    /**
     * The default is passed as a string so that an absent key parses back to def. A stored "12"
     * yields 12, while "abc" fails Integer.parseInt and def is returned unchanged.
     */
    public static int getIntegerGameParam(String gameParamName, int def) {
        String gameParamString = KiwiPreferences.getString(gameParamName, "" + def);
        if (gameParamString != null)
            try {
                def = Integer.parseInt(gameParamString);
            } catch (Exception e) {
                if(Config.DEBUG)
                    e.printStackTrace();
            }
        return def;
    }

    public static String getStringGameParam(String gameParamName, String def) {
        String gameParamString = KiwiPreferences.getString(gameParamName, def);
        return gameParamString != null ? gameParamString: def;
    }
}
