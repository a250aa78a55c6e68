package com.lanritec.belvarex.data.internal.rd.querygen;

import com.lanritec.belvarex.data.internal.dictionary.ColumnCategorizer;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.model.Function;
import com.lanritec.belvarex.pub.context.PRThread;

import java.util.Map;

/**
 * The FunctionGenerator interface defines <code>getSQL</code> method
 * to generate SQL for given function
 */
public interface FunctionGenerator<T> {
  
  /**
   * Registers this interface's version string with ModuleVersion when the interface is loaded.
   */
  String VERSION = ModuleVersion.register("$Id: FunctionGenerator.java 191861 2016-05-10 08:51:47Z cdavis $");

  /** 
   * Generates SQL for given function
   * @param function - function instance to generate SQL
   * @param schema - schema of properties referenced inside this SQL
   * @param thread 
   * @param content
   * @param prefixToDecoratorMap
   * @return sql a function 
   */
  public String getSQL(Function function, String schema, PRThread thread, T content, Map<String, ColumnCategorizer.ColumnDecorator> prefixToDecoratorMap);
}
