/*
 * Runs a declare expression rule on a page by dispatching it through the RuleDispatcher as an
 * Action aspect with STEP_AND_PRIMARY stack behaviour, passing the page's class name and the
 * target scalar. runExpression is the entry point used by the evaluators returned from
 * DeclarativeCacheImpl, and dispatch failures are either rethrown, recorded as page messages or
 * wrapped.
 */
package com.lanritec.platform.executionengine.declare.autochain.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.PRInterruptedException;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.generator.RuleNotFoundException;
import com.lanritec.belvarex.pub.generator.UnresolvedAssemblyError;
import com.lanritec.belvarex.pub.infengine.ChainingException;
import com.lanritec.belvarex.pub.runtime.IndeterminateConditionalException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.platform.clipboard.property.Scalar;
import com.lanritec.platform.executionengine.runtime.Aspect;
import com.lanritec.platform.executionengine.runtime.RuleDispatcher;
import com.lanritec.platform.executionengine.runtime.RuleHandle;

import javax.inject.Inject;

public class DeclareExpressionUtils {

  private static final String VERSION = ModuleVersion.register("$Id:$");
  private final RuleDispatcher ruleDispatcher;

  @Inject
  public DeclareExpressionUtils(RuleDispatcher aRuleDispatcher) {
    ruleDispatcher = aRuleDispatcher;
  }

  public void runExpression(ClipboardPage aPrimaryPage, IPRThread aThread, Scalar aScalar,
      RuleHandle ruleKey) {
    // A thread with no public API cannot dispatch, so the expression is skipped silently.
    PegaAPI tools = (PegaAPI) aThread.getPublicAPI();
    if (tools == null) {
      return;
    }

    runExpressionWithDispatcher(aPrimaryPage, tools, aScalar, ruleKey);
  }

  private void runExpressionWithDispatcher(ClipboardPage aPrimaryPage, PegaAPI tools,
      Scalar aScalar, RuleHandle ruleKey) {
    try {
      final String className = aPrimaryPage.getClassName();

      // The thread's current parameter page is reused; when it is null, a fresh empty one is
      // passed instead.
      ruleDispatcher.invokeExpression(
          (com.lanritec.platform.executionengine.runtime.Runtime) tools,
          ruleKey,
          aPrimaryPage,
          tools.getParameterPage() == null ? new ParameterPage() : tools.getParameterPage(),
          Aspect.Action,
          RuleDispatcher.StackBehavior.STEP_AND_PRIMARY,
          className,
          aScalar);
    } catch (ChainingException
        | IndeterminateConditionalException
        | PRInterruptedException
        | UnresolvedAssemblyError
        | RuleNotFoundException e) {
      // These exceptions must be unchecked, since they are rethrown without a throws clause, and
      // would otherwise fall into the branches below. Rethrowing them here keeps them unwrapped
      // and never turns them into page messages.
      throw e;
    } catch (RuntimeException re) {
      /*
       * Exception is thrown only if not in input processing mode;
       * otherwise it is recorded as a message on the primary page.
       */
      if (!tools.isInputProcessing()) throw re;
      // During input processing the failure becomes a message on the primary page, and the method
      // returns normally.
      aPrimaryPage.addMessage(re.toString());
    } catch (Throwable t) {
      // Anything else, such as other Errors, is wrapped with the page reference and rule key for
      // context.
      throw new PRRuntimeException(
          "Error occurred while executing backward chaining on page '"
              + aPrimaryPage.getReference()
              + "', using rule: "
              + ruleKey.toString(),
          t);
    }
  }

}
