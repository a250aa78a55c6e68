package com.lanritec.belvarex.priv.services.jsr94;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;
import java.util.List;

import javax.rules.ObjectFilter;

/**
 * Static helper that applies a JSR 94 ObjectFilter to a list and returns the surviving elements in
 * their original order.
 */
public class FilterHelper
    {
  /**
   * Copyright statement for FilterHelper.java.
   */
  public final static String COPYRIGHT =
    "Copyright (c) 2003  Example Vendor";

  /** Identification tag for this class.
   */
  public final static String VERSION =
    ModuleVersion.register("$Id: FilterHelper.java,v 1.1 2006/05/01 20:46:40 user2 Exp $");

  /** Cached class object used to create the log. */
  static Class filterHelperClass;

  /** The log for this class. */
  private static final LogHelper oLog =
    new LogHelper(filterHelperClass == null
                  ? (filterHelperClass = classForName("com.lanritec.belvarex.priv.services.jsr94.FilterHelper"))
                  : filterHelperClass);

	/**
	 * Returns a new list, so the input list is never modified. An empty input gives an empty
	 * result. A null list or filter throws IllegalArgumentException after logging an error.
	 */
	public static List filter(List aObjects, ObjectFilter aFilter)
	{
      if (oLog.isDebugEnabled()) oLog.debug("filter() - Start");

    // throw exception if any argument is null
    if(aObjects == null || aFilter == null)
    {
      oLog.error("filter() - Argument passed can't be null");
      throw new IllegalArgumentException();
    }

    // create list to hold filtered objects
    List objList = new ArrayList();

    // keep each object the filter does not reject
    int size = aObjects.size();
		for (int i = 0; i < size; i++)
		{
      // The filter's return value only decides whether the object is kept; it is never added to
      // the result.
      Object obj = aFilter.filter(aObjects.get(i));
      if(obj != null)
      {
        // The original element is added, not the value returned by the filter. Elements whose
        // filtered value is null are dropped.
        objList.add(aObjects.get(i));
      }
		}
    if (oLog.isDebugEnabled()) oLog.debug("filter() - End");

		return objList;
	}
	
  /** Class-loading helper for the log field initializer above.
   */
  static Class classForName(String pClassName)
  {
    try {
      return Class.forName(pClassName);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
