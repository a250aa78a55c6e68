/*
 * Parses a user function call (a prefixed name followed by a parenthesised argument list) into an
 * Embed-UserFunction page, with the name in pyName and one Embed-MethodParams page per argument in
 * pyParameters. Arguments are split on commas outside double quotes. An argument starting with @@
 * is scanned to its balanced closing parenthesis, so its inner commas stay together. An argument
 * starting with the function prefix is parsed again and nested under pyFunction. Syntax problems
 * come back as a localized message on the returned page rather than as an exception.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.ArrayList;
import java.util.List;

public class pzParseUserFunction_080101__2906911188321275249 extends pega_rulesengine_reportingutils implements Function
{

	private static final LogHelper oLog = new LogHelper(pega_rulesengine_reportingutils.class);



	public pzParseUserFunction_080101__2906911188321275249(){}





	// Function interface methods
	public Object invoke(final Object[] aArgs) throws Exception
	{
		// The order here is text first, then tools.
		ClipboardPage pzReturnValue = pzParseUserFunction08_01_01((String) aArgs[0], (PublicAPI)aArgs[1]);
		return pzReturnValue;
	}



public static final ClipboardPage pzParseUserFunction08_01_01(String text, PublicAPI tools)
{

    int i;
    String funcName = "";
    String paramString = "";
    ClipboardPage funcPage = tools.createPage("Embed-UserFunction", ""); 
    ClipboardPage paramPage;
    List paramList;
    String tempstr;
    ClipboardPage tempfuncPage;
    // The trim runs before the try block, so a null text throws instead of becoming a syntax-error
    // message.
    text = text.trim();

    // Text without the prefix, or with nothing after its first two characters, yields the empty
    // page with no message and no pyName.
    if (!text.startsWith(functionPrefix) || text.length() <= 2)
        return funcPage;

    try
    {
        // The code treats the first two characters as the prefix, so the name starts at index 2; a
        // space there is rejected.
        if (text.charAt(2) == ' ')
        {
            funcPage.addMessage(tools.getLocalizedTextForString("pxRequestor.pyMessageLabel", "\t[@baseclass.pyMessageLabel]SyntaxErrorInFunction\t" + text));
            return funcPage;
        }

        if (text.indexOf("(") != -1)
        {
            funcName = text.substring(2, text.indexOf("(")).trim();
            if (funcName.equals(""))
            {
                funcPage.addMessage(tools.getLocalizedTextForString("pxRequestor.pyMessageLabel", "\t[@baseclass.pyMessageLabel]SyntaxErrorInFunction\t" + text));
                return funcPage;
            }
            // pyName is set before the arguments are checked, so a page returned with a later
            // syntax error still carries the name.
            funcPage.putString("pyName", funcName);
            // The final character must be ')', so any text after the argument list is reported as
            // a syntax error.
            if (text.indexOf('(')!= -1 && text.charAt(text.length()-1) == ')')
            {
                // Only the outer pair is stripped, from the first '(' to the final character, e.g.
                // "(a(b), c)" leaves "a(b), c".
                paramString = text.substring(text.indexOf('(')+1, text.length()-1).trim();
                paramList = new ArrayList();

                boolean isInQuotes = false;
                int lastparam = 0;
                // The index is advanced inside the loop body
                for (i=0;i<paramString.length(); )
                {
                    // Every double quote flips the quote state, so a doubled "" flips it twice and
                    // leaves it unchanged.
                    if (paramString.charAt(i) == '"') isInQuotes = !isInQuotes;
                    if (i != paramString.length()-1)
                    {
                        // The nested scan keeps its own quote state in overquotes and does not
                        // update isInQuotes.
                        if (paramString.charAt(i) == '@' && paramString.charAt(i+1) == '@') //Need to handle parsing nested functions specially
                        {
                            boolean appearLeft = false;
                            boolean appearRight = false;
                            int depth = 0;
                            boolean overquotes = false;
                            while(i<paramString.length())
                            {
                                if (paramString.charAt(i) == '"')
                                    overquotes = !overquotes;

                                if (paramString.charAt(i) == '(' && !overquotes)
                                {
                                    appearLeft = true;
                                    depth++;
                                    i++;
                                    continue;
                                }
                                if (paramString.charAt(i) == ')' && !overquotes)
                                {
                                    depth--;
                                    if (depth==0)
                                        appearRight = true;
                                    i++;
                                } else if (depth==0 && appearLeft && appearRight)
                                {
                                    // The scan stops on the first character after the parenthesis
                                    // that brought depth back to zero, e.g. for @@a(1,2), "x" it
                                    // stops at the comma at index 8 and keeps @@a(1,2).
                                    break;
                                }
                                else
                                {
                                    i++;
                                }
                            }
                            paramList.add(paramString.substring(lastparam, i).trim());
                            // Anything between the nested call's close and the next comma is
                            // skipped, then i steps past the comma; if the call was the last
                            // argument, i passes the end and the for loop exits.
                            while (i<paramString.length() && paramString.charAt(i) != ',')
                                i++;
                            i++;
                            lastparam = i;
                            continue;
                        }
                        else if (!isInQuotes && paramString.charAt(i) == ',')
                        {
                            tempstr = paramString.substring(lastparam, i);
                            // Pieces longer than two characters have each pair of adjacent double
                            // quotes collapsed to one, e.g. "a""b" becomes "a"b; shorter pieces,
                            // such as an empty "" literal, are kept as written.
                            if ( tempstr.length() > 2 )
                                paramList.add(tempstr.replaceAll("(\")\\1", "$1").trim());
                            else
                                paramList.add(tempstr.trim());
                            i++;
                            lastparam = i;
                            continue;
                        }
                        i++;
                        continue;
                    }
                    else
                    {
                        // On the final character a trailing comma is dropped without adding an
                        // empty argument; otherwise the rest from lastparam is the last argument,
                        // e.g. " "x"" trims to "x".
                        if (paramString.charAt(i) == ',')
                            tempstr = paramString.substring(lastparam, i);
                        else
                            tempstr = paramString.substring(lastparam);
                        if ( tempstr.length() > 2 )
                            paramList.add(tempstr.replaceAll("(\")\\1", "$1").trim());
                        else
                            paramList.add(tempstr.trim());
                        break;
                    }
                }
                // An empty argument list leaves paramList empty, so no parameter pages are added.
                for (i=0;i<paramList.size();i++)
                {
                    paramPage = tools.createPage("Embed-MethodParams", "");
                    tempstr = (String)paramList.get(i);
                    paramPage.putString("pyParametersParamValue", tempstr);
                    // Arguments that begin with the prefix are parsed through pzParseUserFunction
                    // and attached as a nested page with pyIsFunction set to true.
                    if (tempstr.startsWith(functionPrefix))
                    {
                        tempfuncPage = pzParseUserFunction(tempstr, tools);
                        if (tempfuncPage.hasMessages())
                        {
                            // The nested page's messages are copied up and parsing stops;
                            // parameter pages added earlier stay in pyParameters.
                            funcPage.addMessage(tempfuncPage.getMessagesAll());
                            return funcPage;
                        }
                        else
                        {
                            paramPage.putPage(".pyFunction", tempfuncPage);
                            paramPage.putString("pyIsFunction", "true");
                        }
                    }
                    else
                    {
                        paramPage.putString("pyIsFunction", "false");
                    }
                    // Parameter pages are appended in argument order.
                    funcPage.getProperty(".pyParameters").add(paramPage);
                }
                return funcPage;
            }
            else
            {
                funcPage.addMessage(tools.getLocalizedTextForString("pxRequestor.pyMessageLabel", "\t[@baseclass.pyMessageLabel]SyntaxErrorInFunction\t" + text));
                return funcPage;
            }
        }
        else
        {
            funcPage.addMessage(tools.getLocalizedTextForString("pxRequestor.pyMessageLabel", "\t[@baseclass.pyMessageLabel]SyntaxErrorInFunction\t" + text));
            return funcPage;
        }
    }
    catch (Exception e)
    {
        // Any runtime failure inside the parse, such as an index out of range, is reported as the
        // same syntax-error message.
        funcPage.addMessage(tools.getLocalizedTextForString("pxRequestor.pyMessageLabel", "\t[@baseclass.pyMessageLabel]SyntaxErrorInFunction\t" + text));
        return funcPage;
    }
}


	private static final String pzMetadataString[] = {
		/* Rule Name */
		"pzParseUserFunction", 
		/* REFIO Name */
		"RULE-UTILITY-FUNCTION REPORTINGUTILS PZPARSEUSERFUNCTION #20180713T132724.686 GMT", 
		/* Version information */
		"08-01-01", 
		/* By-value Timestamp */
		"20180713T132724.686 GMT", 
		/* Classification Ruleset Name */
		"Pega-RulesEngine", 
		/* Availability */
		"Final"};
	public final String[] pzGetMetaData()
	{
		return pzMetadataString;
	}

	public static String[] getRuleSetForUnqualifiedVersion()
	{
		return (new String[] { pzMetadataString[4], pzMetadataString[2] });
	}

}; // End of generated function class.
