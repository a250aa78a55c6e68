/*
 * Emits the Java source for a flow shape whose task calls or spins off another flow, appending
 * text to the assembler it is given. Task_Flow08_01_01 finds the shape's page in the flow
 * definition by task name and picks a transition type. It writes the flowInterestPage declaration,
 * then pushes a step page for the target class while the parameters and the flow-type expression
 * are built. While editing, it opens the called flow rule and attaches any problems to the shape
 * as messages. It then writes a start trace, the LaunchFlow call, the end-trace variables and the
 * connector call. Library helpers run through call sites that are linked on first use and cached
 * in CallSiteLinkage.cells, one slot per helper.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.generator.CodeGenerator;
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
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Holds no instance state; every step is static, so invoke only adapts the Function call to
 * Task_Flow08_01_01.
 */
public class Task_Flow_080101_1702052216247368512 extends pega_processengine_flowfua implements Function
{
	/**
	 * Keyed to the parent class and used only to record the stack trace of unexpected errors
	 * during edit-time validation.
	 */
	private static final LogHelper oLog = new LogHelper(pega_processengine_flowfua.class);

	@Override
	public Object invoke(Object[] aArgs) throws Exception
	{
		 // Expects aArgs[0] as the assembler, aArgs[1] as the task name and aArgs[2] as an Integer
		 // circumstance count; any other shape fails with an exception before any code is emitted.
		 // Always returns null.
		 Task_Flow08_01_01((FirstUseAssembler)aArgs[0], (String)aArgs[1], ((Integer)aArgs[2]).intValue()); return null;
	}

    /**
     * Appends source text in one fixed order and finishes by emitting a closing brace, so the
     * caller must already have opened the emitted method. Names such as flowName, taskName,
     * mRuleSet, mFlowHandle, newParamsPage and flowIdle appear in the emitted text and must
     * resolve in that surrounding code.
     */
    public static final void Task_Flow08_01_01(FirstUseAssembler fua, String taskName, int aCircumstanceCount)
    {
		
		// The assembler's definition is the flow rule page; its .pyModelProcess.pyShapes list is
		// indexed by task name just below.
		ClipboardPage flowDefinitionPage = (ClipboardPage)fua.getDefinition();
		
		// ***Get pyShapes page for this particular task so code can access all fields
		ClipboardPage pyShapeInfo = flowDefinitionPage.getProperty((new StringBuilder(".pyModelProcess.pyShapes(").append(taskName).append(")")).toString()).getPageValue();

		String pyTaskTransitionType = "";
		String traceMessage         = "";
		
		// A shape is a plain call only when it is neither of the spin-off class nor flagged
		// pySpinOff; either signal alone makes it a WKBRANCH spin-off. The PublicAPI argument is
		// passed as null.
		if ((!(isOrInheritsFrom(null, pyShapeInfo, "Data-MO-Activity-SubProcess-Spinoff"))) &&
			 (!(pyShapeInfo.getProperty("pySpinOff").toBoolean())))
		{
			// Flow call Flow
			pyTaskTransitionType = "FLOW";
			traceMessage         = "Flow Call Flow";
		}
		else
		{
			// Flow spinoff Flow
			pyTaskTransitionType = "WKBRANCH";
			traceMessage         = "Flow SpinOff Flow";
		}

		String  flowClass       = "";
		
		String pyDefineFlowOn = pyShapeInfo.getString( ".pyDefineFlowOn" );
		// An empty value becomes "false" because the text is pasted unquoted into the LaunchFlow
		// call, where an empty argument would not compile.
		String pyStoreCompletedFlowPath = pyShapeInfo.getProperty( ".pyStoreCompletedFlowPath" ).toString();
		if (pyStoreCompletedFlowPath.equals("")) 
		{
			pyStoreCompletedFlowPath = "false";
		}
		
		String pyPageRef = "";
		
		String pyNewObjReference = "";
		String flowInterestPage = "";
		// Each of the three recognised modes emits its own flowInterestPage declaration; Current
		// declares it as an empty string.
		if (pyDefineFlowOn.equals("Current"))
		{
			flowInterestPage = "";
			fua.addCode("		String flowInterestPage = \"\";\n");
		} 
		else if ( pyDefineFlowOn.equals("Different") )
		{ 
            
			//****Get form the clipboard
			flowClass         = pyShapeInfo.getString( ".pyOtherWorkClass"  );
			// pyNewObjReference is set only in this branch; the other modes pass an empty string
			// in its LaunchFlow slot.
			pyNewObjReference = pyShapeInfo.getString( ".pyWorkObjRef"  );
            
			String pyOtherWorkClassName = pyShapeInfo.getString( ".pyOtherWorkClass"  );
			pyPageRef      = pyShapeInfo.getString( ".pyPageRef"  );
			flowInterestPage = pyPageRef;
			
			// The page reference is taken as literal text here and passed through the quote helper
			// before being placed where the emitted declaration needs a String expression.
			fua.addCode((new StringBuilder("		String flowInterestPage = ")).append(quote(flowInterestPage)).append(";\n").toString());
			
		}
		else if (pyDefineFlowOn.equals("EmbeddedPage") )
		{
			//****Get form the clipboard
			flowClass = pyShapeInfo.getString( ".pyPageClass" );
			String pyEmbeddedWorkClassName = pyShapeInfo.getString( ".pyPageClass"  );
			ClipboardProperty cpFlowInterestPage  = pyShapeInfo.getProperty( ".pyPageRef" );
			pyPageRef = cpFlowInterestPage.getStringValue();
			
			// Unlike the Different branch, the reference is compiled as an expression against the
			// shape property; getTertiary yields the Java text that is pasted into the emitted
			// code.
			CodeGenerator codePageRef = fua.getJavaForExpression(pyPageRef, cpFlowInterestPage, null, false);

			// The test compares the generated text with a pair of double quotes, which is the form
			// a blank reference takes.
			if (((Boolean)flowDefinitionPage.getProperty(".pyDraftModeON").toBoolean()).booleanValue() && codePageRef.getTertiary().equals("\"\""))
			{
				// In draft mode a blank page reference launches the flow without a context page
				fua.addCode("		String flowInterestPage = \"\";\n");
			}
			else
			{
				fua.addCode((new StringBuilder("		String flowInterestPage = ")).append(codePageRef.getTertiary()).append(".getReference();\n").toString());
			}
		}		
		
		
		fua.addCode("\n");
		
		// Current mode never sets flowClass, so it always takes the flow's own class here; the
		// other modes fall back to it when their class property is empty.
		if (flowClass.equals(""))
		{
			// ***If no class name specified, then flow class name = Current Flow class name
			flowClass   = flowDefinitionPage.getString( ".pyClassName" );
		}
		
		// This step page stays pushed until codeFlowType is built, so PassParameters and both
		// getJavaForExpression calls run under it; the popStepPage below must pair with this push.
		fua.pushStepPage("", flowClass, false, false);

		ClipboardProperty cpFlowType = pyShapeInfo.getProperty(".pyImplementation");
		String pyFlowType        = pyShapeInfo.getString( ".pyImplementation" );

		// add parameters
		ClipboardProperty activityParams = pyShapeInfo.getProperty( "pyCallParams" );
		// Parameter code is emitted here, ahead of the tracer and LaunchFlow text.
		PassParameters(fua, activityParams);

		
		
		// Validation runs only while editing and only when the flow type is a plain name; a value
		// containing a dot is not looked up as a rule.
		if (fua.isEditing() && (pyFlowType.indexOf(".")==-1))
		{
			
			// While editing, validate the called flow and report problems on the shape
			
			if (!flowDefinitionPage.getString("pyRuleAvailable").equals("Blocked"))
			{
				// Lookup key for the called flow rule: the flow rule class, the target class and
				// the flow type name.
				HashStringMap mapFlow = new HashStringMap();
				mapFlow.putString( "pxObjClass", "Rule-Obj-Flow" );
				mapFlow.putString( "pyClassName", flowClass );
				mapFlow.putString( "pyFlowType", pyFlowType );
				
				try 
				{
					ClipboardPage pgFlow = fua.openRule(mapFlow, false);
					
					// A missing rule becomes a tab-separated message on the implementation
					// property. For example, class A and type B give Database-Instance-NotFound,
					// then a tab, then Rule-Obj-Flow A.B.
					if ( pgFlow == null )
					{
						//pzError Database-Instance-NotFound Rule-Obj-Flow Flow pyFlowType
						String errMessage = (new StringBuilder("Database-Instance-NotFound\t")).append("Rule-Obj-Flow ").append(mapFlow.getString("pyClassName")).append(".").append(mapFlow.getString("pyFlowType")).toString();

						pyShapeInfo.getProperty(".pyImplementation").addMessage(errMessage);
					}
					else
					{
						boolean validateExists = false;
						String ruleParamsStreamName = pgFlow.getString("pyRuleParamsStreamName ");
						// Only a flow with a parameters stream name has a local flow action to
						// look up; that action is keyed by the calling flow's class and the stream
						// name.
						if(ruleParamsStreamName != null && !"".equals(ruleParamsStreamName))
						{
							HashStringMap mapLocalAction = new HashStringMap();
							mapLocalAction.putString( "pxObjClass", "Rule-Obj-FlowAction" );
							mapLocalAction.putString( "pyClassName", flowDefinitionPage.getString(".pyClassName") );
							mapLocalAction.putString( "pyActionName", ruleParamsStreamName);
			
							ClipboardPage pgLocalAction = fua.openRule(mapLocalAction, true);
							if(pgLocalAction == null)
							{
								pyShapeInfo.getProperty((".pyImplementation")).addMessage("pyLocalActionDoesNotExists");
							}
							else	
							{
								String validateActivity = pgLocalAction.getString("pyValidateActivity");
								
								// check validate rule only if present else create parameter references for target flow call
								if(validateActivity != null && !"".equals(validateActivity))
								{	
									// When the action has a validate activity, it runs with
									// pyFlowActionPurpose set to VALIDATE against the shape's
									// pzRuleParamsHolder page and the current parameter page, and
									// the parameter references below are skipped.
									validateExists = true;
									PublicAPI tools = getPublicAPI();
									if(tools == null){ return ;}
									tools.putParamValue("pyFlowActionPurpose", "VALIDATE");
									tools.doAction( mapLocalAction, pyShapeInfo.getPage("pzRuleParamsHolder"), tools.getParameterPage());								
								}
							}
						}						
						
						// This branch also runs when the flow has no stream name or the local
						// action is missing.
						if(!validateExists)
						{
							 // Validate action is not available, hence create reference for parameters
							createReferencesForParameters(fua, pgFlow, activityParams, flowClass);
						}
						
						// A screen-flow caller may call only screen flows. Both flows' categories
						// go through the same field-value test, and a mismatch adds a message
						// rather than throwing.
						boolean bIsScreenFlow = isFieldValue("Rule-Obj-Flow", "pyScreenFlow",(String)flowDefinitionPage.getString(".pyCategory"));
						if (bIsScreenFlow && !isFieldValueAlt("Rule-Obj-Flow", "pyScreenFlow",(String)pgFlow.getString(".pyCategory")))
						{
							pyShapeInfo.getProperty(".pyImplementation").addMessage("pyScreenFlowFlowsOnlyCallScreenFlows");
						}
					}
				} 
				catch (DatabaseException de)
				{
					// Database errors become shape messages, so a failed lookup does not abort
					// code generation.
					pyShapeInfo.getProperty(".pyImplementation").addMessage(de.getMessage());
				}
				catch (Throwable t)
				{
					
					// Any other failure is also caught, logged with its full trace and attached as
					// a message, so validation problems stay on the shape.
					oLog.error(getStackTrace(t));
					pyShapeInfo.getProperty(".pyImplementation").addMessage(t.toString());
				}
			}
		}
		

		// The emitted start trace names the called rule as Rule-Obj-Flow class.type. For example,
		// class A and type B give Rule-Obj-Flow A.B; the event text is the trace message followed
		// by Start.
		fua.addCode((new StringBuilder("		// ")).append(traceMessage).append(" Start tracer message\n").toString());

		fua.addCode("		LogTraceEvent(mRuleSet,\n");
		fua.addCode((new StringBuilder("				\"Rule-Obj-Flow ")).append(flowClass ).append(".").append(pyFlowType).append("\",\n").toString());
		fua.addCode((new StringBuilder("				flowName + \" - \" + taskName,\n")).toString());
		fua.addCode((new StringBuilder("				\"").append(traceMessage).append(" Start\",\n")).toString());
		fua.addCode("				\"\",\n");
		fua.addCode("				mFlowHandle,\n");
		fua.addCode("				taskName);\n");
		fua.addCode("		\n");
		
		CodeGenerator codeFlowType;
		// The two calls differ only in the last flag, which follows draft mode; the string code
		// generator makes the flow type a String expression, whose text is read through
		// getTertiary.
		if (((Boolean)(flowDefinitionPage.getProperty(".pyDraftModeON").toBoolean())).booleanValue()) 
		{
			codeFlowType = fua.getJavaForExpression(pyFlowType, cpFlowType, fua.getStringCodeGenerator(), true);
		} 
		else 
		{
			codeFlowType =fua.getJavaForExpression(pyFlowType, cpFlowType, fua.getStringCodeGenerator(), false);
		}
		
		// Pops the page pushed for flowClass; everything after this point is emitted without it.
		fua.popStepPage();

		// The LaunchFlow arguments, in order, are the mode, task name, transition type, an empty
		// string, the new object reference, flowInterestPage, newParamsPage, the flow-type
		// expression, the completed-path flag and another empty string. A false result returns
		// from the emitted method.
		fua.addCode((new StringBuilder("		if (LaunchFlow(\"")).append(pyDefineFlowOn).append("\", taskName, \"").append( pyTaskTransitionType).append("\", \"\", \"").append(pyNewObjReference).append("\"")
										.append(", flowInterestPage, newParamsPage, ").append(codeFlowType.getTertiary()).append(", ").append(pyStoreCompletedFlowPath).append(", \"\") == false)\n").toString());
		fua.addCode("			return;\n");
		fua.addCode("		\n");
		// The four strTrace variables are declared just before TaskEndSettings appends its code;
		// the event text is the trace message followed by End.
		fua.addCode((new StringBuilder("		String strTraceMessage = \"Rule-Obj-Flow ")).append(flowClass ).append(".").append(pyFlowType).append("\";\n").toString());
		fua.addCode("		String strTraceStep = flowName + \" - \" + taskName;\n");
		fua.addCode((new StringBuilder("		String strTraceEvent = \"")).append(traceMessage).append(" End\";\n").toString());
		fua.addCode("		String strTraceStatus = \"\";\n");
		fua.addCode("		\n");

		// Task-end code is emitted after the launch check, so in the emitted method it runs only
		// when LaunchFlow returns true.
		TaskEndSettings(fua, pyShapeInfo);

		// Flow Idle Event
		if (pyTaskTransitionType.equals("FLOW"))
		{		
			// Only a plain call can wait. If the called flow has not ended, the emitted code
			// traces Flow Idle and sets flowIdle instead of following connectors. In draft mode, a
			// call to a missing rule goes straight to the connectors first.
			if (((Boolean)(flowDefinitionPage.getProperty("pyDraftModeON").toBoolean())).booleanValue())
			{
				fua.addCode("		if (bCalledNonExistentRule)\n");
				fua.addCode("			// We'll go right to the DraftModeChoice flow\n");
				// The connector method name is built from the task name and circumstance count;
				// for example, task T with count 2 gives TaskConnectors_T_circum2().
				fua.addCode((new StringBuilder("			TaskConnectors_")).append(taskName).append("_circum").append(aCircumstanceCount).append("();\n").toString());
				// A null or N FlowHasEnded value counts as still in progress; any other value,
				// such as Y, follows the connectors.
				fua.addCode("		else if (newParamsPage.getString(\"FlowHasEnded\") == null || newParamsPage.getString(\"FlowHasEnded\").equals(\"N\"))\n");
			}
			else
			{
				fua.addCode("		if (newParamsPage.getString(\"FlowHasEnded\") == null || newParamsPage.getString(\"FlowHasEnded\").equals(\"N\"))\n");
			}

			fua.addCode("		{\n");
			fua.addCode("			LogTraceEvent(mRuleSet,\n");
			fua.addCode("					mFlowHandle,\n");
			fua.addCode("					flowName + \" - \" + taskName,\n");
			fua.addCode("					\"Flow Idle\",\n");
			fua.addCode("					\"\",\n");
			fua.addCode("					mFlowHandle,\n");
			fua.addCode("					taskName);\n");
			fua.addCode("			flowIdle = true;\n");
			fua.addCode("		}\n");
			fua.addCode("		else\n");
			fua.addCode("		{\n");
			fua.addCode((new StringBuilder("			TaskConnectors_")).append(taskName).append("_circum").append(aCircumstanceCount).append("();\n").toString());
			fua.addCode("		}\n");
		}
		else
		{
			// A spin-off never waits for the branched flow, so it follows the connectors at once.
			fua.addCode((new StringBuilder("		TaskConnectors_")).append(taskName).append("_circum").append(aCircumstanceCount).append("();\n").toString());
		}

		// Closes the emitted method body that the caller opened.
		fua.addCode("	}\n");
		fua.addCode("	\n");
	
    }

	
	// metadata
	private static final String pzMetadataString[] = new String[]{
		"Task_Flow",
		"RULE-UTILITY-FUNCTION FLOWFUA TASK_FLOW #20180713T133137.845 GMT",
		"08-01-01",
		"20180713T133137.845 GMT",
		"Pega-ProcessEngine",
		"Final"
	};

	@Override
	public final String[] pzGetMetaData()
	{
		// Returns the shared array itself, not a copy.
		return pzMetadataString;
	}

	@SuppressWarnings("unused")
	public static String[] getRuleSetForUnqualifiedVersion()
	{
		// Builds a new array holding metadata element 4 and then element 2.
		return new String[]
		{
			pzMetadataString[4],
			pzMetadataString[2]
		};
	}

	
	
						// Lazily links and caches the call sites of the library functions used above
						private static final class CallSiteLinkage
						{
							/**
							 * Eight slots, one per linked helper: 0 isOrInheritsFrom, 1 the
							 * bootstrap handle, 2 quote, 3 getPublicAPI, 4
							 * createReferencesForParameters, 5 and 6 the field-value test, and 7
							 * getStackTrace.
							 */
							static final AtomicReferenceArray<CallSiteLinkage> cells =
								new AtomicReferenceArray<CallSiteLinkage>(8);

							/**
							 * Only one of value and error is meaningful. A failed link is cached
							 * as its error, so later calls rethrow that same error instead of
							 * linking again.
							 */
							final Object value;
							final LinkageError error;

							CallSiteLinkage(Object value, LinkageError error)
							{
								this.value = value;
								this.error = error;
							}

							static CallSiteLinkage keep(int cellNumber, Object value, LinkageError error)
							{
								// compareAndSet keeps the first entry stored by any thread; a
								// thread that loses the race reads the winner's entry back, so
								// every caller sees the same linkage.
								cells.compareAndSet(cellNumber, null, new CallSiteLinkage(value,error));
								return cells.get(cellNumber);
							}

							Object get()
							{
								if (error != null)
								{
									throw error;
								}

								return value;
							}

							static Object site(MethodHandle mh, Object... args)
							{
								try
								{
									// args holds the lookup, the name, the expected MethodType and
									// two strings. The bootstrap must return a CallSite whose
									// target type equals args[2]; otherwise a ClassCastException
									// or WrongMethodTypeException is raised.
									Object o = mh.invokeWithArguments(args);

									if (!(o instanceof CallSite))
									{
										throw new ClassCastException();
									}

									if (!(((CallSite)o).getTarget().type().equals(args[2])))
									{
										throw new WrongMethodTypeException();
									}

									return o;
								}
								catch (Error e)
								{
									throw e;
								}
								catch (Throwable t)
								{
									// Errors pass through unchanged. Other throwables, including
									// the two exceptions above, are wrapped in
									// BootstrapMethodError, which callers catch as a LinkageError
									// and cache.
									throw new BootstrapMethodError(t);
								}
							}

							static Object constant(MethodHandle mh, Object... args)
							{
								try
								{
									if ((mh.type().parameterCount() < 2) || (mh.type().parameterType(0) != MethodHandles.Lookup.class))
									{
										throw new BootstrapMethodError();
									}

									return MethodHandles.identity((Class<?>)args[2]).invoke(mh.invokeWithArguments(args));
								}
								catch (Error e)
								{
									throw e;
								}
								catch (Throwable t)
								{
									throw new BootstrapMethodError(t);
								}
							}

							/**
							 * A LinkageError cause is returned as is. Otherwise IllegalAccess,
							 * NoSuchMethod and NoSuchField become their Error counterparts and
							 * anything else becomes an IncompatibleClassChangeError, with the
							 * cause kept attached.
							 */
							static LinkageError failure(ReflectiveOperationException rc)
							{
								if (rc.getCause() instanceof LinkageError)
								{
									return (LinkageError)rc.getCause();
								}

								LinkageError le = new IncompatibleClassChangeError(rc.getMessage());

								if (rc instanceof IllegalAccessException)
								{
									le = new IllegalAccessError(rc.getMessage());
								}

								if (rc instanceof NoSuchMethodException)
								{
									le = new NoSuchMethodError(rc.getMessage());
								}

								if (rc instanceof NoSuchFieldException)
								{
									le = new NoSuchFieldError(rc.getMessage());
								}

								le.initCause((rc.getCause() == null) ? rc : rc.getCause());
								return le;
							}

							/**
							 * The unchecked cast lets any Throwable, checked or not, leave the
							 * helpers unwrapped without a throws clause; the declared
							 * RuntimeException return only lets callers write throw.
							 */
							@SuppressWarnings("unchecked")
							private static <T extends Throwable> RuntimeException pass(Throwable c) throws T
							{
								throw (T)c;
							}
						}
		
										
			/**
			 * Links on first use: slot 0 is filled with the call site or the linking error, and
			 * the cached target is then invoked with exactly the declared types. A concurrent
			 * first call may link twice, but only one result is kept.
			 */
			private static boolean isOrInheritsFrom(PublicAPI tools,ClipboardPage page,String className){ CallSiteLinkage ls = CallSiteLinkage.cells.get(0); if (ls == null){ try { ls = CallSiteLinkage.keep(0,CallSiteLinkage.site(linkageBootstrap(),MethodHandles.lookup(),"isOrInheritsFrom",isOrInheritsFromType(),"pega_rules_utilities","isOrInheritsFrom--(PublicAPI,ClipboardPage,String)"),null); } catch (LinkageError t) { ls = CallSiteLinkage.keep(0,null,t); } } try { return (boolean)((CallSite)ls.get()).getTarget().invokeExact(tools,page,className); } catch (Throwable t) { throw CallSiteLinkage.pass(t); } }			
						
					private static MethodHandle linkageBootstrap()
					{
						CallSiteLinkage ls = CallSiteLinkage.cells.get(1);

						if (ls == null)
						{
							try
							{
								// The bootstrap handle is itself cached in slot 1, so every
								// helper's first link reuses one lookup of linkFunction; a
								// reflective failure is converted by failure before it is cached.
								ls = CallSiteLinkage.keep(1,MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class,"linkFunction",linkageBootstrapType()),null);
							}
							catch (ReflectiveOperationException rc)
							{
								ls = CallSiteLinkage.keep(1,null,CallSiteLinkage.failure(rc));
							}
							catch (LinkageError t)
							{
								ls = CallSiteLinkage.keep(1,null,t);
							}
						}

						return (MethodHandle)ls.get();
					}			
						
					private static MethodType linkageBootstrapType()
					{
						// Matches the bootstrap shape: a lookup, a name, a type and a trailing
						// Object array, returning a CallSite.
						Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class,String.class,MethodType.class,Object[].class};
						return MethodType.methodType(CallSite.class,parameters);
					}			
						
					private static MethodType isOrInheritsFromType()
					{
						Class<?>[] parameters = new Class<?>[]{PublicAPI.class,ClipboardPage.class,String.class};
						return MethodType.methodType(boolean.class,parameters);
					}			
			
		
		
										
			/**
			 * Slot 2. The library name and signature string passed to site select which function
			 * the bootstrap links.
			 */
			private static String quote(String value){ CallSiteLinkage ls = CallSiteLinkage.cells.get(2); if (ls == null){ try { ls = CallSiteLinkage.keep(2,CallSiteLinkage.site(linkageBootstrap(),MethodHandles.lookup(),"quote",quoteType(),"pega_rules_default","quote--(String)"),null); } catch (LinkageError t) { ls = CallSiteLinkage.keep(2,null,t); } } try { return (String)((CallSite)ls.get()).getTarget().invokeExact(value); } catch (Throwable t) { throw CallSiteLinkage.pass(t); } }			
						
					private static MethodType quoteType()
					{
						Class<?>[] parameters = new Class<?>[]{String.class};
						return MethodType.methodType(String.class,parameters);
					}			
			
		
		
										
			/**
			 * Slot 3, invoked with no arguments.
			 */
			private static PublicAPI getPublicAPI(){ CallSiteLinkage ls = CallSiteLinkage.cells.get(3); if (ls == null){ try { ls = CallSiteLinkage.keep(3,CallSiteLinkage.site(linkageBootstrap(),MethodHandles.lookup(),"getPublicAPI",getPublicAPIType(),"pega_rules_utilities","getPublicAPI--()"),null); } catch (LinkageError t) { ls = CallSiteLinkage.keep(3,null,t); } } try { return (PublicAPI)((CallSite)ls.get()).getTarget().invokeExact(); } catch (Throwable t) { throw CallSiteLinkage.pass(t); } }			
						
					private static MethodType getPublicAPIType()
					{
						Class<?>[] parameters = new Class<?>[]{};
						return MethodType.methodType(PublicAPI.class,parameters);
					}			
			
		
		
										
			/**
			 * Slot 4. The target returns nothing, so invokeExact is called as a statement to match
			 * the void type.
			 */
			private static void createReferencesForParameters(FirstUseAssembler assembler,ClipboardPage flowPage,ClipboardProperty params,String className){ CallSiteLinkage ls = CallSiteLinkage.cells.get(4); if (ls == null){ try { ls = CallSiteLinkage.keep(4,CallSiteLinkage.site(linkageBootstrap(),MethodHandles.lookup(),"createReferencesForParameters",createReferencesForParametersType(),"pega_rules_pegarulesutilities","createReferencesForParameters--(f79b39116a487374c2e8708cf6ea1566"),null); } catch (LinkageError t) { ls = CallSiteLinkage.keep(4,null,t); } } try { ((CallSite)ls.get()).getTarget().invokeExact(assembler,flowPage,params,className); } catch (Throwable t) { throw CallSiteLinkage.pass(t); } }			
						
					private static MethodType createReferencesForParametersType()
					{
						Class<?>[] parameters = new Class<?>[]{FirstUseAssembler.class,ClipboardPage.class,ClipboardProperty.class,String.class};
						return MethodType.methodType(void.class,parameters);
					}			
			
		
		
										
			/**
			 * Slot 5 links the library function IsFieldValue, which differs in case from this
			 * helper's name.
			 */
			private static boolean isFieldValue(String ruleClass,String fieldName,String fieldValue){ CallSiteLinkage ls = CallSiteLinkage.cells.get(5); if (ls == null){ try { ls = CallSiteLinkage.keep(5,CallSiteLinkage.site(linkageBootstrap(),MethodHandles.lookup(),"IsFieldValue",isFieldValueType(),"pega_rules_utilities","IsFieldValue--(String,String,String)"),null); } catch (LinkageError t) { ls = CallSiteLinkage.keep(5,null,t); } } try { return (boolean)((CallSite)ls.get()).getTarget().invokeExact(ruleClass,fieldName,fieldValue); } catch (Throwable t) { throw CallSiteLinkage.pass(t); } }			
						
					private static MethodType isFieldValueType()
					{
						Class<?>[] parameters = new Class<?>[]{String.class,String.class,String.class};
						return MethodType.methodType(boolean.class,parameters);
					}			
			
		
		
										
			/**
			 * Links the same IsFieldValue function and type as isFieldValue but caches it in slot
			 * 6, so the two helpers hold separate call sites.
			 */
			private static boolean isFieldValueAlt(String ruleClass,String fieldName,String fieldValue){ CallSiteLinkage ls = CallSiteLinkage.cells.get(6); if (ls == null){ try { ls = CallSiteLinkage.keep(6,CallSiteLinkage.site(linkageBootstrap(),MethodHandles.lookup(),"IsFieldValue",isFieldValueType(),"pega_rules_utilities","IsFieldValue--(String,String,String)"),null); } catch (LinkageError t) { ls = CallSiteLinkage.keep(6,null,t); } } try { return (boolean)((CallSite)ls.get()).getTarget().invokeExact(ruleClass,fieldName,fieldValue); } catch (Throwable t) { throw CallSiteLinkage.pass(t); } }			
			
		
		
										
			/**
			 * Slot 7; used only by the catch-all in edit-time validation.
			 */
			private static String getStackTrace(Throwable thrown){ CallSiteLinkage ls = CallSiteLinkage.cells.get(7); if (ls == null){ try { ls = CallSiteLinkage.keep(7,CallSiteLinkage.site(linkageBootstrap(),MethodHandles.lookup(),"getStackTrace",getStackTraceType(),"pega_rules_utilities","getStackTrace--(Throwable)"),null); } catch (LinkageError t) { ls = CallSiteLinkage.keep(7,null,t); } } try { return (String)((CallSite)ls.get()).getTarget().invokeExact(thrown); } catch (Throwable t) { throw CallSiteLinkage.pass(t); } }			
						
					private static MethodType getStackTraceType()
					{
						Class<?>[] parameters = new Class<?>[]{Throwable.class};
						return MethodType.methodType(String.class,parameters);
					}			
			
		
		}
