package com.lanritec.belvarex.management;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;

/**
 * RemoteTracing
 * This MBean forwards the remote tracing operations of the
 * management console to RemoteTracingAPI.
 * 
 */
public class RemoteTracing extends MBeanHelper 
{
    /**
     * The class literal is resolved once and cached in remoteTracingClass.
     */
    private static final LogHelper oLog = new LogHelper(RemoteTracing.remoteTracingClass == null ? (RemoteTracing.remoteTracingClass = classForName("com.lanritec.belvarex.management.RemoteTracing")) : RemoteTracing.remoteTracingClass);

    public static final String COPYRIGHT = "Copyright (c) 2005  Northwind Software Ltd.";
    /**
     * Version information.
     */
    public static final String VERSION = ModuleVersion.register("$Id: RemoteTracing.java,v 1.7 2006/04/26 22:41:18 bjones Exp $");
    
    // MBEAN VERSION NUMBERS SHOULD BE CHANGED AS SUBSEQUENT COMPATIBLE EDITIONS
    // OF THE API ARE RELEASED
    private static final String MBEANMAJORVERSION = "1";
    private static final String MBEANMINORVERSION = "0";

    /**
     * Operation names passed to invokeOperation must match the public static methods of
     * RemoteTracingAPI exactly.
     */
    private static final String CLASSNAME = "com.lanritec.belvarex.management.RemoteTracingAPI";    
    private static final String MBEANNAME = "RemoteTracing";
    /**
     * Category is static, so setCategory changes it for every RemoteTracing instance.
     */
    private static String Category = "Logging and Tracing";
    
    
    /**
     * 
     * @see com.lanritec.belvarex.management.MBeanHelper#getCategory()
     */
    public String getCategory(){ return Category; }

    /**
     * 
     * @see com.lanritec.belvarex.management.MBeanHelper#setCategory(java.lang.String)
     */
    public void setCategory(String aCategory){ Category = aCategory; }

    
    /**
     * Constructor
     */
    public RemoteTracing(){
    }
    
    /**
     * MBean name
     * @see com.lanritec.belvarex.management.MBeanHelper#getName()
     */
    public String getName(){ return MBEANNAME; }
    /**
     * returns the MajorVersion of the MBean
     * @see com.lanritec.belvarex.management.MBeanHelper#getMajorVersion()
     */
    public String getMajorVersion(){ return MBEANMAJORVERSION; }
    /**
     * returns the MinorVersion of the MBean
     * @see com.lanritec.belvarex.management.MBeanHelper#getMinorVersion()
     */
    public String getMinorVersion(){ return MBEANMINORVERSION; }


   /**
     * The method the management console invokes to retrieve a list of the
     * remote tracing records that are actively running.
     * @return
     */
    public String ShowAllWatchInfo(){
        
        // call the corresponding method in the API
        return (invokeOperation(CLASSNAME, "ShowAllWatchInfo", null, null));
    }

    /**
     * The method the management console invokes to retrieve a list of the
     * remote tracing records that are actively running.
     * @return
     */
    public String ShowWatchList(){
        
        // call the corresponding method in the API
        return (invokeOperation(CLASSNAME, "ShowWatchList", null, null));
    }

    /**
     * The method the management console invokes to retrieve a list of remote
     * tracing bookmarks that are active
     * @return
     */
    public String ShowRuleWatchList(){
        
        // call the corresponding method in the API
        return (invokeOperation(CLASSNAME, "ShowRuleWatchList", null, null));
    }


    /**
     * The method the management console invokes to remove all running tracing bookmarks.
     * @return
     */
    public String RemoveAllRuleWatches(){
        
        // call the corresponding method in the API
        return (invokeOperation(CLASSNAME, "RemoveAllRuleWatches", null, null));
    }

    /**
     *
     * The method the management console invokes to remove all
     * running user trace streams.
     * @return
     */
    public String RemoveAll(){

        // call the corresponding method in the API
        return (invokeOperation(CLASSNAME, "RemoveAll", null, null));
    }

    /**
     * The method the management console invokes to remove the remote trace
     * of a user.
     * @return
     */
    public String Remove(String aUsername){

        // the method signatures for the classes.
        ArrayList types = new ArrayList();
        // The types and obs lists must stay the same length and in the same order, because
        // together they select the one-String overload of Remove.
        types.add(stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass);
        
        ArrayList obs = new ArrayList();
        obs.add(aUsername);
        
        // call the corresponding method in the API
        return (invokeOperation(CLASSNAME, "Remove", types, obs));
    }

    /**
     * The method the management console invokes to add a remote trace
     * for a user.
     * @return
     */
    public String Add(String aUsername){

        // the method signatures for the classes.
        ArrayList types = new ArrayList();
        // There is one String parameter for the username, matching RemoteTracingAPI.Add(String).
        types.add(stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass);
        
        ArrayList obs = new ArrayList();
        obs.add(aUsername);

        // call the corresponding method in the API
        return (invokeOperation(CLASSNAME, "Add", types, obs));
    }
    

	/**
	 * A missing class is converted into NoClassDefFoundError.
	 */
	static Class classForName(String className) {
		try	{
			return Class.forName(className);
		}
		catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
	static Class remoteTracingClass;
	/**
	 * This is a lazily cached String class used by Remove and Add.
	 */
	static Class stringClass;
}
