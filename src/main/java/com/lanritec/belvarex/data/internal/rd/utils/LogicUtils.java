package com.lanritec.belvarex.data.internal.rd.utils;

import com.lanritec.belvarex.data.internal.rd.resolve.UserResolveReportException;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.model.Filter;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class LogicUtils {
    private static final String VERSION = ModuleVersion.register(
            "$Id: LogicUtils.java 201958 2016-07-05 09:25:39Z jdoe $");
    private static final List<String> keyWords = Arrays.asList("NOT", "AND", "OR");
    private static final List<String> keyWordsWithSetOperations =
            Arrays.asList("AND", "OR", "UNION", "UNIONALL", "INTERSECT", "EXCEPT");

    static final LogHelper oLog = new LogHelper(LogicUtils.class);

    // /////////token classification constants used by LogicUtils //////////////
    static final int VAR = 0;
    static final int BRACECLOSE = 1;
    static final int OP = 2;
    static final int BRACEOPEN = 3;
    static final int NOT = 4;
    // ////////////////////////////////////////////////////////////

    /**
     * This method takes in a filter logic expression and converts it into a list of tokens
     *
     * @param strLogic
     * @param filtersList
     * @param thread
     * @return
     */
    public static List<String> getTokenListFromLogic(String strLogic, List<Filter> filtersList, PRThread thread) {
        // Delegates with isForInstanceFinder set, so each logic word is replaced by the position
        // of its filter in filtersList; the prefix is unused on that path.
        return getTokenListFromLogic(strLogic, filtersList, true, null, thread);
    }

    /**
     * This method takes in a filter logic expression and converts to a list of tokens. The parameter isForInstanceFinder
     * tells us if the logic token has to be replaced by a filter index in the case of finding instances, or if the
     * logic token has to be kept with sIndexPrefix appended to it.
     * 
     * @param strLogic
     * @param filtersList
     * @param isForInstanceFinder
     * @param sIndexPrefix
     * @return
     */
    public static List<String> getTokenListFromLogic(final String strLogic, final Map filtersList,
            final boolean isForInstanceFinder, final String sIndexPrefix, final PRThread thread) {
        List<String> listToken = new ArrayList<String>();
        // Walks the logic once, emitting "(" and ")" as single tokens, skipping spaces and cutting
        // every other run of characters into one word.
        for (int iterCount = 0; iterCount < strLogic.length(); iterCount++) {
            char strCurrentChar = strLogic.charAt(iterCount);
            if (strCurrentChar == '(') {
                listToken.add("(");
                continue;
            }

            if (strCurrentChar == ')') {
                // This condition takes care of invalid logics like a AND ()
                if ("(".equals(listToken.get(listToken.size() - 1))) {
                    String errorMsg = thread.getPublicAPI()
                            .getLocalizedTextForString("pxRequestor.pyMessageLabel", "pzInvalidFilterLogic");
                    UserResolveReportException exception = new UserResolveReportException(errorMsg);
                    throw exception;
                }
                listToken.add(")");
                continue;
            }

            if (strCurrentChar == ' ') {
                continue;
            }

            // The word ends at the nearest space or bracket; for "A AND(B)" starting at 6 this
            // returns 7, so the word is "B".
            int minIndex = getEndIndexForLogicWord(strLogic, iterCount);
            // Extract this logic token as substring from logic
            String sLogicWord = strLogic.substring(iterCount, minIndex);
            // Set one short of the end because the for loop increments it again.
            iterCount = minIndex - 1;

            // Only exact upper-case AND, OR and NOT are kept as operators; "and" is treated as a
            // filter label.
            if (isKeyWord(sLogicWord)) {
                listToken.add(sLogicWord);
                continue;
            }

            String strLogicLabel;
            if (isForInstanceFinder) {
                // A word that is not a key of filtersList becomes a null token here.
                strLogicLabel = (String) filtersList.get(sLogicWord);
            } else {
                // Outside instance finding the word is kept and the prefix is appended to it, e.g.
                // "A" with prefix "_1" gives "A_1".
                strLogicLabel = sLogicWord + sIndexPrefix;
            }
            listToken.add(strLogicLabel);
        }
        return listToken;
    }

    /**
     * This method takes in a filter logic expression and converts to a list of tokens. The parameter isForInstanceFinder
     * tells us if the logic token has to be replaced by a filter index in the case of finding instances, or if the
     * logic token has to be kept with sIndexPrefix appended to it.
     * 
     * @param strLogic
     * @param filtersList
     * @param isForInstanceFinder
     * @param sIndexPrefix
     * @return
     */
    public static List<String> getTokenListFromLogic(String strLogic, List<Filter> filtersList,
            boolean isForInstanceFinder, String sIndexPrefix, PRThread thread) {
        // Maps each filter's logic label to its zero-based position, e.g. filters A, B, C give
        // A->"0", B->"1", C->"2"; a repeated label keeps the later index.
        Map<String, String> outMap = new HashMap<String, String>();
        int indexVal = 0;
        for (Filter f : filtersList) {
            outMap.put(f.getLogic(), String.valueOf(indexVal++));
        }
        return getTokenListFromLogic(strLogic, outMap, isForInstanceFinder, sIndexPrefix, thread);
    }

    /**
     * This method gets the end index for a word at start iIndex
     * 
     * @param strLogic
     * @param iIndex
     * @return
     */
    private static int getEndIndexForLogicWord(String strLogic, int iIndex) {
        // Get nearest whitespace, open parenthesis and close parenthesis
        int minIndex = strLogic.indexOf(' ', iIndex);
        int iOpenIndex = strLogic.indexOf('(', iIndex);
        int iCloseIndex = strLogic.indexOf(')', iIndex);

        if (minIndex < 0) {
            // Missing delimiters are pushed past the end of the string so they never win the
            // minimum below.
            minIndex = strLogic.length() + 10;
        }
        if (iOpenIndex < 0) {
            iOpenIndex = strLogic.length() + 10;
        }
        if (iCloseIndex < 0) {
            iCloseIndex = strLogic.length() + 10;
        }

        // Get minimum index of whitespace, open parenthesis and close parenthesis
        minIndex = getMininumValue(getMininumValue(minIndex, iOpenIndex), iCloseIndex);

        // Only true when neither bracket exists and no space precedes them, i.e. the word runs to
        // the end; then the real length replaces the sentinel length+10.
        if (minIndex == iCloseIndex && minIndex == iOpenIndex) {
            minIndex = strLogic.length();
        }
        return minIndex;

    }

    /**
     * Get minimum of the two values
     * 
     * @param val1
     * @param val2
     * @return
     */
    private static int getMininumValue(int val1, int val2) {
        return val1 < val2 ? val1 : val2;
    }

    public static String removeTokenFromExpression(String strLogic, String removeToken) {
        LogicalExpression clObj = new LogicalExpression();
        return clObj.removeTokenFromExpression(strLogic, removeToken);
    }

    public static String removeTokenFromSetOperation(String oldLogic, String removeToken) {
        // "UNION ALL" is joined to one token so the space tokenizer does not split it, and is
        // split back after removal.
        oldLogic = oldLogic.replaceAll("UNION ALL", "UNIONALL");
        String newSetQueryLogic = removeTokenFromExpression(oldLogic, removeToken);
        newSetQueryLogic = newSetQueryLogic.replaceAll("UNIONALL", "UNION ALL");
        return newSetQueryLogic;
    }

    /**
     * Holds state between calls: flag records which kind of invalid pair was last seen and count
     * how many tokens were taken, so one instance serves a single expression.
     */
    private static class LogicalExpression {
        int flag = -1;
        int count = 0;

        /**
         * Check if the classification of two tokens are in valid order
         * 
         * @param strCmpOne
         * @param strCmpTwo
         * @return
         */
        public boolean isValidFollowOn(String strCmpOne, String strCmpTwo) {
            boolean isValid = false;
            int strCmpOneType = classifyToken(strCmpOne);
            int strCmpTwoType = classifyToken(strCmpTwo);

            switch (strCmpOneType) {
                case OP:
                    // OP can be followed by beginning of an expression(VAR or BRACEOPEN)
                    // It can be followed by NOT if NOT is recursively present inside a bracket
                    isValid = !(strCmpTwoType == OP || strCmpTwoType == BRACECLOSE);
                    // Records an operator followed by an operator or ")", which removal later
                    // repairs by dropping the operator.
                    flag = isValid ? flag : OP;
                    break;
                case BRACEOPEN:
                    // "(" may be followed only by a variable, NOT or another "("; an empty group
                    // is flagged as BRACEOPEN.
                    isValid = !(strCmpTwoType == OP || strCmpTwoType == BRACECLOSE);
                    if (strCmpTwoType == BRACECLOSE) {
                        flag = BRACEOPEN;
                    }
                    break;
                case NOT:
                    // NOT can be followed by VAR or BRACEOPEN
                    isValid = strCmpTwoType == VAR || strCmpTwoType == BRACEOPEN;
                    flag = isValid ? flag : NOT;
                    break;
                default:
                    // Variables and ")" may only be followed by an operator or ")".
                    isValid = isValidFollowOnForVarBraceClose(strCmpTwoType);
                    break;
            }

            return isValid;
        }

        /**
         * Classify the token as VAR, OP, BRACEOPEN, BRACECLOSE or NOT
         * 
         * @param strToClassify
         * @return
         */
        protected int classifyToken(String strToClassify) {
            int token = VAR;
            // Checked case-insensitively and including set operations, unlike isKeyWord, so
            // "union" classifies as OP here.
            if (isAdvancedKeyWord(strToClassify)) {
                token = OP;
            } else if ("(".equals(strToClassify)) {
                token = BRACEOPEN;
            } else if (")".equals(strToClassify)) {
                token = BRACECLOSE;
            } else if ("NOT".equals(strToClassify)) {
                token = NOT;
            }

            return token;
        }

        private boolean isAdvancedKeyWord(String value) {
            // Upper-casing follows the default locale of the JVM.
            return keyWordsWithSetOperations.contains(value.toUpperCase());
        }

        private boolean isValidFollowOnForVarBraceClose(int strCmpTwoType) {
            return strCmpTwoType == OP || strCmpTwoType == BRACECLOSE;
        }

        public boolean isExpressionValid(String strExp) {
            // Tokenize and get all keywords
            StringTokenizer st = new StringTokenizer(strExp, "() ", true);
            String strCmpOne = "";
            String strCmpTwo = "";
            int nBracketCnt = 0;
            int cnt = 0;
            int clToken = -1;

            // Nest compare tokens, classify each.
            while (st.hasMoreTokens()) {
                String strToken = st.nextToken();
                if (StringUtils.isBlank(strToken.trim())) {
                    continue;
                }

                if (cnt == 0) {
                    strCmpOne = strToken;
                    clToken = classifyToken(strCmpOne);
                    // An expression may not start with an operator.
                    if (clToken == OP) {
                        return false;
                    }
                } else {
                    strCmpTwo = strToken;
                }

                // The first token only fills strCmpOne; comparison starts with the second token.
                if (StringUtils.isBlank(strCmpOne) || StringUtils.isBlank(strCmpTwo)) {
                    cnt++;
                    continue;
                }

                if (!isValidFollowOn(strCmpOne, strCmpTwo)) {
                    return false;
                }
                // Classify the token
                // Remember current bracket token
                clToken = classifyToken(strCmpOne);
                // Calculate the bracket count to check for closure at the end
                nBracketCnt = modifyBracketCount(clToken, nBracketCnt);
                if (nBracketCnt < 0) {
                    return false;
                }
                clToken = -1;
                // Move ahead to next pair;

                strCmpOne = strCmpTwo;
                strCmpTwo = "";
                cnt++;
            }

            // Classify the last remaining token
            clToken = classifyToken(strCmpOne);
            // Calculate the bracket count to check for closure at the end
            nBracketCnt = modifyBracketCount(clToken, nBracketCnt);
            // Bracket count should be balanced
            if (nBracketCnt != 0) {
                return false;
            }

            // Expression must end with a VAR or BRACECLOSE
            if ((clToken != BRACECLOSE) && (clToken != VAR)) {
                return false;
            }

            return true;
        }

        private int modifyBracketCount(int clToken, int bracketCount) {
            if (clToken == BRACEOPEN) {
                bracketCount++;
            } else if (clToken == BRACECLOSE) {
                bracketCount--;
            }
            return bracketCount;
        }

        /**
         * Removes a token from filter logic
         * 
         * @param strExp
         * @param removeToken
         * @return
         */
        public String removeTokenFromExpression(String strExp, String removeToken) {
            List listNewExp = new ArrayList<String>();
            populateValidTokenList(listNewExp, strExp, removeToken);
            StringBuilder newLogic = new StringBuilder();
            // This means all items in logic were removed
            if (listNewExp.isEmpty()) {
                newLogic.append("EMPTY_STRING");
            } else {
                for (int j = 0; j < listNewExp.size(); j++) {
                    // Each token is prefixed with a space, so a non-empty result always starts
                    // with one.
                    newLogic.append(" " + listNewExp.get(j));
                }
            }

            return newLogic.toString();
        }

        private void populateValidTokenList(List listNewExp, String strExp, String removeToken) {
            String strCmpOne = "";
            String strCmpTwo = "";
            // Tokenize and get all keywords
            StringTokenizer st = new StringTokenizer(strExp, "() ", true);
            String strToken;
            while (st.hasMoreTokens()) {
                strToken = st.nextToken();
                // Only exact token matches are removed; a label that merely contains removeToken
                // stays.
                if (isStringBlankOrSameAsGiven(removeToken, strToken)) {
                    continue;
                }
                // Leading operators and ")" are dropped until a first token is accepted.
                if (count == 0 && (classifyToken(strToken) == OP || classifyToken(strToken) == BRACECLOSE)) {
                    continue;
                }
                if (count == 0) {
                    strCmpOne = strToken;
                } else {
                    strCmpTwo = strToken;
                }

                if (StringUtils.isBlank(strCmpOne) || StringUtils.isBlank(strCmpTwo)) {
                    count++;
                    continue;
                }

                if (isValidFollowOn(strCmpOne, strCmpTwo)) {
                    listNewExp.add(strCmpOne);
                    // Move ahead to next pair
                    strCmpOne = strCmpTwo;
                    strCmpTwo = "";
                } else if (flag >= OP) {
                    // Control will come in this place only if logic is invalid
                    strCmpOne = modifyListForInvalidFollowOn(listNewExp, strCmpTwo);
                    strCmpTwo = "";
                }
                count++;
            }

            // Only a trailing VAR or BRACECLOSE is kept
            if (!StringUtils.isBlank(strCmpOne) && StringUtils.isBlank(strCmpTwo)
                    && classifyToken(strCmpOne) <= BRACECLOSE) {
                listNewExp.add(strCmpOne);
            } else if (classifyToken(strCmpOne) == NOT) {
                backTrackListAndRemoveInValidForNot(listNewExp);
            }
            // Reset so the same instance can be reused for another expression.
            count = 0;
        }

        private String modifyListForInvalidFollowOn(List listNewExp, String strCmpTwo) {
            String bckTrack = "";
            // Error condition - varA Op varB where Op has been deleted. Then
            // should be treated as varA and varB, but in this algo only varB
            // is current.
            if (flag == OP) {
                // Example: removing B from "A AND B OR C" yields the pair AND,OR; the first
                // operator is dropped and OR continues from strCmpOne.
                flag = -1;
                bckTrack = strCmpTwo;
            } else if (flag == BRACEOPEN) {
                // Error condition ( var (Recursive)
                // Will error out because of brace open has been deleted
                int listSize = listNewExp.size();
                if (listSize > 0) {
                    bckTrack = backTrackListAndRemove(listNewExp);
                } else {
                    bckTrack = ""; // No change to earlier value because list is empty.
                    // A count of -1 becomes 0 after the caller's increment, so the next token is
                    // treated as a new first token.
                    count = -1; // Skip this logic as we know this to be invalid
                }
                flag = -1;
            } else if (flag == NOT) {
                // Error condition AND NOT(Has been deleted.) varC
                bckTrack = backTrackListAndRemoveInValidForNot(listNewExp);
                if (StringUtils.isBlank(bckTrack)) {
                    bckTrack = strCmpTwo;
                }
                flag = -1;
            }

            return bckTrack;
        }

        private boolean isStringBlankOrSameAsGiven(String removeToken, String strToken) {
            return (StringUtils.isBlank(strToken.trim()) || (strToken.equals(removeToken)));
        }

        /**
         * Remove elements from list until either the executing pointer reaches a bracket open or close After which there
         * is a chance to evaluate the follow on of bracket close for the next recursive element or self or brace open
         * for VAR
         * 
         * @param listNewExp
         * @return
         */
        private String backTrackListAndRemove(List listNewExp) {
            // Already there may be too long a recursive VAR BRACECLOSE VAR
            // BRACECLOSE...
            // This can be handled in further iterations
            // VAR BRACECLOSE VAR BRACECLOSE -- > Only BRACECLOSE shall be
            // considered
            // VAR BRACECLOSE VAR BRACECLOSE VAR -- > Only the VAR before
            // BRACECLOSE shall be set to strCmpOne
            String strCmpOne = "";
            int size = listNewExp.size();
            // Remove the backtracked element from list until both (.* and *.)
            for (int listCount = size - 1; listCount >= 0; listCount--) {
                int bckTrack;
                bckTrack = classifyToken((String) listNewExp.get(listCount));
                // Set on until a var is obtained
                if (listCount >= 0) {
                    strCmpOne = (String) listNewExp.get(listCount);
                    listNewExp.remove(listCount);
                } else {
                    count = -1; // Skip this logic as we know this to be invalid
                }

                // Tokens which are valid now
                if ((bckTrack == VAR) || (bckTrack == BRACECLOSE) || (bckTrack == BRACEOPEN) && (!listNewExp.isEmpty())) {
                    break;
                }
            }
            return strCmpOne;
        }

        /**
         * Pops back to the nearest operator or "("; an operator yields "" so the caller falls back
         * to the current token, while a "(" is returned.
         */
        private String backTrackListAndRemoveInValidForNot(List listNewExp) {
            String strCmpOne = "";
            int size = listNewExp.size();
            // Remove the backtracked element from list until both (.* and *.)
            for (int listCount = size - 1; listCount >= 0; listCount--) {
                final int bckTrack;
                bckTrack = classifyToken((String) listNewExp.get(listCount));

                // Set on until a var is obtained
                if (listCount >= 0) {
                    strCmpOne = (String) listNewExp.get(listCount);
                    listNewExp.remove(listCount);
                }

                // Tokens which are valid now
                if ((bckTrack == OP) || (bckTrack == BRACEOPEN)) {
                    strCmpOne = bckTrack == OP ? "" : strCmpOne;
                    break;
                }
            }
            return strCmpOne;

        }
    }

    /**
     * A new instance per call keeps flag and count from leaking between expressions.
     */
    public static boolean isValidLogicalExpression(String strLogicalExpression) {
        LogicalExpression clObj = new LogicalExpression();
        return clObj.isExpressionValid(strLogicalExpression);
    }

    /**
     * Check if keyword is AND, OR or NOT
     * 
     * @param value
     * @return
     */
    public static boolean isKeyWord(String value) {
        // Case-sensitive and without set operations, unlike the check used when classifying
        // tokens.
        return keyWords.contains(value);
    }
}
