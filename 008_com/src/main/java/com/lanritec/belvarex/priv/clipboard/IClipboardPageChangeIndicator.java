/*
 * Declares a change tracker for a clipboard page: it reports whether the page was modified and its
 * current checksum, resets its tracking, removes references and accepts an exclusion set.
 */
package com.lanritec.belvarex.priv.clipboard;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Set;

public interface IClipboardPageChangeIndicator
{
public static final String VERSION = ModuleVersion.register("$Id: IClipboardPageChangeIndicator.java 95219 2014-06-25 11:06:16Z DeveloperThree $");
    boolean isModified();

    void resetTracking();

    String getID();

    boolean remove(String aReference);

    long getCurrentChecksum();
    
    public void setExcludeList(Set<String> excludeList);
}
