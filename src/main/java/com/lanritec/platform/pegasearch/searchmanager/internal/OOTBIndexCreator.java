package com.lanritec.platform.pegasearch.searchmanager.internal;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.belvarex.data.external.PRDataProviderForModules;
import com.lanritec.belvarex.data.external.PRExecProviderForModules;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.search.nextgen.IndexCategory;
import com.lanritec.belvarex.priv.search.nextgen.IndexRequestContent;
import com.lanritec.belvarex.priv.search.nextgen.IndexType;
import com.lanritec.belvarex.priv.util.Base64;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.pegasearch.clustermanager.SearchClusterAdmin;
import com.lanritec.platform.pegasearch.indexadmin.internal.IndexAdminUtils;
import com.lanritec.platform.pegasearch.indexer.internal.IndexUtils;
import com.lanritec.platform.pegasearch.internal.DataIndexBuilder;
import com.lanritec.platform.pegasearch.internal.FTSSettings;
import com.lanritec.platform.pegasearch.internal.HelpIndexBuilder;
import com.lanritec.platform.pegasearch.internal.IndexBuilder;
import com.lanritec.platform.pegasearch.internal.RuleIndexBuilder;
import com.lanritec.platform.pegasearch.internal.WorkIndexBuilder;
import com.lanritec.platform.pegasearch.internal.dao.DataAdminProductDAO;
import com.lanritec.platform.search.indexer.BulkIndexProvider;
import com.lanritec.platform.search.indexer.BulkIndexer;
import com.lanritec.platform.search.indexer.IndexContent;
import com.lanritec.platform.search.indexer.IndexExecutor;
import com.lanritec.platform.search.indexmanager.IndexAdmin;
import com.lanritec.platform.search.indexmanager.IndexDeleteResult;
import com.lanritec.platform.search.searchmanager.SearchManager;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.inject.Inject;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * OOTB index(Rule, Data, Work, Help) creation is handled by this class
 * 
 */
public class OOTBIndexCreator
{

  private static final String VERSION = ModuleVersion.register("$Id:$"); //NON-NLS-1$
  private static final LogHelper oLog = new LogHelper("PegaSearch.SearchManager.OOTBIndexCreator"); //NON-NLS-1$

  private IndexBuilder ruleIndexBuilder;
  private IndexBuilder dataIndexBuilder;
  private IndexBuilder workIndexBuilder;
  private IndexAdmin indexAdmin;
  private SearchManager searchManager;
  private PRExecProviderForModules execProviderForModules;
  private SearchClusterAdmin searchClusterAdmin;
  private PRDataProviderForModules dataProviderForModules;
  private IndexExecutor indexExecutor;
  private BulkIndexProvider bulkIndexProvider;
  private FTSSettings ftsSettings;

  @Inject
  public OOTBIndexCreator(IndexAdmin indexAdmin, SearchManager searchManager, PRExecProviderForModules execProviderForModules,
                          PRDataProviderForModules dataProviderForModules, 
                          SearchClusterAdmin searchClusterAdmin, IndexExecutor indexExecutor, BulkIndexProvider bulkIndexProvider, FTSSettings ftsSettings)
  {
    this.indexAdmin = indexAdmin;
    this.searchManager = searchManager;
    this.execProviderForModules = execProviderForModules;
    this.searchClusterAdmin = searchClusterAdmin;
    this.dataProviderForModules = dataProviderForModules;
    this.indexExecutor = indexExecutor;

    // Create index builders to get the index metadata
    ruleIndexBuilder = RuleIndexBuilder.getInstance();
    dataIndexBuilder = DataIndexBuilder.getInstance();
    workIndexBuilder = WorkIndexBuilder.getInstance();
    this.bulkIndexProvider = bulkIndexProvider;
    this.ftsSettings = ftsSettings;
  }

  /**
   * Creates the preconfigured content indexes.
   * 
   * @param thread
   *          PRThread object
   * @return Returns boolean value, doesn't return null.
   */
  public boolean createIndexes(PRThread thread)
  {
    // Create rule, work, and data
    IndexType types[] = new IndexType[] { IndexType.RULE, IndexType.WORK, IndexType.DATA };

    // Creation stops at the first type whose index cannot be created, so a DATA index is never
    // attempted after a WORK failure, and the help index is only handled once all three succeed.
    for (IndexType type : types)
    {
      IndexBuilder indexBuilder = getIndexBuilder(type);
      // The metadata document is written only after the index exists, with the type name plus "-"
      // as its prefix and tagged with the OOTB category.
      if (!indexAdmin.createIndex(indexBuilder.getIndexName(), getIndexContentHolder(indexBuilder, type)))
      {
        oLog.error("Failed to create index for [%s]. Please contact your system administrator", type);
        return false;
      }
      else
      {
        /**
         * Index the metadata information for out of the box indexes.
         */
        IndexAdminUtils.indexMetaInfoDocument(indexExecutor, indexAdmin, indexBuilder.getIndexName(), type.asString() + "-", null, true, IndexCategory.OOTB.asString()); //NON-NLS-1$-
      }
    }

    // Create and restore the Help index data files
    createAndRestoreHelpIndex(thread);

    // The result does not reflect the help index; failures there are logged inside
    // createAndRestoreHelpIndex and never turn this into false.
    return true;

  }

  private IndexRequestContent getIndexContentHolder(IndexBuilder indexBuilder, IndexType type)
  {
    IndexRequestContent indexContent = indexBuilder.createIndexBuilder();
    // Rule indexes keep the shard count chosen by their builder; only work and data take the
    // configured shard count.
    if (IndexType.RULE != type)
    {
      indexContent.setNumberOfShards(ftsSettings.getNumOfShards());
    }
    // The replica count is computed from the current cluster state each time, so it can differ
    // between indexes created at different moments.
    indexContent.setNumberOfReplicas(IndexUtils.getReplicaCount(ftsSettings, indexAdmin, searchClusterAdmin));
    return indexContent;

  }

  /**
   * Only RULE, WORK and DATA are mapped; HELP and any other type throw, so the help index has to
   * go through its own builder.
   */
  private IndexBuilder getIndexBuilder(IndexType type)
  {
    IndexBuilder indexBld;
    switch (type)
    {
      case RULE:
        indexBld = ruleIndexBuilder;
        break;
        
      case WORK:
        indexBld = workIndexBuilder;
        break;
      case DATA:
        indexBld = dataIndexBuilder;
        break;
      default:
        // Throw exception if a valid index type is not specified.
        throw new IllegalArgumentException("Invalid index type specified: " + type); //NON-NLS-1$
    }
    return indexBld;
  }

  /**
   * Determines if the help contents are changed at the field.
   * 
   * @param thread
   *          PRThread object
   * @param indexCreationTime
   *          index creation time.
   * @return Returns boolean value, doesn't return null.
   */
  private boolean isHelpIndexOutdated(final PRThread thread, long indexCreationTime)
  {
    final String prpcLastUpgradetime = DataAdminProductDAO.get().getSetting(thread, "pxCommitDateTime", //NON-NLS-1$
                                                                            dataProviderForModules);
    // A missing or blank commit time makes the help index always count as outdated, so it is
    // dropped and rebuilt on every start until the setting exists.
    if (StringUtils.isBlank(prpcLastUpgradetime))
    {
      // Without a known upgrade time the help index is treated as outdated.
      return true;
    }

    long lastUpgradeTime = execProviderForModules.getDateTimeUtils().parseDateTimeString(prpcLastUpgradetime).getTime();
    // Equal times count as current; only an index created strictly before the last upgrade is
    // rebuilt.
    return indexCreationTime < lastUpgradeTime;
  }

  /**
   * Retrieves the base64 encoded zip content of the help index stored in the Rule-File-Binary instance.
   * 
   * @param thread
   *          PRThread object
   * @return the file source, or null if the instance is not found
   * @throws DatabaseException
   */
  private String getHelpContent(PRThread thread) throws DatabaseException
  {
    Database db = thread.getDatabase();
    StringMap keys = new HashStringMap();
    keys.putString("pxObjClass", "Rule-File-Binary"); //NON-NLS-1$ //NON-NLS-2$
    keys.putString("pyFileName", "pxHelpIndexBinary"); //NON-NLS-1$ //NON-NLS-2$
    keys.putString("pyFileType", "zip"); //NON-NLS-1$ //NON-NLS-2$
    keys.putString("pyApplicationName", "help"); //NON-NLS-1$ //NON-NLS-2$

    // Returns null rather than throwing when no matching instance is found, and the caller treats
    // that as an empty result.
    ClipboardPage page = db.open(keys, false);
    String helpContent = null;
    if (null != page)
    {
      helpContent = page.getStringIfPresent("pyFileSource"); //NON-NLS-1$
    }

    return helpContent;
  }

  /**
   * Retrieves the json help file stored in the Rule-File-Binary instance. The file is a zip file, which holds the json file pxHelpIndexJson
   * 
   * @param thread
   *          PRThread object
   * @param jsonFileName
   *          Name of the zipped json file
   * @return returns a collection object
   * @throws IOException
   * @throws DatabaseException
   */
  @SuppressWarnings("resource")
  private Collection<String> getJsonDocuments(PRThread thread, String jsonFileName) throws IOException, DatabaseException
  {
    Collection<String> list = new ArrayList<>();
    ZipEntry zipEntry;
    ZipInputStream stream = null;
    BufferedReader br = null;
    try
    {
      String helpIndexJsonZipStr = getHelpContent(thread);
      if (null == helpIndexJsonZipStr)
      {
        oLog.error("Rule-File-Binary with file name pxHelpIndexJson not found."); //NON-NLS-1$
        // A missing binary yields an empty list, which restoreHelpIndex then turns into an
        // IOException.
        return list;
      }

      byte[] fileContentBytes = Base64.decode(helpIndexJsonZipStr);
      stream = new ZipInputStream(new ByteArrayInputStream(fileContentBytes));

      while ((zipEntry = stream.getNextEntry()) != null)
      {
        // Names are matched case-insensitively, and every matching non-directory entry is read, so
        // duplicate entries add their lines twice.
        if (!zipEntry.isDirectory() && zipEntry.getName().equalsIgnoreCase(jsonFileName))
        {
          // The reader wraps the zip stream itself and reads only up to the end of the current
          // entry, so getNextEntry can still move on afterwards.
          br = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8.name()));
          // Read the docs from the json file.
          String line;
          // Each line is treated as one JSON document, so the file must hold exactly one document
          // per line.
          while ((line = br.readLine()) != null)
          {
            list.add(line);
          }
        }
      }
    }
    finally 
    {
      // Closing the reader also closes the zip stream beneath it; the second close is then on a
      // stream that is already closed.
      if (null != br)
      {
        br.close();
      }
      if (null != stream)
      {
        stream.close();
      }
    }
    return list;
  }

  /**
   * Restore the help index data files. First, a check is done to verify if the help index already exits. If exists, the creation time is compared with the
   * last upgrade time to decide whether we need to drop and create it. Second, If not exists or if the indices are outdated, new index is created. Third,
   * the help files are restored into the index. The last step in the process is to sync the replica count according to the number of data nodes in the
   * cluster.
   * 
   * @param thread
   *          PRThread object
   */
  private void createAndRestoreHelpIndex(PRThread thread)
  {
    IndexBuilder helpIndexBuilder = HelpIndexBuilder.getInstance();
    String indexName = helpIndexBuilder.getIndexName();
    boolean helpIndexExists = indexAdmin.indexExists(indexName);
    boolean helpIndexOutdated = false;
    if (helpIndexExists)
    {
      // Only an index that already exists is checked for age; a missing index is always created
      // without comparing times.
      helpIndexOutdated = isHelpIndexOutdated(thread, indexAdmin.getIndexCreationDate(indexName));
      if (!helpIndexOutdated)
      {
        return;
      }
      oLog.infoForced("Help index files are outdated. Dropping the existing indices and restoring the  new index files"); //NON-NLS-1$
      // Another node may be rebuilding the same index, so the delete result decides whether this
      // node carries on with the rebuild or leaves it.
      IndexDeleteResult isDeleted = deleteHelpIndex(indexName);
      if (IndexDeleteResult.INDEX_NOT_FOUND == isDeleted)
      {
        /**
         * The help index was already deleted, e.g. by another node that drops and restores the index.
         * In this case, exit as the other node will be restoring the index.
         */
        oLog.warn("Help index is already deleted and it should be restored from another node."); //NON-NLS-1$
        // Returning here leaves the restore to the node that deleted the index; no index is
        // created on this node.
        return;
      }
    }

    // Create the help index.
    IndexRequestContent indexContent = helpIndexBuilder.createIndexBuilder();
    indexContent.setNumberOfReplicas(IndexUtils.getReplicaCount(ftsSettings, indexAdmin, searchClusterAdmin));
    // If creation fails, nothing is restored and nothing is logged here.
    if (indexAdmin.createIndex(indexName, indexContent)) 
    {
      try
      {
        if (oLog.isDebugEnabled())
        {
          oLog.debug("Restoring the help index data files."); //NON-NLS-1$
        }
        restoreHelpIndex(thread);
        // The replica sync runs only on the rebuild path, not when the index is created for the
        // first time.
        if (helpIndexOutdated)
        {
          // If help index already exists and upgrade, syncReplicaCount to avoid possible yellow cluster status
          boolean isMasterReachable = searchManager.isMasterReachable();
          if (isMasterReachable) 
          {
            indexAdmin.updateReplicaCount(IndexUtils.getReplicaCount(ftsSettings, indexAdmin, searchClusterAdmin), indexName);
          }
        }
      }
      catch (IOException ie) // If it throw exception, it is not ideal to continue
      {
        oLog.warnForced("Failed to restore the help index data files. Developer help search is not available.", ie); //NON-NLS-1$
      }
      catch (DatabaseException de)
      {
        oLog.warnForced("Failed to restore the help index data files. Developer help search is not available.", de); //NON-NLS-1$
      }
    }
  }

  /**
   * Acquires the json document collection and adds the same to the help index.
   * 
   * @throws IOException
   * @throws DatabaseException
   */
  private void restoreHelpIndex(PRThread thread) throws DatabaseException, IOException
  {
    Collection<String> jsonFileContent = getJsonDocuments(thread, "helpdata.json"); //NON-NLS-1$
    // An empty document list is treated as a failure, so the caller logs that developer help
    // search is unavailable.
    if (jsonFileContent.isEmpty())
    {
      // json help file content in the zip is empty. Throw error
      throw new IOException("Empty content binary file was retrieved for the help index.");  //NON-NLS-1$
    }
    addJsonFilesToIndex(jsonFileContent);
  }

  /**
   * Adds json file content to helpindex using Bulk API. If the json string document cannot be parsed, logs an error and continues.
   * 
   * @param jsonFileContent
   *          json document collection.
   */
  private void addJsonFilesToIndex(final Collection<String> jsonFileContent)
  {
    // Requests are batched in groups of 100 documents.
    BulkIndexer bulkIndexer = bulkIndexProvider.createInstance(100, false);
    for (String jsonDoc: jsonFileContent)
    {
      // Blank lines are skipped instead of being passed to the parser.
      if (StringUtils.isBlank(jsonDoc))
      {
        continue;
      }
      try 
      {
        JSONParser parser = new JSONParser();
        JSONObject json = (JSONObject) parser.parse(jsonDoc);
        IndexContent content = new IndexContent(json, IndexType.HELP.asString().toLowerCase(), null);
        bulkIndexer.addToBulkRequest(content);
      }
      catch (ParseException e)
      {
        // A document that cannot be parsed is logged and skipped, so the index can end up
        // partially filled without any error reaching the caller.
        oLog.error("Failed to parse json doc:"+jsonDoc, e);  //NON-NLS-1$
      }
    }
    // process bulk requests to index the json docs to help index.
    bulkIndexer.processBulkRequest();
    // The refresh makes the bulk-loaded documents searchable right away; it uses the lower-case
    // HELP type name, which must match the name the index was created under.
    indexAdmin.refreshIndex(IndexType.HELP.asString().toLowerCase());
  }

  /**
   * Tries to delete the index and returns the result of the delete operation
   * 
   * @param indexName index name to be deleted
   * @return the result of the delete operation
   */
  @VisibleForTesting
  IndexDeleteResult deleteHelpIndex(String indexName)
  {
    // Kept separate so tests can override the delete outcome, such as INDEX_NOT_FOUND.
    return indexAdmin.tryDeleteIndex(indexName);
  }

}
