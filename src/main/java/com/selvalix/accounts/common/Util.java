/*
 * Collects device and app helpers: manifest meta-data values with an "unknown" fallback, a MAC
 * address chosen from the network interfaces, an error code cut from a response text, the serial
 * number property and the connection state. getMac's string also seeds AesCipher's key, so its
 * choice of interface and its format decide which stored ciphertext can still be decrypted.
 */
package com.selvalix.accounts.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * 通用工具类
 *
 */
public final class Util {

    public static final boolean DEBUG = false;

    public static final String UNKNOWN = "unknown";

    /**
     * 格式化单个字节
     *
     * @param b
     *            字节
     * @return
     */
    private static String formatByte(byte b) {
        // Integer.toHexString sign-extends negative bytes, so the last three characters keep two
        // hex digits and the colon: 0x0A gives "0a:", 0x1F gives "01f:" then "1f:", and -1 gives
        // "0ffffffff:" then "ff:".
        String str = "0" + Integer.toHexString(b) + ":";
        return str.substring(str.length() - 3);
    }

    /*
     * 读取Meta标签
     */
    private static String getMetaData(Context context, String strKey) {
        String strValue = null;
        try {
            ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(),
                            PackageManager.GET_META_DATA);
            // When the app has no meta-data bundle this throws NullPointerException, caught below,
            // so null is returned; non-string values come back through toString.
            Object objValue = appInfo.metaData.get(strKey);
            if (objValue != null) {
                strValue = objValue.toString();
            }
        } catch (Exception e) {

        }
        return strValue;
    }

    private static String firstSegment(String source, int limit) {
        String returnValue = null;
        do {
            if (source == null)
                return null;
            // At most limit pieces are made, which leaves the first piece unchanged; each piece is
            // printed to standard output and only the first is returned, e.g. "errorCode:7,msg:x"
            // gives "errorCode:7".
            String[] sourceStrArray = source.split(",", limit);
            for (int j = 0; j < sourceStrArray.length; j++) {
                System.out.println(sourceStrArray[j]);
            }
            returnValue = sourceStrArray[0];
        } while (false);
        return returnValue;
    }

    private static String formatMac(byte[] macByte) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < macByte.length; i++) {
            builder.append(formatByte(macByte[i]));
        }
        // Drops the trailing colon; macByte must not be empty, because zero bytes make
        // substring(0, -1) throw.
        return builder.substring(0, builder.length() - 1);
    }

    public static String getAppId(Context ctx) {

        String appId = getMetaData(ctx, "SELVALIX_APPID");
        // Empty or missing values become UNKNOWN, as in getAppKey, getChannel and getSecretKey.
        if (TextUtils.isEmpty(appId))
            appId = UNKNOWN;

        return appId;
    }

    public static String getAppKey(Context ctx) {

        String appKey = getMetaData(ctx, "SELVALIX_APPKEY");
        if (TextUtils.isEmpty(appKey))
            appKey = UNKNOWN;
        return appKey;
    }

    public static String getChannel(Context ctx) {
        String channel = getMetaData(ctx, "channel");

        if (TextUtils.isEmpty(channel))
            channel = UNKNOWN;
        return channel;
    }

    /**
     * 遍历本地网络接口，取得MAC地址（包括无线和有线）
     */
    public static String getMac() {
        // Interfaces are scanned in enumeration order and a later match overwrites macByte, except
        // that eth0 ends the scan at once.
        byte[] macByte = null;
        StringBuffer sb = new StringBuffer();
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
                // wlan0 is recorded without checking its addresses and the scan goes on, so a
                // later interface can replace it.
                if (intf.getName().equals("wlan0")) {
                    macByte = intf.getHardwareAddress();
                    continue;
                }
                if (intf.getName().equals("eth0")) {
                    // 找到有线网卡即停止遍历
                    macByte = intf.getHardwareAddress();
                    break;
                }
                while (enumIpAddr.hasMoreElements()) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    // 只考虑非通配、非回环的IPv4地址
                    if (inetAddress.isAnyLocalAddress()
                            || !(inetAddress instanceof Inet4Address)
                            || inetAddress.isLoopbackAddress()) {
                        continue;
                    }
                    // A site-local address records this interface but keeps scanning its
                    // addresses; any other routable address records it and leaves only the address
                    // loop, so the outer loop still continues.
                    if (inetAddress.isSiteLocalAddress()) {
                        macByte = intf.getHardwareAddress();
                    } else if (!inetAddress.isLinkLocalAddress()) {
                        macByte = intf.getHardwareAddress();
                        break;
                    }
                }
            }
        } catch (SocketException ex) {
            // On SocketException whatever interface was found so far is still used.
            ex.printStackTrace();
        }

        // Stays empty when no interface matched; otherwise it takes the form "0a:1b:2c:3d:4e:5f".
        String mac = "";
        // 转换为MAC地址
        if (macByte != null) {
            mac = formatMac(macByte);
            XLog.i(mac);
        }
        return mac;
    }

    public static String getResponseCodeInEx(String sourceStr) {
        String returnValue = "";
        do {
            if (sourceStr == null)
                return null;
            XLog.d("--->>> sourceStr  " + sourceStr);
            String tempStr = firstSegment(sourceStr, 3);
            // Only the first comma segment is searched; without "errorCode" in it the result is
            // "", while a null input returns null.
            if (tempStr == null || !tempStr.contains("errorCode"))                break;
            XLog.d("--->>> tempStr  " + tempStr);
            String[] sourceStrArray = tempStr.split(":", 2);
            for (int j = 0; j < sourceStrArray.length; j++) {
                System.out.println(sourceStrArray[j]);
            }
            if (sourceStrArray.length < 2 || sourceStrArray[0] == null || sourceStrArray[1] == null) break;
            XLog.d("--->>> sourceStrArray[0]  " + sourceStrArray[0]);
            XLog.d("--->>> sourceStrArray[1]  " + sourceStrArray[1]);
            // Everything after the first colon, trimmed: "errorCode: 401,message:denied" gives
            // "401".
            returnValue = sourceStrArray[1].trim();
            XLog.d("--->>> ret  " + returnValue);

        } while (false);
        return returnValue;
    }

    public static String getSecretKey(Context ctx) {
        String secretKey = getMetaData(ctx, "SELVALIX_SECRETKEY");

        if (TextUtils.isEmpty(secretKey))
            secretKey = UNKNOWN;
        return secretKey;
    }

    public static String getSerialNo(Context context) {
        // UNKNOWN is passed as the default for the persist.sys.sn property.
        return SystemPropertyReader.getSystemProperty(context, "persist.sys.sn", UNKNOWN);
    }

    public static boolean networkIsConnected(Context context) {
        boolean isConnected = false;
        NetworkInfo activeNetInfo = null;
        ConnectivityManager connectMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns false when the service is missing or no network is active.
        if (connectMgr != null) {
            activeNetInfo = connectMgr.getActiveNetworkInfo();
            if (activeNetInfo != null)
                isConnected = activeNetInfo.isConnected();
        }

        return isConnected;
    }

}
