package com.lanritec.belvarex.engine.database;

import com.lanritec.belvarex.engine.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.engine.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.engine.clipboard.PropertyReference;
import com.lanritec.belvarex.engine.pal.PALCount;
import com.lanritec.belvarex.engine.pal.PALDuration;
import com.lanritec.belvarex.engine.pal.PALImpl;
import com.lanritec.belvarex.engine.pal.PALStatistic;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.InvalidReferenceException;
import com.lanritec.belvarex.pub.clipboard.WrongModeException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.DateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 *
 * Iterates over the pages built from the rows of a list query result set.
 */
public class ResultPageIterator  {

    public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
    public static final String VERSION = ModuleVersion.register("$Id: ResultPageIterator.java,v 1.37 2007/04/17 10:24:51 devuser Exp $");

    ///////////////////
    // Static Methods
    // (and related support)
    ///////////////////


    private static final LogHelper oLog = new LogHelper(ResultPageIterator.class);

    //////////////////////////
    // Instance Variables
    //////////////////////////

    protected final DatabaseResultSet mResultSet;
    /**
     * This holds the page for the row already read. hasNext() relies on it being null exactly when
     * no further matching row exists, so the result set cursor always stays one row ahead of the
     * caller.
     */
    protected Object mNextPageToReturn = null;   // the next one to be returned (cache the "next" to determine hasNext)
    private int mStreamColumnIdx = -1;           // -1 means do not stream
    private int mStreamColumnType;
    private int mClassColumnIdx = -1;
    private String[] mColumnNames;               // Column names of the exposed properties
    private InstanceCondition mCondition;        // additional condition which the instance must meet to be included in the list
    private DateFormat mDateFormat;              // Cached from parent DatabaseImpl
    private StringMap mSkeletonPage = null;      // the skeleton of the page to be fetched, only its properties are copied into the final page
    private PageTransformer mPageTransformer;    // specifies if we need to transform the page immediately after this page is created
    private DatabaseImpl mDB;                    // needed by transformer
    private boolean mUseLightweightPages;        // set up from list spec so that we don't have to keep checking back to the list spec
    private boolean mForceV6ResultsPage;
    private final PALCount mCounter;
    private final ClassDefinition mClassDef;
    private final boolean mTrackChanges;
    private final ClassDefinition mResultClass;

    ///////////////////////////
    // Constructors
    ///////////////////////////

    ResultPageIterator(ConditionListSpecification aListSpec, boolean aForceV6ResultsPage, DatabaseResultSet aResultSet,
            InstanceCondition aCondition, PageTransformer aPageTransformer, DateFormat aDateFormat, DatabaseImpl aDB)
            throws SQLException, DatabaseException {

        mClassDef = aListSpec.getInstanceClass();
        mUseLightweightPages = aListSpec.useLightweightList();
        mDB = aDB;
        mResultSet = aResultSet;
        mCondition = aCondition;
        mDateFormat = aDateFormat;
        mTrackChanges = aListSpec.trackChanges();
        mResultClass = aListSpec.getResultClass();
        mForceV6ResultsPage = aForceV6ResultsPage;

        // A null iterator means no property filter. Pages then keep every property and the
        // transformer removes pxInsHandle.
        Iterator desiredPropertyIter = aListSpec.getOutputProperties();
        mSkeletonPage = (desiredPropertyIter == null ? null : createSkeletonPage(desiredPropertyIter));
        mPageTransformer = aPageTransformer;

        // preload the next one to be returned
        if (mResultSet.next()) {
            // set up the arrays of properties
            ResultSetMetaData resultMetaData = mResultSet.getMetaData();
            mColumnNames = new String[resultMetaData.getColumnCount()];
            for (int colIdx = 0; colIdx < mColumnNames.length; colIdx++) {
                String columnName = resultMetaData.getColumnName(colIdx + 1);
                // The stream column is stored as a 1-based JDBC index, ready for the result set
                // getters. The class column index below is 0-based into mColumnNames, so the two
                // must not be mixed.
                if (columnName.equalsIgnoreCase("pzPVStream")) {
                    mStreamColumnIdx = colIdx + 1;
                    mStreamColumnType = resultMetaData.getColumnType(colIdx + 1);
                    // Scanning stops at the stream column, so any names after it stay null. That
                    // only matters to the exposed-column path, which runs only when no stream
                    // column was found.
                    break;
                }
                else {
                    if (columnName.equalsIgnoreCase("pxObjClass")) {
                        mClassColumnIdx = colIdx;
                    }
                    mColumnNames[colIdx] = columnName;
                }
            }

            // read in the first one
            if (mUseLightweightPages) {
                // The first matching page is built during construction. A list whose rows all fail
                // the condition therefore starts with hasNext() false, while the counters have
                // still counted every row read.
                mNextPageToReturn = getLightweightPage();
            }
            else {
                mNextPageToReturn = getClipboardPage(aForceV6ResultsPage);
            }

            // increment statistics
            PALCount listCounter;
            // The counters are split into three buckets. Bucket 0 is the stream column with no
            // property filter, bucket 1 is the stream column with a filter, and bucket 2 is
            // exposed columns only. The result counter counts every row read, including rows the
            // condition rejects. The list counter is bumped once per list that returned at least
            // one row.
            if (mStreamColumnIdx >= 0) {
                if (mSkeletonPage == null) { // No property filter if PVStream only
                    mCounter = aListSpec.getResultCounter(0);
                    listCounter = aListSpec.getListCounter(0);
                }
                else {
                    mCounter = aListSpec.getResultCounter(1);
                    listCounter = aListSpec.getListCounter(1);
                }
            }
            else {
                mCounter = aListSpec.getResultCounter(2);
                listCounter = aListSpec.getListCounter(2);
            }
            if (mCounter != null) {
                mCounter.increment();
            }
            if (listCounter != null) {
                listCounter.increment();
            }
        }
        else {
            // With an empty result set no counter is kept, and mColumnNames stays null. Neither is
            // touched afterwards because hasNext() is already false.
            mCounter = null;
        }
    }

    // act as a constructor for this version where we already have an RDBListSpecificationImpl
    ResultPageIterator(RDBListSpecificationImpl aListSpec, boolean aForceV6ResultsPage, DatabaseResultSet aResultSet,
            InstanceCondition aCondition, PageTransformer aPageTransformer, DateFormat aDateFormat, DatabaseImpl aDB)
            throws SQLException, DatabaseException {

        mClassDef = aListSpec.getInstanceClass();
        mUseLightweightPages = aListSpec.useLightweightList();
        mDB = aDB;
        mResultSet = aResultSet;
        mCondition = aCondition;
        mDateFormat = aDateFormat;
        mTrackChanges = aListSpec.trackChanges();
        mResultClass = aListSpec.getResultClass();
        mForceV6ResultsPage = aForceV6ResultsPage;

        Iterator desiredPropertyIter = aListSpec.getOutputProperties();
        mSkeletonPage = (desiredPropertyIter == null ? null : createSkeletonPage(desiredPropertyIter));
        mPageTransformer = aPageTransformer;

        // preload the next one to be returned
        if (mResultSet.next()) {
            // set up the arrays of properties
            ResultSetMetaData resultMetaData = mResultSet.getMetaData();
            mColumnNames = new String[resultMetaData.getColumnCount()];
            for (int colIdx = 0; colIdx < mColumnNames.length; colIdx++) {
                String columnName = resultMetaData.getColumnName(colIdx + 1);
                if (columnName.equalsIgnoreCase("pzPVStream")) {
                    mStreamColumnIdx = colIdx + 1;
                    mStreamColumnType = resultMetaData.getColumnType(colIdx + 1);
                    break;
                }
                else {
                    if (columnName.equalsIgnoreCase("pxObjClass")) {
                        mClassColumnIdx = colIdx;
                    }
                    mColumnNames[colIdx] = columnName;
                }
            }

            // read in the first one
            if (mUseLightweightPages) {
                mNextPageToReturn = getLightweightPage();
            }
            else {
                mNextPageToReturn = getClipboardPage(aForceV6ResultsPage);
            }

            // increment statistics
            PALCount listCounter;
            if (mStreamColumnIdx >= 0) {
                if (mSkeletonPage == null) { // No property filter if PVStream only
                    mCounter = aListSpec.getResultCounter(0);
                    listCounter = aListSpec.getListCounter(0);
                }
                else {
                    mCounter = aListSpec.getResultCounter(1);
                    listCounter = aListSpec.getListCounter(1);
                }
            }
            else {
                mCounter = aListSpec.getResultCounter(2);
                listCounter = aListSpec.getListCounter(2);
            }
            if (mCounter != null) {
                mCounter.increment();
            }
            if (listCounter != null) {
                listCounter.increment();
            }
        }
        else {
            mCounter = null;
        }
    }

    /**
     * @see java.util.Iterator#hasNext()
     */
    public boolean hasNext() {
        return mNextPageToReturn != null;
    }

    /**
     * @see java.util.Iterator#next()
     */
    public Object next() throws DatabaseException {

        try {
            // save off the previous value, move to the next
            Object ret = mNextPageToReturn;
            if (ret == null) {
                throw new NoSuchElementException("we have already gone through all the results");
            }
            // The cursor moves and the following page is built before the current one is returned.
            // A SQLException here is therefore raised on the call that hands back the earlier,
            // already built page, and that page is lost.
            if (mResultSet.next()) {
                // increment statistics
                if (mCounter != null) {
                    mCounter.increment();
                }
                // fetch the page
                if (mUseLightweightPages) {
                    mNextPageToReturn = getLightweightPage();
                }
                else {
                    mNextPageToReturn = getClipboardPage(mForceV6ResultsPage);
                }
            }
            else {
                // A null value marks the end: later hasNext() calls return false and next() throws
                // NoSuchElementException.
                mNextPageToReturn = null;
            }
            return ret;
        }

        catch (SQLException ex) {
            oLog.error("Encountered a problem when getting a result from the database", ex);
            // The table name is looked up only for the error report. Both nulls are guarded so
            // that building the exception cannot fail.
            String className = (mClassDef == null ? null : mClassDef.getName());
            String dbName = (className == null ? null : ClassMap.getClassMap().getTableName(className, mDB).getDBName());
            // The SQL error is wrapped as a DatabaseException, so callers of next() see only that
            // type.
            throw ExceptionInformation.createExceptionDueToDBFailure(ex, 30,
                    "Problem creating result pages", dbName, null, null);
        }
    }

    /**
     * This is the code that turns a result set into a StringMap
     */
    private StringMap getLightweightPage() throws SQLException, DatabaseException {

        StringMap instancePage;
        // Rows that fail the condition are skipped. Each skipped row still advances the cursor and
        // the result counter, so the counter can exceed the number of pages returned.
        while (true) {

            // Get this row.  If no stream column, look at the columns to populate the page.  If there
            // is a stream column, just take that as the page.
            if (mStreamColumnIdx == -1) {
                instancePage = new HashStringMap();
                PageDatabaseMapper.populatePageFromExposedColumns(instancePage, mResultSet, mColumnNames, mClassColumnIdx,
                        mResultClass, false, true, mDateFormat, mDB);
            }
            else {
                instancePage = PageDatabaseMapper.populatePageOrStringMapFromStreamColumn(mResultSet, mStreamColumnIdx,
                        mStreamColumnType, true, false, false, mClassDef == null ? null : mClassDef.getName());
            }

            // Break out of the loop if we have found one that meets the condition
            if ((mCondition == null) || mCondition.instanceMeetsCondition(instancePage)) {
                break;
            }

            // No match, go to the next
            if (mResultSet.next()) {
                // increment statistics
                if (mCounter != null) {
                    mCounter.increment();
                }
            }
            else {
                // Running out of rows while skipping returns null. The caller stores that as the
                // next page, which ends the iteration.
                return null;          // no more --- fail!
            }
        }

        // check if we need to transform the page
        if (mPageTransformer != null) {
            mPageTransformer.transform(instancePage);
        }

        // remove properties that are irrelevant from the page
        if (mSkeletonPage != null) {
            // Only skeleton keys with a non-null value on the page are copied. A requested
            // property the row lacks is simply absent, not set to an empty string.
            StringMap newInstancePage = new HashStringMap(mSkeletonPage.size());
            Iterator iterator = mSkeletonPage.keySet().iterator();
            while (iterator.hasNext()) {
                String propName = (String) iterator.next();
                String propValue = instancePage.getString(propName);
                if (propValue != null) {
                    newInstancePage.putString(propName, propValue);
                }
            }
            instancePage = newInstancePage;
        }

        // return the page
        return instancePage;
    }

    /**
     * This is the code that creates the skeleton page
     */
    private StringMap createSkeletonPage(Iterator aPropertyList) {

        // Only the key set of the skeleton is ever used. The empty-string values are placeholders.
        StringMap skeletonPage = new HashStringMap();
        while (aPropertyList.hasNext()) {
            String property = (String) aPropertyList.next();
            String propertyName;
            try {
                // For a reference with several levels, only the first property is kept. The whole
                // top-level property is therefore retained, not just the nested value.
                propertyName = PropertyReference.getFirstProperty(property);
                skeletonPage.putString(propertyName, "");
            }
            catch (InvalidReferenceException e) {
                // An invalid reference is logged and skipped, so one bad entry does not fail the
                // whole list.
                oLog.warn(new StringBuffer().append("One of the properties in a list specification is invalid and will be ignored: \"").append(property).append(
                        "\".").toString());
            }
        }

        // The class and the instance identity properties are always kept, whatever the caller
        // asked for. Pages stay identifiable after filtering.
        if (!skeletonPage.containsKey("pxObjClass")) {
            skeletonPage.putString("pxObjClass", "");
        }
        if (!skeletonPage.containsKey("pzInsKey")) {
            skeletonPage.putString("pzInsKey", "");
        }
        if (!skeletonPage.containsKey("pxInsName")) {
            skeletonPage.putString("pxInsName", "");
        }
        if (!skeletonPage.containsKey("pxInsHandle")) {
            skeletonPage.putString("pxInsHandle", "");
        }
        return skeletonPage;

    }

    /**
     * This method is a helper method to make the whole thing a little easier to code.  It handles everything that would ever be need for
     * creating a result page and handles it all correctly including what to do when an exception is thrown.
     */
    static ResultPageIterator createResultPageIteratorForResults(final ConditionListSpecification aListSpec, DatabaseResultSet aResultSet,
            final ListInformation aListInfo, boolean aForceV6ResultsPage, final DatabaseImpl aDB) throws DatabaseException {
        try {
            // The SQL for the instance class is fetched once, outside the transformer, and
            // captured for use on every page.
            final ClassSQL sql = ClassMap.getClassMap().getSQL(aListSpec.getInstanceClass().getName(),aDB.getThread());

            // create a transformer (yes, java is ugly)
            PageTransformer pageTransformer = new PageTransformer() {
                // The same transformer serves both page kinds, because a ClipboardPage is handed
                // in as a StringMap.
                public void transform(StringMap aPage) throws DatabaseException {
                    // for external classes, compute the pzInsKey from the page
                    if (sql.isExternal()) {
                        // For external classes the stored key is replaced by one computed from the
                        // page's own values.
                        aPage.putString("pzInsKey",
                                InstanceName.getHandle(aPage, (ClassDefinitionImpl) aListSpec.getInstanceClass(), aDB));
                    }
                    // set or remove the instance handle
                    if (aListSpec.getOutputProperties() == null) {
                        aPage.remove("pxInsHandle");
                    }
                    else {
                        // This must follow the pzInsKey assignment above, so that external classes
                        // copy the computed key.
                        aPage.putString("pxInsHandle", aPage.getString("pzInsKey"));
                    }
                }
            };

            // the instance must meet all post-query conditions of the list
            InstanceCondition instanceCondition = new InstanceCondition() {
                public boolean instanceMeetsCondition(StringMap aInstancePage) throws DatabaseException {
                    return doesInstanceMeetAllConditionsInList(aInstancePage, aListSpec.getPostQueryConditionList(aListInfo));
                }
            };

            ResultPageIterator resultIter = new ResultPageIterator(aListSpec, aForceV6ResultsPage, aResultSet, instanceCondition, pageTransformer,
                    aDB.getDateFormat(), aDB);
            return resultIter;

        }

        catch (SQLException ex) {
            // A SQLException raised while reading the first row in the constructor surfaces here
            // as a list failure.
            throw ExceptionInformation.createExceptionDueToDBFailure(ex, 30, "Problem performing a list",
                    aListSpec.getDBName(), null, null);
        }
    }

    // a version for RDBListSpecificationImpl
    static ResultPageIterator createResultPageIteratorForResults(final RDBListSpecificationImpl aListSpec, DatabaseResultSet aResultSet,
            final ListInformation aListInfo, boolean aForceV6ResultsPage, final DatabaseImpl aDB) throws DatabaseException {
        try {
            final ClassSQL sql = ClassMap.getClassMap().getSQL(aListSpec.getInstanceClass().getName(),aDB.getThread());

            // create a transformer (yes, java is ugly)
            PageTransformer pageTransformer = new PageTransformer() {
                public void transform(StringMap aPage) throws DatabaseException {
                    // for external classes, compute the pzInsKey from the page
                    if (sql.isExternal()) {
                        aPage.putString("pzInsKey",
                                InstanceName.getHandle(aPage, (ClassDefinitionImpl) aListSpec.getInstanceClass(), aDB));
                    }
                    // set or remove the instance handle
                    if (aListSpec.getOutputProperties() == null) {
                        aPage.remove("pxInsHandle");
                    }
                    else {
                        aPage.putString("pxInsHandle", aPage.getString("pzInsKey"));
                    }
                }
            };

            // every instance meets the condition
            InstanceCondition instanceCondition = new InstanceCondition() {
                public boolean instanceMeetsCondition(StringMap aInstancePage) throws DatabaseException {
                    return true;
                }
            };

            ResultPageIterator resultIter = new ResultPageIterator(aListSpec, aForceV6ResultsPage, aResultSet, instanceCondition, pageTransformer,
                    aDB.getDateFormat(), aDB);
            return resultIter;

        }

        catch (SQLException ex) {
            // This has the same wrapping as the condition-list variant. The first row is read
            // during construction, so its SQL errors arrive here.
            throw ExceptionInformation.createExceptionDueToDBFailure(ex, 30, "Problem performing a list",
                    aListSpec.getDBName(), null, null);
        }
    }

    /**
     * This method iterates through a list of list conditions which are assumed to be the complete specification for the list.
     */
    static boolean doesInstanceMeetAllConditionsInList(StringMap aInstancePage, Collection aConditionList) {
        // An empty condition list admits every page. The first failing condition stops the check.
        for (Iterator conditionIter = aConditionList.iterator(); conditionIter.hasNext();) {
            ListCondition condition = (ListCondition) conditionIter.next();
            if (!instanceMeetsCondition(aInstancePage, condition)) {
                return false;
            }
        }
        return true;
    }

    private static boolean instanceMeetsCondition(StringMap aInstancePage, ListCondition aCondition) throws WrongModeException {

        // get the basic condition bits
        ListCondition.Operator operator = aCondition.getOperator();
        String propertyName = aCondition.getProperty();
        Object valProperty = aCondition.getVal();

        // get the property value from the page
        String propertyValue = null;
        // Clipboard pages are read with getStringIfPresent, while plain maps use getString. For
        // both, a null value means the property is absent and is handled per operator below.
        if (aInstancePage instanceof ClipboardPage) {
            propertyValue = ((ClipboardPage) aInstancePage).getStringIfPresent(propertyName);
        }
        else {
            propertyValue = aInstancePage.getString(propertyName);
        }

        // handle equality
        if (operator == ListCondition.Operator.oEquals) {
            // An absent property fails every operator except "less than or equal to or null" and
            // "empty".
            if (propertyValue == null) {
                return false;
            }
            return ((String) valProperty).equals(propertyValue);
        }

        // handle greater than
        if (operator == ListCondition.Operator.oGreaterThan) {
            if (propertyValue == null) {
                return false;
            }
            // The comparisons are plain lexical String comparisons, with the condition value on
            // the left. For example, with value "b" and property "c", "b".compareTo("c") is less
            // than 0, so "greater than" holds. Numbers compare as text, so "10" counts as less
            // than "9".
            return (((String) valProperty).compareTo(propertyValue) < 0);
        }

        // handle greater than or equal to
        if (operator == ListCondition.Operator.oGreaterThanOrEqualTo) {
            if (propertyValue == null) {
                return false;
            }
            return (((String) valProperty).compareTo(propertyValue) <= 0);
        }

        // handle less than
        if (operator == ListCondition.Operator.oLessThan) {
            if (propertyValue == null) {
                return false;
            }
            return (((String) valProperty).compareTo(propertyValue) > 0);
        }

        // handle less than or equal
        if (operator == ListCondition.Operator.oLessThanOrEqualTo) {
            if (propertyValue == null) {
                return false;
            }
            return (((String) valProperty).compareTo(propertyValue) >= 0);
        }

        // handle less than or equal to or starts with
        if (operator == ListCondition.Operator.oLessThanOrEqualToOrStartsWith) {
            if (propertyValue == null) {
                return false;
            }
            // A prefix match passes even when the value sorts above the bound. For example, with
            // bound "ab" and property "abc" the test is true.
            if (propertyValue.startsWith((String) valProperty)) {
                return true;
            }
            return (((String) valProperty).compareTo(propertyValue) >= 0);
        }

        // handle less than or equal to or null
        if (operator == ListCondition.Operator.oLessThanOrEqualToOrNull) {
            if (propertyValue == null) {
                return true;
            }
            return (((String) valProperty).compareTo(propertyValue) >= 0);
        }

        // handle like
        if (operator == ListCondition.Operator.oLike) {
            if (propertyValue == null) {
                return false;
            }
            // Pattern matching is never evaluated here, so "like" and "not like" always reject a
            // present value and log a warning.
            oLog.warn("The list \"like\" comparison operator may only be used on exposed " + "properties--assuming that this test fails.");
            return false;
        }
        // handle not like
        if (operator == ListCondition.Operator.oNotLike) {
            if (propertyValue == null) {
                return false;
            }
            oLog.warn("The list \"not like\" comparison operator may only be used on exposed " + "properties--assuming that this test fails.");
            return false;
        }

        // handle in
        if (operator == ListCondition.Operator.oIn) {
            if (propertyValue == null) {
                return false;
            }
            // The value is a Collection of Strings for "in". Membership is an exact,
            // case-sensitive equals.
            Iterator valIter = ((Collection) valProperty).iterator();
            while (valIter.hasNext()) {
                String possibleVal = (String) valIter.next();
                if (possibleVal.equals(propertyValue)) {
                    return true;
                }
            }
            return false;
        }

        // handle null or empty
        if (operator == ListCondition.Operator.oEmpty) {
            if (propertyValue == null) {
                return true;
            }
            // "Empty" accepts either an absent property or a zero-length string.
            return (propertyValue.length() == 0);
        }

        // return false for anything not recognized
        return false;
    }

    /**
     * This is the code that turns a result set into a ClipboardPage
     */
    private ClipboardPage getClipboardPage(boolean aForceV6ResultsPage) throws SQLException, DatabaseException {

        ClipboardPageAPI instancePage;
        while (true) {

            // Get this row, create the page.
            if (mStreamColumnIdx == -1) {

                // set up the page
                if (aForceV6ResultsPage) {
                    // The version-6 page is sized to the exposed column count plus one.
                    instancePage = (ClipboardPageAPI) ClipboardPageFactory.acquire('6', mColumnNames.length + 1);
                }
                else {
                    instancePage = (ClipboardPageAPI) ClipboardPageFactory.acquire('5');
                }

                // populate the page
                PageDatabaseMapper.populatePageFromExposedColumns(instancePage, mResultSet, mColumnNames, mClassColumnIdx, mResultClass, mTrackChanges,
                        true, mDateFormat, mDB);
            }
            else {
                // The stream path forwards aForceV6ResultsPage so that the page it builds matches
                // the requested page version.
                instancePage = (ClipboardPageAPI) PageDatabaseMapper.populatePageOrStringMapFromStreamColumn(
                        mResultSet, mStreamColumnIdx, mStreamColumnType, false, false,
                        aForceV6ResultsPage,
                        mClassDef == null ? null : mClassDef.getName());
            }

            // Break out of the loop if we have found one that meets the condition
            if ((mCondition == null) || mCondition.instanceMeetsCondition(instancePage)) {
                break;
            }

            // No match, go to the next
            if (mResultSet.next()) {
                // increment statistics
                if (mCounter != null) {
                    mCounter.increment();
                }
            }
            else {
                return null;          // no more --- fail!
            }
        }

        // check if we need to transform the page
        if (mPageTransformer != null) {
            mPageTransformer.transform(instancePage);
        }

        // remove properties that are irrelevant from the page
        if (mSkeletonPage != null) {
            ClipboardPageAPI mPage = instancePage;
            PALImpl pal = (PALImpl) mDB.getThread().getPAL();
            PALStatistic filterCount;
            PALStatistic filterTime;
            // Filtering statistics are split between rule classes and other classes. This assumes
            // mClassDef is non-null whenever a skeleton exists.
            if (mClassDef.isRule()) {
                filterCount = PALStatistic.oRuleBrowseFilterCount;
                filterTime = PALStatistic.oRuleBrowseFilter;
            }
            else {
                filterCount = PALStatistic.oOtherBrowseFilterCount;
                filterTime = PALStatistic.oOtherBrowseFilter;
            }
            PALCount trimCounter = (PALCount) pal.getStatVal (filterCount);
            PALDuration trimTimer = (PALDuration) pal.getStatVal (filterTime);
            trimCounter.increment();
            trimTimer.startTiming();
            // The timer is stopped in finally, so a failure in retainAll still closes the timing
            // interval.
            try {
                mPage.retainAll (mSkeletonPage.keySet(), false);
                // The page is marked as a shortcut because it now holds only the skeleton
                // properties.
                mPage.setIsShortcut(true);
            }
            finally {
                trimTimer.stopTiming();
            }
        }

        // open time
        instancePage.setDBOpenTime(new Date());

        // return the page
        return (ClipboardPage)instancePage;
    }

    // provide for a condition that the instance must meet
    interface InstanceCondition {
        /**
         * Implementations receive either a StringMap or a ClipboardPage, depending on whether
         * lightweight pages are in use.
         */
        boolean instanceMeetsCondition(StringMap aInstancePage) throws DatabaseException;
    }

    // provide for a way to transform a page based on any kind of logic
    interface PageTransformer {
        /**
         * This is called once per returned page, after the condition check and before any property
         * trimming.
         */
        void transform(StringMap aPage) throws DatabaseException;
    }
}
