/*
 * Builds a validation grid for one field, with stages as columns and each stage's validations
 * stacked as rows. Stage entries are appended to a field page, and the matching validations are
 * then copied in from a validation rule page. pieceTogether2DGridArray lays them into a 2D array
 * and merges an identical validation that repeats across consecutive stages into one multi-column
 * cell. During layout the pzTempDescription property of each validation page serves as a placed
 * marker, so building the grid changes those pages. The boolean methods return false on any
 * exception instead of throwing.
 */
package com.lanritec.belvarex.priv.processengine;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.desktop.reporting.ContentBuilder;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class ValidationGridUtilsImpl implements ValidationGridUtils {

    public final static String COPYRIGHT = "Copyright (c) 2017  Example Vendor Ltd.";
    public final static String VERSION = ModuleVersion.register("$Id: ValidationGridUtilsImpl.java 0 2019-10-10 14:59:48Z - $");
    private static final LogHelper oLog = new LogHelper(ValidationGridUtilsImpl.class);
    /**
     * Single shared instance: the class has no instance fields, and all working state lives on the
     * clipboard pages passed in.
     */
    private static final ValidationGridUtilsImpl gInstance = new ValidationGridUtilsImpl();

    public static final ValidationGridUtilsImpl getInstance(){
        return gInstance;
    }

    /**
     * For each entry in aListOfStages it appends one Embed-ValidationValue page to
     * pyValidationValues, labelled with that entry's pyStageName and tagged with reference "ADD".
     * On an exception it returns false, but any pages already appended stay on aPropertyPage.
     */
    public boolean addStagesForField(ClipboardPage aPropertyPage, ClipboardProperty aListOfStages) {
        try {
            Iterator itrResults = aListOfStages.iterator();
            while (itrResults.hasNext()) {
                ClipboardProperty propThisResult = (ClipboardProperty) itrResults.next();
                ClipboardPage pgThisResult = propThisResult.getPageValue();

                // <APPEND> creates the new page, and <LAST> reads it back so the remaining values
                // go onto that same page.
                aPropertyPage.getProperty("pyValidationValues(<APPEND>)").getPageValue().putString("pxObjClass", "Embed-ValidationValue");
                ClipboardPage lastStage = aPropertyPage.getProperty("pyValidationValues(<LAST>)").getPageValue();
                lastStage.putString("pyLabel", pgThisResult.getString("pyStageName"));
                lastStage.putString("pyPropertyNameforValidationGrid", aPropertyPage.getString("pyPropertyName"));
                lastStage.putString("pzValidationGridReference", "ADD");
            }// ITR loop over results
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns false when either page is null, when the field name is empty, or on any exception.
     * It returns true even when no rule stage carries aStagePage's label, and in that case nothing
     * is added.
     */
    public boolean addValidationsToStageForField(ClipboardPage aStagePage, String aFieldName, ClipboardPage aValidateRulesPage) {

        if (aStagePage != null && aValidateRulesPage != null && !"".equals(aFieldName)) {
            try {

                // Let's get a handle on the stageProperty and the list of validations already
                // in the stage - also get a handle on the clipboard property of validations
                // within the validate rule page

                String stageNameAddingTo = aStagePage.getString(".pyLabel");

                // Stored property names carry a leading dot, so "Amount" becomes ".Amount" before
                // it is compared.
                if (!aFieldName.startsWith(".")) {
                    aFieldName = "." + aFieldName;
                }

                ClipboardProperty stageValidations = aStagePage.getProperty(".pyValidations");
                ClipboardProperty validationValueProperty = aValidateRulesPage.getProperty(".pyValidationValues");

                Iterator itrValidationValues = validationValueProperty.iterator();
                while (itrValidationValues.hasNext()) {
                    // this is the loop over all stages within this validation rule

                    ClipboardProperty embedValValueCp = (ClipboardProperty) itrValidationValues.next();
                    ClipboardPage embedValValuePg = embedValValueCp.getPageValue();

                    String currStageName = embedValValuePg.getString(".pyLabel");

                    // Only the first rule stage whose label equals the target stage's label is
                    // used, because the break after the inner loop ends the search.
                    if (stageNameAddingTo.equals(currStageName)) {

                        // link the stage to the matching stage of the validation rule
                        aStagePage.putString(".pzValidationGridReference", embedValValuePg.getReference());

                        // This is the stage of interest - let's grab the validations within it
                        ClipboardProperty ValidationsProperty = embedValValuePg.getProperty(".pyValidations");

                        // we now have the list of validations within the stage - but only add the ones
                        // to this specific field
                        Iterator itrValidations = ValidationsProperty.iterator();
                        while (itrValidations.hasNext()) {

                            ClipboardProperty embedValCp = (ClipboardProperty) itrValidations.next();
                            ClipboardPage embedValPg = embedValCp.getPageValue();
                            String currFieldName = embedValPg.getString(".pyPropertyName");

                            boolean matchingAttachmentField = false;
                            // An attachment validation is recorded against the link property under
                            // the field. For example, ".Doc.pyAttachmentLink" cut at
                            // ".pyAttachmentLink" leaves ".Doc", which matches field ".Doc".
                            if (currFieldName.endsWith(".pyAttachmentLink")) {
                                if (aFieldName.equals(currFieldName.substring(0, currFieldName.indexOf(".pyAttachmentLink")))) {
                                    matchingAttachmentField = true;
                                }
                            }

                            if (aFieldName.equals(currFieldName) || matchingAttachmentField == true) {

                                String msgVal = embedValPg.getString(".pyMessageValue");

                                // A non-empty message value has its quotes stripped to give the
                                // message name, which is looked up against the validation's
                                // pyClassName. The text is stored only when the lookup returns
                                // non-null.
                                if (!"".equals(msgVal)) {
                                    String msgInsName = ContentBuilder.removeQuotes(msgVal);
                                    String messageText = getPegaAPI().getRuleMessage(msgInsName, embedValPg.getString("pyClassName"));
                                    if (messageText != null) {
                                        embedValPg.putString("pyValidationMessageText", messageText);
                                    }
                                }

                                // The code treats <LAST> as the entry just added, so both the
                                // back-reference to the source validation page and the complex
                                // flag are written onto it.
                                stageValidations.add(embedValPg);
                                aStagePage.getProperty(".pyValidations(<LAST>)").getPageValue().putString(".pzValidationGridReference", embedValPg.getReference());

                                // The when rule is evaluated with the source validation page as
                                // its page, and its result is stored as the string "true" or
                                // "false".
                                boolean bComplexValidation = callWhen(embedValPg, "pzValidateCellForValidationGrid");
                                aStagePage.getProperty(".pyValidations(<LAST>)").getPageValue().putString(".pyValidationGridComplexValidation", String.valueOf(bComplexValidation));
                            }

                        }// end inner while loop
                        break;
                    }// end if
                }// end while loop over all stages
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Asks the data page for the properties of aCaseTypeClass, including inherited ones when the
     * flag is true, sorted ascending by label with paging switched off.
     */
    public ClipboardPage getListOfFieldsForValidationGrid(boolean aShowInheritedFields, String aCaseTypeClass) {

        ParameterPage params = new ParameterPage();
        params.putString("ClassName", aCaseTypeClass);
        params.putString("sortOrder", "ASC");
        params.putString("sortProperty", ".pyLabel");
        params.putString("showRelevantRecords", "true");
        params.putString("currentPageIndex", "1");
        params.putString("pyPageSize", "50");
        params.putString("showInheritedProperties", Boolean.toString(aShowInheritedFields));
        params.putString("pagingEnabled", "false");

        return getPegaAPI().findPage("D_pzGetPropertiesForDataType", params);
    }

    /**
     * Copies each supported, non-page field from pxResults into aFieldsProperty, then records the
     * resulting count on that property's parent page.
     */
    public boolean populateFieldsForValidationGrid(ClipboardProperty aFieldsProperty, ClipboardPage aPageWithFields) {

        try {
            Iterator itrResults = aPageWithFields.getProperty("pxResults").iterator();
            while (itrResults.hasNext()) {
                ClipboardProperty propThisResult = (ClipboardProperty) itrResults.next();
                ClipboardPage pgThisResult = propThisResult.getPageValue();

                // The when result is written onto every result page as
                // pyFieldUnsupportedForValidation, including pages that are skipped below.
                boolean unsupportedFieldType = callWhen(pgThisResult, "pzIsUnsupportedFieldType");
                ClipboardProperty unsupportedFieldProp = pgThisResult.getProperty("pyFieldUnsupportedForValidation");
                unsupportedFieldProp.setValue(unsupportedFieldType);

                String propType = pgThisResult.getString(".pyPropertyType");

                // Unsupported fields and the four listed page-typed property types are excluded;
                // every other type is added.
                if (!unsupportedFieldType && !"Page:pxAddressMap".equals(propType) && !"Page:".equals(propType) && !"Page List:".equals(propType) && !"Page:DataReference".equals(propType)) {

                    aFieldsProperty.add(pgThisResult);
                    // Clipboard lists are indexed from 1, so size() addresses the entry just
                    // added, and it gets the dotted name, for example ".Amount".
                    ClipboardPage lastField = aFieldsProperty.getPageValue(aFieldsProperty.size());
                    ClipboardProperty fieldTextProperty = lastField.getProperty("pyTempText");
                    fieldTextProperty.setValue("." + pgThisResult.getString("pyPropertyName"));

                }

            }
            // The count is the size of aFieldsProperty after the loop, so it also includes any
            // entries that were there before the call.
            aFieldsProperty.getParentPage().putString("pxResultCount", String.valueOf(aFieldsProperty.size()));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Column count equals the number of stages, and row count equals the largest validation count
     * of any stage, never less than 1. For example, stages holding 2, 0 and 3 validations give a 3
     * by 3 array before empty rows are pruned.
     */
    public ValidationGridEntry[][] pieceTogether2DGridArray(ClipboardPage aFieldPage) {

        ClipboardProperty pyValidationValues = aFieldPage.getProperty("pyValidationValues");
        int numRows = 1;
        int numCols = pyValidationValues.size();

        // First find the tallest stage, and make that the number of rows
        for (int i = 1; i <= pyValidationValues.size(); i++) {
            int numValidations = pyValidationValues.getPageValue(i).getProperty("pyValidations").size();
            if (numValidations > numRows) {
                numRows = pyValidationValues.getPageValue(i).getProperty("pyValidations").size();
            }
        }
        ValidationGridEntry[][] tableGrid = new ValidationGridEntry[numRows][numCols];

        //First add any message text to the grid:
        addValidationsToGridArray(tableGrid, pyValidationValues, false);

        //Then insert the validations without message text:
        addValidationsToGridArray(tableGrid, pyValidationValues, true);

        //Then prune the array so that there aren't entirely empty rows:
        return removeEmptyRowsFromGrid(tableGrid);
    }

    /**
     * For each stage (column) it walks positions 1 up to the grid's row count and skips pages
     * already marked in pzTempDescription. When aAddEmptyValidations is false, only validations
     * with a message value are placed. Each placed page is marked so that later passes and later
     * columns skip it.
     */
    public void addValidationsToGridArray(ValidationGridEntry[][] aTableGrid, ClipboardProperty pyValidationValues, boolean aAddEmptyValidations) {
        for (int stgIndex = 1; stgIndex <= pyValidationValues.size(); stgIndex++) {
            ClipboardPage pyValidationValue = pyValidationValues.getPageValue(stgIndex);
            ClipboardProperty pyValidations = pyValidationValue.getProperty("pyValidations");
            for (int valIndex = 1; valIndex <= aTableGrid.length; valIndex++) {
                ClipboardPage pyValidation = pyValidations.getPageValue(valIndex);
                boolean hasBeenVisited = pyValidation.getBoolean("pzTempDescription");
                if (!hasBeenVisited) {
                    String pyMessageValue = pyValidation.getString("pyMessageValue");
                    String pyReqWhenName = pyValidation.getString("pyReqWhenName");
                    if (!"".equals(pyMessageValue) || aAddEmptyValidations) {
                        // Working out the span also marks the matching validations in later
                        // stages, which is why they are skipped when their own column comes up.
                        int colspan = getColSpanForValidation(pyValidationValues, stgIndex, pyMessageValue, pyReqWhenName);
                        addValidationToAvailableLocationInGridArray(aTableGrid, stgIndex - 1, colspan, pyValidation);
                        pyValidation.putString("pzTempDescription", "true");
                    }
                }
            }
        }
    }

    /**
     * An empty message gives 1. Otherwise it counts the consecutive later stages that each hold an
     * unmarked validation with the same message and when name (compared without case), and marks
     * the first such match in each stage. Example: M/W in stage 1, M/W in stages 2 and 3, none in
     * stage 4 gives 3. An M/W in stage 5 is never reached.
     */
    public int getColSpanForValidation(ClipboardProperty pyValidationValues, int aCurrentStageIndex, String pyMessageValue, String pyReqWhenName) {
        int colspan = 1;
        if ("".equals(pyMessageValue)) {
            return colspan;
        }
        for (int nextStageIndex = aCurrentStageIndex + 1; nextStageIndex <= pyValidationValues.size(); nextStageIndex++) {
            boolean foundValidationInNextStg = false;
            ClipboardProperty nextStageValidations = pyValidationValues.getPageValue(nextStageIndex).getProperty("pyValidations");
            for (int nextStgValIndex = 1; nextStgValIndex <= nextStageValidations.size(); nextStgValIndex++) {
                ClipboardPage nextStageValidationPg = nextStageValidations.getPageValue(nextStgValIndex);
                if (pyMessageValue.equalsIgnoreCase(nextStageValidationPg.getString("pyMessageValue"))
                        && pyReqWhenName.equalsIgnoreCase(nextStageValidationPg.getString("pyReqWhenName"))) {
                    // An already placed validation cannot extend a span, so a stage whose only
                    // match is marked ends the run.
                    if (!nextStageValidationPg.getBoolean("pzTempDescription")) {
                        colspan += 1;
                        foundValidationInNextStg = true;
                        nextStageValidationPg.putString("pzTempDescription", "true");
                        break;
                    }
                }

            }
            if (!foundValidationInNextStg) {
                return colspan;
            }
        }
        return colspan;
    }

    /**
     * Tries rows from top to bottom and stops at the first row that takes the validation. If no
     * row has room the validation is not placed, although the caller still marks it as placed.
     */
    public void addValidationToAvailableLocationInGridArray(ValidationGridEntry[][] aGridArray, int aStartingColumnIndex, int aRequiredColSpan, ClipboardPage aPage) {
        for (int rows = 0; rows < aGridArray.length; rows++) {
            ValidationGridEntry[] gridRow = aGridArray[rows];
            if (addValidationToAvailableLocationInGridRow(gridRow, aStartingColumnIndex, aRequiredColSpan, aPage)) {
                break;
            }
        }
    }


    /**
     * Needs aRequiredColSpan consecutive empty cells that start at aStartingColIndex and end
     * inside the row. Example: in a row of length 4, start 2 with span 3 ends at 5, which is past
     * 4, so the result is false; start 1 with span 2 needs cells 1 and 2 to be null. Each filled
     * cell gets its own entry wrapping the same page.
     */
    public boolean addValidationToAvailableLocationInGridRow(ValidationGridEntry[] aGridRow, int aStartingColIndex, int aRequiredColSpan, ClipboardPage aPage) {
        int maxColSpan = aGridRow.length;
        int startToRequiredSpan = aStartingColIndex + aRequiredColSpan;
        if (aRequiredColSpan <= maxColSpan && startToRequiredSpan <= maxColSpan) {
            int numAvailableCols = 0;
            // Counting stops at the first occupied cell, so the count reaches the span only when
            // every cell in range is free.
            for (int colIndex = aStartingColIndex; colIndex < startToRequiredSpan; colIndex++) {
                if (aGridRow[colIndex] == null) {
                    numAvailableCols++;
                } else {
                    break;
                }
            }
            if (numAvailableCols >= aRequiredColSpan) {
                for (int c = aStartingColIndex; c < startToRequiredSpan; c++) {

                    aGridRow[c] = new ValidationGridEntry(aPage);

                }
                return true;

            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * Every rule call in this class goes through the current thread's public API, cast to PegaAPI.
     */
    private static PegaAPI getPegaAPI() {
        PRThread thisThread = ThreadContainer.get();
        return (PegaAPI) thisThread.getPublicAPI();
    }

    /**
     * Runs the when rule named aWhenName with aPageToEvaluateOn as the page of a pushed "when"
     * frame. The finally block pops that frame even if evaluation throws, so the thread's stack is
     * restored. A frame is popped only when the push returned non-null.
     */
    private static boolean callWhen(ClipboardPage aPageToEvaluateOn, String aWhenName) {
        StringMap strMap = new HashStringMap();
        strMap.putString("pyBlockName", aWhenName);

        PRStackFrame frame = getPegaAPI().pushStackFrame("when", null, aPageToEvaluateOn, true, false);
        try {
            return getPegaAPI().evaluateWhen(strMap);
        } finally {
            if (frame != null) {
                getPegaAPI().popStackFrame(frame, false);

            }
        }
    }

    /**
     * Keeps a row when some cell's validation has a non-empty message value; any other row is
     * dropped while more than one row remains. If no row qualifies, only the last row survives.
     * Validations without message text therefore appear only in rows shared with one that has
     * text.
     */
    private static ValidationGridEntry[][] removeEmptyRowsFromGrid(ValidationGridEntry[][] tableGrid) {
        // The rows are copied into an ArrayList because the list from Arrays.asList is fixed-size
        // and its iterator cannot remove.
        List<ValidationGridEntry[]> tableRows = new ArrayList<ValidationGridEntry[]>(Arrays.asList(tableGrid));
        Iterator<ValidationGridEntry[]> iter = tableRows.iterator();
        while (iter.hasNext()) {
            boolean rowHasValidation = false;
            ValidationGridEntry[] entryRow = iter.next();
            for (int j = 0; j < entryRow.length; j++) {
                ValidationGridEntry entry = entryRow[j];
                ClipboardPage valPage = entry.getValidatePage();
                if (valPage != null) {
                    if (!"".equals(valPage.getString("pyMessageValue"))) {
                        rowHasValidation = true;
                        break;
                    }
                }
            }
            if (!rowHasValidation) {
                if (tableRows.size() > 1) {
                    iter.remove();
                }
            }
        }
        // The zero-length typed array gives toArray its element type, and the result is a new
        // array sized to the remaining rows.
        return tableRows.toArray(new ValidationGridEntry[][] {});

    }
}
