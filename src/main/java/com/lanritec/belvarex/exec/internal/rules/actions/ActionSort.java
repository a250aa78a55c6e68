/*
 * Generates Java source for a sort step that reorders the pages of a target page list by one or
 * more embedded properties. generate first validates the step's own page: the target text, then
 * each sort-on row with its property and order. It translates each expression inside a pushed
 * TARGET scope and stops with an empty list at the first error. It then emits code that resolves
 * the target and wraps the work in trace prolog and epilog calls. When the list has more than one
 * page, that code builds key, order and comparator arrays through generateCodeForSortParameters,
 * calls the runtime sort and logs a failure. State passes between these steps through instance
 * fields, so targetPropRefVar must be set before the parameter arrays are generated.
 */
package com.lanritec.belvarex.exec.internal.rules.actions;

import com.lanritec.belvarex.data.external.clipboard.ClipboardPropertyAPI;
import com.lanritec.belvarex.exec.internal.rules.AssemblerHelperImpl;
import com.lanritec.belvarex.exec.internal.rules.ModelAssembler;
import com.lanritec.belvarex.generation.external.assembly.MultiStepContextAssembler;
import com.lanritec.belvarex.generation.external.assembly.translator.GeneratedCode;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Produces no separate action methods: generate writes all sort code inline through the assembler
 * and returns an empty list both on success and on every validation error.
 */
public class ActionSort extends AbstractAction implements Action {

    private static final String VERSION = ModuleVersion
            .register("$Id: ActionSort.java 93988 2014-06-17 07:35:04Z builduser $");
    /**
     * Message keys handed to addErrorMessage, each paired at the call site with a readable text
     * used when not editing.
     */
    private static final String INVALID_RELATION_PROP_MUST_BE_EMBEDDED_PROPERTY = "\t[Rule-Obj-Model.pyMessageLabel]InvalidRelationProp-MustBeEmbeddedProperty";
    private static final String INVALID_RELATION_PROP_INVALID_SORT_PROPERTY_TYPE = "\t[Rule-Obj-Model.pyMessageLabel]InvalidRelationProp-InvalidSortPropertyType";

    private static final String INVALID_RELATION_PROP_MUST_BE_SINGLE_VALUE = "\t[Rule-Obj-Model.pyMessageLabel]InvalidRelationProp-MustBeSingleValue";
    private static final String INVALID_TARGET_MAY_NOT_BE_BLANK = "\t[Rule-Obj-Model.pyMessageLabel]InvalidTarget-MayNotBeBlank";
    private static final String INVALID_RELATION_MAY_NOT_BE_BLANK = "\t[Rule-Obj-Model.pyMessageLabel]InvalidRelationProp-MayNotBeBlank";

    static final LogHelper oLog = new LogHelper(ActionSort.class);
    /**
     * Translation of the target expression; its primary code and tertiary reference expression are
     * emitted only when the target passed the page-list check.
     */
    private GeneratedCode targetGeneratedCode;
    /**
     * Holds the translation of the sort-on row being checked, overwritten on each row and never
     * set when the list type is $ANY.
     */
    private GeneratedCode sortGeneratedCode;
    /**
     * Result of the page-list check; when false no assignment is emitted, so the generated
     * reference stays null and the runtime guard skips the sort.
     */
    private boolean targetIsPageList;
    /**
     * Name of the generated local holding the target; generateCodeForSortParameters reads this
     * field, so it must be assigned before that call.
     */
    private String targetPropRefVar;
    /**
     * Name of the generated boolean that receives the runtime sort result and is tested to log an
     * error.
     */
    private String sortSuccessfullRefVar;
    private boolean sortOnPropIsSingleValue;

    public ActionSort(ModelAssembler aAssembler, ClipboardPage aAPage, String aActionIndex, Action aParentAction) {
        super(aAssembler, aAPage, aActionIndex, aParentAction);
    }

    /**
     * Generate code for Sort tool.
     */
    @Override
    public List<ActionMethod> generate() {
        ClipboardPropertyAPI targetListProp = (ClipboardPropertyAPI) mPage.getProperty("pyPropertiesName"); // pyPropertiesName
                                                                                                            // contains
                                                                                                            // the
                                                                                                            // target
                                                                                                            // property
                                                                                                            // to
                                                                                                            // be
                                                                                                            // sorted
        ClipboardPropertyAPI listOfSortOnPropertiesProp = (ClipboardPropertyAPI) mPage.getProperty("pySortActionPropList");
        String traceStepMethod = ActionType.SORT.getActionName();

        // Zero rows is rejected up front; the key and order arrays below are sized from this
        // count.
        int sizeOfSortOnPropertiesPageList = listOfSortOnPropertiesProp.size();
        if (sizeOfSortOnPropertiesPageList == 0) {
            // no sort-on properties were specified
            addErrorMessage(listOfSortOnPropertiesProp, INVALID_RELATION_MAY_NOT_BE_BLANK,
                    "You must specify at least one property to sort on.");
            return Collections.emptyList();
        }
        // Validate target property

        String targetPropStringValue = targetListProp.getStringValue().trim();

        String[] sortOnProperties = new String[sizeOfSortOnPropertiesPageList];
        SortOrder[] sortOrders = new SortOrder[sizeOfSortOnPropertiesPageList];
        // The blank-target error is raised only when the step has a non-empty action name; with an
        // empty name, an empty target goes on to translation.
        String sActionName = mPage.getString("pyActionName");
        if (!sActionName.equals("") && targetPropStringValue.equals("")) {
            addErrorMessage(targetListProp, INVALID_TARGET_MAY_NOT_BE_BLANK,
                    "Target property cannot be blank.  Details: Invalid value for target property passed to Sort action");
            return Collections.emptyList();
        }

        // Describes the expected result of translating the target as a clipboard-property Java
        // type; the same settings are rebuilt for each sort-on expression.
        GeneratedCode targetType = mAssembler.createGeneratedCode();
        targetType.setJavaType(mAssembler.getJavaTypeCodeClipboardProperty());
        targetType.setUseIfPresent(false);
        targetType.setGeneratedType(1);

        // pushScopeAsStep reports whether it pushed; the finally pops only in that case, so the
        // scope stack stays balanced even if translation throws.
        boolean doPop = mAssembler.pushScopeAsStep("TARGET", true);

        try {
            // translate the expression
            targetGeneratedCode = (GeneratedCode) mAssembler.translateExpression(targetPropStringValue, targetListProp,
                    targetType, false);

        } finally {
            if (doPop) {
                mAssembler.popStepPage();
            }
        }

        // verify that targetGeneratedCode is a reference to a PageList
        targetIsPageList =
                mAssembler.verifyAndValidatePageListOrGroupExpression(
                        targetGeneratedCode,
                        targetListProp,
                        new AssemblerHelperImpl.ActualTypeOfExpectedPageListOrGroupExpression[] { AssemblerHelperImpl.ActualTypeOfExpectedPageListOrGroupExpression.PAGE_LIST });
        // A copy is changed so the step's own property keeps its text; a target of .Items becomes
        // .Items(1) in the copy, giving a context typed by the list's first page.
        ClipboardProperty targetListPropPage = targetListProp.copy();
        // refer to the first page of the target list
        targetListPropPage.setValue(targetListPropPage.getStringValue() + "(1)");

        MultiStepContextAssembler.ScopedContext targetPageListContext =
                mAssembler.createScopedContextFromExpression("TARGET",
                        targetListPropPage, true);

        boolean skipTranslateSortPropertyExpression = false;
        // A $ANY page type gives no class to inspect, so the per-row translation and type checks
        // below are skipped, while keys and orders are still recorded.
        if ("$ANY".equalsIgnoreCase(targetPageListContext.getType())) {
            // We need to skip the sortOnExpression translation part when the type of the
            // page list is $ANY as we are not able to generate the sortOnPropExample
            // page reflecting the structure inside the PageList.
            skipTranslateSortPropertyExpression = true;

        }

        // Insertion-ordered map from property to order name, passed only to the traced prolog and
        // epilog; a repeated property keeps one entry here but two in the arrays.
        Map sortCriterion = new LinkedHashMap();

        // Validate sort on property
        for (int sortOnIndex = 1; sortOnIndex <= sizeOfSortOnPropertiesPageList; sortOnIndex++) {

            // Rows are read with one-based indexes and stored at index minus one.
            ClipboardPropertyAPI sortPropertyProp = (ClipboardPropertyAPI) listOfSortOnPropertiesProp.getPageValue(sortOnIndex)
                    .getProperty("pySortActionProp");
            ClipboardPropertyAPI sortOrderProp = (ClipboardPropertyAPI) listOfSortOnPropertiesProp.getPageValue(sortOnIndex)
                    .getProperty("pyRelationNameSort");
            String sortPropertyStringValue = sortPropertyProp.getStringValue().trim();
            String sortOrderPropStringValue = sortOrderProp.getStringValue().trim();
            if (sortPropertyStringValue.equals("") || sortOrderPropStringValue.equals("")) {
                addErrorMessage(sortPropertyProp, INVALID_RELATION_MAY_NOT_BE_BLANK,
                        "Sort on property cannot be blank.  Details: Invalid value for sort on property passed to Sort action");
                return Collections.emptyList();
            }
            // Accepts only a single leading dot followed by a name: .Name passes, while Name, a
            // lone dot and ..Name are rejected.
            if ((sortPropertyStringValue.length() < 2) || (sortPropertyStringValue.charAt(0) != '.')
                    || (sortPropertyStringValue.charAt(1) == '.')) {
                // not an embedded property of itself reference
                addErrorMessage(sortPropertyProp, INVALID_RELATION_PROP_MUST_BE_EMBEDDED_PROPERTY,
                        "Sort on property must be an embedded property on the Target page list.  Details: Invalid value for sort on property passed to Sort action.");
                return Collections.emptyList();
            }

            // valueOf throws IllegalArgumentException when the trimmed text matches no SortOrder
            // constant name exactly.
            SortOrder sortOrder = SortOrder.valueOf(sortOrderPropStringValue);

            GeneratedCode sortType = mAssembler.createGeneratedCode();
            sortType.setJavaType(mAssembler.getJavaTypeCodeClipboardProperty());
            sortType.setUseIfPresent(false);
            sortType.setGeneratedType(1);

            doPop = mAssembler.pushScopeAsStep("TARGET", true);

            try {
                // check to see if a reference exists to this property from within the page list context
                if (!skipTranslateSortPropertyExpression) {
                    // The sort property is resolved against every page of the target: .Items and
                    // .Name become .Items().Name, translated inside the TARGET scope.
                    sortGeneratedCode =
                            (GeneratedCode) mAssembler.translateExpression(targetPropStringValue + "()"
                                    + sortPropertyStringValue, sortPropertyProp, sortType, false);
                    // A mode other than 's' means the reference is not single valued; a return
                    // inside this try still runs the finally pop.
                    if (sortGeneratedCode.getMode() != 's') {
                        addErrorMessage(sortPropertyProp, INVALID_RELATION_PROP_MUST_BE_SINGLE_VALUE,
                                "Sort on property must be single value.  Details: Invalid value for sort on property passed to Sort action.");
                        return Collections.emptyList();
                    }
                    // check to see if there was an error translating the sort on expression:
                    if (null != sortGeneratedCode.getErrorMessages()) {
                        return Collections.emptyList();
                    }
                    // check the sort on expression for its type: some property types are not supported for sorting.
                    ClipboardPage sortOnPropExamplePage =
                            mAssembler.getThread().createPage(sortGeneratedCode.getClassInfo().getClassName(), "");
                    ClipboardProperty sortOnPropExample = sortOnPropExamplePage.getProperty(sortPropertyStringValue);
                    switch (sortOnPropExample.getType()) {
                    case 'H':
                    case 'P': {
                        addErrorMessage(sortPropertyProp, INVALID_RELATION_PROP_INVALID_SORT_PROPERTY_TYPE,
                                "Sort on property has an unsupported type.  Details: Property with an invalid property type passed to Sort action.");
                        return Collections.emptyList();
                    }
                    } // switch
                }

                // keep a cache of this property name and sort order for later
                sortOnProperties[sortOnIndex - 1] = sortPropertyStringValue;
                // Every row either fills its slot or returns early, so both arrays are complete
                // once the loop ends.
                sortOrders[sortOnIndex - 1] = sortOrder;
                sortCriterion.put(sortPropertyStringValue, sortOrder.toString());
            } finally {
                if (doPop) {
                    mAssembler.popStepPage();
                }
            }
        }
        /*
         * Pointer to perform the sort on.
         */
        targetPropRefVar = mAssembler.getUniqueID("targetProperty");
        mAssembler.addCode("// Acquire reference to the target property; we append to this list\n");
        // Declared null so the emitted null test works when no page-list assignment follows.
        mAssembler.addCode("ClipboardProperty ").append(targetPropRefVar).append(" = null;\n");

        if (targetIsPageList) {

            mAssembler.addCode(targetGeneratedCode.getPrimary());
            mAssembler.addCode(targetPropRefVar).append(" = ").append(targetGeneratedCode.getTertiary()).append(";\n");

        }

        // Tracing chooses between two prolog forms, and only the traced form receives the sort
        // criteria map; the epilog repeats the same split.
        mAssembler.addCode("if(!pega.isTraceEnabled(AbstractModel.EVENT_ACTION_BEGIN, pz_CurrentTraceInfo)) {\n");
        AssemblerHelperImpl.addModelActionProlog(mAssembler, mActionIndex, traceStepMethod, null, targetPropRefVar);
        mAssembler.addCode("} else {\n");
        AssemblerHelperImpl.addModelActionProlog(mAssembler, mActionIndex, traceStepMethod, null, targetPropRefVar,
                sortCriterion);
        mAssembler.addCode("}\n");

        /*
         * Make sure there is data.
         */
        mAssembler.addCode("if ((").append(targetPropRefVar).append(" != null) && (").append(targetPropRefVar)
                .append(".size() > 1)) {\n");

        // Everything emitted from here to the brace after the log block runs only for a non-null
        // list with at least two pages, which also keeps the comparator lookup on page 1 valid.
        String sortKeysVar = mAssembler.getUniqueID("sortKeys");
        String sortOrderVar = mAssembler.getUniqueID("sortOrder");
        String sortComparatorVar = mAssembler.getUniqueID("sortComparator");

        generateCodeForSortParameters(sortKeysVar, sortOnProperties, sortOrderVar, sortOrders, sortComparatorVar);

        sortSuccessfullRefVar = mAssembler.getUniqueID("sorted");

        // The emitted call passes the three arrays in key, order and comparator order and stores
        // its boolean result.
        mAssembler.addCode("boolean ").append(sortSuccessfullRefVar).append(" = pega.sortPageList(").append(targetPropRefVar)
                .append(", ").append(sortKeysVar).append(", ").append(sortOrderVar).append(", ").append(sortComparatorVar)
                .append(");\n");

        /*
         * Log an error if the sort did not succeed.
         */
        mAssembler.addCode("if (!").append(sortSuccessfullRefVar).append(") {\n");
        // The generated message embeds the trimmed target text and the Class.Model name from
        // getInsName.
        mAssembler.addCode("oLog.error(\"An error occured while sorting the PageList '").append(targetPropStringValue)
                .append("' in the DataTransform '").append(getInsName()).append("'.\");\n");
        mAssembler.addCode("}\n");
        // Closes the size guard opened before the parameter arrays.
        mAssembler.addCode("}\n\n");

        mAssembler.addCode("if(!pega.isTraceEnabled(AbstractModel.EVENT_ACTION_END, pz_CurrentTraceInfo)) {\n");
        AssemblerHelperImpl.addModelActionEpilog(mAssembler, mActionIndex, traceStepMethod, null, targetPropRefVar);
        mAssembler.addCode("} else {\n");
        AssemblerHelperImpl.addModelActionEpilog(mAssembler, mActionIndex, traceStepMethod, null, targetPropRefVar,
                sortCriterion);
        mAssembler.addCode("}\n");

        return Collections.EMPTY_LIST;
    }

    /**
     * Report an error: in edit mode a message is added to the property, otherwise code is generated that throws at run
     * time.
     * 
     * @param aTargetProperty
     *            the ClipboardProperty to add a message to
     * @param aMessageFieldValue
     *            the message to add
     * @param aExceptionMessage
     *            the message to throw if not in edit mode
     */
    private void addErrorMessage(ClipboardProperty aTargetProperty, String aMessageFieldValue, String aExceptionMessage) {
        // In edit mode the message key is attached to the property; otherwise a braced block is
        // emitted whose call raises the readable text at runtime. Callers still return an empty
        // list right after.
        if (mAssembler.isEditing()) {
            aTargetProperty.addMessage(aMessageFieldValue);
        } else {
            mAssembler
                    .addCode("{\n/*")
                    .append(aExceptionMessage)
                    .append("*/\ncom.pega.belvarex.priv.FUAUtil.throwUnresolvedAssemblyError(\"")
                    .append(aExceptionMessage).append("\",this);\n}");
        }

    }

    /**
     * Joins the rule definition's pyClassName and pyModelName with a dot, for the generated log
     * text and the length-mismatch exception.
     */
    private String getInsName() {
        return mAssembler.getDefinition().getString("pyClassName") + "." + mAssembler.getDefinition().getString("pyModelName");
    }

    /**
     * Generate the code that declares the sort parameters. This will look something like: <code>
     * String[] sortKeys = new String[] { "propName1", "propName2" };
     * boolean[] sortOrder = new boolean[] { true, false };
     * String[] sortComparator = new String[] { ((com.lanritec.belvarex.priv.PegaAPI)tools).getSortComparisonFunction(...), ... };
     * </code>
     * 
     * @param aSortKeysVar
     *            the array name to create
     * @param aSortKeys
     *            strings of sort key properties
     * @param aSortOrderVar
     *            the array name to create
     * @param aSortOrders
     *            array of sort orders
     * @param aSortComparatorVar
     *            the array name to create
     */
    private void generateCodeForSortParameters(String aSortKeysVar, String[] aSortKeys, String aSortOrderVar,
            SortOrder[] aSortOrders, String aSortComparatorVar) {
        int expectedSize = aSortKeys.length;
        // Keys and orders are paired by index, so unequal lengths stop generation with
        // IllegalStateException.
        if (aSortOrders.length != expectedSize) {
            throw new IllegalStateException("Executing DataTransform " + getInsName() + ", the number of sort orders ("
                    + aSortOrders.length + ") does not match the number of sort properties (" + expectedSize
                    + ").  Assuming ASCENDING order for all.");
        }

        // The flag writes commas only between elements, so two keys give { ".A", ".B" } with no
        // trailing comma.
        boolean first = true;
        mAssembler.addCode("String[] ").append(aSortKeysVar).append(" = new String[] { ");
        for (String propertyName : aSortKeys) {
            if (!first) {
                mAssembler.addCode(",");
            } else {
                first = false;
            }
            mAssembler.addCode(" \"").append(propertyName).append("\"");
        }
        mAssembler.addCode(" };\n");

        first = true;
        mAssembler.addCode("boolean[] ").append(aSortOrderVar).append(" = new boolean[] { ");
        for (SortOrder order : aSortOrders) {
            if (!first) {
                mAssembler.addCode(",");
            } else {
                first = false;
            }
            // ASCENDING maps to true and every other SortOrder to false, so an ascending row
            // followed by a row with another order yields { true, false }.
            switch (order) {
            case ASCENDING: {
                mAssembler.addCode(" true");
                break;
            }
            default: {
                mAssembler.addCode(" false");
                break;
            }
            }
        }
        mAssembler.addCode(" };\n");

        mAssembler.addCode("String[] ").append(aSortComparatorVar).append(" = new String[] { ");
        // Comparators are fetched per key at runtime from the property on page 1 of the target;
        // that page exists because the caller emits this inside the size guard.
        for (int i = 0; i < expectedSize; i++) {
            if (i != 0) {
                mAssembler.addCode(",");
            }
            String propertyName = aSortKeys[i];
            // the comparison function is chosen from the property on the first page of the target list
            mAssembler.addCode(" ((com.lanritec.belvarex.priv.PegaAPI)tools).getSortComparisonFunction(" + targetPropRefVar
                    + ".getPageValue(1).getProperty(\"" + propertyName
                    + "\"))");
        }
        mAssembler.addCode(" };\n");
    }
}
