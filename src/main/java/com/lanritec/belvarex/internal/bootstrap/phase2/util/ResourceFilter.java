package com.lanritec.belvarex.internal.bootstrap.phase2.util;

import java.io.Serializable;

/**
 * You can use a <code>ResourceFilter</code> to be able to skip jar entries during 
 * recording by returning <code>false</code>
 */
public interface ResourceFilter 
  extends Serializable
{
  public static final String VERSION = "$Id: ResourceFilter.java 3115 2010-02-18 15:28:50Z devuser5 $";

  /**
   * This method is used to decide whether aDescriptorRTE should be stored or not. 
   * @param aDescriptorDb   the descriptor found in the database
   * @param aDescriptorRTE  the descriptor found in the jar to record
   * @return <code>true</code> if the resource should be recorded, <code>false</code> if the resource should be skipped
   */
  public boolean doStoreResource(ResourceDescriptor aDescriptorDb, ResourceDescriptor aDescriptorRTE);
}
