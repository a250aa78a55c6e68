/*
 * Answers, for a leaf class and property, whether a declare expression applies, and returns an
 * evaluator for it. It builds a virtual rule key from the property name and asks the virtual
 * table's rule-specific API whether the expression exists for that class. If it does, it returns a
 * lambda that hands evaluation to DeclareExpressionUtils.runExpression.
 */
package com.lanritec.platform.executionengine.declare.autochain.internal;

import com.google.inject.Inject;
import com.lanritec.belvarex.exec.external.declare.autochain.DeclarativeCache;
import com.lanritec.belvarex.exec.external.declare.autochain.ExpressionEvaluator;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.platform.executionengine.vtable.VirtualTable;
import com.lanritec.platform.executionengine.vtable.key.VirtualRuleKey;
import com.lanritec.platform.executionengine.vtable.key.VirtualRuleKeyFactory;
import com.lanritec.platform.executionengine.vtable.rulespecificapi.RDEVirtualTableAPI;

public class DeclarativeCacheImpl implements DeclarativeCache {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final DeclareExpressionUtils mExpressionUtils;
  private final VirtualRuleKeyFactory mVirtualRuleKeyFactory;
  private final VirtualTable mVirtualTable;

  @Inject
  public DeclarativeCacheImpl(DeclareExpressionUtils declareExpressionUtils,
      VirtualRuleKeyFactory aKeyFactory, VirtualTable aVirtualTable) {
    mExpressionUtils = declareExpressionUtils;
    mVirtualRuleKeyFactory = aKeyFactory;
    mVirtualTable = aVirtualTable;
  }

  @Override
  public ExpressionEvaluator getExpressionEvaluator(String leafClass, String leafPropName) {
    // Without a thread bound to the current context there is nothing to look up against, so the
    // no-op evaluator is returned.
    IPRThread thread = (IPRThread) ThreadContainer.get();

    if (thread == null) {
      return ExpressionEvaluator.EMPTY;
    }

    // This check comes before any rule lookup, so pxListSubscript always gets its dedicated
    // evaluator.
    if (leafPropName.equals("pxListSubscript")) {
      return ExpressionEvaluator.PXLISTSUBSCRIPT;
    }

    VirtualRuleKey ruleKey = mVirtualRuleKeyFactory.acquireForExpressions(leafPropName);
    boolean doesExpressionExist = false;
    RDEVirtualTableAPI ruleSpecificAPI =
            (RDEVirtualTableAPI) mVirtualTable.getRuleSpecificAPI(ruleKey);
    doesExpressionExist =
            ruleSpecificAPI.doesExpressionExist((IExecutable) thread.getPublicAPI(), ruleKey, leafClass, leafPropName);
    if (doesExpressionExist) {
      // The rule key is captured here, but the thread is read again when the evaluator runs; the
      // leafProp argument is not passed on.
      return (aPageInternal, leafProp, aScalar) ->
          mExpressionUtils.runExpression(aPageInternal, (IPRThread) ThreadContainer.get(), aScalar, ruleKey);
    }

    return ExpressionEvaluator.EMPTY;
  }
}
