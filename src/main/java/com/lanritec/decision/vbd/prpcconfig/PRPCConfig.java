package com.lanritec.decision.vbd.prpcconfig;

import com.google.common.collect.ImmutableSet;
import com.lanritec.decision.dsm.ih.IHConfig;

/**
 * An interface used by the VBD client and server to read PRPC configuration settings.
 */
public interface PRPCConfig {

  /**
   * Identify if some dataset name value is valid within PRPC.
   *
   * @param datasetName the name to evaluate
   * @return true is the dataset name is not blank and is a known dataset in PRPC
   * @throws PRPCConfigException an exception if unable to determine if value is valid
   */
  boolean isValidDataSet(String datasetName) throws PRPCConfigException;

  /**
   * Return a list of all valid data sets for VBD.
   * 
   * @return a static immutable set - will not reflect any later changes to the available data sets
   * @throws PRPCConfigException an exception if unable to determine if value is valid
   */
  ImmutableSet<String> getValidDataSets() throws PRPCConfigException;

  /**
   * Return a list of all valid data sets for VBD, as filtered by supplied prefixes. If none are supplied, same as
   * getValidDataSets().
   * 
   * @param prefixFilters the prefixes used to filter data sets
   * @return a static immutable set filtered on the prefixes provided - will not reflect any later changes to the
   *         available data sets
   * @throws PRPCConfigException an exception if unable to determine if value is valid
   */
  ImmutableSet<String> getValidDataSets(String... prefixFilters) throws PRPCConfigException;

  /**
   * Return the mapping of raw IH columns to PRPC application attributes configured in PRPC.
   * 
   * @return an instance providing transformation capability between raw and application attributes
   * @throws PRPCConfigException an exception if unable to get the attribute mapping
   */
  AppAttributeMapping getAppAttributeMapping() throws PRPCConfigException;

  /**
   * Return the application attribute to raw column mapping for system measurements.
   * 
   * @return an instance for transforming system measurements between PRPC and IH attribute names
   * @throws PRPCConfigException an exception if unable to get the attribute mapping
   */
  AppAttributeMapping getSystemAppAttributeMapping() throws PRPCConfigException;

  /**
   * Return the names (raw and app) of all system measurements. Used to identify system-defined measurements so they
   * can be ignored by client code in certain cases.
   * 
   * @return the set of raw measurement names which should be ignored by the client
   * @throws PRPCConfigException an exception if unable to get the system measurements
   */
  ImmutableSet<String> getSystemMeasurements() throws PRPCConfigException;

  /**
   * Return Interaction History configuration settings. This provides connection information (server, etc) along with
   * other configuration settings related to data storage (retention, etc).
   * 
   * @return an instance providing IH configuration settings
   * @throws PRPCConfigException an exception if unable to get the IH configuration
   * @deprecated use {@link #getDataSetProperties(DataSetPropertyListener)} as it is IHConfig agnostic
   */
  @Deprecated
  IHConfig getIHConfig() throws PRPCConfigException;

  /**
   * Call the listener for each configuration property that is used for the VBD data set. This method is the recommended
   * means of reading data set configuration properties because... 1) the implementation is IHConfig agnostic - it could
   * be using another type of data storage 2) it performs potentially expensive lookups once, not in the listener
   * 
   * @param listener the listener to receive property name/value for each relevant property configured for the VBD data
   *        set
   * @throws PRPCConfigException an exception if unable to complete retrieving the properties
   */
  void getDataSetProperties(DataSetPropertyListener listener) throws PRPCConfigException;

  /**
   * Interface used to pass to {@link PRPCConfig#getDataSetProperties(DataSetPropertyListener)} when getting the
   * properties that will be used to configure the data set.
   */
  public interface DataSetPropertyListener {
    /**
     * Called once for each relevant property with its name and value. Expensive lookups are done
     * before these calls, so the listener should not repeat them.
     */
    void apply(String propertyName, String value);
  }

}
