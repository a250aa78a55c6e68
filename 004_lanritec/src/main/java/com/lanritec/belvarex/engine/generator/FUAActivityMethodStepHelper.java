/*
 * Resolves an activity step's method name to a generator class, keeps one instance per class, and
 * passes the assembler context to it. getClassName builds the fully qualified class name with
 * appendSegment and caches it in oMethodToClassnameCache. executeMethod then finds the instance in
 * oMethodCache or creates it by reflection, so later calls reuse it. If the class cannot be
 * loaded, it logs the class loader chain, flags the step when not at runtime, and emits generated
 * Java that logs and throws when the activity runs. While editing, it opens the matching
 * Rule-Method rule before delegating.
 */
package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.Hashtable;
import java.util.Map;

public class FUAActivityMethodStepHelper
{
  public static final String COPYRIGHT = "Copyright (c) 2003  Example Software Inc.";

  /**
   * Version of this file.
   */
  public static final String VERSION = ModuleVersion.register("$Id: FUAActivityMethodStepHelper.java,v 1.28 2006/12/15 16:52:41 devuser Exp $");

  private static final LogHelper oLog = new LogHelper(FUAActivityMethodStepHelper.class);


  // Holds Method name to classname mappings.
  private static Map oMethodToClassnameCache = new Hashtable(501);

  // Holds (singleton) instance of extension classes...
  private static Map oMethodCache = new Hashtable(167);

  
  public static void executeMethod(String theMethodName, ActivityAssemblerContext aActivityAssembler)
  {
    ExecuteStepMethod theMethod = null;
    FirstUseAssembler theFUA = aActivityAssembler.mFUA;

    String theClassName = getClassName(theMethodName);

    try  {
    
      // On a cache miss the class is loaded by name and built with its no-argument constructor;
      // every later call with the same class name gets that same instance.
      theMethod = (ExecuteStepMethod)oMethodCache.get(theClassName);
    
      if (theMethod == null) {
        Class mClass = Class.forName(theClassName);
  
        theMethod = (ExecuteStepMethod)mClass.newInstance();
        oMethodCache.put(theClassName, theMethod);
      }
    } catch (Exception cfe) {
      // At runtime the failure is logged as an error. Otherwise it is logged as a warning only
      // when warnings are enabled, and the step's pyStepsActivityName property, if present, gets a
      // tab-separated UnsupportedOperation message.
      if (theFUA.isRuntime()) {
        dumpClassLoadFailure (cfe, aActivityAssembler.mInsHandle, theClassName, theMethodName, true);
      }
      else
      {
        if (oLog.isWarnEnabled())
        {
          dumpClassLoadFailure (cfe, aActivityAssembler.mInsHandle, theClassName, theMethodName, false);
        }
        ClipboardProperty fieldToFlag = null;
        if (aActivityAssembler.mCurrentStepContext.mStepDefinition != null)
        {
          fieldToFlag = aActivityAssembler.mCurrentStepContext.mStepDefinition
              .getProperty("pyStepsActivityName");
        }
        if (fieldToFlag != null)
        {
          fieldToFlag.addMessage("UnsupportedOperation\tactivity generator\tMethod name " + theMethodName);
        }
      }
      // In both cases the generated code logs and throws, so the unresolved method fails when the
      // assembled activity executes. The return is required because theMethod is still null and
      // must not be called.
      theFUA.addCode("oLog.error(\"UnresolvedAssemblyError - Method \\\"").append(theMethodName).append("\\\" (class \\\"").append(theClassName).append("\\\") is not recognized\");\n")
            .append("FUAUtil.throwUnresolvedAssemblyError(\"Method \\\"").append(theMethodName).append("\\\" (class \\\"").append(theClassName).append("\\\") is not recognized\");\n");
      return;
    }
    
    // The rule is opened with pxObjClass and pyMethodName as keys. A DatabaseException is logged
    // only at debug level and does not stop delegation to the method.
    if ((aActivityAssembler.mFUA.isEditing() == true) && (! "Empty".equalsIgnoreCase(theMethodName))) {   // Skip the 'Empty' method
      StringMap instancekeys = new HashStringMap();
      instancekeys.putString("pxObjClass", "Rule-Method");
      instancekeys.putString("pyMethodName", theMethodName);
      try {
        aActivityAssembler.mFUA.openRule(instancekeys, false);
      }
      catch (DatabaseException de)
      {
        if (oLog.isDebugEnabled())
        {
          oLog.debug(new StringBuffer().append("Failed trying to open Rule-Method instance ").append(theMethodName).append(" for rules referencing : ").append(de).toString());
        }
      }
    }
    theMethod.executeActivityMethod(aActivityAssembler);
  }
  
  private static void dumpClassLoadFailure(Exception aException, String aInsHandle, String aClassName, String aMethodName, boolean aLogAsError)
  {
    String sMessage = new StringBuffer("Error loading implementation class \"").append(aClassName).append(
        "\" for Rule-Method \"").append(aMethodName).append("\" referenced in ").append(aInsHandle).toString();
    if (aLogAsError)
      oLog.error(sMessage, aException);
    else
      oLog.warn(sMessage, aException);

    // Walks from the thread's context class loader through each parent, giving a chain such as "A
    // -> B -> C" that shows which loaders were involved.
    ClassLoader clChain = Thread.currentThread().getContextClassLoader();
    StringBuffer sbLoaderInfo = new StringBuffer(1024);
    while (clChain != null)
    {
      sbLoaderInfo.append(clChain.toString());
      clChain = clChain.getParent();
      if (clChain != null)
      {
        sbLoaderInfo.append(" -> ");
      }
    }
    sMessage = new StringBuffer("ClassLoader State: ").append(sbLoaderInfo.toString()).toString();
    if (aLogAsError)
      oLog.error(sMessage);
    else
      oLog.warn(sMessage);
  }

  /**
   * Builds "com.lanritec.belvarex.engine.generator.Method" plus the camel-cased dash segments, e.g.
   * "Page-New" gives "MethodPageNew". A few names are remapped, and every "Connect..." name shares
   * MethodConnect. Results are cached by the exact method name, so differently cased spellings get
   * separate entries.
   */
  private static String getClassName(String aMethodName)
  {
    String theValue = (String) oMethodToClassnameCache.get(aMethodName);
    if (theValue == null)
    {
      StringBuffer theClassName = StringBufferFactory.acquire(128);
  
      theClassName.append("Method");
  
      // Walk the MethodName string from beginning until eof, assembling the class sequence...
      int bgnPos = 0;
      // Each dash ends a segment. For "Obj-Open-By-Handle" the loop appends "Obj", "Open" and
      // "By", and the last segment "Handle" is added after it, giving "MethodObjOpenByHandle".
      int endPos = aMethodName.indexOf('-');
  
      while (endPos > -1)  {
        appendSegment(theClassName, aMethodName, bgnPos, endPos);
        bgnPos = endPos + 1;
        endPos = aMethodName.indexOf('-', bgnPos);
      }
  
      // Now the last segment...
      endPos = aMethodName.length();
      appendSegment(theClassName, aMethodName, bgnPos, endPos);
      
      theValue = theClassName.substring(0, theClassName.length());
  
      // Map method names whose implementation classes are named differently
      if (theValue.equalsIgnoreCase("MethodShowPage")) {
        theValue = "MethodShowApplet";
      }
      else {
        if (theValue.equalsIgnoreCase("MethodShowProperty")) {
          theValue = "MethodShowAppletData";
        }
        else {
          if (theValue.equalsIgnoreCase("MethodConnectWait")) {
            theValue = "MethodWaitForRequestor";
          }
          else {
            if (theValue.startsWith("MethodConnect")) {
              theValue = "MethodConnect";
            }
          }
        }
      }
      
      // The same buffer is reused: its contents are replaced by the package prefix followed by the
      // mapped simple name, e.g. "com.lanritec.belvarex.engine.generator.MethodPageNew".
      theClassName.replace(0, theClassName.length(), "com.lanritec.belvarex.engine.generator.").append(theValue);
    
      theValue = StringBufferFactory.exchangeForString(theClassName);  
      oMethodToClassnameCache.put(aMethodName, theValue);
    }
    return theValue;
  }


  /**
   * Lower-cases the segment and then upper-cases its first character. An empty segment, as from
   * "--", appends nothing and is skipped, as charAt would fail at pos.
   */
  private static void appendSegment(StringBuffer theClassName, String aMethodName, int bgnPos, int endPos) {
    String segment = StringUtils.toLowerCase(null, aMethodName.substring(bgnPos, endPos));
    int pos = theClassName.length();
    theClassName.append(segment);
    // Through getClassName, pos is never 0, because the buffer already starts with "Method". The
    // check that matters is the one for an empty segment.
    if (pos > 0 && segment.length() > 0) {
      theClassName.setCharAt(pos, Character.toUpperCase(theClassName.charAt(pos)));
    }
  }
}
