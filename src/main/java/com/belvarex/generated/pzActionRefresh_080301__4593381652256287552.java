/*
 * Builds both the client-side action text and the server-side action request for a refresh action
 * that reloads this section, other sections or the current harness. The mode depends on whether a
 * pyGenJava page is passed. At run time the method registers parameters on an IActionRequest
 * directly. At design time it instead emits Java statements that perform the same steps through
 * the FirstUseAssembler. It walks the action page's activity parameters and then its data
 * transform parameters, sorting each one into encrypted, static or dynamic buffers. Fragments of a
 * bracketed "refresh" array are appended in a fixed order, and invoke forwards an argument array
 * to the one static method.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.runtime.IActionRequest;
import com.lanritec.belvarex.priv.runtime.IAutoStreamRuntime;
import com.lanritec.belvarex.priv.runtime.IPackageRuntime;
import com.lanritec.belvarex.priv.runtime.PegaStreamAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;

/**
 * Exposes the refresh builder through the Function interface: invoke unpacks an Object array into
 * the static method, and pzGetMetaData returns the shared metadata strings built in the static
 * initializer.
 */
public class pzActionRefresh_080301__4593381652256287552 extends pega_uiengine_pzcontrol implements Function {

  /**
   * Fragments are appended in a strict order that forms the array text, starting with "refresh",
   * target, section and pre-activity, then activity parameters, using page, data transform and its
   * parameters, event and submit flag, the encrypted block for section refreshes, and finally the
   * page reference. Reordering any append block changes the array's shape. When pyGenJava is
   * non-null, pzAuto and tools are never dereferenced, and only strings naming them are emitted.
   */
  public static final void pzActionRefresh08_03_01(ClipboardPage pgActionAPI, ClipboardPage cellPage,
      boolean bIsRowAction, boolean bIsGrid, boolean bIsNavigationAction, List propRefList,
      ClipboardPage pyGenJava, IAutoStreamRuntime pzAuto) {
    // tools supplies the parameter page, the primary and step pages, and the URL encryption used
    // in the run-time branches.
    PRThread thrHandle = ThreadContainer.get();
    PublicAPI tools = thrHandle.getPublicAPI();

    // To store FUA instance
    FirstUseAssembler assembler = null;

    // With a pyGenJava page this call emits Java source through the FUA instance (design time);
    // without it the action is built directly (run time).
    boolean isRunTime = true;
    if (pyGenJava != null) {
      assembler = (FirstUseAssembler) pyGenJava.getObject("pyFUAInstance");
      isRunTime = false;
    }

    // The empty string, not null, is treated as "not set" throughout, so each of these values is
    // compared against "" before it is used.
    String target = pgActionAPI.getString("pyTarget");
    String section = pgActionAPI.getString("pySection");
    String preActivity = pgActionAPI.getString("pyActivity");
    String usingPage = pgActionAPI.getString("pyUsingPage");
    String disableSubmit = pgActionAPI.getStringIfPresent("pyDisableSubmit");
    String preDataTransform = pgActionAPI.getString(".pyPreDataTransform.pyName");

    // These buffers are filled only at run time. At design time, same-named variables are declared
    // in the emitted code instead, so the emitted statements can refer to them by the same names.
    StringBuffer staticURLStr = new StringBuffer();
    StringBuffer preActParamStr = new StringBuffer();
    StringBuffer preDTParamStr = new StringBuffer();
    StringBuffer preDTStaticParamStr = new StringBuffer();
    StringBuffer preActStaticParamStr = new StringBuffer();
    StringBuffer preActDynamicParamStr = new StringBuffer();
    StringBuffer preDTDynamicParamStr = new StringBuffer();
    String preDTParamJsonStr = "";
    String preActParamJsonStr = "";

    // Define streamname for refresh section call.
    String streamName = section;
    // Only "thisSection" and "otherSection" are secured, so these two get an encrypted static URL
    // and JSON parameter maps. "currentharness" and any other target use the static/dynamic
    // "sp"/"dp" JSON instead.
    boolean isSecuredAction = false;
    // flag that differentiate this section refresh call and other section refresh call.
    boolean isRefreshThisSection = false;

    // check whether "Refresh this section" or "Refresh other sections" or "Refresh harness" action
    if ("thisSection".equals(target) || "otherSection".equals(target)) {
      isSecuredAction = true;
      if ("thisSection".equals(target)) {
        isRefreshThisSection = true;
      }
    }

    IActionRequest refreshActionRequest = null;
    IActionRequest refreshActionRequestD = null;

    // Obtain the action request, or emit the code that declares the request and URL buffers
    if (isRunTime) {
      refreshActionRequest = pzAuto.getActionRequest();
    }
    else {
      // The emitted code opens a block with "{" here, which the closing "}" emitted at the very
      // end balances, so every emitted declaration is scoped to this one action.
      pzActionAppendln(
          "{com.lanritec.belvarex.priv.runtime.IActionRequest refreshActionRequest = pzAuto.getActionRequest();",
          assembler, true, false);
      pzActionAppendln(
          "com.lanritec.belvarex.priv.runtime.IActionRequest refreshActionRequestD = null;", assembler,
          true, false);
      // Section refreshes build a static URL and encrypted parameter lists
      if (isSecuredAction) {
        pzActionAppendln("StringBuffer staticURLStr = new StringBuffer();", assembler, true, false);
        pzActionAppendln("StringBuffer preActParamStr = new StringBuffer();", assembler, false,
            false);
        pzActionAppendln("StringBuffer preDTParamStr = new StringBuffer();", assembler, false,
            false);

        if (isRefreshThisSection) {
          // In the emitted code the run-time stream name is read and cleared up front, before any
          // check on streamName. The run-time branch does this later and only when a StreamName is
          // appended.
          pzActionAppendln(
              "String runTimeSecStreamName = tools.getParamValue(\"runTimeSecStreamName\");",
              assembler, false, false);
          pzActionAppendln("tools.putParamValue(\"runTimeSecStreamName\", \"\");", assembler,
              false, false);
        }
      }
      // Other refreshes build static and dynamic parameter strings
      else {
        pzActionAppendln("StringBuffer preDTStaticParamStr = new StringBuffer();", assembler, false,
            false);
        pzActionAppendln("StringBuffer preActStaticParamStr = new StringBuffer();", assembler,
            false, false);
        pzActionAppendln("StringBuffer preActDynamicParamStr = new StringBuffer();", assembler,
            false, false);
        pzActionAppendln("StringBuffer preDTDynamicParamStr = new StringBuffer();", assembler,
            false, false);
        pzActionAppendln("String preDTParamJsonStr = \"\";", assembler, false, false);
        pzActionAppendln("String preActParamJsonStr = \"\";", assembler, false, false);
      }
    }

    // Checking whether it is "this section" or "other section" or "harness"
    if (target.equals("currentharness")) {
      if (isRunTime) {
        refreshActionRequest.registerFixedParameter("pyActivity", "ReloadHarness");
        if (!"".equals(preActivity)) {
          refreshActionRequest.registerFixedParameter("PreActivity", preActivity);
        }

        if (!"".equals(preDataTransform)) {
          refreshActionRequest.registerFixedParameter("PreDataTransform", preDataTransform);
        }
      }
      else {
        pzActionAppendln("refreshActionRequest.registerFixedParameter(\"pyActivity\", \"ReloadHarness\");",
            assembler, false, false);
        if (!"".equals(preActivity)) {
          pzActionAppendln("refreshActionRequest.registerFixedParameter(\"PreActivity\", \""
              + preActivity + "\");", assembler, false, false);
        }

        if (!"".equals(preDataTransform)) {
          pzActionAppendln("refreshActionRequest.registerFixedParameter(\"PreDataTransform\", \""
              + preDataTransform + "\");", assembler, false, false);
        }
      }
    }
    else if (target.equals("otherSection")) {
      if (isRunTime) {
        refreshActionRequest.registerFixedParameter("pyActivity", "ReloadSection");
        // For example, a section named Header gives the StreamList value
        // "Header|Rule-HTML-Section|:".
        refreshActionRequest.registerFixedParameter("StreamList", section
            + "|Rule-HTML-Section|:");
      }
      else {
        pzActionAppendln("refreshActionRequest.registerFixedParameter(\"pyActivity\", \"ReloadSection\");",
            assembler, false, false);
        pzActionAppendln("refreshActionRequest.registerFixedParameter(\"StreamList\", \""
            + section + "|Rule-HTML-Section|:" + "\");", assembler, false, false);
      }
    }
    else if (target.equals("thisSection")) {
      if (isRunTime) {
        refreshActionRequest.registerFixedParameter("pyActivity", "ReloadSection");
        refreshActionRequest.registerFixedParameter("SectionName", section);
        if (!"".equals(preActivity)) {
          refreshActionRequest.registerFixedParameter("PreActivity", preActivity);
        }
      }
      else {
        // The host section is packaged only at design time and only outside grids. The run-time
        // branch has no counterpart to this step.
        if (!bIsGrid) {
          pzPackageHostSection(cellPage, assembler);
        }
        pzActionAppendln("refreshActionRequest.registerFixedParameter(\"pyActivity\", \"ReloadSection\");",
            assembler, false, false);
        pzActionAppendln("refreshActionRequest.registerFixedParameter(\"SectionName\", \""
            + section + "\");", assembler, false, false);
        if (!"".equals(preActivity)) {
          pzActionAppendln("refreshActionRequest.registerFixedParameter(\"PreActivity\", \""
              + preActivity + "\");", assembler, false, false);
        }
      }
    }

    if (isSecuredAction) {

      // For "thisSection" on a plain cell, the stream name comes from the cell's top-level page. A
      // cell that is a sub-section, a layout or an included body gets "", as does "otherSection",
      // and "" suppresses the StreamName parameter below. Navigation actions keep the section name
      // but never append it.
      if (!bIsNavigationAction && "thisSection".equals(target)) {
        if (cellPage != null && !"SUB_SECTION".equalsIgnoreCase(cellPage.getString("pyType"))
            && !"LAYOUT".equalsIgnoreCase(cellPage.getString("pyType"))
            && !"INCLUDE".equalsIgnoreCase(cellPage.getString("pyBodyType"))) {
          streamName = cellPage.getTopLevelPage().getString("pyStreamName");
        }
        else {
          streamName = "";
        }
      }
      else if ("otherSection".equals(target)) {
        streamName = "";
      }

      if (isRunTime) {
        // Worked example: target "thisSection", stream "MySec", pre-activity "Act" and no data
        // transform give
        // "pyActivity=ReloadSection&StreamClass=Rule-HTML-Section&StreamName=MySec&PreActivity=Act".
        // The value is later extended with the encrypted parameter maps and then encrypted as a
        // whole.
        staticURLStr.append("pyActivity=ReloadSection&StreamClass=Rule-HTML-Section");
        if (!bIsNavigationAction && !"".equals(streamName)) {
          if (isRefreshThisSection) {

            // Prefer the stream name recorded in the parameter page at run time,
            // then reset it to an empty string

            String runTimeSecStreamName = tools.getParamValue("runTimeSecStreamName");
            // The value is cleared after reading, so a later refresh that reads the same parameter
            // gets "" and falls back to its own stream name rather than reusing this one.
            tools.putParamValue("runTimeSecStreamName", "");
            staticURLStr.append("&StreamName="
                + (!StringUtils.isBlank(runTimeSecStreamName) ? runTimeSecStreamName : streamName));
          }
          else {

            staticURLStr.append("&StreamName=" + streamName);
          }

        }
        if (!"".equals(preActivity)) {
          staticURLStr.append("&PreActivity=" + preActivity);
        }
        if (!"".equals(preDataTransform)) {
          staticURLStr.append("&PreDataTransform=" + preDataTransform);
        }
      }
      else {
        pzActionAppendln(
            "staticURLStr.append(\"pyActivity=ReloadSection&StreamClass=Rule-HTML-Section\");",
            assembler, false, false);
        // As in the run-time branch, navigation actions append no StreamName.
        if (!bIsNavigationAction && !"".equals(streamName)) {
          if (isRefreshThisSection) {
            // The emitted ternary chooses between the runtimeSecStreamName variable declared
            // earlier in the emitted block and the stream name fixed now as a string literal.
            pzActionAppendln("staticURLStr.append(\"&StreamName=\" + ((!StringUtils.isBlank(runTimeSecStreamName))?runTimeSecStreamName:\""
                + streamName + "\"));", assembler, false, false);
          }
          else {
            pzActionAppendln("staticURLStr.append(\"&StreamName=" + streamName + "\");", assembler,
                false, false);
          }
        }
        if (!"".equals(preActivity)) {
          pzActionAppendln("staticURLStr.append(\"&PreActivity=" + preActivity + "\");", assembler,
              false, false);
        }
        if (!"".equals(preDataTransform)) {
          pzActionAppendln("staticURLStr.append(\"&PreDataTransform=" + preDataTransform + "\");",
              assembler, false, false);
        }
      }
    }

    // activity params
    pzActionAppendConstant("[\"refresh\", [\"" + target + "\",\"", assembler);
    // A literal section name is appended as is. Otherwise the value is appended through
    // pzActionAppendValue with the cell, grid and row context, so it is resolved against that
    // context rather than copied verbatim.
    if (!pega_rules_string.isLiteral(section)) {
      pzActionAppendValue(section, cellPage, bIsGrid, bIsRowAction, propRefList, assembler);
    }
    else {
      pzActionAppendConstant(section, assembler);
    }
    pzActionAppendConstant("\", \"" + preActivity + "\", \"", assembler);

    ClipboardProperty cpParameters;
    cpParameters = pgActionAPI.getProperty("pyActivityParams");
    // Navigation actions keep their parameters in pyActivityParameters
    if (bIsNavigationAction) {
      cpParameters = pgActionAPI.getProperty("pyActivityParameters");
    }

    if (isRunTime) {
      // Activity parameters are registered on this dispatched request, separate from the fixed
      // parameters on the main request.
      refreshActionRequestD = refreshActionRequest.createDispatchedActionRequest();
    }
    else {
      pzActionAppendln(
          "refreshActionRequestD = refreshActionRequest.createDispatchedActionRequest();",
          assembler, false, false);
    }

    // The loop sorts each parameter into one of five paths. Secured "param." references go into
    // the JSON map. Other references become dynamic pairs, or, when secured, are written inline.
    // Literals become static pairs, the JSON map, or inline text. A parameter with an empty name
    // still reaches the non-map paths.
    Iterator cpIter = cpParameters.iterator();
    String strParamName = "";
    String strParamValue = "";

    boolean isDynamicParamAdded = false;
    while (cpIter.hasNext()) {
      ClipboardProperty cpProp = (ClipboardProperty) cpIter.next();

      ClipboardPage cpPage = cpProp.getPageValue();
      strParamName = cpPage.getString("pyName");
      strParamValue = cpPage.getString("pyValue");
      if (!pega_rules_string.isLiteral(strParamValue)) {

        // Only references that start with "param." (in any letter case) go into the encrypted map.
        // Each becomes a pair "name":"value", with the value taken from the parameter page under
        // the key that generateActionToken returns and then URL-encoded. The first pair has no
        // leading comma, and later pairs do.
        if (isSecuredAction && !"".equals(strParamName)
            && strParamValue.toLowerCase().startsWith("param.")) {
          if (isRunTime) {
            preActParamStr.append((!"".equals(preActParamStr.toString()) ? ",\"" : "\"")
                + strParamName + "\":\""
                + pega_uiengine_pzcontrol.pzURLEncodeString(tools.getParamValue(pzAuto.getUIComponentRuntime()
                    .generateActionToken(strParamValue))) + "\"");
          }
          else {
            pzActionAppendln(
                "preActParamStr.append((!\"\".equals(preActParamStr.toString())?\",\":\"\") + \"\\\""
                    + strParamName
                    + "\\\":\\\"\").append(pega_uiengine_pzcontrol.pzURLEncodeString("
                    + "tools.getParamValue(pzAuto.getUIComponentRuntime().generateActionToken(\""
                    + strParamValue + "\")))).append(\"\\\"\");", assembler, false, false);

          }
        }
        else {
          if (!isSecuredAction) {
            if (isRunTime) {
              // With references a=.X and b=.Y, the buffer becomes "a=" + value + "&b=" + value.
              // The separator is chosen by whether the buffer is still empty, and
              // pzActionAppendValue receives the buffer and its name so that it can append the
              // value reference.
              preActDynamicParamStr.append((!"".equals(preActDynamicParamStr.toString()) ? "&"
                  : "")
                  + strParamName + "=");
            }
            else {
              pzActionAppendln(
                  "preActDynamicParamStr.append((!\"\".equals(preActDynamicParamStr.toString())?\"&\":\"\") + \""
                      + strParamName + "=\");", assembler, false, false);
            }
            pzActionAppendValue(strParamValue, cellPage, bIsGrid, bIsRowAction, propRefList, false,
                false, false, null, null, null, "preActDynamicParamStr", preActDynamicParamStr,
                assembler);
          }
          else {
            // Secured non-"param." references are written straight into the action text as
            // name=value pairs. isDynamicParamAdded supplies the "&" between pairs and is shared
            // with the inline literal path below.
            if (isDynamicParamAdded) {
              pzActionAppendConstant("&", assembler);
            }
            pzActionAppendConstant(strParamName + "=", assembler);
            pzActionAppendValue(strParamValue, cellPage, bIsGrid, bIsRowAction, propRefList,
                assembler);
            isDynamicParamAdded = true;
          }
        }
      }
      else {
        // Strip leading and trailing quotes from the literal value
        strParamValue = strParamValue.replaceAll("^\"(.*)\"$", "$1");
        // URL-encode literal values except for navigation actions
        try {
          if (!bIsNavigationAction) {
            // For example, x y becomes x+y and a&b becomes a%26b. Navigation actions skip the
            // encoding and keep the raw value. UTF-8 is a charset every Java platform must
            // support, so the catch only logs.
            strParamValue = URLEncoder.encode(strParamValue, "UTF-8");
          }
        }
        catch (UnsupportedEncodingException e) {
          oLog.error("Encoding format not supported : " + e.getMessage());
        }

        if (isSecuredAction && !"".equals(strParamName)) {
          if (isRunTime) {
            preActParamStr.append((!"".equals(preActParamStr.toString()) ? ",\"" : "\"")
                + strParamName + "\":\"" + strParamValue + "\"");
          }
          else {
            pzActionAppendln(
                "preActParamStr.append((!\"\".equals(preActParamStr.toString())?\",\":\"\") + \"\\\""
                    + strParamName + "\\\":\\\"" + strParamValue + "\\\"\");", assembler, false,
                false);
          }
        }
        else {
          if (!isSecuredAction) {
            if (isRunTime) {
              preActStaticParamStr.append((!"".equals(preActStaticParamStr.toString()) ? "&" : "")
                  + strParamName + "=" + strParamValue);
            }
            else {
              pzActionAppendln(
                  "preActStaticParamStr.append((!\"\".equals(preActStaticParamStr.toString())?\"&\":\"\") + \""
                      + strParamName + "=" + strParamValue + "\");", assembler, false, false);

            }
          }
          else {
            if (isDynamicParamAdded) {
              pzActionAppendConstant("&", assembler);
            }
            pzActionAppendConstant(strParamName + "=", assembler);
            pzActionAppendConstant(strParamValue, assembler);
            isDynamicParamAdded = true;
          }
        }
      }
      // The value registered on the dispatched request is the stripped and encoded literal, or the
      // raw reference text. Pairs whose name or value is empty are skipped.
      if (!"".equals(strParamValue) && !"".equals(strParamName)) {
        if (isRunTime) {
          refreshActionRequestD.registerFixedParameter(strParamName, strParamValue);
        }
        else {
          pzActionAppendln("refreshActionRequestD.registerFixedParameter(\"" + strParamName
              + "\",\"" + strParamValue + "\");", assembler, false, false);
        }
      }
    }

    if (cpParameters != null) {
      if (!isSecuredAction) {
        // Build the static and dynamic parameter JSON for the activity parameters
        if (isRunTime) {
          // The quotes are written as backslash-quote because the JSON sits inside a quoted slot
          // of the action text. Static a=x+y and dynamic b=... give
          // {\"sp\":\"a=x+y\",\"dp\":\"b=...\"}. The emitted version doubles every escape, since
          // it is Java source inside a Java string.
          preActParamJsonStr = "{\\\"sp\\\":\\\"" + preActStaticParamStr + "\\\",\\\"dp\\\":\\\""
              + preActDynamicParamStr + "\\\"}";
          pzActionAppendConstant(preActParamJsonStr, assembler);
        }
        else {
          pzActionAppendln(
              "preActParamJsonStr = \"{\\\\\\\"sp\\\\\\\":\\\\\\\"\"+preActStaticParamStr+\"\\\\\\\",\\\\\\\"dp\\\\\\\":\\\\\\\"\"+preActDynamicParamStr+\"\\\\\\\"}\";",
              assembler, false, true);

          // The argument is a Java expression that the emitted code evaluates, in contrast to the
          // constant fragments, which are copied as text.
          pzActionAppendString("preActParamJsonStr.toString()", assembler);
        }
      }
    }

    // data transform parameters
    pzActionAppendConstant("\", \"" + usingPage + "\", \"" + preDataTransform + ",", assembler);

    if (isRunTime) {
      // A new dispatched request is created so that data transform parameters are registered apart
      // from the activity parameters. The variable no longer refers to the earlier request.
      refreshActionRequestD = refreshActionRequest.createDispatchedActionRequest();
    }
    else {
      pzActionAppendln(
          "refreshActionRequestD = refreshActionRequest.createDispatchedActionRequest();",
          assembler, false, false);
    }

    ClipboardPage dtPage = pgActionAPI.getPage("pyPreDataTransform");
    ClipboardProperty dtParams = dtPage.getProperty("pyDataTransformParams");

    Iterator dtIter = dtParams.iterator();
    // The inline separator flag is reset so that the first data transform pair written inline gets
    // no leading "&".
    isDynamicParamAdded = false;

    while (dtIter.hasNext()) {
      ClipboardProperty cp_Param = (ClipboardProperty) dtIter.next();
      ClipboardPage pg_Param = cp_Param.getPageValue();
      String sParamName = pg_Param.getString("pyName");
      String sParamValue = pg_Param.getString("pyValue");
      // Unlike the activity loop, a data transform parameter with an empty name is skipped
      // entirely, so it never reaches any buffer, the action text or the request.
      if (!sParamName.equals("")) {
        if (!pega_rules_string.isLiteral(sParamValue)) {
          // check whether it is Secured action.
          if (isSecuredAction && sParamValue.toLowerCase().startsWith("param.")) {
            if (isRunTime) {
              preDTParamStr
                  .append((!"".equals(preDTParamStr.toString()) ? ",\"" : "\"")
                      + sParamName
                      + "\":\""
                      + pega_uiengine_pzcontrol.pzURLEncodeString(tools.getParamValue(pzAuto.getUIComponentRuntime()
                          .generateActionToken(sParamValue))) + "\"");
            }
            else {
              pzActionAppendln(
                  "preDTParamStr.append((!\"\".equals(preDTParamStr.toString())?\",\":\"\") + \"\\\""
                      + sParamName
                      + "\\\":\\\"\").append(pega_uiengine_pzcontrol.pzURLEncodeString("
                      + "tools.getParamValue(pzAuto.getUIComponentRuntime().generateActionToken(\""
                      + sParamValue + "\")))).append(\"\\\"\");", assembler, false, false);
            }
          }
          else {
            if (!isSecuredAction) {
              if (isRunTime) {
                preDTDynamicParamStr.append((!"".equals(preDTDynamicParamStr.toString()) ? "&" : "")
                    + sParamName + "=");
              }
              else {
                pzActionAppendln(
                    "preDTDynamicParamStr.append((!\"\".equals(preDTDynamicParamStr.toString())?\"&\":\"\") + \""
                        + sParamName + "=\");", assembler, false, false);
              }
              pzActionAppendValue(sParamValue, cellPage, bIsGrid, bIsRowAction, propRefList, false,
                  false, false, null, null, null, "preDTDynamicParamStr", preDTDynamicParamStr,
                  assembler);
            }
            else {
              if (isDynamicParamAdded) {
                pzActionAppendConstant("&", assembler);
              }
              pzActionAppendConstant(sParamName + "=", assembler);
              pzActionAppendValue(sParamValue, cellPage, bIsGrid, bIsRowAction, propRefList,
                  assembler);
              isDynamicParamAdded = true;
            }
          }
        }
        else {
          // As with the activity parameters, surrounding quotes are stripped and the value is then
          // URL-encoded unless the action is a navigation action.
          sParamValue = sParamValue.replaceAll("^\"(.*)\"$", "$1");
          // URL-encode literal values except for navigation actions
          try {
            if (!bIsNavigationAction) {
              sParamValue = URLEncoder.encode(sParamValue, "UTF-8");
            }
          }
          catch (UnsupportedEncodingException e) {
            oLog.error("Encoding format not supported : " + e.getMessage());
          }
          if (isSecuredAction && !"".equals(sParamName)) {
            if (isRunTime) {
              preDTParamStr.append((!"".equals(preDTParamStr.toString()) ? ",\"" : "\"")
                  + sParamName + "\":\"" + sParamValue + "\"");
            }
            else {
              pzActionAppendln(
                  "preDTParamStr.append((!\"\".equals(preDTParamStr.toString())?\",\":\"\") + \"\\\""
                      + sParamName + "\\\":\\\"" + sParamValue + "\\\"\");", assembler, false,
                  false);
            }
          }
          else {
            if (!isSecuredAction) {
              if (isRunTime) {
                preDTStaticParamStr.append((!"".equals(preDTStaticParamStr.toString()) ? "&" : "")
                    + sParamName + "=" + sParamValue);
              }
              else {
                pzActionAppendln(
                    "preDTStaticParamStr.append((!\"\".equals(preDTStaticParamStr.toString())?\"&\":\"\") + \""
                        + sParamName + "=" + sParamValue + "\");", assembler, false, false);
              }
            }
            else {
              if (isDynamicParamAdded) {
                pzActionAppendConstant("&", assembler);
              }
              pzActionAppendConstant(sParamName + "=", assembler);
              pzActionAppendConstant(sParamValue, assembler);
              isDynamicParamAdded = true;
            }
          }
        }
        if (!"".equals(sParamValue) && !"".equals(sParamName)) {
          if (isRunTime) {
            refreshActionRequestD.registerFixedParameter(sParamName, sParamValue);
          }
          else {
            pzActionAppendln("refreshActionRequestD.registerFixedParameter(\"" + sParamName
                + "\",\"" + sParamValue + "\");", assembler, false, false);
          }
        }
      }

    }

    if (cpParameters != null) {
      if (!isSecuredAction) {
        if (isRunTime) {
          // Build the static and dynamic parameter JSON for the data transform parameters
          preDTParamJsonStr = "{\\\"sp\\\":\\\"" + preDTStaticParamStr + "\\\",\\\"dp\\\":\\\""
              + preDTDynamicParamStr + "\\\"}";
          pzActionAppendConstant(preDTParamJsonStr, assembler);
        }
        else {
          pzActionAppendln(
              "preDTParamJsonStr = \"{\\\\\\\"sp\\\\\\\":\\\\\\\"\"+preDTStaticParamStr+\"\\\\\\\",\\\\\\\"dp\\\\\\\":\\\\\\\"\"+preDTDynamicParamStr+\"\\\\\\\"}\";",
              assembler, false, true);

          pzActionAppendString("preDTParamJsonStr.toString()", assembler);

        }
      }
    }

    // This closes the data-transform slot, adds the ":event" entry, and opens the submit slot,
    // which stays empty unless disableSubmit is exactly "true".
    pzActionAppendConstant("\",\":event\",\"", assembler);

    if ("true".equals(disableSubmit)) {
      pzActionAppendConstant("1", assembler);
    }

    if (isSecuredAction) {
      pzActionAppendConstant("\"," + "[\"", assembler);
      if (isRunTime) {
        if (!"".equals(preActParamStr.toString())) {
          // Each non-empty map is wrapped in braces, URL-encoded and added to the static URL, and
          // only then is the whole URL encrypted. For example, "Id":"7" becomes
          // &pzActivityParamsEncrypted=%7B%22Id%22%3A%227%22%7D.
          staticURLStr.append("&pzActivityParamsEncrypted="
              + pega_uiengine_pzcontrol.pzURLEncodeString("{" + preActParamStr.toString() + "}"));
        }
        if (!"".equals(preDTParamStr.toString())) {
          staticURLStr.append("&pzDTParamsEncrypted="
              + pega_uiengine_pzcontrol.pzURLEncodeString("{" + preDTParamStr.toString() + "}"));
        }
        pzActionAppendConstant(pega_rules_utilities.pzEncryptURLActionString(tools, "Thread", staticURLStr.toString()), assembler);
        // The unencrypted maps also follow the encrypted URL, giving the shape
        // ",["<encrypted>",{activity pairs},{transform pairs}],". The opening brace of the second
        // map is written here, and the "}]" after the branch closes it.
        pzActionAppendConstant("\"," + "{" + preActParamStr.toString() + "}" + ",{"
            + preDTParamStr.toString(), assembler);
      }
      else {
        pzActionAppendln("if(!\"\".equals(preActParamStr.toString())) {", assembler, false, true);
        pzActionAppendln(
            "staticURLStr.append(\"&pzActivityParamsEncrypted=\" + pega_uiengine_pzcontrol.pzURLEncodeString(\"{\" + preActParamStr.toString() + \"}\"));",
            assembler, true, true);
        pzActionAppendln("}", assembler, false, true);

        pzActionAppendln("if(!\"\".equals(preDTParamStr.toString())) {", assembler, false, true);
        pzActionAppendln(
            "staticURLStr.append(\"&pzDTParamsEncrypted=\" + pega_uiengine_pzcontrol.pzURLEncodeString(\"{\" + preDTParamStr.toString() + \"}\"));",
            assembler, true, true);
        pzActionAppendln("}", assembler, false, true);

        // The emitted code escapes the encrypted URL into a JSON string before appending it.
        pzActionAppendString(
          "StringUtils.escapeIntoJSONString(pega_rules_utilities.pzEncryptURLActionString(tools, \"Thread\", staticURLStr.toString()))", assembler);
        pzActionAppendConstant("\"," + "{", assembler);
        pzActionAppendString("preActParamStr.toString()", assembler);
        pzActionAppendConstant("},{", assembler);
        pzActionAppendString("preDTParamStr.toString()", assembler);
      }
      pzActionAppendConstant("}],\"", assembler);

    }
    else {
      // The unsecured actions have no encrypted block, so this only closes the submit slot and
      // opens the page slot.
      pzActionAppendConstant("\",\"", assembler);
    }
    // Grids leave the page slot empty (""]). Other actions put the primary page reference inside
    // it at run time, or emit a call that produces a page token at design time, and then close it
    // with "]".
    if (bIsGrid) {
      pzActionAppendConstant("\"", assembler);
    }
    else {
      if (isRunTime) {
        pzActionAppendConstant(tools.getPrimaryPage().getReference(), assembler);
      }
      else {
        pzActionAppendString("pzAuto.getUIComponentRuntime().generateActionTokenForPage()",
            assembler);
      }
    }

    if (bIsGrid) {
      pzActionAppendConstant("]", assembler);
    }
    else {
      pzActionAppendConstant("\"]", assembler);
    }

    // Only navigation actions close here the outer bracket opened by the "refresh" fragment. Every
    // other call leaves that bracket open in the action text.
    if (bIsNavigationAction) {
      pzActionAppendConstant("]", assembler);
    }

    // The data transform is packaged for the step page's class only when an offline template is
    // being built, a transform is named, and the target is neither "otherSection" nor
    // "currentharness".
    if (!"".equals(preDataTransform) && !target.equals("otherSection")
        && !target.equals("currentharness")) {
      if (isRunTime) {
        if (pega_uiengine_offlinesupport.pzIsForOfflineTemplate()) {
          PegaStreamAPI pega = (PegaStreamAPI) tools;
          IPackageRuntime pzPackageRuntime = pega.getPackageRuntime();
          pzPackageRuntime.packageDataTransform(tools.getStepPage().getString("pxObjClass"),
              preDataTransform);
        }
      }
      else {
        pzActionAppendln("if(pega_uiengine_offlinesupport.pzIsForOfflineTemplate()){", assembler,
            false, false);
        pzActionAppendln(
            "pzPackageRuntime.packageDataTransform(tools.getStepPage().getString(\"pxObjClass\"), \""
                + preDataTransform + "\");", assembler, false, false);
        pzActionAppendln("}", assembler, false, false);
      }
    }

    if (isRunTime) {
      // Registration comes last, after all fixed and dispatched parameters are in place. The
      // emitted statement also closes the block opened at the start.
      pzAuto.registerActionRequest(refreshActionRequest);
    }
    else {
      pzActionAppendln("pzAuto.registerActionRequest(refreshActionRequest);}", assembler, false,
          false);
    }

  }

  private static final LogHelper oLog;
  private static final String[] pzMetadataString;

  @Override
  public final String[] pzGetMetaData() {
    // This returns the shared static array itself rather than a copy.
    return pzMetadataString;
  }

  public static String[] getRuleSetForUnqualifiedVersion() {
    // This returns the metadata entries at index 4 and then index 2, in that order, as a new
    // two-element array.
    return new String[] { pzMetadataString[4], pzMetadataString[2] };
  }

  static {
    // Log messages from this class are recorded under the pega_uiengine_pzcontrol logger rather
    // than under this class.
    oLog = new LogHelper(pega_uiengine_pzcontrol.class);

    pzMetadataString = new String[] {
        (new StringBuilder()).append("pzActionRefresh").toString(),
        (new StringBuilder())
            .append(
                "RULE-UTILITY-FUNCTION PZCONTROL PZACTIONREFRESH--(CLIPBOARDPAGE,8AECDFE4A5256F13DC3F6C7D56453947 #")
            .append("20190320T065455.847 GMT").toString(), "08-03-01", "20190424T132824.042 GMT",
        "Pega-UIEngine", "Final"
    };
  }

  @Override
  public Object invoke( Object []aArgs ) throws Exception{

    // The arguments must come in exactly the order of the static method's parameters. The three
    // Boolean arguments are unboxed, so a null in slot 2, 3 or 4 throws a NullPointerException,
    // and an array shorter than eight throws an ArrayIndexOutOfBoundsException. The result is
    // always null.
    pzActionRefresh08_03_01( (ClipboardPage)aArgs[ 0 ], (ClipboardPage)aArgs[ 1 ], (java.lang.Boolean)aArgs[ 2 ], (java.lang.Boolean)aArgs[ 3 ], (java.lang.Boolean)aArgs[ 4 ], (java.util.List)aArgs[ 5 ], (ClipboardPage)aArgs[ 6 ], (IAutoStreamRuntime)aArgs[ 7 ] );
    return null;
  }
}
