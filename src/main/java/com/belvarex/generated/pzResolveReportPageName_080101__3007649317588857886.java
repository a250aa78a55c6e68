package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

public class pzResolveReportPageName_080101__3007649317588857886 extends pega_uiengine_grid implements Function
{

private static final LogHelper oLog = new LogHelper(pega_uiengine_grid.class);

public Object invoke(Object[] aArgs) throws Exception
{
  String pzReturnValue = pzResolveReportPageName08_01_01((String) aArgs[0],((Boolean) aArgs[1]).booleanValue());
  return pzReturnValue;
}


/**
 * Resolves the Grid's Report Page if the Page name is a Property Reference.
 * The Report Page Name can be a simple Page by name or a Property Reference.
 *
 * @param ReportPageToResolve Name of the Report Page On Which the Grid Will
 * Operate.
 * @param bResolvePage Returns the resolved property value if true and
 * Returns the Report Page Name when false.
 */
public static final String pzResolveReportPageName08_01_01(String ReportPageToResolve,boolean bResolvePage)
{

    // The PublicAPI comes from the current thread's context and not from a parameter, so this must
    // run on a requestor thread.
    final PRThread thrHandle = ThreadContainer.get();
    final PublicAPI tools = thrHandle.getPublicAPI();

    String pyReportPageName = ReportPageToResolve;
    // trim throws when the name is null.
    pyReportPageName = pyReportPageName.trim();

    if (bResolvePage)
    {
        if (pyReportPageName.startsWith("."))
        {
            // A name starting with a dot is read as a property on the primary page; if the
            // property is empty, an empty page name comes back.
            pyReportPageName = tools.getPrimaryPage().getString(pyReportPageName);
        }
        else if (pyReportPageName.indexOf(".") != -1)
        {
            // The name is split at the first dot, so "Page.Prop" gives page "Page" and the
            // reference ".Prop", which keeps its dot.
            String propPage = pyReportPageName.substring(0, pyReportPageName.indexOf("."));
            String propValue = pyReportPageName.substring(pyReportPageName.indexOf("."), pyReportPageName.length());

            // When the page does not exist, the unresolved reference text is returned unchanged.
            if (tools.findPage(propPage) != null)
                pyReportPageName = tools.findPage(propPage).getString(propValue);
        }
    }
    return pyReportPageName;
}

private static final String[] pzMetadataString =
{
  "pzResolveReportPageName",
  "RULE-UTILITY-FUNCTION GRID PZRESOLVEREPORTPAGENAME #20180713T133337.804 GMT",
  "08-01-01",
  "20180713T133337.804 GMT",
  "Pega-UIEngine",
  "Final"
};

public final String[] pzGetMetaData ()
  {return pzMetadataString;}

/**
 * Returns the ruleset and version this unqualified Java function resolves to.
 * The first element is the ruleset, the second is the version.
 * @return The resolution ruleset of this unqualified Java function on the ruleset stack.
 */
public static String[] getRuleSetForUnqualifiedVersion ()
  {
    return new String[] { pzMetadataString[4], pzMetadataString[2] };
  }
}
