/*
 * Validates the conditions of an access-control policy condition rule held on a clipboard page.
 * Each row of .pyPolicyCondition has a left operand (.pyConditionValue1), an operation and a right
 * operand (.pyConditionValue2). validateConditions clears old messages, then runs the checks in a
 * fixed order and stops at the first one that reports failure. Most checks attach messages to a
 * condition property or to the page through addErrorMessageToPrimaryPage, then report success as
 * aPage.hasMessages() being false. The static compatibleDataTypes table, filled once at class
 * load, decides which right-hand data types each left-hand type accepts.
 */
package com.lanritec.belvarex.pub.security;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.PegaDatabase;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.PRDateFormat;
import com.lanritec.belvarex.pub.util.PRNumberFormat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Holds static validation entry points only; the private constructor keeps it from being
 * instantiated.
 */
public class ABACPolicyConditionValidation {
    public static final String COPYRIGHT = "Copyright (c) 2016  Acme Software";
    public static final String VERSION = ModuleVersion.register("$Id: ABACPolicyConditionValidation.java 0 2019-10-10 14:59:56Z - $");
    private static final LogHelper oLog = new LogHelper(ABACPolicyConditionValidation.class);
    /**
     * Message codes read by addErrorMessageToPrimaryPage. Several call sites pass the bare number
     * rather than the constant, for example 9 for ERROR_DATAPAGE_WITH_PARAMETER and 18 for
     * ERROR_LOGICLABEL_UNDEFINED_FILTER_LABEL, so renumbering a constant silently changes what
     * those calls report.
     */
    private static final int ERROR_NOT_COMPATIBLE_TYPES = 1;
    private static final int ERROR_INVALID_PAGE_REFERENCE = 2;
    private static final int ERROR_INVALID_PARAM_REFERENCE = 3;
    private static final int ERROR_ALLOF_ONEOF_LHS_NOT_TEXT = 4;
    private static final int ERROR_INVALID_YEAR = 5;
    private static final int ERROR_UNSUPPORTED_DATATYPE = 6;
    private static final int ERROR_NOT_OPTIMEZED_PROPERTY = 7;
    private static final int ERROR_INALID_PAGE_PROPERTY = 8;
    private static final int ERROR_DATAPAGE_WITH_PARAMETER = 9;
    private static final int ERROR_LOGICLABEL_MORE_CLOSE_BRACES = 10;
    private static final int ERROR_LOGICLABEL_MORE_OPEN_BRACES = 11;
    private static final int ERROR_LOGICLABEL_FILTER_LOGIC_NOT_PROPER = 12;
    private static final int ERROR_LOGICLABEL_DUPLICATE_FILTER_LABEL = 13;
    private static final int ERROR_LOGICLABEL_OPERANDS_OPERATORS_MISMATCH = 14;
    private static final int ERROR_LOGICLABEL_MISSING_FILTER_LABEL = 15;
    private static final int ERROR_INVALID_LHS_PROPERTY = 16;
    private static final int ERROR_INVALID_RHS_PROPERTY = 17;
    private static final int ERROR_LOGICLABEL_UNDEFINED_FILTER_LABEL = 18;
    private static final int ERROR_INVALID_RHS_VALUE = 19;
    private static final int ERROR_NO_QUOTES_ALLOF_ONEOF = 20;
    /**
     * Maps a left-hand data type name to the right-hand type names accepted with it. A missing key
     * means the left-hand type is unsupported. Several keys share one list instance, so a change
     * to one list affects every key mapped to it.
     */
    private static Map<String, ArrayList<String>> compatibleDataTypes = new HashMap<>();

    private ABACPolicyConditionValidation() {
    }

    /**
     * Turns a code into a rule message and attaches it where the user will see it. Codes 10, 11,
     * 12, 14, 15 and 18 write to aPage's .pyLogic and never read aPolicyCondition, so they may be
     * called with null. Every other code writes to the condition's own property and does nothing
     * when the condition is null. The message key and its argument are joined by a tab before
     * lookup under the Rule-Access-PolicyCondition class.
     */
    private static void addErrorMessageToPrimaryPage(ClipboardPage aPolicyCondition, ClipboardPage aPage, int aMessageNum, PublicAPI tools) {
        String[] conditionValueTokens = null;
        String[] labelTokens = null;
        String[] dataPageTokens = null;
        if (aPolicyCondition != null) {
            // Right operand split on dots, e.g. "OrgPage.Region" gives ["OrgPage", "Region"];
            // index 0 names the page for code 2, and index 1 names the parameter or property for
            // codes 3 and 8.
            conditionValueTokens = aPolicyCondition.getString(".pyConditionValue2").split("\\.");
            // Logic label split on underscores, e.g. "pySearch_FALSE" gives ["pySearch", "FALSE"];
            // code 13 reports the second piece when there is one.
            labelTokens = aPolicyCondition.getString("pyLogicLabel").split("_");
            // Piece before the first bracket, e.g. "D_Customer[ID:1].Name" gives "D_Customer",
            // which code 9 names as the parameterized data page.
            dataPageTokens = aPolicyCondition.getString(".pyConditionValue2").split("\\[");
        }

        switch (aMessageNum) {
            case ERROR_NOT_COMPATIBLE_TYPES:
                if (aPolicyCondition != null) {
                    aPolicyCondition.getProperty(".pyConditionValue2").addMessage(tools.getRuleMessage("pzIncompatibleType\t " + aPolicyCondition.getString(".pyConditionValue1"), "Rule-Access-PolicyCondition"));
                }

                break;
            case ERROR_INVALID_PAGE_REFERENCE:
                if (aPolicyCondition != null) {
                    aPolicyCondition.getProperty(".pyConditionValue2").addMessage(tools.getRuleMessage("pyPageNotDefined\t " + conditionValueTokens[0], "Rule-Access-PolicyCondition"));
                }

                break;
            case ERROR_INVALID_PARAM_REFERENCE:
                if (aPolicyCondition != null) {
                    aPolicyCondition.getProperty(".pyConditionValue2").addMessage(tools.getRuleMessage("pyParameterNotDefined\t " + conditionValueTokens[1], "Rule-Access-PolicyCondition"));
                }

                break;
            case ERROR_ALLOF_ONEOF_LHS_NOT_TEXT:
                if (aPolicyCondition != null) {
                    aPolicyCondition.getProperty(".pyConditionValue1").addMessage(tools.getRuleMessage("pyAllOfOneOfLHSText\t " + aPolicyCondition.getString(".pyConditionValue1"), "Rule-Access-PolicyCondition"));
                }

                break;
            case ERROR_INVALID_YEAR:
                if (aPolicyCondition != null) {
                    aPolicyCondition.getProperty(".pyConditionValue2").addMessage("pyInvalidYear\t " + aPolicyCondition.getString(".pyConditionValue1"), "Rule-Access-PolicyCondition");
                }

                break;
            case ERROR_UNSUPPORTED_DATATYPE:
                if (aPolicyCondition != null) {
                    aPolicyCondition.getProperty(".pyConditionValue1").addMessage("pyInvalidDataType\t " + aPolicyCondition.getString(".pyConditionValue1"), "Rule-Access-PolicyCondition");
                }

                break;
            case ERROR_NOT_OPTIMEZED_PROPERTY:
                if (aPolicyCondition != null) {
                    aPolicyCondition.getProperty(".pyConditionValue1").addMessage(tools.getRuleMessage("pzUnoptimizedProperty\t " + aPolicyCondition.getString(".pyConditionValue1"), "Rule-Access-PolicyCondition"));
                }

                break;
            case ERROR_INALID_PAGE_PROPERTY:
                if (aPolicyCondition != null) {
                    aPolicyCondition.getProperty(".pyConditionValue2").addMessage(tools.getRuleMessage("pyInvalidPageProperty\t " + conditionValueTokens[1] + "\t " + conditionValueTokens[0], "Rule-Access-PolicyCondition"));
                }

                break;
            case ERROR_DATAPAGE_WITH_PARAMETER:
                if (aPolicyCondition != null) {
                    aPolicyCondition.getProperty(".pyConditionValue2").addMessage(tools.getRuleMessage("pyDataPageParameterized\t " + dataPageTokens[0], "Rule-Access-PolicyCondition"));
                }

                break;
            case ERROR_LOGICLABEL_MORE_CLOSE_BRACES:
                aPage.getProperty(".pyLogic").addMessage(tools.getRuleMessage("pzMoreCloseBraces", "Rule-Access-PolicyCondition"));
                break;
            case ERROR_LOGICLABEL_MORE_OPEN_BRACES:
                aPage.getProperty(".pyLogic").addMessage(tools.getRuleMessage("pzMoreOpenBraces", "Rule-Access-PolicyCondition"));
                break;
            case ERROR_LOGICLABEL_FILTER_LOGIC_NOT_PROPER:
                aPage.getProperty(".pyLogic").addMessage(tools.getRuleMessage("pzInvalidFilterLogic", "Rule-Access-PolicyCondition"));
                break;
            case ERROR_LOGICLABEL_DUPLICATE_FILTER_LABEL:
                if (aPolicyCondition != null) {
                    // For "A_B_C" this reports "B"; for a label with no underscore, the whole
                    // label.
                    aPolicyCondition.getProperty(".pyConditionValue1").addMessage(tools.getRuleMessage("pyDuplicateConditonLabel\t " + (labelTokens.length > 1 ? labelTokens[1] : labelTokens[0]), "Rule-Access-PolicyCondition"));
                }

                break;
            case ERROR_LOGICLABEL_OPERANDS_OPERATORS_MISMATCH:
                aPage.getProperty(".pyLogic").addMessage(tools.getRuleMessage("pzOperandOperatorNotMatched", "Rule-Access-PolicyCondition"));
                break;
            case ERROR_LOGICLABEL_MISSING_FILTER_LABEL:
                aPage.getProperty(".pyLogic").addMessage(tools.getRuleMessage("pzInvalidFilterWithUnReferencedFilterLabel", "Rule-Access-PolicyCondition"));
                break;
            case ERROR_INVALID_LHS_PROPERTY:
                if (aPolicyCondition != null) {
                    aPolicyCondition.getProperty(".pyConditionValue1").addMessage(tools.getRuleMessage("pzInvalidLHSProperty\t " + aPolicyCondition.getString(".pyConditionValue1"), "Rule-Access-PolicyCondition"));
                }

                break;
            case ERROR_INVALID_RHS_PROPERTY:
                if (aPolicyCondition != null) {
                    aPolicyCondition.getProperty(".pyConditionValue2").addMessage(tools.getRuleMessage("pzInvalidRHSProperty\t " + aPolicyCondition.getString(".pyConditionValue1"), "Rule-Access-PolicyCondition"));
                }

                break;
            case ERROR_LOGICLABEL_UNDEFINED_FILTER_LABEL:
                aPage.getProperty(".pyLogic").addMessage(tools.getRuleMessage("pzInvalidFilterWithUndefinedFilterLabel", "Rule-Access-PolicyCondition"));
                break;
            case ERROR_INVALID_RHS_VALUE:
                if (aPolicyCondition != null) {
                    aPolicyCondition.getProperty(".pyConditionValue2").addMessage(tools.getRuleMessage("pzInvalidRHSString\t " + aPolicyCondition.getString(".pyConditionValue2"), "Rule-Access-PolicyCondition"));
                }

                break;
            case ERROR_NO_QUOTES_ALLOF_ONEOF:
                if (aPolicyCondition != null) {
                    aPolicyCondition.getProperty(".pyConditionValue2").addMessage(tools.getRuleMessage("pyAllOfOneOfRHSQuotes\t " + aPolicyCondition.getString(".pyConditionValue2"), "Rule-Access-PolicyCondition"));
                }
        }

    }

    /**
     * Handles a right operand that is a literal. It parses the literal as the left-hand type,
     * using the current locale. Types outside the integer, decimal, date, date-time and
     * time-of-day branches, such as text, pass with no check.
     */
    private static void validateNormalProperty(ClipboardPage aPolicyCondition, String aLHSDataType, ClipboardPage aPage, PublicAPI tools) {
        String localeToUse = "";

        try {
            // Uses the thread's locale; if reading it throws, falls back to pxReqLocale on the
            // pxRequestor page.
            localeToUse = tools.getThread().getLocaleName(0);
        } catch (Exception e) {
            localeToUse = tools.findPage("pxRequestor").getString("pxReqLocale");
        }

        String RHSValue = aPolicyCondition.getString(".pyConditionValue2");

        try {
            if (!aLHSDataType.equalsIgnoreCase("Integer")) {
                if (!aLHSDataType.equalsIgnoreCase("Double") && !aLHSDataType.equalsIgnoreCase("Decimal")) {
                    // The DateTime list holds both "Date Time" and "DateTime", so all three date
                    // spellings enter here. Only an exact "Date" (ignoring case) is parsed as a
                    // date; the other two are parsed as a date-time.
                    if (compatibleDataTypes.get("DateTime").contains(aLHSDataType) || compatibleDataTypes.get("Date").contains(aLHSDataType)) {
                        Date date = null;
                        Calendar cal = Calendar.getInstance();
                        if (aLHSDataType.equalsIgnoreCase("Date")) {
                            date = PRDateFormat.parseAsDate(localeToUse, null, null, RHSValue);
                        } else {
                            // Only for date-times: a leading quote causes every double quote in
                            // the value to be removed, and the rest is trimmed, so "\"x\"" is
                            // parsed as x.
                            if (RHSValue.startsWith("\"")) {
                                RHSValue = RHSValue.replace("\"", "").trim();
                            }

                            date = PRDateFormat.parseAsDateTime(localeToUse, localeToUse, null, RHSValue);
                        }

                        // Calendar.setTime dereferences its argument, so a null parse result
                        // throws here and ends in the catch below.
                        cal.setTime(date);
                        // Field 1 is Calendar.YEAR. A parsed year such as 999 or 20200 has other
                        // than four digits and raises ERROR_INVALID_YEAR, even though the parse
                        // itself succeeded.
                        String year = cal.get(1) + "";
                        if (year.length() != 4) {
                            addErrorMessageToPrimaryPage(aPolicyCondition, aPage, ERROR_INVALID_YEAR, tools);
                        }
                    } else if (aLHSDataType.equalsIgnoreCase("TimeOfDay")) {
                        // The parsed time is discarded; only a thrown exception counts as a
                        // failure.
                        PRDateFormat.parseAsTime(localeToUse, null, null, RHSValue);
                    }
                } else {
                    // The localized parse result is turned into text and parsed again, so any
                    // result whose text is not a plain number also throws into the catch.
                    Double.parseDouble("" + PRNumberFormat.parseLocalizedAsDouble(localeToUse, RHSValue));
                }
            } else {
                Integer.parseInt("" + PRNumberFormat.parseLocalizedAsInteger(localeToUse, RHSValue));
            }
        } catch (Exception ex) {
            // Every failure in the block above, whatever its cause, is reported as incompatible
            // types (code 1).
            addErrorMessageToPrimaryPage(aPolicyCondition, aPage, 1, tools);
        }

    }

    /**
     * Handles a right operand of the form Param.<name>. It looks the name up in pyParameters of
     * the top-level page by exact match. The first match decides: its declared type must be in the
     * left-hand type's list, or code 1 is raised. No match raises code 3. The caller has already
     * confirmed that aLHSDataType is a key of compatibleDataTypes.
     */
    private static void validateParamProperty(ClipboardPage aPolicyCondition, String aLHSDataType, ClipboardPage aPage, PublicAPI tools) {
        String RHSValue = aPolicyCondition.getString(".pyConditionValue2");
        // Takes the text after the last dot, e.g. "Param.Region" gives "Region" and "Param.A.B"
        // gives "B".
        String strParamVal = RHSValue.substring(RHSValue.lastIndexOf(".") + 1);
        Iterator parameters = aPage.getTopLevelPage().getProperty("pyParameters").iterator();

        while (parameters.hasNext()) {
            ClipboardPage parameter = ((ClipboardProperty) parameters.next()).getPageValue();
            if (strParamVal.equals(parameter.getString("pyParametersParamName"))) {
                if (!compatibleDataTypes.get(aLHSDataType).contains(parameter.getString("pyParametersParamType"))) {
                    addErrorMessageToPrimaryPage(aPolicyCondition, aPage, ERROR_NOT_COMPATIBLE_TYPES, tools);
                }

                return;
            }
        }

        addErrorMessageToPrimaryPage(aPolicyCondition, aPage, ERROR_INVALID_PARAM_REFERENCE, tools);
    }

    /**
     * Handles a right operand of the form <page>.<property>. The page name is matched, ignoring
     * case, against the rule's .pyPagesAndClasses rows, and the first match supplies the class
     * used to look up the property. An unknown property raises code 8, a type mismatch raises code
     * 1, and a page with no row raises code 2. The method relies on the caller having confirmed
     * that the value contains a dot.
     */
    private static void validatePageProperty(ClipboardPage aPolicyCondition, String aLHSDataType, ClipboardPage aPage, PublicAPI tools) {
        String RHSValue = aPolicyCondition.getString(".pyConditionValue2");
        // Splits at the first dot and keeps the dot on the property part, e.g. "OrgPage.Region"
        // gives page "OrgPage" and property ".Region", the form the dictionary lookups below
        // receive.
        String RHSPageName = RHSValue.substring(0, RHSValue.indexOf("."));
        String RHSPropertyValue = RHSValue.substring(RHSValue.indexOf("."));
        Iterator<ClipboardProperty> pagesAndClassesList = aPage.getProperty(".pyPagesAndClasses").iterator();

        while (pagesAndClassesList.hasNext()) {
            ClipboardPage page = pagesAndClassesList.next().getPageValue();
            if (page.getString(".pyPagesAndClassesPage").equalsIgnoreCase(RHSPageName)) {
                String prefixClassName = page.getString(".pyPagesAndClassesClass");
                ImmutablePropertyInfo propInfo = tools.getDictionary().getImmutablePropertyInfo(prefixClassName, RHSPropertyValue);
                if (propInfo != null) {
                    String strDataTypeRHS = tools.getDictionary().fromDefinition(prefixClassName, RHSPropertyValue, ".pyStringType");
                    if (!compatibleDataTypes.get(aLHSDataType).contains(strDataTypeRHS)) {
                        addErrorMessageToPrimaryPage(aPolicyCondition, aPage, ERROR_NOT_COMPATIBLE_TYPES, tools);
                    }
                } else {
                    addErrorMessageToPrimaryPage(aPolicyCondition, aPage, ERROR_INALID_PAGE_PROPERTY, tools);
                }
                return;
            }
        }

        addErrorMessageToPrimaryPage(aPolicyCondition, aPage, 2, tools);
    }

    /**
     * Checks each condition's right operand against the data type of its left-hand property on the
     * rule's class. Operations whose name contains "NULL" are skipped because they take no right
     * operand. Unsupported left types raise code 6. ALLOF and ONEOF require a text-group left
     * type, or code 4 is raised. Otherwise the right operand goes to the parameter, page or
     * literal check.
     */
    public static boolean validateLHSAndRHSDataTypesCompatibility(ClipboardPage aPage, PublicAPI tools) {
        String sClass = aPage.getProperty(".pyClassName").toString();
        Iterator<ClipboardProperty> conditionItr = aPage.getProperty(".pyPolicyCondition").iterator();

        while(conditionItr.hasNext()) {
            ClipboardPage condition = conditionItr.next().getPageValue();
            String strDataTypeLHS = tools.getDictionary().fromDefinition(sClass, condition.getString(".pyConditionValue1"), "pyStringType");
            if (!condition.getString(".pyConditionOperation").contains("NULL")) {
                if (compatibleDataTypes.get(strDataTypeLHS) == null) {
                    addErrorMessageToPrimaryPage(condition, aPage, ERROR_UNSUPPORTED_DATATYPE, tools);
                } else if ((condition.getString(".pyConditionOperation").equalsIgnoreCase("ALLOF") || condition.getString(".pyConditionOperation").equalsIgnoreCase("ONEOF")) && !compatibleDataTypes.get("Text").contains(strDataTypeLHS)) {
                    addErrorMessageToPrimaryPage(condition, aPage, 4, tools);
                } else {
                    String prefix = "";
                    boolean hasPrefix = false;
                    String strPropertyVal = condition.getString(".pyConditionValue2");
                    // A prefix exists only when there is a dot after position 0 and the value is
                    // not quoted. The value must also not start with a digit, and the prefix must
                    // contain a letter. So "Param.Region" goes to the parameter check,
                    // "OrgPage.Region" to the page check, and "3.14", "\"a.b\"" and ".Region" are
                    // treated as literals.
                    if (strPropertyVal.indexOf(".") > 0 && !strPropertyVal.startsWith("\"")) {
                        prefix = strPropertyVal.substring(0, strPropertyVal.indexOf("."));
                        hasPrefix = !Character.isDigit(strPropertyVal.charAt(0)) && prefix.matches(".*[a-zA-Z]+.*");
                    }

                    if (hasPrefix) {
                        if (prefix.equalsIgnoreCase("Param")) {
                            validateParamProperty(condition, strDataTypeLHS, aPage, tools);
                        } else {
                            validatePageProperty(condition, strDataTypeLHS, aPage, tools);
                        }
                    } else {
                        validateNormalProperty(condition, strDataTypeLHS, aPage, tools);
                    }
                }
            }
        }

        return !aPage.hasMessages();
    }

    /**
     * Rejects right operands that reference a data page with parameters, meaning the value starts
     * with "D_" or "Declare_" and contains "[". For example, "D_Customer[ID:1].Name" raises code
     * 9, while "D_Customer.Name" passes.
     */
    public static boolean validateDataPages(ClipboardPage aPage, PublicAPI tools) {
        Iterator<ClipboardProperty> policyConditionList = aPage.getProperty(".pyPolicyCondition").iterator();

        while(policyConditionList.hasNext()) {
            ClipboardPage condition = policyConditionList.next().getPageValue();
            String RHSValue = condition.getString("pyConditionValue2");
            if ((RHSValue.startsWith("D_") || RHSValue.startsWith("Declare_")) && RHSValue.contains("[")) {
                addErrorMessageToPrimaryPage(condition, aPage, 9, tools);
            }
        }

        return !aPage.hasMessages();
    }

    /**
     * Checks one filter-logic expression against the filter rows under .pyContent.pyFilters. Index
     * 0 means the main .pyFilterLogic; index i means the i-th .pyCondFilterLogic row, which only
     * changes where undefined-label messages land. Brace counts are compared first, then tokens
     * must alternate between labels and operators. Filter labels must be unique, the number of
     * labels must be one more than the number of operators, and every label in the logic must name
     * a filter row. Nothing is checked when the filters page is missing or the logic is empty.
     */
    private static boolean validateEachLogicLabel(int aPageIndex, String strFilterLogic, ClipboardPage aPage, PublicAPI tools) {
        ArrayList logicLabels = new ArrayList();
        ArrayList conditionLabels = new ArrayList();
        ArrayList logicOperators = new ArrayList();
        // The reserved label, e.g. purpose "pySearch" gives "pySearch_FALSE"; a filter row may not
        // use it, but the logic may consist of it alone.
        String falseLogicLabel = aPage.getString(".pyPurpose") + "_FALSE";
        ClipboardPage pg_pyFilters = aPage.getProperty(".pyContent").getPageValue(".pyFilters");
        int i = 0;
        int j = 0;
        if (pg_pyFilters != null && strFilterLogic.length() != 0) {
            char[] charArrFilterLogic = strFilterLogic.toCharArray();
            int countOpenBraces = 0;
            int countCloseBraces = 0;

            // Only the totals of each brace are compared, not their order, so ") A (" counts as
            // balanced here.
            for(i = 0; i < charArrFilterLogic.length; ++i) {
                if (charArrFilterLogic[i] == '(') {
                    ++countOpenBraces;
                } else if (charArrFilterLogic[i] == ')') {
                    ++countCloseBraces;
                }
            }

            if (countCloseBraces > countOpenBraces) {
                addErrorMessageToPrimaryPage(null, aPage, 10, tools);
            } else if (countCloseBraces < countOpenBraces) {
                addErrorMessageToPrimaryPage(null, aPage, 11, tools);
            } else {
                // Spaces and both braces act as delimiters and are dropped, so "(A AND B) OR C"
                // yields A, AND, B, OR, C as tokens 1 to 5.
                StringTokenizer stk = new StringTokenizer(strFilterLogic, " )(", false);

                String strToken;
                // Labels are expected at odd token positions, operators at even ones
                while(stk.hasMoreTokens()) {
                    ++j;
                    strToken = stk.nextToken();
                    // "and" and "or" are matched ignoring case, and anything else is a label. A
                    // misplaced token raises code 12 but is still collected, so the count
                    // comparison below still runs; e.g. "A B" puts label B in slot 2.
                    if (!strToken.equalsIgnoreCase("and") && !strToken.equalsIgnoreCase("or")) {
                        if (j % 2 == 0) {
                            addErrorMessageToPrimaryPage(null, aPage, 12, tools);
                        }

                        logicLabels.add(strToken);
                    } else {
                        if (j % 2 == 1) {
                            addErrorMessageToPrimaryPage(null, aPage, 12, tools);
                        }

                        logicOperators.add(strToken);
                    }
                }

                // Filter rows are read by 1-based index up to the list size.
                ClipboardProperty cbp_Filters = pg_pyFilters.getProperty(".pyFilter");
                ClipboardPage tempFilterPage = null;
                int nFilterCount = cbp_Filters.size();

                String strFilterLabel;
                for(j = 1; j <= nFilterCount; ++j) {
                    tempFilterPage = pg_pyFilters.getPage(".pyFilter(" + j + ")");
                    if (tempFilterPage != null) {
                        // Labels are lowercased before storing, so "A" and "a" count as duplicates
                        // and raise code 13.
                        strFilterLabel = tempFilterPage.getString(".pyLogicLabel").toLowerCase();
                        if (strFilterLabel.equalsIgnoreCase(falseLogicLabel)) {
                            addErrorMessageToPrimaryPage(tempFilterPage, aPage, 13, tools);
                        }

                        if (!conditionLabels.contains(strFilterLabel)) {
                            conditionLabels.add(strFilterLabel);
                        } else {
                            addErrorMessageToPrimaryPage(tempFilterPage, aPage, 13, tools);
                        }
                    }
                }

                int countLogicLabels = logicLabels.size();
                int countLabels = conditionLabels.size();
                int countLogicOperators = logicOperators.size();
                // E.g. "A AND B OR C" has 3 labels and 2 operators and passes; "A AND" has 1 of
                // each and raises code 14.
                if (countLogicLabels == countLogicOperators + 1) {
                    // With no filter rows defined, label matching is skipped entirely.
                    if (countLogicLabels > 0 && countLabels > 0) {
                        String strLabel = "";
                        strFilterLabel = "";
                        boolean isOnlyOneCondition = countLogicLabels == 1;

                        for(i = 0; i < countLogicLabels; ++i) {
                            strFilterLabel = (String)logicLabels.get(i);
                            boolean labelFound = false;

                            for(j = 0; j < countLabels; ++j) {
                                strLabel = (String)conditionLabels.get(j);
                                // When the whole expression is the single reserved false label, it
                                // is accepted without a matching filter row.
                                if (isOnlyOneCondition && falseLogicLabel.equalsIgnoreCase(strFilterLabel)) {
                                    labelFound = true;
                                    break;
                                }

                                if (strLabel.equalsIgnoreCase(strFilterLabel)) {
                                    labelFound = true;
                                    break;
                                }
                            }

                            if (!labelFound) {
                                // Code 18 writes to aPage's .pyLogic and ignores the page it is
                                // handed. For other indexes the message goes to .pyLogic of that
                                // .pyCondFilterLogic row instead.
                                if (aPageIndex == 0) {
                                    addErrorMessageToPrimaryPage(tempFilterPage, aPage, 18, tools);
                                } else {
                                    aPage.getProperty(".pyCondFilterLogic(" + aPageIndex + ")").getProperty(".pyLogic").addMessage(tools.getRuleMessage("pzInvalidFilterWithUndefinedFilterLabel", "Rule-Access-PolicyCondition"));
                                }
                            }
                        }
                    }
                } else {
                    addErrorMessageToPrimaryPage(null, aPage, 14, tools);
                }
            }
        }

        return !aPage.hasMessages();
    }

    /**
     * Runs the label check on the trimmed main filter logic when the filters page exists. It then
     * runs it on each .pyCondFilterLogic row, passing the row's 1-based index. The per-call
     * results are ignored, and the outcome is read from the page's messages at the end.
     */
    public static boolean validatePolicyConditionLogicLabel(ClipboardPage aPage, PublicAPI tools) {
        ClipboardPage pg_pyFilters = aPage.getProperty(".pyContent").getPageValue(".pyFilters");
        if (pg_pyFilters != null) {
            validateEachLogicLabel(0, pg_pyFilters.getString(".pyFilterLogic").trim(), aPage, tools);
        }

        ClipboardProperty pg_pyCondFilters = aPage.getProperty(".pyCondFilterLogic");

        for(int i = 1; i <= pg_pyCondFilters.size(); ++i) {
            ClipboardPage condFilterPage = pg_pyCondFilters.getPageValue(i);
            validateEachLogicLabel(i, condFilterPage.getString(".pyPolicyConditionLogic"), aPage, tools);
        }

        return !aPage.hasMessages();
    }

    /**
     * Requires every condition to have a left operand, and a right operand unless the operation
     * name contains "NULL". Messages use the generic CannotBeBlank rule message, looked up without
     * a class.
     */
    public static boolean checkForEmptyValueInLHSAndRHS(ClipboardPage aPage, PublicAPI tools) {
        Iterator<ClipboardProperty> conditionItr = aPage.getProperty(".pyPolicyCondition").iterator();

        while(conditionItr.hasNext()) {
            ClipboardPage condition = conditionItr.next().getPageValue();
            if (condition.getString(".pyConditionValue1").isEmpty()) {
                condition.getProperty(".pyConditionValue1").addMessage(tools.getRuleMessage("CannotBeBlank"));
            }

            if (condition.getString(".pyConditionValue2").isEmpty() && !condition.getString(".pyConditionOperation").contains("NULL")) {
                condition.getProperty(".pyConditionValue2").addMessage(tools.getRuleMessage("CannotBeBlank"));
            }
        }

        return !aPage.hasMessages();
    }

    /**
     * The left operand must be a property reference starting with "." (code 16 otherwise). The
     * right operand must not start with ".", since references there carry a prefix such as Page.
     * or Param. (code 17 otherwise). For example, a left operand of "Region" or a right operand of
     * ".Region" is rejected.
     */
    public static boolean validateDotOperatorInLHSAndRHS(ClipboardPage aPage, PublicAPI tools) {
        Iterator<ClipboardProperty> conditionItr = aPage.getProperty(".pyPolicyCondition").iterator();

        while(conditionItr.hasNext()) {
            ClipboardPage condition = conditionItr.next().getPageValue();
            if (!condition.getString(".pyConditionValue1").startsWith(".")) {
                addErrorMessageToPrimaryPage(condition, aPage, 16, tools);
            }

            if (condition.getString(".pyConditionValue2").startsWith(".")) {
                addErrorMessageToPrimaryPage(condition, aPage, 17, tools);
            }
        }

        return !aPage.hasMessages();
    }

    /**
     * A value with no double quote is valid. Otherwise it needs exactly two quotes (char 34), at
     * the first and last positions. "\"abc\"" passes; "ab\"c", "\"a\"b\"" and a lone "\"" fail.
     */
    private static boolean isValidStringLiteral(String literal) {
        boolean isValidLiteral = true;
        if (literal.contains("\"")) {
            long quotesCount = literal.chars().filter((ch) -> {
                return ch == 34;
            }).count();
            if (quotesCount != 2L || literal.indexOf("\"") != 0 || literal.lastIndexOf("\"") != literal.length() - 1) {
                isValidLiteral = false;
            }
        }

        return isValidLiteral;
    }

    /**
     * Applies the quote rule to every right operand (code 19). ALLOF and ONEOF operands must also
     * be either a dotted reference or wrapped in quotes (code 20). For ONEOF, "A,B" fails, while
     * "\"A,B\"" and "Param.List" pass; "\"a\",\"b\"" has four quotes and fails the first rule.
     */
    private static boolean validateStringInRHS(ClipboardPage aPage, PublicAPI tools) {
        Iterator<ClipboardProperty> conditionItr = aPage.getProperty(".pyPolicyCondition").iterator();

        while(conditionItr.hasNext()) {
            ClipboardPage condition = conditionItr.next().getPageValue();
            String propertyValue = condition.getString(".pyConditionValue2");
            if (!isValidStringLiteral(propertyValue)) {
                addErrorMessageToPrimaryPage(condition, aPage, 19, tools);
            }

            if ((condition.getString(".pyConditionOperation").equalsIgnoreCase("ALLOF") || condition.getString(".pyConditionOperation").equalsIgnoreCase("ONEOF")) && !propertyValue.contains(".") && (!propertyValue.startsWith("\"") || !propertyValue.endsWith("\""))) {
                addErrorMessageToPrimaryPage(condition, aPage, 20, tools);
            }
        }

        return !aPage.hasMessages();
    }

    /**
     * Requires each left-hand property to be exposed on the rule's class, as reported by the class
     * definition, and raises code 7 otherwise. The loop with its explicit break runs once per
     * condition. Any exception stops the remaining checks, and its message is added to aPage
     * itself.
     */
    public static boolean validateOptimizedProperties(ClipboardPage aPage, PublicAPI tools) {
        PegaDatabase pegaDB = (PegaDatabase)tools.getDatabase();
        String className = aPage.getProperty(".pyClassName").toString();
        ClipboardPage policyCondition = null;
        Iterator<ClipboardProperty> policyConditionList = aPage.getProperty(".pyPolicyCondition").iterator();

        try {
            while(true) {
                if (!policyConditionList.hasNext()) {
                    break;
                }

                policyCondition = policyConditionList.next().getPageValue();
                if (!pegaDB.getClassDef(className).isPropertyExposed(policyCondition.getString(".pyConditionValue1"), tools)) {
                    addErrorMessageToPrimaryPage(policyCondition, aPage, 7, tools);
                }
            }
        } catch (Exception e) {
            aPage.addMessage(e.getMessage());
        }

        return !aPage.hasMessages();
    }

    /**
     * A ruleset name containing "@" adds a severity-2 warning row under pxWarningsToDisplay rather
     * than a message. This check therefore never causes failure on its own; it only reflects
     * messages already on the page.
     */
    public static boolean validateRuleInPersonalRS(ClipboardPage aPage, PublicAPI tools) {
        String ruleset = aPage.getString("pyRuleSet");
        if (ruleset.contains("@")) {
            // The <APPEND> index creates a new warning row at the end of the list.
            ClipboardPage warningPage = aPage.getPage(".pxWarningsToDisplay(<APPEND>)");
            warningPage.putString("pxWarningName", "Non GA Build Warning");
            warningPage.putString("pxWarningMessage", "The rule is in personal ruleset. Please check in for proper results.");
            warningPage.putString("pxWarningDetails", "");
            warningPage.putString("pxWarningType", "Logic");
            warningPage.getProperty("pxWarningSeverity").setValue(2);
        }

        return !aPage.hasMessages();
    }

    /**
     * Clears earlier messages so results from a previous run cannot fail this one. The && chain
     * stops at the first check that reports failure, so the user sees one stage's messages at a
     * time. Reordering the checks changes which messages appear, and lets later checks run on
     * values an earlier check would have rejected.
     */
    public static boolean validateConditions(ClipboardPage aPage, PublicAPI tools) {
        aPage.clearMessages();
        if (checkForEmptyValueInLHSAndRHS(aPage, tools) && validateDotOperatorInLHSAndRHS(aPage, tools) && validateStringInRHS(aPage, tools) && validateOptimizedProperties(aPage, tools) && validateDataPages(aPage, tools) && validateLHSAndRHSDataTypesCompatibility(aPage, tools) && validatePolicyConditionLogicLabel(aPage, tools) && validatePropertiesForSearch(aPage, tools) && validateRuleInPersonalRS(aPage, tools)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Finds the custom search definition for the rule's class, or else for the first ancestor in
     * getAncestorIter order that has one. It collects the property names marked returnable in
     * search. Any condition with an Integer left type, or the operation ALLOF or ONEOF (exact case
     * here), must have its left operand in that set. The first offender gets a message and causes
     * an immediate return of false; later conditions are not checked. Unlike the other checks, the
     * result does not come from hasMessages.
     */
    private static boolean validatePropertiesForSearch(ClipboardPage myStepPage, PublicAPI tools) {
        String currentClass = myStepPage.getString(".pyClassName");
        HashStringMap customSearchObj = new HashStringMap();
        customSearchObj.put("pxObjClass", "Data-CustomProperties-Search");
        customSearchObj.put("pyClassName", currentClass);
        customSearchObj.put("pyPurpose", "pySearch");
        ClipboardPage customSearchProps = null;

        try {
            // A null result means no definition exists for this class, which starts the ancestor
            // search.
            customSearchProps = tools.getDatabase().open(customSearchObj, false);
            if (customSearchProps == null) {
                ClassDefinition classDef = tools.getDatabase().getClassDef(currentClass);
                if (classDef != null) {
                    Iterator classIterator = classDef.getAncestorIter();

                    // Fall back to the nearest ancestor class that has custom search properties
                    while(classIterator.hasNext()) {
                        String ancestorClassName = classIterator.next().toString();
                        // The same key map is reused, with only the class name overwritten for
                        // each ancestor.
                        customSearchObj.put("pyClassName", ancestorClassName);
                        customSearchProps = tools.getDatabase().open(customSearchObj, false);
                        if (customSearchProps != null) {
                            break;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Lookup failures are only logged, and only when debug is on. The checks below then
            // run with an empty set, so every Integer, ALLOF or ONEOF condition fails.
            if (oLog.isDebugEnabled()) {
                oLog.error("Exception in getting custom search properties :" + ex);
            }
        }

        Set customSearchPropertiesSet = new HashSet();
        if (customSearchProps != null) {
            ClipboardProperty properties = customSearchProps.getProperty(".pyFTSIndexProperties");
            Iterator<ClipboardProperty> propIterator = properties.iterator();

            while(propIterator.hasNext()) {
                ClipboardProperty definedProp = propIterator.next();
                String isReturnableInSearch = definedProp.getProperty(".pyIsReturnableInSearch").toString();
                // Only the exact string "true" marks a property as returnable.
                if ("true".equals(isReturnableInSearch)) {
                    customSearchPropertiesSet.add(definedProp.getProperty(".pyPropertyName").toString());
                }
            }
        }

        ClipboardProperty policyConditions = myStepPage.getProperty("pyPolicyCondition");
        Iterator<ClipboardProperty> conditionsIterator = policyConditions.iterator();

        while(conditionsIterator.hasNext()) {
            ClipboardProperty policyCondition = conditionsIterator.next();
            String condition = policyCondition.getProperty(".pyConditionValue1").toString();
            String conditionOperation = policyCondition.getProperty(".pyConditionOperation").toString();
            String datatype = tools.getDictionary().fromDefinition(currentClass, condition, "pyStringType");
            // Set membership is an exact string match between the left operand text and the stored
            // property names.
            if (("Integer".equals(datatype) || "ALLOF".equals(conditionOperation) || "ONEOF".equals(conditionOperation)) && !customSearchPropertiesSet.contains(condition)) {
                policyCondition.getProperty(".pyConditionValue1").addMessage(tools.getRuleMessage("pzNotDefinedInCustomSearch\t ", "Rule-Access-PolicyCondition"));
                return false;
            }
        }

        return true;
    }

    static {
        // Builds the compatibility lists. Integer accepts only Integer, while Double and Decimal
        // also accept Integer; so a Double left side takes an Integer parameter, but an Integer
        // left side rejects a Double. All text-like types share one list and are interchangeable.
        ArrayList<String> integerCompatibleTypes = new ArrayList();
        integerCompatibleTypes.add("Integer");
        ArrayList<String> doubleDecimalCompatibleTypes = new ArrayList();
        doubleDecimalCompatibleTypes.add("Double");
        doubleDecimalCompatibleTypes.add("Decimal");
        doubleDecimalCompatibleTypes.add("Integer");
        ArrayList<String> dateCompatibleTypes = new ArrayList();
        dateCompatibleTypes.add("Date");
        ArrayList<String> dateTimeCompatibleTypes = new ArrayList();
        dateTimeCompatibleTypes.add("Date Time");
        dateTimeCompatibleTypes.add("DateTime");
        ArrayList<String> timeOfDayCompatibleTypes = new ArrayList();
        timeOfDayCompatibleTypes.add("TimeOfDay");
        ArrayList<String> textTypeCompatibleTypes = new ArrayList();
        textTypeCompatibleTypes.add("Text");
        textTypeCompatibleTypes.add("Identifier");
        textTypeCompatibleTypes.add("Password");
        textTypeCompatibleTypes.add("TextEncrypted");
        textTypeCompatibleTypes.add("TrueFalse");
        textTypeCompatibleTypes.add("String");
        textTypeCompatibleTypes.add("True-False");
        // Every type that appears in a list is also a key here, so the lookups in the param and
        // page checks find an entry for each supported left-hand type.
        compatibleDataTypes.put("Integer", integerCompatibleTypes);
        compatibleDataTypes.put("Double", doubleDecimalCompatibleTypes);
        compatibleDataTypes.put("Decimal", doubleDecimalCompatibleTypes);
        compatibleDataTypes.put("Date", dateCompatibleTypes);
        compatibleDataTypes.put("Date Time", dateTimeCompatibleTypes);
        compatibleDataTypes.put("DateTime", dateTimeCompatibleTypes);
        compatibleDataTypes.put("TimeOfDay", timeOfDayCompatibleTypes);
        compatibleDataTypes.put("Text", textTypeCompatibleTypes);
        compatibleDataTypes.put("Identifier", textTypeCompatibleTypes);
        compatibleDataTypes.put("Password", textTypeCompatibleTypes);
        compatibleDataTypes.put("TextEncrypted", textTypeCompatibleTypes);
        compatibleDataTypes.put("TrueFalse", textTypeCompatibleTypes);
        compatibleDataTypes.put("String", textTypeCompatibleTypes);
        compatibleDataTypes.put("True-False", textTypeCompatibleTypes);
    }
}
