/*
 * Holds a resolved report query: the report content, its query definition, a deferred task that
 * runs the content through a logical executor, and the alerts gathered along the way. The
 * constructor builds the task once from the executor, parameters and thread. After that, callers
 * can narrow the result window with slice and read fields, class names and prepared values, all
 * taken from the same report content. The task keeps a reference to that same ReportContent
 * object, so a slice applied before the task is called is seen by the executor when it runs.
 */
package com.lanritec.belvarex.data.internal.rd.query.resolution.rdbms;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.data.external.rd.model.SlicingInfo;
import com.lanritec.belvarex.data.internal.rd.query.LogicalContentExecutor;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.model.Value;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.platform.datastore.alert.QueryExecutionAlert;
import com.lanritec.platform.datastore.query.QueryDefinition;
import com.lanritec.platform.datastore.query.def.ResolvedQuery;
import com.lanritec.platform.datastore.query.model.ProjectionField;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

/** 
 * Segmented data structure to hold RDBMS resolution states.
 *
 */
public class RDBMSResolvedQuery implements
    ResolvedQuery
  {

  private static final String VERSION = ModuleVersion.register(
      "$Id:$");

  private final ReportContent reportContent;

  private final QueryDefinition queryDefinition;

  /**
   * Built in the constructor and never replaced, so executable() always returns a present value;
   * calling the task is what runs the query.
   */
  private final Callable<ClipboardPage> executable;

  /**
   * Mutable list filled by addAlert and exposed read-only by getAlerts.
   */
  private final Collection<QueryExecutionAlert> queryExecutionAlerts = Lists
      .newArrayList();

  /**
   * Creates the resolved query and its executable.
   * @param logicalExecutor executor that runs the report content
   * @param reportContent the resolved report content
   * @param aQueryDef the query definition
   * @param parameters the parameter page
   * @param thread the executing thread
   */
  public RDBMSResolvedQuery(
      final LogicalContentExecutor<ReportContent, ClipboardPage> logicalExecutor,
      final ReportContent reportContent,
      final QueryDefinition aQueryDef,
      final ParameterPage parameters,
      final PRThread thread)
    {
    this.reportContent = reportContent;
    this.queryDefinition = aQueryDef;
    this.executable = new RDBMSExecutable(
        logicalExecutor,
        reportContent, aQueryDef, parameters,
        thread);
    }


  @Override
  public Iterable<QueryExecutionAlert> getAlerts()
    {
    // The wrapper is a live read-only view, so alerts added after this call still show through it,
    // and any attempt to modify it throws UnsupportedOperationException.
    return Collections.unmodifiableCollection(
        this.queryExecutionAlerts);
    }
  
  /**
   * Adds alert.
   * @param queryExecutionAlert the alert to add
   */
  public void addAlert(QueryExecutionAlert queryExecutionAlert)
    {
	  this.queryExecutionAlerts.add(queryExecutionAlert);
    }

  /**
   * Optional.of is given a field that is set in the constructor, so the result is never empty.
   */
  public Optional<Callable<ClipboardPage>> executable()
    {
    return Optional.of(this.executable);
    }

  @Override
  public QueryDefinition getQueryDefinition()
    {
    return this.queryDefinition;
    }


  /**
   * Only stores the row window on the shared report content; nothing runs here. Only count is
   * checked, not the start offset: slice(20, 10) stores SlicingInfo(20, 10), while slice(20, 0) or
   * a negative count throws IllegalArgumentException and leaves any earlier slicing in place.
   */
  public void slice(
      final int from,
      final int count)
    {
    // Throws IllegalStateException when the content given to the constructor was null, before
    // count is checked.
    Preconditions.checkState(
        this.reportContent != null);
    if (count > 0)
      {
      this.reportContent
          .setSlicingInfo(
              new SlicingInfo(from, count));
      }
    else
      {
      throw new IllegalArgumentException(
          "For RDBMS slice count cannot be zero or less.");
      }
    }


  /**
   * The list, aggregate and group accessors all convert the content's internal projection fields
   * through toQueryProjectionFields, so each call builds a new immutable list.
   */
  @Override
  public List<ProjectionField> getListFields()
    {
    return this.toQueryProjectionFields(
        this.reportContent
            .getListFields());
    }
  
  @Override
  public List<ProjectionField> getAggregateFields()
    {
    return this.toQueryProjectionFields(this.reportContent.getAggregateFields());
    }
    
  @Override
  public List<ProjectionField> getGroupFields()
    {
    return this.toQueryProjectionFields(this.reportContent.getGroupFields());
    }


  /**
   * Reads the applies-to class from the basic info, a different attribute from the class name that
   * getClassName returns.
   */
  public String getApplyingClass()
    {
    return this.reportContent.getBasicInfo().getAppliesToClass();
    }
  
  @Override
  public String getClassName()
    {
    return this.reportContent.getBasicInfo().getClassName();
    }


  @Override
  public Collection<Value> getPreparedValues()
    {
    return this.reportContent
        .getPreparedValues()
        .values();
    }



  /**
   * Copies only the name and label of each internal field into a new platform field. The stream is
   * sequential, so input order is kept. The result is an immutable copy, so later changes to the
   * report content do not alter a list already returned.
   */
  private List<ProjectionField> toQueryProjectionFields(
      final Iterable<? extends com.lanritec.belvarex.priv.database.sqlgen.model.ProjectionField> fields)
    {
    return ImmutableList.copyOf(
        StreamSupport.stream(fields.spliterator(), false)
            .map((field) -> new ProjectionField(field.getName(), field.getLabel())).collect(Collectors.toList()));
    }
  }
