/*
 * Upgrades skin data on the step page. In entry 45 of .pyElements it turns on .pyGenerationEnabled
 * and, for every page of that entry's .pyFormats list, resets the SecondaryFocus, SecondaryHover
 * and SecondaryMatch text fonts of the Items style; afterwards it stamps .pzSkinVersion on the
 * step page itself. The constructor builds the five clipboard queries once. At run time, evaluate
 * resolves each query against the current step page, switches myStepPage to the result and pushes
 * a stack frame of the matching class; each finally block pops that frame and restores the
 * previous myStepPage, so nested steps always return to the page they started from. Every step is
 * bracketed by actionProlog/actionEpilog with a dotted step number, and errors are recorded on the
 * shared trace context before being rethrown.
 */
package com.belvarex.generated.datatransform;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.clipboard.query.PageQuery;
import com.lanritec.platform.clipboard.query.QueryBuilderFactory;
import com.lanritec.platform.coreassemblers.datatransform.AbstractDataTransform;
import com.lanritec.platform.executionengine.runtime.Loadtime;
import com.lanritec.platform.executionengine.runtime.PageIterator;

public class ra_model_rule_portalskin_pzupgradeskin_75_multiselect_767828361 extends AbstractDataTransform
{

  /* Rule-PortalSkin pzUpgradeSkin_75_Multiselect */

  private final PageQuery matchQuery;
  /**
   * The query fields are built once in the constructor from fixed paths and are resolved relative
   * to whatever page is current when evaluate reaches them, so the same query serves every element
   * or format page it is applied to.
   */
  private final PageQuery hoverQuery;
  private final PageQuery focusQuery;
  private final PageQuery stylesQuery;
  private final PageQuery elementsQuery;
  // Property references
  private static final String[] fontWeightRef = new String[]{ "", "", "pyFontWeight", "" };

  /**
   * Each ...Ref array is passed to setViaPropRef with the matching dotted property name; the bare
   * name sits in the third slot and the other slots are empty strings.
   */
  private static final String[] sizeUnitRef = new String[]{ "", "", "pySizeUnit", "" };

  private static final String[] skinVersionRef = new String[]{ "", "", "pzSkinVersion", "" };

  private static final String[] colorRef = new String[]{ "", "", "pyColor", "" };

  private static final String[] sizeRef = new String[]{ "", "", "pySize", "" };

  private static final String[] generationEnabledRef = new String[]{ "", "", "pyGenerationEnabled", "" };

  /**
   * Identifies this rule for tracing; it is handed to the base class in the constructor and to no
   * other call.
   */
  private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-MODEL RULE-PORTALSKIN PZUPGRADESKIN_75_MULTISELECT #20180713T133945.285 GMT", "Rule-PortalSkin pzUpgradeSkin_75_Multiselect", "Pega-UIDesign", "08-01-01", "20180713T133945.285 GMT");
  public ra_model_rule_portalskin_pzupgradeskin_75_multiselect_767828361(Loadtime loadtime)
  {
    // do NOT store any volatile information in the constructor
    super(ruleTracer, true);
    // The factory comes from the Loadtime object and is needed only here, so the queries are built
    // once per instance rather than on each evaluate call.
    final QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);
    // Addresses entry 45 of the .pyElements page list; the four lines below address entries of the
    // page groups .pyStyles and .pyText by key.
    elementsQuery = queryBuilderFactory.create().pageList("pyElements", 45).buildPageQuery();
    stylesQuery = queryBuilderFactory.create().pageGroup("pyStyles", "Items").buildPageQuery();
    focusQuery = queryBuilderFactory.create().pageGroup("pyText", "SecondaryFocus").buildPageQuery();
    hoverQuery = queryBuilderFactory.create().pageGroup("pyText", "SecondaryHover").buildPageQuery();
    matchQuery = queryBuilderFactory.create().pageGroup("pyText", "SecondaryMatch").buildPageQuery();
  }

  @Override
  protected Object evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params)
  {
    PegaAPI pega = runtime.getPega();
    PublicAPI tools = runtime.getTools();
    RuntimeTraceContext runtimeTraceContext = new RuntimeTraceContext(runtime, tracerInfo);
    try
    {

      // : Begin Update Page: Page List Name =elementsQuery.....
      final ClipboardPage originaMyStepPage = myStepPage;
      // The page the transform was called with is saved so the finally at the end of step 1 can
      // restore it; step 2 then writes .pzSkinVersion on this page, not on element 45.
      ClipboardPage originatMyStepPageForAction = myStepPage;
      myStepPage = elementsQuery.resolve(tools, myStepPage);
      PRStackFrame actionPrimitivePushStackFrame6 = null;
      try
      {
        // The frame is opened on the resolved element page and popped in the matching finally,
        // which also runs if any nested step throws.
        actionPrimitivePushStackFrame6 = pega.pushStackFrame("Embed-Skin-Element", null, myStepPage, false, false);
        actionProlog(runtime, "1", "Update Page .pyElements(45)", originatMyStepPageForAction, myStepPage,
        runtimeTraceContext);
        ClipboardPage originatMyStepPageForAction19;
        {
          // : Action Primitive ActionPrimitiveSetProperty
          ClipboardPage originatMyStepPageForAction7 = originaMyStepPage;
          ClipboardPage originatMyStepPageForAction8 = myStepPage;
          actionProlog(runtime, "1.1", "Set .pyGenerationEnabled", originatMyStepPageForAction7,
          originatMyStepPageForAction8, runtimeTraceContext);
          // Written on element 45 itself, before the loop, so it is set even when .pyFormats has
          // no pages.
          pega.setViaPropRef(".pyGenerationEnabled", generationEnabledRef, myStepPage, true, "sSN", false, true);
          actionEpilog(runtime, "1.1", "Set .pyGenerationEnabled", originatMyStepPageForAction7,
          originatMyStepPageForAction8, runtimeTraceContext);

          // : Action Primitive ActionPrimitiveForEachPage
          ClipboardPage originatMyStepPageForAction16 = originaMyStepPage;
          originatMyStepPageForAction19 = myStepPage;
          // Iterates the .pyFormats list of element 45, because myStepPage still points at that
          // element here; an empty list runs no iterations, but steps 1.2 prolog and epilog are
          // still recorded.
          PageIterator iterator2 = runtime.createIterator(myStepPage.getProperty("pyFormats"));
          try
          {
            int countNbrPgs = 0;
            actionProlog(runtime, "1.2", "For Each Page In .pyFormats", originatMyStepPageForAction16,
            iterator2.getSource(), runtimeTraceContext);
            while (iterator2.hasNext())
            {
              // The pre-increment makes the count 1-based: the first format page sets
              // pyForEachCount to "1", the third to "3".
              pega.putParamValue("pyForEachCount", Integer.toString(++countNbrPgs));
              ClipboardPage actionPrimitiveForEachMyPageForAction17 = iterator2.next();
              ClipboardPage originatMyStepPageForForEach21 = originatMyStepPageForAction16;
              ClipboardPage originatMyStepPageForAction20 = myStepPage;
              // Each format page becomes the step page, so the .pyStyles query below resolves
              // inside that format page.
              myStepPage = actionPrimitiveForEachMyPageForAction17;
              PRStackFrame actionPrimitivePushStackFrame3 = null;
              try
              {
                actionPrimitivePushStackFrame3 = pega.pushStackFrame("Embed-Skin-Component", null, myStepPage, false,
                false);
                ClipboardPage originatMyStepPageForAction1 = originatMyStepPageForForEach21;
                ClipboardPage originatMyStepPageForAction2 = myStepPage;
                // Resolves .pyStyles(Items) within the current format page; the three font queries
                // below are in turn resolved within this style page.
                myStepPage = stylesQuery.resolve(tools, myStepPage);
                PRStackFrame actionPrimitivePushStackFrame = null;
                try
                {
                  actionPrimitivePushStackFrame = pega.pushStackFrame("Embed-Skin-Style", null, myStepPage, false,
                  false);
                  actionProlog(runtime, "1.2.1", "Update Page .pyStyles(Items)", originatMyStepPageForAction1,
                  myStepPage, runtimeTraceContext);
                  // : Begin Update Page: Page List Name =focusQuery.....
                  ClipboardPage originatMyStepPageForAction3 = originatMyStepPageForAction1;
                  ClipboardPage originatMyStepPageForAction4 = myStepPage;
                  // After this, myStepPage is the SecondaryFocus font page, and the sets below
                  // write to it; originatMyStepPageForAction4 keeps the style page for the
                  // restore.
                  myStepPage = focusQuery.resolve(tools, myStepPage);
                  PRStackFrame actionPrimitivePushStackFrame2 = null;
                  try
                  {
                    actionPrimitivePushStackFrame2 = pega.pushStackFrame("Embed-Skin-Font", null, myStepPage, false,
                    false);
                    actionProlog(runtime, "1.2.1.1", "Update Page .pyText(SecondaryFocus)",
                    originatMyStepPageForAction3, myStepPage, runtimeTraceContext);
                    // : Apply Data Transform
                    ParameterPage dtParams8 = runtime.parameterPageConstructor(null, null);
                    actionProlog(runtime, "1.2.1.1.1", "Apply Data Transform pzInitEmptyText", null, null,
                    runtimeTraceContext);
                    // The init transform runs first with a fresh, empty parameter page, so the
                    // size, unit and colour set afterwards are what the font page holds at the
                    // end.
                    pega.applyModel(myStepPage, "Rule-PortalSkin", dtParams8, "pzInitEmptyText");
                    actionEpilog(runtime, "1.2.1.1.1", "Apply Data Transform pzInitEmptyText", null, null,
                    runtimeTraceContext);

                    // : Action Primitive ActionPrimitiveSetProperty
                    ClipboardPage originatMyStepPageForAction9 = originatMyStepPageForAction3;
                    ClipboardPage originatMyStepPageForAction10 = myStepPage;
                    actionProlog(runtime, "1.2.1.1.2", "Set .pySize", originatMyStepPageForAction9,
                    originatMyStepPageForAction10, runtimeTraceContext);
                    // Together with the unit below, every font entry ends up sized 11 with unit
                    // px.
                    pega.setViaPropRef(".pySize", sizeRef, myStepPage, "11", "sTI", false, true);
                    actionEpilog(runtime, "1.2.1.1.2", "Set .pySize", originatMyStepPageForAction9,
                    originatMyStepPageForAction10, runtimeTraceContext);

                    // : Action Primitive ActionPrimitiveSetProperty
                    ClipboardPage originatMyStepPageForAction11 = originatMyStepPageForAction3;
                    ClipboardPage originatMyStepPageForAction12 = myStepPage;
                    actionProlog(runtime, "1.2.1.1.3", "Set .pySizeUnit", originatMyStepPageForAction11,
                    originatMyStepPageForAction12, runtimeTraceContext);
                    pega.setViaPropRef(".pySizeUnit", sizeUnitRef, myStepPage, "px", "stN", false, true);
                    actionEpilog(runtime, "1.2.1.1.3", "Set .pySizeUnit", originatMyStepPageForAction11,
                    originatMyStepPageForAction12, runtimeTraceContext);

                    // : Action Primitive ActionPrimitiveSetProperty
                    ClipboardPage originatMyStepPageForAction13 = originatMyStepPageForAction3;
                    ClipboardPage originatMyStepPageForAction14 = myStepPage;
                    actionProlog(runtime, "1.2.1.1.4", "Set .pyColor", originatMyStepPageForAction13,
                    originatMyStepPageForAction14, runtimeTraceContext);
                    pega.setViaPropRef(".pyColor", colorRef, myStepPage, "#000000", "sTN", false, true);
                    actionEpilog(runtime, "1.2.1.1.4", "Set .pyColor", originatMyStepPageForAction13,
                    originatMyStepPageForAction14, runtimeTraceContext);
                  }
                  catch (Exception e)
                  {
                    // Records the error on the shared trace context and rethrows; the finally
                    // still closes the trace step, pops the frame and restores the step page.
                    runtimeTraceContext.setError(e);
                    throw e;
                  }
                  finally
                  {
                    actionEpilog(runtime, "1.2.1.1", "Update Page .pyText(SecondaryFocus)",
                    originatMyStepPageForAction3, myStepPage, runtimeTraceContext);
                    pega.popStackFrameAndReturnStepPage(actionPrimitivePushStackFrame2);
                    // Without this restore the hover query below would resolve inside the focus
                    // font page instead of the Items style page.
                    myStepPage = originatMyStepPageForAction4;
                  }
                  // : End Update Page
                  // : Begin Update Page: Page List Name =hoverQuery.....
                  ClipboardPage originatMyStepPageForAction5 = originatMyStepPageForAction1;
                  ClipboardPage originatMyStepPageForAction15 = myStepPage;
                  myStepPage = hoverQuery.resolve(tools, myStepPage);
                  PRStackFrame actionPrimitivePushStackFrame4 = null;
                  try
                  {
                    // Same sequence as the focus entry: frame, init transform, then size 11, unit
                    // px and colour #000000 on the SecondaryHover page.
                    actionPrimitivePushStackFrame4 = pega.pushStackFrame("Embed-Skin-Font", null, myStepPage, false,
                    false);
                    actionProlog(runtime, "1.2.1.2", "Update Page .pyText(SecondaryHover)",
                    originatMyStepPageForAction5, myStepPage, runtimeTraceContext);
                    // : Apply Data Transform
                    ParameterPage dtParams9 = runtime.parameterPageConstructor(null, null);
                    actionProlog(runtime, "1.2.1.2.1", "Apply Data Transform pzInitEmptyText", null, null,
                    runtimeTraceContext);
                    pega.applyModel(myStepPage, "Rule-PortalSkin", dtParams9, "pzInitEmptyText");
                    actionEpilog(runtime, "1.2.1.2.1", "Apply Data Transform pzInitEmptyText", null, null,
                    runtimeTraceContext);

                    // : Action Primitive ActionPrimitiveSetProperty
                    ClipboardPage originatMyStepPageForAction9 = originatMyStepPageForAction5;
                    ClipboardPage originatMyStepPageForAction10 = myStepPage;
                    actionProlog(runtime, "1.2.1.2.2", "Set .pySize", originatMyStepPageForAction9,
                    originatMyStepPageForAction10, runtimeTraceContext);
                    pega.setViaPropRef(".pySize", sizeRef, myStepPage, "11", "sTI", false, true);
                    actionEpilog(runtime, "1.2.1.2.2", "Set .pySize", originatMyStepPageForAction9,
                    originatMyStepPageForAction10, runtimeTraceContext);

                    // : Action Primitive ActionPrimitiveSetProperty
                    ClipboardPage originatMyStepPageForAction11 = originatMyStepPageForAction5;
                    ClipboardPage originatMyStepPageForAction12 = myStepPage;
                    actionProlog(runtime, "1.2.1.2.3", "Set .pySizeUnit", originatMyStepPageForAction11,
                    originatMyStepPageForAction12, runtimeTraceContext);
                    pega.setViaPropRef(".pySizeUnit", sizeUnitRef, myStepPage, "px", "stN", false, true);
                    actionEpilog(runtime, "1.2.1.2.3", "Set .pySizeUnit", originatMyStepPageForAction11,
                    originatMyStepPageForAction12, runtimeTraceContext);

                    // : Action Primitive ActionPrimitiveSetProperty
                    ClipboardPage originatMyStepPageForAction13 = originatMyStepPageForAction5;
                    ClipboardPage originatMyStepPageForAction14 = myStepPage;
                    actionProlog(runtime, "1.2.1.2.4", "Set .pyColor", originatMyStepPageForAction13,
                    originatMyStepPageForAction14, runtimeTraceContext);
                    pega.setViaPropRef(".pyColor", colorRef, myStepPage, "#000000", "sTN", false, true);
                    actionEpilog(runtime, "1.2.1.2.4", "Set .pyColor", originatMyStepPageForAction13,
                    originatMyStepPageForAction14, runtimeTraceContext);
                  }
                  catch (Exception e)
                  {
                    runtimeTraceContext.setError(e);
                    throw e;
                  }
                  finally
                  {
                    actionEpilog(runtime, "1.2.1.2", "Update Page .pyText(SecondaryHover)",
                    originatMyStepPageForAction5, myStepPage, runtimeTraceContext);
                    pega.popStackFrameAndReturnStepPage(actionPrimitivePushStackFrame4);
                    // Returns to the style page so the match query resolves as a sibling of the
                    // focus and hover entries.
                    myStepPage = originatMyStepPageForAction15;
                  }
                  // : End Update Page
                  // : Begin Update Page: Page List Name =matchQuery.....
                  ClipboardPage originatMyStepPageForAction6 = originatMyStepPageForAction1;
                  ClipboardPage originatMyStepPageForAction18 = myStepPage;
                  myStepPage = matchQuery.resolve(tools, myStepPage);
                  PRStackFrame actionPrimitivePushStackFrame5 = null;
                  try
                  {
                    actionPrimitivePushStackFrame5 = pega.pushStackFrame("Embed-Skin-Font", null, myStepPage, false,
                    false);
                    actionProlog(runtime, "1.2.1.3", "Update Page .pyText(SecondaryMatch)",
                    originatMyStepPageForAction6, myStepPage, runtimeTraceContext);
                    // : Apply Data Transform
                    ParameterPage dtParams10 = runtime.parameterPageConstructor(null, null);
                    actionProlog(runtime, "1.2.1.3.1", "Apply Data Transform pzInitEmptyText", null, null,
                    runtimeTraceContext);
                    pega.applyModel(myStepPage, "Rule-PortalSkin", dtParams10, "pzInitEmptyText");
                    actionEpilog(runtime, "1.2.1.3.1", "Apply Data Transform pzInitEmptyText", null, null,
                    runtimeTraceContext);

                    // : Action Primitive ActionPrimitiveSetProperty
                    ClipboardPage originatMyStepPageForAction9 = originatMyStepPageForAction6;
                    ClipboardPage originatMyStepPageForAction10 = myStepPage;
                    actionProlog(runtime, "1.2.1.3.2", "Set .pySize", originatMyStepPageForAction9,
                    originatMyStepPageForAction10, runtimeTraceContext);
                    pega.setViaPropRef(".pySize", sizeRef, myStepPage, "11", "sTI", false, true);
                    actionEpilog(runtime, "1.2.1.3.2", "Set .pySize", originatMyStepPageForAction9,
                    originatMyStepPageForAction10, runtimeTraceContext);

                    // : Action Primitive ActionPrimitiveSetProperty
                    ClipboardPage originatMyStepPageForAction11 = originatMyStepPageForAction6;
                    ClipboardPage originatMyStepPageForAction12 = myStepPage;
                    actionProlog(runtime, "1.2.1.3.3", "Set .pySizeUnit", originatMyStepPageForAction11,
                    originatMyStepPageForAction12, runtimeTraceContext);
                    pega.setViaPropRef(".pySizeUnit", sizeUnitRef, myStepPage, "px", "stN", false, true);
                    actionEpilog(runtime, "1.2.1.3.3", "Set .pySizeUnit", originatMyStepPageForAction11,
                    originatMyStepPageForAction12, runtimeTraceContext);

                    // : Action Primitive ActionPrimitiveSetProperty
                    ClipboardPage originatMyStepPageForAction13 = originatMyStepPageForAction6;
                    ClipboardPage originatMyStepPageForAction14 = myStepPage;
                    actionProlog(runtime, "1.2.1.3.4", "Set .pyFontWeight", originatMyStepPageForAction13,
                    originatMyStepPageForAction14, runtimeTraceContext);
                    // The match entry differs from the other two: it gets bold weight in place of
                    // a colour.
                    pega.setViaPropRef(".pyFontWeight", fontWeightRef, myStepPage, "bold", "stN", false, true);
                    actionEpilog(runtime, "1.2.1.3.4", "Set .pyFontWeight", originatMyStepPageForAction13,
                    originatMyStepPageForAction14, runtimeTraceContext);
                  }
                  catch (Exception e)
                  {
                    runtimeTraceContext.setError(e);
                    throw e;
                  }
                  finally
                  {
                    actionEpilog(runtime, "1.2.1.3", "Update Page .pyText(SecondaryMatch)",
                    originatMyStepPageForAction6, myStepPage, runtimeTraceContext);
                    pega.popStackFrameAndReturnStepPage(actionPrimitivePushStackFrame5);
                    // Restores the style page so that the finally of step 1.2.1 pops the style
                    // frame while the style page is still current.
                    myStepPage = originatMyStepPageForAction18;
                  }
                  // : End Update Page
                }
                catch (Exception e)
                {
                  runtimeTraceContext.setError(e);
                  throw e;
                }
                finally
                {
                  actionEpilog(runtime, "1.2.1", "Update Page .pyStyles(Items)", originatMyStepPageForAction1,
                  myStepPage, runtimeTraceContext);
                  pega.popStackFrameAndReturnStepPage(actionPrimitivePushStackFrame);
                  // Back on the format page; the outer finally then pops the per-page frame.
                  myStepPage = originatMyStepPageForAction2;
                }
              }
              catch (Exception e)
              {
                runtimeTraceContext.setError(e);
                throw e;
              }
              finally
              {
                // The frame opened for each format page is popped on every iteration, and
                // myStepPage returns to element 45 before the next page is taken from the
                // iterator; no trace step was opened for this frame, so none is closed here.
                pega.popStackFrameAndReturnStepPage(actionPrimitivePushStackFrame3);
                myStepPage = originatMyStepPageForAction20;
              }
            }
          }
          catch (Exception e)
          {
            runtimeTraceContext.setError(e);
            throw e;
          }
          finally
          {
            actionEpilog(runtime, "1.2", "For Each Page In .pyFormats", originatMyStepPageForAction16,
            iterator2.getSource(), runtimeTraceContext);
            // Restores element 45 as the step page after the loop, whether the loop finished or
            // threw.
            myStepPage = originatMyStepPageForAction19;
          }
        }
      }
      catch (Exception e)
      {
        runtimeTraceContext.setError(e);
        throw e;
      }
      finally
      {
        actionEpilog(runtime, "1", "Update Page .pyElements(45)", originatMyStepPageForAction, myStepPage,
        runtimeTraceContext);
        pega.popStackFrameAndReturnStepPage(actionPrimitivePushStackFrame6);
        // Restores the caller's step page so step 2 below runs against it.
        myStepPage = originatMyStepPageForAction;
      }

      // : Action Primitive ActionPrimitiveSetProperty
      // :: Update the skin version
      actionProlog(runtime, "2", "Set .pzSkinVersion", null, null, runtimeTraceContext);
      // The version number is set only after the whole element update finishes; if any earlier
      // step throws, the outer handler rethrows before this line and the version stays unchanged.
      pega.setViaPropRef(".pzSkinVersion", skinVersionRef, myStepPage, 71, "sNN", false, true);
      actionEpilog(runtime, "2", "Set .pzSkinVersion", null, null, runtimeTraceContext);
    }
    catch (Exception e)
    {
      runtimeTraceContext.setError(e);
      // Only this outermost handler ends the action trace; the inner handlers just record the
      // error and rethrow to here.
      this.traceActionEnd(runtime, runtimeTraceContext);
      throw e;
    }

    // Nothing is returned; all effects are the property writes made on the clipboard pages.
    return null;
  }
}
