/*
 * Generates the Java source of a helper method that writes the opening of a div tag carrying
 * client-side condition attributes, then appends a JSP scriptlet that calls that method to the
 * caller's buffer. The static entry point drives an IAssemblyStreamSupport taken from the
 * pyGenJava page: it creates the method, emits its statements, records derived values in a
 * HashStringMap on the parameter page, closes the method and restores the assembler's focus. Each
 * emitted attribute is guarded by the runtime templating status: with 'N' it is streamed as
 * markup, otherwise it is appended to a clientWhenAttr string that is saved as a parameter. Helper
 * functions are reached through call sites that are bootstrapped on first use and cached, together
 * with any linkage failure, in one shared atomic array.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.generator.IAssemblyStreamSupport;
import com.lanritec.belvarex.pub.generator.IGeneratedMethod;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Implements Function so the engine can call the generator generically through invoke; all the
 * generating work is static.
 */
public class GenerateClientWhenDiv_080101_1941537718279183793 extends pega_uiengine_harness implements Function {
  private static final LogHelper oLog = new LogHelper(pega_uiengine_harness.class);
  
  /**
   * Unpacks eight positional arguments in the order of the static method's parameters. Elements 3
   * and 4 are unboxed to boolean, so a null there throws NullPointerException. Output goes into
   * the StringBuffer argument, so the result is always null.
   */
  public Object invoke(Object[] aoParamValues) throws Exception {
    GenerateClientWhenDiv08_01_01((StringBuffer)aoParamValues[0], (String)aoParamValues[1], (String)aoParamValues[2], (Boolean)aoParamValues[3], (Boolean)aoParamValues[4], (String)aoParamValues[5], (ClipboardPage)aoParamValues[6], (ClipboardPage)aoParamValues[7]);
    return null;
  }
  
  /**
   * The three condition strings are dereferenced with trim and equals, so they must be non-null;
   * an empty string disables its feature. cellPage and pyGenJava come from the caller, and the
   * generated method's name reaches the caller only through buf.
   */
  public static final void GenerateClientWhenDiv08_01_01(StringBuffer buf, String strDisplayWhen, String strReadOnlyWhen, boolean addIndex, boolean addSubscript, String strRefreshWhen, ClipboardPage cellPage, ClipboardPage pyGenJava) {
    PRThread thrHandle = ThreadContainer.get();
    PublicAPI tools = thrHandle.getPublicAPI();
    IAssemblyStreamSupport assembler = null;
    // The assembler comes from the pyFUAInstance object on pyGenJava. focusOnSupport is paired
    // with restoreFocus at the very end, and every emit call in between belongs to the generated
    // method.
    if (pyGenJava != null) {
      assembler = (IAssemblyStreamSupport)pyGenJava.getObject("pyFUAInstance");
      assembler.focusOnSupport();
    } 
    IGeneratedMethod method = assembler.createMethod("generateClientWhenDiv", true);
    // The method header is written in three pieces: the modifiers, the name inserted through the
    // IGeneratedMethod, then the empty parameter list and opening brace with indentation raised.
    assembler.emit("\n\npublic void ");
    method.insertMethodName(method.put(""));
    assembler.emitln("() {").increaseIndent();
    // In templating mode the generated code collects attribute text in clientWhenAttr instead of
    // writing markup.
    assembler.emitln("String clientWhenAttr = \"\";");
    String layoutMetaPropName = tools.getParamValue("layoutMetaPropKey");
    String cellIndex = tools.getParamValue("cellIndex");
    // The map is found on the parameter page under the name held in the layoutMetaPropKey
    // parameter. When absent, a new map is used, and the entries put below stay in that local map
    // only.
    HashStringMap layoutMetaProps = (HashStringMap)tools.getParameterPage().getObject(layoutMetaPropName);
    if (layoutMetaProps == null)
      layoutMetaProps = new HashStringMap(); 
    // The emitted local pxSubscript must be declared before the subscript attribute below refers
    // to it. The same expression is recorded under pySubscript plus cellIndex, so a cellIndex of
    // "2" gives the key pySubscript2.
    if (addSubscript) {
      String subScript = "String.valueOf(tools.getActive().getPropertyValue(\"pxSubscript\"))";
      assembler.emitln(new StringBuilder().append("\nString pxSubscript = ").append(subScript).append(";").toString());
      layoutMetaProps.put(new StringBuilder().append("pySubscript").append(cellIndex).toString(), subScript);
    } 
    // Boolean.valueOf returns false for a missing (null) parameter, so both flags default to
    // false.
    boolean calledFromDynamicLayout = Boolean.valueOf(tools.getParamValue("bCalledFromDynamicLayout")).booleanValue();
    boolean reserveSpace = Boolean.valueOf(tools.getParamValue("bReserveSpace")).booleanValue();
    String strSWP = "";
    String strRWP = "";
    String strRWPreActivity = "";
    String strDTransform = "";
    String strDPRefreshWhen = tools.getParamValue("dpRefreshWhen");
    // The generated method starts with 'Y' and then asks the UI component runtime for the real
    // status; 'N' means markup is written directly.
    assembler.emitln("char currentTemplatingStatus = 'Y';");
    assembler.emitln("currentTemplatingStatus = pzAuto.getUIComponentRuntime().getTemplatingUIStatus();");
    ClipboardProperty pg_sectionBody = null;
    if (cellPage != null)
      pg_sectionBody = cellPage.getProperty("pySectionBody"); 
    boolean isDynLayout = false;
    // The simple-layout marker applies only when the section body holds exactly one page and that
    // page's pyBodyType is SIMPLELAYOUT. The single page is read at index 1.
    if (pg_sectionBody != null && pg_sectionBody.size() == 1) {
      Object sectionObj = pg_sectionBody.getPageValue(1);
      if ("SIMPLELAYOUT".equals(((ClipboardPage)sectionObj).getString(".pyBodyType")))
        isDynLayout = true; 
    } 
    // The emitted if has no braces, so it governs only the next emitted statement; every guarded
    // emit call must directly follow its if.
    assembler.emitln("if(currentTemplatingStatus =='N' )");
    assembler.emitASconst("<div ");
    // The id="CT" attribute is added when any of the four expressions has non-blank text after
    // trimming; a value of only spaces counts as blank here.
    if (!"".equals(strDisplayWhen.trim()) || !"".equals(strReadOnlyWhen.trim()) || !
      "".equals(strRefreshWhen.trim()) || !""
      .equals(strDPRefreshWhen.trim())) {
      assembler.emitln("if(currentTemplatingStatus =='N' )");
      assembler.emitASconst("id=\"CT\"");
    } 
    // The thread_name attribute is produced only at runtime, and only when the thread name
    // contains one of the two process markers; otherwise nothing about the thread is written.
    assembler.emitln("if(tools.getThread().getName().indexOf(\"/$WorkProcessing\") != -1 || tools.getThread().getName().indexOf(\"/$FlowModalProcess\") != -1 ) {");
    assembler.emitln("if(currentTemplatingStatus =='N'){");
    assembler.emitASconst(" thread_name = \"");
    assembler.emitAS("tools.getThread().getName()");
    assembler.emitASconst("\"");
    assembler.emitln("} else{");
    assembler.emitln("String threadName =tools.getThread().getName();");
    assembler.emitln("clientWhenAttr += \"thread_name= \\\"\"+threadName+\"\\\" \";");
    assembler.emitln("}");
    assembler.decreaseIndent().emitln("}");
    // Index and subscript exclude each other: when both flags are set, only the index attribute is
    // written, though the pxSubscript local is still declared. The index expression is recorded
    // under pyIndex plus cellIndex.
    if (addIndex) {
      assembler.emitASconst(" index=");
      String index = "String.valueOf(tools.getActive().indexOf())";
      assembler.emitAS(index);
      layoutMetaProps.put(new StringBuilder().append("pyIndex").append(cellIndex).toString(), index);
    } else if (addSubscript) {
      assembler.emitASconst(" subscript=");
      assembler.emitAS("pxSubscript");
    } 
    if (!strRefreshWhen.equals("")) {
      // strRWP is the property list that the client-when helper derives from the refresh-when
      // expression; both it and the raw expression are stored in the layout map.
      strRWP = linkClientWhenProperties(strRefreshWhen);
      layoutMetaProps.put("strRefreshWhen", strRefreshWhen);
      layoutMetaProps.put("strRWP", strRWP);
      StringBuffer tempBuffer = new StringBuffer();
      // The pre-activity helper writes a JSP fragment into tempBuffer and returns a string. The
      // scriptlet markers are stripped so the fragment becomes plain Java inside the generated
      // method, run only in non-templating mode.
      strRWPreActivity = linkRefreshWhenPreActivity(cellPage, null, tempBuffer, pyGenJava);
      assembler.emitln("if(currentTemplatingStatus =='N'){");
      assembler.emitln(tempBuffer.toString().replace("<%", "").replace("%>", ""));
      assembler.emitln("}");
      if (!strRWPreActivity.equals("")) {
        // The stored value drops the first 22 and last 5 characters of the returned string, so a
        // 40-character result keeps characters 22 to 34; a result shorter than 27 characters
        // throws StringIndexOutOfBoundsException. The attribute form keeps the full string.
        layoutMetaProps.put("strRWPreActivity", strRWPreActivity.substring(22, strRWPreActivity.length() - 5));
        strRWPreActivity = new StringBuilder().append(" RWA=\"").append(strRWPreActivity).append("\" ").toString();
      } 
      // Clearing tempBuffer keeps the pre-activity fragment from being emitted a second time with
      // the data transform fragment.
      tempBuffer.delete(0, tempBuffer.length());
      strDTransform = linkPreDataTransform(cellPage, tempBuffer, pyGenJava);
      // The data transform is dropped, and its buffered fragment ignored, when the parent page's
      // pyPreProcRunDataTrans is "false" or the helper returned an empty string. Otherwise it is
      // trimmed and wrapped in the same way as the pre-activity.
      if (cellPage.getParentPage().getString("pyPreProcRunDataTrans").equals("false") || strDTransform
        .equals("")) {
        strDTransform = "";
      } else {
        assembler.emitln("if(currentTemplatingStatus =='N'){");
        assembler.emitln(tempBuffer.toString().replace("<%", "").replace("%>", ""));
        assembler.emitln("}");
        layoutMetaProps.put("strDTransform", strDTransform.substring(22, strDTransform.length() - 5));
        strDTransform = new StringBuilder().append(" PDT=\"").append(strDTransform).append("\" ").toString();
      } 
      if (cellPage != null && strRefreshWhen != null && !"".equals(strRefreshWhen)) {
        ClipboardProperty cp_pyContainerRefreshWhen = cellPage.getProperty("pyRefreshWhen");
        // The trailing space lets a keyword at the end of the expression match the
        // whitespace-bounded pattern. For example ".Amount Changes" becomes ".Amount Changes " and
        // then ".Amount == null ", which the assembler can validate against pyRefreshWhen as an
        // ordinary condition.
        String cleanedRefreshWhen = new StringBuilder().append(strRefreshWhen).append(" ").toString().replaceAll("\\sChanges\\s", " == null ").replaceAll("\\sAddDelete\\s", " == null ");
        assembler.validateWhen(cp_pyContainerRefreshWhen, cleanedRefreshWhen);
      } 
      assembler.emitln("if(currentTemplatingStatus =='N') {");
      // The fragment always holds RWP and RW. RWA and PDT follow only when present, each already
      // carrying its own leading space, so ".X Changes" with property list P and nothing else
      // gives RWP="P" RW=".X Changes".
      assembler.generateJSPFragment(new StringBuilder().append("RWP=\"").append(strRWP).append("\" RW=\"").append(strRefreshWhen).append("\"").append(strRWPreActivity).append("" + strDTransform).toString());
      assembler.emitln("}");
    } 
    if (!strDPRefreshWhen.equals("")) {
      assembler.emitln("if(currentTemplatingStatus =='N'){");
      // The data-page refresh value is wrapped as a data-dprw attribute, and the layout map stores
      // this wrapped form rather than the raw value.
      strDPRefreshWhen = new StringBuilder().append(" data-dprw=\"").append(strDPRefreshWhen).append("\" ").toString();
      assembler.generateJSPFragment(strDPRefreshWhen);
      layoutMetaProps.put("strDPRefreshWhen", strDPRefreshWhen);
      // Clearing the parameter means the value is consumed by this call and is not picked up again
      // on a later call that reads the same parameter.
      tools.putParamValue("dpRefreshWhen", "");
      assembler.emitln("}");
    } 
    // A name is taken from the read-only expression. A leading dot is skipped, or scanning starts
    // just after the first dot, and in both cases the name gets a dot prefix. Then identifier
    // characters, dots and parentheses are copied up to the first other character. ".Status ==
    // 'X'" gives ".Status", "Page.Prop!=1" gives ".Prop", and "Flag" gives "Flag".
    if (!strReadOnlyWhen.equals("")) {
      String strName = "";
      char[] chars = strReadOnlyWhen.toCharArray();
      int index = 0;
      if (strReadOnlyWhen.startsWith(".")) {
        index = 1;
        strName = new StringBuilder().append(strName).append(".").toString();
      } else if (strReadOnlyWhen.indexOf(".") != -1) {
        index = strReadOnlyWhen.indexOf(".") + 1;
        strName = new StringBuilder().append(strName).append(".").toString();
      } 
      for (int i = index; i < chars.length && 
        (Character.isUnicodeIdentifierPart(chars[i]) || chars[i] == '.' || chars[i] == '(' || chars[i] == ')'); i++)
        strName = new StringBuilder().append(strName).append(String.valueOf(chars[i])).toString(); 
      assembler.emitln("if(currentTemplatingStatus =='N')");
      assembler.emitASconst(new StringBuilder().append(" name=\"").append(strName).append("\" DISABLE_WHEN=\"").append(strReadOnlyWhen).append("\" ").toString());
    } 
    if (!strDisplayWhen.equals("")) {
      // Uses a separate cached call site from the refresh-when lookup, although it links the same
      // helper function.
      strSWP = linkClientWhenPropertiesAgain(strDisplayWhen);
      layoutMetaProps.put(new StringBuilder().append("pyShowWhenProps").append(cellIndex).toString(), strSWP);
      assembler.emitln("if(currentTemplatingStatus =='N')");
      assembler.emitASconst(new StringBuilder().append(" SWP=\"").append(strSWP).append("\" ").append(" SHOW_WHEN=\"").append(strDisplayWhen).append("\"").toString());
      if (isDynLayout) {
        assembler.emitln("if(currentTemplatingStatus =='N')");
        assembler.emitASconst(" data-simplelayout = \"true\" ");
        assembler.emitln("else");
        assembler.emitln("clientWhenAttr += \"data-simplelayout=true \";");
      } 
      // The show-when expression is evaluated at runtime. When it holds, the style attribute is
      // only opened; otherwise it is opened with a hiding rule. Both branches leave the single
      // quote open for the closing code below.
      assembler.emitln(new StringBuilder().append("if(pzAuto.evaluateWhen(\"").append(strDisplayWhen).append("\",null,true)){").toString()).increaseIndent();
      assembler.emitln("if(currentTemplatingStatus =='N')");
      assembler.emitASconst(" style=' ");
      assembler.emitln("else");
      assembler.emitln("clientWhenAttr += \"style= '\";");
      assembler.decreaseIndent().emitln("} else {").increaseIndent();
      // Reserving space hides the cell with visibility:hidden and aria-hidden, so it keeps its
      // place in the layout; without it, display:none removes the cell from the flow.
      if (reserveSpace) {
        assembler.emitln("if(currentTemplatingStatus =='N')");
        assembler.emitASconst(" aria-hidden='true' style='visibility:hidden; ");
        assembler.emitln("else");
        assembler.emitln("clientWhenAttr += \"aria-hidden=true style='visibility:hidden;\";");
      } else {
        assembler.emitln("if(currentTemplatingStatus =='N')");
        assembler.emitASconst(" style='display:none; ");
        assembler.emitln("else");
        assembler.emitln("clientWhenAttr += \"style='display:none;  \";");
      } 
      assembler.decreaseIndent().emitln("}");
    } else if (calledFromDynamicLayout) {
      assembler.emitln("if(currentTemplatingStatus =='N')");
      assembler.emitASconst(" style='");
      assembler.emitln("else");
      assembler.emitln("clientWhenAttr += \"style='\";");
    } 
    // The style attribute opened above must be closed exactly once. In templating mode, the quote
    // is appended here when one was opened and the display-when branch has not already closed it.
    boolean closedQuote = false;
    if (!calledFromDynamicLayout) {
      if (!strDisplayWhen.equals("")) {
        assembler.emitln("if(currentTemplatingStatus =='N')");
        assembler.emitASconst("'");
        assembler.emitln("else");
        assembler.emitln("clientWhenAttr += \"'\";");
        closedQuote = true;
      } 
      assembler.emitln("if(currentTemplatingStatus =='N')");
      assembler.emitASconst(">");
    } 
    // closedQuote is set only on the non-dynamic path, so this branch runs exactly when
    // calledFromDynamicLayout is true. For example, a dynamic-layout call with no show-when
    // collects "style='" and then "'" in clientWhenAttr.
    if (!closedQuote && calledFromDynamicLayout) {
      assembler.emitln("if(currentTemplatingStatus =='Y')");
      assembler.emitln("clientWhenAttr += \"'\";");
    } 
    // Templating mode hands the collected attribute text to later code through the clientWhenAttr
    // parameter.
    assembler.emitln("if(currentTemplatingStatus =='Y')");
    assembler.emitln("tools.putParamValue(\"clientWhenAttr\", clientWhenAttr);");
    // The try block, the AJAXTrackID check and the changeTracker declaration must be emitted
    // exactly once. Whichever of the three condition blocks first finds a non-empty property set
    // emits them, and the flag stops the others from doing it again.
    boolean streamChangeTrackerflag = false;
    Set propSet = new HashSet();
    if (!strDisplayWhen.equals("")) {
      // Show-when properties are only collected here. They are emitted later with the read-only
      // properties, after any refresh-when tracking lines.
      propSet.addAll(linkTrackingPropsDisplay(false, strDisplayWhen));
      if (!propSet.isEmpty() && !streamChangeTrackerflag) {
        streamChangeTrackerflag = true;
        assembler.emitln("try{").increaseIndent();
        assembler.emitln("if(tools.getParamValue(\"AJAXTrackID\") != null && !tools.getParamValue(\"AJAXTrackID\").equals(\"\")){").increaseIndent();
        assembler.emitln("com.lanritec.belvarex.priv.runtime.IStreamChangeTracker changeTracker = pzAuto.getChangeTracker(tools.getParamValue(\"AJAXTrackID\"));");
      } 
    } 
    Set propSetRW = new HashSet();
    if (!strRefreshWhen.equals("")) {
      propSetRW.addAll(linkTrackingPropsRefresh(true, strRefreshWhen));
      if (!propSetRW.isEmpty()) {
        String strPropRW;
        if (!streamChangeTrackerflag) {
          streamChangeTrackerflag = true;
          assembler.emitln("try{").increaseIndent();
          assembler.emitln("if(tools.getParamValue(\"AJAXTrackID\") != null && !tools.getParamValue(\"AJAXTrackID\").equals(\"\")){").increaseIndent();
          assembler.emitln("com.lanritec.belvarex.priv.runtime.IStreamChangeTracker changeTracker = pzAuto.getChangeTracker(tools.getParamValue(\"AJAXTrackID\"));");
        } 
        for (Iterator RWiterator = propSetRW.iterator(); RWiterator.hasNext(); ) {
          strPropRW = (String)RWiterator.next();
          // A property prefixed with "$@+-" is tracked for added or removed entries; all other
          // refresh-when properties are tracked for value changes. Both pass through the
          // name-normalising tracking helper.
          if (strPropRW.startsWith("$@+-")) {
            assembler.emitln(new StringBuilder().append("changeTracker.trackAddRemoveTo(pega_uiengine_harness.pzGetPropertyNameForTracking(\"").append(strPropRW).append("\"));").toString());
            continue;
          } 
          assembler.emitln(new StringBuilder().append("changeTracker.trackValueChanges(pega_uiengine_harness.pzGetPropertyNameForTracking(\"").append(strPropRW).append("\"), -1);").toString());
        } 
      } 
    } 
    if (!strReadOnlyWhen.equals("")) {
      propSet.addAll(linkTrackingPropsReadOnly(false, strReadOnlyWhen));
      if (!propSet.isEmpty() && !streamChangeTrackerflag) {
        streamChangeTrackerflag = true;
        assembler.emitln("try{").increaseIndent();
        assembler.emitln("if(tools.getParamValue(\"AJAXTrackID\") != null && !tools.getParamValue(\"AJAXTrackID\").equals(\"\")){").increaseIndent();
        assembler.emitln("com.lanritec.belvarex.priv.runtime.IStreamChangeTracker changeTracker = pzAuto.getChangeTracker(tools.getParamValue(\"AJAXTrackID\"));");
      } 
    } 
    // Since the flag is set only when some set was non-empty and the sets only grow, this
    // condition matches whether the tracker header was emitted, which keeps the braces balanced.
    if ((!propSet.isEmpty() || !propSetRW.isEmpty()) && streamChangeTrackerflag) {
      String strProp;
      for (Iterator iterator = propSet.iterator(); iterator.hasNext(); ) {
        strProp = (String)iterator.next();
        // A relative property starting with a dot is made absolute at runtime by prefixing the
        // step page's reference; other names are tracked as written.
        if (strProp.startsWith(".")) {
          assembler.emitln(new StringBuilder().append("changeTracker.trackValueChanges(tools.getStepPage().getReference()+\"").append(strProp).append("\", -1);").toString());
          continue;
        } 
        assembler.emitln(new StringBuilder().append("changeTracker.trackValueChanges(\"").append(strProp).append("\", -1);").toString());
      } 
      assembler.decreaseIndent().emitln("}");
      // Closes the AJAXTrackID check and the try. Exceptions raised during tracking are swallowed
      // so that rendering continues.
      assembler.decreaseIndent().emitln("}catch(Exception e){}");
    } 
    // Closes the generated method body that was opened with the header.
    assembler.decreaseIndent().emitln("}");
    // The caller's buffer gets a scriptlet that calls the generated method by the name that
    // close() returns.
    buf.append("<%").append(method.close()).append("();%>");
    assembler.restoreFocus();
  }
  
  /**
   * Elements 2 and 4 are read by getRuleSetForUnqualifiedVersion, so their positions must not
   * change.
   */
  private static final String[] pzMetadataString = { "GenerateClientWhenDiv", "RULE-UTILITY-FUNCTION HARNESS GENERATECLIENTWHENDIV #20180713T133337.849 GMT", "08-01-01", "20180713T133337.849 GMT", "Pega-UIEngine", "Final" };
  
  public final String[] pzGetMetaData() {
    return pzMetadataString;
  }
  
  /**
   * Returns a new two-element array holding element 4, then element 2, of the metadata.
   */
  public static String[] getRuleSetForUnqualifiedVersion() {
    return new String[] { pzMetadataString[4], pzMetadataString[2] };
  }
  
  /**
   * Cell 0 caches the call site for the client-when property helper. The first call bootstraps it;
   * a LinkageError is cached too, so later calls rethrow it without linking again. The cast to
   * String is needed because invokeExact requires the call's type to match stringToStringType
   * exactly.
   */
  private static String linkClientWhenProperties(String strRW) {
    GenerateClientWhenDiv_080101_1941537718279183793.CallSiteLinkage linkage = GenerateClientWhenDiv_080101_1941537718279183793.CallSiteLinkage.cells.get(0);
    if (linkage == null)
      try {
        linkage = GenerateClientWhenDiv_080101_1941537718279183793.CallSiteLinkage.keep(0, GenerateClientWhenDiv_080101_1941537718279183793.CallSiteLinkage.site(linkFunctionHandle(), MethodHandles.lookup(), "GetClientWhenProperties", stringToStringType(), "pega_uiengine_harness", "GetClientWhenProperties--(String)"), null);
      } catch (LinkageError err) {
        linkage = GenerateClientWhenDiv_080101_1941537718279183793.CallSiteLinkage.keep(0, null, err);
      }  
    try {
      return (String)((CallSite)linkage.get()).getTarget().invokeExact(strRW);
    } catch (Throwable ex) {
      // pass rethrows the target's exception unchanged, checked ones included; the throw keyword
      // only satisfies the compiler.
      throw GenerateClientWhenDiv_080101_1941537718279183793.CallSiteLinkage.<RuntimeException>pass(ex);
    } 
  }
  
  /**
   * Cell 1 caches the bootstrap handle itself, found as the static linkFunction method. Reflective
   * failures are converted into the matching LinkageError before they are cached.
   */
  private static MethodHandle linkFunctionHandle() {
    CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
    if (linkage == null)
      try {
        linkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction", linkFunctionType()), null);
      } catch (ReflectiveOperationException err) {
        linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(err));
      } catch (LinkageError err) {
        linkage = CallSiteLinkage.keep(1, null, err);
      }  
    return (MethodHandle)linkage.get();
  }
  
  /**
   * Bootstrap signature: lookup, function name and requested MethodType, plus an Object array for
   * the further site arguments; it must return a CallSite.
   */
  private static MethodType linkFunctionType() {
    return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class });
  }
  
  private static MethodType stringToStringType() {
    return MethodType.methodType(String.class, new Class[] { String.class });
  }
  
  /**
   * Cell 2 links the refresh-when pre-activity helper. Its four arguments and String result must
   * match refreshWhenPreActivityType exactly for invokeExact to succeed.
   */
  private static String linkRefreshWhenPreActivity(ClipboardPage aCellPage, String aRW, StringBuffer tempBuffer, ClipboardPage pyGenJava) {
    GenerateClientWhenDiv_080101_1941537718279183793.CallSiteLinkage linkage = GenerateClientWhenDiv_080101_1941537718279183793.CallSiteLinkage.cells.get(2);
    if (linkage == null)
      try {
        linkage = GenerateClientWhenDiv_080101_1941537718279183793.CallSiteLinkage.keep(2, GenerateClientWhenDiv_080101_1941537718279183793.CallSiteLinkage.site(linkFunctionHandle(), MethodHandles.lookup(), "pzGetRefreshWhenPreActivity", refreshWhenPreActivityType(), "pega_uiengine_harness", "pzGetRefreshWhenPreActivity--(Clb25782db93437df5dbcfa2b731e66ff7"), null);
      } catch (LinkageError err) {
        linkage = GenerateClientWhenDiv_080101_1941537718279183793.CallSiteLinkage.keep(2, null, err);
      }  
    try {
      return (String)((CallSite)linkage.get()).getTarget().invokeExact(aCellPage, aRW, tempBuffer, pyGenJava);
    } catch (Throwable ex) {
      throw GenerateClientWhenDiv_080101_1941537718279183793.CallSiteLinkage.<RuntimeException>pass(ex);
    } 
  }
  
  private static MethodType refreshWhenPreActivityType() {
    return MethodType.methodType(String.class, new Class[] { ClipboardPage.class, String.class, StringBuffer.class, ClipboardPage.class });
  }
  
  /**
   * Cell 3 links the pre data transform helper, which writes its fragment into tempBuffer and
   * returns the attribute value.
   */
  private static String linkPreDataTransform(ClipboardPage cellPage, StringBuffer tempBuffer, ClipboardPage pyGenJava) {
    GenerateClientWhenDiv_080101_1941537718279183793.CallSiteLinkage linkage = GenerateClientWhenDiv_080101_1941537718279183793.CallSiteLinkage.cells.get(3);
    if (linkage == null)
      try {
        linkage = GenerateClientWhenDiv_080101_1941537718279183793.CallSiteLinkage.keep(3, GenerateClientWhenDiv_080101_1941537718279183793.CallSiteLinkage.site(linkFunctionHandle(), MethodHandles.lookup(), "pzGetPreDataTransform", preDataTransformType(), "pega_uiengine_harness", "pzGetPreDataTransform--(Clipboaree531dbb284f91e7ad9180158eb464ff"), null);
      } catch (LinkageError err) {
        linkage = GenerateClientWhenDiv_080101_1941537718279183793.CallSiteLinkage.keep(3, null, err);
      }  
    try {
      return (String)((CallSite)linkage.get()).getTarget().invokeExact(cellPage, tempBuffer, pyGenJava);
    } catch (Throwable ex) {
      throw GenerateClientWhenDiv_080101_1941537718279183793.CallSiteLinkage.<RuntimeException>pass(ex);
    } 
  }
  
  private static MethodType preDataTransformType() {
    return MethodType.methodType(String.class, new Class[] { ClipboardPage.class, StringBuffer.class, ClipboardPage.class });
  }
  
  private static String linkClientWhenPropertiesAgain(String strDisplayWhen) {
    GenerateClientWhenDiv_080101_1941537718279183793.CallSiteLinkage linkage = GenerateClientWhenDiv_080101_1941537718279183793.CallSiteLinkage.cells.get(4);
    if (linkage == null)
      try {
        linkage = GenerateClientWhenDiv_080101_1941537718279183793.CallSiteLinkage.keep(4, GenerateClientWhenDiv_080101_1941537718279183793.CallSiteLinkage.site(linkFunctionHandle(), MethodHandles.lookup(), "GetClientWhenProperties", stringToStringType(), "pega_uiengine_harness", "GetClientWhenProperties--(String)"), null);
      } catch (LinkageError err) {
        linkage = GenerateClientWhenDiv_080101_1941537718279183793.CallSiteLinkage.keep(4, null, err);
      }  
    try {
      return (String)((CallSite)linkage.get()).getTarget().invokeExact(strDisplayWhen);
    } catch (Throwable ex) {
      throw GenerateClientWhenDiv_080101_1941537718279183793.CallSiteLinkage.<RuntimeException>pass(ex);
    } 
  }
  
  /**
   * Cells 5, 6 and 7 all link the same tracking helper, one cell for each condition kind. The Set
   * cast and the boolean argument must match trackingPropsType exactly.
   */
  private static Set linkTrackingPropsDisplay(boolean bFullRefresh, String strShW) {
    GenerateClientWhenDiv_080101_1941537718279183793.CallSiteLinkage linkage = GenerateClientWhenDiv_080101_1941537718279183793.CallSiteLinkage.cells.get(5);
    if (linkage == null)
      try {
        linkage = GenerateClientWhenDiv_080101_1941537718279183793.CallSiteLinkage.keep(5, GenerateClientWhenDiv_080101_1941537718279183793.CallSiteLinkage.site(linkFunctionHandle(), MethodHandles.lookup(), "pzGetPropsForTracking", trackingPropsType(), "pega_uiengine_harness", "pzGetPropsForTracking--(boolean,String)"), null);
      } catch (LinkageError err) {
        linkage = GenerateClientWhenDiv_080101_1941537718279183793.CallSiteLinkage.keep(5, null, err);
      }  
    try {
      return (Set)((CallSite)linkage.get()).getTarget().invokeExact(bFullRefresh, strShW);
    } catch (Throwable ex) {
      throw GenerateClientWhenDiv_080101_1941537718279183793.CallSiteLinkage.<RuntimeException>pass(ex);
    } 
  }
  
  private static MethodType trackingPropsType() {
    return MethodType.methodType(Set.class, new Class[] { boolean.class, String.class });
  }
  
  private static Set linkTrackingPropsRefresh(boolean bFullRefresh, String strRW) {
    GenerateClientWhenDiv_080101_1941537718279183793.CallSiteLinkage linkage = GenerateClientWhenDiv_080101_1941537718279183793.CallSiteLinkage.cells.get(6);
    if (linkage == null)
      try {
        linkage = GenerateClientWhenDiv_080101_1941537718279183793.CallSiteLinkage.keep(6, GenerateClientWhenDiv_080101_1941537718279183793.CallSiteLinkage.site(linkFunctionHandle(), MethodHandles.lookup(), "pzGetPropsForTracking", trackingPropsType(), "pega_uiengine_harness", "pzGetPropsForTracking--(boolean,String)"), null);
      } catch (LinkageError err) {
        linkage = GenerateClientWhenDiv_080101_1941537718279183793.CallSiteLinkage.keep(6, null, err);
      }  
    try {
      return (Set)((CallSite)linkage.get()).getTarget().invokeExact(bFullRefresh, strRW);
    } catch (Throwable ex) {
      throw GenerateClientWhenDiv_080101_1941537718279183793.CallSiteLinkage.<RuntimeException>pass(ex);
    } 
  }
  
  private static Set linkTrackingPropsReadOnly(boolean bFullRefresh, String strRow) {
    GenerateClientWhenDiv_080101_1941537718279183793.CallSiteLinkage linkage = GenerateClientWhenDiv_080101_1941537718279183793.CallSiteLinkage.cells.get(7);
    if (linkage == null)
      try {
        linkage = GenerateClientWhenDiv_080101_1941537718279183793.CallSiteLinkage.keep(7, GenerateClientWhenDiv_080101_1941537718279183793.CallSiteLinkage.site(linkFunctionHandle(), MethodHandles.lookup(), "pzGetPropsForTracking", trackingPropsType(), "pega_uiengine_harness", "pzGetPropsForTracking--(boolean,String)"), null);
      } catch (LinkageError err) {
        linkage = GenerateClientWhenDiv_080101_1941537718279183793.CallSiteLinkage.keep(7, null, err);
      }  
    try {
      return (Set)((CallSite)linkage.get()).getTarget().invokeExact(bFullRefresh, strRow);
    } catch (Throwable ex) {
      throw GenerateClientWhenDiv_080101_1941537718279183793.CallSiteLinkage.<RuntimeException>pass(ex);
    } 
  }
  
  /**
   * Holds one result per call site: either the linked value or the LinkageError raised while
   * linking it.
   */
  private static final class CallSiteLinkage {
    /**
     * Eight cells, indexed 0 to 7 by the linker methods above; a null cell means that site has not
     * been linked yet.
     */
    static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(8);
    
    final Object value;
    
    final LinkageError error;
    
    CallSiteLinkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }
    
    static CallSiteLinkage keep(int i, Object value, LinkageError error) {
      // compareAndSet keeps only the first result stored. A thread that loses a race returns the
      // winner's entry, so every caller sees the same value or error.
      cells.compareAndSet(i, null, new CallSiteLinkage(value, error));
      return cells.get(i);
    }
    
    Object get() {
      // Rethrows the cached error on every use, so a failed site keeps failing the same way.
      if (this.error != null)
        throw this.error; 
      return this.value;
    }
    
    /**
     * bootArgs[2] is the requested MethodType. A bootstrap that returns something other than a
     * CallSite, or a target of another type, raises an exception that is wrapped in
     * BootstrapMethodError, while Errors pass through unchanged.
     */
    static Object site(MethodHandle bootMethod, Object... bootArgs) {
      try {
        Object callSite = bootMethod.invokeWithArguments(bootArgs);
        if (!(callSite instanceof CallSite))
          throw new ClassCastException(); 
        if (!(((CallSite)callSite).getTarget().type().equals(bootArgs[2])))
          throw new WrongMethodTypeException(); 
        return callSite;
      } catch (Error error) {
        throw error;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      } 
    }
    
    /**
     * Requires a bootstrap whose first parameter is a Lookup and that takes at least two
     * parameters. The identity handle for the class in bootArgs[2] checks and converts the
     * bootstrap's result to that class.
     */
    static Object constant(MethodHandle bootMethod, Object... bootArgs) {
      try {
        if (bootMethod.type().parameterCount() < 2 || bootMethod
          .type().parameterType(0) != MethodHandles.Lookup.class)
          throw new BootstrapMethodError(); 
        return MethodHandles.identity((Class)bootArgs[2])
          .invoke(bootMethod.invokeWithArguments(bootArgs));
      } catch (Error error) {
        throw error;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      } 
    }
    
    /**
     * A LinkageError cause is returned as it is. Otherwise the exception is mapped to the matching
     * error (IllegalAccessError, NoSuchMethodError, NoSuchFieldError, or
     * IncompatibleClassChangeError by default), with the cause set to the original cause or, when
     * there is none, the exception itself.
     */
    static LinkageError failure(ReflectiveOperationException thrown) {
      if (thrown.getCause() instanceof LinkageError)
        return (LinkageError)thrown.getCause(); 
      LinkageError err = new IncompatibleClassChangeError(thrown.getMessage());
      if (thrown instanceof IllegalAccessException)
        err = new IllegalAccessError(thrown.getMessage()); 
      if (thrown instanceof NoSuchMethodException)
        err = new NoSuchMethodError(thrown.getMessage()); 
      if (thrown instanceof NoSuchFieldException)
        err = new NoSuchFieldError(thrown.getMessage()); 
      err.initCause((thrown.getCause() != null) ? thrown.getCause() : thrown);
      return err;
    }
    
    /**
     * The cast to T is erased, so any Throwable leaves unchanged without being wrapped; the method
     * never returns normally.
     */
    static <T extends Throwable> RuntimeException pass(Throwable x) throws T {
      throw (T)x;
    }
  }
}
