package com.lanritec.belvarex.generation.internal.assembly.antlr3;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * This is per property reference information. It acts as a data
 * carrier for getting initial state into and finished state out of
 * PRNodeReference
 */
public class PRNodeReferenceVariables
{
  /**
   * Registers this file's version string once, when the class loads.
   */
  private static final String VERSION =
          ModuleVersion.register("$Id: PRNodeReferenceVariables.java 204910 2016-07-25 03:39:47Z ChrisBlake $");

  // In rules, for a property reference the pageclass context can be implicit
  // i.e., there is no page or class context being explicitly mentioned in the
  // rule. The name of the resolved class is put here.
  private String pageClassName;

  // The class name is spelled out explicitly like in property reference such as
  // @ClassName.PropertyName.
  private boolean haveDerivedClass;

  // This flag is used to force PandC lookup in the cases where, otherwise, regular lookup
  // should happen.
  private boolean localForcePandCLookup;

  /**
   * Set and read by the reference node; this class only carries the flag.
   */
  private boolean resolvedAgainstStep;

  private boolean reportUnknownPage;

  /**
   * The flag and the count travel as a pair; the count is meaningful only while the flag is set.
   */
  private boolean bParentBasedRelativeReference;
  private int nParentBasedRelativeReference;

  //This is for page and class resolution...
  private int matchCountFromPagesAndClasses;

  /**
   * Every other field starts at its Java default: false, 0 or null.
   */
  PRNodeReferenceVariables(boolean haveDerivedClass, boolean localForcePandCLookup)
  {
    this.haveDerivedClass = haveDerivedClass;
    this.localForcePandCLookup = localForcePandCLookup;
  }

  void setHaveDerivedClass(boolean haveDerivedClass)
  {
    this.haveDerivedClass = haveDerivedClass;
  }

  boolean getHaveDerivedClass()
  {
    return haveDerivedClass;
  }

  void setLocalForcePandCLookup(boolean localForcePandCLookup)
  {
    this.localForcePandCLookup = localForcePandCLookup;
  }

  boolean getLocalForcePandCLookup()
  {
    return localForcePandCLookup;
  }

  void setResolvedAgainstStep(boolean resolvedAgainstStep)
  {
    this.resolvedAgainstStep = resolvedAgainstStep;
  }

  boolean getResolvedAgainstStep()
  {
    return resolvedAgainstStep;
  }

  void setPageClassName(String pageClassName)
  {
    this.pageClassName = pageClassName;
  }

  String getPageClassName()
  {
    return pageClassName;
  }

  void setReportUnknownPage(boolean reportUnknownPage)
  {
    this.reportUnknownPage = reportUnknownPage;
  }

  boolean getReportUnknownPage()
  {
    return reportUnknownPage;
  }

  void setBParentBasedRelativeReference(boolean bParentBasedRelativeReference)
  {
    this.bParentBasedRelativeReference = bParentBasedRelativeReference;
  }

  boolean getBParentBasedRelativeReference()
  {
    return bParentBasedRelativeReference;
  }

  void setNParentBasedRelativeReference(int nParentBasedRelativeReference)
  {
    this.nParentBasedRelativeReference = nParentBasedRelativeReference;
  }

  int getNParentBasedRelativeReference()
  {
    return nParentBasedRelativeReference;
  }

  void setMatchCountFromPagesAndClasses(int matchCountFromPagesAndClasses)
  {
    this.matchCountFromPagesAndClasses = matchCountFromPagesAndClasses;
  }

  int getMatchCountFromPagesAndClasses()
  {
    return matchCountFromPagesAndClasses;
  }

}
