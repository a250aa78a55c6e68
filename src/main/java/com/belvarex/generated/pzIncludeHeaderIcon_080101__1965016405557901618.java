/*
 * Emits a client-side call that adds a header icon to a harness layout. The JavaScript is written
 * through the assembler stored on the generation page rather than returned as markup. invoke
 * unpacks two flags and that page. The section ID comes from the thread's SectionID parameter and
 * is escaped before it is placed inside a double-quoted JavaScript string literal.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.generator.IAssemblyStreamSupport;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

public class pzIncludeHeaderIcon_080101__1965016405557901618 extends pega_uiengine_harness implements Function
{

  private static final LogHelper oLog = new LogHelper(pega_uiengine_harness.class);

  public pzIncludeHeaderIcon_080101__1965016405557901618()
  {
  }

  public Object invoke(Object aArgs[]) throws Exception
  {
    String pzReturnValue = pzIncludeHeaderIcon08_01_01(((Boolean)aArgs[0]).booleanValue(), ((Boolean)aArgs[1]).booleanValue(), (ClipboardPage)aArgs[2]);
    return ((Object) (pzReturnValue));
  }

    public static final String pzIncludeHeaderIcon08_01_01(boolean bTabbedHeader, boolean bHasStandardButtons, ClipboardPage pyGenJava)
    {
        PRThread thrHandle = ThreadContainer.get();
        PublicAPI tools = thrHandle.getPublicAPI();
        // The pyFUAInstance object must be an IAssemblyStreamSupport, or this cast throws
        // ClassCastException.
        IAssemblyStreamSupport assembler = (IAssemblyStreamSupport)pyGenJava.getObject("pyFUAInstance");
        String sectionID = tools.getParamValue("SectionID");
        String strTDStyle = "tdRightStyle";
        // The tab style is used only when the header is both tabbed and has standard buttons.
        // Either flag alone keeps tdRightStyle.
        if(bTabbedHeader && bHasStandardButtons)
            strTDStyle = "tdRightTabStyle";
        assembler.emit((new StringBuilder()).append("pzLayout.includeHeaderIcon(\"").append(escapeJsString(sectionID)).append("\",\"").append(strTDStyle).append("\");").toString());
        // All output goes to the assembler, so the return value is always an empty string.
        return "";
    }

    private static String escapeJsString(String value)
    {
        if(value == null)
            return null;
        StringBuilder sb = new StringBuilder(value.length());
        for(int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            if(c < 0x20 || c == '\\' || c == '"' || c == '\'' || c == '<' || c == '>' || c == '&' || c == '/' || c == '\u2028' || c == '\u2029')
                sb.append(String.format("\\u%04x", (int)c));
            else
                sb.append(c);
        }
        return sb.toString();
    }

    private static final String pzMetadataString[] = {
        "pzIncludeHeaderIcon", "RULE-UTILITY-FUNCTION HARNESS PZINCLUDEHEADERICON #20180713T133341.204 GMT", "08-01-01", "20180713T133341.204 GMT", "Pega-UIEngine", "Final"
    };
    
	@Override
    public final String[] pzGetMetaData()
    {
        return pzMetadataString;
    }

    public static String[] getRuleSetForUnqualifiedVersion()
    {
        String[] temp = {
            pzMetadataString[4], pzMetadataString[2]
        };
        return temp;
    }

}
