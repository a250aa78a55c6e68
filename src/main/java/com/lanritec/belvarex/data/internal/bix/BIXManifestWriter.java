/*
 * Contract for recording an extract's summary in a manifest and writing manifest details to the
 * logs.
 */
package com.lanritec.belvarex.data.internal.bix;

import com.lanritec.belvarex.data.internal.access.ExtractParameters;
import com.lanritec.belvarex.data.internal.bix.model.ExtractSummary;
import com.lanritec.belvarex.data.internal.bix.model.ManifestSummary;
import com.lanritec.belvarex.priv.ModuleVersion;

public abstract interface BIXManifestWriter
{
	public static final String VERSION = ModuleVersion.register("$Id: BIXManifestWriter.java 196736 2016-06-09 06:36:38Z DevUserD $");

	/**
	 * Takes the extract parameters and the summary of one extract run, and returns the resulting
	 * ManifestSummary.
	 */
	public abstract ManifestSummary writeToManifest(ExtractParameters extractParams, ExtractSummary summary);

	public abstract void writeManifestInfoToLogs(String manifestName, ExtractSummary actualSummary);
}
