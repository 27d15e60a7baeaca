/*
 * Keeps a comma-separated list of image assets cached as local files and downloads the ones that
 * are missing. The constructors check the disk first. When anything is missing, update() hands
 * this object to DownloadHelper.asyncDownload, and request() fetches each absent file and records
 * in allAssetsDownloaded whether every fetch produced a bitmap. onSuccess() reads that flag before
 * asking the IAssetsView to assign its bitmaps, and updateInProgress together with
 * allAssetsDownloaded keeps update() from starting a second download. A separate static helper
 * copies bundled APK assets to external storage on its own thread, gated by a preference flag.
 */
package com.draviria.publish;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;

public class AssetsAsyncDownloader implements IAsyncDownload {
    /**
     * True only after a disk check or a download pass found every listed asset present;
     * onFailure() clears it.
     */
    private boolean allAssetsDownloaded;
    /**
     * Set at the start of request() and cleared at its end or by onFailure(); update() does
     * nothing while it is true.
     */
    private boolean    updateInProgress;
    /**
     * Comma-separated asset names, split again by checkForAssets() and by request(); each name
     * yields both a local file name and a server URL.
     */
    private String assetLists;
    private DownloadHelper downloadHelper;
    private IAssetsView assetsView;

    private static final String TAG = AssetsAsyncDownloader.class.getSimpleName();
    /**
     * Constructor with immediate update on constuction and callback after
     * assets are downloaded locally
     */
    public AssetsAsyncDownloader(Handler handler, String assetsList, IAssetsView assetsView) {
        downloadHelper = new DownloadHelper(handler);
        assetLists = assetsList;
        updateInProgress = false;
        // The assignment stores the disk check result; when every file is already present the view
        // is notified at once and no download starts.
        if ((this.allAssetsDownloaded = checkForAssets()) == true) {
            this.assetsView = assetsView;
            assetsView.assignBitmapsAfterDownload();
        } else {
            // The view is stored before update() so that onSuccess() has a target once the
            // download finishes.
            this.assetsView = assetsView;
            update();
        }
    }

    /**
     * Constructor with immediate update on constuction
     */
    public AssetsAsyncDownloader(Handler handler, String assetsList) {
        downloadHelper = new DownloadHelper(handler);
        assetLists = assetsList;
        // Without a view, onSuccess() notifies nobody, and areAllAssetsPresent() is the way to
        // read the result.
        if (! (this.allAssetsDownloaded = checkForAssets())) {
            try {
                update();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
    /**
     * check whether all the images from the constructor exist
     * @return true if exists, else false
     */
    private boolean checkForAssets() {
        String[] assetsCommaSeparated = assetLists.split(",");

        // Stops at the first missing file, so one absent asset is enough to return false.
        for (String s: assetsCommaSeparated) {
            if (! Utility.fileExists(getLocalFileName(s))) {
                return false;
            }
        }

        return true;
    }
    @SuppressWarnings("unused")
    public void onSuccess() {
        if (assetsView != null && allAssetsDownloaded) {
            assetsView.assignBitmapsAfterDownload();
        }
    }

    /**
     * reset allAssetsDownloaded if there is any failure
     */
    public void onFailure() {
        this.allAssetsDownloaded = false;
        this.updateInProgress = false;
    }
    /**
     * contact the server in this function and get the assets required
     */
    @SuppressWarnings("unused")
    public void request() throws Exception {
        try {
            updateInProgress = true;
            boolean allAssetsPresent = true;
            Bitmap bm;

            String[] assetsCommaSeparated = assetLists.split(",");

            for (String s: assetsCommaSeparated) {
                // Only files missing on disk are fetched; a null bitmap marks the pass as
                // incomplete, but the loop still goes on with the remaining names.
                if (! Utility.fileExists(getLocalFileName(s))) {
                    bm = downloadHelper.getBitmapFromUrl(getServerFileUrl(s), getLocalFileName(s), Config.BITMAP_DOWNLOAD_MAX_RETRY_COUNT);
                    if (bm == null) {
                        allAssetsPresent = false;
                    }
                }
            }

            // Example: with "a,b", where a downloads and b returns null, the flag ends false, so a
            // later update() tries again and fetches only b.
            allAssetsDownloaded = allAssetsPresent;
            updateInProgress = false;

        } catch (Exception e) {
            // Any exception in the pass goes through onFailure(), which clears both flags so that
            // update() can retry.
            if(Config.DEBUG) Log.d(TAG, "Some problem occurred while downloading assets for Adlooper");
            onFailure();
        }
    }
    /**
     * returns the local file name
     */
    public static String getLocalFileName(String imageName) {
        // Builds game_tag, underscore, asset name, underscore, assets version, ".kpub"; for
        // example, tag "g1", asset "star" and version "3" give "g1_star_3.kpub", so a new version
        // number makes every asset count as missing.
        return new StringBuilder().append(KiwiPreferences.getString("game_tag"))
                .append("_").append(imageName).append("_")
                .append(KiwiPreferences.getString("rate_app_assets_version_number"))
                .append(".kpub").toString();
    }
    /**
     * returns the file name of the image on the server
     */
    public static String getServerFileUrl(String imageName) {
        // Same pattern, prefixed by Config.CDN_ASSETS_URL and without the ".kpub" suffix; for the
        // example above it ends in "g1_star_3".
        return new StringBuilder().append(Config.CDN_ASSETS_URL)
            .append(KiwiPreferences.getString("game_tag"))
            .append("_").append(imageName).append("_")
            .append(KiwiPreferences.getString("rate_app_assets_version_number")).toString();
    }

    private void triggerDownload() {
        downloadHelper.asyncDownload(this);
    }

    public void update() {
        // A download starts only when none is running and the last check or pass did not find
        // every asset.
        if(!updateInProgress && !allAssetsDownloaded) {
            triggerDownload();
        }
    }

    public boolean areAllAssetsPresent() {
        return this.allAssetsDownloaded;
    }

    /**
     * Returns immediately; copying runs on a new thread only when external media is available and
     * assets_copied_key is not yet true.
     */
    public static void copyAssetsToSdCard(final Context ctx, final String path) {
        try {
            if(Utility.checkExternalMedia()) {

                // The flag becomes true only after a run in which every file copied, so a partial
                // run is retried on a later call.
                if(!KiwiPreferences.getBoolean("assets_copied_key")){

                    if(Config.DEBUG) Log.d(TAG,"Xpromo Assets Not copied to Sd Card preparing to copy them from assets folder of apk");
                    Thread copyThread = new Thread(new Runnable() {

                        @Override
                        public void run() {
                            boolean allAssetsCopied = true;
                            AssetManager assetManager = ctx.getAssets();

                            String[] files = null;
                            try {
                                files = assetManager.list(path);
                            } catch (IOException e) {
                                Log.e("tag", "Failed to get asset file list from assets/"+path, e);
                                // Returning here leaves the flag untouched, so the copy is
                                // attempted again on the next call.
                                return;
                            }

                            for(String filename : files) {
                                boolean copied = Utility.copyImageFileToSdCard(assetManager,
                                        filename,path);

                                if(!copied) {
                                    allAssetsCopied =	false;
                                }
                            }
                            if(allAssetsCopied){
                                if(Config.DEBUG)Log.d(TAG,"All Assets copied from xpromo assets folder to SD Card, " +
                                        "hence making XPROMO_ASSETS_COPIED_KEY boolean as true in the preferences");
                                KiwiPreferences.setBoolean("assets_copied_key", true);
                            } else {
                                if(Config.DEBUG)Log.d(TAG,"Atleast one of the xpromo assets were not copied to SD Card, " +
                                        "hence keeping XPROMO_ASSETS_COPIED_KEY boolean as false in the preferences");
                                KiwiPreferences.setBoolean("assets_copied_key", false);
                            }
                        }
                    });
                    copyThread.start();
                } else {
                    if(Config.DEBUG)Log.d(TAG,"Xpromo Assets already present in Sd Card hence not copying them from assets folder of apk");
                }
            }
        } catch(VerifyError ve) {
            // A VerifyError raised while this code runs is logged and swallowed rather than passed
            // to the caller.
            Log.i(TAG, "Adlooper not ready, Some required library is missing. Error occurred while copying xpromo assets.");
            if(Config.DEBUG) ve.printStackTrace();
        }
    }

}
