/*
 * Emits, into a code assembler stored on the generation page, a statement that attaches a
 * client-side event handler attribute to a UI cell when that cell names a client event. Control
 * enters through invoke, which unpacks an argument array and calls the static emitter. The emitter
 * reads the cell's event, value and action, builds the handleClientEvent call piece by piece, and
 * walks up the cell's parents to decide whether a row index is passed. Three helper functions are
 * bound lazily at first use through method handles and cached in a shared four-slot array, so
 * later calls skip the lookup.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.util.StringUtils;

/**
 * Implements Function so callers can run the emitter through a plain argument array; everything
 * after the emitter is the lazy linking needed for three outside helpers.
 */
public class pzGenerateControlClientEvent_080101_8341131617725599697 extends pega_uiengine_pzcontrol implements Function 
{
	private static final com.lanritec.belvarex.priv.LogHelper oLog = new com.lanritec.belvarex.priv.LogHelper(com.belvarex.generated.pega_uiengine_pzcontrol.class);

	/**
	 * Expects exactly three arguments in order: a StringBuffer, the cell page and the generation
	 * page; a wrong type fails the cast with ClassCastException. Always returns null because all
	 * output goes into the assembler.
	 */
	public Object invoke(final Object[] aArgs) throws Exception {
		pzGenerateControlClientEvent08_01_01((StringBuffer) aArgs[0], (ClipboardPage) aArgs[1], (ClipboardPage) aArgs[2]);
		return null;
	}

public static final void pzGenerateControlClientEvent08_01_01(StringBuffer aDocument, ClipboardPage pg_thisCell, ClipboardPage pyGenJava)
  {
      PRThread thrHandle         = ThreadContainer.get();
      thrHandle.getPublicAPI();
      FirstUseAssembler     fuaInsObject                 = null;
      
      String strClientEvent                                              =  pg_thisCell.getString("pyClientEvent");
      String strValue                                                    =  pg_thisCell.getString("pyValue");
      String strClientAction                                             =  pg_thisCell.getString("pyClientAction");
        
      // Nothing is emitted when the event is empty or is the "INPUT FORMAT" marker.
      if ( !strClientEvent.equals("") && !strClientEvent.equals("INPUT FORMAT")) 
      {
        // Without a generation page, or without an assembler stored on it, the method silently
        // emits nothing.
        if ( pyGenJava != null) 
        {
          fuaInsObject = (FirstUseAssembler) pyGenJava.getObject("pyFUAInstance");
        }
        if ( fuaInsObject != null ) 
        {
          // The text added here is Java source, so the escaped quotes become literal quotes inside
          // a string in the assembled code. For event onclick, value .Name and action CLIENT on a
          // non-repeating body the finished statement reads tools.putParamValue(...," PN='.Name'
          // onclick=\"handleClientEvent('CLIENT','','',-1,event);\"");.
          fuaInsObject.addCode("\n\t\ttools.putParamValue(\"pega_attributes\",\"");
          fuaInsObject.addCode(new StringBuilder(" PN='").append(strValue).append("' ").toString());
          fuaInsObject.addCode(new StringBuilder(strClientEvent).append("=\\\"handleClientEvent(").toString());
          if ( strClientAction.equals("SERVER") ) 
          {
            String strPreActivity =  pg_thisCell.getString("pyPreActivity");
            // Opens the third handleClientEvent argument with a quote; the parameter pairs below
            // are appended inside it and the quote added later closes it even when no activity is
            // named.
            fuaInsObject.addCode(new StringBuilder("'SERVER','").append(strPreActivity).append("','").toString());
            
            if ( !strPreActivity.equals("") ) 
            {
              // Each property on the parameter page becomes one &name=value pair in the query-like
              // third argument.
              ClipboardProperty cp_ActiivtyParams = pg_thisCell.getProperty("pyPreActivityParams");
              ClipboardPage pg_ActivityParams = cp_ActiivtyParams.getPageValue();
              java.util.Collection propertiesCollection = pg_ActivityParams.values();
              java.util.Iterator propertiesIter = propertiesCollection.iterator();
              while ( propertiesIter.hasNext() ) 
              {
                ClipboardProperty cp_thisProperty = (ClipboardProperty)propertiesIter.next();
                String propertyName = cp_thisProperty.getName();
                String propertyValue = cp_thisProperty.getStringValue();
                
                // The placeholder entry is skipped so it never appears as a parameter.
                if ( !propertyName.equalsIgnoreCase("pyTempPlaceHolder") ) 
                {
                  fuaInsObject.addCode( new StringBuilder("&").append(propertyName).append("=").toString());
                  if (isLiteralValue(propertyValue) )
                  {
                    // A literal wrapped in double quotes has them stripped before filtering, so
                    // "abc" is emitted as abc.
                    if ( (propertyValue.charAt(0) == '"') && (propertyValue.charAt(propertyValue.length() - 1) == '"') )
                    {
                      propertyValue = propertyValue.substring(1, propertyValue.length() - 1);
                      fuaInsObject.addCode(StringUtils.crossScriptingFilter(propertyValue));
                    }
                    else
                      fuaInsObject.addCode(StringUtils.crossScriptingFilter(propertyValue));
                  }
                  else if (isParamReference(propertyValue))
                  {
                    // Closes the surrounding string literal and concatenates a runtime parameter
                    // lookup; for param.Customer only the text after the first dot, Customer, is
                    // used as the parameter name.
                    fuaInsObject.addCode(new StringBuilder("\" + tools.getParamValueCSF(\"")
                    .append(propertyValue.substring(propertyValue.indexOf(".")+1))
                    .append("\") + \"").toString());
                  }
                  else
                  {
                    // Any other value is treated as a property reference read and filtered when
                    // the assembled code runs, not now.
                    fuaInsObject.addCode(new StringBuilder("\" + StringUtils.crossScriptingFilter(tools.getProperty(\"")
                    .append(propertyValue).append("\").getStringValue()) + \"").toString());
                  }
                }
              }
            }
            fuaInsObject.addCode("'");
          }
          else if ( strClientAction.equals("POSTCELL") ) 
          {
            // POSTCELL and client-only actions pass empty activity and parameter arguments so the
            // argument positions match the SERVER form.
            fuaInsObject.addCode("'POSTCELL','',''");
            
          }
          else 
          {
            fuaInsObject.addCode("'CLIENT','',''");
          }
          
          // Assumes the cell sits exactly six property levels below the section body page; a
          // differently nested cell would make one of these parent calls fail.
          ClipboardProperty cp_thisCell2 = pg_thisCell.getParentProperty();             // Property cell
          ClipboardProperty cp_pyCells = cp_thisCell2.getParentProperty();                   // Property Cells key value pair
          ClipboardProperty cp_thisRow = cp_pyCells.getParentProperty();                // Row (auto-generated key)
          ClipboardProperty cp_pyRows = cp_thisRow.getParentProperty();                 // pyRows Array
          ClipboardProperty cp_pyTable = cp_pyRows.getParentProperty();                 // pyTable
          ClipboardProperty cp_pySectionBody = cp_pyTable.getParentProperty();          // pySectionBody
          ClipboardPage pg_pySectionBody = cp_pySectionBody.getPageValue();
          String bodyType =  pg_pySectionBody.getString("pyBodyType");
          pg_pySectionBody.getString("pyRepeatDirection");

          // Repeating bodies pass the current row index read at run time; POSTCELL actions and
          // non-repeating bodies pass -1 instead.
          if ( bodyType.equalsIgnoreCase("REPEATING") && (!strClientAction.equals("POSTCELL"))) 
          {
            fuaInsObject.addCode(",\"+").append("tools.getSaveValue(\"index\")").append("+\"");
          }
          else 
          {
            fuaInsObject.addCode(",-1");
          }
          fuaInsObject.addCode(",event");
          // Only SERVER actions can carry a data transform, and it is looked up only when the cell
          // has a pyPreDataTransform page; an empty or null result adds no fifth argument.
          if (strClientAction.equals("SERVER")) 
          {
            ClipboardPage dataTransform = pg_thisCell.getPage("pyPreDataTransform");
            String strDataTransform = null;
            if ( dataTransform != null ) 
            {
              strDataTransform = getPreDataTransform(pg_thisCell);
            }
            if ( strDataTransform != null && !strDataTransform.equals("") ) 
            {
              fuaInsObject.addCode(new StringBuilder(",'").append(strDataTransform).append("'").toString());
            }
          }
          // Closes the handler call and the escaped attribute quote, then the string literal and
          // the putParamValue statement, in that order.
          fuaInsObject.addCode(");\\\"");
          fuaInsObject.addCode("\");");
          }
    } // end if
  }

	/**
	 * Entries are read by position, so reordering them changes what the accessors below return.
	 */
	private final static String[] pzMetadataString  =
		{
		      "pzGenerateControlClientEvent",                       
			  "RULE-UTILITY-FUNCTION PZCONTROL PZGENERATECONTROLCLIENTEVENT--(SF4D1A128F6CD72072BF94229061A5843 #20180713T133344.895 GMT", // FullPegaPrototype
			  "08-01-01",                                 	  	  		//  Version 
			  "20180713T133344.895 GMT",                             	//  Resolved
			  "Pega-UIEngine",
			  "Final",
		};

	/**
	 * Returns the same shared array instance on every call.
	 */
	public final String[] pzGetMetaData() {
		return pzMetadataString;
	}

    /**
     * Builds a new two-element array holding the fifth entry followed by the third.
     */
    public static String[] getRuleSetForUnqualifiedVersion()
    {
       return new String[]{ pzMetadataString[4], pzMetadataString[2]};
    }
//*****************Function Callers with Linkage Handlers START
	private static boolean isLiteralValue(final String value){
		LinkageCell linked;
		// Slot 0 holds the bound call site for the literal test; a cached failure is rethrown on
		// every later call rather than retried.
		linked = (LinkageCell)LinkageCell.cells.get(0);
		if (linked == null)
			try {
				// A LinkageError thrown while bootstrapping, including one rethrown by
				// bootstrapHandle, is caught below and cached in the slot.
				linked = LinkageCell.keep(0, 
						    LinkageCell.site(
									bootstrapHandle(),
									java.lang.invoke.MethodHandles.lookup(),
									"isLiteral",
									booleanStringType(),
									"pega_rules_string",
									"isLiteral--(String)"
									),
		                    null );
			} catch (LinkageError capture) {
				linked = LinkageCell.keep(0, null, capture);
		} 
	 try
	 {
	     // invokeExact needs the static types to match the call site exactly, String in and
	     // boolean out; changing the cast or argument type would throw WrongMethodTypeException.
	     return (boolean) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact( value  );  } 
	 catch (Throwable ex) 
	 {	throw LinkageCell.pass(ex);  }
	}
	/**
	 * Slot 1 caches the bootstrap method shared by all three helpers, so the reflective lookup
	 * runs at most once when it succeeds.
	 */
	private static java.lang.invoke.MethodHandle bootstrapHandle(){
		LinkageCell linked;
		linked = (LinkageCell)LinkageCell.cells.get(1);
		if (linked == null)
			try {
				linked = LinkageCell.keep(1, 
						java.lang.invoke.MethodHandles.lookup().findStatic(
								com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler.class ,
								"linkFunction",
								linkFunctionType()),
						null);
			} catch (java.lang.ReflectiveOperationException lookupFailure) {
				// Reflective lookup failures are turned into the matching LinkageError so they can
				// be cached and rethrown like other link failures.
				linked = LinkageCell.keep(
						1,
						null,
						LinkageCell.failure(lookupFailure));
			} catch (LinkageError capture) {
				linked = LinkageCell.keep(1, null, capture);
		} 
		if ( linked.error != null)
			throw linked.error;
		return (java.lang.invoke.MethodHandle) linked.value;
	}
	/**
	 * Matches the usual bootstrap shape: lookup, name and requested type, plus trailing extra
	 * arguments, returning a CallSite.
	 */
	private static java.lang.invoke.MethodType linkFunctionType(){
		Class<?>[] parameters = {
				java.lang.invoke.MethodHandles.Lookup.class,
				String.class,
				java.lang.invoke.MethodType.class,
				Object[].class 
			};
		return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class , parameters);
	}
	private static java.lang.invoke.MethodType booleanStringType(){
		Class<?>[] parameters = {
				String.class 
			};
		return java.lang.invoke.MethodType.methodType(boolean.class , parameters);
	}
	private static boolean isParamReference(final String value){
		LinkageCell linked;
		// Same caching pattern as isLiteralValue, using slot 2 and a String-to-boolean signature.
		linked = (LinkageCell)LinkageCell.cells.get(2);
		if (linked == null)
			try {
				linked = LinkageCell.keep(2, 
						    LinkageCell.site(
									bootstrapHandle(),
									java.lang.invoke.MethodHandles.lookup(),
									"IsParam",
									booleanStringType(),
									"pega_procom_harness",
									"IsParam--(String)"
									),
		                    null );
			} catch (LinkageError capture) {
				linked = LinkageCell.keep(2, null, capture);
		} 
	 try
	 {
	     return (boolean) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact( value  );  } 
	 catch (Throwable ex) 
	 {	throw LinkageCell.pass(ex);  }
	}
	private static String getPreDataTransform(final ClipboardPage page){
		LinkageCell linked;
		// Slot 3, with a ClipboardPage-to-String signature; the (String) cast and ClipboardPage
		// argument keep invokeExact's types exact.
		linked = (LinkageCell)LinkageCell.cells.get(3);
		if (linked == null)
			try {
				linked = LinkageCell.keep(3, 
						    LinkageCell.site(
									bootstrapHandle(),
									java.lang.invoke.MethodHandles.lookup(),
									"pzGetPreDataTransform",
									clipboardPageToStringType(),
									"pega_uiengine_harness",
									"pzGetPreDataTransform--(ClipboardPage)"
									),
		                    null );
			} catch (LinkageError capture) {
				linked = LinkageCell.keep(3, null, capture);
		} 
	 try
	 {
	     return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact( page  );  } 
	 catch (Throwable ex) 
	 {	throw LinkageCell.pass(ex);  }
	}
	private static java.lang.invoke.MethodType clipboardPageToStringType(){
		Class<?>[] parameters = {
				ClipboardPage.class 
			};
		return java.lang.invoke.MethodType.methodType(String.class , parameters);
	}

	private static final class LinkageCell {

		/**
		 * One slot per linked item: 0 literal test, 1 bootstrap handle, 2 parameter test, 3 data
		 * transform lookup.
		 */
		final static java.util.concurrent.atomic.AtomicReferenceArray<LinkageCell> cells = new java.util.concurrent.atomic.AtomicReferenceArray<LinkageCell>(4);
		final Object value;
		final LinkageError error;
		LinkageCell(final Object value, final LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * compareAndSet lets only the first thread store a cell; a thread that loses the race gets
		 * the stored cell back and drops its own.
		 */
		static LinkageCell keep(final int cell, final Object value,
				final LinkageError error) {
			final LinkageCell linked = new LinkageCell(value, error);
			cells.compareAndSet(cell, null, linked);
			return cells.get(cell);
		}

		Object get() {
			if (error != null)
				throw error;
			return value;
		}

		/**
		 * Arguments arrive as lookup, name, type and extras, so arguments[2] is the requested
		 * MethodType checked against the target. Errors pass through unchanged, and other
		 * throwables are wrapped in BootstrapMethodError so callers can cache them as
		 * LinkageErrors.
		 */
		static Object site(final java.lang.invoke.MethodHandle bootstrap,
				Object... arguments) {
			try {
				final Object made = bootstrap.invokeWithArguments(arguments);
				if (!(made instanceof java.lang.invoke.CallSite))
					throw new ClassCastException();
				if (!((java.lang.invoke.CallSite) made).getTarget().type()
						.equals(arguments[2]))
					throw new java.lang.invoke.WrongMethodTypeException();
				return made;
			} catch (Error error) {
				throw error;
			} catch (Throwable partial) {
				throw new BootstrapMethodError(partial);
			}
		}

		static Object constant(final java.lang.invoke.MethodHandle bootstrap,
				final Object... arguments)  {
			try {
				// Rejects a bootstrap method that does not take a Lookup first and at least two
				// parameters.
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class)
					throw new BootstrapMethodError();
				// Passing the result through an identity handle for the Class in arguments[2]
				// casts it to that type.
				return java.lang.invoke.MethodHandles
						.identity((Class<?>)arguments[2]).invoke(
								bootstrap.invokeWithArguments(arguments));
			} catch (Error error) {
				throw error;
			} catch (Throwable partial) {
				throw new BootstrapMethodError(partial);
			}
		}

		static LinkageError failure(
				final ReflectiveOperationException exception) {
			// A cause that is already a LinkageError is returned as is; otherwise, for example, a
			// NoSuchMethodException becomes a NoSuchMethodError with the same message.
			if (exception.getCause() instanceof LinkageError)
				return (LinkageError) exception.getCause();
			LinkageError error = new IncompatibleClassChangeError(
					exception.getMessage());
			if (exception instanceof IllegalAccessException)
				error = new IllegalAccessError(exception.getMessage());
			if (exception instanceof NoSuchMethodException)
				error = new NoSuchMethodError(exception.getMessage());
			if (exception instanceof NoSuchFieldException)
				error = new NoSuchFieldError(exception.getMessage());
			error.initCause(exception.getCause() == null ? exception : exception
					.getCause());
			return error;
		}

		/**
		 * T is inferred as an unchecked type at each call site, so checked exceptions from
		 * invokeExact are rethrown unchanged without being declared; the method never returns
		 * normally.
		 */
		static <T extends Throwable> RuntimeException pass(
				final Throwable exception) throws T {
			throw (T) exception;
		}
	}
//*****************Function Callers with Linkage Handler END
}
