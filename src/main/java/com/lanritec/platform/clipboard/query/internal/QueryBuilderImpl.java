/*
 * Builds a clipboard query by recording each chained navigation call as an Operation in one list
 * and its arguments in a parallel flat parameter list. Some calls add two parameters for one
 * operation: page and scalar lists push a name and a subscript. Group calls add two operations
 * with one parameter each. The build methods hand both lists, the reference pool and the two flags
 * to a query factory and wrap the result with MetricCollector.get. The builder is mutable, so all
 * chain calls must come before the build call; create() is the way to get a fresh, empty builder.
 */
package com.lanritec.platform.clipboard.query.internal;

import com.lanritec.belvarex.data.external.clipboard.PropertyReferencePool;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.clipboard.metric.MetricCollector;
import com.lanritec.platform.clipboard.metric.QueryMetricHandler;
import com.lanritec.platform.clipboard.query.PageListQuery;
import com.lanritec.platform.clipboard.query.PageQuery;
import com.lanritec.platform.clipboard.query.PropertyQuery;
import com.lanritec.platform.clipboard.query.QueryBuilder;
import com.lanritec.platform.clipboard.query.QueryBuilderFactory;
import com.lanritec.platform.clipboard.query.ScalarListQuery;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * Query builder.
 * This builder creates the query by chaining the operations
 * in with the correct parameters, and returning a Query proxy that invokes
 * this cached method with the user-provided parameters.
 */

public class QueryBuilderImpl implements QueryBuilder, QueryBuilderFactory {


    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Ordered operation chain; the compiled query consumes parameters in the same order the
     * operations were added.
     */
    private List<Operation> operations = new ArrayList<>();

    /**
     * Flat argument list holding one or two entries per operation, including null placeholders for
     * omitted subscripts, so positions stay aligned with what each operation consumes.
     */
    private List<Object> parameters = new ArrayList<>();
    /**
     * May be null when the no-argument constructor is used; it is passed through unchanged to
     * every built query.
     */
    private final PropertyReferencePool.StaticI referencePool;
    /**
     * Forwarded to every built query; set only through allowMissingPropertyException().
     */
    private boolean allowMissingPropertyException = false;

    /**
     * Forwarded to every built query; set only through ifPresent().
     */
    private boolean ifPresent = false;

    @Inject
    public QueryBuilderImpl(PropertyReferencePool.StaticI  aReferencePool){
        referencePool = aReferencePool;
        }

    public QueryBuilderImpl() { this(null); }

    /**
     * Returns a new, empty builder sharing this builder's reference pool, so it will not be altered by subsequent builds.
     */
    @Override
    public QueryBuilderImpl create() {
        return new QueryBuilderImpl(referencePool);
    }

    @Override
    public QueryBuilder page(final String pageName) {
        // One parameter, one operation: the page name is the input to the PAGE step.
        parameters.add(pageName);
        operations.add(Operation.Type.PAGE.operation());
        return this;
    }

    @Override
    public QueryBuilder scalarProperty(final String propertyName) {
        parameters.add(propertyName);
        operations.add(Operation.Type.SCALARVALUE.operation());
        return this;
    }

    @Override
    public QueryBuilder allowMissingPropertyException() {
        // Once set, the flag stays on for every later build from this builder.
        allowMissingPropertyException = true;
        return this;
    }

    @Override
    public QueryBuilder ifPresent(){
        ifPresent = true;
        return this;
    }
    @Override
    public QueryBuilder pageGroup(final String pageGroupName, final String subscript) {
        // A page group is recorded as two steps, PAGE with the group name and then PAGEGROUP with
        // the subscript. For example, pageGroup("G","k") adds parameters [G, k] and operations
        // [PAGE, PAGEGROUP].
        parameters.add(pageGroupName);
        operations.add(Operation.Type.PAGE.operation());
        parameters.add(subscript);
        operations.add(Operation.Type.PAGEGROUP.operation());
        return this;
    }
    @Override
    public QueryBuilder pageGroup(final String pageGroupName) {
        // Omitting the subscript still adds a parameter, a null one, so parameter positions match
        // the two-operation form.
        return pageGroup(pageGroupName,null);
    }

    @Override
    public QueryBuilder pageList(final String listName, final int subscript) {
        // Two parameters feed a single PAGELIST operation. For example, page("A").pageList("L",2)
        // gives parameters [A, L, 2] and operations [PAGE, PAGELIST].
        parameters.add(listName);
        parameters.add(subscript);
        operations.add(Operation.Type.PAGELIST.operation());
        return this;
    }

    @Override
    public QueryBuilder pageList(final String listName) {
        parameters.add(listName);
        // A null subscript keeps two parameters per PAGELIST operation, so later parameters do not
        // shift.
        parameters.add(null);
        operations.add(Operation.Type.PAGELIST.operation());
        return this;
    }

    @Override
    public QueryBuilder scalarList(final String listName, final int subscript) {
        // Same layout as pageList: name and subscript feed one SCALARLIST operation.
        parameters.add(listName);
        parameters.add(subscript);
        operations.add(Operation.Type.SCALARLIST.operation());
        return this;
    }

    @Override
    public QueryBuilder scalarList(String listName) {
        parameters.add(listName);
        parameters.add(null);
        operations.add(Operation.Type.SCALARLIST.operation());
        return this;
    }
    @Override
    public QueryBuilder scalarGroup(String scalarGroupName, String subscript) {
        // Mirrors pageGroup: a PAGE step with the group name, then a SCALARGROUPVALUE step with
        // the subscript, which may be null.
        parameters.add(scalarGroupName);
        operations.add(Operation.Type.PAGE.operation());
        parameters.add(subscript);
        operations.add(Operation.Type.SCALARGROUPVALUE.operation());
        return this;
    }
    @Override
    public QueryBuilder scalarGroup(final String scalarGroupName) {
        return scalarGroup(scalarGroupName,null);
    }
    @Override
     public ScalarValueQuery buildScalarValueQuery() {
        return createScalarValueQuery();
    }

    private ScalarValueQuery createScalarValueQuery() {
        // The query is created from the current lists and flags and then passed through
        // MetricCollector.get with the query metric logger.
        return MetricCollector.get(QueryMetricHandler.queryMetricLogger,
                ScalarValueQueryImpl.create(operations, parameters, referencePool, allowMissingPropertyException, ifPresent));
    }

    @Override
    public PageQuery buildPageQuery() {
        return MetricCollector.get(QueryMetricHandler.queryMetricLogger,
                PageQueryImpl.create(operations, parameters, referencePool,allowMissingPropertyException, ifPresent));
    }

    @Override
    public ScalarListQuery buildScalarListQuery(final String listName) {

        // Appends a final PROPERTY step to the same lists, so the list name becomes the last
        // parameter the query consumes.
        parameters.add(listName);
        operations.add(Operation.Type.PROPERTY.operation());
        return MetricCollector.get(QueryMetricHandler.queryMetricLogger,
                ListQueryImpl.createScalarList(operations, parameters, referencePool, allowMissingPropertyException, ifPresent));
    }

    @Override
    public PropertyQuery buildScalarGroupQuery(final String groupName) {
        // Like buildScalarListQuery, a trailing PROPERTY step names the group; the result is a
        // PropertyQuery.
        parameters.add(groupName);
        operations.add(Operation.Type.PROPERTY.operation());
        return MetricCollector.get(QueryMetricHandler.queryMetricLogger,
                PropertyQueryImpl.create(operations,parameters, referencePool, allowMissingPropertyException, ifPresent));
    }

    @Override
    public PageListQuery buildPageListQuery(String listName) {

        parameters.add(listName);
        operations.add(Operation.Type.PROPERTY.operation());
        return MetricCollector.get(QueryMetricHandler.queryMetricLogger,
                ListQueryImpl.createPageList(operations, parameters, referencePool, allowMissingPropertyException, ifPresent));
    }

    @Override
    public PropertyQuery buildPageGroupQuery(final String groupName) {
        // Page groups use exactly the same PROPERTY-terminated chain as scalar groups.
        return buildScalarGroupQuery(groupName);
    }

    @Override
    public PropertyQuery buildPropertyQuery() {
        // Replace the last operation with its PROPERTY equivalent
        int lastOperationIndex = operations.size()-1;
        // Requires at least one prior operation; on an empty builder the index is -1 and get
        // throws IndexOutOfBoundsException. For example, scalarProperty("x") followed by this call
        // swaps the SCALARVALUE step for its property form and keeps parameter ["x"].
        operations.set(lastOperationIndex, operations.get(lastOperationIndex).asPropertyOperation());
        return MetricCollector.get(QueryMetricHandler.queryMetricLogger,
                PropertyQueryImpl.create(operations, parameters, referencePool, allowMissingPropertyException, ifPresent));
    }
}
