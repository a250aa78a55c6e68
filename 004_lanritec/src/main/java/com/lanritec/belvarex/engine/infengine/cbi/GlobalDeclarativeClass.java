package com.lanritec.belvarex.engine.infengine.cbi;

import com.lanritec.jsr166backport.java.util.concurrent.ConcurrentHashMap;
import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.engine.database.BasicListSpecification;
import com.lanritec.belvarex.engine.database.DatabaseImpl;
import com.lanritec.belvarex.engine.database.DeclareChangesHelper;
import com.lanritec.belvarex.engine.database.ListCondition;
import com.lanritec.belvarex.engine.database.ResultIteratorResultPackager;
import com.lanritec.belvarex.engine.database.ResultPageIterator;
import com.lanritec.belvarex.engine.database.SortOrder;
import com.lanritec.belvarex.engine.infengine.DeclarativeCommon;
import com.lanritec.belvarex.nativeutil.CpuTimer;
import com.lanritec.belvarex.nativeutil.CpuTimerFactory;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeError;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A GlobalDeclarativeClass stores information required to evaluate declarative
 * rules for a given class.  It tracks all declarative rules defined directly
 * on the class, as well as the Declare Changes tracking information
 * (watched properties and required rules) for the class.
 */
public class GlobalDeclarativeClass implements ICacheClassDetails {

  public static final String COPYRIGHT = "Copyright (c) 2006  Example Software Ltd.";
  public static final String VERSION =
    ModuleVersion.register(
      "$Id: GlobalDeclarativeClass.java,v 1.4 2007/05/02 14:30:49 devuser Exp $");
  
  private final static LogHelper oLog =
    new LogHelper(GlobalDeclarativeClass.class);
  
  /** Returned when no rules of a requested type are defined. */
  private static final Object[] oEmptyArray = new Object[0];
  
  /** The output properties when creating rule definition lists */
  private static final String[] oRuleWithPurposeQueryProperies = {
    "pzInsKey",
    "pyRuleSet",
    "pyRuleSetVersion",
    "pyClassName",
    "pyPurpose" };
  private static final String[] oRuleExpressionQueryProperies = {
    "pzInsKey",
    "pyRuleSet",
    "pyRuleSetVersion",
    "pyClassName",
    "pyTargetProperty" };
  
  /** Index values into the array returned by listChangeDefinitions */
  private static final int ATOMIC_CHANGES_MAP = 0;
  private static final int REQUIRED_RULES_MAP = 1;
  private static final int LIST_CHANGES_SIZE = 2;
  
	/** The class represented by this instance. */
  private final String mClassName;

  /**
   * For each declarative processing type, a map keyed by rule key string,
   * whose values are maps of all rules sharing that key, keyed by
   * their instance keys.
   */
  private final Map[] mRuleDefinitions;

  /**
   * Unmodifiable map keyed by changed property name, with values being lists
   * of <code>AtomicChangeReference</code>s for that property.
   */
  private final Map mAtomicChangeRefs;
  
  /**
   * Unmodifiable map keyed by purpose, with values being lists of
   * {@link com.lanritec.belvarex.engine.infengine.cbi.RequiredRuleReference RequiredRuleReference} instances.
   */
  private final Map mRequiredRuleRefs;
  
  /**
   * Flag indicating whether this instance is still valid.
   */
  private boolean mIsValid;
  
  /**
   * Construct a <code>GlobalDeclarativeClass</code> for the specified class,
   * under the already-created runtime <code>aThread</code>.
   * <p>
   * The change tracking references and the declarative rule definitions
   * are obtained from the database.
   * @param aThread the thread from which to obtain the information.
   * @param aClassName the class name for which to obtain the information.
   */
  public GlobalDeclarativeClass(PRThreadImpl aThread, String aClassName) {

    // turn the engine off while we're building the changes-list
    boolean oOrigValue = aThread.getInferenceEngineEnabled();
    // The engine is disabled for the whole load so that the database reads and rule preparation
    // below are not themselves watched or chained; the finally block restores the caller's setting
    // even when loading throws.
    try
    {
      aThread.setInferenceEngineEnabled(false);
      
  		// Names are canonicalized through the dictionary so that later lookups and the pyClassName
  		// and pxChangeClass query conditions use the same spelling as stored rules.
  		mClassName = aThread.getDictionary().getClassInfo(aClassName).
        	  getClassName(); // canonicalize
      
      CpuTimer ctStart = CpuTimerFactory.acquire();
      
  		// All final maps are assigned and mIsValid set under the same monitor that isValid,
  		// invalidate and the readers take, so another thread never sees a half-built instance as
  		// valid.
  		synchronized( this )
  		{
  		  // one entry per declarative rule type
  		  Map[] hmRuleDefs = new Map[ 9 ];
  		  // The count of 9 must match the declarative type constants accepted by
  		  // DeclarativeCommon.getClassForConstant; invalidate and getPossibleRuleKeys index this
  		  // array with the same range.
  		  for ( int i = 0; i < 9; ++i )
  		    hmRuleDefs[i] = listRuleDefinitions(aThread, i);
  		  	
  		  mRuleDefinitions = hmRuleDefs;
  		  
  		  // Change definitions are read after rule definitions; each change reference also
  		  // registers a class relationship with DeclarativeCacheManager as it is read.
  		  Map[] mapResults = listChangeDefinitions(aThread);
  		  mAtomicChangeRefs = mapResults[ATOMIC_CHANGES_MAP];
  		  mRequiredRuleRefs = mapResults[REQUIRED_RULES_MAP];
  		  
  		  // valid once everything has been loaded
  		  mIsValid = true;
  		  
  		}
      
      // The timer acquired without an argument marks the end point, and the one acquired with
      // false only holds the difference, so the logged wall time covers the database loads only.
      CpuTimer ctEnd = CpuTimerFactory.acquire();
      
      CpuTimer ctDelta = CpuTimerFactory.acquire(false);
      ctDelta.delta(ctEnd, ctStart);
      
      if(oLog.isInfoEnabled()) 
	      oLog.info("GDC Load (Class: " + mClassName + "): " + 
	          ctDelta.formatWall(false));
      
      // toString takes this monitor and walks every map, so it is built only when debug logging is
      // on.
      if (oLog.isDebugEnabled()) oLog.debug(toString());
      
    } finally {
      aThread.setInferenceEngineEnabled(oOrigValue);                
    }
  }
    
	/**
	 * Return the name of the class whose changes are being tracked by this
	 * class.
	 * @return the class name.
	 */
  public String getClassName() { return mClassName; }
  
  public boolean isValid() {
    synchronized( this )
    {
      return mIsValid;
    }
  }
  
  /**
   * Invalidation evicts every instance key held here from the shared DeclarativeCacheManager, then
   * leaves the maps in place, so counts and key lists still answer after the instance is marked
   * invalid.
   */
  public void invalidate() {
    synchronized( this )
    {
      mIsValid = false;
      
      for ( int i = 0; i < 9; ++i )
        if (mRuleDefinitions[i] != null)
          for (Iterator iterMapsOfRules = mRuleDefinitions[i].values().iterator(); iterMapsOfRules.hasNext(); ) {
            Map mapKeysToRules = (Map)iterMapsOfRules.next();
            DeclarativeCacheManager.removeRules(mapKeysToRules.keySet());
          }
    }
  }
  
	/**
	 * Read the rules defined that apply directly to this class.  Do not
	 * traverse the entire rule set hierarchy, just list what rules
	 * apply where they are found.
   * @param aThread the already-initialized thread in which this occurs.
   * @param aTypeConst the declarative constant for which to list rules.
   * @return a <code>Map</code>, keyed by the rule key strings in use, with values being
   * maps of <code>BaseRule</code> instances keyed by the rules's instance keys;
   * <code>null</code> if no rules were found.
	 */
  private Map listRuleDefinitions(PRThreadImpl aThread, int aTypeConst) {
        
    // Each type constant selects a different rule class to query, and type 0 alone lists
    // pyTargetProperty instead of pyPurpose.
    String declClass = DeclarativeCommon.getClassForConstant(aTypeConst);
    
    BasicListSpecification blsChanges = null;
    
    try {
      blsChanges = new BasicListSpecification(declClass, null, false,
        false, aThread.getDatabase() );
    } catch (BadClassDefinitionException bcdEx) {
      throw new PRRuntimeError("Unable to read Declarative Change information " +
        "for: " + mClassName + "; problem with Declare Changes class reference",
        bcdEx);
    }
    
    // restrict to this class
    blsChanges.setListEntireClassGroup(false);

    // List only basic info
    blsChanges.setOutputProperties(
      (aTypeConst == 0 ? 
       oRuleExpressionQueryProperies : oRuleWithPurposeQueryProperies) );
    
    // and only for this class
    blsChanges.addCondition("pyClassName", ListCondition.Operator.oEquals,
      mClassName);
    
    ResultIteratorResultPackager rirpResultsPrep = 
      blsChanges.getResultIteratorPackager();
    
    Map mapResults = null;
    
    try {
      // obtain the page list under a page wrapper
      ((DatabaseImpl)aThread.getDatabase()).list(blsChanges, rirpResultsPrep);
      
      ResultPageIterator rpiResults = rirpResultsPrep.getResultIter();
      
      int nTotalDecisionCount = 0, nActualSelectedDecisionCount = 0;
      
      while (rpiResults.hasNext()) {
        
        ClipboardPage cpDefinition = (ClipboardPage)rpiResults.next();

        BaseRule brImpl = null;
        
        // The result map is created only once a row is seen, so a class with no rules of this type
        // yields null rather than an empty map; callers test for null.
        if(mapResults == null)
          mapResults = new ConcurrentHashMap();
        
        try {
          
          // A rule that fails to prepare is logged and skipped, so one bad definition does not
          // stop the rest of the class from loading.
          brImpl = DeclarativeCacheManager.getOrCreateRule(aThread, cpDefinition);
          
        } catch (DatabaseException dbEx) {
          oLog.error("Error preparing declarative rule definition: " +
            cpDefinition.getString("pzInsKey") + "; this rule will not be available " +
            "at runtime", 
            dbEx);
          continue;          
        }
        
        if (brImpl == null) {
          oLog.error("Unable to load declarative rule: " + cpDefinition.getXML());
        } else {
        
          try {
          
            // group the rule with the others sharing the same key string,
            // creating an entry for the group if necessary
          
            String sKey = DeclareChangesHelper.getKeyStringFromKey(brImpl.getInsKey());
            
            // Decision rules are kept only when Index-Reference entries show some declarative or
            // decision has an interest in them; the others are counted and dropped.
            if(brImpl instanceof DecisionRule) {
              nTotalDecisionCount++;
              
              String sFixedKey = sKey;
              // Keys may carry a leading class name before '!'; for example "Data-Foo!MyDecision"
              // becomes "MyDecision" before the reference lookup.
              int nClassNameCheck = sFixedKey.indexOf('!');
              if(nClassNameCheck != -1) // strip the leading class name
                sFixedKey = sFixedKey.substring(nClassNameCheck+1);
              
              if(!DeclarativeCacheManager.isDecisionInstanceReferencedByDeclaratives(
                brImpl.getObjClass(), sFixedKey, aThread)) {
                if(oLog.isDebugEnabled()) {
                  oLog.infoForced("Ignoring decision rule: " + brImpl.getInsKey() + 
                    ", as there are no Index-Reference entries indicating interest " + 
                    "by Declaratives or Decisions");
                }
                continue;
              }
              
              nActualSelectedDecisionCount++;
            }
          
            if(oLog.isDebugEnabled())
              oLog.debug("Added rule: " + brImpl.getInsKey());
            
            // Rules are grouped by key string and then by instance key, so several versions or
            // rulesets of the same rule share one group and a duplicate instance key simply
            // replaces the earlier entry.
            Map mapSimilarKeys = (Map)mapResults.get(sKey);
            if(mapSimilarKeys == null) {
              mapSimilarKeys = new ConcurrentHashMap(); 
              mapResults.put(sKey, mapSimilarKeys);
            }
            
            mapSimilarKeys.put(brImpl.getInsKey(), brImpl);
          } catch (BadClassDefinitionException bcdEx) {
            oLog.error(brImpl.getInsKey(), bcdEx);
          }
        }
      }
      
      if(oLog.isInfoEnabled()) {
        // The zero check guards the division below; for example 10 decisions with 4 kept reports
        // 60.0% removed.
        if(nTotalDecisionCount == 0) {
          oLog.info("No decisions to screen");
        } else {
          float fPurged = (nTotalDecisionCount - nActualSelectedDecisionCount) /
            (float)nTotalDecisionCount;
          oLog.info("Index-Reference Decision Filtering: " + (fPurged*100.0f) + "% removed");
        }
      }

    } catch (DatabaseException dbEx) {
      throw new PRRuntimeError(
        "Unable to read Declarative Change information for: " + mClassName +
        "; encountered error listing references",
        dbEx);
    } finally {
      try {
        // Closing happens in finally even after a listing error, and a close failure is only
        // logged so it cannot hide the earlier exception.
        rirpResultsPrep.close();
      } catch (DatabaseException dbEx) {
        oLog.error("Unable to close result set after obtaining pages",
          dbEx);
      }
    }
    
    return (mapResults == null ? null : mapResults);
  }
  
  /**
	 * Read the Declare Changes entries for this class, which track either
	 * watched properties or required rules.
   * @param aThread the already-initialized runtime thread.
   * @return an array of two <code>Map</code>s: the change references keyed by
   * property name, and the required rule references keyed by purpose; either
   * entry is <code>null</code> if no such references exist.
   * @see com.lanritec.belvarex.engine.infengine.cbi.AtomicChangeReference
   * @see com.lanritec.belvarex.engine.infengine.cbi.RequiredRuleReference
	 */
  private Map[] listChangeDefinitions(PRThreadImpl aThread) {
    BasicListSpecification blsChanges = null;
    
    try {
      blsChanges = new BasicListSpecification("System-Declare-Changes", null, false,
        false, aThread.getDatabase() );
    } catch (BadClassDefinitionException bcdEx) {
      throw new PRRuntimeError("Unable to read Declarative Change information " +
        "for: " + mClassName + "; problem with Declare Changes class reference",
        bcdEx);
    }
    // List only basic info
    blsChanges.setIsLightweightList(true);
    
    // restrict to this class
    blsChanges.setListEntireClassGroup(false);

     // id the change class
    blsChanges.addCondition("pxChangeClass", ListCondition.Operator.oEquals,
      mClassName);
    
    // This is largely just to give a nicer display in log
    blsChanges.addSort("pxChangeProperty", SortOrder.Direction.oAscending);
    
    ResultIteratorResultPackager rirpResultsPrep = 
      blsChanges.getResultIteratorPackager();
    
    Map mapAtomicChanges = null, mapRequiredRules = null;
    
    try {
      // obtain the page list under a page wrapper
      ((DatabaseImpl)aThread.getDatabase()).list(blsChanges, rirpResultsPrep);
      
      ResultPageIterator rpiResults = rirpResultsPrep.getResultIter();
      
      while (rpiResults.hasNext()) {
        
        // This list is lightweight, so rows are read as StringMap rather than clipboard pages.
        StringMap cpDefinition = (StringMap)rpiResults.next();
        
        // Only "RReq" rows become required-rule references; every other change type is treated as
        // property change tracking.
        if(cpDefinition.getString("pxChangeType").equals("RReq")) { 
          // RReq stands for Required-Rule
          // map the required rule under its purpose,
          // creating an entry for the list if necessary
          RequiredRuleReference rrrEntry =
            new RequiredRuleReference(cpDefinition);
          
          if(mapRequiredRules == null) // lazy creation
            mapRequiredRules = new ConcurrentHashMap();
          
          String sPurposeName = rrrEntry.getRequiredRulePurpose();
          
          List lstEntriesForPurpose = (List)mapRequiredRules.get(sPurposeName);
          
          if(lstEntriesForPurpose == null) {
            lstEntriesForPurpose = Collections.synchronizedList(new ArrayList());
            mapRequiredRules.put(sPurposeName, lstEntriesForPurpose);
          }
          
          // Dup checking
          if(!lstEntriesForPurpose.contains(rrrEntry)) {
            lstEntriesForPurpose.add(rrrEntry);
            
            if(oLog.isDebugEnabled())
              oLog.debug("Adding Required Rule Entry: " + rrrEntry.toString());
          }
        } else { // any other type is a change tracking entry
          // map the property onto the rule which must execute,
          // creating an entry for the list if necessary
          AtomicChangeReference acrEntry = null;
          
          if(mapAtomicChanges == null) // lazy creation
            mapAtomicChanges = new ConcurrentHashMap();
          
          try {
            
            acrEntry =
              new AtomicChangeReference(aThread, cpDefinition);
            
          } catch (DatabaseException dbEx) {
            
            oLog.error("Error preparing change tracking information for: " +
              cpDefinition.getString("pxRuleKey"),
              dbEx);
            
            // A change entry that cannot be prepared is logged and skipped; the lazily created map
            // may then remain empty rather than null.
            continue;
          }
          
          String sRuleOnClass = acrEntry.getRule().getAppliesTo();
          // The class the triggering rule applies to is linked to this class in the shared cache,
          // so changes there can be related back to this class.
          DeclarativeCacheManager.noteGlobalClassRelationship(sRuleOnClass, mClassName);
          
          String sPropertyName = acrEntry.getChangeProperty();
          
          List lstEntriesForProperty = (List)mapAtomicChanges.get(sPropertyName);
          
          if(lstEntriesForProperty == null) {
            lstEntriesForProperty = Collections.synchronizedList(new ArrayList());
            mapAtomicChanges.put(sPropertyName, lstEntriesForProperty);
          }
          
          // Dup checking
          if(!lstEntriesForProperty.contains(acrEntry)) {
            lstEntriesForProperty.add(acrEntry);
            
            if(oLog.isDebugEnabled())
              oLog.debug("Adding Change Reference: " + acrEntry.toString());
          }
        }
      }
    } catch (DatabaseException dbEx) {
      throw new PRRuntimeError(
        "Unable to read Declarative Change information for: " + mClassName +
        "; encountered error listing references",
        dbEx);
    } finally {
      try {
        rirpResultsPrep.close();
      } catch (DatabaseException dbEx) {
        oLog.error("Unable to close result set after obtaining pages",
          dbEx);
      }
    }
    
    // Slots stay null when no entries of that kind were read; the getters turn null into an empty
    // map.
    Map[] mapResults = new Map[LIST_CHANGES_SIZE];
    
    if(mapAtomicChanges != null)
      mapResults[ATOMIC_CHANGES_MAP] = Collections.unmodifiableMap(mapAtomicChanges);
    if(mapRequiredRules != null)
      mapResults[REQUIRED_RULES_MAP] = Collections.unmodifiableMap(mapRequiredRules);
    
    return mapResults;
  }

	/**
	 * Obtain the rule keys defined for the given declarative type.
   * @param aType the type of the declarative rules being requested
	 * @return the array of possible rule keys; empty if none are defined.
	 */
  public Object[] getPossibleRuleKeys(int aType)
  {
    synchronized( this )
    {
      // Callers must pass a type from 0 to 8; a type without rules returns the shared empty array
      // rather than null.
      if(mRuleDefinitions[aType] == null)
        return oEmptyArray;
      else
        return (Object[])mRuleDefinitions[aType].keySet().toArray();
    }
  }

	/**
	 * Obtain a list of property names and the rules that trigger through them
	 * as <code>AtomicChangeReference</code>.
   * @return a <code>Map</code> of the desired entries.  This map must
   * not be altered.
	 */
  public Map getChangeReferences() 
	{
    // A fresh map is returned when no change references exist, so a caller that writes to it
    // cannot affect this instance.
    return (mAtomicChangeRefs == null ? new HashMap() : mAtomicChangeRefs);
  }
  
	/**
	 * Obtain a map of purposes and the rules required for them
	 * as <code>RequiredRuleReference</code>s.
   * @return a <code>Map</code> of the desired entries.  This map must
   * not be altered.
	 */
  public Map getRequiredRuleReferences() 
	{
    return (mRequiredRuleRefs == null ? new HashMap() : mRequiredRuleRefs);
  }

  /** 
   * Generate a debug string that will provide information about how this 
   * <code>GlobalDeclarativeClass</code> was constructed. 
   */
  public final String toString() {
    StringBuffer sbReport = new StringBuffer(1024);
    
    sbReport.append("GlobalDeclarativeClass for ").append(mClassName).append('\n');
    sbReport.append("Rules Defined: \n");
    
    synchronized( this )
    {
      for ( int i = 0; i < mRuleDefinitions.length; ++i )
      {
        if(mRuleDefinitions[i] != null)
      	{
          for(Iterator iterKeysAndRules = mRuleDefinitions[i].entrySet().iterator();
              iterKeysAndRules.hasNext(); ) {
            Map.Entry meKeyAndRules = (Map.Entry)iterKeysAndRules.next();
            
            sbReport.append('\t').append(meKeyAndRules.getKey()).append('\n');
            
            Map mapRules = (Map)meKeyAndRules.getValue();
      
            for(Iterator iterRules = mapRules.values().iterator(); iterRules.hasNext(); ) {
              BaseRule brEntry = (BaseRule)iterRules.next();
              sbReport.append("\t\t").append(brEntry.getInsKey()).
                append(" [").append(brEntry.getRuleSet()).append(':').
                append(brEntry.getRuleSetVersion()).append("]\n");
            }
          }
        }
      }
      
      sbReport.append("Properties watched:\n");
      
      if(mAtomicChangeRefs != null)
        for(Iterator iterAtomChanges = mAtomicChangeRefs.entrySet().iterator();
            iterAtomChanges.hasNext(); ) {
          Map.Entry meRef = (Map.Entry)iterAtomChanges.next();
          
          sbReport.append('\t').append((String)meRef.getKey()).append('\n');
          
          List lstWatchers = (List)meRef.getValue();
          
          for(int i = 0; i < lstWatchers.size(); ++i) {
            AtomicChangeReference acrEntry = (AtomicChangeReference)lstWatchers.get(i);
            sbReport.append("\t\tWatched by: ").append(acrEntry.getRuleInsKey()).append('\n');
          }
        }
      
      sbReport.append("Required Rule Entries:\n");
      
      if(mRequiredRuleRefs != null)
        for(Iterator iterReqRules = mRequiredRuleRefs.entrySet().iterator();
            iterReqRules.hasNext(); ) {
          Map.Entry meRef = (Map.Entry)iterReqRules.next();
          
          sbReport.append('\t').append((String)meRef.getKey()).append('\n');
          
          sbReport.append("\tFIXME\n");
        }
    }
    
    return sbReport.toString();
  }
  
  /** Return the total number of rules being tracked by this
   * GlobalDeclarativeClass. */
  public int getRuleCount() {
    int nResult = 0;
    
    synchronized( this )
    {
      for ( int i = 0; i < mRuleDefinitions.length; ++i )
      {
      	Map mapEntries = mRuleDefinitions[i];
        if(mapEntries != null)
      	{
          for(Iterator iterRuleMaps = mapEntries.values().iterator();
              iterRuleMaps.hasNext(); ) {
            
            Map mapRulesWithSimilarKeys = (Map)iterRuleMaps.next();
            
            nResult += mapRulesWithSimilarKeys.size();
            
          }
        }
      }
    }
    
    return nResult;
  }
  
  /** Return the total number of trackable properties in this
   * GlobalDeclarativeClass. */
  public int getPropertyCount() {
    int nResult = 0;
    
    synchronized( this )
    {
      if(mAtomicChangeRefs != null)
        nResult = mAtomicChangeRefs.size();
    }
    
    return nResult;
  }
  
  /** Return the total number of required rules being tracked by this
   * GlobalDeclarativeClass. */
  public int getRequiredRulesCount() {
    int nResult = 0;
    
    synchronized( this )
    {
      if(mRequiredRuleRefs != null)
        nResult = mRequiredRuleRefs.size();
    }
    
    return nResult;
  }
  
  /**
   * Obtain a list of the rule keys under this global declarative class.
   * @return the list of rule instance keys.
   */
  public List getRuleKeys()
  {
    ArrayList alResults = new ArrayList();
    
    synchronized( this )
    {
  
      for ( int i = 0; i < mRuleDefinitions.length; ++i )
      {
      	Map mapEntries = mRuleDefinitions[i];
        if(mapEntries != null)
      	{
          for(Iterator iterRuleMaps = mapEntries.values().iterator();
              iterRuleMaps.hasNext(); ) {
            
            Map mapRulesWithSimilarKeys = (Map)iterRuleMaps.next();
            
            for(Iterator iterRules = mapRulesWithSimilarKeys.values().iterator();
                iterRules.hasNext(); ) {
              BaseRule brEntry = (BaseRule)iterRules.next();
              alResults.add(brEntry.getInsKey());
            }
          }
        }
      }
    }
      
    return alResults;
  }

  /** 
   * Obtain a list of the properties under this global declarative class. 
   */
  public List getWatchedProperties() {
    // These readers skip the monitor because the reference maps are final and never replaced after
    // construction.
    ArrayList alResult = new ArrayList();
    
    if(mAtomicChangeRefs != null)
      alResult.addAll(mAtomicChangeRefs.keySet());
    
    return alResult;
  }
  
  /** 
   * Obtain a list of the rules associated with the specified watched property. 
   */
  public List getRulesForWatchedProperty(String aPropertyName) {
    ArrayList alResults = new ArrayList();
    
    if(mAtomicChangeRefs != null) {
      List lstChangeRefs = (List)mAtomicChangeRefs.get(aPropertyName);
      if(lstChangeRefs != null) {
        for(int i = 0; i < lstChangeRefs.size(); ++i) {
          alResults.add(((AtomicChangeReference)lstChangeRefs.get(i)).getRuleInsKey());
        }
      }
    }
    
    return alResults;
  }
  
  /**
   * Obtain a list of required rules associated with this class.
   */
  public List getRequiredRules() {
    ArrayList alResults = new ArrayList();
    
    if(mRequiredRuleRefs != null)
      for(Iterator iterRefLists = mRequiredRuleRefs.values().iterator();
        iterRefLists.hasNext(); ) {
        List lstRefs = (List)iterRefLists.next();
        
        alResults.addAll(lstRefs);
      }
    
    return alResults;
  }

}
