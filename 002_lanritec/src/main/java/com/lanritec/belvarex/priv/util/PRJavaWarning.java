package com.lanritec.belvarex.priv.util;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringUtils;

/**
 * Holds one warning as a line number, the offending line and a description; the fields are public,
 * so the setters are optional.
 */
public class PRJavaWarning {

    public static final String COPYRIGHT = "Copyright (c)" + " 2003 " + " Example Software Ltd.";
    public static final String VERSION = ModuleVersion.register("$Id: PRJavaWarning.java 0 2019-10-10 14:59:52Z - $");

    public int lineNumber;
    public String errorLine;
    public String description;

    public void setDescription(String aDescription) {
        description = aDescription;
    }// End public void setDescription(String aDescription)

    public String getDescription() {
        return description;
    }// End public String getDescription()

    public void setErrorLine(String aErrorLine) {
        errorLine = aErrorLine;
    }// End public void setErrorLine(String aErrorLine)

    public String getErrorLine() {
        return errorLine;
    }// End public String getErrorLine()

    public void setLineNumber(int aLineNumber) {
        lineNumber = aLineNumber;
    }// End public void setLineNumber(int aLineNumber)

    public int getLineNumber() {
        return lineNumber;
    }// End public int getLineNumber()

    /**
     * Provides a standard string representation of the warning.
     * 
     * @return the line number, error line and description
     */
    public String toString() {
        // Example: line 12, "int x", "unused" gives "Line 12|:int x:|unused".
        return StringUtils.concat(0, "Line ", String.valueOf(lineNumber), "|:", errorLine, ":|", description);
    }
}
