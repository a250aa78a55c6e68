/*
 * Declares one factory method that builds a ClipboardPage from a page name, a class name and a
 * DSMPropertyInfoProvider, leaving implementations to choose how the page stores its properties.
 */
package com.lanritec.decision.dsm.strategy.clipboard;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 * Factory of ClipboardPages for a specific class.
 */
public interface ClipboardPageFactory {

    public static final String COPYRIGHT = "Copyright (c) 2016  Pegasystems Inc.";

    public static final String VERSION = ModuleVersion.register("$Id: ClipboardPageFactory.java 0 2019-10-10 14:59:39Z - $");

    public ClipboardPage createClipboardPage(String name, String clazz, DSMPropertyInfoProvider pip);    

}
