/*
 * Builds the client-side token for a set-value action as bracketed, quoted list text, with one
 * entry for each name/value pair on the action page's pyNameValuePairs, and appends each piece
 * through inherited append helpers. When pyGenJava is null it resolves page references at once
 * through the thread's PublicAPI. Otherwise it works with the FirstUseAssembler stored on that
 * page and passes Java source text, declaring each helper variable once per call. isLiteral
 * decides whether a pair's value is literal; its target is linked lazily through a method-handle
 * call site that LinkageCell caches and later calls reuse.
 */
package com.belvarex.generated;

import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class pzActionSetValue_080101__9110645156833508925 extends pega_uiengine_pzcontrol implements com.lanritec.belvarex.pub.runtime.Function{

  private static final com.lanritec.belvarex.priv.LogHelper oLog = new com.lanritec.belvarex.priv.LogHelper(pega_uiengine_pzcontrol.class);

  /**
   * Positional adapter: the seven arguments must arrive in exactly this order and with these
   * types, and a null Boolean fails on unboxing; it returns null because the action only appends
   * output.
   */
  public Object invoke(Object[] aArgs) throws Exception{
    pzActionSetValue08_01_01((com.lanritec.belvarex.pub.clipboard.ClipboardPage)aArgs[0],(com.lanritec.belvarex.pub.clipboard.ClipboardPage)aArgs[1],(java.lang.Boolean)aArgs[2],(java.lang.Boolean)aArgs[3],(java.lang.Boolean)aArgs[4],(java.util.List)aArgs[5],(com.lanritec.belvarex.pub.clipboard.ClipboardPage)aArgs[6]);
    return null;
  }

  /**
   * Each pair becomes one five-slot entry: two slots from the name (reference, page) and three
   * from the value (reference, page, value text).
   */
  public static final void pzActionSetValue08_01_01(com.lanritec.belvarex.pub.clipboard.ClipboardPage pgActionAPI, com.lanritec.belvarex.pub.clipboard.ClipboardPage cellPage, boolean bIsGrid, boolean bIsLayoutActions, boolean bIsNavigationAction, java.util.List propRefList, com.lanritec.belvarex.pub.clipboard.ClipboardPage pyGenJava)
	{

	    // Marked as Final - DO NOT CHANGE !!!!
	    
		com.lanritec.belvarex.pub.context.PRThread thrHandle = com.lanritec.belvarex.pub.context.ThreadContainer.get();
		
		com.lanritec.belvarex.pub.runtime.PublicAPI tools = thrHandle.getPublicAPI();
		com.lanritec.belvarex.pub.generator.FirstUseAssembler assembler = null;
		// With no generation page the assembler stays null and isRunTime stays true; every branch
		// below tests this flag.
		boolean isRunTime = true;
		if (pyGenJava != null)
		{
			assembler = (com.lanritec.belvarex.pub.generator.FirstUseAssembler) pyGenJava.getObject("pyFUAInstance");
			isRunTime = false;
		}

		StringBuffer jstempal = new StringBuffer();
	
		// These flags keep each helper declaration to at most one per call. The name and value
		// branches share them, so a declaration written for a name is reused by a later value.
		boolean primaryAdded = false;
		boolean topAdded = false;
		boolean stepPageAdded = false;
		
		// The parent page's list subscript suffixes every emitted variable name, e.g.
		// primaryPage3, so declarations from different actions in the same list get distinct
		// names.
		String actionListIndex = pgActionAPI.getParentPage().getProperty("pxListSubscript").getStringValue();
       
		// Opens two brackets; the end of the method closes the inner one, and closes the outer one
		// only for navigation actions.
		pzActionAppendConstant("[\"setValue\", [", assembler);
		
		Iterator propValueIterator = pgActionAPI.getProperty("pyNameValuePairs").iterator();
	while (propValueIterator.hasNext())
	{
		com.lanritec.belvarex.pub.clipboard.ClipboardPage propValuePage = ((com.lanritec.belvarex.pub.clipboard.ClipboardProperty) propValueIterator.next()).getPageValue();
		
			// Double quotes are stripped from the name before any prefix test or output.
			String name = propValuePage.getString("pyName").replaceAll("\"", "");
			String value = propValuePage.getString("pyValue");
			
      		// In design mode each name is checked against the cell page before it is written.
      		if ("true".equals(tools.getParamValue("bDesignMode")))
      			pzValidatePropRef(name, cellPage, tools);
			
			// Navigation actions take the value from pyDestValue instead of pyValue.
			if (bIsNavigationAction) {
				value = propValuePage.getString("pyDestValue");
			}
			
			// Empty names write nothing, and the separator step below is skipped for them too.
			if ("".equals(name)) 
				continue;
  		   // A leading dot marks a reference relative to the current page, so the page slot is
  		   // left empty.
  		   if (name.indexOf(".") == 0) {
  		       // For navigation actions, with a cell page, or outside layouts, the reference is
  		       // resolved (or its token expression is passed). Otherwise the raw name is written
  		       // with the ~! prefix.
  		       if (bIsNavigationAction || cellPage != null || !bIsLayoutActions) {
		  		      pzActionAppendConstant("[\"", assembler);
		  		      if (isRunTime)
                {
			  		     pzActionAppendConstant(tools.getProperty(name).getReference(), assembler);
                }
			  		   else
			  		         pzActionAppendString("pzAuto.getUIComponentRuntime().generateActionToken(\"" + name + "\")", assembler);
  		      	  pzActionAppendConstant("\", \"\", ", assembler);
  		       } else {
  		         pzActionAppendConstant("[\"~!" + name + "\", \"\", ", assembler);
  		       }
			} else if (name.toLowerCase().startsWith("primary.")) {
				pzActionAppendConstant("[\"", assembler);
				if (isRunTime)
				{
					String svActionPrimaryPage = tools.getPrimaryPage().getReference();
					// Splits the primary page reference at its first dot. For example, "Page1.Sub"
					// gives top "Page1" and rest ".Sub", so the name "Primary.Amount" yields
					// ".Sub.Amount" with page "Page1"; a reference with no dot gives the rest "".
					String svActionPrimaryPageTop = (svActionPrimaryPage.indexOf(".") >= 0) ? svActionPrimaryPage.substring(0, svActionPrimaryPage.indexOf(".")) : svActionPrimaryPage;
					String svActionPrimaryPageRest = (svActionPrimaryPage.indexOf(".") >= 0) ? svActionPrimaryPage.substring(svActionPrimaryPage.indexOf(".")) : "";
					pzActionAppendConstant(svActionPrimaryPageRest + name.substring(name.indexOf(".")) + "\", \"" + svActionPrimaryPageTop, assembler);
				}
				else
				{
      				// Emits Java source that repeats the same split when it executes, storing the
      				// parts in variables suffixed with the list index.
      				if (!primaryAdded)
      				{
      				    pzActionAppendln("String primaryPage" + actionListIndex + " = tools.getPrimaryPage().getReference();", assembler, false, false);
			      		pzActionAppendln("String primaryPageTop" + actionListIndex + " = (primaryPage" + actionListIndex + ".indexOf(\".\") >= 0) ? primaryPage" + actionListIndex + ".substring(0, primaryPage" + actionListIndex + ".indexOf(\".\")) : primaryPage" + actionListIndex + ";", assembler, false, false);
			      		pzActionAppendln("String primaryPageRest" + actionListIndex + " = (primaryPage" + actionListIndex + ".indexOf(\".\") >= 0) ? primaryPage" + actionListIndex +".substring(primaryPage" + actionListIndex + ".indexOf(\".\")) : \"\";", assembler, false, false);
	      				primaryAdded = true;
      				}
      				pzActionAppendString("primaryPageRest" + actionListIndex, assembler);
					pzActionAppendConstant(name.substring(name.indexOf(".")) + "\", \"", assembler);
      				pzActionAppendString("primaryPageTop" + actionListIndex, assembler);
				}
				pzActionAppendConstant("\", ", assembler);
			} else if (name.toLowerCase().startsWith("ac-prop-page.")) {
				pzActionAppendConstant("[\"", assembler);
				if (isRunTime)
				{
					// The same top/rest split, applied to the AC_PropPage parameter value.
					String svActionStepPage = tools.getParamValue("AC_PropPage");
					String svActionStepPageTop = (svActionStepPage.indexOf(".") >= 0) ? svActionStepPage.substring(0, svActionStepPage.indexOf(".")) : svActionStepPage;
					String svActionStepPageRest = (svActionStepPage.indexOf(".") >= 0) ? svActionStepPage.substring(svActionStepPage.indexOf(".")) : "";
					pzActionAppendConstant(svActionStepPageRest + name.substring(name.indexOf(".")) + "\", \"" + svActionStepPageTop, assembler);
				}
				else
				{
      				if (!stepPageAdded)
      				{
      				    pzActionAppendln("String stepPage" + actionListIndex + " = tools.getParamValue(\"AC_PropPage\");", assembler, false, false);
			      		pzActionAppendln("String stepPageTop" + actionListIndex + " = (stepPage" + actionListIndex + ".indexOf(\".\") >= 0) ? stepPage" + actionListIndex + ".substring(0, stepPage" + actionListIndex + ".indexOf(\".\")) : stepPage" + actionListIndex + ";", assembler, false, false);
			      		pzActionAppendln("String stepPageRest" + actionListIndex + " = (stepPage" + actionListIndex + ".indexOf(\".\") >= 0) ? stepPage" + actionListIndex + ".substring(stepPage" + actionListIndex + ".indexOf(\".\")) : \"\";", assembler, false, false);
	      				stepPageAdded = true;
      				}
      				pzActionAppendString("stepPageRest" + actionListIndex, assembler);
					pzActionAppendConstant(name.substring(name.indexOf(".")) + "\", \"", assembler);
      				pzActionAppendString("stepPageTop" + actionListIndex, assembler);
				}
				pzActionAppendConstant("\", ", assembler);
			} else if (name.toLowerCase().startsWith("top.")) {
				// Top-level names keep only the part from the first dot on; the page slot holds
				// the top-level page of the primary page.
				pzActionAppendConstant("[\"" + name.substring(name.indexOf(".")) + "\", \"", assembler);
				if (isRunTime)
					pzActionAppendConstant(tools.getPrimaryPage().getTopLevelPage().getReference(), assembler);
				else
				{
					if (!topAdded)
					{
						pzActionAppendln("String topPage" + actionListIndex + " = tools.getPrimaryPage().getTopLevelPage().getReference();", assembler, false, false);
						topAdded = true;
					}
					pzActionAppendString("topPage" + actionListIndex, assembler);
				}
				pzActionAppendConstant("\", ", assembler);
			} else {
      		     // Any other name must contain a dot: the text before it is the page and the text
      		     // from it on is the property, so "Page2.Name" gives ".Name" and "Page2". With no
      		     // dot, indexOf returns -1 and substring throws.
      		     pzActionAppendConstant("[\"" + name.substring(name.indexOf(".")) + "\", \"" + name.substring(0, name.indexOf(".")) + "\", ", assembler);
      		}
			
			// Non-literal values are references and follow the same prefix rules as names, then
			// pzActionAppendValue fills the last slot.
			if (!isLiteral(value))
			{
				value = value.replaceAll("\"", "");
      			
      			if ("true".equals(tools.getParamValue("bDesignMode")))
      				pzValidatePropRef(value, cellPage, tools);
      				
      			if (value.indexOf(".") == 0) {
      			     if (bIsNavigationAction || cellPage != null || !bIsLayoutActions) {
			            pzActionAppendConstant("\"", assembler);
			      		if (isRunTime)
							pzActionAppendConstant(tools.getProperty(value).getReference(), assembler);
					   else
							 pzActionAppendString("pzAuto.getUIComponentRuntime().generateActionToken(\"" + value + "\")", assembler);
      			       pzActionAppendConstant("\", \"\",\"", assembler);
			      	   // The whole dotted value is passed with false here. The ~! branch first
			      	   // registers the value in propRefList through pzGridActionTokenizer and then
			      	   // passes true.
			      	   pzActionAppendValue(value, cellPage, bIsGrid, false, propRefList, assembler);
      			     } else {
      			     		pzGridActionTokenizer(value, propRefList);
      			        pzActionAppendConstant("\"~!" + value + "\", \"\", \"", assembler);
      			        pzActionAppendValue(value, cellPage, bIsGrid, true, propRefList, assembler);
      			     }
      		         pzActionAppendConstant("\"]", assembler);
      			} else if (value.toLowerCase().startsWith("primary.")) {
					pzActionAppendConstant("\"", assembler);
					if (isRunTime)
					{
						String svActionPrimaryPage = tools.getPrimaryPage().getReference();
						String svActionPrimaryPageTop = (svActionPrimaryPage.indexOf(".") >= 0) ? svActionPrimaryPage.substring(0, svActionPrimaryPage.indexOf(".")) : svActionPrimaryPage;
						String svActionPrimaryPageRest = (svActionPrimaryPage.indexOf(".") >= 0) ? svActionPrimaryPage.substring(svActionPrimaryPage.indexOf(".")) : "";
						pzActionAppendConstant(svActionPrimaryPageRest + value.substring(value.indexOf(".")) + "\", \"" + svActionPrimaryPageTop, assembler);
					}
					else
					{
						if (!primaryAdded)
						{
							pzActionAppendln("String primaryPage" + actionListIndex + " = tools.getPrimaryPage().getReference();", assembler, false, false);
				      		pzActionAppendln("String primaryPageTop" + actionListIndex + " = (primaryPage" + actionListIndex + ".indexOf(\".\") >= 0) ? primaryPage" + actionListIndex + ".substring(0, primaryPage" + actionListIndex + ".indexOf(\".\")) : primaryPage" + actionListIndex + ";", assembler, false, false);
				      		pzActionAppendln("String primaryPageRest" + actionListIndex + " = (primaryPage" + actionListIndex + ".indexOf(\".\") >= 0) ? primaryPage" + actionListIndex +".substring(primaryPage" + actionListIndex + ".indexOf(\".\")) : \"\";", assembler, false, false);
					      	primaryAdded = true;
						}
						pzActionAppendString("primaryPageRest" + actionListIndex, assembler);
						pzActionAppendConstant(value.substring(value.indexOf(".")) + "\", \"", assembler);
						pzActionAppendString("primaryPageTop" + actionListIndex, assembler);
					}
					pzActionAppendConstant("\", \"", assembler);
					// Primary and top values pass only the part from the first dot to
					// pzActionAppendValue, while dotted and page-qualified values pass the whole
					// text.
					pzActionAppendValue(value.substring(value.indexOf(".")), cellPage, bIsGrid, false, propRefList, assembler);
      			    pzActionAppendConstant("\"]", assembler);
				} else if (value.toLowerCase().startsWith("top.")) {
					pzActionAppendConstant("\"" + value.substring(value.indexOf(".")) + "\", \"", assembler);
					if (isRunTime)
						pzActionAppendConstant(tools.getPrimaryPage().getTopLevelPage().getReference(), assembler);
					else
					{
						if (!topAdded)
						{
							pzActionAppendln("String topPage" + actionListIndex + " = tools.getPrimaryPage().getTopLevelPage().getReference();", assembler, false, false);
							topAdded = true;
						}
						pzActionAppendString("topPage" + actionListIndex, assembler);
					}
					pzActionAppendConstant("\", \"", assembler);
					pzActionAppendValue(value.substring(value.indexOf(".")), cellPage, bIsGrid, false, propRefList, assembler);
					pzActionAppendConstant("\"]", assembler);
      			} else {
					// As with names, the value must contain a dot here; the text before it fills
					// the page slot.
					pzActionAppendConstant("\"" + value.substring(value.indexOf(".")) + "\", \"" + value.substring(0, value.indexOf(".")) + "\", \"", assembler);
					pzActionAppendValue(value, cellPage, bIsGrid, false, propRefList, assembler);
					pzActionAppendConstant("\"]", assembler);
      			}
      		} else {
      		   // A literal fills only the value slot, after removing one pair of enclosing double
      		   // quotes and then one pair of single quotes: 'abc' becomes abc.
      		   pzActionAppendConstant("\"\", \"\", \"" + value.replaceAll("^\"(.*)\"$", "$1").replaceAll("^'(.*)'$", "$1") + "\"]", assembler);
      		}
      		
	   
     	   
     	   // A separator is written only while more pairs remain.
     	   if (propValueIterator.hasNext())
     	   {
     	   		pzActionAppendConstant(", ", assembler);
     	   }
    }

    pzActionAppendConstant("]", assembler);
	
	// Only navigation actions close the outer bracket opened at the start.
	if (bIsNavigationAction)
  	   pzActionAppendConstant("]", assembler);
  	
  }



            /**
             * pzGetMetaData returns this array itself, so every caller sees the same instance.
             */
            private static final String[] pzMetadataString = { "pzActionSetValue", "RULE-UTILITY-FUNCTION PZCONTROL PZACTIONSETVALUE--(CLIPBOARDPAGED2D8EBC7F29F977F1A20CFC6559990AA #20180713T133344.640 GMT" , "08-01-01" , "20180713T133344.640 GMT" , "Pega-UIEngine" , "Final" };

						public final String [] pzGetMetaData(){ return pzMetadataString; }

						/**
						 * Builds a new two-element array from the fifth and third metadata
						 * entries.
						 */
						public static String[] getRuleSetForUnqualifiedVersion() { return new String[] { pzMetadataString[4], pzMetadataString[2] }; }


				/**
				 * Links the call site in cell 0 once. Any LinkageError during linking, including
				 * one rethrown from the bootstrap-handle cell, is cached, so every later call
				 * rethrows it without retrying.
				 */
				private static boolean isLiteral(String arg0) {
		LinkageError veryLast = null;
		LinkageCell oldCell = LinkageCell.cells.get(0);
		if (oldCell == null) try {            oldCell = LinkageCell.keep(0, LinkageCell.site(linkFunctionHandle(), MethodHandles.lookup(), "isLiteral", isLiteralType(), "pega_rules_string", "isLiteral--(String)"), veryLast);
		} catch (LinkageError e) { veryLast = e; oldCell = LinkageCell.keep(0, null, veryLast); }
		// invokeExact needs the exact (String)boolean type, hence the boolean cast; any Throwable
		// from the target is rethrown unchanged through pass.
		try { return (boolean) ((CallSite) oldCell.get()).getTarget().invokeExact(arg0);
		
		} catch (Throwable e) { throw LinkageCell.pass(e); }
		}
		/**
		 * Looks up the static linkFunction handle once and caches it in cell 1. Reflective
		 * failures are turned into matching linkage errors by failure and cached as well.
		 */
		private static MethodHandle linkFunctionHandle() {
		LinkageError veryLast = null;
		LinkageCell oldCell = LinkageCell.cells.get(1);
		if (oldCell == null) try {            oldCell = LinkageCell.keep(1, MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction", linkFunctionType()), veryLast);
		} catch (ReflectiveOperationException e) { veryLast = LinkageCell.failure(e);          oldCell = LinkageCell.keep(1, null, veryLast); }
		catch (LinkageError e) { veryLast = e; oldCell = LinkageCell.keep(1, null, veryLast); }
		return (MethodHandle) oldCell.get();
		}
		/** Return the linkage method type for an invokedynamic call site with any dynamic arguments. */
		private static MethodType linkFunctionType() {
		 Class[] dyn = {};

		// Lookup, name, MethodType and a trailing Object[] make up the bootstrap signature that
		// site invokes.
		dyn = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class};
		return MethodType.methodType(CallSite.class, dyn);
		}

		/**
		 * Return the method type of the rewritten function.
		 * @see java.lang.invoke.MethodType
		 */
		private static MethodType isLiteralType() {
		 Class[] arg = {};

		// site compares the linked target's type with exactly this (String)boolean type.
		arg = new Class[]{String.class};
		return MethodType.methodType(boolean.class, arg);
		}
		/**
		 * Holds an immutable value-or-error pair for each linkage slot, published once through the
		 * shared array.
		 */
		private static final class LinkageCell {

		/**
		 * Slot 0 holds the isLiteral call site and slot 1 the bootstrap handle.
		 */
		static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(2);

		final Object value;
		final LinkageError error;

		LinkageCell(Object value, LinkageError error) {
		  this.value = value;
		  this.error = error;
		}

		/**
		 * Let the linkage cell safely publish the result or error.
		 * @param cell the linkage cell being published to
		 * @param value the method handle result
		 * @param error a linkage error, null if none
		 * @return stored in the cell
		 */
		 static LinkageCell keep(int cell, Object value, LinkageError error) {
		  // compareAndSet lets only the first publisher win; a racing thread gets the winner's
		  // cell back, so all callers see one result.
		  cells.compareAndSet(cell, null, new LinkageCell(value, error));
		  return cells.get(cell);
		}

		/**
		 * Return the safely published value .
		 * @return the safely published value, throw a linkage error
		 * @see java.lang.invoke.MethodHandle
		 * @see java.lang.BootstrapMethodError
		 * @see java.lang.invoke.WrongMethodTypeException
		 */
		Object get() {
		  // A cached failure is rethrown on every access instead of linking again.
		  if (error != null) throw error;
		  return value;
		}

		/**
		 * Link an invokedynamic call site.
		 * The method handle takes (lookup, name, type, ...) and must return a call site.
		 * @param bootstrap the bootstrap method handle, which may be curried
		 * @param arguments the arguments for bootstrap
		 * @return the call site, declared as Object to suppress strong linkage
		 * @throws java.lang.BootstrapMethodError if an exception blocks linkage
		 */
		 static Object site(MethodHandle bootstrap, Object... arguments) {
		  // The arguments go to the bootstrap in order, and index 2 must be the requested
		  // MethodType.
		  try {            Object made = bootstrap.invokeWithArguments(arguments);
		
		    if (!(made instanceof CallSite)) throw new ClassCastException();
		    // A call site whose target type differs from the requested type is rejected before
		    // use.
		    if (!((CallSite) made).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
		    return made;
		
		  } catch (Error e) { throw e;
		  } catch (Throwable t) { throw new BootstrapMethodError(t); }
		}

		/**
		 * Link a dynamic constant.
		 * The method handle must take a lookup as its first of at least two arguments.
		 * @param bootstrap the bootstrap method handle, which may be curried
		 * @param arguments the arguments for bootstrap
		 * @return the constant, declared as Object to suppress strong linkage
		 * @throws java.lang.BootstrapMethodError if an exception blocks linkage
		 */
		 static Object constant(MethodHandle bootstrap, Object... arguments) {
		  // Requires at least two parameters with a Lookup first; anything else fails with
		  // BootstrapMethodError.
		  try {            if (bootstrap.type().parameterCount() < 2 ||
		        bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
		    // The result passes through an identity handle for the class at arguments[2], which
		    // checks it against that type.
		    return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
		
		  } catch (Error e) { throw e;
		  } catch (Throwable t) { throw new BootstrapMethodError(t); }
		}

		/**
		 * Cast a reflective exception to a most specific linkage error.
		 * @param e the original reflective exception
		 * @return a linkage error following the original exception, if possible
		 */
		static LinkageError failure(ReflectiveOperationException e) {
		  // If the cause is already a LinkageError, it is returned as is.
		  if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();

		// Defaults to IncompatibleClassChangeError and is replaced by a more specific error for
		// access, missing-method or missing-field failures. The cause chains to the underlying
		// cause when there is one, or else to the exception itself.
		LinkageError error = new IncompatibleClassChangeError(e.getMessage());
		  if (e instanceof IllegalAccessException) error = new IllegalAccessError(e.getMessage());
		  if (e instanceof NoSuchMethodException) error = new NoSuchMethodError(e.getMessage());
		  if (e instanceof NoSuchFieldException) error = new NoSuchFieldError(e.getMessage());

		error.initCause(e.getCause() != null ? e.getCause() : e);

		return error;
		}

		/**
		 * Pass exceptions up the chain, cheating checked exceptions.
		 * @param e the thrown value
		 * @throws T the thrown value, unchecked
		 */
		static <T extends Throwable> RuntimeException pass(Throwable e) throws T { throw (T) e; }

		}

	}
