/*
 * Pairs a mobile platform with a device id, taking the platform either as the enum or as text
 * parsed by MobilePlatform.parse.
 */
package com.lanritec.belvarex.priv.mobile.pushnotification;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Class representing the combination of mobile platform and registration
 * token.
 */
@SuppressWarnings("unused")
public class Device {
    public final static String COPYRIGHT = "Copyright (c) 2016  Example Corp.";
    public final static String VERSION = ModuleVersion.register("$Id: Device.java 0 2019-10-10 14:59:47Z - $");

    private static final LogHelper oLog = new LogHelper(Device.class);

    private MobilePlatform platform;
    private String deviceId;

    public Device(MobilePlatform aPlatform, String aDeviceId) {
        platform = aPlatform;
        deviceId = aDeviceId;
    }

    public Device(String aPlatform, String aDeviceId) {
        // valid string for mobile platform should be ios or android only
        platform = MobilePlatform.parse(aPlatform);
        // parse yields null for null text or anything but android or ios in any letter case, so
        // "IOS" maps to IOS but "iPhone" to null; the error is only logged and the object is still
        // built, so getMobilePlatform can return null.
        if (platform == null) {
            oLog.error("Unknown mobile platform " + aPlatform);
        }
        deviceId = aDeviceId;
    }

    public MobilePlatform getMobilePlatform() {
        return platform;
    }

    public String getDeviceId() {
        return deviceId;
    }
}
