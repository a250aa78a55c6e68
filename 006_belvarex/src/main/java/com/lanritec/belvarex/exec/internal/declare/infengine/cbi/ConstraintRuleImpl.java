/*
 * Represents a declarative constraint rule as a mutable wrapper plus an immutable part that holds
 * the parsed definition. The wrapper delegates `callsBaseRule` and `getEntryCount` to the
 * immutable installed by `constructImmutable`, which builds a `ConstraintRuleImmut` on first use
 * and re-initializes it afterwards. When the full definition is applied, the immutable walks
 * `.pyConstraintList` and records one key map for each constraint with a non-empty expression.
 * Watch references are gathered from the same list, one batch per non-empty constraint. Memory
 * estimation sums the cost of those key maps.
 */
package com.lanritec.belvarex.exec.internal.declare.infengine.cbi;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.ConstraintRule;
import com.lanritec.belvarex.exec.external.util.MemoryEstimation;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ConstraintRuleImpl extends DeclarativeRuleImpl implements ConstraintRule
{
  public static final String COPYRIGHT = "Copyright (c) 2006  Pegasystems Inc.";
  public static final String VERSION = ModuleVersion.register("$Id: ConstraintRuleImpl.java 0 2019-10-10 14:59:00Z - $");
  private static final LogHelper oLog = new LogHelper(ConstraintRuleImpl.class);

  public ConstraintRuleImpl(IPRThread aThread,StringMap aDefinition,DeclarativeCacheManagerImpl aManager) throws DatabaseException
  {
    super(aThread,aDefinition,aManager);
  }

  public boolean callsBaseRule()
  {
    // The cast relies on `constructImmutable` having installed a `ConstraintRuleImmut`.
    return((ConstraintRuleImmut)getImmutable()).callsBaseRule();
  }

  public int getEntryCount()
  {
    return((ConstraintRuleImmut)getImmutable()).getEntryCount();
  }

  @Override
  protected void constructImmutable(BaseRuleImpl aOwningRule,IPRThread aThread,StringMap aDefinition,boolean aTempDecisionRule,DeclarativeCacheManagerImpl aManager)  throws DatabaseException
  {
    // An existing immutable is reused and re-initialized rather than replaced. Only the first call
    // creates one, and that path does not pass `aTempDecisionRule` on.
    BaseRuleImmut immut = getImmutable();
    if(immut == null)
    {
      immut = new ConstraintRuleImmut(this,aThread,aDefinition,aManager);
      setImmutable(immut);
    }
    else
    {
      immut.initialize(this,aThread,aDefinition,aTempDecisionRule);
    }
  }

  /**
   * Holds the parsed constraint list: per-position activity keys and the base-rule flag, both
   * filled by `applyFullImplDefinition`.
   */
  public static class ConstraintRuleImmut extends DeclarativeRuleImmut implements ConstraintRule
  {
    public static final String COPYRIGHT = "Copyright (c) 2006  Pegasystems Inc.";
    public static final String VERSION = ModuleVersion.register("$Id: ConstraintRuleImpl.java 0 2019-10-10 14:59:00Z - $");
    private static final LogHelper oLog = new LogHelper(ConstraintRuleImmut.class);

    /**
     * One slot per constraint position, so slot `n` matches clipboard page `n+1`. A slot is null
     * where that constraint's expression is empty. The array stays null if the definition had no
     * constraint list.
     */
    private StringMap[] mActivityKeys;
    /**
     * Read from `pyCallBaseRule` only when the constraint list is non-empty; otherwise it keeps
     * its prior value.
     */
    private boolean mCallBaseRule;

    public ConstraintRuleImmut(BaseRuleImpl aOwningRule,IPRThread aThread,StringMap aDefinition,DeclarativeCacheManagerImpl aManager) throws DatabaseException
    {
      super(aOwningRule,aThread,aDefinition,aManager);
    }

    @Override
    public final String getObjClass()
    {
      return("Rule-Declare-Constraints");
    }

    @Override
    protected boolean isStubDefinition(ClipboardPage aDefinition)
    {
      // A definition without `.pyConstraintList` counts as a stub.
      return !aDefinition.containsKey(".pyConstraintList");
    }

    @Override
    public int getScope()
    {
      return 1;
    }

    @Override
    protected String applyFullImplDefinition(BaseRuleImpl aOwningRule,ClipboardPage aDefinition,String aPurpose)
    {
      ClipboardProperty cpByPosition = aDefinition.getIfPresent(".pyConstraintList");
      if(cpByPosition != null && cpByPosition.size() != 0)
      {
        // The array is sized to the whole list so indexes line up with positions. For three
        // constraints with the second one empty, the result is `[keys, null, keys]`.
        mActivityKeys = new StringMap[cpByPosition.size()];
        for(int nPos = 0; nPos < cpByPosition.size(); nPos++)
        {
          // Clipboard list pages are 1-based, hence `nPos + 1`.
          ClipboardPage cpDefinition = cpByPosition.getPageValue(nPos + 1);
          String sExpression = cpDefinition.getString(".pyExpression");
          if(sExpression.length() == 0)
          {
            if(oLog.isDebugEnabled())
              oLog.debug("Constraint #" + (nPos + 1) + " is empty in rule definition " + getHandle());
          }
          else
          {
            StringMap hsmKeys = new HashStringMap();
            // Every non-empty entry gets the same three keys, taken from the rule definition
            // rather than from the constraint page. The entries differ only by position.
            hsmKeys.putString("pxObjClass",aDefinition.getClassName());
            hsmKeys.putString("pyClassName",aDefinition.getString("pyClassName"));
            hsmKeys.putString("pyPurpose",aDefinition.getString("pyPurpose"));
            mActivityKeys[nPos] = hsmKeys;
          }
        }
        mCallBaseRule = aDefinition.getBoolean("pyCallBaseRule");
      }
      else
        oLog.warn("Malformed Rule-Declare-Contraints definition (no values for pyConstraintList): " + getHandle());

      // No purpose is derived here; the caller's purpose comes back unchanged.
      return(aPurpose);
    }

    @Override
    protected ArrayList extractWatchReferencesForDeclarativeRule(BaseRuleImpl aOwningRule,IPRThread aThread,ClipboardPage aInstance)
    {
      // References are appended in list order. `addAll` does not drop duplicates across
      // constraints.
      ArrayList alResults = new ArrayList();

      ClipboardProperty cpByPosition = aInstance.getIfPresent(".pyConstraintList");
      if(cpByPosition != null && cpByPosition.size() != 0)
      {
        for(int nPos = 0; nPos < cpByPosition.size(); nPos++)
        {
          ClipboardPage cpDefinition = cpByPosition.getPageValue(nPos + 1);
          String sExpression = cpDefinition.getString(".pyExpression");
          if(sExpression.length() == 0)
          {
            if(oLog.isDebugEnabled())
              oLog.debug("Constraint #" + (nPos + 1) + " is empty in rule definition " + getHandle());
          }
          else
            alResults.addAll(ReferenceEmitter.getReferences(aOwningRule,cpDefinition,".pyWhenChange","When",getAppliesTo(),mManager,true));
        }
      }
      else
        oLog.warn("Malformed Rule-Declare-Contraints definition (no values for pyConstraintList): " + getHandle());

      return alResults;
    }

    public boolean callsBaseRule()
    {
      return mCallBaseRule;
    }

    @Override
    public int getLegacyFlavorConst()
    {
      return 2;
    }

    @Override
    public char getLegacyInvocationMode()
    {
      return 'i';
    }

    @Override
    public StringMap getActivityKeys(int aEntry)
    {
      // Returns null for a position whose expression was empty. An index outside
      // `0..getEntryCount()-1` throws `ArrayIndexOutOfBoundsException`.
      return mActivityKeys[aEntry];
    }

    public int getEntryCount()
    {
      // The count includes empty positions, so callers iterating `0..count-1` must expect null
      // from `getActivityKeys`.
      return mActivityKeys.length;
    }

    @Override
    public StringMap getWhenRuleKeys()
    {
      return null;
    }

    @Override
    protected boolean isForwardChaining()
    {
      return true;
    }

    @Override
    public int estimateDataSize()
    {
      int iRetval = super.estimateDataSize();

      MemoryEstimation oEstimator = PREngineProvider.getExec().getMemoryEstimator();
      // Two fields: the key array and the base-rule flag.
      iRetval += oEstimator.getSizeOfField() * 2;

      if(mActivityKeys != null)
      {
        for(StringMap oMap: mActivityKeys)
        {
          // empty constraints leave no keys at their position
          if(oMap == null)
            continue;

          // Each map costs one map overhead plus, per entry, an entry overhead and its key and
          // value strings. One map with three entries adds 1 map overhead, 3 entry overheads and 6
          // string estimates.
          iRetval += oEstimator.getHashMapOverhead();

          Iterator iter = oMap.entrySet().iterator();
          while(iter.hasNext())
          {
            Map.Entry entry = (Map.Entry)iter.next();

            iRetval += oEstimator.getHashMapEntryOverhead();
            iRetval += oEstimator.estimateString((String)entry.getKey(), true, false);
            iRetval += oEstimator.estimateString((String)entry.getValue(), true, false);
          }
        }
      }

      return iRetval;
    }

    @Override
    protected List extractTargetReferences(BaseRuleImpl aOwningRule,ClipboardPage aDefinition) throws DatabaseException
    {
      return Collections.emptyList();
    }

    @Override
    protected boolean canHaveLegacyNonUpgradedInstances()
    {
      return false;
    }

  }
}
