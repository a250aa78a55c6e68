package com.lanritec.belvarex.data.external.rd.validators;

import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.List;

/**
 * Every class that wants to check report definition for errors should implement this interface.
 * Usually it is the case when we are going to execute report definition on non-PG data store not supporting many features
 * of full SQL.
 *
 */
public interface Validator {
    static final String VERSION = ModuleVersion.register("$Id$");

    /**
     * Returns true when the content can run on the target store; the reasons for a failure are
     * then read from getIssues.
     */
    boolean validate(ReportContent reportContent);
    /**
     * Reflects only the most recent validate call.
     */
    List<String> getIssues();
}
