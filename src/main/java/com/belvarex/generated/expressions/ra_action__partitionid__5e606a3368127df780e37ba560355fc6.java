/*
 * Computes the PartitionID property of the primary page from its AggregateDateTime property and
 * stores the result as text. perform reads the optional bAllowMissingProperties parameter and
 * resolves the target. It passes the date-time as a BigDecimal to the engine's day method, writes
 * the returned integer and optionally validates it. Failures are sorted by exception type: some
 * end the step quietly, some back out the step status, some become constraint messages on the
 * target during input processing, and the rest propagate. cleanForReuse must run before perform so
 * tools, pega and the step page match the current context.
 */
package com.belvarex.generated.expressions;

import com.lanritec.belvarex.priv.AbstractFUASupport;
import com.lanritec.belvarex.priv.FUAUtil;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.generator.DependentRuleInfo;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidValueException;
import com.lanritec.belvarex.pub.clipboard.NoSuchParentForReferenceException;
import com.lanritec.belvarex.pub.clipboard.StalePropertyReferenceException;
import com.lanritec.belvarex.pub.context.PRSecurityException;
import com.lanritec.belvarex.pub.infengine.ChainingException;
import com.lanritec.belvarex.pub.runtime.Activity;
import com.lanritec.belvarex.pub.runtime.ActivityTerminateException;
import com.lanritec.belvarex.pub.runtime.FUAReusable;
import com.lanritec.belvarex.pub.runtime.FUASupport;
import com.lanritec.belvarex.pub.runtime.IndeterminateConditionalException;
import com.lanritec.platform.clipboard.query.PropertyQuery;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;
import com.lanritec.ibm.icu.math.BigDecimal;

public class ra_action__partitionid__5e606a3368127df780e37ba560355fc6
  extends AbstractFUASupport
  implements Activity, FUASupport, FUAReusable
{
  private static final LogHelper oLog;

  public ra_action__partitionid__5e606a3368127df780e37ba560355fc6(PegaAPI aContext)
  {
    cleanForReuse(aContext);
  }

  public void perform()
  {
    String propertyName;
    // With no parameter page or an empty value, allowMissingProperties stays true; a non-empty
    // value goes through interpretBoolean, and a false result turns on the strict mode below.
    String allowMissingPropertiesString = this.tools.getParameterPage() != null ? this.tools.getParamValue("bAllowMissingProperties") : null;
    boolean allowMissingProperties = true;
    if ((allowMissingPropertiesString != null) && (allowMissingPropertiesString.length() > 0))
      allowMissingProperties = this.tools.interpretBoolean(allowMissingPropertiesString);
    this.myStepPage = this.tools.getPrimaryPage();
    ClipboardProperty currentProperty = null;
    boolean evaluationResult = false;
    try
    {
      ClipboardProperty targetProperty = partitionIdQuery.resolve(this.tools, this.myStepPage);
      currentProperty = targetProperty;

      // The target is registered with the inference engine before anything is computed, so later
      // handlers and the final debug line report on the same property.
      this.tools.getInfEngUtils().setCurrentTargetProperty(currentProperty);

      // The prior setting is kept so the strict mode below can be restored when the
      // evaluation ends.
      boolean originalBackwardChaining = this.pega.isBackwardChaining();
      // Strict mode forces backward chaining on; the finally block below restores the saved
      // setting on every way out of the inner try.
      if (!allowMissingProperties)
        this.pega.setBackwardChaining(true);
      try
      {
        if (!evaluationResult)
        {
          // The trace event is only built when a tracer is watching this rule.
          if (this.pega.isTraceEnabled("Declare Expression", oTraceInfo))
            this.pega.logTraceEvent("Declare Expression", "Expression", null, oTraceInfo, "RULE-DECLARE-EXPRESSIONS PEGAAES-DATA-EXCEPTIONAGGREGATE .PARTITIONID! #20210617T022320.379 GMT", "@day(.AggregateDateTime)", false, this.myStepPage, null, null);
          if (oLog.isDebugEnabled()) {
            oLog.debug("@day(.AggregateDateTime)");
          }
          BigDecimal aggregateDateTime = aggregateDateTimeQuery.resolveToBigDecimal(this.tools, this.myStepPage, 'M');

          // .PartitionID = @day(.AggregateDateTime)
          Integer day = (Integer)this.pega.resolveMethodCall("day--(BigDecimal)", "day", null, null, new Object[] { aggregateDateTime });
          // A returned 17 is written as "17"; a null return would make intValue throw, and the
          // outer RuntimeException handler then deals with it.
          String dayValue = Integer.toString(day.intValue());

          currentProperty.setValue(dayValue);
          // Boolean.valueOf gives true only for "true" in any letter case, so null or any other
          // text leaves validation on.
          boolean isTargetValidationDisabled = Boolean.valueOf(this.tools.getSystemSettings().getDynamic("Pega-Engine", "declareexp/target/validation/disable")).booleanValue();

          if (!isTargetValidationDisabled) {
            oLog.debug("Declare Expression Validation Begins");
            boolean isTargetValid = this.tools.getDictionary().validate(currentProperty, false, true);
            // A failed check is only logged; the computed value stays set and perform ends
            // normally, with "" as the class name when the property has no parent page.
            if (!isTargetValid) {
              propertyName = currentProperty.getName();
              String className = currentProperty.getParentPage() != null ? currentProperty.getParentPage().getClassName() : "";
              oLog.error(String.format(" Validation failed for property : '%s' of Class : '%s'", new Object[] { propertyName, className }));
            }
          }
        }
      }
      catch (ChainingException chainingException)
      {
        // In strict mode a chaining failure ends perform quietly once backward chaining is
        // restored; in lenient mode it is rethrown and the outer handler passes it on.
        evaluationResult = true;
        if (!allowMissingProperties) {
          this.pega.setBackwardChaining(originalBackwardChaining);
          return;
        }
        throw chainingException;
      }
      catch (StalePropertyReferenceException staleReferenceException)
      {
        evaluationResult = false;

        // A stale reference backs out the worst step status and returns, so the caller sees no
        // exception.
        this.tools.getStepStatus().backoutWorst();
        return;
      }
      catch (NoSuchParentForReferenceException noSuchParentException)
      {
        evaluationResult = false;

        // Same back-out as the stale case, but control falls through to the finally blocks rather
        // than returning.
        this.tools.getStepStatus().backoutWorst();
      }
      catch (ActivityTerminateException terminateException)
      {
        evaluationResult = false;
        throw terminateException;
      }
      catch (RuntimeException innerRuntimeException)
      {
        // Rethrown so the outer RuntimeException handler decides between throwing and recording a
        // constraint message.
        evaluationResult = false;
        throw innerRuntimeException;
      }
      finally
      {
        // Also runs on the early returns above, so strict mode never leaves backward chaining
        // changed.
        if (!allowMissingProperties)
          this.pega.setBackwardChaining(originalBackwardChaining);
      }
    }
    catch (InvalidValueException invalidValueException)
    {
    }
    catch (ChainingException chainingException)
    {
      // Caught before the general RuntimeException handler, so a chaining failure propagates
      // unchanged instead of becoming a constraint message.
      throw chainingException;
    }
    catch (IndeterminateConditionalException indeterminateException)
    {
      Throwable cause = indeterminateException.getCause();
      // Only an invalid-value cause is absorbed: the message goes on the primary page and the warn
      // log, or to the error log when no primary page exists; any other cause is rethrown.
      if ((cause != null) && ((cause instanceof InvalidValueException)))
      {
        ClipboardPage primaryPage = this.tools.getPrimaryPage();

        if (primaryPage != null) {
          primaryPage.addMessage("Declarative-NotExecuted\tRULE-DECLARE-EXPRESSIONS PEGAAES-DATA-EXCEPTIONAGGREGATE .PARTITIONID! #20210617T022320.379 GMT\t" + cause.getMessage());

          if (oLog.isWarnEnabled())
            oLog.warn("Declarative-NotExecuted\tRULE-DECLARE-EXPRESSIONS PEGAAES-DATA-EXCEPTIONAGGREGATE .PARTITIONID! #20210617T022320.379 GMT\t" + cause.getMessage(), indeterminateException);
        }
        else
        {
          oLog.error("Declarative-NotExecuted\tRULE-DECLARE-EXPRESSIONS PEGAAES-DATA-EXCEPTIONAGGREGATE .PARTITIONID! #20210617T022320.379 GMT\t" + cause.getMessage(), indeterminateException);
        }
      }
      else
      {
        throw indeterminateException;
      }
    }
    catch (RuntimeException runtimeException)
    {
      // Rethrown unless a target was resolved, input is being processed, and it is not an
      // ArithmeticException the inference engine is set to ignore. Example: an
      // IllegalStateException thrown by setValue during input processing becomes a constraint
      // message on PartitionID holding its toString text, is logged, and perform returns normally.
      if ((currentProperty == null) || (!this.pega.isInputProcessing()) || ((this.tools.getInfEngUtils().ignoreArithmeticException()) && ((runtimeException instanceof ArithmeticException))))
      {
        throw runtimeException;
      }
      String message = "ChainingException\tRule-Declare-Expressions\tPegaAES-Data-ExceptionAggregate..PartitionID.\t" + runtimeException.toString();

      this.tools.getInfEngUtils().addConstraintMessage(currentProperty, null, message, null);

      oLog.error(message, runtimeException);
    }
    catch (PRSecurityException securityException)
    {
      // Same rule as the RuntimeException handler, without the arithmetic check.
      if ((currentProperty == null) || (!this.pega.isInputProcessing())) {
        throw securityException;
      }

      String message = "ChainingException\tRule-Declare-Expressions\tPegaAES-Data-ExceptionAggregate..PartitionID.\t" + securityException.toString();

      this.tools.getInfEngUtils().addConstraintMessage(currentProperty, null, message, null);

      oLog.error(message, securityException);
    }
    finally
    {
      // currentProperty stays null if resolving the target failed, and then there is no result to
      // log.
      if ((currentProperty != null) && (oLog.isDebugEnabled()))
        oLog.debug("Result = " + this.tools.getInfEngUtils().getTargetPropertyValue(currentProperty));
    }
  }

  public void fuaInit()
  {
  }

  public void fuaDestroy()
  {
  }

  /**
   * The shared static array itself is returned, so a caller's write to it is seen by every
   * instance.
   */
  public String[] getUsedRules() {
    return oDependencies;
  }

  public DependentRuleInfo[] getDependentRuleInfos()
  {
    return oDependentRuleInfos;
  }

  public static String getFUAContentHash() {
    return "a1f59b8074b78c50e825138ee250984a";
  }

  public String getDefinitionAppliesToClass()
  {
    return "PegaAES-Data-ExceptionAggregate";
  }

  public String getAspect()
  {
    return "Action";
  }

  public RuleTraceInfo getTraceInfoForUnqualifiedVersion()
  {
    return oTraceInfo;
  }

  /**
   * A new array on each call: rule set name first, then version, both from oTraceInfo.
   */
  public static String[] getRuleSetForUnqualifiedVersion() {
    return new String[] { oTraceInfo.getRuleSetName(), oTraceInfo.getRuleSetVersion() };
  }

  /**
   * tools and pega both take the new context, and the step page is cleared until perform sets it
   * again.
   */
  public void cleanForReuse(PegaAPI aContext) {
    this.tools = aContext;
    this.pega = aContext;
    this.myStepPage = null;
    this.pz_CurrentRuleKey = "";
  }

  static
  {
    // Runs once at class load; the queries and trace info built here are shared by all instances
    // and perform calls.
    oLog = new LogHelper("Rule_Declare_Expressions._PartitionID..PegaAES_Data_ExceptionAggregate.Action");

    aggregateDateTimeQuery = FUAUtil.createQueryBuilder().allowMissingPropertyException().scalarProperty("AggregateDateTime").buildScalarValueQuery();

    partitionIdQuery = FUAUtil.createQueryBuilder().scalarProperty("PartitionID").buildPropertyQuery();

    allowMissingPartitionIdQuery = FUAUtil.createQueryBuilder().allowMissingPropertyException().scalarProperty("PartitionID").buildPropertyQuery();

    oTraceInfo = new RuleTraceInfo("RULE-DECLARE-EXPRESSIONS PEGAAES-DATA-EXCEPTIONAGGREGATE .PARTITIONID! #20210617T022320.379 GMT", "PegaAES-Data-ExceptionAggregate .PartitionID ", "PegaAES", "09-01-01", "20210617T022320.379 GMT");
  }

  public ClipboardPage myStepPage = null;

  private static final ScalarValueQuery aggregateDateTimeQuery;

  private static final PropertyQuery partitionIdQuery;

  private static final PropertyQuery allowMissingPartitionIdQuery;

  String pz_CurrentRuleKey = "";

  private static final String[] oDependencies = { "Rule-Declare-Expressions:.PARTITIONID!" };
  private static final DependentRuleInfo[] oDependentRuleInfos = { new DependentRuleInfo(".PARTITIONID!", "Rule-Declare-Expressions", "PEGAAES-DATA-EXCEPTIONAGGREGATE", false, "", "PegaAES", "09-01-01", "RULE-DECLARE-EXPRESSIONS PEGAAES-DATA-EXCEPTIONAGGREGATE .PARTITIONID! #20210617T022320.379 GMT", "!.PARTITIONID!", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE", -598379223) };

  private static final RuleTraceInfo oTraceInfo;
}
