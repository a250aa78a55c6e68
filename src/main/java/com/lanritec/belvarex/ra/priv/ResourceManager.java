package com.lanritec.belvarex.ra.priv;

import java.util.Map;

import javax.resource.ResourceException;
import javax.resource.cci.Record;

/**
 * Interface for resources launched by the adapter.
 */
public interface ResourceManager
{
  public static final String VERSION = "$Id: ResourceManager.java 0 2024-03-15 20:42:05Z - $";

  /**
   * Invokes a specific method on this resource
   * @param aFunction
   *        name of action to be performed on resource
   * @param aParams
   *        Map of input parameters required by the specified function
   * @return Record
   *        Record of any values returned by the function call
   * @exception ResourceException
   *        throws exception if error occurs
   */
  public Record invoke(String aFunction, Map aParams) throws ResourceException;

  /**
   * Cleanup method that releases the resource
   * @exception ResourceException
   */
  public void cleanup() throws ResourceException;
}
