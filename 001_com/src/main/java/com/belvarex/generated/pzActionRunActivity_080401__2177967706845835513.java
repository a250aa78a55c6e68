/*
 * Builds the client-side text for a "runActivity" action from an action page and its parameter
 * list. It works in one of two modes. At run time it writes the final text at once, with an
 * encrypted activity URL. When a page holding an assembler is passed, it instead emits Java source
 * lines that build the same URL later. Parameter and page handling are shared by both modes, and
 * all output goes through the inherited append helpers. The private static helpers reach external
 * string functions through method handles, each linked once and cached in a fixed slot of the
 * nested Linkage class.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.runtime.Function;

public class pzActionRunActivity_080401__2177967706845835513 extends pega_uiengine_pzcontrol implements Function {

	  /**
   * The log object for {@link pzActionRunActivity_080401__2177967706845835513}.
   */
  private static final LogHelper oLog = new LogHelper(pega_uiengine_pzcontrol.class);

	/**
	 * Unpacks the argument array by position into the eight typed parameters of the static method;
	 * the casts throw if an element has the wrong type, and the result is always null.
	 */
	public Object invoke(Object[] toInvoke) throws java.lang.Exception {
		pzActionRunActivity08_04_01 ((com.lanritec.belvarex.pub.clipboard.ClipboardPage)toInvoke[0], 
				 (com.lanritec.belvarex.pub.clipboard.ClipboardPage)toInvoke[1], 
				 (Boolean)toInvoke[2], 
				 (Boolean)toInvoke[3], 
				 (Boolean)toInvoke[4], 
				 (com.lanritec.belvarex.priv.runtime.IAutoStreamRuntime)toInvoke[5], 
				 (java.util.List)toInvoke[6], 
				 (com.lanritec.belvarex.pub.clipboard.ClipboardPage)toInvoke[7]);
		return null;
	}

	public final static void pzActionRunActivity08_04_01(com.lanritec.belvarex.pub.clipboard.ClipboardPage pgActionAPI,
	                                                     com.lanritec.belvarex.pub.clipboard.ClipboardPage cellPage,
	                                                     boolean bIsRowAction,
	                                                     boolean bIsGrid,
	                                                     boolean bIsNavigationAction,
	                                                     com.lanritec.belvarex.priv.runtime.IAutoStreamRuntime pzAuto,
	                                                     java.util.List propRefList,
	                                                     com.lanritec.belvarex.pub.clipboard.ClipboardPage pyGenJava){

		// The public API comes from the current thread's context, so this must run on a thread
		// that has one.
		com.lanritec.belvarex.pub.context.PRThread thrHandle = com.lanritec.belvarex.pub.context.ThreadContainer.get();
		com.lanritec.belvarex.pub.runtime.PublicAPI tools = (com.lanritec.belvarex.pub.runtime.PublicAPI)thrHandle.getPublicAPI();
	    com.lanritec.belvarex.pub.generator.FirstUseAssembler assembler = null;
	    boolean isRunTime = true;
	    // A non-null pyGenJava switches to source-emitting mode, taking the assembler from its
	    // pyFUAInstance object; otherwise isRunTime stays true and assembler stays null.
	    if (pyGenJava != null) {
	      assembler = (com.lanritec.belvarex.pub.generator.FirstUseAssembler) pyGenJava.getObject("pyFUAInstance");
	      isRunTime = false;
	    }

		String preActivity = pgActionAPI.getString("pyActivity");
		com.lanritec.belvarex.pub.clipboard.ClipboardProperty cpParameters = pgActionAPI.getProperty("pyActivityParams");
		// Navigation actions read their parameters from pyActivityParameters instead of
		// pyActivityParams.
		if(bIsNavigationAction){
			cpParameters = pgActionAPI.getProperty("pyActivityParameters");
		}
		java.util.Iterator cpIter = cpParameters.iterator();
		StringBuffer staticURLStr = new StringBuffer(); //pyActivity=pzRunActionWrapper&pzActivity=preActivity
		StringBuffer ractParamStr = new StringBuffer(); // "paramName":"paramValue","paramName":"paramValue"
		boolean addParamSep = false;
        StringBuffer strEncodedPxAction = new StringBuffer();
		String strParamName = "";
		String strParamValue = "";

		if(isRunTime) {
			staticURLStr.append("pyActivity=pzRunActionWrapper&pzActivity=" + preActivity);
		} else {
			// Opens a block in the emitted source so that the ractURLStr and ractParamStr locals
			// declared next stay scoped; the matching close is emitted near the end.
			pzActionAppendln("{", assembler,false, false);
			pzActionAppendln("StringBuffer ractURLStr = new StringBuffer();", assembler,true, false);
			pzActionAppendln("StringBuffer ractParamStr = new StringBuffer();", assembler,false, false);
			pzActionAppendln("ractURLStr.append(\"" + "pyActivity=pzRunActionWrapper&pzActivity=" + preActivity + "\");", assembler,false, false);
		}

		pzActionAppendConstant("[\"runActivity\", [\"\", \"", assembler );
		while(cpIter.hasNext()){
		   boolean valueProcessed = true;
		   com.lanritec.belvarex.pub.clipboard.ClipboardProperty cpProp = (com.lanritec.belvarex.pub.clipboard.ClipboardProperty) cpIter.next();
		   com.lanritec.belvarex.pub.clipboard.ClipboardPage cpPage = cpProp.getPageValue();
		   strParamName = cpPage.getString("pyName");
	       strParamValue = cpPage.getString("pyValue");
	       // Non-literal values are either param references, which go into the encrypted JSON-like
	       // parameter string, or property references, which go into the visible query-style part
	       // through pzActionAppendValue.
	       if( !isLiteralValue(strParamValue) ){
	        if("true".equals(tools.getParamValue("bDesignMode"))) {
	        	pzValidatePropRef(strParamValue, cellPage, tools);
	        }
	        // The prefix test ignores case. For example, name "id" with value "Param.CaseID"
	        // appends "id":"<url-encoded param value>", with a leading comma if ractParamStr
	        // already holds text.
	        if(strParamValue.toLowerCase().startsWith("param.")) {
        		if(isRunTime) {
        			ractParamStr.append(((!"".equals(ractParamStr.toString())) ? ",\"":"\"") + strParamName + "\":\"" + encodeUrl(tools.getParamValue(pzAuto.getUIComponentRuntime().generateActionToken(strParamValue)))+"\"");
        		} else {
        			pzActionAppendln("ractParamStr.append(("
                            + "!\"\".equals(ractParamStr.toString())?" + "\",\":\"\")"
                            + " + \"\\\"" + strParamName + "\\\":\\\"" +"\").append(pega_uiengine_pzcontrol.pzURLEncodeString("
                            + "tools.getParamValue(pzAuto.getUIComponentRuntime().generateActionToken(\""
                            + strParamValue  + "\")))).append(\"\\\"\");", assembler,false, false);
        		}
        	  } else {
        		  // addParamSep puts "&" between property-reference pairs, but not before the
        		  // first one, giving e.g. a=<v1>&b=<v2>.
        		  if(addParamSep){ pzActionAppendConstant("&", assembler); }
	              pzActionAppendConstant(strParamName+ "=", assembler);
	              pzActionAppendValue(strParamValue, cellPage, bIsGrid, bIsRowAction, propRefList, assembler);
	              addParamSep = true;
        	  }
              // Clearing the flag keeps non-literal values out of the literal branch below.
              valueProcessed = false;
	       }
	       if(valueProcessed){
			    try{
		        	// Strips one pair of surrounding double quotes before URL-encoding as UTF-8.
		        	// For example, "abc def" with quotes becomes abc+def.
		        	String encodedStrValue = java.net.URLEncoder.encode(strParamValue.replaceAll("^\"(.*)\"$", "$1"), "UTF-8");
		        	// Navigation actions keep the unquoted value without URL encoding, so the
		        	// encoding done just above is discarded.
		        	if(bIsNavigationAction){
		        		encodedStrValue = strParamValue.replaceAll("^\"(.*)\"$", "$1");
		        	}
		        	// A literal with an empty name is dropped.
		        	if(!"".equals(strParamName)){
		        		if(isRunTime) {
		        			ractParamStr.append(((!"".equals(ractParamStr.toString())) ? ",\"":"\"") + strParamName + "\":\"" + encodedStrValue+"\"");
		        		} else {
		        			pzActionAppendln("ractParamStr.append(("
		                            + "!\"\".equals(ractParamStr.toString())?" + "\",\":\"\")"
		                            + " + \"\\\"" + strParamName + "\\\":\\\"" + encodedStrValue +"\\\"\");", assembler,false, false);
		        		}
		        	}
            	}catch(java.io.UnsupportedEncodingException e) {
                    // UTF-8 is a charset every Java platform must support, so this branch is not
                    // expected to run; it only logs.
                    oLog.error("Encoding format not supported : " + e.getMessage());
    			}
			}
		  }

		if( isRunTime) {
			// Adds the pyReturnsResponse:false entry last, with a comma only when earlier entries
			// exist. For example, "id":"7" becomes "id":"7",pyReturnsResponse:false.
			ractParamStr.append(!"".equals(ractParamStr.toString())? ",pyReturnsResponse:false": "pyReturnsResponse:false");
		} else {
			pzActionAppendln("ractParamStr.append(!\"\".equals(ractParamStr.toString())? \",pyReturnsResponse:false\""
			                    + ": \"pyReturnsResponse:false\");",assembler, false, false);
		}

		// Closes the parameter string and opens the page-reference slot; for grids the slot stays
		// empty.
		pzActionAppendConstant("\", \"", assembler );
		if(!bIsGrid){
		if(isRunTime) {
			String pageRef = tools.getPrimaryPage().getReference();
			if(bIsNavigationAction) {
				// A non-empty pyUsingPage on the action page replaces the primary page reference
				// for navigation actions.
				pageRef = "".equals(pgActionAPI.getString("pyUsingPage")) ? pageRef : pgActionAPI.getString("pyUsingPage");
			}
			pzActionAppendConstant(pageRef, assembler );
		} else {
			pzActionAppendString("pzAuto.getUIComponentRuntime().generateActionTokenForPage()",assembler);
		}
		}
		pzActionAppendConstant("\", \":event\", \"\", \"\", \"\", \"", assembler );
		if(isRunTime) {
			if(!"".equals(ractParamStr.toString())){
				// The entries are wrapped in braces and URL-encoded before being added as
				// pzActivityParamsEncrypted. Because the pyReturnsResponse entry was just
				// appended, this test always passes at run time.
				staticURLStr.append( "&pzActivityParamsEncrypted="+ encodeUrlString( ("{" + ractParamStr.toString() + "}")));
			}

			// The whole URL is encrypted with the "Thread" argument, and the result becomes the
			// last quoted element of the action.
			pzActionAppendConstant( encryptActionUrl(tools,"Thread", staticURLStr.toString()), assembler );
		} else {
			pzActionAppendln("if(!\"\".equals(ractParamStr.toString())) {", assembler,false, true);
			pzActionAppendln("ractURLStr.append(\"&pzActivityParamsEncrypted=\" + "
                    + "pega_uiengine_pzcontrol.pzURLEncodeString(\"{\" + ractParamStr.toString() + \"}\"));", assembler,true, true);
			pzActionAppendln("}", assembler,false, true);
			// The emitted code escapes the encrypted URL into a JSON string, which the run-time
			// branch above does not do.
			pzActionAppendString("StringUtils.escapeIntoJSONString(pega_rules_utilities.pzEncryptURLActionString("
            			+ "tools, \"Thread\", ractURLStr.toString()))",assembler);
			pzActionAppendln("}", assembler,false, true);

		}
		// Closes the inner array; only navigation actions also close the outer one here.
		pzActionAppendConstant( "\"]", assembler );
		if(bIsNavigationAction){
			pzActionAppendConstant( "]", assembler );
		}
		return;

}// pzActionRunActivity08_04_01

/**
 * Positional metadata: name, rule class key, version, version stamp, rule set and availability.
 * getRuleSetForUnqualifiedVersion reads indexes 4 and 2.
 */
private static final String[] pzMetadataString = new String[] {
	"pzActionRunActivity" // declaration .. Name
	,"RULE-UTILITY-FUNCTION PZCONTROL PZACTIONRUNACTIVITY #20190830T074358.805 GMT" // declaration .. RuleClass
	,"08-04-01" // declaration .. Version
	,"20190830T074358.805 GMT" //declaration .. VersionStamp
	,"Pega-UIEngine" //declaration .. RuleSet
	,"Final" //declaration .. Availability
};

public final String[] pzGetMetaData() {
	return pzMetadataString;
}

public static String[] getRuleSetForUnqualifiedVersion() {
                return new String[]{pzMetadataString[4], pzMetadataString[2]};
}
/**
 * Lazily links pzURLEncodeString in slot 0; encodeUrl links the same function separately in slot
 * 4.
 */
private static String encodeUrlString(String __pXstring)
{ Linkage linkage;
  // A null slot means no link attempt has been stored yet. Once a result or error is stored, later
  // calls reuse it without linking again.
  if ((linkage = Linkage.cells.get(0)) == null)
  {
    try
    {
      linkage = Linkage.keep(0, Linkage.site(linkBootstrap(), java.lang.invoke.MethodHandles.lookup(), "pzURLEncodeString", stringToStringType(), "pega_uiengine_pzcontrol", "pzURLEncodeString--(String)"), null);
    }
    catch (LinkageError __E)
    {
      // The failure is cached, so every later call rethrows the same error through Linkage.get.
      linkage = Linkage.keep(0, null, __E);
    }
  }
  try
  {
    // invokeExact needs the call-site type to match exactly, (String)String here; Linkage.site has
    // already checked this.
    return (String) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(__pXstring);
  }
  catch (Throwable __T)
  {
    // Rethrows the original throwable unwrapped, checked exceptions included.
    throw Linkage.pass(__T);
  }
}

/**
 * Finds the static linkFunction bootstrap with the signature from bootstrapType and caches it in
 * slot 1; every other helper links through it.
 */
private static java.lang.invoke.MethodHandle linkBootstrap()
{ Linkage linkage;
  if ((linkage = Linkage.cells.get(1)) == null)
  {
    try
    {
      linkage = Linkage.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler.class, "linkFunction", bootstrapType()), null);
    }
    catch (ReflectiveOperationException __E)
    {
      // Reflective lookup failures are turned into the matching LinkageError subtype so they can
      // be cached like the others.
      linkage = Linkage.keep(1, null, Linkage.failure(__E));
    }
    catch (LinkageError __E)
    {
      linkage = Linkage.keep(1, null, __E);
    }
  }
  return (java.lang.invoke.MethodHandle) linkage.get();
}

private static java.lang.invoke.MethodType bootstrapType()
{
  return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, new Class<?>[] {java.lang.invoke.MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class, Object[].class});
}

private static java.lang.invoke.MethodType stringToStringType()
{
  return java.lang.invoke.MethodType.methodType(String.class, new Class<?>[] {String.class});
}

/**
 * Links pzEncryptURLActionString (PublicAPI, String, String) in slot 2 and calls it with the
 * tools, connection name and URL.
 */
private static String encryptActionUrl(com.lanritec.belvarex.pub.runtime.PublicAPI __pXTools, String __pXconNameToConnect, String __pXactionUrl)
{ Linkage linkage;
  if ((linkage = Linkage.cells.get(2)) == null)
  {
    try
    {
      linkage = Linkage.keep(2, Linkage.site(linkBootstrap(), java.lang.invoke.MethodHandles.lookup(), "pzEncryptURLActionString", encryptActionUrlType(), "pega_rules_utilities", "pzEncryptURLActionString--(PublicAPI,String,String)"), null);
    }
    catch (LinkageError __E)
    {
      linkage = Linkage.keep(2, null, __E);
    }
  }
  try
  {
    return (String) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(__pXTools, __pXconNameToConnect, __pXactionUrl);
  }
  catch (Throwable __T)
  {
    throw Linkage.pass(__T);
  }
}

private static java.lang.invoke.MethodType encryptActionUrlType()
{
  return java.lang.invoke.MethodType.methodType(String.class, new Class<?>[] {com.lanritec.belvarex.pub.runtime.PublicAPI.class, String.class, String.class});
}

/**
 * Links isLiteral in slot 3; the primitive boolean return type must match literalCheckType
 * exactly.
 */
private static boolean isLiteralValue(String __pXpropReference)
{ Linkage linkage;
  if ((linkage = Linkage.cells.get(3)) == null)
  {
    try
    {
      linkage = Linkage.keep(3, Linkage.site(linkBootstrap(), java.lang.invoke.MethodHandles.lookup(), "isLiteral", literalCheckType(), "pega_rules_string", "isLiteral--(String)"), null);
    }
    catch (LinkageError __E)
    {
      linkage = Linkage.keep(3, null, __E);
    }
  }
  try
  {
    return (boolean) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(__pXpropReference);
  }
  catch (Throwable __T)
  {
    throw Linkage.pass(__T);
  }
}

private static java.lang.invoke.MethodType literalCheckType()
{
  return java.lang.invoke.MethodType.methodType(boolean.class, new Class<?>[] {String.class});
}

private static String encodeUrl(String __pXstring)
{ Linkage linkage;
  if ((linkage = Linkage.cells.get(4)) == null)
  {
    try
    {
      linkage = Linkage.keep(4, Linkage.site(linkBootstrap(), java.lang.invoke.MethodHandles.lookup(), "pzURLEncodeString", stringToStringType(), "pega_uiengine_pzcontrol", "pzURLEncodeString--(String)"), null);
    }
    catch (LinkageError __E)
    {
      linkage = Linkage.keep(4, null, __E);
    }
  }
  try
  {
    return (String) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(__pXstring);
  }
  catch (Throwable __T)
  {
    throw Linkage.pass(__T);
  }
}

/**
 * Holds one cached link result or error per slot. The five slots are numbered 0 to 4 by the
 * helpers above.
 */
private final static class Linkage
{ static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(5);
  final Object result;
  final LinkageError error;

  Linkage(Object __pXresult, LinkageError __pXerror)
  {
    result = __pXresult;
    error = __pXerror;
  }

  static Linkage keep(int __pXcell, Object __pXresult, LinkageError __pXerror)
  {
    // compareAndSet keeps only the first stored value when threads race, and reading the slot back
    // returns that winner, so every caller sees one outcome.
    cells.compareAndSet(__pXcell, null, new Linkage(__pXresult, __pXerror));
    return cells.get(__pXcell);
  }

  /**
   * Throws the stored error if linking failed; otherwise returns the linked CallSite or
   * MethodHandle.
   */
  Object get()
  { if (error != null)
      throw error;
    return result;
  }

  /**
   * Calls the bootstrap with lookup, name, type and the two descriptor strings. Index 2 is the
   * expected MethodType, and the returned site's target must match it.
   */
  static Object site(java.lang.invoke.MethodHandle __pXbootstrap, Object... __pXparams)
  { try
    { Object __R = __pXbootstrap.invokeWithArguments(__pXparams);
      if (!(__R instanceof java.lang.invoke.CallSite))
        throw new ClassCastException();
      if (!((java.lang.invoke.CallSite) __R).getTarget().type().equals(__pXparams[2]))
        throw new java.lang.invoke.WrongMethodTypeException();
      return __R;
    }
    catch (Error __t)
    { throw __t;
    }
    catch (Throwable __t)
    { throw new BootstrapMethodError(__t);
    }
  }

  static Object constant(java.lang.invoke.MethodHandle __pXbootstrap, Object... __pXparams)
  { try
    { if (__pXbootstrap.type().parameterCount() < 2 || __pXbootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class)
        throw new BootstrapMethodError();
      return java.lang.invoke.MethodHandles.identity((Class<?>) __pXparams[2]).invoke(__pXbootstrap.invokeWithArguments(__pXparams));
    }
    catch (Error __t)
    { throw __t;
    }
    catch (Throwable __t)
    { throw new BootstrapMethodError(__t);
    }
  }

  static LinkageError failure(ReflectiveOperationException __pXe)
  {
    // A LinkageError cause is returned as is; otherwise the exception type picks the error,
    // IncompatibleClassChangeError by default.
    if (__pXe.getCause() instanceof LinkageError)
      return (LinkageError) __pXe.getCause();
    LinkageError __error = new IncompatibleClassChangeError(__pXe.getMessage());
    if (__pXe instanceof IllegalAccessException)
      __error = new IllegalAccessError(__pXe.getMessage());
    if (__pXe instanceof NoSuchMethodException)
      __error = new NoSuchMethodError(__pXe.getMessage());
    if (__pXe instanceof NoSuchFieldException)
      __error = new NoSuchFieldError(__pXe.getMessage());
    __error.initCause(__pXe.getCause() == null ? __pXe : __pXe.getCause());
    return __error;
  }

  @SuppressWarnings("unchecked")
  static <T extends Throwable> RuntimeException pass(Throwable __E) throws T
  {
    // The unchecked cast lets any throwable escape without being declared; the method never
    // returns normally, and its return type only lets callers write throw.
    throw (T) __E;
  }
}
}
