/*
 * Serializable holder for a list of per-pool report entries. Under JsonInclude NON_EMPTY the list
 * is left out of the JSON while it has no entries.
 */
package com.lanritec.belvarex.priv.management;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("nls")
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class SimplePoolReport implements Serializable {

	private static final long serialVersionUID = 4217598826098658555L;

	public static final String COPYRIGHT = "Copyright (c) 2017  Pegasystems Inc.";
	public static final String VERSION = ModuleVersion.register("$Id: SimplePoolReport.java 0 2019-10-10 14:59:46Z - $");

	private List<SimplePoolReportDTO> reportsList;

	/**
	 * The list is created here, so addToReportsList works at once. getReportsList returns this
	 * same list, so changes made through it alter the report.
	 */
	public SimplePoolReport() {
		reportsList = new ArrayList<SimplePoolReportDTO>();
	}

	public List<SimplePoolReportDTO> getReportsList() {
		return reportsList;
	}
	
	public void addToReportsList(SimplePoolReportDTO reportDTO) {
		reportsList.add(reportDTO);
	}

}
