/*
 * Builds a client-side run-data-transform action for a UI control in one of two modes. When
 * pyGenJava is null it works at run time: it registers an action request on pzAuto and passes
 * resolved text to the append helpers. Otherwise it emits Java source lines through a
 * FirstUseAssembler that repeat the same steps later. In both modes it reads the transform name
 * and parameters from pgActionAPI, resolves the using page, and builds a bracketed action string
 * with name=value pairs joined by "&". In emitting mode it also checks that the model rule exists.
 * Calls to three library functions are linked on first use through call sites cached in a
 * four-slot array.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.runtime.IActionRequest;
import com.lanritec.belvarex.priv.runtime.IAutoStreamRuntime;
import com.lanritec.belvarex.priv.runtime.IPackageRuntime;
import com.lanritec.belvarex.priv.runtime.PegaStreamAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * A Function whose invoke forwards a positional argument array to the static worker method.
 */
public class pzActionRunDataTransform_080101__4841416129357850774 extends pega_uiengine_pzcontrol implements Function
{
  /**
   * The logger is keyed to the parent class, so its messages appear under that class rather than
   * this one.
   */
  private final static LogHelper oLog = new LogHelper(pega_uiengine_pzcontrol.class);

  public pzActionRunDataTransform_080101__4841416129357850774() {}

  /**
   * Expects eight arguments in the worker's parameter order; the three Boolean slots are unboxed
   * for the call, and the result is always null.
   */
  public Object invoke(final Object[] aArgs) throws Exception
  {
    pzActionRunDataTransform08_01_01(
    (ClipboardPage)  (aArgs[0]),
    (ClipboardPage)  (aArgs[1]),
    (Boolean)  (aArgs[2]),
    (Boolean)  (aArgs[3]),
    (Boolean)  (aArgs[4]),
    (List)  (aArgs[5]),
    (ClipboardPage)  (aArgs[6]),
    (IAutoStreamRuntime)  (aArgs[7]));
    return null;
  }

  /**
   * Every step below branches on isRunTime, either acting directly or emitting equivalent source,
   * so the two paths must be kept in step when either one changes.
   */
  public final static void pzActionRunDataTransform08_01_01 (final ClipboardPage pgActionAPI, final ClipboardPage cellPage, final boolean bIsRowAction, final boolean bIsGrid, final boolean bIsNavigationAction, final List propRefList, final ClipboardPage pyGenJava, final IAutoStreamRuntime pzAuto) 
  {

    PRThread thrHandle = ThreadContainer.get();
    PublicAPI tools = thrHandle.getPublicAPI();

    FirstUseAssembler assembler = null;
    boolean isRunTime = true;

    // A non-null pyGenJava switches to emitting mode, taking the assembler from its pyFUAInstance
    // entry.
    if(pyGenJava != null) {
      assembler = (FirstUseAssembler) pyGenJava.getObject("pyFUAInstance");
      isRunTime = false;
    }

    // Running Activity to Run Model
    String preDataTransform = pgActionAPI.getString(".pyPreDataTransform.pyName");

    // Specified Parameters
    ClipboardProperty cpParameters = pgActionAPI.getProperty(".pyPreDataTransform.pyDataTransformParams");

    // Each parameter entry is a page holding pyName and pyValue; the iterator is consumed once in
    // the loop below.
    Iterator cpIter = cpParameters.iterator();
    ClipboardProperty cpProp;
    ClipboardPage cpPage;
    String strParamValue = "";
    String strParamName = "";
    String propClass = "";
    
    IActionRequest actionRequest = null;
    IActionRequest actionRequestD = null;
    // The dispatched request must be created from actionRequest after pyActivity is set; it
    // carries the model name and, later, every literal parameter.
    if(isRunTime){
    	actionRequest = pzAuto.getActionRequest();
    	actionRequest.registerFixedParameter("pyActivity", "pzRunActionWrapper");
    	actionRequestD = actionRequest.createDispatchedActionRequest();
    	actionRequestD.registerFixedParameter("pyModelName", preDataTransform);
    
    }else{	 	
    	pzActionAppendln("{", assembler, false, false);
    	pzActionAppendln("com.lanritec.belvarex.priv.runtime.IActionRequest actionRequest = pzAuto.getActionRequest();", assembler, true, false); 	
    	pzActionAppendln("actionRequest.registerFixedParameter(\"pyActivity\", \"pzRunActionWrapper\");", assembler, false, false); 
    	pzActionAppendln("com.lanritec.belvarex.priv.runtime.IActionRequest actionRequestD = actionRequest.createDispatchedActionRequest();", assembler, false, false);
    	pzActionAppendln("actionRequestD.registerFixedParameter(\"pyModelName\",\"" +preDataTransform + "\");", assembler, false, false); 	
    }
    
    // Both modes hold the resolved page in a variable named usingPageString, so later steps can
    // refer to it the same way.
    String usingPageString = "";
    if(!isRunTime){
    	pzActionAppendln("String usingPageString = \"\";", assembler, true, false);
    }     
    String usingPage = pgActionAPI.getString("pyUsingPage");
    // In a grid, a blank using page stays blank rather than falling back to the primary page.
    if (usingPage.equals("") && bIsGrid) {
    	   if(isRunTime){
    	    	usingPageString = usingPage;
    	    }else{
    	    	pzActionAppendln("usingPageString = \""+usingPage +"\";", assembler, false, false);
    	    } 
    	}
    	else if (usingPage.equals("")) {
    	// Outside a grid, a blank using page means the primary page; emitted source asks the UI
    	// runtime for a page token instead.
    	if(isRunTime){
	    	usingPageString = tools.getPrimaryPage().getReference();
	    }else{
	    	pzActionAppendln("usingPageString = pzAuto.getUIComponentRuntime().generateActionTokenForPage();", assembler, false, false);
	    }    
    }
    else if (usingPage.startsWith(".")) {
    	// A leading dot is relative to the primary page, e.g. primary reference "pyWorkPage" with
    	// ".Customer" gives "pyWorkPage.Customer".
    	if(isRunTime){
	    	usingPageString = tools.getPrimaryPage().getReference() + usingPage;
	    }else{
	    	pzActionAppendln("usingPageString = pzAuto.getUIComponentRuntime().generateActionTokenForPage() + \"" + usingPage +"\";", assembler, false, false);
	    }        
    } // end of else-if
   
    else if (usingPage.toLowerCase().startsWith("top")) {
    	// Matched case-insensitively, so "TOP.x" and "top.x" both take this branch.
    	if(isRunTime){
	    usingPageString = ((PegaStreamAPI)tools).getAutoStreamRuntime().getUIComponentRuntime().generateTopKeyReference(usingPage);
	    }else{
	    	pzActionAppendln("usingPageString = pzAuto.getUIComponentRuntime().generateActionToken(\"" + usingPage +"\");", assembler, false, false);
	    }
    }//if top
    else if (usingPage.toLowerCase().trim().matches("parent(\\.|$).*")) { //parent, or parent.foo, but not this.foo, or parent2
    	// Run time asks for a parent key reference, while emitted source asks for a generic action
    	// token for the same text.
    	if(isRunTime){
	    	usingPageString = ((PegaStreamAPI)tools).getAutoStreamRuntime().getUIComponentRuntime().generateParentsKeyReference(usingPage);
	    }else{
	    	pzActionAppendln("usingPageString = pzAuto.getUIComponentRuntime().generateActionToken(\"" + usingPage +"\");", assembler, false, false);
	    }
    }
    else {
    	// Any other value is taken verbatim as a page reference.
    	if(isRunTime){
    		usingPageString = usingPage;
    	}else{
    		pzActionAppendln("usingPageString = \""+usingPage +"\";", assembler, false, false);
    	}    
    }                        
   
    // Opens the action string with the transform name, e.g. ["runDataTransform", ["MyDT", "
    // followed by the parameter list.
    pzActionAppendConstant("[\"runDataTransform\", [\""+ preDataTransform+"\", \"", assembler);
    while (cpIter.hasNext()) {

      cpProp = (ClipboardProperty) cpIter.next();
      cpPage = cpProp.getPageValue();

      strParamName = cpPage.getString("pyName");
      strParamValue = cpPage.getString("pyValue");     

      cpPage.getString("pxListSubscript");
      pzActionAppendConstant(strParamName +"=", assembler);
      
      // Non-literal values go to pzActionAppendValue with the cell and grid context; only literal
      // values are also registered on the dispatched request.
      if(!isLiteralCall(strParamValue))
      {
         pzActionAppendValue (strParamValue, cellPage, bIsGrid, bIsRowAction, propRefList, assembler);
      }
      else {
        // Navigation actions strip one pair of surrounding quotes but skip URL encoding.
        if(bIsNavigationAction)
        {
        	strParamValue = strParamValue.replaceAll("^\"(.*)\"$","$1");
        	pzActionAppendConstant(strParamValue, assembler);
        }
        else
        {
	        try
	         {  
              // Strips surrounding quotes, then URL-encodes, e.g. "a b&c" becomes a+b%26c.
              strParamValue = java.net.URLEncoder.encode(strParamValue.replaceAll("^\"(.*)\"$","$1"),"UTF-8");
              pzActionAppendConstant(strParamValue, assembler);
	        }
	        catch (java.io.UnsupportedEncodingException e)
	        {
	            // UTF-8 must be supported on every Java platform, so this branch is not expected;
	            // if reached, nothing is appended and the unstripped value is registered below.
	            oLog.error("Encoding format not supported : "+e.getMessage());
	        }
        }
        // The registered value is the stripped form, URL-encoded unless this is a navigation
        // action.
        if(isRunTime){
        	actionRequestD.registerFixedParameter(strParamName, strParamValue);
        }else{	        
	        // Name and value are placed inside string literals in the emitted call as they stand.
	        pzActionAppendln("actionRequestD.registerFixedParameter(\"" + strParamName + "\",\""+strParamValue+"\""+");", assembler, false, false);
        }
      }
      
      // The separator goes only between entries, giving a=1&b=2 with no trailing "&".
      if(cpIter.hasNext()) {
    	  pzActionAppendConstant("&", assembler);
      }

    } // end of while loop
    // Closes the parameter string and opens the using-page string.
    pzActionAppendConstant("\", \"", assembler);
   
	    // Run time appends the resolved page itself; emitted mode passes the variable name to
	    // pzActionAppendString instead.
	    if(isRunTime){
		pzActionAppendConstant(usingPageString, assembler);
	}else{
		pzActionAppendString("usingPageString", assembler);
	}
	// Offline packaging is attempted only when a transform name is present.
	if(!"".equals(preDataTransform)){
		if(isRunTime){
			if(isForOfflineTemplateCall()){
				PegaStreamAPI pega = (PegaStreamAPI) tools;
				IPackageRuntime pzPackageRuntime = pega.getPackageRuntime();
			    String contextClass = "";
			    // With no using page the step page's class is used; otherwise the class of the
			    // page found by reference.
			    if("".equals(usingPageString)){
			    	contextClass = tools.getStepPage().getString("pxObjClass");
			    }else{
			    	contextClass = tools.findPage(usingPageString, false).getString("pxObjClass");
			    }
			    pzPackageRuntime.packageDataTransform(contextClass,preDataTransform);
			}
		}else{
			// At run time of the emitted source, usingPageString may hold tokens, so the emitted
			// block replaces $CTX$ with the primary page reference, $PARENTn$ through the UI
			// runtime and $TOP$ with the top-level page reference before looking up the page
			// class.
			pzActionAppendln("if(pega_uiengine_offlinesupport.pzIsForOfflineTemplate()){", assembler, false, false);
			pzActionAppendln("String contextClass;if(StringUtils.isBlank(usingPageString)){", assembler, false, false);
			pzActionAppendln("contextClass = tools.getStepPage().getString(\"pxObjClass\");}else{", assembler, false, false); 
			pzActionAppendln(" String oflineTmpUsgPg = usingPageString;", assembler, false, false);
			pzActionAppendln("if(oflineTmpUsgPg.contains(\"$CTX$\")){", assembler, false, false);
			pzActionAppendln("oflineTmpUsgPg = oflineTmpUsgPg.replace(\"$CTX$\",tools.getPrimaryPage().getReference());", assembler, false, false);
			pzActionAppendln("}if(oflineTmpUsgPg.matches(\"\\\\$PARENT(\\\\d)*\\\\$\")){", assembler, false, false);
			pzActionAppendln("oflineTmpUsgPg = pzAuto.getUIComponentRuntime().replaceParentsKeyToken(oflineTmpUsgPg);}", assembler, false, false);
			pzActionAppendln("if(oflineTmpUsgPg.contains(\"$TOP$\")){", assembler, false, false);
			pzActionAppendln("oflineTmpUsgPg = oflineTmpUsgPg.replace(\"$TOP$\",tools.getStepPage().getTopLevelPage().getReference());}", assembler, false, false);
			pzActionAppendln("contextClass = tools.findPage(oflineTmpUsgPg, false).getString(\"pxObjClass\");}", assembler, false, false);
			pzActionAppendln("pzPackageRuntime.packageDataTransform(contextClass, \""+preDataTransform+"\");", assembler, false, false);
			pzActionAppendln("}", assembler, false, false);
		}
	}
    // Registration comes after every fixed parameter has been set on both requests.
    if(isRunTime){
    	pzAuto.registerActionRequest(actionRequest);
    }else{	 
    	pzActionAppendln("pzAuto.registerActionRequest(actionRequest);", assembler, true, false);
    	pzActionAppendln("}", assembler, false, false);
    }
   
	// Resolve the model's class so the rule existence check can be recorded
	if(!isRunTime){
    // With no using page, the class is found by climbing from the cell through six parent
    // properties to the section body, then up parent pages to the first Rule-HTML-Section or
    // Rule-HTML-Harness, and reading pyClassName.
    if ("".equals(usingPage)) {
    	try {
    		
	        ClipboardProperty cp_thisCell = (ClipboardProperty)cellPage.getParentProperty();
	        ClipboardProperty cp_pyCells = cp_thisCell.getParentProperty();
	        ClipboardProperty cp_thisRow = (ClipboardProperty)cp_pyCells.getParentProperty();
	        ClipboardProperty cp_pyRows = cp_thisRow.getParentProperty();
	        ClipboardProperty cp_pyTable = cp_pyRows.getParentProperty();
	        ClipboardProperty cp_pySectionBody = cp_pyTable.getParentProperty();
	       
	        // If the climb reaches a null page, the read below throws, and the catch leaves
	        // propClass empty.
	        if (cp_pySectionBody != null && cp_pySectionBody.isPage()) {
	                ClipboardPage pg_pySectionBody = (ClipboardPage)cp_pySectionBody.getPageValue();
	                ClipboardPage currPage = pg_pySectionBody;
	                String pageObjClass = currPage.getStringIfPresent("pxObjClass");
	                while (!"Rule-HTML-Section".equals(pageObjClass) && !"Rule-HTML-Harness".equals(pageObjClass)) {
	                        currPage = currPage.getParentPage();
	                        if (currPage == null) break;
	                        pageObjClass = currPage.getStringIfPresent("pxObjClass");
	                }                           
	                propClass = currPage.getString("pyClassName");
	        }            
    	}catch(Exception e)
    	{
            // class stays empty when the cell hierarchy can't be walked
    	}
    } else {
        // A named using page is matched exactly against pyPagesAndClassesPage entries on the
        // top-level page; without a match propClass stays empty.
        ClipboardPage propSectionPage = tools.getStepPage().getTopLevelPage();
        ClipboardProperty pcList = propSectionPage.getProperty(".pyPagesAndClasses");
        if(pcList != null) {
                for (Iterator pcIter = pcList.iterator(); pcIter.hasNext();) {			
                        ClipboardProperty pcProp = (ClipboardProperty)pcIter.next();
                        ClipboardPage pc = pcProp.getPageValue();
                        String pcName = pc.getString("pyPagesAndClassesPage");
                        if (pcName.equals(usingPage)) {
                                propSectionPage = pc;
                                propClass = propSectionPage.getString("pyPagesAndClassesClass");
                                break;
                        }
                }
        }
       

}

// The keys name a Rule-Obj-Model by class and model name; the returned page is not used.
HashStringMap instanceKeys = new HashStringMap();
instanceKeys.putString("pxObjClass","Rule-Obj-Model");
instanceKeys.putString("pyClassName",propClass);
instanceKeys.putString("pyModelName",preDataTransform);
validateRuleExistenceCall(instanceKeys, null, null, null);
	}
     // Closes the using-page string and adds the event element, closing only one of the two
     // brackets opened at the start; navigation actions close the second.
     pzActionAppendConstant("\",\":event\"]", assembler);
    if(bIsNavigationAction)
      pzActionAppendConstant("]", assembler);
  }


  /**
   * Rule metadata; index 2 and index 4 also feed getRuleSetForUnqualifiedVersion.
   */
  private final static String[] pzMetadataString = {
    "pzActionRunDataTransform",
    "RULE-UTILITY-FUNCTION PZCONTROL PZACTIONRUNDATATRANSFORM--(CLIPB9514A9C33ADD6709FD6A843ADA2991DD #20180713T133344.608 GMT",
    "08-01-01",
    "20180713T133344.608 GMT",
    "Pega-UIEngine",
    "Final" };

  public final String[] pzGetMetaData()
  {
    return pzMetadataString;
  }

  /**
   * Returns a new two-element array, entry 4 first and entry 2 second.
   */
  public static String[] getRuleSetForUnqualifiedVersion()
  {
    return(new String[] {pzMetadataString[4], pzMetadataString[2]});
  }

  /**
   * Holds the outcome of one linking attempt, either a value or the LinkageError it raised; slot 0
   * is the literal check, 1 the bootstrap handle, 2 the offline check, 3 the rule existence check.
   */
  private static final class Linkage {
    private static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);
    private final Object value;
    private final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet keeps the first stored outcome if threads race, and returning the slot's
     * content makes every caller use that same outcome.
     */
    static Linkage keep(int callSite, Object value, LinkageError error) {
      cells.compareAndSet(callSite, null, new Linkage(value, error));
      return cells.get(callSite);
    }

    /**
     * A stored error is rethrown on every call, so a failed link fails each later use the same way
     * instead of retrying.
     */
    Object get() {
      if (this.error != null) {
        throw this.error;
      }
      return this.value;
    }

    /**
     * args[2] is the expected MethodType; the bootstrap result must be a CallSite whose target has
     * exactly that type. Errors pass through, and other throwables are wrapped in
     * BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrapMethod, Object... args) {
      try {
        Object site = bootstrapMethod.invokeWithArguments(args);
        if (!(site instanceof java.lang.invoke.CallSite)) {
          throw new ClassCastException();
        }
        if (!((java.lang.invoke.CallSite) site).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return site;
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static Object constant(MethodHandle bootstrapMethod, Object... args) {
      try {
        if (bootstrapMethod.type().parameterCount() < 2 || bootstrapMethod.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class) args[2]).invoke(bootstrapMethod.invokeWithArguments(args));
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * Maps a reflective exception to the matching LinkageError, e.g. NoSuchMethodException becomes
     * NoSuchMethodError with the exception as cause; a cause that is already a LinkageError is
     * returned unchanged.
     */
    static LinkageError failure(ReflectiveOperationException e) {
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError) e.getCause();
      }
      LinkageError err = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) {
        err = new IllegalAccessError(e.getMessage());
      }
      if (e instanceof NoSuchMethodException) {
        err = new NoSuchMethodError(e.getMessage());
      }
      if (e instanceof NoSuchFieldException) {
        err = new NoSuchFieldError(e.getMessage());
      }
      err.initCause((e.getCause() == null) ? e : e.getCause());
      return err;
    }

    /**
     * The unchecked generic cast lets any Throwable, checked or not, be rethrown without declaring
     * it; the return type lets callers write throw.
     */
    static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
      throw (T) e;
    }
  }

  /**
   * Links the string library's isLiteral in slot 0 on first call; invokeExact needs the target to
   * be exactly (String)boolean, which the type check in site enforces.
   */
  private static boolean isLiteralCall(String value)
  {
    Linkage target$ = Linkage.cells.get(0);
    if (target$ == null) {
      try {
        target$ = Linkage.keep(
            0, 
            Linkage.site(pzActionRunDataTransform_080101__4841416129357850774.bootstrapHandle(), MethodHandles.lookup(), "isLiteral", pzActionRunDataTransform_080101__4841416129357850774.isLiteralType(), "pega_rules_string", "isLiteral--(String)"), 
            null);
      } catch (LinkageError error) {
        target$ = Linkage.keep(0, null, error);
      }
    }

    try {
      return (boolean) ((java.lang.invoke.CallSite) target$.get()).getTarget().invokeExact(value);
    } catch (Throwable t) {
      throw Linkage.<RuntimeException> pass(t);
    }
  }

  /**
   * Slot 1 caches the static linkFunction handle shared by all three call sites; reflective lookup
   * failures are stored as linkage errors.
   */
  private static MethodHandle bootstrapHandle()
  {
    Linkage target$ = Linkage.cells.get(1);
    if (target$ == null) {
      try {
        target$ = Linkage.keep(
            1, 
            MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction", pzActionRunDataTransform_080101__4841416129357850774.linkFunctionType()), 
            null);
      } catch (ReflectiveOperationException roe) {
        target$ = Linkage.keep(1, null, Linkage.failure(roe));
      } catch (LinkageError error) {
        target$ = Linkage.keep(1, null, error);
      }
    }

    return (MethodHandle) target$.get();
  }

  private static MethodType linkFunctionType()
  {
    // The usual bootstrap shape: lookup, name, type, then trailing arguments, which here carry the
    // library and function signature.
    return MethodType.methodType(java.lang.invoke.CallSite.class, new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class});
  }

  private static MethodType isLiteralType()
  {
    return MethodType.methodType(boolean.class, new Class<?>[] {String.class});
  }

  /**
   * Same pattern as isLiteralCall, using slot 2 and a no-argument boolean target.
   */
  private static boolean isForOfflineTemplateCall()
  {
    Linkage target$ = Linkage.cells.get(2);
    if (target$ == null) {
      try {
        target$ = Linkage.keep(
            2, 
            Linkage.site(pzActionRunDataTransform_080101__4841416129357850774.bootstrapHandle(), MethodHandles.lookup(), "pzIsForOfflineTemplate", pzActionRunDataTransform_080101__4841416129357850774.isForOfflineTemplateType(), "pega_uiengine_offlinesupport", "pzIsForOfflineTemplate--()"), 
            null);
      } catch (LinkageError error) {
        target$ = Linkage.keep(2, null, error);
      }
    }

    try {
      return (boolean) ((java.lang.invoke.CallSite) target$.get()).getTarget().invokeExact();
    } catch (Throwable t) {
      throw Linkage.<RuntimeException> pass(t);
    }
  }

  private static MethodType isForOfflineTemplateType()
  {
    return MethodType.methodType(boolean.class, new Class<?>[] {});
  }

  /**
   * Uses slot 3; the caller here passes only the instance keys, with null for the other three
   * arguments.
   */
  private static ClipboardPage validateRuleExistenceCall(HashStringMap instanceKeys, ClipboardProperty property, String reference, ClipboardPage page)
  {
    Linkage target$ = Linkage.cells.get(3);
    if (target$ == null) {
      try {
        target$ = Linkage.keep(
            3, 
            Linkage.site(pzActionRunDataTransform_080101__4841416129357850774.bootstrapHandle(), MethodHandles.lookup(), "validateRuleExistence2", pzActionRunDataTransform_080101__4841416129357850774.validateRuleExistenceType(), "pega_rules_utilities", "validateRuleExistence2--(HashStr0580cf9d5ec9fa63fa773fd0278e6ec7"), 
            null);
      } catch (LinkageError error) {
        target$ = Linkage.keep(3, null, error);
      }
    }

    try {
      return (ClipboardPage) ((java.lang.invoke.CallSite) target$.get()).getTarget().invokeExact(instanceKeys, property, reference, page);
    } catch (Throwable t) {
      throw Linkage.<RuntimeException> pass(t);
    }
  }

  private static MethodType validateRuleExistenceType()
  {
    return MethodType.methodType(ClipboardPage.class, new Class<?>[] {HashStringMap.class, ClipboardProperty.class, String.class, ClipboardPage.class});
  }
}
