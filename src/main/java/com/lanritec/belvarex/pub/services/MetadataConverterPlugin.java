package com.lanritec.belvarex.pub.services;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Writer;
import java.util.HashMap;
import java.util.List;

/**
 * <p>Defines the interface for plug-ins
 * that perform metadata conversions in
 * conjunction with Pega rules</p>
 */
public interface MetadataConverterPlugin {

    /**
     * Interface fields are implicitly static and final, so this registration runs once when the
     * interface is initialized.
     */
    public static final String VERSION = ModuleVersion.register("$Id: MetadataConverterPlugin.java 0 2019-10-10 14:59:56Z - $");

    public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";

  /**
   * Pass the PRAPI handle.
   *
   * @param pAPIHandle the PRAPI handle
   */
  public void  setPRAPIHandle(Object pAPIHandle);

  /**
   * Accepts a HashMap of initialized parameters and other parameters,
   * and sets up the plug-in for the conversion.
   *
   * @param pParameterMap
   * @throws Exception
   */
  public void addParameters(HashMap pParameterMap) throws Exception;

  /**
   * Add a specific lookup parameter
   *
   * @param ParameterName
   * @param ParameterValues
   */
  public void addLookupParameter(String ParameterName, List ParameterValues) throws Exception;

  /**
   * Perform a conversion of metadata, writing the result to the destination.
   *
   * @param ParameterMap the parameters for the conversion.
   * @param pDestination a destination for writing.
   */
  public void convert(HashMap ParameterMap, Writer pDestination) throws Exception;

  /**
   * Return the descriptions of the init parameters
   *
   * @return HashMap
   */
  public HashMap getInitParameterDescriptions();

  /**
   * Return the friendly names of the init parameters
   *
   * @return HashMap
   */
  public HashMap getInitParameterFriendlyNames();

  /**
   * Return the lookup parameter names
   *
   * @return String[]
   */
  public String[] getLookupParameters();

  /**
   * Return the description for a lookup parameter
   *
   * @return String
   */
  public String getLookupParameterDescription(String tLookupParameterName) throws Exception;

  /**
   * Return the descriptions of the processing parameters
   * @return HashMap
   */
  public HashMap getProcessingParameterDescriptions();

  /**
   * Return the friendly names of the processing parameters
   * @return HashMap
   */
  public HashMap getProcessingParameterFriendlyNames();

  /**
   * Return a list of acceptable values for a given lookup parameter
   *
   * @return List
   */
  public List getLookupParameterValues(String pLookupParameterName) throws Exception;

  /**
   * Return info on the plug-in
   *
   * @return String
   */
  public String getPluginInfo();

  /**
   * Return target data format
   *
   * @return String
   */
  public String getTargetFormat();

  /**
   * Return whether a lookup parameter can have multiple values
   *
   * @return boolean
   */
  public boolean LookupParameterHasMultipleValues(String pLookupParameterName) throws Exception;

  /**
   * Return whether additional processing parameters are required.
   *
   * @return boolean
   */
  public boolean moreProcessingParameters(HashMap pAdditionalParameters) throws Exception;

  /**
   * Return the names of all required initialization parameters.
   *
   * @return List
   */
  public List getRequiredInitParameters();

  /**
   * Return the names of all required parameters for connector processing.
   *
   * @return List
   */
  public List getRequiredProcessingParameters();

  /**
   * Return the text of the instructions for a plugin step given a stepname.
   *
   * @return String
   */
  public String getInstructions(String pStepName) throws Exception;

  /**
   * Return the help URI for a plugin step given a stepname.
   *
   * @return String
   */
  public String getHelpURI(String pStepName) throws Exception;

  /**
   * Return the 508 markup alternatives for the hashmap parameters, indexed by tag, which is any string.
   * Returns a blank element for no 508 markup.
   * @return HashMap
   */
  public HashMap getInitialParameterAlternativeMarkup();

  /**
   * Return the 508 markup alternatives for the hashmap parameters, indexed by tag, which is any string.
   * Returns a blank element for no 508 markup.
   * @return HashMap
   */
  public HashMap getProcessingParameterAlternativeMarkup();

  /**
   * Return the default values for init parameters.
   *
   * @return HashMap
   */
  public HashMap getInitialParameterDefaultValues();

  /**
   * Return the default values for processing parameters.
   *
   * @return HashMap
   */
  public HashMap getProcessingParameterDefaultValues();
}
