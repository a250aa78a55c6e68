package com.belvarex.generated.html_property;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.runtime.PegaStreamAPI;
import com.lanritec.belvarex.priv.runtime.jsp.StreamBuilderBase;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.priv.util.JSPResponse;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.FUAReusable;
import com.lanritec.belvarex.pub.runtime.FUASupport;
import com.lanritec.belvarex.pub.runtime.IControlRuntimeUtilities;
import com.lanritec.belvarex.pub.runtime.StreamBuilder;
import com.lanritec.belvarex.pub.runtime.StreamBuilderToolKit;
import com.lanritec.belvarex.pub.runtime.WebAllowable;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

//  Rule!HTML Property : pzZipFileListOnServer

public class ra_stream_pzzipfilelistonserver_bddf61135e1966f6bb542cad86d7a012 extends StreamBuilderBase implements StreamBuilder, FUASupport, FUAReusable, WebAllowable {

    // Log instance for this class
    private static final LogHelper oLog = new LogHelper("Rule_HTML_Property.pzZipFileListOnServer.Stream");

    public boolean isAllowedInWeb() {
        return true;
    }

    // -- Initialization
    //

    // Cached version of streams's parent's properties
    private Map mParentStreamProperties = null;

    // The "current rule key" that is referred to by ^Current^ (i.e. pyRuleKeys[n] where n in 1..9)
    // For this stream, it is RULE-HTML-Property.pzZipFileListOnServer.
    //
    protected String pz_CurrentRuleKey;

    private IControlRuntimeUtilities controlRuntimeUtilities = null;

    // Initializes the stream from the given context and caches the control runtime utilities.
    public ra_stream_pzzipfilelistonserver_bddf61135e1966f6bb542cad86d7a012(PegaAPI aContext) {
        cleanForReuse(aContext);
        
        controlRuntimeUtilities = this.tools.getControlUtilities();
    }


    // -- Execution
    //

    // Hash code that identifies this generated stream
    private static String pxUniqueStreamHash = "379ca291b18372daca45eea6c2420f194e1e1bc3";
    private boolean pxIsNonTemplateStream = false;

    private char previousTemplatingStatus = '\u0000';

    // Execution of "pzZipFileListOnServer" stream rule
    //
    public void execute() {
        previousTemplatingStatus = '\u0000';

        // Invokes Instrumentation Aspect for Stream
        pzAuto.beginStream(pega);

        // Retrieve any required pages from a PegaAPI based object
        initRequiredPages();

        // invocation=Direct
        pageContext = pega.getJSPFactory().getPageContext(mHttpServlet, request,
                mStreamResponse, null, true, 0,
                true);

        // Set servlet objects
        application = pageContext.getServletContext();
        out = pageContext.getOut();
        session = pageContext.getSession();

        mStreamResponse.setContentType("text/html;charset=UTF-8");

        try {


            // Preserve previously-set "current rule key", in case this stream
            // starts executing in the context of some other stream (keysets pyRuleKeys[1..9]).
            //
            String previousRuleKey = pz_CurrentRuleKey;

            // Set logical "current rule key" for this stream instance. This value must remain
            // constant for the life of the instance in all threads that it goes through
            // (because it is identical to the value of its pzInsKey property.)
            //
            pz_CurrentRuleKey = "RULE-HTML-PROPERTY PZZIPFILELISTONSERVER #20181005T183628.714 GMT";


            String previousJspBaseClass = mStreamResponse.getJspBaseClass();
            mStreamResponse.setJspBaseClass("Rule-HTML-Property");


            Map previousPropertyDefinitions = mStreamResponse.getPropertyDefinitions();
            mStreamResponse.setPropertyDefinitions( oPropDefinitions_1 );

            //Push in the property defaults
            if(mParentStreamProperties == null)
            {
                mParentStreamProperties = pega.getStreamProperties();
                if(mParentStreamProperties == null)
                {
                    mParentStreamProperties = java.util.Collections.EMPTY_MAP;
                }
            }
            pega.setStreamProperties(oStreamProperties_1);

            if (!tools.hasInputEnabled() && !tools.hasEditableEnabled()) {
                pega.setModeInput(false);
            }

            try {

                // The stream body runs only when the prolog succeeds and no invoked method was dispatched
                if (pega.streamProlog(oTraceInfo_0) && !pzDispatchToInvokedMethod()) {
                    performStream_1();
                }

            } catch (Throwable thr) {
                oLog.error(pzAuto.getException().getSectionMsg(), thr);
                throw new com.lanritec.belvarex.pub.PRRuntimeException(
                        pzAuto.getException().getSectionMsg() + " : " + thr.getMessage(), thr);
            } finally {

                mStreamResponse.setPropertyDefinitions( previousPropertyDefinitions );

                mStreamResponse.setJspBaseClass(previousJspBaseClass);

                // Restore previous "current rule key" for the executing thread
                pz_CurrentRuleKey = previousRuleKey;

                pega.streamEpilog(oTraceInfo_0, false);

            }
        } catch (Throwable ex) {
            handleError(ex);
        } finally {
            // Invokes instrumentation Aspect for Stream
            pzAuto.finishStream();

            if(pega.getJSPFactory() != null)
            {
                pega.getJSPFactory().releasePageContext(pageContext);
            }

            pega.returnHTTPServletRequest(request);
        }
    }

    // Methods necessary to support the Fast Unit Activation (FUA) feature.
    //
    public void fuaInit() {}

    public void fuaDestroy() {}

    private static final String[] oDependencies = {
            "Rule-Obj-Activity:PZASSEMBLEPREPROCESS","Rule-HTML-Property:PZZIPFILELISTONSERVER"
    };

    // Returns the class/rule names that are used by this rule
    // in "[class name]:[rule name]" format
    public String[] getUsedRules(){
        return oDependencies;
    }

    private static final com.lanritec.belvarex.priv.generator.DependentRuleInfo oDependentRuleInfos[] = {
            new com.lanritec.belvarex.priv.generator.DependentRuleInfo( "PZASSEMBLEPREPROCESS", "Rule-Obj-Activity", "RULE-", true, "Rule-HTML-Property", "Pega-RulesEngine", "08-01-01", "RULE-OBJ-ACTIVITY RULE- PZASSEMBLEPREPROCESS #20180713T132655.315 GMT","!PZASSEMBLEPREPROCESS",true,false,"ABSOLUTE_IS_NOT_PRIMARY",1),
            new com.lanritec.belvarex.priv.generator.DependentRuleInfo( "PZZIPFILELISTONSERVER", "Rule-HTML-Property", "", false, "", "Pega-UpdateManager", "08-02-01", "RULE-HTML-PROPERTY PZZIPFILELISTONSERVER #20181005T183628.714 GMT","PZZIPFILELISTONSERVER",true,false,"ABSOLUTE_CLASSLESS",-975699552)
    };

    // Returns information about dependencies that were found during generation
    public com.lanritec.belvarex.priv.generator.DependentRuleInfo[] getDependentRuleInfos(){
        return oDependentRuleInfos;
    }

    public static String getFUAContentHash() { return "1b733685c041edd9920032c27fde30c3"; }

    public String getDefinitionAppliesToClass(){
        return "";
    }
    public String getAspect(){
        return "Stream";
    }

    private void performStream_1() throws java.lang.Throwable
    {
        tools.appendString("<script> function SelectedZip() { var objSelect = document.all(\"cmbListOfFiles\"); if (objSelect.length > 0) { var nIdx = objSelect.selectedIndex; if (nIdx < 0) { } else{ strFileName = objSelect.options[nIdx].value; if (strFileName.search(/.zip/i) > 0) { } else { alert(\"Selected file is not a zip\"); return false; } } } if(strFileName != \"\"){ ");

        String structuredParams_0 = "pyActivity=PegaAccel-Management-UpdateManager-Installer.pzCheckIfZipExists&pzUploadOption=N&pzPrimaryPageName=" + tools.getPrimaryPage().getName();

        // SendHiddenNamedParameter
        String encryptedAction_58002 = encryptUrlAction(tools, "Thread", structuredParams_0);

        tools.appendString( " var encryptedAction = \"");

        out.print(encryptedAction_58002);
        tools.appendString( "\"; var strUrl = requestURI + \"?\" + encryptedAction + \"&pyZipFileName=\" + strFileName; var strResponse = httpRequestAsynch(strUrl, null, 50, 100); } } </script> <table style=\"width: 60%\" align=\"left\" cellpadding=\"0\" cellspacing=\"0\" id=\"SelectZipFile\"> <tr> <td nowrap style=\"width: 50%\" align=\"left\">Select a Zip File on the Server:</td> </tr> <tr> <td style=\"width: 50%\" nowrap class=\"LabelBoldStyle\" align=\"center\"> <select size=\"10\" id=\"cmbListOfFiles\" name=\"cmbListOfFiles\" onclick=\"SelectedZip()\" style=\"width: 405px; height: 175px;\"> ");

        char sep = '/';

        ClipboardPage prPage = tools.getPrimaryPage();
        String strZipFileRelPath = prPage.getProperty("pzInstallerData").getPageValue().getString("pzDLRelPath");
        if(strZipFileRelPath.length()>1 && strZipFileRelPath.charAt(0)==sep)
        {
            // Trim pzDLRelPath of path separator at begining and end
            strZipFileRelPath = strZipFileRelPath.substring(1);
        }
        if(strZipFileRelPath.length()>1 && strZipFileRelPath.charAt(strZipFileRelPath.length()-1)==sep)
        {
            strZipFileRelPath = strZipFileRelPath.substring(0, strZipFileRelPath.length() -1);
        }

        String zeusMovePathName = (strZipFileRelPath.length()>1)?tools.findPage("pxProcess").getProperty("pxTempPath").getStringValue()+'/'+strZipFileRelPath+'/':tools.findPage("pxProcess").getString("pxServiceExportPath");
        com.lanritec.belvarex.pub.util.PRFile mainDirectory = new com.lanritec.belvarex.pub.util.PRFile(zeusMovePathName);

        if (mainDirectory.isDirectory()) {

            int i;

            // List the non-empty "dl-*.zip" files of the directory as options
            String myZipFiles[] = mainDirectory.list();
            for(i=0; i<myZipFiles.length; i++) {

                if(myZipFiles[i].toLowerCase().endsWith(".zip") && myZipFiles[i].toLowerCase().startsWith("dl-"))
                {
                    com.lanritec.belvarex.pub.util.PRFile zipFile = new com.lanritec.belvarex.pub.util.PRFile(zeusMovePathName+sep+myZipFiles[i]);
                    if(zipFile.isFile() && zipFile.length() > 0){
                        tools.appendString("<option  value  ='" + myZipFiles[i] +"'>" + myZipFiles[i] + "</option>");
                    }
                }
            }
        }

        tools.appendString(" </select> </td> </tr> </table>");
    }
    private static final Map oPropDefinitions_1 = null;


    private static final Map oStreamProperties_1 = new HashMap();

    static {
        // Initialize Properties
        oStreamProperties_1.put("pyRuleAvailable", "Final");
        oStreamProperties_1.put("pyCircumstanceDateProp", "");
        oStreamProperties_1.put("pyCircumstanceVal", "");
        oStreamProperties_1.put("pyMethodStatus", "Internal");
        oStreamProperties_1.put("pyClassName", "");
        oStreamProperties_1.put("pyCircumstanceProp", "");
        oStreamProperties_1.put("pzInsKey", "RULE-HTML-PROPERTY PZZIPFILELISTONSERVER #20181005T183628.714 GMT");
        oStreamProperties_1.put("pxObjClass", "Rule-HTML-Property");
        oStreamProperties_1.put("pyCircumstanceDate", "");
        oStreamProperties_1.put("pyRuleEnds", "");
        oStreamProperties_1.put("pyRuleStarts", "");
        oStreamProperties_1.put("pyJavaGenerateAPIVersion", "04-02");
        oStreamProperties_1.put("pyXMLType", "");
        oStreamProperties_1.put("pyRuleSet", "Pega-UpdateManager");
        oStreamProperties_1.put("pyCorrType", "");
        oStreamProperties_1.put("pyStreamName", "pzZipFileListOnServer");
        oStreamProperties_1.put("pyRuleSetVersion", "08-02-01");

    };
    private static final RuleTraceInfo oTraceInfo_0 = new RuleTraceInfo("RULE-HTML-PROPERTY PZZIPFILELISTONSERVER #20181005T183628.714 GMT", "pzZipFileListOnServer", "Pega-UpdateManager", "08-02-01", "20181005T183628.714 GMT");


    public RuleTraceInfo getTraceInfoForUnqualifiedVersion(){
        return oTraceInfo_0;
    }

    public static String[] getRuleSetForUnqualifiedVersion() {
        String[] result = new String[2];
        result[0] = oTraceInfo_0.getRuleSetName();
        result[1] = oTraceInfo_0.getRuleSetVersion();
        return result;
    }

    /**
     * Sets the objects from the PegaAPI, so that when this is reused,
     * all underlying objects are also reset.
     *
     * @param aContext The PEGA Context object
     */
    public void cleanForReuse(PegaAPI aContext) {
        this.tools   = (StreamBuilderToolKit) aContext;
        this.pega    = (PegaStreamAPI) aContext;

        if (pega != null) {
            this.pzAuto  = pega.getAutoStreamRuntime();
        } else {
            this.pzAuto  = null;
        }

        this.mParentTag         = null;
        this.mStreamResponse    = (JSPResponse) aContext;

        this.mHttpServlet   = (aContext == null ? null : (HttpServlet     )aContext.getHttpServlet());
        this.request        = (aContext == null ? null : (HttpServletRequest)aContext.getHttpServletRequest());

        this.mParentStreamProperties = null;
        this.pz_CurrentRuleKey = null;

        if (pega!=null)
            pega.setTrackMissingProperties("Rule-HTML-Property");

    }

    private static String encryptUrlAction(
            com.lanritec.belvarex.pub.runtime.PublicAPI api,
            String a0,
            String a1) {
        // CallSite, lazily linked and cached in cell 0
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.site(
                                Linkage.linkageHandle(),
                                java.lang.invoke.MethodHandles.lookup(), // caller
                                "pzEncryptURLActionString",           // invokedName
                                Linkage.encryptType(),                   // invokedType
                                "pega_rules_utilities",               // library
                                "pzEncryptURLActionString--(PublicAPI,String,String)"), // helpers
                        null);
            } catch (LinkageError e) {
                linked = Linkage.keep(0, null, e);
            }
        }

        try {
            return (String)
                    ((java.lang.invoke.CallSite) linked.get())
                            .getTarget()
                            .invokeExact(api, a0, a1);
        } catch (Throwable object) {
            throw Linkage.pass(object); // rethrow Throwable
        }
    }

    private static final class Linkage {

        static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(2); // 0 - site, 1 - handle

        final Object value; // Either resolved CallSite or resolved MethodHandle
        final LinkageError error; // Error raised while resolving, if any

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        // Stores the result in the cell unless one is already there, and returns the stored one
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(
                    cell,
                    null,
                    new Linkage(value, error));
            return cells.get(cell);
        }

        // Returns the resolved value or rethrows the resolution error
        Object get() {
            if (null != error) {
                throw error;
            }
            return value;
        }

        /**
         * Site resolution
         */
        static Object site(java.lang.invoke.MethodHandle mh, Object... params) {
            try {
                final Object object = mh.invokeWithArguments(params);
                if (!(object instanceof java.lang.invoke.CallSite)) {
                    throw new ClassCastException();
                }
                if (!((java.lang.invoke.CallSite) object).getTarget().type().equals(params[2])) {
                    throw new WrongMethodTypeException();
                }
                return object;
            } catch (Error object) {
                throw object; // rethrow Error
            } catch (Throwable object) {
                throw new BootstrapMethodError(object);
            }
        }

        /**
         * Constant resolution
         */
        static Object constant(java.lang.invoke.MethodHandle mh, Object... params) {
            try {
                if (mh.type().parameterCount() < 2 || mh.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return java.lang.invoke.MethodHandles.identity((Class<?>) params[2]).invoke(mh.invokeWithArguments(params));
            } catch (Error object) {
                throw object; // rethrow Error
            } catch (Throwable object) {
                throw new BootstrapMethodError(object);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError err = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                err = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                err = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                err = new NoSuchFieldError(e.getMessage());
            }
            err.initCause(e.getCause() == null ? e : e.getCause());
            return err;
        }

        static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
            throw (T) e; // rethrow Throwable
        }

        private static MethodHandle linkageHandle() {
            Linkage handle = Linkage.cells.get(1);
            if (handle == null) {
                try {
                    handle = Linkage.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(
                            com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler.class,
                            "linkFunction",
                            Linkage.linkageType()),
                            null);
                } catch (ReflectiveOperationException e) {
                    handle = Linkage.keep(1, null, Linkage.failure(e));
                } catch (LinkageError e) {
                    handle = Linkage.keep(1, null, e);
                }
            }
            return (java.lang.invoke.MethodHandle) handle.get();
        }

        private static MethodType linkageType() {
            final Class<?>[] res = new Class<?>[4];
            res[0] = java.lang.invoke.MethodHandles.Lookup.class;
            res[1] = String.class;
            res[2] = MethodType.class;
            res[3] = Object[].class;
            return MethodType.methodType(java.lang.invoke.CallSite.class, res);
        }

        private static MethodType encryptType() {
            final Class<?>[] res = new Class<?>[3];
            res[0] = com.lanritec.belvarex.pub.runtime.PublicAPI.class;
            res[1] = String.class;
            res[2] = String.class;
            return MethodType.methodType(String.class, res);
        }
    }

}
