/*
 * Exposes search-indexing configuration as typed getters and setters over a string-valued dynamic
 * settings store, plus a few values taken from the injected SearchConfig. Every settings access
 * goes through getSystemSettings, which asks the exec provider for the SystemSettings object on
 * each call. Each value is addressed by an owning ruleset constant and a slash-separated key.
 * Getters turn stored text into booleans, ints, lists or Durations, each with its own default and
 * its own handling of blank, malformed or out-of-range text. Setters store String.valueOf of the
 * argument so that the getters can parse it back. The legacy batch-indexing flag is the one value
 * cached, in a static field shared by every instance.
 */
package com.lanritec.platform.pegasearch.internal;

import com.lanritec.belvarex.data.external.PRExecProviderForModules;
import com.lanritec.belvarex.exec.external.basic.SystemSettings;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.search.nextgen.IndexType;
import com.lanritec.belvarex.priv.search.nextgen.SettingsAPI;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.PRSessionProviderForModules;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.platform.search.ConnectorOptionProvider;
import com.lanritec.platform.search.IntegerOptionDefinition;
import com.lanritec.platform.search.TimeoutDefinition;
import com.lanritec.platform.search.searchmanager.SearchConfig;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;

public class FTSSettings implements SettingsAPI, ConnectorOptionProvider
{
    /**
     * The registration runs once, in the static initializer, when the class is first loaded; the
     * field keeps the returned value.
     */
    private static final String VERSION = ModuleVersion
            .register("$Id: FTSSettings.java 207693 2016-08-11 23:17:59Z buildowner $");

    /**
     * Shared by all instances. Parse failures below go to warnForced in most getters.
     * getMinimumMasterNodes and readIntegerOption instead log them only as debug output, guarded
     * by isDebugEnabled.
     */
    private static final LogHelper oLog = new LogHelper("PegaSearch.SearchManager.FTSSettings");
    /**
     * Source of the REST endpoint, the transit-encryption flag, the batch thread-pool size and the
     * search deployment type; none of these are read from dynamic settings here.
     */
    private SearchConfig searchConfig;
    /**
     * Asked for SystemSettings on every read and write rather than once, so each call uses
     * whatever settings object the provider hands out at that moment.
     */
    private PRExecProviderForModules execProviderForModules;
    /**
     * Used only by isOnCloud, as a fallback when the current thread has no public API object.
     */
    private PRSessionProviderForModules sessionProviderForModules;
    /**
     * Per-instance override set by forceLegacyBatchIndexingSetting; nothing in this class sets it
     * back to false, so once true it stays true for this instance.
     */
    private boolean forceLegacyBatchIndexingProgramatically = false;

    /**
     * Owning-ruleset scopes passed as the first argument of every getDynamic and setDynamic call
     * below. Each getter and its matching setter name the same owner, so a value written by one is
     * read back by the other.
     */
    public static final String DYNAMIC_SETTING_OWNING_CORE_RULESET = "Pega-RULES";
    public static final String DYNAMIC_SETTING_OWNING_SEARCH_RULESET = "Pega-SearchEngine";
    public static final String DYNAMIC_SETTING_DEPLOYMENT_TOPOLOGY = "DeploymentTopology"; 
    /**
     * Each key from here to the path-repo key that the methods below use is read and written under
     * the search ruleset constant.
     */
    public static final String DYNAMIC_SETTING_SRS_SEARCHER_ENABLED = "searcher/srs/enabled";
    public static final String DYNAMIC_SETTING_EXPERIMENTAL_FEATURES_ENABLED = "indexing/experimentalFeaturesEnabled";
    public static final String DYNAMIC_SETTING_MINIMUM_MASTER_NODES = "indexing/distributed/minimum_master_nodes";
    public static final String DYNAMIC_SETTING_AUTO_MINIMUM_MASTER_NODES = "indexing/distributed/auto_minimum_master_nodes";
    public static final String DYNAMIC_SETTING_DISTRIBUTED_ENABLED="indexing/distributed/enabled";
    public static final String DYNAMIC_SETTING_DISTRIBUTED_INDEX_ENABLED="indexing/distributed/index_enabled";
    public static final String DYNAMIC_SETTING_DISTRIBUTED_SEARCH_ENABLED="indexing/distributed/search_enabled";    
    public static final String DYNAMIC_SETTING_BATCH_NUM_WORKERS="indexing/distributed/batch/numworkers";
    public static final String DYNAMIC_SETTING_BATCH_WORKQUEUE_SIZE="indexing/distributed/batch/workqueuesize";
    public static final String DYNAMIC_SETTING_BATCH_REQUEST_BATCH_SIZE="indexing/distributed/batch/requestbatchsize";    
    public static final String DYNAMIC_SETTING_BATCH_READ_SIZE="indexing/dbBatchReadSize";    
    public static final String DYNAMIC_SETTING_ATTACHMENT_CHARACTER_LIMIT = "indexing/distributed/attachmentcharacterlimit";    
    public static final String DYNAMIC_SETTING_FAIL_ON_MISSING_ATTACHMENT_FILE = "indexing/distributed/fail_on_missing_attachment_file";
    public static final String DYNAMIC_SETTING_ZOS_NON_BLOCKING_IO="indexing/distributed/zos/non_blocking_io";
    public static final String DYNAMIC_SETTING_SEARCH_TIMEOUT_MILLIS="indexing/distributed/search_timeout_millis";    
    public static final String DYNAMIC_SETTING_INDEX_QUEUE_MAXRECORDS="indexing/distributed/queue/maxrecords";
    public static final String DYNAMIC_SETTING_INDEXING_SEARCH_HOST_NODE_MONITORING="indexing/distributed/host_node_monitoring";
    public static final String DYNAMIC_SETTING_MASTERNODE_DISCOVERY_TIMEOUT_MILLIS="indexing/distributed/masternode_discovery_timeout_millis";
    public static final String DYNAMIC_SETTING_SEARCH_FUZZY_ENABLED = "indexing/distributed/search/fuzzy/enabled";
    public static final String DYNAMIC_SETTING_SEARCH_FUZZY_FUZZINESS = "indexing/distributed/search/fuzzy/fuzziness";
    public static final String DYNAMIC_SETTING_SEARCH_FUZZY_PREFIX_LENGTH = "indexing/distributed/search/fuzzy/prefix_length";
    public static final String DYNAMIC_SETTING_SEARCH_FUZZY_MAX_EXPANSIONS = "indexing/distributed/search/fuzzy/max_expansions";    
    public static final String DYNAMIC_SETTING_DISTRIBUTED_VALIDATE_USABLESPACE="indexing/distributed/validate_usablespace";
    public static final String DYNAMIC_SETTING_USE_DATA_INSTANCES = "indexing/useDataInstances";
    public static final String DYNAMIC_SETTING_SYSTEMSTATE_DASS_TO_EXCLUDE = "systemState/DASSToExclude";    
    public static final String DYNAMIC_SETTING_MAX_CLAUSE_COUNT = "indexing/distributed/search_maxclausecount";
    public static final String DYNAMIC_SETTING_AUTO_NODE_CLEANUP_AND_REINDEX="indexing/distributed/autonodecleanupandreindex";
    public static final String DYNAMIC_SETTING_REBUILD_INDEXES_ON_UPGRADE="indexing/distributed/rebuild_indexes_onupgrade";    
    public static final String DYNAMIC_SETTING_ELASTICSEARCH_ENCRYPTION="indexing/distributed/enable_inter_node_encryption";
    public static final String DYNAMIC_SETTING_FULLTEXTSEARCH_ENABLED="indexing/distributed/enable_onlyselectedfieldsinfulltextsearch";
    public static final String DYNAMIC_SETTING_INDEX_THREADPOOL_SIZE = "indexing/distributed/index_threadpool_size";
    public static final String DYNAMIC_SETTING_SEARCH_THREADPOOL_SIZE = "indexing/distributed/search_threadpool_size";    
    public static final String DYNAMIC_SETTING_BULK_THREADPOOL_SIZE = "indexing/distributed/bulk_threadpool_size";
    public static final String DYNAMIC_SETTING_FORCEMERGE_THREADPOOL_SIZE = "indexing/distributed/forcemerge_threadpool_size";
    public static final String DYNAMIC_SETTING_REFRESH_THREADPOOL_SIZE = "indexing/distributed/refresh_threadpool_size";   
    public static final String DYNAMIC_SETTING_DISPLAY_SECUREDPROPERTIES="indexing/distributed/search/displaySecuredProperties";
    public static final String DYNAMIC_SETTING_SKIP_PROPERTIES_FOR_CONFLICTS="indexing/skipPropertiesForConflicts";
    public static final String DYNAMIC_SETTING_ENABLE_CONFLICTSAGENT_PROCESSING="indexing/enableConflictsAgentProcessing";
    public static final String DYNAMIC_SETTING_ENABLE_NESTEDSUPPORT="indexing/distributed/enableNestedSupport";
    public static final String DYNAMIC_SETTING_ENABLE_QUEUEPROCESSOR_SEARCH="EnableNextGenQueueProcessingForSearch";
    public static final String DYNAMIC_SETTING_BOOTSTRAP_PERFORMED="indexing/bootstrapPerformed";
    public static final String DYNAMIC_SETTING_MAX_MESSAGE_REQUEUE_ATTEMPTS = "indexing/maximumMessageRequeueAttempts";
    public static final String DYNAMIC_SETTING_THREAD_TIMEOUT = "indexing/index_thread_timeout_seconds";
    public static final String DYNAMIC_SETTING_DELAYED_TAG_CLEANUP = "indexing/distributed/delayed_tag_cleanup";
    public static final String DYNAMIC_SETTING_FETCH_SIZE="indexing/distributed/fetchsize";   
    public static final String DYNAMIC_SETTING_PATH_REPO="indexing/distributed/path/repo";

    /**
     * Each key in this group that the methods below use, including the attachment size threshold
     * and parsing-exceptions keys, is read and written under the core ruleset constant rather than
     * the search one.
     */
    public static final String DYNAMIC_SETTING_INDEXING_ENABLED = "indexing/enabled";
    public static final String DYNAMIC_SETTING_INDEXING_RULE_ENABLED = "indexing/ruleenabled";
    public static final String DYNAMIC_SETTING_INDEXING_DATA_ENABLED = "indexing/dataenabled";
    public static final String DYNAMIC_SETTING_INDEXING_WORK_ENABLED = "indexing/workenabled";
    public static final String DYNAMIC_SETTING_INDEXING_ATTACHMENT_ENABLED = "indexing/attachmentenabled";
    public static final String DYNAMIC_SETTING_ATTACHMENT_SIZE_THRESHOLD = "indexing/attachmentsizethreshold";
    public static final String DYNAMIC_SETTING_DISPLAY_PARSING_EXCEPTION = "indexing/displayParsingExceptions";    
    public static final String DYNAMIC_SETTING_INDEXING_FILE_MONITORING = "indexing/fileMonitoring";
    public static final String DYNAMIC_SETTING_INDEXING_AGENT_MONITORING = "indexing/agentMonitoring";
    public static final String DYNAMIC_SETTING_INDEXING_FREQUENCY = "indexing/frequency";
    public static final String DYNAMIC_SETTING_INDEXING_SELECTED_DAY_OF_WEEK = "indexing/selectedDayOfWeek";    
    public static final String DYNAMIC_SETTING_INDEXING_NOTIFY = "indexing/notify";
    public static final String DYNAMIC_SETTING_INDEXING_EMAIL_ACCOUNT = "indexing/emailaccount";
    public static final String DYNAMIC_SETTING_INDEXING_EMAIL_ADDRESSES = "indexing/emailaddresses";

    public static final String CONFIG_SETTING_INDEXING_EXPLICITINDEXDIR = "indexing/explicitindexdir";

    /**
     * Dotted names, a different naming scheme from the slash-separated dynamic-setting keys above.
     */
    public static final String FTS_MINIMUM_MASTER_NODES = "discovery.zen.minimum_master_nodes";
    public static final String FTS_ROUTING_ALLOCATION = "cluster.routing.allocation.enable";
    public static final String FTS_UNICAST_HOSTS = "discovery.zen.ping.unicast.hosts";
    /**
     * Default for getPropertiesToSkipForConflicts when its setting is blank; it produces a
     * one-element list.
     */
    private static final String OLDWORKPAGE = "pyOldWorkPage";
    public static final String DYNAMIC_SETTING_MAXIMUM_REPLICAS = "indexing/distributed/maximum_replicas";
    public static final String DYNAMIC_SETTING_NUM_SHARDS = "indexing/distributed/numshards";
    /**
     * Read only through readLegacyBatchIndexingSetting, so its stored value is taken once and then
     * held in the static cache.
     */
    private static final String DYNAMIC_SETTING_FORCE_LEGACY_BATCHING = "database/forceLegacyBatchIndexing";
    /**
     * Private, and read only by isCustomIndexingPerformanceStatisticsEnabled.
     */
    private static final String DYNAMIC_SETTING_PERFORMANCE_STATS = "indexing/custom/enablePerformanceStatistics";

    /**
     * Stores the injected dependencies as given. No settings are read during construction, so the
     * settings provider is first used on the first getter or setter call.
     */
    @Inject
    public FTSSettings(SearchConfig searchConfig, PRExecProviderForModules execProviderForModules, PRSessionProviderForModules sessionProviderForModules)
    {
        this.searchConfig = searchConfig;
        this.execProviderForModules = execProviderForModules;
        this.sessionProviderForModules = sessionProviderForModules;
    }

    // Kept static so the value is shared across all FTSSettings instances
    private static Boolean useLegacyBatchIndexing;
    
    /**
     * Unlike most integer getters here, there is no blank check. An unset or non-numeric value
     * makes Integer.parseInt throw NumberFormatException, and the caller gets -1, logged only at
     * debug level. A caller therefore sees -1 both for a missing value and for an unparsable one.
     */
    public int getMinimumMasterNodes()
    {
        int value = -1;
        String valueAsString =  getSystemSettings().getDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET, DYNAMIC_SETTING_MINIMUM_MASTER_NODES);

        try
        {
            value = Integer.parseInt(valueAsString);
        }
        catch (NumberFormatException nfe)
        {
            if (oLog.isDebugEnabled())
            {
                oLog.debug("Invalid value specified for " +  DYNAMIC_SETTING_MINIMUM_MASTER_NODES + "::" +  valueAsString);
            }
        }

        return value;
    }
    
    /**
     * Boolean.valueOf gives true only for text equal to "true" ignoring case; null, blank or any
     * other text yields false.
     */
    public boolean isAutoAssignMinimumMasterNodes()
    {
        return Boolean.valueOf(getSystemSettings().getDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET, DYNAMIC_SETTING_AUTO_MINIMUM_MASTER_NODES));
    }

    /**
     * Returns the configured REST endpoint, cut so that it starts at its first "https:" when that
     * marker appears after position 0. Example: "abc https:h" has the marker at index 4, so
     * "https:h" is returned. "https:h" itself has the marker at index 0 and comes back unchanged,
     * as does any endpoint without the marker. A null endpoint gives null.
     */
    @Override
    public String getESRestEndPoint()
    {
        String endpoint = searchConfig.getRESTEndPoint();
        if (endpoint != null) {
            if (endpoint.indexOf("https:") > 0) {
                return endpoint.substring(endpoint.indexOf("https:"));
            }
            return endpoint;
        } else {
            return null;
        }
    }

    /**
     * Client-server mode means the endpoint from getESRestEndPoint is non-null and not blank; no
     * dynamic setting is consulted.
     */
    @Override
    public boolean isClientServerMode()
    {
        return !StringUtils.isBlank(getESRestEndPoint());
    }

    public boolean isTransitEncryptionEnabled()
    {
        return searchConfig.isIntransitEncryptionEnabled();
    }

    /**
     * Uses the thread returned by getPRThread for the calling context.
     */
    @Override
    public boolean isOnCloud()
    {
        return isOnCloud(getPRThread());
    }

    /**
     * Prefers the thread's own public API object. When that is null, it asks the session provider
     * for an executable instance; that path needs the thread to also be an IPRThread, or the cast
     * throws ClassCastException. The answer then comes from the cloud check on whichever object
     * was found.
     */
    private boolean isOnCloud(PRThread thread)
    {
        PegaAPI pegaAPI = getPegaAPI(thread);
        if (pegaAPI == null) {
            pegaAPI = sessionProviderForModules.getExecutableInstance((IPRThread) thread);
        }

        return pegaAPI.isPegaCloud();
    }

    /**
     * Package-private, as is getPRThread, so same-package code such as a subclass can replace how
     * the thread and its API object are obtained. The cast assumes getPublicAPI returns that API
     * type.
     */
    PegaAPI getPegaAPI(PRThread thread) {
        PegaAPI pegaAPI = (PegaAPI) thread.getPublicAPI();
        return pegaAPI;
    }

    PRThread getPRThread() {
        return ThreadContainer.get();
    }

    /**
     * Stored as "true" or "false" through String.valueOf, the form isAutoAssignMinimumMasterNodes
     * parses back.
     */
    public void setAutoAssignMinimumMasterNodes(boolean enable)
    {
        getSystemSettings().setDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET, DYNAMIC_SETTING_AUTO_MINIMUM_MASTER_NODES, String.valueOf(enable));
    }

    /**
     * A blank or unset distributed flag counts as enabled, so distributed mode is on by default.
     * Any non-blank value other than case-insensitive "true" turns it off. The setting is looked
     * up a second time for the parse, so each call makes two lookups.
     */
    @Override
    public boolean isDistributedMode()
    {
       String distributedMode = getSystemSettings().getDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET, DYNAMIC_SETTING_DISTRIBUTED_ENABLED);
       if(StringUtils.isBlank(distributedMode)){
           return true;
       }
       return Boolean.valueOf(getSystemSettings().getDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET, DYNAMIC_SETTING_DISTRIBUTED_ENABLED));
    }

    @Override
    public void setDistributedMode(boolean enable)
    {
        getSystemSettings().setDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET, DYNAMIC_SETTING_DISTRIBUTED_ENABLED, String.valueOf(enable));
    }

    /**
     * Both the general distributed flag and this index flag must be true. The index flag is parsed
     * with Boolean.valueOf, so leaving it unset gives false even though an unset general flag
     * counts as true.
     */
    @Override
    public boolean isDistributedIndexMode()
    {
    	return isDistributedMode() && Boolean.valueOf(getSystemSettings().getDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET, DYNAMIC_SETTING_DISTRIBUTED_INDEX_ENABLED));
    }

    @Override
    public void setDistributedIndexMode(boolean enable)
    {
    	getSystemSettings().setDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET, DYNAMIC_SETTING_DISTRIBUTED_INDEX_ENABLED, String.valueOf(enable));
    }
    
    /**
     * Same rule as isDistributedIndexMode, applied to the search flag: an unset search flag means
     * false even when distributed mode is on.
     */
    @Override
    public boolean isDistributedSearchMode()
    {
    	return isDistributedMode() && Boolean.valueOf(getSystemSettings().getDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET, DYNAMIC_SETTING_DISTRIBUTED_SEARCH_ENABLED));
    }

    @Override
    public void setDistributedSearchMode(boolean enable)
    {
    	getSystemSettings().setDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET, DYNAMIC_SETTING_DISTRIBUTED_SEARCH_ENABLED, String.valueOf(enable));
    }
    
    /**
     * Default is 1 worker. A parsed value n is accepted only in the range 1 to tpSize/2 + 1, where
     * tpSize is the batch thread-pool size from SearchConfig and the division truncates. Anything
     * outside that range falls back to 1 rather than being clamped. Example: a tpSize of 8 gives
     * an upper bound of 5, so "5" is used, while "6" logs a warning and returns 1. A tpSize of 1
     * gives a bound of 0 + 1 = 1.
     */
    public int getBatchNumOfWorkers()
    {
        int numOfWorkers = 1;

        String batchNumberOfWorkers = getSystemSettings().getDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET, DYNAMIC_SETTING_BATCH_NUM_WORKERS);

        if (!StringUtils.isBlank(batchNumberOfWorkers))
        {
            try
            {
                int n = Integer.parseInt(batchNumberOfWorkers);
                int tpSize = searchConfig.getBatchThreadPoolSize();
                if (n < 1) {
                    oLog.warnForced("Batch number of workers should be greater than or equal to 1");
                } else if (n > tpSize/2 + 1) {
                    oLog.warnForced("Batch number of workers should be less than or equal to " + (tpSize/2 + 1));
                } else {
                    numOfWorkers = n;
                }
            }
            catch (NumberFormatException nfe) 
            {
                oLog.warnForced("Invalid value specified for batch number of workers: " + batchNumberOfWorkers);
            }
        }
        return numOfWorkers;
    }

    /**
     * No range check on write; getBatchNumOfWorkers applies the bounds on read, so a stored
     * out-of-range value yields 1 there.
     */
    public void setBatchNumOfWorkers(int numOfWorkers)
    {
        getSystemSettings().setDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET, DYNAMIC_SETTING_BATCH_NUM_WORKERS, String.valueOf(numOfWorkers));
    }

    /**
     * Default 10000. Any integer text is taken as is, including zero or negatives, while blank or
     * non-numeric text keeps the default.
     */
    public int getBatchWorkQueueSize()
    {
        int workQueueSize = 10000;

        String batchWorkQueueSize = getSystemSettings().getDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET, DYNAMIC_SETTING_BATCH_WORKQUEUE_SIZE);

        if (!StringUtils.isBlank(batchWorkQueueSize))
        {
            try
            {
                workQueueSize = Integer.parseInt(batchWorkQueueSize);
            }
            catch (NumberFormatException nfe) 
            {
                oLog.warnForced("Invalid value specified for batch work queue size: " + batchWorkQueueSize);
            }
        }
        return workQueueSize;
    }

    public void setBatchWorkQueueSize(int workQueueSize)
    {
        getSystemSettings().setDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET, DYNAMIC_SETTING_BATCH_WORKQUEUE_SIZE, String.valueOf(workQueueSize));
    }

    /**
     * Default 100. Zero is accepted, while a negative number logs a warning and keeps 100, as does
     * non-numeric text. Example: "0" returns 0 and "-5" returns 100.
     */
    public int getBatchRequestBatchSize()
    {
        int requestBatchSize = 100;

        String batchRequestBatchSize = getSystemSettings().getDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET, DYNAMIC_SETTING_BATCH_REQUEST_BATCH_SIZE);

        if (!StringUtils.isBlank(batchRequestBatchSize))
        {
            try
            {
                int tempBatchRequestSize = Integer.parseInt(batchRequestBatchSize);
                if (tempBatchRequestSize >= 0)
                {
                    requestBatchSize = tempBatchRequestSize;
                }
                else
                {
                    oLog.warnForced("Invalid negative value specified for %s :: %s.  Will use default value %d", DYNAMIC_SETTING_BATCH_REQUEST_BATCH_SIZE, batchRequestBatchSize, requestBatchSize);
                }
            }
            catch (NumberFormatException nfe) 
            {
                oLog.warnForced("Invalid value specified for batch request batch size: " + batchRequestBatchSize);
            }
        }
        return requestBatchSize;
    }

    public void setBatchRequestBatchSize(int requestBatchSize)
    {
        getSystemSettings().setDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET, DYNAMIC_SETTING_BATCH_REQUEST_BATCH_SIZE, String.valueOf(requestBatchSize));
    }

    /**
     * Default 20. Unlike getBatchRequestBatchSize, the value must be strictly positive: "0" takes
     * the same warning branch as a negative number and returns 20. Non-numeric text also returns
     * 20.
     */
    public int getDBBatchReadSize()
    {
        int requestBatchSize = 20;

        String batchRequestBatchSize = getSystemSettings().getDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET, DYNAMIC_SETTING_BATCH_READ_SIZE);

        if (!StringUtils.isBlank(batchRequestBatchSize))
        {
            try
            {
                int tempBatchRequestSize = Integer.parseInt(batchRequestBatchSize);
                if (tempBatchRequestSize > 0)
                {
                    requestBatchSize = tempBatchRequestSize;
                }
                else
                {
                    oLog.warnForced("Invalid negative value specified for %s :: %s.  Will use default value %d", DYNAMIC_SETTING_BATCH_READ_SIZE, batchRequestBatchSize, requestBatchSize);
                }
            }
            catch (NumberFormatException nfe) 
            {
                oLog.warnForced("Invalid value specified for db batch read size: " + batchRequestBatchSize);
            }
        }
        return requestBatchSize;
    }

    /**
     * A blank value means true, so failing on a missing attachment file is the default. Only a
     * non-blank value other than case-insensitive "true" disables it.
     */
    public boolean isFailOnMissingAttachmentFile()
    {
    	String value = getSystemSettings().getDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET, DYNAMIC_SETTING_FAIL_ON_MISSING_ATTACHMENT_FILE);
    	if(StringUtils.isBlank(value)){
    		return true;
    	}
    	
    	return Boolean.valueOf(value);
    }
    
    /**
     * Stored under the core ruleset, not the search ruleset used by getAttachmentCharacterLimit.
     * The default is -1 when the text is blank or unparsable, and any parsed integer, negatives
     * included, is returned unchanged.
     */
    @Override
    public int getAttachmentSizeThreshold()
    {
        int size = -1;
        String attachSize = getSystemSettings().getDynamic(DYNAMIC_SETTING_OWNING_CORE_RULESET, DYNAMIC_SETTING_ATTACHMENT_SIZE_THRESHOLD);
        if (!StringUtils.isBlank(attachSize))
        {
            try
            {
                size = Integer.parseInt(attachSize);
            }
            catch (NumberFormatException nfe) 
            {
                oLog.warnForced("Invalid value specified for attachment size threshold: " + attachSize);
            }
        }
        return size;
    }
    
    @Override
    public void setAttachmentSizeThreshold(int size) 
    {
        getSystemSettings().setDynamic(DYNAMIC_SETTING_OWNING_CORE_RULESET, DYNAMIC_SETTING_ATTACHMENT_SIZE_THRESHOLD, String.valueOf(size));
    }

    /**
     * Default 1048576, which is 1024 × 1024. A parsed integer is returned without a range check,
     * so zero or negatives pass through.
     */
    public int getAttachmentCharacterLimit()
    {
        int characterLimit = 1048576;
        String attachCharacterLimit = getSystemSettings().getDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET, DYNAMIC_SETTING_ATTACHMENT_CHARACTER_LIMIT);
        if (!StringUtils.isBlank(attachCharacterLimit))
        {
            try
            {
                characterLimit = Integer.parseInt(attachCharacterLimit);
            }
            catch (NumberFormatException nfe) 
            {
                oLog.warnForced("Invalid value specified for attachment character limit: " + attachCharacterLimit);
            }
        }
        return characterLimit;
    }
    
	public void setAttachmentCharacterLimit(int characterLimit)
	{
        getSystemSettings().setDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET, DYNAMIC_SETTING_ATTACHMENT_CHARACTER_LIMIT, String.valueOf(characterLimit));
	}

    /**
     * Core-ruleset flag; unset reads as false, unlike the distributed-mode flag, which treats
     * unset as true.
     */
    @Override
    public boolean isIndexingEnabled()
    {
        String isEnabled = getSystemSettings().getDynamic(DYNAMIC_SETTING_OWNING_CORE_RULESET, DYNAMIC_SETTING_INDEXING_ENABLED);
        return Boolean.valueOf(isEnabled);
    }

    @Override
    public void setIndexingEnabled(boolean enable)
    {
        getSystemSettings().setDynamic(DYNAMIC_SETTING_OWNING_CORE_RULESET, DYNAMIC_SETTING_INDEXING_ENABLED, String.valueOf(enable));
    }

    /**
     * The key comes from getIndexingEnabledSettingName, so an unsupported index type throws before
     * any settings lookup.
     */
    @Override
    public boolean isIndexingEnabled(IndexType indexType)
    {
        String isEnabled = getSystemSettings().getDynamic(DYNAMIC_SETTING_OWNING_CORE_RULESET, getIndexingEnabledSettingName(indexType));
        return Boolean.valueOf(isEnabled);
    }

    @Override
    public void setIndexingEnabled(IndexType indexType, boolean enable)
    {
        getSystemSettings().setDynamic(DYNAMIC_SETTING_OWNING_CORE_RULESET, getIndexingEnabledSettingName(indexType), String.valueOf(enable));
    }

    /**
     * Maps RULE, DATA and WORK to their keys; any other constant throws IllegalArgumentException,
     * and a null type makes the switch throw NullPointerException. A new IndexType constant works
     * with the two indexing-enabled overloads only once it has a case here.
     */
    private String getIndexingEnabledSettingName(IndexType indexType)
    {
        switch (indexType)
        {
            case RULE:
                return DYNAMIC_SETTING_INDEXING_RULE_ENABLED;
            case DATA:
                return DYNAMIC_SETTING_INDEXING_DATA_ENABLED;
            case WORK:
                return DYNAMIC_SETTING_INDEXING_WORK_ENABLED;
            default:
                throw new IllegalArgumentException("Invalid index type specified: " + indexType);
        }
    }
 
    /**
     * Core-ruleset flag read with Boolean.valueOf, so unset means attachment indexing is off.
     */
    @Override
    public boolean isAttachmentIndexingEnabled()
    {
        String isEnabled = getSystemSettings().getDynamic(DYNAMIC_SETTING_OWNING_CORE_RULESET, DYNAMIC_SETTING_INDEXING_ATTACHMENT_ENABLED);
        return Boolean.valueOf(isEnabled);
    }

    @Override
    public void setAttachmentIndexingEnabled(boolean enable)
    {
        getSystemSettings().setDynamic(DYNAMIC_SETTING_OWNING_CORE_RULESET, DYNAMIC_SETTING_INDEXING_ATTACHMENT_ENABLED, String.valueOf(enable));
    }

    /**
     * Lives under the core ruleset; unset reads as false.
     */
    public boolean isDisplayParsingExceptions()
    {
    	String displayParsingExceptions = getSystemSettings().getDynamic(DYNAMIC_SETTING_OWNING_CORE_RULESET, DYNAMIC_SETTING_DISPLAY_PARSING_EXCEPTION);
        return Boolean.valueOf(displayParsingExceptions);
    }

    public void setDisplayParsingExceptions(boolean enable)
    {
        getSystemSettings().setDynamic(DYNAMIC_SETTING_OWNING_CORE_RULESET, DYNAMIC_SETTING_DISPLAY_PARSING_EXCEPTION, String.valueOf(enable));
    }

    public boolean isNonBlockingIOOnZOS()
    {
        String isNonBlockingIOOnZOS = getSystemSettings().getDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET, DYNAMIC_SETTING_ZOS_NON_BLOCKING_IO);
        return Boolean.valueOf(isNonBlockingIOOnZOS);
    }

    public void setNonBlockingIOOnZOS(boolean enable)
    {
        getSystemSettings().setDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET, DYNAMIC_SETTING_ZOS_NON_BLOCKING_IO, String.valueOf(enable));
    }

    /**
     * Default -1 when blank or unparsable. A parsed value is returned without range checks, so 0
     * or negatives pass through.
     */
    public int getSearchTimeout()
    {
        int timeout = -1;

        String timeoutValue = getSystemSettings().getDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET, DYNAMIC_SETTING_SEARCH_TIMEOUT_MILLIS);
        if (!StringUtils.isBlank(timeoutValue))
        {
            try
            {
                timeout = Integer.parseInt(timeoutValue);
            }
            catch (NumberFormatException nfe) 
            {
                oLog.warnForced("Invalid value specified for search timeout: " + timeoutValue);
            }
        }
        return timeout;
    }

    public void setSearchTimeout(int timeout)
    {
        getSystemSettings().setDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET, DYNAMIC_SETTING_SEARCH_TIMEOUT_MILLIS, String.valueOf(timeout));
    }

    /**
     * Default 500 records; same parse-or-default rule as the other integer getters, with no bounds
     * applied.
     */
    @Override
    public int getQueueMaxRecords()
    {
        int maxRecords = 500;

        String maxRecordsStr = getSystemSettings().getDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET, DYNAMIC_SETTING_INDEX_QUEUE_MAXRECORDS);

        if (!StringUtils.isBlank(maxRecordsStr))
        {
            try
            {
                maxRecords = Integer.parseInt(maxRecordsStr);
            }
            catch (NumberFormatException nfe) 
            {
                oLog.warnForced("Invalid value specified for max records to fetch from queue: " + maxRecordsStr);
            }
        }
        return maxRecords;
    }

    public void setQueueMaxRecords(int maxRecords)
    {
        getSystemSettings().setDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET, DYNAMIC_SETTING_INDEX_QUEUE_MAXRECORDS, String.valueOf(maxRecords));
    }

    /**
     * Core-ruleset flag; unset reads as false.
     */
    @Override
    public boolean isFileMonitoringEnabled()
    {
        String isEnabled = getSystemSettings().getDynamic(DYNAMIC_SETTING_OWNING_CORE_RULESET, DYNAMIC_SETTING_INDEXING_FILE_MONITORING);
        return Boolean.valueOf(isEnabled);
    }

    @Override
    public void setFileMonitoringEnabled(boolean enable)
    {
        getSystemSettings().setDynamic(DYNAMIC_SETTING_OWNING_CORE_RULESET, DYNAMIC_SETTING_INDEXING_FILE_MONITORING, String.valueOf(enable));
    }

    /**
     * Core-ruleset flag; unset reads as false, so email notifications are off until a setter
     * stores true.
     */
    @Override
    public boolean isEmailNotificationsEnabled()
    {
        String isEnabled = getSystemSettings().getDynamic(DYNAMIC_SETTING_OWNING_CORE_RULESET, DYNAMIC_SETTING_INDEXING_NOTIFY);
        return Boolean.valueOf(isEnabled);
    }

    @Override
    public void setEmailNotificationsEnabled(boolean enable)
    {
        getSystemSettings().setDynamic(DYNAMIC_SETTING_OWNING_CORE_RULESET, DYNAMIC_SETTING_INDEXING_NOTIFY, String.valueOf(enable));
    }

    /**
     * Returned as raw stored text with no default or validation; an unset value reaches the caller
     * as the store returns it.
     */
    @Override
    public String getMonitoringFrequency()
    {
        return getSystemSettings().getDynamic(DYNAMIC_SETTING_OWNING_CORE_RULESET, DYNAMIC_SETTING_INDEXING_FREQUENCY);
    }

    @Override
    public void setMonitoringFrequency(String frequency)
    {
        getSystemSettings().setDynamic(DYNAMIC_SETTING_OWNING_CORE_RULESET, DYNAMIC_SETTING_INDEXING_FREQUENCY, frequency);
    }

    /**
     * Default 1. The parsed number is not checked against any day range, so "9" returns 9.
     */
    @Override
    public int getMonitoringDayOfWeek()
    {
        int dayOfWeek = 1;
        
        String dayofWeekValue = getSystemSettings().getDynamic(DYNAMIC_SETTING_OWNING_CORE_RULESET, DYNAMIC_SETTING_INDEXING_SELECTED_DAY_OF_WEEK);
        if (!StringUtils.isBlank(dayofWeekValue))
        {
            try
            {
                dayOfWeek = Integer.parseInt(dayofWeekValue);
            }
            catch (NumberFormatException nfe) 
            {
                oLog.warnForced("Invalid value specified for day of week: " + dayofWeekValue);
            }
        }
        return dayOfWeek;
    }

    @Override
    public void setMonitoringDayOfWeek(int dayOfWeek)
    {
        getSystemSettings().setDynamic(DYNAMIC_SETTING_OWNING_CORE_RULESET, DYNAMIC_SETTING_INDEXING_SELECTED_DAY_OF_WEEK, String.valueOf(dayOfWeek));
    }
    
    /**
     * Raw text with no default or validation, as with getEmailAddresses.
     */
    @Override
    public String getEmailAccount()
    {
    	return getSystemSettings().getDynamic(DYNAMIC_SETTING_OWNING_CORE_RULESET, DYNAMIC_SETTING_INDEXING_EMAIL_ACCOUNT);
    }

    @Override
    public void setEmailAccount(String emailAccount)
    {
        getSystemSettings().setDynamic(DYNAMIC_SETTING_OWNING_CORE_RULESET, DYNAMIC_SETTING_INDEXING_EMAIL_ACCOUNT, emailAccount);
    }

    /**
     * The addresses come back as one stored string; no splitting happens here, unlike
     * getPropertiesToSkipForConflicts.
     */
    @Override
    public String getEmailAddresses()
    {
        return getSystemSettings().getDynamic(DYNAMIC_SETTING_OWNING_CORE_RULESET, DYNAMIC_SETTING_INDEXING_EMAIL_ADDRESSES);
    }
    
    @Override
    public void setEmailAddresses(String emailAddresses)
    {
        getSystemSettings().setDynamic(DYNAMIC_SETTING_OWNING_CORE_RULESET, DYNAMIC_SETTING_INDEXING_EMAIL_ADDRESSES, emailAddresses);
    }
    
    /**
     * Search-ruleset flag; unset reads as false.
     */
    @Override
    public boolean isSearchHostNodeMonitoringEnabled()
    {
        String isEnabled = getSystemSettings().getDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET, DYNAMIC_SETTING_INDEXING_SEARCH_HOST_NODE_MONITORING);
        return Boolean.valueOf(isEnabled);
    }

    @Override
    public void setSearchHostNodeMonitoringEnabled(boolean enable)
    {
        getSystemSettings().setDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET, DYNAMIC_SETTING_INDEXING_SEARCH_HOST_NODE_MONITORING, String.valueOf(enable));
    }
    
    /**
     * Unset or any non-"true" text reads as false.
     */
    public boolean isDelayedTagCleanUp()
    {
        String value = getSystemSettings().getDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET, DYNAMIC_SETTING_DELAYED_TAG_CLEANUP);
        return Boolean.valueOf(value);
    }
    
    /**
     * The fuzzy settings are split by type: the enabled flag is a boolean, while fuzziness, prefix
     * length and max expansions are stored as caller-supplied text.
     */
    @Override
    public void setFuzzySearch(boolean doFuzzySearch) {
        getSystemSettings().setDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET,
                DYNAMIC_SETTING_SEARCH_FUZZY_ENABLED, String.valueOf(doFuzzySearch));
    }

    /**
     * Unset reads as false, so fuzzy search is off by default.
     */
    @Override
    public boolean isFuzzySearchEnabled() {
        return Boolean.valueOf(getSystemSettings().getDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET,
                DYNAMIC_SETTING_SEARCH_FUZZY_ENABLED));
    }

    /**
     * Stored and read back as raw text; getFuzziness applies no parsing or default.
     */
    @Override
    public void setFuzziness(String fuzziness) {
        getSystemSettings().setDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET,
                DYNAMIC_SETTING_SEARCH_FUZZY_FUZZINESS, fuzziness);
    }

    @Override
    public String getFuzziness() {
        return getSystemSettings().getDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET,
                DYNAMIC_SETTING_SEARCH_FUZZY_FUZZINESS);
    }

    /**
     * The text is stored unvalidated; getFuzzyPrefixLength parses it on read, so a bad value shows
     * up only then, as a warning.
     */
    @Override
    public void setFuzzyPrefixLength(String prefixLength) {
        getSystemSettings().setDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET,
                DYNAMIC_SETTING_SEARCH_FUZZY_PREFIX_LENGTH, prefixLength);
    }

    /**
     * There is no blank check, so an unset value also reaches Integer.parseInt, throws
     * NumberFormatException and is logged as a warning before 0 is returned. Example: "2" gives 2,
     * while an empty or unset value gives 0 plus a warning.
     */
    @Override
    public int getFuzzyPrefixLength() {
        int prefixLength = 0;
        String prefixLengthValue = getSystemSettings().getDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET,
                DYNAMIC_SETTING_SEARCH_FUZZY_PREFIX_LENGTH);

        try {
            prefixLength = Integer.parseInt(prefixLengthValue);
        } catch (NumberFormatException nfe) {
            oLog.warnForced("Invalid fuzzy prefix length value '" + prefixLengthValue + "' specified; Defaulting to '0'");
        }

        return prefixLength;
    }

    @Override
    public void setFuzzyMaxExpansions(String maxExpansions) {
        getSystemSettings().setDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET,
                DYNAMIC_SETTING_SEARCH_FUZZY_MAX_EXPANSIONS, maxExpansions);
    }

    /**
     * Same pattern as getFuzzyPrefixLength with a default of 50: unset or unparsable text logs a
     * warning and returns 50.
     */
    @Override
    public int getFuzzyMaxExpansions() {
        int maxExpansions = 50;
        String maxExpansionsValue = getSystemSettings().getDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET,
                DYNAMIC_SETTING_SEARCH_FUZZY_MAX_EXPANSIONS);

        try {
            maxExpansions = Integer.parseInt(maxExpansionsValue);
        } catch (NumberFormatException nfe) {
            oLog.warnForced("Invalid fuzzy max expansions value '" + maxExpansionsValue + "' specified; Defaulting to '50'");
        }

        return maxExpansions;
    }

    /**
     * Default -1 when the text is blank or unparsable; parsed values are returned unchecked.
     */
    public int getMasterNodeDiscoveryTimeout()
    {
        int timeOut = -1;
        
        String mNodeDiscTimeOut = getSystemSettings().getDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET, DYNAMIC_SETTING_MASTERNODE_DISCOVERY_TIMEOUT_MILLIS);
        if (!StringUtils.isBlank(mNodeDiscTimeOut))
        {
            try
            {
                timeOut = Integer.parseInt(mNodeDiscTimeOut);
            }
            catch (NumberFormatException nfe) 
            {
                oLog.warnForced("Invalid value specified for master node discovery timeout: " + mNodeDiscTimeOut);
            }
        }
        return timeOut;
    }

    public void setMasterNodeDiscoveryTimeout(int timeout)
    {
        getSystemSettings().setDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET, DYNAMIC_SETTING_MASTERNODE_DISCOVERY_TIMEOUT_MILLIS, String.valueOf(timeout));
    }

    /**
     * Blank means true. Otherwise the stored text decides, so once something is stored only
     * case-insensitive "true" keeps validation on.
     */
    public boolean isUsableSpaceValidationEnabled(){
    	
        String isEnabled = "true";
    	
        String value = getSystemSettings().getDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET, DYNAMIC_SETTING_DISTRIBUTED_VALIDATE_USABLESPACE);
        if(!StringUtils.isBlank(value)){
        	isEnabled = value;
        }
        return Boolean.valueOf(isEnabled);
    }

    /**
     * Blank means false, which is also what Boolean.valueOf gives for blank or null text, so the
     * default and the unset case agree.
     */
    @Override
    public boolean isConflictsAgentProcessing(){
    	
        String isProcessing = "false";
    	
        String value = getSystemSettings().getDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET, DYNAMIC_SETTING_ENABLE_CONFLICTSAGENT_PROCESSING);
        if(!StringUtils.isBlank(value)){
        	isProcessing = value;
        }
        return Boolean.valueOf(isProcessing);
    }
    
    /**
     * Unset reads as false.
     */
    @Override
    public boolean useDataInstances()
    {
        return Boolean.valueOf(getSystemSettings().getDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET, DYNAMIC_SETTING_USE_DATA_INSTANCES));
    }
    
    @Override
    public void setUseDataInstances(boolean useDataInstances)
    {
        getSystemSettings().setDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET, DYNAMIC_SETTING_USE_DATA_INSTANCES, String.valueOf(useDataInstances));
    }

    /**
     * Unset reads as false until setBootstrapPerformed stores true.
     */
    public boolean isBootstrapPerformed()
    {
        return Boolean.valueOf(getSystemSettings().getDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET, DYNAMIC_SETTING_BOOTSTRAP_PERFORMED));
    }

    public void setBootstrapPerformed(boolean bootstrapPerformed)
    {
        getSystemSettings().setDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET, DYNAMIC_SETTING_BOOTSTRAP_PERFORMED, String.valueOf(bootstrapPerformed));
    }

    /**
     * Default 1024. The exact text "-1" is treated like a blank value and yields 1024, but other
     * negatives such as "-2" are parsed and returned as they are. Non-numeric text logs a warning
     * and also yields 1024.
     */
    public int getMaxClauseCount()
    {
        int maxClauseCount = 1024;

        String maxClauseCountValue = getSystemSettings().getDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET, DYNAMIC_SETTING_MAX_CLAUSE_COUNT);
        if (!StringUtils.isBlank(maxClauseCountValue) && !maxClauseCountValue.equals("-1"))
        {
            try
            {
                maxClauseCount = Integer.parseInt(maxClauseCountValue);
            }
            catch (NumberFormatException nfe) 
            {
                oLog.warnForced("Invalid value specified for max clause count: " + maxClauseCountValue);
            }
        }
        return maxClauseCount;
    }

    /**
     * Splits the stored text on commas without trimming, so "a, b" gives "a" and " b".
     * String.split drops trailing empty strings, so "a,b," gives two entries. Blank text gives a
     * one-element list holding OLDWORKPAGE. Arrays.asList returns a fixed-size list, so callers
     * cannot add or remove entries.
     */
    public List<String> getPropertiesToSkipForConflicts(){
        
        String skipPropertiesForConflicts = getSystemSettings().getDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET, DYNAMIC_SETTING_SKIP_PROPERTIES_FOR_CONFLICTS);
        
        if(StringUtils.isBlank(skipPropertiesForConflicts)){
        	skipPropertiesForConflicts = OLDWORKPAGE;
        }
        return Arrays.asList(skipPropertiesForConflicts.split(","));
    }
    
    /**
     * Paired with isConflictsAgentProcessing; writes "true" or "false".
     */
    public void setConflictsAgentProcessing(boolean enable)
    {
        getSystemSettings().setDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET, DYNAMIC_SETTING_ENABLE_CONFLICTSAGENT_PROCESSING, String.valueOf(enable));
    }
    
    /**
     * The read side maps a stored -1 to 1024, so setMaxClauseCount(-1) makes getMaxClauseCount
     * return its default.
     */
    public void setMaxClauseCount(int count)
    {
        getSystemSettings().setDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET, DYNAMIC_SETTING_MAX_CLAUSE_COUNT, String.valueOf(count));
    }
    
	/**
	 * Unset or any non-"true" text reads as false.
	 */
	public boolean doAutoNodeCleanupAndReIndex()
	{
    	return Boolean.valueOf(getSystemSettings().getDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET, DYNAMIC_SETTING_AUTO_NODE_CLEANUP_AND_REINDEX));
	}

	public void setAutoNodeCleanupAndReIndex(boolean enable)
	{
    	getSystemSettings().setDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET, DYNAMIC_SETTING_AUTO_NODE_CLEANUP_AND_REINDEX, String.valueOf(enable));
	}

	/**
	 * Raw text with no default; setReBuildIndexesOnUpgrade stores whatever string it is given.
	 */
	@Override
	public String getReBuildIndexesOnUpgrade()
    {
    	return getSystemSettings().getDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET, DYNAMIC_SETTING_REBUILD_INDEXES_ON_UPGRADE);
    }
    
    public void setReBuildIndexesOnUpgrade(String indexes)
    {
    	getSystemSettings().setDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET, DYNAMIC_SETTING_REBUILD_INDEXES_ON_UPGRADE, indexes);
    }
    
    /**
     * Search-ruleset flag; unset reads as false.
     */
    @Override
    public boolean isEncryptionEnabledForSearch() {
    	String isEnabled = getSystemSettings().getDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET, DYNAMIC_SETTING_ELASTICSEARCH_ENCRYPTION);
    	return Boolean.valueOf(isEnabled);
    }
    
    @Override
    public void setEncryptionForSearch(boolean aEncryption) {
    	getSystemSettings().setDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET, DYNAMIC_SETTING_ELASTICSEARCH_ENCRYPTION, String.valueOf(aEncryption));
    }

    /**
     * Unset reads as false.
     */
    @Override
    public boolean includeOnlySelectedFieldsInFullTextSearch() {
    	String isEnabled = getSystemSettings().getDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET, DYNAMIC_SETTING_FULLTEXTSEARCH_ENABLED);
    	return Boolean.valueOf(isEnabled);
    }
    
	/**
	 * The five thread-pool getters share one rule: blank or non-numeric text keeps the default,
	 * and any parsed integer is returned unchecked. The defaults are 1 for index, 3 for search, 1
	 * for bulk, and -1 for both force-merge and refresh.
	 */
	public int getIndexThreadPoolSize() {
		
		int indexThreadPoolSize = 1;

        String indexThreadPoolSizeValue = getSystemSettings().getDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET, DYNAMIC_SETTING_INDEX_THREADPOOL_SIZE);
        if (!StringUtils.isBlank(indexThreadPoolSizeValue))
        {
            try
            {
            	indexThreadPoolSize = Integer.parseInt(indexThreadPoolSizeValue);
            }
            catch (NumberFormatException nfe) 
            {
                oLog.warnForced("Invalid value specified for index thread pool size: " + indexThreadPoolSizeValue);
            }
        }
        return indexThreadPoolSize;
	}
	
	/**
	 * Default 3 threads.
	 */
	public int getSearchThreadPoolSize() {
		
		int searchThreadPoolSize = 3;

        String searchThreadPoolSizeValue = getSystemSettings().getDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET, DYNAMIC_SETTING_SEARCH_THREADPOOL_SIZE);
        if (!StringUtils.isBlank(searchThreadPoolSizeValue))
        {
            try
            {
            	searchThreadPoolSize = Integer.parseInt(searchThreadPoolSizeValue);
            }
            catch (NumberFormatException nfe) 
            {
                oLog.warnForced("Invalid value specified for search thread pool size: " + searchThreadPoolSizeValue);
            }
        }
        return searchThreadPoolSize;
	}
	
	/**
	 * Default 1 thread.
	 */
	public int getBulkThreadPoolSize() {
		
		int bulkThreadPoolSize = 1;

        String bulkThreadPoolSizeValue = getSystemSettings().getDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET, DYNAMIC_SETTING_BULK_THREADPOOL_SIZE);
        if (!StringUtils.isBlank(bulkThreadPoolSizeValue))
        {
            try
            {
            	bulkThreadPoolSize = Integer.parseInt(bulkThreadPoolSizeValue);
            }
            catch (NumberFormatException nfe) 
            {
                oLog.warnForced("Invalid value specified for bulk thread pool size: " + bulkThreadPoolSizeValue);
            }
        }
        return bulkThreadPoolSize;
	}
	
	/**
	 * Default -1, unlike the positive defaults of the index, search and bulk pools.
	 */
	public int getForceMergeThreadPoolSize() {
		
		int forceMergeThreadPoolSize = -1;

        String forceMergeThreadPoolSizeValue = getSystemSettings().getDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET, DYNAMIC_SETTING_FORCEMERGE_THREADPOOL_SIZE);
        if (!StringUtils.isBlank(forceMergeThreadPoolSizeValue))
        {
            try
            {
            	forceMergeThreadPoolSize = Integer.parseInt(forceMergeThreadPoolSizeValue);
            }
            catch (NumberFormatException nfe) 
            {
                oLog.warnForced("Invalid value specified for force_merge thread pool size: " + forceMergeThreadPoolSizeValue);
            }
        }
        return forceMergeThreadPoolSize;
	}
	
	/**
	 * Same default of -1 as the force-merge pool.
	 */
	public int getRefreshThreadPoolSize() {
		
		int refreshThreadPoolSize = -1;

        String refreshThreadPoolSizeValue = getSystemSettings().getDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET, DYNAMIC_SETTING_REFRESH_THREADPOOL_SIZE);
        if (!StringUtils.isBlank(refreshThreadPoolSizeValue))
        {
            try
            {
            	refreshThreadPoolSize = Integer.parseInt(refreshThreadPoolSizeValue);
            }
            catch (NumberFormatException nfe) 
            {
                oLog.warnForced("Invalid value specified for refresh thread pool size: " + refreshThreadPoolSizeValue);
            }
        }
        return refreshThreadPoolSize;
	}

    @Override
    public void setOnlySelectedFieldsInFullTextSearch(boolean enable) {
    	getSystemSettings().setDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET, DYNAMIC_SETTING_FULLTEXTSEARCH_ENABLED, String.valueOf(enable));
    }

	/**
	 * Reads the secured-properties display flag; unset reads as false.
	 */
	@Override
	public boolean isObfuscationForSecuredProperties() {
		
        String isEnabled = getSystemSettings().getDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET, DYNAMIC_SETTING_DISPLAY_SECUREDPROPERTIES);
        return Boolean.valueOf(isEnabled);
	}

    @Override
    public void setObfuscationForSecuredProperties(boolean enable) {
    	getSystemSettings().setDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET, DYNAMIC_SETTING_DISPLAY_SECUREDPROPERTIES, String.valueOf(enable));
    }

	/**
	 * Raw stored text with no default.
	 */
	public String getPathRepository() {
		return getSystemSettings().getDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET, DYNAMIC_SETTING_PATH_REPO);
	}

    public void setPathRepository(String path) {
    	getSystemSettings().setDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET, DYNAMIC_SETTING_PATH_REPO, path);
    }

    /**
     * Default 0 when the text is blank or unparsable.
     */
    public int getFetchSizeForIndexing()
    {
        int fetchSize = 0;

        String fetchSizeValue = getSystemSettings().getDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET, DYNAMIC_SETTING_FETCH_SIZE);
        if (!StringUtils.isBlank(fetchSizeValue))
        {
            try
            {
            	fetchSize = Integer.parseInt(fetchSizeValue);
            }
            catch (NumberFormatException nfe) 
            {
                oLog.warnForced("Invalid value specified for fetchSize: " + fetchSizeValue);
            }
        }
        return fetchSize;
    }
    
    public void setFetchSizeForIndexing(int count)
    {
        getSystemSettings().setDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET, DYNAMIC_SETTING_FETCH_SIZE, String.valueOf(count));
    }
    
    /**
     * Unset reads as false.
     */
    public boolean isNestedSupportEnabled() {
    	String isEnabled = getSystemSettings().getDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET, DYNAMIC_SETTING_ENABLE_NESTEDSUPPORT);
    	return Boolean.valueOf(isEnabled);
    }
    
    /**
     * Only a null value defaults to true. An empty string is not null, and Boolean.valueOf("") is
     * false, so this flag treats empty text differently from the isBlank-based defaults used
     * elsewhere here.
     */
    public boolean isQueueProcessorEnabled() {
    	String isQPEnabled = getSystemSettings().getDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET, DYNAMIC_SETTING_ENABLE_QUEUEPROCESSOR_SEARCH);
    	return (isQPEnabled == null ? true : Boolean.valueOf(isQPEnabled));
    }
    
    /**
     * Delegates to readIntegerOption with a default of 2; a bad value is logged only at debug
     * level.
     */
    public int getMaxReplicaCount() {
        return readIntegerOption(DYNAMIC_SETTING_MAXIMUM_REPLICAS, 2);
    }

    /**
     * Delegates to readIntegerOption with a default of 3 shards.
     */
    public int getNumOfShards() {
        return readIntegerOption(DYNAMIC_SETTING_NUM_SHARDS, 3);
    }
    
    /**
     * True if this instance was forced through forceLegacyBatchIndexingSetting, or if the static
     * cached setting is true. The forced flag is checked first, so a forced instance never
     * triggers the settings read.
     */
    public boolean doesSettingForceLegacyBatchIndexing() {
        return forceLegacyBatchIndexingProgramatically || readLegacyBatchIndexingSetting(getSystemSettings());
    }
    
    /**
     * Default 300 seconds. Blank text logs at debug level, non-numeric text logs a warning, and a
     * parsed value, even zero or negative, is returned unchanged.
     */
    public int getThreadTimeoutInSeconds() {
    	String threadTimeoutInSeconds = getSystemSettings().getDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET, DYNAMIC_SETTING_THREAD_TIMEOUT);

    	int timeout = 300;
    	
    	if (StringUtils.isBlank(threadTimeoutInSeconds)) {
    		oLog.debug("Setting %s is not set, using default value %d", DYNAMIC_SETTING_THREAD_TIMEOUT, timeout);
    	}else{   
            try
            {
                timeout = Integer.parseInt(threadTimeoutInSeconds);
            }
            catch (NumberFormatException nfe) 
            {
            	oLog.warnForced("Invalid value specified for %s :: %s.  Will use default value %d", DYNAMIC_SETTING_THREAD_TIMEOUT, threadTimeoutInSeconds, timeout);
            }
        }
        return timeout;
    }

    /**
     * Reads the setting only while the static cache is null. After the first call, every instance
     * and caller gets the cached answer and the settings argument is ignored, so changing the
     * stored value has no effect while the class stays loaded. Boolean.parseBoolean turns null or
     * any text other than case-insensitive "true" into false.
     */
    public static boolean readLegacyBatchIndexingSetting(SystemSettings settings) {
    	if(useLegacyBatchIndexing == null) {
            String forceLegacySetting = settings.getDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET, DYNAMIC_SETTING_FORCE_LEGACY_BATCHING);
            useLegacyBatchIndexing = Boolean.parseBoolean(forceLegacySetting);
    	}
    	return useLegacyBatchIndexing;
    }

    /**
     * Affects only this instance; the static cache is untouched, so other instances still follow
     * the stored setting.
     */
    public void forceLegacyBatchIndexingSetting(){
    	forceLegacyBatchIndexingProgramatically = true;
    }
    
    /**
     * Fetched from the provider on each call rather than held in a field.
     */
    private SystemSettings getSystemSettings() {
        return execProviderForModules.getSystemSettings();
    }
    
    /**
     * Same value as getBatchRequestBatchSize widened to long; with the defaults that is 100.
     */
    public long getAllowedDocumentThreshold() {
    	return this.getBatchRequestBatchSize();
    }

	/**
	 * Default 3 attempts. Zero is accepted; a negative or non-numeric value logs a warning and
	 * keeps 3, and a blank value logs only at debug level. Example: "0" gives 0 and "-1" gives 3.
	 */
	public int getMaximumNumberOfMessageRequeueAttempts() {
		int messageRequeueAttempts = 3;
		
		String stringValOfMessageRequeueConfig = getSystemSettings().getDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET, DYNAMIC_SETTING_MAX_MESSAGE_REQUEUE_ATTEMPTS);
		
		if (StringUtils.isBlank(stringValOfMessageRequeueConfig)) {
			
			if (oLog.isDebugEnabled()) {
				oLog.debug("Setting %s is not set, using default value %d", DYNAMIC_SETTING_MAX_MESSAGE_REQUEUE_ATTEMPTS, messageRequeueAttempts);
			}
			
		} else {
			
			try {
				int tempMessageRequeueAttempts = Integer.parseInt(stringValOfMessageRequeueConfig);
				if (tempMessageRequeueAttempts >= 0) {
					messageRequeueAttempts = tempMessageRequeueAttempts;
				} else {
					oLog.warnForced("Invalid negative value specified for %s :: %s.  Will use default value %d", DYNAMIC_SETTING_MAX_MESSAGE_REQUEUE_ATTEMPTS, stringValOfMessageRequeueConfig, messageRequeueAttempts);
				}
			} catch (NumberFormatException nfe) {
				oLog.warnForced("Invalid value specified for %s :: %s.  Will use default value %d", DYNAMIC_SETTING_MAX_MESSAGE_REQUEUE_ATTEMPTS, stringValOfMessageRequeueConfig, messageRequeueAttempts);
			}
		}
		return messageRequeueAttempts;
	}

	/**
	 * Comes from SearchConfig. Only null is replaced, with a warning and a fixed embedded default
	 * type; an empty string is returned as is.
	 */
	@Override
	public String getSearchDeploymentType() {
		String searchDeploymentType = searchConfig.getSearchDeploymentType();
		if (null == searchDeploymentType) {
			String message = "Error: Could not retrieve searchDeploymentType!";
			oLog.warnForced(message);
			searchDeploymentType = "EmbeddedElasticSearch";
		}
		return searchDeploymentType;
	}
	
	/**
	 * Delegates to SearchConfig; no dynamic setting is involved.
	 */
	@Override
	@Deprecated
	public boolean isSearchServiceEnabled() {
		return searchConfig.isUsingSearchService();
	}

	/**
	 * Blank means enabled. Otherwise Boolean.parseBoolean decides, so "false" or any other
	 * non-"true" text disables it.
	 */
	@Override
	public boolean isSRSSearcherEnabled() {
		String srsSearcherEnabled = getSystemSettings().getDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET, DYNAMIC_SETTING_SRS_SEARCHER_ENABLED);
		if (StringUtils.isBlank(srsSearcherEnabled)) {
			return true;
		}
		return Boolean.parseBoolean(srsSearcherEnabled);
	}

	/**
	 * Same blank-means-true rule as isSRSSearcherEnabled, applied to the experimental-features
	 * key.
	 */
	@Override
	public boolean isExperimentalFeatureEnabled() {
	    String attachmentFeatureEnabled = getSystemSettings().getDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET, DYNAMIC_SETTING_EXPERIMENTAL_FEATURES_ENABLED);
        if (StringUtils.isBlank(attachmentFeatureEnabled)) {
            return true;
        }
        return Boolean.parseBoolean(attachmentFeatureEnabled);
	}
	
	/**
	 * The option definition supplies both the key and the default; the value is read under the
	 * search ruleset through readIntegerOption.
	 */
	@Override
	public int provideIntegerOption(IntegerOptionDefinition option) {
	    return readIntegerOption(option.getSettingName(),option.getDefaultValue());
	}
	
	/**
	 * The stored number is scaled by the definition's time unit, not by milliseconds: with a unit
	 * of seconds, "30" becomes a 30-second Duration. Blank text keeps the default with a debug
	 * message, and non-numeric text keeps it with a warning. Both messages print the default in
	 * milliseconds.
	 */
	@Override
	public Duration provideTimeout(TimeoutDefinition timeout) {
		String rawValue = getSystemSettings().getDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET, timeout.getSettingName());
		Duration timeoutValue = timeout.getDefaultTimeout();
		if (StringUtils.isBlank(rawValue)) {
			if (oLog.isDebugEnabled()) {
				oLog.debug("Setting %s is not set, using default value %d ms", timeout.getSettingName(), timeout.getDefaultTimeout().toMillis());
			}
		} else {
			try {
				timeoutValue = Duration.of(Integer.parseInt(rawValue),timeout.getSettingTimeUnit());
			} catch (NumberFormatException nfe) {
				oLog.warnForced("Invalid value specified for %s :: %s.  Will use default value %d ms",timeout.getSettingName(), rawValue, timeout.getDefaultTimeout().toMillis());
			}
		}
		return timeoutValue;
	}
	
	/**
	 * Shared integer reader for replicas, shards and option definitions. Blank text returns the
	 * default at once; unparsable text also returns the default, but is logged only when debug
	 * logging is on. Example: "" gives the default, "4" gives 4, and "four" gives the default.
	 */
	private int readIntegerOption(String optionName, int defaultValue) {
	    String valueAsString = getSystemSettings().getDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET, optionName);
        if (StringUtils.isBlank(valueAsString)) {
            return defaultValue;
        } 
        try {
            return Integer.parseInt(valueAsString);
        } catch (NumberFormatException nfe)
        {
            if (oLog.isDebugEnabled())
            {
                oLog.debug("Invalid value specified for '" + optionName + "': '" + valueAsString + "'");
            }
        }
        return defaultValue;
	}

	/**
	 * Unset, or any text other than case-insensitive "true", reads as false.
	 */
	public boolean isCustomIndexingPerformanceStatisticsEnabled()
	{
	    String performanceStats = getSystemSettings().getDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET, DYNAMIC_SETTING_PERFORMANCE_STATS);
	    return Boolean.parseBoolean(performanceStats);
	}
}
