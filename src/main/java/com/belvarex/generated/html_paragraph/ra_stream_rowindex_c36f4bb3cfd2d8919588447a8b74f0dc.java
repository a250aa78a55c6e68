/*
 * Renders a small HTML fragment for one row, choosing an icon block by matching the row's .pyLabel
 * against eight fixed labels. The constructor calls cleanForReuse, which binds the instance to a
 * context. That must happen before execute, because execute reads the toolkit, stream API, servlet
 * and request set there. execute builds a JSP page context, swaps in this rule's key, base class,
 * property definitions and stream properties, and runs the body between a prolog and an epilog. It
 * restores the saved key, class and definitions in a finally, and always releases the page context
 * and returns the request.
 */
package com.belvarex.generated.html_paragraph;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.generator.DependentRuleInfo;
import com.lanritec.belvarex.priv.runtime.PegaStreamAPI;
import com.lanritec.belvarex.priv.runtime.jsp.StreamBuilderBase;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.priv.util.JSPResponse;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.runtime.FUAReusable;
import com.lanritec.belvarex.pub.runtime.FUASupport;
import com.lanritec.belvarex.pub.runtime.IControlRuntimeUtilities;
import com.lanritec.belvarex.pub.runtime.StreamBuilder;
import com.lanritec.belvarex.pub.runtime.StreamBuilderToolKit;
import com.lanritec.belvarex.pub.runtime.WebAllowable;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

public class ra_stream_rowindex_c36f4bb3cfd2d8919588447a8b74f0dc extends StreamBuilderBase implements StreamBuilder, FUASupport, FUAReusable, WebAllowable {
   private static final LogHelper oLog = new LogHelper("Rule_HTML_Paragraph.RowIndex.PegaAES_Data_TopOffenders_Urgency.Stream");
   /**
    * Filled on the first execute from the context's current stream properties, or with an empty
    * map if the context has none, so it is non-null afterwards until cleanForReuse clears it.
    */
   private Map mParentStreamProperties = null;
   /**
    * Saved before the body runs and put back in the inner finally, so a caller sharing this field
    * gets its own key back.
    */
   protected String pz_CurrentRuleKey;
   private IControlRuntimeUtilities controlRuntimeUtilities = null;

   public ra_stream_rowindex_c36f4bb3cfd2d8919588447a8b74f0dc(PegaAPI aContext) {
      // Fresh and reused instances go through the same setup; tools must be assigned here before
      // the next line reads it.
      this.cleanForReuse(aContext);
      this.controlRuntimeUtilities = this.tools.getControlUtilities();
   }

   public boolean isAllowedInWeb() {
      return true;
   }

   private static String pxUniqueStreamHash = "596edf983a3a54d40916190fae556ec5047d9978";
   private boolean pxIsNonTemplateStream = false;
   /**
    * Reset to zero at the start of every execute.
    */
   private char previousTemplatingStatus = 0;

   public void execute() {
      this.previousTemplatingStatus = 0;
      this.pzAuto.beginStream(this.pega);
      this.initRequiredPages();
      // Built from the servlet, request and response bound in cleanForReuse; it is released in the
      // outer finally on every path.
      this.pageContext = this.pega.getJSPFactory().getPageContext(this.mHttpServlet, this.request, this.mStreamResponse, null, true, 0, true);
      this.application = this.pageContext.getServletContext();
      this.out = this.pageContext.getOut();
      this.session = this.pageContext.getSession();
      this.mStreamResponse.setContentType("text/html;charset=UTF-8");

      try {
         try {
            // The key, base class and property definitions saved here are restored in the inner
            // finally whether or not the body throws.
            String prevRuleKey_1 = this.pz_CurrentRuleKey;
            this.pz_CurrentRuleKey = "RULE-HTML-PARAGRAPH PEGAAES-DATA-TOPOFFENDERS-URGENCY ROWINDEX #20210617T022301.824 GMT";
            String prevClass_1 = this.mStreamResponse.getJspBaseClass();
            this.mStreamResponse.setJspBaseClass("Rule-HTML-Paragraph");
            Map prevPropDefs_1 = this.mStreamResponse.getPropertyDefinitions();
            this.mStreamResponse.setPropertyDefinitions(oPropDefinitions_1);
            // For example, if the context returns null on the first call, the field becomes the
            // empty map and later calls skip this block entirely.
            if (this.mParentStreamProperties == null) {
               this.mParentStreamProperties = this.pega.getStreamProperties();
               if (this.mParentStreamProperties == null) {
                  this.mParentStreamProperties = Collections.EMPTY_MAP;
               }
            }

            // The context's stream properties are replaced with this rule's static map and are not
            // put back in this method.
            this.pega.setStreamProperties(oStreamProperties_1);

            try {
               // The body runs only when the prolog returns true and the call is not dispatched
               // elsewhere; otherwise nothing is appended, but the epilog still runs.
               if (this.pega.streamProlog(oTraceInfo_0) && !this.pzDispatchToInvokedMethod()) {
                  this.performStream_1();
               }
            } catch (Throwable thr) {
               oLog.error(this.pzAuto.getException().getSectionMsg(), thr);
               // The original throwable is kept as the cause, and its message is appended to the
               // section message.
               throw new PRRuntimeException(this.pzAuto.getException().getSectionMsg() + " : " + thr.getMessage(), thr);
            } finally {
               this.mStreamResponse.setPropertyDefinitions(prevPropDefs_1);
               this.mStreamResponse.setJspBaseClass(prevClass_1);
               this.pz_CurrentRuleKey = prevRuleKey_1;
               // Passes false to the epilog on both success and failure.
               this.pega.streamEpilog(oTraceInfo_0, false);
            }
         } catch (Throwable ex) {
            // Any failure, including the wrapped exception from above, goes to handleError instead
            // of propagating; the outer finally still runs after this return.
            this.handleError(ex);
            return;
         }
      } finally {
         this.pzAuto.finishStream();
         if (this.pega.getJSPFactory() != null) {
            this.pega.getJSPFactory().releasePageContext(this.pageContext);
         }

         // The request is handed back on every path, including after handleError.
         this.pega.returnHTTPServletRequest(this.request);
      }

   }

   public void fuaInit() {
   }

   public void fuaDestroy() {
   }

   /**
    * getUsedRules returns this shared static array itself, not a copy.
    */
   private static final String[] oDependencies = new String[]{"Rule-Obj-Activity:PZASSEMBLEPREPROCESS", "Rule-HTML-Paragraph:ROWINDEX"};

   public String[] getUsedRules() {
      return oDependencies;
   }

   private static final DependentRuleInfo[] oDependentRuleInfos = new DependentRuleInfo[]{new DependentRuleInfo("PZASSEMBLEPREPROCESS", "Rule-Obj-Activity", "RULE-OBJ-HTML", true, "Rule-HTML-Paragraph", "Pega-UIEngine", "08-01-01", "RULE-OBJ-ACTIVITY RULE-OBJ-HTML PZASSEMBLEPREPROCESS #20180713T133312.569 GMT", "!PZASSEMBLEPREPROCESS", true, false, "ABSOLUTE_IS_NOT_PRIMARY", 1), new DependentRuleInfo("ROWINDEX", "Rule-HTML-Paragraph", "PEGAAES-DATA-TOPOFFENDERS-URGENCY", false, "", "PegaAES", "09-01-01", "RULE-HTML-PARAGRAPH PEGAAES-DATA-TOPOFFENDERS-URGENCY ROWINDEX #20210617T022301.824 GMT", "!ROWINDEX", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE", 1484258394)};

   public DependentRuleInfo[] getDependentRuleInfos() {
      return oDependentRuleInfos;
   }

   public static String getFUAContentHash() {
      return "9f96957056adcea8fcd17bd192727e40";
   }

   public String getDefinitionAppliesToClass() {
      return "PegaAES-Data-TopOffenders-Urgency";
   }

   public String getAspect() {
      return "Stream";
   }

   // In preview mode every condition holds; otherwise the property must equal the given value.
   private boolean when_1(String aParam1, String aParam2) throws Throwable {
      return (this.pega.isPreviewMode() || this.areValsEqual(this.getPropertyVal(this.tools, aParam1), aParam2)) ? true : false;
   }

   /**
    * Each label is tested independently. Outside preview mode at most one block is written,
    * because the labels differ, while preview mode writes all eight. A newline follows every test
    * and the closing div is always appended. Example: with .pyLabel "Exceptions", the output is
    * four newlines, the exceptions block, then three newlines and "\n</div>".
    */
   private void performStream_1() throws Throwable {
      if (this.when_1(".pyLabel", "Alarms")) {
         this.tools.appendString("<div class=\"custom_alarms\"><span class=\"welcome_getting_started\"><a href=\"#\"><i class=\"pi pi-gear custom_icon_alarms\"></i></a></span>");
      }

      this.tools.appendString("\n");
      if (this.when_1(".pyLabel", "Database")) {
         this.tools.appendString("<div class=\"custom_database\"><span class=\"welcome_getting_started\"><a href=\"#\">&nbsp;<i class=\"pi pi-disc-stack custom_icon_database\">&nbsp;</i></a></span>");
      }

      this.tools.appendString("\n");
      if (this.when_1(".pyLabel", "Connectors")) {
         this.tools.appendString("<div class=\"custom_connectors\"><span class=\"welcome_getting_started\"><a href=\"#\">&nbsp;<i class=\"pi pi-plug custom_icon_connectors\">&nbsp;</i></a></span>");
      }

      this.tools.appendString("\n");
      if (this.when_1(".pyLabel", "Pega Platform Tuning")) {
         this.tools.appendString("<div class=\"custom_pega_platform\"><span class=\"welcome_getting_started\"><a href=\"#\">&nbsp;<i class=\"pi pi-wrench custom_icon_pega_platform\">&nbsp;</i></a></span>");
      }

      this.tools.appendString("\n");
      if (this.when_1(".pyLabel", "Exceptions")) {
         this.tools.appendString("<div class=\"custom_exceptions\"><span class=\"welcome_getting_started\"><a href=\"#\">&nbsp;<i class=\"pi pi-times custom_icon_exceptions\">&nbsp;</i></a></span>");
      }

      this.tools.appendString("\n");
      if (this.when_1(".pyLabel", "Application Logic")) {
         this.tools.appendString("<div class=\"custom_app_logic\"><span class=\"welcome_getting_started\"><a href=\"#\">&nbsp;<i class=\"pi pi-chart-radar custom_icon_app_logic\">&nbsp;</i></a></span>");
      }

      this.tools.appendString("\n");
      if (this.when_1(".pyLabel", "Decisioning")) {
         this.tools.appendString("<div class=\"custom_decisioning\"><span class=\"welcome_getting_started\"><a href=\"#\">&nbsp;<i class=\"pi pi-sextant custom_icon_decisioning\">&nbsp;</i></a></span>");
      }

      this.tools.appendString("\n");
      if (this.when_1(".pyLabel", "Custom Cases")) {
         // Unlike the other seven blocks, this one draws its icon from an image file instead of an
         // icon element.
         this.tools.appendString("<div class=\"custom_customalerts\"><span class=\"welcome_getting_started\"><img src=\"webwb/Custom.svg\" class=\"custom_icon_customalerts\" ></span>");
      }

      this.tools.appendString("\n</div>");
   }

   /**
    * Null is installed as the response's property definitions while the body runs.
    */
   private static final Map oPropDefinitions_1 = null;
   private static final Map oStreamProperties_1 = new HashMap();
   private static final RuleTraceInfo oTraceInfo_0;

   public RuleTraceInfo getTraceInfoForUnqualifiedVersion() {
      return oTraceInfo_0;
   }

   public static String[] getRuleSetForUnqualifiedVersion() {
      // Builds a new two-element array on each call from the trace info's rule set name and
      // version.
      return new String[]{oTraceInfo_0.getRuleSetName(), oTraceInfo_0.getRuleSetVersion()};
   }

   public void cleanForReuse(PegaAPI aContext) {
      // Both casts apply to the same object, so a non-null context must implement both types or a
      // ClassCastException follows; a null context passes the casts.
      this.tools = (StreamBuilderToolKit)aContext;
      this.pega = (PegaStreamAPI)aContext;
      if (this.pega != null) {
         this.pzAuto = this.pega.getAutoStreamRuntime();
      } else {
         this.pzAuto = null;
      }

      this.mParentTag = null;
      // The toolkit object also serves as the stream response.
      this.mStreamResponse = (JSPResponse)this.tools;
      // A null context leaves both servlet and request null, which execute would then pass to the
      // page context factory.
      this.mHttpServlet = aContext == null ? null : (HttpServlet)aContext.getHttpServlet();
      this.request = aContext == null ? null : (HttpServletRequest)aContext.getHttpServletRequest();
      this.mParentStreamProperties = null;
      this.pz_CurrentRuleKey = null;
      if (this.pega != null) {
         this.pega.setTrackMissingProperties("Rule-HTML-Paragraph");
      }

   }

   static {
      // Runs once at class load and fills the map installed on the context at every execute.
      oStreamProperties_1.put("pyRuleAvailable", "Yes");
      oStreamProperties_1.put("pyCircumstanceDateProp", "");
      oStreamProperties_1.put("pyCircumstanceVal", "");
      oStreamProperties_1.put("pyMethodStatus", "");
      oStreamProperties_1.put("pyClassName", "PegaAES-Data-TopOffenders-Urgency");
      oStreamProperties_1.put("pyCircumstanceProp", "");
      oStreamProperties_1.put("pzInsKey", "RULE-HTML-PARAGRAPH PEGAAES-DATA-TOPOFFENDERS-URGENCY ROWINDEX #20210617T022301.824 GMT");
      oStreamProperties_1.put("pxObjClass", "Rule-HTML-Paragraph");
      oStreamProperties_1.put("pyCircumstanceDate", "");
      oStreamProperties_1.put("pyRuleEnds", "");
      oStreamProperties_1.put("pyRuleStarts", "");
      oStreamProperties_1.put("pyJavaGenerateAPIVersion", "04-02");
      oStreamProperties_1.put("pyXMLType", "");
      oStreamProperties_1.put("pyRuleSet", "PegaAES");
      oStreamProperties_1.put("pyCorrType", "");
      oStreamProperties_1.put("pyStreamName", "RowIndex");
      oStreamProperties_1.put("pyRuleSetVersion", "09-01-01");
      // Created once and shared by the prolog, the epilog and both unqualified-version getters.
      oTraceInfo_0 = new RuleTraceInfo("RULE-HTML-PARAGRAPH PEGAAES-DATA-TOPOFFENDERS-URGENCY ROWINDEX #20210617T022301.824 GMT", "PegaAES-Data-TopOffenders-Urgency RowIndex", "PegaAES", "09-01-01", "20210617T022301.824 GMT");
   }
}
