/*
 * Declares the validation-grid operations that ValidationGridUtilsImpl carries out. They add stage
 * entries to a field page, copy a stage's matching validations from a validation rule page, fetch
 * and filter a class's fields, and lay a field's stages and validations out as a two-dimensional
 * array of ValidationGridEntry cells.
 */
package com.lanritec.belvarex.priv.processengine;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

public interface ValidationGridUtils {


    public final static String COPYRIGHT = "Copyright (c) 2017  Example Vendor Ltd.";
    public final static String VERSION = "$Id: ValidationGridUtils.java 0 2019-10-10 14:59:48Z - $";

    public boolean addStagesForField(ClipboardPage fieldPage, ClipboardProperty stageProperty);
    public boolean addValidationsToStageForField(ClipboardPage stagePage, String fieldName, ClipboardPage validationRulePage);
    public ClipboardPage getListOfFieldsForValidationGrid(boolean includeInheritedFields, String className);
    public boolean populateFieldsForValidationGrid(ClipboardProperty fieldProperty, ClipboardPage pageWithFields);
    /**
     * The returned array is indexed by row and then by column, with one column per stage.
     */
    public ValidationGridEntry[][] pieceTogether2DGridArray(ClipboardPage pStagesList);

}
