/*
 * Sets the scalar property pxBuildName on the current primary page to the build name returned by
 * BuildInfo.getBuildName, then checks the stored value against the dictionary unless a dynamic
 * system setting turns that off. The tools and pega context is bound by cleanForReuse, which the
 * constructor calls, and perform depends on it, so a pooled instance must be rebound before it
 * runs again. Errors raised while the value is produced either turn into messages on the page or
 * property and end perform without rethrowing, or propagate to the caller, according to exception
 * type and whether input processing is under way.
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
import com.lanritec.belvarex.pub.util.BuildInfo;
import com.lanritec.platform.clipboard.query.PropertyQuery;

public class ra_action__pxbuildname__676d975c43fffa04a7348c0eb19a39f3 extends AbstractFUASupport implements Activity, FUASupport, FUAReusable
{
    /**
     * Logger named for this rule; most calls below guard on the level before concatenating.
     */
    private static final LogHelper oLog = new LogHelper("Rule_Declare_Expressions._pxBuildName..Data_Portal.Action");

  /**
   * Delegating to cleanForReuse keeps new and reused instances in identical initial state.
   */
  public ra_action__pxbuildname__676d975c43fffa04a7348c0eb19a39f3(PegaAPI aContext)
  {
    cleanForReuse(aContext);
  }


  


  /**
   * The primary page seen by the current perform, reset to null when the instance is recycled.
   */
  public ClipboardPage myStepPage = null;
  String currentRuleKey = "";
  
  public void perform() {
    // Read only if a parameter page is present; when absent or empty, missing properties stay
    // allowed and chaining is left as the caller set it.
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
        // Resolution happens outside the inner try, so if it throws, the chaining flag is
        // untouched and currentProperty stays null; the outer handlers then rethrow rather than
        // attach a message.
        resolvedProperty = scalarPropertyQuery.resolve(tools, myStepPage);
        currentProperty = resolvedProperty;
        tools.getInfEngUtils().setCurrentTargetProperty(currentProperty);
        // The prior chaining flag is kept so the inner finally can restore it.
        boolean originalBackwardChaining = pega.isBackwardChaining();
        if (!allowMissingProperties) {
          pega.setBackwardChaining(true);
        }

        try {
          // Tracing is checked against this rule's trace info before the expression text is
          // logged.
          if (!evaluationResult) {  if (pega.isTraceEnabled("Declare Expression", traceInfo)) pega.logTraceEvent("Declare Expression", "Expression", null, traceInfo, "RULE-DECLARE-EXPRESSIONS DATA-PORTAL .PXBUILDNAME! #20180713T135046.217 GMT" , "@java('com.lanritec.belvarex.pub.util.BuildInfo.getBuildName()')", false, myStepPage, null, null);
            {
              java.lang.String value;
              if (oLog.isDebugEnabled()) oLog.debug("@java(\"com.lanritec.belvarex.pub.util.BuildInfo.getBuildName()\")");
              // The value is taken straight from BuildInfo.getBuildName and written to the
              // resolved property with no further transformation.
              value = BuildInfo.getBuildName();
              resolvedProperty.setValue(value);

              // Because Boolean.valueOf treats null and anything but "true" (ignoring case) as
              // false, an unset setting leaves validation on.
              boolean isTargetValidationDisabled = Boolean.valueOf(tools.getSystemSettings().getDynamic("Pega-Engine", "declareexp/target/validation/disable"));
              if(!isTargetValidationDisabled) {
                oLog.debug("Declare Expression Validation Begins");
                // Validation failure is reported in the log only; the property keeps the value
                // just written.
                boolean isTargetValid = tools.getDictionary().validate(resolvedProperty, false, true);
                if(!isTargetValid) {
                  String propName = resolvedProperty.getName();
                  // A property with no parent page is logged with an empty class name.
                  String className = resolvedProperty.getParentPage()!=null ? resolvedProperty.getParentPage().getClassName(): "";
                  oLog.error(String.format(" Validation failed for property : '%s' of Class : '%s'", propName, className));
                }
              }

            }
          }
        }

        catch (ChainingException ce) {
          // When missing properties are disallowed, a chaining failure is absorbed after the flag
          // is restored; when allowed, it goes up to the outer handler, which rethrows it.
          evaluationResult = true;
          if (!allowMissingProperties) {
            pega.setBackwardChaining(originalBackwardChaining);
            return;
          }
          throw ce;
        } catch (StalePropertyReferenceException | NoSuchParentForReferenceException e) {
          evaluationResult = false;
          // A stale reference or missing parent backs out the worst step status and perform
          // continues to its normal end.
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
          // Executes on every way out of the inner block, so the chaining flag is always back to
          // its saved value.
          if (!allowMissingProperties)
            pega.setBackwardChaining(originalBackwardChaining);
        }


      }
      catch (InvalidValueException ive) {
      } catch (ChainingException ce) {
        throw ce;
      }
		catch (IndeterminateConditionalException ice) {	
			// An indeterminate condition whose cause is an invalid value is turned into a page
			// message plus a warning, or an error log when no primary page exists, and perform
			// returns; any other cause propagates.
			Throwable thrCause  = ice.getCause() ;
			if ((thrCause != null) && (thrCause instanceof com.lanritec.belvarex.pub.clipboard.InvalidValueException)){
				ClipboardPage cpPrimary = tools.getPrimaryPage() ;
				if (cpPrimary != null) {
					cpPrimary.addMessage(new StringBuilder().append("Declarative-NotExecuted\tRULE-DECLARE-EXPRESSIONS DATA-PORTAL .PXBUILDNAME! #20180713T135046.217 GMT\t").append(thrCause.getMessage()).toString());
					if (oLog.isWarnEnabled()) { oLog.warn(new StringBuilder().append("Declarative-NotExecuted\tRULE-DECLARE-EXPRESSIONS DATA-PORTAL .PXBUILDNAME! #20180713T135046.217 GMT\t").append(thrCause.getMessage()).toString(),ice) ;}
					return ; // skip exception given we have added a message.
				} else {
					oLog.error(new StringBuilder().append("Declarative-NotExecuted\tRULE-DECLARE-EXPRESSIONS DATA-PORTAL .PXBUILDNAME! #20180713T135046.217 GMT\t").append(thrCause.getMessage()).toString(),ice) ;
					return ;
				}
			}
			throw ice ;
		}
      catch (RuntimeException re) {
        // While processing input, a runtime failure is attached to the target property as a
        // constraint message and swallowed, unless it is an ArithmeticException and the engine
        // ignores those, in which case it is rethrown.
        if ((currentProperty != null) && pega.isInputProcessing() && (!tools.getInfEngUtils().ignoreArithmeticException() || !(re instanceof ArithmeticException))) {
          String message = new StringBuilder().append("ChainingException\tRule-Declare-Expressions\tData-Portal..pxBuildName.\t").append(re.toString()).toString();
          tools.getInfEngUtils().addConstraintMessage(currentProperty, null, message, null);
          oLog.error(message, re);
          return;
        }
        throw re;
      }
      catch (PRSecurityException se) {
        // Security exceptions get the same treatment during input processing, with no arithmetic
        // exception test.
        if ((currentProperty != null) && pega.isInputProcessing()) {
          String message = new StringBuilder().append("ChainingException\tRule-Declare-Expressions\tData-Portal..pxBuildName.\t").append(se.toString()).toString();
          tools.getInfEngUtils().addConstraintMessage(currentProperty, null, message, null);
          oLog.error(message, se);
          return;
        }
        throw se;
      }

    }


    finally {
        // The final value is logged at debug level whenever the property was resolved, even if
        // perform is leaving by an exception.
        if (currentProperty != null) {
          if(oLog.isDebugEnabled()) oLog.debug(new StringBuilder().append("Result = ").append(tools.getInfEngUtils().getTargetPropertyValue(currentProperty)).toString());
        }
    }
  }


  /**
   * No per-instance resources exist, so both hooks do nothing.
   */
  public void fuaInit() {   }

  public void fuaDestroy() {  }

    private static final String[] oDependencies = { "Rule-Declare-Expressions:.PXBUILDNAME!" };
  public java.lang.String[] getUsedRules() { return oDependencies; }

    /**
     * One dependency record, shared by all instances through the static array that
     * getDependentRuleInfos returns directly.
     */
    private static final DependentRuleInfo[] oDependentRuleInfos = {
        new DependentRuleInfo( ".PXBUILDNAME!", "Rule-Declare-Expressions", "DATA-PORTAL",
        		false, "", "Pega-Desktop", "08-01-01", "RULE-DECLARE-EXPRESSIONS DATA-PORTAL .PXBUILDNAME! #20180713T135046.217 GMT",
        		"!.PXBUILDNAME!", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE", 850800093)
    };
	  
  public DependentRuleInfo[] getDependentRuleInfos() {
      return oDependentRuleInfos;
  }
	  
  /**
   * Constant content hash, returned unchanged.
   */
  public static String getFUAContentHash() {
    return "cff63df500b8a3ec44188b49e60dbd42";
  }


  public String getDefinitionAppliesToClass() { return "Data-Portal";}

  public String getAspect() { return "Action";}

  public RuleTraceInfo getTraceInfoForUnqualifiedVersion() { return traceInfo; }


  /**
   * Returns a fresh array holding the rule set name and version read from traceInfo.
   */
  public static String[] getRuleSetForUnqualifiedVersion() { return new String[] { traceInfo.getRuleSetName(), traceInfo.getRuleSetVersion() }; }

  /**
   * Binds tools and pega to the same context object and clears per-run fields; perform needs both
   * set.
   */
  public void cleanForReuse(PegaAPI aContext) {
    tools = aContext;
    pega = aContext;
    myStepPage = null;
    currentRuleKey =  "";
  }
  
  // private variables
  private static final PropertyQuery scalarPropertyQuery = FUAUtil.createQueryBuilder().scalarProperty("pxBuildName").buildPropertyQuery();
  private static final PropertyQuery missingPropertyQuery = FUAUtil.createQueryBuilder().allowMissingPropertyException().scalarProperty("pxBuildName").buildPropertyQuery();
  /**
   * Shared trace descriptor used by perform's trace check and by the unqualified-version getters.
   */
  private static final RuleTraceInfo traceInfo = new RuleTraceInfo("RULE-DECLARE-EXPRESSIONS DATA-PORTAL .PXBUILDNAME! #20180713T135046.217 GMT", "Data-Portal .pxBuildName ", "Pega-Desktop", "08-01-01", "20190514T131100.951 GMT");
}
