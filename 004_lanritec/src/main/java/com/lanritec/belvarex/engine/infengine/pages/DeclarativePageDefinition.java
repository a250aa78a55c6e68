/*
 * Holds the settings of one declarative page rule, read from its rule clipboard page, and builds
 * page instances from them. initialize reads the rule's fields, works out the scope, timeout, idle
 * time and load-activity parameters, and for node scope opens the named access group to build the
 * loading role and ruleset lists. Failures there are stored and logged rather than thrown, so
 * callers check getInitializationException. cleanForReuse resets every field so one object can be
 * initialized again, and generatePageInstance combines the stored page name and idle settings with
 * caller data. toStringMap builds its map once and caches it until cleanForReuse clears it.
 */
package com.lanritec.belvarex.engine.infengine.pages;

import com.lanritec.belvarex.authorization.context.ContextUtils;
import com.lanritec.belvarex.engine.clipboard.PropertyReferencePool;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidReferenceException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.BadRulesetException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.RuleSetSpecification;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.util.RuleSetSpecificationImpl;
import com.lanritec.belvarex.util.collections.StringPool;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DeclarativePageDefinition extends DeclarativePageConstants
{
	  public static final String COPYRIGHT = "Copyright (c) 2006 Example Corp.";
	  public static final String VERSION = ModuleVersion.register("$Id: DeclarativePageDefinition.java,v 1.22 2007/03/20 21:17:10 devuser Exp $");

	
	/**
	 * Cached result of toStringMap, built on its first call and cleared only by cleanForReuse, so
	 * it does not follow later field changes.
	 */
	private StringMap mStringMapRep;
	
	private String mRuleKey;					// pzInsKey
	private String mInstanceName;				// pxInsName
	private String mClassName;					// pyClassName
	private String mActivityName;				// pyLoadActivity
	private String mPageName;					// pyPageName
	private int mScope;							// pyScope
	/**
	 * 'S' for a single page, 'L' when the rule's pyStructure is "list".
	 */
	private char mPageStructure;
	/**
	 * Milliseconds summed from the rule's day, hour, minute and second fields; zero means no
	 * timeout.
	 */
	private long mTimeout;
	private boolean mUseTimeout;
	private String mWhen;
	private boolean mUseWhen;
	private String mCacheKey;
	/**
	 * Set by initialize to the current time in milliseconds.
	 */
	private long mForcedExpireDateTime;
	private boolean mAllowExternalExpiration;
	private String mRuleSet;
	private String mKeyPageReference;
	
	private boolean mAllowIdle;
	/**
	 * Milliseconds: the timeout capped at Integer.MAX_VALUE, or the default idle seconds times
	 * 1000 when there is no timeout.
	 */
	private int mIdleTime;
	
	/**
	 * Parameter name to either a literal String or the object returned by
	 * PropertyReferencePool.get for a dotted reference.
	 */
	private Map mActivityParameters;
	private String mAccessGroup;
	/**
	 * Filled only for node scope when the access group is found.
	 */
	private List mLoadingRoleList;
	private List mLoadingRuleSetList;	
	/**
	 * Set when node-scope setup fails; initialize logs it and carries on instead of throwing.
	 */
	private RuntimeException mInitializationException;
	/**
	 * True when the rule's ruleset version parses as a personal one.
	 */
	private boolean mIsCheckedOut;
 

	/**
	 * Resets all fields to the defaults initialize expects, including the cached map, so a reused
	 * object reports nothing from its last rule.
	 */
	void cleanForReuse()
	{

		mAccessGroup = null;
		mActivityName = null;
		mActivityParameters = null;
		mAllowExternalExpiration = true;
		mAllowIdle = true;
		mCacheKey = null;
		mClassName = null;
		mForcedExpireDateTime = 0l;	
		mIdleTime = 0;
		mInitializationException = null;
		mInstanceName = null;
		mIsCheckedOut = false;
		mKeyPageReference = null;
		mLoadingRoleList = null;
		mLoadingRuleSetList = null;	
		mPageName = null;
		mPageStructure = 'S';
		mRuleKey = null;
		mRuleSet = null;
		mScope = SCOPE_THREAD;
		mStringMapRep = null;
		mTimeout = 0l;
		mUseTimeout = false;
		mUseWhen = false;
		mWhen = null;

	}
	
	/**
	 * Leaves fields at Java defaults; initialize must run before the getters return rule data.
	 */
	DeclarativePageDefinition()
	{
	}
	
	public List getLoadingRuleSetList()
	{
		return mLoadingRuleSetList;
	}

	public List getLoadingRoleList()
	{
		return mLoadingRoleList;
	}
	
	public RuntimeException getInitializationException()
	{		
		return mInitializationException;
	}
	
	/**
	 * The instance gets this definition's page name, allow-idle flag and idle time, plus the
	 * caller's key, page, ruleset list, its hash and any load problem.
	 */
	DeclarativePageInstance generatePageInstance( String aRDPKey, ClipboardPage aPage, String aRsListHash, String aRsList, 
		RuntimeException aLoadProblem )
	{
		return new DeclarativePageInstance( aRDPKey, aPage, mPageName, aRsListHash, mAllowIdle, mIdleTime, aRsList, aLoadProblem
			 );
	}
	
	
	/**
	 * Reads the rule page into the fields; aKey becomes the cache key and aThread supplies the
	 * database and ruleset lookups for node scope.
	 */
	void initialize( String aKey, ClipboardPage aRuleDeclarePageInstance, PRThread aThread )
	{
		mRuleKey = aRuleDeclarePageInstance.getString( "pzInsKey" );	
		mRuleSet = aRuleDeclarePageInstance.getString( "pyRuleSet" );
		mInstanceName = aRuleDeclarePageInstance.getString( "pxInsName" ); 
		mClassName = aRuleDeclarePageInstance.getString( "pyClassName" ); 
		mActivityName = aRuleDeclarePageInstance.getString("pyLoadActivity"); 
		mPageName = aRuleDeclarePageInstance.getString( "pyPageName" ); 
		String scopeName = aRuleDeclarePageInstance.getString( "pyScope" );
		
		// Keep the ruleset and version string so a checked-out rule's ruleset can head the loading ruleset list.
		String ruleSetAndVersion = null;
		try
		{
			RuleSetSpecification rss = RuleSetSpecificationImpl.getInstance( mRuleSet, aRuleDeclarePageInstance.getString( "pyRuleSetVersion" ) );
			mIsCheckedOut = rss.isPersonal();
			ruleSetAndVersion = rss.toString();
		}
		catch ( BadRulesetException ex )
		{
			// On a bad ruleset the rule counts as not checked out and ruleSetAndVersion stays
			// null.
			mIsCheckedOut = false;
		}
		
		// Any other value, including empty, gives thread scope, compared case-insensitively.
		if ("node".equalsIgnoreCase( scopeName ) )
		{
			mScope = SCOPE_NODE;
		}
		else
		{
			mScope = SCOPE_THREAD;
		}		
		
		mAccessGroup = aRuleDeclarePageInstance.getString( "pyAccessGroup" );
		
		// Node-scoped pages load under the rule's access group rather than a requestor's, so its
		// roles and ruleset list are resolved here.
		if ( mScope == SCOPE_NODE )
		{
			StringMap keys = new HashStringMap();
			keys.putString( "pxObjClass", "Data-Admin-Operator-AccessGroup" );
			keys.putString( "pyAccessGroup", mAccessGroup );
			ClipboardPage agDef = null;
			try
			{
				agDef = aThread.getDatabase().open( keys, false );
			}
			catch ( DatabaseException ex )
			{
				mInitializationException = new PRRuntimeException( "Database exception while opening access group " + mAccessGroup, ex );
			}
			
			if ( agDef == null )
			{
				mInitializationException = new PRRuntimeException( "Access group " + mAccessGroup + " not found.");
			}
			else
			{		
				ClipboardProperty roleListProp = agDef.getProperty( ".pyUserRoles" );
				mLoadingRoleList = new ArrayList();
				// Clipboard list values are read with 1-based indices, hence i + 1.
				for ( int i = 0; i < roleListProp.size(); i++)
				{
					mLoadingRoleList.add( roleListProp.getStringValue( i + 1));
				}			
				
				List RSLlistAsRSS = null;
				try
				{
					RSLlistAsRSS = ContextUtils.getRuleSetListForAccessGroup( aThread, agDef );
				}
				catch ( PRException ex )
				{
					mInitializationException = new PRRuntimeException( "Exception while reading ruleset list from access group " + mAccessGroup, ex );
				}
				
				// When reading the ruleset list fails the list stays null and toStringMap shows it
				// as empty.
				if ( RSLlistAsRSS != null )
				{
					mLoadingRuleSetList = new ArrayList( RSLlistAsRSS.size() );
					for ( int i = 0; i < RSLlistAsRSS.size(); i++)
					{
						mLoadingRuleSetList.add(((RuleSetSpecification)RSLlistAsRSS.get( i ) ).toString());
					}
	
					if ( mIsCheckedOut )
					{
						mLoadingRuleSetList.add( 0, ruleSetAndVersion );
					}
				}
			}	
			
			// Errors are logged once here; the definition is still completed below.
			if ( mInitializationException != null )
			{
				oLog.error( "Error during declarative page definition initialization for " + mPageName, mInitializationException );
			}
		}		
		

		mForcedExpireDateTime=System.currentTimeMillis();		
		
		mCacheKey = StringPool.get( aKey );
		
		// The when condition is read only for thread scope; node scope keeps mWhen and mUseWhen as
		// they were, which after construction or cleanForReuse is null and false.
		if ( mScope == SCOPE_THREAD )
		{
			mWhen = aRuleDeclarePageInstance.getString( "pyWhen" ); 
			mUseWhen = ( mWhen.length() > 0 );
			
		}
		// Timeout in milliseconds from the rule's day, hour, minute and second fields. Each
		// product is done in long arithmetic before it is added to the long. Example: 1 day 2 hours
		// gives 86400000 + 7200000 = 93600000 ms.
		mTimeout = aRuleDeclarePageInstance.getInteger( "pyTimeoutDD" ) * 24L * 60 * 60 * 1000;
		mTimeout += aRuleDeclarePageInstance.getInteger( "pyTimeoutHH" ) * 60L * 60 * 1000 ;
		mTimeout += aRuleDeclarePageInstance.getInteger( "pyTimeoutMM" ) * 60L * 1000 ;
		mTimeout += aRuleDeclarePageInstance.getInteger( "pyTimeoutSS" ) * 1000L ;
		
		// Only a positive total enables the timeout.
		mUseTimeout = ( mTimeout > 0 );
		mPageStructure ='S';
		String pageStructure = aRuleDeclarePageInstance.getString( "pyStructure" ); 
		// Any value other than "list", ignoring case, keeps the single-page structure.
		if ( pageStructure.equalsIgnoreCase("list") )
		{
			mPageStructure = 'L';	
		}
		
		mAllowExternalExpiration = aRuleDeclarePageInstance.getBoolean( "pyAllowExternalExpiration" );
		mKeyPageReference = aRuleDeclarePageInstance.getString( ".pyKeyPageReference" );
		
		mAllowIdle = aRuleDeclarePageInstance.getBoolean( ".pyAllowIdle" );
		
		if ( mUseTimeout )
		{
			// The idle time equals the timeout in milliseconds; a timeout beyond the int range
			// gives the largest int idle time.
			mIdleTime = (int)Math.min(mTimeout, Integer.MAX_VALUE);
		}
		else
		{
			// Settings give seconds, so this converts to milliseconds to match the timeout branch;
			// the default 86400 gives 86400000.
			mIdleTime = gDefaultIdleTimeSeconds * 1000;
		}
		
		// Each parameter value becomes a literal or a property reference, skipping the placeholder
		// field.
		mActivityParameters = new HashMap();
		ClipboardProperty params = aRuleDeclarePageInstance.getProperty( ".pyLoadActivityParameters" );
		Iterator fieldIter = params.iterator();
		while( fieldIter.hasNext() )
		{
			ClipboardProperty field = (ClipboardProperty)fieldIter.next();
			if ( !field.getName().equals("pyTempPlaceHolder") )
			{
				String paramValue = field.toString();
				Object paramStringValueOrPropertyReference = null;
				// A value wrapped in double quotes becomes the text between them, so "abc" in
				// quotes gives abc; the length check keeps a lone quote character from being
				// stripped.
				if ( paramValue.length() > 1 && paramValue.charAt( 0 ) == '\"' && paramValue.charAt( paramValue.length() - 1 ) == '\"' )
				{
					paramStringValueOrPropertyReference = paramValue.substring( 1, paramValue.length() - 1 );
				}
				else
				{
					// Without a dot the value is taken as a plain string.
					if ( paramValue.indexOf( '.' ) < 0 )
					{
						paramStringValueOrPropertyReference = paramValue;
					}
	            	else
					{
	            		try
						{
							// A dotted value such as .pyName is looked up as a property reference;
							// if it is not a valid reference the raw text is kept.
							paramStringValueOrPropertyReference = PropertyReferencePool.get( paramValue );
						}
						catch ( InvalidReferenceException ex )
						{
							paramStringValueOrPropertyReference = paramValue;
						}
					}
                }
                mActivityParameters.put( field.getName(), paramStringValueOrPropertyReference ); 
            }
        }
	}
	
	/**
	 * Relies on the map initialize creates.
	 */
	boolean hasParameters()
	{
		return mActivityParameters.size() > 0;
	}
	
	Map getParameters()
	{
		return mActivityParameters;
	}
	
	public String getActivityName()
	{
		return mActivityName;
	} 
	
	public String getClassName()
	{
		return mClassName;
	} 
	
	public String getPageName()
	{
		return mPageName;
	}
	
	public int getScope()
	{
		return mScope;
	}
	
	public String getKey()
	{
		return mRuleKey;
	}
	
	public String getInstanceName()
	{
		return mInstanceName;
	}
	 
	public String getCacheKey()
	{
		return mCacheKey;
	}
	
	public long getForcedExpireDateTime()
	{
		return mForcedExpireDateTime;
	}
	
	
	
	public boolean useTimeout()
	{
		return mUseTimeout;
	}
	
	public boolean useWhen()
	{
		return mUseWhen;
	}
	
	public String getWhen()
	{
		return mWhen;
	}
	
	
	public String getRuleSet()
	{
		return mRuleSet;	
	}
	
	public long getTimeout()
	{
		return mTimeout;
	}

	public String getKeyPageReference()
	{
		return mKeyPageReference;
	}
	
	public char getPageStructure()
	{
		return mPageStructure;
	}
	
	public boolean allowExternalExpiration()
	{
		return mAllowExternalExpiration;
	}
	
	/**
	 * Maps SCOPE_THREAD to "thread" and SCOPE_NODE to "node"; any other number throws.
	 */
	static String getScopeName (int aScope) 
	{
		switch (aScope) 
		{
			case SCOPE_THREAD:
				return "thread";       
			case SCOPE_NODE: 
				return "node";
			default:
				throw new PRRuntimeException("unknown scope " + aScope);
		}
	}

	
	public String toString()
	{
		return toStringMap().toString();
		
	}

	/**
	 * Builds a display map of the definition, with the forced-expire time in long date-time
	 * format.
	 */
	public StringMap toStringMap()
	{
		if ( mStringMapRep == null )
		{
			DateFormat df = DateFormat.getDateTimeInstance( DateFormat.LONG, DateFormat.LONG ); 
			mStringMapRep = new HashStringMap( );
			mStringMapRep.putString( "key", getKey());
			mStringMapRep.putString( "forcedexpiredatetime", df.format( new Date( getForcedExpireDateTime())));
			mStringMapRep.putString( "scope", getScopeName( mScope ) );
			mStringMapRep.putString( "class", getClassName());
			mStringMapRep.putString( "activity", getActivityName());
			mStringMapRep.putString( "usetimeout", Boolean.toString( useTimeout()));
			mStringMapRep.putString( "timeout", Long.toString( getTimeout()));
			mStringMapRep.putString( "usewhen", Boolean.toString( useWhen()));
			mStringMapRep.putString( "when", ( mWhen == null )? "" : mWhen);
			// Any structure other than 'S' is shown as "page list".
			mStringMapRep.putString( "structure", getPageStructure() == 'S' ? "page" : "page list");
			mStringMapRep.putString( "parameters",getParameters().toString() );
			mStringMapRep.putString( "accessgroup",getAccessGroup());
			mStringMapRep.putString( "checkedout", isCheckedOut()? "true" : "false");
			// A null list, as in thread scope, is shown as an empty string.
			mStringMapRep.putString( "loadrsl", getLoadingRuleSetList() != null ? getLoadingRuleSetList().toString() : "" );
			mStringMapRep.putString( "loadrolelist", getLoadingRoleList() != null ? getLoadingRoleList().toString() : "" );
		}
		return mStringMapRep;
	}	
	
	public String getAccessGroup()
	{
		return mAccessGroup;
	}
	

	public boolean isCheckedOut()
	{		
		return mIsCheckedOut;
	}	
}
