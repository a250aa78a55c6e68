/*
 * Immutable aggregation configuration read from a clipboard page: name, base data set, access
 * group, detailed-metrics flag and the set of aggregate data sets. The constructor turns each
 * embedded data set page into an AggregateDataSetConfiguration and collects them in a set sorted
 * by purpose and class. toClipboardPage builds a new page of the same class from the fields.
 * equals and hashCode cover every field, so two configurations read from identical pages compare
 * equal.
 */
package com.lanritec.dsm.dnode.api.aggregation.service.internal;

import com.google.common.collect.ImmutableSortedSet;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.io.Serializable;
import java.util.Iterator;

public class AggregationConfiguration implements Serializable {

    private static final long serialVersionUID = 6013456486149522334L;
    /**
     * Page class used by toClipboardPage for the page it creates.
     */
    public static final String AGG_CONFIG_OBJECT_CLASS = "Data-Admin-DataFlowScheduler-Aggregation";
    private static final String AGG_CONFIG_NAME = "pyLabel";
    private static final String BASE_DATA_SET_NAME = "pyBaseDataSet";
    private static final String BASE_DATA_SET_CLASS = "pyBaseDataSetClass";
    private static final String BASE_DATA_SET_PURPOSE = "pyBaseDataSetPurpose";
    private static final String ACCESS_GROUP = "pyAccessGroup";
    /**
     * Property holding the embedded data set pages, read by processPages and refilled by
     * toClipboardPage.
     */
    private static final String AGG_DATA_SETS = "pyDataSets";
    private static final String USE_DETAILED_METRICS = "pyUseDetailedMetrics";

    private final String name;
    private final String baseDataSetName;
    private final String baseDataSetClass;
    private final String baseDataSetPurpose;
    private final String accessGroup;
    /**
     * Sorted by the natural order of AggregateDataSetConfiguration, purpose then class; the public
     * constructor leaves it empty when the page has no data set property.
     */
    private final ImmutableSortedSet<AggregateDataSetConfiguration> dataSetConfigurations;
    private final boolean useDetailedMetrics;

    public AggregationConfiguration(ClipboardPage page) {
        name = page.getString(AGG_CONFIG_NAME);
        baseDataSetName = page.getString(BASE_DATA_SET_NAME);
        baseDataSetClass = page.getString(BASE_DATA_SET_CLASS);
        baseDataSetPurpose = page.getString(BASE_DATA_SET_PURPOSE);
        accessGroup = page.getString(ACCESS_GROUP);
        ClipboardProperty datasetsProperty = page.getProperty(AGG_DATA_SETS);

        // A missing data set property yields an empty set rather than null, so callers can iterate
        // without a check.
        if (datasetsProperty == null) {
            dataSetConfigurations = ImmutableSortedSet.of();
        } else {
            dataSetConfigurations = processPages(datasetsProperty);
        }
        // Detailed metrics stay off unless the page carries the key.
        if (page.containsKey(USE_DETAILED_METRICS)) {
            useDetailedMetrics = page.getBoolean(USE_DETAILED_METRICS);
        } else {
            useDetailedMetrics = false;
        }
    }

    private AggregationConfiguration(String name, String baseDataSetName, String baseDataSetClass,
            String baseDataSetPurpose, String accessGroup, boolean useDetailedMetrics,
            ImmutableSortedSet<AggregateDataSetConfiguration> dataSetConfigurations) {
        this.name = name;
        this.baseDataSetName = baseDataSetName;
        this.baseDataSetClass = baseDataSetClass;
        this.baseDataSetPurpose = baseDataSetPurpose;
        this.accessGroup = accessGroup;
        this.dataSetConfigurations = dataSetConfigurations;
        this.useDetailedMetrics = useDetailedMetrics;
    }

    public String getName() {
        return name;
    }

    /**
     * Entries with the same purpose and class compare equal, so the built set keeps only one of
     * them.
     */
    private ImmutableSortedSet<AggregateDataSetConfiguration> processPages(ClipboardProperty dataSetsConfiguration) {
        ImmutableSortedSet.Builder<AggregateDataSetConfiguration> configBuilder = ImmutableSortedSet.naturalOrder();

        // Pages are indexed from 1 to size inclusive: a property of size 3 reads pages 1, 2 and 3,
        // and size 0 gives an empty set.
        for (int i = 1; i <= dataSetsConfiguration.size(); i++) {
            ClipboardPage dataSetPage = dataSetsConfiguration.getPageValue(i);
            configBuilder.add(new AggregateDataSetConfiguration(dataSetPage));
        }

        return configBuilder.build();
    }

    public String getBaseDataSetName() {
        return baseDataSetName;
    }

    public String getBaseDataSetClass() {
        return baseDataSetClass;
    }

    public String getBaseDataSetPurpose() {
        return baseDataSetPurpose;
    }

    public String getAccessGroup() {
        return accessGroup;
    }

    public ImmutableSortedSet<AggregateDataSetConfiguration> getAggregateDataSetConfigurations() {
        return dataSetConfigurations;
    }

    public boolean useDetailedMetrics() {
        return useDetailedMetrics;
    }

    /**
     * Creates a fresh page of AGG_CONFIG_OBJECT_CLASS and writes every field back under the same
     * property names the constructor reads. Data sets are appended in sorted order, purpose then
     * class, each as its own embedded page.
     */
    public ClipboardPage toClipboardPage(PublicAPI tools) {
        ClipboardPage aggPage = tools.createPage(AGG_CONFIG_OBJECT_CLASS, "");
        aggPage.putString(AGG_CONFIG_NAME, name);
        aggPage.putString(BASE_DATA_SET_NAME, baseDataSetName);
        aggPage.putString(BASE_DATA_SET_CLASS, baseDataSetClass);
        aggPage.putString(BASE_DATA_SET_PURPOSE, baseDataSetPurpose);
        aggPage.putString(ACCESS_GROUP, accessGroup);
        ClipboardProperty datasetsProperty = aggPage.getProperty(AGG_DATA_SETS);
        for (Iterator<AggregateDataSetConfiguration> iterator = dataSetConfigurations.iterator(); iterator.hasNext(); ) {
            AggregateDataSetConfiguration dataSetConfig = iterator.next();
            // Each data set becomes a page through its own toClipboardPage before being added.
            datasetsProperty.add(dataSetConfig.toClipboardPage(tools));
        }
        // Written unconditionally, so a false flag is stored explicitly and read back as false.
        aggPage.getProperty(USE_DETAILED_METRICS).setValue(useDetailedMetrics);

        return aggPage;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((accessGroup == null) ? 0 : accessGroup.hashCode());
        result = prime * result + ((baseDataSetClass == null) ? 0 : baseDataSetClass.hashCode());
        result = prime * result + ((baseDataSetName == null) ? 0 : baseDataSetName.hashCode());
        result = prime * result + ((baseDataSetPurpose == null) ? 0 : baseDataSetPurpose.hashCode());
        result = prime * result + ((dataSetConfigurations == null) ? 0 : dataSetConfigurations.hashCode());
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        // 1231 and 1237 are the values Boolean.hashCode uses for true and false.
        result = prime * result + (useDetailedMetrics ? 1231 : 1237);
        return result;
    }

    /**
     * Compares every field null-safely, with the data set collection compared through its own
     * equals.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof AggregationConfiguration)) {
            return false;
        }
        AggregationConfiguration other = (AggregationConfiguration) obj;
        if (accessGroup == null) {
            if (other.accessGroup != null) {
                return false;
            }
        } else if (!accessGroup.equals(other.accessGroup)) {
            return false;
        }
        if (baseDataSetClass == null) {
            if (other.baseDataSetClass != null) {
                return false;
            }
        } else if (!baseDataSetClass.equals(other.baseDataSetClass)) {
            return false;
        }
        if (baseDataSetName == null) {
            if (other.baseDataSetName != null) {
                return false;
            }
        } else if (!baseDataSetName.equals(other.baseDataSetName)) {
            return false;
        }
        if (baseDataSetPurpose == null) {
            if (other.baseDataSetPurpose != null) {
                return false;
            }
        } else if (!baseDataSetPurpose.equals(other.baseDataSetPurpose)) {
            return false;
        }
        if (dataSetConfigurations == null) {
            if (other.dataSetConfigurations != null) {
                return false;
            }
        } else if (!dataSetConfigurations.equals(other.dataSetConfigurations)) {
            return false;
        }
        if (name == null) {
            if (other.name != null) {
                return false;
            }
        } else if (!name.equals(other.name)) {
            return false;
        }
        if (useDetailedMetrics != other.useDetailedMetrics) {
            return false;
        }
        return true;
    }
}
