/*
 * Fills in default animation settings on four pages of the pyAnimations page group, keyed
 * DesktopReveal, DesktopDismiss, MobileReveal and MobileDismiss. The constructor builds one page
 * query per key, and evaluate uses them in a fixed order. For each key, evaluate resolves the
 * query against the caller's step page, pushes a stack frame on the resolved page and writes a
 * fixed set of string or boolean properties. It then pops the frame and restores the caller's page
 * before moving to the next key. Every group and every property write is wrapped in numbered
 * actionProlog/actionEpilog trace calls, and any exception is recorded on the trace context and
 * rethrown.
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

public class ra_model_embed_desktopapi_openmodalwindow_pzsetanimdefaults_1329261975 extends AbstractDataTransform {

   /**
    * Property references passed to setViaPropRef next to the dotted property name; each holds the
    * name in the third slot with the other three empty. They are static and shared, so one array
    * serves every group that sets that property.
    */
   private static final String[] animEffectsDirectionRef = {"","", "pyAnimEffectsDirection",""};
   private static final String[] titleRef = {"","", "pyTitle",""};
   private static final String[] imageRef = {"","", "pyImage",""};
   private static final String[] animSpeedRef = {"","", "pyAnimSpeed",""};
   private static final String[] easeOptionsRef = {"","", "pyEaseOptions",""};
   private static final String[] isCustomDismissRef = {"","", "pyIsCustomDismiss",""};
   private static final String[] animEffectRef = {"","", "pyAnimEffect",""};

   /**
    * Built once in the constructor and reused on every evaluate call; each query selects a single
    * subscripted page of pyAnimations relative to whatever page it is resolved against.
    */
   private final PageQuery mobileDismissQuery;
   private final PageQuery mobileRevealQuery;
   private final PageQuery desktopDismissQuery;
   private final PageQuery desktopRevealQuery;


   /**
    * Handed to the superclass so trace output for this transform names this rule.
    */
   private static final RuleTraceInfo ruleTracer = new RuleTraceInfo(
      "RULE-OBJ-MODEL EMBED-DESKTOPAPI-OPENMODALWINDOW PZSETANIMDEFAULTS #20190412T120834.198 GMT",
      "Embed-DesktopAPI-OpenModalWindow pzSetAnimDefaults",
      "Pega-UIDesign",
      "08-03-01",
      "20190417T070158.487 GMT");

   /**
    * Takes the query factory from loadtime and prepares all four queries up front, so evaluate
    * only resolves them and never builds one.
    */
   public ra_model_embed_desktopapi_openmodalwindow_pzsetanimdefaults_1329261975(Loadtime loadtime) {
      super(ruleTracer, true);

      QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);

      // Resolves to pyAnimations(DesktopReveal) on the page given to resolve, which in evaluate is
      // always the caller's step page.
      desktopRevealQuery = queryBuilderFactory
            .create()
            .pageGroup("pyAnimations", "DesktopReveal")
            .buildPageQuery();

      desktopDismissQuery = queryBuilderFactory
            .create()
            .pageGroup("pyAnimations", "DesktopDismiss")
            .buildPageQuery();

      mobileRevealQuery = queryBuilderFactory
            .create()
            .pageGroup("pyAnimations", "MobileReveal")
            .buildPageQuery();

      mobileDismissQuery = queryBuilderFactory
            .create()
            .pageGroup("pyAnimations", "MobileDismiss")
            .buildPageQuery();

   }

   /**
    * Returns null on success; the result is the property values left on the four resolved pages.
    */
   @Override
   protected Object evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) {
      PegaAPI pega = runtime.getPega();
      PublicAPI tools = runtime.getTools();
      // Collects any error raised during this run so the tracer can report it, both in the
      // per-group catch blocks and in the outer catch.
      final RuntimeTraceContext runtimeTraceContext = new RuntimeTraceContext(runtime, tracerInfo);

      try {

          // sourcePage keeps the caller's page for the trace calls, and savedMyStepPage lets the
          // finally block put it back. Without the restore, the next query would resolve inside
          // pyAnimations(DesktopReveal) instead of on the caller's page.
          ClipboardPage sourcePage = myStepPage;
          ClipboardPage savedMyStepPage = myStepPage;
          myStepPage = this.desktopRevealQuery.resolve(tools, myStepPage);

          // Declared before the try so the finally block can pass it to the pop call.
          PRStackFrame stackFrame1 = null;
          try {
              // Makes the resolved page the step page of a new frame, so the property writes below
              // land on pyAnimations(DesktopReveal).
              stackFrame1 = pega.pushStackFrame("Embed-Animations", null, myStepPage, false, false);
              actionProlog(runtime, "1", "Update Page .pyAnimations(DesktopReveal)", sourcePage, myStepPage, runtimeTraceContext);
              actionProlog(runtime, "1.1", "Set .pyIsCustomDismiss", sourcePage, myStepPage, runtimeTraceContext);
              // Boolean false rather than a string. Only the two reveal groups (steps 1.1 and 3.1)
              // write this property, so the dismiss pages keep whatever value they already hold.
              pega.setViaPropRef(".pyIsCustomDismiss", isCustomDismissRef, myStepPage, false, "sSN", false, true);
              actionEpilog(runtime, "1.1", "Set .pyIsCustomDismiss", sourcePage, myStepPage, runtimeTraceContext);
              actionProlog(runtime, "1.2", "Set .pyAnimEffect", sourcePage, myStepPage, runtimeTraceContext);
              // Writes happen in trace order 1.1 to 1.6; a failure in one write skips the rest of
              // this group, and the later groups are never run.
              pega.setViaPropRef(".pyAnimEffect", animEffectRef, myStepPage, "anim-fade-open", "sTN", false, true);
              actionEpilog(runtime, "1.2", "Set .pyAnimEffect", sourcePage, myStepPage, runtimeTraceContext);
              actionProlog(runtime, "1.3", "Set .pyAnimSpeed", sourcePage, myStepPage, runtimeTraceContext);
              pega.setViaPropRef(".pyAnimSpeed", animSpeedRef, myStepPage, "default", "sTN", false, true);
              actionEpilog(runtime, "1.3", "Set .pyAnimSpeed", sourcePage, myStepPage, runtimeTraceContext);
              actionProlog(runtime, "1.4", "Set .pyEaseOptions", sourcePage, myStepPage, runtimeTraceContext);
              pega.setViaPropRef(".pyEaseOptions", easeOptionsRef, myStepPage, "standard", "sTN", false, true);
              actionEpilog(runtime, "1.4", "Set .pyEaseOptions", sourcePage, myStepPage, runtimeTraceContext);
              actionProlog(runtime, "1.5", "Set .pyTitle", sourcePage, myStepPage, runtimeTraceContext);
              pega.setViaPropRef(".pyTitle", titleRef, myStepPage, "Reveal", "sTN", false, true);
              actionEpilog(runtime, "1.5", "Set .pyTitle", sourcePage, myStepPage, runtimeTraceContext);
              actionProlog(runtime, "1.6", "Set .pyImage", sourcePage, myStepPage, runtimeTraceContext);
              pega.setViaPropRef(".pyImage", imageRef, myStepPage, "pi pi-multi-device-solid", "sTN", false, true);
              actionEpilog(runtime, "1.6", "Set .pyImage", sourcePage, myStepPage, runtimeTraceContext);
          } catch(Exception e){
              // Records the error before rethrowing, so the finally block still closes step 1 in
              // the trace and pops the frame.
              runtimeTraceContext.setError(e);
              throw e;
          } finally {
              // The order is close the step trace, pop the frame, then restore the caller's page,
              // and it runs on both normal exit and failure.
              actionEpilog(runtime, "1", "Update Page .pyAnimations(DesktopReveal)", sourcePage, myStepPage, runtimeTraceContext);
              pega.popStackFrameAndReturnStepPage(stackFrame1);
              myStepPage = savedMyStepPage;
          }


          // Same save-and-restore pattern as group 1, so DesktopDismiss resolves on the caller's
          // page and not on DesktopReveal.
          sourcePage = myStepPage;
          savedMyStepPage = myStepPage;
          myStepPage = this.desktopDismissQuery.resolve(tools, myStepPage);

          PRStackFrame stackFrame2 = null;
          try {
              stackFrame2 = pega.pushStackFrame("Embed-Animations", null, myStepPage, false, false);
              actionProlog(runtime, "2", "Update Page .pyAnimations(DesktopDismiss)", sourcePage, myStepPage, runtimeTraceContext);
              actionProlog(runtime, "2.1", "Set .pyAnimEffect", sourcePage, myStepPage, runtimeTraceContext);
              // The dismiss groups write the same literal into effect, speed and ease options
              // (steps 2.1 to 2.3 and 4.1 to 4.3); only the title and image differ between desktop
              // and mobile.
              pega.setViaPropRef(".pyAnimEffect", animEffectRef, myStepPage, "copyreveal", "sTN", false, true);
              actionEpilog(runtime, "2.1", "Set .pyAnimEffect", sourcePage, myStepPage, runtimeTraceContext);
              actionProlog(runtime, "2.2", "Set .pyAnimSpeed", sourcePage, myStepPage, runtimeTraceContext);
              pega.setViaPropRef(".pyAnimSpeed", animSpeedRef, myStepPage, "copyreveal", "sTN", false, true);
              actionEpilog(runtime, "2.2", "Set .pyAnimSpeed", sourcePage, myStepPage, runtimeTraceContext);
              actionProlog(runtime, "2.3", "Set .pyEaseOptions", sourcePage, myStepPage, runtimeTraceContext);
              pega.setViaPropRef(".pyEaseOptions", easeOptionsRef, myStepPage, "copyreveal", "sTN", false, true);
              actionEpilog(runtime, "2.3", "Set .pyEaseOptions", sourcePage, myStepPage, runtimeTraceContext);
              actionProlog(runtime, "2.4", "Set .pyTitle", sourcePage, myStepPage, runtimeTraceContext);
              pega.setViaPropRef(".pyTitle", titleRef, myStepPage, "Desktop dismiss", "sTN", false, true);
              actionEpilog(runtime, "2.4", "Set .pyTitle", sourcePage, myStepPage, runtimeTraceContext);
              actionProlog(runtime, "2.5", "Set .pyImage", sourcePage, myStepPage, runtimeTraceContext);
              pega.setViaPropRef(".pyImage", imageRef, myStepPage, "pi pi-desktop-solid", "sTN", false, true);
              actionEpilog(runtime, "2.5", "Set .pyImage", sourcePage, myStepPage, runtimeTraceContext);
          } catch(Exception e){
              runtimeTraceContext.setError(e);
              throw e;
          } finally {
              actionEpilog(runtime, "2", "Update Page .pyAnimations(DesktopDismiss)", sourcePage, myStepPage, runtimeTraceContext);
              pega.popStackFrameAndReturnStepPage(stackFrame2);
              myStepPage = savedMyStepPage;
          }


          // Group 3 starts again from the caller's page, restored in group 2's finally block.
          sourcePage = myStepPage;
          savedMyStepPage = myStepPage;
          myStepPage = this.mobileRevealQuery.resolve(tools, myStepPage);

          PRStackFrame stackFrame3 = null;
          try {
              stackFrame3 = pega.pushStackFrame("Embed-Animations", null, myStepPage, false, false);
              actionProlog(runtime, "3", "Update Page .pyAnimations(MobileReveal)", sourcePage, myStepPage, runtimeTraceContext);
              actionProlog(runtime, "3.1", "Set .pyIsCustomDismiss", sourcePage, myStepPage, runtimeTraceContext);
              pega.setViaPropRef(".pyIsCustomDismiss", isCustomDismissRef, myStepPage, false, "sSN", false, true);
              actionEpilog(runtime, "3.1", "Set .pyIsCustomDismiss", sourcePage, myStepPage, runtimeTraceContext);
              actionProlog(runtime, "3.2", "Set .pyAnimEffect", sourcePage, myStepPage, runtimeTraceContext);
              // MobileReveal is the only group that also writes pyAnimEffectsDirection, in step
              // 3.3.
              pega.setViaPropRef(".pyAnimEffect", animEffectRef, myStepPage, "anim-from", "sTN", false, true);
              actionEpilog(runtime, "3.2", "Set .pyAnimEffect", sourcePage, myStepPage, runtimeTraceContext);
              actionProlog(runtime, "3.3", "Set .pyAnimEffectsDirection", sourcePage, myStepPage, runtimeTraceContext);
              pega.setViaPropRef(".pyAnimEffectsDirection", animEffectsDirectionRef, myStepPage, "offbottom", "sTN", false, true);
              actionEpilog(runtime, "3.3", "Set .pyAnimEffectsDirection", sourcePage, myStepPage, runtimeTraceContext);
              actionProlog(runtime, "3.4", "Set .pyAnimSpeed", sourcePage, myStepPage, runtimeTraceContext);
              // Speed and ease options here take a different literal from the one used by the
              // dismiss groups.
              pega.setViaPropRef(".pyAnimSpeed", animSpeedRef, myStepPage, "copydesktop", "sTN", false, true);
              actionEpilog(runtime, "3.4", "Set .pyAnimSpeed", sourcePage, myStepPage, runtimeTraceContext);
              actionProlog(runtime, "3.5", "Set .pyEaseOptions", sourcePage, myStepPage, runtimeTraceContext);
              pega.setViaPropRef(".pyEaseOptions", easeOptionsRef, myStepPage, "copydesktop", "sTN", false, true);
              actionEpilog(runtime, "3.5", "Set .pyEaseOptions", sourcePage, myStepPage, runtimeTraceContext);
              actionProlog(runtime, "3.6", "Set .pyTitle", sourcePage, myStepPage, runtimeTraceContext);
              pega.setViaPropRef(".pyTitle", titleRef, myStepPage, "Mobile reveal", "sTN", false, true);
              actionEpilog(runtime, "3.6", "Set .pyTitle", sourcePage, myStepPage, runtimeTraceContext);
              actionProlog(runtime, "3.7", "Set .pyImage", sourcePage, myStepPage, runtimeTraceContext);
              pega.setViaPropRef(".pyImage", imageRef, myStepPage, "pi pi-mobile-phone-solid", "sTN", false, true);
              actionEpilog(runtime, "3.7", "Set .pyImage", sourcePage, myStepPage, runtimeTraceContext);
          } catch(Exception e){
              runtimeTraceContext.setError(e);
              throw e;
          } finally {
              actionEpilog(runtime, "3", "Update Page .pyAnimations(MobileReveal)", sourcePage, myStepPage, runtimeTraceContext);
              pega.popStackFrameAndReturnStepPage(stackFrame3);
              myStepPage = savedMyStepPage;
          }


          // Last group, again resolved from the caller's page, which was restored after group 3.
          sourcePage = myStepPage;
          savedMyStepPage = myStepPage;
          myStepPage = this.mobileDismissQuery.resolve(tools, myStepPage);

          PRStackFrame stackFrame4 = null;
          try {
              stackFrame4 = pega.pushStackFrame("Embed-Animations", null, myStepPage, false, false);
              actionProlog(runtime, "4", "Update Page .pyAnimations(MobileDismiss)", sourcePage, myStepPage, runtimeTraceContext);
              actionProlog(runtime, "4.1", "Set .pyAnimEffect", sourcePage, myStepPage, runtimeTraceContext);
              pega.setViaPropRef(".pyAnimEffect", animEffectRef, myStepPage, "copyreveal", "sTN", false, true);
              actionEpilog(runtime, "4.1", "Set .pyAnimEffect", sourcePage, myStepPage, runtimeTraceContext);
              actionProlog(runtime, "4.2", "Set .pyAnimSpeed", sourcePage, myStepPage, runtimeTraceContext);
              pega.setViaPropRef(".pyAnimSpeed", animSpeedRef, myStepPage, "copyreveal", "sTN", false, true);
              actionEpilog(runtime, "4.2", "Set .pyAnimSpeed", sourcePage, myStepPage, runtimeTraceContext);
              actionProlog(runtime, "4.3", "Set .pyEaseOptions", sourcePage, myStepPage, runtimeTraceContext);
              pega.setViaPropRef(".pyEaseOptions", easeOptionsRef, myStepPage, "copyreveal", "sTN", false, true);
              actionEpilog(runtime, "4.3", "Set .pyEaseOptions", sourcePage, myStepPage, runtimeTraceContext);
              actionProlog(runtime, "4.4", "Set .pyTitle", sourcePage, myStepPage, runtimeTraceContext);
              pega.setViaPropRef(".pyTitle", titleRef, myStepPage, "Mobile dismiss", "sTN", false, true);
              actionEpilog(runtime, "4.4", "Set .pyTitle", sourcePage, myStepPage, runtimeTraceContext);
              actionProlog(runtime, "4.5", "Set .pyImage", sourcePage, myStepPage, runtimeTraceContext);
              // Uses the same image string as MobileReveal in step 3.7, so both mobile pages share
              // one icon value while the desktop pages use two different ones.
              pega.setViaPropRef(".pyImage", imageRef, myStepPage, "pi pi-mobile-phone-solid", "sTN", false, true);
              actionEpilog(runtime, "4.5", "Set .pyImage", sourcePage, myStepPage, runtimeTraceContext);
          } catch(Exception e){
              runtimeTraceContext.setError(e);
              throw e;
          } finally {
              actionEpilog(runtime, "4", "Update Page .pyAnimations(MobileDismiss)", sourcePage, myStepPage, runtimeTraceContext);
              pega.popStackFrameAndReturnStepPage(stackFrame4);
              // After this restore, myStepPage is the caller's page again, as it was on entry.
              myStepPage = savedMyStepPage;
          }

          // Reached only if all four groups completed without an exception.
          return null;

      } catch (Exception e) {
         // An error from any group arrives here after its inner catch has already recorded it.
         // This block records it again, ends the action trace and rethrows to the caller.
         runtimeTraceContext.setError(e);
         traceActionEnd(runtime, runtimeTraceContext);
         throw e;
      }

   }

}
