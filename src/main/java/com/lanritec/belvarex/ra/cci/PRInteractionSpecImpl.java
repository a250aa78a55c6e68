/*
 * Carries the function name and resource name that identify the call an interaction makes; both
 * stay null until set.
 */
package com.lanritec.belvarex.ra.cci;

import com.lanritec.belvarex.internal.etier.interfaces.PRRAInteractionSpec;

public class PRInteractionSpecImpl implements PRRAInteractionSpec {

    private static final String VERSION = "$Id: PRInteractionSpecImpl.java 0 2024-03-15 20:42:05Z - $";

    private static final long serialVersionUID = 1L;

    /**
     * Both fields are plain mutable values with no validation, so the same spec can be
     * reconfigured between executions.
     */
    private String fieldFunctionName = null;

    private String fieldResourceName = null;

    public PRInteractionSpecImpl() {
    }

    @Override
    public String getFunctionName() {
        return fieldFunctionName;
    }

    public void setFunctionName(String aFunctionName) {
        fieldFunctionName = aFunctionName;
    }

    @Override
    public String getResourceName() {
        return fieldResourceName;
    }

    public void setResourceName(String aResourceName) {
        fieldResourceName = aResourceName;
    }

}
