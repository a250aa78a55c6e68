/*
 * Action kinds, each holding the display label passed to its constructor and returned by getLabel.
 */
package com.lanritec.platform.coreassemblers.datatransform;

public enum ActionName {

    SET("Set"),
    WHEN("When"),
    OTHERWISE_WHEN("Otherwise When"),
    OTHERWISE("Otherwise"),
    FOR_EACH_PAGE_IN("For Each Page In"),
    UPDATE_PAGE("Update Page"),
    APPEND_TO("Append To"),
    APPEND_AND_MAP_TO("Append and Map to"),
    APPLY_MODEL("Apply Data Transform"),
    SORT("Sort"),
    REMOVE("Remove"),
    EXIT_MODEL("Exit Data Transform"),
    EXIT_FOR_EACH("Exit For Each"),
    COMMENT("Comment");

    /**
     * Labels can differ from the constant names, for example APPLY_MODEL is labelled "Apply Data
     * Transform", so name() and getLabel() cannot be used interchangeably.
     */
    private final String label;

    ActionName(String aLabel){
        label = aLabel;
    }

    public String getLabel(){
        return label;
    }
}
