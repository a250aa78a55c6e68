/*
 * Holds the two identifiers of one application, a native app id and a WebView id, set once by the
 * constructor and read through getters; neither value is checked, so either may be null.
 */
package com.lanritec.belvarex.priv.mobile.pushnotification;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Class representing the application in both Native and WebView contexts
 */
@SuppressWarnings("unused")
public class DeviceApplication {
    public final static String COPYRIGHT = "Copyright (c) 2016  Example Corp.";
    public final static String VERSION = ModuleVersion.register("$Id: DeviceApplication.java 0 2019-10-10 14:59:47Z - $");

    private String nativeAppId;
    private String webViewId;

    public DeviceApplication(String aNativeAppId, String aWebViewId) {
        nativeAppId = aNativeAppId;
        webViewId = aWebViewId;
    }

    public String getNativeAppId() {
        return nativeAppId;
    }

    public String getWebViewId() {
        return webViewId;
    }
}
