package com.lanritec.belvarex.engine.database;

import com.lanritec.belvarex.engine.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.engine.clipboard.StreamPageImpl;
import com.lanritec.belvarex.engine.pal.PALCount;
import com.lanritec.belvarex.engine.pal.PALImpl;
import com.lanritec.belvarex.engine.pal.PALStatistic;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.WrongModeException;
import com.lanritec.belvarex.pub.database.BadInputException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Represents a list specification that is described by a list page.
 */

final class PageListSpecification extends ConditionListSpecification
{
  public static final String COPYRIGHT =
 "Copyright (c) 2003  Example Vendor";

  public final static String VERSION = ModuleVersion.register("$Id: PageListSpecification.java,v 1.20 2006/04/26 21:10:32 devuser Exp $");
  private static final LogHelper oLog = new LogHelper(PageListSpecification.class);

  /**
   * The list page that this instance is a decoration on.
   */
  private final ClipboardPage mListPage;

  /**
   * The instance class that the list is being done on.
   */
  private final ClassDefinitionImpl mInstanceClass;

  /**
   * Null unless the list is a list of concrete instances which are 
   * forced to be of a specified concrete type.
   */
  private ClassDefinitionImpl mObjectClass = null;

  /**
   * The conditions to be applied to the list.
   */
  private Collection mConditions = new ArrayList();
  
  /**
   * A flag indicating whether or not to perform a security check upon
   * listing
   */
  private final boolean mPerformSecurityChecking;
    
  /**
   * Creates a PageListSpecification which will decorate the passed in Page
   *
   * @param aListPage            The page that contains the list information
   * @param aPerformSecurityChecking a flag indicating whether or not
   *   the list should be done with automatic security checking.
   * @param aRecordPALStats      a flag indicating whether or not PAL
   *   statistics should be recorded for the list.
   * @param aDB                  The database to get information from
   * @throws DatabaseException   There is a problem accessing information from
   *      the database
   * @throws BadInputException   There is a problem with the input to the list
   *      call.  
   */
  PageListSpecification(ClipboardPage aListPage,
                        boolean aPerformSecurityChecking,
                        boolean aRecordPALStats,
                        DatabaseImpl aDB)
                                                 throws DatabaseException
  {
    // The three count arrays are positional: unfiltered stream, filtered stream, then no stream,
    // first for whole lists and then for rows. Reordering either array would credit statistics to
    // the wrong counter.
    super(aDB,
          new PALCount[] {
            (PALCount) ((PALImpl) aDB.getThread().
                getPAL()).
                    getStatVal(PALStatistic.oListWithUnfilteredStreamCount),
            (PALCount) ((PALImpl) aDB.getThread().
                getPAL()).
                    getStatVal(PALStatistic.oListWithFilteredStreamCount),
            (PALCount) ((PALImpl) aDB.getThread().
                getPAL()).getStatVal(PALStatistic.oListWithoutStreamCount)
          },
          new PALCount[] {
            (PALCount) ((PALImpl) aDB.getThread().
                getPAL()).
                    getStatVal(PALStatistic.oListRowWithUnfilteredStreamCount),
            (PALCount) ((PALImpl) aDB.getThread().
                getPAL()).
                    getStatVal(PALStatistic.oListRowWithFilteredStreamCount),
            (PALCount) ((PALImpl) aDB.getThread().
                getPAL()).getStatVal(PALStatistic.oListRowWithoutStreamCount)
          },
          aRecordPALStats);
    try
    {
      mPerformSecurityChecking = aPerformSecurityChecking;
      mListPage = aListPage;
      String listClassName = mListPage.getString("pyObjClass");
      // An empty class name is rejected before the class map lookup, so a list page with no class
      // is reported as bad input.
      if ( listClassName.equals("") )
      {
        throw new BadInputException(
          "the list page does not contain a class property (pyObjClass)");
      }
      mInstanceClass = (ClassDefinitionImpl)
                            ClassMap.getClassMap().getDef(listClassName);
      // This assigns a field declared in the superclass; its value is read later when choosing
      // which result property the packager fills.
      mUseLightweightList = StringUtils.interpretBoolean(mListPage.
            getString("pyReturnLightweightResults"));    
      // if the list class is not concrete (neither instantiatable or Code-)
      // then it cannot be performed on
      if (!mInstanceClass.canWriteInstances())
      {
        if (!mInstanceClass.isConcrete())
        {
          throw new BadInputException(
              "Trying to perform a list on abstract class " +
              mInstanceClass.getName());
        }
        else
        {
          ClassDefinition baseClass =
              ClassMap.getClassMap().getBaseClass(mInstanceClass);
          String baseClassName = baseClass.getName();
          if (baseClassName.equals("Embed-") ||
              baseClassName.equals("Code-"))
          {
            throw new BadInputException(
                "Trying to perform a list on a class that descends from" +
                " class "  + baseClass +": "+ mInstanceClass.getName());
          }
        }
      }
      Iterator conditionIter = aListPage.getProperty("pyCondition").iterator();
      while (conditionIter.hasNext())
      {
        ClipboardPage conditionPage = ((ClipboardProperty) conditionIter.
            next()).getPageValue();
        
        String propertyName = conditionPage.getString("pyConditionFieldName");
        // Condition rows with no field name are skipped without a warning.
        if (propertyName.equals("")) continue; // a blank line in the Form
        
        String operationName = conditionPage.getString("pyConditionOperation");
        // An operator that does not parse is logged and the condition dropped rather than failing
        // the whole list.
        ListCondition.Operator operation = ListCondition.Operator.parse(operationName);
        if (operation == null)
        {
          oLog.warn("The list has an invalid property condition operation: \""+
                    operationName +"\"; the condition will be ignored.");
          continue;
        }
                
        // Only the first equality condition on pyClassName in an inherited list is turned into the
        // forced object class. It is not added to mConditions. A later matching condition sees
        // mObjectClass already set and falls through to the ordinary branch.
        if (propertyName.equals("pyClassName") && 
            aListPage.getString("pyInheritedList").equals("true") && 
            operation == ListCondition.Operator.oEquals &&
            mInstanceClass.usesInheritance() &&
            mObjectClass == null)
        {
          ClipboardProperty conditionValProperty = 
              conditionPage.getProperty("pyConditionValue1");
          String objectClassName = conditionValProperty.getStringValue();
          mObjectClass = (ClassDefinitionImpl) 
              ClassMap.getClassMap().getDef(objectClassName);
        }
        else if (operation == ListCondition.Operator.oIn)
        {
          ClipboardProperty conditionValProperty = 
            conditionPage.getIfPresent("pyConditionValueList");
          if ( conditionValProperty == null )
          {
            oLog.warn("Encountered a list with an \"in\" condition but " +
                "with no values; the condition will be ignored");
            continue;
          }
          Collection inVals = new ArrayList();
          Iterator inValIter = conditionValProperty.iterator();
          // Values are kept as strings in the order the list property gives them. Duplicates are
          // kept.
          while (inValIter.hasNext())
          {
            ClipboardProperty valProperty = (ClipboardProperty) inValIter.next();
            inVals.add(valProperty.getStringValue());
          }

          mConditions.add(new ListCondition(propertyName, operation, inVals));
        }
        else
        {
          ClipboardProperty conditionValProperty = 
            conditionPage.getProperty("pyConditionValue1");

          mConditions.add(new ListCondition(propertyName,
                operation,
                conditionValProperty.getStringValue()));
        }
      }
      
      String listName = aListPage.getString("pyListName");
      ClipboardPage listDefPage = null;
      // A named list definition is loaded from the Rule-Obj-List class and keyed by the list class
      // and list name. It is then attached to the list page as pyListDef, which is what
      // getOutputProperties reads.
      if ( listName.length() > 0 )
      {
        ClipboardPage listDefKeys = ClipboardPageFactory.acquire();
        listDefKeys.putString("pxObjClass", "Rule-Obj-List");
        listDefKeys.putString("pyClassName", listClassName);
        listDefKeys.putString("pyListName", listName);
        try
        {
          // Both a database failure and a missing definition surface as BadInputException, so
          // callers see a single error type for a bad list name.
          listDefPage = aDB.open(listDefKeys, false);
        }
        catch ( DatabaseException ex )
        {
          throw new BadInputException(ex,
              "cannot open list definition page " + listClassName +
              "." + listName + ": " + ex.getMessage());
        }
        if ( listDefPage == null )
        {
          throw new BadInputException("the list definition " + listClassName +
            "." + listName + " is not defined.");
        }
        aListPage.putPage("pyListDef", listDefPage);
      }
    }
    catch (WrongModeException ex)
    {
      throw new BadInputException(ex, "invalid input on a list page");
    }    
  }

  /**
   * Gets the class definition of the class on which the list will be performed.
   *
   * @return  The defintion of the instance class.
   */
  public ClassDefinition getInstanceClass()
  {
    return mInstanceClass;
  }

  /**
   * Gets the class definition of the forced Object class (if the instance
   * class is subject to concrete inheritance).
   *
   * @return  The defintion of the Object class, or null if the
   *      the instance class is not subject to concrete inheritance or is
   *      a list of all Objects of a given type.
   */
  public ClassDefinitionImpl getObjectClass()
  {
    return mObjectClass;
  }
    
  /**
   * A method indicating that this list will return every class within a class
   * group if the instance class is the head class of class group.
   *
   * @return  A flag indicating whether or not the list will return
   *     every class of a class group when executed on the head of that
   *     class group.
   */
  public boolean listsEntireClassGroup()
  {
    // Both the page flag and the head-of-group status must hold. Setting the flag on a class that
    // is not a group head has no effect.
    return mListPage.getString("pyGetClassGroupIfHead").equals("true") &&
           mInstanceClass.isHeadOfClassGroup();
  }
  
  /**
   * Gets an iterator over the properties that have been selected as output
   * fields for this list.
   *
   * @return  An iterator containing String instances.  Each string contains
   *      the name of a field (which may be qualified) that has been selected for
   *      output on the list.  The fields may not exist on the result.  Can
   *      return null if there are no fields
   */
  public Iterator getOutputProperties()
  {
    // When no list definition was attached in the constructor, this returns null rather than an
    // empty iterator.
    ClipboardProperty listDefProperty = mListPage.getIfPresent("pyListDef");
    if ( listDefProperty != null )
    {
      ClipboardPage listDefPage = listDefProperty.getPageValue();
      ClipboardProperty listProperties = listDefPage.getProperty("pyLines");
      final Iterator propertyIter = listProperties.iterator();
      return new Iterator()
      {
        // Look-ahead: the next non-blank field name is fetched up front, so hasNext can answer
        // without consuming anything. Blank pyLinesFieldName rows are skipped.
        Object mNext = findNext();
        public boolean hasNext()
        {
          return (mNext != null);
        }
        public Object next()
        {
          if (mNext == null) throw new NoSuchElementException();
          Object next = mNext;
          mNext = findNext();
          return next;
        }
        public void remove()
        {
          throw new UnsupportedOperationException();
        }
        Object findNext()
        {
          while (propertyIter.hasNext())
          {
            ClipboardPage propertyPage = ((ClipboardProperty) propertyIter.
                  next()).getPageValue();
            String qualifiedPropertyName = 
                  propertyPage.getString("pyLinesFieldName");
            if (!qualifiedPropertyName.equals(""))
            {
              return qualifiedPropertyName;
            }
          }
          return null;
        }
      };
    }
    else
    {
      return null;
    }
  }


  /**
   * Gets the maximum number of results that should be returned from the list.
   *
   *  @return The maximum number of result rows to return.
   */
  public int getMaxResultCount()
  {
    // Defaults to 50 when pyMaxRecords is absent, negative, not scalar or not numeric. An empty
    // value gives 0, which means no limit.
    int maxResultCount = 50;
    ClipboardProperty maxResultCountProperty = mListPage.getIfPresent("pyMaxRecords");
    if ( maxResultCountProperty != null )
    {
      String maxResultCountVal = "";
      try
      {
        maxResultCountVal = maxResultCountProperty.getStringValue();
        if ( maxResultCountVal.equals("") )
        {
          maxResultCount = 0;
        }
        else
        {
          maxResultCount = Integer.parseInt(maxResultCountVal);
          if ( maxResultCount < 0 )
          {
            oLog.warn("The maximum result count property of the list " +
                      "page is negative--it will be ignored.");
            maxResultCount = 50;
          }
        }
      }
      catch (WrongModeException wrongModeEx)
      {
        oLog.warn("The maximum result count property of the list " +
                  "page is not scalar--it will be ignored.");
      }
      catch (NumberFormatException numberFormat)
      {
        oLog.warn("The value of the maximum result count property on " +
                  "the list page is not a number (" +
                  maxResultCountVal+")--it will be ignored.");
      }
    }
    return maxResultCount;
  }
  
  
  /**
   * An accessor method to retrieve the maximum number of rows to consider
   * from a list request.  This value is determined based upon any properties
   * of the list.
   *
   * @param aListInfo  Information about the list itself
   * @return The maximum number of rows to retrieve from the database.  A 
   *   value of 0 means unlimited.
   */
  public int getMaxRowsFromDB(ListInformation aListInfo) 
                                                     throws DatabaseException
  {
    int maxResultCount = getMaxResultCount();
    
    int maxRows = 0;
      
    // if there are no post query conditions and there is a result limit
    // set the max number of rows to consider to be the result limit plus
    // one (the plus one is so to allow us to tell if there are more
    // rows).
    if ( (getPostQueryConditionList(aListInfo).size() == 0) &&
         (maxResultCount > 0) )
    {
      maxRows = maxResultCount + 1;
    }
    
    return maxRows;
  }

  
  /**
   * Gets the key string that indicates the beginning of the list.
   *
   * @return  The key of the beginning point.  Specifying a null means to start
   *      at the beginning.
   */
  public String getStartHandle()
  {
    // Paging resumes from pxNextKey only when the previous page set pxMore to "true". These values
    // are written by PageResultPackager.packageResults.
    if ( mListPage.getString("pxMore").equals("true") )
    {
      return mListPage.getString("pxNextKey");
    }
    else
    {
      return null;
    }
  }


  /**
   * Gets an iterator over the conditions that have been specified for this
   * list.
   *
   * @return  An iterator containing ListCondition instances.
   */
  public Iterator getConditions()
  {
    return mConditions.iterator();
  }


  /**
   * Gets an iterator over the property names that have been specified for
   * sorting this list.  The iterator will reflect the priority of sorting,
   * i.e. the first item in the iterator is considered to be of the highest
   * priority (sorting should be done with that property first and from there
   * if there is ties, they should be broken by the second property in the list
   * and so on and so forth).
   *
   *@return An iterator of SortOrder objects in order of priority of sort
   */
  public Iterator getSortProperties()
  {
    ClipboardProperty orderByProperty = mListPage.getIfPresent("pyOrderBy");
    if (orderByProperty == null)
    {
      return null;
    }
    // Only a page list ('L') is accepted as the sort order. Any other mode is logged and sorting
    // is skipped.
    if (orderByProperty.getMode() == 'L')
    {
      final Iterator orderByPropertyIterator = orderByProperty.iterator();
      return new Iterator()
      {
        // Uses the same look-ahead pattern as getOutputProperties. Entries with a blank
        // pyColumnName are skipped.
        ClipboardPage mNext = findNext();
        private ClipboardPage findNext()
        {
          while (orderByPropertyIterator.hasNext())
          {
            ClipboardProperty orderSpecifierProperty = 
              (ClipboardProperty) orderByPropertyIterator.next();
            ClipboardPage orderSpecifierPage = 
              orderSpecifierProperty.getPageValue();
            String propertyName =
              orderSpecifierPage.getString("pyColumnName");
            if (!propertyName.equals(""))
            {
              return orderSpecifierPage;
            }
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
          String propertyName =
            next.getString("pyColumnName");
          String direction =
            next.getString("pyDirection");
          // Only the first letter of pyDirection is checked, without regard to case. Any value
          // starting with "d" is descending; empty or other values are ascending.
          if ( (direction.length() >= 1) && 
               StringUtils.toUpperCase(null, direction.substring(0, 1)).equals("D") )
          {
            return new SortOrder(propertyName, SortOrder.Direction.oDescending);
          }
          else
          {
            return new SortOrder(propertyName, SortOrder.Direction.oAscending);
          }
        }
        public void remove()
        {
          throw new UnsupportedOperationException();
        }
      };
    }
    else
    {
      oLog.warn("The \"order by\" property (pyOrderBy) in this list page " +
                "is not a page list.  It will be ignored.");
      return null;
    }
  }

  /**
   * Gets a flag indicating whether or not the list should be done with
   * automatic security.
   *
   * @return  a flag indicating whether or not
   *   the list should be done with automatic security checking.
   */
  public boolean checkSecurity()
  {
    return mPerformSecurityChecking;
  }

  /**
   * Gets the specification's page result packager.
   *
   * @return A result packager for this specification
   */
  PageResultPackager getPageResultPackager() throws DatabaseException
  {
    PageResultPackager packager;
    String groupRules = mListPage.getString("pyGroupRules");
    if (groupRules.equals("true"))
    {
      // Grouping applies only to rule-resolved classes. Otherwise a warning is logged and the
      // plain packager is used.
      if (getInstanceClass().usesRuleResolution())
      {
        packager = new GroupedPageResultPackager(this, mListPage, mDB);
      }
      else
      {
        oLog.warn(
            "\"Group rules\" is specified in a list specification for " +
            "a list on a non-Rule-resolved class (" +
            getInstanceClass().getName() + ")");
        packager = new PageResultPackager(this, mListPage, mDB);
      }
    }
    else
    {
      packager = new PageResultPackager(this, mListPage, mDB);
    }
    return packager;
  }  
  
    
  /**
   * Gets a packager for the result iterator response to a list specification.
   *
   * @return A ResultIteratorResultPackager for the list results
   */
  ResultIteratorResultPackager getResultIteratorResultPackager()
  {
    // The last argument tells the packager whether the list page is a stream page.
    return new ResultIteratorResultPackager(this, mDB,
                          (mListPage instanceof StreamPageImpl));
  }
  
  /**
   * Gets the list class for the specification.
   *
   * @return The specific result class for this list.
   */
  public ClassDefinition getResultClass()
  {
    return mInstanceClass;
  }
}
