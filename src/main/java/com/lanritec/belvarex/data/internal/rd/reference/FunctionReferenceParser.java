/*
 * Turns a function reference string into a Function tree. parse checks the shape and takes the
 * name between the two-character lead and the first '('. It then splits the text inside the outer
 * parentheses into parameters and recurses into any parameter that is itself a function reference.
 * The class has no instance state and is a singleton, so one instance serves every caller.
 * Parameter splitting honours double-quoted text and the balanced parentheses of nested @@ calls,
 * so commas inside either do not start a new parameter.
 */
package com.lanritec.belvarex.data.internal.rd.reference;

import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.data.internal.rd.utils.ValidationUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.model.Function;
import com.lanritec.belvarex.priv.database.sqlgen.model.FunctionParameter;
import com.lanritec.belvarex.pub.context.PRThread;

import java.util.ArrayList;
import java.util.List;

public class FunctionReferenceParser {

    private static final String VERSION = ModuleVersion.register("$Id: FunctionReferenceParser.java 161649 2015-11-04 14:37:55Z jdoe $");
    static final LogHelper oLog = new LogHelper(FunctionReferenceParser.class);
    private static final FunctionReferenceParser INSTANCE = new FunctionReferenceParser();

    private FunctionReferenceParser() {
    }

    public static FunctionReferenceParser getInstance() {
        return INSTANCE;
    }

    public Function parse(String reference, PRThread oThread, ReportContent content) {

        if (!ValidationUtils.isFunctionReference(reference)) {
            return null;
        }
        
        // The substring calls below depend on a '(' being present and on the last character being
        // ')', which this check requires.
        if (isInvalidSyntax(reference)) {
            String msg = oThread.getPublicAPI().getLocalizedTextForString("pxRequestor.pyMessageLabel", "\t[@baseclass.pyMessageLabel]SyntaxErrorInFunction\t" + reference);
            ValidationUtils.throwInvalidReferenceException(reference, msg, null, content);
        }
        // Index 2 skips the two-character lead. The name ends at the first '(' and the parameter
        // text runs to just before the final ')'.
        String functionName = reference.substring(2, reference.indexOf("(")).trim();
        String functionParams = reference.substring(reference.indexOf('(') + 1, reference.length() - 1).trim();
        List<String> parameters = parseParameters(functionParams);
        Function function = new Function(reference, functionName);
        List<FunctionParameter> functionParameters = new ArrayList<>();
        // Only parameters that look like function references are parsed recursively; everything
        // else is kept as raw text.
        for (String parameter : parameters) {
            if (ValidationUtils.isFunctionReference(parameter)) {
                Function innerFunction = parse(parameter, oThread, content);
                functionParameters.add(new FunctionParameter(parameter, innerFunction));
            } else {
                functionParameters.add(new FunctionParameter(parameter));
            }
        }
        function.setParameters(functionParameters);
        return function;
    }

    private boolean isInvalidSyntax(String reference) {

        // Rejects a space right after the lead, as in "@@ f(x)". An empty name, as in "@@(1)", is
        // caught by the trim check below.
        if (reference.charAt(2) == ' ' || reference.indexOf('(') == -1 || reference.charAt(reference.length() - 1) != ')') {
            return true;
        }
        String functionName = reference.substring(2, reference.indexOf("(")).trim();
        if (functionName.equals("")) {
            return true;
        }
        return false;
    }

    private List<String> parseParameters(String functionParams) {
        List<String> paramList = new ArrayList<>();
        boolean inQuotes = false;
        int begin = 0;
        int curr = 0;
		while (curr < functionParams.length()) {
			if (functionParams.charAt(curr) == '"') {
				inQuotes = !inQuotes;
			}
			if (curr == functionParams.length() - 1) {
				String entry = functionParams.charAt(curr) == ','
						? functionParams.substring(begin, curr) : functionParams.substring(begin);

				// Entries of one or two characters are not collapsed, so an empty string literal
				// "" keeps both quotes. In longer entries each pair of adjacent double quotes
				// becomes one.
				if (entry.length() > 2)
					paramList.add(entry.replaceAll("(\")\\1", "$1").trim());
				else
					paramList.add(entry.trim());
				if(functionParams.charAt(curr) == ',')
					paramList.add("");
				break;
			} else {
				// A nested @@ call is copied whole. The scan counts parentheses outside quotes and
				// stops at the first character after they balance, then moves just past the next
				// comma, dropping any text between the closing ')' and that comma.
				if (functionParams.charAt(curr) == '@' && functionParams.charAt(curr + 1) == '@') {
					boolean leftFound = false;
					boolean rightFound = false;
					int braceCounter = 0;					
					boolean innerInQuotes = false;
					while (curr < functionParams.length()) {
						if (functionParams.charAt(curr) == '"') {
							innerInQuotes = !innerInQuotes;
						}
						if (functionParams.charAt(curr) == '(' && !innerInQuotes) {
							leftFound = true;
							braceCounter++;
							curr++;
						} else if (functionParams.charAt(curr) == ')' && !innerInQuotes) {
							if (--braceCounter == 0)
								rightFound = true;
							curr++;
						} else if (braceCounter == 0 && leftFound && rightFound)
							break;
						else 
							curr++;

					}
					paramList.add(functionParams.substring(begin, curr).trim());
					while (curr < functionParams.length() && functionParams.charAt(curr) != ',') {
						curr++;
					}
					curr++;
					begin = curr;
				} else if (!inQuotes && functionParams.charAt(curr) == ',') {
					String entry = functionParams.substring(begin, curr);
					if (entry.length() > 2)
						paramList.add(entry.replaceAll("(\")\\1", "$1").trim());
					else
						paramList.add(entry.trim());
					curr++;
					begin = curr;
				} else
					curr++;
			}
		}
        return paramList;
    }
}
