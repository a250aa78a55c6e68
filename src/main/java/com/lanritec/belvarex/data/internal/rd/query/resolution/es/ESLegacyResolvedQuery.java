/*
 * Holds the state that the Elasticsearch resolvers fill in for a legacy report query. Setters and
 * add methods record class, index, security, filter, key and field data, and getters expose it to
 * later steps. Several collections come in two views: Elasticsearch-specific ESListField,
 * ESGroupField and ESAggregateField getters, and the ProjectionField getters overridden from
 * ESResolvedQuery.
 */
package com.lanritec.belvarex.data.internal.rd.query.resolution.es;

import com.lanritec.belvarex.data.external.rd.model.PageClass;
import com.lanritec.belvarex.data.external.rd.model.Parameter;
import com.lanritec.belvarex.priv.database.sqlgen.model.Value;
import com.lanritec.belvarex.priv.search.nextgen.IndexType;
import com.lanritec.platform.datastore.alert.QueryExecutionAlert;
import com.lanritec.platform.datastore.query.model.Filter;
import com.lanritec.platform.datastore.query.model.ProjectionField;
import com.lanritec.platform.logicalqueryservice.es.query.def.ESResolvedQuery;
import com.lanritec.platform.pegasearch.searcher.PegaSearcherRequest;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Resolved query to store information for legacy report query execution in Elasticsearch.
 */
public interface ESLegacyResolvedQuery extends ESResolvedQuery {

    String VERSION = "$Id:$";

    String getReportName();

    boolean isAllowSecureProperty(ProjectionField field);

    void setAllowSecureProperty(ProjectionField field);

    boolean isRowLevelSecurityApplied();

    void setRowLevelSecurityApplied(boolean rowLevelSecurityApplied);

    String getPolicyFilterRuntimeLogic();

    void setPolicyFilterRuntimeLogic(String policyFilterRuntimeLogic);

    String getFilterRuntimeLogic();

    /**
     * ESInitResolver sets this from the definition's normalized filter logic, unless a value is
     * already present.
     */
    void setFilterRuntimeLogic(String filterRuntimeLogic);

    boolean isSkipKeyCheck();

    /**
     * ESKeyPropertiesResolver sets this to true when it does not add a row key.
     */
    void setSkipKeyCheck(boolean skipKeyCheck);

    int getQueryTimeout();

    void setQueryTimeout(int queryTimeout);

    Set<String> getIndicesNames();

    /**
     * ESIndexResolver sets this to the structure's unique index names before it checks their
     * health.
     */
    void setIndicesNames(Set<String> indexName);

    IndexType getIndexType();

    /**
     * ESIndexResolver sets this from the queried class's index description.
     */
    void setIndexType(IndexType indexType);

    void setClassName(String className);

    void addListField(ESListField listField);

    void addGroupField(ESGroupField groupField);

    void addAggregateField(ESAggregateField aggregateField);

    void addFilter(Filter filter, ESFilter filterExpression);

    /**
     * ESKeyPropertiesResolver calls this once with the single row key and ignores the returned
     * flag.
     */
    boolean addKeyProperty(String keyProperty);

    void addPreparedValue(Value value);

    void addDescendants(Collection<String> descendants);

    void addAlert(QueryExecutionAlert alert);

    void addParameters(Collection<Parameter> parameters);

    void addPagesAndClasses(Collection<PageClass> pagesAndClasses);

    Collection<ESListField> getESListFields();

    Collection<ESFilter> getFilters();

    Collection<ESGroupField> getESGroupFields();

    Collection<ESAggregateField> getESAggregateFields();

    Set<String> getDescendants();

    List<Parameter> getParameters();

    List<PageClass> getPagesAndClasses();

    String getKeyProperty();

    ESFilter getFilter(Filter model);

    PegaSearcherRequest getResolved();

    @Override
    Collection<ProjectionField> getAggregateFields();

    @Override
    Collection<ProjectionField> getListFields();

    @Override
    Collection<ProjectionField> getGroupFields();
}
