/*
 * Creates clipboard pages under random names not already in use, records each name on the thread
 * page and queues one cleanup activity; it also writes a value into a property through the setter
 * that matches the value's runtime type. generateOutputPages delegates to createOutputPage, which
 * keeps calling getRandomName until findPage finds no page of that name, and then appends the name
 * to pyOutputPages on pxThread. addPageCleanupToActivityList treats pyAlreadyRemovedOutputPages on
 * the same page as a flag, so it appends pzRemoveOutputPages only while that flag is false.
 */
package com.lanritec.platform.executionengine;

import com.lanritec.ibm.icu.math.BigDecimal;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.Random;

import java.util.Date;

public class Utils {
    public static final String COPYRIGHT = "Copyright (c) 2018  Pegasystems Inc.";
    public static final String VERSION = "$Id: Utils.java 0 2019-10-10 14:59:57Z - $";

    public static String generateOutputPages(PublicAPI tools, String pagePrefix, String pageClass) {
        String pageName = createOutputPage(tools, pagePrefix, pageClass);
        ClipboardProperty outputPages = tools.findPage("pxThread").getProperty("pyOutputPages");
        // Each name is followed by a comma, so starting from an empty value, pages A then B leave
        // "A,B,".
        outputPages.setValue(outputPages.getStringValue() + pageName + ",");
        return pageName;
    }

    public static String createOutputPage(PublicAPI tools, String pagePrefix, String pageClass) {
        String pageName;
        // Draw random names until one is not already in use
        for(pageName = getRandomName(tools, pagePrefix + "_", 10); tools.findPage(pageName, true) != null; pageName = getRandomName(tools, pagePrefix + "_", 10)) {
        }

        tools.createPage(pageClass, pageName);
        return pageName;
    }

    /**
     * With len 10 there are 36^10 possible suffixes, and a len of 0 returns the prefix alone.
     */
    public static String getRandomName(PublicAPI tools, String prefix, int len) {
        String AB = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        Random rnd = tools.getThread().getSystemRandom();
        StringBuilder sb = new StringBuilder(len);

        for(int i = 0; i < len; ++i) {
            sb.append(AB.charAt(rnd.nextInt(AB.length())));
        }

        String uniqueID = sb.toString();
        return prefix + uniqueID;
    }

    public static void addPageCleanupToActivityList(PublicAPI tools) {
        ClipboardProperty alreadyRemovedPages = tools.findPage("pxThread").getProperty("pyAlreadyRemovedOutputPages");
        if (!alreadyRemovedPages.toBoolean()) {
            ParameterPage activityParameters = new ParameterPage();
            ClipboardPage thePrimaryPage = tools.getPrimaryPage();
            tools.getThread().appendActivity(1, "@baseclass", "pzRemoveOutputPages", thePrimaryPage, activityParameters);
            alreadyRemovedPages.setValue("true");
        }
    }

    public static void setPropValueAccordingToType(ClipboardProperty prop, Object value) {
        if (value instanceof Date) {
            prop.setValue((Date)value);
        } else if (value instanceof Integer) {
            prop.setValue(((Integer)value).intValue());
        } else if (value instanceof BigDecimal) {
            // The ICU BigDecimal is stored as a double, so digits beyond double precision are
            // lost; null and unlisted types such as Long fall through to the Object setter.
            prop.setValue(((BigDecimal)value).doubleValue());
        } else if (value instanceof Boolean) {
            prop.setValue(((Boolean)value).booleanValue());
        } else if (value instanceof ClipboardProperty) {
            prop.setValue((ClipboardProperty)value);
        } else {
            prop.setValue(value);
        }
    }
}
