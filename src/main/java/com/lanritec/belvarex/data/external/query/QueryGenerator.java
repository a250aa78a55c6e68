package com.lanritec.belvarex.data.external.query;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRThread;

/**
 * Interface for Query Generator. Query Generator generates class/vendor specific queries from resolved content.
 * Examples of class specific - Report Instance, Dashboard rule
 * 
 * 
 */
public interface QueryGenerator<T, S>
{
  public static final String VERSION = ModuleVersion
      .register("$Id: QueryGenerator.java 88335 2014-05-02 06:08:57Z DeveloperOne $");
  
  /**
   * Content should already have passed through ContentResolver, since the query is built from
   * resolved content.
   */
  public S generateQuery(T content, PRThread thread);
}
