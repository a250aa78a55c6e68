/*
 * Describes one list query against a class: which instance class, and optionally which object
 * class, to read, which properties to return, the equals, like, not-like and in conditions, the
 * sort order, the result limit and the fetch settings. Callers build it through the setters and
 * add methods, and the list machinery reads it back through the getters. The constructors resolve
 * the class names and enforce the inheritance rules. Counters from the database thread's PAL are
 * passed to the parent so that lists and rows can be counted by stream kind.
 */
package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.BasicListSpecification;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.access.ListCondition;
import com.lanritec.belvarex.data.external.access.ListInformationAPI;
import com.lanritec.belvarex.data.external.access.SortOrder;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.data.internal.DataProviderBridge;
import com.lanritec.belvarex.monitor.external.pal.IPAL;
import com.lanritec.belvarex.monitor.external.pal.PALCount;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.ResultIteratorResultPackager;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public final class BasicListSpecificationImpl extends ConditionListSpecificationImpl implements BasicListSpecification
{
  private static final String VERSION = ModuleVersion.register("$Id: BasicListSpecificationImpl.java 190652 2016-05-03 18:31:35Z SampleUser $");

  private ClassDefinition mInstanceClass = null;
  private EngineClassDefinition.I mObjectClass = null;
  private boolean mListEntireClassGroup = true;
  private Collection mOutputProperties = null;
  private int mMaxResultCount = 0;
  private String mNextHandle = null;
  private Collection mConditions = null;
  private List mSortProperties;
  private final boolean mCheckSecurity;
  private int fetchSize = 0;
  private boolean optimizeForLargeResults;

  /**
   * Builds two sets of three PAL counters from the calling thread of aDB, which must be an
   * EngineDatabase or the cast fails. The first set counts lists and the second counts rows, each
   * in the order unfiltered stream, filtered stream, without stream.
   */
  public BasicListSpecificationImpl(String aInstanceClassName, String aObjectClassName, boolean aFilterForRuleResolution, boolean aCheckSecurity, Database aDB) throws BadClassDefinitionException
  {
      this(aInstanceClassName,aObjectClassName,aFilterForRuleResolution,aCheckSecurity,
              new PALCount[] {
                      (PALCount)((IPAL)((EngineDatabase)aDB).getThread().getPAL()).getStatVal(PREngineProvider.getMon().getPALStatFinder().getListWithUnfilteredStreamCount()),
                      (PALCount)((IPAL)((EngineDatabase)aDB).getThread().getPAL()).getStatVal(PREngineProvider.getMon().getPALStatFinder().getListWithFilteredStreamCount()),
                      (PALCount)((IPAL)((EngineDatabase)aDB).getThread().getPAL()).getStatVal(PREngineProvider.getMon().getPALStatFinder().getListWithoutStreamCount()) },
              new PALCount[] {
                      (PALCount)((IPAL)((EngineDatabase)aDB).getThread().getPAL()).getStatVal(PREngineProvider.getMon().getPALStatFinder().getListRowWithUnfilteredStreamCount()),
                      (PALCount)((IPAL)((EngineDatabase)aDB).getThread().getPAL()).getStatVal(PREngineProvider.getMon().getPALStatFinder().getListRowWithFilteredStreamCount()),
                      (PALCount)((IPAL)((EngineDatabase)aDB).getThread().getPAL()).getStatVal(PREngineProvider.getMon().getPALStatFinder().getListRowWithoutStreamCount()) },
              aDB);
  }

  /**
   * Fails with IllegalArgumentException in two cases: no object class is given while the instance
   * class uses inheritance and rule-resolution filtering is requested, or an object class is given
   * for an instance class without inheritance. In every other case with no object class,
   * mObjectClass stays null.
   */
  public BasicListSpecificationImpl(String aInstanceClassName, String aObjectClassName, boolean aFilterForRuleResolution, boolean aCheckSecurity, PALCount[] aListCounters, PALCount[] aResultCounters, Database aDB) throws BadClassDefinitionException
  {
    super(aDB, aListCounters, aResultCounters, true);

    mInstanceClass = DataProviderBridge.get().getClassMap().getDef(aInstanceClassName);

    if (aObjectClassName == null)
    {
      if (mInstanceClass.usesInheritance() && aFilterForRuleResolution)
      {
        throw new IllegalArgumentException("when listing with a rule resolution filter and an instance class that uses class inheritance, an object class must be specified");
      }
    }
    else
    {
      if (!mInstanceClass.usesInheritance())
      {
        throw new IllegalArgumentException("cannot specify an object class for a list if the instance class does not use class inheritance");
      }
      mObjectClass = DataProviderBridge.get().getClassMap().getDef(aObjectClassName);
    }

    mCheckSecurity = aCheckSecurity;
  }

  public ClassDefinition getInstanceClass()
  {
    return mInstanceClass;
  }

  public EngineClassDefinition.I getObjectClass()
  {
    return mObjectClass;
  }

  public boolean listsEntireClassGroup()
  {
    return mListEntireClassGroup;
  }

  /**
   * Returns null rather than an empty iterator when no output properties were set, so callers can
   * tell "not set" apart from an empty set.
   */
  public Iterator getOutputProperties()
  {
    return mOutputProperties == null ? null : mOutputProperties.iterator();
  }

  public int getMaxResultCount()
  {
    return mMaxResultCount;
  }

  /**
   * For a limit of 50 with no post-query conditions, this returns 51. If any condition must be
   * checked after the query, it returns 0 so the database does not cut off rows before that
   * filtering runs.
   */
  public int getMaxRowsFromDB(ListInformationAPI.I aListInfo) throws DatabaseException
  {
    int maxRows = 0;

    // Without post-query filtering, fetch one row beyond the limit; 0 means no limit
    if (getPostQueryConditionList(aListInfo).size() == 0 && mMaxResultCount > 0 )
    {
      maxRows = mMaxResultCount + 1;
    }

    return maxRows;
  }

  public String getStartHandle()
  {
    return mNextHandle;
  }

  public Iterator getConditions()
  {
    return mConditions == null ? null : mConditions.iterator();
  }

  public Iterator getSortProperties()
  {
    return mSortProperties == null ? null : mSortProperties.iterator();
  }

  public void setListEntireClassGroup(boolean aListEntireClassGroup)
  {
    mListEntireClassGroup = aListEntireClassGroup;
  }

  /**
   * Stores the names in a HashSet, so duplicates collapse and the given order is lost. Passing
   * null clears the selection.
   */
  public void setOutputProperties(String[] aOutputProperties)
  {
    if (aOutputProperties == null)
    {
      mOutputProperties = null;
    }
    else
    {
      mOutputProperties = new HashSet();
      for (int propertyIdx = 0; propertyIdx < aOutputProperties.length; propertyIdx ++)
      {
        mOutputProperties.add(aOutputProperties[propertyIdx]);
      }
    }
  }

  /**
   * Sorts are kept in the order they are added, and the first sort added is the primary one.
   */
  public void addSort(String aProperty, SortOrder.Direction aDirection)
  {
    if (mSortProperties == null)
    {
      mSortProperties = new ArrayList();
    }
    mSortProperties.add(new SortOrderImpl(aProperty, aDirection));
  }

  /**
   * Replaces any sorts added earlier with all-ascending sorts in array order.
   */
  public void setSortProperties(String[] aSortProperties)
  {
    mSortProperties = new ArrayList();
    for (int propertyIdx = 0; propertyIdx < aSortProperties.length; propertyIdx ++)
    {
      mSortProperties.add(new SortOrderImpl(aSortProperties[propertyIdx], SortOrder.Direction.ASCENDING));
    }
  }

  public void setMaxResultCount(int aMaxResultCount)
  {
    mMaxResultCount = aMaxResultCount;
  }

  /**
   * IN is rejected here because it takes a collection of values rather than a single string, which
   * addInCondition builds. Conditions are kept in a HashSet, so their order is not preserved.
   */
  public void addCondition(String aPropertyName, ListCondition.Operator aOperator, String aVal)
  {
    if (aOperator == ListCondition.Operator.IN)
    {
      throw new IllegalArgumentException("using wrong method to add an \"in\" list criterion");
    }

    if (mConditions == null)
    {
      mConditions = new HashSet();
    }

    mConditions.add(new ListConditionImpl(aPropertyName, aOperator, aVal));
  }

  public void addLikeCondition(String aPropertyName, String aVal)
  {
    addCondition(aPropertyName, ListCondition.Operator.LIKE, aVal);
  }

  public void addNotLikeCondition(String aPropertyName, String aVal)
  {
    addCondition(aPropertyName, ListCondition.Operator.NOT_LIKE, aVal);
  }

  public void addEqualsCondition(String aPropertyName, String aVal)
  {
    addCondition(aPropertyName, ListCondition.Operator.EQUALS, aVal);
  }

  /**
   * The values go into a HashSet, so repeated values are stored once. Passing no values stores an
   * IN condition with an empty set.
   */
  public void addInCondition(String aPropertyName, String... aVals)
  {
    if (mConditions == null)
    {
      mConditions = new HashSet();
    }

    Collection vals = new HashSet();
    for (int valIdx = 0; valIdx < aVals.length; valIdx ++)
    {
      vals.add(aVals[valIdx]);
    }
    mConditions.add(new ListConditionImpl(aPropertyName, ListCondition.Operator.IN, vals));
  }

  public boolean checkSecurity()
  {
    return mCheckSecurity;
  }

  /**
   * Creates a new packager on each call, tied to this specification and its database.
   */
  public ResultIteratorResultPackager getResultIteratorPackager()
  {
    return new ResultIteratorResultPackagerImpl(this, mDB, false);
  }

  public ClassDefinition getResultClass()
  {
    return mInstanceClass;
  }

  public boolean getNotOrderByHandle() { return false; }

  public boolean runAsReadOnlyUser()
  {
    return false;
  }

  /**
   * Always throws, because this specification has no database-name override.
   */
  public String getOverrideDbName() {
    throw new IllegalStateException("This list specification does not support an override Data-Admin-DB-Name");
  }

  @Override
  public void setFetchSize(int aFetchSize) {
    fetchSize = aFetchSize;
  }

  /**
   * Only -1 is mapped to 0. Any other value, including other negative numbers, is returned
   * unchanged.
   */
  @Override
  public int getFetchSize() {
    // -1 is reported as 0
    if (fetchSize == -1) {
      return 0;
    } else {
      return fetchSize;
    }
  }

  @Override
  public void setOptimizeForLargeResults(boolean optimizeForLargeResults) {
    this.optimizeForLargeResults = optimizeForLargeResults;
  }

  @Override
  public boolean isOptimizeForLargeResults() {
    return optimizeForLargeResults;
  }

}
