/*
 * Renders the client-side action that opens a smart-info popup for a UI control. It either does
 * the work directly at run time or, when a generation page is supplied, emits equivalent Java
 * source through a FirstUseAssembler. invoke unpacks a positional argument array into the static
 * renderer. The renderer reads settings from the action page, registers a section reload request
 * and the section's stream keys, then appends an array-shaped action string whose header may come
 * from a message, a property, a field value or plain text. Library helpers are linked lazily
 * through method handles, and their call sites are cached in a shared atomic array with one cell
 * per call.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.runtime.IActionRequest;
import com.lanritec.belvarex.priv.runtime.IAutoStreamRuntime;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Implements Function so the engine can call it generically through invoke, while the rendering
 * itself stays static.
 */
public class pzActionSmartInfo_080301__3581934112363326285 extends com.belvarex.generated.pega_uiengine_pzcontrol implements com.lanritec.belvarex.pub.runtime.Function
{
	private final static LogHelper oLog = new LogHelper(com.belvarex.generated.pega_uiengine_pzcontrol.class);

	/**
	 * Argument positions 0 to 8 map in order to the renderer's parameters, and a null in any of
	 * the four Boolean slots throws NullPointerException on unboxing. The result is always null
	 * because all output goes through the appenders.
	 */
	public Object invoke(Object[] aArgs) throws Exception
	{
		pzActionSmartInfo08_03_01(
									(ClipboardPage)aArgs[0],
									(ClipboardPage)aArgs[1],
									(Boolean)aArgs[2],
									(Boolean)aArgs[3],
									(Boolean)aArgs[4],
									(Boolean)aArgs[5],
									(List)aArgs[6],
									(ClipboardPage)aArgs[7],
									(IAutoStreamRuntime)aArgs[8]
			);
		return null;
	}

	public final static void pzActionSmartInfo08_03_01(ClipboardPage pgActionAPI, ClipboardPage cellPage, boolean bIsRowAction, boolean bIsGrid, boolean bIsNavigationAction, boolean bLocalize, List propRefList, ClipboardPage pyGenJava, IAutoStreamRuntime pzAuto) 
	 {
		//RULE-UTILITY-FUNCTION PZCONTROL PZACTIONSMARTINFO--(CLIPBOARDPAG59224025FDB962F0E0D44ECA7A08716D #20190227T144813.912 GMT
		PRThread thrHandle = ThreadContainer.get( ); 
		PublicAPI tools = thrHandle.getPublicAPI(); 


		// A non-null generation page switches to source-emitting mode: the assembler stored on it
		// under pyFUAInstance receives Java text, and each later isRunTime branch writes code
		// instead of calling the engine. At run time the assembler stays null.
		FirstUseAssembler assembler = null;
		boolean isRunTime = true;
		if (pyGenJava != null) 
		{
			assembler = (FirstUseAssembler)(pyGenJava.getObject("pyFUAInstance"));
			isRunTime = false;
		}





		String pyTitle =	   
			pgActionAPI.getString("pyTitle");



		boolean displayHeader =	   
			pgActionAPI.getBoolean("pyDisplayHeader");



		boolean dismissSmartInfo = true;

		String appliesToClass =	   
			pgActionAPI.getString("pyActivityClass");



		// An absent pyDismissSmartInfo defaults to dismissing, so only an explicit value can turn
		// dismissal off.
		if (pgActionAPI.getIfPresent("pyDismissSmartInfo") != null)
		{
			dismissSmartInfo =	   
				pgActionAPI.getBoolean("pyDismissSmartInfo");
		}
		else
		{
			dismissSmartInfo = true;
		}


		String headerSource =	   
			pgActionAPI.getString("pyHeaderSource");



		String headerValue =	   
			pgActionAPI.getString("pyHeaderValue");



		String formatStyle = "";
		// Normalises the format name, so " Rounded Box " becomes "rounded_box", while "Standard"
		// becomes "standard" and then maps to the empty string.
		if (pgActionAPI.getIfPresent("pyFormat") != null)
		{
			formatStyle =	   
				pgActionAPI.getString("pyFormat").trim().replaceAll(" ","_").toLowerCase();


			if ("standard".equals(formatStyle))
			{
				formatStyle = "";
			}
		}

		// A title forces a plain-text header: with pyTitle "Help" and the header flag off, the
		// header becomes visible with source hplaintext and value "Help", replacing the configured
		// source and value.
		if ((pyTitle != null) && (displayHeader == false))
		{
			displayHeader = true;
			headerSource = "hplaintext";
			headerValue = pyTitle;
		}




		// Both branches register the same ReloadSection request for the named section. At run time
		// it goes straight to pzAuto, while generation writes a braced block that does the same
		// against pzAuto in the generated code.
		if (isRunTime)
		{
			if (pzAuto != null)
			{
				IActionRequest actionRequest = pzAuto.getActionRequest();
				actionRequest.registerFixedParameter("pyActivity","ReloadSection");
				actionRequest.registerFixedParameter("StreamClass","Rule-HTML-Section");
				actionRequest.registerFixedParameter("StreamName",pgActionAPI.getString("pySectionName"));
				pzAuto.registerActionRequest(actionRequest);
			}
			else
			{
				// Without pzAuto the reload request is skipped and only logged, and rendering
				// still continues.
				oLog.error("pzAuto is passed as null for runtime smart info RUF");
			}
		}
		else
		{
			pzActionAppendln("{",assembler, false, false);
			pzActionAppendln("com.lanritec.belvarex.priv.runtime.IActionRequest actionRequest = pzAuto.getActionRequest();",assembler, true, false);
			pzActionAppendln("actionRequest.registerFixedParameter(\"pyActivity\", \"ReloadSection\");",assembler, false, false);
			pzActionAppendln("actionRequest.registerFixedParameter(\"StreamClass\", \"Rule-HTML-Section\");",assembler, false, false);
			pzActionAppendln("actionRequest.registerFixedParameter(\"StreamName\", \"" +  pgActionAPI.getString("pySectionName")+ "\");",assembler, false, false);
			pzActionAppendln("pzAuto.registerActionRequest(actionRequest);",assembler, false, false);
			pzActionAppendln("}",assembler, false, false);
		}

		// Records the section's class and name with the requestor under the current thread's name
		// before the action that reloads it is emitted.
		HashStringMap streamKeys = new HashStringMap();

		streamKeys.put("pxObjClass", "Rule-HTML-Section");
		streamKeys.put("pyClassName",	   
			pgActionAPI.getString("pyActivityClass"));



		streamKeys.put("pyStreamName",	   
			pgActionAPI.getString("pySectionName"));



		tools.getRequestor().registerStreamForTamperingMitigation(tools.getThread().getName(), streamKeys);

		tools.putParamValue("includeSmartInfoScript","true");

		// Opens the action as ["showSmartInfo",["SectionName" and leaves the inner array open for
		// the optional header and trailing fields.
		pzActionAppendConstant( "[\"showSmartInfo\"," +
			"[\"" +
			pgActionAPI.getString("pySectionName")
			+ "\"",assembler
		);

		if (displayHeader)
		{
			pzActionAppendConstant( ",\"",assembler);
			if ("hmessage".equals(headerSource))
			{
				// In design mode the named message rule is checked for existence; the returned
				// page is not used.
				if ("true".equals(tools.getParamValue("bDesignMode")))
				{
					HashStringMap hsmKeys = new HashStringMap();
					hsmKeys.putString("pxObjClass", "Rule-Message");
					hsmKeys.putString("pyMessageName",  headerValue);

					validateRuleExistence(hsmKeys, null, null, null );
				}

				ClipboardProperty msgParameters = pgActionAPI.getProperty("pyHeaderMsgParms");

				Iterator msgIter =	msgParameters.iterator();

				String strMsgParamName = "";
				String strMsgParamValue = "";
				String strMsgParamType = "";

				ClipboardProperty msgProp = null;
				ClipboardPage msgPage = null;

				// Each parameter appends a literal backslash-t separator and then its value. For
				// example, message Greeting with the literal parameter "Ann" (quotes included)
				// becomes Greeting\tAnn, because the surrounding quotes are stripped and the value
				// is filtered for cross-scripting with newlines turned into <br>.
				while(msgIter.hasNext())
				{
					headerValue += "\\t";
					msgProp = (ClipboardProperty)msgIter.next();
					msgPage = msgProp.getPageValue();
					strMsgParamName = msgPage.getString("pyLabel");
					strMsgParamType = msgPage.getString("pyType");
					if (!"".equals(strMsgParamName))
					{

						strMsgParamValue = msgPage.getString("pyValue");


					}
					// Non-literal tokenized parameters are resolved by the grid tokenizer when
					// there is no cell page, or by the control tokenizer otherwise, with
					// propRefList passed along. In generation mode the tokenizer output is spliced
					// out of the string literal between quote-plus pairs.
					if (pzIsTokenizeMessage(strMsgParamType))  
					{
						if (isLiteralTokenParam(strMsgParamValue))
						{
							headerValue += StringUtils.escapeCrossScriptingFilter(StringUtils.crossScriptingFilter(strMsgParamValue.replaceAll("^\"(.*)\"$","$1")).replaceAll("\n", "<br>"));
						}
						else
						{
							headerValue += "\"+";
							if (("true".equals(tools.getParamValue("bDesignMode"))))
							{
								pzValidatePropRef(strMsgParamValue, cellPage, tools);
							}
							// The param. prefix is matched case-insensitively and its six
							// characters are dropped, so Param.CaseID reads the parameter CaseID.
							if (strMsgParamValue.toLowerCase().startsWith("param."))
							{
								headerValue += tools.getParamValue(strMsgParamValue.substring(6));
							}
							else
							{

								if (!isRunTime)
								{
									headerValue += "\" + ";
								}


								if (cellPage == null)
								{
									headerValue += pzGridActionTokenizer(strMsgParamValue, propRefList);
								}
								else
								{
									headerValue += pzControlActionTokenizer(strMsgParamValue, propRefList, bIsGrid, isRunTime);
								}

								if (!isRunTime)
								{
									headerValue += " + \"";
								}

							}
						}
					}
					else
					{
						if (isLiteralMessageParam(strMsgParamValue))
						{
							headerValue += StringUtils.escapeCrossScriptingFilter(StringUtils.crossScriptingFilter(strMsgParamValue.replaceAll("^\"(.*)\"$","$1")).replaceAll("\n", "<br>"));
						}
						else
						{
							if (("true".equals(tools.getParamValue("bDesignMode"))))
							{
								pzValidatePropRef(strMsgParamValue, cellPage, tools);
							}
							if (strMsgParamValue.toLowerCase().startsWith("param."))
							{
								headerValue += tools.getParamValue(strMsgParamValue.substring(6));
							}
							else
							{

								// Plain property references are read immediately at run time, or
								// emitted as a tools.getProperty call inside the generated string.
								if (isRunTime)
								{
									headerValue += tools.getProperty(strMsgParamValue).getStringValue();
								}
								else
								{
									headerValue += "\" + tools.getProperty(\"" + strMsgParamValue + "\").getStringValue() + \"";
								}
							}
						}
					}
				}

				// The accumulated message name and separated parameters are resolved against
				// appliesToClass, and the result is escaped for use inside a Java string.
				if (isRunTime)
				{
					pzActionAppendConstant(StringUtils.escapeIntoJavaString(tools.getRuleMessage(headerValue, appliesToClass)),assembler);
				}
				else
				{
					pzActionAppendString("StringUtils.escapeIntoJavaString(tools.getRuleMessage(\"" + headerValue + "\",\"" + appliesToClass + "\"))",assembler);
				}

			}
			else if ("hproperty".equals(headerSource))
			{
				// Property headers are delegated to pzActionAppendValue together with the grid and
				// row flags and propRefList.
				if (("true".equals(tools.getParamValue("bDesignMode"))))
				{
					pzValidatePropRef(headerValue, cellPage, tools);
				}
				pzActionAppendValue(headerValue,cellPage,bIsGrid, bIsRowAction, propRefList,true,false,false,null,null,null,assembler);
			}
			else if ("hfieldvalue".equals(headerSource))
			{
				// In design mode only literal field values are validated, and they are checked
				// under .pyTooltip.
				if (("true".equals(tools.getParamValue("bDesignMode"))))
				{
					if (isLiteralFieldValue(headerValue))
					{
						pzValidateFieldValue(".pyTooltip", headerValue, cellPage, tools);
					}
				}
				// With localisation on, the value is localised for .pyToolTip and filtered for
				// cross-scripting; without it, the value is appended unchanged.
				if (bLocalize)
				{
					if (isRunTime)
					{
						pzActionAppendConstant(StringUtils.crossScriptingFilter(tools.getLocalizedTextForString(".pyToolTip", headerValue, (byte) 1)),assembler);
					}
					else
					{
						pzActionAppendString("StringUtils.crossScriptingFilter(tools.getLocalizedTextForString(\".pyToolTip\", \"" + headerValue + "\", StreamBuilder.FMT_NORMAL))",assembler);
					}
				}
				else
				{
					pzActionAppendConstant(headerValue,assembler);
				}
			}
			else
			{
				// Any other source, including hplaintext, is treated as literal text: surrounding
				// quotes are stripped, then the text is either localised as .pySmartInfoHeader or
				// filtered with newlines turned into <br>.
				if (bLocalize)
				{
					if (isRunTime)
					{
						pzActionAppendConstant(StringUtils.crossScriptingFilter(tools.getLocalizedTextForString(".pySmartInfoHeader", headerValue.replaceAll("^\"(.*)\"$","$1"), (byte) 1)),assembler);
					}
					else
					{
						pzActionAppendString("StringUtils.crossScriptingFilter(tools.getLocalizedTextForString(\".pySmartInfoHeader\", \"" + headerValue.replaceAll("^\"(.*)\"$","$1") + "\", StreamBuilder.FMT_NORMAL))",assembler);
					}
				}
				else
				{
					headerValue = StringUtils.escapeCrossScriptingFilter(StringUtils.crossScriptingFilter(headerValue.replaceAll("^\"(.*)\"$","$1")).replaceAll("\n", "<br>"));
					pzActionAppendConstant(headerValue,assembler);
				}
			}
			pzActionAppendConstant("\"",assembler);
		}

		// Closes the inner array with the :event token, the dismiss flag and the format, for
		// example ,":event",true,"rounded_box"]. Only navigation actions add a second ] to close
		// the outer array opened with showSmartInfo; otherwise that bracket stays open here.
		pzActionAppendConstant(",\":event\"" +  "," + dismissSmartInfo + "," + "\"" + formatStyle + "\"]",assembler);
		if (bIsNavigationAction)
   {
			pzActionAppendConstant( "]" ,assembler);
   }


	}


	/**
	 * Fixed metadata for this function; getRuleSetForUnqualifiedVersion reads its fifth and third
	 * entries.
	 */
	private final static String [] pzMetadataString = new String[] { 
		"pzActionSmartInfo", 
		"RULE-UTILITY-FUNCTION PZCONTROL PZACTIONSMARTINFO--(CLIPBOARDPAG59224025FDB962F0E0D44ECA7A08716D #20190227T144813.912 GMT", 
		"08-03-01", 
		"20190227T144813.912 GMT", 
		"Pega-UIEngine", 
		"Final"};

	/**
	 * Returns the shared static array itself, so any change a caller makes to it is seen by every
	 * other caller.
	 */
	public final String [] pzGetMetaData() 
 {
		return pzMetadataString;
	}

	/**
	 * Builds a new two-element array each call, holding the fifth metadata entry followed by the
	 * third.
	 */
	public static String [] getRuleSetForUnqualifiedVersion()
	{
		return new String [] { pzMetadataString[4], pzMetadataString[2] };
	}

	// Library call to pega_rules_utilities.validateRuleExistence2, linked lazily on first use
	private static ClipboardPage validateRuleExistence(HashStringMap keys, ClipboardProperty property, String name, ClipboardPage page)
	{
		// Cell 0 caches the call site. The first caller links it through the shared bootstrap
		// handle, using the library name and signature key. If linking fails with a LinkageError,
		// that error is cached so each later call rethrows it without relinking, and throwables
		// from the target itself propagate unwrapped through pass.
		Linkage linked = Linkage.cells.get(0);
		if (linked == null)
		{
			try
			{
				linked = Linkage.keep(0,
						Linkage.site(linkFunctionHandle(), MethodHandles.lookup(), "validateRuleExistence2", validateRuleExistenceType(),
						"pega_rules_utilities", "validateRuleExistence2--(HashStr0580cf9d5ec9fa63fa773fd0278e6ec7"),
						null);
			}
			catch (LinkageError error)
			{
				linked = Linkage.keep(0, null, error);
			}
		}
		try
		{
			return (ClipboardPage) ((CallSite) linked.get()).getTarget().invokeExact(keys, property, name, page);
		}
		catch (Throwable thrown)
		{
			throw Linkage.pass(thrown);
		}
	}

	private static MethodHandle linkFunctionHandle()
	{
		// Cell 1 holds the bootstrap handle to linkFunction, which every library call here shares.
		// Reflective lookup failures are turned into a matching LinkageError by failure and then
		// cached.
		Linkage linked = Linkage.cells.get(1);
		if (linked == null)
		{
			try
			{
				linked = Linkage.keep(1,
						MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction", linkFunctionType()),
						null);
			}
			catch (ReflectiveOperationException error)
			{
				linked = Linkage.keep(1, null, Linkage.failure(error));
			}
			catch (LinkageError error)
			{
				linked = Linkage.keep(1, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType linkFunctionType()
	{
		// Bootstrap shape: Lookup, name, MethodType and an Object array of extras, returning a
		// CallSite.
		Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class};
		return MethodType.methodType(CallSite.class, parameters);
	}

	private static MethodType validateRuleExistenceType()
	{
		// Must equal the target's type exactly, because site rejects a call site whose target type
		// differs and invokeExact relies on the casts matching it.
		Class<?>[] parameters = {HashStringMap.class, ClipboardProperty.class, String.class, ClipboardPage.class};
		return MethodType.methodType(ClipboardPage.class, parameters);
	}

	// Library call to pega_rules_string.isLiteral for tokenized message parameters
	private static boolean isLiteralTokenParam(String value)
	{
		// Cells 2, 3 and 4 each link the same isLiteral function separately, so each of the three
		// callers caches its own call site and its own failure.
		Linkage linked = Linkage.cells.get(2);
		if (linked == null)
		{
			try
			{
				linked = Linkage.keep(2,
						Linkage.site(linkFunctionHandle(), MethodHandles.lookup(), "isLiteral", isLiteralType(), "pega_rules_string",
						"isLiteral--(String)"), null);
			}
			catch (LinkageError error)
			{
				linked = Linkage.keep(2, null, error);
			}
		}
		try
		{
			return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(value);
		}
		catch (Throwable thrown)
		{
			throw Linkage.pass(thrown);
		}
	}

	private static MethodType isLiteralType()
	{
		Class<?>[] parameters = {String.class};
		return MethodType.methodType(boolean.class, parameters);
	}

	// Library call to pega_rules_string.isLiteral for plain message parameters
	private static boolean isLiteralMessageParam(String value)
	{
		// Same linking pattern as the tokenized check, but using cell 3.
		Linkage linked = Linkage.cells.get(3);
		if (linked == null)
		{
			try
			{
				linked = Linkage.keep(3,
						Linkage.site(linkFunctionHandle(), MethodHandles.lookup(), "isLiteral", isLiteralType(), "pega_rules_string",
						"isLiteral--(String)"), null);
			}
			catch (LinkageError error)
			{
				linked = Linkage.keep(3, null, error);
			}
		}
		try
		{
			return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(value);
		}
		catch (Throwable thrown)
		{
			throw Linkage.pass(thrown);
		}
	}

	// Library call to pega_rules_string.isLiteral for the field value header
	private static boolean isLiteralFieldValue(String value)
	{
		// Same linking pattern again, using cell 4.
		Linkage linked = Linkage.cells.get(4);
		if (linked == null)
		{
			try
			{
				linked = Linkage.keep(4,
						Linkage.site(linkFunctionHandle(), MethodHandles.lookup(), "isLiteral", isLiteralType(), "pega_rules_string",
						"isLiteral--(String)"), null);
			}
			catch (LinkageError error)
			{
				linked = Linkage.keep(4, null, error);
			}
		}
		try
		{
			return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(value);
		}
		catch (Throwable thrown)
		{
			throw Linkage.pass(thrown);
		}
	}

	// Caches each linked call site (or its linkage failure) once per cell
	private static final class Linkage
	{
		/**
		 * Five cells, indexed 0 to 4 by the methods above; a null cell means that call has not
		 * been linked yet.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
		final Object value;
		final LinkageError error;

		Linkage(Object value, LinkageError error)
		{
			this.value = value;
			this.error = error;
		}

		static Linkage keep(int cell, Object value, LinkageError error)
		{
			// compareAndSet keeps only the first stored result, and re-reading the cell hands a
			// thread that lost the race the winner's entry. As a result, all callers share one
			// call site or one error.
			cells.compareAndSet(cell, null, new Linkage(value, error));
			return cells.get(cell);
		}

		Object get()
		{
			// Rethrows the cached linkage error on every use, so a failed link fails the same way
			// each time it is called.
			if (error != null)
			{
				throw error;
			}
			return value;
		}

		static Object site(MethodHandle bootstrap, Object... arguments)
		{
			try
			{
				// The arguments are the lookup, name, MethodType and the extras. The result must
				// be a CallSite whose target type equals arguments[2], the requested MethodType.
				// Any non-Error failure, including those two checks, is wrapped in
				// BootstrapMethodError, which is a LinkageError and is therefore cached by the
				// callers.
				Object made = bootstrap.invokeWithArguments(arguments);
				if (!(made instanceof CallSite))
				{
					throw new ClassCastException();
				}
				if (!((CallSite) made).getTarget().type().equals(arguments[2]))
				{
					throw new WrongMethodTypeException();
				}
				return made;
			}
			catch (Error error)
			{
				throw error;
			}
			catch (Throwable thrown)
			{
				throw new BootstrapMethodError(thrown);
			}
		}

		static Object constant(MethodHandle bootstrap, Object... arguments)
		{
			try
			{
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
				{
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			}
			catch (Error error)
			{
				throw error;
			}
			catch (Throwable thrown)
			{
				throw new BootstrapMethodError(thrown);
			}
		}

		static LinkageError failure(ReflectiveOperationException thrown)
		{
			// A cause that is already a LinkageError is reused. Otherwise NoSuchMethodException
			// becomes NoSuchMethodError, IllegalAccessException becomes IllegalAccessError,
			// NoSuchFieldException becomes NoSuchFieldError, and anything else becomes
			// IncompatibleClassChangeError, with the cause or the exception itself attached.
			if (thrown.getCause() instanceof LinkageError)
			{
				return (LinkageError) thrown.getCause();
			}
			LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
			if (thrown instanceof IllegalAccessException)
			{
				error = new IllegalAccessError(thrown.getMessage());
			}
			if (thrown instanceof NoSuchMethodException)
			{
				error = new NoSuchMethodError(thrown.getMessage());
			}
			if (thrown instanceof NoSuchFieldException)
			{
				error = new NoSuchFieldError(thrown.getMessage());
			}
			error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
			return error;
		}

		// Rethrows any throwable without wrapping it
		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T
		{
			// The unchecked cast lets a checked exception escape without being declared, and the
			// RuntimeException return type lets callers write throw pass(...).
			throw (T) thrown;
		}
	}
}
