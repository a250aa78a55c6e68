/*
 * Expands custom variables in CSS text. A "$name: value;" definition is stored in the caller's map
 * and dropped from the output, and a later "$name" already in the map is replaced by its value.
 * process owns each run: it stores the input, its length and a fresh output builder in fields that
 * the private helpers read and append to, so the helpers only work after process has set them.
 * findNextToken copies plain text up to the next '$', '/' or quote, and comments and quoted
 * strings are then copied whole, so a '$' inside them is left as written.
 */
package com.lanritec.belvarex.generation.internal.skin;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the state of the current process call in instance fields; each call to process resets
 * them.
 */
public class CSSCustomParser
{
    private static final String VERSION = ModuleVersion.register("$Id: GenerateCSS.java 183331 2017-01-23 00:36:11Z AlexExample $");

    private static final LogHelper oLog = new LogHelper(CSSCustomParser.class);

    private static final String LOG_RETURN = " returns ";

    /**
     * Input of the current run; the helpers index into it and never change it.
     */
    private StringBuilder cssContent;
    /**
     * Output of the current run; each helper appends the text it passes over.
     */
    private StringBuilder sb;
    /**
     * Log levels are read once in the constructor, so a level changed later is not seen by an
     * existing instance.
     */
    private boolean bDebug = false, bWarn = false;
    /**
     * Cached length of cssContent, set by process before any scanning.
     */
    private int cssLength = 0;

    public CSSCustomParser() {
        bDebug = oLog.isDebugEnabled();
        bWarn  = oLog.isWarnEnabled();
    }

    private int findEndComment(int currentPos, boolean bCopyComment)
    {
        if (currentPos == -1) return currentPos;

        int nextPos = currentPos+1;
        if(cssContent.charAt(nextPos) == '*')
        {
            nextPos++; //we have comment so start looking past the /
            do
            {
                // Jump to the next '*' and test the character after it; the loop ends on a '/'
                // there or when the text runs out.
                nextPos = cssContent.indexOf("*", nextPos);
                if (nextPos == -1) break;
                nextPos++;
            } while(nextPos < cssLength && cssContent.charAt(nextPos) != '/');
        }
        else nextPos = currentPos; // a lone '/' is copied by itself
        // No closing found: copy everything left and return -1 so the caller stops.
        if (nextPos == -1)
        {
            if (bCopyComment) sb.append(this.cssContent.substring(currentPos));
        }
        else
        {
            // Step past the closing '/' (or the lone '/') so the result is the first character
            // after it.
            nextPos++;
            if (bCopyComment) sb.append(this.cssContent.substring(currentPos,nextPos));
        }

        if (bDebug) oLog.debug("findEndComment "+currentPos+ LOG_RETURN +nextPos+" "+(nextPos != -1 && nextPos < cssLength ? this.cssContent.charAt(nextPos) : ""));

        return nextPos;
    }

    /**
     * Copies a quoted string from its opening quote through the next occurrence of the same quote
     * character and returns the index after it; an unclosed string copies the rest and returns -1.
     * Example: for "'a;b' x" at 0 the closing quote is at 4, so "'a;b'" is copied and 5 is
     * returned.
     */
    private int findEndText(int currentPos)
    {
        if (currentPos == -1) return currentPos;

        int nextPos = cssContent.indexOf(""+cssContent.charAt(currentPos),currentPos+1);
        if (nextPos == -1)
            sb.append(this.cssContent.substring(currentPos));
        else
        {
            nextPos++;
            sb.append(this.cssContent.substring(currentPos,nextPos));
        }

        if (bDebug) oLog.debug("findEndText "+currentPos+ LOG_RETURN +nextPos+" "+(nextPos != -1 && nextPos < cssLength ? this.cssContent.charAt(nextPos) : ""));

        return nextPos;
    }

    /**
     * Copies plain text from currentPos up to the nearest '$', '/', single or double quote and
     * returns that index for the main loop to dispatch on. When no '$' remains, the whole
     * remainder is copied as is, comments and strings included, and -1 ends the run.
     */
    private int findNextToken(int currentPos)
    {
        if (currentPos == -1) return currentPos;

        int nextPos = cssContent.indexOf("$",currentPos);
        if (nextPos == -1)
            this.sb.append(this.cssContent.substring(currentPos));
        else
        {
            // A comment or quote that starts before the '$' must be handled first, so that a '$'
            // inside it is not taken for a variable.
            int otherPos = cssContent.indexOf("/",currentPos);
            if ( otherPos != -1 && otherPos < nextPos) nextPos = otherPos;
            otherPos = cssContent.indexOf("'",currentPos);
            if ( otherPos != -1 && otherPos < nextPos) nextPos = otherPos;
            otherPos = cssContent.indexOf("\"",currentPos);
            if ( otherPos != -1 && otherPos < nextPos) nextPos = otherPos;
            this.sb.append(this.cssContent.substring(currentPos,nextPos));
        }

        if (bDebug) oLog.debug("findNextToken "+currentPos+ LOG_RETURN +nextPos+" "+(nextPos != -1 && nextPos < cssLength ? this.cssContent.charAt(nextPos) : ""));

        return nextPos;
    }

    private int getNextStopToken(int currentPos)
    {
        if (currentPos == -1 || currentPos >= cssLength) return (-1);

        char c;
        int nextPos = currentPos;
        while(nextPos != -1)
        {
            c = this.cssContent.charAt(nextPos);
            if (c == '/')
            {
                // keep going past multiple comments (/**/ /**/ etc)
                while (c == '/' && nextPos != -1)
                {
                    nextPos = findEndComment(nextPos, false);
                    if (nextPos != -1) c = this.cssContent.charAt(nextPos);
                }
                if (c == ')' || c == '}' || c == ';' || c == ':')
                    break;
                else
                {
                    // The character after the comments is not a stop character, so the scan
                    // resumes from it.
                    nextPos = getNextStopToken(nextPos);
                    continue;
                }
            }
            else if (c == ')' || c == '}' || c == ';' || c == ':')
                break;
            nextPos++;
            // Reaching the end without a stop character gives -1.
            if (nextPos >= cssLength) nextPos = -1;
        }

        if (bDebug) oLog.debug("getNextStopToken "+currentPos+ LOG_RETURN +nextPos+" "+(nextPos != -1 && nextPos < cssLength ? this.cssContent.charAt(nextPos) : ""));

        return nextPos;
    }

    /**
     * Replaces each $name in a definition's value with its stored value; a name ends at a space,
     * ',', ';', ':', ')', '}', '/' or the end of the value, and unknown names stay as written.
     * With "$r" mapped to "10", "rgb($r, $g)" becomes "rgb(10, $g)". Only names defined earlier in
     * the text resolve, because lookup happens when the definition is read.
     */
    private String resolveValue(String value, Map mixinValue)
    {
        StringBuilder out = new StringBuilder();
        int pos = 0;
        int start;
        while ((start = value.indexOf('$', pos)) != -1)
        {
            int end = start + 1;
            while (end < value.length() && " ,;:)}/".indexOf(value.charAt(end)) == -1) end++;
            String name = value.substring(start, end);
            String found = (String) mixinValue.get(name);
            out.append(value, pos, start).append(found != null ? found : name);
            pos = end;
        }
        return out.append(value.substring(pos)).toString();
    }

    // Pattern occurence
    // $private-aa: rgb($rgb-highlight-red, $rgb-highlight-green, $rgb-highlight-blue);
    // when pattern found... nextCurrentPos stops on the $
    //                       nextTempPos stops on the :

    private int[] processCustomVariable(int currentPos, int tempPos, char c, Map mixinValue)
    {
        int nextCurrentPos = currentPos;
        int nextTempPos = tempPos;

        char tmpChar = c; // to detect whether ':' comes first
        if (bDebug) oLog.debug("bLookAhead stopped on '"+tmpChar+"'");

        // key is the '$' name from currentPos up to the delimiter at tempPos. A name already in
        // the map always counts as a use, even with a ':' after it, so a repeated definition
        // outputs the stored value followed by the rest of that definition as plain text.
        String key = this.cssContent.substring(nextCurrentPos,nextTempPos).trim();
        if (bDebug) oLog.debug("checking for variable '"+key+"'");

        // look for $ in hashmap
        String val = (String) mixinValue.get( key );
        if (val != null)
        {
            // found it
            this.sb.append(val);
            // set currentPos so the loop continues at the next $
            nextCurrentPos = findNextToken(nextTempPos);
            return new int[]{nextCurrentPos,nextTempPos};
        }

        // not found look if variable is valid
        if (tmpChar != ':')
        {
            // look for the ':' could have spaces around it
            nextTempPos = getNextStopToken(nextTempPos);
            if (nextTempPos != -1) tmpChar = this.cssContent.charAt(nextTempPos);
        }

        // An unknown name whose next stop character is ':' is an assignment; reaching ')', '}' or
        // ';' first, or no stop at all, makes it a plain use.
        if (tmpChar == ':') // we have a variable assignment
        {
            // The value runs to the next ';'. The definition text is not copied to sb, so it
            // disappears from the output; without a ';' nothing is stored and copying resumes at
            // the ':'.
            int endValue = cssContent.indexOf(";",nextTempPos+1);
            if (endValue != -1)
            {
                val = resolveValue(this.cssContent.substring(nextTempPos+1,endValue).trim(), mixinValue);
                // populate map
                mixinValue.put(key, val);
                if (bDebug) oLog.debug("populating "+key+" with "+val);
                // Example: "$c: #fff;" at 0 has its ':' at 2 and its ';' at 8, so "$c" maps to
                // "#fff" and scanning resumes at 9.
                nextTempPos = endValue + 1;
            }
        }
        else
        {
            if (bDebug) oLog.debug("invalid definition for variable '"+key+"'");
            // not a definition: copy the name as is and resume right after it
            this.sb.append(this.cssContent.substring(nextCurrentPos, tempPos));
            // Resume at the delimiter itself so it is copied as ordinary text.
            nextTempPos = tempPos;
        }

        nextCurrentPos = findNextToken(nextTempPos);
        return new int[]{nextCurrentPos,nextTempPos};
    }

    /**
     * Returns the expanded CSS, or an empty builder for null input. Definitions are added to
     * mixinValue, so the caller's map holds them afterwards. Example: "$c: #fff;\na { color: $c;
     * }" yields "\na { color: #fff; }".
     */
    public StringBuilder process(StringBuilder cssContent, Map mixinValue)
    {
        if (cssContent == null) return new StringBuilder();
        this.sb = new StringBuilder();

        if (mixinValue == null) mixinValue = new HashMap(); //Dont fail with NPE

        this.cssContent = cssContent;
        if (bWarn) oLog.warn("CSSCustomParser started - side of the cssContent is "+cssContent.length());
        try
        {
            this.cssLength = cssContent.length();

            int currentPos = 0;
            // Copy any leading text and stop on the first character the loop must handle.
            currentPos = findNextToken(currentPos);

            char curChar, c;
            int tempPos;
            mainLoop:
            while (currentPos != -1)
            {
                curChar = this.cssContent.charAt(currentPos);
                tempPos = currentPos + 1;
                // A '$', '/' or quote as the last character cannot start anything, so it is copied
                // and the run ends.
                if (tempPos >= this.cssLength)
                {
                    this.sb.append(this.cssContent.substring(currentPos));
                    break;
                }

                if (curChar == '/')
                {
                    currentPos = this.findEndComment(currentPos, true);
                    currentPos = this.findNextToken(currentPos);
                }
                else if (curChar == '"' || curChar == '\'')
                {
                    currentPos = this.findEndText(currentPos);
                    currentPos = this.findNextToken(currentPos);
                }
                else
                {
                    // Scan the name up to the first ')', space, '}', ';', '/', ':' or ','; c keeps
                    // that delimiter for processCustomVariable.
                    do
                    {
                        c = this.cssContent.charAt(tempPos);
                        if (c == ')' || c == ' ' || c == '}' || c == ';' || c == '/' || c == ':' || c == ',')
                        {
                            break;
                        } else {
                            tempPos++;
                            if (tempPos >= this.cssLength)
                            {
                                // The name runs to the end of the text, so it is copied unchanged.
                                this.sb.append(this.cssContent.substring(currentPos));
                                currentPos = -1;
                                continue mainLoop;
                            }
                        }
                    } while (true);

                    int[] returnVal = processCustomVariable(currentPos, tempPos, c, mixinValue);
                    currentPos = returnVal[0];
                }
            }
        }
        catch (Exception ex) {
            // Any exception, such as an index past the end on truncated input, discards the
            // partial output and returns the input builder object itself.
            oLog.error("Exception reported in CSSCustomParser: "+ex.getMessage());
            if(bDebug) oLog.debug("Exception reported in CSSCustomParser: ",ex);
            return cssContent;  // return unchanged...
        }

        if (bWarn) oLog.warn("CSSCustomParser completed successfully");

        return this.sb;
    }

}
