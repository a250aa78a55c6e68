/*
 * Writes a fixed table of keyboard shortcuts into the keyboard-preference area of a step page,
 * then hands that page to another data transform. perform() gets the page from tools and turns on
 * pyUseKBPrefs. It then writes 25 pyKBCommands rows as 126 numbered steps, each row holding a
 * command name, a category, ALT and CTRL flags and a key value. Each step is wrapped in
 * actionProlog and actionEpilog, and the whole run in modelProlog and modelEpilog. Step 127
 * applies the pyKBUICommands model to the same page with a counter parameter of 26. cleanForReuse
 * must have set tools and pega before perform runs.
 */
package com.belvarex.generated.model;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.generator.DependentRuleInfo;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.AbstractModel;
import com.lanritec.belvarex.pub.runtime.Activity;
import com.lanritec.belvarex.pub.runtime.FUAReusable;
import com.lanritec.belvarex.pub.runtime.FUASupport;
import com.lanritec.belvarex.pub.runtime.MetadataAvail;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.HashMap;
import java.util.Map;

/**
 * Each instance keeps its context in tools and pega and the page being written in myStepPage. The
 * constructor and cleanForReuse set these fields up the same way, so a new object and a reused one
 * begin from the same state.
 */
public class ra_model_pykbcommandsonly_a5c4e62a491288de06af6a381d0590cb extends AbstractModel implements Activity, FUASupport, FUAReusable, MetadataAvail {
private static final LogHelper log = new LogHelper("Rule_Obj_Model.pyKBCommandsOnly.Data_Admin_Operator_ID.Model");

// =====================
// 2. Constructors
// =====================
public ra_model_pykbcommandsonly_a5c4e62a491288de06af6a381d0590cb(PegaAPI aContext) {
// Construction goes through cleanForReuse, so tools and pega both become aContext and the step
// page stays null until perform fetches one.
cleanForReuse(aContext);
}

public void perform() {
// local variables
ClipboardPage sourcePage1;
// Each numbered step has its own sourcePageN and targetPageN pair, fetched just before that step.
// Its epilog gets the same references as its prolog and does not look them up again.
ClipboardPage targetPage1;
ClipboardPage sourcePage2;
ClipboardPage targetPage2;
ClipboardPage sourcePage3;
ClipboardPage targetPage3;
ClipboardPage sourcePage4;
ClipboardPage targetPage4;
ClipboardPage sourcePage5;
ClipboardPage targetPage5;
ClipboardPage sourcePage6;
ClipboardPage targetPage6;
ClipboardPage sourcePage7;
ClipboardPage targetPage7;
ClipboardPage sourcePage8;
ClipboardPage targetPage8;
ClipboardPage sourcePage9;
ClipboardPage targetPage9;
ClipboardPage sourcePage10;
ClipboardPage targetPage10;
ClipboardPage sourcePage11;
ClipboardPage targetPage11;
ClipboardPage sourcePage12;
ClipboardPage targetPage12;
ClipboardPage sourcePage13;
ClipboardPage targetPage13;
ClipboardPage sourcePage14;
ClipboardPage targetPage14;
ClipboardPage sourcePage15;
ClipboardPage targetPage15;
ClipboardPage sourcePage16;
ClipboardPage targetPage16;
ClipboardPage sourcePage17;
ClipboardPage targetPage17;
ClipboardPage sourcePage18;
ClipboardPage targetPage18;
ClipboardPage sourcePage19;
ClipboardPage targetPage19;
ClipboardPage sourcePage20;
ClipboardPage targetPage20;
ClipboardPage sourcePage21;
ClipboardPage targetPage21;
ClipboardPage sourcePage22;
ClipboardPage targetPage22;
ClipboardPage sourcePage23;
ClipboardPage targetPage23;
ClipboardPage sourcePage24;
ClipboardPage targetPage24;
ClipboardPage sourcePage25;
ClipboardPage targetPage25;
ClipboardPage sourcePage26;
ClipboardPage targetPage26;
ClipboardPage sourcePage27;
ClipboardPage targetPage27;
ClipboardPage sourcePage28;
ClipboardPage targetPage28;
ClipboardPage sourcePage29;
ClipboardPage targetPage29;
ClipboardPage sourcePage30;
ClipboardPage targetPage30;
ClipboardPage sourcePage31;
ClipboardPage targetPage31;
ClipboardPage sourcePage32;
ClipboardPage targetPage32;
ClipboardPage sourcePage33;
ClipboardPage targetPage33;
ClipboardPage sourcePage34;
ClipboardPage targetPage34;
ClipboardPage sourcePage35;
ClipboardPage targetPage35;
ClipboardPage sourcePage36;
ClipboardPage targetPage36;
ClipboardPage sourcePage37;
ClipboardPage targetPage37;
ClipboardPage sourcePage38;
ClipboardPage targetPage38;
ClipboardPage sourcePage39;
ClipboardPage targetPage39;
ClipboardPage sourcePage40;
ClipboardPage targetPage40;
ClipboardPage sourcePage41;
ClipboardPage targetPage41;
ClipboardPage sourcePage42;
ClipboardPage targetPage42;
ClipboardPage sourcePage43;
ClipboardPage targetPage43;
ClipboardPage sourcePage44;
ClipboardPage targetPage44;
ClipboardPage sourcePage45;
ClipboardPage targetPage45;
ClipboardPage sourcePage46;
ClipboardPage targetPage46;
ClipboardPage sourcePage47;
ClipboardPage targetPage47;
ClipboardPage sourcePage48;
ClipboardPage targetPage48;
ClipboardPage sourcePage49;
ClipboardPage targetPage49;
ClipboardPage sourcePage50;
ClipboardPage targetPage50;
ClipboardPage sourcePage51;
ClipboardPage targetPage51;
ClipboardPage sourcePage52;
ClipboardPage targetPage52;
ClipboardPage sourcePage53;
ClipboardPage targetPage53;
ClipboardPage sourcePage54;
ClipboardPage targetPage54;
ClipboardPage sourcePage55;
ClipboardPage targetPage55;
ClipboardPage sourcePage56;
ClipboardPage targetPage56;
ClipboardPage sourcePage57;
ClipboardPage targetPage57;
ClipboardPage sourcePage58;
ClipboardPage targetPage58;
ClipboardPage sourcePage59;
ClipboardPage targetPage59;
ClipboardPage sourcePage60;
ClipboardPage targetPage60;
ClipboardPage sourcePage61;
ClipboardPage targetPage61;
ClipboardPage sourcePage62;
ClipboardPage targetPage62;
ClipboardPage sourcePage63;
ClipboardPage targetPage63;
ClipboardPage sourcePage64;
ClipboardPage targetPage64;
ClipboardPage sourcePage65;
ClipboardPage targetPage65;
ClipboardPage sourcePage66;
ClipboardPage targetPage66;
ClipboardPage sourcePage67;
ClipboardPage targetPage67;
ClipboardPage sourcePage68;
ClipboardPage targetPage68;
ClipboardPage sourcePage69;
ClipboardPage targetPage69;
ClipboardPage sourcePage70;
ClipboardPage targetPage70;
ClipboardPage sourcePage71;
ClipboardPage targetPage71;
ClipboardPage sourcePage72;
ClipboardPage targetPage72;
ClipboardPage sourcePage73;
ClipboardPage targetPage73;
ClipboardPage sourcePage74;
ClipboardPage targetPage74;
ClipboardPage sourcePage75;
ClipboardPage targetPage75;
ClipboardPage sourcePage76;
ClipboardPage targetPage76;
ClipboardPage sourcePage77;
ClipboardPage targetPage77;
ClipboardPage sourcePage78;
ClipboardPage targetPage78;
ClipboardPage sourcePage79;
ClipboardPage targetPage79;
ClipboardPage sourcePage80;
ClipboardPage targetPage80;
ClipboardPage sourcePage81;
ClipboardPage targetPage81;
ClipboardPage sourcePage82;
ClipboardPage targetPage82;
ClipboardPage sourcePage83;
ClipboardPage targetPage83;
ClipboardPage sourcePage84;
ClipboardPage targetPage84;
ClipboardPage sourcePage85;
ClipboardPage targetPage85;
ClipboardPage sourcePage86;
ClipboardPage targetPage86;
ClipboardPage sourcePage87;
ClipboardPage targetPage87;
ClipboardPage sourcePage88;
ClipboardPage targetPage88;
ClipboardPage sourcePage89;
ClipboardPage targetPage89;
ClipboardPage sourcePage90;
ClipboardPage targetPage90;
ClipboardPage sourcePage91;
ClipboardPage targetPage91;
ClipboardPage sourcePage92;
ClipboardPage targetPage92;
ClipboardPage sourcePage93;
ClipboardPage targetPage93;
ClipboardPage sourcePage94;
ClipboardPage targetPage94;
ClipboardPage sourcePage95;
ClipboardPage targetPage95;
ClipboardPage sourcePage96;
ClipboardPage targetPage96;
ClipboardPage sourcePage97;
ClipboardPage targetPage97;
ClipboardPage sourcePage98;
ClipboardPage targetPage98;
ClipboardPage sourcePage99;
ClipboardPage targetPage99;
ClipboardPage sourcePage100;
ClipboardPage targetPage100;
ClipboardPage sourcePage101;
ClipboardPage targetPage101;
ClipboardPage sourcePage102;
ClipboardPage targetPage102;
ClipboardPage sourcePage103;
ClipboardPage targetPage103;
ClipboardPage sourcePage104;
ClipboardPage targetPage104;
ClipboardPage sourcePage105;
ClipboardPage targetPage105;
ClipboardPage sourcePage106;
ClipboardPage targetPage106;
ClipboardPage sourcePage107;
ClipboardPage targetPage107;
ClipboardPage sourcePage108;
ClipboardPage targetPage108;
ClipboardPage sourcePage109;
ClipboardPage targetPage109;
ClipboardPage sourcePage110;
ClipboardPage targetPage110;
ClipboardPage sourcePage111;
ClipboardPage targetPage111;
ClipboardPage sourcePage112;
ClipboardPage targetPage112;
ClipboardPage sourcePage113;
ClipboardPage targetPage113;
ClipboardPage sourcePage114;
ClipboardPage targetPage114;
ClipboardPage sourcePage115;
ClipboardPage targetPage115;
ClipboardPage sourcePage116;
ClipboardPage targetPage116;
ClipboardPage sourcePage117;
ClipboardPage targetPage117;
ClipboardPage sourcePage118;
ClipboardPage targetPage118;
ClipboardPage sourcePage119;
ClipboardPage targetPage119;
ClipboardPage sourcePage120;
ClipboardPage targetPage120;
ClipboardPage sourcePage121;
ClipboardPage targetPage121;
ClipboardPage sourcePage122;
ClipboardPage targetPage122;
ClipboardPage sourcePage123;
ClipboardPage targetPage123;
ClipboardPage sourcePage124;
ClipboardPage targetPage124;
ClipboardPage sourcePage125;
ClipboardPage targetPage125;
ClipboardPage sourcePage126;
ClipboardPage targetPage126;
// param1, value1, className0 and map1 serve only step 127, the call that applies pyKBUICommands
// after all the Set steps.
ParameterPage param1;
String value1;
String className0;
StringMap map1;
// Prolog
HashStringMap myKey = new HashStringMap();
myKey.putString("pxObjClass", "Rule-Obj-Model");
// Mark bounds of model
RuleTraceInfo ti = this.traceInfo;
// Opens the trace bracket for the whole model, which the finally block closes with modelEpilog.
// This call and the two lines after it come before the try, so an exception from them leaves the
// method without reaching modelEpilog or traceActionEnd.
pega.modelProlog(ti);
// The flag is true if any of four events is enabled for ti: Data Transform Begin, Data Transform
// End, Action Begin or Action End. It is computed once here and not checked again between steps.
this.setDataTransformBeingTraced(pega.isTraceEnabled("Data Transform Begin", ti) || pega.isTraceEnabled("Data Transform End", ti) || (pega.isTraceEnabled("Action Begin", ti) || pega.isTraceEnabled("Action End", ti)));
// Every Set step and the final applyModel call use this page. It is kept in a field rather than a
// local, and cleanForReuse sets it back to null. If tools returns null, the Set steps still get
// the null page, and step 127 falls back to the class name Data-Admin-Operator-ID.
this.myStepPage = tools.getStepPage();
try {
// The SOURCE and TARGET scoped contexts are looked up again before every step, not once for the
// whole run. Each step's prolog and epilog therefore get whatever those contexts hold at that
// moment.
sourcePage1 = pega.getScopedStepContextIfPresent("SOURCE");
targetPage1 = pega.getScopedStepContextIfPresent("TARGET");
// Step 1 is the only write aimed straight at pyKeyboardPrefs rather than at a pyKBCommands row,
// and it runs before any row is written.
actionProlog(ti,"1","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyUseKBPrefs",sourcePage1,targetPage1);
// setViaPropRef gets the property twice, as a path string and as the matching pRef array, along
// with the page, a string value, a type-flag string and two booleans. Boolean values and command
// names use the flag "sTN", while category strings and key values use "stN". When a path is
// edited, its pRef array has to be edited to match.
pega.setViaPropRef(".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyUseKBPrefs",this.pRef_1,this.myStepPage,"true","sTN",false,true);
// actionEpilog gets the same step number, description and page pair as actionProlog. If
// setViaPropRef throws, this epilog is skipped and the catch below reports the exception through
// traceActionEnd.
actionEpilog(ti,"1","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyUseKBPrefs",sourcePage1,targetPage1);
// Row 1 takes steps 2 to 6, in the order pyCommand, pyKBCommandCategories, pyALT, pyCTRL, pyKey.
// Every later row keeps that order over five consecutive steps, so row k runs from step 5k-3 to
// 5k+1; row 4, for example, runs from 17 to 21. Row 1 is Logoff in General, with ALT false and key
// value 48.
sourcePage2 = pega.getScopedStepContextIfPresent("SOURCE");
targetPage2 = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(ti,"2","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(1).pyCommand",sourcePage2,targetPage2);
pega.setViaPropRef(".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(1).pyCommand",this.pRef_2,this.myStepPage,"Logoff","sTN",false,true);
actionEpilog(ti,"2","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(1).pyCommand",sourcePage2,targetPage2);
sourcePage3 = pega.getScopedStepContextIfPresent("SOURCE");
targetPage3 = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(ti,"3","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(1).pyKBCommandCategories",sourcePage3,targetPage3);
// This method uses only three category strings: General for rows 1 to 3, Debug for rows 4 to 11
// and Rule for rows 12 to 25.
pega.setViaPropRef(".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(1).pyKBCommandCategories",this.pRef_3,this.myStepPage,"General","stN",false,true);
actionEpilog(ti,"3","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(1).pyKBCommandCategories",sourcePage3,targetPage3);
sourcePage4 = pega.getScopedStepContextIfPresent("SOURCE");
targetPage4 = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(ti,"4","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(1).pyALT",sourcePage4,targetPage4);
pega.setViaPropRef(".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(1).pyALT",this.pRef_4,this.myStepPage,"false","sTN",false,true);
actionEpilog(ti,"4","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(1).pyALT",sourcePage4,targetPage4);
sourcePage5 = pega.getScopedStepContextIfPresent("SOURCE");
targetPage5 = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(ti,"5","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(1).pyCTRL",sourcePage5,targetPage5);
// Every pyCTRL step, from this one through step 125, writes "true". Only pyALT changes from row to
// row.
pega.setViaPropRef(".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(1).pyCTRL",this.pRef_5,this.myStepPage,"true","sTN",false,true);
actionEpilog(ti,"5","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(1).pyCTRL",sourcePage5,targetPage5);
sourcePage6 = pega.getScopedStepContextIfPresent("SOURCE");
targetPage6 = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(ti,"6","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(1).pyKey",sourcePage6,targetPage6);
// No key value repeats among the 25 rows, so each row is told apart by its key value alone. A new
// row that reused one of these values would share it with an existing row.
pega.setViaPropRef(".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(1).pyKey",this.pRef_6,this.myStepPage,"48","stN",false,true);
actionEpilog(ti,"6","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(1).pyKey",sourcePage6,targetPage6);
// Row 2, steps 7 to 11, is Help, the second General row. Its ALT and CTRL match row 1, and only
// the command and the key value 72 differ.
sourcePage7 = pega.getScopedStepContextIfPresent("SOURCE");
targetPage7 = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(ti,"7","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(2).pyCommand",sourcePage7,targetPage7);
pega.setViaPropRef(".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(2).pyCommand",this.pRef_7,this.myStepPage,"Help","sTN",false,true);
actionEpilog(ti,"7","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(2).pyCommand",sourcePage7,targetPage7);
sourcePage8 = pega.getScopedStepContextIfPresent("SOURCE");
targetPage8 = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(ti,"8","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(2).pyKBCommandCategories",sourcePage8,targetPage8);
pega.setViaPropRef(".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(2).pyKBCommandCategories",this.pRef_8,this.myStepPage,"General","stN",false,true);
actionEpilog(ti,"8","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(2).pyKBCommandCategories",sourcePage8,targetPage8);
sourcePage9 = pega.getScopedStepContextIfPresent("SOURCE");
targetPage9 = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(ti,"9","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(2).pyALT",sourcePage9,targetPage9);
pega.setViaPropRef(".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(2).pyALT",this.pRef_9,this.myStepPage,"false","sTN",false,true);
actionEpilog(ti,"9","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(2).pyALT",sourcePage9,targetPage9);
sourcePage10 = pega.getScopedStepContextIfPresent("SOURCE");
targetPage10 = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(ti,"10","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(2).pyCTRL",sourcePage10,targetPage10);
pega.setViaPropRef(".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(2).pyCTRL",this.pRef_10,this.myStepPage,"true","sTN",false,true);
actionEpilog(ti,"10","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(2).pyCTRL",sourcePage10,targetPage10);
sourcePage11 = pega.getScopedStepContextIfPresent("SOURCE");
targetPage11 = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(ti,"11","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(2).pyKey",sourcePage11,targetPage11);
pega.setViaPropRef(".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(2).pyKey",this.pRef_11,this.myStepPage,"72","stN",false,true);
actionEpilog(ti,"11","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(2).pyKey",sourcePage11,targetPage11);
// Row 3, steps 12 to 16, is Operator, the last General row. Rows 1 to 3 all leave ALT false.
sourcePage12 = pega.getScopedStepContextIfPresent("SOURCE");
targetPage12 = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(ti,"12","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(3).pyCommand",sourcePage12,targetPage12);
pega.setViaPropRef(".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(3).pyCommand",this.pRef_12,this.myStepPage,"Operator","sTN",false,true);
actionEpilog(ti,"12","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(3).pyCommand",sourcePage12,targetPage12);
sourcePage13 = pega.getScopedStepContextIfPresent("SOURCE");
targetPage13 = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(ti,"13","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(3).pyKBCommandCategories",sourcePage13,targetPage13);
pega.setViaPropRef(".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(3).pyKBCommandCategories",this.pRef_13,this.myStepPage,"General","stN",false,true);
actionEpilog(ti,"13","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(3).pyKBCommandCategories",sourcePage13,targetPage13);
sourcePage14 = pega.getScopedStepContextIfPresent("SOURCE");
targetPage14 = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(ti,"14","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(3).pyALT",sourcePage14,targetPage14);
pega.setViaPropRef(".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(3).pyALT",this.pRef_14,this.myStepPage,"false","sTN",false,true);
actionEpilog(ti,"14","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(3).pyALT",sourcePage14,targetPage14);
sourcePage15 = pega.getScopedStepContextIfPresent("SOURCE");
targetPage15 = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(ti,"15","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(3).pyCTRL",sourcePage15,targetPage15);
pega.setViaPropRef(".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(3).pyCTRL",this.pRef_15,this.myStepPage,"true","sTN",false,true);
actionEpilog(ti,"15","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(3).pyCTRL",sourcePage15,targetPage15);
sourcePage16 = pega.getScopedStepContextIfPresent("SOURCE");
targetPage16 = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(ti,"16","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(3).pyKey",sourcePage16,targetPage16);
pega.setViaPropRef(".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(3).pyKey",this.pRef_16,this.myStepPage,"79","stN",false,true);
actionEpilog(ti,"16","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(3).pyKey",sourcePage16,targetPage16);
// Row 4, steps 17 to 21, is Tracer. It opens the Debug rows, which run through row 11, and step 18
// is where the category changes from General to Debug. ALT is still false here.
sourcePage17 = pega.getScopedStepContextIfPresent("SOURCE");
targetPage17 = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(ti,"17","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(4).pyCommand",sourcePage17,targetPage17);
pega.setViaPropRef(".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(4).pyCommand",this.pRef_17,this.myStepPage,"Tracer","sTN",false,true);
actionEpilog(ti,"17","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(4).pyCommand",sourcePage17,targetPage17);
sourcePage18 = pega.getScopedStepContextIfPresent("SOURCE");
targetPage18 = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(ti,"18","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(4).pyKBCommandCategories",sourcePage18,targetPage18);
pega.setViaPropRef(".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(4).pyKBCommandCategories",this.pRef_18,this.myStepPage,"Debug","stN",false,true);
actionEpilog(ti,"18","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(4).pyKBCommandCategories",sourcePage18,targetPage18);
sourcePage19 = pega.getScopedStepContextIfPresent("SOURCE");
targetPage19 = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(ti,"19","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(4).pyALT",sourcePage19,targetPage19);
pega.setViaPropRef(".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(4).pyALT",this.pRef_19,this.myStepPage,"false","sTN",false,true);
actionEpilog(ti,"19","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(4).pyALT",sourcePage19,targetPage19);
sourcePage20 = pega.getScopedStepContextIfPresent("SOURCE");
targetPage20 = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(ti,"20","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(4).pyCTRL",sourcePage20,targetPage20);
pega.setViaPropRef(".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(4).pyCTRL",this.pRef_20,this.myStepPage,"true","sTN",false,true);
actionEpilog(ti,"20","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(4).pyCTRL",sourcePage20,targetPage20);
sourcePage21 = pega.getScopedStepContextIfPresent("SOURCE");
targetPage21 = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(ti,"21","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(4).pyKey",sourcePage21,targetPage21);
pega.setViaPropRef(".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(4).pyKey",this.pRef_21,this.myStepPage,"84","stN",false,true);
actionEpilog(ti,"21","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(4).pyKey",sourcePage21,targetPage21);
// Row 5, steps 22 to 26, is Clipboard in Debug, with ALT false and key value 66. The pRef arrays
// it uses are pRef_22 to pRef_26, numbered the same as its steps.
sourcePage22 = pega.getScopedStepContextIfPresent("SOURCE");
targetPage22 = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(ti,"22","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(5).pyCommand",sourcePage22,targetPage22);
pega.setViaPropRef(".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(5).pyCommand",this.pRef_22,this.myStepPage,"Clipboard","sTN",false,true);
actionEpilog(ti,"22","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(5).pyCommand",sourcePage22,targetPage22);
sourcePage23 = pega.getScopedStepContextIfPresent("SOURCE");
targetPage23 = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(ti,"23","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(5).pyKBCommandCategories",sourcePage23,targetPage23);
pega.setViaPropRef(".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(5).pyKBCommandCategories",this.pRef_23,this.myStepPage,"Debug","stN",false,true);
actionEpilog(ti,"23","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(5).pyKBCommandCategories",sourcePage23,targetPage23);
sourcePage24 = pega.getScopedStepContextIfPresent("SOURCE");
targetPage24 = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(ti,"24","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(5).pyALT",sourcePage24,targetPage24);
pega.setViaPropRef(".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(5).pyALT",this.pRef_24,this.myStepPage,"false","sTN",false,true);
actionEpilog(ti,"24","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(5).pyALT",sourcePage24,targetPage24);
sourcePage25 = pega.getScopedStepContextIfPresent("SOURCE");
targetPage25 = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(ti,"25","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(5).pyCTRL",sourcePage25,targetPage25);
pega.setViaPropRef(".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(5).pyCTRL",this.pRef_25,this.myStepPage,"true","sTN",false,true);
actionEpilog(ti,"25","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(5).pyCTRL",sourcePage25,targetPage25);
sourcePage26 = pega.getScopedStepContextIfPresent("SOURCE");
targetPage26 = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(ti,"26","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(5).pyKey",sourcePage26,targetPage26);
pega.setViaPropRef(".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(5).pyKey",this.pRef_26,this.myStepPage,"66","stN",false,true);
actionEpilog(ti,"26","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(5).pyKey",sourcePage26,targetPage26);
// Row 6, steps 27 to 31, is PAL, the last Debug row with ALT false.
sourcePage27 = pega.getScopedStepContextIfPresent("SOURCE");
targetPage27 = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(ti,"27","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(6).pyCommand",sourcePage27,targetPage27);
pega.setViaPropRef(".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(6).pyCommand",this.pRef_27,this.myStepPage,"PAL","sTN",false,true);
actionEpilog(ti,"27","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(6).pyCommand",sourcePage27,targetPage27);
sourcePage28 = pega.getScopedStepContextIfPresent("SOURCE");
targetPage28 = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(ti,"28","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(6).pyKBCommandCategories",sourcePage28,targetPage28);
pega.setViaPropRef(".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(6).pyKBCommandCategories",this.pRef_28,this.myStepPage,"Debug","stN",false,true);
actionEpilog(ti,"28","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(6).pyKBCommandCategories",sourcePage28,targetPage28);
sourcePage29 = pega.getScopedStepContextIfPresent("SOURCE");
targetPage29 = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(ti,"29","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(6).pyALT",sourcePage29,targetPage29);
pega.setViaPropRef(".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(6).pyALT",this.pRef_29,this.myStepPage,"false","sTN",false,true);
actionEpilog(ti,"29","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(6).pyALT",sourcePage29,targetPage29);
sourcePage30 = pega.getScopedStepContextIfPresent("SOURCE");
targetPage30 = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(ti,"30","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(6).pyCTRL",sourcePage30,targetPage30);
pega.setViaPropRef(".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(6).pyCTRL",this.pRef_30,this.myStepPage,"true","sTN",false,true);
actionEpilog(ti,"30","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(6).pyCTRL",sourcePage30,targetPage30);
sourcePage31 = pega.getScopedStepContextIfPresent("SOURCE");
targetPage31 = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(ti,"31","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(6).pyKey",sourcePage31,targetPage31);
pega.setViaPropRef(".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(6).pyKey",this.pRef_31,this.myStepPage,"81","stN",false,true);
actionEpilog(ti,"31","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(6).pyKey",sourcePage31,targetPage31);
// Row 7, steps 32 to 36, is System Management, the first row whose pyALT is "true" (step 34). Rows
// 7 to 11 all set ALT and CTRL together.
sourcePage32 = pega.getScopedStepContextIfPresent("SOURCE");
targetPage32 = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(ti,"32","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(7).pyCommand",sourcePage32,targetPage32);
pega.setViaPropRef(".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(7).pyCommand",this.pRef_32,this.myStepPage,"System Management","sTN",false,true);
actionEpilog(ti,"32","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(7).pyCommand",sourcePage32,targetPage32);
sourcePage33 = pega.getScopedStepContextIfPresent("SOURCE");
targetPage33 = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(ti,"33","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(7).pyKBCommandCategories",sourcePage33,targetPage33);
pega.setViaPropRef(".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(7).pyKBCommandCategories",this.pRef_33,this.myStepPage,"Debug","stN",false,true);
actionEpilog(ti,"33","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(7).pyKBCommandCategories",sourcePage33,targetPage33);
sourcePage34 = pega.getScopedStepContextIfPresent("SOURCE");
targetPage34 = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(ti,"34","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(7).pyALT",sourcePage34,targetPage34);
pega.setViaPropRef(".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(7).pyALT",this.pRef_34,this.myStepPage,"true","sTN",false,true);
actionEpilog(ti,"34","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(7).pyALT",sourcePage34,targetPage34);
sourcePage35 = pega.getScopedStepContextIfPresent("SOURCE");
targetPage35 = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(ti,"35","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(7).pyCTRL",sourcePage35,targetPage35);
pega.setViaPropRef(".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(7).pyCTRL",this.pRef_35,this.myStepPage,"true","sTN",false,true);
actionEpilog(ti,"35","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(7).pyCTRL",sourcePage35,targetPage35);
sourcePage36 = pega.getScopedStepContextIfPresent("SOURCE");
targetPage36 = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(ti,"36","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(7).pyKey",sourcePage36,targetPage36);
pega.setViaPropRef(".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(7).pyKey",this.pRef_36,this.myStepPage,"77","stN",false,true);
actionEpilog(ti,"36","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(7).pyKey",sourcePage36,targetPage36);
// Row 8, steps 37 to 41, is Rule Inspector Property, the first of four Rule Inspector commands in
// rows 8 to 11. All four use ALT true and differ only in command and key value, here 88.
sourcePage37 = pega.getScopedStepContextIfPresent("SOURCE");
targetPage37 = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(ti,"37","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(8).pyCommand",sourcePage37,targetPage37);
pega.setViaPropRef(".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(8).pyCommand",this.pRef_37,this.myStepPage,"Rule Inspector Property","sTN",false,true);
actionEpilog(ti,"37","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(8).pyCommand",sourcePage37,targetPage37);
sourcePage38 = pega.getScopedStepContextIfPresent("SOURCE");
targetPage38 = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(ti,"38","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(8).pyKBCommandCategories",sourcePage38,targetPage38);
pega.setViaPropRef(".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(8).pyKBCommandCategories",this.pRef_38,this.myStepPage,"Debug","stN",false,true);
actionEpilog(ti,"38","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(8).pyKBCommandCategories",sourcePage38,targetPage38);
sourcePage39 = pega.getScopedStepContextIfPresent("SOURCE");
targetPage39 = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(ti,"39","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(8).pyALT",sourcePage39,targetPage39);
pega.setViaPropRef(".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(8).pyALT",this.pRef_39,this.myStepPage,"true","sTN",false,true);
actionEpilog(ti,"39","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(8).pyALT",sourcePage39,targetPage39);
sourcePage40 = pega.getScopedStepContextIfPresent("SOURCE");
targetPage40 = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(ti,"40","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(8).pyCTRL",sourcePage40,targetPage40);
pega.setViaPropRef(".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(8).pyCTRL",this.pRef_40,this.myStepPage,"true","sTN",false,true);
actionEpilog(ti,"40","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(8).pyCTRL",sourcePage40,targetPage40);
sourcePage41 = pega.getScopedStepContextIfPresent("SOURCE");
targetPage41 = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(ti,"41","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(8).pyKey",sourcePage41,targetPage41);
pega.setViaPropRef(".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(8).pyKey",this.pRef_41,this.myStepPage,"88","stN",false,true);
actionEpilog(ti,"41","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(8).pyKey",sourcePage41,targetPage41);
// Row 9, steps 42 to 46, is Rule Inspector Declarative with key value 86, lower than row 8's. Rows
// are not kept in key order.
sourcePage42 = pega.getScopedStepContextIfPresent("SOURCE");
targetPage42 = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(ti,"42","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(9).pyCommand",sourcePage42,targetPage42);
pega.setViaPropRef(".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(9).pyCommand",this.pRef_42,this.myStepPage,"Rule Inspector Declarative","sTN",false,true);
actionEpilog(ti,"42","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(9).pyCommand",sourcePage42,targetPage42);
sourcePage43 = pega.getScopedStepContextIfPresent("SOURCE");
targetPage43 = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(ti,"43","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(9).pyKBCommandCategories",sourcePage43,targetPage43);
pega.setViaPropRef(".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(9).pyKBCommandCategories",this.pRef_43,this.myStepPage,"Debug","stN",false,true);
actionEpilog(ti,"43","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(9).pyKBCommandCategories",sourcePage43,targetPage43);
sourcePage44 = pega.getScopedStepContextIfPresent("SOURCE");
targetPage44 = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(ti,"44","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(9).pyALT",sourcePage44,targetPage44);
pega.setViaPropRef(".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(9).pyALT",this.pRef_44,this.myStepPage,"true","sTN",false,true);
actionEpilog(ti,"44","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(9).pyALT",sourcePage44,targetPage44);
sourcePage45 = pega.getScopedStepContextIfPresent("SOURCE");
targetPage45 = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(ti,"45","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(9).pyCTRL",sourcePage45,targetPage45);
pega.setViaPropRef(".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(9).pyCTRL",this.pRef_45,this.myStepPage,"true","sTN",false,true);
actionEpilog(ti,"45","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(9).pyCTRL",sourcePage45,targetPage45);
sourcePage46 = pega.getScopedStepContextIfPresent("SOURCE");
targetPage46 = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(ti,"46","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(9).pyKey",sourcePage46,targetPage46);
pega.setViaPropRef(".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(9).pyKey",this.pRef_46,this.myStepPage,"86","stN",false,true);
actionEpilog(ti,"46","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(9).pyKey",sourcePage46,targetPage46);
// Row 10, steps 47 to 51, is Rule Inspector HTML with key value 89. It is the first row with a
// two-digit subscript, so both its path strings and its pRef entries carry "10".
sourcePage47 = pega.getScopedStepContextIfPresent("SOURCE");
targetPage47 = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(ti,"47","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(10).pyCommand",sourcePage47,targetPage47);
pega.setViaPropRef(".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(10).pyCommand",this.pRef_47,this.myStepPage,"Rule Inspector HTML","sTN",false,true);
actionEpilog(ti,"47","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(10).pyCommand",sourcePage47,targetPage47);
sourcePage48 = pega.getScopedStepContextIfPresent("SOURCE");
targetPage48 = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(ti,"48","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(10).pyKBCommandCategories",sourcePage48,targetPage48);
pega.setViaPropRef(".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(10).pyKBCommandCategories",this.pRef_48,this.myStepPage,"Debug","stN",false,true);
actionEpilog(ti,"48","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(10).pyKBCommandCategories",sourcePage48,targetPage48);
sourcePage49 = pega.getScopedStepContextIfPresent("SOURCE");
targetPage49 = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(ti,"49","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(10).pyALT",sourcePage49,targetPage49);
pega.setViaPropRef(".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(10).pyALT",this.pRef_49,this.myStepPage,"true","sTN",false,true);
actionEpilog(ti,"49","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(10).pyALT",sourcePage49,targetPage49);
sourcePage50 = pega.getScopedStepContextIfPresent("SOURCE");
targetPage50 = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(ti,"50","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(10).pyCTRL",sourcePage50,targetPage50);
pega.setViaPropRef(".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(10).pyCTRL",this.pRef_50,this.myStepPage,"true","sTN",false,true);
actionEpilog(ti,"50","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(10).pyCTRL",sourcePage50,targetPage50);
sourcePage51 = pega.getScopedStepContextIfPresent("SOURCE");
targetPage51 = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(ti,"51","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(10).pyKey",sourcePage51,targetPage51);
pega.setViaPropRef(".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(10).pyKey",this.pRef_51,this.myStepPage,"89","stN",false,true);
actionEpilog(ti,"51","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(10).pyKey",sourcePage51,targetPage51);
// Row 11, steps 52 to 56, is Rule Inspector Field Value, the last Debug row. The category changes
// to Rule at step 58.
sourcePage52 = pega.getScopedStepContextIfPresent("SOURCE");
targetPage52 = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(ti,"52","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(11).pyCommand",sourcePage52,targetPage52);
pega.setViaPropRef(".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(11).pyCommand",this.pRef_52,this.myStepPage,"Rule Inspector Field Value","sTN",false,true);
actionEpilog(ti,"52","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(11).pyCommand",sourcePage52,targetPage52);
sourcePage53 = pega.getScopedStepContextIfPresent("SOURCE");
targetPage53 = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(ti,"53","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(11).pyKBCommandCategories",sourcePage53,targetPage53);
pega.setViaPropRef(".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(11).pyKBCommandCategories",this.pRef_53,this.myStepPage,"Debug","stN",false,true);
actionEpilog(ti,"53","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(11).pyKBCommandCategories",sourcePage53,targetPage53);
sourcePage54 = pega.getScopedStepContextIfPresent("SOURCE");
targetPage54 = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(ti,"54","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(11).pyALT",sourcePage54,targetPage54);
pega.setViaPropRef(".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(11).pyALT",this.pRef_54,this.myStepPage,"true","sTN",false,true);
actionEpilog(ti,"54","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(11).pyALT",sourcePage54,targetPage54);
sourcePage55 = pega.getScopedStepContextIfPresent("SOURCE");
targetPage55 = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(ti,"55","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(11).pyCTRL",sourcePage55,targetPage55);
pega.setViaPropRef(".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(11).pyCTRL",this.pRef_55,this.myStepPage,"true","sTN",false,true);
actionEpilog(ti,"55","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(11).pyCTRL",sourcePage55,targetPage55);
sourcePage56 = pega.getScopedStepContextIfPresent("SOURCE");
targetPage56 = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(ti,"56","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(11).pyKey",sourcePage56,targetPage56);
pega.setViaPropRef(".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(11).pyKey",this.pRef_56,this.myStepPage,"87","stN",false,true);
actionEpilog(ti,"56","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(11).pyKey",sourcePage56,targetPage56);
// Row 12, steps 57 to 61, is New, which starts the Rule rows that fill the rest of the list, rows
// 12 to 25. ALT goes back to false here.
sourcePage57 = pega.getScopedStepContextIfPresent("SOURCE");
targetPage57 = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(ti,"57","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(12).pyCommand",sourcePage57,targetPage57);
pega.setViaPropRef(".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(12).pyCommand",this.pRef_57,this.myStepPage,"New","sTN",false,true);
actionEpilog(ti,"57","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(12).pyCommand",sourcePage57,targetPage57);
sourcePage58 = pega.getScopedStepContextIfPresent("SOURCE");
targetPage58 = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(ti,"58","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(12).pyKBCommandCategories",sourcePage58,targetPage58);
pega.setViaPropRef(".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(12).pyKBCommandCategories",this.pRef_58,this.myStepPage,"Rule","stN",false,true);
actionEpilog(ti,"58","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(12).pyKBCommandCategories",sourcePage58,targetPage58);
sourcePage59 = pega.getScopedStepContextIfPresent("SOURCE");
targetPage59 = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(ti,"59","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(12).pyALT",sourcePage59,targetPage59);
pega.setViaPropRef(".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(12).pyALT",this.pRef_59,this.myStepPage,"false","sTN",false,true);
actionEpilog(ti,"59","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(12).pyALT",sourcePage59,targetPage59);
sourcePage60 = pega.getScopedStepContextIfPresent("SOURCE");
targetPage60 = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(ti,"60","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(12).pyCTRL",sourcePage60,targetPage60);
pega.setViaPropRef(".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(12).pyCTRL",this.pRef_60,this.myStepPage,"true","sTN",false,true);
actionEpilog(ti,"60","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(12).pyCTRL",sourcePage60,targetPage60);
sourcePage61 = pega.getScopedStepContextIfPresent("SOURCE");
targetPage61 = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(ti,"61","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(12).pyKey",sourcePage61,targetPage61);
pega.setViaPropRef(".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(12).pyKey",this.pRef_61,this.myStepPage,"78","stN",false,true);
actionEpilog(ti,"61","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(12).pyKey",sourcePage61,targetPage61);
// Row 13, steps 62 to 66, is Save, with ALT false and key value 83. The next row, Save As, has a
// different key value and turns ALT on.
sourcePage62 = pega.getScopedStepContextIfPresent("SOURCE");
targetPage62 = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(ti,"62","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(13).pyCommand",sourcePage62,targetPage62);
pega.setViaPropRef(".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(13).pyCommand",this.pRef_62,this.myStepPage,"Save","sTN",false,true);
actionEpilog(ti,"62","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(13).pyCommand",sourcePage62,targetPage62);
sourcePage63 = pega.getScopedStepContextIfPresent("SOURCE");
targetPage63 = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(ti,"63","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(13).pyKBCommandCategories",sourcePage63,targetPage63);
pega.setViaPropRef(".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(13).pyKBCommandCategories",this.pRef_63,this.myStepPage,"Rule","stN",false,true);
actionEpilog(ti,"63","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(13).pyKBCommandCategories",sourcePage63,targetPage63);
sourcePage64 = pega.getScopedStepContextIfPresent("SOURCE");
targetPage64 = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(ti,"64","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(13).pyALT",sourcePage64,targetPage64);
pega.setViaPropRef(".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(13).pyALT",this.pRef_64,this.myStepPage,"false","sTN",false,true);
actionEpilog(ti,"64","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(13).pyALT",sourcePage64,targetPage64);
sourcePage65 = pega.getScopedStepContextIfPresent("SOURCE");
targetPage65 = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(ti,"65","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(13).pyCTRL",sourcePage65,targetPage65);
pega.setViaPropRef(".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(13).pyCTRL",this.pRef_65,this.myStepPage,"true","sTN",false,true);
actionEpilog(ti,"65","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(13).pyCTRL",sourcePage65,targetPage65);
sourcePage66 = pega.getScopedStepContextIfPresent("SOURCE");
targetPage66 = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(ti,"66","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(13).pyKey",sourcePage66,targetPage66);
pega.setViaPropRef(".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(13).pyKey",this.pRef_66,this.myStepPage,"83","stN",false,true);
actionEpilog(ti,"66","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(13).pyKey",sourcePage66,targetPage66);
// Row 14, steps 67 to 71, is Save As. It is one of five Rule rows with ALT true, the others being
// rows 16, 23, 24 and 25.
sourcePage67 = pega.getScopedStepContextIfPresent("SOURCE");
targetPage67 = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(ti,"67","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(14).pyCommand",sourcePage67,targetPage67);
pega.setViaPropRef(".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(14).pyCommand",this.pRef_67,this.myStepPage,"Save As","sTN",false,true);
actionEpilog(ti,"67","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(14).pyCommand",sourcePage67,targetPage67);
sourcePage68 = pega.getScopedStepContextIfPresent("SOURCE");
targetPage68 = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(ti,"68","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(14).pyKBCommandCategories",sourcePage68,targetPage68);
pega.setViaPropRef(".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(14).pyKBCommandCategories",this.pRef_68,this.myStepPage,"Rule","stN",false,true);
actionEpilog(ti,"68","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(14).pyKBCommandCategories",sourcePage68,targetPage68);
sourcePage69 = pega.getScopedStepContextIfPresent("SOURCE");
targetPage69 = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(ti,"69","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(14).pyALT",sourcePage69,targetPage69);
pega.setViaPropRef(".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(14).pyALT",this.pRef_69,this.myStepPage,"true","sTN",false,true);
actionEpilog(ti,"69","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(14).pyALT",sourcePage69,targetPage69);
sourcePage70 = pega.getScopedStepContextIfPresent("SOURCE");
targetPage70 = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(ti,"70","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(14).pyCTRL",sourcePage70,targetPage70);
pega.setViaPropRef(".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(14).pyCTRL",this.pRef_70,this.myStepPage,"true","sTN",false,true);
actionEpilog(ti,"70","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(14).pyCTRL",sourcePage70,targetPage70);
sourcePage71 = pega.getScopedStepContextIfPresent("SOURCE");
targetPage71 = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(ti,"71","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(14).pyKey",sourcePage71,targetPage71);
pega.setViaPropRef(".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(14).pyKey",this.pRef_71,this.myStepPage,"65","stN",false,true);
actionEpilog(ti,"71","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(14).pyKey",sourcePage71,targetPage71);
// Row 15, steps 72 to 76, is Delete, with ALT false and key value 68.
sourcePage72 = pega.getScopedStepContextIfPresent("SOURCE");
targetPage72 = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(ti,"72","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(15).pyCommand",sourcePage72,targetPage72);
pega.setViaPropRef(".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(15).pyCommand",this.pRef_72,this.myStepPage,"Delete","sTN",false,true);
actionEpilog(ti,"72","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(15).pyCommand",sourcePage72,targetPage72);
sourcePage73 = pega.getScopedStepContextIfPresent("SOURCE");
targetPage73 = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(ti,"73","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(15).pyKBCommandCategories",sourcePage73,targetPage73);
pega.setViaPropRef(".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(15).pyKBCommandCategories",this.pRef_73,this.myStepPage,"Rule","stN",false,true);
actionEpilog(ti,"73","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(15).pyKBCommandCategories",sourcePage73,targetPage73);
sourcePage74 = pega.getScopedStepContextIfPresent("SOURCE");
targetPage74 = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(ti,"74","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(15).pyALT",sourcePage74,targetPage74);
pega.setViaPropRef(".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(15).pyALT",this.pRef_74,this.myStepPage,"false","sTN",false,true);
actionEpilog(ti,"74","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(15).pyALT",sourcePage74,targetPage74);
sourcePage75 = pega.getScopedStepContextIfPresent("SOURCE");
targetPage75 = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(ti,"75","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(15).pyCTRL",sourcePage75,targetPage75);
pega.setViaPropRef(".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(15).pyCTRL",this.pRef_75,this.myStepPage,"true","sTN",false,true);
actionEpilog(ti,"75","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(15).pyCTRL",sourcePage75,targetPage75);
sourcePage76 = pega.getScopedStepContextIfPresent("SOURCE");
targetPage76 = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(ti,"76","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(15).pyKey",sourcePage76,targetPage76);
pega.setViaPropRef(".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(15).pyKey",this.pRef_76,this.myStepPage,"68","stN",false,true);
actionEpilog(ti,"76","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(15).pyKey",sourcePage76,targetPage76);
// Row 16, steps 77 to 81, is Show XML, with ALT true and key value 90, the highest key value
// written by this method.
sourcePage77 = pega.getScopedStepContextIfPresent("SOURCE");
targetPage77 = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(ti,"77","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(16).pyCommand",sourcePage77,targetPage77);
pega.setViaPropRef(".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(16).pyCommand",this.pRef_77,this.myStepPage,"Show XML","sTN",false,true);
actionEpilog(ti,"77","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(16).pyCommand",sourcePage77,targetPage77);
sourcePage78 = pega.getScopedStepContextIfPresent("SOURCE");
targetPage78 = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(ti,"78","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(16).pyKBCommandCategories",sourcePage78,targetPage78);
pega.setViaPropRef(".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(16).pyKBCommandCategories",this.pRef_78,this.myStepPage,"Rule","stN",false,true);
actionEpilog(ti,"78","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(16).pyKBCommandCategories",sourcePage78,targetPage78);
sourcePage79 = pega.getScopedStepContextIfPresent("SOURCE");
targetPage79 = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(ti,"79","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(16).pyALT",sourcePage79,targetPage79);
pega.setViaPropRef(".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(16).pyALT",this.pRef_79,this.myStepPage,"true","sTN",false,true);
actionEpilog(ti,"79","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(16).pyALT",sourcePage79,targetPage79);
sourcePage80 = pega.getScopedStepContextIfPresent("SOURCE");
targetPage80 = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(ti,"80","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(16).pyCTRL",sourcePage80,targetPage80);
pega.setViaPropRef(".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(16).pyCTRL",this.pRef_80,this.myStepPage,"true","sTN",false,true);
actionEpilog(ti,"80","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(16).pyCTRL",sourcePage80,targetPage80);
sourcePage81 = pega.getScopedStepContextIfPresent("SOURCE");
targetPage81 = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(ti,"81","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(16).pyKey",sourcePage81,targetPage81);
pega.setViaPropRef(".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(16).pyKey",this.pRef_81,this.myStepPage,"90","stN",false,true);
actionEpilog(ti,"81","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(16).pyKey",sourcePage81,targetPage81);
// Row 17, steps 82 to 86, is Run. Rows 17 to 22 all leave ALT false.
sourcePage82 = pega.getScopedStepContextIfPresent("SOURCE");
targetPage82 = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(ti,"82","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(17).pyCommand",sourcePage82,targetPage82);
pega.setViaPropRef(".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(17).pyCommand",this.pRef_82,this.myStepPage,"Run","sTN",false,true);
actionEpilog(ti,"82","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(17).pyCommand",sourcePage82,targetPage82);
sourcePage83 = pega.getScopedStepContextIfPresent("SOURCE");
targetPage83 = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(ti,"83","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(17).pyKBCommandCategories",sourcePage83,targetPage83);
pega.setViaPropRef(".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(17).pyKBCommandCategories",this.pRef_83,this.myStepPage,"Rule","stN",false,true);
actionEpilog(ti,"83","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(17).pyKBCommandCategories",sourcePage83,targetPage83);
sourcePage84 = pega.getScopedStepContextIfPresent("SOURCE");
targetPage84 = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(ti,"84","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(17).pyALT",sourcePage84,targetPage84);
pega.setViaPropRef(".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(17).pyALT",this.pRef_84,this.myStepPage,"false","sTN",false,true);
actionEpilog(ti,"84","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(17).pyALT",sourcePage84,targetPage84);
sourcePage85 = pega.getScopedStepContextIfPresent("SOURCE");
targetPage85 = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(ti,"85","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(17).pyCTRL",sourcePage85,targetPage85);
pega.setViaPropRef(".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(17).pyCTRL",this.pRef_85,this.myStepPage,"true","sTN",false,true);
actionEpilog(ti,"85","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(17).pyCTRL",sourcePage85,targetPage85);
sourcePage86 = pega.getScopedStepContextIfPresent("SOURCE");
targetPage86 = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(ti,"86","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(17).pyKey",sourcePage86,targetPage86);
pega.setViaPropRef(".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(17).pyKey",this.pRef_86,this.myStepPage,"82","stN",false,true);
actionEpilog(ti,"86","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(17).pyKey",sourcePage86,targetPage86);
// Row 18, steps 87 to 91, is Launch in Rule, with ALT false and key value 76.
sourcePage87 = pega.getScopedStepContextIfPresent("SOURCE");
targetPage87 = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(ti,"87","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(18).pyCommand",sourcePage87,targetPage87);
pega.setViaPropRef(".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(18).pyCommand",this.pRef_87,this.myStepPage,"Launch","sTN",false,true);
actionEpilog(ti,"87","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(18).pyCommand",sourcePage87,targetPage87);
sourcePage88 = pega.getScopedStepContextIfPresent("SOURCE");
targetPage88 = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(ti,"88","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(18).pyKBCommandCategories",sourcePage88,targetPage88);
pega.setViaPropRef(".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(18).pyKBCommandCategories",this.pRef_88,this.myStepPage,"Rule","stN",false,true);
actionEpilog(ti,"88","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(18).pyKBCommandCategories",sourcePage88,targetPage88);
sourcePage89 = pega.getScopedStepContextIfPresent("SOURCE");
targetPage89 = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(ti,"89","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(18).pyALT",sourcePage89,targetPage89);
pega.setViaPropRef(".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(18).pyALT",this.pRef_89,this.myStepPage,"false","sTN",false,true);
actionEpilog(ti,"89","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(18).pyALT",sourcePage89,targetPage89);
sourcePage90 = pega.getScopedStepContextIfPresent("SOURCE");
targetPage90 = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(ti,"90","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(18).pyCTRL",sourcePage90,targetPage90);
pega.setViaPropRef(".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(18).pyCTRL",this.pRef_90,this.myStepPage,"true","sTN",false,true);
actionEpilog(ti,"90","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(18).pyCTRL",sourcePage90,targetPage90);
sourcePage91 = pega.getScopedStepContextIfPresent("SOURCE");
targetPage91 = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(ti,"91","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(18).pyKey",sourcePage91,targetPage91);
pega.setViaPropRef(".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(18).pyKey",this.pRef_91,this.myStepPage,"76","stN",false,true);
actionEpilog(ti,"91","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(18).pyKey",sourcePage91,targetPage91);
// Row 19, steps 92 to 96, is Back with key value 37, the lowest in the list. This row and row 20
// are the only ones whose values fall below the 48 to 90 range used by the other rows.
sourcePage92 = pega.getScopedStepContextIfPresent("SOURCE");
targetPage92 = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(ti,"92","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(19).pyCommand",sourcePage92,targetPage92);
pega.setViaPropRef(".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(19).pyCommand",this.pRef_92,this.myStepPage,"Back","sTN",false,true);
actionEpilog(ti,"92","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(19).pyCommand",sourcePage92,targetPage92);
sourcePage93 = pega.getScopedStepContextIfPresent("SOURCE");
targetPage93 = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(ti,"93","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(19).pyKBCommandCategories",sourcePage93,targetPage93);
pega.setViaPropRef(".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(19).pyKBCommandCategories",this.pRef_93,this.myStepPage,"Rule","stN",false,true);
actionEpilog(ti,"93","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(19).pyKBCommandCategories",sourcePage93,targetPage93);
sourcePage94 = pega.getScopedStepContextIfPresent("SOURCE");
targetPage94 = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(ti,"94","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(19).pyALT",sourcePage94,targetPage94);
pega.setViaPropRef(".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(19).pyALT",this.pRef_94,this.myStepPage,"false","sTN",false,true);
actionEpilog(ti,"94","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(19).pyALT",sourcePage94,targetPage94);
sourcePage95 = pega.getScopedStepContextIfPresent("SOURCE");
targetPage95 = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(ti,"95","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(19).pyCTRL",sourcePage95,targetPage95);
pega.setViaPropRef(".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(19).pyCTRL",this.pRef_95,this.myStepPage,"true","sTN",false,true);
actionEpilog(ti,"95","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(19).pyCTRL",sourcePage95,targetPage95);
sourcePage96 = pega.getScopedStepContextIfPresent("SOURCE");
targetPage96 = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(ti,"96","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(19).pyKey",sourcePage96,targetPage96);
pega.setViaPropRef(".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(19).pyKey",this.pRef_96,this.myStepPage,"37","stN",false,true);
actionEpilog(ti,"96","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(19).pyKey",sourcePage96,targetPage96);
// Row 20, steps 97 to 101, is Forward with key value 39. From step 100 onward the step numbers
// passed to the prolog and epilog have three digits.
sourcePage97 = pega.getScopedStepContextIfPresent("SOURCE");
targetPage97 = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(ti,"97","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(20).pyCommand",sourcePage97,targetPage97);
pega.setViaPropRef(".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(20).pyCommand",this.pRef_97,this.myStepPage,"Forward","sTN",false,true);
actionEpilog(ti,"97","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(20).pyCommand",sourcePage97,targetPage97);
sourcePage98 = pega.getScopedStepContextIfPresent("SOURCE");
targetPage98 = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(ti,"98","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(20).pyKBCommandCategories",sourcePage98,targetPage98);
pega.setViaPropRef(".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(20).pyKBCommandCategories",this.pRef_98,this.myStepPage,"Rule","stN",false,true);
actionEpilog(ti,"98","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(20).pyKBCommandCategories",sourcePage98,targetPage98);
sourcePage99 = pega.getScopedStepContextIfPresent("SOURCE");
targetPage99 = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(ti,"99","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(20).pyALT",sourcePage99,targetPage99);
pega.setViaPropRef(".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(20).pyALT",this.pRef_99,this.myStepPage,"false","sTN",false,true);
actionEpilog(ti,"99","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(20).pyALT",sourcePage99,targetPage99);
sourcePage100 = pega.getScopedStepContextIfPresent("SOURCE");
targetPage100 = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(ti,"100","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(20).pyCTRL",sourcePage100,targetPage100);
pega.setViaPropRef(".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(20).pyCTRL",this.pRef_100,this.myStepPage,"true","sTN",false,true);
actionEpilog(ti,"100","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(20).pyCTRL",sourcePage100,targetPage100);
sourcePage101 = pega.getScopedStepContextIfPresent("SOURCE");
targetPage101 = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(ti,"101","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(20).pyKey",sourcePage101,targetPage101);
pega.setViaPropRef(".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(20).pyKey",this.pRef_101,this.myStepPage,"39","stN",false,true);
actionEpilog(ti,"101","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(20).pyKey",sourcePage101,targetPage101);
// Row 21, steps 102 to 106, is Refresh in Rule, with ALT false and key value 85.
sourcePage102 = pega.getScopedStepContextIfPresent("SOURCE");
targetPage102 = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(ti,"102","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(21).pyCommand",sourcePage102,targetPage102);
pega.setViaPropRef(".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(21).pyCommand",this.pRef_102,this.myStepPage,"Refresh","sTN",false,true);
actionEpilog(ti,"102","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(21).pyCommand",sourcePage102,targetPage102);
sourcePage103 = pega.getScopedStepContextIfPresent("SOURCE");
targetPage103 = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(ti,"103","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(21).pyKBCommandCategories",sourcePage103,targetPage103);
pega.setViaPropRef(".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(21).pyKBCommandCategories",this.pRef_103,this.myStepPage,"Rule","stN",false,true);
actionEpilog(ti,"103","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(21).pyKBCommandCategories",sourcePage103,targetPage103);
sourcePage104 = pega.getScopedStepContextIfPresent("SOURCE");
targetPage104 = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(ti,"104","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(21).pyALT",sourcePage104,targetPage104);
pega.setViaPropRef(".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(21).pyALT",this.pRef_104,this.myStepPage,"false","sTN",false,true);
actionEpilog(ti,"104","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(21).pyALT",sourcePage104,targetPage104);
sourcePage105 = pega.getScopedStepContextIfPresent("SOURCE");
targetPage105 = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(ti,"105","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(21).pyCTRL",sourcePage105,targetPage105);
pega.setViaPropRef(".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(21).pyCTRL",this.pRef_105,this.myStepPage,"true","sTN",false,true);
actionEpilog(ti,"105","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(21).pyCTRL",sourcePage105,targetPage105);
sourcePage106 = pega.getScopedStepContextIfPresent("SOURCE");
targetPage106 = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(ti,"106","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(21).pyKey",sourcePage106,targetPage106);
pega.setViaPropRef(".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(21).pyKey",this.pRef_106,this.myStepPage,"85","stN",false,true);
actionEpilog(ti,"106","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(21).pyKey",sourcePage106,targetPage106);
// Row 22, steps 107 to 111, is Close, the last row written with ALT false.
sourcePage107 = pega.getScopedStepContextIfPresent("SOURCE");
targetPage107 = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(ti,"107","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(22).pyCommand",sourcePage107,targetPage107);
pega.setViaPropRef(".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(22).pyCommand",this.pRef_107,this.myStepPage,"Close","sTN",false,true);
actionEpilog(ti,"107","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(22).pyCommand",sourcePage107,targetPage107);
sourcePage108 = pega.getScopedStepContextIfPresent("SOURCE");
targetPage108 = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(ti,"108","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(22).pyKBCommandCategories",sourcePage108,targetPage108);
pega.setViaPropRef(".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(22).pyKBCommandCategories",this.pRef_108,this.myStepPage,"Rule","stN",false,true);
actionEpilog(ti,"108","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(22).pyKBCommandCategories",sourcePage108,targetPage108);
sourcePage109 = pega.getScopedStepContextIfPresent("SOURCE");
targetPage109 = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(ti,"109","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(22).pyALT",sourcePage109,targetPage109);
pega.setViaPropRef(".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(22).pyALT",this.pRef_109,this.myStepPage,"false","sTN",false,true);
actionEpilog(ti,"109","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(22).pyALT",sourcePage109,targetPage109);
sourcePage110 = pega.getScopedStepContextIfPresent("SOURCE");
targetPage110 = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(ti,"110","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(22).pyCTRL",sourcePage110,targetPage110);
pega.setViaPropRef(".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(22).pyCTRL",this.pRef_110,this.myStepPage,"true","sTN",false,true);
actionEpilog(ti,"110","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(22).pyCTRL",sourcePage110,targetPage110);
sourcePage111 = pega.getScopedStepContextIfPresent("SOURCE");
targetPage111 = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(ti,"111","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(22).pyKey",sourcePage111,targetPage111);
pega.setViaPropRef(".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(22).pyKey",this.pRef_111,this.myStepPage,"69","stN",false,true);
actionEpilog(ti,"111","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(22).pyKey",sourcePage111,targetPage111);
// Row 23, steps 112 to 116, is Preview. Rows 23 to 25 all set ALT true.
sourcePage112 = pega.getScopedStepContextIfPresent("SOURCE");
targetPage112 = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(ti,"112","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(23).pyCommand",sourcePage112,targetPage112);
pega.setViaPropRef(".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(23).pyCommand",this.pRef_112,this.myStepPage,"Preview","sTN",false,true);
actionEpilog(ti,"112","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(23).pyCommand",sourcePage112,targetPage112);
sourcePage113 = pega.getScopedStepContextIfPresent("SOURCE");
targetPage113 = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(ti,"113","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(23).pyKBCommandCategories",sourcePage113,targetPage113);
pega.setViaPropRef(".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(23).pyKBCommandCategories",this.pRef_113,this.myStepPage,"Rule","stN",false,true);
actionEpilog(ti,"113","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(23).pyKBCommandCategories",sourcePage113,targetPage113);
sourcePage114 = pega.getScopedStepContextIfPresent("SOURCE");
targetPage114 = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(ti,"114","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(23).pyALT",sourcePage114,targetPage114);
pega.setViaPropRef(".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(23).pyALT",this.pRef_114,this.myStepPage,"true","sTN",false,true);
actionEpilog(ti,"114","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(23).pyALT",sourcePage114,targetPage114);
sourcePage115 = pega.getScopedStepContextIfPresent("SOURCE");
targetPage115 = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(ti,"115","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(23).pyCTRL",sourcePage115,targetPage115);
pega.setViaPropRef(".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(23).pyCTRL",this.pRef_115,this.myStepPage,"true","sTN",false,true);
actionEpilog(ti,"115","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(23).pyCTRL",sourcePage115,targetPage115);
sourcePage116 = pega.getScopedStepContextIfPresent("SOURCE");
targetPage116 = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(ti,"116","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(23).pyKey",sourcePage116,targetPage116);
pega.setViaPropRef(".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(23).pyKey",this.pRef_116,this.myStepPage,"80","stN",false,true);
actionEpilog(ti,"116","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(23).pyKey",sourcePage116,targetPage116);
// Row 24, steps 117 to 121, has the command Check in/out, which includes a slash and spaces and is
// passed as one literal value.
sourcePage117 = pega.getScopedStepContextIfPresent("SOURCE");
targetPage117 = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(ti,"117","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(24).pyCommand",sourcePage117,targetPage117);
pega.setViaPropRef(".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(24).pyCommand",this.pRef_117,this.myStepPage,"Check in/out","sTN",false,true);
actionEpilog(ti,"117","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(24).pyCommand",sourcePage117,targetPage117);
sourcePage118 = pega.getScopedStepContextIfPresent("SOURCE");
targetPage118 = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(ti,"118","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(24).pyKBCommandCategories",sourcePage118,targetPage118);
pega.setViaPropRef(".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(24).pyKBCommandCategories",this.pRef_118,this.myStepPage,"Rule","stN",false,true);
actionEpilog(ti,"118","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(24).pyKBCommandCategories",sourcePage118,targetPage118);
sourcePage119 = pega.getScopedStepContextIfPresent("SOURCE");
targetPage119 = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(ti,"119","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(24).pyALT",sourcePage119,targetPage119);
pega.setViaPropRef(".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(24).pyALT",this.pRef_119,this.myStepPage,"true","sTN",false,true);
actionEpilog(ti,"119","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(24).pyALT",sourcePage119,targetPage119);
sourcePage120 = pega.getScopedStepContextIfPresent("SOURCE");
targetPage120 = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(ti,"120","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(24).pyCTRL",sourcePage120,targetPage120);
pega.setViaPropRef(".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(24).pyCTRL",this.pRef_120,this.myStepPage,"true","sTN",false,true);
actionEpilog(ti,"120","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(24).pyCTRL",sourcePage120,targetPage120);
sourcePage121 = pega.getScopedStepContextIfPresent("SOURCE");
targetPage121 = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(ti,"121","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(24).pyKey",sourcePage121,targetPage121);
pega.setViaPropRef(".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(24).pyKey",this.pRef_121,this.myStepPage,"67","stN",false,true);
actionEpilog(ti,"121","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(24).pyKey",sourcePage121,targetPage121);
// Row 25, steps 122 to 126, is Find, the last row. Its pyKey at step 126 is the last Set, and step
// 127 follows it.
sourcePage122 = pega.getScopedStepContextIfPresent("SOURCE");
targetPage122 = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(ti,"122","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(25).pyCommand",sourcePage122,targetPage122);
pega.setViaPropRef(".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(25).pyCommand",this.pRef_122,this.myStepPage,"Find","sTN",false,true);
actionEpilog(ti,"122","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(25).pyCommand",sourcePage122,targetPage122);
sourcePage123 = pega.getScopedStepContextIfPresent("SOURCE");
targetPage123 = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(ti,"123","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(25).pyKBCommandCategories",sourcePage123,targetPage123);
pega.setViaPropRef(".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(25).pyKBCommandCategories",this.pRef_123,this.myStepPage,"Rule","stN",false,true);
actionEpilog(ti,"123","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(25).pyKBCommandCategories",sourcePage123,targetPage123);
sourcePage124 = pega.getScopedStepContextIfPresent("SOURCE");
targetPage124 = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(ti,"124","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(25).pyALT",sourcePage124,targetPage124);
pega.setViaPropRef(".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(25).pyALT",this.pRef_124,this.myStepPage,"true","sTN",false,true);
actionEpilog(ti,"124","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(25).pyALT",sourcePage124,targetPage124);
sourcePage125 = pega.getScopedStepContextIfPresent("SOURCE");
targetPage125 = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(ti,"125","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(25).pyCTRL",sourcePage125,targetPage125);
pega.setViaPropRef(".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(25).pyCTRL",this.pRef_125,this.myStepPage,"true","sTN",false,true);
actionEpilog(ti,"125","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(25).pyCTRL",sourcePage125,targetPage125);
sourcePage126 = pega.getScopedStepContextIfPresent("SOURCE");
targetPage126 = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(ti,"126","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(25).pyKey",sourcePage126,targetPage126);
pega.setViaPropRef(".pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(25).pyKey",this.pRef_126,this.myStepPage,"70","stN",false,true);
actionEpilog(ti,"126","Set .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(25).pyKey",sourcePage126,targetPage126);
// A new parameter page is built for step 127. The only value this method places on it is the
// counter set below.
param1 = new ParameterPage();
// 26 is one more than the highest pyKBCommands index written above, which is 25. It is a literal
// and is not counted from the steps, so adding or removing a row leaves it at 26.
value1 = Integer.toString(26);
// counter goes in as the string "26" together with the type character 'N'.
param1.putParamValue("counter",'N',value1);
// Unlike the Set steps, step 127 passes null for both the source and target pages to its prolog
// and epilog.
actionProlog(ti,"127","Apply Data Transform pyKBUICommands",null,null);
// The class name comes from the step page when there is one. A page that returns a non-empty name
// keeps that name. No page at all, or a page whose getClassName gives null or "", falls back to
// "Data-Admin-Operator-ID", the same string that getDefinitionAppliesToClass returns.
className0 = null;
if (this.myStepPage != null) {
className0 = this.myStepPage.getClassName();
}
// The null test comes first, so length() is only called on a non-null name.
if (className0 == null || className0.length() == 0) {
className0 = "Data-Admin-Operator-ID";
}
// The map holds three keys, pxObjClass, pyModelName and pyClassName, and its capacity of 3 matches
// the number of entries put in.
map1 = new HashStringMap(3);
map1.putString("pxObjClass", "Rule-Obj-Model");
map1.putString("pyModelName", "pyKBUICommands");
map1.putString("pyClassName", className0);
// applyModel runs on the same step page as the Set steps and only after all 126 of them have
// finished, so every row is in place when it starts.
tools.applyModel(this.myStepPage,map1,param1);
actionEpilog(ti,"127","Apply Data Transform pyKBUICommands",null,null);
}
catch (RuntimeException e) {
// A RuntimeException from any step goes to traceActionEnd with ti and is then rethrown unchanged,
// so callers still see the original exception. Steps after the failing one do not run, and nothing
// here undoes writes already made to the step page. An Error is not caught by this clause, but the
// finally block still runs.
this.traceActionEnd(ti,null,e);
throw e;
}
finally {
// modelEpilog runs after a normal return, after the catch rethrows, and for any other throwable
// from inside the try. That closes the bracket opened by modelProlog.
this.modelEpilog(ti);
}

}


// =====================
// 3. FUASupport & MetadataAvail
// =====================
private static final Map metadata = new HashMap(1);
static {
// The one metadata entry maps .pyCallSuperClassModel to the string "true". It is filled once when
// the class loads and is shared by every instance.
metadata.put(".pyCallSuperClassModel", "true");
}
/**
 * Returns the shared static map itself, not a copy, so a change made through it is seen by every
 * instance.
 */
public Map getMetadata() {
return metadata;
}
public void fuaInit() {}
public void fuaDestroy() {}

// =====================
// 4. Dependencies
// =====================
private static final String[] dependencies = {"Rule-Obj-Model:PYKBCOMMANDSONLY"};
/**
 * Returns the static dependencies array itself. Its single entry pairs Rule-Obj-Model with
 * PYKBCOMMANDSONLY, the same class and name found in traceInfo.
 */
public String[] getUsedRules() {
return dependencies;
}

/**
 * Holds one DependentRuleInfo for the same rule, with the applies-to class DATA-ADMIN-OPERATOR-ID
 * and the same key string that traceInfo takes as its first argument.
 */
private static final DependentRuleInfo[] dependentRuleInfos = {
new DependentRuleInfo("PYKBCOMMANDSONLY", "Rule-Obj-Model", "DATA-ADMIN-OPERATOR-ID", false, "", "Pega-Desktop", "08-01-01", "RULE-OBJ-MODEL DATA-ADMIN-OPERATOR-ID PYKBCOMMANDSONLY #20180713T135510.172 GMT", "!PYKBCOMMANDSONLY", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE", (int)1690843631)
};
/**
 * Returns the shared static array, not a copy, just as getUsedRules does.
 */
public DependentRuleInfo[] getDependentRuleInfos() {
return dependentRuleInfos;
}
/**
 * Returns the same fixed string on every call. The method is static, so it can be read without an
 * instance.
 */
public static String getFUAContentHash() {return  "a739695c77d6e642efac1713beeed6b2";}

// =====================
// 5. Frequently Used Property References
// =====================
public static final String[] pRef_2 = {"", "", "pyPreferences", "", "pyGeneralPrefs", "", "pyKeyboardPrefs", "", "pyKBCommands", "1", "pyCommand", ""};
/**
 * Each pRef array spells a property path as pairs of slots, a name followed by its subscript, with
 * the first pair empty and "" wherever a level has no subscript. pRef_24 reads as pyPreferences,
 * pyGeneralPrefs, pyKeyboardPrefs, then pyKBCommands with subscript "5", then pyALT. That matches
 * the path .pyPreferences.pyGeneralPrefs.pyKeyboardPrefs.pyKBCommands(5).pyALT used at step 24.
 */
public static final String[] pRef_24 = {"", "", "pyPreferences", "", "pyGeneralPrefs", "", "pyKeyboardPrefs", "", "pyKBCommands", "5", "pyALT", ""};
/**
 * The arrays are not declared in numeric order. The number after pRef_ is the step that uses the
 * array, not its position in this list, so pRef_116 belongs to step 116, row 23's pyKey.
 */
public static final String[] pRef_116 = {"", "", "pyPreferences", "", "pyGeneralPrefs", "", "pyKeyboardPrefs", "", "pyKBCommands", "23", "pyKey", ""};
public static final String[] pRef_101 = {"", "", "pyPreferences", "", "pyGeneralPrefs", "", "pyKeyboardPrefs", "", "pyKBCommands", "20", "pyKey", ""};
public static final String[] pRef_18 = {"", "", "pyPreferences", "", "pyGeneralPrefs", "", "pyKeyboardPrefs", "", "pyKBCommands", "4", "pyKBCommandCategories", ""};
public static final String[] pRef_119 = {"", "", "pyPreferences", "", "pyGeneralPrefs", "", "pyKeyboardPrefs", "", "pyKBCommands", "24", "pyALT", ""};
public static final String[] pRef_53 = {"", "", "pyPreferences", "", "pyGeneralPrefs", "", "pyKeyboardPrefs", "", "pyKBCommands", "11", "pyKBCommandCategories", ""};
public static final String[] pRef_6 = {"", "", "pyPreferences", "", "pyGeneralPrefs", "", "pyKeyboardPrefs", "", "pyKBCommands", "1", "pyKey", ""};
public static final String[] pRef_103 = {"", "", "pyPreferences", "", "pyGeneralPrefs", "", "pyKeyboardPrefs", "", "pyKBCommands", "21", "pyKBCommandCategories", ""};
public static final String[] pRef_104 = {"", "", "pyPreferences", "", "pyGeneralPrefs", "", "pyKeyboardPrefs", "", "pyKBCommands", "21", "pyALT", ""};
public static final String[] pRef_77 = {"", "", "pyPreferences", "", "pyGeneralPrefs", "", "pyKeyboardPrefs", "", "pyKBCommands", "16", "pyCommand", ""};
public static final String[] pRef_21 = {"", "", "pyPreferences", "", "pyGeneralPrefs", "", "pyKeyboardPrefs", "", "pyKBCommands", "4", "pyKey", ""};
public static final String[] pRef_9 = {"", "", "pyPreferences", "", "pyGeneralPrefs", "", "pyKeyboardPrefs", "", "pyKBCommands", "2", "pyALT", ""};
public static final String[] pRef_39 = {"", "", "pyPreferences", "", "pyGeneralPrefs", "", "pyKeyboardPrefs", "", "pyKBCommands", "8", "pyALT", ""};
public static final String[] pRef_90 = {"", "", "pyPreferences", "", "pyGeneralPrefs", "", "pyKeyboardPrefs", "", "pyKBCommands", "18", "pyCTRL", ""};
public static final String[] pRef_10 = {"", "", "pyPreferences", "", "pyGeneralPrefs", "", "pyKeyboardPrefs", "", "pyKBCommands", "2", "pyCTRL", ""};
public static final String[] pRef_78 = {"", "", "pyPreferences", "", "pyGeneralPrefs", "", "pyKeyboardPrefs", "", "pyKBCommands", "16", "pyKBCommandCategories", ""};
public static final String[] pRef_13 = {"", "", "pyPreferences", "", "pyGeneralPrefs", "", "pyKeyboardPrefs", "", "pyKBCommands", "3", "pyKBCommandCategories", ""};
public static final String[] pRef_86 = {"", "", "pyPreferences", "", "pyGeneralPrefs", "", "pyKeyboardPrefs", "", "pyKBCommands", "17", "pyKey", ""};
public static final String[] pRef_71 = {"", "", "pyPreferences", "", "pyGeneralPrefs", "", "pyKeyboardPrefs", "", "pyKBCommands", "14", "pyKey", ""};
public static final String[] pRef_98 = {"", "", "pyPreferences", "", "pyGeneralPrefs", "", "pyKeyboardPrefs", "", "pyKBCommands", "20", "pyKBCommandCategories", ""};
public static final String[] pRef_43 = {"", "", "pyPreferences", "", "pyGeneralPrefs", "", "pyKeyboardPrefs", "", "pyKBCommands", "9", "pyKBCommandCategories", ""};
public static final String[] pRef_72 = {"", "", "pyPreferences", "", "pyGeneralPrefs", "", "pyKeyboardPrefs", "", "pyKBCommands", "15", "pyCommand", ""};
public static final String[] pRef_56 = {"", "", "pyPreferences", "", "pyGeneralPrefs", "", "pyKeyboardPrefs", "", "pyKBCommands", "11", "pyKey", ""};
public static final String[] pRef_58 = {"", "", "pyPreferences", "", "pyGeneralPrefs", "", "pyKeyboardPrefs", "", "pyKBCommands", "12", "pyKBCommandCategories", ""};
public static final String[] pRef_40 = {"", "", "pyPreferences", "", "pyGeneralPrefs", "", "pyKeyboardPrefs", "", "pyKBCommands", "8", "pyCTRL", ""};
public static final String[] pRef_89 = {"", "", "pyPreferences", "", "pyGeneralPrefs", "", "pyKeyboardPrefs", "", "pyKBCommands", "18", "pyALT", ""};
public static final String[] pRef_117 = {"", "", "pyPreferences", "", "pyGeneralPrefs", "", "pyKeyboardPrefs", "", "pyKBCommands", "24", "pyCommand", ""};
public static final String[] pRef_126 = {"", "", "pyPreferences", "", "pyGeneralPrefs", "", "pyKeyboardPrefs", "", "pyKBCommands", "25", "pyKey", ""};
public static final String[] pRef_45 = {"", "", "pyPreferences", "", "pyGeneralPrefs", "", "pyKeyboardPrefs", "", "pyKBCommands", "9", "pyCTRL", ""};
public static final String[] pRef_74 = {"", "", "pyPreferences", "", "pyGeneralPrefs", "", "pyKeyboardPrefs", "", "pyKBCommands", "15", "pyALT", ""};
public static final String[] pRef_87 = {"", "", "pyPreferences", "", "pyGeneralPrefs", "", "pyKeyboardPrefs", "", "pyKBCommands", "18", "pyCommand", ""};
public static final String[] pRef_59 = {"", "", "pyPreferences", "", "pyGeneralPrefs", "", "pyKeyboardPrefs", "", "pyKBCommands", "12", "pyALT", ""};
public static final String[] pRef_46 = {"", "", "pyPreferences", "", "pyGeneralPrefs", "", "pyKeyboardPrefs", "", "pyKBCommands", "9", "pyKey", ""};
public static final String[] pRef_73 = {"", "", "pyPreferences", "", "pyGeneralPrefs", "", "pyKeyboardPrefs", "", "pyKBCommands", "15", "pyKBCommandCategories", ""};
public static final String[] pRef_16 = {"", "", "pyPreferences", "", "pyGeneralPrefs", "", "pyKeyboardPrefs", "", "pyKBCommands", "3", "pyKey", ""};
public static final String[] pRef_31 = {"", "", "pyPreferences", "", "pyGeneralPrefs", "", "pyKeyboardPrefs", "", "pyKBCommands", "6", "pyKey", ""};
public static final String[] pRef_8 = {"", "", "pyPreferences", "", "pyGeneralPrefs", "", "pyKeyboardPrefs", "", "pyKBCommands", "2", "pyKBCommandCategories", ""};
public static final String[] pRef_92 = {"", "", "pyPreferences", "", "pyGeneralPrefs", "", "pyKeyboardPrefs", "", "pyKBCommands", "19", "pyCommand", ""};
public static final String[] pRef_65 = {"", "", "pyPreferences", "", "pyGeneralPrefs", "", "pyKeyboardPrefs", "", "pyKBCommands", "13", "pyCTRL", ""};
public static final String[] pRef_111 = {"", "", "pyPreferences", "", "pyGeneralPrefs", "", "pyKeyboardPrefs", "", "pyKBCommands", "22", "pyKey", ""};
public static final String[] pRef_122 = {"", "", "pyPreferences", "", "pyGeneralPrefs", "", "pyKeyboardPrefs", "", "pyKBCommands", "25", "pyCommand", ""};
public static final String[] pRef_17 = {"", "", "pyPreferences", "", "pyGeneralPrefs", "", "pyKeyboardPrefs", "", "pyKBCommands", "4", "pyCommand", ""};
public static final String[] pRef_30 = {"", "", "pyPreferences", "", "pyGeneralPrefs", "", "pyKeyboardPrefs", "", "pyKBCommands", "6", "pyCTRL", ""};
public static final String[] pRef_63 = {"", "", "pyPreferences", "", "pyGeneralPrefs", "", "pyKeyboardPrefs", "", "pyKBCommands", "13", "pyKBCommandCategories", ""};
public static final String[] pRef_4 = {"", "", "pyPreferences", "", "pyGeneralPrefs", "", "pyKeyboardPrefs", "", "pyKBCommands", "1", "pyALT", ""};
public static final String[] pRef_19 = {"", "", "pyPreferences", "", "pyGeneralPrefs", "", "pyKeyboardPrefs", "", "pyKBCommands", "4", "pyALT", ""};
public static final String[] pRef_38 = {"", "", "pyPreferences", "", "pyGeneralPrefs", "", "pyKeyboardPrefs", "", "pyKBCommands", "8", "pyKBCommandCategories", ""};
public static final String[] pRef_82 = {"", "", "pyPreferences", "", "pyGeneralPrefs", "", "pyKeyboardPrefs", "", "pyKBCommands", "17", "pyCommand", ""};
public static final String[] pRef_7 = {"", "", "pyPreferences", "", "pyGeneralPrefs", "", "pyKeyboardPrefs", "", "pyKBCommands", "2", "pyCommand", ""};
public static final String[] pRef_12 = {"", "", "pyPreferences", "", "pyGeneralPrefs", "", "pyKeyboardPrefs", "", "pyKBCommands", "3", "pyCommand", ""};
public static final String[] pRef_105 = {"", "", "pyPreferences", "", "pyGeneralPrefs", "", "pyKeyboardPrefs", "", "pyKBCommands", "21", "pyCTRL", ""};
public static final String[] pRef_123 = {"", "", "pyPreferences", "", "pyGeneralPrefs", "", "pyKeyboardPrefs", "", "pyKBCommands", "25", "pyKBCommandCategories", ""};
public static final String[] pRef_34 = {"", "", "pyPreferences", "", "pyGeneralPrefs", "", "pyKeyboardPrefs", "", "pyKBCommands", "7", "pyALT", ""};
public static final String[] pRef_3 = {"", "", "pyPreferences", "", "pyGeneralPrefs", "", "pyKeyboardPrefs", "", "pyKBCommands", "1", "pyKBCommandCategories", ""};
public static final String[] pRef_80 = {"", "", "pyPreferences", "", "pyGeneralPrefs", "", "pyKeyboardPrefs", "", "pyKBCommands", "16", "pyCTRL", ""};
public static final String[] pRef_120 = {"", "", "pyPreferences", "", "pyGeneralPrefs", "", "pyKeyboardPrefs", "", "pyKBCommands", "24", "pyCTRL", ""};
public static final String[] pRef_81 = {"", "", "pyPreferences", "", "pyGeneralPrefs", "", "pyKeyboardPrefs", "", "pyKBCommands", "16", "pyKey", ""};
public static final String[] pRef_95 = {"", "", "pyPreferences", "", "pyGeneralPrefs", "", "pyKeyboardPrefs", "", "pyKBCommands", "19", "pyCTRL", ""};
public static final String[] pRef_33 = {"", "", "pyPreferences", "", "pyGeneralPrefs", "", "pyKeyboardPrefs", "", "pyKBCommands", "7", "pyKBCommandCategories", ""};
public static final String[] pRef_27 = {"", "", "pyPreferences", "", "pyGeneralPrefs", "", "pyKeyboardPrefs", "", "pyKBCommands", "6", "pyCommand", ""};
public static final String[] pRef_15 = {"", "", "pyPreferences", "", "pyGeneralPrefs", "", "pyKeyboardPrefs", "", "pyKBCommands", "3", "pyCTRL", ""};
public static final String[] pRef_68 = {"", "", "pyPreferences", "", "pyGeneralPrefs", "", "pyKeyboardPrefs", "", "pyKBCommands", "14", "pyKBCommandCategories", ""};
public static final String[] pRef_118 = {"", "", "pyPreferences", "", "pyGeneralPrefs", "", "pyKeyboardPrefs", "", "pyKBCommands", "24", "pyKBCommandCategories", ""};
public static final String[] pRef_52 = {"", "", "pyPreferences", "", "pyGeneralPrefs", "", "pyKeyboardPrefs", "", "pyKBCommands", "11", "pyCommand", ""};
public static final String[] pRef_107 = {"", "", "pyPreferences", "", "pyGeneralPrefs", "", "pyKeyboardPrefs", "", "pyKBCommands", "22", "pyCommand", ""};
public static final String[] pRef_50 = {"", "", "pyPreferences", "", "pyGeneralPrefs", "", "pyKeyboardPrefs", "", "pyKBCommands", "10", "pyCTRL", ""};
public static final String[] pRef_51 = {"", "", "pyPreferences", "", "pyGeneralPrefs", "", "pyKeyboardPrefs", "", "pyKBCommands", "10", "pyKey", ""};
public static final String[] pRef_96 = {"", "", "pyPreferences", "", "pyGeneralPrefs", "", "pyKeyboardPrefs", "", "pyKBCommands", "19", "pyKey", ""};
public static final String[] pRef_66 = {"", "", "pyPreferences", "", "pyGeneralPrefs", "", "pyKeyboardPrefs", "", "pyKBCommands", "13", "pyKey", ""};
public static final String[] pRef_97 = {"", "", "pyPreferences", "", "pyGeneralPrefs", "", "pyKeyboardPrefs", "", "pyKBCommands", "20", "pyCommand", ""};
public static final String[] pRef_113 = {"", "", "pyPreferences", "", "pyGeneralPrefs", "", "pyKeyboardPrefs", "", "pyKBCommands", "23", "pyKBCommandCategories", ""};
public static final String[] pRef_22 = {"", "", "pyPreferences", "", "pyGeneralPrefs", "", "pyKeyboardPrefs", "", "pyKBCommands", "5", "pyCommand", ""};
public static final String[] pRef_125 = {"", "", "pyPreferences", "", "pyGeneralPrefs", "", "pyKeyboardPrefs", "", "pyKBCommands", "25", "pyCTRL", ""};
public static final String[] pRef_69 = {"", "", "pyPreferences", "", "pyGeneralPrefs", "", "pyKeyboardPrefs", "", "pyKBCommands", "14", "pyALT", ""};
public static final String[] pRef_54 = {"", "", "pyPreferences", "", "pyGeneralPrefs", "", "pyKeyboardPrefs", "", "pyKBCommands", "11", "pyALT", ""};
public static final String[] pRef_60 = {"", "", "pyPreferences", "", "pyGeneralPrefs", "", "pyKeyboardPrefs", "", "pyKBCommands", "12", "pyCTRL", ""};
public static final String[] pRef_84 = {"", "", "pyPreferences", "", "pyGeneralPrefs", "", "pyKeyboardPrefs", "", "pyKBCommands", "17", "pyALT", ""};
public static final String[] pRef_93 = {"", "", "pyPreferences", "", "pyGeneralPrefs", "", "pyKeyboardPrefs", "", "pyKBCommands", "19", "pyKBCommandCategories", ""};
public static final String[] pRef_112 = {"", "", "pyPreferences", "", "pyGeneralPrefs", "", "pyKeyboardPrefs", "", "pyKBCommands", "23", "pyCommand", ""};
public static final String[] pRef_85 = {"", "", "pyPreferences", "", "pyGeneralPrefs", "", "pyKeyboardPrefs", "", "pyKBCommands", "17", "pyCTRL", ""};
public static final String[] pRef_29 = {"", "", "pyPreferences", "", "pyGeneralPrefs", "", "pyKeyboardPrefs", "", "pyKBCommands", "6", "pyALT", ""};
public static final String[] pRef_44 = {"", "", "pyPreferences", "", "pyGeneralPrefs", "", "pyKeyboardPrefs", "", "pyKBCommands", "9", "pyALT", ""};
public static final String[] pRef_99 = {"", "", "pyPreferences", "", "pyGeneralPrefs", "", "pyKeyboardPrefs", "", "pyKBCommands", "20", "pyALT", ""};
public static final String[] pRef_114 = {"", "", "pyPreferences", "", "pyGeneralPrefs", "", "pyKeyboardPrefs", "", "pyKBCommands", "23", "pyALT", ""};
public static final String[] pRef_14 = {"", "", "pyPreferences", "", "pyGeneralPrefs", "", "pyKeyboardPrefs", "", "pyKBCommands", "3", "pyALT", ""};
public static final String[] pRef_26 = {"", "", "pyPreferences", "", "pyGeneralPrefs", "", "pyKeyboardPrefs", "", "pyKBCommands", "5", "pyKey", ""};
public static final String[] pRef_25 = {"", "", "pyPreferences", "", "pyGeneralPrefs", "", "pyKeyboardPrefs", "", "pyKBCommands", "5", "pyCTRL", ""};
public static final String[] pRef_41 = {"", "", "pyPreferences", "", "pyGeneralPrefs", "", "pyKeyboardPrefs", "", "pyKBCommands", "8", "pyKey", ""};
public static final String[] pRef_75 = {"", "", "pyPreferences", "", "pyGeneralPrefs", "", "pyKeyboardPrefs", "", "pyKBCommands", "15", "pyCTRL", ""};
public static final String[] pRef_11 = {"", "", "pyPreferences", "", "pyGeneralPrefs", "", "pyKeyboardPrefs", "", "pyKBCommands", "2", "pyKey", ""};
public static final String[] pRef_47 = {"", "", "pyPreferences", "", "pyGeneralPrefs", "", "pyKeyboardPrefs", "", "pyKBCommands", "10", "pyCommand", ""};
public static final String[] pRef_28 = {"", "", "pyPreferences", "", "pyGeneralPrefs", "", "pyKeyboardPrefs", "", "pyKBCommands", "6", "pyKBCommandCategories", ""};
public static final String[] pRef_100 = {"", "", "pyPreferences", "", "pyGeneralPrefs", "", "pyKeyboardPrefs", "", "pyKBCommands", "20", "pyCTRL", ""};
public static final String[] pRef_70 = {"", "", "pyPreferences", "", "pyGeneralPrefs", "", "pyKeyboardPrefs", "", "pyKBCommands", "14", "pyCTRL", ""};
public static final String[] pRef_42 = {"", "", "pyPreferences", "", "pyGeneralPrefs", "", "pyKeyboardPrefs", "", "pyKBCommands", "9", "pyCommand", ""};
public static final String[] pRef_109 = {"", "", "pyPreferences", "", "pyGeneralPrefs", "", "pyKeyboardPrefs", "", "pyKBCommands", "22", "pyALT", ""};
public static final String[] pRef_62 = {"", "", "pyPreferences", "", "pyGeneralPrefs", "", "pyKeyboardPrefs", "", "pyKBCommands", "13", "pyCommand", ""};
public static final String[] pRef_115 = {"", "", "pyPreferences", "", "pyGeneralPrefs", "", "pyKeyboardPrefs", "", "pyKBCommands", "23", "pyCTRL", ""};
public static final String[] pRef_35 = {"", "", "pyPreferences", "", "pyGeneralPrefs", "", "pyKeyboardPrefs", "", "pyKBCommands", "7", "pyCTRL", ""};
public static final String[] pRef_23 = {"", "", "pyPreferences", "", "pyGeneralPrefs", "", "pyKeyboardPrefs", "", "pyKBCommands", "5", "pyKBCommandCategories", ""};
public static final String[] pRef_88 = {"", "", "pyPreferences", "", "pyGeneralPrefs", "", "pyKeyboardPrefs", "", "pyKBCommands", "18", "pyKBCommandCategories", ""};
public static final String[] pRef_67 = {"", "", "pyPreferences", "", "pyGeneralPrefs", "", "pyKeyboardPrefs", "", "pyKBCommands", "14", "pyCommand", ""};
public static final String[] pRef_110 = {"", "", "pyPreferences", "", "pyGeneralPrefs", "", "pyKeyboardPrefs", "", "pyKBCommands", "22", "pyCTRL", ""};
/**
 * pRef_1 has ten slots rather than twelve because pyUseKBPrefs sits directly under
 * pyKeyboardPrefs, with no pyKBCommands name-and-subscript pair.
 */
public static final String[] pRef_1 = {"", "", "pyPreferences", "", "pyGeneralPrefs", "", "pyKeyboardPrefs", "", "pyUseKBPrefs", ""};
public static final String[] pRef_121 = {"", "", "pyPreferences", "", "pyGeneralPrefs", "", "pyKeyboardPrefs", "", "pyKBCommands", "24", "pyKey", ""};
public static final String[] pRef_36 = {"", "", "pyPreferences", "", "pyGeneralPrefs", "", "pyKeyboardPrefs", "", "pyKBCommands", "7", "pyKey", ""};
public static final String[] pRef_61 = {"", "", "pyPreferences", "", "pyGeneralPrefs", "", "pyKeyboardPrefs", "", "pyKBCommands", "12", "pyKey", ""};
public static final String[] pRef_37 = {"", "", "pyPreferences", "", "pyGeneralPrefs", "", "pyKeyboardPrefs", "", "pyKBCommands", "8", "pyCommand", ""};
public static final String[] pRef_48 = {"", "", "pyPreferences", "", "pyGeneralPrefs", "", "pyKeyboardPrefs", "", "pyKBCommands", "10", "pyKBCommandCategories", ""};
public static final String[] pRef_5 = {"", "", "pyPreferences", "", "pyGeneralPrefs", "", "pyKeyboardPrefs", "", "pyKBCommands", "1", "pyCTRL", ""};
public static final String[] pRef_57 = {"", "", "pyPreferences", "", "pyGeneralPrefs", "", "pyKeyboardPrefs", "", "pyKBCommands", "12", "pyCommand", ""};
public static final String[] pRef_32 = {"", "", "pyPreferences", "", "pyGeneralPrefs", "", "pyKeyboardPrefs", "", "pyKBCommands", "7", "pyCommand", ""};
public static final String[] pRef_76 = {"", "", "pyPreferences", "", "pyGeneralPrefs", "", "pyKeyboardPrefs", "", "pyKBCommands", "15", "pyKey", ""};
public static final String[] pRef_91 = {"", "", "pyPreferences", "", "pyGeneralPrefs", "", "pyKeyboardPrefs", "", "pyKBCommands", "18", "pyKey", ""};
public static final String[] pRef_55 = {"", "", "pyPreferences", "", "pyGeneralPrefs", "", "pyKeyboardPrefs", "", "pyKBCommands", "11", "pyCTRL", ""};
public static final String[] pRef_102 = {"", "", "pyPreferences", "", "pyGeneralPrefs", "", "pyKeyboardPrefs", "", "pyKBCommands", "21", "pyCommand", ""};
public static final String[] pRef_108 = {"", "", "pyPreferences", "", "pyGeneralPrefs", "", "pyKeyboardPrefs", "", "pyKBCommands", "22", "pyKBCommandCategories", ""};
public static final String[] pRef_124 = {"", "", "pyPreferences", "", "pyGeneralPrefs", "", "pyKeyboardPrefs", "", "pyKBCommands", "25", "pyALT", ""};
public static final String[] pRef_64 = {"", "", "pyPreferences", "", "pyGeneralPrefs", "", "pyKeyboardPrefs", "", "pyKBCommands", "13", "pyALT", ""};
public static final String[] pRef_106 = {"", "", "pyPreferences", "", "pyGeneralPrefs", "", "pyKeyboardPrefs", "", "pyKBCommands", "21", "pyKey", ""};
public static final String[] pRef_20 = {"", "", "pyPreferences", "", "pyGeneralPrefs", "", "pyKeyboardPrefs", "", "pyKBCommands", "4", "pyCTRL", ""};
public static final String[] pRef_49 = {"", "", "pyPreferences", "", "pyGeneralPrefs", "", "pyKeyboardPrefs", "", "pyKBCommands", "10", "pyALT", ""};
public static final String[] pRef_83 = {"", "", "pyPreferences", "", "pyGeneralPrefs", "", "pyKeyboardPrefs", "", "pyKBCommands", "17", "pyKBCommandCategories", ""};
public static final String[] pRef_79 = {"", "", "pyPreferences", "", "pyGeneralPrefs", "", "pyKeyboardPrefs", "", "pyKBCommands", "16", "pyALT", ""};
public static final String[] pRef_94 = {"", "", "pyPreferences", "", "pyGeneralPrefs", "", "pyKeyboardPrefs", "", "pyKBCommands", "19", "pyALT", ""};

// =====================
// 6. RuleTraceInfo
// =====================
private static final RuleTraceInfo traceInfo = new RuleTraceInfo("RULE-OBJ-MODEL DATA-ADMIN-OPERATOR-ID PYKBCOMMANDSONLY #20180713T135510.172 GMT","Data-Admin-Operator-ID pyKBCommandsOnly","Pega-Desktop",
"08-01-01", "20180713T135510.172 GMT");
/**
 * Returns the single static trace info that perform reads into ti, so this getter and the tracing
 * in perform describe the same rule.
 */
public RuleTraceInfo getTraceInfoForUnqualifiedVersion() {
return traceInfo;
}
/**
 * Builds a new two-element array on every call, the rule-set name followed by the rule-set
 * version, both read from traceInfo. A caller can change it without affecting later calls.
 */
public static String[] getRuleSetForUnqualifiedVersion() {
return new String[] { traceInfo.getRuleSetName(), traceInfo.getRuleSetVersion() };
}
// =====================
// 7. Metadata & Stubs
// =====================
public String getDefinitionAppliesToClass() {return "Data-Admin-Operator-ID";}
/**
 * getDefinitionAppliesToClass above returns the class name that perform falls back to at step 127
 * when the step page gives none. getAspect returns the fixed string Model.
 */
public String getAspect() {return "Model";}
private static final int CODE_CONTINUE = 0;
private static final int CODE_EXIT_ITERATION = 1;
private static final int CODE_EXIT_MODEL = 2;
// =====================
// 8. Reuse & Housekeeping
// =====================
public void cleanForReuse(PegaAPI aContext) {
// tools and pega receive the same context object. perform calls getStepPage and applyModel through
// tools and everything else through pega, so both must be set before perform runs.
tools = aContext;
pega = aContext;
// Clearing the step page stops a reused object from holding the page of its previous run. perform
// fetches a fresh one when it starts.
myStepPage = null;
currentRuleKey = "";
}
// pega Common Variable Initialization
private ClipboardPage myStepPage = null;
/**
 * Unlike myStepPage this field is package-private. cleanForReuse resets it to the empty string,
 * which is also its starting value.
 */
String currentRuleKey = "";
}
