package com.lanritec.belvarex.data.external.query;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Interface for Execution Components. Execution Components includes - QueryGenerator, QueryExecutor and ContentResolver
 * 
 */
public interface ExecutionComponents<T, S, R>
{
  public static final String VERSION = ModuleVersion
      .register("$Id: ExecutionComponents.java 88335 2014-05-02 06:08:57Z DeveloperOne $");
  
  /**
   * The three getters share T so that resolved content flows from resolver to generator to
   * executor without conversion.
   */
  public ContentResolver<T> getContentResolver();
  
  public QueryGenerator<T, S> getQueryGenerator();
  
  public QueryExecutor<T, S, R> getQueryExecutor();
  

}
