package com.lanritec.belvarex.priv.mobile.pushnotification;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Instances represent supported mobile platforms.
 */
@SuppressWarnings("unused")
public enum MobilePlatform
{
    ANDROID("android"),
    IOS("ios") ;
    
    public final static String COPYRIGHT = "Copyright (c) 2006 Example Corp.";
    public final static String VERSION = ModuleVersion.register("$Id: MobilePlatform.java 0 2019-10-10 14:59:47Z - $");

    private String typeName;
    
    /**
     * typeName is the lowercase string that parse() matches against.
     */
    private MobilePlatform(String typeName) {
        this.typeName = typeName;
    }
    
    public String getTypeName() {
        return typeName;
    }
    
    /**
     * Parsing string value for mobile platform.
     * @param text - string value
     * Should be "android" or "ios" (case insensitive)
     * @return corresponding enum value or null
     */
    public static MobilePlatform parse(String text) {
        // A null input or an unknown name returns null instead of throwing; for example, "IOS"
        // gives IOS and "ipad" gives null.
        if (text != null) {
            for (MobilePlatform p : values()) {
                if (text.equalsIgnoreCase(p.typeName)) {
                    return p;
                }
            }
        }
        return null;
    }
}
