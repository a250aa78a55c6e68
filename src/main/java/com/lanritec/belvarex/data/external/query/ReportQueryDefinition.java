package com.lanritec.belvarex.data.external.query;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.platform.datastore.query.ListQueryDefinition;
import com.lanritec.platform.datastore.query.SliceQueryDefinition;
import com.lanritec.platform.datastore.query.model.AggregateField;
import com.lanritec.platform.datastore.query.model.Filter;
import com.lanritec.platform.datastore.query.model.ProjectionField;

import java.util.Collection;
import java.util.List;

/**
 * Report query definition.
 * 
 * 
 */
public interface ReportQueryDefinition extends ListQueryDefinition, SliceQueryDefinition
{
  /**
   * An empty Id keyword registers no revision information.
   */
  public static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Gets the input parameters used in dynamic class reports
   *
   * @return ClipboardPage
   *
   */
  public ClipboardPage getInputPage();

  /**
   * @return true if summary field is on report, false otherwise
   */
  public boolean isSummaryOnReport();

  /**
   * Indicates if the report definition is to be executed as a summary or not.
   *
   * @return true if it is a summary, false otherwise
   *
   */
  public boolean isSummary();

  /**
   * @return the list of fields of the report
   */
  public List<ProjectionField> getListFields();

  /**
   * Gets the list of fields used to group list.
   *
   * @return the list of field to group by
   */
  public List<ProjectionField> getGroupFields();

  /**
   * @return the list of aggregates, processed in order
   */
  public List<AggregateField> getAggregateFields();

  /**
   * @return the root-level filters
   */
  public List<Filter> getFilters();

  /**
   * @return true if there are joins between two classes, false otherwise
   */
  public boolean hasJoins();

  /**
   * @return true if the implementation class is used, false otherwise
   */
  public boolean isUseImplementationClass();

  /**
   * @return true if the report must also run on subclasses of the class provided as input, false otherwise
   */
  public boolean isIncludeAllDescendantClasses();

  /**
   * @return true if set query, false otherwise
   */
  public boolean isSetQuery();

  /**
   * @return the class name of the report. This may not be the actual target class for which the query will be
   *         generated.
   */
  public String getClassName();

  /**
   *
   * @return the boolean expression of the filters
   */
  public String getFiltersLogic();

  /**
   * @return the list of privileges that the current operator needs to run this report
   */
  public List<String> getPrivileges();

  /**
   * @return true if the report has to return row keys
   */
  public boolean getRowKeys();

  /**
   * Gets the complete field names used in this report, including those used in filtering only. The field names will be
   * dot separated.
   *
   * @return the actual fields being used in this report
   */
  public Collection<String> getFieldNames();

  /**
   * Gives a representation of the legacy report output
   *
   * @param type the type of the representation we need
   * @param <T> the type of the representation
   * @return the representation of the type
   */
  public <T> T getLegacyStructure(Class<T> type);
}
