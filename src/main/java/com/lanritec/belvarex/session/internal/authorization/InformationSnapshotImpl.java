package com.lanritec.belvarex.session.internal.authorization;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.basic.RulesetList;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.authorization.IAuthorization;
import com.lanritec.belvarex.session.external.authorization.InformationSnapshot;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

/**
 * Holds a snapshot of requestor information (access group, ruleset list,
 * application path, static content expiration time) taken when the object is constructed.
 */

public class InformationSnapshotImpl implements InformationSnapshot
{
	private static final String VERSION = ModuleVersion.register( "$Id: InformationSnapshotImpl.java 44551 2013-01-25 01:54:07Z DevUser $");
	private static final LogHelper oLog = new LogHelper( InformationSnapshotImpl.class );

	 private final String mID;
	 private final String mEncodedUserID;
	 private final String mApplicationPath;
	 private final RulesetList mRuleSetList;
	 // the expiration time for static content
	 private final int mExpirationTime;

	 private final String mAccessGroup;
	 private final String mAccessGroupUC;
	 
	 
	 /**
	  * Every value is read once here and kept in final fields, so later changes to the thread's
	  * authorization do not show through the getters.
	  */
	 public InformationSnapshotImpl(IPRThread aThread) {

	        mID = aThread.getRequestor().getId();
	       String sCurrentAccessGroupName = ((Authorization) aThread.getAuthorization()).getCurrentAccessGroup();

	        mAccessGroup = PREngineProvider.getSession().static_ContextMap().getString(sCurrentAccessGroupName, aThread.getRequestor().getTenantIdentifier());
	        // The upper-cased name is looked up separately, so a caller can match a name stored in
	        // either case; both lookups are scoped to the requestor's tenant.
	        mAccessGroupUC = PREngineProvider.getSession().static_ContextMap().getString(StringUtils.toUpperCase(null, sCurrentAccessGroupName), aThread.getRequestor().getTenantIdentifier());
	        // The authorization is cast to the concrete Authorization type, so a thread carrying
	        // another IAuthorization implementation fails here with ClassCastException.
	        mEncodedUserID = ((Authorization) aThread.getAuthorization()).getPersonalRuleSetHash();
	        mApplicationPath = ((Authorization) aThread.getAuthorization()).getContext().getApplicationPath();
	        mRuleSetList = ((IAuthorization) aThread.getAuthorization()).getRuleSets();


	        
	        // Stays -1 when .pyStaticContentExpires is empty, missing or not a whole number, e.g.
	        // "3600" gives 3600 but "1h" gives -1.
	        int nExpirationInSeconds = -1;
	        String sExpiresSetting = aThread.getRequestorPage().getString(".pyStaticContentExpires");
	        if ( sExpiresSetting != null && sExpiresSetting.length() > 0 )
	        {
	        	try {
	                nExpirationInSeconds = Integer.parseInt(sExpiresSetting);
	        	}
	        	catch (NumberFormatException nfEx) {
	        		// A bad setting is only logged at debug level, so construction never fails on
	        		// it.
	        		oLog.debug("NumberFormatException", nfEx);
	       
	        	}
	        }

	        mExpirationTime = nExpirationInSeconds;
	    }

	    /**
	     * Returns the access group of the thread at the time the snapshot was taken
	     * @return the access group
	     */
	    @Override
	    public String getAccessGroup()
	    {
	        return mAccessGroup;
	    }
	    
	    /**
	     * Returns the access group looked up by its upper-cased name at the time the snapshot was taken
	     * @return the access group for the upper-cased name
	     */
	    public String getAccessGroupUC()
	    {
	       return mAccessGroupUC;
	    }

	    /**
	     * Returns the encoded user ID at the time the snapshot was taken
	     * @return the encoded user ID.
	     */
	    public String getStoredEncodedUserID()
	    {
	        return mEncodedUserID;
	    }

	    /**
	     * Returns the ruleset list at the time the snapshot was taken
	     * @return the ruleset list.
	     */
	    @Override
	    public RulesetList getStoredRuleSetList()
	    {
	        return mRuleSetList;
	    }
	    
	    /**
	     * Returns the expiration time set in the .pyStaticContentExpires property
	     * at the time the snapshot was taken, or -1 if not set or invalid
	     * @return the expiration time.
	     */
	    public int getStoredExpirationTime()
	    {
	        return mExpirationTime;
	    }
	    
	    /**
	     * Returns the ID of the requestor of the thread.
	     * @return the ID.
	     */
	    public String getStoredID()
	    {
	    	return mID;
	    }


        @Override
        public String getApplicationPath()
        {
            return mApplicationPath;
        }
	
	    
}
