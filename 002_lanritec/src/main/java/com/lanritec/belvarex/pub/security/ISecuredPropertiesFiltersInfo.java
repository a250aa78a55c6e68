/*
 * Declares read access to secured-property information held in two string-keyed maps, one of
 * ISecuredPropertiesRAFInfo entries and one of filter clipboard pages, and registers its version
 * string through ModuleVersion.
 */
package com.lanritec.belvarex.pub.security;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.Map;

public interface ISecuredPropertiesFiltersInfo
{
    final String VERSION = ModuleVersion.register("$Id: ISecuredPropertiesFiltersInfo.java 0 " + "2019-10-10 14:59:56Z" + " - $");
    public Map<String, ISecuredPropertiesRAFInfo> getSecuredPropertiesRAFInfo();
    public Map<String, ClipboardPage> getSecuredPropertiesFiltersInfo();
}
