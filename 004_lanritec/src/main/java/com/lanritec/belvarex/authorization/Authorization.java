package com.lanritec.belvarex.authorization;

import com.lanritec.belvarex.authentication.Authentication;
import com.lanritec.belvarex.authorization.access.AccessEvaluator;
import com.lanritec.belvarex.authorization.context.AuthorizationContextManager;
import com.lanritec.belvarex.authorization.context.ContextUtils;
import com.lanritec.belvarex.authorization.context.CustomApplicationContext;
import com.lanritec.belvarex.authorization.context.LegacyContext;
import com.lanritec.belvarex.crypto.PRCryptoImpl;
import com.lanritec.belvarex.engine.clipboard.ClipboardPropertyAPI;
import com.lanritec.belvarex.engine.context.PRRequestorImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.authorization.ContextHash;
import com.lanritec.belvarex.priv.authorization.PegaAuthorization;
import com.lanritec.belvarex.priv.authorization.RequestorHashInformation;
import com.lanritec.belvarex.priv.context.LegacyConfigurationException;
import com.lanritec.belvarex.priv.database.PegaDatabase;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.InvalidConfigurationException;
import com.lanritec.belvarex.pub.context.InvalidLocaleException;
import com.lanritec.belvarex.pub.context.PRRequestor;
import com.lanritec.belvarex.pub.context.PRSecurityException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.crypto.IPRCrypto;
import com.lanritec.belvarex.pub.database.BadRulesetException;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.RuleSetSpecification;
import com.lanritec.belvarex.util.PRCryptoUtils;
import com.lanritec.belvarex.util.RuleSetSpecificationImpl;
import com.lanritec.belvarex.util.RulesetList;
import com.lanritec.belvarex.util.collections.StringPool;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * Authorization state of a requestor: the current
 * {@link IAuthorizationContext authorization context}, the Access Groups
 * available to the requestor and the personal RuleSet.
 * <p>
 * To restore a passivated context, the {@link #getInstanceForPassivatedDataRestore()}
 * method returns an object that is completed via its
 * {@link #restorePassivatedData( Map, PRThread )} method.
 */
public class Authorization implements PegaAuthorization
{
    public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
    public static final String VERSION = ModuleVersion.register( "$Id: Authorization.java,v 1.45 2007/04/20 14:08:29 devuser Exp $" ); //$NON-NLS-1$

    private static final LogHelper oLog = new LogHelper(Authorization.class);

    /**
     * The {@link PRRequestorImpl} to which this object is attached.
     */
    private PRRequestorImpl mRequestor;

    /**
     * The current {@link IAuthorizationContext authorization context}.
     */
    private IAuthorizationContext mContext;

    /**
     * A list of <code>String</code> valued Access Group names that are known to be
     * accessible to the current security profile.
     */
    private List mAvailableApps = new ArrayList();

    /**
     * The personal RuleSet name for the current user.
     */
    private String mPersonalRuleSetName;

    /**
     * Digest of the personal RuleSet name.
     */
    private String mPersonalRuleSetHash;
    
    /**
     * A list of {@link RuleSetSpecificationImpl}s that have been determined to be
     * updatable within this session.
     */
    private List mUpdatableRuleSetsCache = new ArrayList();

    /**
     * The access group name considered the default for the current requestor.
     */
    private String mDefaultAccessGroup;

    /**
     * A <code>HashMap</code> cache of previously accessed
     * <code>IAuthorizationContext</code> values.
     */
    private Map mContextCache = new HashMap();

    /**
     * The pooled concatenation of {@link #getEncodedRuleSetList getEncodedRuleSetList()}
     * and the locale of the current RuleSet list.
     */
    private String mEncodedRuleSetListAndLocale;

    /**
     * The pooled concatenation of {@link #getEncodedRuleSetList(boolean) getEncodedRuleSetList(false)}
     * and the locale of the current RuleSet list.
     */
    private String mEncodedNonPersonalRuleSetListAndLocale;

    /**
     * The hash information for current context. This is constructed once and
     * updated only when necessary.
     */
    private final RequestorHashInformation mHashInfo = new RequestorHashInformation();



    /**
     * Used only by {@link #getInstanceForPassivatedDataRestore()}.
     */
    private Authorization()
    {
    }

    /**
     * Simple construction and setup of system authorization for a new {@link PRRequestorImpl requestor}
     *
     * @param aRequestor The {@link PRRequestorImpl} requestor for whom this Authorization object is associated.
     */
    public Authorization( PRRequestorImpl aRequestor )
    {
        initialize( aRequestor );
    }

    /**
     * Setup system authorization for a new {@link PRRequestorImpl requestor}
     *
     * @param aRequestor The {@link PRRequestorImpl} requestor for whom this Authorization object is associated.
     */
    public void initialize( PRRequestorImpl aRequestor )
    {
        mRequestor = aRequestor;
        setSystemAuthorization();
    }

    /**
     * Returns an empty object that is to be completed via its
     * {@link #restorePassivatedData( Map, PRThread )} method.
     *
     * @return An Authorization with no state set.
     */
    public static Authorization getInstanceForPassivatedDataRestore()
    {
        return new Authorization();
    }

    /**
     * Restores the passivated data. Should only be called on a newly constructed
     * object
     *
     * @param aPassivatedContext A {@link Map} of passivated data as produced by
     *            {@link #passivateData()}.
     * @param aThread The {@link PRThread} under which our Authorization will be
     *            operating.
     *
     * @throws InvalidLocaleException If a locale rules set is missing.
     * @throws BadRulesetException If the underlying data is invalid.
     */
    public void restorePassivatedData( Map aPassivatedContext, PRThread aThread ) throws
                                                                                 InvalidLocaleException,
                                                                                 BadRulesetException
    {
        mRequestor = (PRRequestorImpl) aThread.getRequestor();
        // The requestor comes from the thread, not the map; passivateData never stores it.
        mAvailableApps = (List) aPassivatedContext.get( "mAvailableApps" );
        mPersonalRuleSetName = (String) aPassivatedContext.get( "mPersonalRuleSetName" );
        mDefaultAccessGroup = (String) aPassivatedContext.get( "mDefaultAccessGroup" );
        // The hash is recomputed rather than restored; a null name is passed straight to
        // digestString.
        mPersonalRuleSetHash = PRCryptoUtils.digestString( mPersonalRuleSetName );
        try
        {
            // A context that passivated to null was stored only by access group name, so it is
            // looked up again instead of rebuilt.
            Map mapContextData = (Map) aPassivatedContext.get( "mContext" );
            if ( mapContextData == null )
            {
                mContext = AuthorizationContextManager.getContext( aThread, (String) aPassivatedContext.get( "mContextName" ) );
            }
            else
            {
                mContext = AuthorizationContextManager.getInstanceForPassivatedDataRestore( mapContextData );
                AuthorizationContextManager.restorePassivatedData( mContext, aThread, mapContextData );
            }
            // The encoded keys must be rebuilt before resetRuleSetEnvironment, which writes them
            // into the security snapshot and hash information.
            resetEncodedRuleSetListAndLocale();
            resetRuleSetEnvironment();
        }
        catch ( LegacyConfigurationException lcEx )
        {
            // The cause is not chained here, unlike the invalid configuration case below.
            throw new PRRuntimeException( "Unable to restore passivated requestor; unhandled legacy configuration" );
        }
        catch ( InvalidConfigurationException icEx )
        {
            throw new PRRuntimeException( "Unable to restore passivated requestor; invalid authorization context definition", icEx );
        }
    }

    /**
     * Concatenates the encoded RuleSet lists (with and without the personal
     * RuleSet) with the current locale into pooled strings
     * {@link #mEncodedRuleSetListAndLocale} and
     * {@link #mEncodedNonPersonalRuleSetListAndLocale} for cheaper reuse, and
     * clears the requestor's declarative runtime cache.
     */
    private void resetEncodedRuleSetListAndLocale()
    {
        // Both pooled keys share the same locale; only the hash part differs by whether the
        // personal RuleSet is included.
        RulesetList rsl = getRuleSets();
        StringBuffer buff = StringBufferFactory.acquire( 256 );
        buff.append( getEncodedRuleSetList() ).append( rsl.getLocale() );
        // Pooling lets equal keys from different requestors share one String instance, so they can
        // be compared and cached cheaply.
        mEncodedRuleSetListAndLocale = StringPool.add( buff );
        // The buffer goes back to the factory after pooling, so it must not be used after release.
        StringBufferFactory.release( buff );

        buff = StringBufferFactory.acquire( 256 );
        buff.append( getEncodedRuleSetList( false ) ).append( rsl.getLocale() );
        mEncodedNonPersonalRuleSetListAndLocale = StringPool.add( buff );
        StringBufferFactory.release( buff );
        // Any declarative cache built for the old RuleSet list is dropped, because it was keyed by
        // the previous encoding.
        mRequestor.storeDeclarativeRuntimeCache( null );
    }

    /**
     * Returns the encoded lookup key for the current ruleset list and locale.
     * 
     * @return A pooled String that represents the current runtime cache key.
     * 
     * @see #getEncodedRuleSetList()
     */
    public String getEncodedRuleSetListAndLocale()
    {
        return mEncodedRuleSetListAndLocale;
    }

    /**
     * Returns the encoded lookup key for the current non-personal
     * ruleset list and locale.
     *
     * @return A pooled String that represents the current non-personal
     *         runtime cache key.
     *
     * @see #getEncodedRuleSetList(boolean)
     */
    public String getEncodedNonPersonalRuleSetListAndLocale()
    {
        return mEncodedNonPersonalRuleSetListAndLocale;
    }

    /**
     * This method returns the passivated data structure for this object, which
     * can later be given to {@link #restorePassivatedData( Map, PRThread )}.
     *
     * @return A {@link Map} containing all of the data necessary to restore this
     *         object at a later time.
     */
    public Map passivateData()
    {
        Map theContext = new HashMap();

        // The list itself is stored, not a copy, so later changes to mAvailableApps show up in the
        // passivated map until it is serialized.
        theContext.put("mAvailableApps", mAvailableApps );

        Map mapPassivated = mContext.passivateData();

        // A null result means the context can be rebuilt from its access group name alone.
        if ( mapPassivated == null ) {
            theContext.put( "mContextName", mContext.getAccessGroupName());
        } else {
            theContext.put( "mContext", mapPassivated );
        }

        theContext.put( "mPersonalRuleSetName", mPersonalRuleSetName );
        // mDefaultAccessGroup is written here and read back by restorePassivatedData.
        theContext.put( "mDefaultAccessGroup", mDefaultAccessGroup );

        return theContext;
    }

    /**
     * Returns the encoded lookup key for the current ruleset list, which may or
     * may not include the personal ruleset as determined by the
     * aIncludePersonal parameter. <br> Tries hash levels 0 (only when the
     * personal RuleSet is included), 1, 2 and 3 in that order; if none is
     * found, returns an empty string.
     *
     * @param aIncludePersonal Should the personal RuleSet be included (if found in lookup)?
     *
     * @return A native <code>String</code> object.
     */
    public final String getEncodedRuleSetList( boolean aIncludePersonal )
    {
        String sHashValue = null;

        // Level 0 is the personal level, so it is tried only when the personal RuleSet should
        // count.
        if ( aIncludePersonal ) {
            sHashValue = getHash( 0 );
        }

        // The first non-null level wins. For example, if level 0 is null and level 1 holds "abc",
        // the result is "abc" and levels 2 and 3 are not read.
        if ( sHashValue == null ) {
            sHashValue = getHash( 1 );
        }
        if ( sHashValue == null ) {
            sHashValue = getHash( 2 );
        }
        if ( sHashValue == null ) {
            sHashValue = getHash( 3 );
        }

        // An empty string stands in for "no hash at any level", so callers never get null.
        return sHashValue != null ? sHashValue : ""; //$NON-NLS-1$
    }

    /**
     * Returns the encoded lookup key for the current ruleset list, which
     * includes the personal ruleset if applicable.
     *
     * @return A <code>String</code> object.
     */
    public final String getEncodedRuleSetList()
    {
        return getEncodedRuleSetList( true );
    }

    /**
     * Returns a reference to the active {@link RulesetList}.
     *
     * @return an active RuleSet list object for the current authorization context
     */
    public RulesetList getRuleSets()
    {
        return mContext.getRuleSetList();
    }

    /**
     * Returns a reference to the {@link List} of <code>String</code> valued
     * role names of the current {@link IAuthorizationContext}. The list is
     * returned by reference and should not be modified.
     *
     * @return A {@link List} of assigned/associated roles.
     */
    public List getRoles()
    {
        return mContext.getRoles();
    }

    /**
     * Returns a shallow copy of the list of available access groups.
     *
     * @return A <code>List</code> containing the names of each of the access
     *         groups to which this requestor has access.
     */
    public List getAccessGroupsCopy()
    {
        // A shallow copy, so callers can change the list without touching mAvailableApps; the
        // names themselves are shared.
        return new ArrayList(mAvailableApps);
    }

    /**
     * Check is aAccessGroupName is a valid application name in our available list.
     * 
     * @param aAccessGroupName
     * @return True if valid.
     */
    public boolean isValidAccessGroup( String aAccessGroupName)
    {
        return mAvailableApps.contains( aAccessGroupName );
    }

    /**
     * Returns the name of the current access group.
     * 
     * @return the name of our current access group name
     */
    public String getCurrentAccessGroup()
    {
        return mContext.getAccessGroupName();
    }

    /**
     * @return The current authorization context (<code>IAuthorizationContext</code>).
     */
    public IAuthorizationContext getContext()
    {
        return mContext;
    }

    /**
     * Return the default access group; this is the access group of the system
     * context until a new default is set.
     * 
     * @return the name of the default access group
     */
    public String getDefaultAccessGroup()
    {
        return mDefaultAccessGroup;
    }

    /**
     * Add available access groups to those the current context is allowed to access.
     *
     * @param aThread The PRThread in which to perform the activity.
     * @param aAccessGroups A {@link List} of new Access Groups to add. This list must be non-null and may be empty.
     */
    public void addAvailableAccessGroups( PRThread aThread, List aAccessGroups)
    {
        if ( aThread == null )
        {
            throw new IllegalArgumentException( "aThread may not be null" );
        }

        if ( aAccessGroups == null )
        {
            throw new IllegalArgumentException( "aAccessGroups may not be null" );
        }

        Authentication auth = mRequestor.getAuthentication(false);

        if ( auth != null )
        {
            // The result is discarded; only the call itself takes place.
            auth.isAuthenticated();
        }

        // in a legacy session, the legacy access group name is kept out of the list
        String sLegacyName;
        if( isLegacySession() )
        {
            sLegacyName = mContext.getAccessGroupName();
        }
        else
        {
            sLegacyName = null;
        }

        // aAccessGroups is the list that gets merged into, with mAvailableApps as the other input.
        // The caller's list is therefore changed, and the merged result replaces mAvailableApps.
        ContextUtils.mergeAccessGroups( aThread, aAccessGroups, mAvailableApps );
        mAvailableApps.clear();
        mAvailableApps.addAll( aAccessGroups );

        if(sLegacyName != null)
        {
            mAvailableApps.remove(sLegacyName);
        }

        // pxSecuritySnapshot must already exist; this line does not create it as
        // resetRuleSetEnvironment does.
        ClipboardProperty propAccessGroups = mRequestor.getRequestorPage().getPage( "pxSecuritySnapshot" ).getProperty( "pxAccessGroups" ); //$NON-NLS-1$ //$NON-NLS-2$
        propAccessGroups.clearValue();
        // The clipboard list mirrors mAvailableApps in the same order after every change.
        for ( int i = 0; i < mAvailableApps.size(); i++ )
        {
            propAccessGroups.add( mAvailableApps.get( i ) );
        }
    }

    /**
     * Replace the thread access group with the new value given. This is an alternate switch method used
     * for BATCH processing.
     *
     * @param aThread The thread in which changes are made.
     * @param aAccessGroup The new Access Group to apply.
     *
     * @throws BadRulesetException When the underlying RuleSet definition is invalid.
     * @throws InvalidLocaleException When a locale oriented RuleSet was found to be broken.
     * @throws InvalidConfigurationException When the Access Group definition contains a configuration error.
     */
    public void replaceAccessGroup( PRThread aThread, String aAccessGroup )
                throws BadRulesetException, InvalidLocaleException,
                       InvalidConfigurationException
    {

        // Only BATCH requestors may switch without the availability check. Other types must go
        // through setActiveAccessGroup.
        if ( !mRequestor.getTypeName().equals( "BATCH" ) )
        {
            throw new PRRuntimeException( "Invalid requestor type "
                    + mRequestor.getTypeName() + "; only " + "BATCH"
                    + " requestors are supported by this method." );
        }

        // false skips the mAvailableApps membership check, so any access group that resolves to a
        // context can be applied.
        setActiveAccessGroup( aThread, aAccessGroup, false );
    }

    /**
     * Replaces the list of available access groups. When a non-empty new
     * default is given, it becomes the current context and the default access
     * group; otherwise the current access group must be in the new list.
     * 
     * @param aThread The thread on which to execute.
     * @param aAccessGroups A list of <code>String</code> values containing the
     *            new access group names.
     * @param aNewDefault The new default access group, or null or empty.
     * 
     * @exception LegacyConfigurationException
     * @exception InvalidLocaleException
     * @exception BadRulesetException
     * @exception InvalidConfigurationException
     */
    public void setAvailableAccessGroups( PRThread aThread,
                                          List aAccessGroups, String aNewDefault )
            throws InvalidLocaleException, BadRulesetException,
            LegacyConfigurationException, InvalidConfigurationException
    {
        if ( aThread == null )
        {
            throw new IllegalArgumentException( "aThread may not be null" );
        }

        if ( aAccessGroups == null )
        {
            throw new IllegalArgumentException( "aAccessGroups may not be null" );
        }

        Authentication auth = mRequestor.getAuthentication(false);
        // A missing Authentication counts as not authenticated.
        boolean bIsAuthenticated = ( ( auth == null ) ? false : auth
                .isAuthenticated() );

        // in a legacy session, the legacy access group name is kept out of the list
        String sLegacyName;
        if( isLegacySession() )
        {
            sLegacyName = mContext.getAccessGroupName();
        }
        else
        {
            sLegacyName = null;
        }


        // null and "" both mean "no new default"; this test is repeated three times below and the
        // copies must stay identical.
        if ( ( aNewDefault != null ) && ( !aNewDefault.equals( "" ) ) )
        {
            // A personal RuleSet is created only once per session, and only for an authenticated
            // user who may check out rules. An existing name is kept.
            if ( mPersonalRuleSetName == null && bIsAuthenticated
                && auth != null && auth.isRuleCheckoutAllowed() )
            {
                mPersonalRuleSetName = AuthorizationUtils.generatePersonalRuleSetName( auth.getUserName() );
                mPersonalRuleSetHash = PRCryptoUtils.digestString( mPersonalRuleSetName );
            }
            else if ( !bIsAuthenticated )
            {
                // Cleanup any authenticated remnants. 
                mPersonalRuleSetName = null;
                mPersonalRuleSetHash = null;
            }

            // The context is switched before mAvailableApps is replaced, so a cached context for
            // the new default is reused if there is one.
            mContext = getContext( aThread, aNewDefault );
            resetEncodedRuleSetListAndLocale();
            // The default is set only after the context lookup succeeds; if that lookup throws,
            // the default and the available list keep their old values.
            mDefaultAccessGroup = aNewDefault;
        }
        else
        {
            // Without a new default, the current access group must remain available
            if ( !aAccessGroups.contains( mContext.getAccessGroupName() ) )
            {
                throw new PRRuntimeException( "no default application specified!" );
            }
         }

        mAvailableApps.clear();
        mAvailableApps.addAll( aAccessGroups );
        if ( sLegacyName != null )
        {
            mAvailableApps.remove( sLegacyName );
        }
        // Cached contexts for access groups that are no longer available are released. This has to
        // follow the list replacement and come before the default is added back.
        purgeUnusedCachedEntries();

        // The new default is always one of the available access groups
        if ( ( aNewDefault != null ) && ( !aNewDefault.equals( "" ) ) )
        {
            // If aNewDefault not in mAvailableApps
            if ( !mAvailableApps.contains( aNewDefault ) )
            {
                // Add it to mAvailableApps
                mAvailableApps.add( aNewDefault );
            }
        }

        // Always update the snapshot regardless of the applied change...
        ClipboardProperty propAccessGroups = mRequestor.getRequestorPage().getPage( "pxSecuritySnapshot" ).getProperty( "pxAccessGroups" ); //$NON-NLS-1$ //$NON-NLS-2$
        propAccessGroups.clearValue();
        for ( int i = 0; i < mAvailableApps.size(); i++ )
        {
            propAccessGroups.add( mAvailableApps.get( i ) );
        }

        // Apply the new default context to the thread
        if (  ( aNewDefault != null ) && ( !aNewDefault.equals( "" ) ) )
        {
            // Only a changed default needs the thread page and profile refreshed. Otherwise the
            // current context is unchanged.
            refreshAuthorizationContext( aThread );
        }
    }

    /**
     * This method loops through the cached authorization contexts and removes
     * those that are no longer part of the current available access group
     * list, passing each removed context to
     * {@link AuthorizationContextManager#releaseContext(IAuthorizationContext)}.
     */
    private void purgeUnusedCachedEntries()
    {
        // The keys are copied to an array first because entries are removed from the map inside
        // the loop.
        Object[] oEntries = mContextCache.keySet().toArray();

        for ( int i = 0; i < oEntries.length; i++ )
        {
            if ( !mAvailableApps.contains( oEntries[ i ] ) )
            {
                // Each removed context is handed to the manager so it can release it. This also
                // runs after mAvailableApps is cleared, which empties the cache.
                AuthorizationContextManager.releaseContext( (IAuthorizationContext)mContextCache.remove( oEntries[ i ] ) );
            }
        }
    }

    /**
     * Obtains and caches the authorization related data associated with an Access
     * Group object.
     *
     * @param aThread The PRThread in which this request was invoked.
     * @param aAccessGroup The name of the access group to return.
     *
     * @return An {@link IAuthorizationContext} for the specified Access Group.
     *
     * @exception InvalidLocaleException
     * @exception BadRulesetException
     * @exception LegacyConfigurationException
     * @exception InvalidConfigurationException
     */
    private IAuthorizationContext getContext( PRThread aThread,
                                              String aAccessGroup )
            throws InvalidLocaleException, BadRulesetException,
            LegacyConfigurationException, InvalidConfigurationException
    {
        // containsKey is used rather than a null check, so a cached null value would still count
        // as a hit.
        if ( mContextCache.containsKey( aAccessGroup ) )
        {
            return (IAuthorizationContext) mContextCache.get( aAccessGroup );
        }

        IAuthorizationContext iacRequested = AuthorizationContextManager.getContext( aThread, aAccessGroup );
        mContextCache.put( aAccessGroup, iacRequested );

        // Hash information is recorded only when a context is first loaded; a cache hit leaves
        // mHashInfo as it is.
        mHashInfo.setHashValues( mRequestor.getId(), ContextMap.getString( iacRequested.getAccessGroupName() ), 
                                 iacRequested.getContextHash( 0 ), 
                                 iacRequested.getContextHash( 1 ), 
                                 iacRequested.getContextHash( 2 ), 
                                 iacRequested.getContextHash( 3 ), mPersonalRuleSetHash, iacRequested.getApplicationPath() );

        return iacRequested;
    }

    public RequestorHashInformation getHashInfo()
    {
        return mHashInfo;
    }

    /**
     * Switch to a new Access Group, which must be one of the available Access
     * Groups.
     *
     * @param aThread The PRThread in which this request was invoked.
     * @param aAccessGroup The name of the Access Group to set as active.
     *
     * @return True if a new access group is set or reset; false if access group is not set
     *         successfully
     *
     * @exception InvalidLocaleException If the access group defined a bad locale setting.
     * @exception BadRulesetException If the access group defined a bad ruleset entry.
     */
    public boolean setActiveAccessGroup( PRThread aThread, String aAccessGroup )
            throws InvalidLocaleException, BadRulesetException,
                   InvalidConfigurationException
    {
        return setActiveAccessGroup( aThread, aAccessGroup, true );
    }

    /**
     * Sets the active Access Group.
     *
     * @param aThread The PRThread in which this request was invoked.
     * @param aAccessGroup Name of access group to use.
     * @param aCheckIfInAvailableApps Is the access group check valid?
     *
     * @return Returns true if the access group setting succeeds.
     *
     * @exception InvalidLocaleException If the access group defined a bad locale setting.
     * @exception BadRulesetException If the access group defined a bad ruleset entry.
     * @exception InvalidConfigurationException If the access group defined an invalid security configuration.
     */
    private boolean setActiveAccessGroup( PRThread aThread, String aAccessGroup,
                                          boolean aCheckIfInAvailableApps )
            throws InvalidLocaleException, BadRulesetException,
            InvalidConfigurationException
    {
        // A null name fails quietly with false rather than throwing.
        if ( aAccessGroup == null )
        {
            return false;
        }
        else if ( ( aCheckIfInAvailableApps ) && ( !mAvailableApps.contains( aAccessGroup ) ) )
        {
            return false;
        }

        // A legacy session cannot switch contexts. It succeeds only when asked for the access
        // group it already has.
        if ( mContext instanceof LegacyContext )
        {
            if ( aAccessGroup.equals( mContext.getAccessGroupName() ) )
            {
                return true;
            }
            return false;
        }

        // Asking for the current group is not a switch. The thread page is refreshed only if it
        // shows a different group, and the database and profile are left alone.
        if ( mContext.getAccessGroupName().equals( aAccessGroup ) )
        {
            ClipboardPage pxThread = aThread.getThreadPage();
            if ( !pxThread.getString( "pxCurrentAccessGroup" ).equals( aAccessGroup ) )
            {
                setThreadAppContextProperties( aThread.getRequestor(), aThread.getName(), pxThread );
            }
            return true;
        }

        IAuthorizationContext iacNewContext = null;
        try
        {
            // The new context is resolved before anything changes, so a failure here leaves the
            // session as it was.
            iacNewContext = getContext( aThread, aAccessGroup );
        }
        catch ( LegacyConfigurationException lcEx )
        {
            throw new PRSecurityException(
                "You may not switch to a legacy RuleSet list based configuration" );
        }

        // Pending deferred operations are rolled back before the context switches
        if ( ( (PegaDatabase)aThread.getDatabase() ).getDeferredOps().size() != 0 )
        {
            try
            {
                aThread.getDatabase().rollback();
            }
            catch ( DatabaseException dbEx )
            {
                throw new PRSecurityException(
                    "Unable to switch contexts due to problem rolling back deferred operations",
                    dbEx );
            }
        }

        // The new context takes effect only after the rollback has succeeded.
        mContext = iacNewContext;

        // OK, now it should be safe to refresh my authorization content...
        refreshAuthorizationContext( aThread );

        return true;
    }

    /**
     * Update the affiliated thread with the current authorized context
     * application name, version and path definition.
     *
     * @param aThread Current thread.
     */
    public void refreshAuthorizationContext( PRThread aThread )
    {
        // Always starts with initialize profile generation
        refreshAuthorizationContext(aThread, true);
    }

    /**
     * Update the affiliated thread with the current authorized context
     * application name, version and path definition.
     *
     * @param aThread Current thread.
     * @param initProfile whether to queue the initial profile setup activity
     */
    public void refreshAuthorizationContext( PRThread aThread, boolean initProfile)
    {
        // The encoded keys are rebuilt before the thread properties are written, and again inside
        // resetRuleSetEnvironment.
        resetEncodedRuleSetListAndLocale();
        mContext.applyApplicationProperties(aThread);
        setThreadAppContextProperties( mRequestor, aThread.getName(), aThread.getThreadPage() );

        // Reset with any required hash updates, etc. 
        resetRuleSetEnvironment();
        // Start with initial profile if authenticated
        Authentication auth = mRequestor.getAuthentication( false );
        // InitialProfileSetup is queued at position 0, so it runs before any activity already
        // pending on the thread. It is queued only for authenticated requestors.
        if ( auth != null && auth.isAuthenticated() && initProfile ) {
            aThread.prependActivity( 0,
                                     "Code-Security", "InitialProfileSetup", null, null);
        }
    }

    /**
     * Update accessing thread context properties (Access Group and application).
     * 
     * @param aRequestor The requestor who owns these changes.
     * @param aThreadName Thread on whom's behalf changes are being made.
     * @param aThreadPage The thread page to update.
     */
    public void setThreadAppContextProperties( PRRequestor aRequestor,
                                               String aThreadName, ClipboardPage aThreadPage )
    {
        // Store the current context...
        aThreadPage.putString( "pxCurrentAccessGroup", mContext.getAccessGroupName() );
        // The combined value is "<name> <version>", for example "App 01.01" when the name is App
        // and the version is 01.01.
        aThreadPage.putString( "pxCurrentApplication", mContext.getApplicationName() + " " + mContext.getApplicationVersion() );
        aThreadPage.putString( "pxCurrentApplicationName", mContext.getApplicationName() );
        aThreadPage.putString( "pxCurrentApplicationVersion", mContext.getApplicationVersion() );

        // And redo the paths...
        AuthorizationUtils.recalculatePaths( aRequestor.getRequestorPage(),
                                             aThreadName, aThreadPage );
    }

    /**
     * Applies a new locale to the current context via
     * {@link AuthorizationContextManager#setLocale(IAuthorizationContext, String)}
     * and then resets the RuleSet environment.
     * 
     * @param aLocale The new locale setting to apply to this system.
     *            
     * @throws InvalidLocaleException If the new locale is not valid.
     */
    public void updateLocale( String aLocale ) throws InvalidLocaleException
    {
        // setLocale may return a different context object, so the result replaces mContext.
        mContext = AuthorizationContextManager.setLocale( mContext, aLocale );

        // The context is not re-cached under its access group, so mContextCache can still hold the
        // previous locale's context.
        resetRuleSetEnvironment();
    }

    /**
     * Simple method to reset this object to its default/initial state (the bootstrap context).
     */
    public void setSystemAuthorization()
    {
        // The bootstrap context becomes the only available access group and the default.
        mContext = AuthorizationContextManager.getBootstrapContext();

        mAvailableApps.clear();
        mAvailableApps.add( mContext.getAccessGroupName() );
        // With only the bootstrap group left, every other cached context is released.
        purgeUnusedCachedEntries();
        mDefaultAccessGroup = mContext.getAccessGroupName();

        // The level 3 hash is used for every hash level
        ContextHash chHashValue = mContext.getContextHash( 3 );
        
        // The personal RuleSet is cleared before the hash information, which records null as the
        // personal hash.
        mPersonalRuleSetName = null;
        mPersonalRuleSetHash = null;
        
        // This runs from the constructor, so mRequestor must already be set; initialize assigns it
        // first.
        mHashInfo.setHashValues( mRequestor.getId(), ContextMap.getString( mContext.getAccessGroupName() ), 
                                 chHashValue, chHashValue, chHashValue, chHashValue, mPersonalRuleSetHash, mContext.getApplicationPath() );

        resetEncodedRuleSetListAndLocale();
    }

    /**
     * This method changes the current context to a new legacy context for the
     * requestor's locale and personal RuleSet.
     *
     * @throws InvalidLocaleException If the current/default locale is not valid.
     */
    public void convertToLegacy() throws InvalidLocaleException
    {
        // A requestor with no Authentication is treated as unauthenticated.
        boolean bIsAuthenticated = mRequestor.getAuthentication(false) != null ? mRequestor.getAuthentication(false).isAuthenticated() : false;
        if ( ( mPersonalRuleSetName == null ) && ( bIsAuthenticated )
             && ( mRequestor.getAuthentication(false).isRuleCheckoutAllowed() ) )
        {
            mPersonalRuleSetName = AuthorizationUtils.generatePersonalRuleSetName( mRequestor.getAuthentication(false).getUserName() );
            mPersonalRuleSetHash = PRCryptoUtils.digestString( mPersonalRuleSetName );
        }
        else if ( !bIsAuthenticated )
        {
            // Cleanup any authenticated remnants. 
            mPersonalRuleSetName = null;
            mPersonalRuleSetHash = null;
        }

        // The legacy context is built with the personal RuleSet name worked out just above, so
        // that step must come first.
        mContext = new LegacyContext( mRequestor.getLocale(), getPersonalRuleSetName() );

        mAvailableApps.clear();
        mAvailableApps.add( mContext.getAccessGroupName() );
        // The legacy group becomes the only available one, and every cached context is released.
        purgeUnusedCachedEntries();
        mDefaultAccessGroup = mContext.getAccessGroupName();

        mHashInfo.setHashValues( mRequestor.getId(), ContextMap.getString( mContext.getAccessGroupName() ), 
                                 mContext.getContextHash( 0 ), mContext.getContextHash( 1 ), 
                                 mContext.getContextHash( 2 ), mContext.getContextHash( 3 ), mPersonalRuleSetHash, mContext.getApplicationPath() );

        resetEncodedRuleSetListAndLocale();
    }

    /**
     * Check to see if the current authorization context is a legacy type context.
     *
     * @return True if it is, false if it's not legacy.
     */
    public boolean isLegacySession()
    {
        return mContext instanceof LegacyContext;
    }

    /**
     * Renames the access group of a legacy context and makes it the only
     * available access group. Does nothing for non-legacy contexts.
     * 
     * @param aName The new access group name to associate with the context.
     */
    public void setLegacyAccessGroupName( String aName )
    {
        // For a non-legacy context nothing changes, including the available groups.
        if ( mContext instanceof LegacyContext )
        {
            ((LegacyContext)mContext).setAccessGroupName( aName );
            mAvailableApps.clear();
            mAvailableApps.add( aName );
            purgeUnusedCachedEntries();

            // Renaming changes the key used by hash information, so the hashes are recorded again
            // under the new name.
            mHashInfo.setHashValues( mRequestor.getId(), ContextMap.getString( mContext.getAccessGroupName() ), 
                                     mContext.getContextHash( 0 ), mContext.getContextHash( 1 ), 
                                     mContext.getContextHash( 2 ), mContext.getContextHash( 3 ), mPersonalRuleSetHash, mContext.getApplicationPath() );

            resetEncodedRuleSetListAndLocale();
        }
    }

    /**
     * Sets the application path of a legacy context. Does nothing for
     * non-legacy contexts.
     *
     * @param aPathValue The new path piece to apply.
     */
    public void setLegacyApplicationPath( String aPathValue )
    {
        if ( mContext instanceof LegacyContext )
        {
            ((LegacyContext)mContext).setApplicationPath( aPathValue );
        }
    }

    /**
     * Allows the state in this object to be de-referenced.
     */
    public void cleanForDisposal()
    {
        // Clearing mAvailableApps before the purge releases every cached context. mContext is null
        // afterwards, and most methods need it.
        mEncodedRuleSetListAndLocale = null;
        mEncodedNonPersonalRuleSetListAndLocale = null;
        mContext = null;
        mAvailableApps.clear();
        purgeUnusedCachedEntries();
    }

    /**
     * Updates the active RuleSet list using the supplied list, keeping the
     * personal RuleSet.
     * 
     * @param aAlterMode Modification mode
     * @param aInput The RuleSet entries to apply.
     * 
     * @return <code>true</code> if the list has been updated.
     * 
     * @see #getRuleSets()
     */
    public boolean alterRuleSetList( int aAlterMode, List aInput )
    {
        return alterRuleSetList( aAlterMode, aInput, true );
    }

    /**
     * Updates the active RuleSet list using the supplied list. The actual
     * behavior depends on the mode and list contents. <br> The method returns
     * true if the list changed as a result, and false otherwise.
     * 
     * @param aAlterMode Modification mode
     * @param aInput The RuleSet entries to apply.
     * @param aKeepPersonal Specifies whether to keep personal RuleSet.
     * 
     * @return <code>true</code> if the list has been updated.
     * 
     * @see #getRuleSets()
     */
    public boolean alterRuleSetList( int aAlterMode, List aInput, boolean aKeepPersonal )
    {
        // Can't customize our standard contexts; clone as needed
        mContext = ContextUtils.ensureCustomizable( mContext );

        if ( mContext instanceof LegacyContext )
        {
            boolean bIsAuthenticated = mRequestor.getAuthentication(false) != null ? mRequestor.getAuthentication(false).isAuthenticated() : false;

            // Unlike convertToLegacy, a new personal RuleSet name is generated even if one is
            // already set.
            if ( bIsAuthenticated && mRequestor.getAuthentication(false).isRuleCheckoutAllowed() )
            {
                mPersonalRuleSetName = AuthorizationUtils.generatePersonalRuleSetName( mRequestor.getAuthentication(false).getUserName() );
                mPersonalRuleSetHash = PRCryptoUtils.digestString( mPersonalRuleSetName );
                
                ( (LegacyContext)mContext ).setPersonalRuleSetName( mPersonalRuleSetName );
            }
            else if ( !bIsAuthenticated )
            {
                // Cleanup any authenticated remnants. 
                mPersonalRuleSetName = null;
                mPersonalRuleSetHash = null;
                
                ( (LegacyContext)mContext ).setPersonalRuleSetName( null );
            }
        }

        // Make the change in the current context; it's the only one that is mutable 
        boolean bResult = mContext.alterRuleSetList( aAlterMode, aInput, aKeepPersonal );

        // And do the re-view thing...
        resetRuleSetEnvironment();
        return bResult;
    }

    /**
     * Update the currently active role assignments via application of role names
     * in the list provided.
     *
     * @param aAlterMode Modification type.
     * @param aInput A List of <code>String</code> valued role names.
     *
     * @return <code>true</code> if changes were made.
     */
    public boolean alterRoleList( int aAlterMode, List aInput )
    {
        // Can't customize our standard contexts; clone as needed
        mContext = ContextUtils.ensureCustomizable( mContext );

        boolean bResult = mContext.alterRoleList( aAlterMode, aInput );

        // And do the re-view thing...
        resetRuleSetEnvironment();
        return bResult;
    }

    /**
     * Check for update access to the specified RuleSet.
     * 
     * @param aRuleSetName the given RuleSet name
     * @param aRuleSetVersion the given RuleSet version
     * @return true if update is allowed, otherwise false is returned.
     * @throws PRSecurityException Due to parameter problems, this can be thrown
     */
    public boolean canUpdateRuleSet( String aRuleSetName, String aRuleSetVersion)
        throws PRSecurityException
    {
        // An empty password passes the null check further down, so a secured version can only be
        // unlocked if "" matches its stored password.
        return enableUpdateForRuleSet(aRuleSetName, aRuleSetVersion, "");
    }

    /**
     * Enables updates for the given RuleSet version.<br> This grant lasts only for
     * the life of the requestor.<br> If the RuleSet version is secured, a valid
     * password must also be presented.
     *
     * @param aCaller The object requesting access.
     * @param aRuleSetName The name RuleSet for which update is to be enabled.
     * @param aRuleSetVersion The version of the RuleSet for which update is to
     *            be enabled.
     * @param aPassword The RuleSet version password.
     *            
     * @return True if success.
     *            
     * @throws PRSecurityException
     */
    public boolean enableUpdateRuleSet( PublicAPI aCaller, String aRuleSetName, String aRuleSetVersion, String aPassword )
                throws PRSecurityException
    {
        // The caller is validated before any lookup.
        AuthorizationUtils.validateCaller( aCaller, "enableUpdateRuleset()" );

        return enableUpdateForRuleSet(aRuleSetName, aRuleSetVersion, aPassword);
    }

    /**
     * Returns the access cache snapshot of the current context.
     * 
     * @return The current access cache snapshot page.
     */
    public ClipboardPage getCacheSnapshot()
    {
        // Gets or creates the STANDARD thread, so calling this can create a thread.
        return mContext.getAccessCacheSnapshot( mRequestor.getOrCreateThread( "STANDARD") );
    }

    /**
     * Obtains the name for the active user's personal RuleSet.
     * 
     * @return Name of personal RuleSet
     */
    public String getPersonalRuleSetName()
    {
        return mPersonalRuleSetName;
    }

    /**
     * Determines the hash level at which a RuleSet specification is matched
     * within the cached context of the given Access Group.
     * 
     * @param aAccessGroup Access Group to match against
     * @param aRuleSetSpec RuleSet and Version specification to match
     * @return 0 for personal RuleSets, 1 when the Access Group's RuleSet list
     *         does not include the specification, 2 when its production
     *         RuleSet list includes it, 3 otherwise, and -1 when the Access
     *         Group has no cached context.
     */
    public int getHashLevelForRuleSetSpecification(String aAccessGroup,
                                                    RuleSetSpecification aRuleSetSpec)
    {
        // User level will be pretty simple, if applicable.
        if ( aRuleSetSpec.isPersonal() )
        {
            return 0;
        }

        // OK, now check for a RuleSet entry... 
        boolean bSatisfiedByUnlocalized = false;
        // Gather data defining this application. 
        IAuthorizationContext iacRequested = (IAuthorizationContext)mContextCache.get( aAccessGroup );

        // A group whose context was never loaded into this requestor's cache gets -1, even if it
        // is available.
        if ( iacRequested == null ) 
        {
            return -1;
        }

        RulesetList rslCurrent = iacRequested.getRuleSetList();

        // For each entry in the non-localized list, compare against RuleSet spec
        for ( int i = 0; ( !bSatisfiedByUnlocalized ) && ( i < rslCurrent.sizeUnlocalized() ); i++ )
        {
            if ( rslCurrent.getUnlocalized( i ).isRulesetIncluded( aRuleSetSpec ) )
            {
                bSatisfiedByUnlocalized = true;
            }
        }

        // No match on the access group's list; return to the caller. 
        if ( !bSatisfiedByUnlocalized ) 
        {
            // Level 1 means the specification is outside the group's own RuleSet list.
            return 1;
        }

        // Otherwise, we'll have to check the production RuleSet list. 
        List lstProduction = iacRequested.getProductionRuleSetList();
        boolean bSatisfiedByProduction = false;

        // A null production list is treated as empty, which gives level 3.
        if ( lstProduction != null ) 
        {
            for ( int i = 0; ( !bSatisfiedByProduction ) && ( i < lstProduction.size() ); i++ )
            {
                if ( ( (RuleSetSpecification)lstProduction.get( i ) ).isRulesetIncluded( aRuleSetSpec ) )
                {
                    bSatisfiedByProduction = true;
                }
            }
        }

        if ( bSatisfiedByProduction )
        {
            return 2;
        }

        return 3;
    }

    /**
     * Checks if a user has a role provided in the parameter.
     *
     * @param aRoleName The role to test.
     * @return true if user has the role provided; otherwise false.
     *
     * @throws PRSecurityException if the role is not provided
     */
    public boolean haveRole( String aRoleName )
                throws PRSecurityException
    {
        // A blank role is an error, not a false result. The trimmed name is what gets checked.
        if ( ( aRoleName == null ) || ( aRoleName.trim().equals( "" ) ) )
        {
            oLog.error( "Role is not specified" );
            throw new PRSecurityException( "Role is not specified" ); //$NON-NLS-1$$
        }
        
        return mContext.hasRole( aRoleName.trim() );
    }

    /**
     * Adds or removes roles with a function defined by the behavior parameter.
     * 
     * @param aCaller The caller.
     * @param aAction The mode to use to modify the role list
     * @param aRefValue A scalar role name, or a list of role names or of pages with a pyRoleName property
     *            
     * @return True if the role list changed.
     */
    public boolean setRoles( PublicAPI aCaller, int aAction, ClipboardProperty aRefValue )
                throws PRSecurityException
    {
        AuthorizationUtils.validateCaller( aCaller, "setRoles()" ); //$NON-NLS-1$

        boolean bResult = false;
        ArrayList roleList = new ArrayList();

        // Can't customize our standard contexts; clone as needed
        mContext = ContextUtils.ensureCustomizable( mContext );

        if ( aRefValue.isList() )
        {
            // Clipboard lists are indexed from 1 to size inclusive.
            for ( int i = 1; i <= aRefValue.size(); i++ )
            {
                ClipboardProperty listMemberProperty = aRefValue.getPropertyValue( i );

                ClipboardProperty cbp;
                if ( listMemberProperty.isPage() )
                {
                    cbp = listMemberProperty.getPageValue().getProperty( "pyRoleName" ); //$NON-NLS-1$
                }
                else
                {
                    cbp = listMemberProperty;
                }

                // Null values are skipped, both direct ones and pyRoleName values taken from list
                // pages.
                if ( cbp.getStringValue() != null )
                {
                    roleList.add( cbp.getStringValue() );
                }
            }

            bResult = mContext.alterRoleList( aAction, roleList );

            // The environment is rebuilt only when the role list actually changed.
            if ( bResult )
            {
                resetRuleSetEnvironment();
            }

            return bResult;
        }

        if ( aRefValue.isScalar() )
        {
            // A scalar value is added even when it is null, unlike the list case.
            roleList.add( aRefValue.getStringValue() );

            bResult = mContext.alterRoleList( aAction, roleList );

            if ( bResult )
            {
                resetRuleSetEnvironment();
            }

            return bResult;
        }

        // Not list or scalar type. Log the error, and throw an exception...
        oLog.error( "Could not execute setRoles, the aRoles parameter has invalid property type, \n must be list or scalar" );
        throw new PRSecurityException(
            "Could not execute setRoles, the aRoles parameter has invalid property type, \n must be list or scalar" ); //$NON-NLS-1$$
    }

    /**
     * Method setRuleSets
     * <p>
     * Adds or removes rulesets from the current set based on the mode and list
     * provided.
     * 
     * @param aCaller
     * @param aAction
     * @param aRefValue
     * @return true if changes are applied to the active RuleSet list, false
     *         otherwise.
     * @throws PRSecurityException
     */
    public boolean setRuleSets( PublicAPI aCaller, int aAction, ClipboardProperty aRefValue )
                throws PRSecurityException
    {
        AuthorizationUtils.validateCaller( aCaller,
                                           "setRuleSets(PublicAPI, int, ClipboardProperty)" ); //$NON-NLS-1$

        // Can't customize our standard contexts; clone as needed
        mContext = ContextUtils.ensureCustomizable( mContext );

        ArrayList alTemp = new ArrayList();

        if ( aRefValue.isScalar() )
        {
            alTemp.add( aRefValue.getStringValue() );
        }
        else if ( aRefValue.isList() )
        {
            for ( int i = 1; i <= aRefValue.size(); i++ )
            {
                ClipboardProperty propValue = aRefValue.getPropertyValue( i );
                if ( propValue.isPage() )
                {
                    alTemp.add( propValue.getPageValue().getString( "pyRuleSet" ) ); //$NON-NLS-1$
                }
                else
                {
                    // Page entries contribute pyRuleSet; other entries are read by index from the
                    // list itself.
                    alTemp.add( aRefValue.getStringValue( i ) );
                }
            }
        }
        else
        {
            // A value that is neither scalar nor list returns false, after mContext may already
            // have been replaced with a customizable copy.
            return false;
        }

        // true keeps the personal RuleSet in the altered list.
        boolean bResult = mContext.alterRuleSetList( aAction, alTemp, true );

        if ( bResult )
        {
            resetRuleSetEnvironment();
        }

        return bResult;
    }

    /**
     * Replaces entries of the current RuleSet list. When both parameters are
     * scalar values, a single entry is replaced.<br> When both parameters are
     * list values, they must be of equal length and each entry of the first
     * list is replaced by the entry at the same position in the second.
     *
     * @param aOriginals Property entry(s) representing the ruleset(s) to be
     *            replaced.
     * @param aReplacements Property entry(s) representing the replacement
     *            ruleset(s).
     * @return true if changes are made to the RuleSet list and false if it is
     *         not.
     */
    public boolean setRuleSets( ClipboardProperty aOriginals, ClipboardProperty aReplacements )
    {
        // Can't customize our standard contexts; clone as needed
        mContext = ContextUtils.ensureCustomizable( mContext );

        if ( aOriginals.isScalar() && aReplacements.isScalar() )
        {
            // Do 'one time' change...
            boolean bStatus = mContext.alterRuleSetEntry( aOriginals.getStringValue(),
                                                          aReplacements.getStringValue() );
            if ( !bStatus )
            {
                return false;
            }
        }
        // Not scalars, make sure both are lists
        else if ( aOriginals.isList() && aReplacements.isList() )
        {
            boolean bStatus = false;
            int nSize = aOriginals.size();
            // The lists must match in length, because entries are paired by position.
            if ( nSize != aReplacements.size() )
            {
                throw new IllegalArgumentException( "Error applying RuleSet changes - the list do not match in size ("
                                                    + nSize + ", " + aReplacements.size() );
            }
            for ( int i = 1; i <= nSize; i++ )
            {
                bStatus = mContext.alterRuleSetEntry( aOriginals.getStringValue( i ),
                                                      aReplacements.getStringValue( i ) );
                // The first failed replacement stops the loop with false. Entries already replaced
                // stay in place and the environment is not reset.
                if ( !bStatus )
                {
                    return ( false );
                }
            }
        }
        else
        {
            // A scalar mixed with a list is refused.
            throw new PRSecurityException( "Unable to alter RuleSet List; inconsitant property types." );
        }

        // OK, pass the change to our related internal pieces. 
        resetRuleSetEnvironment();
        return true;
    }

    /**
     * Replaces entries of the current RuleSet list like
     * {@link #setRuleSets(ClipboardProperty, ClipboardProperty)}, after
     * resolving each replacement specification against the effective date.
     *
     * @param aOriginals Property entry(s) representing the ruleset(s) to
     *            be replaced.
     * @param aReplacements Property entry(s) representing the replacement
     *            ruleset specification(s).
     * @param aEffectiveAsOfDate The effective date used to resolve the
     *            replacements.
     *
     * @return true if changes are made to the RuleSet list and false if it is
     *         not.
     *
     * @exception IllegalArgumentException If aReplacements is null.
     */
    public boolean setRuleSets( ClipboardProperty aOriginals, ClipboardProperty aReplacements,
                                ClipboardProperty aEffectiveAsOfDate )
    {
        if ( aReplacements == null )
        {
            throw new IllegalArgumentException( "Replacement is null" );
        }

        if ( aReplacements.isScalar() )
        {
            String sValue = aReplacements.getStringValue();
            RuleSetSpecification rssProcessed = null;

            RuleSetSpecification rssReplacement = null;

            try
            {
                rssReplacement = RuleSetSpecificationImpl.getInstance( sValue );
            }
            catch ( BadRulesetException brEx )
            {
                oLog.error( "Attempted to replace ruleset list using bad ruleset: "
                            + sValue + "; " + brEx.getMessage() );
                throw new IllegalArgumentException( "Bad argument: " + sValue );
            }

            rssProcessed = AuthorizationUtils.getRuleSetForDate( mRequestor,
                                                                 rssReplacement,
                                                                 aEffectiveAsOfDate );

            if ( rssProcessed == null )
            {
                throw new PRSecurityException( "Could not find match for RuleSet Specification: "
                                               + sValue );
            }

            // Put the resolved value into a cleared copy of the replacement property
            ClipboardProperty propProcessed = ( (ClipboardPropertyAPI) aReplacements ).copy();
            propProcessed.clearValue();
            propProcessed.setValue( ( (RuleSetSpecificationImpl) rssProcessed ).toString() );

            return setRuleSets( aOriginals, propProcessed );
        }
        else if ( aReplacements.isList() )
        {
            ClipboardProperty propProcessed = ( (ClipboardPropertyAPI) aReplacements ).copy();
            propProcessed.clearValue();

            // This runs from 1 to size inclusive, the same as i <= size.
            for ( int i = 1; i < aReplacements.size() + 1; i++ )
            {
                String sValue = aReplacements.getStringValue( i );

                RuleSetSpecification rssReplacement = null;

                try
                {
                    rssReplacement = RuleSetSpecificationImpl.getInstance( sValue );
                }
                catch ( BadRulesetException brEx )
                {
                    oLog.error( "Attempted to replace ruleset list using bad ruleset: "
                                + sValue + "; " + brEx.getMessage() );
                    throw new IllegalArgumentException( "Invalid argument: "
                                                        + sValue );
                }

                RuleSetSpecification rssProcessed = AuthorizationUtils.getRuleSetForDate( mRequestor,
                                                                                          rssReplacement,
                                                                                          aEffectiveAsOfDate );

                if ( rssProcessed == null )
                {
                    throw new PRSecurityException( "Could not find match for RuleSet Specification: "
                                                   + sValue );
                }

                // Entries are added in input order, so they still line up by position with
                // aOriginals.
                propProcessed.add( ( (RuleSetSpecificationImpl) rssProcessed ).toString() );
            }

            return setRuleSets( aOriginals, propProcessed );
        }

        // A value that is neither scalar nor list makes no change and returns false.
        return false;
    }

    /**
     * Method setRuleSets
     * <p>
     * Adds or removes RuleSet references in the current list after resolving
     * each specification against the effective date.
     * 
     * @param aCaller
     * @param aAction
     * @param aRefValue
     * @param aEffectiveAsOfDate
     * @return true if changes are applied to the active RuleSet list, false
     *         otherwise.
     * @throws PRSecurityException
     */
    public boolean setRuleSets( PublicAPI aCaller, int aAction,
                                ClipboardProperty aRefValue, ClipboardProperty aEffectiveAsOfDate )
                throws PRSecurityException
    {
        if ( aRefValue == null )
        {
            throw new IllegalArgumentException( "aRefValue is null" );
        }

        // aRefValue itself is never changed; the resolved values go into a cleared copy.
        ClipboardProperty propProcessed = ( (ClipboardPropertyAPI) aRefValue ).copy();
        propProcessed.clearValue();

        if ( aRefValue.isScalar() )
        {
            String sValue = aRefValue.getStringValue();

            RuleSetSpecification rssCandidate = null;

            try
            {
                rssCandidate = RuleSetSpecificationImpl.getInstance( sValue );
            }
            catch ( BadRulesetException brEx )
            {
                throw new IllegalArgumentException( sValue
                                                    + " is not a valid ruleset: " + brEx.getMessage() );
            }

            RuleSetSpecification rssProcessed = AuthorizationUtils.getRuleSetForDate( mRequestor,
                                                                                      rssCandidate,
                                                                                      aEffectiveAsOfDate );

            if ( rssProcessed == null )
            {
                throw new PRSecurityException( "Could not find match for RuleSet Specification: "
                                               + sValue );
            }
            propProcessed.setValue( ( (RuleSetSpecificationImpl) rssProcessed ).toString() );
        }
        else if ( aRefValue.isList() )
        {
            for ( int i = 1; i < aRefValue.size() + 1; i++ )
            {
                String sValue = aRefValue.getStringValue( i );

                RuleSetSpecification rssReplacement = null;

                try
                {
                    rssReplacement = RuleSetSpecificationImpl.getInstance( sValue );
                }
                catch ( BadRulesetException brEx )
                {
                    oLog.error( "Attempted to replace ruleset list using bad ruleset: "
                                + sValue + "; " + brEx.getMessage() );
                    // In a list, a malformed entry returns false, while in the scalar case it
                    // throws. Nothing has been applied when this returns.
                    return false;
                }

                RuleSetSpecification rssProcessed = AuthorizationUtils.getRuleSetForDate( mRequestor,
                                                                                          rssReplacement,
                                                                                          aEffectiveAsOfDate );

                if ( rssProcessed == null )
                {
                    throw new PRSecurityException( "Could not find match for RuleSet Specification: "
                                                   + sValue );
                }

                propProcessed.add( ( (RuleSetSpecificationImpl) rssProcessed ).toString() );
            }
        }
        else
        {
            throw new IllegalArgumentException( "aRefValue is not scalar, nor a list" );
        }

        // Hands the resolved values to the setRuleSets overload above, which validates aCaller;
        // this method never validates it itself.
        return setRuleSets( aCaller, aAction, propProcessed );
    }

    /**
     * Resets the current context's RuleSet list to its initial state.
     *
     * @return <code>true</code> if a reset occurred, <code>false</code>
     *         otherwise.
     */
    public boolean restoreRuleSetList()
    {
        boolean result;

        // A successful reset is followed by a full environment reset; false leaves everything as
        // it was.
        result = mContext.reset();

        if ( result )
        {
            // And do the re-view thing...
            resetRuleSetEnvironment();
        }

        return result;
    }

    /**
     * Enables updates for the given RuleSet version.<br> This grant lasts only for
     * the life of the requestor.<br>
     * See
     * {@link Authorization#enableUpdateRuleSet(PublicAPI, String, String, String)}.
     *
     * @param aRuleSetName The name of the RuleSet for which to enable update.
     * @param aRuleSetVersion the version of the given RuleSet.
     * @param aPassword the password.
     *            
     * @return True if success.
     *            
     * @throws PRSecurityException If the name or version is missing or invalid,
     *             or the RuleSet version cannot be found.
     */
    private boolean enableUpdateForRuleSet( String aRuleSetName,
                                             String aRuleSetVersion, String aPassword )
    {
        if ( ( aRuleSetName == null ) || ( aRuleSetName.trim().equals( "" ) ) ) { //$NON-NLS-1$
            oLog.error( "RuleSetName is not specified" ); //$NON-NLS-1$
            throw new PRSecurityException( "RuleSetName is not specified" ); //$NON-NLS-1$$
        }
        if ( ( aRuleSetVersion == null ) || ( aRuleSetVersion.trim().equals( "" ) ) ) { //$NON-NLS-1$
            oLog.error( "RuleSetVersion is not specified" ); //$NON-NLS-1$
            throw new PRSecurityException( "RuleSetVersion is not specified" );
        }

        // This calls getAuthentication() with no argument, unlike the getAuthentication(false)
        // calls elsewhere.
        if ( mRequestor.getAuthentication().isAuthenticated() )
        {
            String userid = getPersonalRuleSetName();
            if ( userid != null )
            {
                // The user's own personal RuleSet always passes, without any version or password
                // check. The name comparison ignores case.
                if ( userid.equalsIgnoreCase( aRuleSetName ) )
                {
                    return true;
                }
                else if ( ( aRuleSetName.indexOf( "@" ) > -1 ) 
                          && ( havePrivilege( this, "UpdatePrivateRulesets", "Rule-", null ) ) )
                {   
                    // Other personal RuleSets require the UpdatePrivateRulesets privilege
                    return true;
                }
            }
        }

        try
        {
            // The key is "name:version". For example, "MyRS" and "01-02-03" give "MyRS:01-02-03".
            RuleSetSpecificationImpl rs = RuleSetSpecificationImpl.getInstance( aRuleSetName.concat(":").concat(aRuleSetVersion) ); //$NON-NLS-1$
            // A version already granted in this session skips the database lookup and the password
            // check.
            if ( mUpdatableRuleSetsCache.contains( rs ) )
            {
                return true;
            }

            Database db = mRequestor.getOrCreateThread( "STANDARD" ).getDatabase();
            ClipboardPage insPage = null;
            HashStringMap insParam = new HashStringMap();
            insParam.putString( "pxObjClass", "Rule-Ruleset-Version" ); //$NON-NLS-1$ //$NON-NLS-2$
            insParam.putString( "pyRuleSetName", aRuleSetName ); //$NON-NLS-1$
            insParam.putString( "pyRuleSetVersionID", aRuleSetVersion ); //$NON-NLS-1$

            try
            {
                // Any failure to open the record is reported the same way as a missing record, and
                // the cause is not kept.
                insPage = db.open( insParam, false );
            }
            catch ( Exception e )
            {
                oLog.error( "Cannot find Ruleset-Version instance: " + aRuleSetName + "/" + aRuleSetVersion ); //$NON-NLS-1$ //$NON-NLS-2$
                throw new PRSecurityException("Cannot find Ruleset-Version instance: " //$NON-NLS-1$
                                     + aRuleSetName + "/" + aRuleSetVersion); //$NON-NLS-1$
            }

            // The RuleSet version record may not exist
            if ( insPage == null )
            {
                oLog.error( "The Rule-RuleSet-Version definition " + aRuleSetName + ":" //$NON-NLS-1$ //$NON-NLS-2$
                               + aRuleSetVersion + " cannot be found" ); //$NON-NLS-1$
                throw new PRSecurityException("The Rule-RuleSet-Version definition " //$NON-NLS-1$
                                               + aRuleSetName + ":" + aRuleSetVersion + " cannot be found"); //$NON-NLS-1$ //$NON-NLS-2$
            }

            // check whether the version is secured
            if ("true".equals(insPage.getString("pyVersionSecure"))) //$NON-NLS-1$ //$NON-NLS-2$
            {
                // A secured version without a password is refused with false rather than an
                // exception, and no grant is cached.
                if (aPassword == null)
                {
                    return false;
                } 
                else
                {
                    IPRCrypto crypto = PRCryptoImpl.getInstance();
                    if (!crypto.samePassword(insPage
                                             .getString("pyVersionPassword"), //$NON-NLS-1$
                                             aPassword))
                    {
                        return false;
                    }
                }
            }

            // Only a successful grant is cached, so a wrong password is checked again next time.
            mUpdatableRuleSetsCache.add(rs);

            return true;
        }
        catch ( BadRulesetException ex )
        {
            oLog.error( "Invalid RuleSet format: " + aRuleSetName.concat(":").concat(aRuleSetVersion) ); //$NON-NLS-1$ //$NON-NLS-2$
            throw new PRSecurityException("Invalid RuleSet format: " + //$NON-NLS-1$
                                     aRuleSetName.concat(":").concat(aRuleSetVersion) ); //$NON-NLS-1$
        }
    }

    /**
     * Resyncs the RuleSet environment, such as the ruleset encoding, after
     * un-passivating a requestor.
     */
    public void resyncAfterPassivation()
    {
        resetRuleSetEnvironment();
    }


    /**
     * This method updates the derived state of this object after a change in configuration.
     * <p>
     * The following items are refreshed:
     * <ul>
     * <li>The hash values of the current context
     * <li>The {@link #getEncodedRuleSetListAndLocale() pooled String} encoded hash entries
     * <li>The RuleSet, role and encoding properties of the pxSecuritySnapshot page
     * <li>The requestor info, set to the current access group
     * </ul>
     */
    private void resetRuleSetEnvironment()
    {
        // The string is built only when debug logging is enabled.
        if ( oLog.isDebugEnabled() )
        {
            oLog.debug( "RuleSet Environment Reset for Requestor: " + mRequestor.getId() );
        }

        // The hash information is updated first, because the encoded keys rebuilt next read their
        // hashes from it.
        mHashInfo.setHashValues( mRequestor.getId(), ContextMap.getString( mContext.getAccessGroupName() ), 
                                 mContext.getContextHash( 0 ), mContext.getContextHash( 1 ),
                                 mContext.getContextHash( 2 ), mContext.getContextHash( 3 ), mPersonalRuleSetHash, mContext.getApplicationPath() );

        resetEncodedRuleSetListAndLocale();

        // The snapshot page is created on first use; every later step writes into it.
        if ( mRequestor.getRequestorPage().getProperty( "pxSecuritySnapshot" ).isEmpty() )
        {
            ClipboardPage securityPage = mRequestor.createPage( "Embed-SecuritySnapshot", "" );
            mRequestor.getRequestorPage().putPage( "pxSecuritySnapshot", securityPage );
        }
        ClipboardPage securityPage = mRequestor.getRequestorPage().getPage( "pxSecuritySnapshot" );

        ClipboardProperty rulesetList = (ClipboardProperty) securityPage.get( "pxUserRuleSets" );
        ClipboardProperty rulesetListLocalized = (ClipboardProperty) securityPage.get( "pxUserRuleSetsLocalized" );
        rulesetList.clearValue();
        rulesetListLocalized.clearValue();
        // pxPersonalRuleSetName is never cleared here, so an old value remains once the personal
        // RuleSet becomes null.
        if ( mPersonalRuleSetName != null ) 
        {
            securityPage.putString( "pxPersonalRuleSetName", mPersonalRuleSetName );
        }

        // pxUserRuleSets lists only the unlocalized entries, while pxUserRuleSetsLocalized below
        // lists the full list.
        Iterator ruleSetSpecIter = mContext.getRuleSetList().iteratorUnlocalized();
        while( ruleSetSpecIter.hasNext() )
        {
            RuleSetSpecificationImpl temp = (RuleSetSpecificationImpl)ruleSetSpecIter.next();
            rulesetList.add( temp.toString() );
        }
        Iterator iterLocalized = mContext.getRuleSetList().iterator();
        while( iterLocalized.hasNext() )
        {
            RuleSetSpecificationImpl temp = (RuleSetSpecificationImpl)iterLocalized.next();
            rulesetListLocalized.add( temp.toString() );
        }

        // These values are read back from the requestor, so they depend on the hash information
        // updated above.
        securityPage.putString( "pxProcessedRuleSetList", mRequestor.getProcessedRuleSetList() );
        securityPage.putString( "pxEncodedRuleSetList", mRequestor.getEncodedRuleSetList() );
        securityPage.putString( "pxEncodedPersonalRuleSet", ( mPersonalRuleSetHash != null ) ? mPersonalRuleSetHash : "" );

        securityPage.put( rulesetList );
        securityPage.put( rulesetListLocalized );

        // Now we have to support the role list...
        ClipboardProperty rolesList = (ClipboardProperty) securityPage.get( "pxUserRoles" );
        rolesList.clearValue();
        StringBuffer rolesString = StringBufferFactory.acquire( 1024 );
        List lstRoles = mContext.getRoles();
        for ( int i = 0; i < lstRoles.size(); i++ )
        {
            rolesList.add( lstRoles.get( i ) );
            // Each role is followed by ":". For example, roles A and B give "A:B:", and that
            // string is digested into pxEncodedRoleList. No roles gives the digest of "".
            rolesString.append( lstRoles.get( i ) ).append( ":" );
        }
        securityPage.put( rolesList );
        securityPage.putString( "pxEncodedRoleList", PRCryptoUtils.digestString( rolesString.substring( 0, rolesString.length() ) ) );
        StringBufferFactory.release( rolesString );

        // The requestor info shows the current access group name.
        mRequestor.setInfo( getCurrentAccessGroup() );
    }

    /**
     * Method getFullRequestURIForContext
     * <p>
     * Derives a request portion of a URL using the specified aAccessGroupName
     * parameter instead of the current Access Group name.
     * 
     * @param aAccessGroupName
     * @param aThreadName
     * @return the request URL for the access group and thread.
     */
    public String getFullRequestURIForContext( String aAccessGroupName, String aThreadName )
    {
        // The group must be one of the available ones, or the call throws.
        if ( !isValidAccessGroup( aAccessGroupName ) )
        {
            throw new IllegalArgumentException("Invalid Access Group for Requestor: " + aAccessGroupName); //$NON-NLS-1$
        }

        // Without a thread name, use the current thread, or STANDARD if there is none
        String sThreadName = aThreadName;
        if ( aThreadName == null ) 
        {
            PRThread prtHandle = ThreadContainer.get();
            // Without a thread name the current thread is used, or STANDARD if there is none.
            sThreadName = ( prtHandle != null ) ? prtHandle.getName() : "STANDARD";  //$NON-NLS-1$
        }

        // Use stuff from the authorization utils; it is common code
        return AuthorizationUtils.calculateURL( mRequestor, aAccessGroupName, sThreadName, "" );
    }

    /**
     * Method getAccessGroupForClass
     * <p>
     * Finds the access group whose RuleSet list contains the RuleSet of the
     * specified class, preferring the current access group and then the
     * earliest position in an available access group's list.
     * <p>
     * The method returns null if no such access group is found.
     * 
     * @param aClassName
     * @return String containing null or an access group name.
     */
    public String getAccessGroupForClass( String aClassName )
    {
        PRThread prtHandle = ThreadContainer.get();
        if ( prtHandle == null )
        {
            throw new IllegalStateException( "No active processing thread" ); //$NON-NLS-1$
        }

        ClassInfo ciReference = prtHandle.getDictionary().getClassInfo( aClassName );
        // An undefined class is an error, not a null result.
        if ( ciReference.isUndefined() )
        {
            throw new IllegalArgumentException( "Undefined class \"" //$NON-NLS-1$
                                                + aClassName + "\"" ); //$NON-NLS-1$
        }

        // A match in the current RuleSet list is the best fit
        String sRuleSet = ciReference.getRuleSet();
        int nCurrentMatchPosition = -1;
        String sCurrentMatchAccessGroup = null;
        RulesetList rslCurrent = getRuleSets();
        for ( int j = 0; j < rslCurrent.sizeUnlocalized(); j++ )
        {
            // A match anywhere in the current context's unlocalized list returns at once, before
            // any available group is loaded.
            if ( rslCurrent.getUnlocalized( j ).getName().equals( sRuleSet ) )
            {
                return mContext.getAccessGroupName();
            }
        }

        // No direct match, continue deeper...
        for ( int i = 0; i < mAvailableApps.size(); i++ )
        {
            String sAccessGroupEntry = (String) mAvailableApps.get( i );
            try
            {
                // getContext loads and caches each available group as it goes. If a group's
                // context is missing from the cache, the lookup also overwrites mHashInfo with
                // that context's hashes.
                IAuthorizationContext iacEntry = getContext( prtHandle,
                                                             sAccessGroupEntry );
                rslCurrent = iacEntry.getRuleSetList();
                for ( int j = 0; j < rslCurrent.sizeUnlocalized(); j++ )
                {
                    if ( rslCurrent.getUnlocalized( j ).getName().equals( sRuleSet ) )
                    {
                        // Position 0 cannot be beaten, so it returns immediately.
                        if ( j == 0 )
                        {
                            // First position; cannot be beaten
                            return sAccessGroupEntry;
                        }
                        else if ( nCurrentMatchPosition == -1 )
                        {
                            // Init variables; no matches made yet...
                            nCurrentMatchPosition = j;
                            sCurrentMatchAccessGroup = sAccessGroupEntry;
                        }
                        else if ( j < nCurrentMatchPosition )
                        {
                            nCurrentMatchPosition = j;
                            sCurrentMatchAccessGroup = sAccessGroupEntry;
                        }
                    }
                }
            }
            catch ( BadRulesetException brsEx )
            {
                oLog.warn( "Error obtaining context for "
                           + sAccessGroupEntry, brsEx );
            }
            catch ( InvalidLocaleException ilEx )
            {
                oLog.warn( "Error obtaining context for "
                           + sAccessGroupEntry, ilEx );
            }
            catch ( LegacyConfigurationException lcEx )
            {
                oLog.warn( "Error obtaining context for "
                           + sAccessGroupEntry, lcEx );
            }
            catch ( InvalidConfigurationException icEx )
            {
                oLog.warn( "Error obtaining context for "
                           + sAccessGroupEntry, icEx );
            }
        }

        if ( sCurrentMatchAccessGroup != null )
        {
            return sCurrentMatchAccessGroup;
        }

        // No available access group contains the class's RuleSet
        return null;
    }

    /**
     * Method getHash
     * <p>Returns the context hash for the specified hash level of the current context.
     * 
     * @param aLevel The hash level to use, from 0 to 3.
     * 
     * @return a String containing the hash value.
     */
    public String getHash( int aLevel )
    {
        // Only levels 0 to 3 are valid; any other level throws rather than returning null.
        if ( aLevel < 0 || aLevel >= 4 ) 
        {
            throw new IllegalArgumentException( "Invalid Hashlevel specified" ); //$NON-NLS-1$
        }
        // The hash information is read under the current access group name, so it must have been
        // recorded for that name.
        return mHashInfo.getHashValue( ContextMap.getString( mContext.getAccessGroupName() ), aLevel );
    }

    /**
     * Returns the digest of the personal RuleSet name.
     * 
     * @return the personal RuleSet hash, or null when there is no personal RuleSet.
     */
    public String getPersonalRuleSetHash()
    {
        return mPersonalRuleSetHash;
    }

    /**
     * Checks access using the current authorization context.
     * 
     * @param aCaller The caller requesting access.
     * @param aClassName The class name that we check for
     * @param aAccessCode The access mode to check for
     * @param aPage [optional] The page from which we should evaluate 'When' conditions.
     * 
     * @return True if the principal has the requested permission
     * 
     * @throws PRSecurityException When a parameter is missing, security failure happens, etc.
     */
    public boolean haveAccess( Object aCaller, String aClassName, int aAccessCode, ClipboardPage aPage)
        throws PRSecurityException
    {
    	return AccessEvaluator.haveAccess( aCaller, mContext, mRequestor, aClassName, aAccessCode, aPage );
    }

    /**
     * Checks authorization by roles, privileges and conditions using the
     * current authorization context.
     *
     * @param aCaller The caller requesting access.
     * @param aClassName The class name that we check for
     * @param aRoles Upper level role set to scan
     * @param aPrivileges Upper level privilege set to scan
     * @param aConditions Upper level when condition set to scan
     * @param aPage [optional] The page from which we should evaluate 'When' conditions.
     *
     * @return True if the principal has the requested authorization
     *
     * @throws PRSecurityException When a parameter is missing, security failure happens, etc.
     */
    public boolean haveAuthorization( Object aCaller, String aClassName,
                                      String aRoles, String aPrivileges, String aConditions, ClipboardPage aPage )
        throws PRSecurityException
    {
    	return AccessEvaluator.haveAuthorization( aCaller, mContext, mRequestor, aClassName, aRoles, aPrivileges, aConditions, aPage );
    }

    /**
     * Check if currently logged user has a given privilege. A privilege may be
     * applied in the context of a class.
     *
     * @param aCaller the caller.
     * @param aPrivilegeName the privilege name.
     * @param aClassName the class name.
     * @param aPage An optional page on which When conditions are evaluated.
     * @return true if a privilege is found and false otherwise.
     * @throws PRSecurityException Due to parameter problems, security context problems, etc.
     */
    public boolean havePrivilege( Object aCaller, String aPrivilegeName,
                                  String aClassName, ClipboardPage aPage )
        throws PRSecurityException
    {
    	return AccessEvaluator.havePrivilege( aCaller, mContext, mRequestor, aPrivilegeName, aClassName, aPage );
    }

    /**
     * Returns the type of a setting in the current context.
     * 
     * @param aClassName The name of the class with which the setting is associated.
     * @param aSettingName The name of the setting to look up.
     * @return A String representing the setting type.
     */
    public String getSettingType(String aClassName, String aSettingName)
    {
        return AccessEvaluator.getSettingType(mContext, aClassName, aSettingName);
    }

    /**
     * Gets a setting value for the current context using aClassName and
     * aSettingName to identify a unique definition.
     * 
     * @param aClassName
     *            name of the class for which the setting is defined
     * @param aSettingName
     *            a unique name of a setting within the scope of the class
     * @return String representation of the setting.
     */
    public String getSettingAsString(String aClassName, String aSettingName)
    {
        return AccessEvaluator.getSettingAsString(mContext, aClassName, aSettingName);
    }

    /**
     * Gets a setting value for the current context using aClassName and
     * aSettingName to identify a unique definition.
     * 
     * @param aClassName
     *            name of the class for which the setting is defined
     * @param aSettingName
     *            a unique name of a setting within the scope of the class
     * @return int representation of the setting.
     */
    public int getSettingAsInt(String aClassName, String aSettingName)
        throws PRSecurityException
    {
        return AccessEvaluator.getSettingAsInt(mContext, aClassName, aSettingName);
    }

    /**
     * Gets a setting value for the current context using aClassName and
     * aSettingName to identify a unique definition.
     * 
     * @param aClassName
     *            name of the class for which the setting is defined
     * @param aSettingName
     *            a unique name of a setting within the scope of the class
     * @return double representation of the setting.
     */
    public double getSettingAsDouble(String aClassName, String aSettingName)
        throws PRSecurityException
    {
        return AccessEvaluator.getSettingAsDouble(mContext, aClassName, aSettingName);
    }

    /**
     * Gets a setting value for the current context using aClassName and
     * aSettingName to identify a unique definition.
     * 
     * @param aClassName
     *            name of the class for which the setting is defined
     * @param aSettingName
     *            a unique name of a setting within the scope of the class
     * @return Date representation of the setting.
     */
    public Date getSettingAsDate(String aClassName, String aSettingName)
        throws PRSecurityException
    {
        return AccessEvaluator.getSettingAsDate(mContext, aClassName, aSettingName);
    }

    /**
     * Checks access for a class using the current authorization context.
     *
     * @param aCaller The caller
     * @param aClassName The class name that we check for
     * @param aAccessCode The access mode to check for
     * @param aPage The page for evaluating 'When' conditions
     * 
     * @return True if access is allowed.
     */
    public boolean haveAccessWithFrame( Object aCaller, String aClassName,
                                        int aAccessCode, ClipboardPage aPage )
    {
        return AccessEvaluator.haveAccessWithFrame( aCaller, mContext, mRequestor, aClassName, aAccessCode, aPage );
    }

    /**
     * Checks access for a class, optionally evaluated against the class on
     * which it is defined, using the current authorization context.
     *
     * @param aCaller The caller
     * @param aClassName The name of the class used to restrict access
     * @param aDefinedOnClass The class against which the access restriction is
     *            evaluated, when it differs from the primary request.
     * @param aAccessCode The access mode to check for
     *
     * @return True if access is allowed.
     */
    public boolean haveAccessWithFrame( Object aCaller, String aClassName,
                                        String aDefinedOnClass, int aAccessCode )
    {
        return AccessEvaluator.haveAccessWithFrame(aCaller, mContext, mRequestor, aClassName, aDefinedOnClass, aAccessCode);
    }

    /**
     * Generates a personal RuleSet name for the specified user.
     *
     * @param aUserID The name of the user to use in generation.
     *
     * @return The generated personal ruleset name.
     */
    public String generatePersonalRuleSetName( String aUserID )
    {
        return AuthorizationUtils.generatePersonalRuleSetName( aUserID );
    }

    /**
     * Switches from a {@link CustomApplicationContext custom} context to its
     * parent context, when a personal RuleSet is set.
     * 
     * @return The prior context; null if no switch was made. 
     */
    public IAuthorizationContext useParentContext()
    {
        if ( mContext instanceof CustomApplicationContext )
        {
            CustomApplicationContext original = (CustomApplicationContext)mContext;
            // Without a personal RuleSet the custom context stays in place and null is returned.
            if ( ( mPersonalRuleSetName == null ) || ( mPersonalRuleSetName.length() == 0 ) )
            {
                return null;
            }
            
            // The custom context is returned so the caller can hand it back to
            // restoreOriginalContext.
            mContext = original.getParentContext();
            resetEncodedRuleSetListAndLocale();
            resetRuleSetEnvironment();
            return original;
        }
        return null; 
    }

    /**
     * Changes the current context back to the given context, such as the one
     * returned by {@link #useParentContext()}.
     * @param aContext The context to restore
     */
    public void restoreOriginalContext( IAuthorizationContext aContext )
    {
        // "Return" to the previous application...
        mContext = aContext;
        // The context is not checked against the available groups; any context can be restored,
        // including null.
        resetEncodedRuleSetListAndLocale();
        resetRuleSetEnvironment();
        
    }
}
