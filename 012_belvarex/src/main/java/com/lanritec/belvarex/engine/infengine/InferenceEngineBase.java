package com.lanritec.belvarex.engine.infengine;

import com.lanritec.belvarex.config.Settings;
import com.lanritec.belvarex.engine.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.engine.clipboard.PropertyReference;
import com.lanritec.belvarex.engine.context.PRRequestorImpl;
import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.engine.generator.FUAManager;
import com.lanritec.belvarex.engine.runtime.Executable;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.PRRuntimeError;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.util.RuleSetSpecificationImpl;
import com.lanritec.belvarex.util.RulesetList;

/**
 * General purpose utility functions for use by the declarative processing subsystem.
 */
public class InferenceEngineBase
{
  public final static String COPYRIGHT = "Copyright (c) 2006  Example Software Inc.";
  public final static String VERSION = ModuleVersion
      .register("$Id: InferenceEngineBase.java,v 1.7 2006/04/26 21:10:15 devuser Exp $");
  /**
   * Filled in lazily on first use by the oLog initializer below.
   */
  static Class inferenceEngineClass;
  protected final static LogHelper oLog =
    new LogHelper(
        (inferenceEngineClass == null) ? inferenceEngineClass = classForName("com.lanritec.belvarex.engine.infengine.InferenceEngine")
                        : inferenceEngineClass);

  // Flavors identify the kind of declarative rule; see flavorToClass for the
  // rule class of each flavor.
  public static final int FLAVOR_NONE = 0;
  public static final int FLAVOR_EXPRESSION = 1;
  public static final int FLAVOR_CONSTRAINT = 2;

  public static final int FLAVOR_INDEX = 3;
  public static final int FLAVOR_ONCHANGE = 4;
  public static final int FLAVOR_TRIGGER = 5;

  public final static String sStackFrameLabel = "InferenceEngine.updateChangeProperties()";
  public final static String sMarkerComment =
    "// Pega-RULES Declarative Processing Rule Instance" + "\n";

  /**
   * Read once when the class loads; after that it can only be switched on, through
   * disableUpdateChangeProperties.
   */
  protected static boolean gDisableUpdateChangeProperties = Settings.getAsBoolean("declarative/avoidassembly", false);


  public static void disableUpdateChangeProperties()
  {
    gDisableUpdateChangeProperties = true;
  }


  //----------------------------------------------------------------
  // Evaluation
  //----------------------------------------------------------------

  // Declarative Processing ON/OFF switch

  // NOTE: Threads and requestors may be null here.  Such threads can't have the declarative
  // switch turned off, so they are treated as enabled explicitly.

  public static boolean isActive(PRThread aThread)
  {
    // A null thread or a null requestor has no switch to consult, so declaratives are reported as
    // enabled.
    if (aThread == null)
      return true;
    if (aThread.getRequestor() == null)
      return true;
    return ((PRRequestorImpl)aThread.getRequestor()).areDeclarativesEnabled();
  }

  /**
   * For a null thread or requestor nothing is changed and true is returned.
   */
  public static boolean setActive(PRThread aThread, boolean aSetActive)
  {
    if (aThread == null)
      return true;
    if (aThread.getRequestor() == null)
      return true;
    return ((PRRequestorImpl)aThread.getRequestor()).setDeclarativesEnabled(aSetActive);
  }

  // Inference Engine ON/OFF switch

  public static boolean isEnabled(PRThread aThread)
  {
    if (aThread == null)
      return true;
    return ((PRThreadImpl)aThread).getInferenceEngineEnabled();
  }

  public static void enable(PRThread aThread, boolean aEnable)
  {
    if (aThread != null)
    {
      ((PRThreadImpl)aThread).setInferenceEngineEnabled(aEnable);
    }
  }


  /**
   * Returns false only when assembly left messages on the rule page. While a "Rule-" page is being
   * assembled, reading of declare rules is switched off, which stops re-entrant assembly of
   * another "Rule-" page.
   */
  protected static boolean updateChangeProperties(PRThread aThread, ClipboardPage aRulePage)
  {

    if (gDisableUpdateChangeProperties)
    {
      return true;
    }

    boolean success = true;

    // A "Rule-" page reached while reading is already disabled means assembly is nested, so true
    // is returned without assembling.
    if (!((PRThreadImpl)aThread).getReadDeclareRulesEnabled() &&
        aRulePage.getClassName().startsWith("Rule-"))
    {
      return true;
    }

    if (aRulePage.getClassName().startsWith("Rule-"))
    {
      ((PRThreadImpl)aThread).setReadDeclareRulesEnabled(false);
    }
    // The finally block always turns reading back on, even when this call did not turn it off,
    // such as for a page whose class is not a "Rule-" class.
    try
    {
      // Assemble the rule with the rule page pushed as the step page of a new stack frame,
      // so the outer executing step page is left untouched.

      PegaAPI pega = (PegaAPI)aThread.getPublicAPI();
      if (pega != null)
      {
        PRStackFrame stackFrame =
          pega.pushStackFrame(sStackFrameLabel, null, aRulePage, true, true);
        try
        {
          ClipboardPage instance = pega.getStepPage();
          if (instance == null)
          {
            throw new PRRuntimeError("Executable-NoPageForCheckJavaGen");
          }
          else
          {
            FUAManager.edit((Executable)pega, false, false);
            success = !aRulePage.hasMessages();
          }
        }
        finally
        {
          // The frame is always popped, so a failed assembly leaves the caller's step page in
          // place.
          pega.popStackFrame(stackFrame, false);
        }

      }
      return success;
    }
    finally
    {
      ((PRThreadImpl)aThread).setReadDeclareRulesEnabled(true);
    }

  } // updateChangeProperties


  protected static boolean isRestrictedSystemClass(String aClassName)
  {
    return (aClassName.equalsIgnoreCase("System-CachedConclusion")
            || aClassName.equalsIgnoreCase("Rule-System-Generated-Access")
            || aClassName.startsWith("Code-"));
  } // isRestrictedSystemClass

  protected static final void addListCondition(String aProperty, String aOperation,
                                         String aValue1, ClipboardPage aListPage)
  {
    ClipboardProperty conditionListProperty = aListPage.getProperty("pyCondition");
    ClipboardPage nameConditionPage = ClipboardPageFactory.acquire();
    nameConditionPage.putString("pxObjClass", "Embed-WhenConditions");
    nameConditionPage.putString("pyConditionFieldName", aProperty);
    nameConditionPage.putString("pyConditionOperation", aOperation);
    nameConditionPage.putString("pyConditionValue1", aValue1);
    conditionListProperty.add(nameConditionPage);
  } // addListCondition


  /**
   * References come out as follows with the context "A.B": "x" gives "A.B.x", ".x" gives "A.B.x",
   * "Top.x" gives ".x", and "Parent.x" gives "A.x". A quoted reference gives null. An empty
   * reference throws at charAt(0).
   */
  protected static String combineReferences(String aPageContextPath, String aReference)
  {
    // If reference explicitly references a page, then use it
    if (aReference.charAt(0) == '"' && aReference.charAt((aReference.length() - 1)) == '"')
    {
      return null;
    }
    // If reference is atomic (no dots), add to local page context
    else if (PropertyReference.isAtomicName(aReference))
    {
      return aPageContextPath + "." + aReference;
    }
    // If this reference starts with a dot, then it is relative to
    // our page context and just needs to be concatenanted.
    else if (aReference.charAt(0) == '.')
    {
      return aPageContextPath + aReference;
    }
    // If it starts with "Top.", strip the "Top" prefix and keep
    // the rest, starting with the dot.
    else if (aReference.length() > 4 && aReference.substring(0, 4).equalsIgnoreCase("Top."))
    {
      // substring(3) keeps the leading dot, so the result is relative to the top page.
      return aReference.substring(3);
    }
    // If it starts with "Parent.", then it is an absolute reference
    // based on the parent context.  Note that this may be ambiguous
    // if the property is two levels up in the parent's path, but
    // such ambiguity will be ignored here.
    else if (aReference.length() > 7 && aReference.substring(0, 7).equalsIgnoreCase("Parent."))
    {
      int lastPageContextNodePos = aPageContextPath.lastIndexOf('.');

      if (lastPageContextNodePos < 0)
      {
        // We can't be the parent of anything if we're atomic.
        return aReference;
      }

      return aPageContextPath.substring(0, (lastPageContextNodePos + 1)) +
        aReference.substring(7);
    }
    // Otherwise it is an absolute reference:
    // just return it.
    else
    {
      return aReference;
    }
  } // combineReferences


  /**
   * FLAVOR_NONE and unknown values throw here, while getFlavorName returns a name for them
   * instead.
   */
  protected static final String flavorToClass(int aFlavor)
  {
    String s;
    if (aFlavor == 1)
    {
      s = "Rule-Declare-Expressions";
    }
    else if (aFlavor == 2)
    {
      s = "Rule-Declare-Constraints";
    }
    else if (aFlavor == 4)
    {
      s = "Rule-Declare-OnChange";
    }
    else if (aFlavor == 5)
    {
      s = "Rule-Declare-Trigger";
    }
    else if (aFlavor == 3)
    {
      s = "Rule-Declare-Index";
    }
    else
    {
      throw new InvalidParameterException("Invalid flavor: " + aFlavor);
    }
    return s;
  }

  /**
   * The lists are equal only when they match in size, in locale string (ignoring case), and entry
   * by entry in order.
   */
  protected static final boolean rsListEquals(RulesetList aList1, RulesetList aList2)
  {

    if (aList2.size() != aList1.size())
    {
      if (oLog.isDebugEnabled())
        oLog.debug("rsListEquals(): size mismatch (" + aList1.size() + " != " + aList2.size() + ")");
      return false;
    }

    if (!aList2.getLocale().toString().equalsIgnoreCase(aList1.getLocale().toString()))
    {
      if (oLog.isDebugEnabled())
        oLog.debug("rsListEquals(): locale mismatch (" + aList1.getLocale() + " != " +
                   aList2.getLocale() + ")");
      return false;
    }

    for (int i = 0; i < aList2.size(); i++)
    {
      RuleSetSpecificationImpl rssiCandidate = (RuleSetSpecificationImpl)aList2.get(i);
      RuleSetSpecificationImpl rssiMine = (RuleSetSpecificationImpl)aList1.get(i);
      if (!rssiCandidate.equals(rssiMine))
      {
        if (oLog.isDebugEnabled())
          oLog.debug("rsListEquals(): entry mismatch at " + i + ": " + rssiMine.toString() +
                     " != " + rssiCandidate.toString());
        return false;
      }
    }
    if (oLog.isDebugEnabled())
      oLog.debug("rsListEquals(): lists are equal");
    return true;
  } // rsListEquals


  protected static String getFlavorName(int aFlavor)
  {
    switch (aFlavor)
    {
      case FLAVOR_NONE:
        return "None";
      case FLAVOR_EXPRESSION:
        return "Expression";
      case FLAVOR_CONSTRAINT:
        return "Constraint";
      case FLAVOR_INDEX:
        return "Index";
      case FLAVOR_ONCHANGE:
        return "OnChange";
      case FLAVOR_TRIGGER:
        return "Trigger";
    }
    return "Unknown";
  } // getFlavorName
  
  static Class classForName(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e)
    {
      // The class is expected to be present at runtime; report a missing one as an error.
      throw new NoClassDefFoundError(e.getMessage());      
    }
  }

}
