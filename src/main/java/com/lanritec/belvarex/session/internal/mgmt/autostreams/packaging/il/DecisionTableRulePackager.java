/*
 * Supplies the decision-table settings that the shared IL packaging in the parent class asks for:
 * the database key property, the object class name and the runtime aspect. Both constructors only
 * pass their arguments upward, so all packaging work and state live in the parent.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging.il;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.platform.executionengine.runtime.Aspect;

public class DecisionTableRulePackager extends ILPackager
{
  private static final String VERSION = ModuleVersion.register("$Id:$");
  public static final String PY_PURPOSE = "pyPurpose";
  public static final String PX_OBJCLASS_DECISIONTABLE = "Rule-Declare-DecisionTable";

  public DecisionTableRulePackager(String ruleName, String className, ILPackagingContext ilPackagingContext)
  {
    super(ruleName,className,ilPackagingContext);
  }

  /**
   * Package-private, so only code in this package can pass an explicit thread.
   */
  DecisionTableRulePackager(IPRThread thread, String ruleName, String className, ILPackagingContext ilPackagingContext)
  {
	super(thread,ruleName,className,ilPackagingContext);
  }

  protected String getDBKeyName()
  {
	return PY_PURPOSE;
  }

  protected String getPxObjClassName()
  {
	return PX_OBJCLASS_DECISIONTABLE;
   }

   @Override
   protected Aspect getAspect()
   {
	 // Decision tables report the Action aspect, while decision trees report Decision.
	 return Aspect.Action;
   }
}
