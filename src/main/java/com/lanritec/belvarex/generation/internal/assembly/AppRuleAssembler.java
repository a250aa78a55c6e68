package com.lanritec.belvarex.generation.internal.assembly;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.access.RuleCandidate;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.generation.external.vtable.DependencyTracker;
import com.lanritec.belvarex.generation.internal.library.LibraryMetadataCache;
import com.lanritec.belvarex.generation.internal.library.LibraryRuntime;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.ObjectArrayFactory;
import com.lanritec.belvarex.priv.generator.DependentRuleInfo;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.generator.ExpressionMap;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.generator.IRuleAssembly;
import com.lanritec.belvarex.pub.generator.JavaGenerator;
import com.lanritec.belvarex.pub.generator.JavaGeneratorExtended;
import com.lanritec.belvarex.pub.generator.RuleNotFoundException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.RuleSet;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;

/**
 * This class is used to assemble the Java for an application rule.
 * It is used by "FUA" FirstUseAssembler to invoke each of the different assembly functions
 * of the rule's assembler library (e.g., methodAbsent, methodAccess, methodBody, etc).
 */

public class AppRuleAssembler extends Assembler implements JavaGenerator, JavaGeneratorExtended
{
  private final static String VERSION = ModuleVersion.register("$Id: AppRuleAssembler.java 184393 2016-03-29 19:37:08Z builduser $");

  /**
   * Name of the assembly activity
   */
  public final static String DOFUASSEMBLY_ACTIVITY_NAME = "doFUAssembly";

  /**
   * Standard logger instance
   */
  private static final LogHelper oLog = new LogHelper(AppRuleAssembler.class);

  /**
   * The engine version the assembler will be using for generating Java.
   */
  private static final String gInterfaceVersionEngine = "04-01-01";

  /**
   * The current execution context for the activity under which the app rule assembly is occurring.
   */
  private IExecutable mContext;

  /**
   * The name of the interface the FUA instance will implement
   */
  private String mInterfaceName = "Activity, FUASupport";

  /**
   * The name of the interface the FUA instance will use for accessing Constructor page structure
   * objects and classes information.
   */
  private String mPagesAndClassesName = null;

  /**
   * The name of the interface the FUA instance will use for accessing the thread-specific parameter page.
   */
  private String mLocalParametersName = null;

  /**
   * The name of the interface the FUA instance will use for accessing the non-thread-specific parameter page.
   */
  private String mParametersName = null;

  /**
   * The primary page class of the generated code.  A value starting with '.' names a property
   * on the rule definition being assembled, from which the class is read.  Defaults to "@baseclass".
   */
  private String mDefinedPrimaryPageClass = "@baseclass";

  /**
   * Assembly context page created in finishCtor(); cleared when methodFinish() completes.
   */
  private ClipboardPage mAssemblyContext = null;

  /** Name of the assembly context page. */
  private String mAssemblyPageName = null;

  /** The interface version reported by the assembler. */
  private String mAssemblerVersion = null;

  /** The current rule definition being assembled. */
  private ClipboardPage mCurrentDefinition = null;

  /** Name of class containing assembler functions */
  private String mNameLibraryClass = null;

  /** Name of the methodAbsent() assembler function */
  private String mNameMethodAbsent = null;

  /** Name of the methodAccess() assembler function */
  private String mNameMethodAccess = null;

  /** Name of the methodBody() assembler function */
  private String mNameMethodBody = null;

  /** Name of the methodCall() assembler function */
  private String mNameMethodCall = null;

  /** methodFinish() assembler function */
  private String mNameMethodFinish = null;

  /** methodHeader() assembler function */
  private String mNameMethodHeader = null;

  /** Lazily created rule assembly */
  private IRuleAssembly ruleAssembly = null;

  /** methodVersionHeader() assembler function */
  private String mNameMethodVersionHeader = null;

  /** methodCallVersion() assembler function */
  private String mNameMethodCallVersion = null;

  /** methodVersionFinish() assembler function */
  private String mNameMethodVersionFinish = null;

  /** methodInit() assembler function */
  private String mNameMethodInit = null;

  /** methodClose() assembler function */
  private String mNameMethodClose = null;

  /** methodAbsent() assembler function */
  private Method mMethodAbsent = null;
  /** methodAccess() assembler function */
  private Method mMethodAccess = null;
  /** methodBody() assembler function */
  private Method mMethodBody = null;
  /** methodCall() assembler function */
  private Method mMethodCall = null;
  /** methodFinish() assembler function */
  private Method mMethodFinish = null;
  /** methodHeader() assembler function */
  private Method mMethodHeader = null;
  /** methodVersionHeader() assembler function */
  private Method mMethodVersionHeader = null;
  /** methodCallVersion() assembler function */
  private Method mMethodCallVersion = null;
  /** methodVersionFinish() assembler function */
  private Method mMethodVersionFinish = null;
  /** methodInit() assembler function */
  private Method mMethodInit = null;
  /** methodClose() assembler function */
  private Method mMethodClose = null;

  private LibraryRuntime mLibraryRuntime = LibraryRuntime.getInstance();

  public AppRuleAssembler(FirstUseAssembler aCaller)
  {
      super((Assembler) aCaller);
  }

  //-----------------------------------------------------------------------
  // Method: getInterfaceName
  /**
  * Obtain the name of the interface the FUA instance will implement.
  *
  * @return The name of the interface.
  */
  @Override
  public String getInterfaceName()
  {
      return mInterfaceName;
  }

  //-----------------------------------------------------------------------
  // Method: getPagesAndClassesName
  /**
  * Defines the name of the interface the FUA instance will use for accessing Constructor page structure
  * objects and classes information.
  *
  * @return The name of the interface the FUA instance will use for accessing Constructor page structure
  * objects and classes information; <code>null</code> if none is defined.
  */
  @Override
  public String getPagesAndClassesName()
  {
      return mPagesAndClassesName;
  }

  //-----------------------------------------------------------------------
  // Method: getLocalParametersName
  /**
  * Defines the name of the interface the FUA instance will use for accessing the thread-specific parameter page.
  *
  * @return The name of the interface the FUA instance will use for accessing the thread-specific parameter page;
  * <code>null</code> if none is defined.
  */
  @Override
  public String getLocalParametersName()
  {
      return mLocalParametersName;
  }

  //-----------------------------------------------------------------------
  // Method: getParametersName
  /**
  * Defines the name of the interface the FUA instance will use for accessing the non-thread-specific parameter page.
  *
  * @return The name of the interface the FUA instance will use for accessing the non-thread-specific parameter page;
  * <code>null</code> if none is defined.
  */
  @Override
  public String getParametersName()
  {
      return mParametersName;
  }

  //-----------------------------------------------------------------------
  // Method: getConstructorBody
  /**
  * Custom lines of Java for the body of the constructor.
  *
  * @return Always <code>null</code>; this assembler supplies no constructor body.
  */
  @Override
  public String getConstructorBody()
  {
    return null;
  }

  //-----------------------------------------------------------------------
  /* (non-Javadoc)
  * @see com.lanritec.belvarex.pub.generator.JavaGenerator#methodAbsent(java.lang.String)
  */
  @Override
  public void methodAbsent( String aMsgDescr )
  {
    Object[]                        args = ObjectArrayFactory.acquire( mContext, mAssemblyContext );

    try
    {
      // Function-call tracking runs only around the library call; the finally block pauses it so
      // calls made by later engine code are not attributed to this assembly.
      mLibraryRuntime.startTrackingFunctionCallsForThisThread();
      mAssemblyContext.putString ( "pyParamMessageDescriptor", aMsgDescr );
      // Library functions are static and take (PublicAPI, ClipboardPage); the null target and the
      // pooled two-element array depend on that signature, which getMethods checks with exactly
      // these parameter types.
      mMethodAbsent.invoke( null, args );
    }
    catch( Exception ex )
    {
      String msg = "Exception thrown by \"" + mNameLibraryClass + '.' + mNameMethodAbsent + '"' ;
      throw new PRRuntimeException( msg, ex );
    }
    finally
    {
      mLibraryRuntime.pauseTrackingFunctionCallsForThisThread();
      // The argument array comes from a pool, so it must be released on every path, including when
      // the invoke throws.
      ObjectArrayFactory.release( args );
    }
  }

  //-----------------------------------------------------------------------
  /* (non-Javadoc)
  * @see com.lanritec.belvarex.pub.generator.JavaGenerator#methodAccess(com.lanritec.belvarex.pub.generator.ExpressionMap)
  */
  @Override
  public byte methodAccess( ExpressionMap aKeys )
  {
    // When inlining is not allowed, generate a call instead of inline code.
    if( noInlining() )
    {
        methodCall( null, aKeys );
        return 0;
    }

    Object[]                        args = ObjectArrayFactory.acquire( mContext, mAssemblyContext );

    try
    {
      mLibraryRuntime.startTrackingFunctionCallsForThisThread();
      mAssemblyContext.putObject( "pyParamKeys", aKeys );
      mMethodAccess.invoke( null, args );
    }
    catch( Exception ex )
    {
      String msg = "Exception thrown by \"" + mNameLibraryClass + '.' + mNameMethodAccess + '"' ;
      throw new PRRuntimeException( msg, ex );
    }
    finally
    {
      mLibraryRuntime.pauseTrackingFunctionCallsForThisThread();
      ObjectArrayFactory.release( args );
    }

    // The access function must leave pyReturnAccessCode on the context page; the integer is
    // narrowed to a byte, so only values in -128..127 survive unchanged.
    return (byte) mAssemblyContext.getInteger( "pyReturnAccessCode" );
  }

  //-----------------------------------------------------------------------
  /* (non-Javadoc)
  * @see com.lanritec.belvarex.pub.generator.JavaGenerator#methodBody(int)
  */
  @Override
  public void methodBody( int aCircumstanceCount )
  {
    Object[]                        args = ObjectArrayFactory.acquire( mContext, mAssemblyContext );

    try
    {
      // The definition is held only for this body step so getDefinedPrimaryPageClass can read a
      // '.'-prefixed property from it; the finally block clears it again.
      mCurrentDefinition = getDefinition();
      mAssemblyContext.putString( "pyParamCircumstanceCount", String.valueOf( aCircumstanceCount ));

      String sHandle = null;
      // A handle lookup failure is only logged; the body step still runs, just without
      // pyTraceInfoID.
      try
      {
          sHandle = getThread().getDatabase().getHandle(getDefinition());
      }
      catch ( DatabaseException dbEx )
      {
          oLog.error("Unable to calculate handle", dbEx);
      }
      if ( sHandle != null )
      {
          String sValue = getManager().getTraceInfoIDForKey( sHandle );
          if ( sValue != null )
              mAssemblyContext.putString( "pyTraceInfoID", sValue );
      }
      // Tracking starts after the handle and trace lookups so database work done here is not
      // recorded as a library function call.
      mLibraryRuntime.startTrackingFunctionCallsForThisThread();
      mMethodBody.invoke( null, args );
    }
    catch( Exception ex )
    {
      String msg = "Exception thrown by \"" + mNameLibraryClass + '.' + mNameMethodBody + '"' ;
      throw new PRRuntimeException( msg, ex );
    }
    finally
    {
      mLibraryRuntime.pauseTrackingFunctionCallsForThisThread();
      ObjectArrayFactory.release( args );
      mCurrentDefinition = null;
    }
  }

  //-----------------------------------------------------------------------
  /* (non-Javadoc)
  * @see com.lanritec.belvarex.pub.generator.JavaGenerator#methodCall(java.lang.String, com.lanritec.belvarex.pub.generator.ExpressionMap)
  */
  @Override
  public void methodCall( String aMethodName, ExpressionMap aKeys )
  {
    Object[]                        args = ObjectArrayFactory.acquire( mContext, mAssemblyContext );

    try
    {
      mLibraryRuntime.startTrackingFunctionCallsForThisThread();
      mAssemblyContext.putString( "pyParamMethodName", aMethodName );
      mAssemblyContext.putObject( "pyParamKeys", aKeys );
      mMethodCall.invoke( null, args );
    }
    catch( Exception ex )
    {
      String msg = "Exception thrown by \"" + mNameLibraryClass + '.' + mNameMethodCall + '"' ;
      throw new PRRuntimeException( msg, ex );
    }
    finally
    {
      mLibraryRuntime.pauseTrackingFunctionCallsForThisThread();
      ObjectArrayFactory.release( args );
    }
  }

  //-----------------------------------------------------------------------
  /* (non-Javadoc)
  * @see com.lanritec.belvarex.pub.generator.JavaGenerator#methodFinish()
  */
  @Override
  public void methodFinish()
  {
    Object[]                        args = ObjectArrayFactory.acquire( mContext, mAssemblyContext );

    try
    {
      mLibraryRuntime.startTrackingFunctionCallsForThisThread();
      mMethodFinish.invoke( null, args );
      // Init and destroy code is generated after the finish function, and inside the same try, so
      // a failure in either is reported as a finish-function exception.
      generateInit();
      generateDestroy();
    }
    catch( Exception ex )
    {
      String msg = "Exception thrown by \"" + mNameLibraryClass + '.' + mNameMethodFinish + '"' ;
      throw new PRRuntimeException( msg, ex );
    }
    finally
    {
      mLibraryRuntime.pauseTrackingFunctionCallsForThisThread();
      ObjectArrayFactory.release( args );
      // The finish step ends the assembly: the context page and the six required functions are
      // dropped, so no method* call other than the versioned and init/close ones may follow on
      // this instance.
      mAssemblyContext = null;
      mMethodAbsent = null;
      mMethodAccess = null;
      mMethodBody = null;
      mMethodCall = null;
      mMethodFinish = null;
      mMethodHeader = null;
    }
  }

  //-----------------------------------------------------------------------

  /* (non-Javadoc)
  * @see com.lanritec.belvarex.pub.generator.JavaGenerator#methodHeader()
  */
  @Override
  public void methodHeader()
  {
    Object[]                        args = ObjectArrayFactory.acquire( mContext, mAssemblyContext );

    try
    {
      mLibraryRuntime.startTrackingFunctionCallsForThisThread();
      mMethodHeader.invoke( null, args );
    }
    catch( Exception ex )
    {
      String msg = "Exception thrown by \"" + mNameLibraryClass + '.' + mNameMethodHeader + '"' ;
      throw new PRRuntimeException( msg, ex );
    }
    finally
    {
      mLibraryRuntime.pauseTrackingFunctionCallsForThisThread();
      ObjectArrayFactory.release( args );
    }
  }

  //-----------------------------------------------------------------------

  /* (non-Javadoc)
  * @see com.lanritec.belvarex.pub.generator.JavaGeneratorExtended#methodCallVersion(java.lang.String)
  */
  @Override
  public void methodCallVersion( String aVersion )
  {
      // The versioning, init and close functions are optional; when the assembler does not name
      // them the corresponding call is unsupported rather than a no-op.
      if ( mMethodCallVersion == null )
      {
          throw new UnsupportedOperationException();
      }

      Object[]                        args = ObjectArrayFactory.acquire( mContext, mAssemblyContext );

      try
      {
          mLibraryRuntime.startTrackingFunctionCallsForThisThread();
          // The property name here carries a trailing space; methodVersionHeader reads back the
          // same spaced name, so both must change together.
          mAssemblyContext.putString ( "pyParamMethodVersionName ", aVersion );
          mMethodCallVersion.invoke( null, args );
      }
      catch( Exception ex )
      {
          String msg = "Exception thrown by \"" + mNameLibraryClass + '.' + mNameMethodCallVersion + '"' ;
          throw new PRRuntimeException( msg, ex );
      }
      finally
      {
          mLibraryRuntime.pauseTrackingFunctionCallsForThisThread();
          ObjectArrayFactory.release( args );
      }
  }

  //-----------------------------------------------------------------------

  /* (non-Javadoc)
  * @see com.lanritec.belvarex.pub.generator.JavaGeneratorExtended#methodVersionHeader(int)
  */
  @Override
  public String methodVersionHeader( int aVersion )
  {
      if ( mMethodVersionHeader == null )
      {
          throw new UnsupportedOperationException();
      }

      Object[]                        args = ObjectArrayFactory.acquire( mContext, mAssemblyContext );
      try
      {
          mLibraryRuntime.startTrackingFunctionCallsForThisThread();
          // The version number is passed in pyParamCircumstanceCount, the same property methodBody
          // uses for its count.
          mAssemblyContext.putString ( "pyParamCircumstanceCount", String.valueOf( aVersion ));
          mMethodVersionHeader.invoke( null, args );
          // The generated method name is returned from inside the try, so the finally block still
          // pauses tracking and releases the arguments before the caller sees it.
          return mAssemblyContext.getString ( "pyParamMethodVersionName " );
      }
      catch( Exception ex )
      {
          String msg = "Exception thrown by \"" + mNameLibraryClass + '.' + mNameMethodVersionHeader + '"' ;
          throw new PRRuntimeException( msg, ex );
      }
      finally
      {
          mLibraryRuntime.pauseTrackingFunctionCallsForThisThread();
          ObjectArrayFactory.release( args );
      }
  }

  //-----------------------------------------------------------------------

  /* (non-Javadoc)
  * @see com.lanritec.belvarex.pub.generator.JavaGeneratorExtended#methodVersionFinish(int)
  */
  @Override
  public void methodVersionFinish( int aVersion )
  {
      if ( mMethodVersionFinish == null )
      {
          throw new UnsupportedOperationException();
      }
      Object[]                        args = ObjectArrayFactory.acquire( mContext, mAssemblyContext );

      try
      {
          mLibraryRuntime.startTrackingFunctionCallsForThisThread();
          mAssemblyContext.putString ( "pyParamCircumstanceCount", String.valueOf( aVersion ));
          mMethodVersionFinish.invoke( null, args );
      }
      catch( Exception ex )
      {
          String msg = "Exception thrown by \"" + mNameLibraryClass + '.' + mNameMethodVersionFinish + '"' ;
          throw new PRRuntimeException( msg, ex );
      }
      finally
      {
          mLibraryRuntime.pauseTrackingFunctionCallsForThisThread();
          ObjectArrayFactory.release( args );
      }
  }

  //-----------------------------------------------------------------------

  /* (non-Javadoc)
  * @see com.lanritec.belvarex.pub.generator.JavaGeneratorExtended#methodInit()
  */
  @Override
  public void methodInit()
  {
      if ( mMethodInit == null )
      {
          throw new UnsupportedOperationException();
      }

      Object[]                        args = ObjectArrayFactory.acquire( mContext, mAssemblyContext );

      try
      {
          mLibraryRuntime.startTrackingFunctionCallsForThisThread();
          mMethodInit.invoke( null, args );
      }
      catch( Exception ex )
      {
          String msg = "Exception thrown by \"" + mNameLibraryClass + '.' + mNameMethodInit + '"' ;
          throw new PRRuntimeException( msg, ex );
      }
      finally
      {
          mLibraryRuntime.pauseTrackingFunctionCallsForThisThread();
          ObjectArrayFactory.release( args );
      }
  }

  //-----------------------------------------------------------------------

  /* (non-Javadoc)
  * @see com.lanritec.belvarex.pub.generator.JavaGeneratorExtended#methodClose()
  */
  @Override
  public void methodClose()
  {
      if ( mMethodClose == null )
      {
          throw new UnsupportedOperationException();
      }

      Object[]                        args = ObjectArrayFactory.acquire( mContext, mAssemblyContext );

      try
      {
          mLibraryRuntime.startTrackingFunctionCallsForThisThread();
          mMethodClose.invoke( null, args );
      }
      catch( Exception ex )
      {
          String msg = "Exception thrown by \"" + mNameLibraryClass + '.' + mNameMethodClose + '"' ;
          throw new PRRuntimeException( msg, ex );
      }
      finally
      {
          mLibraryRuntime.pauseTrackingFunctionCallsForThisThread();
          ObjectArrayFactory.release( args );
      }
  }

  //-----------------------------------------------------------------------
  /**
   * Complete the initialization of the instance: run the assembly activity
   * and look up the assembler library functions.
   *
   * @param       aCaller     The execution context for which generation is
   *                          being done.
   * @param       aPrimaryPageClassForAssembly primary page class for the assembly.
   */
  @Override
  public void finishCtor( IExecutable aCaller, String aPrimaryPageClassForAssembly )
  {
    try
    {

      mContext = aCaller;
      // The superclass must set up keys, manager and thread first; getKeys() and getManager()
      // below depend on it.
      super.finishCtor( aCaller, aPrimaryPageClassForAssembly );  // Set the standard fields

      // Create the assembly context page under a unique name.
      mAssemblyPageName   = getGlobalUniqueID( "GenJava" );
      mAssemblyContext    = mContext.createPage( "Code-Pega-GeneratedJava", mAssemblyPageName );
      // The page carries this instance under both names so library functions can reach it either
      // way.
      mAssemblyContext.putObject( "pyFUAInstance", this );
      mAssemblyContext.putObject( "pyAssembler", this );
      // The engine version goes on the page before the activity runs, so the activity can read it.
      mAssemblyContext.putString( "pyInterfaceVersionEngine", gInterfaceVersionEngine );

      // Run the assembly activity for this rule type, letting the dependency
      // tracker (if any) inject its parameters first.
      String              theClassName = getKeys().getString( "pxObjClass" );
      StringMap             oGenJavaKey  = getAssemblyActivity( theClassName );

      ParameterPage       parms = PREngineProvider.getSession().ctorParameterPage();
      // The activity finds the context page through pyGenJava, so that page must exist before this
      // runs.
      parms.putString( "pyGenJava", mAssemblyPageName );

      DependencyTracker   tracker = getManager().getDependencyTracker();
      if( tracker != null )
      {
        // The tracker adds its parameters before the activity runs so the activity's own rule use
        // is recorded against it.
        tracker.inject( parms );
      }

      ClipboardPage       dummyPage = mContext.createPage( "", "" );
      mContext.doActivity( oGenJavaKey, dummyPage, parms );
      if( tracker != null )
      {
        // The activity's self-dependency is recorded only when the tracker reports one; without a
        // tracker, getAssemblyActivity records the activity itself instead.
        DependentRuleInfo dri = tracker.getExecutedSelfDependency();
        if( dri != null )
          getManager().noteInstanceUsed( oGenJavaKey, dri, createPageDescriptor( null, theClassName, true, false, false ));
      }

      // Everything read from here on was written to the context page by the activity; absent
      // properties come back null and the setters turn null or blank values into their defaults.
      setDefinedPrimaryPageClass( mAssemblyContext.getStringIfPresent( "pyDefinedPrimaryPageClass" ));
      setInterfaceName(           mAssemblyContext.getStringIfPresent( "pyInterfaceName" ));
      setLocalParametersName(     mAssemblyContext.getStringIfPresent( "pyLocalParametersName" ));
      setPagesAndClassesName(     mAssemblyContext.getStringIfPresent( "pyPagesAndClassesName" ));
      setParametersName(          mAssemblyContext.getStringIfPresent( "pyParametersName" ));

      mAssemblerVersion      = mAssemblyContext.getStringIfPresent( "pyInterfaceVersionAssembler" );
      // A missing or empty assembler version falls back to the same "04-01-01" the engine reports.
      if ( mAssemblerVersion == null || mAssemblerVersion.length() == 0 )
        mAssemblerVersion      = "04-01-01";

      // Names must be read before the class is loaded, since mNameLibraryClass is needed to find
      // it.
      getNamesOfMethods();

      Class   libraryClass = null;

      try
      {
        ClassLoader   theLoader = FUAInstance.getAssembledClassLoader( mContext );

        LibraryMetadataCache libHlpr = LibraryMetadataCache.getInstance();
        // The library is extracted, if needed, before loading so the class loader can find it.
        libHlpr.extractLibraryIfNeeded(  aCaller.getThread(), mNameLibraryClass );
        
        libraryClass = theLoader.loadClass( mNameLibraryClass );
      }
      catch( ClassNotFoundException ex )
      {
        throw new PRRuntimeException(
          "Unable to find class \"" + mNameLibraryClass + "\" for " + theClassName + " assembly",
          ex );
      }

      getMethods( theClassName, libraryClass );
    }
    finally
    {
      // The assembly context page is detached from the clipboard here even when finishCtor throws;
      // the field still holds it, so the method* calls keep using the page object after it leaves
      // the clipboard.
      mAssemblyContext.removeFromClipboard();
    }
    // Ensure the context has a parameter page
    ParameterPage params = mContext.getParameterPage();
    // The context is given an empty parameter page only when it has none, so an existing page is
    // kept.
    if ( params == null )
    {
        mContext.setParameterPage( new ParameterPage() );
    }
  }

  //-----------------------------------------------------------------------
  /**
   * Obtain the record keys for the assembly activity.
   *
   * @param       aRuleToAssemble classname of rule to be assembled.
   *
   * @return      The StringMap containing the needed keys.
   */
  private StringMap getAssemblyActivity( String aRuleToAssemble )
  {
    StringMap       oGenJavaKey = new HashStringMap();
    oGenJavaKey.putString( "pxObjClass", "Rule-Obj-Activity" );
    oGenJavaKey.putString( "pyActivityName", DOFUASSEMBLY_ACTIVITY_NAME);

    String ruleClass = getKeys().getString( "pxObjClass" );
    oGenJavaKey.putString( "pyClassName", ruleClass );

    // Key resolution and recording happen only without a dependency tracker; with a tracker the
    // bare three-key lookup is returned and finishCtor records the dependency instead.
    if ( getManager().getDependencyTracker() == null )
    {
        if ( isRuntime() )
          {
            // Resolve the assembly activity instance and record its full keys.
            try
            {
              // At runtime the generic keys are replaced with the resolved instance's full keys,
              // ruleset and update time, so the recorded use identifies one exact activity
              // instance.
              RuleCandidate acandidate = ((EngineDatabase) getDatabase()).getInsHandle( oGenJavaKey, false );
              // A missing doFUAssembly activity for the rule class is fatal for this assembly.
              if( acandidate == null )
                throw new RuleNotFoundException( "FUAInstance-RuleNotFound\tRule-Obj-Activity\t"
                                                 + ruleClass + "."
                                                 + DOFUASSEMBLY_ACTIVITY_NAME );

              String objectClass = acandidate.getInstanceClass().toString();
              String className = acandidate.getObjectClass().toString();
              String handle = acandidate.getHandle();
              RuleSet ruleset = acandidate.getRuleset();
              String rulesetVersion = ruleset.getVersionString();
              String rulesetName = ruleset.getName();
              oGenJavaKey.putString( "pyRuleSetVersion", rulesetVersion );
              oGenJavaKey.putString( "pyRuleSet", rulesetName );
              oGenJavaKey.putString( "pzInsKey", handle );
              oGenJavaKey.putString( "pyClassName", className );
              oGenJavaKey.putString( "pz_Aspect", "Activity" );
              oGenJavaKey.putString( "pyActivityName", DOFUASSEMBLY_ACTIVITY_NAME );
              oGenJavaKey.putString( "pxObjClass", objectClass );

              // The update time may be null if the lookup fails; getAppRuleUpdateDateTime logs and
              // returns null rather than throwing.
              oGenJavaKey.putString( "pxUpdateDateTime", getAppRuleUpdateDateTime( handle ));

            }
            catch ( DatabaseException ex )
            {
              throw new PRRuntimeException( "Cannot assemble Java for rule class \""+ ruleClass + " as its "
                                          + DOFUASSEMBLY_ACTIVITY_NAME + " activity cannot be read from the database", ex );
            }
          }
          getManager().noteInstanceUsed( oGenJavaKey, (ClassDefinition) null, createPageDescriptor( null, ruleClass, true, false, false ) );
    }

    return oGenJavaKey;
  }

  /**
   * The table name is cached statically after the first lookup and shared by all instances.
   */
  protected static String sActivityRuleTable = null;
  
  /**
   * Reads pxUpdateDateTime for one activity by its pzInsKey. Returns null when no row matches, the
   * value is empty, or any exception occurs; the temporary pages are always removed.
   */
  private  String getAppRuleUpdateDateTime(String handle) {
      
      ClipboardPage queryDataPage = null;
      ClipboardPage resultListPage = null;
      try {
          if (sActivityRuleTable == null)
          {
              sActivityRuleTable = PREngineProvider.getData().getClassMap().getTableName("Rule-Obj-Activity", (EngineDatabase) getDatabase()).getFullyQualifiedTableName();
          }

          String queryDataPageName = "AppRuleUpdateDateTimeQuery";

          // The {AppRuleUpdateDateTimeQuery.pzInsKey} reference is resolved from the page created
          // below under that exact name, so the page name and the query text must agree.
          String query = "select pxUpdateDateTime as \"pxUpdateDateTime\" from " + sActivityRuleTable + " where pzInsKey = {" + queryDataPageName + ".pzInsKey}";

          queryDataPage = getThread().createPage("Rule-Obj-Activity", queryDataPageName);
          ((ClipboardPageAPI) queryDataPage).setUseDictionaryLookup(false);
          queryDataPage.putString("pzInsKey", handle);

          resultListPage = getThread().createPage("Code-Pega-List", "");
          // At most one row is asked for; only the first result is read.
          resultListPage.putString("pyMaxRecords", "1");
          resultListPage.putString(".pyObjClass", "Rule-Obj-Activity");

          if (oLog.isDebugEnabled()) {
              oLog.debug("getAppRuleUpdateDateTime query = " + query);
          }
          getDatabase().executeRDB(query, resultListPage);
          if (oLog.isDebugEnabled()) {
              oLog.debug("getAppRuleUpdateDateTime queryDataPage.toString() "
                      + queryDataPage.toString());
          }

          Iterator<ClipboardProperty> iter = resultListPage.getProperty("pxResults").iterator();
          if ((iter != null) && (iter.hasNext())) {
              ClipboardPage rowPage = iter.next().getPageValue();
              String pxUpdateDateTime = rowPage.getString("pxUpdateDateTime");
              if ((pxUpdateDateTime != null) && (pxUpdateDateTime.length() > 0)) {
                  return pxUpdateDateTime;
              }
          }
      }
      catch (Exception exc) {
          oLog.error(exc, "\n Exception caught when retrieving pxUpdateDateTime using pzInsKey %s",
                  new Object[] { handle });
          oLog.error(exc);
      }
      finally
      {
          if (queryDataPage != null) {
              getThread().removePage(queryDataPage);
          }
          if (resultListPage != null) {
              getThread().removePage(resultListPage);
          }
      }
      return null;       


  }
  
  
  //-----------------------------------------------------------------------
  /**
   * Obtain the methods of the assembler library which will be used for each
   * assembly of code for this application rule.
   *
   * @param         aRuleClass  The name of the rule class which is supposed
   *                            to be assembled; this is for diagnostic
   *                            purposes only.
   * @param         aAssemblyLibraryClass The library class from which the
   *                            assembly methods will be called.
   */
  private void getMethods( String aRuleClass, Class aAssemblyLibraryClass )
  {
    // Call the static pxGetLibraryName() on the loaded class to get the library name
    String libraryName;
    try
      {
        // pxGetLibraryName must be a public static no-argument method; its result names the
        // library for every function use recorded below.
        Method getLibraryNameMethod = aAssemblyLibraryClass.getMethod( "pxGetLibraryName" );
        libraryName = (String)getLibraryNameMethod.invoke( null );
      }
    catch( NoSuchMethodException ex )
    {
      throw new PRRuntimeException( "Util-BadGeneratedLibraryClass\t" + mNameLibraryClass + "the method pxGetLibraryName is missing", ex );
    }
    catch( IllegalAccessException ex )
    {
      throw new PRRuntimeException( "Util-BadGeneratedLibraryClass\t" + mNameLibraryClass + "the method pxGetLibraryName cannot be invoked", ex );
    }
    catch( InvocationTargetException ex )
    {
      throw new PRRuntimeException( "Cannot invoke method " + aAssemblyLibraryClass.getName() + ".pxGetLibraryName to get metadata for flibrary", ex );
    }

    // Every assembler function must have exactly this (PublicAPI, ClipboardPage) signature to be
    // found.
    Class[] parameterTypes = {PublicAPI.class, ClipboardPage.class};

    try
    {
      mMethodAbsent = aAssemblyLibraryClass.getMethod( mNameMethodAbsent, parameterTypes );
      noteAssemblyFunctionUsed(mMethodAbsent, libraryName);
    }
    catch( NoSuchMethodException ex )
    {
      throw new PRRuntimeException(
        "Unable to find (methodAbsent) method \"" + mNameLibraryClass + '.' + mNameMethodAbsent + "\" for " + aRuleClass + " assembly",
        ex );
    }

    try
    {
      mMethodAccess = aAssemblyLibraryClass.getMethod( mNameMethodAccess, parameterTypes );
      noteAssemblyFunctionUsed(mMethodAccess, libraryName);
    }
    catch( NoSuchMethodException ex )
    {
      throw new PRRuntimeException(
        "Unable to find (methodAccess) method \"" + mNameLibraryClass + '.' + mNameMethodAccess + "\" for " + aRuleClass + " assembly",
        ex );
    }

    try
    {
      mMethodBody = aAssemblyLibraryClass.getMethod( mNameMethodBody, parameterTypes );
      noteAssemblyFunctionUsed(mMethodBody, libraryName);
    }
    catch( NoSuchMethodException ex )
    {
      throw new PRRuntimeException(
        "Unable to find (methodBody) method \"" + mNameLibraryClass + '.' + mNameMethodBody + "\" for " + aRuleClass + " assembly",
        ex );
    }

    try
    {
      mMethodCall = aAssemblyLibraryClass.getMethod( mNameMethodCall, parameterTypes );
      noteAssemblyFunctionUsed(mMethodCall, libraryName);
    }
    catch( NoSuchMethodException ex )
    {
      throw new PRRuntimeException(
        "Unable to find (methodCall) method \"" + mNameLibraryClass + '.' + mNameMethodCall + "\" for " + aRuleClass + " assembly",
        ex );
    }

    try
    {
      mMethodFinish = aAssemblyLibraryClass.getMethod( mNameMethodFinish, parameterTypes );
      noteAssemblyFunctionUsed(mMethodFinish, libraryName);
    }
    catch( NoSuchMethodException ex )
    {
      throw new PRRuntimeException(
        "Unable to find (methodFinish) method \"" + mNameLibraryClass + '.' + mNameMethodFinish + "\" for " + aRuleClass + " assembly",
        ex );
    }

    try
    {
      mMethodHeader = aAssemblyLibraryClass.getMethod( mNameMethodHeader, parameterTypes );
      noteAssemblyFunctionUsed(mMethodHeader, libraryName);
    }
    catch( NoSuchMethodException ex )
    {
      throw new PRRuntimeException(
        "Unable to find (methodHeader) method \"" + mNameLibraryClass + '.' + mNameMethodHeader + "\" for " + aRuleClass + " assembly",
        ex );
    }

    // The versioning functions are only looked up when the assembler names them
    if ( mNameMethodVersionHeader != null )
    {
        try
        {
          mMethodVersionHeader = aAssemblyLibraryClass.getMethod( mNameMethodVersionHeader, parameterTypes );
          noteAssemblyFunctionUsed(mMethodVersionHeader, libraryName);
        }
        catch( NoSuchMethodException ex )
        {
          throw new PRRuntimeException(
            "Unable to find (methodVersionHeader) method \"" + mNameLibraryClass + '.' + mNameMethodVersionHeader + "\" for " + aRuleClass + " assembly",
            ex );
        }

        try
        {
          mMethodCallVersion = aAssemblyLibraryClass.getMethod( mNameMethodCallVersion, parameterTypes );
          noteAssemblyFunctionUsed(mMethodCallVersion, libraryName);
        }
        catch( NoSuchMethodException ex )
        {
          throw new PRRuntimeException(
            "Unable to find (methodCallVersion) method \"" + mNameLibraryClass + '.' + mNameMethodCallVersion + "\" for " + aRuleClass + " assembly",
            ex );
        }

        try
        {
          mMethodVersionFinish = aAssemblyLibraryClass.getMethod( mNameMethodVersionFinish, parameterTypes );
          noteAssemblyFunctionUsed(mMethodVersionFinish, libraryName);
        }
        catch( NoSuchMethodException ex )
        {
          throw new PRRuntimeException(
            "Unable to find (methodVersionFinish) method \"" + mNameLibraryClass + '.' + mNameMethodVersionFinish + "\" for " + aRuleClass + " assembly",
            ex );
        }

        try
        {
          mMethodInit = aAssemblyLibraryClass.getMethod( mNameMethodInit, parameterTypes );
          noteAssemblyFunctionUsed(mMethodInit, libraryName);
        }
        catch( NoSuchMethodException ex )
        {
          throw new PRRuntimeException(
            "Unable to find (methodInit) method \"" + mNameLibraryClass + '.' + mNameMethodInit + "\" for " + aRuleClass + " assembly",
            ex );
        }

        try
        {
          mMethodClose = aAssemblyLibraryClass.getMethod( mNameMethodClose, parameterTypes );
          noteAssemblyFunctionUsed(mMethodClose, libraryName);
        }
        catch( NoSuchMethodException ex )
        {
          throw new PRRuntimeException(
            "Unable to find (methodClose) method \"" + mNameLibraryClass + '.' + mNameMethodClose + "\" for " + aRuleClass + " assembly",
            ex );
        }
    }
  }
  //-----------------------------------------------------------------------

  /**
   * Record the assembly function in use - this translates into a Rule-Utility-Function being used
   * @param aAssemblyMethod the assembly method to be marked used
   * @param aLibraryName the name of the assembly library
   */
  private void noteAssemblyFunctionUsed(Method aAssemblyMethod, String aLibraryName)
  {
    // Each assembler function is expected to have a companion pzGetMetaData_<name> with the same
    // parameter types; for a function named methodBody that is pzGetMetaData_methodBody.
    String metaDataMethodName = StringUtils.concat(0,"pzGetMetaData_",aAssemblyMethod.getName());
    Object[]  args = ObjectArrayFactory.acquire( mContext, mAssemblyContext );
    String[] functionMetaData = null;
    try
    {
      Method    metaDataMethod = aAssemblyMethod.getDeclaringClass().getMethod(metaDataMethodName, aAssemblyMethod.getParameterTypes());
      functionMetaData = (String[])metaDataMethod.invoke( null, args );

    }
    catch( NoSuchMethodException ex )
    {
      throw new PRRuntimeException( "Util-BadGeneratedLibraryClass\t" + mNameLibraryClass + "the method " + metaDataMethodName + " is missing; verify that method " + aAssemblyMethod.getName() + " is defined and has the correct signature (PublicAPI, ClipboardPage)",  ex );
    }
    catch( IllegalAccessException ex )
    {
      throw new PRRuntimeException( "Util-BadGeneratedLibraryClass\t" + mNameLibraryClass + "the method " + metaDataMethodName + " cannot be invoked", ex );
    }
    catch( InvocationTargetException ex )
    {
      throw new PRRuntimeException( "Cannot invoke method " + aAssemblyMethod.getDeclaringClass().getName() + "." + metaDataMethodName + " to get metadata for function \"" + aAssemblyMethod.getName(), ex );
    }
    finally
    {
      ObjectArrayFactory.release( args );
    }

    // The metadata array is used positionally: function name, insKey, ruleset version, update
    // time, ruleset; it must hold at least five entries.
    StringMap functionKeys = new HashStringMap(4);
    functionKeys.putString("pxObjClass", "Rule-Utility-Function");
    functionKeys.putString("pyLibraryName", aLibraryName);
    functionKeys.putString("pyFunctionName", functionMetaData[0] );
    functionKeys.putString("pzInsKey", functionMetaData[1]);
    functionKeys.putString("pyRuleSetVersion", functionMetaData[2]);
    functionKeys.putString("pxUpdateDateTime", functionMetaData[3]);
    functionKeys.putString("pyRuleSet", functionMetaData[4]);

    getManager().noteInstanceUsed( functionKeys, null);
  }

  //-----------------------------------------------------------------------
  /**
  * Obtain the names of the assembler library methods which will be used for
  * each assembly of code for this application rule.
  *
  */

  private void getNamesOfMethods()
  {
    // The six core names are required; getString is used for them, whereas the optional names
    // below use getStringIfPresent.
    mNameLibraryClass  = mAssemblyContext.getString( "pyLibraryClassName"  );
    mNameMethodAbsent  = mAssemblyContext.getString( "pyMethodAbsentName"  );
    mNameMethodAccess  = mAssemblyContext.getString( "pyMethodAccessName"  );
    mNameMethodBody    = mAssemblyContext.getString( "pyMethodBodyName"    );
    mNameMethodCall    = mAssemblyContext.getString( "pyMethodCallName"    );
    mNameMethodFinish  = mAssemblyContext.getString( "pyMethodFinishName"  );
    mNameMethodHeader  = mAssemblyContext.getString( "pyMethodHeaderName"  );

    // The following are optional and may be absent.
    mNameMethodVersionHeader = mAssemblyContext.getStringIfPresent( "pyMethodVersionHeaderName" );
    mNameMethodCallVersion   = mAssemblyContext.getStringIfPresent( "pyMethodCallVersionName" );
    mNameMethodVersionFinish = mAssemblyContext.getStringIfPresent( "pyMethodVersionFinishName" );
    mNameMethodInit          = mAssemblyContext.getStringIfPresent( "pyMethodInitName" );
    mNameMethodClose         = mAssemblyContext.getStringIfPresent( "pyMethodCloseName" );
  }

  //-----------------------------------------------------------------------
  /*
   *  (non-Javadoc)
   * @see com.lanritec.belvarex.pub.generator.JavaGeneratorExtended#setPagesAndClassesName(java.lang.String)
   */
  @Override
  public void setPagesAndClassesName(String aName)
  {
    if (aName != null)
    {
      // Names are trimmed and a blank name becomes null, meaning no interface is defined.
      aName = aName.trim();
      if (aName.length() == 0)
        aName = null;
    }
    mPagesAndClassesName = aName;
  }


  //-----------------------------------------------------------------------
  /**
  * The name of the interface the FUA instance will use for accessing the non-thread-specific
  * parameter page.
  *
  * @param aName the name of the ParameterPage interface
  */
  @Override
  public void setParametersName( String aName )
  {
    if ( aName != null)
    {
      aName = aName.trim();
      if ( aName.length() == 0 )
        aName = null;
    }

    mParametersName = aName;
  }


  //-----------------------------------------------------------------------
  /**
  * The name of the interface the FUA instance will use for accessing the thread-specific parameter page.
  *
  * @param aName the name of the local ParameterPage interface
  */
 @Override
 public void setLocalParametersName( String aName )
 {
   if ( aName != null )
   {
     aName = aName.trim();
     if ( aName.length() == 0 )
       aName = null;
   }

   mLocalParametersName = aName;
 }


  //------------------------------------------------------------------------
  /**
   * Set the primary page class of the generated code.  A value starting with '.' names a
   * property on the rule definition being assembled.  A <code>null</code> or blank value
   * selects "@baseclass".
   * @param aName the primary page class, or the property holding it.
   */
  @Override
  public void setDefinedPrimaryPageClass(String aName)
  {
    if (aName != null)
    {
      aName = aName.trim();
      if (aName.length() == 0)
        aName = null;
    }
    // A null or blank class selects "@baseclass".
    mDefinedPrimaryPageClass = (aName == null ? "@baseclass" : aName);
  }

  //------------------------------------------------------------------------
  @Override
  public String getDefinedPrimaryPageClass()
  {
    String useClass = mDefinedPrimaryPageClass;
    if (useClass != null)
    {
      // A '.'-prefixed value is resolved against the definition set during methodBody; outside
      // that step, or when the property is empty, "@baseclass" is used.
      if (useClass.startsWith("."))
      {
        if (mCurrentDefinition == null)
          useClass = "@baseclass";
        else
        {
          useClass = mCurrentDefinition.getString(useClass);
          if (useClass.length() == 0)
            useClass = "@baseclass";
        }
      }
    }
    else
      useClass = "@baseclass";

    return (useClass);
  }

  //-----------------------------------------------------------------------
  /**
   * The name of the interface the FUA instance will implement.  If a caller specifies a
   * <code>null</code> or blank name, generated instances will implement 'Activity, FUASupport'.
   *
   * @param aName the name of the interface the FUA instance will implement
   */
  public void setInterfaceName(String aName)
  {
    if (aName != null)
    {
      aName = aName.trim();
      if (aName.length() == 0)
        aName = null;
    }
    // A null or blank interface name restores the default "Activity, FUASupport".
    mInterfaceName = (aName == null ? "Activity, FUASupport" : aName);
  }

  @Override
  public IRuleAssembly getRuleAssembly()
  {
      // Created on first use and reused afterwards; there is no synchronization, so concurrent
      // first calls could each create one.
      if ( ruleAssembly == null )
      ruleAssembly =  new RuleAssembly( this );
      return ruleAssembly; 
  }
 }
