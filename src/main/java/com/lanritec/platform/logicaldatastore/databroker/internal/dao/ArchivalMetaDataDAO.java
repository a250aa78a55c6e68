package com.lanritec.platform.logicaldatastore.databroker.internal.dao;

import com.lanritec.belvarex.data.external.PRDataProviderForModules;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.INativeSQLBatchExecutor;
import com.lanritec.belvarex.priv.database.datastore.model.DataArchivalBatch;
import com.lanritec.belvarex.priv.database.sqlgen.INativeSQLBuilder;
import com.lanritec.belvarex.priv.database.sqlgen.NativeSQL;
import com.lanritec.belvarex.priv.database.sqlgen.constants.AggregateType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.ColumnType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.JoinType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.OperatorType;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.RuleSaveNotSupportedException;
import com.lanritec.belvarex.pub.util.PRDateFormat;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.datastoreexecutor.crawler.internal.dao.DataRetentionPolicyDAO;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Singleton reached only through get(), since the constructor is private. Each method receives the
 * data provider as a parameter, so the instance keeps no per-call state and one object serves all
 * callers.
 */
@SuppressWarnings({ "rawtypes", "resource" })
public class ArchivalMetaDataDAO
{
  private static final LogHelper oLog = new LogHelper("logicaldatastore.ArchivalMetaDataDAO");
  private static final String VERSION = ModuleVersion.register("$Id:ArchivalMetaDataDAO.java$");
  // Created eagerly during class initialisation, so get() never returns null and needs no locking.
  private static final ArchivalMetaDataDAO INSTANCE = new ArchivalMetaDataDAO();

  private ArchivalMetaDataDAO()
  {
  }

  public static ArchivalMetaDataDAO get()
  {
    return INSTANCE;
  }

  /**
   * Returns the data from Data-ArchivalMetaData table for cases ready for archive
   * 
   * @param dataProvider
   * @param batchSize
   * @return metadata information for Data-ArchivalMetaData table
   */
  @SuppressWarnings("unchecked")
  public List<StringMap> getRecordsReadyForArchive(
    PRDataProviderForModules dataProvider,
    long batchSize)
  {
    // Returns class and key of metadata rows still in Archive-Ready, capped at batchSize rows. The
    // filter label "A" is the name that filterLogic refers to, so the two must stay in step.
    INativeSQLBuilder queryBuilder = dataProvider.getNativeSQLBuilder()
        .select(
          NativeSQL.field("PC0", "pyObjClass","pyObjClass"),
          NativeSQL.field("PC0","pyInsKey", "pyInsKey"))
        .from("Data-ArchivalMetadata", "PC0")
        .where(NativeSQL.filter("A", "pyArchiveStatus", OperatorType.EQ, "Archive-Ready",true))
        .filterLogic("A")
        .setLimitSize(batchSize);

    // Each result row carries the aliases pyObjClass and pyInsKey, which are the names callers
    // must read.
    return dataProvider.executeNativeSQL(queryBuilder);
  }

  /**
   * Updates status for a batch in ArchivalMetaDataDAO
   * 
   * @param archivalBatch
   * @param updatedStatus
   * @param dataProvider
   * @return boolean
   * @throws DatabaseException
   */
  public boolean updateStatus(DataArchivalBatch archivalBatch,String rootLocation,String fileLocation, String updatedStatus,
      String batchName, String comment, int batchUpdateSize, PRDataProviderForModules dataProvider) throws DatabaseException
  {
    oLog.debug(String.format("Updating batch %s with status to %s and file location %s", batchName,
      updatedStatus, fileLocation));

    // The keys come from the batch's current transaction list and are updated in slices of
    // batchUpdateSize. With 250 keys and a size of 100, three UPDATE statements run, covering
    // indexes 0–99, 100–199 and 200–249.
    List<String> updateList = archivalBatch.getCasesInCurrentTransaction();
    int updateCount = 0;
    INativeSQLBuilder updateStatusBuilder = null;

    for (int index = 0; index < updateList.size(); index = index + batchUpdateSize)
    {
      updateStatusBuilder = getUpdateSQLBuilder(index, batchUpdateSize, updateList,
        rootLocation, fileLocation,updatedStatus, batchName, comment, dataProvider);
      // Each slice is executed as soon as it is built, so earlier slices stay updated even when a
      // later slice returns no count.
      List<StringMap> updateResults = dataProvider.executeNativeSQL(updateStatusBuilder);

      // A null result adds nothing to updateCount, so that slice's keys are treated as not updated
      // in the final comparison.
      if (updateResults != null)
      {
        // Only the first row is read; it holds the number of affected rows under pxResultCount.
        StringMap updateCountRow = updateResults.get(0);
        String pxResultCount = updateCountRow.getString("pxResultCount");
        if (pxResultCount != null)
        {
          updateCount = updateCount + Integer.valueOf(pxResultCount);
        }
        else
        {
          oLog.error("Error while retrieving update count. Update results : " + updateCountRow.toString());
        }
      }
    }

    oLog.debug(String.format("Updated %s records in batch %s in a total of %s keys", updateCount,
      batchName, updateList.size()));

    // True only when the summed counts equal the number of keys. An empty key list runs no
    // statement and returns true, because 0 equals 0.
    return updateCount == updateList.size();
  }

  private INativeSQLBuilder getUpdateSQLBuilder(int startIndex, int batchSize,
      List<String> updateList, String rootLocation, String fileLocation,
      String updatedStatus, String batchName, String comment, PRDataProviderForModules dataProvider)
      throws DatabaseException
  {
    // Clamps the slice end to the list size so the last slice can be shorter than batchSize, e.g.
    // start 200, size 100, list of 250 gives end 250.
    int endIndex = startIndex + batchSize;
    if (endIndex > updateList.size())
    {
      endIndex = updateList.size();
    }
    // subList returns a view backed by updateList; copying it gives the builder its own array of
    // keys for the IN filter.
    List<String> subList = new ArrayList<>(updateList.subList(startIndex, endIndex));
    // Sets status, comment, both locations, the archive time from the database's current-time
    // function, a fixed storage-type value and the batch name on every metadata row whose pyInsKey
    // is in the slice.
    INativeSQLBuilder updateStatusBuilder = dataProvider.getNativeSQLBuilder()
        .updateInClass("Data-ArchivalMetadata", "DA")
        .updateForColumns(
          NativeSQL.updateField("pyArchiveStatus", updatedStatus),
          NativeSQL.updateField("pyComment", comment),
          NativeSQL.updateField("pyFileLocation", fileLocation),
          NativeSQL.updateField("pyRootLocation", rootLocation),
          NativeSQL.updateFieldWithFunction("pyArchiveDateTime", NativeSQL.function("CurrentDateTime")),
          NativeSQL.updateField("pySecondaryStorageType", "S3"),
          NativeSQL.updateField("pyBatchName", batchName)
          )
        .where(NativeSQL.filter("A", "DA.pyInsKey", OperatorType.IN, subList.toArray(new String[]{})))
        .filterLogic("A")
        .setMaxRecords(0l);

    return updateStatusBuilder;
  }

  /**
   * Updates the ArchiveStatus to failed,if the cases which were failed during archival process.
   * 
   * @param inskeyList
   * @param dataProvider
   * @return boolean
   * @throws DatabaseException
   */
  public boolean updateStatusToArchiveFailed(String[] inskeyList, PRDataProviderForModules dataProvider)
      throws DatabaseException
  {
    // An empty array returns true without touching the database.
    if (inskeyList.length == 0)
    {
      return true;
    }
    
    INativeSQLBuilder updateStatusBuilder = dataProvider.getNativeSQLBuilder();
    updateStatusBuilder.updateInClass("Data-ArchivalMetadata", "DA");
    // Marks the rows whose pyInsKey is in the array with Archive-Failed and a fixed comment about
    // unresolved child cases.
    updateStatusBuilder.updateForColumns(NativeSQL.updateField("pyArchiveStatus", "Archive-Failed"));
    updateStatusBuilder.updateForColumns(NativeSQL.updateField("pyComment", "Archived failed due to unresolved child case(s)"));
    updateStatusBuilder.where(NativeSQL.filter("A", "DA.pyInsKey", OperatorType.IN, inskeyList));
    updateStatusBuilder.filterLogic("A");
    updateStatusBuilder.setMaxRecords(0l);

    List<StringMap> updateResults = dataProvider.executeNativeSQL(updateStatusBuilder);

    // -1 stands for "no count returned", so a null result makes the method return false for any
    // non-empty array.
    int updateCount = -1;

    if (updateResults != null)
    {
      updateCount = Integer.valueOf(updateResults.get(0).getString("pxResultCount"));
    }

    oLog.debug("Number of records updated for cases whose hierarchy is unresolved : " + updateCount);

    // Requires exactly one updated row per key; keys with no metadata row make the method return
    // false.
    return updateCount == inskeyList.length;
  }

  /**
   * Fetches top-level cases of the given case type that are not yet recorded in<br>
   * Data-ArchivalMetadata, filtered by the retention policy when one is defined.<br>
   * 
   * @param fetchSize
   * @return rows with pzInsKey and pyResolvedTimestamp of the cases
   */
  public List<StringMap> getCasesToBeArchived(
    PRDataProviderForModules dataProvider,
    int fetchSize,
    String classNameForCaseType)
  {
    // Sub-query aliased ArchivedCases lists the keys already recorded in the metadata for this
    // case class; filter C names it by that alias, and addSubQuery below attaches it.
    INativeSQLBuilder crawledCases = dataProvider.getNativeSQLBuilder()
        .select(
          NativeSQL.field("ArchivedCases","pyInsKey","pyInsKey")
        )
        .from("Data-ArchivalMetadata","ArchivedCases")
        .where(
          NativeSQL.filter("A", "pyObjClass", OperatorType.EQ, classNameForCaseType,true))
        .filterLogic("A");

    // Returns key and resolved time of cases whose class is exactly classNameForCaseType, that
    // have no cover (pxCoverInsKey null) and whose key is not yet in the metadata, capped at
    // fetchSize rows.
    INativeSQLBuilder casesToBeArchived = dataProvider.getNativeSQLBuilder()
        .select(
          NativeSQL.field("Case", "pzInsKey","pzInsKey"),
          NativeSQL.field("Case", "pyResolvedTimestamp","pyResolvedTimestamp"))
        .from(classNameForCaseType, "Case")
        .where(
          NativeSQL.filter("A", "pxObjClass", OperatorType.EQ, classNameForCaseType, true),
          NativeSQL.filter("B", "pxCoverInsKey", OperatorType.ISNULL, "", false),
          NativeSQL.subQueryFilter("C", "Case.pzInsKey", OperatorType.NOTIN, "ArchivedCases")
        )
        .addSubQuery(crawledCases)
        .setLimitSize(fetchSize);

    // The trailing space lets addPolicyFiltersToQuery append " AND D AND E". The filter logic is
    // only set inside that call, so it has to run before the query executes.
    String filterLogic = "A AND B AND C ";
    addPolicyFiltersToQuery(dataProvider, classNameForCaseType, casesToBeArchived, filterLogic);

    return dataProvider.executeNativeSQL(casesToBeArchived);
  }

  // Deletes metadata rows in Archive-Failed or Archive-Ready in chunks of limitSize. The count is
  // taken once, and the loop runs ceil(count / limitSize) times: count 250 and limit 100 give
  // three deletes. Each delete's sub-query picks up to limitSize rows still present, so later
  // passes reach rows not yet removed.
  public boolean deleteArchivalFailedCases(PRDataProviderForModules dataProvider, int limitSize)
      throws RuleSaveNotSupportedException
  {
    INativeSQLBuilder failedCases;
    int count = getArchivalFailedCasesCount(dataProvider);
    int deleteCount = 0;
    // A count of 0 skips the loop and returns true. A missing count (-1) also skips it but returns
    // false, because 0 differs from -1.
    if (count > 0)
    {
      for (int i = 0; i < count; i += limitSize)
      {
        failedCases = getBuilderForFailedCases(dataProvider, limitSize, false);
        // The delete matches pzInsKey against the sub-query registered under the alias
        // failedCases, which getBuilderForFailedCases uses as its table alias.
        INativeSQLBuilder deleteCases = dataProvider.getNativeSQLBuilder()
            .deleteFromClass("Data-ArchivalMetadata")
            .where(NativeSQL.subQueryFilter("A",".pzInsKey",OperatorType.IN,"failedCases"))
            .filterLogic("A")
            .addSubQuery(failedCases);
        List<StringMap> deleteResults = dataProvider.executeNativeSQL(deleteCases);
        if (deleteResults != null)
        {
          // Counts are summed across passes and compared with the initial count, so rows added or
          // removed by others between passes change the result.
          deleteCount = deleteCount + Integer.valueOf(deleteResults.get(0).getString("pxResultCount"));
        }
      }
    }

    return deleteCount == count;
  }

  // Returns the number of failed or ready metadata rows, or -1 when no result list comes back. The
  // value is read under the alias pySummaryCount(1), which getBuilderForFailedCases gives the
  // COUNT column.
  private int getArchivalFailedCasesCount(PRDataProviderForModules dataProvider)
  {
    INativeSQLBuilder countSqlBuilder = getBuilderForFailedCases(dataProvider, 1, true);
    List<StringMap> countResults = dataProvider.executeNativeSQL(countSqlBuilder);
    int deleteCount = -1;
    if (countResults != null)
    {
      deleteCount = Integer.valueOf(countResults.get(0).getString("pySummaryCount(1)"));
    }

    return deleteCount;
  }

  // Shared by counting and deleting so that both use the same status filter and cover the same
  // rows. With isCount true the builder selects a COUNT and ignores limitSize; otherwise it
  // selects keys capped at limitSize.
  private INativeSQLBuilder getBuilderForFailedCases(PRDataProviderForModules dataProvider,
      int limitSize, boolean isCount)
  {
    INativeSQLBuilder builder = dataProvider.getNativeSQLBuilder();
    if (isCount)
    {
      builder.select(NativeSQL.aggregateField(
             AggregateType.COUNT, "failedCases", "pzInsKey","pySummaryCount(1)"));
    }
    else
    {
      builder.select(NativeSQL.field("failedCases","pzInsKey","pzInsKey"));
      builder.setLimitSize(limitSize);
    }
    builder.from("Data-ArchivalMetadata", "failedCases")
        .where(NativeSQL.filter("A", "pyArchiveStatus", OperatorType.IN, new String[] { "Archive-Failed", "Archive-Ready" }))
        .filterLogic("A");

    return builder;

  }
  // Returns the retention-policy DAO singleton. As a non-final, package-private instance method it
  // can be overridden within the package.
  DataRetentionPolicyDAO getDataRetentionDAO() {
    return DataRetentionPolicyDAO.get();
  }

  // Adds retention filters D and E when a filters page exists for the case class. The final filter
  // logic is set in both branches, so the query always gets its logic here.
  private void addPolicyFiltersToQuery(PRDataProviderForModules dataProvider,
      String classNameForCaseType, INativeSQLBuilder casesToBeArchived, String filterLogic)
  {
    ClipboardPage filtersPage = getDataRetentionDAO().getFiltersPage(dataProvider, classNameForCaseType);
    if (filtersPage != null) {
       
        // The filter positions are fixed: filter 1's value is the status prefix, filter 2's value
        // is the age in days, and filter 2's name carries the property the age is measured on.
        String status = filtersPage.getString(".pyFilter(1).pyFilterValue");
        String caseAgeInDays = filtersPage.getString(".pyFilter(2).pyFilterValue");
        String filterNameOfDifferenceInDays = filtersPage.getString(".pyFilter(2).pyFilterName");
        // Takes the text between the first '.' and the first ','. A name of
        // "x.pyResolvedTimestamp,y" yields "pyResolvedTimestamp", so the name has to contain both
        // characters with the '.' first.
        String ageBasedOnProperty = filterNameOfDifferenceInDays.substring(filterNameOfDifferenceInDays.indexOf(".")+1, filterNameOfDifferenceInDays.indexOf(","));

        // The cut-off is now minus the configured number of days in local time; "30" gives the
        // moment 30 days ago. A non-numeric value throws NumberFormatException from parseLong.
        LocalDateTime cutOffDate = LocalDateTime.now().plusDays(-1L * Long.parseLong(caseAgeInDays));
        // Converted through the system default zone to a Date and then to the internal date-time
        // text, so filter E can compare the property against a literal.
        String cutOffDataAsString = PRDateFormat.formatInternalDateTime(Date.from(cutOffDate.atZone(ZoneId.systemDefault()).toInstant()));
        
        // The guard avoids formatting the cut-off twice when debug logging is off.
        if(oLog.isDebugEnabled()) {
          oLog.debug("cutOffdate [%s] ", String.valueOf(cutOffDate));
          oLog.debug("MEDIUM format cutOffDate [%s], formatInternalDateTime [%s]", cutOffDate.format(DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM)),cutOffDataAsString);
        }
      
        // D keeps cases whose pyStatusWork starts with the configured status (a value of
        // "Resolved" becomes LIKE "Resolved%"); E keeps cases whose age property is earlier than
        // the cut-off.
        casesToBeArchived.where(
          NativeSQL.filter("D", "pyStatusWork", OperatorType.LIKE, status + "%", true),
          NativeSQL.filter("E", ageBasedOnProperty, OperatorType.LT, cutOffDataAsString,true)
      );
       // Reassigning the parameter changes only the local copy, which the next statement consumes.
       filterLogic  = filterLogic +" AND D AND E"; 
      
     } 
    
    // Without a policy the logic stays "A AND B AND C ".
    casesToBeArchived.filterLogic(filterLogic);
  }

  /**
   * Inserts a batch of cases into Data-ArchivalMetadata table
   * 
   * @param dataProvider
   * @param classNameForCaseType
   * @param batchOfpzInkeys
   * @param searchIndexName
   * @throws RuleSaveNotSupportedException
   */
  public List<StringMap> insertBatchOfCasesToBeArchived(PRDataProviderForModules dataProvider,
      String classNameForCaseType, String[] batchOfpzInkeys, String searchIndexName)
      throws RuleSaveNotSupportedException
  {
    // INSERT … SELECT copies one parent row per key in batchOfpzInkeys from the case class into
    // the metadata. The column list must line up position by position with the select list below,
    // which is why pySearchIndexName is added at the same position (after pySchemaName) in both,
    // guarded by the same blank check.
    INativeSQLBuilder batchOfCasesToBeArchived = dataProvider.getNativeSQLBuilder()
        .insertIntoClass("Data-ArchivalMetadata")
        .insertForColumns(NativeSQL.insertField("pyInsKey"))
        .insertForColumns(NativeSQL.insertField("pyObjClass"))
        .insertForColumns(NativeSQL.insertField("pyArchiveStatus"))
        .insertForColumns(NativeSQL.insertField("pxObjClass"))
        .insertForColumns(NativeSQL.insertField("pxCommitDateTime"))
        .insertForColumns(NativeSQL.insertField("pzInsKey"))
        .insertForColumns(NativeSQL.insertField("pyTableName"))
        .insertForColumns(NativeSQL.insertField("pySchemaName"));
    if(!StringUtils.isBlank(searchIndexName)) {
      batchOfCasesToBeArchived.insertForColumns(NativeSQL.insertField("pySearchIndexName"));
    }
    batchOfCasesToBeArchived
        .insertForColumns(NativeSQL.insertField("pyIsParent"))
        .insertForColumns(NativeSQL.insertField("pyKeyColumnName"))
        .insertForColumns(NativeSQL.insertField("pyParentInsKey"))
        .insertForColumns(NativeSQL.insertField("pxInsName"))
        .select(
          NativeSQL.field("Case","pzInsKey","pzInsKey"),
          NativeSQL.literalField("Case",classNameForCaseType,"pyObjClass",ColumnType.TEXT),
          NativeSQL.literalField("Case","Archive-Ready","pyArchiveStatus",ColumnType.TEXT),
          NativeSQL.literalField("Case","Data-ArchivalMetadata","pxObjClass",ColumnType.TEXT),
          NativeSQL.field(NativeSQL.function("CurrentDateTime")),
          NativeSQL.field(
          NativeSQL.function("Concatenate",
              NativeSQL.parameter("Data-ArchivalMetadata".toUpperCase()+ " ",true),
              NativeSQL.parameter(classNameForCaseType.toUpperCase()+ " ",true),
              NativeSQL.parameter("Case.pzInsKey",false))),
          NativeSQL.literalField("Case",getTableName(classNameForCaseType,dataProvider),"pyTableName",ColumnType.TEXT),
          NativeSQL.literalField("Case",getSchemaName(classNameForCaseType,dataProvider),"pySchemaName",ColumnType.TEXT)
          );
          if(!StringUtils.isBlank(searchIndexName)) {
            batchOfCasesToBeArchived.select(NativeSQL.literalField("Case",searchIndexName,"pySearchIndexName",ColumnType.TEXT));

          }

          // Parent rows get pyIsParent "1", the key column name pzInsKey, a parent key equal to
          // their own key, and a pxInsName of the upper-cased class + " " + key, which is pzInsKey
          // without the metadata-class prefix.
          batchOfCasesToBeArchived.select(
          NativeSQL.literalField("Case","1","pyIsParent",ColumnType.TEXT),
          NativeSQL.literalField("Case","pzInsKey","pyKeyColumnName",ColumnType.TEXT),
          NativeSQL.field("Case","pzInsKey","pzInsKey"),
          NativeSQL.field(
          NativeSQL.function("Concatenate",
              NativeSQL.parameter(classNameForCaseType.toUpperCase()+ " ",true),
              NativeSQL.parameter("Case.pzInsKey",false)))
          )
        .from(classNameForCaseType,"Case")
        .where(NativeSQL.filter("A", "pzInsKey", OperatorType.IN, batchOfpzInkeys))
        .filterLogic("A")
        .setMaxRecords(0l);

    return dataProvider.executeNativeSQL(batchOfCasesToBeArchived);
  }

  // Inserts child metadata rows from resolvedAllInsKeys in slices of batchInsertSize, with a new
  // batch executor per slice. It stops at the first failing slice, and later slices are not
  // attempted. An empty list returns true without touching the database.
  public boolean insertToMetaData(List<StringMap> resolvedAllInsKeys, Map<String, String> classesToSearchIndexMap, int batchInsertSize, PRDataProviderForModules dataProvider, Set<String> objClassDependencies){
    if(resolvedAllInsKeys.isEmpty()){
      return true;
    }
    boolean executionStatus = true;
    int startIndex;
    // startIndex is declared outside the loop so that, after a break, it still holds the start of
    // the failing slice.
    for(startIndex = 0; startIndex < resolvedAllInsKeys.size(); startIndex = startIndex+batchInsertSize){
      if(!executeBatch(startIndex,batchInsertSize,resolvedAllInsKeys,classesToSearchIndexMap,dataProvider,objClassDependencies)){
        executionStatus = false;
        break;
      }
    }

    // After a failure startIndex is passed as a row count. With slice size 100 and the third slice
    // failing, startIndex is 200, and the keys of rows 0–199 are marked Archive-Failed.
    if(!executionStatus){
      updateFailedInstances(resolvedAllInsKeys,startIndex,dataProvider);
    }
   
    return executionStatus;
  }
  
  // Collects the insKey of the first size rows and marks them Archive-Failed through
  // updateStatusToArchiveFailed. A size of 0 does nothing. A DatabaseException is logged and not
  // rethrown, so insertToMetaData still returns false rather than throwing.
  private void updateFailedInstances(List<StringMap> insKeyList, int size,
      PRDataProviderForModules dataProvider)
  {
    if (size == 0)
    {
      return;
    }
    List<String> failedList = new ArrayList<>();

    for (int i = 0; i < size; i++)
    {
      failedList.add(insKeyList.get(i).getString("insKey"));
    }
    try
    {
      updateStatusToArchiveFailed(failedList.toArray(new String[failedList.size()]), dataProvider);
    }
    catch (DatabaseException e)
    {
      oLog.error(String.format("update status of failed inskeys failed due to %s", e.getMessage()), e);
    }

  }
  
  private boolean executeBatch(int startIndex, int batchInsertSize, List<StringMap> resolvedAllInsKeys, Map<String,String> classesToSearchIndexMap, PRDataProviderForModules dataProvider,
      Set<String> objClassDependencies) {
    // Passing true makes the template include pySearchIndexName, matching the [:12] value that
    // getPreparedValues adds when called with true below.
    INativeSQLBatchExecutor batchExecutor = getInsertbatchExecutor(dataProvider, true);

    if(batchExecutor == null){
      return false;
    }
    try
    {
      // Stops at the end of the list or of the slice, whichever comes first, so the last slice may
      // be short.
      for (int i = startIndex; i < resolvedAllInsKeys.size() && i < startIndex + batchInsertSize ; i++) {
        StringMap row = resolvedAllInsKeys.get(i);
        // Adds insClass to the caller's shared set, even if the batch later fails.
        objClassDependencies.add(row.getString("insClass"));
        // The handle is class, key, and the immediate parent key when it is non-blank, otherwise
        // parentInsKey; e.g. "Data-X K7 P1". getPreparedValues stores it as pxInsName and prefixes
        // it to form pzInsKey.
        String metadataHandle = row.getString("insClass") + " " + row.getString("insKey") + " " + (StringUtils.isBlank(row.getString("immediateParentInsKey")) ? row.getString("parentInsKey") : row.getString("immediateParentInsKey"));
        batchExecutor.addToBatch(getPreparedValues(row, row.getString("insClass"), metadataHandle, true, getSearchIndexName(row.getString("insClass"), classesToSearchIndexMap), "pzInsKey", dataProvider));
      }
      // The size is read before executing. Success means one result entry per queued row, and no
      // empty check is needed because a slice always holds at least one row.
      int batchSize = batchExecutor.getBatchSize();
      int[] insertedRows = batchExecutor.executeBatch();
      return batchSize == insertedRows.length;

    }
    catch (DatabaseException dbe)
    {
      oLog.error(String.format("Execution of batch failed due to %s", dbe.getMessage()), dbe);
      return false;
    }
  }

  // Returns null when the class has no mapping; that null is then bound as [:12].
  private String getSearchIndexName(String className, Map<String, String> classesToSearchIndexMap) {
    return classesToSearchIndexMap.get(className);
  }

  // Each instance can yield one row per index, so the slice size is divided by the number of
  // indexes to keep rows per batch near the caller's limit: 100 with 3 indexes gives 33 instances
  // and up to 99 rows. The empty check above runs before the division, so it never divides by
  // zero.
  public boolean insertMetadataWithIndexClasses(List<StringMap> indexesList, List<StringMap> instanceList, Set<String> classesInHierarchy, boolean isIndexesOnAncestor, int batchInsertSize, PRDataProviderForModules dataProvider, Set<String> objClassDependencies) {
    if(indexesList.isEmpty()){
      return true;
    }
    boolean executionStatus = true;
    int startIndex = 0;
    batchInsertSize = batchInsertSize/indexesList.size();
    // Results below 1 are raised to 1: a size of 2 with 5 indexes gives 0, then 1 instance per
    // slice.
    if(batchInsertSize == 0){
      batchInsertSize = 1;
    }
    for(;startIndex < instanceList.size(); startIndex = startIndex+batchInsertSize){
      if (!executeBatchForIndexClasses(startIndex, batchInsertSize, indexesList, instanceList, classesInHierarchy, isIndexesOnAncestor, dataProvider, objClassDependencies)){
        executionStatus = false;
        break;
      }
    }
    return executionStatus;
  }

  private boolean executeBatchForIndexClasses(int startIndex, int batchInsertSize, List<StringMap> indexesList, List<StringMap> instanceList, Set<String> classesInHierarchy, boolean isIndexesOnAncestor, PRDataProviderForModules dataProvider,
      Set<String> objClassDependencies) {
    // Index rows carry no search-index column, so the template is built without it and [:12] is
    // never added.
    INativeSQLBatchExecutor batchExecutor = getInsertbatchExecutor(dataProvider, false);

    if(batchExecutor == null){
      return false;
    }

    try{
      for (int instanceIndex = startIndex; instanceIndex < instanceList.size() && instanceIndex < startIndex + batchInsertSize ; instanceIndex++) {
        StringMap instance = instanceList.get(instanceIndex);
        // Instances whose class is not in classesInHierarchy add no rows.
        if (classesInHierarchy.contains(instance.getString("insClass"))) {
          for (int i=0;i<indexesList.size();i++) {
            StringMap index = indexesList.get(i);
            // With isIndexesOnAncestor every index gets a row for the instance; otherwise only
            // indexes whose pyClassName equals the instance's class do.
            if (isIndexesOnAncestor || index.getString("pyClassName").
                equals(instance.getString("insClass"))) {
              objClassDependencies.add(index.getString("pyClassToWrite"));
              // The handle ends with the index class, so one instance yields a distinct pzInsKey
              // per index class written.
              String metadataHandle = instance.getString("insClass") + " " + instance.getString("insKey") + " " + index.getString("pyClassToWrite");
              batchExecutor.addToBatch(getPreparedValues(instance, index.getString("pyClassToWrite"), metadataHandle, false, null, "pxInsIndexedKey", dataProvider));
            }
          }
        }
      }
      int batchSize = batchExecutor.getBatchSize();
      // A slice may queue nothing when no instance matches; it then counts as success without
      // running a statement.
      if(batchSize == 0){
        return true;
      }
      int[] insertedRows = batchExecutor.executeBatch();
      return batchSize == insertedRows.length;
    }
    catch (DatabaseException dbe) {
      oLog.error(String.format("Execution of batch failed due to %s", dbe.getMessage()), dbe);
      return false;
    }
  }

  // Inserts history rows slice by slice and stops at the first failing slice. An empty list
  // returns true because the loop never runs.
  public boolean insertMetadataWithHistoryClass(List<StringMap> instanceList,
      Set<String> classesInHierarchy, int batchInsertSize, PRDataProviderForModules dataProvider, Set<String> objClassDependencies)
  {
    boolean executionStatus = true;
    for (int startIndex = 0; startIndex < instanceList.size(); startIndex = startIndex + batchInsertSize)
    {
      if (!executeBatchForHistoryClass(startIndex, batchInsertSize, instanceList, classesInHierarchy, dataProvider, objClassDependencies))
      {
        executionStatus = false;
        break;
      }
    }
    return executionStatus;
  }

  // Inserts audit rows slice by slice with the same stop-on-first-failure rule; an empty list
  // returns true.
  public boolean insertMetadataWithAuditClass(List<StringMap> instanceList,
      int batchInsertSize, PRDataProviderForModules dataProvider, Set<String> objClassDependencies)
  {
    boolean executionStatus = true;
    for (int startIndex = 0; startIndex < instanceList.size(); startIndex = startIndex + batchInsertSize)
    {
      if (!executeBatchForAuditClass(startIndex, batchInsertSize, instanceList, dataProvider, objClassDependencies))
      {
        executionStatus = false;
        break;
      }
    }
    return executionStatus;
  }

  private boolean executeBatchForAuditClass(int startIndex, int batchInsertSize,
      List<StringMap> instanceList, PRDataProviderForModules dataProvider, Set<String> objClassDependencies)
  {
    INativeSQLBatchExecutor batchExecutor = getInsertbatchExecutor(dataProvider, false);
    if (batchExecutor == null)
    {
      return false;
    }
    try
    {
      // Unlike the history and index paths, every instance in the slice yields a row here, with no
      // hierarchy filter.
      for (int instanceIndex = startIndex; instanceIndex < instanceList.size()
          && instanceIndex < startIndex + batchInsertSize; instanceIndex++)
      {
        StringMap instance = instanceList.get(instanceIndex);
        objClassDependencies.add(instance.getString("insClass"));
        // The handle is only class and parentInsKey, with no instance key, so pzInsKey and
        // pxInsName follow the parent case.
        String metadataHandle = instance.getString("insClass") + " " + instance.getString("parentInsKey");
        // The key column name recorded for audit rows is pxHistoryReference.
        batchExecutor.addToBatch(getPreparedValues(instance,
            instance.getString("insClass"), metadataHandle, false, null, "pxHistoryReference", dataProvider));
      }
      int batchSize = batchExecutor.getBatchSize();
      if (batchSize == 0)
      {
        return true;
      }
      int[] insertedRows = batchExecutor.executeBatch();
      return batchSize == insertedRows.length;
    }
    catch (DatabaseException dbe)
    {
      oLog.error(String.format("Execution of batch failed due to %s", dbe.getMessage()), dbe);
      return false;
    }
  }

  private boolean executeBatchForHistoryClass(int startIndex, int batchInsertSize,
      List<StringMap> instanceList, Set<String> classesInHierarchy, PRDataProviderForModules dataProvider, Set<String> objClassDependencies)
  {
    INativeSQLBatchExecutor batchExecutor = getInsertbatchExecutor(dataProvider, false);
    if (batchExecutor == null)
    {
      return false;
    }
    try
    {
      for (int instanceIndex = startIndex; instanceIndex < instanceList.size()
          && instanceIndex < startIndex + batchInsertSize; instanceIndex++)
      {
        StringMap instance = instanceList.get(instanceIndex);
        if (classesInHierarchy.contains(instance.getString("insClass")))
        {
          // The history class is resolved per instance through the class map and becomes the row's
          // class and a shared dependency entry.
          String historyClassName = this.getHistoryClassName(instance.getString("insClass"), dataProvider);
          objClassDependencies.add(historyClassName);
          String metadataHandle = instance.getString("insClass") + " " + instance.getString("insKey") + " " + historyClassName;
          // History rows record pxHistoryForReference as their key column name.
          batchExecutor.addToBatch(getPreparedValues(instance, historyClassName,
              metadataHandle, false, null, "pxHistoryForReference", dataProvider));
        }
      }
      int batchSize = batchExecutor.getBatchSize();
      if (batchSize == 0)
      {
        return true;
      }
      int[] insertedRows = batchExecutor.executeBatch();
      return batchSize == insertedRows.length;
    }
    catch (DatabaseException dbe)
    {
      oLog.error(String.format("Execution of batch failed due to %s", dbe.getMessage()), dbe);
      return false;
    }
  }

  /**
   * Generates prepared values for column binding of a Data-ArchivalMetadata insert.
   * 
   * @param instance
   * @param className
   * @return Prepared values
   */
  private Map<String, String> getPreparedValues(StringMap instance,
      String className, String metadataHandle, boolean includeSearchIndexName, String searchIndexName, String keyColumnName,
      PRDataProviderForModules dataProvider)
  {
    Map<String, String> preparedValues = new HashMap<>();
    preparedValues.put("[:1]", instance.getString("insKey"));
    preparedValues.put("[:2]", className);
    preparedValues.put("[:3]", "Archive-Ready");
    preparedValues.put("[:4]", "Data-ArchivalMetadata");
    preparedValues.put("[:5]", "Data-ArchivalMetadata".toUpperCase() + " " + metadataHandle);
    // Table and schema names are looked up in the class map for every row; both are null for an
    // unknown class.
    preparedValues.put("[:6]", getTableName(className, dataProvider));
    preparedValues.put("[:7]", getSchemaName(className, dataProvider));
    preparedValues.put("[:8]", "0");
    preparedValues.put("[:9]", keyColumnName);
    preparedValues.put("[:10]", instance.getString("parentInsKey"));
    preparedValues.put("[:11]", metadataHandle);
    if(includeSearchIndexName){
      preparedValues.put("[:12]", searchIndexName);
    }
    return preparedValues;
  }

  // Builds a parameterised insert template for one metadata row, with query-only mode set first.
  // The builder is executed once and the batch executor is then created from it. pxCommitDateTime
  // comes from the database function and has no placeholder.
  private INativeSQLBatchExecutor getInsertbatchExecutor(PRDataProviderForModules dataProvider,
      boolean includeSearchIndexName)
  {
    INativeSQLBuilder insertQuerybuilder = dataProvider.getNativeSQLBuilder();
    INativeSQLBatchExecutor batchExecutor = null;

    try
    {
      insertQuerybuilder.setQueryOnlyMode(true)
          .insertIntoClass("Data-ArchivalMetadata")
          .insertForColumnsWithValues(NativeSQL.insertFieldWithValue("pyInsKey", "[:1]"))
          .insertForColumnsWithValues(NativeSQL.insertFieldWithValue("pyObjClass", "[:2]"))
          .insertForColumnsWithValues(NativeSQL.insertFieldWithValue("pyArchiveStatus", "[:3]"))
          .insertForColumnsWithValues(NativeSQL.insertFieldWithValue("pxObjClass", "[:4]"))
          .insertForColumnsWithValues(NativeSQL.insertFieldWithFunction("pxCommitDateTime", NativeSQL.function("CurrentDateTime")))
          .insertForColumnsWithValues(NativeSQL.insertFieldWithValue("pzInsKey", "[:5]"))
          .insertForColumnsWithValues(NativeSQL.insertFieldWithValue("pyTableName", "[:6]"))
          .insertForColumnsWithValues(NativeSQL.insertFieldWithValue("pySchemaName", "[:7]"))
          .insertForColumnsWithValues(NativeSQL.insertFieldWithValue("pyIsParent", "[:8]"))
          .insertForColumnsWithValues(NativeSQL.insertFieldWithValue("pyKeyColumnName", "[:9]"))
          .insertForColumnsWithValues(NativeSQL.insertFieldWithValue("pyParentInsKey", "[:10]"))
          .insertForColumnsWithValues(NativeSQL.insertFieldWithValue("pxInsName", "[:11]"))
          .setMaxRecords(0l);

          // The optional column is appended after setMaxRecords, still as part of the same
          // template; callers must pass the same flag they use for getPreparedValues.
          if(includeSearchIndexName){
            insertQuerybuilder.insertForColumnsWithValues(
              NativeSQL.insertFieldWithValue("pySearchIndexName", "[:12]"));
          }

         dataProvider.executeNativeSQL(insertQuerybuilder);
         batchExecutor = dataProvider.createNativeSQLBatch(insertQuerybuilder);
    }
    catch (DatabaseException e)
    {
      // Any DatabaseException leaves batchExecutor null, which every caller treats as a failed
      // batch.
      oLog.error("Error while creating builder for inserts", e);
    }

    return batchExecutor;
  }

  // Marks metadata rows for attachments referenced more than once as Archived-Shared. A null or
  // empty input returns true without a query.
  public boolean updateStatusForSharedAttachments(List<String> linkAttachInstances, PRDataProviderForModules dataProvider) throws DatabaseException {
    if(linkAttachInstances == null || linkAttachInstances.isEmpty()){
      return true;
    }

    // The two builders become WITH queries named socialattachments and attachmentreferences; the
    // second refers to the first by name, so it is added after it.
    INativeSQLBuilder  socialAttachmentsCte = getAttachmentsBuilder(linkAttachInstances,true, dataProvider);
    INativeSQLBuilder attachmentsReferencesCte = getAttachmentReferencesCte(socialAttachmentsCte, linkAttachInstances, dataProvider);

    // The UNION returns both the attachment targets (pxLinkedRefTo) and the link keys (pzInsKey,
    // aliased pxLinkedRefTo) from attachmentreferences, and both are matched against pyInsKey
    // below.
    INativeSQLBuilder setQueryBuilder = dataProvider.getNativeSQLBuilder()
        .select(
          NativeSQL.field("linkattach", "pzInsKey","pxLinkedRefTo")
        )
        .from("Link-Attachment","attachmentreferences", "linkattach");

    INativeSQLBuilder builder = dataProvider.getNativeSQLBuilder()
        .select(
          NativeSQL.field("dataattach","pxLinkedRefTo","pxLinkedRefTo")
        )
        .from("Link-Attachment","attachmentreferences", "dataattach")
        .addWithQuery(socialAttachmentsCte, "socialattachments")
        .addWithQuery(attachmentsReferencesCte, "attachmentreferences")
        .addSetQuery(setQueryBuilder, "linkattach")
        .setMaxRecords(0L)
        .setOperationLogic("dataattach UNION linkattach");

    List<StringMap> attachSharedInstances = dataProvider.executeNativeSQL(builder);
    List<String> attachSharedInstancesList = new ArrayList<>();
    // The result list is iterated directly, so this path relies on executeNativeSQL returning a
    // list here.
    for(StringMap map : attachSharedInstances){
      attachSharedInstancesList.add(map.getString("pxLinkedRefTo"));
    }

    // No shared references means nothing to mark, so it returns true.
    if(attachSharedInstancesList.isEmpty()){
      return true;
    }
    
    INativeSQLBuilder updateStatusBuilder = dataProvider.getNativeSQLBuilder();
    updateStatusBuilder.updateInClass("Data-ArchivalMetadata", "DA");
    updateStatusBuilder.updateForColumns(NativeSQL.updateField("pyArchiveStatus", "Archived-Shared"));
    updateStatusBuilder.where(NativeSQL.filter("A", "DA.pyInsKey", OperatorType.IN, attachSharedInstancesList.toArray(new String[attachSharedInstancesList.size()])));
    updateStatusBuilder.filterLogic("A");
    updateStatusBuilder.setMaxRecords(0l);

    List<StringMap> updateResults = dataProvider.executeNativeSQL(updateStatusBuilder);

    int updateCount = -1;

    if (updateResults != null)
    {
      updateCount = Integer.valueOf(updateResults.get(0).getString("pxResultCount"));
    }
    // The count is compared against the number of shared references updated.
    return updateCount >= attachSharedInstancesList.size();
  }

  // The sub-report sr counts link rows per target among the given link keys and keeps targets
  // counted at least twice; isSocial chooses LIKE or NOT LIKE against the fixed pattern. The outer
  // query joins every Link-Attachment row to those targets and returns target and link key.
  private INativeSQLBuilder getAttachmentsBuilder(List<String> linkAttachInstances, boolean isSocial, PRDataProviderForModules dataProvider) {
    INativeSQLBuilder subQueryBuilder = dataProvider.getNativeSQLBuilder()
        .select(NativeSQL.field("sr","pxLinkedRefTo","pxLinkedRefTo"), NativeSQL.aggregateField(AggregateType.COUNT, "sr", "pxLinkedRefTo", "pxLinkedRefToCount"))
        .from("Link-Attachment","sr")
        .where(NativeSQL.filter("A", "sr.pxLinkedRefTo", isSocial ? OperatorType.LIKE : OperatorType.NOTLIKE, "DATA-WORKATTACH-FILE PEGASOCIAL%",true),
               NativeSQL.filter("B", "sr.pzInsKey", OperatorType.IN, linkAttachInstances.toArray(new String[linkAttachInstances.size()])))
        .filterLogic("A AND B")
        .having(NativeSQL.havingFilter("A", "sr.pxLinkedRefTo",
                OperatorType.GTE, "2", AggregateType.COUNT,true))
                .havingFilterLogic("A");

        INativeSQLBuilder attachmentsBuilder = dataProvider.getNativeSQLBuilder()
        .select(
          NativeSQL.field("linkattach","pxLinkedRefTo","pxLinkedRefTo"),
          NativeSQL.field("linkattach","pzInsKey","pzInsKey")
        )
        .from("Link-Attachment","linkattach")
        .addInnerJoinSubReport(subQueryBuilder, "sr", "A",NativeSQL.filter("A", "linkattach.pxLinkedRefTo", OperatorType.EQ, "sr.pxLinkedRefTo", false));
        // Social rows also return their source (pxLinkedRefFrom), which getAttachmentReferencesCte
        // uses to pair sources.
        if(isSocial)
          attachmentsBuilder.select(NativeSQL.field("linkattach","pxLinkedRefFrom","pxLinkedRefFrom"));


        return attachmentsBuilder;
  }

  // Builds the non-social shared attachments UNION the social shared ones that are not excluded by
  // sa1. Both branches return pxLinkedRefTo then pzInsKey, the column order a UNION needs.
  private INativeSQLBuilder getAttachmentReferencesCte(
      INativeSQLBuilder socialAttachmentsCteBuilder, List<String> linkAttachInstances, PRDataProviderForModules dataProvider) {

    INativeSQLBuilder builder = getAttachmentsBuilder(linkAttachInstances, false, dataProvider);

    // Sub-query lists messages with verb "post" whose indirect object is sa2's source; it
    // correlates with sa2 from the enclosing query.
    INativeSQLBuilder replyBuilder = dataProvider.getNativeSQLBuilder()
        .select(
          NativeSQL.field("reply","pzInsKey","pzInsKey")
        )
        .from("PegaSocial-Message","reply")
        .where(NativeSQL.filter("A", "reply.pyVerb", OperatorType.EQ, "post",true),
               NativeSQL.filter("B", "reply.pyIndirectObjectID", OperatorType.EQ, "sa2.pxLinkedRefFrom",false))
        .filterLogic("A AND B");

    // sa1 selects targets of social rows that share a target with a row from a different source,
    // where sa1's source is a "post" aimed at sa2's source or a "reply" to such a post.
    INativeSQLBuilder subQueryBuilder = dataProvider.getNativeSQLBuilder()
        .select(
          NativeSQL.field("sa1","pxLinkedRefTo","pxLinkedRefTo")
        )
        .from("Link-Attachment","socialattachments","sa1")
        .join("sa2","socialattachments",true, JoinType.INNER, "A AND B",
        NativeSQL.filter("A", "sa1.pxLinkedRefTo", OperatorType.EQ, "sa2.pxLinkedRefTo",false),
        NativeSQL.filter("B", "sa1.pxLinkedRefFrom", OperatorType.NEQ, "sa2.pxLinkedRefFrom", false))
        .join("pulse","PegaSocial-Message",JoinType.INNER,"A AND ((B AND C) OR (D AND E))",
        NativeSQL.filter("A", "pulse.pzInsKey", OperatorType.EQ, "sa1.pxLinkedRefFrom",false),
        NativeSQL.filter("B", "pulse.pyVerb", OperatorType.EQ, "post",true),
        NativeSQL.filter("C", "pulse.pyIndirectObjectID", OperatorType.EQ, "sa2.pxLinkedRefFrom",false),
        NativeSQL.filter("D", "pulse.pyVerb", OperatorType.EQ, "reply",true),
        NativeSQL.subQueryFilter("E", "pulse.pyReplyTo", OperatorType.IN, "reply"))
        .addSubQuery(replyBuilder);

      INativeSQLBuilder setQueryBuilder = dataProvider.getNativeSQLBuilder()
        .select(
          NativeSQL.field("UN","pxLinkedRefTo","pxLinkedRefTo")
        )
        .select(
          NativeSQL.field("UN","pzInsKey","pzInsKey")
        )
        .from("Link-Attachment","socialattachments","UN")
        .where(NativeSQL.subQueryFilter("A", "UN.pxLinkedRefTo", OperatorType.NOTIN, "sa1"))
        .filterLogic("A")
        .addSubQuery(subQueryBuilder);
        
        builder.addSetQuery(setQueryBuilder, "UN");
        builder.setOperationLogic("linkattach UNION UN");

    return builder;
  }

  /**
   * Updates the ArchiveStatus for cases/files which are not archived 
   * due to external attachments associated to it
   * @param linkAttachInstances
   * @param dataProvider
   * @return true if the update ran, false if no update count was returned
   * @throws DatabaseException 
   */
  public boolean updateStatusForExternalAttachments(List<String> linkAttachInstances, PRDataProviderForModules dataProvider) throws DatabaseException {
    // A null or empty input returns true without a query.
    if(linkAttachInstances == null || linkAttachInstances.isEmpty()){
      return true;
    }
    // The sub-query yields the targets of the given link rows that have a storage type, plus those
    // link rows' own keys; metadata rows with those keys become Archived-External.
    INativeSQLBuilder selectQueryBuilder = getExternalAttachmentBuilder(linkAttachInstances, dataProvider);
    INativeSQLBuilder updateStatusBuilder = dataProvider.getNativeSQLBuilder();
    updateStatusBuilder.updateInClass("Data-ArchivalMetadata", "DA");
    updateStatusBuilder.updateForColumns(NativeSQL.updateField("pyArchiveStatus", "Archived-External"));
    updateStatusBuilder.where(NativeSQL.subQueryFilter("A", ".pyInsKey", OperatorType.IN, "linkattach"));
    updateStatusBuilder.addSubQuery(selectQueryBuilder);
    updateStatusBuilder.filterLogic("A");
    updateStatusBuilder.setMaxRecords(0l);

    List<StringMap> updateResults = dataProvider.executeNativeSQL(updateStatusBuilder);

    int updateCount = -1;

    if (updateResults != null)
    {
      updateCount = Integer.valueOf(updateResults.get(0).getString("pxResultCount"));
    }
    // True whenever a count came back, even 0; only a null result gives false.
    return updateCount > -1;
  }

  // Both branches filter on the given keys and a non-null pxStorageType.
  private INativeSQLBuilder getExternalAttachmentBuilder(List<String> linkAttachInstances, PRDataProviderForModules dataProvider){
    INativeSQLBuilder setQueryBuilder = dataProvider.getNativeSQLBuilder();
    setQueryBuilder.select(NativeSQL.field("dataattach", "pxLinkedRefTo", "pxLinkedRefTo"))
      .from("Link-Attachment", "dataattach")
      .where(NativeSQL.filter("A", "dataattach.pzInsKey", OperatorType.IN,linkAttachInstances.toArray(new String[linkAttachInstances.size()])),
      NativeSQL.filter("B", "dataattach.pxStorageType", OperatorType.ISNOTNULL, "", false))
      .filterLogic("A AND B");

    INativeSQLBuilder linkAttachBuilder = dataProvider.getNativeSQLBuilder();
    // This branch returns its own key under the alias pxLinkedRefTo, so both UNION branches expose
    // one column name for the IN sub-query.
    linkAttachBuilder.select(NativeSQL.field("linkattach", "pzInsKey", "pxLinkedRefTo"))
      .from("Link-Attachment", "linkattach")
      .where(NativeSQL.filter("A", "linkattach.pzInsKey", OperatorType.IN,
        linkAttachInstances.toArray(new String[linkAttachInstances.size()])),
         NativeSQL.filter("B", "linkattach.pxStorageType",OperatorType.ISNOTNULL,"", false))
      .filterLogic("A AND B");

      linkAttachBuilder.addSetQuery(setQueryBuilder, "dataattach");
      linkAttachBuilder.setOperationLogic("linkattach UNION dataattach");
    return linkAttachBuilder;
  }

  // An unknown class returns null. A class with no group, or that is its own group, gets
  // "History-" + its name, e.g. "Work-Foo" gives "History-Work-Foo". Otherwise the group's history
  // class is used when defined, e.g. group "Work-Foo" gives "History-Work-Foo", and null when it
  // is not.
  public String getHistoryClassName(String className, PRDataProviderForModules dataProvider) {
    String historyClassName = null;
    ClassDefinition classDef = dataProvider.getClassMap().getDefOrNull(className);

    if (classDef != null)
    {
      ClassDefinition classGroupDef = classDef.getClassGroup();

      if (classGroupDef == null || classGroupDef.getName().equals(className))
      {
        historyClassName = "History-" + className;
      }
      else
      {
        ClassDefinition classGroupHistory = dataProvider.getClassMap().getDefOrNull("History-" + classGroupDef.getName());

        if (classGroupHistory != null)
        {
          historyClassName = classGroupHistory.getName();
        }
      }
    }

    return historyClassName;

  }

  // Returns the class's table name; a DatabaseException is logged and null is returned, which then
  // becomes the row's pyTableName.
  private String getTableName(String className, PRDataProviderForModules dataProvider)
  {
    String tableName = null;
    ClassDefinition classDef = dataProvider.getClassMap().getDefOrNull(className);
    try
    {
      // classDef is null when className is unknown, and the method then returns null.
      if (classDef != null)
      {
        tableName = classDef.getTable().getTableName();
      }

    }
    catch (DatabaseException e)
    {
      oLog.error("Error while retrieving the table name ", e);
    }
    return tableName;

  }

  // Returns the text before the first '.' of the fully qualified table name, e.g. "data.pc_work"
  // gives "data". An unknown class or a DatabaseException gives null.
  private String getSchemaName(String className, PRDataProviderForModules dataProvider)
  {

    String schemaName = null;
    ClassDefinition classDef = dataProvider.getClassMap().getDefOrNull(className);
    try
    {
      if (classDef != null)
      {
        schemaName = (classDef.getTable()).getFullyQualifiedTableName()
            .substring(0, (classDef.getTable()).getFullyQualifiedTableName().indexOf("."));
      }
    }
    catch (DatabaseException e)
    {
      oLog.error("Error while retrieving the schema name ", e);
    }

    return schemaName;
  }

  /**
   * is responsible for fetching cases to be indexed from Data-ArchivalMetadata table
   */
  public List<StringMap> getCasesReadyForIndexing(
    String caseClass, 
    int fetchSize, 
    List<String> columnList,
    PRDataProviderForModules dataProvider)
  {
    // Selects metadata rows of caseClass in Archived or Indexing-Failed, inner-joined to the case
    // class on CJ.pzInsKey = PC0.pyInsKey, so metadata rows without a matching case are left out.
    INativeSQLBuilder casesToBeIndexed = dataProvider.getNativeSQLBuilder()
        .select(
          NativeSQL.field("PC0","pyInsKey", "pyInsKey"),
          NativeSQL.field("PC0","pzInsKey", "pzInsKey"),
          NativeSQL.field("PC0","pyFileLocation", "pyFileLocation"),
          NativeSQL.field("PC0","pyObjClass", "pyObjClass")
          );
          // Each requested column comes from the joined case row under its own name, so callers
          // read it back by the same name.
          for(String column : columnList){
            casesToBeIndexed.select(
            NativeSQL.field("CJ",column, column));
          }
    
        casesToBeIndexed.from("Data-ArchivalMetadata","PC0")
        .where(
          NativeSQL.filter("F1", "PC0.pyObjClass", OperatorType.EQ, caseClass, true),
          NativeSQL.filter("F2", "PC0.pyArchiveStatus", OperatorType.IN, getListOfCaseStatusReadyForIndexing())
        )
        .join("CJ", caseClass, JoinType.INNER, "A",
        NativeSQL.filter("A", "CJ.pzInsKey", OperatorType.EQ, "PC0.pyInsKey",false))
        .setLimitSize(fetchSize)
        .filterLogic("F1 AND F2");

    return dataProvider.executeNativeSQL(casesToBeIndexed);
  }

   /**
   * updates the status of the cases after Indexing to the specified status
   * @param inskeyList
   * @param dataProvider
   * @return boolean
   * @throws DatabaseException
   */
  public boolean updateStatusDuringIndexing(String[] inskeyList, String statusToBeUpdated, int batchUpdateSize, 
      boolean isUpdateToArchiveFailed, PRDataProviderForModules dataProvider) throws DatabaseException
  {
    // An empty array returns true without touching the database.
    if (inskeyList.length == 0)
    {
      return true;
    }
    int updateCount = 0;
    INativeSQLBuilder updateStatusBuilder = null;

    // The flag takes precedence over the status: with isUpdateToArchiveFailed set, rows are
    // matched by parent key whatever the status. Otherwise "Indexing-Ready" matches by pzInsKey,
    // and any other status matches keys plus their associations.
    for(int index = 0; index < inskeyList.length; index = index + batchUpdateSize){
      if(isUpdateToArchiveFailed){
        updateStatusBuilder = getUpdateSQLBuilderForCasesWithInconsistentArchiveStatus(inskeyList, statusToBeUpdated, index, batchUpdateSize, dataProvider);
      }else if("Indexing-Ready".equals(statusToBeUpdated)){
        updateStatusBuilder = getReadyToIndexUpdateSQLBuilder(statusToBeUpdated, inskeyList, index, batchUpdateSize, dataProvider);
      }else{
        updateStatusBuilder = getUpdateStatusSQLBuilder(statusToBeUpdated, inskeyList, index, batchUpdateSize, dataProvider);
      }

      // A null result for a slice adds nothing to the count.
      List<StringMap> updateResults = dataProvider.executeNativeSQL(updateStatusBuilder);
      if (updateResults != null)
      {
        updateCount = updateCount + Integer.valueOf(updateResults.get(0).getString("pxResultCount"));
      }
    }

    oLog.debug(String.format("Number of records updated with status [%s] during indexing : ",
      statusToBeUpdated) + updateCount);

    // Uses >= because the inconsistent-status and general builders can update more rows than there
    // are keys, through child or association rows.
    return updateCount >= inskeyList.length;
  }

  // Returns each distinct parent key among insKeys that still has a metadata row in Archive-Ready.
  public List<StringMap> getParentCasesWithInconsistentArchiveStatus(
      String[] insKeys, PRDataProviderForModules dataProvider)
  {
    INativeSQLBuilder parentCases = dataProvider.getNativeSQLBuilder()
        .select(
          NativeSQL.field("PC0", "pyParentInsKey","pyParentInsKey")
          ).distinct()
        .from("Data-ArchivalMetadata","PC0")
        .where(
          NativeSQL.filter("F1", "PC0.pyParentInsKey", OperatorType.IN, insKeys),
          NativeSQL.filter("F2", "PC0.pyArchiveStatus", OperatorType.EQ, "Archive-Ready", true)
          ).filterLogic("F1 AND F2")
        .setMaxRecords(0l);

    return dataProvider.executeNativeSQL(parentCases);
  }

  /**
   * Builds the status update for a slice of the given keys and their non-case associations.
   * 
   * @param updatedStatus
   * @param inskeyList
   * @param startIndex
   * @param batchSize
   * @param dataProvider
   * @return INativeSQLBuilder
   * @throws DatabaseException
   */
  private INativeSQLBuilder getUpdateStatusSQLBuilder(String updatedStatus, String[] inskeyList, int startIndex, 
      int batchSize, PRDataProviderForModules dataProvider) throws DatabaseException
  {
    // Slices inskeyList from startIndex to the clamped end, so the last slice may be short.
    int endIndex = getEndIndex(inskeyList, startIndex, batchSize);
 
    String[] updateList = Arrays.copyOfRange(inskeyList, startIndex, endIndex);

    INativeSQLBuilder updateStatusBuilder = dataProvider.getNativeSQLBuilder();
    updateStatusBuilder.updateInClass("Data-ArchivalMetadata", "DA");
    updateStatusBuilder.updateForColumns(NativeSQL.updateField("pyArchiveStatus", updatedStatus));

    // Only Indexing-Failed also writes a fixed comment.
    if("Indexing-Failed".equals(updatedStatus)){
      updateStatusBuilder.updateForColumns(NativeSQL.updateField("pyComment",
        "Indexing failed due to FTSException occurred while adding document to index"));
    } 
    
    // A OR (B AND C AND D) updates each key's own row, plus rows whose parent is in the slice,
    // whose class matches the non-candidate LIKE patterns and whose status is Archived or
    // Indexing-Failed; associations at other statuses are left unchanged.
    updateStatusBuilder.where(
      NativeSQL.filter("A", "DA.pyInsKey", OperatorType.IN, updateList),
      NativeSQL.filter("B", "DA.pyParentInsKey", OperatorType.IN, updateList),
      NativeSQL.filter("C", "DA.pyObjClass", OperatorType.LIKE, getNonCandidateClassesForIndexing()),
      NativeSQL.filter("D", "DA.pyArchiveStatus", OperatorType.IN, getListOfCaseStatusReadyForIndexing())
      )
      .filterLogic("A OR (B AND C AND D)");
    updateStatusBuilder.setMaxRecords(0l);

    return updateStatusBuilder;
  }

  // Clamps the slice end to the array length, e.g. length 250, start 200, size 100 gives 250, so
  // copyOfRange takes 50 keys.
  private int getEndIndex(String[] updateList, int startIndex, int batchSize)
  {
    int endIndex = startIndex + batchSize;
    if (endIndex >= updateList.length)
    {
      endIndex = updateList.length;
    }
    return endIndex;
  }

  private String addSuffixForLikeClause(String className)
  {
    return className + "%";
  }

  // Each class prefix gets '%' appended for use as a LIKE pattern, e.g. "History-" becomes
  // "History-%".
  private String[] getNonCandidateClassesForIndexing()
  {
    return new String[]
    {
        addSuffixForLikeClause("PegaSocial-Message"),
        addSuffixForLikeClause("Link-Attachment"),
        addSuffixForLikeClause("History-"),
        addSuffixForLikeClause("Index-"),
        addSuffixForLikeClause("Data-WorkAttach"),
        addSuffixForLikeClause("Data-Corr"),
        addSuffixForLikeClause("FLAudit-")
    };
  }

  // The same two statuses pick rows in getCasesReadyForIndexing and limit which associations
  // getUpdateStatusSQLBuilder updates.
  private String[] getListOfCaseStatusReadyForIndexing()
  {
    return new String[]
    {
        "Archived",
        "Indexing-Failed"
    };
  }

  /** 
   * Generates builder for cases whose child cases are not archived.
   */
  private INativeSQLBuilder getUpdateSQLBuilderForCasesWithInconsistentArchiveStatus(String[] inskeyList, 
      String updatedStatus, int startIndex, int batchSize, PRDataProviderForModules dataProvider) throws DatabaseException
  {
    // Matches rows whose pyParentInsKey is in the slice. Parent rows written by
    // insertBatchOfCasesToBeArchived have their own key as parent key, so they are included
    // together with all their children.
    int endIndex = getEndIndex(inskeyList, startIndex, batchSize);
    String[] updateList = Arrays.copyOfRange(inskeyList, startIndex, endIndex);
    INativeSQLBuilder updateStatusBuilder = dataProvider.getNativeSQLBuilder();
    updateStatusBuilder.updateInClass("Data-ArchivalMetadata", "DA");
    updateStatusBuilder.updateForColumns(NativeSQL.updateField("pyArchiveStatus", updatedStatus),
        NativeSQL.updateField("pyComment",
        "Archive failed due to inconsistent archive status for " +
        "case(s) and thier associations during last archival run"));
    updateStatusBuilder
        .where(NativeSQL.filter("A", "DA.pyParentInsKey", OperatorType.IN, updateList))
        .filterLogic("A")
        .setMaxRecords(0l);
    
    return updateStatusBuilder;
  }

  // Statuses that isArchived treats as archived; Archive-Ready counts as well.
  private String[] getListOfCaseStatusAfterArchival()
  {
    return new String[]
    {
        "Archived",
        "Archive-Ready"
    };
  }

  /**
   * Checks if a case was archived.
   * 
   * @param aInstanceHandle  instance handle of the case
   * @param dataProvider data provider instance
   * @return true if the specified case was archived. False otherwise.
   */
  public boolean isArchived(String aInstanceHandle, PRDataProviderForModules dataProvider) {
    // A blank handle throws IllegalArgumentException before any query runs.
    if(StringUtils.isBlank(aInstanceHandle)) {
      throw new IllegalArgumentException("A blank handle has been specified.");
    }
    INativeSQLBuilder queryBuilder = dataProvider.getNativeSQLBuilder();
    // Limited to one row because only existence is checked.
    queryBuilder
      .select(NativeSQL.field("cases", "pyInsKey", "pyInsKey"))
      .from("Data-ArchivalMetadata", "cases")
      .where(NativeSQL.filter("A", "pyInsKey", OperatorType.EQ, aInstanceHandle, true),
             NativeSQL.filter("B", "pyArchiveStatus", OperatorType.IN, getListOfCaseStatusAfterArchival()))
      .filterLogic("A AND B")
      .setLimitSize(1L);
    List<StringMap> results = dataProvider.executeNativeSQL(queryBuilder);
    return results != null && !results.isEmpty();
  }

  public List<StringMap> getClassDependencies(String className, PRDataProviderForModules dataProvider) {
    // Returns the class-dependency rows recorded for className, with the class and dependent class
    // of each.
    INativeSQLBuilder queryBuilder = dataProvider.getNativeSQLBuilder()
    .select(
          NativeSQL.field("PC0", "pyClassName", "pyClassName"),
          NativeSQL.field("PC0", "pyObjClass", "pyObjClass")
        )
        .from("Data-ArchivalClassDependency", "PC0")
        .where(NativeSQL.filter("A", "pyClassName",OperatorType.EQ, className,true))
        .filterLogic("A");
    return dataProvider.executeNativeSQL(queryBuilder);
  }

  // Inserts one dependency row per class name in slices of batchInsertSize, stopping at the first
  // failing slice; an empty list returns true.
  public boolean insertToClassDependency(List<String> dependencies, String className, int batchInsertSize, PRDataProviderForModules dataProvider) {
    if(dependencies.isEmpty()){
      return true;
    }
    boolean executionStatus = true;
    for(int startIndex = 0; startIndex < dependencies.size(); startIndex = startIndex+batchInsertSize){
      if(!executeClassDependencyBatch(startIndex,batchInsertSize,className,dependencies,dataProvider)){
        executionStatus = false;
        break;
      }
    }
   
    return executionStatus;
  }

  private INativeSQLBatchExecutor getClassDependencyInsertBatchExecutor(PRDataProviderForModules dataProvider) {
    INativeSQLBuilder insertQuerybuilder = dataProvider.getNativeSQLBuilder();
    INativeSQLBatchExecutor batchExecutor = null;

    try
    {
      // Placeholders [:1]–[:5] must match the keys set by getClassDependencyPreparedValues.
      insertQuerybuilder.setQueryOnlyMode(true)
          .insertIntoClass("Data-ArchivalClassDependency")
          .insertForColumnsWithValues(NativeSQL.insertFieldWithValue("pzInsKey", "[:1]"))
          .insertForColumnsWithValues(NativeSQL.insertFieldWithValue("pyClassName", "[:2]"))
          .insertForColumnsWithValues(NativeSQL.insertFieldWithValue("pyObjClass", "[:3]"))
          .insertForColumnsWithValues(NativeSQL.insertFieldWithValue("pxObjClass", "[:4]"))
          .insertForColumnsWithValues(NativeSQL.insertFieldWithFunction("pxCommitDateTime", NativeSQL.function("CurrentDateTime")))
          .insertForColumnsWithValues(NativeSQL.insertFieldWithValue("pxInsName", "[:5]"))
          .setMaxRecords(0l);
         dataProvider.executeNativeSQL(insertQuerybuilder);
         batchExecutor = dataProvider.createNativeSQLBatch(insertQuerybuilder);
    }
    catch (DatabaseException e)
    {
      oLog.error("Error while creating builder for inserts", e);
    }

    return batchExecutor;
  }

  private boolean executeClassDependencyBatch(int startIndex, int batchInsertSize,
      String caseType, List<String> dependencies, PRDataProviderForModules dataProvider)
  {
    INativeSQLBatchExecutor batchExecutor = getClassDependencyInsertBatchExecutor(dataProvider);
    if (batchExecutor == null)
    {
      return false;
    }
    try
    {
      for (int i = startIndex; i < dependencies.size()
          && i < startIndex + batchInsertSize; i++)
      {
        String className = dependencies.get(i);
        // For case type "Work-Foo" and class "History-Work-Foo", pxInsName is "Work-Foo
        // History-Work-Foo" and pzInsKey is "DATA-ARCHIVALCLASSDEPENDENCY Work-Foo
        // History-Work-Foo"; only the class-name prefix is upper-cased.
        String pxInsName = caseType + " "+ className;
        String pzInsKey = "Data-ArchivalClassDependency".toUpperCase() + " "+ pxInsName;
        batchExecutor.addToBatch(getClassDependencyPreparedValues(caseType, className, pzInsKey, pxInsName, dataProvider));
      }
      // No empty check is needed, since each slice holds at least one name; success means one
      // result entry per queued row.
      int batchSize = batchExecutor.getBatchSize();
      int[] insertedRows = batchExecutor.executeBatch();
      return batchSize == insertedRows.length;
    }
    catch (DatabaseException dbe)
    {
      oLog.error(String.format("Execution of batch failed due to %s", dbe.getMessage()), dbe);
      return false;
    }
  }

  private Map<String, String> getClassDependencyPreparedValues(String caseType, String className, String pzInsKey, String pxInsName, PRDataProviderForModules dataProvider)
  {
    Map<String, String> preparedValues = new HashMap<>();
    preparedValues.put("[:1]", pzInsKey);
    preparedValues.put("[:2]", caseType);
    preparedValues.put("[:3]", className);
    preparedValues.put("[:4]", "Data-ArchivalClassDependency");
    preparedValues.put("[:5]", pxInsName);
    return preparedValues;
  }

  // Matches pzInsKey rather than pyInsKey, so the keys given must be metadata row keys in the
  // "DATA-ARCHIVALMETADATA …" form.
  private INativeSQLBuilder getReadyToIndexUpdateSQLBuilder(String updatedStatus, String[] inskeyList, int startIndex, 
      int batchSize, PRDataProviderForModules dataProvider) throws DatabaseException
  {
    int endIndex = getEndIndex(inskeyList, startIndex, batchSize);
 
    String[] updateList = Arrays.copyOfRange(inskeyList, startIndex, endIndex);

    INativeSQLBuilder updateStatusBuilder = dataProvider.getNativeSQLBuilder();
    updateStatusBuilder.updateInClass("Data-ArchivalMetadata", "DA");
    updateStatusBuilder.updateForColumns(NativeSQL.updateField("pyArchiveStatus", updatedStatus));
    updateStatusBuilder.where(
      NativeSQL.filter("A", "DA.pzInsKey", OperatorType.IN, updateList)
     )
      .filterLogic("A");
    updateStatusBuilder.setMaxRecords(0l);

    return updateStatusBuilder;
  }

}
