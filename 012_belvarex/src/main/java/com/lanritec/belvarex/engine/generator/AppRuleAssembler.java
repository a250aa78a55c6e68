package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.engine.context.PRNodeImpl;
import com.lanritec.belvarex.engine.runtime.Executable;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.ObjectArrayFactory;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.generator.ExpressionMap;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.generator.JavaGenerator;
import com.lanritec.belvarex.pub.generator.JavaGeneratorExtended;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

import java.lang.reflect.Method;

/**
 * Java generator whose assembly steps are delegated, via reflection, to the
 * static methods of a library class named by the assembler rule. The names
 * of the library class and its methods are obtained by running the
 * doFUAssembly activity against a Code-Pega-GeneratedJava page.
 */
public class AppRuleAssembler
extends FUAInstance
implements JavaGenerator, JavaGeneratorExtended
{
  /** Source copyright. */
  public static final String COPYRIGHT =
   "Copyright (c) 2003  Example Corp.";
  /** Source version. */
  public static final String VERSION =
   ModuleVersion.register
     ("$Id: AppRuleAssembler.java,v 1.11 2006/04/26 21:10:27 devuser Exp $");

  /** Logging support. */
  private static final LogHelper oLog =
   new LogHelper(AppRuleAssembler.class);

  /** The interface version of the engine. */
  private static final String gInterfaceVersionEngine = "04-01-01";

  /** This variable keeps track of the current running context. */
  private Executable mContext;

  /** This variable holds the interfaces that this generated Java implements. */
  private String mInterfaceName = "Activity, FUASupport";
  /** This variable holds the name of the page and its imported classes. */
  private String mPagesAndClassesName = null;
  /** This variable holds the name of the pages local to an instance. */
  private String mLocalParametersName = null;
  /** This variable holds the name of the input and output pages. */
  private String mParametersName = null;
  /** This variable holds the defined primary page class, or a property reference to it. */
  private String mDefinedPrimaryPageClass = "@baseclass";
  /** This variable keeps track of the assembly context. */
  private ClipboardPage mAssemblyContext = null;
  /** This variable holds the assembler page name. */
  private String mAssemblyPageName = null;
  /** This variable will remember the version of this assembler. */
  private String mAssemblerVersion = null;
  /** This variable minimizes calls to getDefinition in support of the
      definitional primary page variable. */
  private ClipboardPage mCurrentDefinition = null;

  /** These fields minimize access to the pseudo-property members extracted
      from the assembler rule. */
  private String mNameLibraryClass = null;
  /** These fields minimize access to the pseudo-property members extracted
   *  from the assembler rule. */
  private String mNameMethodAbsent = null;
  /** These fields minimize access to the pseudo-property members extracted
   *  from the assembler rule. */
  private String mNameMethodAccess = null;
  /** These fields minimize access to the pseudo-property members extracted
   *  from the assembler rule. */
  private String mNameMethodBody = null;
  /** These fields minimize access to the pseudo-property members extracted
   *  from the assembler rule. */
  private String mNameMethodCall = null;
  /** These fields minimize access to the pseudo-property members extracted
   *  from the assembler rule. */
  private String mNameMethodFinish = null;
  /** These fields minimize access to the pseudo-property members extracted
   *  from the assembler rule. */
  private String mNameMethodHeader = null;

  /** These variables minimize reflection lookups in support of the
   *  assembly methods. */
  private Method mMethodAbsent = null;
  /** These variables minimize reflection lookups in support of the
   *  assembly methods. */
  private Method mMethodAccess = null;
  /** These variables minimize reflection lookups in support of the
   *  assembly methods. */
  private Method mMethodBody = null;
  /** These variables minimize reflection lookups in support of the
   *  assembly methods. */
  private Method mMethodCall = null;
  /** These variables minimize reflection lookups in support of the
   *  assembly methods. */
  private Method mMethodFinish = null;
  /** These variables minimize reflection lookups in support of the
   *  assembly methods. */
  private Method mMethodHeader = null;
  
//---------------------------------------------------------------
  /**
   * Constructor identifies its driver.
   *
   * @param   aCaller    Reference to the class that drives this one.
   */
  public AppRuleAssembler(FirstUseAssembler aCaller)
  {
    // The caller must be an FUAInstance at run time; any other FirstUseAssembler fails this cast
    // with a ClassCastException.
    super((FUAInstance)aCaller);
  }

  /** Determine the name of the interfaces that this generated Java
   *  implements.
   *
   *  @return  The names of the interfaces as a comma-delimited string.
   */
  public String getInterfaceName()
  {
    return mInterfaceName;
  }

  /** Determine the name of the page and imported classes map.
   *
   *  @return  The page and classes name.
   */
  public String getPagesAndClassesName()
  {
    return mPagesAndClassesName;
  }

  /** Determine the name of the pages local to an instance.
   *
   *  @return  The local parameter page name.
   */
  public String getLocalParametersName()
  {
    return mLocalParametersName;
  }

  /** Determine the name of the input and output pages.
   *
   *  @return  The parameter page name.
   */
  public String getParametersName()
  {
    return mParametersName;
  }

  /** Set any Java code that will be placed in a default constructor for the
   *  generated Java.
   *
   *  @return  The code needed in the constructor.
   */
  public String getConstructorBody()
  {
    return null;
  }

  /** Generate the definitional "absent" code fragment.
   *
   *  @param   aMsgDescr     A description of the problem.
   */
  public void methodAbsent(String aMsgDescr)
  {
    // Every library method receives the same two arguments, the running context and the assembly
    // page, matching the (PublicAPI, ClipboardPage) signature resolved in finishCtor. The array is
    // pooled and must be released in finally on every path.
    Object[] theArgs = ObjectArrayFactory.acquire(mContext, mAssemblyContext);
    try
    {
      // Inputs travel to the library method as properties on the assembly page rather than as Java
      // arguments, so the property name is the contract with the library.
      mAssemblyContext.putString("pyParamMessageDescriptor", aMsgDescr);
      mMethodAbsent.invoke(null, theArgs);
    }
    catch(Exception theThrowable)
    {
      // Reflection wraps a library failure in an InvocationTargetException; it is kept as the
      // cause so the library's own exception is still reachable.
      String theMessage =
        new StringBuffer("Exception thrown by \"").
       append(mNameLibraryClass).append('.').
       append(mNameMethodAbsent).append('"').toString();
      throw new PRRuntimeException(theMessage, theThrowable);
    }
    finally
    {
      ObjectArrayFactory.release(theArgs);
    }
  }

  /** Generate the definitional "access" code fragment.
   *
   *  @param   aKeys         A map of the available keys.
   *  @return  The access code left by the library method.
   */
  public byte methodAccess(ExpressionMap aKeys)
  {
    Object[] theArgs = ObjectArrayFactory.acquire(mContext, mAssemblyContext);
    try
    {
      // A key map is not a string value, so it is stored with putObject; methodCall uses the same
      // property name.
      mAssemblyContext.putObject("pyParamKeys", aKeys);

      mMethodAccess.invoke(null, theArgs);
    }
    catch(Exception theThrowable)
    {
      String theMessage =
        new StringBuffer("Exception thrown by \"").
        append(mNameLibraryClass).append('.').
        append(mNameMethodAccess).append('"').toString();
      throw new PRRuntimeException(theMessage, theThrowable);
    }
    finally
    {
      ObjectArrayFactory.release(theArgs);
    }
    
    // The library leaves its result on the page as pyReturnAccessCode; it is read only after the
    // args are released and is narrowed to a byte, so a value outside -128..127 wraps (for example
    // 200 becomes -56).
    return (byte)mAssemblyContext.getInteger("pyReturnAccessCode");
  }

  /** Generate the definitional "body" code fragment.
   *  The current definition is remembered for the duration of the call.
   *
   *  @param   aCircumstanceCount The number of circumstances to expect.
   */
  public void methodBody
  (
    int       aCircumstanceCount
  )
  {
    Object[] theArgs = ObjectArrayFactory.acquire(mContext, mAssemblyContext);
    try
    {
      // The definition is held only while the body method runs so getDefinedPrimaryPageClass can
      // resolve a "." property reference against it; outside this call such a reference falls back
      // to "@baseclass".
      mCurrentDefinition = getDefinition();
      // The count is passed as text, for example 3 becomes "3", because it travels as a string
      // property on the page.
      mAssemblyContext.putString("pyParamCircumstanceCount",
        String.valueOf(aCircumstanceCount));
      mMethodBody.invoke(null, theArgs);
    }
    catch(Exception theThrowable)
    {
      String theMessage =
        new StringBuffer("Exception thrown by \"").
        append(mNameLibraryClass).append('.').
        append(mNameMethodBody).append('"').toString();
      throw new PRRuntimeException(theMessage, theThrowable);
    }
    finally
    {
      ObjectArrayFactory.release(theArgs);
      // Cleared in finally so a failing body does not leave a stale definition behind for later
      // lookups.
      mCurrentDefinition = null;
    }
  }

  /** Generate the definitional "call" code fragment.
   *
   *  @param   aMethodName  The method name to use for the call.
   *  @param   aKeys        A map of the available keys.
   */
  public void methodCall
  (
    String         aMethodName,
    ExpressionMap  aKeys
  )
  {
    Object[] theArgs = ObjectArrayFactory.acquire(mContext, mAssemblyContext);
    try
    {
      mAssemblyContext.putString("pyParamMethodName", aMethodName);
      mAssemblyContext.putObject("pyParamKeys", aKeys);

      mMethodCall.invoke(null, theArgs);
    }
    catch(Exception theThrowable)
    {
      String theMessage =
        new StringBuffer("Exception thrown by \"").
        append(mNameLibraryClass).append('.').
        append(mNameMethodCall).append('"').toString();
      throw new PRRuntimeException(theMessage, theThrowable);
    }
    finally
    {
      ObjectArrayFactory.release(theArgs);
    }
  }

  /** Generate the definitional "footer" code fragment.
   *  Afterwards the assembly page is removed and the cached methods released.
   */
  public void methodFinish()
  {
    Object[] theArgs = ObjectArrayFactory.acquire(mContext, mAssemblyContext);
    try
    {
      // The library footer runs before the init and destroy methods are generated, so its code
      // comes first in the output.
      mMethodFinish.invoke(null, theArgs);

      generateInit();
      generateDestroy();
    }
    catch(Exception theThrowable)
    {
      String theMessage =
        new StringBuffer("Exception thrown by \"").
        append(mNameLibraryClass).append('.').
        append(mNameMethodFinish).append('"').toString();
      throw new PRRuntimeException(theMessage, theThrowable);
    }
    finally
    {
      ObjectArrayFactory.release(theArgs);

      // This runs even when the library or generation fails, so the assembly page never outlives
      // the assembly. Any later method call then fails on the null page and the null cached
      // methods; methodFinish must be the last step.
      mAssemblyContext.removeFromClipboard();
      mAssemblyContext = null;

      mMethodAbsent = null;
      mMethodAccess = null;
      mMethodBody = null;
      mMethodCall = null;
      mMethodFinish = null;
      mMethodHeader = null;
    }
  }

  /** Generate the definitional "header" code fragment.
   */
  public void methodHeader()
  {
    Object[] theArgs = ObjectArrayFactory.acquire(mContext, mAssemblyContext);
    try
    {
      mMethodHeader.invoke(null, theArgs);
    }
    catch(Exception theThrowable)
    {
      String theMessage =
        new StringBuffer("Exception thrown by \"").
        append(mNameLibraryClass).append('.').
        append(mNameMethodHeader).append('"').toString();
      throw new PRRuntimeException(theMessage, theThrowable);
    }
    finally
    {
      ObjectArrayFactory.release(theArgs);
    }
  }

  /**
   * Finish construction: create the assembly page, run the assembly activity
   * and resolve the library class and its assembly methods.
   *
   * @param   aCaller  Reference to the class that drives this one.
   */
  public void finishCtor(Executable aCaller)
  {
    // The context must be set before anything else because the page creation and the activity
    // below both use it.
    mContext = aCaller;
    super.finishCtor(aCaller);

    // A unique page name keeps concurrent assemblies from sharing one GenJava page.
    mAssemblyPageName = getUniqueID("GenJava");
    mAssemblyContext =
      mContext.createPage("Code-Pega-GeneratedJava", mAssemblyPageName);

    // The same object is exposed under both names so the activity and the library can each find it
    // by either property.
    mAssemblyContext.putObject("pyFUAInstance", this);
    mAssemblyContext.putObject("pyAssembler", this);
    mAssemblyContext.putString("pyInterfaceVersionEngine", gInterfaceVersionEngine);

    StringMap theStepKeys = new HashStringMap();
    theStepKeys.putString("pxObjClass", "Rule-Obj-Activity");
    theStepKeys.putString("pyActivityName", "doFUAssembly");
    // The activity is recorded as used before it runs, with no extra detail.
    mManager.noteInstanceUsed(theStepKeys, null);

    ParameterPage theStepParms = new ParameterPage();
    theStepParms.putString("pyGenJava", mAssemblyPageName);

    // The rule's class goes into the keys so doFUAssembly is resolved in that class.
    String theClassName = mKeys.getString("pxObjClass");
    theStepKeys.putString("pyClassName", theClassName);
    // The activity needs a step page; an empty, unnamed page serves because every input and output
    // is on the assembly page named in pyGenJava.
    ClipboardPage theDummyPage = mContext.createPage("", "");
    mContext.doActivity(theStepKeys, theDummyPage, theStepParms);

    // The setters map a missing or blank property to their defaults, so the activity may leave any
    // of these unset.
    setDefinedPrimaryPageClass
      (mAssemblyContext.getStringIfPresent("pyDefinedPrimaryPageClass"));

    setInterfaceName(mAssemblyContext.getStringIfPresent("pyInterfaceName"));
    setLocalParametersName(mAssemblyContext.getStringIfPresent("pyLocalParametersName"));
    setPagesAndClassesName(mAssemblyContext.getStringIfPresent("pyPagesAndClassesName"));
    setParametersName(mAssemblyContext.getStringIfPresent("pyParametersName"));

    mAssemblerVersion = mAssemblyContext.getStringIfPresent("pyInterfaceVersionAssembler");
    // An assembler that does not state its interface version is taken to match the engine's
    // version.
    if ( mAssemblerVersion == null ||
         mAssemblerVersion.length() == 0 )
    {
      mAssemblerVersion = gInterfaceVersionEngine;
    }

    // Unlike the optional names above, these are read with getString, and a missing name surfaces
    // as a class or method lookup failure below.
    mNameLibraryClass = mAssemblyContext.getString("pyLibraryClassName");
    mNameMethodAbsent = mAssemblyContext.getString("pyMethodAbsentName");
    mNameMethodAccess = mAssemblyContext.getString("pyMethodAccessName");
    mNameMethodBody = mAssemblyContext.getString("pyMethodBodyName");
    mNameMethodCall = mAssemblyContext.getString("pyMethodCallName");
    mNameMethodFinish = mAssemblyContext.getString("pyMethodFinishName");
    mNameMethodHeader = mAssemblyContext.getString("pyMethodHeaderName");

    // Every library method must be a public method taking exactly (PublicAPI, ClipboardPage);
    // invocation passes null as the target, so it must also be static.
    Class[] theParmTypes =
    {
      PublicAPI.class,
      ClipboardPage.class
    };

    Class theLibrary = null;
    try
    {
      // Resolve the class loader to use.
      ClassLoader theLoader =
        ((PRNodeImpl)mContext.getRequestor().getNode()).getClassLoader();

      theLibrary = theLoader.loadClass(mNameLibraryClass);
    }
    catch(ClassNotFoundException theThrowable)
    {
      throw new PRRuntimeException
        (new StringBuffer("Unable to find class \"").
         append(mNameLibraryClass).append("\" for ").
         append(theClassName).append(" assembly").toString(),
         theThrowable);
    }

    try
    {
      // Each method is looked up separately so the error names the assembly step whose method is
      // missing.
      mMethodAbsent = theLibrary.getMethod(mNameMethodAbsent, theParmTypes);
    }
    catch(NoSuchMethodException theThrowable)
    {
      throw new PRRuntimeException
        (new StringBuffer("Unable to find (methodAbsent) method \"").
         append(mNameLibraryClass).append('.').
         append(mNameMethodAbsent).
         append("\" for ").append(theClassName).append(" assembly").
         toString(), theThrowable);
    }

    try
    {
      mMethodAccess = theLibrary.getMethod(mNameMethodAccess, theParmTypes);
    }
    catch(NoSuchMethodException theThrowable)
    {
      throw new PRRuntimeException
        (new StringBuffer("Unable to find (methodAccess) method \"").
         append(mNameLibraryClass).append('.').
         append(mNameMethodAccess).append("\" for ").
         append(theClassName).append(" assembly").
         toString(), theThrowable);
    }

    try
    {
      mMethodBody = theLibrary.getMethod(mNameMethodBody, theParmTypes);
    }
    catch(NoSuchMethodException theThrowable)
    {
      throw new PRRuntimeException
        (new StringBuffer("Unable to find (methodBody) method \"").
         append(mNameLibraryClass).append('.').
         append(mNameMethodBody).append("\" for ").
         append(theClassName).append(" assembly").
         toString(), theThrowable);
    }

    try
    {
      mMethodCall = theLibrary.getMethod(mNameMethodCall, theParmTypes);
    }
    catch(NoSuchMethodException theThrowable)
    {
      throw new PRRuntimeException
        (new StringBuffer("Unable to find (methodCall) method \"").
         append(mNameLibraryClass).append('.').
         append(mNameMethodCall).append("\" for ").
         append(theClassName).append(" assembly").
         toString(), theThrowable);
    }

    try
    {
      mMethodFinish = theLibrary.getMethod(mNameMethodFinish, theParmTypes);
    }
    catch(NoSuchMethodException theThrowable)
    {
      throw new PRRuntimeException
        (new StringBuffer("Unable to find (methodFinish) method \"").
         append(mNameLibraryClass).append('.').
         append(mNameMethodFinish).append("\" for ").
         append(theClassName).append(" assembly").
         toString(), theThrowable);
    }

    try
    {
      mMethodHeader = theLibrary.getMethod(mNameMethodHeader, theParmTypes);
    }
    catch(NoSuchMethodException theThrowable)
    {
      throw new PRRuntimeException
        (new StringBuffer("Unable to find (methodHeader) method \"").
         append(mNameLibraryClass).append('.').
         append(mNameMethodHeader).append("\" for ").
         append(theClassName).append(" assembly").
         toString(), theThrowable);
    }
  }

  /**
   * Define the page name and imported classes map for this instance.
   *
   * @param     aName  The parameter name.
   */
  public void setPagesAndClassesName(String aName)
  {
    // A blank name is treated like an absent one, so callers see null for "not set" rather than an
    // empty string; the other setters follow the same rule.
    if ( aName != null )
    {
      aName = aName.trim();
      if ( aName.length() == 0 )
      {
        aName = null;
      }
    }
    mPagesAndClassesName = aName;
  }

  /**
   * Define the parameter name for this instance.
   *
   * @param     aName  The parameter name.
   */
  public void setParametersName(String aName)
  {
    if ( aName != null )
    {
      aName = aName.trim();
      if ( aName.length() == 0 )
      {
        aName = null;
      }
    }
    mParametersName = aName;
  }

  /**
   * Define the name for a pages local to this instance.
   *
   * @param     aName  The parameter name.
   */
  public void setLocalParametersName(String aName)
  {
    if ( aName != null )
    {
      aName = aName.trim();
      if ( aName.length() == 0 )
      {
        aName = null;
      }
    }
    mLocalParametersName = aName;
  }

  /**
   * Define the primary page class for this instance.
   * Any value beginning with "." names a property of the current definition.
   *
   * @param     aName  The primary page class name or property reference.
   */
  public void setDefinedPrimaryPageClass(String aName)
  {
    if ( aName != null )
    {
      aName = aName.trim();
      if ( aName.length() == 0 )
      {
        aName = null;
      }
    }
    // A blank or missing value restores the "@baseclass" default.
    mDefinedPrimaryPageClass = aName == null ? "@baseclass" : aName;
  }

  /**
   * Get the primary page class for this instance.
   *
   * @return     The primary page class name.
   */
  public String getDefinedPrimaryPageClass()
  {
    String useClass = mDefinedPrimaryPageClass;
    if ( useClass != null )
    {
      // A leading "." marks a property of the current definition, for example ".pyClass", read
      // through the definition page; this lookup can only succeed inside methodBody.
      if ( useClass.startsWith(".") )
      {
        if ( mCurrentDefinition == null )
        {
          useClass = "@baseclass";
        }
        else
        {
          useClass = mCurrentDefinition.getString(useClass);
          // An empty property value also falls back to "@baseclass".
          if ( useClass.length() == 0 )
          {
            useClass = "@baseclass";
          }
        }
      }
    }
    else
    {
      useClass = "@baseclass";
    }
    return useClass;
  }

  /**
   * Define the interfaces implemented by the generated Java class.
   *
   * @param       aName     The list of interfaces.
   */
  public void setInterfaceName(String aName)
  {
    if ( aName != null )
    {
      aName = aName.trim();
      if ( aName.length() == 0 )
      {
        aName = null;
      }
    }
    // A blank or missing list restores the default "Activity, FUASupport".
    mInterfaceName = aName == null ? "Activity, FUASupport" : aName;
  }
}
