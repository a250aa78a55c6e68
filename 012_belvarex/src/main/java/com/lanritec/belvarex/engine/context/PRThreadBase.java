package com.lanritec.belvarex.engine.context;

import com.lanritec.ibm.icu.util.Currency;
import com.lanritec.belvarex.engine.clipboard.ChangedPropertyLists;
import com.lanritec.belvarex.engine.clipboard.PropertyReference;
import com.lanritec.belvarex.engine.clipboard.PropertyReferencePool;
import com.lanritec.belvarex.engine.context.base.ThreadImpl;
import com.lanritec.belvarex.engine.infengine.DeclarativeContext;
import com.lanritec.belvarex.engine.infengine.InfEngUtilsImpl;
import com.lanritec.belvarex.engine.infengine.InferenceEngine;
import com.lanritec.belvarex.engine.runtime.ApplicationProfiler;
import com.lanritec.belvarex.priv.InfEngUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.InvalidLocaleException;
import com.lanritec.belvarex.pub.context.PRRequestor;
import com.lanritec.belvarex.pub.pal.PAL;
import com.lanritec.belvarex.pub.runtime.FUAReusable;
import com.lanritec.belvarex.pub.runtime.GeneratedJava;
import com.lanritec.belvarex.pub.util.DateTimeUtils;
import com.lanritec.belvarex.pub.util.PRFile;
import com.lanritec.belvarex.pub.util.PRNumberFormat;
import com.lanritec.belvarex.pub.util.PRWriter;
import com.lanritec.belvarex.pub.util.PerThreadCache;
import com.lanritec.belvarex.pub.util.Random;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.util.BasicLocale;
import com.lanritec.belvarex.util.PRDateTimeUtils;
import com.lanritec.belvarex.util.PRRandom;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * Thread context pooled by PRThreadFactory and bound to a requestor through configureThread.
 * Fields set there are only valid between configuration and the factory's clearForReuse.
 */
public final class PRThreadBase extends ThreadImpl
{
	public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
	public static final String VERSION = ModuleVersion.register( "$Id: PRThreadBase.java,v 1.17 2006/05/17 02:11:34 devuser1 Exp $" );
	/**
	 * The logger is named after PRThreadImpl, not this class, so its output is grouped under that
	 * name. The class is resolved once and cached in prThreadImplClass.
	 */
	private static final LogHelper oLog =
		new LogHelper(
			(PRThreadBase.prThreadImplClass == null ? (prThreadImplClass = classForName("com.lanritec.belvarex.engine.context.PRThreadImpl")) : PRThreadBase.prThreadImplClass)
		);

	/**
	 * Captured once at class load, so later changes to the JVM default locale do not affect
	 * getLocaleName. setLocaleName, by contrast, reads Locale.getDefault() on every call.
	 */
	private static final String gServerDefaultLocaleName = Locale.getDefault().toString();

	PRThreadBase()
	{
		super();
		initNewInstance();
		// Runs after initNewInstance, so the base reference is only published once the instance
		// state is initialised.
		mThisBase = this;
	}

	/**
	 * Package-private. Only called on a pooled instance before use, to bind it to a requestor and
	 * its PRThreadImpl.
	 */
	final void configureThread( PRRequestorImpl aRequestor, PRThreadImpl aThreadImpl, String aName, Map aContext )
	{
		mThisImpl = aThreadImpl;
		// Need to create here after mThisImpl has been set.
		mMessageEvaluator = new MessageEvaluator(mThisImpl);
		// Must stay last, after mThisImpl and mMessageEvaluator exist, since the superclass setup
		// may reach them.
		super.configureThreadImpl(aRequestor, aName, aContext);
	}

	public final  int getNextProfileSequenceCounter()
	{
		// Pre-increment, so the first sequence number handed out is 1 and not 0.
		return ++mProfileSequenceCounter;
	}
	
	public final boolean getProfileThisThread()
	{
		return mProfileThisThread;
	}
	
	/**
	 * The profile file is opened lazily on first use and reused afterwards. Its name is the
	 * profile path plus the requestor id, an underscore, the thread name and ".txt", for example
	 * "<path>R1_Main.txt".
	 */
	public final Writer getProfileWriter()
	{
		if( mProfileWriter == null )
		{
			String profileFileName = ApplicationProfiler.sProfileFilePath + getRequestor().getId() + "_" + getName() + ".txt";
			try
			{
				mProfileWriter = new BufferedWriter( new PRWriter( new PRFile( profileFileName ), "<PLATFORM>" ) );			
			}
			catch( IOException ioEx )
			{
				// An open failure becomes an unchecked exception and leaves mProfileWriter null,
				// so the next call retries.
				throw new PRRuntimeException( "could not create profile file "
												+ profileFileName + ".  message: " + ioEx.getMessage() );
			}
			try
			{
				String header = "BelvaRex Application Trace\n\n";
				mProfileWriter.write( header, 0, header.length() );
				// Needs mNodePage and mRequestorPage to be set; on an unconfigured thread this
				// line fails.
				String info = "System Name: " + mNodePage.getString( "pxSystemName" )
								+ "\nSystem Node: " + mRequestorPage.getString( "pxReqServer" )
								+ "\nSystem Port: " + mRequestorPage.getString( "pxReqServerPort" )
								+ "\nUser: " + mRequestorPage.getString( "pyUserIdentifier" )
								+ "\nRequestor ID: " + getRequestor().getId() + "\n\n";
				mProfileWriter.write( info, 0, info.length() );
				
				// Tab-separated, eight columns. Rows written elsewhere have to keep the same
				// column order.
				String headings = "Sequence\tActivity\tStep\tMethod Name or When Result\tTotal CPU Time"
									+ "\tCPU Time Without Children\tTotal Wall Time\tWall Time Without Children\n";
				mProfileWriter.write( headings, 0, headings.length() );				
			}
			catch( IOException ioEx )
			{
				throw new PRRuntimeException( "problem writing profile column headings, message: "
												+ ioEx.getMessage() );
			}
		}
		return mProfileWriter;
	}

	public final void addTraceElement(String aString)
	{
		mRequestor.addTraceElement(aString);
	}

	public final void addRRTraceElement(int aLen, String aString)
	{
		mRequestor.addRRTraceElement(aLen, aString);
	}
	
	public final com.lanritec.belvarex.pub.database.Database getDatabase()
	{
		return mDatabase;
	}

	public final com.lanritec.belvarex.pub.clipboard.ClipboardPage getNodePage()
	{
		return mNodePage;
	}

	public final PRRequestor getRequestor()
	{
		return mRequestor;
	}

	public final com.lanritec.belvarex.pub.clipboard.ClipboardPage getRequestorPage()
	{
		return mRequestorPage;
	}

	public final ClipboardPage getThreadPage()
	{
		return mThreadPage;
	}

	/**
	 * Returns null when no executable is active.
	 */
	public final com.lanritec.belvarex.pub.clipboard.ClipboardPage getPrimaryPage()
	{
		if( mExecutable == null )
		{
			return null;
		}
		return mExecutable.getPrimaryPage();
	}
	
	public final ChangedPropertyLists getChangeLists()
	{
		return mChangedPropertyLists;
	}
	
	public final Map getStepChangeList()
	{
		// Index 1 of the changed-property lists is the step-level list.
		return mChangedPropertyLists.get( 1 );		
	}
	
	public final Map getStepChangeListForUpdate()
	{
		return mChangedPropertyLists.getForUpdate( 1 );		
	}

	/**
	 * Returns "" when the name is null or empty, or when the property is missing or not mode 's';
	 * it never returns null here. An active executable takes precedence over the thread page.
	 */
	public final String getCircumstanceValue(String aCircumstanceProp)
	{
		if( aCircumstanceProp != null && aCircumstanceProp.length() != 0 )
		{
			if( mExecutable != null )
			{
				return mExecutable.getCircumstanceValue( aCircumstanceProp );
			}
			
			// so far circumstances have to be defined in the thread page
			// as opposed to the thread-layer page
			PropertyReference eval = PropertyReferencePool.get( aCircumstanceProp );
			ClipboardProperty circ = eval.get( this );
			// Only mode 's' values count, presumably single values. Any other mode is treated as
			// absent.
			if( circ != null && circ.getMode() == 's' )
			{
				return circ.getStringValue();
			}
			return "";
		}
		return "";
	}	

	/**
	 * Same lookup as getCircumstanceValue, but returns null instead of "" when nothing is found.
	 */
	public final ClipboardProperty getCircumstanceProperty(String aCircumstanceProp)
	{
		if( aCircumstanceProp != null && aCircumstanceProp.length() != 0 )
		{
			if( mExecutable != null )
			{
				return mExecutable.getCircumstanceProperty( aCircumstanceProp );
			}
			
			// so far circumstances have to be defined in the thread page
			// as opposed to the thread-layer page
			PropertyReference eval = PropertyReferencePool.get( aCircumstanceProp );
			ClipboardProperty circ = eval.get( this );
			if( circ != null && circ.getMode() == 's' )
			{
				return circ;
			}
			return null;
		}
		return null;
	}
	
	public final DateTimeUtils getDateTimeUtils()
	{
		return PRDateTimeUtils.getInstance();
	}
	public final Random getSystemRandom()
	{
		return PRRandom.getInstance();
	}

	public final com.lanritec.belvarex.pub.dictionary.Dictionary getDictionary()
	{
		if (mRequestor == null)
		{
			return null;
		}
		return mRequestor.getDictionary();
	}
	
	public final PAL getPAL()
	{
		return mRequestor.getPAL();
	}
	
	public final InfEngUtils getInfEngUtils()
	{
		// Created lazily and cached for the life of this instance. mThisImpl must already be set
		// by configureThread.
		if (mInfEngUtils == null) { mInfEngUtils = new InfEngUtilsImpl(mThisImpl); }
		return mInfEngUtils;
	}

	/**
	 * Returns the current locale by looking in the correct places in the security snapshot of
	 * the requestor page, looking for <b>.pxSecuritySnapshot.pxUseLocale</b>. If it's not there,
	 * look also in the session context data, looking for <b>pxReqLocale</b>.
	 * If that's not available, returns the server's default Locale.
	 * @return the name of the current locale
	 */
	public final String getLocaleName(int aType)
	{
		String useLocale = "";

		if (mRequestorPage != null)
		{
			switch (aType)
			{
				default:
					// load the locale from the security snapshot. If it's not there, or
					// has no value, look for a pxReqLocale
					if (useLocale.length() == 0)
					{
						useLocale = mRequestorPage.getString(".pxSecuritySnapshot.pxUseLocale");
					}
					if (useLocale.length() == 0)
					{
						useLocale = mRequestorPage.getString("pxReqLocale");
					}
					break;
			}
		}
		if (useLocale.length() == 0)
		{
			useLocale = gServerDefaultLocaleName;
		}

		return useLocale.trim();
	}

	/**
	 * Returns the current time zone name by first checking
	 *   the <code>pyUseTimeZone</code> property on the requestor page,
	 *   then <code>pxDefaultTimeZone</code>, then
	 *   <code>pxReqTimeZone</code>, then the default time zone.
	 * @return the name of the time zone for the current operator
	 */

	public final String getTimeZoneName()
	{
		String useTimeZone = "";

		if (mRequestorPage != null)
		{
			useTimeZone = mRequestorPage.getString("pyUseTimeZone");
			if (useTimeZone.length() == 0)
			{
				useTimeZone = mRequestorPage.getString("pxDefaultTimeZone");
			}
			if (useTimeZone.length() == 0)
			{
				useTimeZone = mRequestorPage.getString("pxReqTimeZone");
			}
		}
		if (useTimeZone.length() == 0)
		{
			// The per-thread cache default applies only if all three requestor-page properties are
			// empty.
			useTimeZone = PerThreadCache.getDefaultTimeZone();
		}

		return useTimeZone.trim();
	}

	/**
	 * Returns the current currency code by first checking
	 *   the base currency <code>pyBaseCurrency</code> on the requestor page,
	 *   then the default currency.
	 * @return the currency code
	 */

	public final String getCurrencyName()
	{
		String useCurrency = "";

		if (mRequestorPage != null)
		{
			useCurrency = mRequestorPage.getString("pyBaseCurrency");
		}
		
		if (useCurrency.length() == 0)
		{
			// Used when pyBaseCurrency is empty or there is no requestor page. Null arguments ask
			// PRNumberFormat for its default currency.
			Currency theCurrency = PRNumberFormat.getCurrency(null, null);
			useCurrency = theCurrency.getCurrencyCode();
		}

		return useCurrency.trim();
	}

	public final DeclarativeContext getDeclarativeContext()
	{
		return mDeclarativeContext;
	}

	public final boolean getDisableAutoChaining()
	{
		return mDisableAutoChaining;
	}

	public final void setDisableAutoChaining(boolean aValue)
	{
		mDisableAutoChaining = aValue;
	}

	public final boolean getInferenceEngineEnabled()
	{
		return mInferenceEngineEnabled;
	}

	public final void setInferenceEngineEnabled(boolean aValue)
	{
		mInferenceEngineEnabled = aValue;
	}

	public final boolean setInferenceEngineActive(boolean aValue)
	{
		return InferenceEngine.setActive(mThisImpl, aValue);
	}

	public final boolean getJavaPageObjectGenerationEnabled()
	{
		return mJavaPageObjectGenerationEnabled;
	}

	/**
	 * Sets whether PageObjects should be (re)generated for this thread.
	 * Returns the previous setting.
	 * @param aValue
	 * @return the previous setting for java page object generation in this thread
	 */
	public final boolean setJavaPageObjectGenerationEnabled(boolean aValue)
	{
		boolean oldValue = mJavaPageObjectGenerationEnabled;
		mJavaPageObjectGenerationEnabled = aValue;
		return oldValue;
	}

	public final boolean getReadDeclareRulesEnabled()
	{
		return mReadDeclareRulesEnabled;
	}
	public final boolean getPropertyInfoLookupEnabled()
	{
		return mPropertyInfoLookupEnabled;
	}
	public final void setPropertyInfoLookupEnabled(boolean aValue)
	{
		mPropertyInfoLookupEnabled = aValue;
	}
	
	/**
	 * Controls whether to read the pages referred to by a declare rule.
	 * @param aValue
	 */
	public final void setReadDeclareRulesEnabled(boolean aValue)
	{
		mReadDeclareRulesEnabled = aValue;
	}

	/**
	 * Sets the Locale to the Locale whose name is provided.
	 * @param aName the name of the locale to be set
	 * @throws InvalidLocaleException
	 */
	public final void setLocaleName(String aName) throws InvalidLocaleException
	{
		setLocaleName(0, aName);
	}

	/**
	 * Sets the Locale to the Locale whose name is provided and with the
	 * specified type.
	 * @param aID the locale type
	 * @param aName the name of the locale to be set
	 * @throws InvalidLocaleException
	 */

	public final void setLocaleName(int aID, String aName) throws InvalidLocaleException
	{
		if (aName == null || aName.trim().equals(""))
		{
			// get the pxReqLocale, or if that's not there, the system default

			aName = mRequestorPage != null ? mRequestorPage.getStringIfPresent(".pxReqLocale") : null;
			if (aName == null)
			{
				aName = Locale.getDefault().toString();
			}
		}
		// the following call checks to see if the format is okay; if not, it throws
		// an InvalidLocaleException
		BasicLocale blTest = BasicLocale.createLocale(aName);

		// Validation above still runs, and can throw, even when there is no requestor page.
		// Without the page, nothing is stored.
		if (mRequestorPage != null)
		{
			// The requestor gets the normalised BasicLocale string, while authorization and the
			// snapshot get aName as passed, so the two may differ in form.
			mRequestor.setLocale(blTest.toString());

			((PRRequestorImpl) getRequestor()).getAuthorization().updateLocale(aName);

			mRequestorPage.putString(".pxSecuritySnapshot.pxUseLocale", aName);
		}
	}

	/**
	 * Sets whether or not the ShowMe Insert button is enabled or not
	 * for this thread.
	 * @param aIsBlocked if true, disables the button, if false, enables it
	 * @return the previous setting of the button
	 */

	public boolean blockShowMeInsert(boolean aIsBlocked)
	{
		boolean old = mIsShowMeInsertBlocked;
		mIsShowMeInsertBlocked = aIsBlocked;
		return old;
	}

	/**
	 * Sets whether or not the ShowMe "Field/Property" and "Match Specialized
	 * Property" buttons are enabled or not for this thread.
	 * @param aIsBlocked if true, disables the button, if false, enables it
	 * @return the previous setting of the button
	 */
	public boolean blockShowMeProperty(boolean aIsBlocked)
	{
		boolean old = mIsShowMePropertyBlocked;
		mIsShowMePropertyBlocked = aIsBlocked;
		return old;
	}
	
	/**
	 * Sets whether or not the ShowMe Declarative button is enabled or not
	 * for this thread.
	 * @param aIsBlocked if true, disables the button, if false, enables it
	 * @return the previous setting of the button
	 */
	public boolean blockShowMeDeclarative(boolean aIsBlocked)
	{
		boolean old = mIsShowMeDeclarativeBlocked;
		mIsShowMeDeclarativeBlocked = aIsBlocked;
		return old;
	}

	/**
	 * @return whether or not the ShowMe Insert button is disabled for this thread.
	 */
	public boolean isShowMeInsertBlocked()
	{
		return mIsShowMeInsertBlocked;
	}

	/**
	 * @return whether or not the ShowMe "Field/Property" and "Match Specialized
	 * Property" buttons are disabled for this thread.
	 */
	public boolean isShowMePropertyBlocked()
	{
		return mIsShowMePropertyBlocked;
	}
	
	public boolean isShowMeDeclarativeBlocked()
	{
		return mIsShowMeDeclarativeBlocked;
	}
	
	/**
	 * Always clears the cache for every access group. When mDebugReusable is set, it first logs
	 * reuse counts for the current access group only, and returns early if that group has no
	 * entries.
	 */
	public final void resetRuleImpl()
	{
		if (mDebugReusable)
		{
			HashMap hmRuleImpl = (HashMap)mRuleImpl.get(mRequestor.getAuthorization().getCurrentAccessGroup());
			if (null == hmRuleImpl)
			{
				oLog.debug("No cached rule impls for context: " + mRequestor.getAuthorization().getCurrentAccessGroup());
				return;
			}
			
			if (hmRuleImpl.size() > 0)
			{
				System.out.println("Clearing hmRuleImpl of:");
				Iterator entries = hmRuleImpl.entrySet().iterator();
				int had = 0;
				int showed = 0;
				while (entries.hasNext())
				{
					++had;
					Map.Entry e = (Map.Entry) entries.next();
					int used = ((RuleImpl) e.getValue()).used();
					// A count above 1 means the entry was reused after being stored; the rest are
					// reported as used only once.
					if (used > 1)
					{
						++showed;
						oLog.debug("\t" + e.getKey() + "(" + used + ")");
					}
				}
				if (had > showed)
				{
					oLog.debug("hmRuleImpl had a total of " + had + " entries with " + showed + " that were reused and " + (had - showed) + " that were used only once.");
				}
			}
			else
			{
				oLog.debug("hmRuleImpl is empty.");
			}
		}
		mRuleImpl.clear();
	}

	/**
	 * Caches only FUAReusable implementations, under the current access group, and silently
	 * ignores nulls. The first stored implementation for a key wins; later ones are dropped.
	 */
	public final void saveRuleImpl(StringMap aKeys, GeneratedJava aImpl)
	{
		if (aKeys == null || aImpl == null)
		{
			return;
		}

		if (aImpl instanceof FUAReusable)
		{
			HashMap hmRuleImpl = (HashMap)mRuleImpl.get(mRequestor.getAuthorization().getCurrentAccessGroup());
			if (null == hmRuleImpl)
			{
				hmRuleImpl = new HashMap(32);
				mRuleImpl.put(mRequestor.getAuthorization().getCurrentAccessGroup(), hmRuleImpl);
			}

			if (!hmRuleImpl.containsKey(aKeys))
			{
				// In debug mode entries are wrapped to count uses. Turning mDebugReusable on or
				// off while entries exist would break the casts in getRuleImpl and resetRuleImpl.
				if (mDebugReusable)
					hmRuleImpl.put(aKeys, new RuleImpl(aImpl));
				else
					hmRuleImpl.put(aKeys, aImpl);
			}
		}
	}

	/**
	 * Looks only in the current access group's cache, so implementations saved under another group
	 * are not returned.
	 */
	public final GeneratedJava getRuleImpl(StringMap aKeys)
	{
		if (mRuleImpl == null)
		{
			return null;
		}
		HashMap hmRuleImpl = (HashMap)mRuleImpl.get(mRequestor.getAuthorization().getCurrentAccessGroup());
		if (null == hmRuleImpl)
		{
			return null;
		}
		
		Object result = null;
		result = hmRuleImpl.get(aKeys);
		if (result == null)
		{
			return null;
		}
		
		if (mDebugReusable)
			return ((RuleImpl) result).get();
		else
			return (GeneratedJava) result;
	}

	public final MessageEvaluator getMessageEvaluator()
	{
		return mMessageEvaluator;
	}

	/**
	 * Debug wrapper that counts how often a cached implementation is handed out.
	 */
	private class RuleImpl
	{
	    private int mUsed = 0;
	    private GeneratedJava mImpl;
	    
	    public RuleImpl(GeneratedJava rule)
	    {
	        mImpl = rule;
	    }

	    public GeneratedJava get()
	    {
	        ++mUsed;
	        return mImpl;
	    }

	    public int used()
	    {
	        return mUsed;
	    }
	}

	/**
	 * Turns a missing class into an Error, since the names passed are classes in this package.
	 */
	static Class classForName(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch (ClassNotFoundException e)
		{
			// should never happen
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	static Class prThreadImplClass;
}
