/*
 * Supplies the when-rule settings to the shared IL packaging in the parent class: the When aspect,
 * pyBlockName as the database key property and the when-rule object class. Its constructors pass
 * everything upward unchanged.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging.il;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.platform.executionengine.runtime.Aspect;

public class WhenRulePackager extends ILPackager
{
  private static final String VERSION = ModuleVersion.register("$Id:$");
  public static final String PX_OBJCLASS_WHEN = "Rule-Obj-When";
  public static final String PY_BLOCK_NAME = "pyBlockName";

  public WhenRulePackager(String ruleName, String className, ILPackagingContext ilPackagingContext)
  {
    super(ruleName,className,ilPackagingContext);
  }

  /**
   * Package-private form that lets code in this package pass the thread explicitly.
   */
  WhenRulePackager(IPRThread thread, String ruleName, String className,ILPackagingContext ilPackagingContext)
  {
    super(thread,ruleName, className, ilPackagingContext);
  }

  @Override
  protected Aspect getAspect()
  {
    return Aspect.When;
  }

  @Override
  protected String getDBKeyName()
  {
    return PY_BLOCK_NAME;
  }

  @Override
  protected String getPxObjClassName()
  {
    return PX_OBJCLASS_WHEN;
  }
}
