/*
 * Supplies the decision-tree settings to the IL packaging inherited from the parent class:
 * pyDecisionTreeName as the database key property, the decision-tree object class and the Decision
 * aspect. The constructors forward their arguments unchanged, so any behaviour beyond these three
 * values comes from the parent.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging.il;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.platform.executionengine.runtime.Aspect;

public class DecisionTreeRulePackager extends ILPackager
{
  private static final String VERSION = ModuleVersion.register("$Id:$");
  public static final String PY_DECISION_TREE_NAME = "pyDecisionTreeName";
  public static final String PX_OBJCLASS_DECISIONTREE = "Rule-Declare-DecisionTree";

  public DecisionTreeRulePackager(String ruleName, String className,ILPackagingContext ilPackagingContext)
  {
    super(ruleName,className,ilPackagingContext);
  }

  /**
   * Package-private, so the form that takes a thread can only be called from this package.
   */
  DecisionTreeRulePackager(IPRThread thread, String ruleName, String className,ILPackagingContext ilPackagingContext) 
  {
    super(thread,ruleName, className,ilPackagingContext);
  }

  protected String getDBKeyName()
  {
    return PY_DECISION_TREE_NAME;
  }

  protected String getPxObjClassName()
  {
    return PX_OBJCLASS_DECISIONTREE;
  }
  
  @Override
  protected Aspect getAspect()
  {
    return Aspect.Decision;
  }
}
