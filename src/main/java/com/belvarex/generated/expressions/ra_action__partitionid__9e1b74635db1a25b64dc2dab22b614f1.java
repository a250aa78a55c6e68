/*
 * Sets the PartitionID property of the primary page to the day computed from its SnapshotTime
 * value, for the agent-info class. The constructor calls cleanForReuse, which must run before
 * perform so that tools and pega point at a context. perform reads the bAllowMissingProperties
 * parameter, resolves the target through a static query, and may force backward chaining on during
 * evaluation. It then stores the result as text and validates the target unless a dynamic setting
 * turns validation off. Failures are sorted by exception type: some are absorbed into messages or
 * a step backout, and the rest are rethrown.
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

public class ra_action__partitionid__9e1b74635db1a25b64dc2dab22b614f1 extends AbstractFUASupport implements Activity, FUASupport, FUAReusable
{

  private static final LogHelper oLog = new LogHelper("Rule_Declare_Expressions._PartitionID..PegaAES_Data_AgentInfo.Action");

  public ra_action__partitionid__9e1b74635db1a25b64dc2dab22b614f1(PegaAPI aContext)
  {
    cleanForReuse(aContext);
  }

  public ClipboardPage myStepPage = null;
  String pz_CurrentRuleKey = "";

  public void perform()
  {

     // Check if Incomplete is to be allowed for missing properties.
     String pzAllowMissingPropertiesString = null;
     // With no parameter page the string stays null, so the default below applies.
     if (tools.getParameterPage() != null) {
         pzAllowMissingPropertiesString = tools.getParamValue("bAllowMissingProperties");
     }
     // Missing properties stay allowed unless the parameter is present, non-empty and interpreted
     // as false; an absent or empty value keeps the default of true.
     boolean pzAllowMissingProperties = true;
     if ((pzAllowMissingPropertiesString != null) && (pzAllowMissingPropertiesString.length() > 0)) {
         pzAllowMissingProperties = tools.interpretBoolean(pzAllowMissingPropertiesString);
     }
     
     // Every query resolves against this page, and it is read again on each call, so a reused
     // instance never keeps an old page.
     myStepPage = tools.getPrimaryPage();
    

    ClipboardProperty pzTargetProperty = null;

    boolean evaluationResult = false;
    try
    {
      // Unlike the SnapshotTime query, this one was built without allowMissingPropertyException.
      ClipboardProperty targetProperty = partitionIdQuery.resolve(tools, myStepPage);

      // The outer catch blocks and the final debug log only see a non-null target once this
      // resolution has succeeded.
      pzTargetProperty = targetProperty;
      tools.getInfEngUtils().setCurrentTargetProperty(pzTargetProperty);

      
    // Check if Incomplete is to be allowed for missing properties.
    boolean pzOriginalBCValue = pega.isBackwardChaining();
    // The original flag is saved first so that the inner finally can put it back on every exit
    // path once strict mode has forced chaining on.
    if (!pzAllowMissingProperties)
         pega.setBackwardChaining(true);
    
       try
      {
        // evaluationResult is still false on entry, so this body always runs.
        if (!evaluationResult)
        {
          if (pega.isTraceEnabled("Declare Expression", traceInfo))
          {
            pega.logTraceEvent("Declare Expression", "Expression", null, traceInfo, "RULE-DECLARE-EXPRESSIONS PEGAAES-DATA-AGENTINFO .PARTITIONID! #20210617T022320.292 GMT", "@day(.SnapshotTime)", false, myStepPage, null, null);
          }

          if (oLog.isDebugEnabled())
            oLog.debug("@day(.SnapshotTime)");
          // SnapshotTime is read as a BigDecimal with mode 'M' and passed to the day function,
          // which is resolved by its signature; the Integer result is turned into text, so a
          // result of 7 is stored as "7".
          String pxResults = Integer.toString(((java.lang.Integer)pega.resolveMethodCall("day--(BigDecimal)", "day", null, null, new Object[] { snapshotTimeQuery.resolveToBigDecimal(tools, myStepPage, 'M') } )).intValue());
          
          targetProperty.setValue(pxResults);
          
          // Check for validation failure and capture 
          boolean bTargetValidationDisabled = Boolean.valueOf(tools.getSystemSettings().getDynamic("Pega-Engine", "declareexp/target/validation/disable"));
          if (!bTargetValidationDisabled)
          {
              oLog.debug("Declare Expression Validation Begins");
              // A failed validation only logs an error naming the property and its class; the
              // value that was set stays and nothing is thrown.
              boolean isValid = tools.getDictionary().validate(targetProperty, false, true);
              if(!isValid)
              {
                String pzTargetPropName= targetProperty.getName();
                // A target without a parent page is reported with an empty class name.
                String pzTargetClassName = targetProperty.getParentPage()!= null ? targetProperty.getParentPage().getClassName() :"";
                oLog.error(String.format(" Validation failed for property : \'%s\' of Class : \'%s\'", pzTargetPropName,pzTargetClassName));
              }
          }

        }
      }
      catch (ChainingException ce) {
        // The original backward-chaining flag is restored here when missing properties are
        // disallowed.
        evaluationResult = true;
        // Check if Incomplete is to be allowed for missing properties.
        if (!pzAllowMissingProperties) {
           // In strict mode the chaining failure is swallowed after the flag is restored;
           // otherwise it reaches the outer handler, which rethrows it.
           pega.setBackwardChaining(pzOriginalBCValue);
        }
        else {
           throw ce; // otherwise we'll handle this in outer try/catch
        }
      }
      catch (StalePropertyReferenceException cpe)
      {
        evaluationResult = false;
        // A stale reference or a missing parent is not fatal: the worst step status is backed out
        // and perform returns normally.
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
        // Termination and other runtime exceptions pass straight up, but the finally below still
        // restores backward chaining first.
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
      // Only an indeterminate condition caused by an InvalidValueException is absorbed. It becomes
      // a tab-separated message on the primary page plus a warning, or an error log when no
      // primary page exists; any other cause is rethrown.
      Throwable thrCause = ice.getCause();
      if((thrCause != null) && (thrCause instanceof InvalidValueException))
      {
          ClipboardPage cpPrimary = tools.getPrimaryPage();
          if(cpPrimary!=null)
          {
            cpPrimary.addMessage("Declarative-NotExecuted" + '\t' + "RULE-DECLARE-EXPRESSIONS PEGAAES-DATA-AGENTINFO .PARTITIONID! #20210617T022320.292 GMT" + '\t' + thrCause.getMessage());
            if(oLog.isWarnEnabled())
              oLog.warn("Declarative-NotExecuted" + '\t' + "RULE-DECLARE-EXPRESSIONS PEGAAES-DATA-AGENTINFO .PARTITIONID! #20210617T022320.292 GMT" + '\t' + thrCause.getMessage(), ice);
          }
          else //No Primary page exists so log the error
          {
            oLog.error("Declarative-NotExecuted" + '\t' + "RULE-DECLARE-EXPRESSIONS PEGAAES-DATA-AGENTINFO .PARTITIONID! #20210617T022320.292 GMT" + '\t' + thrCause.getMessage(), ice);
          }
      }
      else
          throw ice;
    }
    catch (RuntimeException e)
    {
      // A runtime error becomes a constraint message on the target only if the target was resolved
      // and input processing is on. An ArithmeticException is excluded when the utilities say to
      // ignore arithmetic errors, so in that case it is rethrown.
      if ((pzTargetProperty != null) && (pega.isInputProcessing()) && (!tools.getInfEngUtils().ignoreArithmeticException() || !(e instanceof ArithmeticException)))
      {
        String msg = "ChainingException" + '\t' + "Rule-Declare-Expressions" + '\t' + "PegaAES-Data-AgentInfo..PartitionID." + '\t' + e.toString();
        tools.getInfEngUtils().addConstraintMessage(pzTargetProperty, null, msg, null);
        oLog.error(msg, e);
      } else {
        throw e;
      }
    }
    catch (PRSecurityException sex)
    {
      // Security exceptions follow the same rule, without the arithmetic check.
      if ((pzTargetProperty != null) && (pega.isInputProcessing()))
      {
        String msg = "ChainingException" + '\t' + "Rule-Declare-Expressions" + '\t' + "PegaAES-Data-AgentInfo..PartitionID." + '\t' + sex.toString();
        tools.getInfEngUtils().addConstraintMessage(pzTargetProperty, null, msg, null);
        oLog.error(msg, sex);
      } else {
        throw sex;
      }
    }
    finally {
      // This runs after every outcome, but logs the value only if the target was resolved.
      if ((pzTargetProperty != null) && (oLog.isDebugEnabled())) {
        oLog.debug("Result = " + tools.getInfEngUtils().getTargetPropertyValue(pzTargetProperty));
      }
    }

  }


  /**
   * No setup or teardown is needed, since all per-use state is reset by cleanForReuse.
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
   * This returns the shared static array itself, so a caller that modifies it changes it for every
   * instance.
   */
  public String[] getUsedRules()
  {
    return oDependencies;
  }
  
private static final DependentRuleInfo[] oDependentRuleInfos = new DependentRuleInfo[] {  new DependentRuleInfo(".PARTITIONID!", "Rule-Declare-Expressions", "PEGAAES-DATA-AGENTINFO", false, "", "PegaAES", "09-01-01", "RULE-DECLARE-EXPRESSIONS PEGAAES-DATA-AGENTINFO .PARTITIONID! #20210617T022320.292 GMT", "!.PARTITIONID!", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE", -46273060) };

  public DependentRuleInfo[] getDependentRuleInfos()
  {
    return oDependentRuleInfos;
  }

  public static String getFUAContentHash()
  {
    return "734e9b5b41118dfa68adb34bd3858dc8";
  }

  public String getDefinitionAppliesToClass()
  {
    return "PegaAES-Data-AgentInfo";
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
   * A new two-element array is built on each call: the ruleset name, then its version, taken from
   * traceInfo.
   */
  public static String[] getRuleSetForUnqualifiedVersion()
  {
    return new String[] { traceInfo.getRuleSetName(), traceInfo.getRuleSetVersion() };
  }

  /**
   * Both tools and pega are set to the same context, and the step page is cleared until perform
   * reads it again.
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
   * All instances share this trace information; perform checks tracing against it, and the ruleset
   * method reads it.
   */
  private static final RuleTraceInfo traceInfo = new RuleTraceInfo("RULE-DECLARE-EXPRESSIONS PEGAAES-DATA-AGENTINFO .PARTITIONID! #20210617T022320.292 GMT", "PegaAES-Data-AgentInfo .PartitionID ", "PegaAES", "09-01-01", "20210617T022320.292 GMT");

}
