/*
 * Reads SDK settings from the host app's manifest meta-data and collects device facts
 * (identifiers, IP address, Android version, screen rotation) through static methods that share
 * one stored Context. initSdk must run first, because every manifest and system-service lookup
 * dereferences that Context. The channel is resolved in order from an in-memory cache, then a file
 * on external storage, then manifest meta-data (new key before old key). A channel found in the
 * manifest is written back to the file so later launches read it from there. The storage path
 * includes the manifest app id, so a changed app id points at a different file.
 */
package com.selvalin.junhaisdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.selvalin.junhaisdk.utils.TimeUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.UUID;

public class SdkInfo {

    public final static String VERSION = "V_1.2.11.19";
    public final static String SDK_VERSION = "sdk_version";
    public final static String JH_APP_ID = "jh_app_id";
    public final static String JH_CHANNEL = "jh_channel";
    public final static String JH_STATICSTICS_ID = "jh_statistics_id";
    public final static String ANDROID_SDK_LEVEL = "android_sdk_level";
    public final static String ANDROID_VERSION = "android_version";
    public final static String IMEI = "imei";
    public final static String DEVICE_ID = "device_id";
    public final static String IP_ADDRESS = "ip_addr";
    public final static String JH_SIGN = "jh_sign";
    public static final String CHANNEL_UNSET_DEFAULT_PREFIX = "UNSET";
    protected final static String TIME = "time";

    /**
     * Manifest meta-data keys, read through getApplicationInfo with GET_META_DATA.
     */
    private static final String XML_JH_APP_ID = "JH_APPID";
    private static final String XML_JH_APP_KEY = "JH_APPKEY";
    private static final String XML_JH_STATICSTICS_ID = "JH_STATISTICS_ID";

    // 旧版本
    private static final String XML_JH_CHANNEL_OLD_VERSION = "Channel ID";
    // 新版本
    private static final String XML_JH_CHANNEL = "JUNHAI Channel";

    private static final String XML_JH_SIGN = "JH_SIGN";
    private static final String XML_JH_SIGNUP_SIGN = "JH_SIGNUP_SIGN";
    private static final String TAG = "JUNHAI";
    /**
     * Cache filled only by getChannelId. It stays null while no channel has been resolved, and
     * also after the UNSET fallback, so every call in that state repeats the file and manifest
     * lookups.
     */
    private static String channelId = null;

    private static final String CHANNEL_ID_DIR = "junhai" + File.separator + "statistics";
    private static final String CHANNEL_ID_FILE_NAME = "JUNHAI_CHANNEL_ID.DB";
    private static final String CHANNEL_URL = "http://oauth.channel-service.example/oauth/getChannel";

    /**
     * Set only by initSdk. Most getters below dereference it without a null check, so calling them
     * earlier throws.
     */
    private static Context context;

    public static void initSdk(Context context){
        Log.d(TAG, "init junhai sdk");

        // A null context ends the process rather than leaving the SDK half-initialised.
        if(context == null){
            Log.e(TAG, "context is null");
            System.exit(0);
        }else {
            SdkInfo.context = context;
        }

        Log.d(TAG, "version: " + SdkInfo.VERSION);
        Log.d(TAG, "jh_app_id: " + SdkInfo.getJHAppId());
        // Triggers the full channel resolution now, so the cache and the storage file are
        // populated at startup.
        Log.d(TAG, "JUNHAI Channel: " + SdkInfo.getChannelId());
    }

    @SuppressLint("NewApi")
    public static boolean storeChannel2File(String fileName, String realChannel) {
        Log.d(TAG, "storeChannel2File");

        File channelFile;
        boolean fileCreated = false;
        try {
            File dir = new File(Environment.getExternalStorageDirectory(),
                    CHANNEL_ID_DIR + File.separator + SdkInfo.getJHAppId());
            // The result of mkdirs is ignored; if the directories cannot be created, the
            // FileOutputStream below fails and the catch returns false.
            dir.mkdirs();

            channelFile = new File(dir, fileName);
            Log.d(TAG, "channelFile getAbsolutePath: " + channelFile.getAbsolutePath());
            Log.d(TAG, "channelFile getPath: " + channelFile.getPath());
            OutputStream fo = new FileOutputStream(channelFile);
            try {
                // Uses the platform default charset, the same one the InputStreamReader in
                // getChannelIdFromFile uses. The trailing newline is what readLine stops at.
                fo.write(realChannel.getBytes());
                fo.write("\n".getBytes());
            } finally {
                fo.close();
            }
            fileCreated = true;
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
            Log.e(TAG, "storeChannel2File, " + ex.getMessage());
        } catch (IOException e) {
            Log.e(TAG, "external Error writing " + e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }

        return fileCreated;
    }

    /**
     * Resolution order is cache, then file, then manifest, then fallback. For example, with no
     * file and manifest channel "abc", the first call stores "abc" in the cache, writes it to the
     * file and returns "abc"; later calls return the cached value without touching storage.
     */
    public static String getChannelId() {
        String channelId;
        if (SdkInfo.channelId != null) {
            channelId = SdkInfo.channelId;
        } else {
            String channelIdInFile = getChannelIdFromFile();
            if (channelIdInFile != null) {
                SdkInfo.channelId = channelIdInFile;
                channelId = SdkInfo.channelId;
            } else {
                String channelIdInXML = getChannelFromXML();
                if (channelIdInXML != null) {
                    SdkInfo.channelId = channelIdInXML;

                    // Runnable.run is called directly, so the file write happens synchronously on
                    // the calling thread before the value is returned.
                    new Runnable() {
                        @Override
                        public void run() {
                            SdkInfo.storeChannel2File(CHANNEL_ID_FILE_NAME, SdkInfo.channelId);
                        }
                    }.run();

                    channelId = SdkInfo.channelId;
                } else {
                    SdkInfo.channelId = null;

                    // The fallback is built fresh on every call and never cached. Two calls one
                    // second apart can return UNSET_<t> and UNSET_<t+1>.
                    channelId = CHANNEL_UNSET_DEFAULT_PREFIX + "_" + TimeUtil.unixTime();
                }
            }
        }

        return channelId;
    }

    /**
     * Returns the first line of the channel file, or null when storage is not mounted, the file is
     * missing or unreadable, or the file is empty (readLine returns null at end of stream).
     */
    public static String getChannelIdFromFile() {
        String channelIdFromFile = null;

        if (!isExternalStorageReadable()) {
            Log.e(TAG, "isExternalStorageReadable is not readable");
            return channelIdFromFile;
        }

        try {
            File channelFile = new File(Environment.getExternalStorageDirectory(),
                    CHANNEL_ID_DIR + File.separator + SdkInfo.getJHAppId() + File.separator + CHANNEL_ID_FILE_NAME);

            FileInputStream fis = new FileInputStream(channelFile);
            InputStreamReader isr = new InputStreamReader(fis);
            BufferedReader bufferedReader = new BufferedReader(isr);
            try {
                channelIdFromFile = bufferedReader.readLine();
            } finally {
                // Closing the BufferedReader also closes the wrapped streams; fis.close() is then
                // a repeated close.
                bufferedReader.close();
                fis.close();
            }
            Log.d(TAG, "channelIdFromFile: " + channelIdFromFile);
        } catch (java.io.IOException e) {
            Log.e(TAG, "getChannelIdFromFile, " + e.getMessage());
            e.printStackTrace();
        } catch (Exception e) {
            Log.e(TAG, "getChannelIdFromFile, " + e.getMessage());
        }
        return channelIdFromFile;
    }

    /**
     * Reads the channel under the "JUNHAI Channel" key. A missing key makes object null, so
     * toString throws; the generic catch sends control to the "Channel ID" key instead. The result
     * is null only if both lookups fail.
     */
    public static String getChannelFromXML() {
        String channelId = null;

        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            Object object = applicationInfo.metaData.get(XML_JH_CHANNEL);
            channelId = object.toString();
        } catch (PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
            Log.e(TAG, "new version getChannelFromXML, NameNotFoundException. " + ex.getMessage());
            // 获取旧版本
            channelId = getChannelFromXMLOldVersion();
        } catch (Exception e) {
            // 获取旧版本
            channelId = getChannelFromXMLOldVersion();
        }

        return channelId;
    }

    private static boolean isOldVersionAppId(String appKey) {
        switch (appKey.length()) {
            case 32:
                return true;
            case 36:
                return true;
            default:
                return false;
        }
    }

    private static String getChannelFromXMLOldVersion() {
        String channelId = null;

        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            Object object = applicationInfo.metaData.get(XML_JH_CHANNEL_OLD_VERSION);
            channelId = object.toString();
        } catch (PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
            Log.e(TAG, "getChannelFromXML, NameNotFoundException. " + ex.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "getChannelFromXMLOldVersion, " + e.getMessage());
        }

        return channelId;
    }

    /**
     * Reads the same key as getChannelFromXML but with no old-key fallback. Only
     * NameNotFoundException is caught here, so other failures propagate to the caller.
     */
    public static String getJHChannel() {
        String channel = "";
        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            Object object = applicationInfo.metaData.get(XML_JH_CHANNEL);
            channel = object.toString();

            if (channel == null) {
                channel = CHANNEL_UNSET_DEFAULT_PREFIX + "_" + TimeUtil.unixTime();
            }
        } catch (PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
            channel = CHANNEL_UNSET_DEFAULT_PREFIX + "_" + TimeUtil.unixTime();
        }
        return channel;
    }

    public static Context getCommonContext() {
        return context;
    }

    public static String getUserId() {
        return "";
    }

    public static String getJHAppId() {
        String appId = null;
        try {
            if (context == null) {
                Log.e(TAG, "context is null");
            } else {
                ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(
                        context.getPackageName(), PackageManager.GET_META_DATA);
                // get() plus String.valueOf accepts non-string meta-data, such as a numeric
                // android:value stored as an Integer. A missing key gives the four-character text
                // "null", not a null reference, and that text then becomes part of the storage
                // path used by storeChannel2File.
                appId = String.valueOf(applicationInfo.metaData.get(XML_JH_APP_ID));
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return appId;
    }

    @SuppressLint("NewApi")
    public static String getJHAppIdOldVersion() {
        String appId = null;
        try {
            if (context == null) {
                Log.e(TAG, "context is null");
            } else {
                ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(
                        context.getPackageName(), PackageManager.GET_META_DATA);
                appId = String.valueOf(applicationInfo.metaData.get(XML_JH_APP_ID));
                if (appId != null) {
                    int appIdLength = appId.length();
                    // Only a 36-character id is shortened: substring(4) drops the first four
                    // characters and leaves 32. Ids of any other length are returned unchanged.
                    switch (appIdLength) {
                        case 36:
                            appId = appId.substring(4);
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return appId;
    }

    /**
     * Bundle.getString returns null when the key is missing or the value is not a String, so a
     * numeric app key reads as null.
     */
    public static String getJHAppKey() {
        String appKey = null;
        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            appKey = applicationInfo.metaData.getString(XML_JH_APP_KEY);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appKey;
    }

    @SuppressLint("NewApi")
    public static String getStatisticsId() {
        String statisticsId = null;
        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            statisticsId = applicationInfo.metaData.getString(XML_JH_STATICSTICS_ID);
            if (statisticsId != null && !statisticsId.isEmpty()) { // SDK 1.2.xx版
                if (statisticsId.length() != 32) {
                    // A value shorter than four characters makes substring throw
                    // StringIndexOutOfBoundsException, which this method does not catch.
                    statisticsId = statisticsId.substring(4);
                }
            } else {
                statisticsId = getStatisticsIdOldVersion();
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            Log.e(TAG, "NameNotFoundException. " + e.getMessage());
            Log.e(TAG, "AndroidManifest.xml中找不到 SDK version 1.2.xx 所需标签 " + XML_JH_STATICSTICS_ID);
            statisticsId = getStatisticsIdOldVersion();
        }
        return statisticsId;
    }

    private static String getStatisticsIdOldVersion() {
        String appId = null;
        try {
            if (context == null) {
                Log.e(TAG, "context is null");
            } else {
                ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(
                        context.getPackageName(), PackageManager.GET_META_DATA);
                appId = String.valueOf(applicationInfo.metaData.get(XML_JH_APP_ID));
                // substring(4) always strips four characters from the stringified JH_APPID. If it
                // throws because the id is shorter than four characters, the catch below returns
                // the unstripped id already assigned above.
                appId = appId.substring(4);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            Log.e(TAG, "NameNotFoundException, " + e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }

        return appId;
    }

    @SuppressLint("NewApi")
    public static Object getDeviceID() {
        final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        final String tmDevice, tmSerial, androidId;
        tmDevice = "" + tm.getDeviceId();
        tmSerial = "" + tm.getSimSerialNumber();

        androidId = "" + android.provider.Settings.Secure.getString(context.getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);

        // The 0xffffffffL mask stops sign extension. A serial hash of -1 would otherwise become
        // all 64 bits set and wipe out the device-id half after the OR.
        UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | (tmSerial.hashCode() & 0xffffffffL));
        return deviceUuid.toString();
    }

    public static String getIMEI() {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getDeviceId();
    }

    /**
     * Returns the first non-loopback address in interface enumeration order, which may be IPv4 or
     * IPv6 depending on the device. It returns null when no such address exists or enumeration
     * throws.
     */
    public static String getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (Exception ex) {
            Log.e("IP Address", ex.toString());
        }
        return null;
    }

    @SuppressLint("NewApi")
    public static int getAndroidSDKInt() {
        return android.os.Build.VERSION.SDK_INT;
    }

    public static String getAndroidVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    /**
     * Returns the JH_SIGN meta-data as text. Only NameNotFoundException is caught, so a missing
     * key surfaces as a NullPointerException from toString.
     */
    public static String getJHSign() {
        String signCode = null;
        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            Object object = applicationInfo.metaData.get(XML_JH_SIGN);
            signCode = object.toString();
        } catch (PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
        }
        return signCode;
    }

    public static String getJHSignUpSign() {
        String signCode = null;
        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            Object object = applicationInfo.metaData.get(XML_JH_SIGNUP_SIGN);
            signCode = object.toString();
        } catch (PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
        }
        return signCode;
    }

    /**
     * Returns a Surface.ROTATION_* value (0, 90, 180 or 270 degrees) for the default display.
     */
    public static int getRotation() {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        return display.getRotation();
    }

    /**
     * Writable requires MEDIA_MOUNTED only. storeChannel2File does not call this check and relies
     * on its own exception handling instead.
     */
    public static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    // Check if external storage is readable
    public static boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        // Read-only media also counts as readable, so the channel file can still be read even when
        // it cannot be written.
        if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }
        return false;
    }
}
