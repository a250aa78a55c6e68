/*
 * Gives a role's access-right information by role name, and its access privileges as a map that
 * can be used concurrently.
 */
package com.lanritec.belvarex.pub.context;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.concurrent.ConcurrentHashMap;

public interface IRoleAuthSettingInfo
{
    public static final String VERSION = ModuleVersion.register("$Id: IRoleAuthSettingInfo.java 69724 2013-09-24 19:19:02Z dev05 $");
    public IRoleAccessRightInfo getRoleAccessRightInfo(String roleName);        
    /**
     * Keys and values are untyped Objects, so callers must cast entries themselves.
     */
    public ConcurrentHashMap<Object,Object> getAccessPrivileges();
    
}
