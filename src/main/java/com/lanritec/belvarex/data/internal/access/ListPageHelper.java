/*
 * Turns the selection fields of a list request page into condition entries on that page's
 * pyCondition property. convertListCriteria is the entry point. When a pyStartPage is present,
 * setUpListFromStartAndEndPages sorts the start, end, like and in values into maps of properties
 * with a table column and properties without one. It then emits conditions through the addCriteria
 * helpers in a fixed order. Without a start page, it builds a range on pzInsKey from pyStartKey
 * and pyEndKey. Every condition is written by addListCriterion, and the start, end, like and in
 * sub-pages are removed from the list page as they are consumed; getInstance hands out one shared
 * instance that holds no per-call state.
 */
package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.ClassSQL;
import com.lanritec.belvarex.data.external.access.DatabaseTableKey;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.access.EngineDatabaseTable;
import com.lanritec.belvarex.data.external.access.Lister;
import com.lanritec.belvarex.data.external.access.TableInformation;
import com.lanritec.belvarex.data.internal.DataProviderBridge;
import com.lanritec.belvarex.data.internal.store.TableInformationMapImpl;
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
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

public final class ListPageHelper implements Lister
{
    private static final String VERSION = ModuleVersion.register("$Id: ListerImpl.java 182112 2016-03-16 14:15:05Z jdoe $");
    private static final LogHelper oLog = new LogHelper(ListPageHelper.class);

    /**
     * Created eagerly when the class loads; the private constructor leaves getInstance as the only
     * way to reach it.
     */
    private static Lister gSingleton = new ListPageHelper();
    private ListPageHelper()
    {
    }

    public static Lister getInstance()
    {
        return gSingleton;
    }

    /**
     * Throws BadClassDefinitionException when pyObjClass names no class definition; the class
     * table name and table information lookups run before that check.
     */
    public void convertListCriteria(EngineDatabase aDB, ClipboardPage aListPage) throws BadClassDefinitionException, BadInputException, DatabaseException
    {
        String className = aListPage.getString("pyObjClass");
        ClassDefinition objClass = DataProviderBridge.get().getClassMap().getDef(className);
        EngineDatabaseTable classTableName = DataProviderBridge.get().getClassMap().getTableName(className, aDB);
        DatabaseTableKey tableKey = new DatabaseTableKey(classTableName);
        TableInformation classTableInfo = TableInformationMapImpl.getDBTableMap().get(tableKey, aDB);

        if ( objClass == null )
            throw new BadClassDefinitionException(
                    (String) aListPage.getString("pyObjClass"),
                    "problem doing a list: class \"" +
                    aListPage.getString("pyObjClass") +
                    "\" is not defined");

        // The class SQL is used here only to refuse key-range lists on tables it reports as
        // external.
        ClassSQL listSQL = DataProviderBridge.get().getClassMap().getSQL(className, aDB.getThread());
        {
            //*** If this list uses a start and end page, turn them into criteria on the list page
            if (aListPage.containsKey("pyStartPage"))
            {
                // With a start page, all criteria come from the start, end, like and in pages, and
                // pyStartKey and pyEndKey are not read.
                setUpListFromStartAndEndPages(aListPage, objClass, classTableInfo, aDB);
            } else
            {
                // A key-range list over an external table is rejected, as is one whose page lacks
                // pyEndKey; pyStartKey is read without a matching presence check.
                if ( listSQL.isExternal() )
                        throw new BadInputException("Cannot perform a list on an External table with no selection criteria.");

                if ( !aListPage.containsKey("pyEndKey") )
                    throw new BadInputException("cannot perform a list by handle: " +
                            "property pyEndKey is not on the list page");
                //*** Change the case of the criteria to upper case

                String startKey = aListPage.getString("pyObjClass") + " " + aListPage.getString("pyStartKey");
                // Each bound is the class name, a space and the given key, so the range applies to
                // whole pzInsKey values rather than bare keys, and both bounds are upper-cased
                // alike.
                startKey = StringUtils.toUpperCase(null, startKey);

                String endKey = aListPage.getString("pyObjClass") + " " + aListPage.getString("pyEndKey");
                endKey = StringUtils.toUpperCase(null, endKey);

                if ( startKey.indexOf(" ") < 0 )
                    startKey = startKey + " ";
                if ( endKey.indexOf(" ") < 0 )
                    endKey = endKey + " ";

                // len exceeds ekl whenever the end key is no longer than the start key, and that
                // selects "<=+" below; e.g. start "C K1" (4) and end "C K9" (4) give len 5 and
                // "<=+", while end "C K100" (6) gives len 6 and plain "<=".
                int skl = startKey.length();
                int ekl = endKey.length();
                int len = skl > ekl ? skl : ekl;
                if ( skl == ekl)
                    len++;

                // The inclusive start bound is added before the end bound, so the two conditions
                // appear on pyCondition in that order.
                addListCriterion("pzInsKey", ">=", startKey, null, aListPage);

                if (ekl < len)
                    addListCriterion("pzInsKey", "<=+", endKey, null, aListPage);
                else
                    addListCriterion("pzInsKey", "<=", endKey, null, aListPage);
            }
        }
    }

    /**
     * Because each step writes conditions to the list page, the call order fixes their order in
     * pyCondition: class filter, instance-name filter, exposed-column ranges, like, in, then
     * unexposed ranges, with the implicit order-by added just before the last. Fixed key
     * properties are removed from the range maps before any range is written.
     */
    private void setUpListFromStartAndEndPages(ClipboardPage aListPage, ClassDefinition aClass,
                                    TableInformation aTableInfo, EngineDatabase aDB)
    {
        boolean haveInsName = false;
        ClipboardPage specifiedStart = aListPage.getPage("pyStartPage");
        ClipboardPage specifiedEnd = aListPage.getPage("pyEndPage");

        //*** Build the instance name filter from the key properties in the start and end pages
        String [] theInsName = null;

        Set keysInStartPage = new HashSet();

        // Only non-inherited lists build the instance-name filter; theInsName is sized to the key
        // property list because getInsNameFilter fills it by key index, and it stays null for
        // inherited lists.
        if (!aListPage.getString("pyInheritedList").equals("true"))
        {
            theInsName = new String[aClass.getKeyPropertyList().size()];
            haveInsName = getInsNameFilter(aClass, specifiedStart, specifiedEnd, theInsName, keysInStartPage);
        }


        //********* Split the start and end pages into exposed and unexposed properties

        StringMap exposedStart = aDB.getThread().getPage(null);
        // Together with exposedStart above, these hold start and end values split by whether the
        // property has a table column (exposed) or not (unexposed), and fillInStartAndEndPage
        // fills them.
        StringMap exposedEnd = aDB.getThread().getPage(null);
        StringMap unexposedStart = aDB.getThread().getPage(null);
        StringMap unexposedEnd = aDB.getThread().getPage(null);

        // Lets a property be matched to a differently named column; getMappedColumnName falls back
        // to the property name when there is no entry.
        Map propertyColumnMap = aClass.getPropertyToColumnMap();

        fillInStartAndEndPage(aListPage,
                aTableInfo,
                specifiedStart,
                specifiedEnd,
                exposedStart,
                exposedEnd,
                unexposedStart,
                unexposedEnd,
                propertyColumnMap);

        // Like values are copied into this separate page, so pyLikePage can be removed from the
        // list page before the like criteria are written.
        ClipboardPage like= aDB.getThread().getPage(null);

        if (aListPage.containsKey("pyLikePage"))
        {
            ClipboardPage specifiedLike = aListPage.getPage("pyLikePage");

            //********* determine the "like" criteria
            //*** loop thru the like page

            Iterator likeItr = specifiedLike.keySet().iterator();

            while (likeItr.hasNext())
            {
                String propName = (String) likeItr.next();

                // The error list and class entries are skipped in each loop over a sub-page here,
                // so they never become criteria.
                if (propName.equals("pxErrorList")) continue;
                if (propName.equals("pxObjClass")) continue;

                like.putString(propName, specifiedLike.getString(propName));
                // Example: a like value "Sm" for Name, with blank start and end values for Name,
                // removes that blank range, which for an exposed column would otherwise become an
                // "empty" condition; a blank like value leaves the ranges in place.
                if (specifiedLike.getString(propName).length() > 0)
                {
                    //*** a non-blank like value drops blank start and end criteria for the same property

                    if (exposedStart.containsKey (propName) && exposedEnd.containsKey (propName) &&
                        exposedStart.getString(propName).length() == 0 && exposedEnd.getString(propName).length() == 0)
                    {
                        exposedStart.remove(propName);
                        exposedEnd.remove(propName);
                    }

                    if (unexposedStart.containsKey (propName) && unexposedEnd.containsKey (propName) &&
                        unexposedStart.getString(propName).length() == 0 && unexposedEnd.getString(propName).length() == 0)
                     {
                            unexposedStart.remove(propName);
                            unexposedEnd.remove(propName);
                     }

                }
            }
        }
        // pyLikePage is removed from the list page whether or not it was present, after its values
        // have been copied.
        aListPage.remove("pyLikePage");

        ClipboardPage inPage= aDB.getThread().getPage(null);
        ClipboardPage fin= aDB.getThread().getPage(null);

        // In-lists are honoured only for inherited lists; an in page on a non-inherited list is
        // still removed below without producing criteria.
        if (aListPage.getString("pyInheritedList").equals("true") && aListPage.containsKey("pyInPage"))
        {
            ClipboardPage theIn = aListPage.getPage("pyInPage");

            Iterator inItr = theIn.keySet().iterator();

            while (inItr.hasNext())
            {
                String propName = (String) inItr.next();

                if (propName.equals("pxErrorList")) continue;
                if (propName.equals("pxObjClass")) continue;

                // The column check here uses the raw property name, not the property-to-column
                // mapping applied to start-page properties.
                if (aTableInfo.getColumn(propName) != null)
                            inPage.putString(propName, theIn.getString(propName));
                else
                            fin.putString(propName, theIn.getString(propName));


            }

        }
        aListPage.remove("pyInPage");

        //*** remove the key properties of the start page from the start and end maps,
        //*** as they are covered by the instance name filter

        if (haveInsName)
        {
            // Key properties fixed by the start page are covered by the instance name filter, so
            // they are removed to avoid a second range criterion on the same key.
            removeKeyPropertiesFromStartAndEndPages(specifiedStart, specifiedEnd, keysInStartPage, exposedStart, exposedEnd, unexposedStart, unexposedEnd);

        }

        //*** add implicit when conditions on the class name
        addCriteriaForReportOnClass(aListPage);

        //*** add the list criterion for the instance names

        addCriteriaForInstanceNameFilter(aListPage, aClass, haveInsName, theInsName);

        // Receives the exposed maps after blank pairs overridden by like values and fixed key
        // properties have been taken out.
        addCriteriaForExposedStartAndEndPages(aListPage, aTableInfo, exposedStart, exposedEnd, propertyColumnMap);

        addCriteriaForLikePage(aListPage, like);

        addCriteriaForInpage(aListPage, inPage);


        //*** add the implicit order by pxInsName when the list is inherited
        addImplicitOrderByClauses(aListPage);

        addCriteriaForUnexposedProperties(aListPage, unexposedStart, unexposedEnd);
    }

    /**
     * Start-page properties are matched to columns through the property-to-column map, while
     * end-only properties are matched by their raw name; in both cases the map keys stay property
     * names.
     */
    private void fillInStartAndEndPage(ClipboardPage aListPage, TableInformation aTableInfo, ClipboardPage aSpecifiedStart, ClipboardPage aSpecifiedEnd, StringMap aExposedStart, StringMap aExposedEnd, StringMap aUnexposedStart, StringMap aUnexposedEnd,Map aPropertyColumnMap)
    {
        // When the compatibility/list42sp1 setting is true, blank start and end values are left
        // out of the maps so they add no criteria; by default blanks are kept, and a blank exposed
        // pair later becomes an "empty" condition.
        boolean ignoreBlankExposedColumnCriteria = PREngineProvider.getExec().getSettings().getAsBoolean("compatibility/list42sp1", false);

        if (ignoreBlankExposedColumnCriteria) {
            oLog.info("Running list with 4.2 SP1 compatibility mode");
        } else {
            oLog.debug("Running list without 4.2 SP1 compatibility mode");
        }

       Iterator startItr = aSpecifiedStart.keySet().iterator();

            while (startItr.hasNext())
            {
                String propName = (String) startItr.next();

                if (propName.equals("pxErrorList")) continue;
                if (propName.equals("pxObjClass")) continue;

                String columnName = getMappedColumnName(aPropertyColumnMap, propName);

                if (aTableInfo.getColumn(columnName) != null)
                {

                    // The end value is copied only when the end page has the property; otherwise
                    // the property gets a start entry and no end entry.
                    if (aSpecifiedEnd.containsKey(propName))
                    {
                        String end = aSpecifiedEnd.getString(propName);
                        if (end.length() > 0 || !ignoreBlankExposedColumnCriteria) aExposedEnd.putString(propName, end);
                    }

                    String start = aSpecifiedStart.getString(propName);
                    if (start.length() > 0 || !ignoreBlankExposedColumnCriteria) aExposedStart.putString (propName, start);

                }
                else
                {
                    if (aSpecifiedEnd.containsKey(propName))
                    {
                        String end = aSpecifiedEnd.getString(propName);
                        if (end.length() > 0 || !ignoreBlankExposedColumnCriteria) aUnexposedEnd.putString(propName, end);
                    }

                    String start = aSpecifiedStart.getString(propName);
                    if (start.length() > 0 || !ignoreBlankExposedColumnCriteria) aUnexposedStart.putString(propName, start);
                }

            }

            //*** now do the properties that are only on the end page

            Iterator endItr = aSpecifiedEnd.keySet().iterator();
            while (endItr.hasNext())
            {
                String propName = (String) endItr.next();

                if (propName.equals("pxErrorList")) continue;
                if (propName.equals("pxObjClass")) continue;

                // Properties already handled from the start page are skipped, so each property is
                // classified once.
                if (aSpecifiedStart.containsKey(propName)) continue;

                if (aTableInfo.getColumn(propName) != null)
                {
                    // With blanks kept, an end-only property gets a blank start, which the exposed
                    // criteria step turns into a "<=?" condition on the end value; with the
                    // compatibility setting on, no start entry is made, and since that step
                    // iterates the start map, the end value alone adds no condition.
                    if (!ignoreBlankExposedColumnCriteria) aExposedStart.putString(propName, "");

                    String end = aSpecifiedEnd.getString(propName);
                    if (end.length() > 0 || !ignoreBlankExposedColumnCriteria) aExposedEnd.putString(propName, end);

                    }
                    else
                    {
                        // Likewise, an unexposed property produces criteria only when it has a
                        // start entry, because addCriteriaForUnexposedProperties iterates the
                        // start map.
                        if (!ignoreBlankExposedColumnCriteria) aUnexposedStart.putString(propName, "");

                        String end = aSpecifiedEnd.getString(propName);
                        if (end.length() > 0 || ignoreBlankExposedColumnCriteria) aUnexposedEnd.putString(propName, end);

                    }

            }
            //******** Now remove start end pages
            aListPage.remove("pyStartPage");
            // Both pages are removed from the list page only after both loops have read them.
            aListPage.remove("pyEndPage");
        }

    /**
     * Example: with the map {Cust -> CUST_ID}, Cust gives CUST_ID and Amount gives Amount; an
     * empty map skips the lookup entirely.
     */
    private String getMappedColumnName(Map aPropertyColumnMap, String propertyName)
    {
        if (!aPropertyColumnMap.isEmpty()){
            String columnName = (String) aPropertyColumnMap.get(propertyName);
            if (columnName!=null){
                return columnName;
            }
        }
        return propertyName;
    }

    /**
     * For each unexposed property with a start entry, writes a >= and a <= condition even when
     * only one of the two values is non-blank; a pair where both are blank is skipped.
     */
    private void addCriteriaForUnexposedProperties(ClipboardPage aListPage, StringMap aUnexposedStart, StringMap aUnexposedEnd)
    {
                if(aUnexposedStart.size() > 0)
                {
                    //******** apply the criteria to the listpage
                    Iterator startItr = aUnexposedStart.keySet().iterator();

                    while (startItr.hasNext())
                    {
                        String propName = (String) startItr.next();

                        if ( aUnexposedStart.getString(propName).length() == 0 && aUnexposedEnd.getString(propName).length() == 0)
                            continue;

                        //**** among the system fields, skip pzStatus and the change lists
                        String propName2 = propName.substring(0,2);
                        // Property names must have at least two characters, as substring(0,2)
                        // throws otherwise; pzStatus and the four px change lists never become
                        // criteria, while other pz and px properties do.
                        if (propName2.equals("pz") || propName2.equals("px"))
                        {
                            if ((propName2.equals("pz") && propName.equals("pzStatus"))
                                    || propName.equals("pxChangeList") || propName.equals("pxInputChangeList") || propName.equals("pxAllChangeList")
                                    || propName.equals("pxFCChangeList"))
                                continue;
                        }

                        String startStr = aUnexposedStart.getString(propName);
                        String endStr = aUnexposedEnd.getString(propName);

                        addListCriterion(propName, ">=", startStr, null, aListPage);

                        addListCriterion(propName, "<=", endStr, null, aListPage);
                    }
                }
    }

    /**
     * For an inherited list whose pyOrderBy is missing or has no entries, adds one Embed-OrderBy
     * entry on pxInsName through getPageValue(-1), the same call addListCriterion uses for each
     * new condition; a non-empty pyOrderBy is left unchanged.
     */
    private void addImplicitOrderByClauses(ClipboardPage aListPage)
    {
         boolean isInherited = aListPage.getString("pyInheritedList").equals("true");
         if (aListPage.containsKey("pyOrderBy"))
         {
                int items = aListPage.getProperty("pyOrderBy").size();
                if (items == 0 && isInherited)
                {
                    ClipboardPage orderByClassName = aListPage.getProperty("pyOrderBy").getPageValue(-1);
                    orderByClassName.putString("pxObjClass", "Embed-OrderBy");
                    orderByClassName.putString("pyColumnName", "pxInsName");
                }

                } else
         {
         if (isInherited)
         {
                    ClipboardPage orderByClassName = aListPage.getProperty("pyOrderBy").getPageValue(-1);
            orderByClassName.putString("pxObjClass", "Embed-OrderBy");
            orderByClassName.putString("pyColumnName", "pxInsName");
         }
         }

    }

    /**
     * Each non-blank value is a comma-separated list: tokens are trimmed, and StringTokenizer
     * drops empty ones, so "A, B,,C " becomes [A, B, C] in a single "in" condition.
     */
    private void addCriteriaForInpage(ClipboardPage aListPage, ClipboardPage aInPage)
    {
            Iterator inIter = aInPage.keySet().iterator();

            while (inIter.hasNext())
            {
                String propName = (String) inIter.next();
                if (propName.equals("pxObjClass")) continue;
                if (propName.equals("pxErrorList")) continue;

                String inValueStr = aInPage.getString(propName);
                if (inValueStr.length() == 0) continue;
                List inValList = new ArrayList();
                StringTokenizer inTokenizer = new StringTokenizer(inValueStr, ",");
                while (inTokenizer.hasMoreTokens())
                {
                    String inVal = inTokenizer.nextToken().trim();

                    inValList.add(inVal);
                }

                //*** add the criterion for the list of values
                addListCriterion(propName, "in", inValList, null, aListPage);
            }
    }

    /**
     * Adds a "like" condition for each non-blank value, appending % when the value has no
     * wildcard: "Sm" becomes "Sm%", while "%son" and "S%h" are used as given.
     */
    private void addCriteriaForLikePage(ClipboardPage aListPage, ClipboardPage aLikePage)
    {
        Iterator likeIter = aLikePage.keySet().iterator();

        while (likeIter.hasNext())
        {
            String propName = (String) likeIter.next();
            if (propName.equals("pxObjClass")) continue;
            if (propName.equals("pxErrorList")) continue;


            String likeValueStr = aLikePage.getString(propName);
            if (likeValueStr.length() == 0) continue;
            if (likeValueStr.indexOf('%') == -1) likeValueStr += '%';

            addListCriterion(propName, "like", (Object) likeValueStr, null, aListPage);

        }
    }

    /**
     * Criteria are driven by the start map, and the end value is read under the same property
     * name.
     */
    private void addCriteriaForExposedStartAndEndPages(ClipboardPage aListPage, TableInformation aTableInfo, StringMap aExposedStart, StringMap aExposedEnd, Map aPropertyColumnMap)
    {
        {
           Iterator startIter = aExposedStart.keySet().iterator();

           while (startIter.hasNext())
           {
               String propName = (String) startIter.next();
               if (propName.equals("pxObjClass")) continue;
               if (propName.equals("pxErrorList")) continue;


               String startKey = aExposedStart.getString(propName);

               String endKey = aExposedEnd.getString(propName);

               int skl = startKey.length();
               int ekl = endKey.length();

               // When both values are blank, the result is an "empty" condition that carries no
               // values.
               if (skl == 0 && ekl == 0)
               {
                addListCriterion(propName, "empty", null, null, aListPage);
                continue;
               }
               else
               {
                   //*** If only End is specified, do A <=?
                   if (skl == 0)
                   {
                       // When only an end value is given, a single "<=?" condition is used instead
                       // of a range.
                       addListCriterion(propName, "<=?", aExposedEnd.getString(propName), null, aListPage);
                       continue;
                   }
                   else
                   {
                    // As in convertListCriteria, len exceeds ekl unless the end value is longer
                    // than the start; e.g. start "B" with end "" gives len 1 and ekl 0, and start
                    // "AB" with end "CD" gives len 3.
                    int len = skl;
                    if (skl < ekl)
                        len = ekl;
                    else len = skl;
                    if ( skl == ekl)
                        len++;

                    addListCriterion(propName, ">=", aExposedStart.getString(propName), null, aListPage);

                    String comparator;
                    if (ekl < len)
                    {
                        // The "<=+" form is used only for CHAR, VARCHAR, NVARCHAR and LONGVARCHAR
                        // columns, looked up by the mapped column name; other column types get
                        // plain "<=" even when the end is not longer.
                        String columnName = getMappedColumnName(aPropertyColumnMap, propName);
                        Column column = aTableInfo.getColumn(columnName);

                        if (column.getType() == Types.CHAR
                                || column.getType() == Types.LONGVARCHAR
                                || column.getType() == Types.VARCHAR
                                || column.getType() == Types.NVARCHAR)
                            comparator = "<=+";
                        else
                            comparator = "<=";
                    }
                    else
                        comparator = "<=";

                    addListCriterion(propName, comparator, aExposedEnd.getString(propName), null, aListPage);

                    }
               }
           }
        }
    }

    /**
     * Adds one condition per filled slot, paired by index with the key property list. Because
     * getInsNameFilter puts "%" into each unfixed slot, every key gets a condition; e.g. keys
     * [Region, Id] with only Region=EU fixed give Region = EU and Id like %. Nothing is added when
     * no key was fixed or the array is null.
     */
    private void addCriteriaForInstanceNameFilter(ClipboardPage aListPage, ClassDefinition aClass, boolean aHaveInsName, String[] aInsName)
    {
        if (aHaveInsName && aInsName != null)
        {
            for (int keyIdx = 0; keyIdx < aInsName.length; keyIdx++)
            {
                String keyPart = aInsName[keyIdx];
                if (keyPart != null)
                {
                    // A fixed value containing % is matched with like, so a start value of "EU%"
                    // gives a like condition rather than equality.
                    addListCriterion((String) aClass.getKeyPropertyList().get(keyIdx),
                            keyPart.indexOf('%') == -1 ? "=" : "like" , keyPart, null, aListPage);
                }
            }
        }

    }

    /**
     * With pyReportOnClass, pxObjClass is restricted to that class, or to every class name
     * starting with it when pyReportChildren is "true"; e.g. Work-Order with children gives like
     * "Work-Order%". Without it, only the pyGetClassGroupIfHead flag is set on the list page.
     */
    private void addCriteriaForReportOnClass(ClipboardPage aListPage)
    {
        if (aListPage.containsKey("pyReportOnClass"))
        {
            String reportOnClassValue = aListPage.getString("pyReportOnClass");

            if (aListPage.getString("pyReportChildren").equals("true"))
                addListCriterion("pxObjClass", "like", reportOnClassValue + "%", null, aListPage);
            else
                addListCriterion("pxObjClass", "=", reportOnClassValue, null, aListPage);
        } else
        {
            aListPage.putString("pyGetClassGroupIfHead", "true");
        }
    }

    //*** remove the key properties found in the start page from the start and end maps
    private void removeKeyPropertiesFromStartAndEndPages(ClipboardPage aSpecifiedStart, ClipboardPage aSpecifiedEnd, Set aKeysInStartPage, StringMap aExposedStart, StringMap aExposedEnd, StringMap aUnexposedStart, StringMap aUnexposedEnd)
    {
        Iterator itr = aKeysInStartPage.iterator();

        while (itr.hasNext())
        {
            String propName = (String) itr.next();
            aUnexposedStart.remove(propName);
            aUnexposedEnd.remove(propName);
            aExposedStart.remove(propName);
            aExposedEnd.remove(propName);
        }
    }

    /**
     * Walks the key properties in order, keeping idx in step with the iterator so
     * aInsNameFilter[idx] belongs to the idx-th key; the array must be at least as long as the key
     * list. Returns true when any key is fixed, and records each fixed key in aKeysInStartPage.
     */
    private boolean getInsNameFilter(ClassDefinition aClass, ClipboardPage aSpecifiedStart, ClipboardPage aSpecifiedEnd, String[] aInsNameFilter, Set aKeysInStartPage)
    {
        boolean haveInsName = false;

        int idx = 0;
        for (Iterator keyPropertyIter = aClass.getKeyPropertyList().iterator(); keyPropertyIter.hasNext(); idx++)
        {
            String propName = (String) keyPropertyIter.next();
            // A key property counts as fixed when it is only in the start page, or when the start
            // and end values are equal. A differing end value gives no filter and keeps its range
            // criteria.
            if (aSpecifiedStart.containsKey(propName))
            {
                if (aSpecifiedEnd.containsKey(propName))
                {
                    if (aSpecifiedStart.getString(propName).equals(aSpecifiedEnd.getString(propName)))
                    {
                        aKeysInStartPage.add(propName);
                        aInsNameFilter[idx] = aSpecifiedStart.getString(propName);
                        haveInsName = true;
                    }
                } else
                {
                    aKeysInStartPage.add(propName);
                    aInsNameFilter[idx] = aSpecifiedStart.getString(propName);
                    haveInsName = true;
                }
            }

            // Unfixed or blank slots become "%"; a key fixed to a blank start value still counts
            // as fixed but is filtered with "%".
            if (aInsNameFilter[idx] == null || aInsNameFilter[idx].length() == 0)
                aInsNameFilter[idx] = "%";
        }
        return haveInsName;
    }


    /****
     * Adds a criterion to a list page.
     *
     * @param aPropertyName The name of the property for which a criterion must be
     *                    added.
     * @param aOp The relational operator e.g., = or <= etc. Passed as a String.
     * @param aVal1 The "lower limit" value for this criterion: a String, or a
     *               Collection of Strings when the operation is "in".
     * @param aVal2 The "upper limit" value for this criterion, as a String.
     * @param aListPage The target list page onto which the condition must be added.
     *
     **/
    public void addListCriterion(String aPropertyName, String aOp, Object aVal1, Object aVal2, ClipboardPage aListPage)
    {
        // Each call adds a new Embed-WhenConditions entry under pyCondition via getPageValue(-1),
        // so the calling order becomes the order of the conditions.
        ClipboardPage criterionPage =
                aListPage.getProperty("pyCondition").
                getPageValue(-1);

        criterionPage.putString("pxObjClass", "Embed-WhenConditions");

        criterionPage.putString("pyConditionFieldName", (String) aPropertyName);
        criterionPage.putString("pyConditionOperation", (String) aOp);
        //****** for "in", aVal1 holds a collection of values
        if (aOp.equals("in"))
        {
            //*** process the list of values
            //**** add values to "pyConditionValue1" each time
             ClipboardProperty likeValProperty = (ClipboardProperty)
                    criterionPage.getProperty("pyConditionValue1");
             // For "in", aVal1 must be a Collection of Strings, or the casts throw
             // ClassCastException; each element is added to pyConditionValue1 in iteration order,
             // and aVal2 is ignored.
             Collection likeVals = (Collection) aVal1;

             Iterator likeValIter = likeVals.iterator();
             while ( likeValIter.hasNext())
             {
                 String val = (String) likeValIter.next();
                 likeValProperty.add(val);
             }
        } else
        {
            // Null values leave pyConditionValue1 and pyConditionValue2 unset, as with the "empty"
            // operation, which passes neither.
            if (aVal1 != null)
                criterionPage.putString("pyConditionValue1", (String) aVal1);
            if (aVal2 != null)
                criterionPage.putString("pyConditionValue2", (String) aVal2);
        }
    }

}
