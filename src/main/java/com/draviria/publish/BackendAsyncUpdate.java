/*
 * Syncs the app's user and game identity with a backend and pulls a diff of market data.
 * update(noAppInit) uses the stored last sync time to decide whether a full sync is due, sets the
 * static updateInProgress flag and hands this object to DownloadHelper.asyncDownload. request()
 * refreshes the GAID, and it fetches game info and user info only when they are missing or the
 * GAID changed. It then builds the diff URL from preferences and device details. On a full sync it
 * applies the parsed MarketWrapper, notifies the Aggregator and stores the sync time that update()
 * checks next.
 */
package com.draviria.publish;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.draviria.publish.backend.GameResponse;
import com.draviria.publish.events.EventManager;
import com.cedarsoftware.util.io.JsonReader;
import com.draviria.publish.service.InstallReferrerReceiver;

import java.net.URLEncoder;

public class BackendAsyncUpdate implements IAsyncDownload {
    private DownloadHelper downloadHelper;
    /**
     * Set by update() before each sync; when true, request() still makes the diff call with
     * app_init_only=true but ignores the response.
     */
    private boolean appInitOnly = false;

    /**
     * Static, so one flag covers every instance: update() refuses to start while any sync is
     * marked running.
     */
    private static boolean updateInProgress;

    private Context context;
    private Aggregator aggregator;

    public BackendAsyncUpdate(Context context, Aggregator aggregator, Handler handler) {
        downloadHelper = new DownloadHelper(handler);
        this.context = context;
        this.aggregator = aggregator;
    }

    private void syncData() {
        downloadHelper.asyncDownload(this);
    }

    @SuppressWarnings("unused")
    public void onSuccess() {
    }

    public void onFailure() {
        if (Config.DEBUG) Log.d("BackendAsyncUpdate", "Failure in updating backend, setting updateInProgress as false");
        updateInProgress = false;
    }

    @SuppressWarnings("unused")
    public void request() throws Exception {

        updateInProgress = true;

        // isGaidChanged is read before updateGaidAndTargetingPreferences runs, and its result
        // later forces setUserInfo even when the user info is complete.
        boolean isGaidChanged = GoogleUtility.isGaidChanged(context);
        GoogleUtility.updateGaidAndTargetingPreferences(context);

        // Game info is fetched first because setUserInfo sends the stored game_tag as app_id.
        if(isNullOrEmpty(KiwiPreferences.getString("game_tag")) || isNullOrEmpty(KiwiPreferences.getString("dev_id_key"))) {
            setGameInfoFromServer();
        }

        if(isNullOrEmpty(Config.getUserId()) || isNullOrEmpty(Config.CREATION_TIME) || isNullOrEmpty(Config.USER_SHARD) || isGaidChanged) { // user info not populated, hence calling newUserApi to get creation time, user id etc
            if (Config.DEBUG) Log.d("BackendAsyncUpdate", "GAID is " + Config.getGAID());
            // A GAID change alone also re-requests user info, so the stored user id, shard and
            // creation time are replaced by what the server returns for the current id.
            setUserInfo(Config.getGAID());
        }

        String gameTag = KiwiPreferences.getGametag();
        // URLEncoder.encode declares a checked exception that request() passes on, like any other
        // failure before the diff call; updateInProgress then stays true until onFailure() runs.
        String devId = URLEncoder.encode(KiwiPreferences.getDevId(), "utf-8");
        String kiwiUserId = KiwiPreferences.getKiwiUserId();
        String app_name = URLEncoder.encode(KiwiPreferences.getAppName(), "utf-8");
        String appVersion = KiwiPreferences.getAppVersion();
        int osId = Utility.getAndroidSdkVersion();
        String connDetails = URLEncoder.encode(Utility.getConnectionDetails(context), "utf-8");
        String manufacturer = URLEncoder.encode(Utility.getDeviceManufacturerDetails(), "utf-8");
        String deviceModel = URLEncoder.encode(Utility.getDeviceModel(), "utf-8");
        String carrierName = URLEncoder.encode(Utility.getCarrierDetails(), "utf-8");
        String payerFlag = "";
        // Defaults fill unset preferences: country "ZZ" and market_version 0 here, and further
        // down level -1 and is_first_time false.
        String countryName = KiwiPreferences.getString("COUNTRY_CODE", "ZZ");
        int version = KiwiPreferences.getInt("market_version", 0);
        String sdk_version = Config.SDK_VERSION;
        String app_id = gameTag;
        String package_name = KiwiPreferences.getPackageName();
        String platform = "android";
        int eligibility = KiwiPreferences.getInt("user_eligibility", 0);

        // Without a game tag and a user id no diff call is made; the method only logs and clears
        // the flag.
        if (gameTag != null && Config.getUserId() != null) {
            // is_limit_track_enabled is sent as the inverse of Config.getTargetable(), and
            // last_version carries the stored market_version.
            String baseDiffUrl = new StringBuilder()
                .append(Config.DIFF_BASE_URL).append(gameTag)
                .append("&user_id=").append(Config.getUserId())
                .append("&gaid=").append(Config.getGAID())
                .append("&user_shard=").append(Config.USER_SHARD)
                .append("&last_version=").append(version)
                .append("&app_init_only=").append(appInitOnly)
                .append("&creation_time=").append(Config.CREATION_TIME)
                .append("&app_version=").append(appVersion)
                .append("&os_id=").append(osId)
                .append("&conn_details=").append(connDetails)
                .append("&manufacturer=").append(manufacturer)
                .append("&model=").append(deviceModel)
                .append("&orientation=").append(Aggregator.getAppOrientationAtRuntime())
                .append("&carrier=").append(carrierName)
                .append("&is_limit_track_enabled=").append(Config.getTargetable() ? "false" : "true")
                .append("&play_services_version=").append(Utility.getGooglePlayServiceVersionNumber(context))
                .append("&payer_flag=").append(payerFlag)
                .append("&level=").append(KiwiPreferences.getInt("current_level", -1))
                .append("&country=").append(countryName)
                .append("&is_first_time=").append((KiwiPreferences.getBoolean("is_very_first_time", false) ? "true" : "false"))
                .append("&kiwi_user_id=").append(kiwiUserId)
                .append("&dev_id=").append(devId)
                .append("&app_name=").append(app_name)
                .append("&sdk_version=").append(sdk_version)
                .append("&app_id=").append(app_id)
                .append("&package_name=").append(package_name)
                .append("&platform=").append(platform)
                .append("&eligibility=").append(eligibility)
                .append("&utm_source=").append(KiwiPreferences.getString("utm_source"))
                .append("&utm_campaign=").append(KiwiPreferences.getString("utm_campaign"))
                .append("&utm_medium=").append(KiwiPreferences.getString("utm_medium"))
                .append("&utm_content=").append(KiwiPreferences.getString("utm_content"))
                .append("&utm_other=").append(KiwiPreferences.getString("utm_other")).toString();

            Log.i("Adlooper", "Making diff call now");
            // A null response skips both the market update and the success log.
            String response = DownloadHelper.readFromUrl(baseDiffUrl, gameTag);

            if (Config.DEBUG) System.out.println("the diff response is ------ " + response);
            // Example: on a call inside the interval with noAppInit false, appInitOnly is true, so
            // the server is contacted but the returned data is not parsed.
            if (response != null && !appInitOnly) {

                MarketWrapper mWrapper = (MarketWrapper)JsonReader.jsonToJava(response);

                if (mWrapper != null) {
                    // The wrapper applies itself before the aggregator is told that the sync
                    // completed.
                    mWrapper.update();
                    aggregator.onSyncComplete();
                    // Stored in whole seconds since the epoch; update() adds
                    // getUpdateTimeIntervalInSecs() to it to decide when the next full sync is
                    // due.
                    KiwiPreferences.setString("last_update_time_key", String.valueOf(System.currentTimeMillis()/1000));
                }
            }
            if (response != null)
                Log.i("Adlooper", "Diff call completed successfully");
        }
        Log.i("Adlooper", "User ID : " + Config.getUserId());
        Log.i("Adlooper", "User Application ID : " + KiwiPreferences.getGametag());
        Log.i("Adlooper", "Google Ad ID : " + Config.getGAID());

        // Reached only when nothing above threw; onFailure() is the other place that clears the
        // flag.
        updateInProgress = false;
    }
    /**
     * getting application id(gametag) and dev id from the server 
     */
    private void setGameInfoFromServer() {
        // Built from the current package name and from Config's user id and shard as they stand
        // before setUserInfo runs.
        String gameInfoUrl = new StringBuilder()
            .append(Config.GAME_INFO_URL)
            .append(Utility.getCurrentPkgName(context))
            .append("&user_id=")
            .append(Config.getUserId())
            .append("&user_shard=")
            .append(Config.USER_SHARD)
            .toString();


        try {
            String response = DownloadHelper.readFromUrl(gameInfoUrl);
            GameResponse gameResponse = (GameResponse) JsonReader.jsonToJava(response);
            // Only keys present in the response overwrite stored values. Any exception here is
            // logged as an exception event and swallowed, so request() continues.
            if(gameResponse != null) {
                if(gameResponse.getParameters().containsKey("game_tag")) {
                    String gameTag = (String) gameResponse.getParameters().get("game_tag");
                    KiwiPreferences.setString("game_tag", gameTag);
                }
                if(gameResponse.getParameters().containsKey("dev_id")) {
                    String devId = (String) gameResponse.getParameters().get("dev_id");
                    KiwiPreferences.setString("dev_id_key", devId);
                }
            }
        } catch(Exception e) {
            if(Config.DEBUG) e.printStackTrace();
            EventManager.logExceptionEvent(e, false, 0);
        }
    }
    /**
     * getting user info from the server
     */
    public void setUserInfo(String gaid)  {
        try {
            String newUserUrl = Config.NEW_USER_URL;

            String utmSource = KiwiPreferences.getString("utm_source");
            String utmMedium = KiwiPreferences.getString("utm_medium");
            String utmCampaign = KiwiPreferences.getString("utm_campaign");
            String utmContent = KiwiPreferences.getString("utm_content");
            String utmOther = KiwiPreferences.getString("utm_other");

            String appendOldUserid;
            String creationTimeParam;
            String appendAppVersion;
            String appendSdkVersion;

            String oldUserId = KiwiPreferences.getString("user_id");

            // An earlier user id and creation time are sent only when stored; with no stored
            // user_id, the URL has no &user_id= part at all.
            if(isNullOrEmpty(oldUserId)) {
                appendOldUserid = "";
            } else {
                appendOldUserid = new StringBuilder().append("&user_id=").append(oldUserId).toString();
            }

            String originalCreationTime = KiwiPreferences.getString("creation_time_key");

            if(isNullOrEmpty(originalCreationTime)) {
                creationTimeParam = "";
            } else {
                creationTimeParam = new StringBuilder().append("&creation_time=").append(originalCreationTime).toString();
            }

            appendAppVersion = "&app_version=" + Utility.getAppVersion(context);
            appendSdkVersion = "&sdk_version=" + Config.SDK_VERSION;

            // The flag is raised before the request when a utm_source is already known, which
            // skips the separate referrer update at the end.
            if (!isNullOrEmpty(utmSource)) {
                KiwiPreferences.setUpdateServerWithUtmDetails(true);
                if(Config.DEBUG) Log.d("UpdateUtmSource", "utm source is updated before contacting server");
            }

            // The Config base URL is followed directly by "gaid=", with no separator added here.
            newUserUrl = new StringBuilder()
                .append(newUserUrl)
                .append("gaid=").append(gaid)
                .append("&app_id=").append(KiwiPreferences.getString("game_tag"))
                .append("&package_name=").append(Utility.getCurrentPkgName(context))
                .append("&utm_source=").append(utmSource)
                .append("&utm_campaign=").append(utmCampaign)
                .append("&utm_medium=").append(utmMedium)
                .append("&utm_content=").append(utmContent)
                .append("&utm_other=").append(utmOther)
                .append(creationTimeParam)
                .append(appendOldUserid)
                .append(appendAppVersion)
                .append(appendSdkVersion).toString();

            String response = DownloadHelper.readFromUrl(newUserUrl, KiwiPreferences.getString("game_tag"));
            GameResponse gameResponse = (GameResponse) JsonReader.jsonToJava(response);
            if(gameResponse != null) {
                // A response without itemId changes nothing; otherwise each returned field is
                // written both to preferences and to Config, so reads from either agree.
                if (gameResponse.itemId != null) {
                    if (gameResponse.getParameters().containsKey("creation_time")) {
                        String creationTime = (String) gameResponse.getParameters().get("creation_time");
                        KiwiPreferences.setString("creation_time_key", creationTime);
                        Config.setCreationTime(creationTime);
                    }

                    if (gameResponse.getParameters().containsKey("kiwi_user_id")) {
                        String kiwiUserId = (String) gameResponse.getParameters().get("kiwi_user_id");
                        KiwiPreferences.setString("kiwi_user_id", kiwiUserId);
                        Config.setKiwiUserId(kiwiUserId);
                    }

                    if(gameResponse.getParameters().containsKey("user_shard")) {
                        String userShard = (String) gameResponse.getParameters().get("user_shard");
                        KiwiPreferences.setString("user_shard", userShard);
                        Config.setShardId(userShard);
                    }
                    if(Config.DEBUG) Log.d("BackendAsyncUpdate", "user_id obtained from google ad id is " + gameResponse.itemId);
                    // user_id is stored whether or not the optional fields arrived.
                    KiwiPreferences.setString("user_id", gameResponse.itemId);
                    Config.setUserId(gameResponse.itemId);


                    // Runs only when the flag was not raised, e.g. utm_source was empty at the
                    // start but holds a value now, so the referrer details go out after the user
                    // id exists.
                    if(!KiwiPreferences.getUpdateServerWithUtmDetails()) {
                        if (KiwiPreferences.getString("utm_source") != null) {
                            InstallReferrerReceiver.updateServerWithUtmDetails(context, downloadHelper);
                        }
                    }
                }
            }
        } catch(Exception e) {
            if(Config.DEBUG) e.printStackTrace();
            EventManager.logExceptionEvent(e, false, 0);
        }
    }

    public void setGlobalUserId(String device_id, String email){

    }

    /**
     * With noAppInit true, a sync inside the interval is skipped entirely instead of being sent as
     * app-init only.
     */
    public void update(boolean noAppInit) {
        if(updateInProgress) {
            if(Config.DEBUG) Log.d("BackendAsyncUpdate", "Update already in Progress, hence not updating Backend");
        } else {
            if(KiwiPreferences.getInstance() != null) {
                String lastUpdateTimeStr = KiwiPreferences.getString("last_update_time_key");
                long updateTimeIntervalInSecs = KiwiPreferences.getUpdateTimeIntervalInSecs();
                long lastUpdateTime = 0;
                // With no stored time, lastUpdateTime stays 0, which always counts as due.
                if(lastUpdateTimeStr != null) {
                    lastUpdateTime = Long.parseLong(lastUpdateTimeStr);
                }
                // appInitOnly is true only when a sync time is stored and the interval has not
                // passed; e.g. last 1000, interval 3600, now 2000: 4600 < 2000 fails, so
                // appInitOnly is true and a call happens only when noAppInit is false.
                this.appInitOnly = !((lastUpdateTime == 0) ||
                        ((lastUpdateTime + updateTimeIntervalInSecs) < (System.currentTimeMillis() / 1000)));
                if(!this.appInitOnly || !noAppInit) {
                    // Stored in milliseconds, unlike last_update_time_key in seconds; the flag is
                    // set before the hand-off, so a second update() in between is refused.
                    KiwiPreferences.setLong("last_app_init_time", System.currentTimeMillis());
                    updateInProgress = true;
                    syncData();
                }
            }
        }
    }

    /**
     * Only null and "" count as empty; a string of spaces does not.
     */
    public static boolean isNullOrEmpty(String s) {
        return (s == null || "".equals(s));
    }
}
