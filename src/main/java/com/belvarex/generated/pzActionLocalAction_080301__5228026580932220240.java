/*
 * Builds the client-side "processAction" array for a local-action control, in one of two modes.
 * When a generation page is passed, it writes Java source lines through a first-use assembler, so
 * the stream-type lookup, privilege check and offline packaging run later, when that source
 * executes. Otherwise it runs the same lookups now and appends the finished array as a constant.
 * Both modes read their settings from the action page first. Two library functions are reached
 * through lazily linked call sites, and the linked sites are cached in the three slots of
 * CallSiteLinkage.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.runtime.IPackageRuntime;
import com.lanritec.belvarex.priv.runtime.PegaStreamAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.generator.IAssemblyStreamSupport;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.net.URLEncoder;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class pzActionLocalAction_080301__5228026580932220240 extends pega_uiengine_pzcontrol implements Function
{
    private static final LogHelper oLog;
    
    /**
     * Adapts the generic function entry point: it expects four arguments in the order action page,
     * navigation flag, generation page, cell page. Unboxing the flag makes a null second argument
     * throw.
     */
    public Object invoke(final Object[] aArgs) throws Exception
    {
        pzActionLocalAction08_03_01((ClipboardPage)aArgs[0], (boolean)aArgs[1], (ClipboardPage)aArgs[2], (ClipboardPage)aArgs[3]);
        return null;
    }
    
    /**
     * A non-null pyGenJava selects generation mode, and its pyFUAInstance object becomes the
     * assembler for every append. With a null pyGenJava the method works in run-time mode and the
     * assembler stays null. In both modes a navigation action gets a closing bracket after the
     * array.
     */
    public static final void pzActionLocalAction08_03_01(final ClipboardPage pgActionAPI, final boolean bIsNavigationAction, final ClipboardPage pyGenJava, final ClipboardPage cellPage) {
        final PRThread thrHandle = ThreadContainer.get();
        final PublicAPI tools = thrHandle.getPublicAPI();
        FirstUseAssembler assembler = null;
        boolean isRunTime = true;
        if (pyGenJava != null) {
            assembler = (FirstUseAssembler)pyGenJava.getObject("pyFUAInstance");
            isRunTime = false;
        }
        // When the property is absent, full-screen modal defaults to true, while screen-load,
        // template override, click-away and centring all default to false.
        final boolean modalFullScreen = (pgActionAPI.getIfPresent("pyModalFullScreen") != null) ? pgActionAPI.getBoolean("pyModalFullScreen") : true;
        final boolean isAtFirstUse = (pgActionAPI.getIfPresent("pyIsAtScreenLoad") != null) ? pgActionAPI.getBoolean("pyIsAtScreenLoad") : false;
        String loadBehaviorString = "";
        String loadUniqueId = "";
        // At screen load the stream id is cached in the "uniqueIdForLocalAction" parameter so
        // later calls reuse it. The id is wrapped in quote-plus marks so that, spliced into a
        // string literal, it becomes a concatenated expression, for example id "sid" gives
        // "+sid+".
        if (isAtFirstUse) {
            final String loadUniqueIdFromTools = (String)tools.getParamValue("uniqueIdForLocalAction");
            if (loadUniqueIdFromTools != null && !"".equals(loadUniqueIdFromTools)) {
                loadUniqueId = "\"+" + loadUniqueIdFromTools + "+\"";
            }
            else {
                final IAssemblyStreamSupport loadAssembler = (IAssemblyStreamSupport)pyGenJava.getObject("pyFUAInstance");
                loadUniqueId = loadAssembler.getUIAssembly().getStreamUniqueID();
                tools.putParamValue("uniqueIdForLocalAction", (Object)loadUniqueId);
                loadUniqueId = "\"+" + loadUniqueId + "+\"";
            }
            loadBehaviorString = "firstuse";
        }
        String animObjectStr = "";
        // The animations JSON is form-URL encoded so that its quotes and commas cannot break the
        // array built below.
        animObjectStr = animationsJsonString(pgActionAPI);
        animObjectStr = URLEncoder.encode(animObjectStr);
        final String localAction = pgActionAPI.getString("pyLocalAction");
        String modalDialog = pgActionAPI.getString("pyModalDialog");
        final String laTarget = pgActionAPI.getString("pyLATarget");
        final String className = pgActionAPI.getString("pyClass");
        final String usingPage = pgActionAPI.getString("pyUsingPage");
        String offlineUsingPage = usingPage;
        final boolean overrideTemplate = (pgActionAPI.getIfPresent("pyOverrideTemplate") != null) ? pgActionAPI.getBoolean("pyOverrideTemplate") : false;
        final String strTemplateName = overrideTemplate ? pgActionAPI.getString("pyCustomTemplateName") : "";
        String strTemplateNameOff = strTemplateName;
        // The offline packaging template falls back to "pyModalTemplate" when there is no custom
        // template name. strTemplateName itself is left empty for the client array.
        strTemplateNameOff = ((strTemplateNameOff != null && !"".equals(strTemplateNameOff)) ? strTemplateNameOff : "pyModalTemplate");
        String formatStyle = "";
        final boolean disableClikaway = (pgActionAPI.getIfPresent("pyDisableOverlayClickAway") != null) ? pgActionAPI.getBoolean("pyDisableOverlayClickAway") : false;
        final boolean isCenterOverlay = (pgActionAPI.getIfPresent("pyShowOverlayInCenter") != null) ? pgActionAPI.getBoolean("pyShowOverlayInCenter") : false;
        // Overlay targets turn pyFormatOther into a class name: trimmed, spaces changed to
        // underscores, lowercased and prefixed. For example " Wide Panel" becomes
        // "pz-po-c-wide_panel". An empty value or "standard" gives no style.
        if ("overlay".equals(laTarget)) {
            if (pgActionAPI.getIfPresent("pyFormatOther") != null) {
                formatStyle = pgActionAPI.getString("pyFormatOther").trim().replaceAll(" ", "_").toLowerCase();
                if (!"".equals(formatStyle) && !"standard".equals(formatStyle)) {
                    formatStyle = "pz-po-c-" + formatStyle;
                }
                else {
                    formatStyle = "";
                }
            }
        }
        else if (pgActionAPI.getIfPresent("pyFormat") != null) {
            final String formatName = pgActionAPI.getString("pyFormat");
            if ("Other".equals(formatName) && pgActionAPI.getIfPresent("pyFormatOther") != null) {
                formatStyle = pgActionAPI.getString("pyFormatOther").trim();
                if (!"".equals(formatStyle)) {
                    formatStyle = formatStyle.replaceAll(" ", "_").toLowerCase() + "_modal";
                }
            }
        }
        // A non-empty local-action target replaces pyModalDialog, and this decides both the second
        // array entry and the template that gets packaged.
        if (laTarget != null && !"".equals(laTarget)) {
            modalDialog = laTarget;
        }
        // The emitted code is wrapped in braces so that generated locals such as keyMap and
        // streamType stay scoped to this block.
        if (!isRunTime) {
            pzActionAppendln("{", assembler, false, false);
            pzActionAppendln("StringMap keyMap = new HashStringMap();", assembler, true, false);
            pzActionAppendln("keyMap.putString(\"pxObjClass\", \"Rule-Obj-FlowAction\");", assembler, false, false);
            pzActionAppendln("keyMap.putString(\"pyActionName\", \"" + localAction + "\");", assembler, false, false);
            pzActionAppendln("String strLAClassName = \"\";", assembler, false, false);
            pzActionAppendln("String offlineUsingPage = \"" + usingPage + "\";", assembler, false, false);
            // With a using page set, the class name is fixed into the generated source now.
            // Without one, the generated code reads the class and page reference from the step
            // page when it runs.
            if (usingPage.trim().length() > 0) {
                pzActionAppendln("strLAClassName = \"" + className + "\";", assembler, false, false);
            }
            else {
                pzActionAppendln("strLAClassName = tools.getStepPage().getString(\"pxObjClass\");", assembler, false, false);
                pzActionAppendln("offlineUsingPage = tools.getStepPage().getReference();", assembler, false, false);
            }
            pzActionAppendln("keyMap.putString(\"pyClassName\", strLAClassName);", assembler, false, false);
            pzActionAppendln("ParameterPage newParamsPage = new ParameterPage();", assembler, false, false);
            pzActionAppendln("newParamsPage.putString(\"pyFlowActionPurpose\", \"GETSTREAMTYPE\");", assembler, false, false);
            // The generated code calls doAction twice on the same parameter page: first with
            // purpose GETSTREAMTYPE to read StreamType, then with CHECKSECURITY against the
            // primary page to read CheckSecurityRetVal. Failures are only logged.
            pzActionAppendln("try { tools.doAction(keyMap, tools.getStepPage(), newParamsPage); } catch(Exception e) { oLog.error(e.getMessage()); }", assembler, false, false);
            pzActionAppendln("String streamType = newParamsPage.getString(\"StreamType\");", assembler, false, false);
            pzActionAppendln("newParamsPage.putString(\"pyFlowActionPurpose\", \"CHECKSECURITY\");", assembler, false, false);
            pzActionAppendln("try { tools.doAction(keyMap, tools.getPrimaryPage(), newParamsPage); } catch(Exception e) { oLog.error(e.getMessage()); }", assembler, false, false);
            pzActionAppendln("String bHasPrivilege = newParamsPage.getString(\"CheckSecurityRetVal\");", assembler, false, false);
            // Offline packaging is decided when the generated code runs, not now. The choice of
            // template between overlay and the offline template is fixed now from modalDialog.
            pzActionAppendln("if(pega_uiengine_offlinesupport.pzIsForOfflineTemplate()){", assembler, false, false);
            pzActionAppendln("try{", assembler, false, false);
            pzActionAppendln("pzPackageRuntime.packageLocalAction(\"" + localAction + "\", offlineUsingPage , strLAClassName);", assembler, false, false);
            if ("overlay".equalsIgnoreCase(modalDialog)) {
                pzActionAppendln("pzPackageRuntime.packageSection(\"pyOverlayTemplate\", offlineUsingPage, strLAClassName, true);", assembler, false, false);
            }
            else {
                pzActionAppendln("pzPackageRuntime.packageSection(\"" + strTemplateNameOff + "\", offlineUsingPage , strLAClassName, true);", assembler, false, false);
            }
            pzActionAppendln("}catch(Exception e1){oLog.error(\"Error generating local action package - \" + e1.getMessage());}", assembler, false, true);
            // Host-section packaging is emitted inside the same offline-only block, just before
            // that block is closed.
            pzPackageHostSection(cellPage, assembler);
            pzActionAppendln("}", assembler, false, false);
            pzActionAppendln("if(streamType.equals(\"\")) { streamType = \"Rule-Obj-FlowAction\"; }", assembler, false, false);
            pzActionAppendln("String usingPage = \"" + usingPage + "\";", assembler, false, false);
            pzActionAppendln("if((\"\").equals(usingPage)) { usingPage = tools.getStepPage().getReference(); }", assembler, false, false);
            pzActionAppendln("if(\"true\".equals(bHasPrivilege )) {", assembler, false, false);
            // Values known now are inlined as literals, while streamType and strLAClassName are
            // spliced in as generated-code expressions. The array holds fifteen entries, with the
            // class name repeated in entries ten and eleven.
            pzActionAppendln("tools.appendString(\"[\\\"processAction\\\", [\\\"" + localAction + "\\\",\\\"" + modalDialog + "\\\",\\\":event\\\",\\\"" + usingPage + "\\\",\\\"\"+streamType+\"\\\",\\\"" + formatStyle + "\\\",\\\"" + strTemplateName + "\\\",\\\"" + animObjectStr + "\\\",\\\"" + modalFullScreen + "\\\",\\\"\"+strLAClassName+\"\\\",\\\"\"+strLAClassName+\"\\\",\\\"" + disableClikaway + "\\\",\\\"" + isCenterOverlay + "\\\",\\\"" + loadBehaviorString + "\\\",\\\"" + loadUniqueId + "\\\"]\");", assembler, true, false);
            pzActionAppendln("} else {", assembler, false, true);
            // The authorization message is localized during generation, so the generated code
            // appends fixed text.
            pzActionAppendln("tools.appendString(\"[\\\"processAction\\\", [\\\"" + tools.getLocalizedTextForString("pyMessageLabel", "pzFlowActionAuthorization") + "\\\"]\");", assembler, true, false);
            pzActionAppendln("}", assembler, false, true);
            pzActionAppendln("}", assembler, false, true);
        }
        else {
            // Run-time mode: the same decisions are made directly, and the result is appended as
            // one constant string.
            String streamType = "";
            String bHasPrivilege = "";
            String strLAClassName = "";
            // Non-navigation actions look up the flow action by name and class. StreamType must be
            // read before the purpose on the shared parameter page is switched to CHECKSECURITY.
            if (!bIsNavigationAction) {
                final StringMap keyMap2 = new HashStringMap();
                keyMap2.putString("pxObjClass", "Rule-Obj-FlowAction");
                keyMap2.putString("pyActionName", localAction);
                if (usingPage.trim().length() > 0) {
                    strLAClassName = className;
                }
                else {
                    // With no using page, both the class name and the page used for offline
                    // packaging come from the current step page.
                    strLAClassName = tools.getStepPage().getString("pxObjClass");
                    offlineUsingPage = tools.getStepPage().getReference();
                }
                keyMap2.putString("pyClassName", strLAClassName);
                final ParameterPage newParamsPage2 = new ParameterPage();
                newParamsPage2.putString("pyFlowActionPurpose", "GETSTREAMTYPE");
                try {
                    tools.doAction((StringMap)keyMap2, tools.getStepPage(), newParamsPage2);
                }
                catch (Exception e) {
                    oLog.error(e.getMessage());
                }
                streamType = newParamsPage2.getString("StreamType");
                newParamsPage2.putString("pyFlowActionPurpose", "CHECKSECURITY");
                try {
                    tools.doAction((StringMap)keyMap2, tools.getPrimaryPage(), newParamsPage2);
                }
                catch (Exception e) {
                    oLog.error(e.getMessage());
                }
                bHasPrivilege = newParamsPage2.getString("CheckSecurityRetVal");
                // An empty stream type falls back to "Rule-Obj-FlowAction", the same default the
                // generated code applies.
                if (streamType.equals("")) {
                    streamType = "Rule-Obj-FlowAction";
                }
            }
            else {
                // Navigation actions skip both lookups: privilege is taken as granted, and stream
                // type, class and format style come from the action page. The format style
                // replaces the one derived above.
                bHasPrivilege = "true";
                streamType = pgActionAPI.getString("pyStreamType");
                formatStyle = pgActionAPI.getString("pyFormatStyle");
                strLAClassName = pgActionAPI.getString("pyClassName");
                if (isForOfflineTemplate()) {
                    if (usingPage.trim().length() > 0) {
                        offlineUsingPage = usingPage;
                    }
                    else {
                        offlineUsingPage = tools.getStepPage().getReference();
                    }
                    // Packaging here goes through the package runtime obtained by casting the
                    // public API to the stream API. That is the object the generated code refers
                    // to as pzPackageRuntime.
                    final PegaStreamAPI pega = (PegaStreamAPI)tools;
                    final IPackageRuntime pzPackageRuntime = pega.getPackageRuntime();
                    pzPackageRuntime.packageLocalAction(localAction, offlineUsingPage, strLAClassName);
                    if ("overlay".equalsIgnoreCase(modalDialog)) {
                        pzPackageRuntime.packageSection("pyOverlayTemplate", offlineUsingPage, strLAClassName, true);
                    }
                    else {
                        pzPackageRuntime.packageSection(strTemplateNameOff, offlineUsingPage, strLAClassName, true);
                    }
                }
            }
            // Only the exact string "true" grants access. Any other value, including null, appends
            // the localized authorization message in place of the action array.
            if ("true".equals(bHasPrivilege)) {
                pzActionAppendConstant("[\"processAction\", [\"" + localAction + "\",\"" + modalDialog + "\",\":event\",\"" + usingPage + "\",\"" + streamType + "\",\"" + formatStyle + "\",\"" + strTemplateName + "\",\"" + animObjectStr + "\",\"" + modalFullScreen + "\",\"" + strLAClassName + "\",\"" + strLAClassName + "\",\"" + disableClikaway + "\",\"" + isCenterOverlay + "\",\"" + loadBehaviorString + "\",\"" + loadUniqueId + "\"]", assembler);
            }
            else {
                pzActionAppendConstant("[\"processAction\", [\"" + tools.getLocalizedTextForString("pyMessageLabel", "pzFlowActionAuthorization") + "\"]", assembler);
            }
        }
        // The closing bracket for navigation actions is appended in both modes, after the array.
        if (bIsNavigationAction) {
            pzActionAppendConstant("]", assembler);
        }
    }
    
    /**
     * Metadata returned as is. Entries 2 and 4 are also read by getRuleSetForUnqualifiedVersion.
     */
    private static final String[] pzMetadataString = { "pzActionLocalAction", "RULE-UTILITY-FUNCTION PZCONTROL PZACTIONLOCALACTION--(CLIPBOARDP735454E5CE9DE0AF1D25BFD33036C12C #20190423T162450.172 GMT", "08-03-01", "20190423T162450.172 GMT", "Pega-UIEngine", "Final" };
    
    /**
     * Returns the shared static array itself, so a caller that writes to it changes what every
     * later caller sees.
     */
    public final String[] pzGetMetaData() {
        return pzActionLocalAction_080301__5228026580932220240.pzMetadataString;
    }
    
    /**
     * Builds a new two-element array each call, holding metadata entry 4 first and entry 2 second.
     */
    public static String[] getRuleSetForUnqualifiedVersion() {
        return new String[] { pzActionLocalAction_080301__5228026580932220240.pzMetadataString[4], pzActionLocalAction_080301__5228026580932220240.pzMetadataString[2] };
    }
    
    // Lazily links and invokes pega_uiengine_uiengine.pzGetAnimationsJSONString through the library call linker.
    private static String animationsJsonString(final ClipboardPage page) {
        // Slot 0 is linked on first use. If two threads race, keep lets the first stored entry win
        // and both use it. A linkage failure is stored too, so every later call rethrows the same
        // error without retrying.
        pzActionLocalAction_080301__5228026580932220240.CallSiteLinkage linked;
        if ((linked = CallSiteLinkage.cells.get(0)) == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(linkerHandle(), MethodHandles.lookup(), "pzGetAnimationsJSONString", animationsType(), "pega_uiengine_uiengine", "pzGetAnimationsJSONString--(ClipboardPage)"), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // The cast to String is required: invokeExact matches the call-site type
            // (ClipboardPage)String exactly and throws WrongMethodTypeException otherwise.
            return (String)((CallSite)linked.get()).getTarget().invokeExact(page);
        }
        catch (Throwable thrown) {
            // Rethrows whatever the target threw, checked exceptions included, without wrapping
            // it.
            throw CallSiteLinkage.pass(thrown);
        }
    }
    
    /**
     * Slot 1 caches the static linkFunction handle that the two call sites use as their bootstrap.
     * A failed reflective lookup is converted into a LinkageError before it is cached.
     */
    private static MethodHandle linkerHandle() {
        pzActionLocalAction_080301__5228026580932220240.CallSiteLinkage linked;
        if ((linked = CallSiteLinkage.cells.get(1)) == null) {
            try {
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction", linkerType()), null);
            }
            catch (ReflectiveOperationException error2) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error2));
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }
    
    private static MethodType linkerType() {
        // Bootstrap shape: a lookup, a name, a method type and trailing arguments passed as
        // Object[], returning a CallSite.
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class);
    }
    
    private static MethodType animationsType() {
        return MethodType.methodType(String.class, ClipboardPage.class);
    }
    
    // Lazily links and invokes pega_uiengine_offlinesupport.pzIsForOfflineTemplate through the library call linker.
    private static boolean isForOfflineTemplate() {
        pzActionLocalAction_080301__5228026580932220240.CallSiteLinkage linked;
        // Slot 2 follows the same link-once, cache-error scheme as slot 0, for a call site that
        // takes no arguments and returns a boolean.
        if ((linked = CallSiteLinkage.cells.get(2)) == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(linkerHandle(), MethodHandles.lookup(), "pzIsForOfflineTemplate", noArgsBooleanType(), "pega_uiengine_offlinesupport", "pzIsForOfflineTemplate--()"), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            // The boolean cast makes the invokeExact descriptor ()boolean, which matches the type
            // checked in site.
            return (boolean)((CallSite)linked.get()).getTarget().invokeExact();
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }
    
    private static MethodType noArgsBooleanType() {
        return MethodType.methodType(Boolean.TYPE, new Class[0]);
    }
    
    static {
        // The logger is created for the parent control class, so messages from this class appear
        // under that class.
        oLog = new LogHelper((Class)pega_uiengine_pzcontrol.class);
    }
    
    // Caches each linked call site or handle, or the linkage error it produced, in a fixed slot.
    private static final class CallSiteLinkage
    {
        /**
         * Holds one entry per slot: 0 is the animations call site, 1 is the linker handle and 2 is
         * the offline-template call site. An empty slot means not linked yet.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells;
        final Object value;
        final LinkageError error;
        
        CallSiteLinkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        static CallSiteLinkage keep(final int cell, final Object value, final LinkageError error) {
            // compareAndSet installs an entry only into an empty slot. Returning the slot's
            // content, rather than the new object, gives every racing caller the one entry that
            // won.
            CallSiteLinkage.cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return CallSiteLinkage.cells.get(cell);
        }
        
        /**
         * A cached failure is thrown again on every access, so a slot that failed to link never
         * yields a value.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }
        
        /**
         * Runs the bootstrap with lookup, name, type, class name and signature, in that order. The
         * result must be a CallSite whose target type equals arguments[2], the requested type.
         * Errors pass through unchanged, and any other throwable is wrapped in
         * BootstrapMethodError.
         */
        static Object site(final MethodHandle bootstrap, final Object... arguments) {
            try {
                final Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }
        
        static Object constant(final MethodHandle bootstrap, final Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                final Object value = bootstrap.invokeWithArguments(arguments);
                return MethodHandles.identity((Class)arguments[2]).invoke(value);
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }
        
        /**
         * Prefers a LinkageError cause if one exists. Otherwise it maps IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException to the matching error, and anything else
         * to IncompatibleClassChangeError. The original cause, or the exception itself, becomes
         * the cause.
         */
        static LinkageError failure(final ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            error.initCause((thrown.getCause() == null) ? thrown : thrown.getCause());
            return error;
        }
        
        /**
         * Because the type variable is erased, the cast does not check anything and any throwable
         * leaves unwrapped. The RuntimeException return type lets callers write "throw pass(...)"
         * to satisfy the compiler.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable thrown) throws T {
            throw (T)thrown;
        }
        
        static {
            // Three slots, matching indexes 0 to 2 used by the linking methods.
            cells = new AtomicReferenceArray<CallSiteLinkage>(3);
        }
    }
}
