/*
 * Gives role-level authorization settings, either looked up by role name or merged into one
 * consolidated view.
 */
package com.lanritec.belvarex.pub.context;

import com.lanritec.belvarex.priv.ModuleVersion;

public interface IAuthSettingInfo
{
    public static final String VERSION = ModuleVersion.register("$Id: IAuthSettingInfo.java 69724 2013-09-24 19:19:02Z dev05 $");
    /**
     * Looks up the settings for one named role.
     */
    public IRoleAuthSettingInfo getRoleAuthSettingInfo(String roleName);        
    public IRoleAuthSettingInfo getConsolidatedRoleAuthSettingInfo();
    
}
