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

// RULE: Rule-Declare-Expressions PegaAES-Data-DBTableUsage .PartitionID 09/01/01 - 2021-06-17T02:23:20.364000Z
public class ra_action__partitionid__6d8c347474e7f9583fbb44c802d89754 extends AbstractFUASupport implements Activity, FUASupport, FUAReusable
{
  /**
   * Logger named after the rule, the target property and the class; debug and warn output below is
   * gated on this logger's level.
   */
  private static final LogHelper oLog = new LogHelper("Rule_Declare_Expressions._PartitionID..PegaAES_Data_DBTableUsage.Action");

  public ra_action__partitionid__6d8c347474e7f9583fbb44c802d89754(PegaAPI aContext)
  {
    // We use cleanForReuse to just allow this to work nicely with FUAReusable
    cleanForReuse(aContext);
  }

  // Should always be set to the primary page
  public ClipboardPage myStepPage = null;

  String pz_CurrentRuleKey = "";
  // DECLARE: Expression for .PartitionID
  public void perform()
  {
    // The flag is read only when a parameter page exists. A null or empty value leaves the default
    // of true, so missing properties are tolerated unless a caller passes a false value.
    String pzAllowMissingPropertiesString = tools.getParameterPage() != null ? (String) tools.getParamValue("bAllowMissingProperties") : null;
    boolean pzAllowMissingProperties = true;
    if (pzAllowMissingPropertiesString != null && pzAllowMissingPropertiesString.length() > 0) {
      pzAllowMissingProperties = tools.interpretBoolean(pzAllowMissingPropertiesString);
    }

    // This is the primary page
    myStepPage = tools.getPrimaryPage();

    // The target property needs to be assigned to a variable to set it as the current target property for infengineutils
    ClipboardProperty currentProperty = null;
    boolean evaluationResult = false;
    try
    {
      // Query to find the target (will throw exceptions)
      ClipboardProperty targetProperty = partitionIdQuery.resolve(tools, myStepPage);
      // Kept outside the inner try so the outer handlers and the finally block can tell whether
      // the target was resolved: it stays null when resolve itself throws.
      currentProperty = targetProperty;
      tools.getInfEngUtils().setCurrentTargetProperty(currentProperty);

      // Make sure that during the evaluation of the expression that we have set the value of allowMissingProperty correctly
      boolean pzOriginalBCValue = pega.isBackwardChaining();
      // Backward chaining is forced on only when missing properties are refused. The prior setting
      // is kept so the ChainingException path can put it back before returning.
      if (pzAllowMissingProperties == false) {
        pega.setBackwardChaining(true);
      }
      try
      {
        // False for missing pages or property access
        if (evaluationResult == false)
        {
          // Tracing is checked per call so the event is written only when the tracer watches this
          // rule.
          if (pega.isTraceEnabled("Declare Expression", traceInfo)) {
            // Write the tracer information if the evaluation was not true
            pega.logTraceEvent("Declare Expression", "Expression", null, traceInfo, "RULE-DECLARE-EXPRESSIONS PEGAAES-DATA-DBTABLEUSAGE .PARTITIONID! #20210617T022320.364 GMT", "@day(.SnapshotTime)", false, myStepPage, null, null);
          }

          if (oLog.isDebugEnabled()) {
            oLog.debug("@day(.SnapshotTime)");
          }

          // Set StringValue directly
          String dayText = Integer.toString((Integer)pega.resolveMethodCall("day--(BigDecimal)", "day", null, null, new Object[] {snapshotTimeQuery.resolveToBigDecimal(tools, myStepPage,'M')}));
          // The day number is stored as text, for example a day result of 17 becomes "17". A
          // missing SnapshotTime is allowed by its query, so evaluation can reach here without
          // that property.
          targetProperty.setValue(dayText);

          // Declare Expression Validation starts from here
          boolean isTargetValidationDisabled = Boolean.valueOf(tools.getSystemSettings().getDynamic("Pega-Engine", "declareexp/target/validation/disable"));

          // Validation is skipped only when the dynamic setting parses as true; an absent or other
          // value leaves it on. A failed check is only logged and does not undo the value already
          // set.
          if (!isTargetValidationDisabled){
                    oLog.debug("Declare Expression Validation Begins");
                    boolean isTargetValid = tools.getDictionary().validate(targetProperty, false, true);

                if (!isTargetValid){
                    String propName = targetProperty.getName();
                    String className = targetProperty.getParentPage() != null ? targetProperty.getParentPage().getClassName() : "";

                    oLog.error(String.format(" Validation failed for property : '%s' of Class : '%s'", propName, className));
                }
          }
        }
      }
      catch (ChainingException ce)
      {
        // Chaining exception while missing properties are not allowed
        // This is failure no matter what
        evaluationResult = true;
        // When missing properties are refused, a chaining failure ends the evaluation quietly
        // after restoring backward chaining. Otherwise the exception is passed to the caller.
        if (pzAllowMissingProperties == false)
        {
          // Now reset the missing parameter and return indicating failure
          pega.setBackwardChaining(pzOriginalBCValue);
          return;
        }
        else
        {
          throw ce;
        }
      }
      catch (StalePropertyReferenceException | NoSuchParentForReferenceException e)
      {
        // Missing pages and property access failures are covered by allowMissingProperties, so need to backout the change since evaluation failed
        evaluationResult = false;
        // A stale or parentless reference rolls back the worst step status and then falls through
        // to a normal exit.
        tools.getStepStatus().backoutWorst();
      }
      catch (ActivityTerminateException ate)
      {
        // We want this one to escape
        evaluationResult = false;
        // Rethrown unchanged so activity termination always reaches the caller.
        throw ate;

      }
      catch (RuntimeException re)
      {
        evaluationResult = false;
        throw re;
      }
      finally
      {
        if (pzAllowMissingProperties == false)
          pega.setBackwardChaining(pzOriginalBCValue);
      }
    }
    catch (InvalidValueException ive)
    {
      // Fall down to normal exit
      // Nothing to do
    }
    catch (ChainingException ce)
    {
      throw ce;
    }
    catch (IndeterminateConditionalException ice)
    {
      Throwable thrCause = ice.getCause();
      // Only an InvalidValueException cause is handled here; any other cause, or none, is
      // rethrown.
      if (thrCause == null || !(thrCause instanceof InvalidValueException))
      {
        throw ice;
      }

        ClipboardPage cpPrimary = tools.getPrimaryPage();
        if (cpPrimary != null)
        {
          // The message is attached to the primary page when one exists; otherwise it can only be
          // logged, at error level.
          cpPrimary.addMessage("Declarative-NotExecuted\tRULE-DECLARE-EXPRESSIONS PEGAAES-DATA-DBTABLEUSAGE .PARTITIONID! #20210617T022320.364 GMT"
            + "\t" + thrCause.getMessage());
          if (oLog.isWarnEnabled())
          {
            oLog.warn("Declarative-NotExecuted\tRULE-DECLARE-EXPRESSIONS PEGAAES-DATA-DBTABLEUSAGE .PARTITIONID! #20210617T022320.364 GMT" + "\t"
              + thrCause.getMessage(), ice);
          }
        }
        else
        {
          oLog.error("Declarative-NotExecuted\tRULE-DECLARE-EXPRESSIONS PEGAAES-DATA-DBTABLEUSAGE .PARTITIONID! #20210617T022320.364 GMT" + "\t"
            + thrCause.getMessage(), ice);
        }

        // Returning here keeps the indeterminate condition from propagating once it has been
        // reported.
        return;
      }
    catch (RuntimeException re)
    {
      // Declarative exception -- log and move on if in InputProcessing
      if (currentProperty != null && pega.isInputProcessing() && !(tools.getInfEngUtils().ignoreArithmeticException() && re instanceof ArithmeticException))
      {
        String message = "ChainingException\tRule-Declare-Expressions\tPegaAES-Data-DBTableUsage..PartitionID.\t" + re.toString();
        tools.getInfEngUtils().addConstraintMessage(currentProperty,null, message, null);
        oLog.error(message,re);
      }
      else
      {
        throw re;
      }
    }
    catch (PRSecurityException se)
    {
      // Declarative exception -- log and move on if in InputProcessing
      if (currentProperty != null && pega.isInputProcessing())
      {
        String message = "ChainingException\tRule-Declare-Expressions\tPegaAES-Data-DBTableUsage..PartitionID.\t" + se.toString();
        tools.getInfEngUtils().addConstraintMessage(currentProperty,null, message, null);
        oLog.error(message,se);
      }
      else
      {
        throw se;
      }
    }
    finally
    {
      // Without a resolved target there is no value to report.
      if (currentProperty != null)
      {
        if (oLog.isDebugEnabled())
        {
          oLog.debug("Result = " + tools.getInfEngUtils().getTargetPropertyValue(currentProperty));
        }
      }
    }
  }

  @Override
  public void fuaInit()
  {
    // Perform reusable initialization
  }
  @Override
  public void fuaDestroy()
  {
    // Perform reusable destruction
  }

  private static final String[] oDependencies =
  {
    "Rule-Declare-Expressions:.PARTITIONID!"
  };

  @Override
  public String[] getUsedRules()
  {
    // The same shared array is returned on every call.
    return oDependencies;
  }

  private static final DependentRuleInfo[] oDependentRuleInfos =
  {
      new DependentRuleInfo(".PARTITIONID!","Rule-Declare-Expressions","PEGAAES-DATA-DBTABLEUSAGE",false,"","PegaAES","09-01-01",
          "RULE-DECLARE-EXPRESSIONS PEGAAES-DATA-DBTABLEUSAGE .PARTITIONID! #20210617T022320.364 GMT","!.PARTITIONID!",
        true,false,"ABSOLUTE_ULTIMATE_STEP_PAGE",1857879532)
  };

  @Override
  public DependentRuleInfo[] getDependentRuleInfos()
  {
    return oDependentRuleInfos;
  }
  // Returns a hash identifying the complete content of this FUA.
  public static String getFUAContentHash()
  {
    return "4290ddd300f986441182f6b0ce0b6edc";
  }
  @Override
  public String getDefinitionAppliesToClass()
  {
    return "PegaAES-Data-DBTableUsage";
  }
  @Override
  public String getAspect()
  {
    return "Action";
  }
  @Override
  public RuleTraceInfo getTraceInfoForUnqualifiedVersion()
  {
    return traceInfo;
  }
  // Returns the ruleset name and version for use by UnqualifiedVersion Activities that reference this rule.
  public static String[] getRuleSetForUnqualifiedVersion()
  {
    return new String[] { traceInfo.getRuleSetName(), traceInfo.getRuleSetVersion() };
  }
  @Override
  public void cleanForReuse(PegaAPI aContext)
  {
    // Both references point at the same context; this runs from the constructor and on each reuse
    // so no page from an earlier use is kept.
    tools = aContext;
    pega = aContext;

    // Clear the step page
    myStepPage = null;

    pz_CurrentRuleKey = "";
  }

  /**
   * Static queries are shared by all instances and built once.
   */
  private static final ScalarValueQuery snapshotTimeQuery = FUAUtil.createQueryBuilder().allowMissingPropertyException().scalarProperty("SnapshotTime").buildScalarValueQuery();
  private static final PropertyQuery partitionIdQuery = FUAUtil.createQueryBuilder().scalarProperty("PartitionID").buildPropertyQuery();
  private static final PropertyQuery missingAllowedPartitionIdQuery = FUAUtil.createQueryBuilder().allowMissingPropertyException().scalarProperty("PartitionID").buildPropertyQuery();
  private static final RuleTraceInfo traceInfo = new RuleTraceInfo("RULE-DECLARE-EXPRESSIONS PEGAAES-DATA-DBTABLEUSAGE .PARTITIONID! #20210617T022320.364 GMT","PegaAES-Data-DBTableUsage .PartitionID ","PegaAES","09-01-01","20210617T022320.364 GMT");
}
