/*
 * Contract for running a generated query of type S against content T, where results reach the
 * caller only through the supplied output R.
 */
package com.lanritec.belvarex.data.external.query;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRThread;

public interface QueryExecutor<T, S, R>
{
  public static final String VERSION = ModuleVersion
      .register("$Id: QueryExecutor.java 88335 2014-05-02 06:08:57Z DeveloperOne $");
  
  
  public void executeQuery(S query, T content, R output, PRThread thread);

}
