/*
 * Turns a report's run-time filter logic string, such as "(A AND B) OR C", into a token list on
 * the filters page. resolveContent builds a map keyed by .pyLogicLabel over the .pyFilter list and
 * hands it, with the logic string, to the tokenizer. The tokenizer clears .pyQueryTokenList and
 * refills it: parentheses and the words AND and OR stay as they are, and every other word is
 * replaced by the map's value for that label.
 */
package com.lanritec.belvarex.data.internal.reports;

import com.lanritec.belvarex.data.internal.reports.utility.RDClipboardUtils;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.runtime.ParameterPage;

import java.util.Map;

public class FilterLogicResolver extends Resolver {
    private static final String VERSION = ModuleVersion.register("$Id: FilterLogicResolver.java 163643 2015-11-17 08:20:01Z jdoe $");
    private PRThread thread;

    /**
     * Only the thread is kept, for looking up localized message text.
     */
    private FilterLogicResolver(Context context){
        this.thread = context.getThread();
    }
    
    /**
     * This will return instance of resolver
     */
    public static FilterLogicResolver getInstance(Context context){
        return new FilterLogicResolver(context);
    }
    

    @Override
    protected void resolveContent(ClipboardPage stepPage, ParameterPage paramPage) throws SkipProcessingException {
        
        // Collect a map of .pyFilter(n) keyed to .pyLogicLabel values
        ClipboardPage filtersPage = stepPage.getProperty(".pyFilters").getPageValue();
        Map hm = RDClipboardUtils.getMapForPageList(".pyLogicLabel", filtersPage
                .getProperty(".pyFilter"));

        // Get the run time filter logic
        String query = filtersPage.getProperty(".pyFilterLogicRunTime").getStringValue();

        // Passes true for useIndices, so labels are replaced through the map and the null suffix
        // is never used from this call.
        buildTokenListFromLogic(query, null, true, hm, filtersPage);
    }
    
    /**
     * Parse the filter logic and save indexed (or label) tokens in .pyQueryTokenList
     */
    private void buildTokenListFromLogic(String filterLogic, String logicWordSuffix, boolean useIndices, Map hm, ClipboardPage filtersPage) {
        int spaceIndex = 0;
        int openIndex = 0;
        int closeIndex = 0;
        int minIndex = 0;

        ClipboardProperty queryList = filtersPage.getProperty(".pyQueryTokenList");
        // Cleared first so each run starts from an empty list instead of appending to tokens from
        // an earlier run.
        queryList.clearValue();

        int queryLength;
        String query = filterLogic;

        queryLength = query.length();
        String logicWord = "";

        for (int i = 0; i < queryLength; i++) {
            char c;
            c = query.charAt(i);
            if (c == '(') {
                queryList.add("(");
            } else if (c == ')') {
                // Reads the entry numbered by the current token count, which is the last token
                // when list positions start at 1. If it is "(", the logic holds an empty pair of
                // parentheses and a message is added, though the ")" is still appended.
                if (filtersPage.getString(".pyQueryTokenList(" + queryList.size() + ")").equals("(")) {
                    filtersPage.addMessage(thread.getPublicAPI().getLocalizedTextForString("pxRequestor.pyMessageLabel", "pzInvalidFilterLogic"));
                }

                queryList.add(")");
            } else if (c != ' ') {
                // get everything up to next element, e.g. label or operator
                spaceIndex = query.indexOf(' ', i);
                openIndex = query.indexOf('(', i);
                closeIndex = query.indexOf(')', i);

                // A missing delimiter gets queryLength + 10, which is beyond every real index, so
                // it never wins the minimum below.
                if (spaceIndex < 0) {
                    spaceIndex = queryLength + 10;
                }
                if (openIndex < 0) {
                    openIndex = queryLength + 10;
                }
                if (closeIndex < 0) {
                    closeIndex = queryLength + 10;
                }

                // Picks the nearest of space, "(" and ")". Example with "(A AND B)", length 9: at
                // i=7 the space and "(" are both absent (19) and ")" is at 8, so the word is B.
                if (spaceIndex < openIndex) {
                    if (spaceIndex < closeIndex) {
                        minIndex = spaceIndex;
                    } else {
                        minIndex = closeIndex;
                    }
                } else if (openIndex < closeIndex) {
                    minIndex = openIndex;
                } else {
                    minIndex = closeIndex;
                }

                // All three can be equal only when all are missing, so the word then runs to the
                // end of the string, like the final C in "A OR C".
                if ((spaceIndex == closeIndex) && (spaceIndex == openIndex)) {
                    minIndex = queryLength;
                }

                logicWord = query.substring(i, minIndex);

                // Moves i to the character before the delimiter, so the loop's increment lands on
                // it and a "(" or ")" right after a word is tokenized next.
                i = minIndex - 1;

                // The match is case-sensitive, so "and" is treated as a label and looked up in the
                // map.
                if (logicWord.equals("AND") || logicWord.equals("OR")) {
                    queryList.add(logicWord);
                } else {
                    if (useIndices) {
                        queryList.add(hm.get(logicWord));
                    } else {
                        queryList.add(logicWord + logicWordSuffix);
                    }
                }
            }
        }
    }
}
