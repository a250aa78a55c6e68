/*
 * Renders a one-line alert message saying that server generation time for a request exceeded its
 * threshold, naming the request with a "correlation" string built from the clipboard page
 * pyWorkPage.FirstAlertDetails. If there are anomalous statistics, or in preview mode, it then
 * lists the names in pyWorkPage.AnomalousStatNames. The cast `aContext` held in the tools, pega
 * and mStreamResponse fields is bound by cleanForReuse, which the constructor calls first. execute
 * builds the JSP page context, swaps in this rule's key, base class, property definitions and
 * stream properties, and runs performStream between streamProlog and streamEpilog. It then
 * restores the swapped values and releases the page context and request even when rendering fails.
 */
package com.belvarex.generated.html;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.tagext.Tag;

public class ra_stream_interactiontimeobservation_bf26014458f29e212c96b303d11349c6 extends com.lanritec.belvarex.priv.runtime.jsp.StreamBuilderBase implements com.lanritec.belvarex.pub.runtime.StreamBuilder, com.lanritec.belvarex.pub.runtime.FUASupport, com.lanritec.belvarex.pub.runtime.FUAReusable, com.lanritec.belvarex.pub.runtime.WebAllowable
{
	
	/**
	 * Logger used only by execute's catch block, which records the section message together with
	 * the throwable before wrapping it.
	 */
	private static final com.lanritec.belvarex.priv.LogHelper oLog = new com.lanritec.belvarex.priv.LogHelper("Rule_Obj_HTML.InteractionTimeObservation.PegaAES_Work_Action_InteractionTime.Stream");
	
	/**
	 * Stream properties that were current before this stream installed its own. Null means they
	 * have not been captured yet; cleanForReuse resets the field to null so the next run captures
	 * them again.
	 */
	private java.util.Map mParentStreamProperties = null;
	/**
	 * Key of the rule now rendering. execute saves the previous key, sets this rule's key for the
	 * duration of the stream and restores the saved key in its inner finally block.
	 */
	protected java.lang.String pz_CurrentRuleKey;
	private com.lanritec.belvarex.pub.runtime.IControlRuntimeUtilities controlRuntimeUtilities = null;
	
	/**
	 * cleanForReuse must run first because it assigns `tools`, which the next line reads to get
	 * the control utilities; swapping the two lines would dereference an unset field.
	 */
	public ra_stream_interactiontimeobservation_bf26014458f29e212c96b303d11349c6(com.lanritec.belvarex.priv.PegaAPI aContext)
	{
		cleanForReuse(aContext);
		this.controlRuntimeUtilities = tools.getControlUtilities();
	}
	
	public boolean isAllowedInWeb() { return true; }
	
	private static java.lang.String pxUniqueStreamHash = "717d50fed6b144aacf04b29cb3262d352f7c3bc4";
	private boolean pxIsNonTemplateStream = false;
	/**
	 * Reset to zero at the start of every execute call.
	 */
	private char previousTemplatingStatus = 0;
	
	/**
	 * Runs one rendering pass. It sets up the page context and response, saves and replaces
	 * per-stream response state, lets streamProlog decide whether to render, and always undoes its
	 * changes in two nested finally blocks. The inner block restores the stream state; the outer
	 * block finishes the stream and hands back the page context and request.
	 */
	public void execute()
	{
		previousTemplatingStatus = 0;
		pzAuto.beginStream(pega);
		initRequiredPages();
		
		// The page context wraps mStreamResponse, so `out` and the tag handlers write into this
		// stream's response. The context is released in the outer finally block.
		pageContext = pega.getJSPFactory().getPageContext(mHttpServlet, request, mStreamResponse, null, true, 0, true);
		application = pageContext.getServletContext();
		out = pageContext.getOut();
		session = pageContext.getSession();
		
		mStreamResponse.setContentType("text/html;charset=UTF-8");
		
		try
		{
			// The previous rule key, JSP base class and property definitions are kept in locals so
			// the inner finally block can put them back even if rendering throws.
			java.lang.String previousRuleKey = pz_CurrentRuleKey;
			pz_CurrentRuleKey = "RULE-OBJ-HTML PEGAAES-WORK-ACTION-INTERACTIONTIME INTERACTIONTIMEOBSERVATION #20210617T022635.042 GMT";
			java.lang.String previousClass = mStreamResponse.getJspBaseClass();
			mStreamResponse.setJspBaseClass("Rule-Obj-HTML");
			java.util.Map previousPropDefs = mStreamResponse.getPropertyDefinitions();
			mStreamResponse.setPropertyDefinitions(propDefinitions);
			
			// The parent properties are fetched once per reuse cycle. A null result is replaced by
			// an empty map, so the field never holds null after this block.
			if (mParentStreamProperties == null)
			{
				mParentStreamProperties = pega.getStreamProperties();
				if (mParentStreamProperties == null)
				{
					mParentStreamProperties = java.util.Collections.EMPTY_MAP;
				}
			}
			
			// Installs the static streamProperties map, which every instance of this class shares
			// and which the static initializer fills once.
			pega.setStreamProperties(streamProperties);			
			
			try
			{
				// If streamProlog returns false, nothing is rendered, but streamEpilog still runs
				// in the finally block below.
				boolean dispatch = pega.streamProlog(traceInfo);
				if (dispatch)
				{
					// performStream runs only when no invoked method took over the dispatch.
					if (pzDispatchToInvokedMethod() == false)
					{
						performStream();
					}
				}
			}
			catch (Throwable thr)
			{
				// Any failure, including Error, is logged and rethrown as a PRRuntimeException
				// that carries the section message. After the inner finally block runs, the outer
				// catch passes that exception to handleError.
				oLog.error(pzAuto.getException().getSectionMsg(), thr);
				throw new com.lanritec.belvarex.pub.PRRuntimeException(pzAuto.getException().getSectionMsg() + " : " + thr.getMessage(), thr);
				
			}
			finally
			{
				// Restoring here, before streamEpilog, means the epilog sees the state that was in
				// place before this stream started.
				mStreamResponse.setPropertyDefinitions(previousPropDefs);
				mStreamResponse.setJspBaseClass(previousClass);
				pz_CurrentRuleKey = previousRuleKey;
				pega.streamEpilog(traceInfo, false);
			}
		}
		catch (java.lang.Throwable ex)
		{
			handleError(ex);
		}
		finally
		{
			// Runs on success and on failure. Releasing the page context is skipped when the JSP
			// factory is null, but the request is returned in both cases.
			pzAuto.finishStream();
			if (pega.getJSPFactory() != null)
				pega.getJSPFactory().releasePageContext(pageContext);
			pega.returnHTTPServletRequest(request);
		}
	}
	
	public void fuaInit()
	{
	}
	public void fuaDestroy()
	{
	}
	
	/**
	 * Names of the rules this stream reports as used, returned as the same static array on every
	 * call.
	 */
	private static final java.lang.String[] oDependencies = { "Rule-Obj-HTML:INTERACTIONTIMEOBSERVATION", "Rule-Obj-Activity:PZASSEMBLEPREPROCESS"};
	public java.lang.String[] getUsedRules() { return oDependencies; }
	
	/**
	 * Static dependency descriptors returned by getDependentRuleInfos; one entry for each name
	 * listed in oDependencies.
	 */
	private static final com.lanritec.belvarex.priv.generator.DependentRuleInfo[] oDependentRuleInfos = {
		new com.lanritec.belvarex.priv.generator.DependentRuleInfo("INTERACTIONTIMEOBSERVATION", "Rule-Obj-HTML", "PEGAAES-WORK-ACTION-INTERACTIONTIME", false, "", "PegaAES", "09-01-01", "RULE-OBJ-HTML PEGAAES-WORK-ACTION-INTERACTIONTIME INTERACTIONTIMEOBSERVATION #20210617T022635.042 GMT", "!INTERACTIONTIMEOBSERVATION", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE", 646762951), 
		new com.lanritec.belvarex.priv.generator.DependentRuleInfo("PZASSEMBLEPREPROCESS", "Rule-Obj-Activity", "RULE-OBJ-HTML", true, "Rule-Obj-HTML", "Pega-UIEngine", "08-01-01", "RULE-OBJ-ACTIVITY RULE-OBJ-HTML PZASSEMBLEPREPROCESS #20180713T133312.569 GMT", "!PZASSEMBLEPREPROCESS", true, false, "ABSOLUTE_IS_NOT_PRIMARY", 1)
		
	};
	public com.lanritec.belvarex.priv.generator.DependentRuleInfo[] getDependentRuleInfos()
	{
		return oDependentRuleInfos;
	}
	
	/**
	 * Returns a constant content hash; the value is fixed for the class and does not depend on any
	 * runtime state.
	 */
	public static java.lang.String getFUAContentHash()
	{
		return "49961fe89ddb9300b8a539736568c2ae";
		
	}
	
	public java.lang.String getDefinitionAppliesToClass() { return "PegaAES-Work-Action-InteractionTime"; }
	public java.lang.String getAspect() { return "Stream"; }
	
	/**
	 * Renders the named reference through a ReferenceTag taken from the shared handler pool, using
	 * the pageContext field and the current mParentTag as parent. It returns true only when
	 * doEndTag answers SKIP_PAGE, and the caller must then stop rendering. The tag goes back to
	 * the pool only in the other case.
	 */
	private boolean writeReference(javax.servlet.jsp.PageContext context, java.lang.String name) throws java.lang.Throwable
	{
		com.lanritec.belvarex.jsptags.ReferenceTag referenceTag = (com.lanritec.belvarex.jsptags.ReferenceTag)com.lanritec.belvarex.priv.runtime.jsp.JSPTagHandlerPool.getInstance().get(com.lanritec.belvarex.jsptags.ReferenceTag.class);
		referenceTag.setPageContext(pageContext);
		referenceTag.setParent(mParentTag);
		referenceTag.setName(name);
		referenceTag.doStartTag();
		int result = referenceTag.doEndTag();
		if (result != javax.servlet.jsp.tagext.BodyTag.SKIP_PAGE)
			com.lanritec.belvarex.priv.runtime.jsp.JSPTagHandlerPool.getInstance().reuse(referenceTag);
		else
			return true;
		return false;
	}
	
	/**
	 * Escapes the five HTML-significant characters and copies every other character unchanged;
	 * null gives "". For example, `a<b & "c"` becomes `a&lt;b &amp; &quot;c&quot;`. The builder
	 * starts at the input length and grows as entities are added.
	 */
	private static java.lang.String encodeHtml(java.lang.String text)
	{
		if (text == null) return "";
		java.lang.StringBuilder sb = new java.lang.StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Writes the alert text: a fixed prefix, the HTML-encoded correlation string, a fixed suffix,
	 * and optionally the list of anomalous statistic names. The correlation is built from the
	 * ParameterPage values, or from LastInput and FirstActivity when those values give nothing. It
	 * then gets a class prefix and has every "=" turned into ": ".
	 */
	private void performStream() throws java.lang.Throwable
	{
		tools.appendString("HTTP generation time on server for ");
		com.lanritec.belvarex.pub.clipboard.ClipboardPage pyWorkPage = tools.findPage("pyWorkPage");
		com.lanritec.belvarex.pub.clipboard.ClipboardProperty anomalousStatNames = pyWorkPage.getProperty("AnomalousStatNames");
		// Decides, together with preview mode, whether the anomalous-statistics sentence is
		// written at the end.
		boolean hasAnomalies = anomalousStatNames.size() > 0;
		com.lanritec.belvarex.pub.clipboard.ClipboardPage myStepPage = tools.findPage("pyWorkPage.FirstAlertDetails");
		java.lang.String firstActivity = myStepPage.getString("FirstActivity");
		java.lang.String lastInput = myStepPage.getString("LastInput");
		java.lang.String lineData = myStepPage.getString("Line");
		java.lang.String LastStep = myStepPage.getProperty("LastStep").getStringValue();
		java.lang.String primaryPageClass = myStepPage.getProperty("PrimaryPageClass").getStringValue();
		// getIfPresent may return null; the check below then leaves correlation as "Unknown" and
		// falls through to the LastInput and FirstActivity fallback.
		com.lanritec.belvarex.pub.clipboard.ClipboardProperty paramPage = myStepPage.getIfPresent("ParameterPage");
		java.lang.String primaryPageClassParam = "";
		java.lang.String className = "";
		java.lang.String action = "";
		java.lang.String correlation = "Unknown";
		int pos1 = -1;
		int pos2 = -1;
		int pos3 = -1;
		// When the parameter page exists and the value read by getPropertyValue(1) is not "NA",
		// correlation is cleared and each parameter value is scanned.
		if ((paramPage != null) && (!"NA".equals(paramPage.getPropertyValue(1).getStringValue())))
		{
			correlation = "";
			java.util.Iterator itr = paramPage.iterator();
			while (itr.hasNext())
			{
				com.lanritec.belvarex.pub.clipboard.ClipboardProperty prop = (com.lanritec.belvarex.pub.clipboard.ClipboardProperty) itr.next();
				java.lang.String paramValue = prop.getStringValue();
				
				// Each value is matched against the keys in a fixed order, and only the first key
				// found is used. primaryPageClass, action and className capture just the text
				// after the key into their own variables. Every other key appends the key and the
				// rest of the value plus ", " to correlation; for example, "harnessName=Perform"
				// adds "harnessName=Perform, ".
				pos1 = paramValue.indexOf("primaryPageClass=");
				if (pos1 > -1)
				{
					// 17 is the length of "primaryPageClass=", so only the text after it is kept.
					primaryPageClassParam = paramValue.substring(pos1 + 17);
				}
				else
				{
					pos1 = paramValue.indexOf("action=");
					if (pos1 > -1)
					{
						// 7 is the length of "action=". A later value with the same key overwrites
						// this one.
						action = paramValue.substring(pos1 + 7);
					}
					else
					{
						pos1 = paramValue.indexOf("harnessName=");
						if (pos1 > -1)
						{
							correlation = correlation + paramValue.substring(pos1) + ", ";
						}
						else
						{
							pos1 = paramValue.indexOf("StreamName=");
							if (pos1 > -1)
							{
								correlation = correlation + paramValue.substring(pos1) + ", ";
							}
							else
							{
								pos1 = paramValue.indexOf("ViewClass=");
								if (pos1 > -1)
								{
									correlation = correlation + paramValue.substring(pos1) + ", ";
								}
								else
								{
									pos1 = paramValue.indexOf("ViewPurpose=");
									if (pos1 > -1)
									{
										correlation = correlation + paramValue.substring(pos1) + ", ";
									}
									else
									{
										pos1 = paramValue.indexOf("ViewOwner=");
										if (pos1 > -1)
										{
											correlation = correlation + paramValue.substring(pos1) + ", ";
										}
										else
										{
											pos1 = paramValue.indexOf("objClass=");
											if (pos1 > -1)
											{
												correlation = correlation + paramValue.substring(pos1) + ", ";
											}
											else
											{
												pos1 = paramValue.indexOf("ActivityClassToExecute=");
												if (pos1 > -1)
												{
													correlation = correlation + paramValue.substring(pos1) + ", ";
												}
												else
												{
													pos1 = paramValue.indexOf("ActivityNameToExecute=");
													if (pos1 > -1)
													{
														correlation = correlation + paramValue.substring(pos1) + ", ";
													}
													else
													{
														pos1 = paramValue.indexOf("TaskStatus=");
														if (pos1 > -1)
														{
															correlation = correlation + paramValue.substring(pos1) + ", ";
														}
														else
														{
															pos1 = paramValue.indexOf("FlowClass=");
															if (pos1 > -1)
															{
																correlation = correlation + paramValue.substring(pos1) + ", ";
															}
															else
															{
																pos1 = paramValue.indexOf("FlowType=");
																if (pos1 > -1)
																{
																	correlation = correlation + paramValue.substring(pos1) + ", ";
																}
																else
																{
																	pos1 = paramValue.indexOf("flowType=");
																	if (pos1 > -1)
																	{
																		correlation = correlation + paramValue.substring(pos1) + ", ";
																	}
																	else
																	{
																		pos1 = paramValue.indexOf("CustomActivityName=");
																		if (pos1 > -1)
																		{
																			correlation = correlation + paramValue.substring(pos1) + ", ";
																		}
																		else
																		{
																			pos1 = paramValue.indexOf("CustomActivityClassName=");
																			if (pos1 > -1)
																			{
																				correlation = correlation + paramValue.substring(pos1) + ", ";
																			}
																			else
																			{
																				pos1 = paramValue.indexOf("actionName=");
																				if (pos1 > -1)
																				{
																					correlation = correlation + paramValue.substring(pos1) + ", ";
																				}
																				else
																				{
																					pos1 = paramValue.indexOf("productName=");
																					if (pos1 > -1)
																					{
																						correlation = correlation + paramValue.substring(pos1) + ", ";
																					}
																					else
																					{
																						pos1 = paramValue.indexOf("productVersion=");
																						if (pos1 > -1)
																						{
																							correlation = correlation + paramValue.substring(pos1) + ", ";
																						}
																						else
																						{
																							pos1 = paramValue.indexOf("portal=");
																							if (pos1 > -1)
																							{
																								correlation = correlation + paramValue.substring(pos1) + ", ";
																							}
																							else
																							{
																								pos1 = paramValue.indexOf("pyAction=");
																								if (pos1 > -1)
																								{
																									correlation = correlation + paramValue.substring(pos1) + ", ";
																								}
																								else
																								{
																									// "pyClassName=" is tested before "className="
																									// because the latter also occurs inside it; in this
																									// order a pyClassName value goes to correlation and
																									// is not captured as className.
																									pos1 = paramValue.indexOf("pyClassName=");
																									if (pos1 > -1)
																									{
																										correlation = correlation + paramValue.substring(pos1) + ", ";
																									}
																									else
																									{
																										pos1 = paramValue.indexOf("className=");
																										if (pos1 > -1)
																										{
																											// 10 is the length of "className=".
																											className = paramValue.substring(pos1 + 10);
																										}
																										else if ((LastStep.contains("PXRUNSHORTCUT")) || (LastStep.contains("PZDRILLDOWNREPORT")))
																										{
																											pos1 = paramValue.indexOf("InsKey=");
																											if (pos1 > -1)
																											{
																												correlation = correlation + paramValue.substring(pos1) + ", ";
																											}
																										}
																									}
																								}
																							}
																						}
																					}
																				}
																			}
																		}
																	}
																}
															}
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		// Drops the trailing ", " (two characters) left by the last appended pair. If nothing was
		// appended, or the parameter page was skipped, correlation is derived from LastInput or
		// FirstActivity instead.
		if ((!correlation.equals("")) && (!correlation.equals("Unknown")))
		{
			correlation = correlation.substring(0, correlation.length() - 2);
		}
		else
		{
			// The first "." in LastInput wins over its first "=", and both win over the first ":"
			// in FirstActivity. For example, LastInput "Work.doUIAction" gives "LastInput:
			// doUIAction". If none of the three is found, correlation stays "" or "Unknown".
			pos1 = lastInput.indexOf(".");
			pos2 = lastInput.indexOf("=");
			pos3 = firstActivity.indexOf(":");
			if (pos1 > -1)
			{
				correlation = "LastInput: " + lastInput.substring(pos1 + 1);
			}
			else if (pos2 > -1)
			{
				correlation = "LastInput: " + lastInput.substring(pos2 + 1);
			}
			else if (pos3 > -1)
			{
				correlation = "FirstActivity: " + firstActivity.substring(pos3 + 1);
			}
		}
		// A UI action is reported by its captured action parameter, so "LastInput: doUIAction"
		// with action "Save" becomes "Action: Save".
		if (correlation.equals("LastInput: doUIAction"))
		{
			correlation = "Action: " + action;
		}
		// When the whole correlation equals this word, ignoring case, the text of Line up to the
		// "]" that follows "Class [" is appended.
		if (correlation.equalsIgnoreCase("openByhandleDD"))
		{
			pos1 = lineData.indexOf("Class [");
			if (pos1 > -1)
			{
				pos2 = lineData.indexOf("]", pos1);
				correlation = correlation + ", " + lineData.substring(0, pos2);
			}
		}
		// Appends the bracketed Class and TaskStatus values found in Line; 7 and 12 are the
		// lengths of "Class [" and "TaskStatus [". For example, "... Class [A] TaskStatus [Done]"
		// adds ", A, Done".
		if (correlation.equalsIgnoreCase("FinishAssignment"))
		{
			pos1 = lineData.indexOf("Class [");
			if (pos1 > -1)
			{
				pos2 = lineData.indexOf("]", pos1);
				correlation = correlation + ", " + lineData.substring(pos1 + 7, pos2);
			}
			pos1 = lineData.indexOf("TaskStatus [");
			if (pos1 > -1)
			{
				pos2 = lineData.indexOf("]", pos1);
				correlation = correlation + ", " + lineData.substring(pos1 + 12, pos2);
			}
		}
		// At most one prefix is added, in priority order: the PrimaryPageClass property unless it
		// is "NA", then the primaryPageClass parameter, then the className parameter.
		if (!primaryPageClass.equals("NA"))
		{
			correlation = "PrimaryPageClass: " + primaryPageClass + ", " + correlation;
		}
		else if (!primaryPageClassParam.equals(""))
		{
			correlation = "PrimaryPageClass: " + primaryPageClassParam + ", " + correlation;
		}
		else if (!className.equals(""))
		{
			correlation = "ClassName: " + className + ", " + correlation;
		}
		// Runs after the prefixes are added, so every "key=value" pair reads "key: value"; "=" has
		// no special meaning as a regular expression.
		correlation = correlation.replaceAll("=", ": ");
		// Escaped because the text comes from clipboard values.
		out.print(encodeHtml(correlation));
		tools.appendString(" exceeded threshold.\n\n");
		// In preview mode the statistics sentence is written even when AnomalousStatNames is
		// empty.
		if ((pega.isPreviewMode()) || (hasAnomalies))
		{
			tools.appendString(" The alerts for this activity had PAL statistics (");
			boolean isFirst = true;
			com.lanritec.belvarex.jsptags.ForEachTag forEachTag = (com.lanritec.belvarex.jsptags.ForEachTag)com.lanritec.belvarex.priv.runtime.jsp.JSPTagHandlerPool.getInstance().get(com.lanritec.belvarex.jsptags.ForEachTag.class);
			forEachTag.setPageContext(pageContext);
			forEachTag.setParent(mParentTag);
			forEachTag.setName("pyWorkPage.AnomalousStatNames");
			// Follows the JSP body-tag protocol. SKIP_BODY skips the loop. Any result other than
			// EVAL_BODY_INCLUDE gets a pushed BodyContent buffer, which is popped after the loop
			// so that `out` points at the outer writer again.
			int evalResult = forEachTag.doStartTag();
			int evalDoAfterBody;
			if (evalResult != Tag.SKIP_BODY)
			{
				if (evalResult != Tag.EVAL_BODY_INCLUDE)
				{
					javax.servlet.jsp.tagext.BodyContent bodyContent =pageContext.pushBody();
					out = bodyContent;
					forEachTag.setBodyContent(bodyContent);
					forEachTag.doInitBody();
				}
				do
				{
					// While the body runs, the loop tag becomes the parent of the reference tag
					// written inside it. The previous parent is restored before doAfterBody
					// decides whether to repeat.
					javax.servlet.jsp.tagext.Tag previousParentTag = mParentTag;
					mParentTag = forEachTag;
					
					// The separator goes before every item except the first, so names A and B give
					// "(A,B)". In preview mode it also goes before the first item, giving
					// "(,A,B)".
					if ((pega.isPreviewMode()) || (!isFirst))
					{
						tools.appendString(",");
					}
					// A SKIP_PAGE from the reference tag ends performStream at once, without the
					// closing text.
					if (writeReference(pageContext, "$this-value")) return;
					
					isFirst = false;
					
					mParentTag = previousParentTag;
					evalDoAfterBody = forEachTag.doAfterBody();
				}
				while (evalDoAfterBody == javax.servlet.jsp.tagext.IterationTag.EVAL_BODY_AGAIN);
				
				if (evalResult != Tag.EVAL_BODY_INCLUDE) out =pageContext.popBody();
			}
			// The tag goes back to the pool unless doEndTag answers SKIP_PAGE; in that case the
			// method returns before writing the closing sentence.
			int result = forEachTag.doEndTag();
			if (result != javax.servlet.jsp.tagext.BodyTag.SKIP_PAGE)
				com.lanritec.belvarex.priv.runtime.jsp.JSPTagHandlerPool.getInstance().reuse(forEachTag);
			else return;
			
			tools.appendString(") whose average value(s) exceeded certain threshold(s).");
		}
	}
	
	/**
	 * Always null; execute installs it on the response as the property definitions for this
	 * stream.
	 */
	private static final java.util.Map propDefinitions;	
	private static final java.util.Map streamProperties = new java.util.HashMap();
	/**
	 * Shared trace descriptor passed to streamProlog and streamEpilog and returned by
	 * getTraceInfoForUnqualifiedVersion.
	 */
	private static final com.lanritec.belvarex.priv.tracer.RuleTraceInfo traceInfo =
	new com.lanritec.belvarex.priv.tracer.RuleTraceInfo("RULE-OBJ-HTML PEGAAES-WORK-ACTION-INTERACTIONTIME INTERACTIONTIMEOBSERVATION #20210617T022635.042 GMT", "PegaAES-Work-Action-InteractionTime InteractionTimeObservation", "PegaAES", "09-01-01", "20210617T022635.042 GMT");
	static
	{
		propDefinitions = null;
		
		streamProperties.put("pyRuleAvailable", "Yes");
		streamProperties.put("pyCircumstanceDateProp", "");
		streamProperties.put("pyCircumstanceVal", "");
		streamProperties.put("pyMethodStatus", "");
		streamProperties.put("pyClassName", "PegaAES-Work-Action-InteractionTime");
		streamProperties.put("pyCircumstanceProp", "");
		streamProperties.put("pzInsKey", "RULE-OBJ-HTML PEGAAES-WORK-ACTION-INTERACTIONTIME INTERACTIONTIMEOBSERVATION #20210617T022635.042 GMT");
		streamProperties.put("pxObjClass", "Rule-Obj-HTML");
		streamProperties.put("pyCircumstanceDate", "");
		streamProperties.put("pyRuleEnds", "");
		streamProperties.put("pyRuleStarts", "");
		streamProperties.put("pyJavaGenerateAPIVersion", "04-02");
		streamProperties.put("pyXMLType", "");
		streamProperties.put("pyRuleSet", "PegaAES");
		streamProperties.put("pyCorrType", "");
		streamProperties.put("pyStreamName", "InteractionTimeObservation");
		streamProperties.put("pyRuleSetVersion", "09-01-01");
	}
	
	public com.lanritec.belvarex.priv.tracer.RuleTraceInfo getTraceInfoForUnqualifiedVersion()
	{
		return traceInfo;
	}
	
	/**
	 * Builds a new two-element array on each call: index 0 holds the rule set name and index 1 its
	 * version, both read from traceInfo.
	 */
	public static java.lang.String[] getRuleSetForUnqualifiedVersion()
	{
		java.lang.String[] tmpSet = new java.lang.String[2];
		tmpSet[0] = traceInfo.getRuleSetName();
		tmpSet[1] = traceInfo.getRuleSetVersion();
		return tmpSet;
	}
	
	/**
	 * Rebinds this instance to a context. The same object is cast to the toolkit, the stream API
	 * and the JSP response, so it must implement all three. Per-run state is reset: parent tag,
	 * captured parent stream properties and current rule key. A null context leaves pzAuto, the
	 * servlet and the request null; controlRuntimeUtilities is set only by the constructor.
	 */
	public void cleanForReuse(com.lanritec.belvarex.priv.PegaAPI aContext)
	{
		tools = (com.lanritec.belvarex.pub.runtime.StreamBuilderToolKit) aContext;
		pega = (com.lanritec.belvarex.priv.runtime.PegaStreamAPI)aContext;
		if (pega != null)
			pzAuto = pega.getAutoStreamRuntime();
		else pzAuto = null;
		mParentTag = null;
		mStreamResponse = (com.lanritec.belvarex.priv.util.JSPResponse) tools;
		mHttpServlet = aContext==null?null:(HttpServlet) aContext.getHttpServlet();
		request = aContext==null?null:(HttpServletRequest) aContext.getHttpServletRequest();
		mParentStreamProperties = null;
		pz_CurrentRuleKey = null;
		
		if (pega != null)
		{
			// Registers the class name with setTrackMissingProperties; skipped when the context is
			// null.
			pega.setTrackMissingProperties("Rule-Obj-HTML");
		}
		
	}
	
}
