/*
 * Builds the HTML that opens or closes a dynamic container area, using values read from a
 * component metadata object. The invoke entry unpacks one HashMap whose Part, isMicroDC and
 * Metadata entries choose what is emitted. A START call opens nested div elements and leaves
 * several of them open, and an END call emits the matching closing tags. The two calls must
 * therefore see the same mode and include flags for the markup to balance. A micro container gets
 * a single self-contained placeholder element instead.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.runtime.ui.UIComponentConstants;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.IUIComponentMetadata;

import java.util.HashMap;

public class pzGetDynamicContainerHTML_080201_8244990556580870156 extends pega_uiengine_harness
  implements Function
{
  private static final LogHelper oLog = new LogHelper(pega_uiengine_harness.class);

  /**
   * aArgs[0] must be a HashMap; any other type fails with ClassCastException.
   */
  public Object invoke(Object[] aArgs)
    throws Exception
  {
    String pzReturnValue = pzGetDynamicContainerHTML08_02_01((HashMap)aArgs[0]);

    return pzReturnValue;
  }

  /**
   * Metadata must be present, because it is read before any branch and a missing entry fails with
   * NullPointerException. A Part other than START or END yields an empty string when the micro
   * flag is not set.
   */
  public static final String pzGetDynamicContainerHTML08_02_01(HashMap paramMap)
  {
    StringBuffer markupBuff = new StringBuffer();

    String part = (String)paramMap.get("Part");
    String isMicroDC = (String)paramMap.get("isMicroDC");

    IUIComponentMetadata dcMetadata = (IUIComponentMetadata)paramMap.get("Metadata");

    String dcAriaRole = dcMetadata.getString(UIComponentConstants.ARIAROLE.getNormalizedName());
    String tourID = dcMetadata.getString(UIComponentConstants.PYTOURID.getNormalizedName());
    // The micro check comes first and returns at once, ignoring Part. tourID is placed as is
    // between attributes, with no attribute name or quotes of its own.
    if ((isMicroDC != null) && (isMicroDC.equals("true"))) {
      markupBuff.append(new StringBuilder().append("<div data-mdc-id=\"acprimary\" ").append(tourID).append(" role=\"").append(dcAriaRole).append("\"></div>").toString());
      return markupBuff.toString();
    }
    if ("START".equals(part)) {
      // In Multiple mode, a span carries the tab limit and the alert text, and a hidden input
      // carries numbered label strings whose numbering jumps from s5 to s13.
      if ("Multiple".equals(dcMetadata.getString(UIComponentConstants.DCMODE.getNormalizedName()))) {
        markupBuff.append("<span id=\"WAMaxtabs\" value=\"");
        markupBuff.append(dcMetadata.getString(UIComponentConstants.MAXDOCS.getNormalizedName()));
        markupBuff.append("\" data-ml=\"");
        markupBuff.append(dcMetadata.getString(UIComponentConstants.FVMAXTABSALERT.getNormalizedName()));

        markupBuff.append("\"></span>");

        markupBuff.append("<input type=\"hidden\" id=\"pzWAStrings\" data-s1=\"");
        markupBuff.append(dcMetadata.getString(UIComponentConstants.FVWOOPENCAPTION.getNormalizedName()));
        markupBuff.append("\" data-s2=\"");
        markupBuff.append(dcMetadata.getString(UIComponentConstants.FVWOOPENLABEL.getNormalizedName()));
        markupBuff.append("\" data-s3=\"");
        markupBuff.append(dcMetadata.getString(UIComponentConstants.FVAPP.getNormalizedName()));
        markupBuff.append("\" data-s4=\"");
        markupBuff.append(dcMetadata.getString(UIComponentConstants.FVISOPEN.getNormalizedName()));
        markupBuff.append("\" data-s5=\"");
        markupBuff.append(dcMetadata.getString(UIComponentConstants.FVUNSAVEDCHANGES.getNormalizedName()));

        markupBuff.append("\" data-s13=\"");
        markupBuff.append(dcMetadata.getString(UIComponentConstants.FVRECENTDIRTY.getNormalizedName()));

        markupBuff.append("\" data-s14=\"");
        markupBuff.append(dcMetadata.getString(UIComponentConstants.FVRECENTSDIRTY.getNormalizedName()));

        markupBuff.append("\" />");
      }

      // The END call closes this workarea div with its last tag. Metadata values go in verbatim
      // inside double-quoted attributes.
      markupBuff.append("<div id=\"workarea\" data-responsiveDC=\"");
      markupBuff.append(dcMetadata.getString(UIComponentConstants.ISDCRESPONSIVE.getNormalizedName()));

      markupBuff.append("\" data-documentmodel=\"");
      markupBuff.append(dcMetadata.getString(UIComponentConstants.DT.getNormalizedName()));
      markupBuff.append("\" data-documentname=\"");
      markupBuff.append(dcMetadata.getString(UIComponentConstants.PYSTREAMNAME.getNormalizedName()));
      markupBuff.append("\" data-documenttype=\"");
      markupBuff.append(dcMetadata.getString(UIComponentConstants.STREAMOBJCLASS.getNormalizedName()));
      markupBuff.append("\" data-documentclass=\"");
      markupBuff.append(dcMetadata.getString(UIComponentConstants.STREAMCLASS.getNormalizedName()));
      markupBuff.append("\" data-threadname=\"");
      markupBuff.append(dcMetadata.getString(UIComponentConstants.THREADNAME.getNormalizedName()));
      markupBuff.append("\" data-documentusingpage=\"");
      markupBuff.append(dcMetadata.getString(UIComponentConstants.PYUSINGPAGE.getNormalizedName()));
      markupBuff.append("\" data-frameLess=\"");
      // This append closes its own quote, so every attribute after it starts with a leading space.
      markupBuff.append(new StringBuilder().append(dcMetadata.getString(UIComponentConstants.ISFRAMELESS.getNormalizedName())).append("\"").toString());

      // The match ignores case, so a role of MAIN or Main also marks the container as the main
      // skip target.
      if ("main".equalsIgnoreCase(dcAriaRole)) {
        markupBuff.append(" role=\"main\"");
        markupBuff.append(" data-skip-target=\"main\"");
      }

      if ("Multiple".equals(dcMetadata.getString(UIComponentConstants.DCMODE.getNormalizedName()))) {
        markupBuff.append(" data-multiview=\"1\" data-mode=\"NoHeader\" data-maxdocs=\"");
        markupBuff.append(dcMetadata.getString(UIComponentConstants.MAXDOCS.getNormalizedName()));
        markupBuff.append("\"");
      } else {
        markupBuff.append(" data-multiview=\"0\" data-mode=\"SingleView\"");
      }
      // Each class name is followed by a space. Example: with SL include, Single mode, responsive
      // and stretch markup all true, the value is dc-wrapper with-fixed-header singleview
      // dc-stretch stretch-if-required.
      markupBuff.append(" class=\"");
      if ("true".equals(dcMetadata.getString(UIComponentConstants.ISSLINCLUDE.getNormalizedName()))) {
        markupBuff.append("dc-wrapper with-fixed-header ");

        if ("Single".equals(dcMetadata.getString(UIComponentConstants.DCMODE.getNormalizedName()))) {
          markupBuff.append("singleview ");
        }
      }
      if ("true".equals(dcMetadata.getString(UIComponentConstants.ISDCRESPONSIVE.getNormalizedName())))
      {
        markupBuff.append("dc-stretch ");
      }
      if ("true".equals(dcMetadata.getString(UIComponentConstants.ISSTRETCHMARKUP.getNormalizedName())))
      {
        markupBuff.append("stretch-if-required");
      }
      markupBuff.append("\">");

      // The END call closes this inner div with its second-to-last tag. Without SL include but
      // with stretch markup, the class value starts with a space.
      markupBuff.append("<div class=\"");
      if ("true".equals(dcMetadata.getString(UIComponentConstants.ISSLINCLUDE.getNormalizedName()))) {
        markupBuff.append("dc-main");
      }
      if ("true".equals(dcMetadata.getString(UIComponentConstants.ISSTRETCHMARKUP.getNormalizedName())))
      {
        markupBuff.append(" stretch-if-required");
      }

      markupBuff.append("\"");
      if ("true".equals(dcMetadata.getString(UIComponentConstants.ISFRAMELESS.getNormalizedName())))
      {
        markupBuff.append(new StringBuilder().append(" tabGroupName=\"").append(dcMetadata.getString(UIComponentConstants.TABGROUPNAME.getNormalizedName())).append("\"").toString());
      }

      markupBuff.append(">");

      // Recreation textareas are written only in Multiple or SPA mode, and each only when
      // getStringIfPresent gives a non-null value.
      if (("Multiple".equals(dcMetadata.getString(UIComponentConstants.DCMODE.getNormalizedName()))) || ("true".equals(dcMetadata.getString(UIComponentConstants.ISDCSPA.getNormalizedName())))) {
        if (dcMetadata.getStringIfPresent(UIComponentConstants.DOCSJSON.getNormalizedName()) != null) {
          markupBuff.append("<textarea id=\"docsRecreateInfo\" style=\"display:none\">");
          markupBuff.append(dcMetadata.getString(UIComponentConstants.DOCSJSON.getNormalizedName()));
          markupBuff.append("</textarea>");
        }
        if (dcMetadata.getStringIfPresent("headerJsonObj") != null) {
          markupBuff.append("<textarea id=\"customTabHeaderInfo\" style=\"display:none\">");
          markupBuff.append(dcMetadata.getString("headerJsonObj"));
          markupBuff.append("</textarea>");
        }
      }
      // Multiple mode opens moduleGroupDiv, inside contents-wrapper when SL include is on, then
      // staticModule and its bd body, and leaves all of them open for END. The hd div is closed at
      // once.
      if ("Multiple".equals(dcMetadata.getString(UIComponentConstants.DCMODE.getNormalizedName()))) {
        if ("true".equals(dcMetadata.getString(UIComponentConstants.ISSLINCLUDE.getNormalizedName()))) {
          markupBuff.append("<div class=\"contents-wrapper\">");
          markupBuff.append("<div id=\"moduleGroupDiv\" tabGroupName=\"");
          markupBuff.append(dcMetadata.getString(UIComponentConstants.TABGROUPNAME.getNormalizedName()));
          markupBuff.append("\" class=\"contents with-fixed-header\">");

        }
        else
        {
          markupBuff.append("<div id=\"moduleGroupDiv\" tabGroupName=\"");
          markupBuff.append(dcMetadata.getString(UIComponentConstants.TABGROUPNAME.getNormalizedName()));
          markupBuff.append("\">");
        }

        markupBuff.append("<div id=\"staticModule\" elementName=\"");
        markupBuff.append(dcMetadata.getString(UIComponentConstants.ELENAME.getNormalizedName()));
        markupBuff.append("\" tabGroupName=\"");
        markupBuff.append(dcMetadata.getString(UIComponentConstants.TABGROUPNAME.getNormalizedName()));
        markupBuff.append("\"");
        if ("true".equals(dcMetadata.getString(UIComponentConstants.ISSLINCLUDE.getNormalizedName())))
        {
          markupBuff.append(" class=\"iframe-wrapper\"");
        }
        markupBuff.append(">");
        markupBuff.append("<div class=\"hd\"></div>");
        markupBuff.append("<div class=\"bd\">");
      }

      // The hidden harness tab is complete in itself and holds the loading text. It is skipped for
      // frameless containers even when harness include is on.
      if (("true".equals(dcMetadata.getString(UIComponentConstants.ISHARNESSINCLUDE.getNormalizedName()))) && (!("true".equals(dcMetadata.getString(UIComponentConstants.ISFRAMELESS.getNormalizedName())))))
      {
        markupBuff.append("<div id=\"HarnessTab\" style=\"display:none;\" harnessNm=\"");
        markupBuff.append(dcMetadata.getString(UIComponentConstants.PYSTREAMNAME.getNormalizedName()));
        markupBuff.append("\" harnessCls=\"");
        markupBuff.append(dcMetadata.getString(UIComponentConstants.STREAMCLASS.getNormalizedName()));
        markupBuff.append("\" dataTransfm=\"");
        markupBuff.append(dcMetadata.getString(UIComponentConstants.DT.getNormalizedName()));
        markupBuff.append("\">");
        markupBuff.append(dcMetadata.getString(UIComponentConstants.FVLOADING.getNormalizedName()));
        markupBuff.append("</div>");
      }
    } else if ("END".equals(part)) {
      // Closes bd, staticModule, moduleGroupDiv and, under SL include, contents-wrapper, with the
      // ft footer placed between the bd and staticModule closes. Example: Multiple mode with SL
      // include opened six divs in START; the four closes here plus the final two close all six.
      if ("Multiple".equals(dcMetadata.getString(UIComponentConstants.DCMODE.getNormalizedName()))) {
        markupBuff.append("</div>");
        markupBuff.append("<div style=\"display:none;\" class=\"ft\"></div>");
        markupBuff.append("</div>");
        markupBuff.append("</div>");
        if ("true".equals(dcMetadata.getString(UIComponentConstants.ISSLINCLUDE.getNormalizedName())))
        {
          markupBuff.append("</div>");
        }
      }
      // These two close the inner div and the workarea div in every mode.
      markupBuff.append("</div>");
      markupBuff.append("</div>");
    }
    return markupBuff.toString();
  }

  private static final String[] pzMetadataString = { "pzGetDynamicContainerHTML", "RULE-UTILITY-FUNCTION HARNESS PZGETDYNAMICCONTAINERHTML--(JAVA.UTIL.HASHMAP) #20181015T130125.567 GMT", "08-02-01", "20181015T130125.567 GMT", "Pega-UIEngine", "Final" };

  public final String[] pzGetMetaData()
  {
    return pzMetadataString;
  }

  /**
   * Builds a new array on each call from metadata entries 4 and 2, in that order, so those
   * positions must not move.
   */
  public static String[] getRuleSetForUnqualifiedVersion() {
    return new String[] { pzMetadataString[4], pzMetadataString[2] };
  }
}
