/*
 * Builds and caches the resolution data for a named script or style bundle rule: its instances,
 * the ruleset of each, and the files each one combines. `initialize` queries the database once for
 * every instance whose `pxInsId` matches the bundle name and type. It fills parallel per-instance
 * arrays and groups the instances by unique ruleset. `getIndex` later picks the instance that a
 * caller's ruleset list makes visible, honouring blocked and withdrawn states. `getChecksum` and
 * `getRuleFileInfo` use that index to combine the checksums of the member Rule-File-Text rules or
 * return instance details. Custom serialization writes the arrays in a fixed order and rebuilds
 * the derived counts and ruleset objects on read.
 */
package com.lanritec.belvarex.exec.internal.basic.dictionary;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.BasicListSpecification;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.exec.external.basic.RulesetList;
import com.lanritec.belvarex.exec.external.basic.dictionary.ConclusionBase;
import com.lanritec.belvarex.exec.external.basic.dictionary.RuleFileConclusion;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.ResultIteratorResultPackager;
import com.lanritec.belvarex.priv.database.ResultPageIterator;
import com.lanritec.belvarex.priv.dictionary.Conclusion;
import com.lanritec.belvarex.priv.factory.CharArrayFactory;
import com.lanritec.belvarex.priv.factory.IntArrayFactory;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.priv.util.IntegerPool;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.BadRulesetException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.RuleSet;
import com.lanritec.belvarex.pub.util.RuleSetSpecification;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Every per-instance array (`mInstanceKeyList`, `mRuleSetList`, `mIsBlocked`, `mIsWithdrawn` and
 * the rest) has `mNumBundleNames` entries, and the same index refers to the same database instance
 * in each.
 */
public class RuleFileBundleConclusion extends ConclusionBase implements RuleFileConclusion
{
  private static final String VERSION = ModuleVersion.register("$Id: RuleFileBundleConclusion.java 151016 2015-08-28 08:46:16Z builduser $");

  private static final LogHelper oLog = new LogHelper(RuleFileBundleConclusion.class);

  
  
  private static final long serialVersionUID = 3208573459760000007L;

  static final String   sVersion   = "24";

  // register instance of this type for use in constructor 
  public static final String sType           = "RuleFileBundle";
  /**
   * Runs during class initialization and registers a prototype instance with the conclusion cache;
   * the returned id is what `getConclusion` and `getTypeID` use to find or create conclusions of
   * this type.
   */
  static final int         sTypeID         = PREngineProvider.getExec().getConclusionCache().registerConclusionType( new RuleFileBundleConclusion() );

  public final static String sClassName = "Rule-File-Bundle";
  
  
 

  private String mName;
  
  private String mBundleName;
  private String mBundleType;

  /**
   * Family name of each instance, computed from the bundle class definition and that instance's
   * page.
   */
  private String[] mFamilyName;


  /**
   * Equals the number of query results; zero both before initialize and for a null object, and it
   * bounds every loop over the per-instance arrays.
   */
  protected int mNumBundleNames;  // number of instances that correspond to this bundle name
  /**
   * Entries are null for an instance whose `pyContent` list is empty, so readers must test for
   * null before iterating.
   */
  private ArrayList<String[]>[]  mBundleMembersList; // bundle members per instance: application name, file name, file type


  RuleFileBundleConclusion()
  {
    // must be no-arg constructor
  }

  @Override
  public void initialize(String aName, TenantIdentifier tenant)
  {
    initialize( sClassName, aName, null, tenant);
  }

  @Override
  public void initialize(String aName, Map aInitParams, TenantIdentifier tenant)
  {
    initialize( sClassName, aName, aInitParams, tenant);
  }

  @Override
  public String getTypeName()
  {
    return sType;
  }

  @Override
  public int getTypeID()
  {
    return sTypeID;
  }

  @Override
  public String getVersion()
  {
    return sVersion;
  }

  @Override
  public int getAbsoluteMinSize()
  {
    return 120;
  }

  @Override
  public String getClassName()
  {
    return sClassName;
  }
  

  /**
   * The cache key is the file name plus `sVersion`; the tenant argument is not passed on to the
   * cache.
   */
  public static RuleFileBundleConclusion getConclusion(TenantIdentifier aForTenant, String aFileName)
  {
    return (RuleFileBundleConclusion) PREngineProvider.getExec().getConclusionCache().getOrCreate( sTypeID, aFileName, sVersion);
  }
  

  @Override
  public String getName()
  {
    return mName;
  }

  @Override
  public String[] getDependencies()
  {
    return mDependencyKeyList;
  }

  @Override
  public void dump(PrintWriter aWriter)
  {
    // Writes one CSV row per instance, each starting with an empty column, so the output can sit
    // under a caller-supplied first column.
    aWriter.print(",Ruleset,Key,Is Blocked,Is Withdrawn\n");
    for ( int i = 0; i < mNumBundleNames; i++ )
    {
      aWriter.print(",");
      aWriter.print(mUniqueRuleSetList[mRuleSetList[i]].toString());
      aWriter.print(",");
      StringUtils.writeEscapedCSVEntry(mInstanceKeyList[i],aWriter);
      aWriter.print(",");
      aWriter.print(mIsBlocked[i]);
      aWriter.print(",");
      aWriter.print(mIsWithdrawn[i]);
      aWriter.print("\n");
    }
  }
  
  /**
   * A single slot, filled either from the first query result or from a placeholder page when
   * nothing was found.
   */
  private String[] mDependencyKeyList = new String[1];

  protected String[] mInstanceKeyList; 
  /**
   * For each unique ruleset, the indexes of the instances that belong to it.
   */
  private int[][]   mInstancesInRuleSets; 
  private boolean[] mIsBlocked;         
  
  /**
   * Maps an instance index to its position in `mUniqueRuleSetList`; for example, instances in
   * rulesets A, B, A could give [0, 1, 0] if A lands first in hash order.
   */
  private int[] mRuleSetList; 
  /**
   * Holds the plain `pyRuleSet` name without version; this is the value matched against the ignore
   * set in `getIndex`.
   */
  private String[] mRuleSetStringList; 
  /**
   * Distinct ruleset specifications in `HashMap` iteration order, so their positions are not tied
   * to query order.
   */
  private RuleSetSpecification[] mUniqueRuleSetList; 
  private String[] mUniqueRuleSetStringList; 
  private int mNumUniqueRuleSets;

  private boolean[] mIsWithdrawn;
  /**
   * Set while building or reading when at least one instance is withdrawn.
   */
  private boolean mAnyWithdrawn;
  private String[] mUpdateDateTimeList;

  private long mCreationTime = -1;

  private String mTenantName;
  
  /**
   * Nullobject indicator
   */
  private boolean mIsNullObject= false;

  @Override
  public long getCreationTime()
  {
    return mCreationTime;
  }


  /**
   * Java serialization hook; delegates to the protected writer so a subclass can reuse the same
   * field order.
   */
  private void writeObject(ObjectOutputStream out)
    throws IOException
  {
    writeBundleConclusion(out);
  }
  
  /**
   * The field order here must match `readRuleFileBundleConclusion` exactly. Counts, ruleset
   * objects, bundle name and type, creation time and the null-object flag are not written.
   */
  protected void writeBundleConclusion(ObjectOutputStream out) throws IOException
  {

    out.writeObject( mName );

    out.writeObject( mDependencyKeyList );

    out.writeObject( mFamilyName );

    out.writeObject( mInstanceKeyList );
    out.writeObject( mInstancesInRuleSets );
    out.writeObject( mIsBlocked );

    out.writeObject( mBundleMembersList );
    
    out.writeObject( mRuleSetStringList );
    out.writeObject( mUniqueRuleSetStringList );
    out.writeObject( mRuleSetList );
    out.writeObject( mIsWithdrawn );
    
    out.writeObject( mUpdateDateTimeList );

    out.writeObject( mTenantName );
  }

  /**
   * Reads the fields in the order `writeBundleConclusion` wrote them, then recomputes what was not
   * stored. A null key list or unique-ruleset list gives a count of zero.
   */
  protected void readRuleFileBundleConclusion(ObjectInputStream in)
    throws IOException, ClassNotFoundException
  {

    mName = (String) in.readObject();
    
    mDependencyKeyList = (String[]) in.readObject();

    mFamilyName = (String[]) in.readObject();
    
    mInstanceKeyList = (String[]) in.readObject();
    mInstancesInRuleSets = (int[][]) in.readObject();
    mIsBlocked = (boolean[]) in.readObject();
    
    mBundleMembersList = (ArrayList<String[]>[]) in.readObject();
    
    mRuleSetStringList = (String[]) in.readObject();
    mUniqueRuleSetStringList = (String[]) in.readObject();
    mRuleSetList = (int[]) in.readObject();
    mIsWithdrawn = (boolean[]) in.readObject();
    
    mUpdateDateTimeList = (String[]) in.readObject();
    mTenantName = (String) in.readObject();

    // do the recon
    if ( mInstanceKeyList == null )
    {
      mNumBundleNames = 0;
    }
    else
    {
      // Assumes `mIsWithdrawn` has the same length as `mInstanceKeyList`, which holds when both
      // were written by the same instance.
      mNumBundleNames = mInstanceKeyList.length;
    }
    if ( mUniqueRuleSetStringList == null )
    {
      mNumUniqueRuleSets = 0;
    }
    else
    {
      mNumUniqueRuleSets = mUniqueRuleSetStringList.length;
    }
    // Ruleset objects are resolved again from their strings through the shared specification
    // cache. A string the cache rejects fails the whole read with a runtime exception.
    mUniqueRuleSetList = new RuleSet[mNumUniqueRuleSets];
    for ( int i = 0; i < mNumUniqueRuleSets; i++ )
    {
      try
      {
        mUniqueRuleSetList[i] = PREngineProvider.getExec().getRuleSetSpecificationCache().getInstance(mUniqueRuleSetStringList[i]);
      }
      catch (BadRulesetException ex )
      {
        throw new PRRuntimeException("caught bad ruleset exception: "+ex.getMessage());
      }
    }
    // Restores the any-withdrawn flag, which is not serialized; the loop stops at the first
    // withdrawn instance.
    for ( int i = 0; i < mNumBundleNames; i++ )
    {
      if (mIsWithdrawn[i] )
      {
        mAnyWithdrawn = true;
        break;
      }
    }
  }

  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException 
  {
    readRuleFileBundleConclusion(in);
  }

  /**
   * Parses the composite name, then loads all matching instances with inference, auto-chaining and
   * property-info lookup switched off. The nested `finally` blocks restore the three thread
   * settings in reverse order, even when the query or parsing throws. Requires an active thread in
   * the `ThreadContainer`.
   */
  protected void initialize( String aClassName, String aCompositeName, Map aInitParams, TenantIdentifier aTenant)
  {
    mName = aCompositeName;
    // Anything after the last `!` is dropped. For example, "main.SCRIPT!x" yields "main.SCRIPT",
    // and a name without `!` is used whole.
    int nSepIndex = aCompositeName.lastIndexOf('!');
    String sFileNameWithExt = nSepIndex != -1 ? aCompositeName.substring(0, nSepIndex) : aCompositeName;
    if(null != aTenant)
    {
      mTenantName = aTenant.getTenantName();
    }
    else
    {
      mTenantName = TenantIdentifier.oDefaultShared.getTenantName();
    }
    mCreationTime = System.currentTimeMillis();
    IPRThread thread = (IPRThread) ThreadContainer.get();
    if ( thread == null )
    {
      throw new PRRuntimeException("no active thread during RuleFileBundleConclusion construction");
    }
    // The last dot splits name and type, so "my.lib.SCRIPT" gives bundle name "my.lib" and type
    // "SCRIPT".
    int nDotIndex = sFileNameWithExt.lastIndexOf('.');
    if(nDotIndex == -1)
    {
      throw new PRRuntimeException("Invalid bundle name: name should be of this form \"name.type\"; ex: js: foo.script or css: bar.style");
    }
    mBundleName = sFileNameWithExt.substring(0, nDotIndex);
    mBundleType = sFileNameWithExt.substring(nDotIndex+1);
    
    // The comparison is case-sensitive against the upper-case values, so "foo.script" is rejected
    // here.
    if ( !mBundleType.equals("SCRIPT") && !mBundleType.equals("STYLE") )
    {
      throw new PRRuntimeException("Invalid bundle type: type can only be \"script\" or \"style\"");
    }
    
    // Switched off before the `try` so the outer `finally` always switches it back on, whatever
    // happens inside.
    thread.setPropertyInfoLookupEnabled(false); 
    try
    {
      boolean previousAutoChainSetting = false;
      previousAutoChainSetting = thread.getDisableAutoChaining();
      thread.setDisableAutoChaining(true);
      try
      {
        boolean previousInfEngineEnabled = thread.getInferenceEngineEnabled();
        thread.setInferenceEngineEnabled(false);
        try
        {
          // A basic list over the bundle class on the thread's database; its conditions are added
          // below before `list` is run.
          BasicListSpecification listSpec = PREngineProvider.getData().ctorBasicListSpecification(aClassName, null, false, false, thread.getDatabase());

          ResultPageIterator rpi = null;
          ResultIteratorResultPackager packager = null;
          StringBuilder insId = StringBuilderFactory.acquire(256);
          insId.append(mBundleName).append('!').append(mBundleType);
          // Instance ids take the form name!TYPE, for example "main!SCRIPT".
          listSpec.addLikeCondition("pxInsId",StringBuilderFactory.exchangeForString(insId));
          // Only instances marked "No" are excluded; blocked and withdrawn instances are kept so
          // `getIndex` can apply those states during resolution.
          listSpec.addNotLikeCondition("pyRuleAvailable", "No");

          int resultCount = 0;
          try
          {
            packager = listSpec.getResultIteratorPackager();

            ((EngineDatabase) thread.getDatabase()).list(listSpec, packager);
            rpi = packager.getResultIter();       

          }
          catch (DatabaseException ex)
          {
            throw new PRRuntimeException("caught db exception while build field value conclusion: " + mName + ", ex: " + ex.getMessage());
          }

          // All pages are copied out first so the packager can be closed in `finally` before any
          // parsing happens. A failure on close is ignored so it cannot hide an earlier exception.
          List<ClipboardPage> results = new ArrayList<ClipboardPage>();
          try
          {
            while(rpi.hasNext())
            {
              results.add((ClipboardPage)rpi.next());
            }
          }
          finally
          {
            try
            {
              packager.close();
            } 
            catch ( DatabaseException e ) {}
          }
          resultCount = results.size();
          if ( resultCount > 0 )
          {
            RuleSetSpecification[] rulesetList = new RuleSet[resultCount];
          
            mInstanceKeyList  = new String[resultCount];
           
            mRuleSetStringList = new String[resultCount];
            mBundleMembersList = new ArrayList[resultCount];

            mIsBlocked = new boolean[resultCount];
            mIsWithdrawn = new boolean[resultCount];
             mUpdateDateTimeList = new String[resultCount];
            
            mFamilyName = new String[resultCount];
            
            // Maps each ruleset specification to the set of instance indexes in that ruleset;
            // pooled `Integer` objects avoid one allocation per index.
            HashMap ruleSets = new HashMap();

            ClassDefinition bundleClassDef = PREngineProvider.getData().getClass(aClassName);
            
            int count = 0;
            boolean firstTime = true;
            for (ClipboardPage propDef : results) 
          {
            mBundleMembersList[count] = extractBundleMembers(propDef);
            mInstanceKeyList[count] = propDef.getString("pzInsKey");

            if ( firstTime )
            {
              // Only the first result sets the dependency key, so it is taken from whichever
              // instance the query returned first.
              mDependencyKeyList[0] = PREngineProvider.getExec().getConclusionCache().deriveDependencyKeyFromRuleFileInstanceKeys(propDef);
              firstTime = false;
            }

            mFamilyName[count] = PREngineProvider.getData().getInstanceName().getFamilyName(bundleClassDef, propDef);

            mRuleSetStringList[count] = propDef.getString("pyRuleSet");
            String rulesetVersion = propDef.getString("pyRuleSetVersion");
            try
            {
              // Resolves a versioned specification from the name and `pyRuleSetVersion`; this is
              // what groups instances by ruleset and version.
              rulesetList[count] = PREngineProvider.getExec().getRuleSetSpecificationCache().getInstance(mRuleSetStringList[count], rulesetVersion);
            }
            catch (BadRulesetException ex )
            {
              throw new PRRuntimeException("caught bad ruleset exception: "+ex.getMessage());
            }

            HashSet usesRuleSets = (HashSet) ruleSets.get(rulesetList[count]);
            if ( usesRuleSets == null )
            {
              usesRuleSets = new HashSet();
              ruleSets.put(rulesetList[count], usesRuleSets);
            }
            usesRuleSets.add(IntegerPool.get(count));

            mUpdateDateTimeList[count] = propDef.getString("pxUpdateDateTime");
            
            // Both flags read the same `pyRuleAvailable` value, so at most one of them is true for
            // an instance.
            mIsBlocked[count] = propDef.getString("pyRuleAvailable").equals("Blocked");
            mIsWithdrawn[count] = propDef.getString("pyRuleAvailable").equals("Withdrawn");
            if ( mIsWithdrawn[count] )
            {
              mAnyWithdrawn = true;
            }
            count++;
          }

          // Flattens the grouping map into the three unique-ruleset arrays, keeping them in the
          // same order.
          mNumUniqueRuleSets = ruleSets.size();
          mUniqueRuleSetList = new RuleSet[mNumUniqueRuleSets];
          mUniqueRuleSetStringList = new String[mNumUniqueRuleSets];
          mInstancesInRuleSets = new int[mNumUniqueRuleSets][];
          Iterator rsIter = ruleSets.entrySet().iterator();
          count = 0;
          while ( rsIter.hasNext() )
          {
            Map.Entry entry = (Map.Entry) rsIter.next();
            mUniqueRuleSetList[count] = (RuleSet) entry.getKey();
            mUniqueRuleSetStringList[count] = mUniqueRuleSetList[count].toString();
            
            HashSet useThisRuleSet = (HashSet) entry.getValue();
            int[] usesList = new int[useThisRuleSet.size()];
            Iterator usesIter = useThisRuleSet.iterator();
            int i = 0;
            while ( usesIter.hasNext() )
            {
              usesList[i++] = (Integer) usesIter.next();
            }
            mInstancesInRuleSets[count] = usesList;
              count++;
          }
          // For each instance, a linear search finds its position among the unique rulesets. Every
          // instance's spec is a key of the map, so each gets a match.
          mRuleSetList = new int[resultCount];
          for ( int i = 0; i < rulesetList.length; i++ )
          {
            for ( int j = 0; j < mNumUniqueRuleSets; j++ )
            {
              if ( rulesetList[i].equals(mUniqueRuleSetList[j]) )
              {
                mRuleSetList[i] = j;
                break;
              }
            }
          }
        }
          else
          {
            // No instance exists. The conclusion is marked as a null object, not stored in the
            // database, and the per-instance arrays stay null.
            mIsNullObject = true;
            setShouldBeReflectedInDatabase(false);

            ClipboardPage dummyInstance = ClipboardPageFactory.acquire();
            dummyInstance.putString("pxObjClass", aClassName);
            dummyInstance.putString("pyBundleName", mBundleName);
            dummyInstance.putString("pyBundleType", mBundleType);
            
            // The placeholder page carries the class, `pyBundleName` and `pyBundleType`, the same
            // keys that `getNameFromDependency` reads back.
            mDependencyKeyList[0] =  PREngineProvider.getExec().getConclusionCache().deriveDependencyKeyFromRuleFileInstanceKeys(dummyInstance);
            
            
          }

          // Set last, so the count matches arrays that are fully filled (or zero for a null
          // object).
          mNumBundleNames = resultCount;
        }
        catch (DatabaseException ex)
        {
          throw new PRRuntimeException("caught db exception while build field value conclusion: " + mName + ", ex: " + ex.getMessage());
        }
        finally
        {
          // Restores the caller's inference setting rather than forcing it on.
          thread.setInferenceEngineEnabled(previousInfEngineEnabled);
        }
      }
      finally
      {
        thread.setDisableAutoChaining(previousAutoChainSetting);
      }
    }
    finally
    {
      thread.setPropertyInfoLookupEnabled(true); 
    }
  }

  @Override
  public Conclusion newInstance()
  {
    return new RuleFileBundleConclusion();
  }

  @Override
  public String getNameFromDependency( StringMap aPotentialDependencyKeys )
  {
    // Rebuilds the conclusion name "bundle.TYPE" from a dependency's keys when its class is this
    // bundle class, and returns null for any other class.
    if ( aPotentialDependencyKeys.getString("pxObjClass").equals(sClassName) )
    {
       StringBuilder buf = StringBuilderFactory.acquire(256);
       buf.append(aPotentialDependencyKeys.getString("pyBundleName")).append(".").append(aPotentialDependencyKeys.getString("pyBundleType"));
       return StringBuilderFactory.exchangeForString(buf);
    }
    return null;
  }

  /**
   * to be used within the RuleFileConclusion framework - only handles the simple
   * case without ignore-rulesets. 
   */
  protected int getIndex(RulesetList aRuleSetList)
  {
    // Any null list returns -1, and so does a null object.
    if ( aRuleSetList == null ) 
    {
      if (oLog.isDebugEnabled() )
      {
        oLog.debug("attempted to get index using null ruleset list");
      }
      return -1;
    }
    if ( mNumBundleNames == 0 )
    {
      return -1;
    }
    
    
    // Fast path for one instance: it is chosen only if it is neither blocked nor withdrawn and its
    // ruleset is in the list. A withdrawn single instance gives -1 with no fallback search.
    if ( mNumBundleNames == 1 )
    {
      if ( !mIsBlocked[0] &&
           !mIsWithdrawn[0] &&
           aRuleSetList.containsIncludingRuleset(mUniqueRuleSetList[mRuleSetList[0]]) )
      {
        return 0;
      }
      else
      {
        return -1;
      }
    }
    else
    {
      return getIndex(aRuleSetList,null);
    }
  }

  /**
   * Full resolution over every instance. It keeps the candidates whose ruleset the list contains
   * and drops those whose ruleset name is in the ignore set. The highest-ranked remaining
   * candidate wins. A blocked winner yields -1. A withdrawn winner adds its ruleset name to the
   * ignore set and the search runs again. Each retry excludes a name not excluded before, so the
   * recursion ends after at most as many rounds as there are distinct names.
   */
  private int getIndex( RulesetList aRuleSetList, Set aRuleSetToIgnore )
  {  
    int winner = -1;
    // do the full resolution
    int[] candidate = IntArrayFactory.acquire(mNumBundleNames);
    int matchingCandidates = mNumBundleNames;

    for ( int fnIdx = 0; fnIdx < mNumBundleNames; fnIdx++ )
    {
      candidate[fnIdx] = fnIdx;
    }

    // eliminate rulesets not represented in the ruleset list
    char[] isRulesetVisible = CharArrayFactory.acquire(mNumUniqueRuleSets);
    // Visibility is cached per unique ruleset as 'u' (not yet checked), 'y' or 'n', so
    // `containsIncludingRuleset` is called at most once per ruleset.
    for ( int i = 0; i < mNumUniqueRuleSets; i++ )
    {
      isRulesetVisible[i] = 'u'; //unset
    }
    int numCandidatesByName = matchingCandidates;
    matchingCandidates = 0;
    for ( int candIdx = 0; candIdx < numCandidatesByName; candIdx++ )
    {
      int thisCandidatesRuleSet = mRuleSetList[candidate[candIdx]];
      if ( isRulesetVisible[thisCandidatesRuleSet] == 'u')
      {
        isRulesetVisible[thisCandidatesRuleSet] = aRuleSetList.containsIncludingRuleset((mUniqueRuleSetList[thisCandidatesRuleSet])) ? 'y' : 'n' ;
      }
      if (isRulesetVisible[thisCandidatesRuleSet] == 'y')
      {
        // Compacts the survivors into the front of `candidate` in place; `matchingCandidates` is
        // the new length.
        candidate[matchingCandidates++] = candidate[candIdx];
      }
    }

    CharArrayFactory.release(isRulesetVisible);

    if ( matchingCandidates > 0 )
    {
      // don't consider rulesets to be ignored
      int numInRulesetList = matchingCandidates;
      matchingCandidates = 0;
      for ( int i = 0; i < numInRulesetList; i++ )
      {
        // Matching is by ruleset name, so ignoring a withdrawn instance's ruleset excludes every
        // version of that name.
        if ( (aRuleSetToIgnore == null) || ( !aRuleSetToIgnore.contains(mRuleSetStringList[candidate[i]]) ) )
        {
          candidate[matchingCandidates++] = candidate[i];
        }
      }
      if ( matchingCandidates == 1 )
      {
        winner = candidate[0];
      }
      else if ( matchingCandidates > 1 )
      {
        // Linear scan for the maximum: a candidate replaces the current winner when `compare` of
        // the current winner against it is below zero. Among equal rulesets the earliest candidate
        // is kept.
        int currentWinner = candidate[0];
        for ( int i = 1; i < matchingCandidates; i++ )
        {
          if ( aRuleSetList.compare(mUniqueRuleSetList[mRuleSetList[currentWinner]],mUniqueRuleSetList[mRuleSetList[candidate[i]]]) < 0 )
          {
            currentWinner = candidate[i];
          }
        }
        winner = currentWinner;
      }
      
      // A blocked winner hides every lower-ranked instance, so the result is -1 instead of falling
      // back.
      if ( winner < 0 || (mIsBlocked[winner]) )
      {
        winner = -1;
      }
      else if ( (mIsWithdrawn[winner])) 
      {
        // supply the most recent ruleset that stopped us
        if ( aRuleSetToIgnore == null )
        {
          aRuleSetToIgnore = new HashSet();
        }
        // The name goes into the caller's set (or a new one), and the recursive call repeats the
        // whole selection without it.
        aRuleSetToIgnore.add(mRuleSetStringList[winner]);
        winner = getIndex(aRuleSetList,aRuleSetToIgnore);
      }
    }

    // The pooled array is released only after any recursive call has returned, because that call
    // acquires its own array.
    IntArrayFactory.release(candidate);
    return winner;
  }

  @Override
  public String getChecksum(String aApplicationName, RulesetList aRuleSetList, boolean forAssembleStatic)
  {
    int index = getIndex(aRuleSetList);
    if (index == -1)
    {
      return null;
    }
    return computeChecksumAndFillInfo(index, aRuleSetList, null);
  }


  @Override
  public void getRuleFileInfo(String aApplicationName, RulesetList aRuleSetList, Map aInfo, boolean forAssembleStatic)
  {
    int index = getIndex(aRuleSetList);
    if ( index != -1 )
    {
      computeChecksumAndFillInfo(index, aRuleSetList, aInfo);
    }
    else
    {
      aInfo.clear();
    }
  }

  /**
   * With a null map it only computes the checksum. With a map, request flags are read from the
   * presence of its keys, then the map is cleared and reused for the results.
   */
  private String computeChecksumAndFillInfo(int index, RulesetList aRuleSetList, Map aInfo)
  {
    String sChecksum = null;
    boolean bComputeChecksum = (aInfo == null);  // ensures that we will be computing the checksum, even if it's not requested
    boolean bReturnInstanceProperties = false;
    boolean bReturnBundleMembersList = false;
    boolean bEnforceParsingCssImagesList = false; // when true, force resources to be parsed to get a dependent images list; when false (default) just see if the resource is in the cache
    if ( aInfo != null )
    {
      // Only the key's presence matters; any non-null value turns the action on.
      bComputeChecksum = (aInfo.get("action_return_checksum") != null);
      bReturnInstanceProperties = (aInfo.get("action_return_instance_properties") != null);
      bReturnBundleMembersList = (aInfo.get("action_return_bundle_members_list") != null);
      bEnforceParsingCssImagesList = (aInfo.get("action_enforce_parsing_css_images_list") != null);
      // Cleared after reading the flags, so request keys do not linger and each result key is only
      // present when it was produced.
      aInfo.clear();
    }
    
    if ( bComputeChecksum )
    {
      ArrayList<String[]> bundleMemebers = mBundleMembersList[index];
      if (bundleMemebers != null && bundleMemebers.size() > 0)
      {
        StringBuilder temp = null;
        StringBuilder sbChecksumCombined = null;
        try
        {
          // then combine them all
          boolean bFoundAllChecksums = true;
          // Stops at the first member whose checksum is unavailable; in that case no combined
          // checksum is produced and the result is null.
          for (int i=0; i<bundleMemebers.size() && bFoundAllChecksums; i++)
          {  // loop once looking for checksums and combining together so we don't have to also do an allocation

            if ( temp == null )
            {
              temp = StringBuilderFactory.acquire(256);
            }

            String[] bundle = bundleMemebers.get(i);
            String sApplicationName = bundle[0];
            // Members are looked up by "fileName.fileType" in their own application, for example
            // "app.js" from {"Sales", "app", "js"}.
            String sBundleMemberName = temp.append(bundle[1]).append('.').append(bundle[2]).toString();
            temp.setLength(1);
            temp.setLength(0);
     
            String sRuleFileTextChecksum = null;
            // When image-list parsing is forced, the member's checksum comes through the full info
            // call with both request flags set, rather than the plain checksum lookup.
            if(bEnforceParsingCssImagesList)
            {
              Map aInfoFromConclusion = new HashMap();
              aInfoFromConclusion.put("action_return_checksum", "");
              aInfoFromConclusion.put("action_enforce_parsing_css_images_list", "");
              
              PREngineProvider.getExec().getConclusionCache().getRuleFileInfo("Rule-File-Text", sBundleMemberName, sApplicationName, aRuleSetList, aInfoFromConclusion,false);
              sRuleFileTextChecksum = (String)aInfoFromConclusion.get("action_return_checksum");
            }
            else
            {
              sRuleFileTextChecksum = PREngineProvider.getExec().getConclusionCache().getRuleFileChecksum("Rule-File-Text", sBundleMemberName, sApplicationName, aRuleSetList,false);
            }
           
            // loop already checks to make sure we've not seen a null checksum
            if(sRuleFileTextChecksum != null)
            {
              if(sbChecksumCombined == null)
              {
                // estimate the combined capacity from the first checksum's length
                sbChecksumCombined = StringBuilderFactory.acquire((int)(bundleMemebers.size() * sRuleFileTextChecksum.length() * 1.5));
              }
              sbChecksumCombined.append(sRuleFileTextChecksum);     
            }
            else
            {
              // Ends the loop through its condition, which leaves the combined builder partly
              // filled and unused.
              bFoundAllChecksums = false;
            }
          }
          if(bFoundAllChecksums)
          {
            // Copied into a `String` before the `finally` block returns the builder to the pool.
            String sChecksumCombined = sbChecksumCombined.substring(0, sbChecksumCombined.length());
           
            // The concatenated member checksums are hashed again, so any change in a member or in
            // member order changes the bundle checksum.
            sChecksum = PREngineProvider.getExec().getStaticContentUtils().computeChecksum( sChecksumCombined );
            if ( bComputeChecksum && aInfo != null )
            {
              aInfo.put("action_return_checksum", sChecksum);
            }
          }
        }
        finally 
        {
          if(temp != null)
          {
            StringBuilderFactory.release(temp);
          }
          if(sbChecksumCombined != null)
          {
            StringBuilderFactory.release(sbChecksumCombined);
          }
        }
      }
    }
    // These three properties come from the chosen instance, not from its members.
    if ( bReturnInstanceProperties ) {
      StringMap instanceProperties = new HashStringMap();
      instanceProperties.putString("pzInsKey", mInstanceKeyList[index]);
      instanceProperties.putString("pxUpdateDateTime", mUpdateDateTimeList[index]);
      instanceProperties.putString("pyRuleSet", mRuleSetStringList[index]);
      aInfo.put("action_return_instance_properties", instanceProperties);
    }
    if ( bReturnBundleMembersList ) {
      // Hands out the cached member list itself, which may be null when the instance has no
      // content.
      aInfo.put("action_return_bundle_members_list", mBundleMembersList[index]);
    }
    return sChecksum;
  }


  /**
   * The class and file name arguments are not used; visibility depends only on whether resolution
   * finds an instance for the list.
   */
  public boolean isVisible(String aClassName, String aFileName, RulesetList aRuleSetList)
  {
    int index = getIndex(aRuleSetList);
    return (index >= 0);
  }

  @Override
  public boolean validate(PRThread aThread, PrintWriter aWriter )
  {
    // Delegates to the conclusion cache, passing the name and instance count so the cache can
    // compare them with current data.
    return PREngineProvider.getExec().getConclusionCache().validate(aThread, aWriter, mName, mNumBundleNames, this );
  }

  /**
   * Reads the `pyContent` page list into {application name, file name, file type} triples in list
   * order, returning null when the list is empty.
   */
  private ArrayList<String[]> extractBundleMembers(ClipboardPage aDefinition)
  {
    ArrayList<String[]> alCombineThese = null;
    ClipboardProperty propContent = aDefinition.getProperty("pyContent");
    if (propContent.size() > 0)
    {
      alCombineThese = new ArrayList<String[]>(propContent.size());
      for (int i=0; i<propContent.size(); i++)
      {
        // Page lists are indexed from 1, hence `i+1`.
        ClipboardPage cpRuleFileText = propContent.getPageValue(i+1);
        String sApplicationName = cpRuleFileText.getString("pyApplicationName");
        String sFileName = cpRuleFileText.getString("pyFileName");
        String sFileType = cpRuleFileText.getString("pyFileType");
        String[] bundle = {sApplicationName,sFileName,sFileType};
        alCombineThese.add(bundle);
      }
    }
    
    return alCombineThese;
  }
  

  /**
   * Check for dependent rules.
   * @param aClassName The class name for which to check.
   * @return boolean
   */
  @Override
  public boolean checkIfDependentRule(String aClassName) 
  {
    return aClassName.equals(sClassName);
  }
  
  /**
   * Always returns true.
   */
  @Override
  public boolean canResolveKeyFromDependentRule() 
  {
    return true;
  }
  
  @Override
  public String getTenantName()
  {
    return mTenantName;
  }
  
  @Override
  public boolean isNullObject()
  {
    return mIsNullObject;
  }
  
  @Override
  public ConclusionSearchOrder getSearchOrder()
  {
    // Resolution looks in the tenant's own layer and falls back to shared data.
    return ConclusionSearchOrder.TENANT_REFERING_SHARED;
  }

}
