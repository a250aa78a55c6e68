/*
 * Turns the action configured on a behavior page into output for one menu action. `invoke` unpacks
 * a positional argument array and calls the static generator. The generator resolves the behavior
 * page, reads its `pyAction` string and `pyActionAPI` page, and uses a case-insensitive if/else
 * chain to pick one `pzAction...` helper. Several branches first hand a parameter property to
 * `pzMenuProcessParams`, or rewrite a value on the API page, before calling their helper.
 * Unmatched actions and `showMenu` append `[""]` to the output instead. Afterwards, property
 * references collected in a shared list get change tracking against the runtime when an
 * `AJAXTrackID` request parameter is set.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.runtime.IAutoStreamRuntime;
import com.lanritec.belvarex.priv.runtime.IStreamChangeTracker;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.StreamBuilderToolKit;

import java.util.ArrayList;
import java.util.Iterator;

/* Generated class:  pzControl              */
/* Marked Final:     true                   */
/* RuleSet version:  08.04.01               */
public class pzGenerateMenuAction_080401_7977046209386786322 extends pega_uiengine_pzcontrol implements Function {
  /** Sets the logging object to write to the PEGA log file. */
    private static final LogHelper oLog = new LogHelper(pega_uiengine_pzcontrol.class);


 /* This function will generate the primitives for each action. */ 
 /* Supported Actions: */ 
 /* openWorkByHandle */ 
 /* openRule  */ 
 /* openRuleByKeys */ 
 /* openRuleByClassAndName  */ 
 /* nextWork  */ 
 /* createWork  */ 
 /* openLanding */ 
 /* openAssignment */ 
 /* openWorkItem */
 /* showHarness */ 
 /* addChild    */ 
 /* addRow */ 
 /* deleteRow */ 
 /* editItem */ 
 /* openLocalAction */ 
 /* refreshList */ 
 /* refreshRows */ 
 /* setFocus */
 /* openWizard */ 
 /* openUrlInWindow */ 
 /* reportDefinition */ 
 /* localAction */ 
 /* scanCode */ 
 /* getDirections */ 
 /* guidedTour */ 
 /* showList */ 
 /* launchFlowInModal */ 
 /* addWork */ 
 /* applyConditions */ 
 /* update */ 
 /* viewAttachments */ 
 /* viewHistory */ 
 /* expandCollapse */ 
 /* print */ 
 /* closeContainer */ 
 /* cancel */ 
 /* contents */ 
 /* explore */ 
 /* review */ 
 /* save */ 
 /* refresh */ 
 /* takeAction */ 
 /* flowLocation */
 /* reOpenScreen */ 
 /* spellChecker */ 
 /* enableActionSection */ 
 /* finishAssignment */ 
 /* changeStyle */ 
 /* setValue */ 
 /* refreshRowItem */ 
 /* setItemFocus */ 
 /* showMenu  */ 
 /* postvalue */ 
 /* logOff */ 
 /* switchPortalMode */ 
 /* runScript */ 
 /* runActivity */ 
 /* runDataTransform */
 /* openMobileApp */ 
 /* showSearch */ 
 /* showMobileView (Launch Hamburger of the mobile) */ 
 /* reOpenWorkItem */ 
 /* section */
 /* open */
 /* home */
 /**
 * {@inheritDoc}
  */
  public Object invoke (Object[] aArgs) throws Exception
  {
    // Arguments are positional, and the array needs at least five entries: 0 is the page, 1 the
    // runtime, 2 and 3 are Booleans unboxed to boolean, and 4 is the refresh layout. A null at
    // index 2 or 3 throws NullPointerException when unboxed.
    pzGenerateMenuAction08_04_01((ClipboardPage)aArgs[0], (IAutoStreamRuntime)aArgs[1], (Boolean)aArgs[2], (Boolean)aArgs[3], (String)aArgs[4]);
    // The generated output goes to the thread's stream through the toolkit, so nothing is
    // returned.
    return null;
  }

 /** The Function method for rule version 08.04.01.
  * @param behaviorPage -
  * @param pzAuto -
  * @param bLocalize -
  * @param bIsGrid -
  * @param pyRefreshLayout -
  */
@SuppressWarnings("squid:S1854")
  public static final void pzGenerateMenuAction08_04_01
  (     ClipboardPage  behaviorPage,
        IAutoStreamRuntime pzAuto,
        boolean  bLocalize,
        boolean  bIsGrid,
        String  pyRefreshLayout)
   {
    // The current thread's public API is cast to the stream toolkit. That toolkit supplies the
    // fallback step page, the output that `appendString` writes to, and the request parameters
    // read at the end.
    PRThread thrHandle  = ThreadContainer.get();
    StreamBuilderToolKit tools = (StreamBuilderToolKit) thrHandle.getPublicAPI();

    // An explicit page takes priority, and a null one falls back to the step page. If both are
    // null the method returns before writing anything or touching the change tracker.
    ClipboardPage pgBehavior = behaviorPage==null? tools.getStepPage()  : behaviorPage;
    if(pgBehavior==null)
      return;
    // This string selects the branch below, and every comparison ignores case, so `OPENRULE` and
    // `openrule` both reach the `openRule` helper.
    String action = pgBehavior.getString("pyAction");
    // Both flags are fixed here, row action false and navigation true, and no branch changes them
    // before passing them to the helpers.
    boolean bIsRowAction =  false ;
    boolean bIsNavigationAction =  true ;
    // Of all the branches, only `addChild`, `addRow`, `deleteRow`, `open` and `openLocalAction`
    // pass this value on.
    String refreshLayout  = pyRefreshLayout;
    // `pg_cellPage` and `pg_pyGenJava` are never reassigned, so every helper that takes them
    // receives null.
    ClipboardPage pg_cellPage = null ;
    ClipboardPage pg_pyGenJava = null ;
    // The page held in `pyActionAPI` carries the per-action settings. Branches read their
    // parameter properties from it and may overwrite entries on it, such as the window name,
    // function name or override flag, before the helper runs.
    ClipboardProperty cpActionAPI = pgBehavior.getProperty("pyActionAPI");
    ClipboardPage pgActionAPI = cpActionAPI.getPageValue();
    // This list is handed to many helpers. Any String property references they add are tracked for
    // changes after the dispatch, and an empty list skips tracking entirely.
    ArrayList propRefList = new ArrayList();
    // Reused by each branch to hold whichever parameter property that action needs processed, for
    // example `pyKeySet` for `openRuleByKeys` or `pyFlowParameters` for `createWork`.
    ClipboardProperty cpParameters = null ;
    if(action.equalsIgnoreCase("openWorkByHandle"))
    {
      // `openWorkByHandle` is one of the branches that also receives the runtime, placed first in
      // its argument list.
      pzActionOpenWorkByHandle( pzAuto,
                      pgActionAPI,
                     pg_cellPage,
                    bIsRowAction,
                    bIsGrid,
                    bIsNavigationAction,
                    propRefList,
                    pg_pyGenJava);
    }
    else if(action.equalsIgnoreCase("openRule"))
    {
      pzActionOpenRule(
                    pgActionAPI,
                    pg_cellPage,
                    bIsRowAction,
                    bIsGrid,
                    bIsNavigationAction,
                    propRefList,
                    pg_pyGenJava);
    }
    else if(action.equalsIgnoreCase("openRuleByKeys"))
    {
      // The key set is processed before the helper call, so the helper sees the page after
      // `pzMenuProcessParams` has run on that property.
      cpParameters = pgActionAPI.getProperty("pyKeySet");
      pzMenuProcessParams(cpParameters);
      pzActionOpenRuleByKeys(
                    pgActionAPI,
                    pg_cellPage,
                    bIsRowAction,
                    bIsGrid,
                    bIsNavigationAction,
                    propRefList,
                    pg_pyGenJava);
    }


    else if(action.equalsIgnoreCase("openRuleByClassAndName"))
    {
      pzActionOpenRuleByClassAndName(
                    pgActionAPI,
                    pg_cellPage,
                    bIsRowAction,
                    bIsGrid,
                    bIsNavigationAction,
                    propRefList,
                    pg_pyGenJava);
    }

    else if(action.equalsIgnoreCase("nextWork"))
    {
      // `nextWork` takes the same argument shape as `openWorkByHandle`, with the runtime first.
      pzActionGetNextWork( pzAuto,
        pgActionAPI,
        pg_cellPage,
        bIsRowAction,
        bIsGrid,
        bIsNavigationAction,
        propRefList,
        pg_pyGenJava);
    }
    else if(action.equalsIgnoreCase("createWork"))
    {
      // The flow parameters are processed here, before the helper runs.
      cpParameters = pgActionAPI.getProperty("pyFlowParameters");
      pzMenuProcessParams(cpParameters);

      // Unlike the other runtime-taking helpers, this one receives the runtime after the property
      // list rather than first.
      pzActionCreateNewWork(
        pgActionAPI,
        pg_cellPage,
        bIsRowAction,
        bIsGrid,
        bIsNavigationAction,
        propRefList,
        pzAuto,
        pg_pyGenJava);
    }
    else if(action.equalsIgnoreCase("openLanding"))
    {
      pzActionOpenLanding(
                      pgActionAPI,
                      pg_cellPage,
                      bIsRowAction,
                      bIsGrid,
                      bIsNavigationAction,
                      propRefList,
                      pg_pyGenJava);
    }
    else if(action.equalsIgnoreCase("openAssignment"))
    {
      pzActionOpenAssignment(
                      pzAuto,
                      pgActionAPI,
                      pg_cellPage,
                      bIsRowAction,
                      bIsGrid,
                      bIsNavigationAction,
                      propRefList,
                      pg_pyGenJava);
    }
    else if(action.equalsIgnoreCase("openWorkItem"))
    {
      pzActionOpenWorkItem(
                pzAuto,
                pgActionAPI,
                pg_cellPage,
                bIsRowAction,
                bIsGrid,
                bIsNavigationAction,
                propRefList,
                pg_pyGenJava);
    }
    else if(action.equalsIgnoreCase("showHarness"))
    {
      pzActionShowHarness(
                      pgActionAPI,
                      pg_cellPage,
                      bIsRowAction,
                      bIsGrid,
                      bIsNavigationAction,
                      propRefList,
                      pg_pyGenJava);
    }
    else if(action.equalsIgnoreCase("addChild"))
    {
      // `addChild` gets no API page and no property list, only the navigation flag, the refresh
      // layout and the null generated-Java page.
      pzActionAddChild(
        bIsNavigationAction,
        refreshLayout,
        pg_pyGenJava);
    }
    else if(action.equalsIgnoreCase("addRow"))
    {
      // The row helpers for `addRow` and `deleteRow` take the grid flag but not the row-action
      // flag, and neither receives the property list.
      pzActionAddRow(
        pgActionAPI,
        pg_cellPage,
        bIsGrid,
        bIsNavigationAction,
        refreshLayout,
        pg_pyGenJava);
    }
    else if(action.equalsIgnoreCase("deleteRow"))
    {
      pzActionDeleteRow(
        pgActionAPI,
        pg_cellPage,
        bIsGrid,
        bIsNavigationAction,
        refreshLayout,
        pg_pyGenJava);
    }
    else if(action.equalsIgnoreCase("editItem"))
    {
      // The parameters on the API page are processed even though `pzActionEditItem` is not given
      // the API page itself.
      cpParameters = pgActionAPI.getProperty("pyParameters");
      pzMenuProcessParams(cpParameters);

      pzActionEditItem(
        bIsNavigationAction,
        pg_pyGenJava);
    }
    else if(action.equalsIgnoreCase("open"))
    {
      // The `open` action maps to `pzActionOpenSelectedItem`, and it receives the refresh layout,
      // like `addChild`.
      pzActionOpenSelectedItem(
        bIsNavigationAction,
        refreshLayout,
        pg_pyGenJava);
    }
    else if(action.equalsIgnoreCase("openLocalAction"))
    {
      pzActionListOpenLocalAction(
         pgActionAPI,
         bIsNavigationAction,
         refreshLayout,
         pg_pyGenJava);
    }
    else if(action.equalsIgnoreCase("refreshList"))
    {
      // `refreshList`, `refreshRows` and `setFocus` pass only the API page, the navigation flag
      // and the null generated-Java page.
      pzActionRefreshList(
                    pgActionAPI,
                    bIsNavigationAction,
                    pg_pyGenJava);
    }
    else if(action.equalsIgnoreCase("refreshRows"))
    {
      pzActionRefreshRows(
                    pgActionAPI,
                    bIsNavigationAction,
                    pg_pyGenJava);
    }
    else if(action.equalsIgnoreCase("setFocus"))
    {
      pzActionListSetFocus(
        pgActionAPI,
        bIsNavigationAction,
        pg_pyGenJava);
    }
    else if(action.equalsIgnoreCase("openWizard"))
    {
      cpParameters = pgActionAPI.getProperty("pyParameters");
      pzMenuProcessParams(cpParameters);

      pzActionOpenWizard(
        pgActionAPI,
        pg_cellPage,
        bIsRowAction,
        bIsGrid,
        bIsNavigationAction,
        propRefList,
        pg_pyGenJava);
    }
    else if(action.equalsIgnoreCase("openUrlInWindow"))
    {
      // Normalize the window name and wrap it in quotes
      String windowName;
      // The window name is normalized in three steps. First one pair of surrounding quotes is
      // stripped and the result trimmed. Then all remaining quotes are removed. For example, `
      // "Win" ` fails the anchored regex because of its leading space, trims to `"Win"`, and loses
      // its quotes to become `Win`.
      windowName = pgActionAPI.getString("pyWindowName");
               windowName = windowName.replaceAll("^\"(.*)\"$", "$1").trim();
      windowName = windowName.replaceAll("\"", "");
      if(!windowName.startsWith("\""))
        pgActionAPI.getProperty("pyWindowName").setValue("\""+windowName+"\"");
      // The query string is processed after the window name is rewritten, and before the
      // pre-data-transform parameters.
      cpParameters = pgActionAPI.getProperty("pyQueryString");
      pzMenuProcessParams(cpParameters);

      // The pre-data-transform property is optional here. Its embedded page's
      // `pyDataTransformParams` are processed only when the property is non-null.
      ClipboardProperty propDataTransform = pgActionAPI.getProperty("pyPreDataTransform");
        if ( propDataTransform != null )
        {
           ClipboardPage pgDataTransform = propDataTransform.getPageValue();
           cpParameters = pgDataTransform.getProperty("pyDataTransformParams");
           pzMenuProcessParams(cpParameters);
        }
      pzActionOpenUrlInWindow(
        pgActionAPI,
        pg_cellPage,
        bIsRowAction,
        bIsGrid,
        bIsNavigationAction,
        propRefList,
        pg_pyGenJava);
    }
    else if(action.equalsIgnoreCase("reportDefinition"))
    {
      // Report definition parameters are processed before the helper runs.
      cpParameters = pgActionAPI.getProperty("pyReportDefParams");
      pzMenuProcessParams(cpParameters);

      pzActionReportDefinition(
        pgActionAPI,
        pg_cellPage,
        bIsRowAction,
        bIsGrid,
        bIsNavigationAction,
        propRefList,
        pg_pyGenJava);
    }
    else if(action.equalsIgnoreCase("localAction"))
    {
      // Override the template when a custom template name is given.
      if ( pgActionAPI.getIfPresent("pyCustomTemplateName") != null)
        pgActionAPI.putString("pyOverrideTemplate","true");
      // When `pyCustomTemplateName` is present, the `pyOverrideTemplate` flag set just above
      // reaches the helper through the API page, since that page is its only settings argument.
      pzActionLocalAction(pgActionAPI, bIsNavigationAction, pg_pyGenJava);
    }
    else if(action.equalsIgnoreCase("scanCode"))
    {
      // `scanCode`, `getDirections` and `guidedTour` all take the same seven-argument form, and
      // none of them processes parameters first.
      pzActionScanCode(pgActionAPI,
               pg_cellPage,
               bIsRowAction,
               bIsGrid, bIsNavigationAction,
               propRefList,
               pg_pyGenJava);
    }
    else if(action.equalsIgnoreCase("getDirections"))
    {

      pzActionGetDirections(
        pgActionAPI,
        pg_cellPage,
        bIsRowAction,
        bIsGrid,
        bIsNavigationAction,
        propRefList,
        pg_pyGenJava);
    }
    else if(action.equalsIgnoreCase("guidedTour"))
    {
      pzActionGuidedTour(
        pgActionAPI,
        pg_cellPage,
        bIsRowAction,
        bIsGrid,
        bIsNavigationAction,
        propRefList,
        pg_pyGenJava);
    }
    else if(action.equalsIgnoreCase("showList"))
    {
      // The list parameters are processed before `pzActionShowList` runs.
      cpParameters = pgActionAPI.getProperty("pyParameters");
      pzMenuProcessParams(cpParameters);

      pzActionShowList(
        pgActionAPI,
        pg_cellPage,
        bIsRowAction,
        bIsGrid,
        bIsNavigationAction,
        propRefList,
        pg_pyGenJava);
    }
    else if(action.equalsIgnoreCase("launchFlowInModal"))
    {
      // The flow parameters are processed first, then the template-override flag is set, both
      // before the helper runs.
      cpParameters = pgActionAPI.getProperty("pyFlowParameters");
      pzMenuProcessParams(cpParameters);

      // Override the template when a custom template name is given.
      if ( pgActionAPI.getIfPresent("pyCustomTemplateName") != null)
        pgActionAPI.putString("pyOverrideTemplate","true");

      pzActionLaunchFlowInModal(
        pgActionAPI,
        pg_cellPage,
        bIsRowAction,
        bIsGrid,
        bIsNavigationAction,
        propRefList,
        pg_pyGenJava);
    }
    else if(action.equalsIgnoreCase("addWork"))
    {
      // `addWork` passes only the runtime, the navigation flag and the null generated-Java page.
      pzActionAddWork(pzAuto,
                  bIsNavigationAction,
                  pg_pyGenJava);
    }
    else if(action.equalsIgnoreCase("applyConditions"))
    {
      // The branches from here through `save` call helpers with few arguments and process no
      // parameters. Of these, `print` and `closeContainer` also pass the runtime, and `cancel` and
      // `save` pass the API page, with `cancel` adding a literal false.
      pzActionApplyCondition(bIsNavigationAction,
                         pg_pyGenJava);
    }
    else if(action.equalsIgnoreCase("update"))
      pzActionUpdate(bIsNavigationAction, pg_pyGenJava);
    else if(action.equalsIgnoreCase("viewAttachments"))
      pzActionViewAttachments(bIsNavigationAction, pg_pyGenJava);
    else if(action.equalsIgnoreCase("viewHistory"))
      pzActionViewHistory(bIsNavigationAction, pg_pyGenJava);
    else if(action.equalsIgnoreCase("expandCollapse"))
      pzActionExpandCollapse(bIsNavigationAction, pg_pyGenJava);
    else if(action.equalsIgnoreCase("print"))
      pzActionPrint(bIsNavigationAction, pg_pyGenJava, pzAuto);
    else if(action.equalsIgnoreCase("closeContainer"))
      pzActionCloseContainer(bIsNavigationAction, pg_pyGenJava, pzAuto);
    else if(action.equalsIgnoreCase("cancel"))
      pzActionCancel(pgActionAPI, false, bIsNavigationAction, pg_pyGenJava);
    else if(action.equalsIgnoreCase("contents"))
      pzActionContents(bIsNavigationAction, pg_pyGenJava);
    else if(action.equalsIgnoreCase("explore"))
      pzActionExplore(bIsNavigationAction, pg_pyGenJava);
    else if(action.equalsIgnoreCase("review"))
      pzActionReview(bIsNavigationAction, pg_pyGenJava);
    else if(action.equalsIgnoreCase("save"))
      pzActionSave(pgActionAPI, bIsNavigationAction, pg_pyGenJava);
    else if(action.equalsIgnoreCase("refresh"))
    {
      // Find parameters for activity, if any
      //
      cpParameters = pgActionAPI.getProperty("pyActivityParameters");
      pzMenuProcessParams(cpParameters);

      ClipboardPage pgPreDataTransform = pgActionAPI.getPage("pyPreDataTransform");

      cpParameters = pgPreDataTransform.getProperty("pyDataTransformParams");
      pzMenuProcessParams(cpParameters);

      // `refresh` passes the runtime last, after the generated-Java page, an argument order it
      // shares with `runDataTransform`.
      pzActionRefresh(
           pgActionAPI,
           pg_cellPage,
           bIsRowAction,    bIsGrid,
           bIsNavigationAction,
           propRefList,
           pg_pyGenJava,
           pzAuto);

    }
    else if(action.equalsIgnoreCase("takeAction"))
      pzActionTakeAction(pgActionAPI, bIsNavigationAction, pg_pyGenJava);
    else if(action.equalsIgnoreCase("flowLocation"))
      pzActionFlowAction(bIsNavigationAction, pg_pyGenJava);
    else if(action.equalsIgnoreCase("reOpenScreen"))
      pzActionReopenScreen(bIsNavigationAction, pg_pyGenJava);
    else if(action.equalsIgnoreCase("spellChecker"))
      pzActionSpellChecker(bIsNavigationAction, pg_pyGenJava);
    else if(action.equalsIgnoreCase("enableActionSection"))
      pzActionEnableActionSection(bIsNavigationAction, pg_pyGenJava);
    else if(action.equalsIgnoreCase("finishAssignment"))
      pzActionFinishAssignment(pgActionAPI, bIsNavigationAction, pg_pyGenJava,pzAuto);
    else if(action.equalsIgnoreCase("changeStyle"))
      pzActionSetStyle(pgActionAPI,bIsNavigationAction,pg_pyGenJava);
    else if(action.equalsIgnoreCase("setValue"))
    {
      // The name/value pairs are processed before `pzActionSetValue`, which takes the cell page
      // and property list but no row-action flag.
      cpParameters = pgActionAPI.getProperty("pyNameValuePairs");
      pzMenuProcessParams(cpParameters);
      pzActionSetValue(pgActionAPI,pg_cellPage,bIsGrid,bIsNavigationAction,propRefList,pg_pyGenJava);
    }
    else if(action.equalsIgnoreCase("refreshRowItem"))
      pzActionRefreshRowDisplay(pgActionAPI,pg_cellPage,bIsRowAction,bIsGrid,bIsNavigationAction,propRefList,pg_pyGenJava);
    else if(action.equalsIgnoreCase("setItemFocus"))
      pzActionSetItemFocus(pgActionAPI,pg_cellPage,bIsRowAction,bIsGrid,bIsNavigationAction,propRefList,pg_pyGenJava);
    else if(action.equalsIgnoreCase("showMenu"))
      tools.appendString("[\"\"]");
    else if(action.equalsIgnoreCase("postvalue"))
      pzActionPostValue(bIsNavigationAction, pg_pyGenJava);
    else if(action.equalsIgnoreCase("logOff"))
      pzActionLogOff(bIsNavigationAction,pg_pyGenJava);
    else if(action.equalsIgnoreCase("switchPortalMode"))
    {
      // `switchPortalMode` processes the property named `pyReportDefParams`, the same name used by
      // the `reportDefinition` branch.
      cpParameters = pgActionAPI.getProperty("pyReportDefParams");
      pzMenuProcessParams(cpParameters);

      pzActionSwitchPortalMode(pzAuto, bIsNavigationAction, pg_pyGenJava);
    }
    else if(action.equalsIgnoreCase("runScript"))
    {
      // The script parameters are processed before the function name is checked.
      cpParameters = pgActionAPI.getProperty("pyParameters");
      pzMenuProcessParams(cpParameters);

      String functionName;
     // Wrap a function name that contains a "." in quotes
      functionName = pgActionAPI.getString("pyFunctionName");
      // A non-empty name containing a dot, and not already starting with a quote, is stored
      // wrapped in quotes. For example, `app.run` becomes `"app.run"`, while `run` and `"app.run"`
      // stay unchanged.
      if(!"".equals(functionName) && functionName.indexOf(".") != -1 && !functionName.startsWith("\""))
         pgActionAPI.getProperty("pyFunctionName").setValue("\""+functionName+"\"");

      // The literal 0 is passed as an int argument in the fifth position, and the row-action flag
      // is not passed.
      pzActionRunScript(pgActionAPI, pg_cellPage, bIsGrid, bIsNavigationAction, 0, propRefList, pg_pyGenJava);
    }
    else if(action.equalsIgnoreCase("runActivity"))
    {
      // The activity parameters are processed before the helper, which takes the runtime in its
      // sixth position.
      cpParameters = pgActionAPI.getProperty("pyActivityParameters");
      pzMenuProcessParams(cpParameters);

      pzActionRunActivity(pgActionAPI,pg_cellPage,bIsRowAction,bIsGrid,bIsNavigationAction,pzAuto,propRefList,pg_pyGenJava);
    }
    else if(action.equalsIgnoreCase("runDataTransform") )
    {
      // This branch reaches the transform parameters with a dotted property path on the API page,
      // instead of first fetching the embedded page as `refresh` and `openUrlInWindow` do.
      cpParameters = pgActionAPI.getProperty(".pyPreDataTransform.pyDataTransformParams");
      pzMenuProcessParams(cpParameters);

      pzActionRunDataTransform(pgActionAPI, pg_cellPage, bIsRowAction, bIsGrid, bIsNavigationAction, propRefList, pg_pyGenJava, pzAuto);
    }
    else if(action.equalsIgnoreCase("openMobileApp"))
      pzActionOpenMobileApp(pzAuto,pgActionAPI,
        pg_cellPage,
        bIsRowAction,
        bIsGrid,
        bIsNavigationAction,
        propRefList,
        pg_pyGenJava);
    else if(action.equalsIgnoreCase("showSearch"))
      pzActionShowSearch(pzAuto,pgActionAPI,
        pg_cellPage,
        bIsRowAction,
        bIsGrid,
        bIsNavigationAction,
        propRefList,
        pg_pyGenJava);
    else if(action.equalsIgnoreCase("reOpenWorkItem"))
        pzActionReOpenWorkItem(pgActionAPI,
                   bIsNavigationAction,
                   pg_pyGenJava);
    else if(action.equalsIgnoreCase("section"))
        pzActionLaunchSection(pgActionAPI,
                  pg_cellPage,
                  bIsRowAction,
                  bIsGrid,
                  bIsNavigationAction,
                  propRefList,
                  pg_pyGenJava,
                  pzAuto ,
                  null);
     else if(action.equalsIgnoreCase("home"))
        pzActionShowHome(pgActionAPI,
                  pg_cellPage,
                  bIsRowAction,
                  bIsGrid,
                  bIsNavigationAction,
                  propRefList,
                  pg_pyGenJava,
                  pzAuto ,
                  null);
      else if(action.equalsIgnoreCase("showMobileView"))
      pzActionShowMobileView(pzAuto,pgActionAPI,
        pg_cellPage,
        bIsRowAction,
        bIsGrid,
        bIsNavigationAction,
        propRefList,
        pg_pyGenJava);
    else
      tools.appendString("[\"\"]");

    // Tracking runs only when some helper added entries and the `AJAXTrackID` request parameter is
    // non-null and non-empty.
    if(!propRefList.isEmpty()){
      Iterator caPropRefList = propRefList.iterator();
      try {
        if(tools.getParamValue("AJAXTrackID") != null && !tools.getParamValue("AJAXTrackID").equals(""))
        {
          // The tracker is looked up by that ID. Each list entry is cast to String, resolved to a
          // property through the toolkit, and tracked with an argument of -1. The empty catch
          // stops any exception during tracking from leaving the method, so output already written
          // stands.
          IStreamChangeTracker ct_controlAction = pzAuto.getChangeTracker(tools.getParamValue("AJAXTrackID"));
          while(caPropRefList.hasNext())
            ct_controlAction.trackValueChanges(tools.getProperty((String)caPropRefList.next()),-1);
        }
      }catch(Exception e){}
    }
    // Dropping the reference has no effect beyond this method, because the list is local.
    propRefList = null;
  }

 /** The Metadata string for rule version 08.04.01 */
private static final String[] pzMetadataString =
  { "pzGenerateMenuAction"
  , "RULE-UTILITY-FUNCTION PZCONTROL PZGENERATEMENUACTION--(CLIPBOARD8DDAB6E7EBB992E09881D7701287EDAF #20190928T111813.760 GMT"
  , "08-04-01"
  , "20190928T145203.110 GMT"
  , "Pega-UIEngine"
  , "Final"
  };

 /**
 * {@inheritDoc}
  */
  public final String[] pzGetMetaData()
   { return pzMetadataString; }

 /** 
 *  Returns the ruleset name and the rule version:
 *  <ol> <li> 0 - the ruleset name </li>
 *       <li> 1 - the rule version </li>
 *  </ol>
  */
  public static String[] getRuleSetForUnqualifiedVersion()
  {
    // Builds a new two-element array from metadata entries 4 and 2, giving the ruleset name first
    // and the version string (`08-04-01`) second.
    String[] rule =
      new String[]{pzMetadataString[4], pzMetadataString[2]};
    return rule;
  }
}
