/*
 * Sets the scalar property pxBuildInfoLabel on the current primary page to a fixed word prefix
 * followed by the text returned from the platform method pxGetBuildInfoString called with two
 * false flags, then optionally validates the stored value against the dictionary. The constructor
 * runs cleanForReuse to bind the tools and pega context, and perform reads both, so a reused
 * instance needs a fresh cleanForReuse before each new perform. Failures during evaluation either
 * become messages on the page or property and end perform quietly, or are rethrown, depending on
 * the exception type and whether input processing is active.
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

public class ra_action__pxbuildinfolabel__9fceb4f57397dfb8e57d7e3c1a200089 extends AbstractFUASupport implements Activity, FUASupport, FUAReusable
{
    /**
     * The logger is named after this rule; the debug and warn calls below check its level before
     * building strings.
     */
    private static final LogHelper oLog = new LogHelper("Rule_Declare_Expressions._pxBuildInfoLabel..Data_Portal.Action");

  /**
   * Routing construction through cleanForReuse gives fresh and pooled instances the same starting
   * state.
   */
  public ra_action__pxbuildinfolabel__9fceb4f57397dfb8e57d7e3c1a200089(PegaAPI aContext)
  {
    cleanForReuse(aContext);
  }


  


  /**
   * Holds the primary page captured at the start of each perform; cleanForReuse resets it to null.
   */
  public ClipboardPage myStepPage = null;
  String currentRuleKey = "";
  
  public void perform() {
    // The parameter is read only when a parameter page exists; a missing or empty value leaves
    // allowMissingProperties at true, and a value that interpretBoolean reads as false turns
    // backward chaining on for the evaluation.
    java.lang.String allowMissingPropertiesString = (tools.getParameterPage() != null) ? tools.getParamValue("bAllowMissingProperties") : null;
    boolean allowMissingProperties = true;
    if (allowMissingPropertiesString != null && allowMissingPropertiesString.length() > 0) {
      allowMissingProperties = tools.interpretBoolean(allowMissingPropertiesString);
    }
    myStepPage = tools.getPrimaryPage();
    ClipboardProperty currentProperty = null;
    ClipboardProperty resolvedProperty;
    
    boolean evaluationResult;
    try {
      evaluationResult = false;  
      try {
        // Resolution runs before the inner try, so a failure here skips the chaining restore and
        // leaves currentProperty null, which makes the outer RuntimeException and security
        // handlers rethrow instead of attaching a message.
        resolvedProperty = scalarPropertyQuery.resolve(tools, myStepPage);
        currentProperty = resolvedProperty;
        tools.getInfEngUtils().setCurrentTargetProperty(currentProperty);
        // Saves the caller's chaining flag so every exit from the inner block can put it back.
        boolean originalBackwardChaining = pega.isBackwardChaining();
        if (!allowMissingProperties) {
          pega.setBackwardChaining(true);
        }

        try {
          // The trace event fires only when tracing is on for this rule's trace info and records
          // the expression source text.
          if (!evaluationResult) {  if (pega.isTraceEnabled("Declare Expression", traceInfo)) pega.logTraceEvent("Declare Expression", "Expression", null, traceInfo, "RULE-DECLARE-EXPRESSIONS DATA-PORTAL .PXBUILDINFOLABEL! #20180713T135046.212 GMT" , "'Pega ' + @pxGetBuildInfoString(false, false)", false, myStepPage, null, null);
            {
              java.lang.String value;
              if (oLog.isDebugEnabled()) oLog.debug("\"Pega \" + @pxGetBuildInfoString(false, false)");
              // The build string comes from a call resolved by its signature, cast to String; for
              // a return of "abc" the stored value is the prefix, a space, then "abc".
              value = new StringBuilder().append("Pega ").append((java.lang.String)pega.resolveMethodCall("pxGetBuildInfoString--(boolean,boolean)","pxGetBuildInfoString", null, null, new Object[] { java.lang.Boolean.valueOf(false), java.lang.Boolean.valueOf(false)})).toString();
              resolvedProperty.setValue(value);

              // Boolean.valueOf gives false for null or any text other than "true" (any case), so
              // validation runs unless the setting is explicitly true.
              boolean isTargetValidationDisabled = Boolean.valueOf(tools.getSystemSettings().getDynamic("Pega-Engine", "declareexp/target/validation/disable"));
              if(!isTargetValidationDisabled) {
                oLog.debug("Declare Expression Validation Begins");
                // A failed validation is only logged; the value set above stays on the property.
                boolean isTargetValid = tools.getDictionary().validate(resolvedProperty, false, true);
                if(!isTargetValid) {
                  String propName = resolvedProperty.getName();
                  // The parent page may be null, in which case the class name logs as empty.
                  String className = resolvedProperty.getParentPage()!=null ? resolvedProperty.getParentPage().getClassName(): "";
                  oLog.error(String.format(" Validation failed for property : '%s' of Class : '%s'", propName, className));
                }
              }

            }
          }
        }

        catch (ChainingException ce) {
          // With missing properties disallowed, a chaining failure ends perform quietly after
          // restoring the flag; otherwise it is rethrown and the outer handler rethrows it again.
          evaluationResult = true;
          if (!allowMissingProperties) {
            pega.setBackwardChaining(originalBackwardChaining);
            return;
          }
          throw ce;
        } catch (StalePropertyReferenceException | NoSuchParentForReferenceException e) {
          evaluationResult = false;
          // Stale or orphaned references back out the worst step status and let perform finish
          // normally.
          tools.getStepStatus().backoutWorst();
        }
        catch (ActivityTerminateException ate) {
          evaluationResult = false;
          throw ate;
        }
        catch (RuntimeException re) {
          evaluationResult = false;
          throw re;
        }
        finally
        {
          // Runs on every exit from the inner block, including rethrows, so the chaining flag
          // never leaks past this evaluation.
          if (!allowMissingProperties)
            pega.setBackwardChaining(originalBackwardChaining);
        }


      }
      catch (InvalidValueException ive) {
      } catch (ChainingException ce) {
        throw ce;
      }
		catch (IndeterminateConditionalException ice) {	
			// Only an indeterminate condition caused by an invalid value is absorbed: a message
			// goes onto the primary page with a warning, or an error is logged when there is no
			// primary page, and perform returns; any other cause is rethrown.
			Throwable thrCause  = ice.getCause() ;
			if ((thrCause != null) && (thrCause instanceof com.lanritec.belvarex.pub.clipboard.InvalidValueException)){
				ClipboardPage cpPrimary = tools.getPrimaryPage() ;
				if (cpPrimary != null) {
					cpPrimary.addMessage(new StringBuilder().append("Declarative-NotExecuted\tRULE-DECLARE-EXPRESSIONS DATA-PORTAL .PXBUILDINFOLABEL! #20180713T135046.212 GMT\t").append(thrCause.getMessage()).toString());
					if (oLog.isWarnEnabled()) { oLog.warn(new StringBuilder().append("Declarative-NotExecuted\tRULE-DECLARE-EXPRESSIONS DATA-PORTAL .PXBUILDINFOLABEL! #20180713T135046.212 GMT\t").append(thrCause.getMessage()).toString(),ice) ;}
					return ; // skip exception given we have added a message.
				} else {
					oLog.error(new StringBuilder().append("Declarative-NotExecuted\tRULE-DECLARE-EXPRESSIONS DATA-PORTAL .PXBUILDINFOLABEL! #20180713T135046.212 GMT\t").append(thrCause.getMessage()).toString(),ice) ;
					return ;
				}
			}
			throw ice ;
		}
      catch (RuntimeException re) {
        // During input processing a runtime failure becomes a constraint message on the target
        // property and perform returns, except an ArithmeticException while the engine is set to
        // ignore them, which is rethrown.
        if ((currentProperty != null) && pega.isInputProcessing() && (!tools.getInfEngUtils().ignoreArithmeticException() || !(re instanceof ArithmeticException))) {
          String message = new StringBuilder().append("ChainingException\tRule-Declare-Expressions\tData-Portal..pxBuildInfoLabel.\t").append(re.toString()).toString();
          tools.getInfEngUtils().addConstraintMessage(currentProperty, null, message, null);
          oLog.error(message, re);
          return;
        }
        throw re;
      }
      catch (PRSecurityException se) {
        // Security failures follow the same message-or-rethrow rule, without the arithmetic
        // exception.
        if ((currentProperty != null) && pega.isInputProcessing()) {
          String message = new StringBuilder().append("ChainingException\tRule-Declare-Expressions\tData-Portal..pxBuildInfoLabel.\t").append(se.toString()).toString();
          tools.getInfEngUtils().addConstraintMessage(currentProperty, null, message, null);
          oLog.error(message, se);
          return;
        }
        throw se;
      }

    }


    finally {
        // Logs the resulting value at debug level on both normal and exceptional exits, but only
        // once the property has been resolved.
        if (currentProperty != null) {
          if(oLog.isDebugEnabled()) oLog.debug(new StringBuilder().append("Result = ").append(tools.getInfEngUtils().getTargetPropertyValue(currentProperty)).toString());
        }
    }
  }


  /**
   * Both lifecycle hooks are empty; the instance holds nothing that needs setup or release.
   */
  public void fuaInit() {   }

  public void fuaDestroy() {  }

    private static final String[] oDependencies = { "Rule-Declare-Expressions:.PXBUILDINFOLABEL!" };
  public java.lang.String[] getUsedRules() { return oDependencies; }

    /**
     * A single dependency record; getDependentRuleInfos returns this static array itself, so every
     * instance shares it.
     */
    private static final DependentRuleInfo[] oDependentRuleInfos = {
        new DependentRuleInfo( ".PXBUILDINFOLABEL!", "Rule-Declare-Expressions", "DATA-PORTAL",
        		false, "", "Pega-Desktop", "08-01-01", "RULE-DECLARE-EXPRESSIONS DATA-PORTAL .PXBUILDINFOLABEL! #20180713T135046.212 GMT",
        		"!.PXBUILDINFOLABEL!", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE", 654976179)
    };
	  
  public DependentRuleInfo[] getDependentRuleInfos() {
      return oDependentRuleInfos;
  }
	  
  /**
   * A fixed content hash string returned as is.
   */
  public static String getFUAContentHash() {
    return "e5aaa7ad75492f96d96338fdf280e548";
  }


  public String getDefinitionAppliesToClass() { return "Data-Portal";}

  public String getAspect() { return "Action";}

  public RuleTraceInfo getTraceInfoForUnqualifiedVersion() { return traceInfo; }


  /**
   * Builds a new two-element array each call: rule set name, then version, both taken from
   * traceInfo.
   */
  public static String[] getRuleSetForUnqualifiedVersion() { return new String[] { traceInfo.getRuleSetName(), traceInfo.getRuleSetVersion() }; }

  /**
   * Rebinds both context fields to the same object and clears per-run state; perform dereferences
   * tools and pega, so this must run first.
   */
  public void cleanForReuse(PegaAPI aContext) {
    tools = aContext;
    pega = aContext;
    myStepPage = null;
    currentRuleKey =  "";
  }
  
  // private variables
  private static final PropertyQuery scalarPropertyQuery = FUAUtil.createQueryBuilder().scalarProperty("pxBuildInfoLabel").buildPropertyQuery();
  private static final PropertyQuery missingPropertyQuery = FUAUtil.createQueryBuilder().allowMissingPropertyException().scalarProperty("pxBuildInfoLabel").buildPropertyQuery();
  /**
   * Static trace descriptor shared by the trace check in perform and by the two
   * unqualified-version getters.
   */
  private static final RuleTraceInfo traceInfo = new RuleTraceInfo("RULE-DECLARE-EXPRESSIONS DATA-PORTAL .PXBUILDINFOLABEL! #20180713T135046.212 GMT", "Data-Portal .pxBuildInfoLabel ", "Pega-Desktop", "08-01-01", "20190514T131101.628 GMT");
}
