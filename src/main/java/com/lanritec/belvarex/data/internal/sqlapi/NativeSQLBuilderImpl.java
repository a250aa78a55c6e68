/*
 * Assembles a NativeSQLContent that describes a SELECT, INSERT, UPDATE, DELETE or MERGE statement
 * through chained calls. Each call changes the shared content object and returns the builder. The
 * selectColumns list holds every projection passed to select, and from, orderBy and mergeIntoClass
 * adjust the columns already in it, so select has to come before those calls for them to reach the
 * columns. Nested builders for subqueries, subreports, set queries and WITH queries are built
 * first, and their content is attached here with a parent link and with this content's security
 * and query modes copied over. build then fills in ordering, insert mode, record and fetch
 * defaults and the no-logging check, and returns the same content instance.
 */
package com.lanritec.belvarex.data.internal.sqlapi;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.rd.constants.DatabaseType;
import com.lanritec.belvarex.data.external.rd.model.FilterInfo;
import com.lanritec.belvarex.data.external.rd.model.GroupField;
import com.lanritec.belvarex.data.external.rd.model.HavingInfo;
import com.lanritec.belvarex.data.external.rd.model.Join;
import com.lanritec.belvarex.data.external.rd.model.Order;
import com.lanritec.belvarex.data.external.rd.model.RankField;
import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.data.external.rd.model.SubReport;
import com.lanritec.belvarex.data.external.sqlapi.NativeSQLBuilder;
import com.lanritec.belvarex.data.external.sqlapi.NativeSQLInfo;
import com.lanritec.belvarex.data.external.sqlapi.model.NativeSQLContent;
import com.lanritec.belvarex.data.internal.dictionary.ClassDefinitionImpl;
import com.lanritec.belvarex.data.internal.rd.utils.DatabaseUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.INativeSQLBuilder;
import com.lanritec.belvarex.priv.database.sqlgen.NativeSQL;
import com.lanritec.belvarex.priv.database.sqlgen.constants.JoinType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.OperatorType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.PartitionType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.RankType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.ReferenceType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.SortType;
import com.lanritec.belvarex.priv.database.sqlgen.model.AggregateField;
import com.lanritec.belvarex.priv.database.sqlgen.model.Field;
import com.lanritec.belvarex.priv.database.sqlgen.model.Filter;
import com.lanritec.belvarex.priv.database.sqlgen.model.Function;
import com.lanritec.belvarex.priv.database.sqlgen.model.InsertField;
import com.lanritec.belvarex.priv.database.sqlgen.model.ListField;
import com.lanritec.belvarex.priv.database.sqlgen.model.ProjectionField;
import com.lanritec.belvarex.priv.database.sqlgen.model.UpdateField;
import com.lanritec.belvarex.priv.database.sqlgen.model.UpsertField;
import com.lanritec.belvarex.priv.database.sqlgen.model.Value;
import com.lanritec.belvarex.priv.database.sqlgen.model.ValueField;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.BadInputException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.RuleSaveNotSupportedException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Every builder method returns this, so one instance gathers the parts of one statement;
 * clearAllSelectFields and clearFilters reset the select and filter parts so the instance can be
 * reused.
 */
public class NativeSQLBuilderImpl implements NativeSQLBuilder
{

    private static final String VERSION = ModuleVersion.register("$Id: NativeSQLBuilderImpl.java 199574 2016-06-22 05:18:02Z jsmith $");

    private static final LogHelper oLog = new LogHelper( NativeSQLBuilderImpl.class);


    /**
     * NativeSql Content
     **/
    private NativeSQLContent content;

    /**
     * Only stored and read through its accessor pair; clearAllSelectFields sets it back to null.
     */
    private NativeSQLInfo sqlInfo;

    private String resultsPageName;
    
    private ParameterPage paramPage;

    private boolean logAlertIfDistinct;
    
	/**
	 * Every ProjectionField passed to select, in call order. When aggregates appear, select
	 * replaces entries in place with GroupFields, and the index form of orderBy addresses this
	 * list by 1-based position.
	 */
	private List<ProjectionField> selectColumns = new ArrayList<ProjectionField>();

    /**
     * maxRecords starts at -1 as an unset marker that applyParameterSettings replaces during
     * build; query timeout and timeout interval both start at 30.
     */
    public NativeSQLBuilderImpl()
    {

        this.content = new NativeSQLContent();

        this.content.getBasicInfo().setMaxRecords( -1l);
        this.content.getBasicInfo().setQueryTimeout( 30l);
        this.content.getBasicInfo().setQueryTimeoutInterval(30l);
    }
    
    /**
     * Backs copy(). Duplicates the content through NativeSQLContent's copy constructor, then
     * rebuilds selectColumns from the copied list, aggregate and group fields in that order.
     * Positions used by index-based orderBy on the copy can therefore differ from the source when
     * select mixed aggregate and plain columns.
     */
    private NativeSQLBuilderImpl(NativeSQLBuilderImpl builder) throws BadInputException{
    	this.content = new NativeSQLContent(builder.content);
    	copySelectColumns();
    }

    /**
     * Returns a builder with the defaults set by the no-argument constructor.
     */
    public static INativeSQLBuilder getInstance()
    {
        return new NativeSQLBuilderImpl();
    }

    public NativeSQLContent getContent()
    {
        return content;
    }

    /**
     * Seeds the content from a ReportContent. selectColumns stays empty here, so from, orderBy and
     * mergeIntoClass see none of the report's fields until select adds columns.
     */
    public NativeSQLBuilderImpl(ReportContent reportContent) throws BadInputException
    {
        this.content = new NativeSQLContent(reportContent);
    }

    public static INativeSQLBuilder getInstance(ReportContent reportContent) throws BadInputException
    {
        return new NativeSQLBuilderImpl(reportContent);
    }

    /**
     * Switches to selecting every source column. List, aggregate and group fields are emptied, and
     * one placeholder ListField named and prefixed "dummy" is left as the only list field. While
     * the flag is set, select returns at once without recording anything; clearAllSelectFields
     * clears the flag.
     */
    public INativeSQLBuilder selectAllColsFromSourceForInsertion()
    {
        this.content.getBasicInfo().setSelectAllFromSource(true);
        this.content.getListFields().clear();
        ListField dummy  = new ListField("dummy","dummy");
        dummy.setPrefix("dummy");
        this.content.getListFields().add(dummy);
        this.content.getAggregateFields().clear();
        this.content.getGroupFields().clear();
        return this;
    }


    /**
     * Registers projection columns and may be called more than once. Each call numbers unaliased
     * columns from Field1 again, so two calls that both pass blank aliases each produce a Field1.
     */
    public INativeSQLBuilder select(ProjectionField... columns)
    {
    	if(this.content.getBasicInfo().isSelectAllFromSource()){
    		return this;
    	}
        List<ListField> listFields = content.getListFields();
        List<AggregateField> aggregateFields = content.getAggregateFields();
        List<GroupField> groupFields = content.getGroupFields();
        int suffix = 1;
        
        for (int i = 0; i < columns.length; i++)
        {
            ProjectionField pf = columns[i];
            String columnAlias = pf.getColumnAlias();
                
            // A blank alias becomes FieldN and is also used as mapped alias and label. For
            // example, columns (a aliased X, b blank, c blank) end up as X, Field1, Field2.
            if ((columnAlias == null) || ("".equals(columnAlias))) {
                columnAlias = "Field" + suffix++;
                pf.setColumnAlias(columnAlias);
                pf.setMappedAlias(columnAlias);
                pf.setLabel(columnAlias);
            }
            selectColumns.add(pf);
            // Aggregates go straight to the content's aggregate list; plain columns wait until it
            // is known whether the statement is a summary.
            if(pf instanceof AggregateField)
                aggregateFields.add((AggregateField)pf);
            
        }
        
        // Once any aggregate exists, every selected column that is neither aggregate nor group,
        // including ones from earlier calls, becomes a GroupField carrying its function or
        // analytic function. The plain list fields are then dropped, which turns the query into a
        // grouped summary.
        if (aggregateFields.isEmpty() == false){
        	content.getBasicInfo().setSummary(true);
        	for(int i=0;i<selectColumns.size();i++){
        		ProjectionField pf = selectColumns.get(i);
        		if(!( pf instanceof AggregateField) && !( pf instanceof GroupField)){
        			GroupField gf = new GroupField(pf.getName(),pf.getLabel());
        			if(pf.getFunction() != null)
                        gf.setFunction(pf.getFunction());
                    else if(pf.getAnalyticFunction() != null)
                        gf.setAnalyticFunction(pf.getAnalyticFunction());
        			// Sort order 99999 is a value populateOrderingMap skips, so a new group column
        			// stays unsorted until orderBy gives it an order.
        			NativeSQL.populateProjectionField(gf, pf.getPrefix(), pf.getColumnName(),pf.getColumnAlias(), 99999, SortType.ASC);
        			groupFields.add(gf);
        			// Columns from earlier select calls are converted here as well, in place.
        			selectColumns.set(i,gf);
        		}
        	}
        	listFields.clear();
        }
        else{
        	// With no aggregates recorded so far, only this call's columns are appended to the
        	// list fields, each cast to ListField.
        	for(ProjectionField pf : columns)
        		listFields.add((ListField)pf);
           
        }

        return this;
    }


    public INativeSQLBuilder distinct()
    {
        content.getBasicInfo().setDistinctRows(true);
        return this;
    }


    /**
     * Sets the base class and prefix. Already selected columns with this prefix get the class
     * name, so select must come before from for that to happen, and where relies on the prefix set
     * here.
     */
    public INativeSQLBuilder from(String className, String prefix)
    {
        content.getBasicInfo().setClassName(className);
        for(ProjectionField pf : selectColumns){
        	if(prefix.equals(pf.getPrefix())){
        		pf.setClassName(className);
        	}
        }
        content.getBasicInfo().setBaseTablePrefix(prefix);
        return this;
    }
    /**
     * Builds the subquery builder now and stores the content object that build returns, which is
     * that builder's own content, so later changes through that builder show up here. The outer
     * base class is taken from the subquery, and the alias becomes the base prefix.
     */
    public INativeSQLBuilder from(INativeSQLBuilder subQuery, String fromsubqueryAlias)
    {
    	NativeSQLContent subqueryContent = ((NativeSQLBuilderImpl)subQuery).build();
        content.setFromSubqueryAlias(fromsubqueryAlias);
        content.setFromSubQueryContent(subqueryContent);
        content.getBasicInfo().setClassName(subqueryContent.getBasicInfo().getClassName());
        for(ProjectionField pf : selectColumns){
        	if(fromsubqueryAlias.equals(pf.getPrefix())){
        		pf.setClassName(subqueryContent.getBasicInfo().getClassName());
        	}
        }
        content.getBasicInfo().setBaseTablePrefix(fromsubqueryAlias);
        return this;
    }

    /**
     * Same as the two-argument form, and also records the WITH alias on the content.
     */
    public INativeSQLBuilder from(String className, String withAlias, String prefix)
    {
        content.getBasicInfo().setClassName(className);
        content.setWithAlias(withAlias);
        for(ProjectionField pf : selectColumns){
        	if(prefix.equals(pf.getPrefix())){
        		pf.setClassName(className);
        	}
        }
        content.getBasicInfo().setBaseTablePrefix(prefix);
        return this;
    }

    /**
     * Adds WHERE filters. If a base prefix was already set by from, deleteFromClass, updateInClass
     * or mergeIntoClass, operands without a prefix are qualified with it, so call one of those
     * first.
     */
    public INativeSQLBuilder where(Filter... filters)
    {
       String prefix = content.getBasicInfo().getBaseTablePrefix();
       FilterInfo filterInfo = this.content.getFilterInfo();
       for (Filter f : filters) {
           if(!StringUtils.isBlank(prefix)){
               populateFilterWithRuntimeNameAndValues(prefix, f);
           }           
           filterInfo.getFilters().add(f);
        }
        return this;
    }
    
    /**
     * Qualifies the operands of one filter that name a column but no prefix. The left operand's
     * runtime name becomes quote(prefix) + "." + column. A right operand column replaces all
     * existing runtime values with a single such reference, which turns the filter into a
     * column-to-column comparison.
     */
    private void populateFilterWithRuntimeNameAndValues(String prefix,Filter f){
        
        Filter.SelectionField leftOperand = f.getLeftOperand();
        String colName = leftOperand.getColumnName();
        if((!StringUtils.isBlank(colName)) && StringUtils.isBlank(leftOperand.getPrefix())){
            leftOperand.setPrefix(prefix);
            String value = StringUtils.quote(prefix) +"."+colName;
            f.setRuntimeName(new Value(value));
        }
        
        Filter.SelectionField rightOperand = f.getRightOperand();
        colName = rightOperand.getColumnName();
        if((!StringUtils.isBlank(colName)) && StringUtils.isBlank(rightOperand.getPrefix())){
            rightOperand.setPrefix(prefix);
            String value = StringUtils.quote(prefix) +"."+colName;
            f.getRuntimeValues().clear();
            f.addRuntimeValue(new Value(value));
        }
    }

    /**
     * Adds HAVING filters exactly as given; unlike where, no prefix qualification is applied.
     */
    public INativeSQLBuilder having(Filter... filters)
    {
        HavingInfo hFilterInfo = this.content.getHavingInfo();
        for (Filter f : filters)
            hFilterInfo.getFilters().add(f);
        return this;
    }



    /**
     * Stores the logic as given plus a parenthesised runtime copy; for example, "A OR B" becomes
     * "(A OR B)".
     */
    public INativeSQLBuilder filterLogic(String filterLogic)
    {
        this.content.getFilterInfo().setLogic(filterLogic);
        this.content.getFilterInfo().setRuntimeLogic("(" + filterLogic + ")");
        return this;
    }


    public INativeSQLBuilder havingFilterLogic(String filterLogic)
    {
        this.content.getHavingInfo().setLogic(filterLogic);
        this.content.getHavingInfo().setRuntimeLogic("(" + filterLogic + ")");
        return this;
    }


    /**
     * Marks matching selected columns as sorted and numbers their sort orders 1, 2, … in the order
     * the matches occur. A field matches a column with equal column name and prefix, and also
     * equal alias unless the field's alias is empty. The sort-type array is indexed by the match
     * count, so an unmatched field uses no entry: fields (a, missing, b) with types (ASC, DESC)
     * give a ASC as order 1 and b DESC as order 2.
     */
    public INativeSQLBuilder orderBy(SortType[] sortTypeForFields, ProjectionField... orderedfields)
    {
        int loopIndex = 0;
        for (ProjectionField field : orderedfields)
        {
            for (ProjectionField selectColumn : selectColumns)
            {
                if ((selectColumn.getColumnName().equals(field.getColumnName()))&&(selectColumn.getPrefix().equals(field.getPrefix()))&&("".equals(field.getColumnAlias()) || (selectColumn.getColumnAlias().equals(field.getColumnAlias()))))
                {
                    selectColumn.setSortOrder(loopIndex + 1);
                    selectColumn.setSortType(sortTypeForFields[loopIndex]);
                    loopIndex++;
                    break;
                }
            }
        }
        // Ordering is switched on only if at least one column matched; build later turns the sort
        // orders into the ordering map.
        if (loopIndex > 0)
            content.getBasicInfo().setOrdered(true);

        return this;
    }


    /**
     * Same as the field form but addresses selectColumns by 1-based position. Indices above the
     * list size are skipped without using a sort type: indices (3, 9, 1) on three columns give
     * column 3 order 1 and column 1 order 2.
     */
    public INativeSQLBuilder orderBy(SortType[] sortTypeForFields, Integer... columnIndices)
    {
        int loopIndex = 0;
        for (int columnIndex : columnIndices)
        {
            if (columnIndex <= selectColumns.size())
            {
                selectColumns.get(columnIndex - 1).setSortOrder(loopIndex + 1);
                selectColumns.get(columnIndex - 1).setSortType(sortTypeForFields[loopIndex]);
                loopIndex++;
            }
        }
        if (loopIndex > 0)
            content.getBasicInfo().setOrdered(true);

        return this;
    }

    /**
     * Applies the same matching and numbering as orderBy to a list supplied by the caller for an
     * analytic ORDER BY. The content's ordered flag is left as it is.
     */
    public INativeSQLBuilder analyticOrderBy(List<ProjectionField> orderByFieldsList, SortType[] sortTypeForFields, ProjectionField... orderedfields){
        int loopIndex = 0;
        for (ProjectionField field : orderedfields)
        {
            for (ProjectionField selectColumn : orderByFieldsList)
            {
                if ((selectColumn.getColumnName().equals(field.getColumnName()))&&(selectColumn.getPrefix().equals(field.getPrefix()))&&("".equals(field.getColumnAlias()) || (selectColumn.getColumnAlias().equals(field.getColumnAlias()))))
                {
                    selectColumn.setSortOrder(loopIndex + 1);
                    selectColumn.setSortType(sortTypeForFields[loopIndex]);
                    loopIndex++;
                    break;
                }
            }
        }
        
        return this;
        
    }
    
    /**
     * Index form of analyticOrderBy over the supplied list, with the same 1-based positions and
     * the same skipping of indices beyond its size.
     */
    public INativeSQLBuilder analyticOrderBy(List<ProjectionField> orderByFieldsList, SortType[] sortTypeForFields, Integer... columnIndices){
        int loopIndex = 0;
        for (int columnIndex : columnIndices)
        {
            if (columnIndex <= orderByFieldsList.size())
            {
                orderByFieldsList.get(columnIndex - 1).setSortOrder(loopIndex + 1);
                orderByFieldsList.get(columnIndex - 1).setSortType(sortTypeForFields[loopIndex]);
                loopIndex++;
            }
        }
        return this;
        
    }
    
    /**
     * Fills the ordering map, keyed by sort order, with Orders that hold the 1-based position of
     * the column in the select list and its sort type. In a summary query, group fields come first
     * and aggregates follow; otherwise only list fields are counted. Sort orders 0 and 99999 count
     * as unsorted and are skipped but still advance the position. For example, groups (g1
     * unsorted, g2 order 2) and aggregate a1 with order 1 give {1: position 3, 2: position 2}.
     */
    private void populateOrderingMap()
    {
        if (content.getBasicInfo().isOrdered())
        {
            if (content.getBasicInfo().isSummary() == true)
            {
                int index = 0;
                for (ProjectionField gf : content.getGroupFields())
                {
                    if ((gf.getSortOrder() != 99999) && (gf.getSortOrder() != 0))
                    {
                        content.getOrdering().put(gf.getSortOrder(), new Order(index + 1, gf.getSortType()));
                    }
                    index++;
                }
                for (ProjectionField af : content.getAggregateFields())
                {
                    if ((af.getSortOrder() != 99999) && (af.getSortOrder() != 0))
                    {
                        content.getOrdering().put(af.getSortOrder(), new Order(index + 1, af.getSortType()));
                    }
                    index++;
                }
            }
            else
            {
                int index = 0;
                for (ProjectionField gf : content.getListFields())
                {
                    if ((gf.getSortOrder() != 99999) && (gf.getSortOrder() != 0))
                    {
                        content.getOrdering().put(gf.getSortOrder(), new Order(index + 1, gf.getSortType()));
                    }
                    index++;
                }

            }
        }
    }



    public INativeSQLBuilder join(String joinPrefix, String joinClass, JoinType joinType, Filter... filters)
    {
        // Generates logic that ANDs all the filters; for example, two filters give "A AND B",
        // stored at runtime as "(A AND B)".
        return join(joinPrefix, joinClass, joinType, constructFilterLogic(filters.length), filters);
    }
    
    /**
     * Adds a join without filters as a CARTESIANPRODUCT.
     */
    public INativeSQLBuilder join(String joinPrefix, String joinClass)
    {
        Join j = new Join(joinPrefix, joinClass, JoinType.CARTESIANPRODUCT);
        content.getJoins().add(j);                    
        return this;
    }


    public INativeSQLBuilder join(String joinPrefix, String joinClass, JoinType joinType, String filterLogic, Filter... filters)
    {
        // Delegates with withQuery false; the recursive part built in addWithQuery passes true
        // when it joins its own WITH alias.
        return join(joinPrefix, joinClass, false, joinType, filterLogic, filters);
    }


    /**
     * The filters go into the join's own FilterInfo, not the WHERE clause. The logic is stored as
     * given plus a parenthesised runtime copy, and joins are kept in call order.
     */
    public INativeSQLBuilder join(String joinPrefix, String joinClass,Boolean withQuery, JoinType joinType, String filterLogic, Filter... filters)
    {
        Join j = new Join(joinPrefix, joinClass, joinType);
        j.setWithQuery(withQuery);
        FilterInfo fInfo = j.getFilterInfo();
        for (Filter f : filters)
            fInfo.getFilters().add(f);

        fInfo.setLogic(filterLogic);
        fInfo.setRuntimeLogic("(" + filterLogic + ")");
        content.getJoins().add(j);
        return this;
    }

    /**
     * Configures ranking on a column: rank type, partition type and row count go into the rank
     * info, and the ranked flag is set. Calling rank again overwrites these settings.
     */
    public INativeSQLBuilder rank(String tablePrefix, String field, RankType ranktype, PartitionType partitionType, int rows)
    {
        this.content.getBasicInfo().setRanked(true);
        this.content.getRankInfo().setRankType(ranktype);
        this.content.getRankInfo().setPartitionType(partitionType);
        this.content.getRankInfo().setRows(rows);
        ProjectionField rankfield = new RankField(field);
        this.content.getRankInfo().setField(rankfield);
        rankfield.setPrefix(tablePrefix);
        rankfield.setColumnName(field);
        return this;
    }


    /**
     * Ranks on a function result instead: the rank field is named after the function's label and
     * references the function rather than a column.
     */
    public INativeSQLBuilder rank(Function function, RankType ranktype, PartitionType partitionType, int rows)
    {
        this.content.getBasicInfo().setRanked(true);
        this.content.getRankInfo().setRankType(ranktype);
        this.content.getRankInfo().setPartitionType(partitionType);
        this.content.getRankInfo().setRows(rows);
        ProjectionField rankfield = new RankField(function.getLabel());
        this.content.getRankInfo().setField(rankfield);
        rankfield.setFunction(function);
        rankfield.setReferenceType(ReferenceType.FUNCTION);
        return this;
    }

    /**
     * Builds the nested builder now and attaches its content as an inner-joined subreport; the
     * left and right outer variants below delegate the same way.
     */
    public INativeSQLBuilder addInnerJoinSubReport(INativeSQLBuilder srQuery, String prefix, String filterLogic, Filter... filters)
    {
        return addSubReport(((NativeSQLBuilderImpl) srQuery).build(), prefix, JoinType.INNER, filterLogic, filters);
    }


    public INativeSQLBuilder addLeftOuterJoinSubReport(INativeSQLBuilder srQuery, String prefix, String filterLogic, Filter... filters)
    {
        return addSubReport(((NativeSQLBuilderImpl) srQuery).build(), prefix, JoinType.LEFTOUTER, filterLogic, filters);
    }

    public INativeSQLBuilder addRightOuterJoinSubReport(INativeSQLBuilder srQuery, String prefix, String filterLogic, Filter... filters)
    {
        return addSubReport(((NativeSQLBuilderImpl) srQuery).build(), prefix, JoinType.RIGHTOUTER, filterLogic, filters);
    }

    /**
     * Attaches a subquery with join type NONE under its own base prefix. With null logic,
     * addSubReport adds no join filters, and the subreport is treated as returning a single row.
     */
    public INativeSQLBuilder addSubQuery(INativeSQLBuilder srQuery)
    {
        NativeSQLContent srContent = ((NativeSQLBuilder) srQuery).build();
        return addSubReport(srContent, srContent.getBasicInfo().getBaseTablePrefix(), JoinType.NONE, null, (Filter[]) null);
    }
    
    /**
     * Builds the other query and appends it to the set queries under the given prefix with the
     * name "SetQuery". It is flagged as a set query and takes this content as parent along with
     * its security and query modes. Its list and aggregate columns are described on the SubReport,
     * and setOperationLogic states how the set queries combine.
     */
    public INativeSQLBuilder addSetQuery(INativeSQLBuilder setQuery, String prefix) {
        NativeSQLContent srContent = ((NativeSQLBuilderImpl) setQuery).build();
        String className = srContent.getBasicInfo().getClassName();
        String reportName = "SetQuery";
        
        srContent.getBasicInfo().setSetQuery(true);
        
        SubReport sr = new SubReport(prefix, reportName, className, JoinType.NONE);
    
        sr.setMultipleRows(false);
        srContent.setSecurityEnabled(this.content.isSecurityEnabled());
        srContent.getBasicInfo().setQueryOnlyMode(this.content.getBasicInfo().isQueryOnlyMode());
        srContent.getBasicInfo().setQueryWithBindVariablesMode(this.content.getBasicInfo().isQueryWithBindVariablesMode());
        srContent.getBasicInfo().setBaseTablePrefix(prefix);
        srContent.getBasicInfo().setParent(this.content);
        sr.setContent(srContent);
        sr.getParameters().addAll(sr.getContent().getParameters());
        columns(srContent.getListFields(), sr.getColumns());
        columns(srContent.getAggregateFields(), sr.getColumns());
        this.content.getSetQueries().add(sr);
        return this;
        
    }
    
    /**
     * Copies list fields for the recursive part of a WITH query by making new fields with the same
     * prefix, column and alias, so later prefix changes on the copies leave the originals alone.
     */
    private List<ListField> getListFieldsForWithRecursive(List<ListField> listField){
	    List<ListField> listFields = new ArrayList<ListField>();
	    ProjectionField pf = null;
	    for(ListField lf : listField){
	          pf = NativeSQL.field(lf.getPrefix(), lf.getColumnName(), lf.getColumnAlias());
	    	  listFields.add((ListField)pf);
	    }
    	
    	return listFields;
    }
    
    /**
     * Rewrites CONNECT BY filters for the recursive part. The left column, taken after the first
     * dot of the resolved runtime name, goes under alias CJ. A right operand that starts with a
     * dot loses its first and last character; one with a dot further in keeps the text after that
     * dot under alias Temp, so "P.parent" becomes "Temp.parent"; one without a dot is passed on as
     * a literal.
     */
    private List<Filter> getJoinFiltersForWithRecursive(List<Filter> filter){
    	List<Filter> filters = new ArrayList<Filter>();
    	Filter jf = null;
    	for(Filter f : filter){
    		String leftOpColName = f.getRuntimeName().getResolvedValue().substring(f.getRuntimeName().getResolvedValue().indexOf('.')+1);
    		String rightOperand  = f.getRuntimeValues().get(0).getResolvedValue();
    		String rightOpColName;
    		boolean isLiteral = false;
    		if(rightOperand.indexOf('.') == 0){			
    			rightOpColName = rightOperand.substring(1, rightOperand.length()-1);	
    	    } else if(rightOperand.indexOf('.') > 0){
    			rightOpColName = "Temp."+ rightOperand.substring(rightOperand.indexOf('.') + 1);	
    		} else{
    			isLiteral = true;
    			rightOpColName = rightOperand;
    		}
    		jf = NativeSQL.filter(f.getLogic(), "CJ."+leftOpColName, f.getRuntimeOperation(), rightOpColName, isLiteral);
    		filters.add(jf);
    	}
    		
    	return filters;
    }
    
    
    /**
     * Registers another query as a common table expression named withAlias and marks the content
     * as using CTEs. If that query carries START WITH or CONNECT BY filters, the CTE is marked
     * recursive. On ORACLE the query is only flagged as hierarchical; on other databases the START
     * WITH filters become its WHERE clause, and a second, recursive query is built and combined
     * with it by UNION ALL.
     */
    public INativeSQLBuilder addWithQuery(INativeSQLBuilder withQueryBuilder, String withAlias){
    	NativeSQLContent srContent = ((NativeSQLBuilderImpl)withQueryBuilder).build();
    	String className = srContent.getBasicInfo().getClassName();
    	String reportName = withAlias;
    	srContent.getBasicInfo().setSubReport(true);
    	SubReport sr = new SubReport(srContent.getBasicInfo().getBaseTablePrefix(), reportName, className, JoinType.NONE);
    	sr.setMultipleRows(false);
    	srContent.getBasicInfo().setParent(this.content);
    	srContent.setSecurityEnabled(this.content.isSecurityEnabled());
    	srContent.getBasicInfo().setQueryOnlyMode(this.content.getBasicInfo().isQueryOnlyMode());
        srContent.getBasicInfo().setQueryWithBindVariablesMode(this.content.getBasicInfo().isQueryWithBindVariablesMode());
    	sr.setContent(srContent);
    	sr.getParameters().addAll(sr.getContent().getParameters());
    	columns(srContent.getListFields(), sr.getColumns());
        columns(srContent.getAggregateFields(), sr.getColumns());
        this.content.getWithqueries().add(sr);
		this.content.setCte(true);      
    	
        if(srContent.getStartWithInfo().hasFilters() || srContent.getConnectByInfo().hasFilters()){
       		this.content.setCteRecursive(true);
            String mappedClassName = srContent.getBasicInfo().getClassName(); 	
            DatabaseType db;
			try {
				// The database type picks the hierarchical form. A DatabaseException here is
				// logged, and the builder is returned with the CTE and recursive flags already set
				// but without the hierarchy flag or the recursive part.
				db = DatabaseUtils.getDatabaseTypeForClass(mappedClassName, this.content.getBasicInfo().useAlternateDB(), ThreadContainer.get());
	    		if(db == DatabaseType.ORACLE){
	    			srContent.setHeirarchy(true);
	    		}else{
	    		
	    			// Anchor part: the START WITH filters and logic become the CTE query's own
	    			// WHERE clause.
	    			for (Filter f : srContent.getStartWithInfo().getFilters())
	    	                srContent.getFilterInfo().getFilters().add(f);	    			
	    	        srContent.getFilterInfo().setLogic(srContent.getStartWithInfo().getLogic());
	    	        srContent.getFilterInfo().setRuntimeLogic(srContent.getStartWithInfo().getRuntimeLogic());	    			
	    	        
	    			// Recursive part: selects the same columns from the base class under alias
	    			// Temp, inner-joined to the CTE itself under alias CJ using the rewritten
	    			// CONNECT BY filters.
	    			NativeSQLContent recursiveContent = ((NativeSQLBuilderImpl)(new NativeSQLBuilderImpl()).select(getListFieldsForWithRecursive(srContent.getListFields()).toArray(new ProjectionField[srContent.getListFields().size()]))
	    			   .from(srContent.getBasicInfo().getClassName(), "Temp")
	    			   .join("CJ", reportName, true, JoinType.INNER, srContent.getConnectByInfo().getLogic(), getJoinFiltersForWithRecursive(srContent.getConnectByInfo().getFilters()).toArray(new Filter[srContent.getConnectByInfo().getFilters().size()]))).build();
	    			
	    			if(isDB2Family(db)){ //DB2 family: replace the join in the recursive query with a cartesian product
		    	            // The dropped join conditions are not lost; further below they are
		    	            // appended to the recursive WHERE clause after the START WITH
		    	            // conditions.
		    	            recursiveContent.getJoins().clear();
	                        Join j = new Join("CJ", reportName, JoinType.CARTESIANPRODUCT);
	                        j.setWithQuery(true);
		    		        recursiveContent.getJoins().add(j);		    			
		    		}
	    			
	    			// The recursive part reads its selected columns from Temp.
	    			for (ListField lf : recursiveContent.getListFields())
	    				lf.setPrefix("Temp");
	    			
	    	
	    			// Each START WITH filter is added to the recursive part with its operator
	    			// negated, so EQ becomes NEQ and IN becomes NOTIN, and rows meeting the anchor
	    			// condition fail the recursive filter; any operator not listed becomes
	    			// ISNOTNULL.
	    			for (Filter f : srContent.getStartWithInfo().getFilters()){
	    	            OperatorType withOp;
	    	            switch(f.getRuntimeOperation()){
	    	            case BETWEEN:
	    	                withOp = OperatorType.NOTBETWEEN;
	    	                break;
	    	            case NOTBETWEEN:
	    	                withOp = OperatorType.BETWEEN;
	    	                break;
	    	            case EQ:
	    	                withOp = OperatorType.NEQ;
	    	                break;
	    	            case NEQ:
	    	                withOp = OperatorType.EQ;
	    	                break;
	    	            case IN:
	    	                withOp = OperatorType.NOTIN;
	    	                break;
	    	            case NOTIN:
	    	                withOp = OperatorType.IN;
	    	                break;
	    	            case ISNULL:
	    	                withOp = OperatorType.ISNOTNULL;
	    	                break;
	    	            case ISNOTNULL:
	    	                withOp = OperatorType.ISNULL;
	    	                break;
	    	            case LIKE:
	    	                withOp = OperatorType.NOTLIKE;
	    	                break;
	    	            case NOTLIKE:
	    	                withOp = OperatorType.LIKE;
	    	                break;
	    	            default:
	    	                withOp = OperatorType.ISNOTNULL;
	    	                break;
	    	            }
	    	            
	    	            // Operands are rewritten much as in getJoinFiltersForWithRecursive, except
	    	            // that the left column goes under Temp. A right value with a dot after
	    	            // position 0 becomes Temp plus everything from the dot on, so "P.id" gives
	    	            // "Temp.id". Any other non-empty value, including one that starts with a
	    	            // dot, is a literal, and an empty value stays empty.
	    	            String leftOpColName = f.getRuntimeName().getResolvedValue().substring(f.getRuntimeName().getResolvedValue().indexOf('.')+1);
	    	            String rightOperand  = f.getRuntimeValues().get(0).getResolvedValue();
	    	            String rightOpColName = "";
	    	            int indexOfDot = rightOperand.indexOf('.'); 
	    	            boolean isLiteral = false;
	    	            if(indexOfDot > 0)
	    	                rightOpColName = "Temp" + rightOperand.substring(indexOfDot);
	    	            else if(!rightOperand.isEmpty()){
	    	                rightOpColName = rightOperand;
	    	                isLiteral = true;
	    	            }
	    	                
	    	            Filter rf = NativeSQL.filter(f.getLogic(), "Temp." + leftOpColName, withOp, rightOpColName, isLiteral);
	    	            rf.getLeftOperand().setPrefix("Temp");
	    	            recursiveContent.getFilterInfo().getFilters().add(rf); 
	    			}
	    	            
	    			// The negated filters keep the START WITH logic unchanged.
	    			recursiveContent.getFilterInfo().setLogic(srContent.getStartWithInfo().getLogic());
	    	        recursiveContent.getFilterInfo().setRuntimeLogic(srContent.getStartWithInfo().getRuntimeLogic());
	    	        
	    	        // For the DB2 family, the CONNECT BY filters join the WHERE clause and their
	    	        // logic is ANDed on. For example, start logic "A" and connect logic "B" give
	    	        // "A AND B", and blank start logic gives just "B".
	    	        if(isDB2Family(db)){
		    	         recursiveContent.getFilterInfo().getFilters().addAll(getJoinFiltersForWithRecursive(srContent.getConnectByInfo().getFilters()));
		    	         String oldLogic = recursiveContent.getFilterInfo().getLogic();
		    	         oldLogic = StringUtils.isBlank(oldLogic) ? "" : oldLogic + " AND ";
		    	         recursiveContent.getFilterInfo().setLogic(oldLogic + srContent.getConnectByInfo().getLogic()); //"(A or B) and C"
		    	         recursiveContent.getFilterInfo().setRuntimeLogic(oldLogic + srContent.getConnectByInfo().getLogic());
		    		}
	    	        
	    		    // The recursive part is attached to the CTE query as a set query under Temp,
	    		    // and the set operation reads "<base prefix> UNION ALL Temp", for example "PC0
	    		    // UNION ALL Temp".
	    		    String recursiveReportName = "SetQuery";
	    		    recursiveContent.getBasicInfo().setSubReport(true);
	    		    SubReport sr1 = new SubReport("Temp", recursiveReportName, className, JoinType.NONE);
	    		    sr1.setMultipleRows(false);
	    		    recursiveContent.getBasicInfo().setParent(srContent);
	    			sr1.setContent(recursiveContent);
	    			sr1.getParameters().addAll(sr1.getContent().getParameters());
	    			columns(recursiveContent.getListFields(), sr1.getColumns());
	    			columns(recursiveContent.getAggregateFields(), sr1.getColumns());
		            srContent.getSetQueries().add(sr1);
		            srContent.setSetOperationInfo(srContent.getBasicInfo().getBaseTablePrefix() +  " UNION ALL Temp") ;
	    		    
	    		}
			} catch (DatabaseException e) {
				oLog.error("Database Exception occured when adding with query for NAtive SQL API " + e);
			}
	        
        }
    	return this;
    }
    
    /**
     * Free text stating how the set queries combine, in the same form that addWithQuery writes as
     * "prefix UNION ALL Temp".
     */
    public INativeSQLBuilder setOperationLogic(String setOperationlogic){
        content.setSetOperationInfo(setOperationlogic);
        return this;
    }

    /**
     * Common attachment for subreports and subqueries. The nested content is flagged as a
     * subreport, gets the prefix as its base prefix, and takes this content as parent along with
     * its security, query-only and bind-variable modes, so set those modes before attaching. Every
     * subreport attached here is named "SubReport1".
     */
    private INativeSQLBuilder addSubReport(NativeSQLContent srContent, String prefix, JoinType joinType, String filterLogic, Filter... filters)
    {
        String className = srContent.getBasicInfo().getClassName();
        String reportName = "SubReport1";
        srContent.getBasicInfo().setSubReport(true);
        SubReport sr = new SubReport(prefix, reportName, className, joinType);
        // a single record is assumed when the join type is NONE
        if (JoinType.NONE == joinType)
            sr.setMultipleRows(false);
        else
            sr.setMultipleRows(true);

        srContent.getBasicInfo().setBaseTablePrefix(prefix);
        srContent.getBasicInfo().setParent(this.content);
        srContent.setSecurityEnabled(this.content.isSecurityEnabled());
        srContent.getBasicInfo().setQueryOnlyMode(this.content.getBasicInfo().isQueryOnlyMode());
        srContent.getBasicInfo().setQueryWithBindVariablesMode(this.content.getBasicInfo().isQueryWithBindVariablesMode());
        sr.setContent(srContent);
        sr.getParameters().addAll(sr.getContent().getParameters());

        columns(srContent.getListFields(), sr.getColumns());
        columns(srContent.getAggregateFields(), sr.getColumns());

        // Join filters are added only when logic is supplied; a null logic from addSubQuery leaves
        // the filter info empty.
        if (filterLogic != null)
        {
            for (Filter fl : filters)
                sr.getFilterInfo().getFilters().add(fl);
            sr.getFilterInfo().setLogic(filterLogic);
            sr.getFilterInfo().setRuntimeLogic("(" + filterLogic + ")");
        }
        this.content.getSubreports().add(sr);
        return this;
    }


    /**
     * Records START WITH filters only when logic is supplied; addWithQuery reads them from a built
     * nested query to decide whether the CTE is recursive.
     */
    public INativeSQLBuilder startwith(String filterLogic, Filter... filters)
    {

        if (filterLogic != null)
        {
            for (Filter fl : filters)
                this.content.getStartWithInfo().getFilters().add(fl);
            this.content.getStartWithInfo().setLogic(filterLogic);
            this.content.getStartWithInfo().setRuntimeLogic("(" + filterLogic + ")");
        }

        return this;
    }


    /**
     * Records CONNECT BY filters only when logic is supplied; addWithQuery turns them into the
     * recursive join conditions.
     */
    public INativeSQLBuilder connectby(String filterLogic, Filter... filters)
    {

        if (filterLogic != null)
        {
            for (Filter fl : filters)
                this.content.getConnectByInfo().getFilters().add(fl);
            this.content.getConnectByInfo().setLogic(filterLogic);
            this.content.getConnectByInfo().setRuntimeLogic("(" + filterLogic + ")");
        }

        return this;
    }    

    /**
     * Rejects rule classes before recording the insert target; build then switches to INSERT …
     * SELECT unless insertForColumnsWithValues was used.
     */
    public INativeSQLBuilder insertIntoClass(String className) throws RuleSaveNotSupportedException
    {
       checkIfRuleClass(className);
       this.content.getInsertInfo().setTargetClass(className);
       return this;
    }
      
    public INativeSQLBuilder insertForColumns(InsertField... columns)
    {
        addInsertFields(columns);
        this.content.getBasicInfo().setInsertWithSelect(true);
        return this;
    }

    /**
     * Marks the insert as using literal values; build then makes the insert target the base class.
     */
    public INativeSQLBuilder insertForColumnsWithValues(InsertField... columns)
    {
        addInsertFields(columns);
        this.content.setInsertWithValues(true);
        return this;
    }
    
    private void addInsertFields(InsertField... columns){
        List<InsertField> insertFields = this.content.getInsertInfo().getInsertFields();
        for (InsertField insf : columns)
            insertFields.add(insf);
    }

    public INativeSQLBuilder deleteFromClass(String className) throws RuleSaveNotSupportedException
    {
        return deleteFromClass(className, "PC0"); //default prefix
    }

    /**
     * Also makes the target the base class and prefix, so where qualifies unprefixed filter
     * columns with that prefix.
     */
    public INativeSQLBuilder deleteFromClass(String className,String prefix) throws RuleSaveNotSupportedException
    {
        checkIfRuleClass(className);
        this.content.getDeleteInfo().setTargetClass(className);
        this.content.setDeleteFromWhere(true);
        this.content.getBasicInfo().setClassName(className);
        this.content.getBasicInfo().setBaseTablePrefix(prefix);
        return this;
    }

    public INativeSQLBuilder updateInClass(String className) throws RuleSaveNotSupportedException
    {
        return updateInClass(className, "PC0");//default prefix
    }

    /**
     * Like deleteFromClass, this sets the base class and prefix that where uses to qualify filter
     * columns.
     */
    public INativeSQLBuilder updateInClass(String className,String prefix) throws RuleSaveNotSupportedException
    {
        checkIfRuleClass(className);
        this.content.getUpdateInfo().setTargetClass(className);
        this.content.getBasicInfo().setClassName(className);
        this.content.getBasicInfo().setBaseTablePrefix(prefix);
        return this;
    }

    public INativeSQLBuilder updateForColumns(UpdateField... columns)
    {
        List<UpdateField> updateFields = this.content.getUpdateInfo().getUpdateFields();
        for (UpdateField updf : columns)
            updateFields.add(updf);
        return this;
    }

    /**
     * Describes each field as a SubReport column with its name, its label as echo name, stream
     * access and property type, plus the aggregate type for aggregates. Every field is cast to
     * ProjectionField to read its label.
     */
    private static void columns(List<? extends Field> selectColumns, List<SubReport.Column> columns)
    {
        for (Field f : selectColumns)
        {
            SubReport.Column column = new SubReport.Column();
            column.setName(f.getName());
            column.setEchoName(((ProjectionField) f).getLabel());
            column.setStreamAccess(f.isReadFromStream());
            column.setPropertyType(f.getPropertyType());
            if (f instanceof AggregateField)
            {
                column.setAggregateType(((AggregateField) f).getAggregateType());
            }
            columns.add(column);
        }
    }

    /**
     * Finalises the content and returns it live, not as a copy, so later builder calls still
     * change it. The steps run in a fixed order: ordering map, processed flag, insert mode,
     * default sizes, then the no-logging check. That check throws UnsupportedOperationException
     * after the earlier steps have already changed the content.
     */
    public NativeSQLContent build()
    {
        populateOrderingMap();
        this.content.getBasicInfo().setProcessed(true);
        // A target table or class without insert-with-values means INSERT … SELECT; with values,
        // the target class also becomes the base class.
        if(((this.content.getInsertInfo().getTargetTable() != null) || (this.content.getInsertInfo().getTargetClass() != null)) && !this.content.isInsertWithValues())
            this.content.getBasicInfo().setInsertWithSelect(true);
        if(this.content.isInsertWithValues()){
            this.content.getBasicInfo().setClassName(this.content.getInsertInfo().getTargetClass());
        }
        applyParameterSettings();
        validateDMLForNologgingSupport();
        return content;
    }
    
    /**
     * Overrides the -1 default, which applyParameterSettings would otherwise replace during build.
     */
    public INativeSQLBuilder setMaxRecords(long i)
    {
        content.getBasicInfo().setMaxRecords(i);
        return this;
    }
    public INativeSQLBuilder setLimitSize(long i)
    {
        content.getBasicInfo().setLimitSize(i);
        return this;
    }
    public INativeSQLBuilder setOffsetSize(long i)
    {
        content.getBasicInfo().setOffsetSize(i);
        return this;
    }
    /**
     * Replaces the constructor's value of 30.
     */
    public INativeSQLBuilder setQueryTimeout(long i)
    {
        content.getBasicInfo().setQueryTimeout(i);
        return this;
    }

    // Builds logic of the form "A AND B AND C ..." for the given number of filters
    private String constructFilterLogic(int size)
    {
        StringBuilder tempFilterLogic = new StringBuilder();
        // Letters advance by char increment from 'A', so the filter at index i gets the i-th
        // letter; size 3 gives "A AND B AND C", and size 0 gives an empty string.
        char c ='A';
        for (int i = 0; i < size; i++, c++)
        {
            tempFilterLogic.append(c);
            if (i < (size - 1))
                tempFilterLogic.append(" AND ");
        }
        return tempFilterLogic.toString();
    }

    public NativeSQLInfo getNativeSQLInfo()
    {
        return sqlInfo;
    }

    public void setNativeSQLInfo(NativeSQLInfo info)
    {
        this.sqlInfo = info;
    }

    public void setResultsPageName(String aResultsPageName)
    {
        this.resultsPageName = aResultsPageName;
    }

    public String getResultsPageName()
    {
        return resultsPageName;
    }

    /**
     * True only for DB2UDB, DB2ZOS and DB2; addWithQuery uses it to build the recursive join as a
     * cartesian product with WHERE conditions.
     */
    public boolean isDB2Family(DatabaseType db)
    {
        switch (db)
        {
        case DB2UDB:
        case DB2ZOS:
        case DB2:
            return true;
        default:
            return false;
        }
    }

	/**
	 * Looks up the class definition registered as "Rule-" and throws RuleSaveNotSupportedException
	 * when it is an ancestor of the given class. This blocks insert, delete, update and merge
	 * targets in that hierarchy.
	 */
	public void checkIfRuleClass(String className) throws RuleSaveNotSupportedException {
		ClassDefinition classDef = (ClassDefinitionImpl) PREngineProvider.getData().getClass("Rule-");
		if (classDef.isAncestorOf(className))
			  throw new RuleSaveNotSupportedException("Use of custom sql for saving rules is not allowed. Saving an instance of the class "+className+" failed");
	}
    
    /**
     * Resets the select state: the field lists, the ordered, ranked, summary and select-all flags,
     * selectColumns and sqlInfo. Filters, joins, subreports and any ordering map entries already
     * filled by build stay in place.
     */
    public void clearAllSelectFields()
    {
        content.getListFields().clear();
        content.getAggregateFields().clear();
        content.getGroupFields().clear();
        content.getBasicInfo().setOrdered(false);
        content.getBasicInfo().setRanked(false);
        content.getBasicInfo().setSummary(false);
        content.getBasicInfo().setSelectAllFromSource(false);
        selectColumns.clear();
        setNativeSQLInfo(null);
    }    
    
    /**
     * Passes true to the content's own alert setting.
     */
    public void logAlertIfDistinct()
    {
    	this.content.logAlertIfDistinct(true);
    }

	public INativeSQLBuilder clearFilters() {
		this.content.clearFilters();
		return this;
	}
	
    /**
     * The order matters: list, then aggregate, then group fields become the 1-based positions that
     * index-based orderBy uses on a copy.
     */
    private void copySelectColumns(){
    	selectColumns.addAll(content.getListFields());
    	selectColumns.addAll(content.getAggregateFields());
    	selectColumns.addAll(content.getGroupFields());
    }

	public INativeSQLBuilder setQueryOnlyMode(boolean aQueryOnlyMode) {
		content.getBasicInfo().setQueryOnlyMode(aQueryOnlyMode);
		return this;
	}

	public INativeSQLBuilder setQueryWithBindVariablesMode(boolean aQueryWithBindVariablesMode) {
		content.getBasicInfo().setQueryWithBindVariablesMode(aQueryWithBindVariablesMode);
		return this;
	}

	/**
	 * The copy is independent only as far as NativeSQLContent's copy constructor copies; its
	 * sqlInfo, resultsPageName and paramPage start as null.
	 */
	public INativeSQLBuilder copy() throws BadInputException {
		return new NativeSQLBuilderImpl(this);
	}

	public String getFilterLogic() {
		return content.getFilterInfo().getLogic();
	}

	public String getRuntimeFilterLogic() {
		return content.getFilterInfo().getRuntimeLogic();
	}

	@Override
	public NativeSQLBuilder setTenantQualification(boolean isTenantQualified) {
		content.setTenantQualification(isTenantQualified);
		return this;
	}
	
	@Override
    public NativeSQLBuilder useLabelAsColumnAliasForAggregateFileds() {
        for (AggregateField aggregateField : content.getAggregateFields()) {
            if (!StringUtils.isBlank(aggregateField.getLabel())) {
                aggregateField.setColumnAlias(aggregateField.getLabel());
            }
        }
        
        if (!this.content.getSubreports().isEmpty()) {
            for (ListField listField : content.getListFields()) {
                if (listField.getReferenceType() == ReferenceType.SUBREPORT) {
                    for (SubReport sr : this.content.getSubreports()) {
                        if (sr.getPrefix().equals(listField.getPrefix())) {
                            for (AggregateField subReportAggregateField : sr.getContent().getAggregateFields()) {
                                if (subReportAggregateField.getColumnAlias().equals(listField.getColumnName())) {
                                    listField.setMappedAlias(listField.getLabel());
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
        return this;
    }

    /**
     * MERGE target: checked against rule classes, made the base class and prefix, and set as class
     * name on already selected columns with that prefix.
     */
    @Override
    public INativeSQLBuilder mergeIntoClass(String className, String prefix ) throws RuleSaveNotSupportedException
    {
       checkIfRuleClass(className);
       this.content.getMergeInfo().setTargetClass(className);
       this.content.getBasicInfo().setClassName(className);
       for(ProjectionField pf : selectColumns){
        	if(prefix.equals(pf.getPrefix())){
        		pf.setClassName(className);
        	}
        }
       this.content.getBasicInfo().setBaseTablePrefix(prefix);
       return this;
    }

    @Override
    public INativeSQLBuilder using(String prefix, ValueField... columns){
        List<ValueField> valueFields = this.content.getMergeInfo().getselectFields();
        Map<String,String> mergeValueMap = this.content.getMergeInfo().getMergeValueMap();
        for (ValueField valf : columns){
            valf.setPrefix(prefix);
            valueFields.add(valf);
            mergeValueMap.put(valf.getColumnName(),valf.getValue());
        }
        this.content.getMergeInfo().setSrcPrefix(prefix);
        this.content.setMergeWithValue(true);
		return this;
    }

	@Override
	public INativeSQLBuilder on(Filter... filters) {
		FilterInfo filterInfo = this.content.getFilterInfo();
	       for (Filter f : filters) {
	           filterInfo.getFilters().add(f);
	        }
	      return this;
	}

	@Override
	public INativeSQLBuilder whenMatchedThenUpdateColumn(UpsertField... upsertField){
		List<UpsertField> upsertFields = this.content.getMergeInfo().getUpdateFields();
		
		for (UpsertField updField : upsertField){
            upsertFields.add(updField);
            updField.setValue(this.content.getMergeInfo().getMergeValueMap().get(updField.getColumnName()));
        }
        return this;
	}
	
	@Override
	public INativeSQLBuilder whenNotMatchedThenInsertValue(UpsertField... insertField){
		List<UpsertField> insertFields = this.content.getMergeInfo().getInsertFields();
		for (UpsertField insField : insertField){
            insertFields.add(insField);
            insField.setValue(this.content.getMergeInfo().getMergeValueMap().get(insField.getColumnName()));
        }
        return this;
	}
	
        @Override
        public NativeSQLBuilder setSecurityEnabled(boolean isEnabled) {
            this.content.setSecurityEnabled(isEnabled);
            return this;
        }


        @Override
        public INativeSQLBuilder setFetchSize(int fetchSize) {
            this.content.setFetchSize(fetchSize);
            return this;
        }
        
        /* Applies default max records and fetch size when they were not set. */
        private void applyParameterSettings(){
           // -1 means unset. Fetch -1 with max -1 gives max 500 and fetch 0; fetch -1 with max 100
           // keeps max 100 and sets fetch 0; fetch 50 with max -1 sets max 0.
           if(this.content.getFetchSize() == -1){
                if(this.content.getBasicInfo().getMaxRecords() == -1)
                    this.content.getBasicInfo().setMaxRecords(500);   
                this.content.setFetchSize(0);  
            }
            else if(this.content.getBasicInfo().getMaxRecords() == -1)
                this.content.getBasicInfo().setMaxRecords(0);
        }
        
        
        public INativeSQLBuilder setNoLoggingMode(boolean isNoLoggingModeEnable){
            this.content.setNoLoggingMode(isNoLoggingModeEnable);
            return this;
        }
        
        /*
         * No logging mode is allowed only for Insert/Update/Delete queries
         */
        private void validateDMLForNologgingSupport(){
        	// Counts as DML when build has flagged INSERT … SELECT or the content reports a
        	// delete, update or insert with values; a plain select with no-logging on throws.
        	boolean isDMLSupportNoLogging=content.getBasicInfo().isInsertWithSelect()||content.isDeleteFromWhere()||content.isUpdateStatement()||content.isInsertWithValues();
        	if(content.isNoLoggingMode()&&!isDMLSupportNoLogging){
                    throw new UnsupportedOperationException("NoLogging mode support only for INSERT,UPDATE and DELETE DML operations");
                }
            }
    
        @Override
    public INativeSQLBuilder setZOSConfigurationValue(Map<String, String> aZosEntityValues) {
        // Stores the map as given on the content.
        this.content.setZosEntityValues(aZosEntityValues);
        return this;
    }

    public void setParameterPage(ParameterPage aParamPage) {
        this.paramPage = aParamPage;
    }

    @Override
    public ParameterPage getParameterPage() {
        return paramPage;
    }
    @Override
    public INativeSQLBuilder setReplacePreparedValues(
            boolean replacePreparedValues) {
        this.content.getBasicInfo().setReplacePreparedValues(replacePreparedValues);
        return this;
    }
}
