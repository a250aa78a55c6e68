package com.lanritec.platform.pegasearch.indexer.internal;

import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.PegaNode;
import com.lanritec.belvarex.priv.context.PegaRequestor;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.priv.search.nextgen.IndexMode;
import com.lanritec.belvarex.priv.search.nextgen.IndexType;
import com.lanritec.belvarex.priv.search.nextgen.RequestStatus;
import com.lanritec.belvarex.priv.search.nextgen.SearchIndexStatus;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRRequestor;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.platform.pegasearch.clustermanager.SearchClusterAdmin;
import com.lanritec.platform.pegasearch.indexadmin.internal.IndexAdminUtils;
import com.lanritec.platform.pegasearch.internal.FTSSettings;
import com.lanritec.platform.search.indexer.IndexResponse;
import com.lanritec.platform.search.indexmanager.IndexAdmin;

import java.io.File;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Utilities to be used by indexing module.
 */
public class IndexUtils {
  private static final String VERSION = ModuleVersion.register(
          "$Id: IndexUtils.java 139441 2015-06-10 05:38:45Z AlexSample $");
  private static final LogHelper oLog = new LogHelper("PegaSearch.Indexer.IndexUtils");

  /**
   * Holds hours of the day (0 to 23) for which the quorum alert was already logged; it is a plain
   * HashSet shared by all threads without locking.
   */
  private static final Set<Integer> alertLoggedHours = new HashSet<>();

  /**
   * Returns whether indexing is running in multi tenant environment.
   */
  public static boolean isMultiTenantEnvironment(PRThread thread) {
    return ((PegaNode) thread.getRequestor().getNode()).isMultiTenantEnvironment();
  }

  /**
   * Logs a PEGA0084 alert that quorum is not met for the given index, once per hour of the day.
   */
  public static void logAlert(String indexName) {
    if (oLog.isAlertEnabled() && isAlertNotLoggedForThisHour()) {
      StringBuilder warning = StringBuilderFactory.acquire();
      warning.append("Not enough active shards for index ").append(indexName).append(" to meet write consistency of quorum ");
      oLog.alert("PEGA0084", StringBuilderFactory.exchangeForString(warning), -1L, -1L, null);
    }
  }

  private static boolean isAlertNotLoggedForThisHour() {
    Integer currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
    // Once all 24 hours are filled the set is emptied, so each hour can alert again in the next
    // cycle.
    if (alertLoggedHours.size() >= 24) {
      alertLoggedHours.clear();
    }
    // add returns false when the hour is already present, which suppresses a repeat alert within
    // that hour.
    return alertLoggedHours.add(currentHour);
  }

  /**
   * Returns null for a null or empty key; with isMT and a tenant, key "K1" and tenant "T9" give
   * "K1:T9".
   */
  public static String getDocId(String instanceKey, String tenantId, boolean isMT) {
    String docId = null;
    if (instanceKey != null && !instanceKey.isEmpty()) {
      docId = instanceKey;
      if (isMT && tenantId != null) {
        docId += ":" + tenantId;
      }
    }
    return docId;
  }

  /**
   * Tells if indexing is enabled for the given index type.
   */
  static boolean isIndexingEnabled(IndexType indexType, FTSSettings ftssettings) {
    // The global switch must be on; CUSTOM needs only that, while other types also need their own
    // switch.
    return ftssettings.isIndexingEnabled() && ((indexType == IndexType.CUSTOM)
            || ftssettings.isIndexingEnabled(indexType));
  }

  /**
   * Returns the tenant ID hash of the thread's requestor.
   */
  public static String getTenantIDHash(PRThread thread) {
    return ((PegaRequestor) thread.getRequestor()).getTenantIDHash();
  }

  public static String getTenantId(ClipboardPage page) {
    return (page instanceof ClipboardPageAPI) ? ((ClipboardPageAPI) page).getTenantId() : null;
  }

  /**
   * Deletes the temporary POI files stored in the "poifiles" subfolder of the java temp directory.
   */
  static void removeTempPOIFiles() {
    //find out the tmp dir
    File file = new File(System.getProperty("java.io.tmpdir") + File.separator + "poifiles");
    if (file.isDirectory()) {
      // listFiles can return null if the directory cannot be read between the check and the
      // listing.
      for (File f : file.listFiles()) {
        f.delete();
      }
    }
  }

  // Updates the last access time of the requestor and its thread.
  static void updateLastAccess(PRRequestor requestor) {
    ((IPRRequestor) requestor).updateLastAccess();
    IPRThread thread = (IPRThread) ((IPRRequestor) requestor).getThread();
    thread.updateLastAccess();
  }

  /**
   * Always throws; checked exceptions are wrapped in IllegalStateException so callers need not
   * declare them.
   */
  static void rethrow(Throwable t) {
    if (t instanceof RuntimeException) {
      throw (RuntimeException) t;
    }
    if (t instanceof Error) {
      throw (Error) t;
    }
    // By now, t is known to be a checked exception,
    throw new IllegalStateException("Not an unchecked expection", t);
  }

  /**
   * Populates status page with the state of the job.
   */
  static ClipboardPage populateStatusPage(BatchStatus batchStatus, ClipboardPage statusPage, PRThread thread) {
    // Any state other than FAILED or CANCELLED is reported as completed with an empty message.
    String status = "Resolved-Completed";
    String message = "";
    if (batchStatus.getState() == RequestStatus.State.FAILED) {
      status = "Resolved-Error";
      message = batchStatus.getMessages().toString();
      // Messages over 255 characters are cut to the first 254; one of exactly 255 is kept whole.
      message = (message.length() > 255) ? message.substring(0, 254) : message;
    } else if (batchStatus.getState() == RequestStatus.State.CANCELLED) {
      status = "Resolved-Cancelled";
      message = batchStatus.getMessages().toString();
      message = (message.length() > 255) ? message.substring(0, 254) : message;
    }

    statusPage.putString("pyStatusWork", status);
    statusPage.putString("pyErrorMessage", message);
    return statusPage;
  }

  /**
   * Decides whether className should be processed. In INCLUDE mode it is processed only if present
   * in the classes list, in EXCLUDE mode only if absent, and in any other mode always.
   */
  static boolean processClass(IndexMode mode, List<String> classes, String className) {
    boolean processClass = true;
    switch (mode) {
      case INCLUDE:
        if (!classes.contains(className)) {
          processClass = false;
        }
        break;
      case EXCLUDE:
        if (classes.contains(className)) {
          processClass = false;
        }
        break;
      default:
        break;
    }
    return processClass;
  }

  /**
   * Determine if the input index is one of the OOTB indexes that is supported
   *
   * @param indexName Indexname
   * @return true if it is one of OOTB indexes
   */
  public static boolean isOOTBIndex(String indexName) {
    // Matching is case-insensitive, so "Rule" counts; a null name throws NullPointerException.
    switch (indexName.toLowerCase()) {
      case "rule":
      case "data":
      case "work":
        return true;
      default:return false;
    }
  }

  /**
   * Cloud client-server mode always uses 2 replicas; otherwise it is node count minus one, capped
   * by the configured maximum.
   */
  public static int getReplicaCount(FTSSettings ftsSettings, IndexAdmin indexAdmin, SearchClusterAdmin searchClusterAdmin) {
    int replicas = 0;
    if (ftsSettings.isClientServerMode()) {
      if (ftsSettings.isOnCloud()) {
        replicas = 2;
      } else {
        replicas = Math.min(ftsSettings.getMaxReplicaCount(), indexAdmin.getNumOfNodesInCluster() - 1);
      }
    } else {
      replicas = Math.min(ftsSettings.getMaxReplicaCount(), searchClusterAdmin.getIndexNodes().size() - 1);
    }
    // Clamped to zero, so an empty cluster (0 nodes gives -1) yields 0 replicas.
    replicas = (replicas >= 0) ? replicas : 0;
    return replicas;
  }

  /**
   * Whenever the index request raises parsing exceptions, this method logs a warning, records the
   * conflicting properties on the CSP instance of the class, marks its index mapping status as
   * 'Recreate' and saves the instance.
   */
  @SuppressWarnings("checkstyle:parametername")
  public static void updateDataInstanceWithParseExeptionproperties(IndexResponse indexResponse, PRThread thread,
                                                                   String indexName, String indexClassName, FTSSettings ftsSettings,
                                                                   FTSDataModelCacheImpl dataCache) {
    Set<String> parseExceptionProperties = indexResponse.getParseExceptionProperties();
    // Nothing is logged or saved when the response has no parse-exception properties.
    if (parseExceptionProperties.isEmpty()) {
      return;
    }
    oLog.warnForced("Excluding %s properties from indexing into elasticsearch index %s since these properties have conflicts. "
                    + "Please resolve the conflicts and re-create the index %s.",
            parseExceptionProperties, indexName, indexName);
    ClipboardPage modelPage = IndexAdminUtils.getCustomSearchPropertiesInstanceForClass(indexClassName, thread,
            dataCache, null, true, ftsSettings);
    if (modelPage != null) {
      ClipboardProperty valueList = modelPage.getProperty(".parseExceptionProperties");
      for (String property : parseExceptionProperties) {
        valueList.add(property);
      }
      if (valueList != null && !valueList.isEmpty()) {
        if (oLog.isDebugEnabled()) {
          oLog.debug("Marking CSP status of class '%s' as '%s'", indexClassName,
                  SearchIndexStatus.IndexHealth.INDEX_RECREATE.asString());
        }
        modelPage.putString("pzIndexMappingStatus", SearchIndexStatus.IndexHealth.INDEX_RECREATE.asString());
      }

      // The instance is saved even when no status change was made, as long as it was found.
      modelPage.putString("pySaveFromUI", "true");
      try {
        thread.getDatabase().save(modelPage, false, false, true);
      } catch (DatabaseException e) {
        throw new RuntimeException(
                "Error in saving Data-CustomProperties-Search instances, index is not created.", e);
      }
    }
  }

  /**
   * Get index mode from clipboard page
   */
  public static IndexMode getIndexModePropFromPage(ClipboardPage aPage) {
    IndexMode mode;
    final String aModeProp = aPage.getString("pyIndexMode");
    // A null pyIndexMode throws NullPointerException in the switch, before the default case.
    switch (aModeProp) {
      case "ALL":
        mode = IndexMode.ALL;
        break;
      case "INCLUDE":
        mode = IndexMode.INCLUDE;
        break;
      case "EXCLUDE":
        mode = IndexMode.EXCLUDE;
        break;
      default:
        throw new IllegalArgumentException("Unknown index mode encountered during reindex messaging");
    }
    return mode;
  }
}
