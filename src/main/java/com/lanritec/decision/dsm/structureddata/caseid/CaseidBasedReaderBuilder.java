package com.lanritec.decision.dsm.structureddata.caseid;

import com.lanritec.decision.dsm.structureddata.StructuredDataProvider;
import com.lanritec.decision.dsm.structureddata.StructuredDataReader;
import com.lanritec.decision.dsm.structureddata.datasource.BatchingDataProvider;
import com.lanritec.decision.dsm.structureddata.datasource.CachedDataProvider;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;
import java.util.List;

/**
 * Builder which specifies chain of readers which are used to obtain records from external repositories. Caller specifies a chain of nested providers
 * where each node in the tree represents a separate structured data provider.
 * 
 */
public final class CaseidBasedReaderBuilder
{
    public static final String COPYRIGHT = "Copyright (c) 2013  Example Corp.";
    public static final String VERSION = ModuleVersion.register("$Id: CaseidBasedReaderBuilder.java 0 2019-10-10 14:59:40Z - $");
    /**
     * A root builder has no association; children always get one from nestedPlan.
     */
    private KeyAssociation associations;
    private String targetProperty;
    private StructuredDataProvider dataSource;
    private List<CaseidBasedReaderBuilder> children = new ArrayList<CaseidBasedReaderBuilder>();
    private boolean pageList;

    private CaseidBasedReaderBuilder()
    {
    }

    /**
     * @return instance of {@link CaseidBasedReaderBuilder}
     */
    public static CaseidBasedReaderBuilder newBuilder()
    {
        return new CaseidBasedReaderBuilder();
    }

    /**
     * Specifies an initial datasource which is going to provide any data afterwards
     * 
     * @param dataSource {@link StructuredDataProvider} provider of the data
     * @return instance of {@link CaseidBasedReaderBuilder}
     */
    public CaseidBasedReaderBuilder dataSource(StructuredDataProvider dataSource)
    {
        this.dataSource = dataSource;
        return this;
    }

    /**
     * Decorates data source which was recently passed via {@link #dataSource(StructuredDataProvider)} method with the batching capabilities.
     * 
     * @param batchSize size of a batch
     * @return instance of {@link CaseidBasedReaderBuilder}
     */
    public CaseidBasedReaderBuilder batch(int batchSize)
    {
        if (dataSource == null) {
            throw new IllegalStateException("You have to call dataSource() method first");
        }

        // Wraps whatever is current, so the order of batch() and cache() calls decides which
        // decorator is outermost.
        dataSource = new BatchingDataProvider(dataSource, batchSize);

        return this;
    }

    /**
     * Decorates data source which was recently passed via {@link #dataSource(StructuredDataProvider)} method with a caching capabilities.
     * 
     * @return instance of {@link CaseidBasedReaderBuilder}
     */
    public CaseidBasedReaderBuilder cache()
    {
        if (dataSource == null) {
            throw new IllegalStateException("You have to call dataSource() method first");
        }

        // Captures the target property at call time, so targetPageProperty must be called before
        // cache() to take effect.
        dataSource = new CachedDataProvider(targetProperty, dataSource);

        return this;
    }

    /**
     * Defines property where the data returned by provider should be placed. Will override value of the existing property.
     * 
     * @param targetProperty refers to clipboard page's property where the information should be stored
     * @return instance of {@link CaseidBasedReaderBuilder}
     */
    public CaseidBasedReaderBuilder targetPageProperty(String targetProperty)
    {
        this.targetProperty = targetProperty;
        // The last target call wins; the two target methods override each other.
        this.pageList = false;
        return this;
    }

    /**
     * Defines property where the data returned by provider should be placed. Result will be add to the existing page list of the property.
     * 
     * @param targetProperty refers to clipboard page's property where the information should be stored
     * @return instance of {@link CaseidBasedReaderBuilder}
     */
    public CaseidBasedReaderBuilder targetPageListProperty(String targetProperty)
    {
        this.targetProperty = targetProperty;
        this.pageList = true;
        return this;
    }

    /**
     * Defines a nested structured data provider which is going to be queried for each result which was returned by the current provider
     * 
     * @param dataProvider provider of the information
     * @param associations {@link KeyAssociation} curates relations between provider of source data and source of data for nested provider. e.g. if
     *        customer is identified by CaseId from one repository in second repository customer will be identified by "customerId", then an association
     *        "caseid -> customerId" designates how identify the item in the other repository.
     * @return instance which will operate on top of another provider
     */
    public CaseidBasedReaderBuilder nestedPlan(StructuredDataProvider dataProvider, KeyAssociation associations)
    {
        CaseidBasedReaderBuilder nested = new CaseidBasedReaderBuilder();
        nested.associations = associations;
        nested.dataSource = dataProvider;
        children.add(nested);
        // Returns the child, so following calls configure the nested level, not this one.
        return nested;
    }

    /**
     * Defines a second level to a plan of retrieving information. At any point in a code you can only operate on a one level.
     * 
     * @param associations {@link KeyAssociation} curates relations between provider of source data and source of data for nested provider.
     * @return instance of {@link CaseidBasedReaderBuilder}, convenient for cases when you have declared a provider before.
     */
    public CaseidBasedReaderBuilder nestedPlan(KeyAssociation associations)
    {
        CaseidBasedReaderBuilder nested = new CaseidBasedReaderBuilder();
        nested.associations = associations;
        // The data source stays null until dataSource() is called on the returned builder.
        children.add(nested);
        return nested;
    }

    /**
     * @return instance of {@link StructuredDataReader} which can be used to query the providers for the data.
     */
    public StructuredDataReader buildReader()
    {
        return buildExecution();
    }

    /**
     * Builds children first, depth first, keeping the order in which nested plans were added.
     */
    private CaseidBasedReader buildExecution()
    {
        List<CaseidBasedReader> childExecutions = new ArrayList<CaseidBasedReader>();
        for (CaseidBasedReaderBuilder child : children) {
            childExecutions.add(child.buildExecution());
        }
        return new CaseidBasedReader(dataSource, childExecutions, targetProperty, pageList, associations);
    }
}
