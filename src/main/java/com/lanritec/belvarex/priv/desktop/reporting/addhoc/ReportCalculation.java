package com.lanritec.belvarex.priv.desktop.reporting.addhoc;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class ReportCalculation
{
  public static final String COPYRIGHT = "Copyright (c) 2015  Example Vendor Ltd.";
  public static final String VERSION = ModuleVersion.register("$Id: ReportCalculation.java 0 2019-10-10 14:59:43Z - $");

  private static final LogHelper oLog = new LogHelper(ReportCalculation.class);

  /**
   * Group 1 is the letters after "@@" up to "(", matched without regard to case. Group 2 is
   * everything to the last ")", because the match is greedy.
   */
  public static final String REGEX_FOR_DISPLAY = "@@((?i)[A-Z]*)[(](.*)[)]";

  public static ClipboardPage parseCalculation(PublicAPI tools, String calculation)
  {
     try
     {
        return (ClipboardPage) ((PegaAPI)tools).invokeLibraryRuntime("pega_rulesengine_reportingutils", "pzParseUserFunction--(String,PublicAPI)", new Object[]{calculation,tools});
     }
     catch (Throwable th)
     {
        // Every failure, errors included, is logged and turned into a null result that callers
        // must handle.
        ReportExplorer.oLog.error("exception while calling Embed-UserFunction pega_rulesengine_reportingutils.pzParseUserFunction", th);
        return null;
     }
  }

  public static String generateLabel(
        PublicAPI tools,
        String     calc)
  {
     StringBuilder builder = new StringBuilder();
     // Expects the form "@@Name(args)". With "@@Sum(A,B)" the name is "Sum" and the parameters are
     // "A,B". A string with no "(" makes the substring call throw.
     String calcRuleName = calc.substring(2,calc.indexOf('('));
     String parameters = calc.substring(calc.indexOf('(')+1, calc.lastIndexOf(')'));
     String[] calcParameters = getParameters(parameters);
     for (int i=0; i < calcParameters.length; i++)
     {
        if (calcParameters[i].startsWith("@@"))
        {
           // Nested calculations are labeled first, so an outer label holds the localized inner
           // labels.
           calcParameters[i] = generateLabel(tools, calcParameters[i]);
        }
     }

     builder.append(localizeCalculationLabel(tools, calcRuleName, calcParameters));

     //Add the calc tag to the label before restoring it.
     return StringUtils.restoreFilteredString("{rcsf}"+builder.toString());
  }

  /**
   * Localizes the label for a standard calculation rule. There can be a variable number of parameters,
   * so they are joined with tabs and passed with the rule name to Embed-UserFunction.pyEcho for localization.
   *
   * @param tools Runtime public API
   * @param calc Name of calculation rule.
   * @param parameters (maybe recursive) labels of calculation parameters.
   * @return String which combines rule name and parameters. Can be displayed to user as a calculation / actual value label.
   */
  public static String localizeCalculationLabel(
      PublicAPI tools,
      String    calc,
      String[]  parameters)
  {
    StringBuilder builderParams = new StringBuilder();
    for (int i=0; i < parameters.length; i++)
    {
       if (builderParams.length()>0)
       {
          builderParams.append("\t");
       }
       builderParams.append(parameters[i]);
    }
    // Parameters are joined with tabs, so a parameter containing a tab would split into two
    // arguments.
    return tools.getLocalizedTextForParameterizedString("pyCaption", "\t[Embed-UserFunction.pyEcho]"+calc+"\t"+builderParams.toString());
  }

  private static String [] getParameters(String params)
  {
    List<String> tokens = new ArrayList<>();
    StringBuilder buffer = new StringBuilder();
    int parenthesesCounter = 0;
    for (char c: params.toCharArray())
    {
      if (c =='(')
      {
        parenthesesCounter++;
      }
      if (c ==')')
      {
        parenthesesCounter--;
      }
      //Comma that is not within user function call
      if (c == ',' && parenthesesCounter == 0)
      {
        tokens.add(buffer.toString());
        buffer.delete(0, buffer.length());
      }
      else
      {
        buffer.append(c);
      }
    }
    // The last parameter is always added, so an empty input yields one empty parameter.
    tokens.add(buffer.toString());

    return tokens.toArray(new String[tokens.size()]);
  }
}
