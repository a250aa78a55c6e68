/*
 * Fills five keyboard-command entries under
 * .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands on the current step page. Each entry
 * gets a command label, the category "UI", ALT and CTRL flags and a digit-string key value.
 * perform() reads the integer parameter counter as the list index, writes one entry's five
 * properties, adds one to counter and repeats, so entries counter through counter+4 are written
 * and counter ends on the last of them. Every write sits between numbered
 * actionProlog/actionEpilog trace calls (steps 1 to 29), and the whole run sits between
 * modelProlog and modelEpilog. cleanForReuse binds the context and clears per-run state, and the
 * static block builds the metadata, dependency and trace descriptors that the getters return.
 */
package com.belvarex.generated.model;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.HashMap;
import java.util.Map;

/**
 * One instance can serve several runs, because cleanForReuse rebinds the context and clears the
 * step page before each one. All descriptors are static and shared by every instance.
 */
public class ra_model_pykbuicommands_0a06f83f9294c5bb66f273551aa7bfec extends com.lanritec.belvarex.pub.runtime.AbstractModel implements com.lanritec.belvarex.pub.runtime.Activity, com.lanritec.belvarex.pub.runtime.FUASupport, com.lanritec.belvarex.pub.runtime.FUAReusable, com.lanritec.belvarex.pub.runtime.MetadataAvail
{
	/**
	 * Sets the context through cleanForReuse, so a fresh instance starts in the same state as a
	 * reused one.
	 */
	public ra_model_pykbuicommands_0a06f83f9294c5bb66f273551aa7bfec(com.lanritec.belvarex.priv.PegaAPI aContext)
	{
		cleanForReuse(aContext);
	}

	/**
	 * Built once at class load and shared by all instances.
	 */
	private static final com.lanritec.belvarex.priv.LogHelper oLog = new com.lanritec.belvarex.priv.LogHelper("Rule_Obj_Model.pyKBUICommands.Data_Admin_Operator_ID.Model");

	/**
	 * Runs 29 steps in a fixed order: five entries of five property writes each, with a counter
	 * increment between consecutive entries. Reordering an increment would change which index the
	 * following writes land on.
	 */
	public void perform()
	{
			com.lanritec.belvarex.pub.util.HashStringMap modelKeys = new com.lanritec.belvarex.pub.util.HashStringMap();
		modelKeys.putString("pxObjClass","Rule-Obj-Model");
		// Local alias of the shared static oTraceInfo, passed to every prolog, epilog and trace
		// call of this run.
		com.lanritec.belvarex.priv.tracer.RuleTraceInfo pz_CurrentTraceInfo = oTraceInfo;
		// Opens the run's trace scope before any step is traced. Its matching modelEpilog is in
		// the finally block, so the scope is closed on success and on failure alike.
		pega.modelProlog(pz_CurrentTraceInfo);

		// True when any one of the four tracer events is enabled. For example, if only "Action
		// End" is on, the flag is still true.
		setDataTransformBeingTraced(pega.isTraceEnabled("Data Transform Begin",pz_CurrentTraceInfo) || pega.isTraceEnabled("Data Transform End",pz_CurrentTraceInfo) || pega.isTraceEnabled("Action Begin",pz_CurrentTraceInfo) || pega.isTraceEnabled("Action End",pz_CurrentTraceInfo));
		// Captured once at the start of the run. All 25 property writes below resolve their
		// reference against this page.
		myStepPage = tools.getStepPage();

		// One try covers every step, so a RuntimeException from any write or increment reaches the
		// trace call in the catch block before it propagates.
		try
		{	
			ClipboardPage source_1 = null;
			ClipboardPage target_1 = null;
			// The SOURCE and TARGET pages are looked up again for each step only so they can be
			// handed to that step's prolog and epilog; the write itself does not use them.
			source_1 = pega.getScopedStepContextIfPresent("SOURCE");
			target_1 = pega.getScopedStepContextIfPresent("TARGET");
			// The step number and description passed here must match the ones in the step's
			// actionEpilog, because the two calls bracket the same action in the trace.
			actionProlog(pz_CurrentTraceInfo,"1","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(param.counter).pyCommand",source_1, target_1);

			// The index is read from counter twice, once for the reference string and once for the
			// token array. Nothing changes counter between the two reads, so they agree. For
			// example, counter 3 gives
			// ".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(3).pyCommand", and "3"
			// sits in the slot right after "pyKBCommands". In the array each name is followed by
			// its subscript slot, and only pyKBCommands has a non-empty subscript. Here the value
			// "copy" is written with the code "sTN".
			pega.setViaPropRef(
				".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands("  + tools.getParamAsInteger('N', "counter") + ").pyCommand"
, new String[]{"","","pyPreferences","","pyGeneralPrefs","","pyKeyboardPrefs","","pyKBCommands",String.valueOf(tools.getParamAsInteger('N', "counter")),"pyCommand",""}, myStepPage
,"copy","sTN", false, true);
	// Reached only if the write returned normally. If it throws, this epilog is skipped and the
	// catch block's traceActionEnd closes the step instead.
	actionEpilog(pz_CurrentTraceInfo,"1","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(param.counter).pyCommand",source_1,target_1);

			ClipboardPage source_2 = null;
			ClipboardPage target_2 = null;
			source_2 = pega.getScopedStepContextIfPresent("SOURCE");
			target_2 = pega.getScopedStepContextIfPresent("TARGET");
			actionProlog(pz_CurrentTraceInfo,"2","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(param.counter).pyKBCommandCategories",source_2, target_2);

			// The category uses the code "stN", while pyCommand, pyALT and pyCTRL use "sTN". The
			// same code goes with the same property in all five entries, so a new entry should
			// copy these pairings.
			pega.setViaPropRef(
				".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands("  + tools.getParamAsInteger('N', "counter") + ").pyKBCommandCategories"
, new String[]{"","","pyPreferences","","pyGeneralPrefs","","pyKeyboardPrefs","","pyKBCommands",String.valueOf(tools.getParamAsInteger('N', "counter")),"pyKBCommandCategories",""}, myStepPage
,"UI","stN", false, true);
	actionEpilog(pz_CurrentTraceInfo,"2","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(param.counter).pyKBCommandCategories",source_2,target_2);

			ClipboardPage source_3 = null;
			ClipboardPage target_3 = null;
			source_3 = pega.getScopedStepContextIfPresent("SOURCE");
			target_3 = pega.getScopedStepContextIfPresent("TARGET");
			actionProlog(pz_CurrentTraceInfo,"3","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(param.counter).pyALT",source_3, target_3);

			// The flag is passed as the string "false", not as a Java boolean. ALT is "false" in
			// all five entries.
			pega.setViaPropRef(
				".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands("  + tools.getParamAsInteger('N', "counter") + ").pyALT"
, new String[]{"","","pyPreferences","","pyGeneralPrefs","","pyKeyboardPrefs","","pyKBCommands",String.valueOf(tools.getParamAsInteger('N', "counter")),"pyALT",""}, myStepPage
,"false","sTN", false, true);
	actionEpilog(pz_CurrentTraceInfo,"3","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(param.counter).pyALT",source_3,target_3);

			ClipboardPage source_4 = null;
			ClipboardPage target_4 = null;
			source_4 = pega.getScopedStepContextIfPresent("SOURCE");
			target_4 = pega.getScopedStepContextIfPresent("TARGET");
			actionProlog(pz_CurrentTraceInfo,"4","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(param.counter).pyCTRL",source_4, target_4);

			// CTRL is "true" for the copy, cut and paste entries and "false" for the delete and
			// Show Property Panel entries.
			pega.setViaPropRef(
				".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands("  + tools.getParamAsInteger('N', "counter") + ").pyCTRL"
, new String[]{"","","pyPreferences","","pyGeneralPrefs","","pyKeyboardPrefs","","pyKBCommands",String.valueOf(tools.getParamAsInteger('N', "counter")),"pyCTRL",""}, myStepPage
,"true","sTN", false, true);
	actionEpilog(pz_CurrentTraceInfo,"4","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(param.counter).pyCTRL",source_4,target_4);

			ClipboardPage source_5 = null;
			ClipboardPage target_5 = null;
			source_5 = pega.getScopedStepContextIfPresent("SOURCE");
			target_5 = pega.getScopedStepContextIfPresent("TARGET");
			actionProlog(pz_CurrentTraceInfo,"5","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(param.counter).pyKey",source_5, target_5);

			// The key value is a digit string written with the "stN" code, the same code the
			// category uses. The four write steps of this entry all reuse the index read at this
			// point.
			pega.setViaPropRef(
				".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands("  + tools.getParamAsInteger('N', "counter") + ").pyKey"
, new String[]{"","","pyPreferences","","pyGeneralPrefs","","pyKeyboardPrefs","","pyKBCommands",String.valueOf(tools.getParamAsInteger('N', "counter")),"pyKey",""}, myStepPage
,"67","stN", false, true);
	actionEpilog(pz_CurrentTraceInfo,"5","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(param.counter).pyKey",source_5,target_5);

			ClipboardPage source_6 = null;
			ClipboardPage target_6 = null;
			source_6 = pega.getScopedStepContextIfPresent("SOURCE");
			target_6 = pega.getScopedStepContextIfPresent("TARGET");
			// This step carries its own trace number, so increments are numbered and traced like
			// the writes around them.
			actionProlog(pz_CurrentTraceInfo,"6","Set param.counter",source_6, target_6);

			// Reads counter, adds one and stores the result back as a numeric parameter. For
			// example, counter 1 becomes 2, so steps 7 to 11 fill entry 2. Without this increment,
			// the next entry would overwrite the one just written.
			tools.putParamValue("counter", 'N', tools.getParamAsInteger('N', "counter") + (int) 1);
	actionEpilog(pz_CurrentTraceInfo,"6","Set param.counter",source_6,target_6);

			ClipboardPage source_7 = null;
			ClipboardPage target_7 = null;
			source_7 = pega.getScopedStepContextIfPresent("SOURCE");
			target_7 = pega.getScopedStepContextIfPresent("TARGET");
			// Begins the second entry, with the label "cut". It is written at the index set by the
			// increment above.
			actionProlog(pz_CurrentTraceInfo,"7","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(param.counter).pyCommand",source_7, target_7);

			pega.setViaPropRef(
				".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands("  + tools.getParamAsInteger('N', "counter") + ").pyCommand"
, new String[]{"","","pyPreferences","","pyGeneralPrefs","","pyKeyboardPrefs","","pyKBCommands",String.valueOf(tools.getParamAsInteger('N', "counter")),"pyCommand",""}, myStepPage
,"cut","sTN", false, true);
	actionEpilog(pz_CurrentTraceInfo,"7","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(param.counter).pyCommand",source_7,target_7);

			ClipboardPage source_8 = null;
			ClipboardPage target_8 = null;
			source_8 = pega.getScopedStepContextIfPresent("SOURCE");
			target_8 = pega.getScopedStepContextIfPresent("TARGET");
			actionProlog(pz_CurrentTraceInfo,"8","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(param.counter).pyKBCommandCategories",source_8, target_8);

			pega.setViaPropRef(
				".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands("  + tools.getParamAsInteger('N', "counter") + ").pyKBCommandCategories"
, new String[]{"","","pyPreferences","","pyGeneralPrefs","","pyKeyboardPrefs","","pyKBCommands",String.valueOf(tools.getParamAsInteger('N', "counter")),"pyKBCommandCategories",""}, myStepPage
,"UI","stN", false, true);
	actionEpilog(pz_CurrentTraceInfo,"8","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(param.counter).pyKBCommandCategories",source_8,target_8);

			ClipboardPage source_9 = null;
			ClipboardPage target_9 = null;
			source_9 = pega.getScopedStepContextIfPresent("SOURCE");
			target_9 = pega.getScopedStepContextIfPresent("TARGET");
			actionProlog(pz_CurrentTraceInfo,"9","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(param.counter).pyALT",source_9, target_9);

			pega.setViaPropRef(
				".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands("  + tools.getParamAsInteger('N', "counter") + ").pyALT"
, new String[]{"","","pyPreferences","","pyGeneralPrefs","","pyKeyboardPrefs","","pyKBCommands",String.valueOf(tools.getParamAsInteger('N', "counter")),"pyALT",""}, myStepPage
,"false","sTN", false, true);
	actionEpilog(pz_CurrentTraceInfo,"9","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(param.counter).pyALT",source_9,target_9);

			ClipboardPage source_10 = null;
			ClipboardPage target_10 = null;
			source_10 = pega.getScopedStepContextIfPresent("SOURCE");
			target_10 = pega.getScopedStepContextIfPresent("TARGET");
			actionProlog(pz_CurrentTraceInfo,"10","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(param.counter).pyCTRL",source_10, target_10);

			pega.setViaPropRef(
				".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands("  + tools.getParamAsInteger('N', "counter") + ").pyCTRL"
, new String[]{"","","pyPreferences","","pyGeneralPrefs","","pyKeyboardPrefs","","pyKBCommands",String.valueOf(tools.getParamAsInteger('N', "counter")),"pyCTRL",""}, myStepPage
,"true","sTN", false, true);
	actionEpilog(pz_CurrentTraceInfo,"10","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(param.counter).pyCTRL",source_10,target_10);

			ClipboardPage source_11 = null;
			ClipboardPage target_11 = null;
			source_11 = pega.getScopedStepContextIfPresent("SOURCE");
			target_11 = pega.getScopedStepContextIfPresent("TARGET");
			actionProlog(pz_CurrentTraceInfo,"11","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(param.counter).pyKey",source_11, target_11);

			pega.setViaPropRef(
				".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands("  + tools.getParamAsInteger('N', "counter") + ").pyKey"
, new String[]{"","","pyPreferences","","pyGeneralPrefs","","pyKeyboardPrefs","","pyKBCommands",String.valueOf(tools.getParamAsInteger('N', "counter")),"pyKey",""}, myStepPage
,"88","stN", false, true);
	actionEpilog(pz_CurrentTraceInfo,"11","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(param.counter).pyKey",source_11,target_11);

			ClipboardPage source_12 = null;
			ClipboardPage target_12 = null;
			source_12 = pega.getScopedStepContextIfPresent("SOURCE");
			target_12 = pega.getScopedStepContextIfPresent("TARGET");
			actionProlog(pz_CurrentTraceInfo,"12","Set param.counter",source_12, target_12);

			// Second increment; from here on, writes target the start index plus two.
			tools.putParamValue("counter", 'N', tools.getParamAsInteger('N', "counter") + (int) 1);
	actionEpilog(pz_CurrentTraceInfo,"12","Set param.counter",source_12,target_12);

			ClipboardPage source_13 = null;
			ClipboardPage target_13 = null;
			source_13 = pega.getScopedStepContextIfPresent("SOURCE");
			target_13 = pega.getScopedStepContextIfPresent("TARGET");
			actionProlog(pz_CurrentTraceInfo,"13","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(param.counter).pyCommand",source_13, target_13);

			// The third entry gets the label "paste". Its ALT and CTRL values match the copy and
			// cut entries, and only the key digits differ.
			pega.setViaPropRef(
				".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands("  + tools.getParamAsInteger('N', "counter") + ").pyCommand"
, new String[]{"","","pyPreferences","","pyGeneralPrefs","","pyKeyboardPrefs","","pyKBCommands",String.valueOf(tools.getParamAsInteger('N', "counter")),"pyCommand",""}, myStepPage
,"paste","sTN", false, true);
	actionEpilog(pz_CurrentTraceInfo,"13","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(param.counter).pyCommand",source_13,target_13);

			ClipboardPage source_14 = null;
			ClipboardPage target_14 = null;
			source_14 = pega.getScopedStepContextIfPresent("SOURCE");
			target_14 = pega.getScopedStepContextIfPresent("TARGET");
			actionProlog(pz_CurrentTraceInfo,"14","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(param.counter).pyKBCommandCategories",source_14, target_14);

			pega.setViaPropRef(
				".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands("  + tools.getParamAsInteger('N', "counter") + ").pyKBCommandCategories"
, new String[]{"","","pyPreferences","","pyGeneralPrefs","","pyKeyboardPrefs","","pyKBCommands",String.valueOf(tools.getParamAsInteger('N', "counter")),"pyKBCommandCategories",""}, myStepPage
,"UI","stN", false, true);
	actionEpilog(pz_CurrentTraceInfo,"14","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(param.counter).pyKBCommandCategories",source_14,target_14);

			ClipboardPage source_15 = null;
			ClipboardPage target_15 = null;
			source_15 = pega.getScopedStepContextIfPresent("SOURCE");
			target_15 = pega.getScopedStepContextIfPresent("TARGET");
			actionProlog(pz_CurrentTraceInfo,"15","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(param.counter).pyALT",source_15, target_15);

			pega.setViaPropRef(
				".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands("  + tools.getParamAsInteger('N', "counter") + ").pyALT"
, new String[]{"","","pyPreferences","","pyGeneralPrefs","","pyKeyboardPrefs","","pyKBCommands",String.valueOf(tools.getParamAsInteger('N', "counter")),"pyALT",""}, myStepPage
,"false","sTN", false, true);
	actionEpilog(pz_CurrentTraceInfo,"15","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(param.counter).pyALT",source_15,target_15);

			ClipboardPage source_16 = null;
			ClipboardPage target_16 = null;
			source_16 = pega.getScopedStepContextIfPresent("SOURCE");
			target_16 = pega.getScopedStepContextIfPresent("TARGET");
			actionProlog(pz_CurrentTraceInfo,"16","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(param.counter).pyCTRL",source_16, target_16);

			pega.setViaPropRef(
				".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands("  + tools.getParamAsInteger('N', "counter") + ").pyCTRL"
, new String[]{"","","pyPreferences","","pyGeneralPrefs","","pyKeyboardPrefs","","pyKBCommands",String.valueOf(tools.getParamAsInteger('N', "counter")),"pyCTRL",""}, myStepPage
,"true","sTN", false, true);
	actionEpilog(pz_CurrentTraceInfo,"16","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(param.counter).pyCTRL",source_16,target_16);

			ClipboardPage source_17 = null;
			ClipboardPage target_17 = null;
			source_17 = pega.getScopedStepContextIfPresent("SOURCE");
			target_17 = pega.getScopedStepContextIfPresent("TARGET");
			actionProlog(pz_CurrentTraceInfo,"17","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(param.counter).pyKey",source_17, target_17);

			// The key digits for paste differ from those of copy and cut, and that key is the only
			// field that tells the three entries' shortcuts apart.
			pega.setViaPropRef(
				".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands("  + tools.getParamAsInteger('N', "counter") + ").pyKey"
, new String[]{"","","pyPreferences","","pyGeneralPrefs","","pyKeyboardPrefs","","pyKBCommands",String.valueOf(tools.getParamAsInteger('N', "counter")),"pyKey",""}, myStepPage
,"86","stN", false, true);
	actionEpilog(pz_CurrentTraceInfo,"17","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(param.counter).pyKey",source_17,target_17);

			ClipboardPage source_18 = null;
			ClipboardPage target_18 = null;
			source_18 = pega.getScopedStepContextIfPresent("SOURCE");
			target_18 = pega.getScopedStepContextIfPresent("TARGET");
			actionProlog(pz_CurrentTraceInfo,"18","Set param.counter",source_18, target_18);

			// Third increment; the fourth entry lands at the start index plus three.
			tools.putParamValue("counter", 'N', tools.getParamAsInteger('N', "counter") + (int) 1);
	actionEpilog(pz_CurrentTraceInfo,"18","Set param.counter",source_18,target_18);

			ClipboardPage source_19 = null;
			ClipboardPage target_19 = null;
			source_19 = pega.getScopedStepContextIfPresent("SOURCE");
			target_19 = pega.getScopedStepContextIfPresent("TARGET");
			actionProlog(pz_CurrentTraceInfo,"19","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(param.counter).pyCommand",source_19, target_19);

			// The fourth entry, "delete", is the first entry whose CTRL is set to "false".
			pega.setViaPropRef(
				".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands("  + tools.getParamAsInteger('N', "counter") + ").pyCommand"
, new String[]{"","","pyPreferences","","pyGeneralPrefs","","pyKeyboardPrefs","","pyKBCommands",String.valueOf(tools.getParamAsInteger('N', "counter")),"pyCommand",""}, myStepPage
,"delete","sTN", false, true);
	actionEpilog(pz_CurrentTraceInfo,"19","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(param.counter).pyCommand",source_19,target_19);

			ClipboardPage source_20 = null;
			ClipboardPage target_20 = null;
			source_20 = pega.getScopedStepContextIfPresent("SOURCE");
			target_20 = pega.getScopedStepContextIfPresent("TARGET");
			actionProlog(pz_CurrentTraceInfo,"20","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(param.counter).pyKBCommandCategories",source_20, target_20);

			pega.setViaPropRef(
				".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands("  + tools.getParamAsInteger('N', "counter") + ").pyKBCommandCategories"
, new String[]{"","","pyPreferences","","pyGeneralPrefs","","pyKeyboardPrefs","","pyKBCommands",String.valueOf(tools.getParamAsInteger('N', "counter")),"pyKBCommandCategories",""}, myStepPage
,"UI","stN", false, true);
	actionEpilog(pz_CurrentTraceInfo,"20","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(param.counter).pyKBCommandCategories",source_20,target_20);

			ClipboardPage source_21 = null;
			ClipboardPage target_21 = null;
			source_21 = pega.getScopedStepContextIfPresent("SOURCE");
			target_21 = pega.getScopedStepContextIfPresent("TARGET");
			actionProlog(pz_CurrentTraceInfo,"21","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(param.counter).pyALT",source_21, target_21);

			pega.setViaPropRef(
				".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands("  + tools.getParamAsInteger('N', "counter") + ").pyALT"
, new String[]{"","","pyPreferences","","pyGeneralPrefs","","pyKeyboardPrefs","","pyKBCommands",String.valueOf(tools.getParamAsInteger('N', "counter")),"pyALT",""}, myStepPage
,"false","sTN", false, true);
	actionEpilog(pz_CurrentTraceInfo,"21","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(param.counter).pyALT",source_21,target_21);

			ClipboardPage source_22 = null;
			ClipboardPage target_22 = null;
			source_22 = pega.getScopedStepContextIfPresent("SOURCE");
			target_22 = pega.getScopedStepContextIfPresent("TARGET");
			actionProlog(pz_CurrentTraceInfo,"22","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(param.counter).pyCTRL",source_22, target_22);

			// CTRL is "false" here, unlike in the first three entries.
			pega.setViaPropRef(
				".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands("  + tools.getParamAsInteger('N', "counter") + ").pyCTRL"
, new String[]{"","","pyPreferences","","pyGeneralPrefs","","pyKeyboardPrefs","","pyKBCommands",String.valueOf(tools.getParamAsInteger('N', "counter")),"pyCTRL",""}, myStepPage
,"false","sTN", false, true);
	actionEpilog(pz_CurrentTraceInfo,"22","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(param.counter).pyCTRL",source_22,target_22);

			ClipboardPage source_23 = null;
			ClipboardPage target_23 = null;
			source_23 = pega.getScopedStepContextIfPresent("SOURCE");
			target_23 = pega.getScopedStepContextIfPresent("TARGET");
			actionProlog(pz_CurrentTraceInfo,"23","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(param.counter).pyKey",source_23, target_23);

			pega.setViaPropRef(
				".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands("  + tools.getParamAsInteger('N', "counter") + ").pyKey"
, new String[]{"","","pyPreferences","","pyGeneralPrefs","","pyKeyboardPrefs","","pyKBCommands",String.valueOf(tools.getParamAsInteger('N', "counter")),"pyKey",""}, myStepPage
,"46","stN", false, true);
	actionEpilog(pz_CurrentTraceInfo,"23","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(param.counter).pyKey",source_23,target_23);

			ClipboardPage source_24 = null;
			ClipboardPage target_24 = null;
			source_24 = pega.getScopedStepContextIfPresent("SOURCE");
			target_24 = pega.getScopedStepContextIfPresent("TARGET");
			actionProlog(pz_CurrentTraceInfo,"24","Set param.counter",source_24, target_24);

			// Last increment. No increment follows the fifth entry, so counter is left pointing at
			// it rather than past it.
			tools.putParamValue("counter", 'N', tools.getParamAsInteger('N', "counter") + (int) 1);
	actionEpilog(pz_CurrentTraceInfo,"24","Set param.counter",source_24,target_24);

			ClipboardPage source_25 = null;
			ClipboardPage target_25 = null;
			source_25 = pega.getScopedStepContextIfPresent("SOURCE");
			target_25 = pega.getScopedStepContextIfPresent("TARGET");
			actionProlog(pz_CurrentTraceInfo,"25","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(param.counter).pyCommand",source_25, target_25);

			// The label contains spaces and is stored exactly as written here, with the same "sTN"
			// code as the other labels.
			pega.setViaPropRef(
				".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands("  + tools.getParamAsInteger('N', "counter") + ").pyCommand"
, new String[]{"","","pyPreferences","","pyGeneralPrefs","","pyKeyboardPrefs","","pyKBCommands",String.valueOf(tools.getParamAsInteger('N', "counter")),"pyCommand",""}, myStepPage
,"Show Property Panel","sTN", false, true);
	actionEpilog(pz_CurrentTraceInfo,"25","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(param.counter).pyCommand",source_25,target_25);

			ClipboardPage source_26 = null;
			ClipboardPage target_26 = null;
			source_26 = pega.getScopedStepContextIfPresent("SOURCE");
			target_26 = pega.getScopedStepContextIfPresent("TARGET");
			actionProlog(pz_CurrentTraceInfo,"26","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(param.counter).pyKBCommandCategories",source_26, target_26);

			pega.setViaPropRef(
				".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands("  + tools.getParamAsInteger('N', "counter") + ").pyKBCommandCategories"
, new String[]{"","","pyPreferences","","pyGeneralPrefs","","pyKeyboardPrefs","","pyKBCommands",String.valueOf(tools.getParamAsInteger('N', "counter")),"pyKBCommandCategories",""}, myStepPage
,"UI","stN", false, true);
	actionEpilog(pz_CurrentTraceInfo,"26","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(param.counter).pyKBCommandCategories",source_26,target_26);

			ClipboardPage source_27 = null;
			ClipboardPage target_27 = null;
			source_27 = pega.getScopedStepContextIfPresent("SOURCE");
			target_27 = pega.getScopedStepContextIfPresent("TARGET");
			actionProlog(pz_CurrentTraceInfo,"27","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(param.counter).pyALT",source_27, target_27);

			pega.setViaPropRef(
				".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands("  + tools.getParamAsInteger('N', "counter") + ").pyALT"
, new String[]{"","","pyPreferences","","pyGeneralPrefs","","pyKeyboardPrefs","","pyKBCommands",String.valueOf(tools.getParamAsInteger('N', "counter")),"pyALT",""}, myStepPage
,"false","sTN", false, true);
	actionEpilog(pz_CurrentTraceInfo,"27","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(param.counter).pyALT",source_27,target_27);

			ClipboardPage source_28 = null;
			ClipboardPage target_28 = null;
			source_28 = pega.getScopedStepContextIfPresent("SOURCE");
			target_28 = pega.getScopedStepContextIfPresent("TARGET");
			actionProlog(pz_CurrentTraceInfo,"28","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(param.counter).pyCTRL",source_28, target_28);

			pega.setViaPropRef(
				".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands("  + tools.getParamAsInteger('N', "counter") + ").pyCTRL"
, new String[]{"","","pyPreferences","","pyGeneralPrefs","","pyKeyboardPrefs","","pyKBCommands",String.valueOf(tools.getParamAsInteger('N', "counter")),"pyCTRL",""}, myStepPage
,"false","sTN", false, true);
	actionEpilog(pz_CurrentTraceInfo,"28","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(param.counter).pyCTRL",source_28,target_28);

			ClipboardPage source_29 = null;
			ClipboardPage target_29 = null;
			source_29 = pega.getScopedStepContextIfPresent("SOURCE");
			target_29 = pega.getScopedStepContextIfPresent("TARGET");
			actionProlog(pz_CurrentTraceInfo,"29","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(param.counter).pyKey",source_29, target_29);

			// The fifth entry's key uses "stN" like the other keys; its CTRL and ALT are both
			// "false".
			pega.setViaPropRef(
				".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands("  + tools.getParamAsInteger('N', "counter") + ").pyKey"
, new String[]{"","","pyPreferences","","pyGeneralPrefs","","pyKeyboardPrefs","","pyKBCommands",String.valueOf(tools.getParamAsInteger('N', "counter")),"pyKey",""}, myStepPage
,"13","stN", false, true);
	// After this step counter equals its start value plus four. For example, a start of 1 fills
	// entries 1 to 5 and leaves counter at 5.
	actionEpilog(pz_CurrentTraceInfo,"29","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(param.counter).pyKey",source_29,target_29);


		}
		catch(RuntimeException e)
		{
			// Passes null plus the exception to close the trace for the step that failed, since
			// that step's actionEpilog was never reached.
			traceActionEnd(pz_CurrentTraceInfo,null,e);
			// Rethrows the same exception unchanged, so the caller sees the original failure; the
			// finally block still runs first.
			throw e;
		}
		finally
		{
			// Always closes the scope opened by modelProlog, whether the steps finished or one
			// threw.
			modelEpilog(pz_CurrentTraceInfo);
		}
	}

	/**
	 * Holds a single entry, put there by the static block.
	 */
	private static final Map oMetaData = new HashMap(1);
	/**
	 * Assigned exactly once in the static block, as Java requires for a static final field with no
	 * initializer.
	 */
	private static final String[] oDependencies;
	private static final com.lanritec.belvarex.priv.generator.DependentRuleInfo[] oDependentRuleInfos;
	private static final int CODE_CONTINUE = 0;
	private static final int CODE_EXIT_ITERATION = 1;
	private static final int CODE_EXIT_MODEL = 2;
	/**
	 * Reset to null by cleanForReuse and set again at the start of each perform run.
	 */
	private ClipboardPage myStepPage;

	/**
	 * Returns the shared static map itself, so any change a caller makes is seen by every
	 * instance.
	 */
	public java.util.Map getMetadata()
	{
		return oMetaData;
	}

	/**
	 * Nothing is set up here; per-run state is reset in cleanForReuse instead.
	 */
	public void fuaInit()
	{
	}

	/**
	 * Nothing is released here; the instance holds only the context references and the step page.
	 */
	public void fuaDestroy()
	{
	}

	/**
	 * Returns the shared one-element array from the static block, not a copy.
	 */
	public String[] getUsedRules()
	{
		return oDependencies;
	}

	/**
	 * Like getUsedRules, returns the shared array built at class load.
	 */
	public com.lanritec.belvarex.priv.generator.DependentRuleInfo[] getDependentRuleInfos()
	{
		return oDependentRuleInfos;
	}

	/**
	 * A static fixed string, identical for every instance and every run.
	 */
	public static String getFUAContentHash()
	{
		return "28da2969fe775670113013278a74416c";
	}

	/**
	 * Returns a constant class name; it does not depend on the step page or the parameters.
	 */
	public String getDefinitionAppliesToClass()
	{
		return "Data-Admin-Operator-ID";
	}

	public String getAspect()
	{
		return "Model";
	}

	/**
	 * Returns the same static object that perform passes to every trace call.
	 */
	public com.lanritec.belvarex.priv.tracer.RuleTraceInfo getTraceInfoForUnqualifiedVersion()
	{
		return oTraceInfo;
	}

	/**
	 * Builds a new two-element array on each call: the ruleset name first, then the ruleset
	 * version, both read from oTraceInfo.
	 */
	public static String[] getRuleSetForUnqualifiedVersion()
	{
		return new String[] { oTraceInfo.getRuleSetName(), oTraceInfo.getRuleSetVersion() }; 
	}

	/**
	 * Called by the constructor and again whenever the instance is reused. It must run before
	 * perform, because perform reads parameters through tools and writes through pega.
	 */
	public void cleanForReuse(com.lanritec.belvarex.priv.PegaAPI aContext)
	{
		// The same context object is assigned to both tools and pega, so parameter reads and
		// clipboard writes go through one API instance.
		tools = aContext;
		pega = aContext;
		// Cleared so a reused instance keeps no page from an earlier run until perform captures
		// the current one.
		myStepPage = null;
		// Reset to the empty string on each reuse.
		pz_CurrentRuleKey = "";
	}

	String pz_CurrentRuleKey = "";
	/**
	 * Assigned in the static block, after the metadata and dependency arrays.
	 */
	private static final com.lanritec.belvarex.priv.tracer.RuleTraceInfo oTraceInfo;

	static {
			// Runs once when the class loads and fills every static descriptor before any instance
			// can call the getters. It stores one metadata flag under the key
			// ".pyCallSuperClassModel".
			oMetaData.put(".pyCallSuperClassModel","true");
		// A single dependency entry, which is why the array has length one.
		String[] dependencies = new String[1];
		dependencies[0] = "Rule-Obj-Model:PYKBUICOMMANDS";
		oDependencies = dependencies;
		com.lanritec.belvarex.priv.generator.DependentRuleInfo dependentRuleInfos[] = new com.lanritec.belvarex.priv.generator.DependentRuleInfo[1];
		// Built with fixed identifying strings, two flags, a step-page marker and a numeric
		// argument. Its long key string is identical to the first argument of oTraceInfo below, so
		// the two must be kept in step.
		dependentRuleInfos[0] = new com.lanritec.belvarex.priv.generator.DependentRuleInfo("PYKBUICOMMANDS","Rule-Obj-Model","DATA-ADMIN-OPERATOR-ID",false,"","Pega-Desktop","08-01-01","RULE-OBJ-MODEL DATA-ADMIN-OPERATOR-ID PYKBUICOMMANDS #20180713T135510.183 GMT","!PYKBUICOMMANDS",true,false,"ABSOLUTE_ULTIMATE_STEP_PAGE",395039330);
		oDependentRuleInfos = dependentRuleInfos;
		// Takes the same key string, a display name, and the ruleset name and version that
		// getRuleSetForUnqualifiedVersion later reads back.
		oTraceInfo = new com.lanritec.belvarex.priv.tracer.RuleTraceInfo("RULE-OBJ-MODEL DATA-ADMIN-OPERATOR-ID PYKBUICOMMANDS #20180713T135510.183 GMT","Data-Admin-Operator-ID pyKBUICommands","Pega-Desktop","08-01-01","20180713T135510.183 GMT");
	}
}
