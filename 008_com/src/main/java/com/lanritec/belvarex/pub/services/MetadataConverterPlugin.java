package com.lanritec.belvarex.pub.services;

import java.io.Writer;
import java.util.HashMap;
import java.util.List;

/**
 *  The internal api used by a java program to integrate metadata converter plugins.
 */
public interface MetadataConverterPlugin 
{

 // Copyright information
 public static final String COPYRIGHT = 
   "Copyright (c) 2003  Pegasystems Inc.";

 // Version string for this java
 public static final String VERSION = 
   "$Id: MetadataConverterPlugin.java,v 1.13 2006/04/28 19:39:05 clinb Exp $";

 /**
  * Takes an Object so this interface needs no compile-time dependency on the API type being passed
  * in.
  */
 public void setPRAPIHandle(Object prapi);

 /**
  * Receives the per-transaction details map; a plugin may throw if required entries are missing.
  */
 public void addParameters(HashMap transactionDetails) throws Exception;

 public void addLookupParameter(String parameter, List values) throws Exception;

 /**
  * Writes converted output to the caller's writer using the same transaction details map.
  */
 public void convert(HashMap transactionDetails, Writer outputWriter) throws Exception;

 public HashMap getInitParameterDescriptions();

 public HashMap getInitParameterFriendlyNames();

 /**
  * Names returned here are the keys accepted by the other lookup-parameter methods.
  */
 public String[] getLookupParameters();

 public String getLookupParameterDescription(String lookupParameter) throws Exception;

 public HashMap getProcessingParameterDescriptions();

 public HashMap getProcessingParameterFriendlyNames();

 public List getLookupParameterValues(String lookupParameter) throws Exception;

 public String getPluginInfo();

 public String getTargetFormat();

 /**
  * Tells the caller whether getLookupParameterValues may yield more than one value to choose from.
  */
 public boolean LookupParameterHasMultipleValues(String lookupParameter) throws Exception;

 /**
  * Lets the caller keep collecting processing parameters while this returns true.
  */
 public boolean moreProcessingParameters(HashMap transactionDetails) throws Exception;

 public List getRequiredInitParameters();

 public List getRequiredProcessingParameters();

 public String getInstructions(String locale) throws Exception;

 public String getHelpURI(String locale) throws Exception;

 /**
  * Return a HashMap containing markup descriptions of initial parameters that must be shown to users. If
  * different devices or platforms require different presentation, this method can manage these differences.
  * @return - HashMap of initial parameters and their markup description, null if the parameters have no
  *           device presentation issues
  */
 public HashMap getInitialParameterAlternativeMarkup();

 /**
  * Return a HashMap containing markup descriptions of processing parameters that must be shown to users. If different
  * devices or platforms require different presentation, this method can manage these differences.
  * @return - HashMap of processing parameters and their markup description, null if the parameters have no device
  *           presentation issues
  */
 public HashMap getProcessingParameterAlternativeMarkup();

 /**
  * Maps initial parameter names to default values, in line with the description maps above.
  */
 public HashMap getInitialParameterDefaultValues();

 public HashMap getProcessingParameterDefaultValues();

}
