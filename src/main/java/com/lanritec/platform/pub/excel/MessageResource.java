/*
 * Holds the message texts that Excel parsing and generation report, and fills their brace
 * placeholders at run time. getMessage walks a template from left to right. It gives each distinct
 * brace sequence the next unused entry of the substitutes array, in order of first appearance
 * rather than by the number written inside the braces. The constants are plain strings with zero,
 * one or two placeholders, either passed to getMessage or used as they stand.
 */
package com.lanritec.platform.pub.excel;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.HashMap;
import java.util.Map;

public class MessageResource {
	
    /**
     * Initialised by passing this file's version keyword string to ModuleVersion.register when the
     * class loads.
     */
    private static final String VERSION = ModuleVersion.register("$Id: MessageResource.java 0 2019-10-10 14:59:58Z - $");

    /**
     * Private so that the class is used only through its static members.
     */
    private MessageResource() {
    }
    
    /**
     * Placeholder numbers are not read: "{1} then {0}" with ["a", "b"] yields "a then b". The
     * array needs at least as many entries as there are distinct placeholders, or substitutes[i++]
     * runs past its end; a null entry is appended as the text "null".
     */
    public static String getMessage(String message, String[] substitutes) {
        // Index of the next substitute not yet handed to a placeholder.
        int i = 0;
        String replacableSequence = null;
        StringBuilder result = new StringBuilder();
        // Maps each placeholder text seen so far, braces included, to the substitute it received.
        Map<String, String> filled = new HashMap<>();
        // Start of the text not yet copied to the result; it moves past each placeholder and also
        // bounds the next search for '{'.
        int from = 0;
        // Scans only the original message, so substituted text is never scanned again. A '{' with
        // no later '}' leaves the substring range invalid.
        while (message.indexOf('{', from) >= 0) {
            int start = message.indexOf('{', from);
            replacableSequence = message.substring(start, message.indexOf('}', start) + 1);
            // Every occurrence of the same sequence takes the same substitute, so a repeated {0} is
            // filled by a single substitute. Example: "{0} and {0}" with ["a"] gives "a and a".
            if (!filled.containsKey(replacableSequence)) {
                filled.put(replacableSequence, substitutes[i++]);
            }
            // Copies the literal text before the placeholder, then its substitute.
            result.append(message, from, start).append(filled.get(replacableSequence));
            from = start + replacableSequence.length();
        }
        // Appends whatever follows the last placeholder; a message with no '{' comes back
        // unchanged.
        return result.append(message.substring(from)).toString();
    }
    
    /* -------------             Parse Messages            ------------- */

    public static final String INVALID_TEMPLATE_WITH_HEADER = "Invalid template. {0} has {1} row(s) which is not allowed. This sheet will be excluded from parsing. NOTE: Template sheet with header must have 2 rows(header & property info)";
    public static final String INVALID_TEMPLATE_WITHOUT_HEADER = "Invalid template. {0} has {1} row(s) which is not allowed. This sheet will be excluded from parsing. NOTE: Template sheet without header must have only 1 row(property info)";
    public static final String COLUMN_GET_INDEX_FROM_LABEL_FAILED = "Could not process column label. Reason is {0}";
    public static final String ABORT_PARSING_COLUMN_VALIDATION_FAILED = "Abort parsing for sheet {0}. Reason: Column validation failed.";
    public static final String ABORT_PARSING_METADATA_NOT_FOUND = "Abort parsing for sheet {0}. Reason: Metadata not found.";
    /**
     * The substitute lands straight after the period, with no space between.
     */
    public static final String PARSE_FAILED_WITH_EXCEPTION = "Parse failed for the uploaded file.{0}";
    public static final String COULD_NOT_PROCESS_COLUMN = "Could not process column label. {0}";
    public static final String COULD_NOT_PROCESS_METADATA_FOR_SHEET = "Could not process metadata map for {0}";
    public static final String ABORT_PARSING_METADATA_NOT_VALID = "Abort parsing for sheet {0}. Metadata is neither Map or List.";
    /**
     * ParseExcel fills {0} with the sheet name and {1} with the exception message when a cell's
     * property reference cannot be resolved.
     */
    public static final String COULD_NOT_GET_CLIPBOARD_PROPERTY = "Could not get clipboard property for reference {0}. Reason is {1}";
    /**
     * Filled with the sheet name by ParseExcel.processCell and with an exception message by
     * ParseExcel.setClipboardPropertyValue.
     */
    public static final String COULD_NOT_SET_CLIPBOARD_PROPERTY = "Could not set value for property {0}";
    public static final String INVALID_TEMPLATE = "Invalid template. Could not create property mapping using this template.";
    public static final String ABORT_PARSING_EMPTY_TEMPLATE = "Empty template map. Can't parse the uploaded file.";

    /* -------------     Template and Data Generation Messages     ------------- */

    public static final String ABORT_EXCEL_GENERATION_EMPTY_TEMPLATE_MAP = "Looks like template is empty.";
    public static final String ABORT_EXCEL_GENERATION_INVALID_TEMPLATE_NAME = "Exception in generating Excel Sheet as Template Name is invalid.";
    public static final String ABORT_EXCEL_GENERATION_EXCEPTION_TEMPLATE_NAME = "Exception in generating Workbook from Template Name.";
    public static final String ABORT_EXCEL_GENERATION_NULL_TEMPLATE_NAME = "Template Name is Null.";
    public static final String ABORT_EXCEL_GENERATION_NULL_WB = "Target workbook instance is null.";
    public static final String ABORT_EXCEL_GENERATION_NULL_PAGE = "SourcePage can not be null.";
    public static final String EXCEL_GENERATION_FAILED = "Failed to generate excel. Reason is {0}";
    public static final String EXCEL_GENERATION_FAILED_SEVERE = "SEVERE: It should not have reached here. Something went really wrong. Reason can be {0}";
    public static final String ABORT_EXCEL_SHEET_GENERATION_INVALID_METADATA = "Abort generating sheet {0}. Metadata is neither Map or List";
    /**
     * Carries the same text as ABORT_EXCEL_SHEET_GENERATION_INVALID_METADATA.
     */
    public static final String ABORT_EXCEL_SHEET_GENERATION_WRONG_METADATA = "Abort generating sheet {0}. Metadata is neither Map or List";
    public static final String EXCEL_GENERATION_SKIPPED_NO_SHEET = "Template does not have any sheet";
    public static final String EXCEL_SHEET_GENERATION_FAILED = "Processign failed for sheet: {0}";
    public static final String EXCEL_SHEET_GENERATION_SKIPPED = "Skipped generation of sheet: {0}";
    public static final String EXCEL_SAVE_FAILED = "Failed during saving the excel file to {0}";
    public static final String EXCEL_SHEET_GENERATION_MULTILEVEL_PROP_SKIPPED = "Cannot process multilevel pagelist type property {0}";
    public static final String EXCEL_SHEET_GENERATION_HYPERLINK_SKIPPED = "Cannot process Hyperlink type property";
    public static final String EXCEL_SHEET_GENERATION_SET_PROPERTY_FAILED = "Could not set value for property {0}. Reason is - {1}";

}
