package com.lanritec.belvarex.management;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;

/**
 * This MBean is the management side component of the Declarative Page Cache management  
 * utility. You can use it to clear the cache and list values in the cache.
 *
 */

public class DeclarativePageCacheManagement 
extends MBeanHelper 
{
	static Class declarativePageCacheManagementClass;
	/**
	 * The class is resolved by name once and cached in the static field, and a missing class fails
	 * class loading.
	 */
	private static final LogHelper oLog = new LogHelper(declarativePageCacheManagementClass == null ? (declarativePageCacheManagementClass = loadClass("com.lanritec.belvarex.management.DeclarativePageCacheManagement")) : declarativePageCacheManagementClass);
	public static final String COPYRIGHT = "Copyright (c) 2005  Example Corp.";
	public static final String VERSION = ModuleVersion.register("$Id: DeclarativePageCacheManagement.java,v 1.4 2007/02/26 20:42:40 asmith Exp $");
	//Major and minor versions of the MBean operation interface.
	private static final String MBEANMAJORVERSION = "1";
	private static final String MBEANMINORVERSION = "0";
	private static final String MBEANNAME = "DeclarativePageCacheManagement";
	private static final String CLASSNAME ="com.lanritec.belvarex.management.DeclarativePageCacheManagementAPI";
    
	//default to Advanced, can be overridden through setCategory.
    private static String Category = "Advanced";
	/**
	 * This is the cached Class of java.lang.String, filled lazily, and it names the one parameter
	 * type of the keyed operations.
	 */
	static Class stringClass;

    public String getCategory() {
        return Category;
    }

    /**
     * Category is static, so a change applies to every instance of this MBean.
     */
    public void setCategory(String aCategory) {
        Category = aCategory;
    }
	
	public String getName() {
		return MBEANNAME;
	}

	public String getMajorVersion() {
		return MBEANMAJORVERSION;
	}

	public String getMinorVersion() {
		return MBEANMINORVERSION;		
	}
	
	/**
	 * 
	 * This method is used to obtain the list of the shared declarative pages,
	 * the declarative page definitions and the ruleset list entries in the cache.
	 */
	public String DeclarativePageCacheList(){
		// The operation takes no arguments, so both the parameter types and the values are null.
		return invokeOperation( CLASSNAME,"DeclarativePageCacheList", null, null); 
	}
	
	/**
	 * 
	 * This method is used to get declarative page cache information for a shared page.
	 * It may be invoked only in a context where an active Pega requestor exists.
	 * @param aKey - key of the shared page, with '$' in place of '#'
	 * @return a Details element with the diagnostics of the page
	 */	
	public String NodeSharedPagesDetail(String aKey){
		ArrayList types= new ArrayList();
		// The types list and the values list must line up one to one. Here that is one String for
		// the key.
		types.add(stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass);
		ArrayList obs = new ArrayList();
		obs.add(aKey);
		return invokeOperation( CLASSNAME,"NodeSharedPagesDetail", types, obs); 
	}
	
	/**
	 * 
	 * This method is used to get declarative page cache information for a page definition.
	 * It may be invoked only in a context where an active Pega requestor exists.
	 * @param aKey - key of the page definition, with '$' in place of '#'
	 * @return a Details element with the details of the definition
	 */
	public String DeclarativePageDefinitionDetail(String aKey){
		ArrayList types= new ArrayList();
		// This uses the same single-String signature as NodeSharedPagesDetail.
		types.add(stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass);
		ArrayList obs = new ArrayList();
		obs.add(aKey);
		return invokeOperation( CLASSNAME,"DeclarativePageDefinitionDetail", types, obs); 
	}
	/**
	 * This method is used to clear the declarative page cache on the node.
	 * It may be invoked only in a context where an active Pega requestor exists.
	 * @return the cache list after clearing
	 */
	public String ClearCache(){
		 // The call returns the cache listing after the clear, so the caller can confirm it took
		 // effect.
		 return invokeOperation( CLASSNAME,"ClearCache", null, null); 
	}
	
	/**
	 * This method is used to clear the shared area of the declarative page cache on the node.
	 * It may be invoked only in a context where an active Pega requestor exists.
	 * @return the cache list after clearing
	 */
	public String ClearSharedPages(){  
		 return invokeOperation( CLASSNAME,"ClearSharedPages", null, null); 
	}
	
    static Class loadClass(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch(ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
