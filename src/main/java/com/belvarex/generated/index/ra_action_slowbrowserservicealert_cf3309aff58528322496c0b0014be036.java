/*
 * Evaluates the when condition IsSlowBrowserService for the SlowBrowserServiceAlert index rule on
 * PegaAES-Data-Alert, and stores the boolean outcome in pyDeclarativeContext.pyEvaluationResult.
 * perform reads the optional bAllowMissingProperties parameter, then records the primary page as
 * its step page. It calls evaluateWhen through resolveMethodCall and traces before and after when
 * tracing is enabled. A finally around the evaluation writes the result whether it succeeded or
 * threw, so a failure leaves false. The rest of the class returns fixed static metadata, readable
 * at any time without calling perform.
 */
package com.belvarex.generated.index;

import com.lanritec.belvarex.priv.AbstractFUASupport;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.generator.DependentRuleInfo;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidValueException;
import com.lanritec.belvarex.pub.context.PRSecurityException;
import com.lanritec.belvarex.pub.infengine.ChainingException;
import com.lanritec.belvarex.pub.runtime.Activity;
import com.lanritec.belvarex.pub.runtime.ActivityTerminateException;
import com.lanritec.belvarex.pub.runtime.FUASupport;
import com.lanritec.belvarex.pub.runtime.IndeterminateConditionalException;

public class ra_action_slowbrowserservicealert_cf3309aff58528322496c0b0014be036
    extends
    AbstractFUASupport
    implements
    Activity,
    FUASupport
{
  /**
   * The category joins the rule name, the class it applies to and the aspect. Level checks around
   * the debug and warn calls avoid building strings that would be discarded.
   */
  private static final LogHelper oLog                    = new LogHelper("Rule_Declare_Index.SlowBrowserServiceAlert.PegaAES_Data_Alert.Action");

  /**
   * Refreshed from the primary page on each perform and passed to the two guarded trace events. As
   * a public, reassigned field it holds only the most recent run's page.
   */
  public ClipboardPage           myStepPage              = null;
  String                         pz_CurrentRuleKey       = "";

  public ra_action_slowbrowserservicealert_cf3309aff58528322496c0b0014be036(PegaAPI context)
  {
    // tools and pega receive the same context, so either field gives access to the same API
    // object.
    this.tools = context;
    this.pega = context;
  }

  @Override
  public void perform()
  {
    ClipboardProperty currentProperty = null;
    boolean evaluationResult = false;

    // Retrieve "AllowMissingProperties" parameter from Activity parameters
    String pzAllowMissingPropertiesString = ( tools.getParameterPage() != null ) ? tools.getParamValue("bAllowMissingProperties") : null;
    // No parameter page means no lookup. An absent or zero-length value means interpretBoolean is
    // not called.
    if ( pzAllowMissingPropertiesString != null && pzAllowMissingPropertiesString.length() > 0 )
    {
      tools.interpretBoolean(pzAllowMissingPropertiesString);
    }

    // first lets set the local stepPage variable...
    myStepPage = tools.getPrimaryPage();

    try
    {
      try
      {
          // now setup page and trace and logging statements...
          if ( pega.isTraceEnabled("Declare Index", oTraceInfo_0) )
             pega.logTraceEvent("Declare Index", "Index", null, oTraceInfo_0, "RULE-DECLARE-INDEX PEGAAES-DATA-ALERT SLOWBROWSERSERVICEALERT #20210305T064525.004 GMT", "When IsSlowBrowserService", false, myStepPage, null, null);
          if ( oLog.isDebugEnabled() ) oLog.debug("When IsSlowBrowserService");
          // IsSlowBrowserService is passed as the sole argument. The result is cast to Boolean and
          // unboxed, so a null return raises NullPointerException while evaluationResult is still
          // false.
          evaluationResult = (Boolean)pega.resolveMethodCall("evaluateWhen--(String)", "evaluateWhen", "Pega-RULES", "ExpressionEvaluators", new Object[]{"IsSlowBrowserService"});

          // The result event carries the outcome as text via String.valueOf, "true" or "false".
          // The start event passes null there.
          if ( pega.isTraceEnabled("Declare Index", oTraceInfo_0) )
            pega.logTraceEvent("Declare Index", "Index", String.valueOf(evaluationResult), oTraceInfo_0, "RULE-DECLARE-INDEX PEGAAES-DATA-ALERT SLOWBROWSERSERVICEALERT #20210305T064525.004 GMT", "When IsSlowBrowserService", false, myStepPage, null, null);
          if ( oLog.isDebugEnabled() )
              oLog.debug("When IsSlowBrowserService" + ".  Result: " + evaluationResult);
          // The finally below still runs after this return, so the property is written before
          // perform returns.
          return;
      }
      catch ( ActivityTerminateException ate )
      {
        // Passed on unchanged to the outer handlers. Before that happens, the finally stores
        // evaluationResult.
        throw ate;
      }
      catch ( RuntimeException re )
      {
        throw re;
      }
      finally
      {
          // Runs on every exit from the inner try. On an exception evaluationResult is still the
          // initial false, and that value is written.
          tools.getProperty("pyDeclarativeContext.pyEvaluationResult").setValue(evaluationResult);
          // Unlike the guarded events in the try, this trace event is logged unconditionally.
          pega.logTraceEvent("Declare Index", "When ", String.valueOf(evaluationResult), "PegaAESEventViewer", "PegaAES-Data-Alert", null, false, null, null, null);
      }
    }
    catch ( InvalidValueException ive )
    {
      // an invalid value ends the evaluation quietly
    }
    catch ( ChainingException ce )
    {
      // ChainingException is not handled here and propagates to the caller.
      throw ce;
    }
    catch ( IndeterminateConditionalException ice )
    {
      // an invalid value behind the conditional is reported instead of rethrown
      Throwable thrCause = ice.getCause();
      // The exception is swallowed only when its cause is an InvalidValueException. A different
      // cause or a null cause falls to the else branch and is rethrown.
      if ( thrCause != null && thrCause instanceof InvalidValueException )
      {
          ClipboardPage cpPrimary = tools.getPrimaryPage();
          if ( cpPrimary != null )
          {
             // Three tab-separated parts are added to the page's messages:
             // Declarative-NotExecuted, the rule key string, and the cause's message.
             cpPrimary.addMessage("Declarative-NotExecuted" + "\t" + "RULE-DECLARE-INDEX PEGAAES-DATA-ALERT SLOWBROWSERSERVICEALERT #20210305T064525.004 GMT" + "\t" + thrCause.getMessage());
             if ( oLog.isWarnEnabled() )
                oLog.warn("Declarative-NotExecuted" + "\t" + "RULE-DECLARE-INDEX PEGAAES-DATA-ALERT SLOWBROWSERSERVICEALERT #20210305T064525.004 GMT" + "\t" + thrCause.getMessage(), ice);
          }
          else
          {
             // Without a primary page the message cannot be attached, so it is logged as an error
             // whatever the level setting.
             oLog.error("Declarative-NotExecuted" + "\t" + "RULE-DECLARE-INDEX PEGAAES-DATA-ALERT SLOWBROWSERSERVICEALERT #20210305T064525.004 GMT" + "\t" + thrCause.getMessage(), ice);
          }
      }
      else
      {
          throw ice;
      }
    }
    catch ( RuntimeException re )
    {
        if ( currentProperty != null )
        {
          // Trap the error if it is a InputProcessing
          // unless arithmetic exceptions are to be ignored

          if ( pega.isInputProcessing() && !(( tools.getInfEngUtils().ignoreArithmeticException() && (re instanceof ArithmeticException) )) )
          {
            // Built from ChainingException, the rule type,
            // PegaAES-Data-Alert.SlowBrowserServiceAlert and the exception's toString, separated
            // by tabs.
            String message = "ChainingException\tRule-Declare-Index\tPegaAES-Data-Alert.SlowBrowserServiceAlert\t" + re.toString();
            tools.getInfEngUtils().addConstraintMessage(currentProperty, null, message, null);
            oLog.error(message, re);
            // After the constraint message is added, perform ends normally instead of rethrowing.
            return;
          }
        }
        throw re;
    }
    catch ( PRSecurityException se )
    {
      // Trap the security error if it is a InputProcessing
      if ( currentProperty != null && pega.isInputProcessing() )
      {
        String message = "ChainingException\tRule-Declare-Index\tPegaAES-Data-Alert.SlowBrowserServiceAlert\t" + se.toString();
        tools.getInfEngUtils().addConstraintMessage(currentProperty, null, message, null);
        oLog.error(message, se);
        return;
      }

      // A security exception not trapped above propagates unchanged.
      throw se;
    }
    finally
    {
        if ( currentProperty != null && oLog.isDebugEnabled() )
        {
          oLog.debug("Result = " + tools.getInfEngUtils().getTargetPropertyValue(currentProperty));
        }
    }
  }

  /**
   * Both hooks are empty, because perform sets up everything it uses on each call.
   */
  @Override
  public void fuaInit()
  {
  }
  
  @Override
  public void fuaDestroy()
  {
  }  

  /**
   * Concatenating the char ':' yields the single entry
   * "Rule-Declare-Index:SLOWBROWSERSERVICEALERT".
   */
  private final static String[] oDependencies =
  {
    "Rule-Declare-Index" + ':' + "SLOWBROWSERSERVICEALERT",
  };
  /*****************************
  /* FUASupport interface implementation
  /*****************************/

  /** Return an array of dependent rules.
  */
  public String[] getUsedRules()
  {
      // The static array itself is returned on each call, so changes a caller makes to it are seen
      // by every instance.
      return oDependencies;
  }

  private final static DependentRuleInfo[] oDependentRuleInfos =
  {
    new DependentRuleInfo(
    "SLOWBROWSERSERVICEALERT",
    "Rule-Declare-Index",
    "PEGAAES-DATA-ALERT",
    false,
    "",
    "PegaAESEventViewer",
    "02-01-55",
    "RULE-DECLARE-INDEX PEGAAES-DATA-ALERT SLOWBROWSERSERVICEALERT #20210305T064525.004 GMT",
    "!SLOWBROWSERSERVICEALERT",
    true,
    false,
    "ABSOLUTE_ULTIMATE_STEP_PAGE",
    -2084712766
    ),
  };

  /** Return dependent rules information for the generated java operator.
  */
  public DependentRuleInfo[] getDependentRuleInfos()
  {
      // Hands back the shared one-element static array rather than a copy.
      return oDependentRuleInfos;
  }

  public static String getFUAContentHash() { return "3b74b81f4b0403446614e71eb662d9c6"; }
  
  /** Return the class name the definition applies to
  */
  public String getDefinitionAppliesToClass()
  {
    // Matches the logger category's second segment, and in uppercase the third DependentRuleInfo
    // argument.
    return "PegaAES-Data-Alert";
  }

  public String getAspect() { return "Action"; }

  public RuleTraceInfo getTraceInfoForUnqualifiedVersion()
  {
    return oTraceInfo_0;
  }

  public static String[] getRuleSetForUnqualifiedVersion()
  {
    // A new two-element array is made on each call, holding the ruleset name then the version,
    // both taken from oTraceInfo_0.
    return new String[] { oTraceInfo_0.getRuleSetName(), oTraceInfo_0.getRuleSetVersion() };
  }

  /**
   * Although declared last, it is set during class initialization, which finishes before any
   * constructor or static method runs, so it is never null when read.
   */
  private final static RuleTraceInfo oTraceInfo_0 = new RuleTraceInfo("RULE-DECLARE-INDEX PEGAAES-DATA-ALERT SLOWBROWSERSERVICEALERT #20210305T064525.004 GMT", "PegaAES-Data-Alert SlowBrowserServiceAlert", "PegaAESEventViewer", "02-01-55", "20210305T064525.004 GMT");
}
