package com.lanritec.belvarex.data.external.query;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.runtime.ParameterPage;

/**
 * Interface for Content Resolver. Content Resolver resolves runtime context information on input content to be
 * executed.It resolves all runtime contexts e.g. portal, org, date etc. into final content
 * 
 * 
 * 
 */
public interface ContentResolver<T>
{
  public static final String VERSION = ModuleVersion
      .register("$Id: ContentResolver.java 88335 2014-05-02 06:08:57Z DeveloperOne $");
  
  /**
   * Returns content of the same type T, so a resolver can be chained before a QueryGenerator that
   * expects resolved input.
   */
  public T resolve(T content, ParameterPage parameterPage, PRThread thread);
  /**
   * Builds Filter for a policy class.
   */
  public String policyFilterResolver(PRThread thread,String abstractPolicyName);
}
