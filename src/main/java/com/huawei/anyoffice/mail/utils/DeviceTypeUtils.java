/*
 * Classifies the device as "Pad", "MiniPad" or "Phone", using the screen size and, for smaller
 * screens, the WebView user-agent string.
 */
package com.huawei.anyoffice.mail.utils;

import android.content.Context;
import android.webkit.WebView;

public class DeviceTypeUtils {

    private Context context;

    private double screenSize;

    private String userAgent = "";

    public DeviceTypeUtils(Context context, double screenSize) {
        this.context = context;
        this.screenSize = screenSize;
    }

    public DeviceTypeUtils() {
        this(null, 0);
    }

    /**
     * 获取设备类型，需要可用于创建WebView的context.
     * 
     * @return
     */
    public String getDeviceType() {
        String deviceType = "Phone";
        // Sizes above 7.1 return "Pad" without creating a WebView; smaller sizes need a context
        // that can create one.
        if (screenSize > 7.1) {
            deviceType = "Pad";
        } else {
            WebView webView = new WebView(context);
            userAgent = webView.getSettings().getUserAgentString();

            // Only this exact model string marks a small tablet.
            if (userAgent.contains("HUAWEI MediaPad Build/HuaweiMediaPad) AppleWebKit")) {
                deviceType = "MiniPad";
            } else {
                deviceType = "Phone";
            }
        }
        return deviceType;
    }

    /**
     * Any string other than "Pad" or "MiniPad", including "Phone", counts as not a tablet.
     */
    public boolean isNotTablet(String devicetype) {
        return !(devicetype.equals ("Pad") || devicetype.equals("MiniPad"));
    }


}
