/*
 * A data holder behind ISecuredPropertiesFiltersInfo for two string-keyed maps: RAF info objects
 * and filter pages. Both maps stay null until their setter runs. The setters keep the caller's map
 * reference rather than a copy, so changes made through either side are seen by the other.
 */
package com.lanritec.belvarex.session.internal.authorization.access;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.security.ISecuredPropertiesFiltersInfo;
import com.lanritec.belvarex.pub.security.ISecuredPropertiesRAFInfo;

import java.util.Map;

/*
 * Holds the secured properties RAF info and the secured properties filter pages.
 */
public class SecuredPropertiesFiltersInfo implements ISecuredPropertiesFiltersInfo
{
    /**
     * Registered with ModuleVersion when the class loads; nothing in this class reads it.
     */
    private static final String VERSION = ModuleVersion.register("$Id$");
    private Map<String, ISecuredPropertiesRAFInfo> securedPropertiesRAFInfo;
    private Map<String, ClipboardPage> securedPropertiesFiltersInfo;
    
    
    
    public Map<String, ISecuredPropertiesRAFInfo> getSecuredPropertiesRAFInfo()
    {
        return securedPropertiesRAFInfo;
    }
    
    public void setSecuredPropertiesRAFInfo(Map<String, ISecuredPropertiesRAFInfo> securedPropertiesRAFInfo)
    {
        this.securedPropertiesRAFInfo = securedPropertiesRAFInfo;
    }



    public Map<String, ClipboardPage> getSecuredPropertiesFiltersInfo()
    {
        return securedPropertiesFiltersInfo;
    }



    public void setSecuredPropertiesFiltersInfo(Map<String, ClipboardPage> securedPropertiesFiltersInfo)
    {
        this.securedPropertiesFiltersInfo = securedPropertiesFiltersInfo;
    }    
    
    
}
