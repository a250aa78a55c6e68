/*
 * Declares what a scoped assembly context exposes: the declarative code generation target, page
 * context and primary page descriptor, the defined primary page and context class names, settable
 * flags for declarative invocation, declarative rule and step-page checking, and an int of debug
 * flags.
 */
package com.lanritec.belvarex.priv;

import com.lanritec.belvarex.pub.generator.CodeGenerator;
import com.lanritec.belvarex.pub.generator.PageDescriptor;

public interface ScopedAssemblyContext
{
  static final String
    VERSION          = ModuleVersion.register("$Id: ScopedAssemblyContext.java 42783 2013-01-03 21:01:16Z ChrisTaylor $");

  /**
   * Each flag is its own bit, so flags combine with OR, e.g. DF_SHOW_PARSE_TREE | DF_SHOW_TOSTRING
   * is 0x0003.
   */
  public static final int
    DF_SHOW_PARSE_TREE = 0x0001,
    DF_SHOW_TOSTRING   = 0x0002;


  public CodeGenerator getDeclarativeTarget();


  public String getDeclarativePageContext();


  public PageDescriptor getPrimaryPageDescriptor();


  public boolean isDeclarativeInvoked();


  public void setDeclarativeInvoked(boolean aValue);


  public boolean isDeclarativeRule();


  public void setDeclarativeRule(boolean aValue);


  public String getDefinedPrimaryPageClassName();


  public String getDeclarativeContextClassName();


  /**
   * Whether step pages have been checked.
   */

  public boolean isStepPageChecked();


  public void setStepPageChecked(boolean aValue);


  public boolean hasDebugFlags(int aValues);


  public void setDebugFlags(int aValues);


  public int getDebugFlags();


} /* end of interface ScopedAssemblyContext */
