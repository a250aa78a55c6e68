/*
 * Turns each cluster's open "Current" nodes snapshot into a "Previous" snapshot entry on the
 * primary list page. perform walks the pxResults pages of the D_Clusters data page. For each one,
 * forEachPage builds an embedded NodesSnapshot page on the cluster page, points SOURCE at the
 * D_OpenNodesSnapshot data page for that cluster's name, and has updatePage fill the new page. The
 * filled page is then appended to the primary page's pxResults and removed from the cluster page.
 * The methods share myStepPage and the TARGET and SOURCE scoped contexts, which every step pushes
 * and pops in nested order.
 */
package com.belvarex.generated.model;

import com.lanritec.belvarex.priv.FUAUtil;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.generator.DependentRuleInfo;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.runtime.AbstractModel;
import com.lanritec.belvarex.pub.runtime.Activity;
import com.lanritec.belvarex.pub.runtime.FUAReusable;
import com.lanritec.belvarex.pub.runtime.FUASupport;
import com.lanritec.belvarex.pub.runtime.MetadataAvail;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The only instance fields declared here are myStepPage and pz_CurrentRuleKey; cleanForReuse
 * resets both and rebinds the context, so one instance can serve successive runs.
 */
public class ra_model_preparepreviousnodessnapshots_30c49272086a858dcbf4d52844026816 extends AbstractModel implements Activity, FUASupport, FUAReusable, MetadataAvail {

  private static final LogHelper oLog = new LogHelper("Rule_Obj_Model.PreparePreviousNodesSnapshots.Code_Pega_List.Model");

  public ra_model_preparepreviousnodessnapshots_30c49272086a858dcbf4d52844026816(PegaAPI aContext) {
    // Binding the context here is required, because every method reads tools and pega.
    cleanForReuse(aContext);
  }

  /**
   * Runs step 1, "For Each Page In", over the cluster list; modelEpilog runs in the finally block
   * on every exit path, including a code-2 early return and a rethrown exception.
   */
  public void perform() {
    HashStringMap parameters = new HashStringMap();
    parameters.putString("pxObjClass", "Rule-Obj-Model");
    RuleTraceInfo localTraceInfo = this.oTraceInfo;
    this.pega.modelProlog(localTraceInfo);
    // Data-transform tracing is switched on if any one of the four begin/end events is enabled for
    // this rule.
    boolean tracing = this.pega.isTraceEnabled("Data Transform Begin", localTraceInfo) || this.pega.isTraceEnabled("Data Transform End", localTraceInfo) || this.pega.isTraceEnabled("Action Begin", localTraceInfo) || this.pega.isTraceEnabled("Action End", localTraceInfo);
    setDataTransformBeingTraced(tracing);
    this.myStepPage = this.tools.getStepPage();
    try {
      ClipboardProperty clusterResults = null;
      // getIfPresent leaves clusterResults null when the list has no pxResults, so the loop is
      // skipped while the step-1 prolog and epilog still run.
      clusterResults = this.pega.findPageWithException("D_Clusters", "PegaAES-Data-Cluster").getIfPresent("pxResults");
      actionProlog(localTraceInfo, "1", "For Each Page In", null, clusterResults);
      if (clusterResults != null) {
        Iterator iterator = clusterResults.iterator();
        int count = 1;
        clusters:
          while (iterator.hasNext()) {
            // The counter is 1-based, so the first cluster page sees pyForEachCount "1".
            this.tools.putParamValue("pyForEachCount", Integer.toString(count));
            ClipboardPage page = ((ClipboardProperty)iterator.next()).getPageValue();
            boolean scopePushed = false;
            boolean scopePushed2 = false;
            try {
              ClipboardPage target = null;
              target = page;
              // Both scopes start on the current cluster page; forEachPage pushes other pages over
              // them and pops those again, so steps 1.2 and 1.3 still see the cluster page.
              scopePushed = this.pega.pushScopedStepContext("TARGET", "D_Clusters.pxResults(<CURRENT>)", target);
              ClipboardPage source = null;
              source = page;
              scopePushed2 = this.pega.pushScopedStepContext("SOURCE", "D_Clusters.pxResults(<CURRENT>)", source);
              // Code 1 ends the loop but still runs the step-1 epilog, while code 2 returns at
              // once and skips that epilog.
              switch (forEachPage(count, clusterResults.getReference(), localTraceInfo)) {
                case 1:
                  break clusters;
                case 2:
                  traceActionEnd(localTraceInfo, "Exit Data Transform", null);
                  return;
              }

              count++;
            }
            finally {
              // Each scope is popped only if its push reported success, so an exception between
              // the two pushes never pops a scope that was not pushed.
              if (scopePushed)
                this.pega.popScopedStepContext("TARGET");
              if (scopePushed2)
                this.pega.popScopedStepContext("SOURCE");
            }
          }
      }
      actionEpilog(localTraceInfo, "1", "For Each Page In", null, clusterResults);
    }
    catch (RuntimeException re) {
      // The failure is traced as the end of the current action and then rethrown unchanged.
      traceActionEnd(localTraceInfo, null, re);
      throw re;
    }
    finally
    {
      modelEpilog(localTraceInfo);
    }
  }

  /**
   * Performs steps 1.1 to 1.3 for one cluster page and returns 0, or passes on code 1 or 2 from
   * updatePage. It expects TARGET and SOURCE to hold the cluster page.
   */
  private int forEachPage(int index, String pageRef, RuleTraceInfo localTraceInfo) {
    boolean targetPushed = false;
    boolean sourcePushed = false;
    try {
      PRStackFrame f = null;
      try {
        f = this.pega.pushStackFrame("\"switching to update TARGET\"", null, this.pega.getScopedStepContext("TARGET"), false, false);
        this.myStepPage = f.getStepPage();
        ClipboardPage targetPage = null;
        String portablePageReference = "";
        PRStackFrame f0 = null;
        try {
          // The "NodesSnapshot" reference is resolved inside a frame whose step page is the
          // cluster page held in TARGET.
          f0 = this.pega.pushStackFrame("NodesSnapshot", null, this.pega.getScopedStepContext("TARGET"), false, false);
          this.myStepPage = f0.getStepPage();
          portablePageReference = "NodesSnapshot";
        } finally {
          this.myStepPage = this.pega.popStackFrameAndReturnStepPage(f0);
        }
        // The first lookup looks for an existing page. When it returns null, the second call is
        // relied on to supply a page, which is then given the snapshot class.
        targetPage = this.tools.findPage(portablePageReference, true);
        if (targetPage == null) {
          targetPage = this.tools.findPage(portablePageReference, false);
          targetPage.putString("pxObjClass", "PegaAES-Data-NodesSnapshot");
        }
        // From here until the finally block, TARGET is the snapshot page being filled rather than
        // the cluster page.
        targetPushed = this.pega.pushScopedStepContext("TARGET", "NodesSnapshot", targetPage);
      }
      finally {
        this.myStepPage = this.pega.popStackFrameAndReturnStepPage(f);
      }
      f = null;
      try {
        f = this.pega.pushStackFrame("\"switching to update SOURCE\"", null, this.pega.getScopedStepContext("SOURCE"), false, false);
        this.myStepPage = f.getStepPage();
        ClipboardPage sourcePage = null;
        // The cluster name is read while the step page is still the cluster page, because SOURCE
        // is replaced by the data page on the next line. For example, ClusterName "A" selects the
        // open snapshot with ClusterName "A" and Name "Current".
        sourcePage = this.pega.findDataPage("D_OpenNodesSnapshot", false, "ClusterName", this.clusterNameQuery.resolveToString(this.tools, this.myStepPage, 'T'), "Name", "Current");
        sourcePushed = this.pega.pushScopedStepContext("SOURCE", "D_OpenNodesSnapshot[ClusterName:.ClusterName,Name:\"Current\"]", sourcePage);
      }
      finally {
        this.myStepPage = this.pega.popStackFrameAndReturnStepPage(f);
      }
      ClipboardPage target = this.pega.getScopedStepContext("TARGET");
      ClipboardPage source = this.pega.getScopedStepContext("SOURCE");
      actionProlog(localTraceInfo, "1.1", "Update Page", source, target);
      switch (updatePage(index, pageRef, localTraceInfo))
      {
      case 1:
        traceActionEnd(localTraceInfo, "For Each Page In", null);
        return 1;
      case 2:
        traceActionEnd(localTraceInfo, "Exit Data Transform", null);
        return 2;
      }

      actionEpilog(localTraceInfo, "1.1", "Update Page", source, target);
    }
    finally
    {
      // Popping both scopes restores the cluster page pushed by perform, which steps 1.2 and 1.3
      // below depend on.
      if (targetPushed)
        this.pega.popScopedStepContext("TARGET");
      if (sourcePushed) {
        this.pega.popScopedStepContext("SOURCE");
      }
    }

    ClipboardProperty resultsProperty = null;
    PRStackFrame f1 = null;
    try {
      ClipboardProperty c = null;
      // The list to append to is the primary page's pxResults, not a property of the cluster page.
      f1 = this.pega.pushStackFrame("Primary.pxResults", null, this.pega.getScopedStepContext("TARGET"), false, false);
      this.myStepPage = f1.getStepPage();
      c = this.tools.getPrimaryPage().getProperty("pxResults");
      resultsProperty = c;
    } finally {
      this.myStepPage = this.pega.popStackFrameAndReturnStepPage(f1);
    }
    ClipboardPage snapshotPage = null;
    String portablePageReference = "";
    f1 = null;
    try {
      f1 = this.pega.pushStackFrame("NodesSnapshot", null, this.pega.getScopedStepContext("SOURCE"), false, false);
      this.myStepPage = f1.getStepPage();
      portablePageReference = "NodesSnapshot";
    } finally {
      this.myStepPage = this.pega.popStackFrameAndReturnStepPage(f1);
    }
    // If no NodesSnapshot page is found, the append is skipped, but the removal step still runs.
    snapshotPage = this.tools.findPage(portablePageReference, true);
    if (snapshotPage != null) {
      // This push is not guarded by a flag like the others; it is popped straight after the
      // append.
      this.pega.pushScopedStepContext("SOURCE", snapshotPage.getName(), snapshotPage);
      actionProlog(localTraceInfo, "1.2", "Append to", snapshotPage, resultsProperty);
      resultsProperty.add(snapshotPage);
      actionEpilog(localTraceInfo, "1.2", "Append to", snapshotPage, resultsProperty);
      this.pega.popScopedStepContext("SOURCE");
    }
    f1 = null;
    try {
      // The removal works in a frame on TARGET, which is the cluster page again at this point, so
      // the embedded snapshot page is deleted only after it has been appended.
      f1 = this.pega.pushStackFrame("context switch for remove", null, this.pega.getScopedStepContext("TARGET"), false, false);
      this.myStepPage = f1.getStepPage();
      actionProlog(localTraceInfo, "1.3", "Remove NodesSnapshot", null, null);
      ClipboardPage targetPage = null;
      targetPage = this.tools.findPage("NodesSnapshot");
      this.myStepPage = targetPage;
      if (this.myStepPage != null) {
        // A page held in a property is removed by removing that property; a page with no parent
        // property is removed directly.
        ClipboardProperty prop = this.myStepPage.getParentProperty();
        if (prop != null)
          prop.removeFromClipboard();
        else {
          this.myStepPage.removeFromClipboard();
        }
      }
      // The step page is reset after pointing at the deleted page so the epilog and the frame pop
      // do not use it.
      this.myStepPage = this.tools.getStepPage();
      actionEpilog(localTraceInfo, "1.3", "Remove NodesSnapshot", null, null);
    } finally {
      this.myStepPage = this.pega.popStackFrameAndReturnStepPage(f1);
    }
    return 0;
  }

  /**
   * Fills the TARGET snapshot page in four steps, 1.1.1 to 1.1.4. Each step reads its value in a
   * frame on SOURCE (the open snapshot data page) and writes it in a frame on TARGET. The result
   * matches the open snapshot except that Name becomes "Previous".
   */
  private int updatePage(int index, String pageRef, RuleTraceInfo localTraceInfo) {
    ClipboardPage source = this.pega.getScopedStepContextIfPresent("SOURCE");
    ClipboardPage target = this.pega.getScopedStepContextIfPresent("TARGET");
    // Source and target are fetched again before each step so the trace records the current scope
    // pages.
    actionProlog(localTraceInfo, "1.1.1", "Set .ClusterName", source, target);
    PRStackFrame cf = null;
    String value = "";
    try {
      cf = this.pega.pushStackFrame("PegaAES-Data-NodesSnapshot", null, this.pega.getScopedStepContext("SOURCE"), false, false);
      this.myStepPage = cf.getStepPage();
      // The cluster name is read from the data page in mode 'T' and stored as a string in value,
      // which carries it into the write frame.
      value = this.clusterNameQuery.resolveToString(this.tools, this.myStepPage, 'T');
    } finally {
      this.myStepPage = this.pega.popStackFrameAndReturnStepPage(cf);
    }
    cf = null;
    try {
      cf = this.pega.pushStackFrame("PegaAES-Data-NodesSnapshot", null, this.pega.getScopedStepContext("TARGET"), false, false);
      this.myStepPage = cf.getStepPage();
      this.pega.setViaPropRef(".ClusterName", pRef_9, this.myStepPage, value, "sTN128", false, true);
    } finally {
      this.myStepPage = this.pega.popStackFrameAndReturnStepPage(cf);
    }
    actionEpilog(localTraceInfo, "1.1.1", "Set .ClusterName", source, target);
    source = this.pega.getScopedStepContextIfPresent("SOURCE");
    target = this.pega.getScopedStepContextIfPresent("TARGET");
    actionProlog(localTraceInfo, "1.1.2", "Set .Name", source, target);
    cf = null;
    try {
      cf = this.pega.pushStackFrame("PegaAES-Data-NodesSnapshot", null, this.pega.getScopedStepContext("SOURCE"), false, false);
      this.myStepPage = cf.getStepPage();
      // This step copies nothing; Name is always the literal "Previous", whatever the source page
      // holds.
      value = "Previous";
    } finally {
      this.myStepPage = this.pega.popStackFrameAndReturnStepPage(cf);
    }
    cf = null;
    try {
      cf = this.pega.pushStackFrame("PegaAES-Data-NodesSnapshot", null, this.pega.getScopedStepContext("TARGET"), false, false);
      this.myStepPage = cf.getStepPage();
      this.pega.setViaPropRef(".Name", pRef_12, this.myStepPage, value, "sTN", false, true);
    } finally {
      this.myStepPage = this.pega.popStackFrameAndReturnStepPage(cf);
    }
    actionEpilog(localTraceInfo, "1.1.2", "Set .Name", source, target);
    source = this.pega.getScopedStepContextIfPresent("SOURCE");
    target = this.pega.getScopedStepContextIfPresent("TARGET");
    actionProlog(localTraceInfo, "1.1.3", "Set .SnapshotDateTime", source, target);
    cf = null;
    try {
      cf = this.pega.pushStackFrame("PegaAES-Data-NodesSnapshot", null, this.pega.getScopedStepContext("SOURCE"), false, false);
      this.myStepPage = cf.getStepPage();
      // Unlike the cluster name, the date-time is resolved in mode 'M'.
      value = this.snapshotDateTimeQuery.resolveToString(this.tools, this.myStepPage, 'M');
    } finally {
      this.myStepPage = this.pega.popStackFrameAndReturnStepPage(cf);
    }
    cf = null;
    try {
      cf = this.pega.pushStackFrame("PegaAES-Data-NodesSnapshot", null, this.pega.getScopedStepContext("TARGET"), false, false);
      this.myStepPage = cf.getStepPage();
      this.pega.setViaPropRef(".SnapshotDateTime", pRef_16, this.myStepPage, value, "sMN", false, true);
    } finally {
      this.myStepPage = this.pega.popStackFrameAndReturnStepPage(cf);
    }
    actionEpilog(localTraceInfo, "1.1.3", "Set .SnapshotDateTime", source, target);
    source = this.pega.getScopedStepContextIfPresent("SOURCE");
    target = this.pega.getScopedStepContextIfPresent("TARGET");
    actionProlog(localTraceInfo, "1.1.4", "Set .Nodes", source, target);
    ClipboardProperty nodesValue = null;
    cf = null;
    try {
      cf = this.pega.pushStackFrame("PegaAES-Data-NodesSnapshot", null, this.pega.getScopedStepContext("SOURCE"), false, false);
      this.myStepPage = cf.getStepPage();
      // Nodes is taken as a whole property, not as a string, and handed to setValue on the
      // target's .Nodes property.
      nodesValue = this.myStepPage.getProperty("Nodes");
    } finally {
      this.myStepPage = this.pega.popStackFrameAndReturnStepPage(cf);
    }
    cf = null;
    try {
      cf = this.pega.pushStackFrame("PegaAES-Data-NodesSnapshot", null, this.pega.getScopedStepContext("TARGET"), false, false);
      this.myStepPage = cf.getStepPage();
      this.pega.getViaPropRef(".Nodes", pRef_19, this.myStepPage, false, false).setValue(nodesValue);
    } finally {
      this.myStepPage = this.pega.popStackFrameAndReturnStepPage(cf);
    }
    actionEpilog(localTraceInfo, "1.1.4", "Set .Nodes", source, target);
    return 0;
  }

  /**
   * Holds a single entry, ".pyCallSuperClassModel" set to "true".
   */
  public Map getMetadata() {
    return oMetaData;
  }

  /**
   * Both lifecycle hooks are empty, so all per-run setup happens in cleanForReuse.
   */
  public void fuaInit()
  {
  }

  public void fuaDestroy()
  {
  }

  /**
   * Lists only this rule itself as a used rule.
   */
  public String[] getUsedRules()
  {
    return oDependencies;
  }

  public DependentRuleInfo[] getDependentRuleInfos()
  {
    return oDependentRuleInfos;
  }

  /**
   * Returns a fixed string that is the same for every instance.
   */
  public static String getFUAContentHash() {
    return "8cdfbc5007de5f924397eaa488e5e934";
  }

  /**
   * Together with getAspect, this identifies the rule as the Model aspect of Code-Pega-List.
   */
  public String getDefinitionAppliesToClass()
  {
    return "Code-Pega-List";
  }

  public String getAspect()
  {
    return "Model";
  }

  public RuleTraceInfo getTraceInfoForUnqualifiedVersion()
  {
    return oTraceInfo;
  }

  /**
   * Builds a two-element array of rule-set name and version from the shared trace info on each
   * call.
   */
  public static String[] getRuleSetForUnqualifiedVersion() {
    return new String[] { oTraceInfo.getRuleSetName(), oTraceInfo.getRuleSetVersion() };
  }

  /**
   * tools and pega are set to the same context object, and the step page is cleared so nothing
   * from an earlier run is reused.
   */
  public void cleanForReuse(PegaAPI aContext) {
    this.tools = aContext; this.pega = aContext;
    this.myStepPage = null;
    this.pz_CurrentRuleKey = "";
  }

  /**
   * Each pRef array names the target property in its third slot and is passed with the matching
   * ".Name" string to setViaPropRef or getViaPropRef in updatePage.
   */
  String pz_CurrentRuleKey = ""; public static final String[] pRef_9 = { "", "", "ClusterName", "" }; public static final String[] pRef_12 = { "", "", "Name", "" }; public static final String[] pRef_16 = { "", "", "SnapshotDateTime", "" }; public static final String[] pRef_19 = { "", "", "Nodes", "" };
  private ClipboardPage myStepPage;
  private static final Map oMetaData;
  private static final String[] oDependencies;
  private static final DependentRuleInfo[] oDependentRuleInfos;
  /**
   * These values match the literals 0, 1 and 2 that the switch statements in perform and
   * forEachPage test and return.
   */
  private static final int CODE_CONTINUE = 0;
  private static final int CODE_EXIT_ITERATION = 1;
  private static final int CODE_EXIT_MODEL = 2;
  /**
   * Both queries are built once and shared by all instances; each is resolved against whatever
   * myStepPage is at the call.
   */
  private static final ScalarValueQuery clusterNameQuery;
  private static final ScalarValueQuery snapshotDateTimeQuery;
  private static final RuleTraceInfo oTraceInfo;

  /**
   * Everything set up here is fixed for the life of the class, so reused instances share the same
   * metadata, dependencies, queries and trace info.
   */
  static
  {
    oMetaData = new HashMap(1);

    oMetaData.put(".pyCallSuperClassModel", "true");

    oDependencies = new String[] { "Rule-Obj-Model:PREPAREPREVIOUSNODESSNAPSHOTS" };
    oDependentRuleInfos = new DependentRuleInfo[] { new DependentRuleInfo("PREPAREPREVIOUSNODESSNAPSHOTS", "Rule-Obj-Model", "CODE-PEGA-LIST", false, "", "NodeDetection_20190822T155303057", "01-01-08", "RULE-OBJ-MODEL CODE-PEGA-LIST PREPAREPREVIOUSNODESSNAPSHOTS #20200702T101721.228 GMT", "!PREPAREPREVIOUSNODESSNAPSHOTS", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE", 1998617419) };

    clusterNameQuery = FUAUtil.createQueryBuilder().scalarProperty("ClusterName").buildScalarValueQuery();
    snapshotDateTimeQuery = FUAUtil.createQueryBuilder().scalarProperty("SnapshotDateTime").buildScalarValueQuery();

    oTraceInfo = new RuleTraceInfo("RULE-OBJ-MODEL CODE-PEGA-LIST PREPAREPREVIOUSNODESSNAPSHOTS #20200702T101721.228 GMT", "Code-Pega-List PreparePreviousNodesSnapshots", "NodeDetection_20190822T155303057", "01-01-08", "20200702T101721.228 GMT");
  }
}
