/*
 * Holds a property reference report as a JSON string, along with the status and message of the
 * operation that produced it. It can be built empty and filled through setters, or copied from a
 * PegaManagementStringResult.
 */
package com.lanritec.belvarex.priv.management;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

/** Management result that carries a property reference report as JSON.
 */

@SuppressWarnings("nls")
public class PegaPropertyReferenceReportResult extends PegaManagementResultBase
{


	private static final long serialVersionUID = 1L;
    public static final String COPYRIGHT = "Copyright (c) 2017  Pegasystems Inc.";
    public static final String VERSION = ModuleVersion.register("$Id: PegaPropertyReferenceReportResult.java 0 2019-10-10 14:59:46Z - $");


    static final LogHelper oLog = new LogHelper(PegaPropertyReferenceReportResult.class);

    private String referenceReportAsJSON;

    //Default constructor
    public PegaPropertyReferenceReportResult() {
    	super();
    }

    /**
     * Copies status, message and the string value from the given result. The string is stored both
     * as the base class result and as the JSON field; the JSON field is assigned directly and then
     * again through the setter, which also logs it. A null argument throws NullPointerException on
     * the first getResult call.
     */
    public PegaPropertyReferenceReportResult(final PegaManagementStringResult result) {
    	super();
    	this.referenceReportAsJSON=result.getResult();
    	this.setStatus(result.getStatus());
    	this.setMessage(result.getMessage());
    	this.setResult(result.getResult());
    	this.setReferenceReportAsJSON(result.getResult());
    }
    /**
     * Gets the property reference report as JSON.
     */
    public String getReferenceReportAsJSON()
    {
        return this.referenceReportAsJSON;
    }

    /**
     * Sets the property reference report as JSON.
     */
    public void setReferenceReportAsJSON( final String aReferenceReportAsJSON)
    {
        // The whole JSON text goes to the debug log before it is stored, so large reports make
        // large log entries when debug is on.
        oLog.debug( "setReferenceReportAsJSON:%s", aReferenceReportAsJSON );
        this.referenceReportAsJSON = aReferenceReportAsJSON;
    }

}
