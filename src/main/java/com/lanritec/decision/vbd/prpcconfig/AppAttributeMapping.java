package com.lanritec.decision.vbd.prpcconfig;

import com.lanritec.decision.vbd.client.PossibleValues;
import com.lanritec.decision.vbd.client.VBDRecord;
import com.lanritec.decision.vbd.query.Query;
import com.lanritec.decision.vbd.query.QueryResult;
import com.lanritec.decision.vbd.query.impl.GroupByLevels;

import java.io.Serializable;

/**
 * Maintain the mapping between PRPC Application attributes and IH raw names. Used to support transformation between
 * Application and IH (raw) for data set records and queries, and the alias for scores.
 */
public interface AppAttributeMapping extends Serializable {

  /**
   * Convert application attributes in an array of group by levels into their raw equivalents. If an application
   * attribute does not have a raw value mapping, its value will not be changed.
   * 
   * @param levels the group by levels to transform
   * @return the transformed levels
   */
  GroupByLevels[] convertGroupByLevelsToRaw(final GroupByLevels[] levels);

  /**
   * Convert application attributes in a {@link PossibleValues} into their raw equivalents. If an application attribute
   * does not have a raw value mapping, its value will not be changed.
   * 
   * @param inValues the possible values to transform
   * @return the transformed possible values
   */
  PossibleValues convertRawPossibleValues(PossibleValues inValues);

  /**
   * Convert raw attributes in a {@link QueryResult} into their Application equivalents. If a raw attribute does not
   * have an application mapping, its value will not be changed.
   * 
   * @param rawQueryResult the query result with "raw" attribute names
   * @return the converted query result with application attribute names
   */
  QueryResult convertRawQueryResult(QueryResult rawQueryResult);

  /**
   * Convert application attributes in a {@link Query} into their raw equivalents. If an application attribute does not
   * have a raw value mapping, its value will not be changed.
   * 
   * @param query the query to transform
   * @return the transformed query
   */
  Query convertQueryToRaw(final Query query);

  /**
   * Convert application attributes in a {@link VBDRecord} into their raw equivalents. If an application attribute does
   * not have a raw value mapping, its value will not be changed.
   * 
   * @param record the record to transform
   * @return the transformed record
   */
  VBDRecord convertVBDRecordsToRaw(final VBDRecord record);

  /**
   * Convert raw attributes in the provided {@link VBDRecord} into their application attribute names. If a raw attribute
   * does not have an app mapping, its name will not be changed.
   * 
   * @param rawRecord the record containing "raw" attribute names
   * @return the converted record
   */
  VBDRecord convertRawToVBDRecords(VBDRecord rawRecord);

  /**
   * Gives the IH column for an application property name.
   */
  String getIHColumn(String propertyName);

  /**
   * Reverse lookup: gives the application property for an IH column name.
   */
  String getAppProperty(String ihColumnName);

  /**
   * Tells whether the name is known as an application property in this mapping.
   */
  boolean containsAppProperty(String appProperty);

  /**
   * Gives the application-side names of the measurements in this mapping.
   */
  String[] getAppMeasurements();

}
