/*
 * Declares three accessors that each return an IRecorder: one for paragraphs, one for report
 * definitions and one for messages.
 */
package com.lanritec.belvarex.priv.runtime.packaging;

import com.lanritec.belvarex.priv.ModuleVersion;

public interface IRecordManager {
	public static final String VERSION = ModuleVersion.register("$Id: IRecordManager.java 182255 2016-03-17 08:50:09Z KimWalsh $");

	public IRecorder getParagraphRecorder();

	public IRecorder getReportDefinitionRecorder();

	public IRecorder getMessageRecorder();
}
