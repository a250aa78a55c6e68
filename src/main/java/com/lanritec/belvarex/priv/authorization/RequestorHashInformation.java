package com.lanritec.belvarex.priv.authorization;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * RequestorHashInformation is a class that acts as a container for retrieved hash values.
 * It holds the requestorID for the retrieve as well as the retrieved hashes themselves.
 */
public class RequestorHashInformation implements Serializable
{
    public static final String COPYRIGHT = "Copyright (c) 2005  Acme Software Corp.";
	public static final String VERSION = ModuleVersion.register("$Id: RequestorHashInformation.java,v 1.4 2006/04/26 21:06:20 jdoe Exp $");

    private static final LogHelper oLog = new LogHelper(RequestorHashInformation.class);
    /**
     * Version String for serialization.
     */
    private static final long serialVersionUID = 8364311382377368435L;

    /**
     * Current requestorID for the retrieved hashes.
     * 
     */
    private String mRequestorID = null;

    /**
     * Map of ContextHashes for a particular requestor. 
     * Access groups are used as keys.
     * 
     */
    private Map mHashContexts = Collections.synchronizedMap(new HashMap());

    /**
     * Current requestor specific personal ruleset hash
     * 
     */
    private String mPersonalRuleSetHash = null;
    
    /**
     * The application path denoting the application the user is in.
     * 
     */
    private String mApplicationPath = null;


    /**
     * Gets the actual hash string values stored for this requestor. Will return null if the
     * information has not been set
     * @param aAccessGroup String, name of the AccessGroup, typically $PRIN.pxOrgAccessGroup
     * @param aScope int, PegaAuthorization.SCOPE_PERSONAL or PegaAuthorization.SCOPE_LOCALIZED etc
     * @return String hash
     */
    public String getHashValue(String aAccessGroup, int aScope)
    {
        Object[] oValues;
        String oReturnHash = null;
        // An access group never passed to setHashValues has no entry, so every scope reads as null
        // for it.
        oValues = (Object[]) mHashContexts.get(aAccessGroup);
        if (oValues == null)
        {
            return null;
        }
        // Locking the array keeps this read from seeing a half-written set of scopes from
        // setHashValues.
        synchronized (oValues)
        {
            // aScope outside 0 to 3 throws ArrayIndexOutOfBoundsException.
            if (oValues[aScope] != null)
            {
                oReturnHash = ((ContextHash) oValues[aScope]).getHash();
            }
        }
        return oReturnHash;
    }

    /**
     * Gets the requestor specific personal ruleset hash
     * @return String, the hash or null if not set
     */
    public String getPersonalRuleSetHash()
    {
        // Shares the monitor with setHashValues so the requestor id, personal hash and path are
        // read as one consistent update.
        synchronized (this)
        {
            return mPersonalRuleSetHash;
        }
    }
    
    /**
     * Returns the requestor id for this hash information
     * @return String - requestor id
     */
    public String getRequestorID()
    {
        synchronized (this)
        {
            return mRequestorID;
        }
    }

    /**
     * Sets the hash calculations stored for this requestor.
     * @param aRequestorID String, requestor identification.
     * @param aAccessGroup String, the access group the member is logged in with
     *   if none is logged in use the empty string
     * @param aPersonalHash ContextHash, calculation of the hash value for a parameter set of RuleSetName 'Personal' 
     * @param aLocalizedHash ContextHash, hash calculation for SCOPE_LOCALIZED(all localized for defined languages)
     * @param aProductionHash ContextHash, hash calculation for SCOPE_PRODUCTION (all production for the organization)
     * @param aApplicationHash ContextHash, the calculated value Hash for application rule sets
     * @param aPersonalRuleSetHash the calculated hash value of the personal rule set. This is never stored directly in the hash table.
     * @param aApplicationPath String, the application path that the user currently is in.
     */
    public void setHashValues(String aRequestorID, String aAccessGroup, ContextHash aPersonalHash, 
        ContextHash aLocalizedHash, ContextHash aProductionHash, ContextHash aApplicationHash, String aPersonalRuleSetHash, String aApplicationPath)
    {
        Object[] oValues;
        // The lookup and the insert are two separate map calls. Two threads seeing a new access
        // group at once can each store their own array, and the later put replaces the earlier
        // one.
        oValues = (Object[]) mHashContexts.get(aAccessGroup);
        if (oValues == null)
        { //then we have not seen this access-group yet
           // Sized to NUMBER_OF_HASHLEVELS so every SCOPE_* constant is a valid index.
           oValues = new Object[PegaAuthorization.NUMBER_OF_HASHLEVELS];
           mHashContexts.put(aAccessGroup, oValues);
        }
        // All four scopes are replaced under the array's lock, so getHashValue sees either the old
        // set or the new one, never a mix.
        synchronized (oValues)
        {
            oValues[PegaAuthorization.SCOPE_PERSONAL] = aPersonalHash;
            oValues[PegaAuthorization.SCOPE_LOCALIZED] = aLocalizedHash;
            oValues[PegaAuthorization.SCOPE_PRODUCTION] = aProductionHash;
            oValues[PegaAuthorization.SCOPE_APPLICATION] = aApplicationHash;
        }
        
        // Requestor-wide fields are replaced on every call, whatever the access group, so the last
        // caller's values win.
        synchronized (this)
        {
            mRequestorID = aRequestorID;
            mPersonalRuleSetHash = aPersonalRuleSetHash;
            mApplicationPath = aApplicationPath;
        }
    }

    /**
     * Gets the application path that the user is in based on their application context
     * @return String, the path to the application or null if not set
     */
    public String getApplicationPath()
    {
        synchronized (this)
        {
            return mApplicationPath;
        }
    }
}
