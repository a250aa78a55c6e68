package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.Hashtable;
import java.util.Map;

public class FUAActivityMethodStepHelper
{
  /** Copyright */
  public static final String COPYRIGHT = "Copyright (c) 2003  Sample Vendor Co.";
  /** Version */
  public static final String VERSION = com.lanritec.belvarex.priv.ModuleVersion.register("$Id: FUAActivityMethodStepHelper.java,v 1.25 2006/04/26 21:10:22 devuser Exp $");

  private final static LogHelper oLog = new LogHelper(FUAActivityMethodStepHelper.class);

  /** Runtime map for method step (String Rule-Method key, String implementation class name value) */
  private static Map oMethodToClassnameCache = new Hashtable(501);
  private static Map oMethodCache = new Hashtable(167);

  /**
   * Execute Method
   *
   * @param aMethodName           A String value
   * @param aContext              The FUAActivityAssembler context object
   */
  public static void executeMethod(String aMethodName, ActivityAssemblerContext aContext)
  {
    // Load the specified class and have it do the work
    FirstUseAssembler theFUA = aContext.mFUA;
    String className = getClassName(aMethodName);
    ExecuteStepMethod obj = null;

    try
    {
      // First, check to see if the object has already been loaded/instantiated
      obj = (ExecuteStepMethod) oMethodCache.get(className);
      if (obj == null)
      {
        // Nope, it's not in the cache - need to instantiate it now
        Class mClass = Class.forName(className);
        obj = (ExecuteStepMethod) mClass.newInstance();
        // Add it to the cache
        oMethodCache.put(className, obj);
      }
    }
    catch (Exception cfe)
    {
      oLog.error("Error loading implementation class \"" + className + " for Rule-Method \"" + aMethodName + "\" referenced in " + aContext.mInsHandle, cfe);
      // Dump classloader info
      ClassLoader clChain = Thread.currentThread().getContextClassLoader();
      StringBuffer sbLoaderInfo = new StringBuffer(1024);
      // Walks from the context loader up through its parents to log the whole delegation chain.
      while (clChain != null)
      {
        sbLoaderInfo.append(clChain.toString());
        clChain = clChain.getParent();
        if (clChain != null)
        {
          sbLoaderInfo.append(" -> ");
        }
      }
      oLog.error("ClassLoader State: " + sbLoaderInfo.toString());

      // Flag message in the Activity if compiling
      if (!theFUA.isRuntime())
      {
        ClipboardProperty fieldToFlag = null;
        if (aContext.mCurrentStepContext.mStepDefinition != null)
        {
          fieldToFlag = aContext.mCurrentStepContext.mStepDefinition.getProperty("pyStepsActivityName");
        }

        if (fieldToFlag != null)
        {
          fieldToFlag.addMessage(com.lanritec.belvarex.pub.util.StringUtils.concat(0, "UnsupportedOperation\tactivity generator\tMethod name ", aMethodName));
        }
      }

      // Generated code logs and throws when it runs, so an unknown method still assembles and
      // fails only when its step executes.
      theFUA.addCode("oLog.error(\"UnresolvedAssemblyError - Method \\\"").append(aMethodName).append("\\\" (class \\\"").append(className).append("\\\") is not recognized\");\n").append("FUAUtil.throwUnresolvedAssemblyError(\"Method \\\"").append(aMethodName).append("\\\" (class \\\"").append(className).append("\\\") is not recognized\");\n");

      // The return keeps obj, which is null here, from being called.
      return;
    }

    obj.executeActivityMethod(aContext);

    return;
  }

  /**
   * Get Class Name
   *
   * @param aMethodName           A String value
   *
   * @return A String value
   */
  private static String getClassName(String aMethodName)
  {
    String theValue = (String) oMethodToClassnameCache.get(aMethodName);

    if (theValue == null)
    {
      StringBuffer theClassName = com.lanritec.belvarex.priv.factory.StringBufferFactory.acquire(128);

      theClassName.append("Method");

      // Create ClassName from the MethodName
      int bgnPos = 0;
      // Each hyphen ends a segment. The text after the last hyphen, or the whole name if there is
      // none, is appended after the loop.
      int endPos = aMethodName.indexOf('-');
      while (endPos > -1)
      {
        appendSegment(theClassName, aMethodName, bgnPos, endPos);
        bgnPos = endPos + 1;
        endPos = aMethodName.indexOf('-', bgnPos);
      }

      endPos = aMethodName.length();
      appendSegment(theClassName, aMethodName, bgnPos, endPos);

      theValue = theClassName.substring(0, theClassName.length());

      // Names are built as "Method" plus each hyphen-separated segment, lowercased and then
      // capitalized, so "Show-Page" becomes "MethodShowPage". A few built names are then
      // redirected to another implementation class.
      if (theValue.equalsIgnoreCase("MethodShowPage"))
      {
        theValue = "MethodShowApplet";
      }
      else if (theValue.equalsIgnoreCase("MethodShowProperty"))
      {
        theValue = "MethodShowAppletData";
      }
      else if (theValue.equalsIgnoreCase("MethodConnectWait"))
      {
        theValue = "MethodWaitForRequestor";
      }
      else if (theValue.startsWith("MethodConnect"))
      {
        theValue = "MethodConnect";
      }

      // The buffer is reused for the fully qualified name, with the package prefix put before the
      // mapped simple name.
      theClassName.replace(0, theClassName.length(), "com.lanritec.belvarex.engine.generator.").append(theValue);

      theValue = StringBufferFactory.exchangeForString(theClassName);

      // The cache is keyed by the raw Rule-Method name, so names that differ only in case are
      // built and stored separately.
      oMethodToClassnameCache.put(aMethodName, theValue);
    }

    return theValue;

  } // End getClassName

  /**
   * Append Segment
   *
   * @param theClassName          A StringBuffer object
   * @param aMethodName           A String value
   * @param bgnPos                A int value
   * @param endPos                A int value
   */
  private static void appendSegment(StringBuffer theClassName, String aMethodName, int bgnPos, int endPos)
  {
    String segment = StringUtils.toLowerCase(null, aMethodName.substring(bgnPos, endPos));

    int pos = theClassName.length();
    theClassName.append(segment);

    // The buffer always begins with "Method", so pos is never 0 here and every segment gets an
    // upper-case first letter. An empty segment is skipped, as charAt would fail at pos.
    if (pos > 0 && segment.length() > 0)
    {
      theClassName.setCharAt(pos, Character.toUpperCase(theClassName.charAt(pos)));
    }
  } // End appendSegment

  static Class class$(String className)
  {
    try
    {
      return Class.forName(className);
    } catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  } // End class$

} // End of FUAActivityMethodStepHelper
