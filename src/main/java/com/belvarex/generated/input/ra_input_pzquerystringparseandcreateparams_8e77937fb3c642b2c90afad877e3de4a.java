/*
 * Parses a query string of ampersand-separated name=value pairs and writes each value into the
 * clipboard property that its name references, then stores the whole string in the edited
 * property. When a named property sits on a page that is an element of a list or group, every
 * element of that collection is removed the first time a parameter targets it. Later values can
 * then rebuild the collection rather than merge with old elements. A set of collection references,
 * local to one assign call, records which collections were already emptied.
 */
package com.belvarex.generated.input;

import com.lanritec.belvarex.priv.AbstractFUASupport;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.generator.DependentRuleInfo;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.EditInput;
import com.lanritec.belvarex.pub.runtime.FUASupport;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class ra_input_pzquerystringparseandcreateparams_8e77937fb3c642b2c90afad877e3de4a extends
        AbstractFUASupport implements EditInput, FUASupport {
  private static final LogHelper oLog = new LogHelper(
      "Rule_Edit_Input.pzQueryStringParseAndCreateParams.Input");

  public ra_input_pzquerystringparseandcreateparams_8e77937fb3c642b2c90afad877e3de4a(
      PegaAPI aContext) {
    this.tools = aContext;
    this.pega = aContext;
  }

  public void assign(ClipboardProperty theProperty, String theValue) {
    theProperty.getType();
    String queryString = theValue;
    // Consecutive ampersands leave empty pieces in the array; they fail the two-part test below
    // and are skipped.
    String[] queryStringParams = queryString.split("&");

    // Records lists and groups already emptied in this call, so that with L(1).A=x followed by
    // L(2).B=y, the second pair does not delete the element the first just wrote.
    Set hs = new HashSet();

    for (int i = 0; i < queryStringParams.length; ++i) {
      String queryStringParam = queryStringParams[i];
      String[] queryStringParamArray = queryStringParam.split("=");
      // Exactly two parts are required, so a bare name, a name with an empty value such as a=
      // (split drops the trailing empty string), or a value holding another equals sign is
      // ignored.
      if (queryStringParamArray.length == 2) {
        String paramName = queryStringParamArray[0];
        String paramValue = queryStringParamArray[1];
        ClipboardProperty cp = this.tools.getProperty(this.tools
            .entryHandle2Reference(paramName));
        // Walks up two levels: from the property to the page holding it, then, if that is a page,
        // to the property holding that page, which is the list or group candidate.
        ClipboardProperty cpp = cp.getParentProperty();

        if (cpp != null) {
          if (cpp.isPage()) {
            cpp = cpp.getParentProperty();

            // Check if cpp is a Array/Group
            if (cpp != null && (cpp.isList() || cpp.isGroup())) {
              String s1 = cpp.getReference();
              // Check if cpp is already cleared
              if (!hs.contains(s1)) {
                hs.add(s1);
                // Every element is removed, not only the named one, so the collection ends up
                // holding only what this query string sets.
                Iterator iter = cpp.iterator();

                while (iter.hasNext()) {
                  ClipboardProperty c = (ClipboardProperty) iter.next();
                  c.removeFromClipboard();
                }

              }
            }
          }
        }
        // The property is looked up again rather than reusing cp, because the page cp belonged to
        // may just have been removed.
        this.tools.getProperty(this.tools.entryHandle2Reference(paramName))
            .setValue(paramValue);

      }
    }

    // The edited property receives the unparsed string, including any pairs that were skipped.
    theProperty.setValue(theValue);

  }

  public void fuaInit() {
  }

  public void fuaDestroy() {
  }

  private static final String[] oDependencies = {
      "Rule-Edit-Input:PZQUERYSTRINGPARSEANDCREATEPARAMS" };

  public String[] getUsedRules() {
    return oDependencies;
  }

  private static final DependentRuleInfo[] oDependentRuleInfos = new DependentRuleInfo[] { new DependentRuleInfo(
      "PZQUERYSTRINGPARSEANDCREATEPARAMS", "Rule-Edit-Input", "", false, "",
      "Pega-UIEngine", "08-01-01",
      "RULE-EDIT-INPUT PZQUERYSTRINGPARSEANDCREATEPARAMS #20180713T133222.464 GMT",
      "PZQUERYSTRINGPARSEANDCREATEPARAMS", true, false,
      "ABSOLUTE_CLASSLESS", -1955488321) };

  public DependentRuleInfo[] getDependentRuleInfos() {
    return oDependentRuleInfos;
  }

  public static String getFUAContentHash() {
    return "317e347dda77df8cc3c0f10c5c0890fb";
  }

  public String getDefinitionAppliesToClass() {
    return "";
  }

  public String getAspect() {
    return "Input";
  }

  public RuleTraceInfo getTraceInfoForUnqualifiedVersion() {
    return oTraceInfo;
  }

  public static String[] getRuleSetForUnqualifiedVersion() {
    return new String[] { oTraceInfo.getRuleSetName(),
        oTraceInfo.getRuleSetVersion() };
  }

  private static final RuleTraceInfo oTraceInfo = new RuleTraceInfo(
      "RULE-EDIT-INPUT PZQUERYSTRINGPARSEANDCREATEPARAMS #20180713T133222.464 GMT",
      "pzQueryStringParseAndCreateParams", "Pega-UIEngine", "08-01-01",
      "20180713T133222.464 GMT");

}
