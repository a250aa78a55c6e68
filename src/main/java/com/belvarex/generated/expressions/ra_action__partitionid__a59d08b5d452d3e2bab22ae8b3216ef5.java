/*
 * Sets the PartitionID property of the primary page to the day derived from its SnapshotTime, for
 * the job-scheduler-info class. Each instance is bound to a context through cleanForReuse, which
 * the constructor calls and which must precede perform. perform decides from the
 * bAllowMissingProperties parameter whether to force backward chaining, resolves the target with a
 * static query, writes the day number as text, and validates the target unless a dynamic setting
 * disables it. Exceptions are then sorted by type into absorbed outcomes (a step backout, page
 * messages, constraint messages) or rethrows.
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

public class ra_action__partitionid__a59d08b5d452d3e2bab22ae8b3216ef5 extends AbstractFUASupport implements Activity, FUASupport, FUAReusable
{

  private static final LogHelper oLog = new LogHelper("Rule_Declare_Expressions._PartitionID..PegaAES_Data_JobSchedulerInfo.Action");

  public ra_action__partitionid__a59d08b5d452d3e2bab22ae8b3216ef5(PegaAPI aContext)
  {
    cleanForReuse(aContext);
  }

  public ClipboardPage myStepPage = null;
  String pz_CurrentRuleKey = "";

  public void perform()
  {

     // Check if Incomplete is to be allowed for missing properties.
     String pzAllowMissingPropertiesString = null;
     // If there is no parameter page, the parameter is never read and the default stays in force.
     if (tools.getParameterPage() != null) {
         pzAllowMissingPropertiesString = tools.getParamValue("bAllowMissingProperties");
     }
     // The default of true holds unless a non-empty parameter is interpreted as false; only then
     // does the strict mode below apply.
     boolean pzAllowMissingProperties = true;
     if ((pzAllowMissingPropertiesString != null) && (pzAllowMissingPropertiesString.length() > 0)) {
         pzAllowMissingProperties = tools.interpretBoolean(pzAllowMissingPropertiesString);
     }
     
     // The primary page is fetched fresh on each call and serves as the page for both property
     // queries.
     myStepPage = tools.getPrimaryPage();
    

    ClipboardProperty pzTargetProperty = null;

    boolean evaluationResult = false;
    try
    {
      // This query lacks allowMissingPropertyException, unlike the SnapshotTime query.
      ClipboardProperty targetProperty = partitionIdQuery.resolve(tools, myStepPage);

      // The target is kept in the outer variable so that the outer handlers can tell whether
      // resolution succeeded.
      pzTargetProperty = targetProperty;
      tools.getInfEngUtils().setCurrentTargetProperty(pzTargetProperty);

      
    // Check if Incomplete is to be allowed for missing properties.
    boolean pzOriginalBCValue = pega.isBackwardChaining();
    // In strict mode chaining is forced on; the saved original value is restored by the inner
    // finally on every path.
    if (!pzAllowMissingProperties)
         pega.setBackwardChaining(true);
    
       try
      {
        // The flag is false here, so evaluation always proceeds.
        if (!evaluationResult)
        {
          if (pega.isTraceEnabled("Declare Expression", traceInfo))
          {
            pega.logTraceEvent("Declare Expression", "Expression", null, traceInfo, "RULE-DECLARE-EXPRESSIONS PEGAAES-DATA-JOBSCHEDULERINFO .PARTITIONID! #20210617T022320.415 GMT", "@day(.SnapshotTime)", false, myStepPage, null, null);
          }

          if (oLog.isDebugEnabled())
            oLog.debug("@day(.SnapshotTime)");
          // The SnapshotTime value is resolved as a BigDecimal (mode 'M') and passed to the day
          // function, which is resolved by its signature. The Integer it returns is converted to
          // text, so 12 becomes "12".
          String pxResults = Integer.toString(((java.lang.Integer)pega.resolveMethodCall("day--(BigDecimal)", "day", null, null, new Object[] { snapshotTimeQuery.resolveToBigDecimal(tools, myStepPage, 'M') } )).intValue());
          
          targetProperty.setValue(pxResults);
          
          // Check for validation failure and capture 
          boolean bTargetValidationDisabled = Boolean.valueOf(tools.getSystemSettings().getDynamic("Pega-Engine", "declareexp/target/validation/disable"));
          if (!bTargetValidationDisabled)
          {
              oLog.debug("Declare Expression Validation Begins");
              // Invalid results are only logged with the property name and class; the stored value
              // remains and no exception follows.
              boolean isValid = tools.getDictionary().validate(targetProperty, false, true);
              if(!isValid)
              {
                String pzTargetPropName= targetProperty.getName();
                // The class name is empty when the target has no parent page.
                String pzTargetClassName = targetProperty.getParentPage()!= null ? targetProperty.getParentPage().getClassName() :"";
                oLog.error(String.format(" Validation failed for property : \'%s\' of Class : \'%s\'", pzTargetPropName,pzTargetClassName));
              }
          }

        }
      }
      catch (ChainingException ce) {
        // In strict mode the flag is restored and the exception ends here; otherwise it is
        // rethrown to the outer handler, which passes it to the caller.
        evaluationResult = true;
        // Check if Incomplete is to be allowed for missing properties.
        if (!pzAllowMissingProperties) {
           pega.setBackwardChaining(pzOriginalBCValue);
        }
        else {
           throw ce; // otherwise we'll handle this in outer try/catch
        }
      }
      catch (StalePropertyReferenceException cpe)
      {
        evaluationResult = false;
        // A stale or parentless reference backs out the worst step status and lets perform finish
        // without an exception.
        tools.getStepStatus().backoutWorst();
      }
      catch (NoSuchParentForReferenceException cpe)
      {
        evaluationResult = false;
        tools.getStepStatus().backoutWorst();
      }
      catch (ActivityTerminateException ate)
      {
        evaluationResult = false;
        // These two cases rethrow unchanged, after the finally restores backward chaining.
        throw ate;
      }
      catch (RuntimeException re)
      {
        evaluationResult = false;
        throw re;
      }
      finally
      {
        if (!pzAllowMissingProperties)
          pega.setBackwardChaining(pzOriginalBCValue);
      }
    
    }
    catch (InvalidValueException cpe) {
      // Ignored.
    }
    catch (ChainingException ce) {
       throw ce; // Pass this exception on to the caller.
    }
    catch (IndeterminateConditionalException ice) {
      // An indeterminate condition is absorbed only when its cause is an InvalidValueException.
      // The message goes to the primary page with a warning, or to an error log if there is no
      // primary page; any other cause is rethrown.
      Throwable thrCause = ice.getCause();
      if((thrCause != null) && (thrCause instanceof InvalidValueException))
      {
          ClipboardPage cpPrimary = tools.getPrimaryPage();
          if(cpPrimary!=null)
          {
            cpPrimary.addMessage("Declarative-NotExecuted" + '\t' + "RULE-DECLARE-EXPRESSIONS PEGAAES-DATA-JOBSCHEDULERINFO .PARTITIONID! #20210617T022320.415 GMT" + '\t' + thrCause.getMessage());
            if(oLog.isWarnEnabled())
              oLog.warn("Declarative-NotExecuted" + '\t' + "RULE-DECLARE-EXPRESSIONS PEGAAES-DATA-JOBSCHEDULERINFO .PARTITIONID! #20210617T022320.415 GMT" + '\t' + thrCause.getMessage(), ice);
          }
          else //No Primary page exists so log the error
          {
            oLog.error("Declarative-NotExecuted" + '\t' + "RULE-DECLARE-EXPRESSIONS PEGAAES-DATA-JOBSCHEDULERINFO .PARTITIONID! #20210617T022320.415 GMT" + '\t' + thrCause.getMessage(), ice);
          }
      }
      else
          throw ice;
    }
    catch (RuntimeException e)
    {
      // Runtime errors are recorded as a constraint message only with a resolved target during
      // input processing. An ArithmeticException is rethrown instead when the utilities are set to
      // ignore arithmetic errors.
      if ((pzTargetProperty != null) && (pega.isInputProcessing()) && (!tools.getInfEngUtils().ignoreArithmeticException() || !(e instanceof ArithmeticException)))
      {
        String msg = "ChainingException" + '\t' + "Rule-Declare-Expressions" + '\t' + "PegaAES-Data-JobSchedulerInfo..PartitionID." + '\t' + e.toString();
        tools.getInfEngUtils().addConstraintMessage(pzTargetProperty, null, msg, null);
        oLog.error(msg, e);
      } else {
        throw e;
      }
    }
    catch (PRSecurityException sex)
    {
      // The same handling applies to security exceptions, with no arithmetic exception check.
      if ((pzTargetProperty != null) && (pega.isInputProcessing()))
      {
        String msg = "ChainingException" + '\t' + "Rule-Declare-Expressions" + '\t' + "PegaAES-Data-JobSchedulerInfo..PartitionID." + '\t' + sex.toString();
        tools.getInfEngUtils().addConstraintMessage(pzTargetProperty, null, msg, null);
        oLog.error(msg, sex);
      } else {
        throw sex;
      }
    }
    finally {
      // The target value is logged only when resolution succeeded and debug logging is on.
      if ((pzTargetProperty != null) && (oLog.isDebugEnabled())) {
        oLog.debug("Result = " + tools.getInfEngUtils().getTargetPropertyValue(pzTargetProperty));
      }
    }

  }


  /**
   * No setup or teardown is needed, because per-use state is reset by cleanForReuse.
   */
  public void fuaInit()
  {
  }

  public void fuaDestroy()
  {
  }

  private static final String[] oDependencies =  {
    "Rule-Declare-Expressions" + ':' + ".PARTITIONID!"
  };

  /**
   * The same static array is returned to every caller, so changes to it are shared by all
   * instances.
   */
  public String[] getUsedRules()
  {
    return oDependencies;
  }
  
private static final DependentRuleInfo[] oDependentRuleInfos = new DependentRuleInfo[] {  new DependentRuleInfo(".PARTITIONID!", "Rule-Declare-Expressions", "PEGAAES-DATA-JOBSCHEDULERINFO", false, "", "PegaAES", "09-01-01", "RULE-DECLARE-EXPRESSIONS PEGAAES-DATA-JOBSCHEDULERINFO .PARTITIONID! #20210617T022320.415 GMT", "!.PARTITIONID!", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE", 1676546575) };

  public DependentRuleInfo[] getDependentRuleInfos()
  {
    return oDependentRuleInfos;
  }

  public static String getFUAContentHash()
  {
    return "bc7b6d4a31b58ed81ff7e6f102f34143";
  }

  public String getDefinitionAppliesToClass()
  {
    return "PegaAES-Data-JobSchedulerInfo";
  }

  public String getAspect()
  {
    return "Action";
  }

  public RuleTraceInfo getTraceInfoForUnqualifiedVersion()
  {
    return traceInfo;
  }

  /**
   * Each call builds a fresh array holding the ruleset name and its version from traceInfo.
   */
  public static String[] getRuleSetForUnqualifiedVersion()
  {
    return new String[] { traceInfo.getRuleSetName(), traceInfo.getRuleSetVersion() };
  }

  /**
   * Points tools and pega at the given context and clears the step page, which perform sets again.
   */
  public void cleanForReuse(PegaAPI aContext)
  {
    tools = aContext;
    pega = aContext;
    myStepPage = null;
    pz_CurrentRuleKey = "";
  }

// query for .SnapshotTime
  private static final ScalarValueQuery snapshotTimeQuery = FUAUtil.createQueryBuilder()
.allowMissingPropertyException()
.scalarProperty("SnapshotTime")
.buildScalarValueQuery();

// query for .PartitionID
  private static final PropertyQuery partitionIdQuery = FUAUtil.createQueryBuilder()
.scalarProperty("PartitionID")
.buildPropertyQuery();

// query for .PartitionID (allowMissingPropertyException)
  private static final PropertyQuery partitionIdMissingQuery = FUAUtil.createQueryBuilder()
.allowMissingPropertyException()
.scalarProperty("PartitionID")
.buildPropertyQuery();


  /**
   * This static trace information is shared by all instances; perform uses it for its tracing
   * check, and the ruleset method reads it.
   */
  private static final RuleTraceInfo traceInfo = new RuleTraceInfo("RULE-DECLARE-EXPRESSIONS PEGAAES-DATA-JOBSCHEDULERINFO .PARTITIONID! #20210617T022320.415 GMT", "PegaAES-Data-JobSchedulerInfo .PartitionID ", "PegaAES", "09-01-01", "20210617T022320.415 GMT");

}
