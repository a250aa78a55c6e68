package com.lanritec.belvarex.priv.usagevalidation;

import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.Date;
import java.util.List;

/**
 * Interface class to get all select fields required from a table.
 */
public interface UsageDataRequest
{
  /**
   * Interface fields are implicitly public, static and final, so register runs once, when the
   * interface is initialized, and its result stays fixed as VERSION. The setters below impose no
   * call order, so any sequencing among setSelectFields, the date setters and the query getters is
   * decided by the implementing class.
   */
  static final String VERSION = com.lanritec.belvarex.priv.ModuleVersion.register("$Id: UsageDataRequest.java 0 2021-04-24 06:46:42Z - $");

  /**
   * Method used to add the list of fields that requires to be processed from the Table
   * @param publicApi the public API
   * @param jdbcFields jdbc name for filtering data the select field list
   * @param javaFields the fields to be added in the select query
   */
  public void setSelectFields(PublicAPI publicApi, List<String> jdbcFields, List<String> javaFields);

  /**
   * Method to get the select query for all the fields
   * @return the select query
   */
  public String getRequestQuery();

  /**
   * Method to get the report class from the Request object
   * @return the report class
   */
  public String getReportClass();

  /**
   * Get the name of the report
   * @return the name of the report
   */
  public String getReportName();
  
  /**
   * Set the name of the report
   * @param reportName the name of the report
   */
  public void setReportName(String reportName);
  
  /**
   * Get the count query
   * @return the count query
   */
  public String getCountQuery();
  
  /**
   * Set the startDate for filtering artifacts
   * @param startDate
   */
  public void setStartDate(Date startDate);
  
  /**
   * Set the endDate for filtering artifacts
   * @param endDate
   */
  public void setEndDate(Date endDate);
  
  /**
   * Get the name of the database
   * @return the name of the database
   */
  public String getDatabaseName();
  
  /**
   * Get the name of the Table
   * @return the name of the table
   */
  public String getTableName();
  
  /**
   * The method determines whether we needs to iterate every artifact to get the data from blob or not.
   * @return true if we require to process the blob for every field. else false.
   */
  public boolean requiresBlobFiltering();
}
