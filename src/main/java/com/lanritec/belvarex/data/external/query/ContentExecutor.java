package com.lanritec.belvarex.data.external.query;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.runtime.ParameterPage;

/**
 * Interface for Content Executor. Content Executor converts source format(T) into another format(R).
 * 
 * 
 * 
 */
public interface ContentExecutor<T, R>
{
  /**
   * Interface constants are implicitly static and final, so this registration runs once when the
   * interface is initialised.
   */
  public static final String VERSION = ModuleVersion
      .register("$Id: ContentExecutor.java 88335 2014-05-02 06:08:57Z DeveloperOne $");
  
  /**
   * @param content
   *          input format e.g. report definition RMO in case of report definition content executor
   * @param parameterPage
   *          parameter page from clipboard, passed separately from the clipboard page.
   */
  public R execute(T content, ParameterPage parameterPage, PRThread thread);
}
