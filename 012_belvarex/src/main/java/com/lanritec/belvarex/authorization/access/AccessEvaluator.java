/*
 * Decides whether the current requestor may perform a numbered access on a class, holds a named
 * privilege, or passes a role, privilege or condition list, and reads typed settings from the
 * per-class access entries. Every check first asks the authorization context for the
 * AccessCacheEntry of a class name and then delegates to that entry's evaluate methods. When a
 * check fails, the public checks look for a watched tracer session and, if one exists, send it a
 * denial event with the class's page from the requestor's cache snapshot. The frame-pushing
 * variants wrap the same evaluation in a stack frame on the caller's executable and always unwind
 * it afterwards.
 */
package com.lanritec.belvarex.authorization.access;

import com.lanritec.belvarex.authorization.AuthorizationUtils;
import com.lanritec.belvarex.authorization.IAuthorizationContext;
import com.lanritec.belvarex.engine.context.PRRequestorImpl;
import com.lanritec.belvarex.engine.runtime.Executable;
import com.lanritec.belvarex.engine.tracer.TracerSession;
import com.lanritec.belvarex.engine.tracer.TracerSessionRack;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRSecurityException;
import com.lanritec.belvarex.pub.context.PRStackFrame;

import java.util.Date;
import java.util.Iterator;
import java.util.StringTokenizer;

/**
 * Holds no instance state: all members are static and share only the logger.
 */
public class AccessEvaluator
{
  public static final String VERSION = ModuleVersion.register("$Id: AccessEvaluator.java,v 1.3 2006/04/26 21:11:02 devuser Exp $");
  public static final String COPYRIGHT = "Copyright (c) 2005  Example Software Corp.";
  private static final LogHelper oLog = new LogHelper(AccessEvaluator.class);
  public static final int NUMBER_OF_FUNCTIONS = 8;
  /**
   * Validates the code and class name, then evaluates the code against the class's entry. When
   * that grants a code below 3 and the entry uses inheritance, the result is replaced by a second
   * check on the class named in the page's pyClassName property. On denial it traces before
   * returning false.
   */
  public static boolean haveAccess(Object aCaller, IAuthorizationContext aContext, PRRequestorImpl aRequestor, String aClassName, int aAccessCode, ClipboardPage aPage) throws PRSecurityException
  {
    AccessCacheEntry ace = null;
    boolean allowAccess = false;
    // Only codes 0 through 8 pass, so the indexes into the oSettingName and
    // oAccessTypeDescriptions arrays stay in range.
    if ((aAccessCode < 0) || (aAccessCode > 8))
    {
      if (oLog.isDebugEnabled()) oLog.debug("Access Code " + aAccessCode + " is out of range");
      throw new PRSecurityException("Access Code " + aAccessCode + " is out of range");
    }
    if (aClassName == null)
    {
      oLog.debug("Class Name is not specified");
      throw new PRSecurityException("Class Name is not specified");
    }
    // A class name made only of blanks is rejected like a null one, but the untrimmed name is
    // still used for the lookup.
    if (aClassName.trim().equals(""))
    {
      oLog.debug("Class Name is not specified");
      throw new PRSecurityException("Class Name is not specified");
    }
    ace = aContext.getAccess(aClassName);
    if (oLog.isDebugEnabled()) oLog.debug("Evaluating access " + AccessCacheEntry.oSettingName[aAccessCode] + " for class " + aClassName);
    allowAccess = ace.evaluate(aCaller, aPage, aRequestor, aAccessCode);
    // The second check can only turn a grant into a denial; a first-stage denial is never
    // re-examined.
    if ((allowAccess) && (aAccessCode < 3) && (ace.usesInheritance()))
    {
      if (aPage == null)
      {
        oLog.debug("Page with pyClassName property is not specified");
        throw new PRSecurityException("Page with pyClassName property is not specified");
      }
      // The page is required only on this inheritance path; a grant without inheritance accepts a
      // null page.
      String className = aPage.getString("pyClassName");
      AccessCacheEntry anotherAce = null;
      if (className == null)
      {
        oLog.debug("pyClassName property is not specified");
        throw new PRSecurityException("pyClassName property is not specified");
      }
      anotherAce = aContext.getAccess(className);
      // Maps the requested code onto the code checked on the second class: 1 becomes 6, 2 becomes
      // 7, and 0 becomes 5.
      int anotherAccessCode = 5;
      if (aAccessCode == 1) anotherAccessCode = 6;
      if (aAccessCode == 2) anotherAccessCode = 7;
      if (oLog.isDebugEnabled()) oLog.debug("Evaluating access " + AccessCacheEntry.oSettingName[anotherAccessCode] + " for class " + className);
      allowAccess = anotherAce.evaluate(aCaller, aPage, aRequestor, anotherAccessCode);
    }
    if (allowAccess)
    {
      oLog.debug("Access is granted");
    }
    else
    {
      oLog.debug("Access is denied");
      // The tracer is looked up only on denial, so granted checks do no tracer work.
      TracerSession tracer = TracerSessionRack.getSessionWithWatch(aRequestor);
      if (tracer != null)
      {
        String accessDesc = "Current user is not authorized for '" + AccessCacheEntry.oAccessTypeDescriptions[aAccessCode] + "' access for Rule-Obj-Class " + aClassName + ".";
        tracer.traceAccessDenied(AuthorizationUtils.resolveExecutableObject(aCaller), getAccessDumpForClass(aRequestor, aClassName), aClassName, accessDesc);
      }
    }
    return allowAccess;
  }
  /**
   * Succeeds as soon as any listed role, then any listed privilege, then the condition string
   * passes. Each list is comma-separated and tokens are not trimmed, so "A, B" checks the role "
   * B" with its leading space.
   */
  public static boolean haveAuthorization(Object aCaller, IAuthorizationContext aContext, PRRequestorImpl aRequestor, String aClassName, String aRoles, String aPrivileges, String aConditions, ClipboardPage aPage) throws PRSecurityException
  {
    String dhRoles = "";
    String dhPrivs = "";
    // Starts true so that a call with all three lists null or empty is authorized; any non-empty
    // list switches it to false until something matches.
    boolean authorized = true;
    // Collects the role names tried, joined by ", ", only for the trace message; for example roles
    // "A,B" with neither held give "A, B".
    if ((aRoles != null) && (!aRoles.equals("")))
    {
      authorized = false;
      StringTokenizer tkz = new StringTokenizer(aRoles, ",");
      while (tkz.hasMoreTokens())
      {
        String thisRole = tkz.nextToken();
        if (aRequestor.getAuthorization().haveRole(thisRole))
        {
          return true;
        }
        if (dhRoles.equals(""))
          dhRoles = dhRoles + thisRole;
        else
        {
          dhRoles = dhRoles + ", ";
          dhRoles = dhRoles + thisRole;
        }
      }
    }
    if ((aPrivileges != null) && (!aPrivileges.equals("")))
    {
      authorized = false;
      StringTokenizer tkz = new StringTokenizer(aPrivileges, ",");
      while (tkz.hasMoreTokens())
      {
        String tokens = tkz.nextToken();
        String privilegeClassName = null;
        String privilegeName = null;
        // A token is split at its first dot into class and privilege: "Cls.edit" checks edit on
        // Cls, while a plain "edit" checks it on aClassName.
        int pos = tokens.indexOf(".");
        if (pos < 0)
        {
          privilegeClassName = aClassName;
          privilegeName = tokens;
        }
        else
        {
          privilegeClassName = tokens.substring(0, pos);
          privilegeName = tokens.substring(pos + 1);
        }
        // Passes false so that a failed privilege raises no trace event of its own; the single
        // summary event below covers the whole call.
        if (havePrivilege(aCaller, aContext, aRequestor, privilegeName, privilegeClassName, aPage, false))
        {
          return true;
        }
        if (dhPrivs.equals(""))
          dhPrivs = dhPrivs + privilegeName;
        else
        {
          dhPrivs = dhPrivs + ", ";
          dhPrivs = dhPrivs + privilegeName;
        }
      }
    }
    // The conditions are evaluated as one string by AccessCacheEntry, not token by token.
    if ((aConditions != null) && (!aConditions.equals("")))
    {
      authorized = false;
      if (AccessCacheEntry.evaluateConditions(aCaller, aRequestor, aPage, aConditions))
      {
        return true;
      }
    }
    // The message lists the roles and privileges tried but not the conditions.
    if (!authorized)
    {
      TracerSession tracer = TracerSessionRack.getSessionWithWatch(aRequestor);
      if (tracer != null)
      {
        String accessDesc = "Authorization failed because the current user doesn't have any of the applicable roles (" + dhRoles + ") or any of appropriate privileges (" + dhPrivs + ").";
        tracer.traceAccessDenied(AuthorizationUtils.resolveExecutableObject(aCaller), getAccessDumpForClass(aRequestor, aClassName), aClassName, accessDesc);
      }
    }
    return authorized;
  }
  /**
   * Public entry that trims both names and lets the private overload trace on denial.
   */
  public static boolean havePrivilege(Object aCaller, IAuthorizationContext aContext, PRRequestorImpl aRequestor, String aPrivilegeName, String aClassName, ClipboardPage aPage) throws PRSecurityException
  {
    return havePrivilege(aCaller, aContext, aRequestor, aPrivilegeName.trim(), aClassName.trim(), aPage, true);
  }
  /**
   * Returns null without a lookup when either name is null or empty; otherwise the entry reports
   * the setting's type name.
   */
  public static String getSettingType(IAuthorizationContext aContext, String aClassName, String aSettingName)
  {
    if ((aClassName == null) || (aClassName.equals(""))) return null;
    if ((aSettingName == null) || (aSettingName.equals(""))) return null;
    AccessCacheEntry ace = aContext.getAccess(aClassName);
    return ace.getSettingType(aSettingName);
  }
  /**
   * Same guard as getSettingType; it returns the raw setting object from the class's entry.
   */
  private static Object getSetting(IAuthorizationContext aContext, String aClassName, String aSettingName)
  {
    if ((aClassName == null) || (aClassName.equals(""))) return null;
    if ((aSettingName == null) || (aSettingName.equals(""))) return null;
    AccessCacheEntry ace = null;
    ace = aContext.getAccess(aClassName);
    return ace.getSetting(aSettingName);
  }
  public static String getSettingAsString(IAuthorizationContext aContext, String aClassName, String aSettingName)
  {
    Object obj = getSetting(aContext, aClassName, aSettingName);
    if (obj == null)
    {
      return null;
    }
    return obj.toString();
  }
  /**
   * Checks the declared type before reading, so a setting of another type fails with a security
   * exception instead of a later cast error.
   */
  public static int getSettingAsInt(IAuthorizationContext aContext, String aClassName, String aSettingName)
    throws PRSecurityException
  {
    String type = getSettingType(aContext, aClassName, aSettingName);
    if ((type == null) || (!type.equalsIgnoreCase("integer")))
    {
      throw new PRSecurityException("getSettingAsInt(String, String) may only only be invoked on integer-type settings.");
    }
    int i = 0;
    try
    {
      // The stored value must be an Integer; it is turned to text and parsed back into an int.
      i = Integer.parseInt(((Integer)getSetting(aContext, aClassName, aSettingName)).toString());
    }
    catch (NumberFormatException nfEx)
    {
      oLog.error("Unable to parse number", nfEx);
      throw new PRSecurityException("Unable to parse number", nfEx);
    }
    return i;
  }
  /**
   * Works like getSettingAsInt, but it requires the "decimal" type and reads a Double.
   */
  public static double getSettingAsDouble(IAuthorizationContext aContext, String aClassName, String aSettingName)
    throws PRSecurityException
  {
    String type = getSettingType(aContext, aClassName, aSettingName);
    if ((type == null) || (!type.equalsIgnoreCase("decimal")))
    {
      throw new PRSecurityException("getSettingAsDouble(String, String) may only be called on decimal-type settings.");
    }
    double d = 0.0D;
    try
    {
      d = Double.parseDouble(((Double)getSetting(aContext, aClassName, aSettingName)).toString());
    }
    catch (NumberFormatException nfEx)
    {
      oLog.error("Unable to parse number", nfEx);
      throw new PRSecurityException("Unable to parse number", nfEx);
    }
    return d;
  }
  /**
   * Requires the "datetime" type, compared without regard to case, and casts the stored value to
   * Date.
   */
  public static Date getSettingAsDate(IAuthorizationContext aContext, String aClassName, String aSettingName)
  {
    String type = getSettingType(aContext, aClassName, aSettingName);
    if ((type == null) || (!type.equalsIgnoreCase("datetime")))
    {
      throw new PRSecurityException("getSettingAsDate(String, String) may only be called on datetime-type settings.");
    }
    return (Date)getSetting(aContext, aClassName, aSettingName);
  }
  /**
   * When the caller resolves to an Executable, it runs haveAccess inside a pushed stack frame;
   * otherwise it calls haveAccess directly.
   */
  public static boolean haveAccessWithFrame(Object aCaller, IAuthorizationContext aContext, PRRequestorImpl aRequestor, String aClassName, int aAccessCode, ClipboardPage aPage)
    throws PRSecurityException
  {
    boolean result = false;
    Executable exec = AuthorizationUtils.resolveExecutableObject(aCaller);
    if (exec != null)
    {
      ClipboardPage thePage = aPage;
      // The step page is used only for the frame; haveAccess still receives the original, possibly
      // null, aPage.
      if (thePage == null) thePage = exec.getStepPage();
      PRStackFrame thisFrame = null;
      // The label is copied out with substring before the pooled buffer is released, so the frame
      // never holds the pooled buffer.
      StringBuffer label = StringBufferFactory.acquire(128);
      label.append("haveAccessWithFrame ").append(aPage == null ? "none" : aPage.getName());
      label.append(':').append(aClassName);
      thisFrame = exec.pushStackFrame(label.substring(0, label.length()), null, thePage, true, false);
      StringBufferFactory.release(label);
      label = null;
      // The finally block pops the frame even when the access check throws, keeping the
      // executable's stack balanced.
      try
      {
        result = haveAccess(aCaller, aContext, aRequestor, aClassName, aAccessCode, aPage);
      }
      finally
      {
        exec.unwind(thisFrame, false);
      }
    }
    else
    {
      result = haveAccess(aCaller, aContext, aRequestor, aClassName, aAccessCode, aPage);
    }
    return result;
  }
  /**
   * Repeats haveAccess inside a frame, with no page. The inheritance check takes its second class
   * from aDefinedOnClass instead of a page's pyClassName.
   */
  public static boolean haveAccessWithFrame(Object aCaller, IAuthorizationContext aContext, PRRequestorImpl aRequestor, String aClassName, String aDefinedOnClass, int aAccessCode)
  {
    Executable exec = AuthorizationUtils.resolveExecutableObject(aCaller);
    PRStackFrame thisFrame = null;
    // The frame is pushed only when an Executable is found; thisFrame stays null otherwise, and
    // the finally block checks exec for the same reason.
    if (exec != null)
    {
      ClipboardPage thePage = exec.getStepPage();
      StringBuffer label = StringBufferFactory.acquire(128);
      label.append("haveAccessWithFrame ").append("none");
      label.append(':').append(aClassName);
      thisFrame = exec.pushStackFrame(label.substring(0, label.length()), null, thePage, true, false);
      StringBufferFactory.release(label);
      label = null;
    }
    boolean allowAccess = false;
    try
    {
      AccessCacheEntry ace = null;
      if ((aAccessCode < 0) || (aAccessCode > 8))
      {
        if (oLog.isDebugEnabled()) oLog.debug("Access Code " + aAccessCode + " is out of range");
        throw new PRSecurityException("Access Code " + aAccessCode + " is out of range");
      }
      if (aClassName == null)
      {
        oLog.debug("Class Name is not specified");
        throw new PRSecurityException("Class Name is not specified");
      }
      if (aClassName.trim().equals(""))
      {
        oLog.debug("Class Name is not specified");
        throw new PRSecurityException("Class Name is not specified");
      }
      ace = aContext.getAccess(aClassName);
      if (oLog.isDebugEnabled()) oLog.debug("Evaluating access " + AccessCacheEntry.oSettingName[aAccessCode] + " for class " + aClassName);
      // A null page is passed to both evaluations, so any page-dependent rule in the entry sees no
      // page.
      allowAccess = ace.evaluate(aCaller, null, aRequestor, aAccessCode);
      if ((allowAccess) && (aAccessCode < 3) && (ace.usesInheritance()))
      {
        AccessCacheEntry anotherAce = null;
        // Only null is rejected here; an empty defining class name still goes to the lookup.
        if (aDefinedOnClass == null)
        {
          oLog.debug("pyClassName property is not specified");
          throw new PRSecurityException("pyClassName property is not specified");
        }
        anotherAce = aContext.getAccess(aDefinedOnClass);
        int anotherAccessCode = 5;
        if (aAccessCode == 1) anotherAccessCode = 6;
        if (aAccessCode == 2) anotherAccessCode = 7;
        if (oLog.isDebugEnabled()) oLog.debug("Evaluating access " + AccessCacheEntry.oSettingName[anotherAccessCode] + " for class " + aDefinedOnClass);
        allowAccess = anotherAce.evaluate(aCaller, null, aRequestor, anotherAccessCode);
      }
      if (allowAccess)
      {
        oLog.debug("Access is granted");
      }
      else
      {
        oLog.debug("Access is denied");
        TracerSession tracer = TracerSessionRack.getSessionWithWatch(aRequestor);
        if (tracer != null)
        {
          String accessDesc = "Current user is not authorized for '" + AccessCacheEntry.oAccessTypeDescriptions[aAccessCode] + "' access for Rule-Obj-Class " + aClassName + ".";
          tracer.traceAccessDenied(AuthorizationUtils.resolveExecutableObject(aCaller), getAccessDumpForClass(aRequestor, aClassName), aClassName, accessDesc);
        }
      }
    }
    finally
    {
      if (exec != null)
        exec.unwind(thisFrame, false);
    }
    return allowAccess;
  }
  /**
   * Resolves the class to check, evaluates the named privilege on that class's entry, and traces a
   * denial only when generateEvents is true.
   */
  private static boolean havePrivilege(Object aCaller, IAuthorizationContext aContext, PRRequestorImpl aRequestor, String aPrivilegeName, String aClassName, ClipboardPage aPage, boolean generateEvents) throws PRSecurityException
  {
    String className = "";
    AccessCacheEntry ace = null;
    if ((aPrivilegeName == null) || (aPrivilegeName.trim().equals("")))
    {
      oLog.error("Privilege Name is not specified");
      throw new PRSecurityException("Privilege Name is not specified");
    }
    // The class falls back in order to the page's pxObjClass and then to "@baseclass". For
    // example, a blank class with no page checks the privilege on "@baseclass".
    if ((aClassName == null) || (aClassName.trim().equals("")))
    {
      if (aPage != null)
      {
        className = aPage.getString("pxObjClass");
      }
      if ((className == null) || (className.trim().equals("")))
      {
        className = "@baseclass";
      }
    }
    else
    {
      className = aClassName;
    }
    // This uses the resolved className, so both the trace and the lookup name the class that was
    // actually checked.
    ace = aContext.getAccess(className);
    if (oLog.isDebugEnabled()) oLog.debug("Evaluating privilege: " + aPrivilegeName + " for class: " + className);
    if (ace.evaluate(aCaller, aPage, aRequestor, aPrivilegeName))
    {
      oLog.debug("Have privilege");
      return true;
    }
    oLog.debug("Don't have privilege");
    if (generateEvents)
    {
      TracerSession tracer = TracerSessionRack.getSessionWithWatch(aRequestor);
      if (tracer != null)
      {
        String accessDesc = "Current user is not authorized for privilege '" + aPrivilegeName + "' for Rule-Obj-Class " + className + ".";
        tracer.traceAccessDenied(AuthorizationUtils.resolveExecutableObject(aCaller), getAccessDumpForClass(aRequestor, className), className, accessDesc);
      }
    }
    return false;
  }
  /**
   * Finds the class's page in the requestor's authorization cache snapshot so it can be attached
   * to a denial trace, or returns null when none matches.
   */
  protected static ClipboardPage getAccessDumpForClass(PRRequestorImpl aRequestor, String aClassName)
  {
    if (aClassName == null)
    {
      return null;
    }
    ClipboardPage dump = aRequestor.getAuthorization().getCacheSnapshot();
    ClipboardProperty prop = null;
    // Scans every property of the snapshot, returning the first page whose className property
    // equals aClassName.
    Iterator itr = dump.keySet().iterator();
    while (itr.hasNext())
    {
      String propKey = (String)itr.next();
      prop = dump.getProperty(propKey);
      // Only properties in mode 83 are read as pages; all others are skipped.
      if (prop.getMode() == 83)
      {
        ClipboardPage page = prop.getPageValue();
        String pgClassName = page.getString("className");
        if (aClassName.equals(pgClassName))
        {
          return page;
        }
      }
    }
    return null;
  }
}
