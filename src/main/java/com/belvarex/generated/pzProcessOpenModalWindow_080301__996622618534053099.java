/*
 * Generates, as source text for the assembler's support buffer, code that prepares the page named
 * by pageName to open a modal window or overlay. Settings read from nodePage now are written into
 * that text as string literals. The emitted code runs a flow action three times on one shared
 * parameter page, for stream type, security check and label, and then copies those results onto
 * the page. Each emitted snippet uses variables declared by earlier snippets, so the order of the
 * addToSupport calls must be kept. The animation JSON comes from a library call that is linked
 * once and then cached.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.runtime.Function;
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


public class pzProcessOpenModalWindow_080301__996622618534053099 extends pega_uiengine_navigationfua implements Function{
private static final LogHelper oLog = new LogHelper(pega_uiengine_navigationfua.class);

/**
 * Unpacks the three positional arguments, node page, assembler and page name, casting each; a
 * wrong type fails with ClassCastException. It always returns null.
 */
@Override
public Object invoke(Object[] aArgs)
  throws Exception
{
  pzProcessOpenModalWindow08_03_01((ClipboardPage)aArgs[0], (FirstUseAssembler)aArgs[1], (String)aArgs[2]);
  return null;
}

public static final void pzProcessOpenModalWindow08_03_01(final ClipboardPage nodePage, FirstUseAssembler fua, String pageName)
{

// Records this function's own rule keys with the assembler before any code is generated.
StringMap instanceKeys = new HashStringMap();
instanceKeys.putString("pxObjClass", "Rule-Utility-Function");
instanceKeys.putString("pyLibraryName", "NavigationFUA");
instanceKeys.putString("pyFunctionName", "pzProcessOpenModalWindow");

fua.noteInstanceUsed(instanceKeys); 

// A missing pyModalFullScreen means full screen, so the default is true, while the two flags below
// default to the text "false".
boolean modalFullScreen =  (nodePage.getIfPresent("pyModalFullScreen") != null) ? nodePage.getBoolean("pyModalFullScreen") : true;
String animIn = "anim-null";
String animOut = "anim-null";
String localAction = nodePage.getString("pyLocalAction");
String modalDialog = nodePage.getString("pyModalDialog");
String latarget = nodePage.getString("pyLATarget");
String  className = nodePage.getString("pyClass");
String  usingPage = nodePage.getString("pyUsingPage");
String disableOverlayClickAway = (nodePage.getIfPresent("pyDisableOverlayClickAway") != null) ? nodePage.getString("pyDisableOverlayClickAway") : "false";
String showOverlayInCenter = (nodePage.getIfPresent("pyShowOverlayInCenter") != null) ? nodePage.getString("pyShowOverlayInCenter") : "false";


//Format
String formatStyle = "";
// The custom template name is read only when pyOverrideTemplate is present and true; otherwise it
// is the empty string.
boolean overrideTemplate = (nodePage.getIfPresent("pyOverrideTemplate") != null) ? nodePage.getBoolean("pyOverrideTemplate") : false;
String strTemplateName = overrideTemplate ? nodePage.getString("pyCustomTemplateName") : "";
// Overlay format names become a class with the prefix "pz-po-c-". For example " Large Panel "
// becomes "large_panel" and then "pz-po-c-large_panel", while "Standard" or a blank value gives
// "".
if ("overlay".equals(latarget)) {
    if (nodePage.getIfPresent("pyFormatOther") != null) {
        formatStyle = nodePage.getString("pyFormatOther");
        formatStyle = formatStyle.trim().replaceAll(" ", "_").toLowerCase();
        if (!("".equals(formatStyle) || "standard".equals(formatStyle))) {
            formatStyle = "pz-po-c-" + formatStyle;
        }
        else {
            formatStyle = "";
        }
    }
} else {
    //Pop-up format
    if (nodePage.getIfPresent("pyFormat") != null) {
        String formatName = nodePage.getString("pyFormat");
        // Pop-ups use pyFormatOther only when pyFormat is exactly "Other". For example "Wide View"
        // becomes "wide_view_modal"; any other pyFormat leaves formatStyle empty.
        if ("Other".equals(formatName) && nodePage.getIfPresent("pyFormatOther") != null) {
            formatStyle = nodePage.getString("pyFormatOther");
            formatStyle = formatStyle.trim();
            if (!"".equals(formatStyle)) {
                formatStyle = formatStyle.replaceAll(" ", "_").toLowerCase() + "_modal";
            }
        }
    }
}


// The emitted variables take pageName as a prefix, so several calls with different page names can
// share one support buffer without name clashes.
fua.addToSupport("\nStringMap " + pageName +"Map = new HashStringMap();");
fua.addToSupport("\n" + pageName +"Map.putString(\"pxObjClass\", \"Rule-Obj-FlowAction\");");
fua.addToSupport("\n" + pageName +"Map.putString(\"pyActionName\",\""+ localAction +"\");");

// An empty pyUsingPage makes the emitted code take the class from the runtime pxObjClass property;
// otherwise the class name read now is written in as a literal.
if (usingPage.equals("")) {
	fua.addToSupport("\n" + pageName +"Map.putString(\"pyClassName\",tools.getProperty(\"pxObjClass\").getStringValue());");
}
else {
    fua.addToSupport("\n" + pageName +"Map.putString(\"pyClassName\", \""+ className + "\");");
}

// The emitted code expects the names tools and oLog to be in scope where it is placed.
fua.addToSupport("\nParameterPage " + pageName +"ParamPage = new ParameterPage();");
fua.addToSupport("\n" + pageName +"ParamPage.putString(\"pyFlowActionPurpose\", \"GETSTREAMTYPE\");");
// The emitted catch only logs the message and carries on, so the later reads take whatever the
// parameter page holds after a failed action.
fua.addToSupport("\ntry{");
fua.addToSupport("\ntools.doAction(" + pageName +"Map, tools.getStepPage(), " + pageName +"ParamPage);");
fua.addToSupport("\n}catch(Exception e){");
fua.addToSupport("\noLog.error(e.getMessage());\n}");

// Reads StreamType from the first action and then switches the purpose, so the second action runs
// on the same parameter page.
fua.addToSupport("\nString " + pageName +"Type = "+ pageName +"ParamPage.getString(\"StreamType\"); "+ pageName +"ParamPage.putString(\"pyFlowActionPurpose\", \"CHECKSECURITY\");");
fua.addToSupport("\ntry{");
fua.addToSupport("\ntools.doAction(" + pageName +"Map, tools.getStepPage(), " + pageName +"ParamPage);");
fua.addToSupport("\n}catch(Exception e){");
fua.addToSupport("\noLog.error(e.getMessage());\n}");

// Only the exact string "true" in CheckSecurityRetVal later grants the action; the purpose then
// moves to the label lookup.
fua.addToSupport("\nString b" + pageName +"HasPrivilege = "+ pageName +"ParamPage.getString(\"CheckSecurityRetVal\"); "+ pageName +"ParamPage.putString(\"pyFlowActionPurpose\", \"GETLABEL\");");
fua.addToSupport("\ntry{");
fua.addToSupport("\ntools.doAction(" + pageName +"Map, tools.getStepPage(), " + pageName +"ParamPage);");
fua.addToSupport("\n}catch(Exception e){");
fua.addToSupport("\noLog.error(e.getMessage());\n}");

String animObjectStr = "";

// URL encoding turns quotes and backslashes into percent escapes, so the JSON can sit inside the
// emitted quoted literal at 123.
animObjectStr = fetchAnimationsJsonString(nodePage);
animObjectStr = URLEncoder.encode(animObjectStr);

fua.addToSupport("\nClipboardPage " + pageName +"targetAnimation = tools.createPage(\"\",\"\");");
fua.addToSupport("\n " + pageName +"targetAnimation.putString(\"pyLaunch\",\""+ animIn +"\");");
fua.addToSupport("\n " + pageName +"targetAnimation.putString(\"pyDismiss\",\""+ animOut +"\");");
fua.addToSupport("\nClipboardPage " + pageName +"newTargetAnimation = tools.createPage(\"\",\"\");");
fua.addToSupport("\n " + pageName +"newTargetAnimation.putString(\"pyValue\",\""+ animObjectStr +"\");");

fua.addToSupport("\nString " + pageName +"FALabel= "+ pageName +"ParamPage.getString(\"pzFALabel\");");

// If no stream type came back, the emitted code falls back to "Rule-Obj-FlowAction".
fua.addToSupport("\n if(" + pageName +"Type.equals(\"\")) {" + pageName +"Type = \"Rule-Obj-FlowAction\";}");
// Without privilege, the emitted code replaces the requested local action with
// pyLocalActionPrivilegeError and stores a localized message.
fua.addToSupport("if(\"true\".equals(b" + pageName +"HasPrivilege )){");
fua.addToSupport("\n" + pageName +".putString(\"pyLocalAction\", \""+ localAction +"\");");
fua.addToSupport("}else {\n" + pageName +".putString(\"pyLocalAction\", \"pyLocalActionPrivilegeError\");\n" + pageName +".putString(\"pyActionPrivilegeError\",tools.getLocalizedTextForString(\"pyMessageLabel\",\"pzFlowActionAuthorization\"));} ");

fua.addToSupport("\n" + pageName +".putString(\"pyStreamType\", "+ pageName +"Type);");
fua.addToSupport("\n" + pageName +".putString(\"pyFALabel\", "+ pageName +"FALabel);");
fua.addToSupport("\n" + pageName +".putString(\"pyClassName\", "+ pageName +"Map.getString(\"pyClassName\"));");
fua.addToSupport("\n" + pageName +".putString(\"pyUsingPage\",\""+ usingPage +"\");");
fua.addToSupport("\n" + pageName +".putString(\"pyModalDialog\",\""+ modalDialog +"\");");
fua.addToSupport("\n" + pageName +".putString(\"pyLATarget\",\""+ latarget +"\");");
// The boolean is concatenated into the text, so the page receives the string "true" or "false".
fua.addToSupport("\n" + pageName +".putString(\"pyModalFullScreen\",\""+ modalFullScreen +"\");");
fua.addToSupport("\n" + pageName +".putPage(\"pyAnimations(DesktopReveal)\","+ pageName +"newTargetAnimation);");
fua.addToSupport("\n" + pageName +".putString(\"pyFormatStyle\",\""+ formatStyle +"\");");
fua.addToSupport("\n" + pageName +".putString(\"pyCustomTemplateName\",\""+ strTemplateName +"\");");
fua.addToSupport("\n" + pageName +".putString(\"pyDisableOverlayClickAway\",\""+ disableOverlayClickAway +"\");");
fua.addToSupport("\n" + pageName +".putString(\"pyShowOverlayInCenter\",\""+ showOverlayInCenter +"\");");

return ;
}

/**
 * pzGetMetaData returns this array itself, and entries 4 and 2 also feed
 * getRuleSetForUnqualifiedVersion.
 */
private static final String[] pzMetadataString = {
  "pzProcessOpenModalWindow", 
  "RULE-UTILITY-FUNCTION NAVIGATIONFUA PZPROCESSOPENMODALWINDOW #20190423T162450.106 GMT", 
  "08-03-01", 
  "20190423T162450.106 GMT", 
  "Pega-UIEngine", 
  "Final"
};

@Override
public final String[] pzGetMetaData(){ return pzMetadataString; }

/**
 * Builds a new two-element array on each call, holding entry 4 first and then entry 2.
 */
public static String[] getRuleSetForUnqualifiedVersion(){
  return new String[] { pzMetadataString[4], pzMetadataString[2] };
}

// Links the library call to pzGetAnimationsJSONString on first use and caches the call site
private static String fetchAnimationsJsonString(ClipboardPage page) { LinkageCell linked = (LinkageCell)LinkageCell.cells.get(0); if (linked == null) { try { linked = LinkageCell.keep(0, LinkageCell.callSiteFor(linkageHandle(), MethodHandles.lookup(), "pzGetAnimationsJSONString", animationsJsonType(), "pega_uiengine_uiengine", "pzGetAnimationsJSONString--(ClipboardPage)"), (LinkageError)null); } catch (LinkageError error) { linked = LinkageCell.keep(0, (Object)null, error); } } try { MethodHandle target = ((CallSite)linked.get()).getTarget(); return (String)target.invokeExact(page); } catch (Throwable thrown) { throw LinkageCell.pass(thrown); } }

/**
 * Cell 1 caches the handle to the static linkFunction bootstrap. A failed lookup is stored as its
 * LinkageError, so every later call rethrows that same error instead of trying the lookup again.
 */
private static MethodHandle linkageHandle() { LinkageCell linked = (LinkageCell)LinkageCell.cells.get(1); if (linked == null) { try { linked = LinkageCell.keep(1, MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction", linkFunctionType()), (LinkageError)null); } catch (ReflectiveOperationException error) { linked = LinkageCell.keep(1, (Object)null, LinkageCell.failure(error)); } catch (LinkageError error) { linked = LinkageCell.keep(1, (Object)null, error); } } return (MethodHandle)linked.get(); }

/**
 * The bootstrap type is (Lookup, String, MethodType, Object[]) returning CallSite.
 */
private static MethodType linkFunctionType() { return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class}); }

/**
 * The call site target must have the type (ClipboardPage) returning String; callSiteFor checks
 * this and invokeExact relies on it.
 */
private static MethodType animationsJsonType() { return MethodType.methodType(String.class, new Class[]{ClipboardPage.class}); }

/**
 * Holds either a linked value or the error from linking it. Cell 0 caches the call site for the
 * animation JSON call, and cell 1 caches the bootstrap handle.
 */
private static final class LinkageCell {
   static final AtomicReferenceArray cells = new AtomicReferenceArray(2);
   final Object value;
   final LinkageError error;

   LinkageCell(Object value, LinkageError error) { super(); this.value = value; this.error = error; }

   /**
    * compareAndSet lets only the first writer store its cell. A racing thread gets back the stored
    * cell, not its own, so all callers see one result.
    */
   static LinkageCell keep(int cell, Object value, LinkageError error) { cells.compareAndSet(cell, (Object)null, new LinkageCell(value, error)); return (LinkageCell)cells.get(cell); }

   /**
    * Throws the stored error on every call, which makes a link failure permanent for this class.
    */
   Object get() { if (this.error != null) { throw this.error; } else { return this.value; } }

   /**
    * arguments[2] is the expected MethodType because arguments[0] is the lookup and arguments[1]
    * the name. A result that is not a CallSite, or whose target type differs, is rejected. Errors
    * pass through as they are, and other throwables are wrapped in BootstrapMethodError.
    */
   static Object callSiteFor(MethodHandle bootstrap, Object... arguments) { try { Object made = bootstrap.invokeWithArguments(arguments); if (!(made instanceof CallSite)) { throw new ClassCastException(); } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) { throw new WrongMethodTypeException(); } else { return made; } } catch (Error error) { throw error; } catch (Throwable thrown) { throw new BootstrapMethodError(thrown); } }

   static Object constantFor(MethodHandle bootstrap, Object... arguments) { try { if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) { throw new BootstrapMethodError(); } else { MethodHandle identity = MethodHandles.identity((Class)arguments[2]); return identity.invoke(bootstrap.invokeWithArguments(arguments)); } } catch (Error error) { throw error; } catch (Throwable thrown) { throw new BootstrapMethodError(thrown); } }

   /**
    * Reuses a LinkageError cause if one exists. Otherwise it maps the exception, for example
    * NoSuchMethodException to NoSuchMethodError, with the original or its cause attached.
    */
   static LinkageError failure(ReflectiveOperationException thrown) { LinkageError error; if (thrown.getCause() instanceof LinkageError) { error = (LinkageError)thrown.getCause(); } else { error = new IncompatibleClassChangeError(thrown.getMessage()); if (thrown instanceof IllegalAccessException) { error = new IllegalAccessError(thrown.getMessage()); } if (thrown instanceof NoSuchMethodException) { error = new NoSuchMethodError(thrown.getMessage()); } if (thrown instanceof NoSuchFieldException) { error = new NoSuchFieldError(thrown.getMessage()); } error.initCause(thrown.getCause() == null ? thrown : thrown.getCause()); } return error; }

   /**
    * The unchecked generic cast is erased, so any Throwable, checked ones included, leaves
    * unwrapped. The return type only lets callers write throw pass(t); the method never returns.
    */
   static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T { throw (T) thrown; }
}
}
