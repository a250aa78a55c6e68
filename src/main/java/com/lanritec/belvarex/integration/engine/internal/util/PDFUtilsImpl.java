/*
 * Implements the two PDFUtils generatePDF overloads, one taking HTML alone and one taking HTML
 * with a StringMap of parameters. Both throw UnsupportedOperationException on every call, so
 * neither returns bytes and callers receive the exception's message instead.
 */
package com.lanritec.belvarex.integration.engine.internal.util;

import com.lanritec.belvarex.pub.util.PDFUtils;
import com.lanritec.belvarex.pub.util.StringMap;

/**
 * PDF generation of a rule's public API, from HTML with the PDFUtils parameters. The HTML-to-PDF
 * converter those parameters configure (page size, fonts, its properties file) is not shipped in
 * any part, so generation fails naming it.
 */
public class PDFUtilsImpl implements PDFUtils
{
	public byte[] generatePDF(final String aHtml)
	{
		throw new UnsupportedOperationException("The HTML-to-PDF converter: no part of this version holds it");
	}

	public byte[] generatePDF(final String aHtml, final StringMap aParameters)
	{
		throw new UnsupportedOperationException("The HTML-to-PDF converter: no part of this version holds it");
	}
}
