/*
 * Turns a list of behavior entries into lines of Java source text, passed one at a time to the
 * assembler's addToSupport; at run time those lines rebuild the behaviors on a clipboard page and
 * register each one. invoke unpacks a positional argument array and hands it to the static worker.
 * The worker loops over the behaviors and dispatches on each entry's pyAction string. That choice
 * fixes the command page class and the per-command helper that emits the page's fields. The
 * integer parameter globalPageIndex, read and written through the PublicAPI argument, is the
 * shared state: it gives every emitted variable name its numeric suffix and is advanced between
 * behaviors and before a nested run-script set. Emitted lines keep a fixed order: create the
 * behavior and command pages, fill and link the command page, register the behavior, then remove
 * the command page.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.Function;

public class
   pzProcessActionInner_080401__7632268105611428353

             extends pega_uiengine_navigationfua
   implements Function


{

	/**
	 * Static logger bound to the superclass type and shared by every invocation.
	 */
	private static final LogHelper oLog = new LogHelper(pega_uiengine_navigationfua.class);



	// @return null if the function needs no return value
	@Override
	public Object invoke( Object[] aArgs ) throws Exception
	{
		// Arguments are taken by position: the assembler, the behaviors list, the name of the
		// action page variable in the emitted code, and the runtime API. A shorter array throws
		// ArrayIndexOutOfBoundsException, and a wrong element type throws ClassCastException,
		// before any line is emitted.
		pzProcessActionInner08_04_01
		(
			(com.lanritec.belvarex.pub.generator.FirstUseAssembler) aArgs[0],
			(com.lanritec.belvarex.pub.clipboard.ClipboardProperty) aArgs[1],
			(String) aArgs[2],
			(com.lanritec.belvarex.pub.runtime.PublicAPI) aArgs[3]
		);
		// All output goes to the assembler as a side effect, so there is nothing to return.
		return null;
	}




/**
 * Emits a block of source lines for each element of behaviors, each block referring to the
 * variable named by actionPageName; fua is the only sink for the result. It both reads and
 * advances globalPageIndex in tools, so a caller that emits more variables afterwards must read
 * the parameter again rather than reuse a value taken before this call. An empty behaviors list
 * emits nothing and leaves the parameter unchanged.
 */
public final static void pzProcessActionInner08_04_01
			(
				final com.lanritec.belvarex.pub.generator.FirstUseAssembler fua,
				final com.lanritec.belvarex.pub.clipboard.ClipboardProperty behaviors,
				final String actionPageName,
				final com.lanritec.belvarex.pub.runtime.PublicAPI tools
			)



	{



		// These starting names are rebuilt at the top of every pass, so they serve only as
		// defaults. Both take the same index as their suffix: with globalPageIndex 3 they are
		// commandPage3 and behaviorPage3.
		String commandPageName = (new StringBuilder("commandPage").append(tools.getParamAsInteger('N', "globalPageIndex")).toString());
		// A raw iterator over the list property. Each element is cast to ClipboardProperty only
		// when taken, so a non-property element throws ClassCastException mid-loop, after earlier
		// blocks were already emitted.
		final java.util.Iterator behaviorsIter = behaviors.iterator();
		// Counts passes from 1. Only the pass where this is 1 links its command page onto
		// executePage, so the first behavior alone decides which command page executePage carries.
		int behaviorCount = 1;
		String behaviorPageName = (new StringBuilder("behaviorPage").append(tools.getParamAsInteger('N', "globalPageIndex")).toString());

		while (behaviorsIter.hasNext()) {
			boolean removeCommandTypePage;
			// The names are rebuilt each pass because the index was advanced at the end of the
			// previous pass, and a nested run-script step may have advanced it further. Example
			// with three behaviors and the index at 3: the passes use commandPage3, commandPage4
			// and commandPage5, and the parameter is left at 5.
			commandPageName = (new StringBuilder("commandPage").append(tools.getParamAsInteger('N', "globalPageIndex")).toString());
			behaviorPageName = (new StringBuilder("behaviorPage").append(tools.getParamAsInteger('N', "globalPageIndex")).toString());
			// Each element of the list is a property holding a page. The page's embedded
			// .pyActionAPI page holds the settings that the per-command helper reads.
			final com.lanritec.belvarex.pub.clipboard.ClipboardPage behaviorPage = ((ClipboardProperty) behaviorsIter.next()).getPageValue();
			// Read once per behavior and passed to whichever helper the command selects; the
			// fallback branch never uses it.
			final com.lanritec.belvarex.pub.clipboard.ClipboardPage actionPage = behaviorPage.getPage(".pyActionAPI");
			// pyAction is the key for the chain of string comparisons below. Matching is exact and
			// case-sensitive, so a name differing only in case falls through to the fallback.
			final String commandName = behaviorPage.getProperty("pyAction").getStringValue();
			// Starts by assuming a known command. Only the fallback branch clears this: no command
			// page variable is emitted there, so an emitted removal line would name a variable
			// that was never declared.
			removeCommandTypePage = true;

			// The emitted line appends a new entry to the pyBehaviors list on the action page and
			// binds it to behaviorPageName. This line and the pyAction line after it are emitted
			// for every behavior, known command or not.
			fua.addToSupport((new StringBuilder("ClipboardPage ").append(behaviorPageName).append(" = ").append(actionPageName).append(".getPage(\"pyBehaviors(<append>)\");\n")).toString());
			fua.addToSupport((behaviorPageName) + (".putString(\"pyAction\",\"") + (commandName) + ("\");"));

         	// Each branch follows one pattern. It emits creation of a command page whose class is
         	// fixed per command, then lets the helper emit lines that fill that page from
         	// actionPage. When this is the first behavior it links the page to executePage, and it
         	// always attaches the page as pyActionAPI on the behavior page. The creation line must
         	// come before the helper so that the helper's lines refer to a variable already
         	// declared.
         	if ( commandName.equals("showHarness")) {



				fua.addToSupport((new StringBuilder("ClipboardPage ").append(commandPageName).append(" = tools.createPage(\"Embed-DesktopAPI-ShowHarness\",\"commandType\");\n")).toString());
				pzProcessShowHarness(actionPage, fua, commandPageName);
				// True only on the first pass. Later behaviors with the same command still get
				// their own command page, but it is reachable only through their pyActionAPI.
				if (behaviorCount == 1) {
				    fua.addToSupport((new StringBuilder("executePage.putPage(\"pyShowHarness\",").append(commandPageName).append(");\n")).toString());
				}
				// Attaching after the helper means the emitted page already has its fields when it
				// is stored on the behavior.
				fua.addToSupport((behaviorPageName) + (".putPage(\"pyActionAPI\",") + (commandPageName) + (");\n"));
			}
			else
         	if ( commandName.equals("runScript")) {



				// runScript builds and attaches its own command page first, like the other
				// branches, and only then handles its nested action set. The nested lines
				// therefore follow the outer page's lines in the output.
				fua.addToSupport((new StringBuilder("ClipboardPage ").append(commandPageName).append(" = tools.createPage(\"Embed-DesktopAPI-Custom\",\"commandType\");\n")).toString());
				pzProcessCustom(actionPage, fua, commandPageName);
				if (behaviorCount == 1) {
				    fua.addToSupport((new StringBuilder("executePage.putPage(\"pyCustom\",").append(commandPageName).append(");\n")).toString());
				}
				fua.addToSupport((behaviorPageName) + (".putPage(\"pyActionAPI\",") + (commandPageName) + (");\n"));

				// The run-script settings carry a nested list under pyRunScriptActionSets. Only
				// the first action set in that list is read here, and only when its pyActions
				// holds at least one action.
				final com.lanritec.belvarex.pub.clipboard.ClipboardProperty rs_property = actionPage.getProperty("pyRunScriptActionSets");
				final java.util.Iterator rs_itr = rs_property.iterator();

				// An empty pyRunScriptActionSets list skips the nested step entirely and leaves
				// the index as it was.
				if (rs_itr.hasNext()) {
					final com.lanritec.belvarex.pub.clipboard.ClipboardProperty rs_actions = ((com.lanritec.belvarex.pub.clipboard.ClipboardProperty) rs_itr.next()).getProperty("pyActions");
					final java.util.Iterator itr = rs_actions.iterator();
					// The set's variable name takes the current index before it is advanced. With
					// index 4 the set is runScriptActionSets4: the same suffix as commandPage4,
					// but a different prefix, so the names do not clash.
					final String runScriptActionSet = (new StringBuilder("runScriptActionSets").append(tools.getParamAsInteger('N', "globalPageIndex")).toString());
					if (itr.hasNext()) {
						// The set page is declared in the emitted code only when there is at least
						// one action. An empty action list therefore produces neither a set
						// variable nor a matching removal.
						fua.addToSupport((new StringBuilder("ClipboardPage ").append(runScriptActionSet).append(" = tools.createPage(\"Embed-Control-Mode-ActionSets\", \"pyRunScriptActionSets\");\n")).toString());
						// Advancing the index before the nested call stops the nested behaviors
						// from emitting commandPage4 or behaviorPage4 again; with index 4 they
						// start at 5. commandPageName was built before this step, so this branch's
						// later removal still names commandPage4.
						tools.putParamValue("globalPageIndex", tools.getParamAsInteger('N', "globalPageIndex")+1);
						// The nested call receives the set's variable name as its action page name
						// and shares the same assembler and parameter page.
						pzProcessActionInner(fua, rs_actions, runScriptActionSet, tools);
						// The set page is removed only after all lines from the nested call, so
						// none of those lines refer to it after removal.
						fua.addToSupport((new StringBuilder(runScriptActionSet).append(".removeFromClipboard();\n")).toString());
					}
				}
			} else
         	if ( commandName.equals("openWorkItem")) {



				fua.addToSupport((new StringBuilder("ClipboardPage ").append(commandPageName).append(" = tools.createPage(\"Embed-DesktopAPI-OpenWorkItem\",\"commandType\");\n")).toString());

				pzProcessOpenWorkItem(actionPage, fua, commandPageName);

				if (behaviorCount == 1) {
				    fua.addToSupport((new StringBuilder("executePage.putPage(\"pyOpenWorkItem\",").append(commandPageName).append(");\n")).toString());
				}

				fua.addToSupport((behaviorPageName) + (".putPage(\"pyActionAPI\",") + (commandPageName) + (");\n"));
			}
			else
         	if ( commandName.equals("createWork")) {



				fua.addToSupport((new StringBuilder("ClipboardPage ").append(commandPageName).append(" = tools.createPage(\"Embed-DesktopAPI-CreateNewWork\",\"commandType\");\n")).toString());
				pzProcessCreateNewWork(actionPage, fua, commandPageName);
				if (behaviorCount == 1) {
				    fua.addToSupport((new StringBuilder("executePage.putPage(\"pyCreateNewWork\",").append(commandPageName).append(");\n")).toString());
				}
				fua.addToSupport((behaviorPageName) + (".putPage(\"pyActionAPI\",") + (commandPageName) + (");\n"));
			}
			else
         	if ( commandName.equals("nextWork")) {



				fua.addToSupport((new StringBuilder("ClipboardPage ").append(commandPageName).append(" = tools.createPage(\"Embed-DesktopAPI-GetNextWork\",\"commandType\");\n")).toString());

				pzProcessGetNextWork(actionPage, fua, commandPageName);
				if (behaviorCount == 1) {
				    fua.addToSupport((new StringBuilder("executePage.putPage(\"pyGetNextWork\",").append(commandPageName).append(");\n")).toString());
				}
				fua.addToSupport((behaviorPageName) + (".putPage(\"pyActionAPI\",") + (commandPageName) + (");\n"));
			}
			else

         	if ( commandName.equals("openRule")) {



				fua.addToSupport((new StringBuilder("ClipboardPage ").append(commandPageName).append(" = tools.createPage(\"Embed-DesktopAPI-OpenRule\",\"commandType\");\n")).toString());



				pzProcessOpenRule(actionPage, fua, commandPageName);
				if (behaviorCount == 1) {
				    fua.addToSupport((new StringBuilder("executePage.putPage(\"pyOpenRule\",").append(commandPageName).append(");\n")).toString());
				}
				fua.addToSupport((behaviorPageName) + (".putPage(\"pyActionAPI\",") + (commandPageName) + (");\n"));
			}
			else

         	if ( commandName.equals("openWizard")) {



				fua.addToSupport((new StringBuilder("ClipboardPage ").append(commandPageName).append(" = tools.createPage(\"Embed-DesktopAPI-OpenWizard\",\"commandType\");\n")).toString());



				pzProcessOpenWizard(actionPage, fua, commandPageName);
				if (behaviorCount == 1) {
				    fua.addToSupport((new StringBuilder("executePage.putPage(\"pyOpenWizard\",").append(commandPageName).append(");\n")).toString());
				}
				fua.addToSupport((behaviorPageName) + (".putPage(\"pyActionAPI\",") + (commandPageName) + (");\n"));
			}
			else

         	if ( commandName.equals("openLanding")) {



				fua.addToSupport((new StringBuilder("ClipboardPage ").append(commandPageName).append(" = tools.createPage(\"Embed-DesktopAPI-OpenLanding\",\"commandType\");\n")).toString());



				pzProcessOpenLandingPage(actionPage, fua, commandPageName);
				if (behaviorCount == 1) {
				    fua.addToSupport((new StringBuilder("executePage.putPage(\"pyOpenLanding\",").append(commandPageName).append(");\n")).toString());
				}
				fua.addToSupport((behaviorPageName) + (".putPage(\"pyActionAPI\",") + (commandPageName) + (");\n"));
			}
			else

         	if ( commandName.equals("openUrlInWindow")) {



				fua.addToSupport((new StringBuilder("ClipboardPage ").append(commandPageName).append(" = tools.createPage(\"Embed-DesktopAPI-OpenURLInWindow\",\"commandType\");\n")).toString());

				// This helper is the only one here that is given tools as well as the page, the
				// assembler and the variable name.
				pzProcessOpenUrlInWindow(actionPage, fua, commandPageName, tools);
				if (behaviorCount == 1) {
				    fua.addToSupport((new StringBuilder("executePage.putPage(\"pyOpenUrlInWindow\",").append(commandPageName).append(");\n")).toString());
				}
				fua.addToSupport((behaviorPageName) + (".putPage(\"pyActionAPI\",") + (commandPageName) + (");\n"));
			}
			else

         	if ( commandName.equals("getDirections")) {



				fua.addToSupport((new StringBuilder("ClipboardPage ").append(commandPageName).append(" = tools.createPage(\"Embed-DesktopAPI-GetDirections\",\"commandType\");\n")).toString());



				pzProcessGetDirections(actionPage, fua, commandPageName);
				if (behaviorCount == 1) {
				    fua.addToSupport((new StringBuilder("executePage.putPage(\"pyGetDirections\",").append(commandPageName).append(");\n")).toString());
				}
				fua.addToSupport((behaviorPageName) + (".putPage(\"pyActionAPI\",") + (commandPageName) + (");\n"));
			}
			else

         	if ( commandName.equals("guidedTour")) {



				fua.addToSupport((new StringBuilder("ClipboardPage ").append(commandPageName).append(" = tools.createPage(\"Embed-DesktopAPI-GuidedTour\",\"commandType\");\n")).toString());



				pzProcessGuidedTour(actionPage, fua, commandPageName);
				if (behaviorCount == 1) {
				    fua.addToSupport((new StringBuilder("executePage.putPage(\"pyGuidedTour\",").append(commandPageName).append(");\n")).toString());
				}
				fua.addToSupport((behaviorPageName) + (".putPage(\"pyActionAPI\",") + (commandPageName) + (");\n"));
			} else

         	if ( commandName.equals("scanCode")) {



				fua.addToSupport((new StringBuilder("ClipboardPage ").append(commandPageName).append(" = tools.createPage(\"Embed-DesktopAPI-BarCodeScanner\",\"commandType\");\n")).toString());



				pzProcessScanCode(actionPage, fua, commandPageName);
				if (behaviorCount == 1) {
				    fua.addToSupport((new StringBuilder("executePage.putPage(\"pyScanCode\",").append(commandPageName).append(");\n")).toString());
				}
				fua.addToSupport((behaviorPageName) + (".putPage(\"pyActionAPI\",") + (commandPageName) + (");\n"));
			}
			else

         	if ( commandName.equals("openAssignment")) {



				fua.addToSupport((new StringBuilder("ClipboardPage ").append(commandPageName).append(" = tools.createPage(\"Embed-DesktopAPI-OpenAssignment\",\"commandType\");\n")).toString());



				pzProcessOpenAssignment(actionPage, fua, commandPageName);
				if (behaviorCount == 1) {
				    fua.addToSupport((new StringBuilder("executePage.putPage(\"pyOpenAssignment\",").append(commandPageName).append(");\n")).toString());
				}
				fua.addToSupport((behaviorPageName) + (".putPage(\"pyActionAPI\",") + (commandPageName) + (");\n"));
			}
			else

         	if ( commandName.equals("showList")) {



				fua.addToSupport((new StringBuilder("ClipboardPage ").append(commandPageName).append(" = tools.createPage(\"Embed-DesktopAPI-ShowList\",\"commandType\");\n")).toString());



				pzProcessShowList(actionPage, fua, commandPageName);
				if (behaviorCount == 1) {
				    fua.addToSupport((new StringBuilder("executePage.putPage(\"pyShowList\",").append(commandPageName).append(");\n")).toString());
				}
				fua.addToSupport((behaviorPageName) + (".putPage(\"pyActionAPI\",") + (commandPageName) + (");\n"));
			}
			else

         	if ( commandName.equals("openRuleByClassAndName")) {



				fua.addToSupport((new StringBuilder("ClipboardPage ").append(commandPageName).append(" = tools.createPage(\"Embed-DesktopAPI-OpenRuleByClassAndName\",\"commandType\");\n")).toString());



				pzProcessOpenRuleByClassAndName(actionPage, fua, commandPageName);
				if (behaviorCount == 1) {
				    fua.addToSupport((new StringBuilder("executePage.putPage(\"pyOpenRuleByClassAndName\",").append(commandPageName).append(");\n")).toString());
				}
				fua.addToSupport((behaviorPageName) + (".putPage(\"pyActionAPI\",") + (commandPageName) + (");\n"));
			}
			else

         	if ( commandName.equals("openWorkByHandle")) {



				fua.addToSupport((new StringBuilder("ClipboardPage ").append(commandPageName).append(" = tools.createPage(\"Embed-DesktopAPI-OpenWorkByHandle\",\"commandType\");\n")).toString());



				pzProcessOpenWorkByHandle(actionPage, fua, commandPageName);
				if (behaviorCount == 1) {
				    fua.addToSupport((new StringBuilder("executePage.putPage(\"pyOpenWorkByHandle\",").append(commandPageName).append(");\n")).toString());
				}
				fua.addToSupport((behaviorPageName) + (".putPage(\"pyActionAPI\",") + (commandPageName) + (");\n"));
			}
			else

         	if ( commandName.equals("openRuleByKeys")) {



				fua.addToSupport((new StringBuilder("ClipboardPage ").append(commandPageName).append(" = tools.createPage(\"Embed-DesktopAPI-OpenRuleByKeys\",\"commandType\");\n")).toString());



				pzProcessOpenRuleByKeys(actionPage, fua, commandPageName);
				if (behaviorCount == 1) {
				    fua.addToSupport((new StringBuilder("executePage.putPage(\"pyOpenRuleByKeys\",").append(commandPageName).append(");\n")).toString());
				}
				fua.addToSupport((behaviorPageName) + (".putPage(\"pyActionAPI\",") + (commandPageName) + (");\n"));
			}
			else

         	if ( commandName.equals("localAction")) {



				// localAction is the one branch that also changes the source page before its
				// helper runs.
				fua.addToSupport((new StringBuilder("ClipboardPage ").append(commandPageName).append(" = tools.createPage(\"Embed-DesktopAPI-OpenModalWindow\",\"commandType\");\n")).toString());



				// Applies pzSetModalAnims to actionPage during assembly, before the helper reads
				// it, so the emitted lines carry whatever values that model sets. It changes the
				// source page itself, not the emitted code.
				tools.applyModel(actionPage, null, "pzSetModalAnims");

				pzProcessOpenModalWindow(actionPage, fua, commandPageName);
				if (behaviorCount == 1) {
				    fua.addToSupport((new StringBuilder("executePage.putPage(\"pyOpenModalWindow\",").append(commandPageName).append(");\n")).toString());
				}
				fua.addToSupport((behaviorPageName) + (".putPage(\"pyActionAPI\",") + (commandPageName) + (");\n"));

			}

			else


			 if ( commandName.equals("addRow")) {



				fua.addToSupport((new StringBuilder("ClipboardPage ").append(commandPageName).append(" = tools.createPage(\"Embed-SelectedContextAPI-AddRow\",\"commandType\");\n")).toString());

				pzProcessAddRow(actionPage, fua, commandPageName);

				if (behaviorCount == 1) {
				    fua.addToSupport((new StringBuilder("executePage.putPage(\"pyAddRow\",").append(commandPageName).append(");\n")).toString());
				}

				fua.addToSupport((behaviorPageName) + (".putPage(\"pyActionAPI\",") + (commandPageName) + (");\n"));
			}
			else

         	if ( commandName.equals("refreshList")) {



				fua.addToSupport((new StringBuilder("ClipboardPage ").append(commandPageName).append(" = tools.createPage(\"Embed-SelectedContextAPI-RefreshList\",\"commandType\");\n")).toString());



				pzProcessRefreshList(actionPage, fua, commandPageName);
				if (behaviorCount == 1) {
				    fua.addToSupport((new StringBuilder("executePage.putPage(\"pyRefreshList\",").append(commandPageName).append(");\n")).toString());
				}
				fua.addToSupport((behaviorPageName) + (".putPage(\"pyActionAPI\",") + (commandPageName) + (");\n"));
			}
			else

         	if ( commandName.equals("deleteRow")) {



				fua.addToSupport((new StringBuilder("ClipboardPage ").append(commandPageName).append(" = tools.createPage(\"Embed-SelectedContextAPI-DeleteRow\",\"commandType\");\n")).toString());



				pzProcessDeleteRow(actionPage, fua, commandPageName);
				if (behaviorCount == 1) {
				    fua.addToSupport((new StringBuilder("executePage.putPage(\"pyDeleteRow\",").append(commandPageName).append(");\n")).toString());
				}
				fua.addToSupport((behaviorPageName) + (".putPage(\"pyActionAPI\",") + (commandPageName) + (");\n"));
			}
			else

         	if ( commandName.equals("refreshRows")) {



				fua.addToSupport((new StringBuilder("ClipboardPage ").append(commandPageName).append(" = tools.createPage(\"Embed-SelectedContextAPI-RefreshRows\",\"commandType\");\n")).toString());



				pzProcessRefreshRows(actionPage, fua, commandPageName);
				if (behaviorCount == 1) {
				    fua.addToSupport((new StringBuilder("executePage.putPage(\"pyRefreshRows\",").append(commandPageName).append(");\n")).toString());
				}
				fua.addToSupport((behaviorPageName) + (".putPage(\"pyActionAPI\",") + (commandPageName) + (");\n"));
			}
			else

         	if ( commandName.equals("addChild")) {



				fua.addToSupport((new StringBuilder("ClipboardPage ").append(commandPageName).append(" = tools.createPage(\"Embed-SelectedContextAPI-AddChild\",\"commandType\");\n")).toString());



				pzProcessAddChild(actionPage, fua, commandPageName);
				if (behaviorCount == 1) {
				    fua.addToSupport((new StringBuilder("executePage.putPage(\"pyAddChild\",").append(commandPageName).append(");\n")).toString());
				}
				fua.addToSupport((behaviorPageName) + (".putPage(\"pyActionAPI\",") + (commandPageName) + (");\n"));
			}
			else

         	if ( commandName.equals("refresh")) {


				fua.addToSupport((new StringBuilder("ClipboardPage ").append(commandPageName).append(" = tools.createPage(\"Embed-SelectedContextAPI-Refresh\",\"commandType\");\n")).toString());



				pzProcessContextRefresh(actionPage, fua, commandPageName);

				if (behaviorCount == 1) {
				    fua.addToSupport((new StringBuilder("executePage.putPage(\"pyRefresh\",").append(commandPageName).append(");\n")).toString());
				}
				fua.addToSupport((behaviorPageName) + (".putPage(\"pyActionAPI\",") + (commandPageName) + (");\n"));
			}
			else

         	if ( commandName.equals("setValue")) {



				fua.addToSupport((new StringBuilder("ClipboardPage ").append(commandPageName).append(" = tools.createPage(\"Embed-SelectedContextAPI-SetValue\",\"commandType\");\n")).toString());



				pzProcessSetValue(actionPage, fua, commandPageName);
				if (behaviorCount == 1) {
				    fua.addToSupport((new StringBuilder("executePage.putPage(\"pySetValue\",").append(commandPageName).append(");\n")).toString());
				}
				fua.addToSupport((behaviorPageName) + (".putPage(\"pyActionAPI\",") + (commandPageName) + (");\n"));
			}
			else

         	if ( commandName.equals("setItemFocus")) {



				fua.addToSupport((new StringBuilder("ClipboardPage ").append(commandPageName).append(" = tools.createPage(\"Embed-SelectedContextAPI-setItemFocus\",\"commandType\");\n")).toString());



				pzProcessSetItemFocus(actionPage, fua, commandPageName);
				if (behaviorCount == 1) {
				    fua.addToSupport((new StringBuilder("executePage.putPage(\"pySetItemFocus\",").append(commandPageName).append(");\n")).toString());
				}
				fua.addToSupport((behaviorPageName) + (".putPage(\"pyActionAPI\",") + (commandPageName) + (");\n"));
			}
			else

         	if ( commandName.equals("refreshRowItem")) {



				fua.addToSupport((new StringBuilder("ClipboardPage ").append(commandPageName).append(" = tools.createPage(\"Embed-SelectedContextAPI-RefreshRowItem\",\"commandType\");\n")).toString());



				pzProcessRefreshRowItem(actionPage, fua, commandPageName);
				if (behaviorCount == 1) {
				    fua.addToSupport((new StringBuilder("executePage.putPage(\"pyRefreshRowItem\",").append(commandPageName).append(");\n")).toString());
				}
				fua.addToSupport((behaviorPageName) + (".putPage(\"pyActionAPI\",") + (commandPageName) + (");\n"));
			}
			else

         	if ( commandName.equals("setFocus")) {



				fua.addToSupport((new StringBuilder("ClipboardPage ").append(commandPageName).append(" = tools.createPage(\"Embed-SelectedContextAPI-setFocus\",\"commandType\");\n")).toString());



				pzProcessSetFocus(actionPage, fua, commandPageName);
				if (behaviorCount == 1) {
				    fua.addToSupport((new StringBuilder("executePage.putPage(\"pySetFocus\",").append(commandPageName).append(");\n")).toString());
				}
				fua.addToSupport((behaviorPageName) + (".putPage(\"pyActionAPI\",") + (commandPageName) + (");\n"));
			}
			else

         	if ( commandName.equals("openLocalAction")) {



				fua.addToSupport((new StringBuilder("ClipboardPage ").append(commandPageName).append(" = tools.createPage(\"Embed-SelectedContextAPI-ContextLocalAction\",\"commandType\");\n")).toString());



				pzProcessContextLocalAction(actionPage, fua, commandPageName);
				if (behaviorCount == 1) {
				    fua.addToSupport((new StringBuilder("executePage.putPage(\"pyContextLocalAction\",").append(commandPageName).append(");\n")).toString());
				}
				fua.addToSupport((behaviorPageName) + (".putPage(\"pyActionAPI\",") + (commandPageName) + (");\n"));
			}
			else

         	if ( commandName.equals("open")) {



				fua.addToSupport((new StringBuilder("ClipboardPage ").append(commandPageName).append(" = tools.createPage(\"Embed-SelectedContextAPI-Open\",\"commandType\");\n")).toString());



				pzProcessContextOpen(actionPage, fua, commandPageName);
				if (behaviorCount == 1) {
				    fua.addToSupport((new StringBuilder("executePage.putPage(\"pyContextOpen\",").append(commandPageName).append(");\n")).toString());
				}
				fua.addToSupport((behaviorPageName) + (".putPage(\"pyActionAPI\",") + (commandPageName) + (");\n"));
			}
			else

         	if ( commandName.equals("runActivity")) {



				fua.addToSupport((new StringBuilder("ClipboardPage ").append(commandPageName).append(" = tools.createPage(\"Embed-SelectedContextAPI-RunActivity\",\"commandType\");\n")).toString());



				pzProcessRunActivity(actionPage, fua, commandPageName);
				if (behaviorCount == 1) {
				    fua.addToSupport((new StringBuilder("executePage.putPage(\"pyRunActivity\",").append(commandPageName).append(");\n")).toString());
				}
				fua.addToSupport((behaviorPageName) + (".putPage(\"pyActionAPI\",") + (commandPageName) + (");\n"));
			}
			else

         	if ( commandName.equals("runDataTransform")) {



				fua.addToSupport((new StringBuilder("ClipboardPage ").append(commandPageName).append(" = tools.createPage(\"Embed-SelectedContextAPI-RunDataTransform\",\"commandType\");\n")).toString());



				pzProcessRunDataTransform(actionPage, fua, commandPageName);
				if (behaviorCount == 1) {
				    fua.addToSupport((new StringBuilder("executePage.putPage(\"pyRunDataTransform\",").append(commandPageName).append(");\n")).toString());
				}
				fua.addToSupport((behaviorPageName) + (".putPage(\"pyActionAPI\",") + (commandPageName) + (");\n"));
			}
			else

         	if ( commandName.equals("launchFlowInModal")) {



				// The command name launchFlowInModal maps to a RunFlow command page, linked to
				// executePage under pyLaunchFlow, a property name that differs from the command
				// name.
				fua.addToSupport((new StringBuilder("ClipboardPage ").append(commandPageName).append(" = tools.createPage(\"Embed-DesktopAPI-RunFlow\",\"commandType\");\n")).toString());



				pzProcessLaunchFlowInModal(actionPage, fua, commandPageName);
				if (behaviorCount == 1) {
				    fua.addToSupport((new StringBuilder("executePage.putPage(\"pyLaunchFlow\",").append(commandPageName).append(");\n")).toString());
				}
				fua.addToSupport((behaviorPageName) + (".putPage(\"pyActionAPI\",") + (commandPageName) + (");\n"));
			}
			else

         	if ( commandName.equals("takeAction")) {




				// takeAction and reportDefinition, like openMobileApp, showSearch, showMobileView
				// and showMenu further down, have no first-behavior link to executePage. Their
				// command page reaches the emitted code only through pyActionAPI.
				fua.addToSupport((new StringBuilder("ClipboardPage ").append(commandPageName).append(" = tools.createPage(\"Embed-SelectedContextAPI-TakeAction\",\"commandType\");\n")).toString());


				pzProcessTakeAction(actionPage, fua, commandPageName);


				fua.addToSupport((behaviorPageName) + (".putPage(\"pyActionAPI\",") + (commandPageName) + (");\n"));
			}
			else

         	if ( commandName.equals("reportDefinition")) {




				fua.addToSupport((new StringBuilder("ClipboardPage ").append(commandPageName).append(" = tools.createPage(\"Embed-DesktopAPI-ReportDefinition\",\"commandType\");\n")).toString());


				pzProcessReportDefinition(actionPage, fua, commandPageName);


				fua.addToSupport((behaviorPageName) + (".putPage(\"pyActionAPI\",") + (commandPageName) + (");\n"));
			} else
         	if ( commandName.equals("spellChecker")) {
				// spellChecker calls no helper, so its emitted command page is created and
				// attached with no fields set.
				fua.addToSupport((new StringBuilder("ClipboardPage ").append(commandPageName).append(" = tools.createPage(\"Embed-\",\"commandType\");\n")).toString());
				fua.addToSupport((behaviorPageName) + (".putPage(\"pyActionAPI\",") + (commandPageName) + (");\n"));

			} else
         	if ( commandName.equals("section")) {



				fua.addToSupport((new StringBuilder("ClipboardPage ").append(commandPageName).append(" = tools.createPage(\"Embed-DesktopAPI-LaunchSection\",\"commandType\");\n")).toString());



				pzProcessLaunchSection(actionPage, fua, commandPageName);
				if (behaviorCount == 1) {
				    fua.addToSupport((new StringBuilder("executePage.putPage(\"pyLaunchSection\",").append(commandPageName).append(");\n")).toString());
				}
				fua.addToSupport((behaviorPageName) + (".putPage(\"pyActionAPI\",") + (commandPageName) + (");\n"));
			}
			else

         	if ( commandName.equals("home")) {



				fua.addToSupport((new StringBuilder("ClipboardPage ").append(commandPageName).append(" = tools.createPage(\"Embed-SelectedContextAPI-ShowHome\",\"commandType\");\n")).toString());



				pzProcessShowHome(actionPage, fua, commandPageName);
				if (behaviorCount == 1) {
				    fua.addToSupport((new StringBuilder("executePage.putPage(\"pyShowHome\",").append(commandPageName).append(");\n")).toString());
				}
				fua.addToSupport((behaviorPageName) + (".putPage(\"pyActionAPI\",") + (commandPageName) + (");\n"));
			}
			else

         	if ( commandName.equals("openMobileApp")) {



				fua.addToSupport((new StringBuilder("ClipboardPage ").append(commandPageName).append(" = tools.createPage(\"Embed-DesktopAPI-OpenMobileApp\",\"commandType\");\n")).toString());



				pzProcessOpenMobileApp(actionPage, fua, commandPageName);

				fua.addToSupport((behaviorPageName) + (".putPage(\"pyActionAPI\",") + (commandPageName) + (");\n"));
			} else

         	if ( commandName.equals("showSearch")) {



				fua.addToSupport((new StringBuilder("ClipboardPage ").append(commandPageName).append(" = tools.createPage(\"Embed-SelectedContextAPI-ShowSearch\",\"commandType\");\n")).toString());



				pzProcessShowSearch(actionPage, fua, commandPageName);

				fua.addToSupport((behaviorPageName) + (".putPage(\"pyActionAPI\",") + (commandPageName) + (");\n"));
			} else

         	if ( commandName.equals("showMobileView")) {



				fua.addToSupport((new StringBuilder("ClipboardPage ").append(commandPageName).append(" = tools.createPage(\"Embed-SelectedContextAPI-ShowMobileView\",\"commandType\");\n")).toString());



				pzProcessShowMobileView(actionPage, fua, commandPageName);

				fua.addToSupport((behaviorPageName) + (".putPage(\"pyActionAPI\",") + (commandPageName) + (");\n"));
			} else

			 if ( commandName.equals("showMenu")) {



				fua.addToSupport((new StringBuilder("ClipboardPage ").append(commandPageName).append(" = tools.createPage(\"Embed-SelectedContextAPI-ShowMenu\",\"commandType\");\n")).toString());



				pzProcessShowMenu(actionPage, fua, commandPageName);

				fua.addToSupport((behaviorPageName) + (".putPage(\"pyActionAPI\",") + (commandPageName) + (");\n"));
			}
			else

			{
				// An unrecognised command still gets the behavior entry and its pyAction, and
				// still reaches the register line below, but gets no command page and no
				// pyActionAPI.
				removeCommandTypePage = false;
			}

			// Register is emitted after pyActionAPI is attached, so the registered behavior
			// already holds its command page. The emitted text selects the last entry of the
			// pyBehaviors list on the action page variable.
			fua.addToSupport((new StringBuilder("((PegaAPI)tools).getUIEngine().getUIAction(").append(actionPageName).append(".getPage(\"pyBehaviors(<LAST>)\")).register();\n")).toString());

			// Removal comes after register, so the command page is dropped from the clipboard only
			// once the behavior that uses it has been registered.
			if (removeCommandTypePage) {
				fua.addToSupport((commandPageName) + (".removeFromClipboard();\n"));
			}

			behaviorCount++;
			// The index is advanced only when another behavior follows, so after the last pass it
			// still equals the suffix last used. A caller naming a new page next must add one
			// first. With a single behavior this loop never changes the parameter.
			if (behaviorsIter.hasNext()) {
				tools.putParamValue("globalPageIndex", tools.getParamAsInteger('N', "globalPageIndex")+1);
			}
		}

}



	/**
	 * Fixed descriptive strings. getRuleSetForUnqualifiedVersion reads positions 2 and 4, so
	 * reordering the entries changes its result.
	 */
	private static final String[] pzMetadataString = {
		"pzProcessActionInner",
		"RULE-UTILITY-FUNCTION NAVIGATIONFUA PZPROCESSACTIONINNER--(FIRSTUSEA4574746F7C70774C55B41C005EC01EE7 #20190928T111813.415 GMT",
		"08-04-01",
		"20190928T145202.738 GMT",
		"Pega-UIEngine",
		"Final"
	};



	@Override
	public final String[]  pzGetMetaData() {
		// Returns the shared static array itself rather than a copy, so a write into it is seen by
		// every later call.
		return pzMetadataString;
	}



	public static String[] getRuleSetForUnqualifiedVersion() {
		// Builds a new two-element array on every call, holding the fifth entry and then the
		// third, in that order.
		return new String[] {

			pzMetadataString[4],
			pzMetadataString[2]
		};
	}



}
