package com.lanritec.belvarex.data.internal.rd.utils;

import com.lanritec.belvarex.data.external.rd.model.Parameter;
import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.data.internal.rd.service.Services;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.runtime.ParameterPage;

import java.util.List;

/**
 * This util class has the methods to resolve the property and parameter
 * references from the clipboard page.
 * 
 */
public class ClipboardUtils {
	// Version Information
	private static final String VERSION = ModuleVersion
			.register("$Id: ClipboardUtils.java 174964 2016-02-09 10:41:08Z AlexMorgan $");

	/*
	 * Class constants and data members
	 */
	static final LogHelper oLog = new LogHelper(ClipboardUtils.class);

	/**
	 * Resolves the property in a property reference based on the matching
	 * property in the clipboard page provided.
	 * 
	 * @param reference
	 * @param thread
	 * @param content
	 * @return
	 */
	public static String resolvePropertyReference(String reference,
			PRThread thread, ReportContent content) {
		// Delegates to the default clipboard service, which does the resolution against the report
		// content.
		return Services.getDefaultClipboardService().resolvePropertyReference(
				reference, thread, content);
	}

	/**
	 * Resoves the parameter references present in the logical expressions.
	 * 
	 * @param reference
	 * @param parameters
	 * @param paramPage
	 * @return
	 */
	public static String resolveParameterReference(String reference,
			List<Parameter> parameters, ParameterPage paramPage) {
		// Delegates to the default clipboard service, which resolves the references using the
		// given parameters and parameter page.
		return Services.getDefaultClipboardService()
				.resolveParameterReference(reference, parameters, paramPage);
	}
}
