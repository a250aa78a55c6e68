/*
 * Runs a one-step activity that builds a SQL list query from the primary page's settings and runs
 * it into a content page, with the row limit and paging values copied onto that page first.
 * perform wraps the single step in the prolog, stack-frame and epilog calls of the pega API and
 * records failures in .pxMethodStatus, while step1_circum0 does the real work. The SELECT, FROM,
 * JOIN, WHERE, DD condition and sort fragments come from functions of an external library reached
 * through method handles. The nested Linkage class links each of these on first use and caches it
 * in a static array of cells shared by all instances. Per-run state lives in instance fields that
 * cleanForReuse resets, so one object can serve several runs; the constructor calls it, and it
 * must run before perform.
 */
package com.belvarex.generated.activity;

import com.lanritec.belvarex.priv.FUAUtil;
import com.lanritec.belvarex.priv.InfEngUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.desktop.reporting.ContentBuilder;
import com.lanritec.belvarex.priv.generator.DependentRuleInfo;
import com.lanritec.belvarex.priv.runtime.ITracerMetaData;
import com.lanritec.belvarex.priv.tracer.ActivityTraceInfo;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.PRAppRuntimeException;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.database.DatabaseException;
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
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Implements the activity contract plus the reuse, web-allowance and trace metadata interfaces;
 * the static parts (linkage cells, dependency arrays, trace info) are shared by all instances,
 * while the fields further down are per instance.
 */
public class ra_action_getcontent_ddde08e8f65d6c9953a8aca5145573a4 extends AbstractActivity implements Activity, FUAReusable, FUASupport, WebAllowable, ITracerMetaData{

	/**
	 * One logger for the class, used for the step debug line and for database errors in step 1.
	 */
	@SuppressWarnings("hiding")
	private static final LogHelper oLog = new LogHelper ("Rule_Obj_Activity.getContent.Embed_ListParams.Action");

	/**
	 * Setup goes through cleanForReuse, so a new object and a reused one start from the same
	 * state.
	 */
	public ra_action_getcontent_ddde08e8f65d6c9953a8aca5145573a4( PegaAPI aContext){
		cleanForReuse( aContext );
	}

	// ===============================================================
	// Main Entry Point - this wraps the logic method with the standard
	// PRPC activity function prolog, tracing, exception handlers, etc.
	// ===============================================================
	public void perform(){
		try{
			// The rule key, circumstance and trace info are set before the prolog so that the
			// prolog, the exception handlers and the epilog all see which rule is running.
			pz_CurrentRuleKey = "RULE-OBJ-ACTIVITY EMBED-LISTPARAMS GETCONTENT #20180713T131611.111 GMT";
			pz_CurrentCircumstance = "0";
			pz_CurrentTraceInfo = oTraceInfo_0;

			// When the prolog returns false nothing else in the try runs, but the finally still
			// calls activityEpilog, so the epilog runs however the try ends.
			if (pega.activityProlog(snapshotLocalVariables(), pz_CurrentTraceInfo)){
				pz_Dictionary =  tools.getThread().getDictionary();

				pz_Status = true;
				// An empty nextBlock means the run starts at the first step; this activity has
				// only step 1, so any other value skips all work.
				if (nextBlock.equals("")){
					pz_methodStatusUpdated = false;
					pz_CurrentStepNum = "1";
					if (oLog.isDebugEnabled()){
						oLog.debug("Running step 1_circum0");
					}
					// The step frame is popped in the finally below even if the step throws, which
					// keeps the frame stack balanced.
					PRStackFrame pz_StackFrame1_circum0 = pega.pushStackFrame(null,false,false,PRStackFrame.Type.ACTIVITY_STEP,"RULE-OBJ-ACTIVITY EMBED-LISTPARAMS GETCONTENT #20180713T131611.111 GMT Step: 1 Circum: 0");
					try {
						pz_Status = step1_circum0();
					}
finally
					{
						pega.popStackFrame(pz_StackFrame1_circum0,false);
						// Once the step has run, the PRRuntimeException handler below no longer
						// overwrites .pxMethodStatus.
						pz_methodStatusUpdated = true;
					}
				}
			}

		} catch ( ActivityTerminateException ate ){
			// These two kinds pass through unchanged, ahead of the broader handlers that would
			// record status and run the step exception handler.
			throw ate;
		} catch ( PRAppRuntimeException arte ){
			throw arte;
		} catch ( PRRuntimeException prre ){
			// A PRRuntimeException raised before the step finished, for example in the prolog,
			// still gets its text written into .pxMethodStatus.
			if (!pz_methodStatusUpdated){
				pega.setThreadPropertyValue(".pxMethodStatus",prre.toString());
			}
			pega.activityStepExceptionHandler(prre,snapshotLocalVariables(),pz_CurrentTraceInfo,pz_CurrentStepNum);
			throw prre;
		} catch ( RuntimeException re ){
			// Any other runtime exception always overwrites .pxMethodStatus, whether or not the
			// step had finished.
			pega.setThreadPropertyValue(".pxMethodStatus",re.toString());
			pega.activityStepExceptionHandler(re,snapshotLocalVariables(),pz_CurrentTraceInfo,pz_CurrentStepNum);
			throw re;
		} finally {
			pega.activityEpilog(snapshotLocalVariables(),pz_CurrentTraceInfo);
		}
	}

	// ===============================================================
	// Utility Methods used by all rules
	// ===============================================================
	public void fuaInit(){
	}

	public void fuaDestroy(){
	}

	/**
	 * Reports the static constant declared among the fields below, which is true.
	 */
	public boolean isAllowedInWeb(){
		return isAllowedInWeb;
	}

	/**
	 * Lists one rule key, the GETCONTENT activity; getUsedRules returns this static array itself,
	 * so a caller that changes it changes it for every instance.
	 */
	private static final String[] oDependencies = {"Rule-Obj-Activity:GETCONTENT"};
	public String[] getUsedRules(){
		return oDependencies;
	}

	/**
	 * Holds one entry describing the same GETCONTENT rule with its applies-to class and ruleset;
	 * like oDependencies it is returned without copying.
	 */
	private static final DependentRuleInfo[] oDependentRuleInfos = {(new DependentRuleInfo("GETCONTENT","Rule-Obj-Activity","EMBED-LISTPARAMS",false,"","Pega-WB","08-01-01","RULE-OBJ-ACTIVITY EMBED-LISTPARAMS GETCONTENT #20180713T131611.111 GMT","!GETCONTENT",true,false,"ABSOLUTE_ULTIMATE_STEP_PAGE",-1044017054))};
	public DependentRuleInfo[] getDependentRuleInfos(){
		return oDependentRuleInfos;
	}

	public static String getFUAContentHash(){
		return "3756692cb4f0e7e36a8b91c413c4ee06";
	}

	public String getDefinitionAppliesToClass(){
		return "Embed-ListParams";
	}

	public String getAspect(){
		return "Action";
	}

	/**
	 * Finds or creates the content page, copies the limit and paging values onto it, assembles the
	 * SQL text from the fragment builders and runs it against the database into that page. Builder
	 * and database failures become messages on the content page instead of exceptions; other
	 * runtime exceptions go to the step exception handler and are rethrown. It returns true
	 * whenever it returns normally, since pz_StepStat is never changed.
	 */
	public boolean step1_circum0(){
		tools.getStepPage();
		boolean pz_StepStat = true;
		boolean pz_AttemptedStep = false;

		// Log message so we can see start of step execution
		pega.activityStepProlog(snapshotLocalVariables(),pz_CurrentTraceInfo,pz_CurrentStepNum,"java");		

		try{
			// Java non-loop preprocessing
			PRStackFrame methodFrame = pega.pushStackFrame("java",null,false,true);

			// Set once the method frame is pushed; the epilog gets it as its last argument to tell
			// whether the step body was reached.
			pz_AttemptedStep = true;

			try{
				//Local variables declaration
				ClipboardPage pgContentPage = null;
				ClipboardPage pgPrimaryPage = null;
				ParameterPage paramPage = null;

				// Name of the page that receives the results, taken from the activity parameter
				// pyContentPage.
				String pageName = tools.getParamValue("pyContentPage");

				// An existing page is looked up only when the name passes isValidDataPage;
				// otherwise, or if the lookup finds nothing, a new page of the list class is
				// created under the same name.
				if (tools.isValidDataPage(pageName)){
					pgContentPage = tools.findPage(pageName);
				}

				//If content page does not exist, create a new one.
				if (pgContentPage == null){
					pgContentPage = tools.createPage("Code-Pega-List", pageName);
				}

				//Whether to run the query against the alternate (reports) database.
				pgContentPage.putString(".pyUseReportsDatabase", tools.getParamValue("useAlternateDb"));

				// The primary page supplies the query definition: row limit, data source, locale
				// flag and, through its parent page, the filter input.
				pgPrimaryPage = tools.getPrimaryPage();
				//Retrieving max limit of the records(if any) from primary page
				String strMaxRecords = pgPrimaryPage.getString(".pyMax");
				// An empty .pyMax falls back to a cap of 10000 rows: a .pyMax of "50" is copied as
				// "50", while an empty value becomes "10000".
				if (strMaxRecords.length() == 0){
					strMaxRecords = "10000";
				}
				pgContentPage.putString(".pyMaxRecords",strMaxRecords);

				//Get the parameter page
				paramPage = tools.getParameterPage();
				// Paging values are read from the parameter page and copied onto the content page
				// as they are, with no defaults and no number check.
				String PageIndex = paramPage.getString("PageIndex");
				String PageSize = paramPage.getString("PageSize");
				String ReturnTotalCount = paramPage.getString("ReturnTotalCount");

				//Set records index and size, and count indicator on pyContentPage
				pgContentPage.putString(".pyPageIndex",PageIndex);
				pgContentPage.putString(".pyPageSize",PageSize);
				pgContentPage.putString(".pyReturnTotalResultCount", ReturnTotalCount);

				// The buffer is filled in a fixed order (SELECT, FROM, JOIN, WHERE, DD conditions,
				// filters, sort), since each fragment is appended as plain text and the sort part
				// has to come last.
				StringBuffer sqlBuf = new StringBuffer();

				try{
					sqlBuf.append(buildListSelectClause(pgPrimaryPage));
					sqlBuf.append(buildFromClause(pgPrimaryPage));
					// The join builder also receives the content page, the parent page and the
					// .pyTranslateFromLocale flag.
					sqlBuf.append(buildJoinClause(pgPrimaryPage,pgContentPage,pgPrimaryPage.getBoolean(".pyTranslateFromLocale"),pgPrimaryPage.getParentPage()));

					// The where text is kept in a variable because its emptiness decides below
					// whether the extra conditions open with WHERE or AND; a null alias is passed.
					String strWhereClause = buildWhereClause(pgPrimaryPage,null,pgContentPage,pgPrimaryPage.getBoolean(".pyTranslateFromLocale"),pgPrimaryPage.getParentPage());
					sqlBuf.append(strWhereClause);

					String strDDConditions = buildDDConditionsClause(pgPrimaryPage,pgContentPage);

					//Get generated filter condition string
					String strFilterConditions = ContentBuilder.getFilterConditionsWhereClause(pgPrimaryPage.getParentPage(),pgContentPage);
					// Records whether the DD conditions opened the WHERE, so the filter conditions
					// then join with AND. For example, an empty where clause, DD text "A=1" and
					// filter text "B=2" give " WHERE A=1  AND B=2 "; with a non-empty where clause
					// both are added with AND.
					boolean bWhereAdded = false;
					// The blank checks use trim, so a fragment made only of spaces counts as
					// empty.
					if (!strDDConditions.trim().equals("")){
						if (strWhereClause.trim().equals("")){
							sqlBuf.append(" WHERE " + strDDConditions + " ");
							bWhereAdded = true;
						}else{
							sqlBuf.append(" AND " + strDDConditions + " ");
						}
					}

					//Append filters WHERE condition
					if (!strFilterConditions.trim().equals("")){
						if (strWhereClause.trim().equals("")&& !bWhereAdded){
							sqlBuf.append(" WHERE " + strFilterConditions + " ");
						}else{
							sqlBuf.append(" AND " + strFilterConditions + " ");
						}
					}

					// The sort fragment is appended after all conditions.
					sqlBuf.append(buildSortClause(pgPrimaryPage));
				}

catch(
				PRRuntimeException e){
					// A failure in any builder stops further appending, and its message is added
					// to the content page behind the pzErrorMessageForEmbedClass prefix and a tab
					// instead of being thrown.
					pgContentPage.addMessage("pzErrorMessageForEmbedClass\t" + e.getMessage());
				}
				catch (Exception e){
					pgContentPage.addMessage("pzErrorMessageForEmbedClass\t" + e.getMessage());
				}
				// The class of the result rows is taken from the primary page's .pyDataSource and
				// set before the query runs.
				pgContentPage.putString(".pyObjClass",pgPrimaryPage.getString(".pyDataSource"));
				try{

					// The query text is also kept in the sql field, which snapshotLocalVariables
					// reports to tracing.
					sql = sqlBuf.toString();
					tools.getDatabase().executeRDB(sql,pgContentPage);
				}
catch(
				DatabaseException e){
					// Database failures are logged with their stack trace, and the content page
					// gets a fixed message rather than the exception text.
					oLog.error(e.getMessage(),e);
					pgContentPage.addMessage("pzErrorMessageForEmbedClass\t**There was a problem executing query for the list view, please refer logs for more details");
				}
			} finally {
				try{
					// Forward chaining runs after the body whether it succeeded or not, and the
					// nested finally pops the step frame even if chaining throws.
					infEngine.forwardChain(tools);
				} finally{
					// Pop our step-level method frame
					pega.unwind(methodFrame,true);
				}
			}
} catch ( ActivityTerminateException ate ){
			throw ate;
		} catch ( PRAppRuntimeException arte ){
			throw arte;
		} catch ( RuntimeException re ){
			// Records the exception on the step status through FUAUtil before the standard handler
			// runs.
			FUAUtil.activityStepStatusUpdateForException(pega,re);
			// Normal retry/failure processing
			pega.activityStepExceptionHandler(re,snapshotLocalVariables(),pz_CurrentTraceInfo,pz_CurrentStepNum);
			// Rethrow so enclosing activity can set the error status
			throw re;
		} finally{
			// The epilog always gets step number "1", on success and on failure alike.
			pz_CurrentStepNum = "1";
			pega.activityStepEpilog(snapshotLocalVariables(),pz_CurrentTraceInfo,pz_CurrentStepNum,"java",pz_AttemptedStep);
		}
		return (pz_StepStat);
	}

	// ===============================================================
	// Rule's Trace information
	// ===============================================================
	public RuleTraceInfo getTraceInfoForUnqualifiedVersion(){
		return oTraceInfo_0;
	}

	/**
	 * Returns a two-element array holding the ruleset name and then the ruleset version, both read
	 * from the shared trace info.
	 */
	public static String[] getRuleSetForUnqualifiedVersion(){
		return(new String[]{oTraceInfo_0.getRuleSetName(),oTraceInfo_0.getRuleSetVersion()});
	}

	/**
	 * The per-run fields start here; initializeStandardLocalVariables resets each of them to the
	 * same starting value, so a new field here needs a matching line there.
	 */
	public String nextBlock = "";
	boolean pz_Status = true;
	/**
	 * Stays false until step 1 finishes; perform reads it to decide whether a PRRuntimeException
	 * still has to be written into .pxMethodStatus.
	 */
	boolean pz_methodStatusUpdated = false;
	private boolean debugIsOn = false;
	private int forEachCounter = 0;
	private int pz_forEachSkipClass = 0;
	/**
	 * Set by cleanForReuse from the pega API and used by step 1 for forward chaining; it is null
	 * when cleanForReuse gets a null API.
	 */
	private InfEngUtils infEngine = null;
	ClipboardProperty nextProperty = null;
	String pz_CurrentRuleKey = "";
	String pz_CurrentCircumstance = "";
	String pz_CurrentStepNum = "";
	ActivityTraceInfo pz_CurrentTraceInfo = null;
	String pz_thisPageClass = "";
	Dictionary pz_Dictionary = null;
	private static final boolean isAllowedInWeb = true;
	String statusReturnedFromNestedLoop = "";

	/**
	 * Resets each per-run field to its declared starting value; infEngine ends up null here and is
	 * set again by cleanForReuse afterwards.
	 */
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
		pz_CurrentCircumstance = "";
		pz_CurrentStepNum = "";
		pz_CurrentTraceInfo = null;
		pz_thisPageClass = "";
		pz_Dictionary = null;
		statusReturnedFromNestedLoop = "";
	}

	/**
	 * Text of the last query built by step 1, and the only user local included in snapshots.
	 */
	public String sql = "";

	public void initializeUserLocalVariables(){
		sql = "";
	}

	/**
     * Create a snapshot of the current method's local variables.
     */
	public StringMap snapshotLocalVariables(){
		// Returns null, not an empty map, when local variable collection is off, and every caller
		// passes that result straight to the trace calls.
		if (!pega.isLocalVariableCollectionEnabled()){
			return null;
		}
		StringMap smRetVal = new HashStringMap();
		// A null sql is stored as the marker string #pz#null-value#, so the map never holds a null
		// value.
		smRetVal.putString("sql",sql == null ? "#pz#null-value#" : sql.toString());
		return smRetVal;
	}

	/**
	 * Order matters: the API references are set first, then both reset methods run, and infEngine
	 * is fetched last because initializeStandardLocalVariables clears it.
	 */
	public void cleanForReuse(PegaAPI aPegaAPI){
		tools = aPegaAPI;
		pega = aPegaAPI;
		initializeStandardLocalVariables();
		initializeUserLocalVariables();
		infEngine = (pega == null ? null : pega.getInfEngUtils());

	}

	/**
	 * Every builder follows the same pattern: read its cell, link it on first use, then call the
	 * linked target with invokeExact. A link failure is stored in the cell too, so later calls
	 * rethrow the same error instead of linking again; cell 0 belongs to this method.
	 */
	private static String buildListSelectClause(ClipboardPage primaryPage){
		Linkage linked = Linkage.cells.get(0);
		if (linked == null){
			try {
				// Linkage.site calls the linker handle with the lookup, the target name, the
				// expected type and two further descriptive strings; keep stores the result only
				// if the cell is still empty.
				linked=Linkage.keep(0,Linkage.site(linkerHandle(),MethodHandles.lookup(),"getListSelectClause",clipboardPageToStringType(),"pega_wb_reportcontentbuilder","getListSelectClause--(ClipboardPage)"),null);
			} catch (LinkageError error){
				linked=Linkage.keep(0,null,error);
			}
		}
		try {
			// invokeExact needs the call to match the linked type exactly, ClipboardPage in and
			// String out, which is why the result is cast to String right here.
			return (String)(((CallSite)linked.get()).getTarget().invokeExact(primaryPage));
		} catch (Throwable thrown){
			// Any throwable from the target, checked ones included, leaves unchanged; pass never
			// returns, and the throw only satisfies the compiler.
			throw Linkage.pass(thrown);
		}
	}

	/**
	 * Cell 1 caches the bootstrap handle to the static linkFunction of
	 * IdyLibraryCallLinkageHandler, which every builder shares; a reflective lookup failure is
	 * turned into the matching LinkageError by Linkage.failure before it is stored.
	 */
	private static MethodHandle linkerHandle(){
		Linkage linked = Linkage.cells.get(1);
		if (linked == null){
			try {
				linked=Linkage.keep(1,MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class,"linkFunction",linkFunctionType()),null);
			} catch (ReflectiveOperationException error){
				linked=Linkage.keep(1,null,Linkage.failure(error));
			} catch (LinkageError error){
				linked=Linkage.keep(1,null,error);
			}
		}
		return (MethodHandle)(linked.get());
	}

	/**
	 * Type of linkFunction: a lookup, a name, a MethodType and a varargs Object[] in, a CallSite
	 * out, the usual shape of an invokedynamic bootstrap method.
	 */
	private static MethodType linkFunctionType(){
		Class<?>[] typeArgs = {MethodHandles.Lookup.class,String.class,MethodType.class,Object[].class};
		return (MethodType.methodType(CallSite.class,typeArgs));
	}

	/**
	 * Shared type for the three one-page builders: select, from and sort.
	 */
	private static MethodType clipboardPageToStringType(){
		Class<?>[] typeArgs = {ClipboardPage.class};
		return (MethodType.methodType(String.class,typeArgs));
	}

	private static String buildFromClause(ClipboardPage primaryPage){
		Linkage linked = Linkage.cells.get(2);
		if (linked == null){
			try {
				linked=Linkage.keep(2,Linkage.site(linkerHandle(),MethodHandles.lookup(),"getFromClause",clipboardPageToStringType(),"pega_wb_reportcontentbuilder","getFromClause--(ClipboardPage)"),null);
			} catch (LinkageError error){
				linked=Linkage.keep(2,null,error);
			}
		}
		try {
			return (String)(((CallSite)linked.get()).getTarget().invokeExact(primaryPage));
		} catch (Throwable thrown){
			throw Linkage.pass(thrown);
		}
	}

	/**
	 * Cell 3; the boolean is passed as a primitive so that the argument list matches
	 * joinClauseType exactly.
	 */
	private static String buildJoinClause(ClipboardPage primaryPage,ClipboardPage contentPage,boolean translateFromLocale,ClipboardPage parentPage){
		Linkage linked = Linkage.cells.get(3);
		if (linked == null){
			try {
				linked=Linkage.keep(3,Linkage.site(linkerHandle(),MethodHandles.lookup(),"getJoinClause",joinClauseType(),"pega_wb_reportcontentbuilder","getJoinClause--(ClipboardPage,Cl9256b055c17743584a9d8a22df51fb02"),null);
			} catch (LinkageError error){
				linked=Linkage.keep(3,null,error);
			}
		}
		try {
			return (String)(((CallSite)linked.get()).getTarget().invokeExact(primaryPage,contentPage,translateFromLocale,parentPage));
		} catch (Throwable thrown){
			throw Linkage.pass(thrown);
		}
	}

	private static MethodType joinClauseType(){
		Class<?>[] typeArgs = {ClipboardPage.class,ClipboardPage.class,boolean.class,ClipboardPage.class};
		return (MethodType.methodType(String.class,typeArgs));
	}

	/**
	 * Cell 4; step 1 passes null for alias, which invokeExact accepts because the parameter type
	 * is String.
	 */
	private static String buildWhereClause(ClipboardPage primaryPage,String alias,ClipboardPage contentPage,boolean translateFromLocale,ClipboardPage parentPage){
		Linkage linked = Linkage.cells.get(4);
		if (linked == null){
			try {
				linked=Linkage.keep(4,Linkage.site(linkerHandle(),MethodHandles.lookup(),"getWhereClause2",whereClauseType(),"pega_wb_reportcontentbuilder","getWhereClause2--(ClipboardPage,a145c5dddb125a96ddf831a283875f0d"),null);
			} catch (LinkageError error){
				linked=Linkage.keep(4,null,error);
			}
		}
		try {
			return (String)(((CallSite)linked.get()).getTarget().invokeExact(primaryPage,alias,contentPage,translateFromLocale,parentPage));
		} catch (Throwable thrown){
			throw Linkage.pass(thrown);
		}
	}

	private static MethodType whereClauseType(){
		Class<?>[] typeArgs = {ClipboardPage.class,String.class,ClipboardPage.class,boolean.class,ClipboardPage.class};
		return (MethodType.methodType(String.class,typeArgs));
	}

	/**
	 * Cell 5; returns the DD condition text that step 1 appends with WHERE or AND.
	 */
	private static String buildDDConditionsClause(ClipboardPage primaryPage,ClipboardPage contentPage){
		Linkage linked = Linkage.cells.get(5);
		if (linked == null){
			try {
				linked=Linkage.keep(5,Linkage.site(linkerHandle(),MethodHandles.lookup(),"getDDConditionsWhereClause",ddConditionsType(),"pega_wb_reportcontentbuilder","getDDConditionsWhereClause--(ClipboardPage,ClipboardPage)"),null);
			} catch (LinkageError error){
				linked=Linkage.keep(5,null,error);
			}
		}
		try {
			return (String)(((CallSite)linked.get()).getTarget().invokeExact(primaryPage,contentPage));
		} catch (Throwable thrown){
			throw Linkage.pass(thrown);
		}
	}

	private static MethodType ddConditionsType(){
		Class<?>[] typeArgs = {ClipboardPage.class,ClipboardPage.class};
		return (MethodType.methodType(String.class,typeArgs));
	}

	/**
	 * Cell 6; its result is appended as the last part of the query.
	 */
	private static String buildSortClause(ClipboardPage primaryPage){
		Linkage linked = Linkage.cells.get(6);
		if (linked == null){
			try {
				linked=Linkage.keep(6,Linkage.site(linkerHandle(),MethodHandles.lookup(),"getSortClause",clipboardPageToStringType(),"pega_wb_reportcontentbuilder","getSortClause--(ClipboardPage)"),null);
			} catch (LinkageError error){
				linked=Linkage.keep(6,null,error);
			}
		}
		try {
			return (String)(((CallSite)linked.get()).getTarget().invokeExact(primaryPage));
		} catch (Throwable thrown){
			throw Linkage.pass(thrown);
		}
	}

	// Rule Instance Key = ACTIVITY RULE :  embed-listparams :  getcontent

	private final static ActivityTraceInfo oTraceInfo_0=new ActivityTraceInfo("RULE-OBJ-ACTIVITY EMBED-LISTPARAMS GETCONTENT #20180713T131611.111 GMT","Embed-ListParams getContent","Pega-WB","08-01-01",true,false,"","ACTIVITY","20180713T131611.111 GMT","Rule-Obj-Activity");

	// Lazily linked call sites, one cell per linked target
	private static final class Linkage{

		/**
		 * Seven cells: 0 select, 1 linker handle, 2 from, 3 join, 4 where, 5 DD conditions, 6
		 * sort. An empty cell means that target is not linked yet.
		 */
		static final AtomicReferenceArray<Linkage>  cells = new AtomicReferenceArray<Linkage>(7 + 0);
		final Object value;
		final LinkageError error;
		/**
		 * Holds either a linked value or the LinkageError from linking; each caller passes null
		 * for the one that does not apply.
		 */
		Linkage(Object value,LinkageError error){

			this.value=value;
			this.error=error;
		}
		static Linkage keep(int cell,Object value,LinkageError error){

			// compareAndSet keeps the first stored result. When two threads link the same cell at
			// once, the loser's object is dropped and both return what is in the cell, so all
			// callers share one linked value.
			cells.compareAndSet(cell,null,new Linkage(value,error));
			return (cells.get(cell));
		}
		/**
		 * Rethrows the stored error on every call, so a cell that failed to link fails the same
		 * way each time.
		 */
		Object get(){

			if (error != null){
				throw error;
			}
			return (value);
		}
		/**
		 * Runs a bootstrap handle and checks its result before caching: it must be a CallSite
		 * whose target type equals arguments[2], the MethodType the caller expects. A failed check
		 * throws inside the try, so like any other non-Error throwable it comes out wrapped in
		 * BootstrapMethodError, which callers catch as a LinkageError and store.
		 */
		static Object site(MethodHandle bootstrap,Object... arguments){

			try {
				Object object=bootstrap.invokeWithArguments(arguments);
				if (!(object instanceof CallSite)){
					throw new ClassCastException();
				}
				if (!((CallSite)object).getTarget().type().equals(arguments[2])){
					throw new WrongMethodTypeException();
				}
				return (object);
			} catch (Error error){
				throw error;
			} catch (Throwable thrown){
				throw new BootstrapMethodError(thrown);
			}
		}
		/**
		 * Calls a bootstrap whose first parameter is a Lookup and which has at least two
		 * parameters, then casts its result to the class given in arguments[2] through an identity
		 * handle; misuse or failure comes out as BootstrapMethodError.
		 */
		static Object constant(MethodHandle bootstrap,Object... arguments){

			try {
				if ((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)){
					throw new BootstrapMethodError();
				}
				return (MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments)));
			} catch (Error error){
				throw error;
			} catch (Throwable thrown){
				throw new BootstrapMethodError(thrown);
			}
		}
		/**
		 * Maps a reflective lookup failure to a LinkageError, returning a LinkageError cause as it
		 * is. Otherwise IllegalAccessException gives IllegalAccessError, NoSuchMethodException
		 * gives NoSuchMethodError, NoSuchFieldException gives NoSuchFieldError, and anything else
		 * gives IncompatibleClassChangeError. The new error's cause is the original cause, or the
		 * exception itself when it has none.
		 */
		static LinkageError failure(ReflectiveOperationException thrown){

			if (thrown.getCause() instanceof LinkageError){
				return ((LinkageError)(thrown.getCause()));
			}
			LinkageError error=new IncompatibleClassChangeError(thrown.getMessage());
			if (thrown instanceof IllegalAccessException){
				error=new IllegalAccessError(thrown.getMessage());
			}
			if (thrown instanceof NoSuchMethodException){
				error=new NoSuchMethodError(thrown.getMessage());
			}
			if (thrown instanceof NoSuchFieldException){
				error=new NoSuchFieldError(thrown.getMessage());
			}
			error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
			return (error);
		}
		/**
		 * The unchecked cast to a type parameter is erased, so the throwable is rethrown as it is,
		 * with no wrapping and no throws clause needed; the RuntimeException return type only lets
		 * callers write throw.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T{

			throw (T)thrown;
		}
	}
}
