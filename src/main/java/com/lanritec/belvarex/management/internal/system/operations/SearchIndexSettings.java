/*
 * Data holder that Jackson writes as a JSON object with the keys clusterStatus, indexInfo,
 * queueInformation and settings, in that order, leaving out any part that is null. The
 * five-argument constructor builds every part from the raw search inputs. Settings are cleaned
 * first through FTSSettingsTransformer, and the cluster status is then read from those cleaned
 * settings, so the order of those two steps matters. The no-argument constructor and the setters
 * support building the object field by field, for example during deserialization, and leave parts
 * null until they are set. equals and hashCode both cover all four parts.
 */
package com.lanritec.belvarex.management.internal.system.operations;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.search.nextgen.FTSNode;
import com.lanritec.belvarex.priv.search.nextgen.IndexesInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.platform.pegasearch.internal.FTSSettings;

import java.util.Collection;
import java.util.Objects;

/**
 * Model class for search index.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({"clusterStatus","indexInfo","queueInformation","settings"})
public class SearchIndexSettings
{

    @JsonIgnore
    private static final String COPYRIGHT = "Copyright (c) 2019  Example Corp.";

    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * holds the cluster status
     */
    @JsonProperty("clusterStatus")
    private ClusterStatus clusterStatus;
    /**
     * holds the search index settings.
     */
    @JsonProperty("settings")
    private CleanedFTSSettings cleanedFTSSettings;
    /**
     * holds the index information
     */
    @JsonProperty("indexInfo")
    private IndicesInfo indexInfo;

    /**
     * holds Queue Information like Incremental Indexing, Pending Background, Bulk Batch Indexing, Queue Size etc.
     */
    @JsonProperty("queueInformation")
    private QueueInformationContainer queueInformationContainer;

    /**
     * Constructor.
     */
    public SearchIndexSettings()
    {
    }

    /**
     * Constructor
     *
     * @param ftsNodeCollection - Connected Search Nodes.
     * @param fTSSettings       - Settings associated with Search
     * @param indexesInfo       - Indexes information like index name, state, number of records, size etc.
     * @param FTSClipboardPage  - holds Incremental Indexing, Pending Background queue information
     * @param BatchIndexClipboardPage - holds Bulk Batch Indexing queue information
     */
    public SearchIndexSettings(Collection<FTSNode> ftsNodeCollection, FTSSettings fTSSettings, IndexesInfo indexesInfo, ClipboardPage FTSClipboardPage, ClipboardPage BatchIndexClipboardPage)
    {
        // Must run before the next line, which reads the indexing-enabled flag from the full
        // settings held inside the cleaned result.
        cleanedFTSSettings = FTSSettingsTransformer.generateCleanFTSSettings(ftsNodeCollection, fTSSettings);
        // Cluster status carries only whether indexing is enabled, taken from the cleaned settings
        // rather than directly from fTSSettings.
        clusterStatus = new ClusterStatus(cleanedFTSSettings.getFullSettings().isIndexingEnabled());
        indexInfo = new IndicesInfo(indexesInfo);

        // Both queue pages go into one container: the FTS page for incremental and pending
        // background queues, the batch page for bulk batch indexing.
        queueInformationContainer = new QueueInformationContainer(FTSClipboardPage, BatchIndexClipboardPage);
    }

    @JsonProperty("clusterStatus")
    public ClusterStatus getClusterStatus()
    {
        return clusterStatus;
    }

    @JsonProperty("clusterStatus")
    public void setClusterStatus(ClusterStatus clusterStatus)
    {
        this.clusterStatus = clusterStatus;
    }

    // The field is named cleanedFTSSettings, but the annotations on it and on these accessors keep
    // its JSON key as "settings" in both directions.
    @JsonProperty("settings")
    public CleanedFTSSettings getSettings()
    {
        return cleanedFTSSettings;
    }

    @JsonProperty("settings")
    public void setSettings(CleanedFTSSettings cleanedSettings)
    {
        this.cleanedFTSSettings = cleanedSettings;
    }

    @JsonProperty("indexInfo")
    public IndicesInfo getIndexInfo()
    {
        return indexInfo;
    }

    @JsonProperty("indexInfo")
    public void setIndexInfo(IndicesInfo indexInfo)
    {
        this.indexInfo = indexInfo;
    }

    @JsonProperty("queueInformation")
    public QueueInformationContainer getQueueInformationContainer()
    {
        return queueInformationContainer;
    }

    @JsonProperty("queueInformation")
    public void setQueueInformationContainer(QueueInformationContainer queueInformationContainer)
    {
        this.queueInformationContainer = queueInformationContainer;
    }

    @Override
    public boolean equals(Object o)
    {
        if(this == o)
        {
            return true;
        }
        if(o == null || getClass() != o.getClass())
        {
            return false;
        }
        SearchIndexSettings that = (SearchIndexSettings) o;
        // Each part is compared by calling equals on this object's value, so all four parts must
        // be non-null on this side; the other object's parts may be null.
        return getClusterStatus().equals(that.getClusterStatus()) &&
                getSettings().equals(that.getSettings()) &&
                getIndexInfo().equals(that.getIndexInfo()) &&
                getQueueInformationContainer().equals(that.getQueueInformationContainer());
    }

    @Override
    public int hashCode()
    {

        // Uses the same four parts as equals, so equal objects get equal hash codes; Objects.hash
        // accepts null parts.
        return Objects.hash(getClusterStatus(), getSettings(), getIndexInfo(), getQueueInformationContainer());
    }
}
