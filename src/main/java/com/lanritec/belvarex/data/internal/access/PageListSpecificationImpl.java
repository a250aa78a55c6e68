/*
 * Turns a clipboard list page into a list query specification that the database list code reads
 * through the getters. The constructor does all validation and parsing up front: it resolves the
 * listed class, converts the pyCondition entries into mConditions or into an object-class filter,
 * and opens or builds the list definition. It then stores that definition back on the caller's
 * page as pyListDef. The getters read mostly from mListPage, so the page is shared state and
 * changes to it after construction show through. getOutputProperties depends on the pyListDef the
 * constructor put there.
 */
package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.access.ListCondition;
import com.lanritec.belvarex.data.external.access.ListInformationAPI;
import com.lanritec.belvarex.data.external.access.PageListSpecification;
import com.lanritec.belvarex.data.external.access.SortOrder;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.data.internal.DataProviderBridge;
import com.lanritec.belvarex.data.internal.clipboard.ClipboardPageFactoryImpl;
import com.lanritec.belvarex.monitor.external.pal.IPAL;
import com.lanritec.belvarex.monitor.external.pal.PALCount;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.ResultIteratorResultPackager;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.WrongModeException;
import com.lanritec.belvarex.pub.database.BadInputException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

public final class PageListSpecificationImpl extends ConditionListSpecificationImpl implements PageListSpecification
{
  private final static String VERSION = ModuleVersion.register("$Id: PageListSpecificationImpl.java 182112 2016-03-16 14:15:05Z DevUser $");

  private static final LogHelper oLog = new LogHelper(PageListSpecificationImpl.class);

  private final ClipboardPage mListPage;

  private final EngineClassDefinition.I mInstanceClass;

  /**
   * Set only from a pyClassName EQUALS condition on an inherited list; stays null otherwise.
   */
  private EngineClassDefinition.I mObjectClass = null;

  /**
   * Conditions kept from pyCondition, in page order; a condition converted into mObjectClass is
   * never added here.
   */
  private Collection mConditions = new ArrayList();

  public PageListSpecificationImpl(ClipboardPage aListPage,
                                   boolean aPerformSecurityChecking, boolean aRecordPALStats,
                                   EngineDatabase aDB)
          throws DatabaseException
  {
    // Two arrays of three PAL counters are passed, list-level then row-level, each ordered
    // unfiltered stream, filtered stream, without stream. When the database has no thread, both
    // arrays hold three nulls instead.
    super(aDB, aDB.getThread()==null ? new PALCount[3] : new PALCount[] {(PALCount)
            ((IPAL)aDB.getThread().getPAL())
            .getStatVal(PREngineProvider.getMon().getPALStatFinder().getListWithUnfilteredStreamCount()),
            (PALCount)((IPAL)aDB.getThread().getPAL())
                    .getStatVal(PREngineProvider.getMon().getPALStatFinder().getListWithFilteredStreamCount()),
            (PALCount)((IPAL)aDB.getThread().getPAL())
                    .getStatVal(PREngineProvider.getMon().getPALStatFinder().getListWithoutStreamCount())},
            aDB.getThread()==null ? new PALCount[3] : new PALCount[] {(PALCount)
            ((IPAL)aDB.getThread().getPAL())
            .getStatVal(PREngineProvider.getMon().getPALStatFinder().getListRowWithUnfilteredStreamCount()),
            (PALCount)((IPAL)aDB.getThread().getPAL())
                    .getStatVal(PREngineProvider.getMon().getPALStatFinder().getListRowWithFilteredStreamCount()),
            (PALCount)((IPAL)aDB.getThread().getPAL())
                    .getStatVal(PREngineProvider.getMon().getPALStatFinder().getListRowWithoutStreamCount())},
            aRecordPALStats);
    try
    {
      mPerformSecurityChecking = aPerformSecurityChecking;
      mListPage = aListPage;

      // Read once here; later edits to pyNoOrderByDefaultHandle on the page do not change
      // getNotOrderByHandle.
      mNotOrderByHandle = mListPage.getBoolean("pyNoOrderByDefaultHandle");

      String listClassName = aListPage.getString("pyObjClass");
      // The class name is required, and an empty value rejects the whole page before any class
      // lookup.
      if (listClassName.equals("")) throw new BadInputException("the list page does not contain a class property (pyObjClass)");

      mInstanceClass = DataProviderBridge.get().getClassMap().getDef(listClassName);

      mUseLightweightList = StringUtils.interpretBoolean(mListPage.getString("pyReturnLightweightResults"));

      // Only the presence of the pyMapping key matters, not its value or mode.
      if (mListPage.containsKey("pyMapping"))
        mUseVirtualList = true;
      else
        mUseVirtualList = false;

      // These checks apply only to classes that cannot write instances; such a class must be
      // concrete and must not descend from Embed- or Code-.
      if (!mInstanceClass.canWriteInstances())
      {
        if(!mInstanceClass.isConcrete())
        {
          throw new BadInputException("Trying to perform a list on abstract class " + mInstanceClass.getName());
        }
        ClassDefinition baseClass = DataProviderBridge.get().getClassMap().getBaseClass(mInstanceClass);
        String baseClassName = baseClass.getName();
        if (baseClassName.equals("Embed-") || baseClassName.equals("Code-"))
          throw new BadInputException("Trying to perform a list on a class that descends from class " +
            baseClass + ": " + mInstanceClass.getName());
      }

      // Each entry is an embedded condition page. An entry with an empty field name is skipped
      // silently, while one whose operator fails to parse is logged and skipped.
      Iterator conditionIter = aListPage.getProperty("pyCondition").iterator();

      while (conditionIter.hasNext())
      {
        ClipboardPage conditionPage = ((ClipboardProperty)conditionIter.next()).getPageValue();

        String propertyName = conditionPage.getString("pyConditionFieldName");
        if (propertyName.equals("")) continue;

        String operationName = conditionPage.getString("pyConditionOperation");
        ListCondition.Operator operation = ListCondition.Operator.parse(operationName);
        if (operation == null)
        {
          oLog.warn("The list has an invalid property condition operation: \"" + operationName + "\"; the condition will be ignored.");
          continue;
        }

        // Only the first pyClassName EQUALS condition on an inherited list of an inheritance-using
        // class becomes mObjectClass. Because of the mObjectClass == null test, a second such
        // condition falls through to the final branch and is kept as an ordinary condition.
        if (propertyName.equals("pyClassName") &&
          aListPage.getString("pyInheritedList").equals("true") &&
          operation == ListCondition.Operator.EQUALS &&
          mInstanceClass.usesInheritance() &&
          mObjectClass == null)
        {
          ClipboardProperty conditionValProperty = conditionPage.getProperty("pyConditionValue1");
          String objectClassName = conditionValProperty.getStringValue();
          mObjectClass = DataProviderBridge.get().getClassMap().getDef(objectClassName);

          // Strip this condition from the list specification.
          continue;
        }
        else if (operation == ListCondition.Operator.IN)
        {
          // An IN condition reads its values from a list property rather than pyConditionValue1. A
          // missing list drops the condition, but a present, empty list still yields a condition
          // with no values.
          ClipboardProperty conditionValProperty = conditionPage.getIfPresent("pyConditionValueList");
          if (conditionValProperty == null)
          {
            oLog.warn("Encountered a list with an \"in\" condition but with no values; the condition will be ignored");
            continue;
          }
          Collection inVals = new ArrayList();
          Iterator inValIter = conditionValProperty.iterator();
          while (inValIter.hasNext())
          {
            ClipboardProperty valProperty = (ClipboardProperty)inValIter.next();
            inVals.add(valProperty.getStringValue());
          }

          mConditions.add(new ListConditionImpl(propertyName, operation, inVals));
        }
        else
        {
          // Every other operator takes its single value from pyConditionValue1 as a string.
          ClipboardProperty conditionValProperty = conditionPage.getProperty("pyConditionValue1");
          mConditions.add(new ListConditionImpl(propertyName, operation, conditionValProperty.getStringValue()));
        }
      }

      // A non-empty pyListName names a Rule-Obj-List rule, keyed by the listed class and the list
      // name, that supplies the output columns.
      String listName = aListPage.getString("pyListName");
      ClipboardPage listDefPage = null;

      if (listName.length() > 0)
      {
        ClipboardPage listDefKeys = ClipboardPageFactoryImpl.acquire();
        listDefKeys.putString("pxObjClass", "Rule-Obj-List");
        listDefKeys.putString("pyClassName", listClassName);
        listDefKeys.putString("pyListName", listName);

        try
        {
          // Database errors and a null result are both reported as BadInputException, so a missing
          // definition never reaches the getters.
          listDefPage = aDB.open(listDefKeys,
            false);
        }
        catch (DatabaseException ex)
        {
          throw new BadInputException(ex,
            "cannot open list definition page " + listClassName + "." + listName +
              ": " + ex.getMessage());
        }

        if (listDefPage == null)
          throw new BadInputException("the list definition " + listClassName + "." + listName + " is not defined.");

        // If we are resolving rules, then make sure we have all required properties below the leafmost class
        if (aListPage.getBoolean("pyRuleResolveResults"))
        {
          // First, make a set of the properties displayed by the user's list definition page
          ClipboardProperty listProperties = listDefPage.getProperty("pyLines");
          // The field names already on pyLines are collected into a set, so that
          // RuleResolutionProperties returns only the properties still missing.
          Iterator propertyIter = listProperties.iterator();
          Set<String> selectedProperties = new HashSet<String>( listProperties.size() );
          while (propertyIter.hasNext())
          {
            ClipboardPage propertyPage = ((ClipboardProperty)propertyIter.next()).getPageValue();
            selectedProperties.add(propertyPage.getString("pyLinesFieldName"));
          }

          Set<String> propertiesNeededForRuleResolution = RuleResolutionProperties.allNotOnList(selectedProperties,
            mInstanceClass.usesInheritance(), true);

          // When the definition uses mappings, the missing properties are appended as
          // Embed-ReportMapping rows; otherwise they are appended as Embed-ListFields rows on
          // pyLines. Either way the opened definition page is modified in place, and if pyLines
          // already names every required property nothing is added.
          ClipboardProperty mappings = listDefPage.containsKey("pyMapping") ? listDefPage.getProperty("pyMapping") : null;
          for (String propertyName : propertiesNeededForRuleResolution)
          {
            ClipboardPage listFieldPage = ClipboardPageFactoryImpl.acquire();
            if(mappings == null)
            {
              listFieldPage.putString("pxObjClass", "Embed-ListFields");
              listFieldPage.putString("pyLinesFieldName", propertyName);

              listProperties.add(listFieldPage);
            }
            else
            {
              listFieldPage.putString("pxObjClass", "Embed-ReportMapping");
              listFieldPage.putString("pyPropertyName",propertyName);
              listFieldPage.putString("pyClassName", "Rule-Obj-Property");

              mappings.add(listFieldPage);
            }

          }

        }

        // Storing the definition on the caller's page is what lets getOutputProperties find the
        // columns later.
        aListPage.putPage("pyListDef", listDefPage);
      }
      else if (aListPage.getBoolean("pyRuleResolveResults"))
      {
        // With no named list, rule resolution still needs columns, so a generated definition
        // carrying all the required properties is used.
        aListPage.putPage("pyListDef",
          RuleResolutionProperties.getRuleObjListPageWithAllProperties(mInstanceClass.usesInheritance(), true));
      }
    }
    catch (WrongModeException ex)
    {
      // A property read in the wrong mode anywhere above is reported as bad input, wrapping the
      // original exception.
      throw new BadInputException(ex, "invalid input on a list page");
    }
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
    // Both the page flag, which must be exactly "true", and the class being a group head are
    // required.
    return mListPage.getString("pyGetClassGroupIfHead").equals("true") &&
      mInstanceClass.isHeadOfClassGroup();
  }

  /**
   * Returns null rather than an empty iterator when no pyListDef exists, that is, when the
   * constructor found no list name and no rule resolution. The iterator reads pyLines lazily and
   * skips rows with an empty field name.
   */
  public Iterator getOutputProperties()
  {
    ClipboardProperty listDefProperty = mListPage.getIfPresent("pyListDef");
    if (listDefProperty != null)
    {
      ClipboardPage listDefPage = listDefProperty.getPageValue();
      ClipboardProperty listProperties = listDefPage.getProperty("pyLines");
      Iterator propertyIter = listProperties.iterator();

      return new Iterator()
      {
        // The field initializer prefetches the first name, so hasNext is only a null test, and
        // each next call fetches one name ahead.
        String mNext = findNext();

        public boolean hasNext() { return mNext != null; }
        public Object next()
        {
          if (mNext == null) throw new NoSuchElementException();
          Object next = mNext;
          mNext = findNext();
          return next;
        }
        public void remove() { throw new UnsupportedOperationException(); }

        String findNext()
        {
          while (propertyIter.hasNext())
          {
            ClipboardPage propertyPage = ((ClipboardProperty)propertyIter.next()).getPageValue();
            String qualifiedPropertyName = propertyPage.getString("pyLinesFieldName");
            if (!qualifiedPropertyName.equals("")) return qualifiedPropertyName;
          }
          return null;
        }
      };
    }

    return null;
  }

  public int getMaxResultCount()
  {
    // Defaults to 50 when pyMaxRecords is absent, negative, not scalar, or not a number, while an
    // empty value gives 0. For example, "200" gives 200, "-5" gives 50, "abc" gives 50 and ""
    // gives 0.
    int maxResultCount = 50;

    ClipboardProperty maxResultCountProperty = mListPage.getIfPresent("pyMaxRecords");
    if (maxResultCountProperty != null)
      try
      {
        String maxResultCountVal = maxResultCountProperty.getStringValue();
        if (maxResultCountVal.equals(""))
          maxResultCount = 0;
        else
        {
          // If parseInt throws, maxResultCount still holds the default 50, so the
          // NumberFormatException handler does not need to reset it.
          maxResultCount = Integer.parseInt(maxResultCountVal);
          if (maxResultCount < 0)
          {
            oLog.warn("The maximum result count property of the list page is negative--it will be ignored.");
            maxResultCount = 50;
          }
        }
      }
      catch (WrongModeException wrongModeEx)
      {
        oLog.warn("The maximum result count property of the list page is not scalar--it will be ignored.");
      }
      catch (NumberFormatException numberFormat)
      {
        oLog.warn("The value of the maximum result count property on the list page is not a number (" + maxResultCountProperty.getStringValue() + ")--it will be ignored.");
      }

    return maxResultCount;
  }

  public int getMaxRowsFromDB(ListInformationAPI.I aListInfo) throws DatabaseException
  {
    int maxResultCount = getMaxResultCount();
    int maxRows = 0;

    // A positive row cap is passed to the database only when there are no post-query conditions.
    // In that case the cap is one more than the result limit, so a limit of 50 gives 51. In every
    // other case, including a limit of 0, the method returns 0.
    if (getPostQueryConditionList(aListInfo).size() == 0)
      if (maxResultCount > 0) maxRows = maxResultCount + 1;

    return maxRows;
  }

  public String getStartHandle()
  {
    // The continuation key is returned only when pxMore is exactly "true"; otherwise the list
    // starts from the beginning.
    if (mListPage.getString("pxMore").equals("true"))
      return mListPage.getString("pxNextKey");
    else
      return null;
  }

  public Iterator getConditions()
  {
    return mConditions.iterator();
  }

  public Iterator getSortProperties()
  {
    // An absent pyOrderBy gives null. A pyOrderBy that is not a page list (mode 'L') is logged and
    // also gives null.
    ClipboardProperty orderByProperty = mListPage.getIfPresent("pyOrderBy");
    if (orderByProperty == null) return null;

    if (orderByProperty.getMode() == 'L')
    {
      final Iterator orderByPropertyIterator = orderByProperty.iterator();

      return new Iterator()
      {
        // Prefetches the first entry with a non-empty pyColumnName, skipping blank rows just as
        // getOutputProperties does.
        private ClipboardPage mNext = findNext();

        private ClipboardPage findNext()
        {
          while (orderByPropertyIterator.hasNext())
          {
            ClipboardProperty orderSpecifierProperty = (ClipboardProperty)orderByPropertyIterator.next();
            ClipboardPage orderSpecifierPage = orderSpecifierProperty.getPageValue();
            String propertyName = orderSpecifierPage.getString("pyColumnName");
            if (propertyName.equals("")) continue;
            return orderSpecifierPage;
          }
          return null;
        }

        public boolean hasNext()
        {
          return mNext != null;
        }

        public Object next()
        {
          if (mNext == null) throw new NoSuchElementException();
          ClipboardPage next = mNext;
          mNext = findNext();

          String propertyName = next.getString("pyColumnName");
          String direction = next.getString("pyDirection");
          //  Default direction is ascending
          if ((direction.length() >= 1) &&
              (StringUtils.toUpperCase(null, direction.substring(0, 1)).equals("D")) )
          {
            return new SortOrderImpl(propertyName, SortOrder.Direction.DESCENDING);
          }
          else
          {
            return new SortOrderImpl(propertyName, SortOrder.Direction.ASCENDING);
          }

        }

        public void remove()
        {
          throw new UnsupportedOperationException();
        }
      };
    }
    else
      oLog.warn("The \"order by\" property (pyOrderBy) in this list page is not a page list.  It will be ignored.");

    return null;
  }

  /**
   * Assigned once in the constructor from aPerformSecurityChecking.
   */
  private final boolean mPerformSecurityChecking;
  public boolean checkSecurity() { return mPerformSecurityChecking; }

  PageResultPackager getPageResultPackager() throws DatabaseException
  {
    String groupRules = mListPage.getString("pyGroupRules");
    PageResultPackager packager;
    // A grouped packager is chosen only when pyGroupRules is exactly "true" and the class uses
    // rule resolution. If grouping is requested for a class that does not use rule resolution, a
    // warning is logged and the plain packager is used instead.
    if (groupRules.equals("true"))
    {
      if (getInstanceClass().usesRuleResolution())
        packager = new GroupedPageResultPackager(this, mListPage, mDB);
      else
      {
        oLog.warn("\"Group rules\" is specified in a list specification for a list on a non-Rule-resolved class (" +
          getInstanceClass().getName() + ")");
        packager = new PageResultPackager(this, mListPage, mDB);
      }
    }
    else
      packager = new PageResultPackager(this, mListPage, mDB);

    return packager;
  }

  public ResultIteratorResultPackager getResultIteratorResultPackager()
  {
    return new ResultIteratorResultPackagerImpl(this, mDB, false);
  }

  public ClassDefinition getResultClass()
  {
    return mInstanceClass;
  }

  /**
   * Reflects whether the list page had a pyMapping key when this object was constructed.
   */
  public boolean isVirtualList()
  {
    return mUseVirtualList;
  }

  private final boolean mNotOrderByHandle;

  /**
   * This specification always runs with the normal database user.
   */
  public boolean runAsReadOnlyUser()
  {
    return false;
  }

  public String getOverrideDbName()
  {
    // Every call throws, so callers must not request an override database name from a page list
    // specification.
    throw new IllegalStateException("This list specification does not support an override Data-Admin-DB-Name");
  }

  /**
   * Value of pyNoOrderByDefaultHandle as read by the constructor.
   */
  public boolean getNotOrderByHandle()
  {
    return mNotOrderByHandle;
  }
}
