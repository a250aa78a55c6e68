package com.lanritec.belvarex.exec.internal.declare.infengine.cbi;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * POJO class used to hold property entries created by the Declarative Index rules.
 */

public class IndexPropertyMapEntry {

  /**
   * Immutable pair that maps a source property to a property of the index class.
   */
  private static final String VERSION = ModuleVersion.register("$Id: IndexPropertyMapEntry.java 596 2009-10-05 15:57:42Z devuser4 $");

  private final String mFromProperty;
  private final String mToProperty; 
  /**
    * Constructor
    * @param aFromProperty name of the source property
    * @param aToProperty name of the index class's destination property
    */
  public IndexPropertyMapEntry(String aFromProperty,
                               String aToProperty) 
  {
    mFromProperty = aFromProperty;
	mToProperty = aToProperty;
  }

  /**
    * Get the source property 
    * @return String containing the source property's name
    */
  public String getFromProperty(){
    return mFromProperty;
  }

  /**
    * Get the index class's property name for the destination property 
    * @return String containing the destination property's name
    */
  public String getToProperty(){
    return mToProperty;
  }
  
  public final String toString()
  {
	  return "From: " + mFromProperty + ", To: " + mToProperty; 
  }

  /**
   * Two string references are counted at field size, plus the estimated cost of each name.
   */
  int estimateSize()
  {
	  int size = 0;
	  size += PREngineProvider.getExec().getMemoryEstimator().getSizeOfField()*2; //2 pointers (Strings)
	  size += PREngineProvider.getExec().getMemoryEstimator().estimateString(mFromProperty, true, false);
	  size += PREngineProvider.getExec().getMemoryEstimator().estimateString(mToProperty, true, false);	  
	  return size;
  }

}
