/*
 * Static helpers for an Android library, grouped around a few jobs. Images are cached as files in
 * one directory under external storage: getRootDir names it, checkExternalMedia gates access, and
 * the copy, write, read and exists helpers all resolve names against it. Device, app and network
 * details are read from the platform and mostly passed through encodeForURL, which falls back to
 * oldEncodeForURL. safeExecute finds a no-argument method by reflection and hands it to
 * postOnHandler to run inline or on a Handler. getInputStream turns comma-separated byte text into
 * a stream by calling getByteArrLength first and then getByteArr, which must agree on how values
 * are separated.
 */
package com.draviria.publish;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.draviria.publish.events.EventManager;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.util.InetAddressUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class Utility
{
    /**
     * Separator that stackToString places after the message and after every stack frame;
     * getExceptionDelimiter exposes it so readers can split the string back apart.
     */
    private static String EXCEPTION_DELIMITER = "#$#";
    
    static public int TIMEOUT_TIME        = 10000;
    
    /**
     * The fully qualified class name, used as the log tag.
     */
    private static String TAG = Utility.class.getName();
    
    /* Checks if external storage is available for read and write */
    public static boolean checkExternalMedia()
    {
        boolean mExternalStorageWriteable = false;
        String state = Environment.getExternalStorageState();

        // Only MEDIA_MOUNTED counts as usable, so a read-only mount also returns false.
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            mExternalStorageWriteable = true;
        } 
        else 
        {
            /* Something else is wrong. It may be one of many other states, but all we need to know is we can neither read nor write */
            if (Config.DEBUG) Log.d(TAG, "External media not available");
        }
        return mExternalStorageWriteable;
    }
    
    public static String getExceptionDelimiter()
    {
    	return EXCEPTION_DELIMITER;
    }
    
    public static boolean copyImageFileToSdCard (AssetManager assetManager, String filename, String baseDirPath)
    {
        boolean result = false;
        // The copy happens only when storage is mounted and no cached file of that name exists
        // yet. As a result, false means either the copy failed or there was nothing to do.
        if(Utility.checkExternalMedia() && fileExists(filename) == false) 
        {
        	if (Config.DEBUG) Log.d(TAG, "Copying " + filename + " from xpromo assets folder to Sd Card");
        	
            /* Create a file in SdCard */
            try
            {
                // The asset path is baseDirPath and filename joined by a slash; the target keeps
                // the bare filename inside the cache directory.
                InputStream in = assetManager.open(baseDirPath + "/" + filename);
               
                File target = new File(getRootDir(), filename);
                OutputStream out = new FileOutputStream(target);
                copyFile(in, out);
                in.close();
                out.flush();
                out.close();
                result = true;
            } 
            catch (IOException e)
            {
                Log.e("tag", "Failed to copy asset file: " + filename + " from xpromoAssets folder to SD Card: " + e.getMessage(), e);
                e.printStackTrace();
            }       
        }
        
        return result;
    }
    
    /**
     * Streams in 1024-byte blocks and writes only the count actually read, so a short final read
     * is not padded. It does not close either stream; the caller owns both.
     */
    private static void copyFile(InputStream in, OutputStream out) throws IOException 
    {   
        byte[] buffer = new byte[1024];
        int read;      
        while((read = in.read(buffer)) != -1)
        {     
            out.write(buffer, 0, read);     
        }
    }
 
    /**
     * Writes the bitmap as PNG under the given name in the cache directory, replacing any existing
     * file. PNG is lossless, so the quality argument of 90 has no effect. Failures are only
     * printed or logged.
     */
    public static void writeBitmapToSDFile(String name, Bitmap bm) 
    {
        File root = getRootDir();

        File f = new File(root, name);

        try 
        {
            FileOutputStream out = new FileOutputStream(f);
            bm.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.close();
        } 
        catch (FileNotFoundException e) 
        {
            e.printStackTrace();
            if (Config.DEBUG) 
            {
                Log.d("Utility", "******* File not found. Did you add a WRITE_EXTERNAL_STORAGE permission to the manifest?");
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Calls mkdirs on every call and ignores its result, so the returned File may point to a
     * directory that could not be created.
     */
    public static File getRootDir() 
    {
        File root = Environment.getExternalStorageDirectory();
        File dir = new File(root.getAbsolutePath() + "/data/kiwi_xpromo_image_cache/");
        dir.mkdirs();
        return dir;
    }

    /**
     * Returns null when the file is missing or unreadable, since every exception is caught. It
     * also returns null when BitmapFactory cannot decode the bytes.
     */
    public static Bitmap getBitMapFromFile(String imgFileName)
    {
        Bitmap bitmap = null;
        try 
        {                                                      
            File dir = getRootDir();

            File file = new File(dir, imgFileName);
            FileInputStream fstream = new FileInputStream(file);
            DataInputStream in = new DataInputStream(fstream);
            bitmap = BitmapFactory.decodeStream(in);
            in.close();
            
        } 
        catch (Exception e) 
        {
            e.printStackTrace();
        }

        return bitmap;
    }

    /**
     * Caching is skipped silently when external storage is not mounted.
     */
    public static void cacheBitmap(Bitmap bm, String name)
    {
        if(checkExternalMedia())
        {
            writeBitmapToSDFile(name, bm);
        }
    }

    /**
     * Uses isFile, so a directory with the same name counts as absent. The result is false
     * whenever storage is not mounted.
     */
    public static boolean fileExists(String adName)
    {
        boolean exists = false;
        if(checkExternalMedia()) 
        {
            File f = new File(getRootDir(), adName);
            exists = f.isFile();
            
        }

        return exists;
    }
    
    /**
     * Returns the manufacturer detail, which contains the hardware manufacturer detail, the configure details as well 
     * @return Returns a string representaion of manufacturer detail
     */
    public static String getDeviceManufacturerDetails()
    {
        // URL-encodes the manufacturer. Null or empty values become an empty string.
        return encodeForURL(Build.MANUFACTURER);
    }
    
    /**
     * Returns the model information, this will return the model or the version name of the model.
     * 
     * @return model detail in string representation
     */
    public static String getDeviceModel()
    {
        // Uses the underscore replacement rather than URL encoding; for example, "Nexus 5X"
        // becomes "Nexus_5X".
        return oldEncodeForURL(Build.MODEL);
    }
    
    public static int getAndroidSdkVersion() {
        return Build.VERSION.SDK_INT;
    }
    
    public static String getReleaseVersion()
    {
        return Build.VERSION.RELEASE;
    }
    
    /**
     * Returns the Current Package Name of the game;
     * Clients should call this method with application Context only.
     * @return Returns the package nam of the current game.
     */
    
    public static String getCurrentPkgName(Context context)
    {
        // Default returned if reading the package name throws.
        String pkgName = "unknown";
        try
        {
            pkgName = context.getApplicationContext().getPackageName();
        }
        catch(Exception ex)
        {
            if(Config.DEBUG)
                ex.printStackTrace();
        }

        return pkgName;
    }
    /**
     * This method returns the launch intent for the given package.
     * Clients should call this method by passing the application Context and packagename.
     * @param context Application Context
     * @param pkgName Package name
     * @return Returns launch intent of the package, or null if none.
     */
    
    public static Intent getLaunchIntentForPackage(Context context,String pkgName)
    {
        // Any exception from the lookup is swallowed, so null covers both "no launcher activity"
        // and a failed lookup.
        PackageManager lPackageManager = context.getPackageManager();
        Intent         intent          = null;
        try 
        {
            intent = lPackageManager.getLaunchIntentForPackage(pkgName);
        } 
        catch (Exception ex) 
        {
            if(Config.DEBUG)
                ex.printStackTrace();
        }

        return intent;
    }
    
    public static void launchEmailClient(Context context, String email, String subject, String body)
    {
        // An ACTION_SEND intent typed as message/rfc822 with one recipient. Wrapping it in a
        // chooser lets the user pick the mail app, and context.startActivity starts that chooser.
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        String aEmailList[] = { email };
        
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, aEmailList);
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
        
        context.startActivity(Intent.createChooser(emailIntent, "Send email"));
    }
    
    /**
     * This method returns the current Application Name 
     * Clients should call this method by passing the application Context.
     * @param context Application Context
     * @return Returns Application name String.
     */
    public static String getCurrentApplicationName(Context context) {
        final PackageManager lPackageManager = context.getPackageManager();
        ApplicationInfo      lApplicationInfo = null;

        try
        {
            // The app's own package name is looked up again so that the PackageManager can return
            // the label. If the lookup fails, the method returns "unknown".
            lApplicationInfo = lPackageManager.getApplicationInfo(context.getApplicationInfo().packageName, 0);
        }
        catch (final NameNotFoundException e)
        {
            if(Config.DEBUG)
                e.printStackTrace();
        }
        return (String)  (lApplicationInfo != null? lPackageManager.getApplicationLabel(lApplicationInfo) : "unknown");
    }

    /**
     * Returns App version
     * 
     * @return App version name
     */
    public static String getAppVersion(Context context)
    {
        // An empty string is returned when the lookup fails; versionName itself may also be null.
        String version = "";
        try
        {
            final PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            version = pInfo.versionName;
        }
        catch (final Exception e)
        {
            e.printStackTrace();
        }
        return version;
    }
    
    /**
     * Returns Google Play service Version
     * 
     * @return Google Play service version code
     */
    public static int getGooglePlayServiceVersionNumber(Context context)
    {
        int version = 0;
        try
        {
            final PackageManager packageManager = context.getPackageManager();
            // The versionCode of a fixed package name. The result is 0 when that package is not
            // installed.
            version = packageManager.getPackageInfo("com.google.android.gms", 0).versionCode;
        }
        catch (final NameNotFoundException e)
        {
            e.printStackTrace();
        }
        return version;
    }
    
    /**
     * Prefers the SIM's ISO country code. Only a null SIM value falls back to the default locale's
     * country, so an empty SIM value is returned as it is. The result is null if the telephony
     * call throws.
     */
    public static String getCountryCode(Context context)
    {
    	String countryCode = null;
    	
        try 
        {
            final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            countryCode = tm.getSimCountryIso();
            if(countryCode == null)
            {
            	countryCode = Locale.getDefault().getCountry();
            }
        } 
        catch (final Exception ex) 
        {
            if(Config.DEBUG)
                ex.printStackTrace();
        }
        return countryCode;
    }
    /**
     * To prepare stack trace as string.
     * @param e
     * @return
     */
    public static String stackToString(Throwable e) 
    {
        // Returned only if building the string throws, for example when e is null.
        String stackTrace="Bad stackToString";
        try 
        {
            StringBuilder sb = new StringBuilder();
            
            // A null message is appended as the text "null". Frames of any cause are not included.
            // Example: message "boom" with two frames gives "boom#$#frame1#$#frame2#$#".
            sb.append(e.getMessage());
            sb.append(EXCEPTION_DELIMITER);

            for (StackTraceElement element : e.getStackTrace()) 
            {
                sb.append(element.toString());
                sb.append(EXCEPTION_DELIMITER);
            }
            return sb.toString();

        } 
        catch (Exception badEx) 
        {
        }
        return stackTrace;
    }
    
    
    public static String getCarrierDetails()
    {
        // Takes its context from Aggregator rather than a parameter, and returns "unknown" when
        // none is set.
        Context context = Aggregator.getAppContextStatic();
        String carrierName = null ;
        
        if(context == null)
            return "unknown";
        
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        carrierName = telephonyManager.getNetworkOperatorName();
        
        return encodeForURL(carrierName);
        
    }    

    public static String getConnectionDetails(Context ctx)
    {
        // Stays at this value if anything in the block throws.
        String networkTypeNameAndOperator = "unknown_internet_connection";
        try
        {
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo nInfo = cm.getActiveNetworkInfo();
            
            // No active network is reported as "no_internet".
            if(nInfo == null)
            {
                networkTypeNameAndOperator = "no_internet";
            }
            else
            {
                // The subtype is appended only when it is non-empty, giving for example "WIFI" or
                // "MOBILE_LTE", which is then URL-encoded.
                if(nInfo.getSubtypeName().equals(""))
                {                
                    networkTypeNameAndOperator = encodeForURL(nInfo.getTypeName());
                }
                else
                {
                    networkTypeNameAndOperator = encodeForURL(nInfo.getTypeName() + "_" + nInfo.getSubtypeName());
                }
            }                                             
        }
        catch (Exception e)
        {
        } 
        return networkTypeNameAndOperator;
    }
    
    /**
     * Null or empty input gives an empty string. Otherwise the text is encoded with ISO-8859-1, so
     * "AT&T Mobile" becomes "AT%26T+Mobile".
     */
    public static String encodeForURL(String str)
    {
        String encodedStr = "";
        try
        {
            if(str == null || str == "")
                encodedStr = "";
            else 
                encodedStr = URLEncoder.encode(str, "ISO-8859-1");
        }
        catch (UnsupportedEncodingException e)
        {
            // Fall back to the old way of encoding.
            encodedStr = oldEncodeForURL(str);             
        }
        
        return encodedStr;
    }
    
    /**
     * Replaces every non-word character, meaning anything other than a letter, digit or
     * underscore, with an underscore. The input must not be null, because the matcher needs a
     * string.
     */
    public static String oldEncodeForURL(String str)
    {
        Pattern p = Pattern.compile("\\W");        
        Matcher m = p.matcher(str);        
        StringBuffer appendStr = new StringBuffer();        
        while(m.find()) 
        {            
            m.appendReplacement(appendStr, "_");      
        } 
        m.appendTail(appendStr);        
        
        return appendStr.toString();
    }
    
    /**
     * Lower-cases and then upper-cases with the English locale. This avoids locale-specific case
     * rules such as Turkish dotless i, and null is passed through.
     */
    public static String toUpperCase(final String inputString)
    {
       return (null == inputString) ? null : toLowerCase(inputString).toUpperCase(Locale.ENGLISH);
     }
    
    public static String toLowerCase(final String inputString)
    {
       return (null == inputString) ? null : inputString.toLowerCase(Locale.ENGLISH);
       
    }
    
    /**
     * Returns the package of the first home-screen activity that does not belong to the calling
     * app. The order is whatever queryIntentActivities returns, and the result is null when the
     * context is null or no other home app matches.
     */
    public static String getHomeScreenPkg(Context context)
    {
        String homeScreenPkg = null;
        if(homeScreenPkg == null)
        {
            if(context != null)
            {
                final Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
                final PackageManager packageManager = context.getPackageManager();
                final List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(home, PackageManager.MATCH_DEFAULT_ONLY);
                for(final ResolveInfo resolveInfo : resolveInfos) 
                {
                    if(!context.getPackageName().equals(resolveInfo.activityInfo.packageName)) 
                    {
                        homeScreenPkg = resolveInfo.activityInfo.packageName;
                        break;
                    }
                }  
            }                             
        }
        return homeScreenPkg;
    }
    
    public static float dpToPx(Context context, int dpVal)
    {
        return dpVal;
    }
    
    /**
     * Scales by display density and rounds half up. For example, at density 1.5, 11 dp gives
     * floor(16.5 + 0.5) = 17 and 10 dp gives floor(15.5) = 15.
     */
    public static float dpToPxNew(Context context, int dpVal)
    {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (float)Math.floor(dpVal * scale + 0.5f);
    }
    
    public static float pxToDp(Context context, int pxVal)
    {
        return pxVal;
    }
    
    public static int deviceWidth(Context context)
    {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
    
    public static int deviceHeight(Context context)
    {
        return context.getResources().getDisplayMetrics().heightPixels; 
    }
    
    /**
     * Scans every interface and returns the first non-loopback address of the requested family. It
     * returns an empty string if none is found or enumeration throws.
     */
    public static String getIPAddress(boolean useIPv4) 
    {
        try
        {
            final List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces() );
            for (final NetworkInterface intf : interfaces)
            {
                final List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (final InetAddress addr : addrs)
                {
                    if (!addr.isLoopbackAddress())
                    {
                        // Upper-casing affects only the hex letters of IPv6 addresses; the IPv4
                        // check is unaffected.
                        String sAddr = addr.getHostAddress().toUpperCase();
                        boolean isIPv4 = InetAddressUtils.isIPv4Address(sAddr); 

                        if(useIPv4)
                        {
                            if(isIPv4) 
                            {
                                return sAddr;   
                            }
                        }
                        else
                        {
                            if(!isIPv4) 
                            {
                                // Strip the IPv6 zone suffix
                                final int delim = sAddr.indexOf('%');
                                // Everything from '%' onward is dropped; for example,
                                // "FE80::1%WLAN0" becomes "FE80::1".
                                sAddr =  delim<0 ? sAddr : sAddr.substring(0, delim);
                                return sAddr;
                            }
                        }
                    }
                }
            } 
        } 
        catch (Exception ex) 
        {
            //Ignoring
        }

        return "";
    }    
    
    /**
     * Makes an http call and returns the public IpAddress for the mobile
     * @return Returns Ip Address in string format
     */
    public static String getPublicIpAddress()
    {
    	String publicIpAsString = "";
    	
    	try
    	{
    		// A blocking HTTP GET. Android rejects network calls on the main thread, and that
    		// exception is caught here, so callers on the main thread just get an empty string.
    		final HttpClient httpclient = new DefaultHttpClient();
        	final HttpGet httpget = new HttpGet("http://ip2country.sourceforge.net/ip2c.php?format=JSON");
        	final HttpResponse response = httpclient.execute(httpget);
        	
        	final HttpEntity entity = response.getEntity();
            if(entity != null)
            {
                final String result = EntityUtils.toString(entity);
                httpclient.getConnectionManager().shutdown();
                // Reads the "ip" field from the JSON body. optString yields an empty string when
                // the field is absent.
                publicIpAsString = new JSONObject(result).optString("ip");
            }
            else	
    		{
            	Log.i("Utility", "Public IP could not be fetched from ip2country.sourcefourge.net");
    		}
    	}
    	catch(final Exception e)
    	{
    		Log.d("Utility", "Exception occurred while fetching Public Ip Address");
    		e.printStackTrace();
    		
    	}
    	return publicIpAsString;
    }
    
    /**
     * Copies into a new, resizable ArrayList in array order. A null array throws.
     */
    public static <T> List<T> getListOf(T[] inputArray)
    {
        final List<T> result = new ArrayList<T>();
        
        for (final T token : inputArray)
        {
            result.add(token);
        }
        
        return result;
    }
    
    
    public static boolean isMainThread()
    {
        // Compares the main looper's thread with the current thread.
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }
    
    /**
     * When caller is a Class object, the method is looked up on that class and invoked with a null
     * receiver, which fits a static method. Otherwise it is looked up on the caller's runtime
     * class and invoked on the caller. getDeclaredMethod with no parameter types finds only
     * no-argument methods declared on that exact class, not inherited ones. Lookup failures are
     * logged through EventManager.
     */
    public static void safeExecute(final String methodName, final Object caller, final Handler handler, final boolean chkForMain)
    {
        try
        {
            //Get a reference to method in caller class
            Class classToUse = caller.getClass();
            Object objectToUse = caller;          
            
            if(caller.getClass() == Class.class)
            {
                classToUse = (Class) caller;
                objectToUse = null;
            }
            
            final Method method = classToUse.getDeclaredMethod(methodName);
            
            postOnHandler(objectToUse, method, handler, chkForMain); 
        }
        catch(final Exception exception)
        {
            if(Config.DEBUG)
                exception.printStackTrace();
            
            EventManager.logExceptionEvent(exception , false, 0);
        }
    }
    
    private static void postOnHandler(final Object caller, final Method method, final Handler handler, final boolean chkForMain)
    {
        // The method is made accessible for the call so that private methods work, and its
        // previous accessibility is restored afterwards. Exceptions from the invoked method are
        // logged, not thrown.
        final Runnable runnable  = new Runnable() {
            @Override
            public void run()
            {
                try
                {
                    final boolean mAccessible = method.isAccessible();
                    method.setAccessible(true);
                    method.invoke(caller);
                    method.setAccessible(mAccessible);
                }
                catch(final Exception exception)
                {
                    if(Config.DEBUG)
                        exception.printStackTrace();
                    
                    EventManager.logExceptionEvent(exception , false, 0);
                }       
            }
        };
        
        // Runs immediately when asked to check and already on the main thread. Otherwise it posts
        // to the handler, or runs inline on the current thread when there is no handler.
        if (chkForMain && Utility.isMainThread())
        {
            runnable.run();
        }
        else if(handler != null)
        {
            handler.post(runnable);
        }
        else
        {
            runnable.run();
        }
    }
    
    /**
     * Does nothing outside debug builds. If the toast cannot be shown, for example on a thread
     * without a looper, the text goes to the log instead.
     */
    public static void toastMsg(final Context context, final String toastStr) 
    {
        if(Config.DEBUG)
        {
            try 
            {
                Toast.makeText(context, toastStr, Toast.LENGTH_SHORT).show();
            } 
            catch (Exception e) 
            {
                Log.i(TAG, toastStr);
            }
        }
    }
    
    public static ScreenSize getDeviceScreenSize(Context context)
    {
        // Masks the screen-size bits and maps large, normal and small. Any other size, including
        // xlarge and undefined, is reported as NORMAL.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE
                ? ScreenSize.LARGE
                        : (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL
                        ? ScreenSize.NORMAL
                                : (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL
                                ? ScreenSize.SMALL
                                        : ScreenSize.NORMAL;
    }
    
    /**
     * This method updates Permission Details which have been fetched from the context of permissionActivity
     * @param context Context whose package is checked for the GET_ACCOUNTS permission.
     */
    public static final void updatePermissionsObtainedFromActivityContext(final Context context)
    {
        try
        {
            final PackageManager pm = context.getPackageManager();

            final String permName = "android.permission.GET_ACCOUNTS";
            // Checks the permission for this package only. The result is stored in the shared
            // Config flag that other code reads.
            final int hasPerm = pm.checkPermission(
                    permName, context.getPackageName());

            if (hasPerm != PackageManager.PERMISSION_GRANTED) 
            {
                Config.GET_ACCOUNTS_PERMISSION_AVAILABLE = false;
            }
            else
            {
                Config.GET_ACCOUNTS_PERMISSION_AVAILABLE = true;
            }
            
        }
        catch (final Exception exception)
        {
            if(Config.DEBUG)
            {
              exception.printStackTrace();
            }
            
            EventManager.logExceptionEvent(exception , false, 0);
        }
        
    }
    
    /**
     * This method returns the logical screen density of the display
     * @param context
     * @return Density scale factor of the display
     */
    public static final float getScreenDensity(final Context context)
    {
        return context.getResources().getDisplayMetrics().density;
    }
    
    public static String getMD5(final String inputString) throws NoSuchAlgorithmException
    {
        MessageDigest md5Digest = MessageDigest.getInstance("MD5");
        // getBytes uses the platform default charset. The 16-byte digest becomes 32 hex
        // characters.
        return toHex(md5Digest.digest(inputString.getBytes()));
    }
    
    public static String getSHA1(final String inputString) throws NoSuchAlgorithmException
    {
        MessageDigest sha1Digest = MessageDigest.getInstance("SHA1");
        // The 20-byte SHA-1 digest becomes 40 hex characters.
        return toHex(sha1Digest.digest(inputString.getBytes()));
    }
    
    private static String toHex(byte[] bytes) 
    {
        // Signum 1 makes the value non-negative. The format width of twice the byte count pads
        // with leading zeros, so a digest starting with byte 0x0A keeps its "0a" prefix.
        BigInteger bi = new BigInteger(1, bytes);
        return String.format("%0" + (bytes.length << 1) + "x", bi);
    }
    
    /**
     * Counts the comma-terminated values in the builder, reading it in 100-character slices. It
     * must count exactly the values that getByteArr later parses, because the array is sized from
     * this result.
     */
    public static int getByteArrLength(StringBuilder sb)
    {
        int strLength = sb.length();
        int count = 0;
        int currOffset = 0;
        int interval = 100;
        String remainingStr = "";
        while(currOffset + interval <= strLength)
        {
            String tempStr = remainingStr + sb.substring(currOffset, currOffset + interval);
            int len = 0;
            int idx = 0; 
            while((idx = tempStr.indexOf(",", idx)) > 0)
            {
                len ++;
                // Keeps the text from the latest comma onward. Stripping the commas after the
                // slice leaves the partial value that the next slice continues.
                remainingStr = tempStr.substring(idx);
                idx += 1;
            }
            remainingStr = remainingStr.replace(",", "");
            count += len;
            currOffset += interval;
        }
        // The last, shorter slice is scanned without carrying anything forward. Only values
        // followed by a comma are counted, so "12,-5,7" counts 2 while "12,-5,7," counts 3.
        String tempStr = remainingStr + sb.substring(currOffset, strLength);
        int len = 0;
        int idx = 0; 
        while((idx = tempStr.indexOf(",", idx)) > 0)
        {
            len ++;
            idx += 1;
        }
        count += len;
        return count;
    }
    
    /**
     * Parses each comma-terminated decimal value and narrows it to a byte. For example,
     * "12,-5,200," fills 12, -5 and -56, since 200 wraps when cast. Writing beyond length throws,
     * and non-numeric text makes parseInt throw.
     */
    public static byte[] getByteArr(StringBuilder sb, int length) throws Exception
    {
        int strLength = sb.length();
        byte[] arr = new byte[length];
        int currOffset = 0;
        int interval = 100;
        int count = 0;
        String remainingStr = "";
        while(currOffset + interval <= strLength)
        {
            String tempStr = remainingStr + sb.substring(currOffset, currOffset + interval);
            int nextDelIdx = 0;
            int startIdx = 0; 
            while((nextDelIdx = tempStr.indexOf(",", startIdx)) > 0)
            {
                // The unfinished text after the last comma is carried into the next slice, so a
                // value split across the 100-character boundary is joined before parsing.
                remainingStr = tempStr.substring(nextDelIdx);
                arr[count++] = (byte)Integer.parseInt(tempStr.substring(startIdx, nextDelIdx));
                startIdx = nextDelIdx + 1;
            }
            remainingStr = remainingStr.replace(",", "");
            currOffset += interval;
        }
        String tempStr = remainingStr + sb.substring(currOffset, strLength);
        int nextDelIdx = 0;
        int startIdx = 0; 
        while((nextDelIdx = tempStr.indexOf(",", startIdx)) > 0)
        {
            arr[count++] = (byte)Integer.parseInt(tempStr.substring(startIdx, nextDelIdx));
            startIdx = nextDelIdx + 1;
        }    
        return arr;
    }
    
    public static InputStream getInputStream(StringBuilder sb) throws Exception
    {
        // Counts first and then fills, so both passes scan the same builder. The builder must not
        // change between the two calls.
        int length = getByteArrLength(sb);
        byte[] arr = getByteArr(sb, length); 
        return new ByteArrayInputStream(arr);
    }
    
    /**
     * Walks the view tree depth-first, clearing each background drawable's callback and then
     * removing all children of every group. Some ViewGroup types, such as AdapterView, throw
     * UnsupportedOperationException on removeAllViews, and that exception is ignored.
     */
    public static void unbindDrawables(View view)
    {
        if(view != null)
        {
            if (view.getBackground() != null)
                view.getBackground().setCallback(null);
            if (view instanceof ViewGroup) 
            {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                    unbindDrawables(((ViewGroup) view).getChildAt(i));
                try {
                    ((ViewGroup) view).removeAllViews();
                } catch (UnsupportedOperationException e) {
                }
            }
        }
    } 
}
