/*
 * Holds a string-keyed map of clipboard pages describing secured properties, with a setter to
 * replace the whole map, and registers its version string through ModuleVersion.
 */
package com.lanritec.belvarex.pub.security;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.Map;

public interface ISecuredPropertiesInfo
{
    final String VERSION = ModuleVersion.register("$Id: ISecuredPropertiesInfo.java 0 " + "2019-10-10 14:59:56Z" + " - $");

    Map<String, ClipboardPage> getSecuredProperties();

    void setSecuredProperties(Map<String, ClipboardPage> securedProperties);
}
