/*
 * RuleSourceGenerator asks isHtmlControlAssembly whether the rule is such a section, and calls
 * noteSectionCompiled only after a full compile has succeeded. The helper keeps only the class
 * loader and the virtual table client it was built with. Either may be null, and the step that
 * needs it is then skipped.
 */
package com.lanritec.belvarex.generation.internal.assembly;

import com.lanritec.belvarex.exec.external.util.PRClassLoader;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.platform.executionengine.vtable.VirtualTableClientHelper;
import com.lanritec.platform.executionengine.vtable.asm.AssemblyClassNameGenerator;

/**
 * What rule source generation does differently for sections whose controls are assembled through
 * the virtual table: such a section is compiled in full (not only syntax-checked), and once it
 * compiles, the class of that name loaded before is dropped from the class loader and the
 * virtual table is told the section changed, so its controls are assembled again from the new
 * source.
 */
public class HTMLControlAssemblyHelper
{
  private static final String VERSION = ModuleVersion.register("$Id: HTMLControlAssemblyHelper.java $");

  private static final LogHelper oLog = new LogHelper(HTMLControlAssemblyHelper.class);

  private final PRClassLoader mClassLoader;

  private final VirtualTableClientHelper mVirtualTableClientHelper;

  /**
   * @param aClassNameGenerator the virtual table's class naming; the section's class keeps the
   *          name its assembly gives it here, so it is not consulted
   */
  public HTMLControlAssemblyHelper(AssemblyClassNameGenerator aClassNameGenerator, PRClassLoader aClassLoader,
      VirtualTableClientHelper aVirtualTableClientHelper)
  {
    mClassLoader = aClassLoader;
    mVirtualTableClientHelper = aVirtualTableClientHelper;
  }

  /** True when the rule is a section whose controls the virtual table assembles. */
  public boolean isHtmlControlAssembly(IExecutable aCaller, ClipboardPage aRule)
  {
    // FUAManagerImpl decides this from the caller and the rule's pxObjClass alone.
    return FUAManagerImpl.isSectionRuleAndVtableForControlsEnabled(aCaller, aRule.getString("pxObjClass"));
  }

  /**
   * After the section compiled as the class given: the class loaded under that name before is
   * invalidated, and the virtual table drops what it assembled for the section.
   */
  public void noteSectionCompiled(ClipboardPage aRule, String aClassName)
  {
    // The old class is invalidated only when both a loader and a class name are given.
    if (mClassLoader != null && aClassName != null)
      mClassLoader.invalidate(aClassName);
    if (mVirtualTableClientHelper != null)
    {
      // The section is passed to the virtual table as these four rule properties, copied from the
      // rule page.
      HashStringMap keys = new HashStringMap();
      keys.putString("pxObjClass", aRule.getString("pxObjClass"));
      keys.putString("pyClassName", aRule.getString("pyClassName"));
      keys.putString("pyStreamName", aRule.getString("pyStreamName"));
      keys.putString("pzInsKey", aRule.getString("pzInsKey"));
      mVirtualTableClientHelper.handleSectionInvalidation(keys, true);
    }
    // The debug text is built only when debug logging is on.
    if (oLog.isDebugEnabled())
      oLog.debug("Section " + aRule.getString("pzInsKey") + " compiled as " + aClassName);
  }
}
