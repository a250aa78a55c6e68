package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.runtime.PegaStreamAPI;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.runtime.StreamBuilderToolKit;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.io.UnsupportedEncodingException;

/**
 * Function wrapper for the "pzActionAppendValue" rule. When a FirstUseAssembler is passed, it
 * emits Java source; otherwise it writes to the current thread's output stream or to the given
 * StringBuffer.
 */
public class pzActionAppendValue_080301__9122454240262948020
extends pega_uiengine_pzcontrol
implements com.lanritec.belvarex.pub.runtime.Function
{
	private static final LogHelper  oLog = new LogHelper(pega_uiengine_pzcontrol.class);
	
	/**
	 * Arguments are read by position, 0 to 13, in the order of pzActionAppendValue08_03_01. A null
	 * in slots 2 to 7 throws a NullPointerException when the Boolean is unboxed.
	 */
	public Object invoke(Object[] aArgs)
	throws Exception
	{
		pzActionAppendValue08_03_01((String)aArgs[ 0],
				(com.lanritec.belvarex.pub.clipboard.ClipboardPage)aArgs[
				                                                      1],
				                                                      (Boolean)aArgs[ 2], // boolean, isGrid, grid indicated if it is a row action or just
				                                                      // grid action.
				                                                      (Boolean) aArgs[ 3], // boolean, isRoworjusttPlainAction, set to true if it is
				                                                      // rowaction, otherwise false.
				                                                      (java.util.List)aArgs[ 4], // java.lang.List, propertyRefListRow, contains list of property refs used in row
				                                                      // actions.
				                                                      (Boolean)aArgs[ 5], // boolean , isUsedInClient, true if this instance of auto grid component is
				                                                      // instantiated by another component
				                                                      (Boolean)aArgs[ 6], // boolean , isUrlEncoded, set to true to URL encode the prop value.
				                                                      (Boolean)aArgs[ 7], // boolean , isRegisterRequest, set to true to register the parameters in action
				                                                      // request object
				                                                      (com.lanritec.belvarex.priv.runtime.IActionRequest)aArgs[
				                                                                                                            8],
				                                                                                                            (String)aArgs[ 9], // String, actionRequestName, name of the action request in generated code
				                                                                                                            (String)aArgs[ 10], // String, sparamName, name of the parameter
				                                                                                                            (String)aArgs[ 11], // String, strToAppendTo, string to which it should append
				                                                                                                            // generated tokens
				                                                                                                            (StringBuffer)aArgs[
				                                                                                                                                12], // StringBuffer, toAppendTo, buffer to which it should append generated
				                                                                                                            // tokens
				                                                                                                            (com.lanritec.belvarex.pub.generator.FirstUseAssembler)aArgs[
				                                                                                                                                                                 13]); // FirstUseAssembler, used to produce non-logical equivalent code
		return(null);
	}
	
	/*******************************************************************************
	 ****                                                                     ******
	 ****        I M P L E M E N T E D    S E T    M E T H O D                ******
	 ****                                                                     ******
	 *******************************************************************************/
	/**
	 * Implements Java equivalent code for BelvaRex Set method function
	 * "pzActionAppendValue"
	 * 
	 * @param sCfgProp - String, property configuration value
	 * @param rpCellPage - ClipboardPage, used to validate the property reference
	 * in design mode
	 * @param bIsGrid - boolean, grid indicated if it is a row action or just grid
	 * action.
	 * @param bIsRowAction - boolean, set to true if it is rowaction,
	 * otherwise false.
	 * @param propRefList - java.lang.List, contains list of property refs
	 * used in row actions.
	 * @param isUsedInClient - boolean , true if this instance of auto grid
	 * component is instantiated by another component
	 * @param bURLencode - boolean , set to true to URL encode the prop value.
	 * @param bRegisterParam - boolean , set to true to register the parameters
	 * in action request object
	 * @param actionRequest - IActionRequest, action request object to which params
	 * should be registered
	 * @param actionRequestName - name of the action request in generated code
	 * @param paramName - name of the parameter
	 * @param strToAppendTo - string to which it should append generated tokens
	 * @param toAppendToObj - StringBuffer, buffer to which it should append generated tokens
	 * @param assembler - FirstUseAssembler, used to produce non-logical equivalent
	 * code
	 * @return void
	 */
	@SuppressWarnings("unchecked")
	public final static void pzActionAppendValue08_03_01(String sCfgProp,
			com.lanritec.belvarex.pub.clipboard.ClipboardPage rpCellPage, 
			boolean bIsGrid, // boolean, isGrid, grid indicated if it is a row action or
			//just grid action.
			boolean bIsRowAction, // boolean, isRoworjusttPlainAction, set to true if it is
			//rowaction, otherwise false.
			java.util.List propRefList, // java.lang.List, propertyRefListRow, contains list
			// of property refs used in row actions.
			boolean isUsedInClient, // boolean , isUsedInClient, true if this instance of
			// auto grid component is instantiated by another component
			boolean bURLencode, // boolean , isUrlEncoded, set to true to URL encode the
			// prop value.
			boolean bRegisterParam, // boolean , isRegisterRequest, set to true to register
			// the parameters in action request object
			com.lanritec.belvarex.priv.runtime.IActionRequest actionRequest, // IActionRequest,
			// action request object to which params should be registered
			String actionRequestName,
			String paramName, // String, sparamName, name of the parameter
			String strToAppendTo,
			StringBuffer toAppendToObj, // StringBuffer, toAppendTo, buffer to which it should append
			// generated tokens
			FirstUseAssembler assembler)
	{
		// The PublicAPI is fetched in both modes. Assembly mode still uses it to read the
		// bDesignMode parameter and to validate property references.
		PRThread  thrHandle = ThreadContainer.get();
		com.lanritec.belvarex.pub.runtime.PublicAPI tools =  thrHandle.getPublicAPI();
		com.lanritec.belvarex.pub.runtime.StreamBuilderToolKit sbTools = null;
		
		boolean isRunTime = true;
		// A non-null assembler selects assembly mode. sbTools is set only at runtime, so every
		// sbTools call below must stay inside an isRunTime branch.
		if(assembler != null)
		{
			isRunTime = false;
		}
		else
		{
			sbTools = (StreamBuilderToolKit)tools;
		}
		
		if( strToAppendTo != null && strToAppendTo.length() > 0)
		{
		}
		
		// Decides whether sCfgProp is a literal constant or a property reference. The decision
		// goes through a lazily linked call site, see isLiteralCall.
		if(!isLiteralCall(sCfgProp)) // property reference
		{
			// Validation happens only while assembling and only when the bDesignMode parameter is
			// exactly "true".
			if(!isRunTime && "true".equals(
					tools.getParamValue("bDesignMode")))
			{
				// validate the property reference while assembling in design mode
				pzValidatePropRef(sCfgProp, rpCellPage,
						tools); // PublicAPI tools
			}
			// row actions are tokenized against the row's property references
			if(bIsRowAction)
			{
				if(isRunTime)
				{
					
					if(toAppendToObj != null)
					{
						((StringBuffer)toAppendToObj).append(pzGridActionTokenizer(
								sCfgProp, propRefList));
						
					}
					else
					{
						sbTools.appendString(pzGridActionTokenizer(
								sCfgProp, propRefList));
						
					}
					
				}
				else // Assembler
				{
					// If the tokenizer returns an empty string, nothing is emitted here and the
					// dotted-alias check below is tried instead.
					String gridActionToken =
							pzGridActionTokenizer(sCfgProp,
							propRefList);
					if(!gridActionToken.equals(""))
					{
						if(toAppendToObj != null)
						{
							assembler.addCode(
									new StringBuilder().append("\n\t\t").append(strToAppendTo).append(
											".append(\"").append(gridActionToken).append("\");").toString());
						}
						else
						{
							assembler.addCode(
									new StringBuilder().append("\n\t\ttools.appendString(\"").append(
											gridActionToken).append("\");").toString());
						}
					}
					else if(!sCfgProp.startsWith(".") && sCfgProp.contains("."))
					{ // if the string contains reference to fields aliasObj(ID) then tokenize it
						String tokenSplSymbolsStart = "#~";
						String tokenSplSymbolsEnd = "~#";
						String strConfigValue = sCfgProp;
						if(toAppendToObj != null)
						{
							assembler.addCode(
									new StringBuilder().append("\n\t\t").append(strToAppendTo).append(
											".append(\"").append(tokenSplSymbolsStart).append(
													"\"+pzAuto.getUIComponentRuntime().generateActionToken(\"").append(
															strConfigValue).append(
																	"\")+\"").append(tokenSplSymbolsEnd).append("\");").toString());
						}
						else
						{
							assembler.addCode(
									new StringBuilder().append("\n\t\ttools.appendString(\"").append(
											tokenSplSymbolsStart).append(
													"\"+pzAuto.getUIComponentRuntime().generateActionToken(\"").append(
															strConfigValue).append("\")+\"").append(tokenSplSymbolsEnd).append(
																	"\");").toString());
							
						}
					}
				}
			}
			else // Plain data prop
			{
				// The "param." prefix is matched case-insensitively, so "Param.X" and "PARAM.x"
				// also take this branch.
				if(sCfgProp.toLowerCase().startsWith("param."))
				{ // for param references
					{
						// At runtime the token is resolved to the parameter's current value, which
						// is then URL-encoded before it is appended. The assembled code repeats
						// the same chain so it can be resolved later.
						if(isRunTime)
						{
							if(toAppendToObj != null)
							{
								((StringBuffer)toAppendToObj).append(urlEncodeCall(
										tools.getParamValue(((PegaStreamAPI)tools).getAutoStreamRuntime().getUIComponentRuntime().generateActionToken(
												sCfgProp))));
							}
							else
							{
								sbTools.appendFormatted(urlEncodeFormattedCall(
										tools.getParamValue(((PegaStreamAPI)tools).getAutoStreamRuntime().getUIComponentRuntime().generateActionToken(
												sCfgProp))), (byte) 1);
							}
						}
						else // Assembler
						{
							if(toAppendToObj != null)
							{
								assembler.addCode(
										new StringBuilder().append("\n\t\t").append(strToAppendTo).append(
												".append(").append(
														"pega_uiengine_pzcontrol.pzURLEncodeString(tools.getParamValue(pzAuto.getUIComponentRuntime().generateActionToken(\"").append(
																sCfgProp).append("\"))").append(
																		"));").toString());
							}
							else
							{
								assembler.addCode(
										new StringBuilder().append("\n\t\t").append("tools.appendFormatted(").append(
												"pega_uiengine_pzcontrol.pzURLEncodeString(tools.getParamValue(pzAuto.getUIComponentRuntime().generateActionToken(\"").append(
														sCfgProp).append("\")))").append(
																",StreamBuilder.FMT_NORMAL);").toString());
							}
							
						}
					}
				}
				else // non param refs
				{
					String tokenSplSymbolsStart = "#~";
					String tokenSplSymbolsEnd = "~#";
					
					// Clients get different delimiters. For example, ".Name" becomes "#~.Name~#"
					// normally and "^~.Name~^" when isUsedInClient is true.
					if(isUsedInClient) // if the method is being used from client, use special
					{ // tokens
						tokenSplSymbolsStart = "^~";
						tokenSplSymbolsEnd = "~^";
					}
					
					// Records each non-param reference once, in both modes. This mutates the
					// caller's list, so propRefList must be non-null and modifiable for this
					// branch.
					if(!propRefList.contains(sCfgProp))
					{
						propRefList.add(sCfgProp);
					}
					
					if(isRunTime)
					{
						// A grid reference starting with "." is wrapped as is, without calling
						// generateActionToken.
						if(bIsGrid && sCfgProp.startsWith(".")) // sCfgProp.startsWith makes it
						{
							// clear that it is not a grid row field referene
							if(toAppendToObj != null)
							{
								((StringBuffer)toAppendToObj).append(tokenSplSymbolsStart
										+ sCfgProp + tokenSplSymbolsEnd);
							}
							else
							{
								sbTools.appendString(tokenSplSymbolsStart
										+ sCfgProp + tokenSplSymbolsEnd);
							}
						}
						else
						{
							// If token generation throws, the raw sCfgProp is appended without
							// delimiters, so output continues instead of failing.
							try
							{
								if(toAppendToObj != null)
								{
									((StringBuffer)toAppendToObj).append(tokenSplSymbolsStart
											+ ((PegaStreamAPI)tools).getAutoStreamRuntime().getUIComponentRuntime().generateActionToken(
													sCfgProp)
											+ tokenSplSymbolsEnd);
								}
								else
								{
									sbTools.appendString(tokenSplSymbolsStart
											+ ((PegaStreamAPI)tools).getAutoStreamRuntime().getUIComponentRuntime().generateActionToken(
													sCfgProp)
											+ tokenSplSymbolsEnd);
								}
								
							}
							catch(Exception e)
							{
								if(toAppendToObj != null)
								{
									((StringBuffer)toAppendToObj).append(sCfgProp); // string constant
								}
								else
								{
									sbTools.appendString(sCfgProp);
								}
							}
						} // end of non grid tokenizer function
					}
					else // Assembler
					{
						// grid tokenizer logic
						if(bIsGrid && sCfgProp.startsWith("."))
						{
							if(toAppendToObj != null)
							{
								assembler.addCode(
										new StringBuilder().append("\n\t\t").append(strToAppendTo).append(
												".append(\"").append(tokenSplSymbolsStart).append(
														"\"+pzAuto.getUIComponentRuntime().generateActionToken(\"").append(
																sCfgProp).append("\")+\"").append(tokenSplSymbolsEnd).append(
																		"\");").toString());
							}
							else
							{
								assembler.addCode(
										new StringBuilder().append("\n\t\ttools.appendString(\"").append(
												tokenSplSymbolsStart).append(
														"\"+pzAuto.getUIComponentRuntime().generateActionToken(\"").append(
																sCfgProp).append("\")+\"").append(tokenSplSymbolsEnd).append(
																		"\");").toString());
							}
						}
						else
						{
							// Unlike the runtime path, assembly always emits a generateActionToken
							// call, even for non-grid references.
							String strConfiguartionValue = sCfgProp;
							
							if(toAppendToObj != null)
							{
								assembler.addCode(
										new StringBuilder().append("\n\t\t").append(strToAppendTo).append(
												".append(\"").append(tokenSplSymbolsStart).append(
														"\"+pzAuto.getUIComponentRuntime().generateActionToken(\"").append(
																strConfiguartionValue).append("\")+\"").append(tokenSplSymbolsEnd).append(
																		"\");").toString());
							}
							else
							{
								assembler.addCode(
										new StringBuilder().append("\n\t\ttools.appendString(\"").append(
												tokenSplSymbolsStart).append(
														"\"+pzAuto.getUIComponentRuntime().generateActionToken(\"").append(
																strConfiguartionValue).append("\")+\"").append(tokenSplSymbolsEnd).append(
																		"\");").toString());
							}
						}
					} // end of assembler tokenizer logic
				} // end of non param conditon
			} // bRow action conditon ends here
			// Registration runs after the value has been appended, and for both row actions and
			// plain properties.
			if(bRegisterParam)
			{ // register the non literal properties in case of grid row action and grid
				// button action.
				if(isRunTime)
				{
					// At runtime the parameter is registered under paramName, as in assembly, and
					// only when the property's current string value is non-empty.
					if(actionRequest != null && paramName != null && !paramName.equals("") && !"".equals(
							tools.getProperty(sCfgProp).getStringValue()))
					{
						actionRequest.registerClientParameter(paramName);
					}
				}
				else // assembler
				{
					if(actionRequestName != null && ! actionRequestName.equals("")
							&& paramName != null && !paramName.equals(""))
					{
						// Assembly emits the same non-empty check into the generated code, which
						// also registers under paramName.
						assembler.addCode(
								new StringBuilder().append("\n\t\t if( !(\"\".equals(tools.getProperty(\"").append(
										sCfgProp).append("\").getStringValue())) ){").toString());
						assembler.addCode(
								new StringBuilder().append("\n\t\t\t").append(actionRequestName).append(
										".registerClientParameter(\"").append(paramName).append("\"); }").toString());
					}
				}
			}
		}
		else
		{
			// string constant
			// if string constant, then remove the double quotes
			if(sCfgProp.length() > 0
					&& ((sCfgProp.trim().startsWith("\"") && sCfgProp.trim().endsWith(
							"\"")) || (sCfgProp.trim().startsWith("'") && sCfgProp.trim().endsWith(
									"'"))))
			{
				// Strips one pair of matching quotes after trimming. For example, "  'abc' "
				// becomes "abc", and a lone quote character becomes "".
				String sTrimmed = sCfgProp.trim();
				sCfgProp = sTrimmed.length() > 1 ? sTrimmed.substring(1, sTrimmed.length() - 1) : "";
			}
			
			// Empty constants, including a quoted "" after stripping, are never registered.
			if(bRegisterParam && !"".equals(sCfgProp))
			{
				if(isRunTime) // runtime
				{
					// At runtime a fixed parameter needs both a request object and a non-empty
					// paramName.
					if(actionRequest != null && paramName != null && !paramName.equals(
							""))
					{
						actionRequest.registerFixedParameter(paramName, sCfgProp);
					}
				}
				else
				{
					if(actionRequestName != null && !actionRequestName.equals("")
							&& paramName != null && !paramName.equals(""))
					{
						assembler.addCode(
								new StringBuilder().append("\n\t\t").append(actionRequestName).append(
										".registerFixedParameter(\"").append(paramName).append("\",\"").append(
												sCfgProp).append("\");").toString());
					}
				}
			}
			
			if(bURLencode)
			{
				try
				{
					// Encodes as form data. For example, "a b&c" becomes "a+b%26c". If encoding
					// fails, the error is logged and the unencoded value is kept.
					String sValue = java.net.URLEncoder.encode(sCfgProp, "UTF-8");
					sCfgProp = sValue;
				}
				catch(UnsupportedEncodingException e)
				{
					oLog.error(
							"Encoding format not supported : " + e.getMessage());
				}
				// The encoded constant is always handed to pzActionAppendConstant with the
				// assembler. toAppendToObj and strToAppendTo are not used on this path.
				pega_uiengine_pzcontrol.pzActionAppendConstant(sCfgProp,
						assembler);
			}
			else
			{
				if(isRunTime) // runtime
				{
					if(toAppendToObj != null)
					{
						((StringBuffer)toAppendToObj).append(sCfgProp); // string constant
					}
					else
					{
						// At runtime the constant goes through appendFormatted; the assembled
						// counterpart below uses StreamBuilder.FMT_NORMAL.
						sbTools.appendFormatted(sCfgProp, (byte) 1);
					}
				}
				else
				{
					if(toAppendToObj != null)
					{
						assembler.addCode(
								new StringBuilder().append("\n\t\t").append(strToAppendTo).append(
										".append(\"").append(sCfgProp).append("\");").toString());
					}
					else
					{
						assembler.addCode(
								new StringBuilder().append("\n\t\t").append("tools.appendFormatted(\"").append(
										sCfgProp).append("\",StreamBuilder.FMT_NORMAL);").toString());
					}
				}
			}
		}
	}
	
	/**
	 * Gets meta data information.
	 * 
	 * @return String[]
	 */
	private final static String[] pzMetadataString =
			new String[]{ "pzActionAppendValue", // rule name
					"RULE-UTILITY-FUNCTION PZCONTROL PZACTIONAPPENDVALUE--(STRING,CLI5436799337856473D715B7B3B9FDA861 #20190320T065455.546 GMT", // rule key and save time
					"08-03-01", // ruleset version
					"20190320T065455.546 GMT", // save time
					"Pega-UIEngine", // ruleset name
					"Final" // availability
			};
	
	/**
	 * Gets comparable information on build that generated code originates from.
	 * 
	 * @return String[]
	 */
	public final String[] pzGetMetaData()
	{
		// Returns the shared static array itself, so callers see the same instance every time.
		return(pzMetadataString);
	}
	
	/**
	 * Supplies RuleSet context needed to construct a requestor for lazy resolution
	 * of this rule.
	 * 
	 * @return String[]
	 */
	public static String[] getRuleSetForUnqualifiedVersion()
	{
		// Returns the ruleset name (index 4) and the ruleset version (index 2), in that order.
		return(new String[]{ pzMetadataString[4], pzMetadataString[2]
		});
	}
	
	/**
	 * Calls isLiteral on pega_rules_string through a call site that is linked on first use and
	 * cached in cell 0.
	 */
	private static boolean isLiteralCall(String arg)
	{
		// A null cell means the call site is not linked yet. Concurrent first calls may each try
		// to link, but keep keeps only the first result.
		CallSiteLinkage hdl0 = (CallSiteLinkage.linkageCells.get(0));
		if(hdl0 == null)
		{
			try
			{
				hdl0 =
						CallSiteLinkage.keep(0, CallSiteLinkage.bootstrapCallSite(
								bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(),
								"isLiteral", isLiteralType(), "pega_rules_string",
								"isLiteral--(String)"), null);
			}
			catch(LinkageError error)
			{
				// A linking failure is cached as well, so later calls rethrow the same error
				// instead of linking again.
				hdl0 = CallSiteLinkage.keep(0, null, error);
			}
		}
		
		try
		{
			java.lang.invoke.MethodHandle mt0 = ((java.lang.invoke.CallSite)hdl0.get()).getTarget();
			// invokeExact needs the static type boolean(String) to match the call-site target
			// exactly. bootstrapCallSite checks this when linking.
			return((boolean)mt0.invokeExact(arg));
		}
		catch(Throwable t)
		{
			// pass rethrows the original throwable unchanged, including checked exceptions. The
			// throw keyword only satisfies the compiler.
			throw(CallSiteLinkage.pass(t));
		}
	}
	
	/**
	 * Handle to IdyLibraryCallLinkageHandler.linkFunction, cached in cell 1 and shared by every
	 * call site in this class.
	 */
	private static java.lang.invoke.MethodHandle bootstrapHandle()
	{
		CallSiteLinkage hdlSB = (CallSiteLinkage.linkageCells.get(1));
		if(hdlSB == null)
		{
			try
			{
				hdlSB =
						CallSiteLinkage.keep(1,
								java.lang.invoke.MethodHandles.lookup().findStatic(
										IdyLibraryCallLinkageHandler.class, "linkFunction",
										linkFunctionType()), null);
			}
			catch(ReflectiveOperationException error)
			{
				// Reflective lookup failures are turned into the matching LinkageError, so they
				// are cached like any other linking error.
				hdlSB = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
			}
			catch(LinkageError error)
			{
				hdlSB = CallSiteLinkage.keep(1, null, error);
			}
		}
		return((java.lang.invoke.MethodHandle)hdlSB.get());
	}
	
	/**
	 * Bootstrap signature: CallSite(Lookup, String, MethodType, Object[]).
	 */
	private static java.lang.invoke.MethodType linkFunctionType()
	{
		Class<?>[] parameterTypes = new Class<?>[4];
		parameterTypes[0] = java.lang.invoke.MethodHandles.Lookup.class;
		parameterTypes[1] = java.lang.String.class;
		parameterTypes[2] = java.lang.invoke.MethodType.class;
		parameterTypes[3] = java.lang.Object[].class;
		return(java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class,
				parameterTypes));
	}
	
	private static java.lang.invoke.MethodType isLiteralType()
	{
		Class<?>[] parameterTypes = new Class<?>[1];
		parameterTypes[0] = java.lang.String.class;
		return(java.lang.invoke.MethodType.methodType(boolean.class, parameterTypes));
	}
	
	/**
	 * Calls pzURLEncodeString through the call site cached in cell 2.
	 */
	private static String urlEncodeCall(String arg)
	{
		CallSiteLinkage hdl2 = (CallSiteLinkage.linkageCells.get(2));
		if(hdl2 == null)
		{
			try
			{
				hdl2 =
						CallSiteLinkage.keep(2, CallSiteLinkage.bootstrapCallSite(
								bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(),
								"pzURLEncodeString", stringToStringType(),
								"pega_uiengine_pzcontrol", "pzURLEncodeString--(String)"), null);
			}
			catch(LinkageError error)
			{
				hdl2 = CallSiteLinkage.keep(2, null, error);
			}
		}
		
		try
		{
			java.lang.invoke.MethodHandle mt2 = ((java.lang.invoke.CallSite)hdl2.get()).getTarget();
			return((String)mt2.invokeExact(arg));
		}
		catch(Throwable t)
		{
			throw(CallSiteLinkage.pass(t));
		}
	}
	
	private static java.lang.invoke.MethodType stringToStringType()
	{
		Class<?>[] parameterTypes = new Class<?>[1];
		parameterTypes[0] = java.lang.String.class;
		return(java.lang.invoke.MethodType.methodType(java.lang.String.class,
				parameterTypes));
	}
	
	/**
	 * Calls pzURLEncodeString through cell 3, which is linked separately from cell 2.
	 */
	private static String urlEncodeFormattedCall(String arg)
	{
		CallSiteLinkage hdl3 = (CallSiteLinkage.linkageCells.get(3));
		if(hdl3 == null)
		{
			try
			{
				hdl3 =
						CallSiteLinkage.keep(3, CallSiteLinkage.bootstrapCallSite(
								bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(),
								"pzURLEncodeString", stringToStringType(),
								"pega_uiengine_pzcontrol", "pzURLEncodeString--(String)"), null);
			}
			catch(LinkageError error)
			{
				hdl3 = CallSiteLinkage.keep(3, null, error);
			}
		}
		
		try
		{
			java.lang.invoke.MethodHandle mt3 = ((java.lang.invoke.CallSite)hdl3.get()).getTarget();
			return((String)mt3.invokeExact(arg));
		}
		catch(Throwable t)
		{
			throw(CallSiteLinkage.pass(t));
		}
	}
	
	/**
	 * Holds a linked value or the LinkageError from linking it. There are four cells: 0 isLiteral,
	 * 1 bootstrap handle, 2 and 3 URL encoding.
	 */
	private final static class CallSiteLinkage
	{
		final Object value;
		final LinkageError error;
		static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLinkage> linkageCells =
				new java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLinkage>(4);
		
		CallSiteLinkage(Object newValue, LinkageError e)
		{
			value = newValue;
			error = e;
		}
		
		static CallSiteLinkage keep(int idx, Object newValue, LinkageError e)
		{
			final CallSiteLinkage cl = new CallSiteLinkage(newValue, e);
			// The first writer wins. A later, different result for the same index is discarded,
			// and every caller gets the stored one.
			linkageCells.compareAndSet(idx, null, cl);
			return(linkageCells.get(idx));
		}
		
		/**
		 * A cached error is thrown on every access, so a failed link stays failed for the life of
		 * the class.
		 */
		Object get()
		{
			if(error != null)
			{
				throw(error);
			}
			return(value);
		}
		
		static Object bootstrapCallSite(java.lang.invoke.MethodHandle bootstrap,
				Object... args)
		{
			try
			{
				final Object bsmObject = bootstrap.invokeWithArguments(args);
				// args[2] is the expected MethodType. The bootstrap must return a CallSite whose
				// target has exactly that type.
				if(!(bsmObject instanceof java.lang.invoke.CallSite))
				{
					throw(new ClassCastException());
				}
				final java.lang.invoke.MethodType targetType =
						((java.lang.invoke.CallSite)bsmObject).getTarget().type();
				if(!targetType.equals(args[2]))
				{
					throw(new java.lang.invoke.WrongMethodTypeException());
				}
				return(bsmObject);
			}
			catch(Error error)
			{
				throw(error);
			}
			catch(Throwable t)
			{
				throw(new BootstrapMethodError(t));
			}
		}
		
		static Object constant(java.lang.invoke.MethodHandle bootstrap,
				Object... args)
		{
			try
			{
				if(bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(
						0) != java.lang.invoke.MethodHandles.Lookup.class)
				{
					throw(new BootstrapMethodError());
				}
				return(java.lang.invoke.MethodHandles.identity((Class)args[2]).invoke(
						bootstrap.invokeWithArguments(args)));
			}
			catch(Error error)
			{
				throw(error);
			}
			catch(Throwable t)
			{
				throw(new BootstrapMethodError(t));
			}
		}
		
		/**
		 * Prefers a LinkageError cause. Otherwise it maps the exception type to the matching
		 * error, falling back to IncompatibleClassChangeError.
		 */
		static LinkageError failure(ReflectiveOperationException e)
		{
			if(e.getCause() instanceof LinkageError)
			{
				return(((LinkageError)e.getCause()));
			}
			LinkageError le = new IncompatibleClassChangeError(e.getMessage());
			if(e instanceof IllegalAccessException)
			{
				le = new IllegalAccessError(e.getMessage());
			}
			if(e instanceof NoSuchMethodException)
			{
				le = new NoSuchMethodError(e.getMessage());
			}
			if(e instanceof NoSuchFieldException)
			{
				le = new NoSuchFieldError(e.getMessage());
			}
			le.initCause(e.getCause() == null ? e : e.getCause());
			return(le);
		}
		
		/**
		 * Generic rethrow: T is inferred as unchecked, so checked throwables escape without being
		 * declared.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable t)
		throws T
		{
			throw(((T)t));
		}
	}
}
