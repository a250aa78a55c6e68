package com.belvarex.generated;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

public class GridHeaderElements_080501__9025165184222836138 extends pega_uiengine_harness implements Function
{
  /**
   * Metadata for this rule. Index 2 holds the ruleset version and index 4 the ruleset name;
   * getRuleSetForUnqualifiedVersion reads both by position, so the order must stay as it is.
   */
  private  static final String[] pzMetadataString = { "GridHeaderElements",  "RULE-UTILITY-FUNCTION HARNESS GRIDHEADERELEMENTS--(STRINGBUFFE2CEB5A8FA884B8FB8C9CC7705D04E287 #20200407T102458.616 GMT" , "08-05-01", "20200427T060350.869 GMT", "Pega-UIEngine", "Final" };

  @Override
  public final String[] pzGetMetaData()
  {
    // Returns the same static array on every call, not a copy.
    return pzMetadataString;
  }

  public static String[] getRuleSetForUnqualifiedVersion()
  {
    // Pairs the ruleset name (index 4) with its version (index 2), in that order.
    return new String[] { pzMetadataString[4], pzMetadataString[2] };
  }

  // Calls pzGenerateControlAction, linked lazily in cell 0
  private static void site$0(ClipboardPage tableParameters, ClipboardPage currentField, boolean addToMatrix, ClipboardPage fieldDetail)
  {
    // Every call site owns one fixed cell index. Cell 1 is taken by the bootstrap handle, so the
    // sites use 0 and 2 to 23. Two sites must never share an index, or one would run the other's
    // target.
    Linkage$ linkage = Linkage$.cells.get(0);
    // A null cell means this site has not been linked yet. Linking happens on the first call only.
    if (linkage == null)
    {
      try
      {
        // The target is found by function name, a type that must match type$1 exactly, the library
        // that owns it, and its signature key.
        linkage = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "pzGenerateControlAction", type$1(), "pega_uiengine_pzcontrol", "pzGenerateControlAction--(Clipbob48b86f24d2b45dd052f71a16fdc5d4f"), null);
      }
      catch (LinkageError t)
      {
        // A linkage failure is kept in the cell in place of a call site. This makes linking a
        // one-time attempt, and the failure is left to Linkage$ to report.
        linkage = Linkage$.keep(0, null, t);
      }
    }
    // invokeExact needs the static argument and return types to match the linked MethodType
    // exactly. Widening a parameter or dropping a cast would fail at call time.
    try
    {
      ((CallSite) linkage.get()).getTarget().invokeExact(tableParameters, currentField, addToMatrix, fieldDetail);
    }
    catch (Throwable t)
    {
      // Every Throwable from the target goes through Linkage$.pass, so this method can declare no
      // checked exceptions.
      throw Linkage$.pass(t);
    }
  }

  // Bootstrap handle for IdyLibraryCallLinkageHandler.linkFunction, kept in cell 1
  private static MethodHandle handle$0()
  {
    // The bootstrap handle is looked up once and shared by all sites. Each site calls this during
    // its own first linking.
    Linkage$ linkage = Linkage$.cells.get(1);
    if (linkage == null)
    {
      try
      {
        // linkFunction must have the bootstrap shape given by type$0.
        linkage = Linkage$.keep(1, MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction", type$0()), null);
      }
      catch (ReflectiveOperationException t)
      {
        // Reflective lookup failures are checked exceptions, so they are wrapped by
        // Linkage$.failure before being kept. LinkageErrors are kept as they are.
        linkage = Linkage$.keep(1, null, Linkage$.failure(t));
      }
      catch (LinkageError t)
      {
        linkage = Linkage$.keep(1, null, t);
      }
    }
    // The cast assumes the cell was filled by the lookup above.
    return (MethodHandle) linkage.get();
  }

  private static MethodType type$0()
  {
    // This is the standard invokedynamic bootstrap shape: a Lookup, a name, a MethodType and extra
    // static arguments, returning a CallSite.
    return MethodType.methodType(CallSite.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class});
  }

  private static MethodType type$1()
  {
    // The types here must line up, in order, with the parameters of site$0, including the
    // primitive boolean.
    return MethodType.methodType(void.class, new Class<?>[] { ClipboardPage.class, ClipboardPage.class, boolean.class, ClipboardPage.class});
  }

  /**
   * site$1, site$2 and site$5 link the same function but keep separate cells (2, 3 and 6). Each
   * one links and fails on its own.
   */
  private static void site$1(ClipboardPage currentField, boolean isListHeader, ClipboardPage fieldDetail)
  {
    Linkage$ linkage = Linkage$.cells.get(2);
    if (linkage == null)
    {
      try
      {
        // Shares type$2 with site$2 and site$5. Changing that type changes all three sites.
        linkage = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "pzGenerateHeaderTitle", type$2(), "pega_uiengine_harness", "pzGenerateHeaderTitle--(ClipboardPage,boolean,ClipboardPage)"), null);
      }
      catch (LinkageError t)
      {
        linkage = Linkage$.keep(2, null, t);
      }
    }
    try
    {
      ((CallSite) linkage.get()).getTarget().invokeExact(currentField, isListHeader, fieldDetail);
    }
    catch (Throwable t)
    {
      throw Linkage$.pass(t);
    }
  }

  private static MethodType type$2()
  {
    return MethodType.methodType(void.class, new Class<?>[] { ClipboardPage.class, boolean.class, ClipboardPage.class});
  }

  private static void site$2(ClipboardPage currentField, boolean isListHeader, ClipboardPage fieldDetail)
  {
    Linkage$ linkage = Linkage$.cells.get(3);
    if (linkage == null)
    {
      try
      {
        linkage = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "pzGenerateHeaderTitle", type$2(), "pega_uiengine_harness", "pzGenerateHeaderTitle--(ClipboardPage,boolean,ClipboardPage)"), null);
      }
      catch (LinkageError t)
      {
        linkage = Linkage$.keep(3, null, t);
      }
    }
    try
    {
      ((CallSite) linkage.get()).getTarget().invokeExact(currentField, isListHeader, fieldDetail);
    }
    catch (Throwable t)
    {
      throw Linkage$.pass(t);
    }
  }

  /**
   * site$3 and site$11 both link pzGenAKey, using separate cells 4 and 12.
   */
  private static void site$3(String Str)
  {
    Linkage$ linkage = Linkage$.cells.get(4);
    if (linkage == null)
    {
      try
      {
        linkage = Linkage$.keep(4, Linkage$.site(handle$0(), MethodHandles.lookup(), "pzGenAKey", type$3(), "pega_uiengine_harness", "pzGenAKey--(String)"), null);
      }
      catch (LinkageError t)
      {
        linkage = Linkage$.keep(4, null, t);
      }
    }
    try
    {
      ((CallSite) linkage.get()).getTarget().invokeExact(Str);
    }
    catch (Throwable t)
    {
      throw Linkage$.pass(t);
    }
  }

  private static MethodType type$3()
  {
    return MethodType.methodType(void.class, new Class<?>[] { String.class});
  }

  /**
   * The caller receives whatever String the target returns. Nothing here checks it.
   */
  private static String site$4(ClipboardProperty fieldProp, int subpropertyIndex)
  {
    Linkage$ linkage = Linkage$.cells.get(5);
    if (linkage == null)
    {
      try
      {
        linkage = Linkage$.keep(5, Linkage$.site(handle$0(), MethodHandles.lookup(), "pzBehaviorPropertiesCount", type$4(), "pega_uiengine_pzcontrol", "pzBehaviorPropertiesCount--(ClipboardProperty,int)"), null);
      }
      catch (LinkageError t)
      {
        linkage = Linkage$.keep(5, null, t);
      }
    }
    try
    {
      // The (String) cast is part of the exact call type; without it invokeExact would expect an
      // Object return and fail.
      return (String) ((CallSite) linkage.get()).getTarget().invokeExact(fieldProp, subpropertyIndex);
    }
    catch (Throwable t)
    {
      throw Linkage$.pass(t);
    }
  }

  private static MethodType type$4()
  {
    return MethodType.methodType(String.class, new Class<?>[] { ClipboardProperty.class, int.class});
  }

  private static void site$5(ClipboardPage currentField, boolean isListHeader, ClipboardPage fieldDetail)
  {
    Linkage$ linkage = Linkage$.cells.get(6);
    if (linkage == null)
    {
      try
      {
        linkage = Linkage$.keep(6, Linkage$.site(handle$0(), MethodHandles.lookup(), "pzGenerateHeaderTitle", type$2(), "pega_uiengine_harness", "pzGenerateHeaderTitle--(ClipboardPage,boolean,ClipboardPage)"), null);
      }
      catch (LinkageError t)
      {
        linkage = Linkage$.keep(6, null, t);
      }
    }
    try
    {
      ((CallSite) linkage.get()).getTarget().invokeExact(currentField, isListHeader, fieldDetail);
    }
    catch (Throwable t)
    {
      throw Linkage$.pass(t);
    }
  }

  /**
   * site$6, site$7 and site$19 link pzValidateFieldValue, using cells 7, 8 and 20.
   */
  private static void site$6(String PageName, String SubmittedValue, ClipboardPage Parameters, PublicAPI up)
  {
    Linkage$ linkage = Linkage$.cells.get(7);
    if (linkage == null)
    {
      try
      {
        linkage = Linkage$.keep(7, Linkage$.site(handle$0(), MethodHandles.lookup(), "pzValidateFieldValue", type$5(), "pega_uiengine_pzcontrol", "pzValidateFieldValue--(String,String,ClipboardPage,PublicAPI)"), null);
      }
      catch (LinkageError t)
      {
        linkage = Linkage$.keep(7, null, t);
      }
    }
    try
    {
      ((CallSite) linkage.get()).getTarget().invokeExact(PageName, SubmittedValue, Parameters, up);
    }
    catch (Throwable t)
    {
      throw Linkage$.pass(t);
    }
  }

  private static MethodType type$5()
  {
    return MethodType.methodType(void.class, new Class<?>[] { String.class, String.class, ClipboardPage.class, PublicAPI.class});
  }

  private static void site$7(String PageName, String SubmittedValue, ClipboardPage Parameters, PublicAPI up)
  {
    Linkage$ linkage = Linkage$.cells.get(8);
    if (linkage == null)
    {
      try
      {
        linkage = Linkage$.keep(8, Linkage$.site(handle$0(), MethodHandles.lookup(), "pzValidateFieldValue", type$5(), "pega_uiengine_pzcontrol", "pzValidateFieldValue--(String,String,ClipboardPage,PublicAPI)"), null);
      }
      catch (LinkageError t)
      {
        linkage = Linkage$.keep(8, null, t);
      }
    }
    try
    {
      ((CallSite) linkage.get()).getTarget().invokeExact(PageName, SubmittedValue, Parameters, up);
    }
    catch (Throwable t)
    {
      throw Linkage$.pass(t);
    }
  }

  /**
   * site$8, site$14, site$16, site$18, site$20 and site$22 all link isLiteral, each with its own
   * cell.
   */
  private static boolean site$8(String gsParamReference)
  {
    Linkage$ linkage = Linkage$.cells.get(9);
    if (linkage == null)
    {
      try
      {
        linkage = Linkage$.keep(9, Linkage$.site(handle$0(), MethodHandles.lookup(), "isLiteral", type$6(), "pega_rules_string", "isLiteral--(String)"), null);
      }
      catch (LinkageError t)
      {
        linkage = Linkage$.keep(9, null, t);
      }
    }
    try
    {
      // The (boolean) cast keeps the call type's primitive return; casting to Boolean would not
      // match type$6.
      return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(gsParamReference);
    }
    catch (Throwable t)
    {
      throw Linkage$.pass(t);
    }
  }

  private static MethodType type$6()
  {
    return MethodType.methodType(boolean.class, new Class<?>[] { String.class});
  }

  private static boolean site$9(String gsParamReference)
  {
    Linkage$ linkage = Linkage$.cells.get(10);
    if (linkage == null)
    {
      try
      {
        // Same shape as isLiteral (type$6), but a different function in a different library.
        linkage = Linkage$.keep(10, Linkage$.site(handle$0(), MethodHandles.lookup(), "IsParam", type$6(), "pega_procom_harness", "IsParam--(String)"), null);
      }
      catch (LinkageError t)
      {
        linkage = Linkage$.keep(10, null, t);
      }
    }
    try
    {
      return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(gsParamReference);
    }
    catch (Throwable t)
    {
      throw Linkage$.pass(t);
    }
  }

  private static boolean site$10(String gsParamReference)
  {
    Linkage$ linkage = Linkage$.cells.get(11);
    if (linkage == null)
    {
      try
      {
        linkage = Linkage$.keep(11, Linkage$.site(handle$0(), MethodHandles.lookup(), "IsNotJSP", type$6(), "pega_procom_harness", "IsNotJSP--(String)"), null);
      }
      catch (LinkageError t)
      {
        linkage = Linkage$.keep(11, null, t);
      }
    }
    try
    {
      return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(gsParamReference);
    }
    catch (Throwable t)
    {
      throw Linkage$.pass(t);
    }
  }

  private static void site$11(String Str)
  {
    Linkage$ linkage = Linkage$.cells.get(12);
    if (linkage == null)
    {
      try
      {
        linkage = Linkage$.keep(12, Linkage$.site(handle$0(), MethodHandles.lookup(), "pzGenAKey", type$3(), "pega_uiengine_harness", "pzGenAKey--(String)"), null);
      }
      catch (LinkageError t)
      {
        linkage = Linkage$.keep(12, null, t);
      }
    }
    try
    {
      ((CallSite) linkage.get()).getTarget().invokeExact(Str);
    }
    catch (Throwable t)
    {
      throw Linkage$.pass(t);
    }
  }

  private static String site$12(ClipboardProperty fieldProp)
  {
    Linkage$ linkage = Linkage$.cells.get(13);
    if (linkage == null)
    {
      try
      {
        linkage = Linkage$.keep(13, Linkage$.site(handle$0(), MethodHandles.lookup(), "pzGetPropertyClass", type$7(), "pega_uiengine_pzcontrol", "pzGetPropertyClass--(ClipboardProperty)"), null);
      }
      catch (LinkageError t)
      {
        linkage = Linkage$.keep(13, null, t);
      }
    }
    try
    {
      return (String) ((CallSite) linkage.get()).getTarget().invokeExact(fieldProp);
    }
    catch (Throwable t)
    {
      throw Linkage$.pass(t);
    }
  }

  private static MethodType type$7()
  {
    return MethodType.methodType(String.class, new Class<?>[] { ClipboardProperty.class});
  }

  /**
   * May return whatever ClipboardPage the target gives, including null. Callers cannot rely on a
   * non-null page.
   */
  private static ClipboardPage site$13(HashStringMap parameters, ClipboardProperty fieldProp, String currentRuleClass, ClipboardPage detailsPage)
  {
    Linkage$ linkage = Linkage$.cells.get(14);
    if (linkage == null)
    {
      try
      {
        // The last argument is the signature key the library uses to identify the function, and it
        // is passed through as it is.
        linkage = Linkage$.keep(14, Linkage$.site(handle$0(), MethodHandles.lookup(), "validateRuleExistence2", type$8(), "pega_rules_utilities", "validateRuleExistence2--(HashStr0580cf9d5ec9fa63fa773fd0278e6ec7"), null);
      }
      catch (LinkageError t)
      {
        linkage = Linkage$.keep(14, null, t);
      }
    }
    try
    {
      return (ClipboardPage) ((CallSite) linkage.get()).getTarget().invokeExact(parameters, fieldProp, currentRuleClass, detailsPage);
    }
    catch (Throwable t)
    {
      throw Linkage$.pass(t);
    }
  }

  private static MethodType type$8()
  {
    return MethodType.methodType(ClipboardPage.class, new Class<?>[] { HashStringMap.class, ClipboardProperty.class, String.class, ClipboardPage.class});
  }

  private static boolean site$14(String gsParamReference)
  {
    Linkage$ linkage = Linkage$.cells.get(15);
    if (linkage == null)
    {
      try
      {
        linkage = Linkage$.keep(15, Linkage$.site(handle$0(), MethodHandles.lookup(), "isLiteral", type$6(), "pega_rules_string", "isLiteral--(String)"), null);
      }
      catch (LinkageError t)
      {
        linkage = Linkage$.keep(15, null, t);
      }
    }
    try
    {
      return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(gsParamReference);
    }
    catch (Throwable t)
    {
      throw Linkage$.pass(t);
    }
  }

  /**
   * site$15, site$17 and site$21 link pzGenerateFieldValueApi, using cells 16, 18 and 22.
   * isLovProperty is passed as a String, as type$9 requires.
   */
  private static void site$15(ClipboardPage controlPage, ClipboardPage controlValue, String value, String isLovProperty, ClipboardPage userEditable)
  {
    Linkage$ linkage = Linkage$.cells.get(16);
    if (linkage == null)
    {
      try
      {
        linkage = Linkage$.keep(16, Linkage$.site(handle$0(), MethodHandles.lookup(), "pzGenerateFieldValueApi", type$9(), "pega_uiengine_pzcontrol", "pzGenerateFieldValueApi--(Clipbo53b6a4669a266ffc3c9eb291583e21b6"), null);
      }
      catch (LinkageError t)
      {
        linkage = Linkage$.keep(16, null, t);
      }
    }
    try
    {
      ((CallSite) linkage.get()).getTarget().invokeExact(controlPage, controlValue, value, isLovProperty, userEditable);
    }
    catch (Throwable t)
    {
      throw Linkage$.pass(t);
    }
  }

  private static MethodType type$9()
  {
    return MethodType.methodType(void.class, new Class<?>[] { ClipboardPage.class, ClipboardPage.class, String.class, String.class, ClipboardPage.class});
  }

  private static boolean site$16(String gsParamReference)
  {
    Linkage$ linkage = Linkage$.cells.get(17);
    if (linkage == null)
    {
      try
      {
        linkage = Linkage$.keep(17, Linkage$.site(handle$0(), MethodHandles.lookup(), "isLiteral", type$6(), "pega_rules_string", "isLiteral--(String)"), null);
      }
      catch (LinkageError t)
      {
        linkage = Linkage$.keep(17, null, t);
      }
    }
    try
    {
      return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(gsParamReference);
    }
    catch (Throwable t)
    {
      throw Linkage$.pass(t);
    }
  }

  private static void site$17(ClipboardPage controlPage, ClipboardPage controlValue, String value, String isLovProperty, ClipboardPage userEditable)
  {
    Linkage$ linkage = Linkage$.cells.get(18);
    if (linkage == null)
    {
      try
      {
        linkage = Linkage$.keep(18, Linkage$.site(handle$0(), MethodHandles.lookup(), "pzGenerateFieldValueApi", type$9(), "pega_uiengine_pzcontrol", "pzGenerateFieldValueApi--(Clipbo53b6a4669a266ffc3c9eb291583e21b6"), null);
      }
      catch (LinkageError t)
      {
        linkage = Linkage$.keep(18, null, t);
      }
    }
    try
    {
      ((CallSite) linkage.get()).getTarget().invokeExact(controlPage, controlValue, value, isLovProperty, userEditable);
    }
    catch (Throwable t)
    {
      throw Linkage$.pass(t);
    }
  }

  private static boolean site$18(String gsParamReference)
  {
    Linkage$ linkage = Linkage$.cells.get(19);
    if (linkage == null)
    {
      try
      {
        linkage = Linkage$.keep(19, Linkage$.site(handle$0(), MethodHandles.lookup(), "isLiteral", type$6(), "pega_rules_string", "isLiteral--(String)"), null);
      }
      catch (LinkageError t)
      {
        linkage = Linkage$.keep(19, null, t);
      }
    }
    try
    {
      return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(gsParamReference);
    }
    catch (Throwable t)
    {
      throw Linkage$.pass(t);
    }
  }

  private static void site$19(String PageName, String SubmittedValue, ClipboardPage Parameters, PublicAPI up)
  {
    Linkage$ linkage = Linkage$.cells.get(20);
    if (linkage == null)
    {
      try
      {
        linkage = Linkage$.keep(20, Linkage$.site(handle$0(), MethodHandles.lookup(), "pzValidateFieldValue", type$5(), "pega_uiengine_pzcontrol", "pzValidateFieldValue--(String,String,ClipboardPage,PublicAPI)"), null);
      }
      catch (LinkageError t)
      {
        linkage = Linkage$.keep(20, null, t);
      }
    }
    try
    {
      ((CallSite) linkage.get()).getTarget().invokeExact(PageName, SubmittedValue, Parameters, up);
    }
    catch (Throwable t)
    {
      throw Linkage$.pass(t);
    }
  }

  private static boolean site$20(String gsParamReference)
  {
    Linkage$ linkage = Linkage$.cells.get(21);
    if (linkage == null)
    {
      try
      {
        linkage = Linkage$.keep(21, Linkage$.site(handle$0(), MethodHandles.lookup(), "isLiteral", type$6(), "pega_rules_string", "isLiteral--(String)"), null);
      }
      catch (LinkageError t)
      {
        linkage = Linkage$.keep(21, null, t);
      }
    }
    try
    {
      return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(gsParamReference);
    }
    catch (Throwable t)
    {
      throw Linkage$.pass(t);
    }
  }

  private static void site$21(ClipboardPage controlPage, ClipboardPage controlValue, String value, String isLovProperty, ClipboardPage userEditable)
  {
    Linkage$ linkage = Linkage$.cells.get(22);
    if (linkage == null)
    {
      try
      {
        linkage = Linkage$.keep(22, Linkage$.site(handle$0(), MethodHandles.lookup(), "pzGenerateFieldValueApi", type$9(), "pega_uiengine_pzcontrol", "pzGenerateFieldValueApi--(Clipbo53b6a4669a266ffc3c9eb291583e21b6"), null);
      }
      catch (LinkageError t)
      {
        linkage = Linkage$.keep(22, null, t);
      }
    }
    try
    {
      ((CallSite) linkage.get()).getTarget().invokeExact(controlPage, controlValue, value, isLovProperty, userEditable);
    }
    catch (Throwable t)
    {
      throw Linkage$.pass(t);
    }
  }

  private static boolean site$22(String gsParamReference)
  {
    Linkage$ linkage = Linkage$.cells.get(23);
    if (linkage == null)
    {
      try
      {
        linkage = Linkage$.keep(23, Linkage$.site(handle$0(), MethodHandles.lookup(), "isLiteral", type$6(), "pega_rules_string", "isLiteral--(String)"), null);
      }
      catch (LinkageError t)
      {
        linkage = Linkage$.keep(23, null, t);
      }
    }
    try
    {
      return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(gsParamReference);
    }
    catch (Throwable t)
    {
      throw Linkage$.pass(t);
    }
  }
}
