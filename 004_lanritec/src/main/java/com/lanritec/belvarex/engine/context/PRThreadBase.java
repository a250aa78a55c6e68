/*
 * Holds the per-thread execution state for activity processing: requestor, clipboard pages, change
 * lists, locale, time zone and currency lookups, feature flags, a per-access-group cache of
 * reusable generated rule code, and an optional CSV profile trace. configureThread must run before
 * any method that uses mThisImpl, because the message evaluator and the lazily built inference
 * helper are both bound to it. Locale, time zone and currency are each resolved by trying
 * requestor-page properties in a fixed order, then falling back to a server default. Cached rule
 * implementations are taken out by getRuleImpl and put back by saveRuleImpl, keyed by the current
 * access group.
 */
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
import com.lanritec.belvarex.priv.FUAUtil;
import com.lanritec.belvarex.priv.InfEngUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.context.InvalidLocaleException;
import com.lanritec.belvarex.pub.context.PRRequestor;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.pub.pal.PAL;
import com.lanritec.belvarex.pub.runtime.FUAReusable;
import com.lanritec.belvarex.pub.runtime.FUASupport;
import com.lanritec.belvarex.pub.runtime.GeneratedJava;
import com.lanritec.belvarex.pub.util.DateTimeUtils;
import com.lanritec.belvarex.pub.util.PRFile;
import com.lanritec.belvarex.pub.util.PRNumberFormat;
import com.lanritec.belvarex.pub.util.PRWriter;
import com.lanritec.belvarex.pub.util.PerThreadCache;
import com.lanritec.belvarex.pub.util.Random;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.util.BasicLocale;
import com.lanritec.belvarex.util.PRDateTimeUtils;
import com.lanritec.belvarex.util.PRRandom;

import java.io.BufferedWriter;
import java.io.PrintWriter;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * An instance of this interface is associated with a <code>Thread</code>
 * during <code>Activity</code> execution.  It holds state that needs to
 * be available to the <code>Step</code> implementations.  A single instance
 * of this interface is not used by mutliple <code>PRThread</code> instances.  
 * Whereas the <code>Thread</code> in the context of
 * an <code>Activity</code>'s execution can not
 * be shared between <code>PRThread</code>
 * instances, some state must be shared between those instances
 * (e.g. the <code>Requestor</code> and the Declarative Context for that
 * <code>Requestor</code>.  The <code>PRThread</code> base interface
 * contains both that shared state as well as the
 * API for <code>PRThread</code> manipulation.
 */
public final class PRThreadBase extends ThreadImpl
{
public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
public static final String VERSION = ModuleVersion.register("$Id: PRThreadBase.java,v 1.24 2007/03/01 20:32:54 jdoe Exp $");

private static final LogHelper oLog = new LogHelper(com.lanritec.belvarex.engine.context.PRThreadImpl.class);

/**
 * Captured once when the class loads, so later changes to the JVM default locale do not reach
 * getLocaleName.
 */
private static final String gServerDefaultLocaleName = Locale.getDefault().toString();

PRThreadBase()
{
  initNewInstance();
  mThisBase = this;
}

final void configureThread(PRRequestorImpl aRequestor, PRThreadImpl aThreadImpl, String aName, Map aContext)
{
  // mThisImpl must be set before the MessageEvaluator is built, since the evaluator is constructed
  // from it.
  mThisImpl = aThreadImpl;
  mMessageEvaluator = new MessageEvaluator(mThisImpl);
  super.configureThreadImpl(aRequestor, aName, aContext);
}

public final int getNextProfileSequenceCounter()
{
  // Pre-increments, so each call returns one more than the previous call.
  return ++mProfileSequenceCounter;
}

public final boolean getProfileThisThread()
{
  return mProfileThisThread;
}

public final PrintWriter getProfileWriter()
{
  // The writer is created lazily on the first call and reused after that; the path is the profiler
  // directory plus requestor id, "_", thread name and ".csv".
  if (mProfileWriter == null)
  {
    String lProfileFile = ApplicationProfiler.sProfileFilePath;
    lProfileFile += getRequestor().getId() + "_" + getName() + ".csv";
    try
    {
      // The file starts with a title line, a block of system, node, port, user and requestor
      // details, and then a ten-column CSV header that later rows must match.
      mProfileWriter = new PrintWriter(new BufferedWriter(new PRWriter(new PRFile(lProfileFile),"<PLATFORM>")));
      String lHeader = "BelvaRex Application Trace\n\n";
      mProfileWriter.write(lHeader, 0,lHeader.length());
      String lInfo = "System Name: " + mNodePage.getString("pxSystemName") +
                     "\nSystem Node: " + mRequestorPage.getString("pxReqServer") +
                     "\nSystem Port: " + mRequestorPage.getString("pxReqServerPort") +
                     "\nUser: " + mRequestorPage.getString("pyUserIdentifier") +
                     "\nRequestor ID: " + getRequestor().getId() + "\n\n";
      mProfileWriter.write(lInfo,0,lInfo.length());
      String lColHeaders = "Sequence,Interaction,Activity,Caller,Step,Method Name or When Result,Total CPU Time,CPU Time Without Children,Total Wall Time,Wall Time Without Children\n";
      mProfileWriter.write(lColHeaders,0,lColHeaders.length());
    }
    catch (Throwable lThrow)
    {
      // Switching profiling off also closes and nulls any writer that was partly set up, so a
      // later call starts over with a new writer.
      setProfileThisThread(false);
      throw new PRRuntimeException("could not create profile file " + lProfileFile + ".  message: " + lThrow.getMessage());
    }
  }
  return mProfileWriter;
}

public final void addTraceElement(String aString)
{
  mRequestor.addTraceElement(aString);
}

public final Database getDatabase()
{
  return mDatabase;
}

public final ClipboardPage getNodePage()
{
  return mNodePage;
}

public final PRRequestor getRequestor()
{
  return mRequestor;
}

public final ClipboardPage getRequestorPage()
{
  return mRequestorPage;
}

public final ClipboardPage getThreadPage()
{
  return mThreadPage;
}

public final ClipboardPage getPrimaryPage()
{
  // With no executable there is no primary page, so callers must handle null.
  if (mExecutable == null)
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
  // Both step-list accessors read level 1 of the shared change lists; the ForUpdate form goes
  // through getForUpdate.
  return mChangedPropertyLists.get(1);
}

public final Map getStepChangeListForUpdate()
{
  return mChangedPropertyLists.getForUpdate(1);
}

public final String getCircumstanceValue(String aCircumstanceProp)
{
  // A null or empty name returns "" without a lookup.
  if (aCircumstanceProp==null || aCircumstanceProp.length()==0)
  {
    return "";
  }
  // A running executable takes precedence; otherwise the reference is resolved against this
  // thread, and only a property in mode 's' yields its value.
  if (mExecutable != null)
  {
    return mExecutable.getCircumstanceValue(aCircumstanceProp);
  }
  PropertyReference eval = PropertyReferencePool.get(aCircumstanceProp);
  ClipboardProperty circ = eval.get(this);
  if (circ != null && circ.getMode() == 's')
  {
    return circ.getStringValue();
  }
  return "";
}

public final ClipboardProperty getCircumstanceProperty(String aCircumstanceProp)
{
  // Same lookup order as getCircumstanceValue, but returns the property itself, or null where that
  // method returns "".
  if (aCircumstanceProp==null || aCircumstanceProp.length()==0)
  {
    return null;
  }
  if (mExecutable != null)
  {
    return mExecutable.getCircumstanceProperty(aCircumstanceProp);
  }
  PropertyReference eval = PropertyReferencePool.get(aCircumstanceProp);
  ClipboardProperty circ = eval.get(this);
  if (circ != null && circ.getMode() == 's')
  {
    return circ;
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

public final Dictionary getDictionary()
{
  // Returns null when no requestor has been configured.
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
  // Built on first use and bound to mThisImpl, so configureThread must have run first.
  if (mInfEngUtils == null)
  {
    mInfEngUtils = new InfEngUtilsImpl(mThisImpl);
  }
  return mInfEngUtils;
}

public final String getLocaleName(int aType)
{
  String useLocale = "";

  if (mRequestorPage!=null)
  {
    // Only a default branch exists, so every aType value takes the same path.
    switch(aType)
    {
      default:

        if (useLocale.length() == 0)
        {
          // The security snapshot's locale wins over pxReqLocale; for example, an empty snapshot
          // value and a pxReqLocale of "en_US" give "en_US".
          useLocale = mRequestorPage.getString(".pxSecuritySnapshot.pxUseLocale");
        }

        if (useLocale.length()==0)
        {
          useLocale = mRequestorPage.getString("pxReqLocale");
        }
    }
  }

  // fall back to the server's default locale
  if (useLocale.length()==0)
  {
    useLocale = gServerDefaultLocaleName;
  }

  // The result is trimmed whichever source supplied it.
  return useLocale.trim();
}

public final String getTimeZoneName()
{
  String useTimeZone = "";

  if (mRequestorPage!=null)
  {
    // Tried in order: pyUseTimeZone, pxDefaultTimeZone, pxReqTimeZone, and finally the per-thread
    // cache default.
    useTimeZone  = mRequestorPage.getString("pyUseTimeZone");
    if (useTimeZone.length()==0)
    {
      useTimeZone= mRequestorPage.getString("pxDefaultTimeZone");
    }
    if (useTimeZone.length()==0)
    {
      useTimeZone = mRequestorPage.getString("pxReqTimeZone");
    }
  }
  if (useTimeZone.length()==0)
  {
    useTimeZone = PerThreadCache.getDefaultTimeZone();
  }
  return useTimeZone.trim();
}

public final String getCurrencyName()
{
  String useCurrency = "";

  if (mRequestorPage!=null)
  {
    useCurrency  = mRequestorPage.getString("pyBaseCurrency");
  }
  if (useCurrency.length()==0)
  {
    // With no pyBaseCurrency, the code of the currency PRNumberFormat returns for null arguments
    // is used.
    Currency theCurrency = PRNumberFormat.getCurrency(null,null);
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

public final boolean setJavaPageObjectGenerationEnabled(boolean aValue)
{
  // Returning the previous value lets a caller restore it afterwards.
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

public final void setReadDeclareRulesEnabled(boolean aValue)
{
  mReadDeclareRulesEnabled = aValue;
}

public final void setLocaleName(String aName) throws InvalidLocaleException
{
  setLocaleName(0,aName);
}

public final void setLocaleName(int aID,String aName) throws InvalidLocaleException
{
  // A blank or null name falls back to the page's .pxReqLocale and then to the JVM default locale
  // read at call time.
  if(aName==null || aName.trim().equals(""))
  {
    aName = mRequestorPage.getStringIfPresent(".pxReqLocale");
    if(aName==null)
      aName=Locale.getDefault().toString();
  }
  // The locale is created before any state changes, so if creation throws, the requestor,
  // authorization and snapshot are left untouched.
  BasicLocale blTest = BasicLocale.createLocale(aName);
  if (mRequestorPage != null)
  {
     // The requestor receives the normalized BasicLocale string, while authorization and the
     // security snapshot receive aName as given.
     mRequestor.setLocale(blTest.toString());
     ((PRRequestorImpl)getRequestor()).getAuthorization().updateLocale(aName);
     mRequestorPage.putString(".pxSecuritySnapshot.pxUseLocale", aName);
  }
}

/**
 * Blocks the showMeInsert method
 */
public boolean blockShowMeInsert(boolean aIsBlocked)
{
  // Returns the previous flag, so a caller can block for a section and restore the old setting
  // afterwards; the other block methods follow the same pattern.
  boolean old = mIsShowMeInsertBlocked;
  mIsShowMeInsertBlocked = aIsBlocked;
  return old;
}

/**
 * Blocks the showMeProperty method
 */
public boolean blockShowMeProperty(boolean aIsBlocked)
{
  boolean old = mIsShowMePropertyBlocked;
  mIsShowMePropertyBlocked = aIsBlocked;
  return old;
}

/**
 * Blocks the showMeDeclarative method
 */
public boolean blockShowMeDeclarative(boolean aIsBlocked)
{
  boolean old = mIsShowMeDeclarativeBlocked;
  mIsShowMeDeclarativeBlocked = aIsBlocked;
  return old;
}

/**
 * Blocks the showMeFieldValue method
 */
public boolean blockShowMeFieldValue(boolean aIsBlocked)
{
  boolean old = mIsShowMeFieldValueBlocked;
  mIsShowMeFieldValueBlocked = aIsBlocked;
  return old;
}

/**
 * Returns the current state of showMeInsert
 */
public boolean isShowMeInsertBlocked()
{
  return mIsShowMeInsertBlocked;
}

/**
 * Returns the current state of showMeProperty
 */
public boolean isShowMePropertyBlocked()
{
  return mIsShowMePropertyBlocked;
}

/**
 * Returns the current state of showMeDeclarative
 */
public boolean isShowMeDeclarativeBlocked()
{
  return mIsShowMeDeclarativeBlocked;
}

/**
 * Returns the current state of showMeFieldValue method
 */
public boolean isShowMeFieldValueBlocked()
{
  return mIsShowMeFieldValueBlocked;
}

public void setRuleResolutionDateOverride(Date aDateOverride)
{
  mRuleDateOverride = aDateOverride;
}

public Date getRuleDateOverride()
{
  return mRuleDateOverride;
}

public final void resetRuleImpl()
{
  // If we're debugging, log the rules in here before we clear them out
  if (mDebugReusable)
  {
    // Only the current access group's map is inspected for logging, but the clear below empties
    // the cache for every group.
    HashMap hmRuleImpl = (HashMap)mRuleImpl.get(mRequestor.getAuthorization().getCurrentAccessGroup());
    if(hmRuleImpl==null)
    {
      oLog.debug("No cached rule impls for context: " + mRequestor.getAuthorization().getCurrentAccessGroup());
      return;
    }

    if (hmRuleImpl.size()>0)
    {
      System.out.println("Clearing hmRuleImpl of:");
      Iterator it = hmRuleImpl.entrySet().iterator();
      int had = 0;
      int showed = 0;
      while(it.hasNext())
      {
        had++;
        Map.Entry e = (Map.Entry)it.next();
        // Usage counts exist only in debug mode, where saveRuleImpl stores RuleImpl wrappers
        // instead of bare implementations.
        int used = ((RuleImpl)e.getValue()).used();
        if (used>1)
        {
          showed++;
          oLog.debug("\t" + e.getKey() + "(" + used + ")");
        }
      }
      // The summary is logged only when some entries were used once; for example, 5 entries with 2
      // used more than once log "2 that were reused and 3 that were used only once".
      if (had>showed)
      {
        oLog.debug("hmRuleImpl had a total of " + had + " entries with " + showed + " that were reused and " + (had-showed) + " that were used only once.");
      }
    }
    else
    {
      oLog.debug("hmRuleImpl is empty.");
    }
  }

  mRuleImpl.clear();
}

public final void saveRuleImpl(StringMap aKeys, GeneratedJava aImpl)
{
  if (aKeys != null && aImpl != null)
  {
    // Only FUAReusable implementations are cached; any other implementation is ignored.
    if (aImpl instanceof FUAReusable)
    {
      // get the hash map for the current context, creating if doesn't exist yet
      HashMap hmRuleImpl = (HashMap)mRuleImpl.get(mRequestor.getAuthorization().getCurrentAccessGroup());
      if (hmRuleImpl == null)
      {
        // Each access group gets its own map, so an implementation saved under one group is never
        // returned under another.
        hmRuleImpl = new HashMap(32);
        mRuleImpl.put(mRequestor.getAuthorization().getCurrentAccessGroup(), hmRuleImpl);
      }
      // A missing pxObjClass in the keys raises InvalidParameterException before any entry is
      // stored.
      String specifiedKeyClass = aKeys.getString("pxObjClass");
      if (specifiedKeyClass == null)
        throw new InvalidParameterException("Database-BadClassDef");
      ClassDefinition keyClass = getDatabase().getClassDef(specifiedKeyClass);
      if ((keyClass == null) && (specifiedKeyClass == null))
      {
        throw new InvalidParameterException(StringUtils.concat(0, "Database-BadClassDef\t", specifiedKeyClass));
      }
      // The key combines the class definition, the key values and the implementation's own aspect;
      // getRuleImpl must build the same string from the aspect passed to it.
      String keyString = FUAUtil.getKeyString(keyClass, aKeys, ((FUASupport)aImpl).getAspect());
      // An existing entry is kept, so when two implementations share a key, the first one saved
      // stays.
      if (!hmRuleImpl.containsKey(keyString))
      {
        if (mDebugReusable)
          hmRuleImpl.put(keyString, new RuleImpl(aImpl));
        else
          hmRuleImpl.put(keyString, aImpl);
      }
    }
  }
}

public final GeneratedJava getRuleImpl(StringMap aKeys, String aAspect)
{
  if(mRuleImpl==null)
  {
    return null;
  }
  HashMap hmRuleImpl = (HashMap)mRuleImpl.get(mRequestor.getAuthorization().getCurrentAccessGroup());
  if (hmRuleImpl == null)
  {
    return null;
  }
  String specifiedKeyClass = aKeys.getString("pxObjClass");
  if (specifiedKeyClass == null)
    throw new InvalidParameterException("Database-BadClassDef");
  ClassDefinition keyClass = getDatabase().getClassDef(specifiedKeyClass);
  if ((keyClass == null) && (specifiedKeyClass == null))
  {
    throw new InvalidParameterException(StringUtils.concat(0, "Database-BadClassDef\t", specifiedKeyClass));
  }
  Object result = null;
  // The entry is removed rather than read, so each cached implementation goes to one caller until
  // saveRuleImpl puts it back.
  result = hmRuleImpl.remove(FUAUtil.getKeyString(keyClass, aKeys, aAspect));

  if (result == null)
  {
    return null;
  }
  // In debug mode the stored value is a RuleImpl wrapper; unwrapping it through get increments its
  // usage count.
  if (mDebugReusable)
    return ((RuleImpl)result).get();
  else
    return (GeneratedJava)result;
}

public final MessageEvaluator getMessageEvaluator()
{
  return mMessageEvaluator;
}

public final void setProfileThisThread(boolean aValue)
{
  mProfileThisThread = aValue;
  // Turning profiling off closes and drops the writer, so turning it on again makes
  // getProfileWriter create a new one.
  if (aValue == false)
  {
    if (mProfileWriter != null)
    {
      mProfileWriter.close();
      mProfileWriter = null;
    }
  }
}

/**
 * Debug-only wrapper that counts how many times a cached implementation has been handed out, for
 * the report in resetRuleImpl.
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
    mUsed++;
    return mImpl;
  }

  public int used()
  {
    return mUsed;
  }
}

}
