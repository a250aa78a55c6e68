package com.lanritec.belvarex.data.internal.query.interfaces;

import com.lanritec.belvarex.data.internal.query.CassandraQueryDefinition;
import com.lanritec.belvarex.data.internal.query.ExpressionRoot;
import com.lanritec.belvarex.data.internal.query.FilterConditionExpression;
import com.lanritec.belvarex.data.internal.query.OrderExpression;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * A DataSet describes a query that can be turned into a {@link CassandraQueryDefinition}.
 * Developers can use the fluent style methods to add content which represents the configuration of the query.
 */
public interface DataSet
{
  /**
   * The VERSION constant is a version marker, registered with ModuleVersion when the interface is
   * first initialized.
   */
  String VERSION = ModuleVersion.register( "$Id$" );

  /**
   * The from method is used to set the table name for the root query.
   * @param tableName string name of the document type to get data from
   * @return DataSet The data set instance ready for development and configuration of the query.
   */
  public DataSet from( String tableName );

  /** Joins this data set with another data set. */
  public DataSet join( DataSet secondDataSet );

  /** Adds a filter condition to this data definition. */
  public DataSet where( FilterConditionExpression filterCondition );

  /** Adds an ordering expression to this data definition. */
  public DataSet orderBy( OrderExpression expression );

  /**
   * This method is used to retrieve the details of a query for generation into CQL.
   * @return A CassandraQueryDefinition whose content fully describe the state of this dataset
   */
  public CassandraQueryDefinition toDefinition();

  /**
   * This method retrieves the root of the dataset's FilterExpression model.
   *
   * @return the root of the model filter expressions
   */
  public ExpressionRoot getRoot();
}
