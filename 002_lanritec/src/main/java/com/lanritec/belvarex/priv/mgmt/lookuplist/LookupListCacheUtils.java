/*
 * Declares the lookup list cache clearing operations: deleting cache selected by level, purpose,
 * lookup class, name, type and property values, deleting a class's cache, and removing directories
 * or files for a path and host.
 */
package com.lanritec.belvarex.priv.mgmt.lookuplist;

import com.lanritec.belvarex.priv.ModuleVersion;

public interface LookupListCacheUtils {
	public final static String VERSION = ModuleVersion.register("$Id: LookupListCacheUtils.java 0 2019-10-10 14:59:46Z - $");

    public String deleteCache(final com.lanritec.belvarex.pub.runtime.PublicAPI oPublicAPI, final String Level, final String Purpose, final String LookupClass, final String LookupName, final String LookupType, final String LookupProperty, final String ReturnProperty) ;
    /**
     * Each directory and file deletion method also has an overload that takes an extensions
     * string; the shorter forms take no such argument.
     */
    public void deleteDirectory(String path, String host, boolean isStatic);
    public String deleteClassCache(final String lookup_class,final String lookup_type);
    public void deleteDirectory(String path, String host, boolean isStatic, String extensions);
    public String deleteCacheDirectory(final com.lanritec.belvarex.pub.runtime.PublicAPI oPublicAPI, final String Level, final String Purpose, final String LookupClass, final String LookupName, final String LookupType, final String LookupProperty, final String ReturnProperty,final String lookuplistMode) ;
    public void deleteFiles(String path, String host) ;
    public void deleteFiles(String path, String host, String extensions) ;
}
