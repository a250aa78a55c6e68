package com.lanritec.belvarex.exec.internal.rules;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.PropertyReference;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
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
  private static final String VERSION                 =
    ModuleVersion.register
    ("$Id: FUAActivityMethodStepHelper.java 51112 2013-04-05 20:14:13Z ChrisMorgan $");
  private static final LogHelper  oLog                = new LogHelper(FUAActivityMethodStepHelper.class);                    //!< Our logger

  // The following is a cache of method names to a fully qualified class names to assemble.
  private static Map oMethodToClassnameCache  = new Hashtable(501);
  // Cache of implementation class names to their ExecuteStepMethod instances.
  private static Map oMethodCache             = new Hashtable(167);
  
  
  /**
   * Resolves the ExecuteStepMethod implementation for the named step method (instances are cached)
   * and lets it assemble the step via ExecuteStepMethod.executeActivityMethod.<br>
   * <br>
   * If the implementation class cannot be loaded, the failure is logged and code is generated
   * that logs and throws an unresolved assembly error at runtime.
   * @param aMethodName the hyphenated step method name, e.g. "Show-Page"
   * @param aContext the assembler context
   */
  public static void executeMethod (String aMethodName, ActivityAssemblerContext aContext)
  {
    FirstUseAssembler        theFUA        = aContext.mFUA;
    String                className     = getClassName(aMethodName);

    ExecuteStepMethod obj = null;
    try                      {
      obj = (ExecuteStepMethod) oMethodCache.get(className);
      // Instances are created only on a cache miss; a failed load is never cached, so every later
      // step using that method retries the load and logs again.
      if(obj == null){
        Class mClass = Class.forName(className);
        obj = (ExecuteStepMethod)mClass.newInstance();
        oMethodCache.put(className, obj);
      }
    } // end try
    catch(Exception cfe){
      // At runtime the failure is logged as an error. Otherwise it is logged only when warnings
      // are enabled, and the step's activity name property is flagged for the rule form.
      if(theFUA.isRuntime())
        dumpClassLoadFailure (cfe, aContext.mInsHandle, className, aMethodName, true);        
      else{
        if (oLog.isWarnEnabled())
          dumpClassLoadFailure (cfe, aContext.mInsHandle, className, aMethodName, false);
        ClipboardProperty fieldToFlag = null;
        if(aContext.mCurrentStepContext.mStepDefinition != null)
          fieldToFlag = aContext.mCurrentStepContext.mStepDefinition.getProperty("pyStepsActivityName");
        if(fieldToFlag != null)
          fieldToFlag.addMessage(StringUtils.concat(0, "UnsupportedOperation\tactivity generator\tMethod name ", aMethodName));            
      }

      // On a load failure the generated code itself logs and throws, so the problem shows up when
      // the step runs. The escaped quotes become \" inside the emitted Java string literal.
      theFUA.addCode("oLog.error(\"UnresolvedAssemblyError - Method \\\"").append(aMethodName).append("\\\" (class \\\"").append(className).append("\\\") is not recognized\");\n")
            .append("FUAUtil.throwUnresolvedAssemblyError(\"Method \\\"").append(aMethodName).append("\\\" (class \\\"").append(className).append("\\\") is not recognized\",this);\n");
      return;
    } // end catch

    // While editing, the Rule-Method instance is opened so rule references are recorded; the
    // "Empty" method is skipped. A lookup failure is only debug-logged and does not stop assembly.
    if(theFUA.isEditing() && !"Empty".equalsIgnoreCase(aMethodName)){
      StringMap instancekeys = new HashStringMap();
      instancekeys.putString( "pxObjClass", "Rule-Method" );
      instancekeys.putString( "pyMethodName", aMethodName );
      try{
        aContext.mFUA.openRule(instancekeys, false);
      }catch(DatabaseException de){
        if(oLog.isDebugEnabled())
          oLog.debug("Failed trying to open Rule-Method instance "+aMethodName+" for rules referencing : "+de);
      }
    }
    obj.executeActivityMethod(aContext);
  } // end executeMethod

  private static void dumpClassLoadFailure (Exception aException, String aInsHandle, String aClassName, String aMethodName, boolean aLogAsError)
  {
    String sMessage = "Error loading implementation class \"" + aClassName + " for Rule-Method \"" + aMethodName + "\" referenced in " + aInsHandle ;
    if (aLogAsError)
      oLog.error (sMessage, aException);
    else
      oLog.warn (sMessage, aException);
                                
    // Walks from this class's loader up to the bootstrap loader (null parent), producing e.g. "app
    // -> platform" for diagnosing which loader could not see the class.
    ClassLoader clChain = FUAActivityMethodStepHelper.class.getClassLoader();
    StringBuilder sbLoaderInfo = new StringBuilder (1024);

    while (clChain != null)
      {
        sbLoaderInfo.append (clChain.toString());
        clChain = clChain.getParent();
        if (clChain != null)
          sbLoaderInfo.append (" -> ");
      }

    sMessage = "ClassLoader State: " + sbLoaderInfo.toString();
    if (aLogAsError)
      oLog.error (sMessage);
    else
      oLog.warn (sMessage);
  } 


  static String getClassName (String aMethodName)
  {
    // The method name is hyphenated, e.g. "Show-Page". Each segment is lower-cased with its
    // first letter capitalized and appended to a "Method" prefix ("MethodShowPage"); a few
    // names are then mapped to shared implementation classes.
    String theValue = (String) oMethodToClassnameCache.get (aMethodName);
    // Example: "Show-Page" gives "MethodShowPage", which is remapped to "MethodShowApplet", so the
    // result is the methods package name followed by "MethodShowApplet".
    if (theValue == null)                                         // No cache hit ...
      {
        StringBuilder theClassName = StringBuilderFactory.acquire(128);

        theClassName.append ("Method");

        int bgnPos = 0;
        int endPos = aMethodName.indexOf('-');

        // Each hyphen ends a segment; doubled hyphens give an empty segment that appends nothing.
        // The text after the last hyphen is handled after the loop.
        while (endPos > -1)
          {
            appendSegment(theClassName, aMethodName, bgnPos, endPos);
            bgnPos = endPos + 1;
            endPos = aMethodName.indexOf ('-', bgnPos);
          }

        endPos = aMethodName.length();  
        appendSegment(theClassName, aMethodName, bgnPos, endPos);

        theValue = theClassName.substring(0, theClassName.length());

        // The mapping is checked after building the name, with case ignored. Any other name
        // starting with "MethodConnect" (e.g. "Connect-SOAP") shares the MethodConnect class;
        // "Connect-Wait" is matched first, so the order of these tests matters.
        if (theValue.equalsIgnoreCase ("MethodShowPage"))
          theValue = "MethodShowApplet";
        else if (theValue.equalsIgnoreCase ("MethodShowProperty"))
          theValue = "MethodShowAppletData";
        else if (theValue.equalsIgnoreCase ("MethodConnectWait"))
          theValue = "MethodWaitForRequestor";
        else if (theValue.startsWith ("MethodConnect"))
          theValue = "MethodConnect";

        // The package prefix replaces the whole builder, and the builder is then handed back to
        // the factory as a string, so it must not be used after this.
        theClassName.replace(0, theClassName.length(), "com.lanritec.belvarex.exec.internal.rules.methods.").append(theValue);
        theValue = StringBuilderFactory.exchangeForString(theClassName);

        oMethodToClassnameCache.put (aMethodName, theValue);         // Update our cache.
      } // end if
    return theValue;
  } // end getClassName


  private static void appendSegment (StringBuilder theClassName, String aMethodName, int bgnPos, int endPos)
  {
    String segment = StringUtils.toLowerCase(null, aMethodName.substring(bgnPos, endPos));
    int pos = theClassName.length();
    theClassName.append (segment);
    // Capitalizes the first character of the new segment; pos is never 0 here because "Method" is
    // appended first. An empty segment is skipped, as charAt would fail at pos.
    if(pos > 0 && segment.length() > 0)
      theClassName.setCharAt(pos,Character.toUpperCase(theClassName.charAt(pos)));
  } // end appendSegment

  /**
   * Checks whether the step page name specified in an activity step is reserved and, if so,
   * adds an error message to the step page property.
   *
   * @param  aContext  The assembler context.
   * @return true if the step page name is reserved.
   */
  public static boolean checkAndFlagReservedStepPageNames( ActivityAssemblerContext aContext )
  {
    String stepPage = aContext.mCurrentStepContext.mStepPageName;
    String mStepMethod = aContext.mCurrentStepContext.mStepMethodName;
    boolean isInvalidName = false;

    // A blank or null step page is never flagged.
    if ( stepPage != null && stepPage.trim().length() != 0 )
    {
      if ( PropertyReference.reservedPageName( stepPage ) )
      {
        StringBuilder errorMessageBuffer = StringBuilderFactory.acquire( 256 );
        errorMessageBuffer.append( "FUAInstance-BadStepPageName" ).append( '\t' ).append( mStepMethod ).append( '\t' )
            .append( stepPage );
        aContext.mCurrentStepContext.mStepPageProperty.addMessage( StringBuilderFactory.exchangeForString( errorMessageBuffer ) );
        isInvalidName = true;
      }
    }

    return isInvalidName;
  }

  /**
   * Checks whether the step page is a data page referenced with parameters (a "[" before any ".")
   * and, if so, adds an error message to the step page property.
   *
   * @param  aContext  The assembler context.
   * @return true if the step page is a parameterized data page.
   */
  public static boolean checkAndFlagParameterizedDPStepPageNames( ActivityAssemblerContext aContext )
  {
    String stepPage = aContext.mCurrentStepContext.mStepPageName;
    String mStepMethod = aContext.mCurrentStepContext.mStepMethodName;
    boolean isParameterizedDPName = false;

    if ( stepPage != null && stepPage.trim().length() != 0
         && PREngineProvider.getExec().getDeclarativePageDirectory().isDataPageName( stepPage ) )
    {
      int sqrBracketStart = stepPage.indexOf( '[' );
      int dotAt = stepPage.indexOf( '.' );
      // Flags only when "[" comes before any ".", e.g. "D_Data[a:1]" or "D_Data[a:1].X", but not
      // "D_Data.List[1]", where the bracket indexes a property.
      if ( sqrBracketStart != -1 && ( dotAt < 0 || sqrBracketStart < dotAt ))
      {
        StringBuilder errorMessageBuffer = StringBuilderFactory.acquire( 256 );
        errorMessageBuffer.append( "FUAInstance-CannotUseParameterizedDataPage" ).append( '\t' ).append( mStepMethod ).append( '\t' )
            .append( stepPage );
        aContext.mCurrentStepContext.mStepPageProperty.addMessage( StringBuilderFactory.exchangeForString( errorMessageBuffer ) );
        isParameterizedDPName = true;
      }
    }

    return isParameterizedDPName;
  }

  
} // end FUAActivityMethodStepHelper
