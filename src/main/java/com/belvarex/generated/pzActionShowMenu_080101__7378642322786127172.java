/*
 * Emits Java source through a first-use assembler taken from the pyGenJava page; that source
 * builds a "showMenu" action array for a menu control as a JSON-like string. The action page
 * supplies the data source, width, alignment, format and load behavior. When a cell page is
 * present, it decides whether navigation is custom or defer-loaded, and in design mode which class
 * must own the checked Rule-Navigation. Some values are fixed now as literals; others become
 * emitted conditions evaluated later, such as new-menu use, template rendering, offline state and
 * screen load. The rule-existence check is linked lazily through a bootstrap handle, with results
 * cached once per slot in an atomic array.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.context.PegaRequestor;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class pzActionShowMenu_080101__7378642322786127172 extends pega_uiengine_pzcontrol implements Function
{
	/**
	 * Unpacks the positional arguments in the exact parameter order of the static method; the
	 * three Boolean slots are unboxed and so must not be null, and the result is always null.
	 */
	public Object invoke(Object[] aArgs) throws Exception
	{
		pzActionShowMenu08_01_01((ClipboardPage)aArgs[0],(ClipboardPage)aArgs[1],(Boolean)aArgs[2],(Boolean)aArgs[3],(Boolean)aArgs[4],(List)aArgs[5],(ClipboardPage)aArgs[6]);
		return null;
	}
	private static final LogHelper oLog = new LogHelper(pega_uiengine_pzcontrol.class);
	/**
	 * Each appended constant starts by closing the previous value's quote, so the fragments only
	 * form valid JSON when appended in exactly this order.
	 */
	public static final void pzActionShowMenu08_01_01(ClipboardPage pgActionAPI,ClipboardPage cellPage,boolean bIsRowAction,boolean bIsGrid,boolean bIsNavigationAction,List propRefList,ClipboardPage pyGenJava)
	{
		PRThread thrHandle=ThreadContainer.get();
		PublicAPI tools=thrHandle.getPublicAPI();
		FirstUseAssembler assembler=null;
		
		// With no pyGenJava page, values are resolved now and appended as constants; otherwise
		// expressions are appended for the emitted code to evaluate.
		boolean isRunTime=true;
		if(pyGenJava!=null)
		{
			assembler = (FirstUseAssembler)pyGenJava.getObject("pyFUAInstance");
			isRunTime=false;
		}

		String dataSource=pgActionAPI.getString("pyDataSource");
		// Sets the includeMenuBarScripts parameter to "true" on every call, before any design-mode
		// check.
		tools.putParamValue("includeMenuBarScripts","true");
		
		
		//In design mode, check that the navigation rule exists for the section class
		String propClass="";
		// Runs only when the bDesignMode parameter is exactly "true" and a cell page exists.
		if("true".equals(tools.getParamValue("bDesignMode")) && cellPage!=null)
		{
			if(!bIsGrid)
			{
				try
				{
					// Walks six parent properties up from the cell (cells, row, rows, table) to
					// the section body; any exception in this walk leaves propClass empty, and the
					// check below still runs.
					ClipboardProperty cp_thisCell= cellPage.getParentProperty();
					ClipboardProperty cp_pyCells = cp_thisCell.getParentProperty();
					ClipboardProperty cp_thisRow = cp_pyCells.getParentProperty();
					ClipboardProperty cp_pyRows = cp_thisRow.getParentProperty();
					ClipboardProperty cp_pyTable = cp_pyRows.getParentProperty();
					ClipboardProperty cp_pySectionBody = cp_pyTable.getParentProperty();

					if(cp_pySectionBody!=null && cp_pySectionBody.isPage())
					{
						ClipboardPage pg_pySectionBody = cp_pySectionBody.getPageValue();
						ClipboardProperty cpParentSectionBody=pg_pySectionBody.getParentProperty();
						// Two more levels above the section body's parent is the sections list,
						// whose owning page is the section rule that holds pyClassName.
						ClipboardProperty cpSections=cpParentSectionBody.getParentProperty().getParentProperty();
						ClipboardPage pgSectionRule=cpSections.getParentPage();
						propClass=pgSectionRule.getString("pyClassName");
					}
				}
				catch(Exception e)
				{
				}
			}
			else
			{
				propClass = pzGetPropertyClass(cellPage.getParentProperty());
			}

			// Identifies a Rule-Navigation by class and purpose, where the purpose is the data
			// source; the returned page is not used.
			HashStringMap instanceKeys = new HashStringMap();
			instanceKeys.putString("pxObjClass","Rule-Navigation");
			instanceKeys.putString("pyClassName",propClass);
			instanceKeys.putString("pyPurpose",dataSource);
			validateRuleExistence(instanceKeys,null,null,null);

		}
		
		String maxWidth=pgActionAPI.getString("pyMaxWidth");
		String menuAlign=pgActionAPI.getString("pyMenuAlign");
		String format=pgActionAPI.getString("pyFormat");
		String ellipsisAfter="";
		String loadBehavior = pgActionAPI.getString("pyLoadBehavior");

		boolean isNavTypeCustom=false;
		boolean isNavDeferLoaded=false;

		if(cellPage!=null)
		{
			// The class comes from the cell's pySmartPromptClass, falling back to pyClassName on
			// the cell's top-level page; without a cell page both flags stay false.
			String nClass=cellPage.getStringIfPresent("pySmartPromptClass");
			if(nClass==null)
			{
				nClass=cellPage.getTopLevelPage().getStringIfPresent("pyClassName");
			}
			isNavTypeCustom=pzIsNavTypeCustom(dataSource,nClass,cellPage);
			isNavDeferLoaded=pzIsNavNodeLevelDeferLoaded(dataSource,nClass,cellPage);
		}
		
		String newMenuformat = format;
	    //Format change 
		if("".equals(format)){
	    	// For example, "" becomes "standard" and then "menu-format-standard", and "Multi
	    	// Level" becomes "menu-format-multi-level".
	    	newMenuformat = "standard"; //change default menu format to standard
	    }
		newMenuformat = "menu-format-"+newMenuformat.toLowerCase().replace(" ", "-");
  	    //Prepare a json array programmatically : ["showMenu",[{"dataSource":"", "isNavNLDeferLoaded":"", "isNavTypeCustom":"", "className":"", "menuAlign":"", "format":"", "loadBehavior":"", "ellipsisAfter":"", "usingPage":"", "useNewMenu":"", "isMobile":"", "navPageName":""}],":event"]
		assembler.emitln("if(pega_uiengine_pznavigation.pzUseNewMenu() && "+!isNavTypeCustom+") {");
		assembler.emitln("  IActionRequest actionRequest = pzAuto.getActionRequest();");
		assembler.emitln("  actionRequest.registerFixedParameter(\"pyActivity\", \"pzGetMenu\");");
		assembler.emitln("  pzAuto.registerActionRequest(actionRequest);");
		assembler.emitln("}");
		pzPackageHostSection(cellPage,assembler);
		pzActionAppendConstant("[\"showMenu\",[{\"dataSource\":\""+dataSource+"\", \"isNavNLDeferLoaded\":\""+isNavDeferLoaded+"\", \"isNavTypeCustom\":\""+isNavTypeCustom+"\", \"className\":\"",assembler);

		if(bIsRowAction)
		{
			// Row actions read .pxObjClass per row; other actions use the step page's class.
			pzActionAppendValue(".pxObjClass",cellPage,bIsGrid,bIsRowAction,propRefList,assembler);
		}
		else
		{
			if(isRunTime)
			{
				pzActionAppendConstant(tools.getStepPage().getClassName(),assembler);
			}
			else
			{
				pzActionAppendString("tools.getStepPage().getClassName()",assembler);
			}
		}

		// Decided now from a parameter, whereas the template-rendering flag below is decided by
		// the emitted code.
		if(tools.getParamAsBoolean('s',"isTemplatizedGrid"))
		{
			pzActionAppendConstant("\",\"isTemplatizedGrid\":\"true",assembler);			
		}
		assembler.emitln("if(pzAuto.getUIComponentRuntime().isTemplateRendering()){ ");
        pzActionAppendConstant("\",\"UITemplatingStatus\":\"Y",assembler);
        assembler.emitln("}");
		pzActionAppendConstant("\",\"menuAlign\":\""+menuAlign+"\",\"format\":\"",assembler);

		// The same emitted condition as above picks the normalized menu-format class or the raw
		// format.
		assembler.emitln("if(pega_uiengine_pznavigation.pzUseNewMenu() && "+!isNavTypeCustom+") {");
		pzActionAppendConstant(newMenuformat,assembler);
		assembler.emitln("}");
		assembler.emitln("else{");
			pzActionAppendConstant(format,assembler);
		assembler.emitln("}");
       // Unlike the other values, loadBehavior carries its own quotes; offline or screen-load
       // rendering forces "screenload".
       pzActionAppendConstant("\" , \"loadBehavior\":",assembler);
       assembler.emitln("if(pzAuto.isOffline() || "+loadBehavior.equals("screenload")+") {");
       pzActionAppendConstant("\"screenload\"",assembler);
       assembler.emitln("}else{");
       pzActionAppendConstant("\""+loadBehavior+"\"",assembler);
       assembler.emitln("}");

		pzActionAppendConstant(", \"ellipsisAfter\":\"",assembler);
		// Only a "custom" max width uses pyEllipsisAfter; any other width gives "999".
		if("custom".equals(maxWidth))
		{
			 ellipsisAfter=pgActionAPI.getString("pyEllipsisAfter");
		}
		else
		{
			 ellipsisAfter="999";
		}

		pzActionAppendConstant(ellipsisAfter+"\",\"usingPage\":\"",assembler);

		// In grids usingPage is left empty.
		if(!bIsGrid)
		{
			if(isRunTime)
			{
				pzActionAppendConstant(tools.getPrimaryPage().getReference(),assembler);
			}
			else
			{
				pzActionAppendString("pzAuto.getUIComponentRuntime().generateActionTokenForPage()",assembler);
			}
		}
		pzActionAppendConstant("\", \"useNewMenu\":\"",assembler);
		pzActionAppendString("pega_uiengine_pznavigation.pzUseNewMenu()",assembler);
		
		pzActionAppendConstant("\", \"isMobile\":\"",assembler);
		pzActionAppendString("pega_uiengine_pznavigation.pzIsMobile()",assembler);

		//For Grid access properties context, get the top level class and pass it as the template is meant
		//to be in this class.
		boolean fromGrid = false;
		// Four parent pages above the action page is taken as the section body; only a REPEATING
		// body sets fromGrid and the class from pyPageListPropertyClass.
		if(bIsGrid && cellPage == null)
		{
			//Grid context so get the table and get the property class from it
			ClipboardPage sectionBodyPg = pgActionAPI.getParentPage().getParentPage().getParentPage().getParentPage();
			String bodyType = sectionBodyPg.getString("pyBodyType");
			if (bodyType.equals("REPEATING"))
			{
				fromGrid = true;
				propClass = sectionBodyPg.getString("pyPageListPropertyClass");
			} 
		}
		
		//Append a unique time stamp to the navigation page name
		String theUniqueTS = "";
		// The requestor's unique time value makes the page name differ on each call, such as
		// "pyNavigation" followed by those digits.
		PegaRequestor requestor = (PegaRequestor)tools.getRequestor();
		theUniqueTS = String.valueOf(requestor.currentTimeUnique());
		String navPageName = "pyNavigation" + theUniqueTS;	
		
		// The value's closing quote comes from the final append below.
		pzActionAppendConstant("\", \"navPageName\":\""+navPageName+"",assembler);
		// On screen load or offline, the emitted code prebuilds the menu into navPageName, logging
		// failures instead of throwing them.
		assembler.emitln("if(pzAuto.isOffline() || "+loadBehavior.equals("screenload")+") {");
		assembler.emitln("try{");
		if(fromGrid)
		{
			// Grid rows get a temporary page of the row class named through the tempNavStepPg
			// parameter; both are removed after pzGetMenu.
			assembler.emitln("ClipboardPage pg_tempPrimPg = tools.createPage(\""+propClass+"\",\"tempNavStepPg\");");
			assembler.emitln("tools.putParamValue(\"tempNavStepPg\",pg_tempPrimPg.getName());");
			assembler.emitln("pega_uiengine_pzcontrol.pzGetMenu(\""+dataSource+"\", \"\", \""+navPageName+"\",\"\", false, true, false, false);");
			assembler.emitln("tools.getParameterPage().remove(\"tempNavStepPg\");");
			assembler.emitln("pg_tempPrimPg.removeFromClipboard();");
		}
		else
		{
			assembler.emitln("pega_uiengine_pzcontrol.pzGetMenu(\""+dataSource+"\", \"\", \""+navPageName+"\",\"\", false, false, false, false);");
		}
		
		assembler.emitln("}catch(Exception e){oLog.error(e);}");
	    assembler.emitln("}");
	    
		// Closes the object and the inner array, adds ":event" and closes the outer array;
		// navigation actions get one more "]".
		pzActionAppendConstant("\"},\":event\"]",assembler);

		if(bIsNavigationAction)
		{
			pzActionAppendConstant("]",assembler);
		}
	}
	
	
	/**
	 * Elements 2 and 4 are read by getRuleSetForUnqualifiedVersion.
	 */
	private static final String[] pzMetadataString=
	{
		"pzActionShowMenu",
		"RULE-UTILITY-FUNCTION PZCONTROL PZACTIONSHOWMENU #20180713T133344.663 GMT",
		"08-01-01",
		"20180713T133344.663 GMT",
		"Pega-UIEngine",
		"Final"
	};
	
	@Override
	public final String[] pzGetMetaData(){return pzMetadataString;}
	/**
	 * Returns a new array holding element 4 first, then element 2.
	 */
	public static String[] getRuleSetForUnqualifiedVersion(){return new String[]{pzMetadataString[4],pzMetadataString[2]};}

	//Links lazily to pega_rules_utilities.validateRuleExistence2 through the library call bootstrap
	private static ClipboardPage validateRuleExistence(HashStringMap a0_instanceKeys,ClipboardProperty a1_currentProperty,String a2_umiList,ClipboardPage a3_returnedPage)
	{
		// Slot 0 caches the linked call site; a LinkageError is cached too, so later calls rethrow
		// it without relinking.
		CallSiteLinkage l=CallSiteLinkage.cells.get(0);
		if(l==null)
		{
			try
			{
				// Passes the lookup, function name, expected type, library name and signature key
				// to the bootstrap handle.
				l=CallSiteLinkage.keep(0,CallSiteLinkage.site(linkageHandle(),MethodHandles.lookup(),"validateRuleExistence2",validateRuleType(),"pega_rules_utilities","validateRuleExistence2--(HashStr0580cf9d5ec9fa63fa773fd0278e6ec7"),null);
			}
			catch(LinkageError e)
			{
				l=CallSiteLinkage.keep(0,null,e);
			}
		}
		try
		{
			// invokeExact needs the static types to match validateRuleType exactly, including the
			// ClipboardPage cast on the result.
			return (ClipboardPage)((CallSite)l.get()).getTarget().invokeExact(a0_instanceKeys,a1_currentProperty,a2_umiList,a3_returnedPage);
		}
		catch(Throwable e)
		{
			// Rethrows any Throwable unchanged, checked exceptions included.
			throw CallSiteLinkage.pass(e);
		}
	}

	private static MethodHandle linkageHandle()
	{
		// Slot 1 caches the linkFunction bootstrap handle; reflective failures are converted to a
		// LinkageError before caching.
		CallSiteLinkage l=CallSiteLinkage.cells.get(1);
		if(l==null)
		{
			try
			{
				l=CallSiteLinkage.keep(1,MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class,"linkFunction",linkFunctionType()),null);
			}
			catch(ReflectiveOperationException e)
			{
				l=CallSiteLinkage.keep(1,null,CallSiteLinkage.failure(e));
			}
			catch(LinkageError e)
			{
				l=CallSiteLinkage.keep(1,null,e);
			}
		}
		// Throws the cached error if the lookup failed.
		return (MethodHandle)l.get();
	}

	/**
	 * Matches the bootstrap signature of Lookup, name, MethodType and an Object[] of extra
	 * arguments, returning a CallSite.
	 */
	private static MethodType linkFunctionType(){return MethodType.methodType(CallSite.class,MethodHandles.Lookup.class,String.class,MethodType.class,Object[].class);}
	private static MethodType validateRuleType(){return MethodType.methodType(ClipboardPage.class,HashStringMap.class,ClipboardProperty.class,String.class,ClipboardPage.class);}

	private static final class CallSiteLinkage
	{
		/**
		 * One slot per cached link: 0 for the call site, 1 for the bootstrap handle.
		 */
		static final AtomicReferenceArray<CallSiteLinkage>cells=new AtomicReferenceArray<>(2);
		final Object value;
		final LinkageError error;
		CallSiteLinkage(Object value,LinkageError error){this.value=value;this.error=error;}
		/**
		 * compareAndSet stores only into an empty slot, so racing callers all get whichever result
		 * was stored first.
		 */
		static CallSiteLinkage keep(int c,Object v,LinkageError e){cells.compareAndSet(c,null,new CallSiteLinkage(v,e));return cells.get(c);}
		Object get()
		{
			if(error!=null)
			{
				throw error;
			}
			return value;
		}
		/**
		 * a[2] is the expected MethodType, since the arguments start with lookup and name; errors
		 * pass through, and any other Throwable is wrapped in BootstrapMethodError.
		 */
		static Object site(MethodHandle b,Object...a)
		{
			try
			{
				Object s=b.invokeWithArguments(a);
				if(!(s instanceof CallSite))
				{
					throw new ClassCastException();
				}
				if(!((CallSite)s).getTarget().type().equals(a[2]))
				{
					throw new WrongMethodTypeException();
				}
				return s;
			}
			catch(Error e)
			{
				throw e;
			}
			catch(Throwable t)
			{
				throw new BootstrapMethodError(t);
			}
		}
		static Object constant(MethodHandle b,Object...a)
		{
			try
			{
				// Requires a bootstrap taking at least two parameters with a Lookup first; the
				// identity handle casts the result to the class in a[2].
				if(b.type().parameterCount()<2||b.type().parameterType(0)!=MethodHandles.Lookup.class)
				{
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>)a[2]).invoke(b.invokeWithArguments(a));
			}
			catch(Error e)
			{
				throw e;
			}
			catch(Throwable t)
			{
				throw new BootstrapMethodError(t);
			}
		}
		/**
		 * Prefers a LinkageError cause as is; otherwise maps the exception type to the matching
		 * error, defaulting to IncompatibleClassChangeError, and keeps the cause.
		 */
		static LinkageError failure(ReflectiveOperationException e)
		{
			if(e.getCause() instanceof LinkageError)
			{
				return (LinkageError)e.getCause();
			}
			LinkageError r=new IncompatibleClassChangeError(e.getMessage());
			if(e instanceof IllegalAccessException)
			{
				r=new IllegalAccessError(e.getMessage());
			}
			if(e instanceof NoSuchMethodException)
			{
				r=new NoSuchMethodError(e.getMessage());
			}
			if(e instanceof NoSuchFieldException)
			{
				r=new NoSuchFieldError(e.getMessage());
			}
			r.initCause(e.getCause()==null?e:e.getCause());
			return r;
		}
		/**
		 * The unchecked cast to T is erased, so any Throwable escapes undeclared; the return type
		 * lets callers write "throw pass(e)".
		 */
		static <T extends Throwable>RuntimeException pass(Throwable t)throws T{throw (T)t;}
	}
}
