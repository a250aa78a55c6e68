/*
 * Sets PartitionID on the primary page to the day value the engine derives from SnapshotTime,
 * stored as a string. perform picks lenient or strict handling from the bAllowMissingProperties
 * parameter and resolves the target. It then reads SnapshotTime as a BigDecimal, calls the day
 * method, and writes and optionally validates the result. Strict-mode chaining failures and stale
 * or parentless references end the step without throwing, an indeterminate result caused by an
 * invalid value becomes a page message, and runtime or security failures during input processing
 * become constraint messages on the target. Queries and trace data are built once in the static
 * block.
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

public class ra_action__partitionid__67e19d575a091c5d43d8238bb6f05252
  extends AbstractFUASupport
  implements Activity, FUASupport, FUAReusable
{
  private static final LogHelper oLog;

  /**
   * The constructor and reuse share one initialiser, so a reused instance starts exactly like a
   * new one.
   */
  public ra_action__partitionid__67e19d575a091c5d43d8238bb6f05252(PegaAPI aContext)
  {
    cleanForReuse(aContext);
  }

  public void perform()
  {
    String propertyName;
    // An absent parameter page, a missing value or an empty string all leave lenient mode on; only
    // a non-empty value that interpretBoolean reads as false selects strict mode.
    String allowMissingPropertiesString = this.tools.getParameterPage() != null ? this.tools.getParamValue("bAllowMissingProperties") : null;
    boolean allowMissingProperties = true;
    if ((allowMissingPropertiesString != null) && (allowMissingPropertiesString.length() > 0))
      allowMissingProperties = this.tools.interpretBoolean(allowMissingPropertiesString);
    // Every query below resolves against this page.
    this.myStepPage = this.tools.getPrimaryPage();
    ClipboardProperty currentProperty = null;
    boolean evaluationResult = false;
    try
    {
      ClipboardProperty targetProperty = partitionIdQuery.resolve(this.tools, this.myStepPage);
      currentProperty = targetProperty;

      // Set before evaluation so the inference engine knows which property the current computation
      // writes.
      this.tools.getInfEngUtils().setCurrentTargetProperty(currentProperty);

      // Saved for strict mode. It is put back when the evaluation ends.
      boolean originalBackwardChaining = this.pega.isBackwardChaining();
      // Only strict mode changes backward chaining; lenient mode leaves the engine's setting
      // untouched.
      if (!allowMissingProperties)
        this.pega.setBackwardChaining(true);
      try
      {
        if (!evaluationResult)
        {
          if (this.pega.isTraceEnabled("Declare Expression", oTraceInfo))
            this.pega.logTraceEvent("Declare Expression", "Expression", null, oTraceInfo, "RULE-DECLARE-EXPRESSIONS PEGAAES-DATA-DBACTIVITY .PARTITIONID! #20210617T022320.349 GMT", "@day(.SnapshotTime)", false, this.myStepPage, null, null);
          if (oLog.isDebugEnabled()) {
            oLog.debug("@day(.SnapshotTime)");
          }
          BigDecimal snapshotTime = snapshotTimeQuery.resolveToBigDecimal(this.tools, this.myStepPage, 'M');

          // .PartitionID = @day(.SnapshotTime)
          Integer day = (Integer)this.pega.resolveMethodCall("day--(BigDecimal)", "day", null, null, new Object[] { snapshotTime });
          // For example, a day of 5 is stored as the text "5", with no padding.
          String dayValue = Integer.toString(day.intValue());

          currentProperty.setValue(dayValue);
          // Validation is skipped only when the dynamic setting
          // declareexp/target/validation/disable reads "true", ignoring case; null or other text
          // keeps it on.
          boolean isTargetValidationDisabled = Boolean.valueOf(this.tools.getSystemSettings().getDynamic("Pega-Engine", "declareexp/target/validation/disable")).booleanValue();

          if (!isTargetValidationDisabled) {
            oLog.debug("Declare Expression Validation Begins");
            boolean isTargetValid = this.tools.getDictionary().validate(currentProperty, false, true);
            // Failure is logged, not thrown, and the value written above is kept.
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
        // Strict mode swallows the chaining failure and returns after restoring backward chaining;
        // lenient mode rethrows it to the outer handler, which throws it again unchanged.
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

        // backoutWorst then return: the stale reference is absorbed and the caller gets no
        // exception.
        this.tools.getStepStatus().backoutWorst();
        return;
      }
      catch (NoSuchParentForReferenceException noSuchParentException)
      {
        evaluationResult = false;

        // No return here, but nothing follows the inner try, so the effect matches the stale case.
        this.tools.getStepStatus().backoutWorst();
      }
      catch (ActivityTerminateException terminateException)
      {
        evaluationResult = false;
        throw terminateException;
      }
      catch (RuntimeException innerRuntimeException)
      {
        evaluationResult = false;
        // The outer RuntimeException handler turns this into a constraint message or throws it
        // again.
        throw innerRuntimeException;
      }
      finally
      {
        // Covers the normal path and the early returns, so backward chaining is always put back in
        // strict mode.
        if (!allowMissingProperties)
          this.pega.setBackwardChaining(originalBackwardChaining);
      }
    }
    catch (InvalidValueException invalidValueException)
    {
    }
    catch (ChainingException chainingException)
    {
      // Listed before the RuntimeException handler, so chaining failures never become constraint
      // messages.
      throw chainingException;
    }
    catch (IndeterminateConditionalException indeterminateException)
    {
      Throwable cause = indeterminateException.getCause();
      // An indeterminate result is tolerated only when an InvalidValueException caused it; the
      // cause's message is added to the primary page and warn-logged, or error-logged if there is
      // no page. Other causes propagate.
      if ((cause != null) && ((cause instanceof InvalidValueException)))
      {
        ClipboardPage primaryPage = this.tools.getPrimaryPage();

        if (primaryPage != null) {
          primaryPage.addMessage("Declarative-NotExecuted\tRULE-DECLARE-EXPRESSIONS PEGAAES-DATA-DBACTIVITY .PARTITIONID! #20210617T022320.349 GMT\t" + cause.getMessage());

          if (oLog.isWarnEnabled())
            oLog.warn("Declarative-NotExecuted\tRULE-DECLARE-EXPRESSIONS PEGAAES-DATA-DBACTIVITY .PARTITIONID! #20210617T022320.349 GMT\t" + cause.getMessage(), indeterminateException);
        }
        else
        {
          oLog.error("Declarative-NotExecuted\tRULE-DECLARE-EXPRESSIONS PEGAAES-DATA-DBACTIVITY .PARTITIONID! #20210617T022320.349 GMT\t" + cause.getMessage(), indeterminateException);
        }
      }
      else
      {
        throw indeterminateException;
      }
    }
    catch (RuntimeException runtimeException)
    {
      // Three conditions must all hold to absorb the failure: a resolved target, input processing
      // in progress, and not an ArithmeticException that the inference engine ignores. For
      // instance, with ignoreArithmeticException true an ArithmeticException is rethrown; with it
      // false and input processing on, the same error is attached to PartitionID as a constraint
      // message and logged.
      if ((currentProperty == null) || (!this.pega.isInputProcessing()) || ((this.tools.getInfEngUtils().ignoreArithmeticException()) && ((runtimeException instanceof ArithmeticException))))
      {
        throw runtimeException;
      }
      String message = "ChainingException\tRule-Declare-Expressions\tPegaAES-Data-DBActivity..PartitionID.\t" + runtimeException.toString();

      this.tools.getInfEngUtils().addConstraintMessage(currentProperty, null, message, null);

      oLog.error(message, runtimeException);
    }
    catch (PRSecurityException securityException)
    {
      // Absorbed only with a resolved target during input processing; the arithmetic rule does not
      // apply here.
      if ((currentProperty == null) || (!this.pega.isInputProcessing())) {
        throw securityException;
      }

      String message = "ChainingException\tRule-Declare-Expressions\tPegaAES-Data-DBActivity..PartitionID.\t" + securityException.toString();

      this.tools.getInfEngUtils().addConstraintMessage(currentProperty, null, message, null);

      oLog.error(message, securityException);
    }
    finally
    {
      // Runs whatever the outcome, but only logs when a target was resolved.
      if ((currentProperty != null) && (oLog.isDebugEnabled()))
        oLog.debug("Result = " + this.tools.getInfEngUtils().getTargetPropertyValue(currentProperty));
    }
  }

  /**
   * Both lifecycle hooks are empty; nothing is set up per instance beyond cleanForReuse.
   */
  public void fuaInit()
  {
  }

  public void fuaDestroy()
  {
  }

  public String[] getUsedRules() {
    return oDependencies;
  }

  /**
   * Returns the static array directly; changing its contents would affect every instance.
   */
  public DependentRuleInfo[] getDependentRuleInfos()
  {
    return oDependentRuleInfos;
  }

  public static String getFUAContentHash() {
    return "b5610e938eea3675a04e81eadc5b80d3";
  }

  public String getDefinitionAppliesToClass()
  {
    return "PegaAES-Data-DBActivity";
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
   * Two entries, rule set name then version, read from oTraceInfo into a fresh array each call.
   */
  public static String[] getRuleSetForUnqualifiedVersion() {
    return new String[] { oTraceInfo.getRuleSetName(), oTraceInfo.getRuleSetVersion() };
  }

  /**
   * Must run before perform: it binds tools and pega to the caller's context and clears the step
   * page left by the previous use.
   */
  public void cleanForReuse(PegaAPI aContext) {
    this.tools = aContext;
    this.pega = aContext;
    this.myStepPage = null;
    this.pz_CurrentRuleKey = "";
  }

  static
  {
    // Logger, queries and trace info are created once when the class loads and shared by every
    // instance.
    oLog = new LogHelper("Rule_Declare_Expressions._PartitionID..PegaAES_Data_DBActivity.Action");

    snapshotTimeQuery = FUAUtil.createQueryBuilder().allowMissingPropertyException().scalarProperty("SnapshotTime").buildScalarValueQuery();

    partitionIdQuery = FUAUtil.createQueryBuilder().scalarProperty("PartitionID").buildPropertyQuery();

    allowMissingPartitionIdQuery = FUAUtil.createQueryBuilder().allowMissingPropertyException().scalarProperty("PartitionID").buildPropertyQuery();

    oTraceInfo = new RuleTraceInfo("RULE-DECLARE-EXPRESSIONS PEGAAES-DATA-DBACTIVITY .PARTITIONID! #20210617T022320.349 GMT", "PegaAES-Data-DBActivity .PartitionID ", "PegaAES", "09-01-01", "20210617T022320.349 GMT");
  }

  /**
   * Holds the primary page for the running perform call.
   */
  public ClipboardPage myStepPage = null;

  private static final ScalarValueQuery snapshotTimeQuery;

  private static final PropertyQuery partitionIdQuery;

  private static final PropertyQuery allowMissingPartitionIdQuery;

  String pz_CurrentRuleKey = "";

  private static final String[] oDependencies = { "Rule-Declare-Expressions:.PARTITIONID!" };
  private static final DependentRuleInfo[] oDependentRuleInfos = { new DependentRuleInfo(".PARTITIONID!", "Rule-Declare-Expressions", "PEGAAES-DATA-DBACTIVITY", false, "", "PegaAES", "09-01-01", "RULE-DECLARE-EXPRESSIONS PEGAAES-DATA-DBACTIVITY .PARTITIONID! #20210617T022320.349 GMT", "!.PARTITIONID!", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE", -215124822) };

  private static final RuleTraceInfo oTraceInfo;
}
