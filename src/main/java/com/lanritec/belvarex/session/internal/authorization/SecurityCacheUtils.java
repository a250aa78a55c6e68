package com.lanritec.belvarex.session.internal.authorization;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.session.external.authorization.IAuthorization;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

/**
 * Utility class with features that can be used by cache implementation classes.
 *
 */
public class SecurityCacheUtils {
	private static final String      VERSION = ModuleVersion.register("$Id$");	  
	final static LogHelper oLog = new LogHelper(SecurityCacheUtils.class);
    private static final String KEY_DELIMITTER = ":";
    private static final String WASDELETE = "wasdelete";

	// no need to instantiate this class.
    private SecurityCacheUtils() {}

    
    /**
     * 
     * @param prThread 
     * @return
     */
    public static String getTenantIdFromThread(IPRThread prThread) {
    	return prThread.getRequestor().getTenantIDHash();
    }
    
    /**
     * The key has the form tenantHash:class:action:ruleSetHash, upper-cased. It differs from
     * getClassActionPolicyKey by the ruleset-list suffix, so entries are separated per ruleset
     * list.
     */
    public static String getClassActionPolicyKeyWithRulesSetListHashAsSuffix(String aClassName,String aAction, PRThread prThread) {
    	final String tenantIdHash = getTenantIdFromThread((IPRThread)prThread);    	
    	final String nonPersonalRuleSetHash = ((IAuthorization)prThread.getAuthorization()).getRuleSets().getNonPersonalHash();
    	String key = aClassName + KEY_DELIMITTER + aAction + KEY_DELIMITTER + nonPersonalRuleSetHash;
    	key = tenantIdHash + KEY_DELIMITTER + key;  
    	
    	return key.toUpperCase();
    }
    /**
 	 *  Form a key to the class name, type(Access policy / action policy / property policy) coupled with tenant
 	 *  @param aClassName
 	 *  @param aAction
 	 *  @param aTools    
     */	
   public static String getClassActionPolicyKey(String aClassName,String aAction, PublicAPI aTools) {
    	// This delegates to the PRThread overload using the thread from aTools.
    	String key = getClassActionPolicyKey(aClassName, aAction, aTools.getThread());    		
		return key;
    }  
   
    /**
 	 *  Form a key to the class name, type(Access policy / action policy / property policy) coupled with tenant
 	 *  @param aClassName
 	 *  @param aAction
 	 *  @param prThread    
     */	
   public static String getClassActionPolicyKey(String aClassName,String aAction, PRThread prThread) {  	    	
		// The key has the form tenantHash:class:action, upper-cased, so lookups ignore case. This
		// uses the tenant ID hash, while the preload in SecurityCacheProvider builds keys from the
		// tenant name.
		String key = getTenantIdFromThread((IPRThread)prThread) + KEY_DELIMITTER + aClassName + KEY_DELIMITTER +  aAction;    		
    	return key.toUpperCase();
    }    
   
}
