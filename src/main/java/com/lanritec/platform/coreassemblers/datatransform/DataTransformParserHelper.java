/*
 * Static helpers that check and classify data transform steps read from a DataTransformSchema
 * before code is generated for them. The validate methods record an error on the offending
 * ValueLocation and then throw ParserException, so the first failed check stops parsing. The
 * boolean predicates tell callers whether a when condition is complex or a Java expression, and
 * whether a Set or Update Page step uses something unsupported. A few small checks are shared by
 * several validators: blank name, constant target and page lookup. The class keeps no mutable
 * state; only the logger is shared.
 */
package com.lanritec.platform.coreassemblers.datatransform;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.ast.ParserException;
import com.lanritec.platform.codegeneration.ast.ValueLocation;
import com.lanritec.platform.codegeneration.ast.nodes.ASTVariableDeclaration;
import com.lanritec.platform.codegeneration.ast.types.ASTPageType;
import com.lanritec.platform.codegeneration.ast.types.ASTParameterPageType;
import com.lanritec.platform.coreassemblers.ParserHelper;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Contains DataTranform specific utilities to parse and simplify the schema provided from pega rule layer.
 */
public class DataTransformParserHelper {

    /**
     * Registers this class's version identifier with ModuleVersion when the class loads.
     */
    private static final String VERSION = ModuleVersion.register("$Id:$");
    /**
     * Used only for debug messages when a Set step is classed as unsupported.
     */
    private static final Logger slf4jLog = LoggerFactory.getLogger(DataTransformParserHelper.class);

    /**
     * A condition is complex if it uses &&, || or !, or if anything other than ')' or spaces
     * follows the first ')', or anything other than '(' or spaces precedes the last '('. For "(A
     * == B)" there is nothing after index 7 or before index 0, so the result is false. For "(A ==
     * B) and C" the 'a' after the ')' makes it true. Because "!" is checked, any "!=" comparison
     * is also complex.
     */
    static boolean isComplexCondition(final String whenCondition) {

        int opInd = whenCondition.lastIndexOf("(");
        int clInd = whenCondition.indexOf(")");
        int strLen = whenCondition.length();
        boolean flag = false;
        /* The WHEN statement checks the following Conditions.
        (1) there are no logical operators (&&, ||, !).
        (2) the right side of the check has ')' or ' '.
        (3) the left side of the check has '(' or ' '.
         */
        if (!whenCondition.contains("&&") && !whenCondition.contains("||") && !whenCondition.contains("!")) {

            // The right-hand scan runs only when a ')' exists, and the left-hand scan runs only if
            // the right side found nothing.
            if (clInd > -1) {
                for (int i = clInd + 1; i < strLen; i++) {
                    if ((whenCondition.toLowerCase().charAt(i) != ')' ) && ( whenCondition.toLowerCase().charAt(i) !=  ' ')) {
                        flag = true;
                        break;
                    }
                }
            }
            if (!flag && (opInd > -1)) {
                for (int i = opInd - 1; i >= 0; i--) {
                    if ((whenCondition.toLowerCase().charAt(i) != '(') && (whenCondition.toLowerCase().charAt(i) != ' ')) {
                        flag = true;
                        break;
                    }
                }
            }

        } else {
            flag = true;
        }

        // A leading "@(" marks the condition complex even when the scans found nothing.
        return whenCondition.toLowerCase().startsWith("@(") || flag;
    }

    /**
     * Splits a simple condition into its parts. It first strips one layer of wrapping parentheses,
     * taking the text between the last '(' and the first ')'.
     */
    static String[] preProcessWhenCondition(String conditionStr){

        int opInd = conditionStr.lastIndexOf("(");
        int clInd = conditionStr.indexOf(")");
        String [] conditionOperatorArray = null;

        // The strip happens only when the text starts with '(' and the last '(' comes before the
        // first ')'. "((A==B))" has opInd 1 and clInd 6, so it becomes "A==B". A string without a
        // leading '(' is passed on unchanged.
        if(conditionStr.toLowerCase().startsWith("(") && opInd < clInd){
            conditionStr = conditionStr.substring(opInd+1,clInd);
        }
        // Extends the default split predicate so that a preceding '~' is also accepted, on top of
        // whatever the default accepts.
        conditionOperatorArray = ParserHelper.breakUpComparison(conditionStr, ParserHelper.defaultPredicate.or(charBefore -> charBefore == '~'));

        return conditionOperatorArray;
    }

    /**
     * This method returns true if the when condition contains '=', '.' or '@', or is a boolean literal,
     * and therefore has to be simplified as Java expression.
     * @param whenCondition the when condition
     * @return true if the condition has to be treated as a Java expression
     */

    static boolean isJavaExpression(ValueLocation<String> whenCondition){

        String whenConditionStr = whenCondition.value();

        // '=' matches "==", "!=", "<=" and ">=" alike, and '.' matches any property reference, so
        // most comparisons count as Java expressions.
        return  (whenConditionStr.indexOf('=') >= 0) || (whenConditionStr.indexOf(".") >= 0) || (whenConditionStr.indexOf("@") >= 0)
                 || whenConditionStr.equals("true") || whenConditionStr.equals("false");
    }

    /**
     * throw exception if rule contains features which are not supported in IL
     * @param schema IL Top Level object
     */
    protected static void fallbackOnFeature(ValueLocation<DataTransformSchema> schema) {
        String exceptionMsg = "Feature not supported in IL Based Data Transform";

        if (isJSON(schema)) {
            exceptionMsg = String.format("%s : %s", exceptionMsg, "none");
        } else {
            return;
        }

        throw new UnsupportedOperationException(
                String.format(exceptionMsg.concat(" for rule: %s %s"), schema.value().getClassName().value(),
                        schema.value().getRuleName().value())
        );
    }

    /**
     * The checks run in this order: blank target, unknown target page, <CURRENT> in target, then
     * source checks only for WITH_VALUES_FROM. A dotless "<CURRENT>" target therefore fails as
     * Invalid-PageReference before the keyword check is reached.
     */
    static void validateUpdatePageProperties(DataTransformSchema.Properties properties, Map<String, ASTPageType> pagesAndClasses) {

        ValueLocation<String> target = properties.getPropertiesName();
        ValueLocation<String> source = properties.getPropertiesValue();


        if(isBlankPageName(target.value())){

            target.registerError("", "\t[Rule-Obj-Model.pyMessageLabel]InvalidTarget-MayNotBeBlank");
            throw new ParserException("\t[Rule-Obj-Model.pyMessageLabel]InvalidTarget-MayNotBeBlank");
        }
        // A target containing '.' skips the page lookup. A plain page name must be "Primary", a D_
        // or Declare_ page, or a key in pagesAndClasses.
        if(!target.value().contains(".") && !isPageInPagesandClasses(target.value(),pagesAndClasses)){

            target.registerError("", "\t[Rule-Obj-Model.pyMessageLabel]Invalid-PageReference");
            throw new ParserException("\t[Rule-Obj-Model.pyMessageLabel]Invalid-PageReference");
        }

        if(target.value().contains("<CURRENT>")){

            target.registerError("", "\\t[Rule-Obj-Model.pyMessageLabel]InvalidUpdatePg-MayNotUseCURRENTKeyword\"");
            throw new ParserException("\t[Rule-Obj-Model.pyMessageLabel]InvalidUpdatePg-MayNotUseCURRENTKeyword");

        }

        // When the relation is anything other than WITH_VALUES_FROM, the source is not validated
        // at all.
        if("WITH_VALUES_FROM".equals(properties.getRelationNameUpdatepage().value())){

            if(isBlankPageName(source.value())){
                source.registerError("", "\t[Rule-Obj-Model.pyMessageLabel]InvalidSource-MayNotBeBlank");
                throw new ParserException("\t[Rule-Obj-Model.pyMessageLabel]InvalidSource-MayNotBeBlank");
            }

            if(!source.value().contains(".") && !isPageInPagesandClasses(source.value(),pagesAndClasses)){

                source.registerError("", "\t[Rule-Obj-Model.pyMessageLabel]Invalid-PageReference");
                throw new ParserException("\t[Rule-Obj-Model.pyMessageLabel]Invalid-PageReference");
            }

            if((source.value()!=null) && source.value().contains("<APPEND>")){

                source.registerError("", "\\t[Rule-Obj-Model.pyMessageLabel]InvalidUpdatePg-MayNotUseAPPENDKeyword\"");
                throw new ParserException("\t[Rule-Obj-Model.pyMessageLabel]InvalidUpdatePg-MayNotUseAPPENDKeyword");
            }

            if((source.value()!=null) && source.value().contains("<CURRENT>")){

                source.registerError("", "\\t[Rule-Obj-Model.pyMessageLabel]InvalidUpdatePg-MayNotUseCURRENTKeyword\"");
                throw new ParserException("\t[Rule-Obj-Model.pyMessageLabel]InvalidUpdatePg-MayNotUseCURRENTKeyword");
            }
        }

    }

    /**
     * Rejects a For Each step with a blank target, a quoted or numeric target, or steps that
     * follow an exit inside the loop. The blank check must come first because isTargetConstant
     * reads the first character.
     */
    static void validateForEachProperty(DataTransformSchema.Properties properties) {

        ValueLocation<String> target = properties.getPropertiesName();

        if(isBlankPageName(target.value())){

            target.registerError("", "\tThe Target field may not be blank.");
            throw new ParserException("\tThe Target field may not be blank.");
        }


        if(isTargetConstant(properties)){

            target.registerError("", "\tTarget\u00e2\u0080\u0094\nYou must specify a property of type Page List or Page Group");
            throw new ParserException("\tTarget\u00e2\u0080\u0094\nYou must specify a property of type Page List or Page Group");
        }

        if (hasStepsAfterExit(properties)) {
            throw new ParserException("Found step(s) after exit for each. Fallback to legacy.");
        }
    }

    // Traverse rule, if an exit action is reached while further steps remain to be visited, return true
    static boolean hasStepsAfterExit(DataTransformSchema.Properties properties) {
        if (ActionName.valueOf(properties.getActionName().value()) != ActionName.FOR_EACH_PAGE_IN) {
            throw new ParserException("Expect FOR_EACH_PAGE_IN action here.");
        }

        Deque<DataTransformSchema.Properties> stack = new ArrayDeque<>();
        stack.push(properties);
        while (!stack.isEmpty()) {
            DataTransformSchema.Properties node = stack.pop();
            List<ValueLocation<DataTransformSchema.Properties>> children = node.getProperties().value();
            // reached tail (non-step property)
            if (children == null || children.isEmpty()) {
                // Only a childless EXIT_FOR_EACH counts. A pending sibling anywhere on the stack,
                // including one from an outer level of this walk, makes the exit early.
                if (ActionName.valueOf(node.getActionName().value()) == ActionName.EXIT_FOR_EACH && !stack.isEmpty()) {
                    return true;
                }
                continue;
            }

            // reverse traverse
            for (int i = children.size() - 1; i >= 0; i--) {
                DataTransformSchema.Properties child = children.get(i).value();
                String actionName = child.getActionName().value();
                // nested for loops and conditional blocks are not traversed
                switch (ActionName.valueOf(actionName)) {
                    // Nested loops and when/otherwise blocks are neither descended into nor
                    // pushed. Steps inside them never count as remaining, and exits inside them
                    // are never seen.
                    case FOR_EACH_PAGE_IN:
                    case WHEN:
                    case OTHERWISE_WHEN:
                    case OTHERWISE:
                        break;
                    default:
                        stack.push(child);
                        break;
                }
            }
        }
        return false;
    }

    /**
     * The head of forLoopStepIDs is the innermost open For Each. The exit's step ID must start
     * with that ID; for example, loop "2" accepts exit "2.1" but not "3.1". An empty deque means
     * the exit is outside any loop.
     */
    static void validateExitForEachProperty(DataTransformSchema.Properties properties, Deque<String> forLoopStepIDs){

        String exitForEachID = properties.getPropertyStepId().value();
        if(forLoopStepIDs.isEmpty() || !exitForEachID.startsWith(forLoopStepIDs.peek())){

            properties.getActionName().registerError("", "\tAction\u00e2\u0080\u0094 This action must be nested in a For Each Page In action");
            throw new ParserException("\tAction\u00e2\u0080\u0094 This action must be nested in a For Each Page In action");
        }

    }

    /**
     * Keyword and declarative pages are accepted without a lookup. Other names must equal a key of
     * pagesClasses exactly, with case sensitivity.
     */
    private static boolean isPageInPagesandClasses(String pageName, Map<String, ASTPageType> pagesClasses){

        if(isKeywordPage(pageName)){
            return true;
        }
        if(isDeclarativePage(pageName)){
            return true;
        }

        Iterator<String> itr=pagesClasses.keySet().iterator();
        while(itr.hasNext())
        {
            String namedPage=itr.next();
            if(namedPage.equals(pageName))
                return true;
        }
        return false;

    }
    static boolean isKeywordPage(String pageName){

        // Only "Primary" is treated as a keyword page here, in any letter case.
        if(pageName.equalsIgnoreCase("Primary"))
           return true;

        return false;
    }
    static boolean isBlankPageName(String pageName){

        // Blank means an empty string or the literal two-character "". Whitespace-only names are
        // not blank.
        if(pageName.equals("")||pageName.equals("\"\""))
            return true;

        return false;
    }

    static boolean isDeclarativePage(String pageName){
        // The prefixes are case-sensitive, and null is never declarative.
        if(pageName != null && (pageName.startsWith("D_") || pageName.startsWith("Declare_"))){
            return true;
        }

        return false;
    }

    static boolean isInParameters(String pageName, List<ASTVariableDeclaration> parameters){
        // Returns false for any input, so the parameter checks in
        // containsUnsupportedUpdatePageAction never fire and only the TOP/PARENT prefixes decide.
        return false;
    }

    /**
     * Checks run in the order empty, page copy, then constant. The target must be non-empty by the
     * time isTargetConstant reads its first character.
     */
    static void validateSetActionPropertiesListLocation(DataTransformSchema.Properties properties){

        if(isTargetEmpty(properties)){

            properties.getPropertiesName().registerError("", "\tThe Target field may not be blank. ");
            throw new ParserException("\tThe Target field may not be blank. ");
        }

        if(isTargetPageCopy(properties)){

            properties.getPropertiesName().registerError("", "\tThe Source field may not be blank. ");
            throw new ParserException("\tThe Source field may not be blank. ");
        }

        if(isTargetConstant(properties)){
            properties.getPropertiesName().registerError("", "The left hand side of a Property-Set cannot be a constant value");
            throw new ParserException(String.format("The left hand side of a Property-Set cannot be a constant value : %s", properties.getPropertiesName().value()));
        }

    }

    static boolean isTargetEmpty(DataTransformSchema.Properties properties){
        // Because && binds tighter than ||, this reads as (not OTHERWISE and empty) or equal to
        // "". A literal "" counts as empty even for OTHERWISE, but an empty name on OTHERWISE does
        // not.
        return !properties.getActionName().value().equals("OTHERWISE")
                && properties.getPropertiesName().value().isEmpty()
                || "\"\"".equalsIgnoreCase(properties.getPropertiesName().value());
    }

    static boolean isTargetPageCopy(DataTransformSchema.Properties properties) {
        if (properties.getPropertiesName().value().endsWith(".pxObjClass")) {
            return properties.getPropertiesName().value().isEmpty() ||
                    "\"\"".equalsIgnoreCase(properties.getPropertiesName().value());
        } else {
            return false;
        }

    }


    static boolean isTargetConstant(DataTransformSchema.Properties properties){
        // The name must be non-empty, because charAt(0) throws on an empty string. A leading quote
        // or digit marks a literal rather than a property reference.
        char ch = properties.getPropertiesName().value().charAt(0);
        return ch == '"' || Character.isDigit(ch);
    }

    /**
     * Four checks run in order, and the first match returns true. They are: TOP, PRIMARY or PARENT
     * as the whole target or source; a named page from pagesClasses as target or source; a bare
     * declarative page as source; and a pxObjClass target. The isDebugEnabled guards skip building
     * the formatted strings when debug logging is off.
     */
    static boolean containsUnsupportedSetAction(DataTransformSchema.Properties properties, Map<String, ASTPageType> pagesClasses) {
       //top primary parent
        if( ActionKeywords.TOP.toString().equalsIgnoreCase(properties.getPropertiesName().value()) ||
                ActionKeywords.PRIMARY.toString().equalsIgnoreCase(properties.getPropertiesName().value()) ||
                ActionKeywords.PARENT.toString().equalsIgnoreCase(properties.getPropertiesName().value()) ||
                ActionKeywords.TOP.toString().equalsIgnoreCase(properties.getPropertiesValue().value()) ||
                ActionKeywords.PRIMARY.toString().equalsIgnoreCase(properties.getPropertiesValue().value()) ||
                ActionKeywords.PARENT.toString().equalsIgnoreCase(properties.getPropertiesValue().value())) {

            if(slf4jLog.isDebugEnabled()) {
                slf4jLog.debug(String.format("Encountered Unsupported Action [TOP/PRIMARY/PARENT] Target [%s] and Source [%s] in SET action",
                    properties.getPropertiesName().value(), properties.getPropertiesValue().value()));
            }

            return true;
        }


        if(DataTransformParserHelper.validateIsUsingNamedPageInSet(properties.getPropertiesName().value(), properties.getPropertiesValue().value(), pagesClasses))
        {
            if(slf4jLog.isDebugEnabled()) {
                slf4jLog.debug(String.format("Encountered Unsupported Action [Named Page In Set] Target [%s] and Source [%s] in SET action pagesClasses %s",
                        properties.getPropertiesName().value(), properties.getPropertiesValue().value(), pagesClasses.toString()));
            }
            return true;
        }

        // Declarative page references without a property are unsupported
        if (isJustDeclarativePageReference(properties.getPropertiesValue().value())) {
            if (slf4jLog.isDebugEnabled()) {
                slf4jLog.debug(String.format("Encountered Unsupported Action [Declarative Page Reference] Target [%s] and Source [%s] in SET action",
                        properties.getPropertiesName().value(), properties.getPropertiesValue().value()));
            }
            return true;
        }

        //Skip anything that is a direct pxObjClass Set
        return isSetObjClass(properties.getPropertiesName().value());
    }

    /**
     * The reference is trimmed first. Traces: "D_Order[1]" has no dot, so it returns true.
     * "D_Order[1].Items" has '[' at 7 before the dot at 10 but ends in 's', so it returns false.
     * "D_Order.List[2]" has its '[' after the dot, so it returns false.
     */
    static boolean isJustDeclarativePageReference(String aReference) {
        //check if page is decl page with plain name or with property index.
        //e.g. D_Order & D_Order[1] return true, D_Order[1].Items return false
        aReference = aReference.trim();
        boolean isDataPageRef = isDeclarativePage(aReference);
        if (isDataPageRef) {
            int dotAt = aReference.indexOf('.');
            if (dotAt == -1) {
                return true;
            }

            int sqrtBrktIndex = aReference.indexOf('[');
            if ((sqrtBrktIndex != -1) && (sqrtBrktIndex < dotAt) && (aReference.charAt(aReference.length() - 1) == ']')) {
                return true;
            }
        }

        return false;
    }

    private static boolean isSetObjClass(String targetValue) {
        int lastPropIdx = targetValue.lastIndexOf(".");
        // This compares the text from the last '.' exactly and with case sensitivity.
        // "Order.pxObjClass" matches, while a bare "pxObjClass" with no dot does not.
        if(lastPropIdx != -1 && ".pxObjClass".equals(targetValue.substring(lastPropIdx))) {

            if(slf4jLog.isDebugEnabled()) {
                slf4jLog.debug(String.format("Encountered Unsupported Action [SET pxObjClass] Target [%s] in SET action",
                        targetValue));
            }

            return true;
        }

        return false;
    }

    static boolean containsUnsupportedUpdatePageAction(DataTransformSchema.Properties properties,List<ASTVariableDeclaration> parameters){
        //top parent and parameter page not supported in STL
        String targetPage = properties.getPropertiesName().value();
        String sourcePage = properties.getPropertiesValue().value();
        // The upper-cased target is compared by prefix against the string forms of TOP and PARENT,
        // so any name beginning with those letters matches. A null target is skipped.
        if(targetPage!= null && (targetPage.toUpperCase().startsWith(ActionKeywords.TOP.toString())||targetPage.toUpperCase().startsWith(ActionKeywords.PARENT.toString()) || DataTransformParserHelper.isInParameters(targetPage, parameters) )){
            return true;
        }
        if(sourcePage!= null
          && (sourcePage.toUpperCase().startsWith(ActionKeywords.TOP.toString())
              || sourcePage.toUpperCase().startsWith(ActionKeywords.PARENT.toString())
              || DataTransformParserHelper.isInParameters(sourcePage, parameters) ))
            {
                return true;
            }

        return false;
    }

    /**
     * True only when the flag text equals "true" in any letter case. A null or any other value
     * gives false.
     */
    static boolean srcCtxLoopingEnabled(DataTransformSchema.Properties properties){
        String updateSourceContext = properties.getUpdateSourceContext().value();
        if(updateSourceContext!= null && Boolean.TRUE.toString().equalsIgnoreCase(updateSourceContext)){
            return true;
        }
        return false;
    }

    static boolean validateIsUsingNamedPageInSet(String target, String source, Map<String, ASTPageType> pagesClasses){

        Iterator<String> itr=pagesClasses.keySet().iterator();
        while(itr.hasNext())
        {
            String namedPage=itr.next();
            // Empty keys are skipped, so an empty target or source cannot match an empty page
            // name.
            if(!namedPage.isEmpty())
            {
                if (namedPage.equals(target) ||
                        namedPage.equals(source)) {
                    return true;
                }
            }
        }
        return false;
    }

    static boolean isJSON(ValueLocation<DataTransformSchema> schema) {
        // The constant is compared first, so a null format yields false instead of throwing.
        return "JSON".equals(schema.value().getpyDataModelFormat().value());
    }

    /**
     * The target is always checked. The source is checked only when non-empty, so an Update Page
     * step without a source passes on its target alone.
     */
    protected static void validateUpdatePageWithParam(
            DataTransformSchema.Properties properties, List<ASTVariableDeclaration> parameters,
            Map<String, ASTPageType> pagesAndClasses) {
        ValueLocation<String> target = properties.getPropertiesName();
        ValueLocation<String> source = properties.getPropertiesValue();
        validateParamPageForUpdatePage(parameters, pagesAndClasses, target);
        //source is not blank
        if(!source.value().isEmpty()){
            validateParamPageForUpdatePage(parameters, pagesAndClasses, source);
        }
    }

    /**
     * A value starting with "param" in any letter case must name, after its dot, a PAGE-type
     * parameter that is also a key in pagesAndClasses. For example, "Param.Cust" requires "Cust"
     * in both places. Any other value is rejected in exactly the opposite case: a bare name that
     * is both such a parameter and such a page.
     */
    private static void validateParamPageForUpdatePage(List<ASTVariableDeclaration> parameters,
            Map<String, ASTPageType> pagesAndClasses, ValueLocation<String> pageExp) {
        String ppName;
        if (pageExp.value().toLowerCase().startsWith("param")) {
            // A value like "param" with no dot yields null here. No parameter name equals null, so
            // the check fails and the exception is thrown.
            ppName = getParamPageName(pageExp);
            if (!(isparamNameAndTypeValid(parameters, ppName) && isParamInPageAndClass(pagesAndClasses, ppName))) {
                throw new ParserException("IL only supports update page with param expression param.page1 where page1"
                        + " is defined in pages and classes and in parameter"
                        + " tab with param type of page ");
            }

        } else {
            ppName = pageExp.value();
            if (isparamNameAndTypeValid(parameters, ppName) && isParamInPageAndClass(pagesAndClasses, ppName)) {
                throw new ParserException("IL only supports update page with param for expression param.page1. For"
                        + " expression without param  like page1 is not"
                            + " supported in IL even if param page is defined in pages and classes"
                                + " and in parameter tab with param type of page");

            }
        }
    }

    private static String getParamPageName(ValueLocation<String> pageExp) {
        String[] paramPage;
        String paramPageName = null;
        // The value is split on literal dots. "Param.Cust" gives two parts and returns "Cust".
        // Three or more parts are rejected, and a single part returns null.
        paramPage = pageExp.value().split("\\.");
        if (paramPage.length > 2) {
            pageExp.registerError("", "Invalid parameter refrence for " + pageExp);
            throw new ParserException("\tInvalid parameter refrence for " + pageExp);
        }
        if (paramPage.length == 2) {
            paramPageName = paramPage[1];
        }
        return paramPageName;
    }

    private static boolean isparamNameAndTypeValid(List<ASTVariableDeclaration> parameters, String ppName) {
        boolean validParam = false;
        // Every parameter is scanned without stopping early. Any match makes the result true, so
        // duplicate names do no harm. The type must be a parameter page whose param type is
        // exactly "PAGE".
        for (ASTVariableDeclaration page : parameters) {
            if (page.getName() != null &&
                    page.getName().equals(ppName) && page.getType() instanceof ASTParameterPageType
                    && "PAGE".equals(((ASTParameterPageType) page.getType()).getParamType())) {
                validParam = true;
            }
        }
        return validParam;
    }

    private static boolean isParamInPageAndClass(Map<String, ASTPageType> pagesAndClasses, String ppName) {
        boolean validParamPageclass = false;
        Iterator<String> itr = pagesAndClasses.keySet().iterator();
        while (itr.hasNext()) {
            String namedPage = itr.next();
            // Same exact, case-sensitive key comparison as isPageInPagesandClasses, but without
            // the keyword or declarative shortcuts.
            if (namedPage.equals(ppName)) {
                validParamPageclass = true;
            }
        }
        return validParamPageclass;
    }

}
