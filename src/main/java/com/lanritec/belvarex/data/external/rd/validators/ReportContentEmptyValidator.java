package com.lanritec.belvarex.data.external.rd.validators;

import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;
import java.util.List;

/**
 * A validator that always reports the report content as valid; used for data stores
 * that need no extra checks.
 *
 */
public class ReportContentEmptyValidator implements Validator {
	private static final String VERSION = ModuleVersion.register("$Id$");
	
	public ReportContentEmptyValidator() {
	}

	@Override
	public boolean validate(ReportContent aReportContent) throws ReportContentValidationException {
		// Always passes and never records issues, whatever content it is given.
		return true;
	}

	@Override
	public List<String> getIssues() {
		// Returns a new empty list each time, so callers may change it freely.
		return new ArrayList<>();
	}

}
