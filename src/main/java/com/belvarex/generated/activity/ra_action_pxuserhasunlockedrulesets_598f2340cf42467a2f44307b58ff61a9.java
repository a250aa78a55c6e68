/*
 * Sets the parameter UserHasUnlockedRuleSets to true when the ruleset list on the step page names
 * a ruleset that has an unlocked version within the bound given in that entry. perform() runs
 * three steps in order: reset the flag to false, scan the list, then remove the scratch page
 * UnlockedVersions. Each step runs inside a stack frame and between prolog, epilog and exception
 * hooks. The scan calls two library functions, which the nested Linkage class links once per class
 * and caches, including any linking failure. MaxVersion and CurrentRuleSet hold the scan's
 * per-ruleset state and appear in each local-variable snapshot.
 */
package com.belvarex.generated.activity;

import com.lanritec.belvarex.priv.FUAUtil;
import com.lanritec.belvarex.priv.InfEngUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.generator.DependentRuleInfo;
import com.lanritec.belvarex.priv.runtime.ITracerMetaData;
import com.lanritec.belvarex.priv.tracer.ActivityTraceInfo;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.PRAppRuntimeException;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.pub.runtime.AbstractActivity;
import com.lanritec.belvarex.pub.runtime.Activity;
import com.lanritec.belvarex.pub.runtime.ActivityTerminateException;
import com.lanritec.belvarex.pub.runtime.FUAReusable;
import com.lanritec.belvarex.pub.runtime.FUASupport;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.WebAllowable;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Instances are reused: the constructor and cleanForReuse bind the context and reset the fields
 * declared here, so one run's state does not carry into the next perform().
 */
public class ra_action_pxuserhasunlockedrulesets_598f2340cf42467a2f44307b58ff61a9 extends AbstractActivity implements Activity, FUAReusable, FUASupport, WebAllowable, ITracerMetaData {
	/**
	 * Used only for the debug messages that name each step as it starts.
	 */
	private static final LogHelper oLog = new LogHelper("Rule_Obj_Activity.pxUserHasUnlockedRuleSets.Embed_SecuritySnapshot.Action");

	public ra_action_pxuserhasunlockedrulesets_598f2340cf42467a2f44307b58ff61a9(PegaAPI aContext) {
		cleanForReuse(aContext);
	}

	/**
	 * Nothing runs when activityProlog returns false, yet the epilog in the finally block still
	 * runs. The step number is kept in a field so the exception handlers below can report which
	 * step failed.
	 */
	public void perform() {
		try {
			// Save current rulekey and circumstance
			// for debug tracing (in case of error)
			pz_CurrentRuleKey = "RULE-OBJ-ACTIVITY EMBED-SECURITYSNAPSHOT PXUSERHASUNLOCKEDRULESETS #20190530T200440.593 GMT";
			pz_CurrentCircumstance = "0";

			pz_CurrentTraceInfo = oTraceInfo_0;
	
			//Execute all the Activity Prologs
			if (pega.activityProlog(snapshotLocalVariables(), pz_CurrentTraceInfo)) {
				ClipboardPage thisStepPage = null;
				pz_Dictionary = tools.getThread().getDictionary();
				pz_Status = true;
				// nextBlock is public and no step here changes it, so each step checks it again
				// before running.
				if (nextBlock.equals("") ) {
					pz_methodStatusUpdated = false;
					pz_CurrentStepNum = "1";
					if ( oLog.isDebugEnabled() ) {
							oLog.debug("Running step 1_circum0");
					}
	
					// The frame is popped in finally so a failing step still leaves the stack
					// balanced; setting pz_methodStatusUpdated afterwards keeps the
					// PRRuntimeException handler from overwriting the status the step already
					// recorded.
					PRStackFrame pz_StackFrame1_circum0 = pega.pushStackFrame(null, false, false,PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY EMBED-SECURITYSNAPSHOT PXUSERHASUNLOCKEDRULESETS #20190530T200440.593 GMT Step: 1 Circum: 0");


					try  {
						pz_Status = step1_circum0();
					} finally  {
						pega.popStackFrame(pz_StackFrame1_circum0, false);
						pz_methodStatusUpdated = true;
					}
				}
				
				pz_Status = true;
				if (nextBlock.equals("") ) {
					pz_methodStatusUpdated = false;
					pz_CurrentStepNum = "2";
					if ( oLog.isDebugEnabled() ) {
							oLog.debug("Running step 2_circum0");
					}
	
					PRStackFrame pz_StackFrame2_circum0 = pega.pushStackFrame(null, false, false,PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY EMBED-SECURITYSNAPSHOT PXUSERHASUNLOCKEDRULESETS #20190530T200440.593 GMT Step: 2 Circum: 0");


					try  {
						pz_Status = step2_circum0();
					} finally  {
						pega.popStackFrame(pz_StackFrame2_circum0, false);
						pz_methodStatusUpdated = true;
					}
				}
				
				pz_Status = true;
				if (nextBlock.equals("") ) {
					pz_methodStatusUpdated = false;
					pz_CurrentStepNum = "3";
					if ( oLog.isDebugEnabled() ) {
							oLog.debug("Running step 3_circum0");
					}
	
					thisStepPage = tools.getStepPage();
					// initialize step Page context
					String pageName = "UnlockedVersions";
	
					// Step 3 runs against the page named UnlockedVersions, so step3_circum0 gets
					// it from getStepPage and removes it.
					thisStepPage = tools.findPage(pageName, true);

					PRStackFrame pz_StackFrame3_circum0 = pega.pushStackFrame(null, thisStepPage, false, false,PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY EMBED-SECURITYSNAPSHOT PXUSERHASUNLOCKEDRULESETS #20190530T200440.593 GMT Step: 3 Circum: 0");


					try  {
						pz_Status = step3_circum0();
					} finally  {
						pega.popStackFrame(pz_StackFrame3_circum0, false);
						pz_methodStatusUpdated = true;
					}
				}
				
			}
		} 
		catch (ActivityTerminateException ate) {
			// Terminate and application exceptions pass through with no status or handler call;
			// the two handlers below record the failure and rethrow.
			throw ate;
		}
		catch (PRAppRuntimeException arte) {
			throw arte;
		}
		catch (PRRuntimeException prre) {
			// The flag is still false only if the exception came before a step's finally block
			// ran, for example from pushStackFrame or findPage.
			if (!pz_methodStatusUpdated) {
				pega.setThreadPropertyValue(".pxMethodStatus", prre.toString());
			}

			pega.activityStepExceptionHandler(prre, snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
			throw prre;
		} 
		catch (RuntimeException re) {
			// Unlike the PRRuntimeException case, the status is always overwritten here.
			pega.setThreadPropertyValue(".pxMethodStatus", re.toString());
			pega.activityStepExceptionHandler(re, snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
			throw re;
		} finally {
			// Run the epilog even in the case of an exception
			pega.activityEpilog(snapshotLocalVariables(), pz_CurrentTraceInfo);
		}
	}

	public void fuaInit() {
	}

	public void fuaDestroy() {
	}

	public boolean isAllowedInWeb() {
		return isAllowedInWeb;
	}

	private static final String[] oDependencies = {
		"Rule-Obj-Activity:PXUSERHASUNLOCKEDRULESETS", 
	};
	public String[] getUsedRules() {
		return oDependencies;
	}

	private static final DependentRuleInfo[] oDependentRuleInfos = {
		new DependentRuleInfo("PXUSERHASUNLOCKEDRULESETS", "Rule-Obj-Activity", "EMBED-SECURITYSNAPSHOT", false, "", "Pega-ProcessArchitect", "08-03-01", "RULE-OBJ-ACTIVITY EMBED-SECURITYSNAPSHOT PXUSERHASUNLOCKEDRULESETS #20190530T200440.593 GMT", "!PXUSERHASUNLOCKEDRULESETS", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE", 715049893), 
	};
	public DependentRuleInfo[] getDependentRuleInfos() {
		return oDependentRuleInfos;
	}

	/** Returns the content hash of the activity */
	public static String getFUAContentHash() {
		return "c232215d22837c2251eb332f9b21cfcb";
	}

	public String getDefinitionAppliesToClass(){
		return "Embed-SecuritySnapshot";
	}

	public String getAspect(){
		return "Action";
	}


	/**
	 * Starts the flag at false so the parameter holds an answer even when step 2 finds nothing.
	 * All three steps share one shape: prolog, push a method frame, do the work, forward-chain and
	 * unwind in nested finally blocks, then restore pz_CurrentStepNum and run the epilog.
	 */
	public boolean step1_circum0()  {
		tools.getStepPage();
		boolean pz_StepStat = true;

		boolean pz_AttemptedStep = false;
		pega.activityStepProlog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Property-Set");

		try  {
			PRStackFrame methodFrame = pega.pushStackFrame("Property-Set",null,false,true);
			// Set only after the push succeeds, so the epilog learns whether the step body was
			// reached.
			pz_AttemptedStep = true;

			try  {
				tools.putParamValue("UserHasUnlockedRuleSets", 'S',false);
			} 
			finally {
				try {
					// Forward chaining runs even when the body throws, and the method frame is
					// unwound even when forward chaining throws.
					infEngine.forwardChain(tools);
				} 
				finally {
					pega.unwind(methodFrame, true);
				} 
			}
		} catch (ActivityTerminateException ate) {
			throw ate;
		} catch (PRAppRuntimeException arte) {
			throw arte;
		} catch (RuntimeException re) {
			// Only generic runtime exceptions update the step status and reach the handler here.
			FUAUtil.activityStepStatusUpdateForException(pega, re);
			pega.activityStepExceptionHandler(re, snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
			throw re;
		} finally {
			// Restores the step number before the epilog reports it, whatever happened in the
			// body.
			pz_CurrentStepNum = "1";
			pega.activityStepEpilog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Property-Set", pz_AttemptedStep);
		}

		return (pz_StepStat);
	}

	/**
	 * Stops at the first ruleset that keeps at least one unlocked version after filtering and
	 * records the answer in UserHasUnlockedRuleSets.
	 */
	public boolean step2_circum0()  {
		ClipboardPage myStepPage = tools.getStepPage();
		boolean pz_StepStat = true;

		boolean pz_AttemptedStep = false;
		pega.activityStepProlog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Java");

		try  {
			PRStackFrame methodFrame = pega.pushStackFrame("Java",null,false,true);
			pz_AttemptedStep = true;

			try  {
				ParameterPage currParams = tools.getParameterPage();
				// useLocalized picks which list is read and, in the check further down, whether
				// locale rulesets count.
				ClipboardProperty pxUserRuleSets = currParams.getAsBoolean("useLocalized") ? myStepPage.getProperty("pxUserRuleSetsLocalized") : myStepPage.getProperty("pxUserRuleSets");

				Iterator rsIter = pxUserRuleSets.iterator();
				boolean hasUnlockedRsvs = false;
				while (rsIter.hasNext() && (!hasUnlockedRsvs)) {
					ClipboardProperty currProperty = (ClipboardProperty)rsIter.next();
					String rsv = currProperty.getStringValue();
					// Each entry must have the form name:version. Without a ':', index is -1 and
					// substring throws, which ends the step through the runtime handler.
					int index = rsv.indexOf(':');
					CurrentRuleSet = rsv.substring(0,index);
					// For "MyRS:05-01", MaxVersion becomes "05-01"; for "MyRS:" it falls back to
					// "01-99-99".
					if (index+1 < rsv.length())
						MaxVersion = rsv.substring(index+1);
					else
						MaxVersion = "01-99-99";

					// The length of the MaxVersion must be 8 (mm-nn-pp) or the comparisons we do later won't work.
					// But we may get only mm-nn or even only mm. Fill the missing pieces with "99".
					while (MaxVersion.length() < 8) {
						// "05" becomes "05-99" and then "05-99-99"; "05-01" needs one pass to
						// become "05-01-99".
						MaxVersion += "-99";
					}

					// Skip Pega rulesets, rulesets containing "@", locale rulesets and (unless requested) branches.
					if ((!CurrentRuleSet.contains("@")) && (!CurrentRuleSet.contains("Pega-"))) {
						// Locale rulesets count only when useLocalized is true; isLocaleRuleSet
						// calls a linked library function.
						if (currParams.getAsBoolean("useLocalized") || (!isLocaleRuleSet(CurrentRuleSet))) {
							if (currParams.getAsBoolean("includeBranches") || (!CurrentRuleSet.contains("_Branch_"))) {

								// The page named UnlockedVersions receives the called activity's
								// results, and step 3 removes it afterwards.
								ClipboardPage UnlockedVersions = tools.createPage("Code-Pega-List", "UnlockedVersions");
								HashStringMap aKeys = new HashStringMap();
								aKeys.putString("pyActivityName", "pzGetAllUnlockedVersionsInRuleSet");
								// The called activity gets this activity's own parameter page, so
								// pyRuleSetName is written there and stays set after the call.
								tools.putParamValue("pyRuleSetName", CurrentRuleSet);
								tools.doActivity(aKeys, UnlockedVersions, tools.getParameterPage());

								// Drop versions above MaxVersion or with another major version.
								ClipboardProperty pxResults = UnlockedVersions.getProperty("pxResults");
								// Page-list indexes start at 1 here. Walking down from the last
								// entry means removing entry i leaves the lower, unvisited indexes
								// in place.
								for (int i = pxResults.size(); i > 0; i--) {
									String pyRuleSetVersionID;
									ClipboardPage unlockedVersion = pxResults.getPageValue(i);

									pyRuleSetVersionID = unlockedVersion.getString("pyRuleSetVersionID");
									
									// String order matches version order only because both sides
									// have the fixed width mm-nn-pp. With bound "05-01-99",
									// "05-02-01" is greater at the fifth character and is removed.
									if (pyRuleSetVersionID.compareTo(MaxVersion) > 0) {
										pxResults.remove(i);
									}
									else {
										// A version at or below the bound must also share its
										// two-character major. With bound "05-01-99", "04-10-01"
										// passes the first test but is removed here.
										String maxVersionMajor = MaxVersion.substring(0, 2);
										String unlockedVersionMajor = pyRuleSetVersionID.substring(0, 2);
										
										if (!maxVersionMajor.equals(unlockedVersionMajor)) {
									    	pxResults.remove(i);
									    }
									}
								}

								// Are any remaining entries in UnlockedVersions page?
								hasUnlockedRsvs = lengthOfPageList(pxResults) > 0;
								// A true result also ends the outer while loop, so later rulesets
								// are not queried.
								if (hasUnlockedRsvs) {
									currParams.putParamValue("UserHasUnlockedRuleSets", 'S', true);
								}

							}
						}
					}
				}
			} 
			finally {
				try {
					infEngine.forwardChain(tools);
				} 
				finally {
					pega.unwind(methodFrame, true);
				} 
			}
		} catch (ActivityTerminateException ate) {
			throw ate;
		} catch (PRAppRuntimeException arte) {
			throw arte;
		} catch (RuntimeException re) {
			FUAUtil.activityStepStatusUpdateForException(pega, re);
			pega.activityStepExceptionHandler(re, snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
			throw re;
		} finally {
			pz_CurrentStepNum = "2";
			pega.activityStepEpilog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Java", pz_AttemptedStep);
		}

		return (pz_StepStat);
	}

	public boolean step3_circum0()  {
		ClipboardPage myStepPage = tools.getStepPage();
		boolean pz_StepStat = true;

		boolean pz_AttemptedStep = false;
		pega.activityStepProlog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Page-Remove");

		try  {
			PRStackFrame methodFrame = pega.pushStackFrame("Page-Remove",null,false,true);
			pz_AttemptedStep = true;

			try  {
				pageRemove(myStepPage);
			} 
			finally {
				try {
					infEngine.forwardChain(tools);
				} 
				finally {
					pega.unwind(methodFrame, true);
				} 
			}
		} catch (ActivityTerminateException ate) {
			throw ate;
		} catch (PRAppRuntimeException arte) {
			throw arte;
		} catch (RuntimeException re) {
			FUAUtil.activityStepStatusUpdateForException(pega, re);
			pega.activityStepExceptionHandler(re, snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
			throw re;
		} finally {
			pz_CurrentStepNum = "3";
			pega.activityStepEpilog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Page-Remove", pz_AttemptedStep);
		}

		return (pz_StepStat);
	}

	public RuleTraceInfo getTraceInfoForUnqualifiedVersion() {
		return oTraceInfo_0;
	}
	public static String[] getRuleSetForUnqualifiedVersion() {
		return new String[] { oTraceInfo_0.getRuleSetName(), oTraceInfo_0.getRuleSetVersion() };
	}

	/**
	 * nextBlock gates every step in perform().
	 */
	public String nextBlock = ""; 
	boolean pz_Status = true;
	boolean pz_methodStatusUpdated = false;
	private boolean debugIsOn = false;
	private int forEachCounter = 0;
	private int pz_forEachSkipClass = 0;
	private InfEngUtils infEngine = null;
	ClipboardProperty nextProperty = null;

	String pz_CurrentRuleKey = "";
	String pz_CurrentCircumstance  = "";
	String pz_CurrentStepNum  = "";
	ActivityTraceInfo pz_CurrentTraceInfo = null;
	String pz_thisPageClass  = "";
	Dictionary pz_Dictionary = null;
	private static final boolean isAllowedInWeb = true;
	String statusReturnedFromNestedLoop = "";

	public void initializeStandardLocalVariables(){
		nextBlock = "";
		pz_Status = true;
		pz_methodStatusUpdated = false;
		debugIsOn = false;
		forEachCounter = 0;
		pz_forEachSkipClass = 0;
		infEngine = null;
		nextProperty = null;
		pz_CurrentRuleKey = "";
		pz_CurrentCircumstance  = "";
		pz_CurrentStepNum  = "";
		pz_CurrentTraceInfo = null;
		pz_thisPageClass  = "";
		pz_Dictionary = null;
		statusReturnedFromNestedLoop = "";
	}
	/**
	 * Per-ruleset working values that step 2 writes and snapshotLocalVariables reports.
	 */
	public String MaxVersion = "";
	public String CurrentRuleSet = "";

	public void initializeUserLocalVariables() {
		MaxVersion = "";
		CurrentRuleSet = "";
	}

	/**
	 * Returns null when local-variable collection is off. Otherwise it builds a new map of the two
	 * user variables, with null shown as "#pz#null-value#". Each hook takes its own snapshot, so
	 * the values are those of that moment.
	 */
	public StringMap snapshotLocalVariables(){
		if (!pega.isLocalVariableCollectionEnabled()) {  
			return null;  
		}
		StringMap smRetVal = new HashStringMap();
		smRetVal.putString("MaxVersion", (MaxVersion == null ? "#pz#null-value#": MaxVersion.toString()));
		smRetVal.putString("CurrentRuleSet", (CurrentRuleSet == null ? "#pz#null-value#": CurrentRuleSet.toString()));

		return smRetVal;
	}

	/**
	 * The steps use tools, pega and infEngine, so perform() depends on this having run; a null
	 * context leaves infEngine null.
	 */
	public void cleanForReuse(PegaAPI aContext) {
		tools = aContext;
		pega = aContext;
		initializeStandardLocalVariables();
		initializeUserLocalVariables();
		infEngine  = pega == null ? null : pega.getInfEngUtils();
	}

	/**
	 * Links IsALocaleRuleSet on first use and caches the call site in cell 0. A LinkageError while
	 * linking, including one raised by linkFunctionHandle, is cached as well, so each later call
	 * rethrows that error instead of retrying.
	 */
	private static boolean isLocaleRuleSet(String ruleSetName) {
		Linkage linked = Linkage.cells.get(0);
		if (linked == null) {
			try {
				linked = Linkage.keep(0,
					Linkage.site(linkFunctionHandle(),
						MethodHandles.lookup(),
						"IsALocaleRuleSet",
						isLocaleRuleSetType(),
						"pega_wb_rulemanagement",
						"IsALocaleRuleSet--(String)"),
					null);
			} catch (LinkageError error) {
				linked = Linkage.keep(0, null, error);
			}
		}
		try {
			// invokeExact needs the exact type (String)boolean; site() has already checked that
			// the target has it, and the cast and argument here match it.
			return (boolean)((CallSite) linked.get()).getTarget().invokeExact(ruleSetName);
		} catch (Throwable thrown) {
			// Any throwable from the function, checked or not, is rethrown unchanged through pass.
			throw Linkage.pass(thrown);
		}
	}

	/**
	 * Looks up IdyLibraryCallLinkageHandler.linkFunction once and caches the handle in cell 1.
	 * Lookup failures become LinkageErrors and are cached, so get() keeps rethrowing them.
	 */
	private static MethodHandle linkFunctionHandle() {
		Linkage linked = Linkage.cells.get(1);
		if (linked == null) {
			try {
				linked = Linkage.keep(1,
					MethodHandles.lookup()
						.findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction", linkFunctionType()),
					null);
			} catch (ReflectiveOperationException error) {
				linked = Linkage.keep(1, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linked = Linkage.keep(1, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType linkFunctionType() {
		Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class };
		return MethodType.methodType(CallSite.class, parameters);
	}

	private static MethodType isLocaleRuleSetType() {
		Class<?>[] parameters = { String.class };
		return MethodType.methodType(boolean.class, parameters);
	}

	/**
	 * Same pattern as isLocaleRuleSet, with cell 2 and LengthOfPageList of type
	 * (ClipboardProperty)int.
	 */
	private static int lengthOfPageList(ClipboardProperty pxResults) {
		Linkage linked = Linkage.cells.get(2);
		if (linked == null) {
			try {
				linked = Linkage.keep(2,
					Linkage.site(linkFunctionHandle(),
						MethodHandles.lookup(),
						"LengthOfPageList",
						lengthOfPageListType(),
						"pega_rules_utilities",
						"LengthOfPageList--(ClipboardProperty)"),
					null);
			} catch (LinkageError error) {
				linked = Linkage.keep(2, null, error);
			}
		}
		try {
			return (int)((CallSite) linked.get()).getTarget().invokeExact(pxResults);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static MethodType lengthOfPageListType() {
		Class<?>[] parameters = { ClipboardProperty.class };
		return MethodType.methodType(int.class, parameters);
	}

	private static final ActivityTraceInfo oTraceInfo_0=new ActivityTraceInfo("RULE-OBJ-ACTIVITY EMBED-SECURITYSNAPSHOT PXUSERHASUNLOCKEDRULESETS #20190530T200440.593 GMT","Embed-SecuritySnapshot pxUserHasUnlockedRuleSets","Pega-ProcessArchitect","08-03-01",false,true,"","ACTIVITY","20190530T200440.593 GMT","Rule-Obj-Activity");
    
    /**
     * Each cell holds either a linked value or a linking error: cell 0 the locale call site, cell
     * 1 the bootstrap handle, cell 2 the page-list length call site. Cells are written once and
     * never cleared.
     */
    private static final class Linkage {
    	static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(3);
    	final Object value;
    	final LinkageError error;
    	Linkage(Object value, LinkageError error) {
    		this.value=value;
    		this.error = error;
    	}
    	/**
    	 * compareAndSet lets only the first writer fill a cell. A thread that loses the race drops
    	 * its own result and returns the stored one, so all threads share one link.
    	 */
    	static Linkage keep(int cell, Object value, LinkageError error) {
    		cells.compareAndSet(cell, null, new Linkage(value, error));
    		return cells.get(cell);
    	}
    	/**
    	 * A stored error is rethrown on every call, as the same instance.
    	 */
    	Object get() {
    		if(error != null) {
    			throw error;
    		}
    		return value;
    	}
    	/**
    	 * arguments[2] is the requested MethodType. ClassCastException and
    	 * WrongMethodTypeException are not Errors, so the catch below wraps them in
    	 * BootstrapMethodError, a LinkageError that callers cache.
    	 */
    	static Object site(MethodHandle bootstrap, Object... arguments) {
    		try {
	    		Object made = bootstrap.invokeWithArguments(arguments);
    			if(! (made instanceof CallSite)) {
    				throw new ClassCastException();
    			} else if(! ((CallSite) made).getTarget().type().equals(arguments[2])) {
    				throw new WrongMethodTypeException();
    			}
    			return made;
    		} catch (Error error) {
        		throw error;
    		} catch (Throwable thrown) {
    			throw new BootstrapMethodError(thrown);
    		}
    	}
    	/**
    	 * Requires a bootstrap of two or more parameters with a Lookup first. The result passes
    	 * through an identity handle of the class in arguments[2], which casts it to that type.
    	 */
    	static Object constant(MethodHandle bootstrap, Object... arguments) {
    		try {
    			if(bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
    				throw new BootstrapMethodError();
    			}
    			return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
    		} catch (Error error) {
        		throw error;
    		} catch (Throwable thrown) {
    			throw new BootstrapMethodError(thrown);
    		}
    	}
    	/**
    	 * A LinkageError cause is returned as is. Otherwise IllegalAccessException,
    	 * NoSuchMethodException and NoSuchFieldException map to the matching Error, and anything
    	 * else maps to IncompatibleClassChangeError.
    	 */
    	static LinkageError failure(ReflectiveOperationException thrown) {
    		if(thrown.getCause() instanceof LinkageError) {
    			return (LinkageError) thrown.getCause();
    		}
    		LinkageError error;
    		error = new IncompatibleClassChangeError(thrown.getMessage());
    		if(thrown instanceof IllegalAccessException) {
    			error = new IllegalAccessError(thrown.getMessage());
    		}
    		if(thrown instanceof NoSuchMethodException) {
    			error = new NoSuchMethodError(thrown.getMessage());
    		}
    		if(thrown instanceof NoSuchFieldException) {
    			error = new NoSuchFieldError(thrown.getMessage());
    		}
    		// The cause is the original's cause when it has one, else the original itself.
    		error.initCause(thrown.getCause()==null ? thrown : thrown.getCause());
    		return error;
    	}
    	/**
    	 * Throws its argument unchanged; the cast to T is erased, so checked exceptions pass
    	 * without wrapping. The return type only lets callers write throw, and the method never
    	 * returns normally.
    	 */
    	static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
    		throw (T) thrown;
    	}
    }
}
