/*
 * Robolectric tests for the static SdkInfo API. They cover channel resolution from a stored file
 * on external storage or from manifest metadata, with an "UNSET_" fallback, plus app ids, keys and
 * signs read from metadata, device identity and device environment. setUp clears SdkInfo's static
 * channel cache, gives the app a fresh metadata bundle holding JH_APPID "app1", and marks external
 * storage as mounted. Tests change that same bundle after initSdk, to show which getters read
 * metadata again and which keep a cached value.
 */
package com.selvalin.junhaisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Surface;
import android.view.WindowManager;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SdkInfoTest {

    /**
     * channelFile() places this name under junhai/statistics/<JH_APPID>/ on external storage, so
     * the path depends on the app id set in setUp.
     */
    private static final String FILE = "JUNHAI_CHANNEL_ID.DB";
    /**
     * Used to check trimming: "abcd" + ID_32 (36 characters) comes back as ID_32, its last 32
     * characters.
     */
    private static final String ID_32 = "0123456789abcdef0123456789abcdef";

    private Application app;
    private Bundle meta;

    @Before
    public void setUp() throws Exception {
        // The channel is cached in a private static field, so it is reset here by reflection;
        // set(null, null) works because the field is static. Without this, a channel resolved in
        // one test would leak into the next.
        Field cache = SdkInfo.class.getDeclaredField("channelId");
        cache.setAccessible(true);
        cache.set(null, null);

        app = RuntimeEnvironment.getApplication();
        // Metadata set on this mutable package info is what the shadow package manager returns to
        // SdkInfo.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        meta = new Bundle();
        meta.putString("JH_APPID", "app1");
        // The bundle stays in a field so tests can edit entries later, and SdkInfo sees the edits
        // on the same object.
        info.applicationInfo.metaData = meta;
        // Mounted storage lets the channel file be written and read. Tests switch the state later
        // to cover other cases.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void initKeepsContextAndResolvesChannelOnce() throws Exception {
        // initSdk writes the manifest channel to the file followed by a newline. A later metadata
        // change does not alter getChannelId, which shows the value is cached.
        meta.putString("JUNHAI Channel", "M");
        SdkInfo.initSdk(app);

        assertSame(app, SdkInfo.getCommonContext());
        assertEquals("M\n", new String(Files.readAllBytes(channelFile().toPath()), "UTF-8"));
        meta.putString("JUNHAI Channel", "N");
        assertEquals("M", SdkInfo.getChannelId());
    }

    @Test
    public void storedFileWinsOverManifestWhileGetJHChannelReadsManifest() throws Exception {
        // Files.write does not create directories, so the parent path is made first.
        channelFile().getParentFile().mkdirs();
        Files.write(channelFile().toPath(), "A\n".getBytes("UTF-8"));
        meta.putString("JUNHAI Channel", "B");
        SdkInfo.initSdk(app);

        assertEquals("A", SdkInfo.getChannelId());
        // getJHChannel reads the manifest directly. getChannelId still prefers the stored file,
        // before and after that call.
        assertEquals("B", SdkInfo.getJHChannel());
        assertEquals("A", SdkInfo.getChannelId());
    }

    @Test
    public void olderChannelKeyIsReadWhenNewOneIsAbsent() {
        // Only the older key is present here, and it is still used.
        meta.putString("Channel ID", "OLD");
        SdkInfo.initSdk(app);

        assertEquals("OLD", SdkInfo.getChannelId());
    }

    @Test
    public void noChannelFallsBackToUnsetUntilManifestHasOne() {
        // Seconds are taken as in TimeUtil.unixTime. If before is 1000 and after is 1001, the
        // UNSET_ suffix must be 1000 or 1001.
        long before = System.currentTimeMillis() / 1000;
        SdkInfo.initSdk(app);
        String channel = SdkInfo.getChannelId();
        long after = System.currentTimeMillis() / 1000;

        assertTrue(channel, channel.startsWith("UNSET_"));
        long time = Long.parseLong(channel.substring("UNSET_".length()));
        assertTrue(time >= before && time <= after);

        // The UNSET_ fallback is not cached, so a channel added to the manifest later is picked
        // up.
        meta.putString("JUNHAI Channel", "LATE");
        assertEquals("LATE", SdkInfo.getChannelId());
    }

    @Test
    public void channelIsKeptOnExternalStorage() {
        SdkInfo.initSdk(app);
        assertTrue(SdkInfo.storeChannel2File(FILE, "C1"));
        assertEquals("C1", SdkInfo.getChannelIdFromFile());

        // In the read-only state the file is still readable but not writable. Once storage is
        // unmounted, the read returns null.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        assertTrue(SdkInfo.isExternalStorageReadable());
        assertFalse(SdkInfo.isExternalStorageWritable());
        assertEquals("C1", SdkInfo.getChannelIdFromFile());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertNull(SdkInfo.getChannelIdFromFile());
    }

    @Test
    public void appIdsComeFromMetaData() {
        // putInt replaces the "app1" string. The id still comes back as the string "1234567", and
        // the statistics id from it is "567".
        meta.putInt("JH_APPID", 1234567);
        meta.putString("JH_APPKEY", "key");
        SdkInfo.initSdk(app);
        assertEquals("1234567", SdkInfo.getJHAppId());
        assertEquals("1234567", SdkInfo.getJHAppIdOldVersion());
        assertEquals("key", SdkInfo.getJHAppKey());
        assertEquals("567", SdkInfo.getStatisticsId());

        meta.putString("JH_APPID", "abcd" + ID_32);
        assertEquals(ID_32, SdkInfo.getJHAppIdOldVersion());

        // Once set, JH_STATISTICS_ID takes over. A 36-character value is cut to its last 32, and
        // an exact 32 is kept as is.
        meta.putString("JH_STATISTICS_ID", "wxyz" + ID_32);
        assertEquals(ID_32, SdkInfo.getStatisticsId());
        meta.putString("JH_STATISTICS_ID", ID_32);
        assertEquals(ID_32, SdkInfo.getStatisticsId());
    }

    @Test
    public void signsComeFromMetaData() {
        meta.putString("JH_SIGN", "sign");
        meta.putString("JH_SIGNUP_SIGN", "signup");
        SdkInfo.initSdk(app);

        assertEquals("sign", SdkInfo.getJHSign());
        assertEquals("signup", SdkInfo.getJHSignUpSign());
    }

    @Test
    public void deviceIdentityFollowsTelephonyAndAndroidId() {
        // The permission is granted so the IMEI and SIM serial can be read.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setDeviceId("imei1");
        shadowOf(tm).setSimSerialNumber("sim1");
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "android1");
        SdkInfo.initSdk(app);

        Object id = SdkInfo.getDeviceID();
        assertEquals(id, SdkInfo.getDeviceID());
        assertEquals("imei1", SdkInfo.getIMEI());
        shadowOf(tm).setDeviceId("imei2");
        // The device id is stable between calls but changes with the IMEI, so it is not fixed at
        // initSdk.
        assertNotEquals(id, SdkInfo.getDeviceID());
    }

    @Test
    public void deviceEnvironmentMatchesRunningAndroid() throws Exception {
        SdkInfo.initSdk(app);
        assertEquals(Build.VERSION.SDK_INT, SdkInfo.getAndroidSDKInt());
        assertEquals(Build.VERSION.RELEASE, SdkInfo.getAndroidVersion());

        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        shadowOf(wm.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        assertEquals(Surface.ROTATION_90, SdkInfo.getRotation());

        String ip = SdkInfo.getLocalIpAddress();
        // The IP may be null. Any "%scope" suffix is stripped before parsing, and the address must
        // not be loopback.
        assertTrue(ip == null || !InetAddress.getByName(ip.replaceAll("%.*", "")).isLoopbackAddress());
    }

    private static File channelFile() {
        return new File(Environment.getExternalStorageDirectory(), "junhai/statistics/app1/" + FILE);
    }
}
