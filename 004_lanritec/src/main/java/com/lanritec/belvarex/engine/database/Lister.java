/*
 * Turns the selection criteria on a list page into condition entries appended to the page's
 * pyCondition list, each holding a field name, an operator and up to two values. The entry point,
 * convertListCriteria, takes one of two paths. Without a start page it bounds pzInsKey between
 * upper-cased, class-prefixed start and end keys. With a pyStartPage it splits the start, end,
 * like and in pages by whether each property is a column of the class table, and emits range,
 * like, in, equality and empty criteria through addListCriterion. The raw input pages are removed
 * from the list page once they are consumed.
 */
package com.lanritec.belvarex.engine.database;

import com.lanritec.belvarex.config.Settings;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.BadInputException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.Column;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Converts the criteria on a list page into condition entries
 * on that list page.
 */
final class Lister
{
  //--------------------------------------------------------------------------
  // Constant definitions
  /** copyright string */
  public static final String COPYRIGHT =
    "Copyright (c) 2003  Example Corp.";
  /** version string */
  public static final String VERSION =
    ModuleVersion.register("$Id: Lister.java,v 1.26 2007/01/02 20:11:36 devuser Exp $");
  /**
   * Shared logger, used here only to report which compatibility mode fillInStartAndEndPage runs
   * in.
   */
  private static final LogHelper oLog = new LogHelper(Lister.class);

  /**
   * Reads pyObjClass from the list page to look up the class definition, its table, the table
   * information and the class SQL, then appends criteria to the page. Throws
   * BadClassDefinitionException when the class is not defined. Throws BadInputException when a
   * handle list is asked for on an external table, or without pyEndKey.
   */
  static void convertListCriteria(
    DatabaseImpl aDB,
    ClipboardPage aListPage)
    throws BadClassDefinitionException, BadInputException, DatabaseException
  {
    //  get the class definition here
    String className = aListPage.getString("pyObjClass");
    ClassDefinition objClass =
      ClassMap.getClassMap().getDef(className);
    DatabaseTableImpl classTableName =
      ClassMap.getClassMap().getTableName(className, aDB);
    TableInformation classTableInfo =
      TableInformationMap.getDBTableMap()
      .get(classTableName, aDB);
    if (objClass == null)
    {
      throw (new BadClassDefinitionException(
        aListPage.getString("pyObjClass"),
        new StringBuffer()
          .append("problem doing a list: class \"")
          .append(aListPage.getString("pyObjClass"))
          .append("\" is not defined")
          .toString()));
    }
    // The class SQL is consulted only to decide whether the table is external, which rules out
    // listing by handle.
    ClassSQL listSQL =
      ClassMap.getClassMap().getSQL(
        className, aDB.getThread());
    // A start page selects criteria-based listing; without one the list is bounded by instance
    // handle.
    if (aListPage.containsKey("pyStartPage"))
    {
      setUpListFromStartAndEndPages(
        aListPage, objClass, classTableInfo, aDB);
    }
    // else the list by handle
    else
    { // if the db table maps to an external database
      if (listSQL.isExternal())
      {
        throw new BadInputException("Cannot perform a list on an External "
            + "table with no selection criteria.");
      }
      if (!aListPage.containsKey("pyEndKey"))
      {
        throw new BadInputException(
          "cannot perform a list by handle: "
          + "property pyEndKey is not on the list page");
      }
      // prefix the start and end key with the class name
      String startKey = new StringBuffer()
        .append(aListPage.getString("pyObjClass"))
        .append(" ")
        .append(aListPage.getString("pyStartKey"))
        .toString();
      // Both bounds are upper-cased with the class prefix included, so the pzInsKey range is built
      // from upper-case text.
      startKey = StringUtils.toUpperCase(null, startKey);
      String endKey = new StringBuffer()
        .append(aListPage.getString("pyObjClass"))
        .append(" ")
        .append(aListPage.getString("pyEndKey"))
        .toString();
      endKey = StringUtils.toUpperCase(null, endKey);
      // make sure that the start and end key contain a space
      if (startKey.indexOf(" ") < 0)
      {
        startKey = new StringBuffer()
          .append(startKey)
          .append(" ")
          .toString();
      }
      if (endKey.indexOf(" ") < 0)
      {
        endKey = new StringBuffer()
          .append(endKey)
          .append(" ")
          .toString();
      }
      // len is one more than the common length when the keys are equal in length, otherwise the
      // longer length. The "<=+" form is therefore chosen whenever the end key is not longer than
      // the start key. Example: "DATA-X A" and "DATA-X B" are both 8 characters, so len is 9, ekl
      // is less than 9 and "<=+" is used. An end key of "DATA-X BB" makes len 9 equal to ekl, so
      // plain "<=" is used.
      int skl = startKey.length(), ekl = endKey.length();
      int len = skl > ekl ? skl : ekl; // max len
      if (skl == ekl)
      {
        len += 1;
      }
      // The lower bound is always inclusive.
      addListCriterion(
        "pzInsKey", ">=", startKey, null, aListPage);
      if (ekl < len)
      {
        addListCriterion(
          "pzInsKey", "<=+", endKey, null, aListPage);
      }
      else
      {
        addListCriterion(
          "pzInsKey", "<=", endKey, null, aListPage);
      }
    } // end else for list by handle
  }

  /**
   * Builds criteria from the start, end, like and in pages. It first derives an instance-name
   * filter from key properties, then splits the bounds into column (exposed) and non-column
   * (unexposed) maps. Like and in values are then merged in, and the criteria are emitted in a
   * fixed order: report class, instance name, exposed ranges, like, in, order-by, unexposed
   * ranges. The order of the calls at the end is the order of the entries in pyCondition.
   */
  private static void setUpListFromStartAndEndPages(
    ClipboardPage aListPage, ClassDefinition aClass, 
    TableInformation aTableInfo, DatabaseImpl aDB)
  {
    boolean haveInsName = false;
    ClipboardPage specifiedStart = aListPage.getPage("pyStartPage");
    ClipboardPage specifiedEnd = aListPage.getPage("pyEndPage");
    String[] theInsName = null;
    Set keysInStartPage = new HashSet();
    // Only non-inherited lists get an instance-name filter. For inherited lists theInsName stays
    // null and haveInsName stays false, which the later filter step checks before using the array.
    if (!aListPage.getString("pyInheritedList").equals("true"))
    {
      // The array has one slot per key property, so getInsNameFilter can index it by key position.
      theInsName = new String[aClass.getKeyPropertyList().size()];
      haveInsName = getInsNameFilter(aClass, specifiedStart, specifiedEnd,
        theInsName, keysInStartPage);
    }
    // Four scratch maps from the thread collect per-property bounds. Exposed maps hold properties
    // that are columns of the class table; unexposed maps hold the rest.
    StringMap exposedStart = aDB.getThread().getPage(null);
    StringMap exposedEnd = aDB.getThread().getPage(null);
    StringMap unexposedStart = aDB.getThread().getPage(null);
    StringMap unexposedEnd = aDB.getThread().getPage(null);
    fillInStartAndEndPage(aListPage, aTableInfo, specifiedStart, specifiedEnd, 
      exposedStart, exposedEnd, unexposedStart, unexposedEnd);
    ClipboardPage like = aDB.getThread().getPage(null);
    if (aListPage.containsKey("pyLikePage"))
    {
      ClipboardPage specifiedLike = aListPage.getPage("pyLikePage");
      Iterator likeItr = specifiedLike.keySet().iterator();
      while (likeItr.hasNext())
      {
        String propName = (String)likeItr.next();
        if (propName.equals("pxErrorList") || propName.equals("pxObjClass"))
        {
          continue;
        }
        like.putString(propName, specifiedLike.getString(propName));
        // A non-blank like value supersedes a range whose start and end are both blank for the
        // same property. Without this removal, the exposed pair would later produce an "empty"
        // criterion alongside the like criterion.
        if (specifiedLike.getString(propName).length() > 0)
        {
          if (exposedStart.containsKey(propName) &&
            exposedEnd.containsKey(propName))
          {
            if (exposedStart.getString(propName).length() == 0 && 
              exposedEnd.getString(propName).length() == 0)
            {
              exposedStart.remove(propName);
              exposedEnd.remove(propName);
            }
          }
          if (unexposedStart.containsKey(propName) &&
            unexposedEnd.containsKey(propName))
          {
            if (unexposedStart.getString(propName).length() == 0 && 
              unexposedEnd.getString(propName).length() == 0)
            {
              unexposedStart.remove(propName);
              unexposedEnd.remove(propName);
            }
          }
        }
      }
    }
    // Removed whether or not it was present, so the list page no longer carries the raw like page
    // after conversion.
    aListPage.remove("pyLikePage");
    ClipboardPage inPage = aDB.getThread().getPage(null);
    ClipboardPage fin = aDB.getThread().getPage(null);
    // In values are honoured only for inherited lists. Properties that are table columns go to
    // inPage, which is the page turned into "in" criteria.
    if (aListPage.getString("pyInheritedList").equals("true") &&
      aListPage.containsKey("pyInPage"))
    {
      ClipboardPage theIn = aListPage.getPage("pyInPage");
      Iterator inItr = theIn.keySet().iterator();
      while (inItr.hasNext())
      {
        String propName = (String)inItr.next();
        if (propName.equals("pxErrorList") || propName.equals("pxObjClass"))
        {
          continue;
        }
        if (aTableInfo.getColumn(propName) != null)
        {
          inPage.putString(propName, theIn.getString(propName));
        }
        else
        {
          fin.putString(propName, theIn.getString(propName));
        }
      }
    }
    aListPage.remove("pyInPage");
    // Key properties found on the start page are dropped from all four range maps, because the
    // instance-name filter already covers them.
    if (haveInsName)
    {
      removeKeyPropertiesFromStartAndEndPages(
        specifiedStart, specifiedEnd, 
        keysInStartPage, exposedStart, exposedEnd, 
        unexposedStart, unexposedEnd);
    }
    addCriteriaForReportOnClass(aListPage);
    addCriteriaForInstanceNameFilter(aListPage, 
      aClass, haveInsName, theInsName);
    addCriteriaForExposedStartAndEndPages(
      aListPage, aTableInfo, exposedStart, exposedEnd);
    addCriteriaForLikePage(aListPage, like);
    addCriteriaForInpage(aListPage, inPage);
    addImplicitOrderByClauses(aListPage);
    addCriteriaForUnexposedProperties(aListPage,
      unexposedStart, unexposedEnd);
  }

  /**
   * Splits the specified start and end pages into exposed and unexposed start and end maps, keyed
   * by property name. When the compatibility/list42sp1 setting is true, blank values are skipped.
   * Otherwise blanks are kept, so a blank bound still reaches the criteria steps. Example with the
   * setting off: column A with start "" and end "x" yields exposedStart A="" and exposedEnd A="x",
   * which later becomes a "<=?" criterion.
   */
  private static void fillInStartAndEndPage(
    ClipboardPage aListPage, TableInformation aTableInfo, 
    ClipboardPage aSpecifiedStart,
    ClipboardPage aSpecifiedEnd, StringMap aExposedStart, 
    StringMap aExposedEnd, StringMap aUnexposedStart, 
    StringMap aUnexposedEnd)
  {
    boolean ignoreBlankExposedColumnCriteria = 
      Settings.getAsBoolean("compatibility/list42sp1", false);
    if (ignoreBlankExposedColumnCriteria)
    {
      oLog.info("Running list with 4.2 SP1 compatibility mode");
    }
    else
    {
      oLog.debug("Running list without 4.2 SP1 compatibility mode");
    }
    // The first pass covers every property on the start page and copies its matching end value, if
    // any.
    Iterator startItr = aSpecifiedStart.keySet().iterator();
    while (startItr.hasNext())
    {
      String propName = (String)startItr.next();
      if (propName.equals("pxErrorList") || propName.equals("pxObjClass"))
      {
        continue;
      }
      if (aTableInfo.getColumn(propName) != null)
      {
        if (aSpecifiedEnd.containsKey(propName))
        {
          String end = aSpecifiedEnd.getString(propName);
          if (end.length() > 0 || !ignoreBlankExposedColumnCriteria)
          {
            aExposedEnd.putString(propName, end);
          }
        }
        String start = aSpecifiedStart.getString(propName);
        if (start.length() > 0 || !ignoreBlankExposedColumnCriteria)
        {
          aExposedStart.putString(propName, start);
        }
      }
      else
      {
        if (aSpecifiedEnd.containsKey(propName))
        {
          String end = aSpecifiedEnd.getString(propName);
          if (end.length() > 0 || !ignoreBlankExposedColumnCriteria)
          {
            aUnexposedEnd.putString(propName, end);
          }
        }
        String start = aSpecifiedStart.getString(propName);
        if (start.length() > 0 || !ignoreBlankExposedColumnCriteria)
        {
          aUnexposedStart.putString(propName, start);
        }
      }
    }
    // The second pass picks up properties present only on the end page; those also on the start
    // page were handled in the first pass.
    Iterator endItr = aSpecifiedEnd.keySet().iterator();
    while (endItr.hasNext())
    {
      String propName = (String)endItr.next();
      if (propName.equals("pxErrorList") || propName.equals("pxObjClass"))
      {
        continue;
      }
      if (aSpecifiedStart.containsKey(propName))
      {
        continue;
      }
      if (aTableInfo.getColumn(propName) != null)
      {
        // Criteria for exposed columns are emitted by iterating the start map. This blank start
        // entry is what lets an end-only column produce a criterion.
        if (!ignoreBlankExposedColumnCriteria)
        {
          aExposedStart.putString(propName, "");
        }
        String end = aSpecifiedEnd.getString(propName);
        if (end.length() > 0 || !ignoreBlankExposedColumnCriteria)
        {
          aExposedEnd.putString(propName, end);
        }
      }
      else
      {
        if (!ignoreBlankExposedColumnCriteria)
        {
          aUnexposedStart.putString(propName, "");
        }
        String end = aSpecifiedEnd.getString(propName);
        if (end.length() > 0 || ignoreBlankExposedColumnCriteria)
        {
          aUnexposedEnd.putString(propName, end);
        }
      }
    }

    // The raw start and end pages are dropped once their contents have been split into the maps.
    aListPage.remove("pyStartPage");
    aListPage.remove("pyEndPage");
  }

  /**
   * For each unexposed property with at least one non-blank bound, adds a ">=" criterion on the
   * start value and a "<=" criterion on the end value. Both entries are added even when one of the
   * values is blank.
   */
  private static void addCriteriaForUnexposedProperties(
    ClipboardPage aListPage, StringMap aUnexposedStart, 
    StringMap aUnexposedEnd)
  {
      if (aUnexposedStart.size() > 0)
      {
        Iterator startIter = aUnexposedStart.keySet().iterator();
        while (startIter.hasNext())
        {
          String propName = (String)startIter.next();
          if (aUnexposedStart.getString(propName).length() == 0 && 
            aUnexposedEnd.getString(propName).length() == 0)
          {
            continue;
          }
          String propName2 = propName.substring(0, 2);
          // Names not beginning with pz or px always pass. Among pz and px names, pzStatus and the
          // four px change-list properties are excluded; for example "pxUpdateDateTime" passes but
          // "pxChangeList" does not.
          if (!(propName2.equals("pz") || propName2.equals("px")) ||
              (!(propName2.equals("pz") && propName.equals("pzStatus")) &&
              !propName.equals("pxChangeList") &&
              !propName.equals("pxInputChangeList") &&
              !propName.equals("pxAllChangeList") &&
              !propName.equals("pxFCChangeList")))
          {
          String startStr = aUnexposedStart.getString(propName);
          String endStr = aUnexposedEnd.getString(propName);
          addListCriterion(propName, ">=", startStr, null, aListPage);
          addListCriterion(propName, "<=", endStr, null, aListPage);
        }
      }
    }
  }

  /**
   * Adds a pxInsName order-by entry for inherited lists when pyOrderBy is absent, or present with
   * no items. An explicit, non-empty ordering is left untouched.
   */
  private static void addImplicitOrderByClauses(ClipboardPage aListPage)
  {
    boolean isInherited = aListPage.getString("pyInheritedList").equals("true");
    if (aListPage.containsKey("pyOrderBy"))
    {
      int items = aListPage.getProperty("pyOrderBy").size();
      if (items == 0 && isInherited)
      {
        // The page obtained by getPageValue(-1) is filled in as a new Embed-OrderBy entry, the
        // same way addListCriterion builds condition entries.
        ClipboardPage orderByClassName = aListPage.getProperty("pyOrderBy")
          .getPageValue(-1);
        orderByClassName.putString("pxObjClass", "Embed-OrderBy");
        orderByClassName.putString("pyColumnName", "pxInsName");
      }
    }
    else
    {
      if (isInherited)
      {
        ClipboardPage orderByClassName = aListPage.getProperty("pyOrderBy")
            .getPageValue(-1);
        orderByClassName.putString("pxObjClass", "Embed-OrderBy");
        orderByClassName.putString("pyColumnName", "pxInsName");
      }
    }
  }

  /**
   * Turns each non-blank in value into an "in" criterion over its comma-separated parts, trimming
   * each part. For example, "a, b ,c" gives [a, b, c]. StringTokenizer skips empty tokens, so
   * "a,,b" yields two values, not three.
   */
  private static void addCriteriaForInpage(
    ClipboardPage aListPage, ClipboardPage aInPage)
  {
    Iterator inIter = aInPage.keySet().iterator();
    while (inIter.hasNext())
    {
      String propName = (String)inIter.next();
      if (propName.equals("pxObjClass") || propName.equals("pxErrorList"))
      {
        continue;
      }
      String inValueStr = aInPage.getString(propName);
      if (inValueStr.length() == 0)
      {
        continue;
      }
      List inValList = new ArrayList();
      StringTokenizer inTokenizer = new StringTokenizer(inValueStr, ",");
      while (inTokenizer.hasMoreTokens())
      {
        String inVal = inTokenizer.nextToken().trim();
        inValList.add(inVal);
      }
      addListCriterion(propName, "in", inValList, null, aListPage);
    }
  }

  /**
   * Adds a "like" criterion for each non-blank like value. A value without a % wildcard gets one
   * appended, making it a prefix match: "Smi" becomes "Smi%", while "%mi" is used as given.
   */
  private static void addCriteriaForLikePage(
    ClipboardPage aListPage, ClipboardPage aLikePage)
  {
    Iterator likeIter = aLikePage.keySet().iterator();
    while (likeIter.hasNext())
    {
      String propName = (String)likeIter.next();
      if (propName.equals("pxObjClass") || propName.equals("pxErrorList"))
      {
        continue;
      }
      String likeValueStr = aLikePage.getString(propName);
      if (likeValueStr.length() == 0)
      {
        continue;
      }
      if (likeValueStr.indexOf('%') == -1)
      {
        likeValueStr = new StringBuffer()
          .append(likeValueStr)
          .append('%')
          .toString();
      }
      addListCriterion(propName, "like", likeValueStr, null, aListPage);
    }
  }

  /**
   * Emits criteria for each exposed column. If both bounds are blank, an "empty" criterion is
   * added. If only the start is blank, a "<=?" criterion is added on the end. Otherwise ">=" on
   * the start is followed by an upper bound.
   */
  private static void addCriteriaForExposedStartAndEndPages(
    ClipboardPage aListPage, TableInformation aTableInfo, 
    StringMap aExposedStart, StringMap aExposedEnd)
  {
    Iterator startIter = aExposedStart.keySet().iterator();
    while (startIter.hasNext())
    {
      String propName = (String)startIter.next();
      if (propName.equals("pxObjClass") || propName.equals("pxErrorList"))
      {
        continue;
      }
      String startKey = aExposedStart.getString(propName);
      String endKey = aExposedEnd.getString(propName);
      int skl = startKey.length(), ekl = endKey.length();
      if (skl == 0 && ekl == 0)
      {
        addListCriterion(propName, "empty", null, null, aListPage);
        continue;
      }
      if (skl == 0)
      {
        addListCriterion(propName, "<=?",
          aExposedEnd.getString(propName), null, aListPage);
        continue;
      }
      // The same length rule as the handle list applies, but "<=+" is used only for CHAR, VARCHAR
      // and LONGVARCHAR columns. Example: start "100" and end "200" on a VARCHAR column give len 4
      // and ekl 3, hence "<=+"; on a numeric column they give "<=". Start "1" and end "20" make
      // len 2 equal to ekl, hence "<=".
      int len = skl < ekl ? ekl : skl; // max len
      if (skl == ekl)
      {
        len += 1;
      }
      addListCriterion(propName, ">=",
        aExposedStart.getString(propName), null, aListPage);
      String comparator;
      if (ekl < len)
      {
        Column column = aTableInfo.getColumn(propName);
        if (column.getType() == Types.CHAR
          || column.getType() == Types.LONGVARCHAR
          || column.getType() == Types.VARCHAR)
        {
          comparator = "<=+";
        }
        else
        {
          comparator = "<=";
        }
      }
      else
      {
        comparator = "<=";
      }
      addListCriterion(propName, comparator,
        aExposedEnd.getString(propName), null, aListPage);
    }
  }

  /**
   * For each key position holding a value, adds "=" when the value has no %, and "like" otherwise.
   * getInsNameFilter fills unspecified positions with "%", so those become like "%" conditions.
   * Example: keys [A, B] with only A="X" on the start page give A = X and B like %.
   */
  private static void addCriteriaForInstanceNameFilter(
    ClipboardPage aListPage, ClassDefinition aClass, 
    boolean aHaveInsName, String[] aInsName)
  {
    if (aHaveInsName && aInsName != null)
    {
      for (int keyIdx = 0; keyIdx < aInsName.length; keyIdx++)
      {
        String keyPart = aInsName[keyIdx];
        if (keyPart != null)
        {
          addListCriterion((String)aClass.getKeyPropertyList().get(keyIdx),
            keyPart.indexOf('%') == -1 ? "=" : "like",
            keyPart,
            null,
            aListPage);
        }
      }
    }
  }

  /**
   * With pyReportOnClass set, filters pxObjClass by exact class. When pyReportChildren is "true"
   * it uses a prefix match instead, so classes whose names start with the value also match.
   * Without pyReportOnClass it only sets the pyGetClassGroupIfHead flag on the page.
   */
  private static void addCriteriaForReportOnClass(
    ClipboardPage aListPage)
  {
    if (aListPage.containsKey("pyReportOnClass"))
    {
      String reportOnClassValue = aListPage.getString("pyReportOnClass");
      if (aListPage.getString("pyReportChildren").equals("true"))
      {
        addListCriterion("pxObjClass", "like", new StringBuffer()
          .append(reportOnClassValue)
          .append("%")
          .toString(), null, aListPage);
      }
      else
      {
        addListCriterion("pxObjClass", "=", reportOnClassValue, null,
          aListPage);
      }
    }
    else
    {
      aListPage.putString("pyGetClassGroupIfHead", "true");
    }
  }

  /**
   * Drops each key property found on the start page from all four range maps, exposed and
   * unexposed alike.
   */
  private static void removeKeyPropertiesFromStartAndEndPages(
    ClipboardPage aSpecifiedStart, ClipboardPage aSpecifiedEnd, 
    Set aKeysInStartPage, StringMap aExposedStart,
    StringMap aExposedEnd, StringMap aUnexposedStart,
    StringMap aUnexposedEnd)
  {
    Iterator itr = aKeysInStartPage.iterator();
    while (itr.hasNext())
    {
      String propName = (String)itr.next();
      aUnexposedStart.remove(propName);
      aUnexposedEnd.remove(propName);
      aExposedStart.remove(propName);
      aExposedEnd.remove(propName);
    }
  }

  /**
   * Walks the key properties in list order, with idx tracking the same position in aInsNameFilter.
   * Every key present on the start page is recorded in aKeysInStartPage. Its start value becomes
   * the filter value only when the end page lacks it or holds the same string. Returns true if at
   * least one key got a value this way. Positions left null or blank are set to "%", so the array
   * is fully populated on return.
   */
  private static boolean getInsNameFilter(ClassDefinition aClass, 
    ClipboardPage aSpecifiedStart, ClipboardPage aSpecifiedEnd, 
     String[] aInsNameFilter, Set aKeysInStartPage)
  {
    boolean haveInsName = false;
    int idx = 0;
    Iterator keyPropertyIter = aClass.getKeyPropertyList().iterator();
    while (keyPropertyIter.hasNext())
    {
      String propName = (String)keyPropertyIter.next();
      if (aSpecifiedStart.containsKey(propName))
      {
        aKeysInStartPage.add(propName);
        if (!aSpecifiedEnd.containsKey(propName) || 
          aSpecifiedStart.getString(propName).equals(
            aSpecifiedEnd.getString(propName)))
        {
          aInsNameFilter[idx] = aSpecifiedStart.getString(propName);
          haveInsName = true;
        }
      } 
      if (aInsNameFilter[idx] == null || aInsNameFilter[idx].length() == 0)
      {
        aInsNameFilter[idx] = "%";
      }
      idx++;
    }
    return haveInsName;
  }

  /**
   * Adds an Embed-WhenConditions entry to pyCondition naming the field and operator. Every call in
   * this class passes null for aVal2.
   */
  protected static void addListCriterion(String aPropertyName, String aOp,
    Object aVal1, Object aVal2, 
    ClipboardPage aListPage)
  {
    ClipboardPage criterionPage =
      aListPage.getProperty("pyCondition").getPageValue(-1);
    criterionPage.putString("pxObjClass", "Embed-WhenConditions");
    criterionPage.putString("pyConditionFieldName", aPropertyName);
    criterionPage.putString("pyConditionOperation", aOp);
    // For "in", aVal1 must be a Collection of Strings; each one is added to the pyConditionValue1
    // property. For other operators, non-null values are stored as single strings.
    if (aOp.equals("in"))
    {
      ClipboardProperty likeValProperty = 
        criterionPage.getProperty("pyConditionValue1");
      Collection likeVals = (Collection)aVal1;
      Iterator likeValIter = likeVals.iterator();
      while (likeValIter.hasNext())
      {
        String val = (String)likeValIter.next();
        likeValProperty.add(val);
      }
    }
    else
    {
      if (aVal1 != null)
      {
        criterionPage.putString("pyConditionValue1", (String)aVal1);
      }
      if (aVal2 != null)
      {
        criterionPage.putString("pyConditionValue2", (String)aVal2);
      }
    }
  }

}
