/*
 * Declares the parameter names a caller may place in a StringMap for PDF generation, and the two
 * methods that turn an HTML string into PDF bytes, one without and one with such a parameter map.
 */
package com.lanritec.belvarex.pub.util;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * This interface is for PDF Generation. It defines the parameters
 * used for pdf Generation.
 */
public interface PDFUtils {
	/** This is a copyright message * */
	public static final String COPYRIGHT = "Copyright (c) 2009 Pegasystems Inc.";

	/** This ia a version string * */
	public static final String VERSION = ModuleVersion.register("$Id: PDFUtils.java 0 2019-10-10 14:59:57Z - $");

	// Constants for PDF Generation.
	public static final String PARAM_PAGESIZE = "pyPDFPageSize";
	/**
	 * Each constant is only a key name; the setting itself is the string the caller stores under
	 * that key in the parameter map.
	 */
	public static final String PARAM_ORIENTATION = "pyPDFPageOrientation";
	public static final String PARAM_FONTSDIR = "pyPDFFontsDirectory";
	public static final String PARAM_EMBEDFONT = "pyPDFEmbedFont";
	public static final String PARAM_ENABLEHYPERLINKS = "pyPDFEnableHyperlinks";
	public static final String PARAM_PDFA = "pyPDFGeneratePDFA";
	public static final String PARAM_HTMLDISABLEPROCESSING = "pyHTMLDisableProcessing";
	public static final String PARAM_PROPSDIR = "pyPDFPropsDirectory";
	public static final String PARAM_KEEPPROPS = "pyKeepPropsFile";
	public static final String PARAM_HEADERHTML = "pyPDFHeaderHTMLTemplate";
	public static final String PARAM_FOOTERHTML = "pyPDFFooterHTMLTemplate";
	/**
	 * Unlike most keys here, these and several below lack the py prefix, so copy the exact
	 * constant rather than retyping the name.
	 */
	public static final String PARAM_HALT_ERR = "HaltOnHTMLError";
	public static final String PARAM_HALT_WARN = "HaltOnHTMLWarning";
	public static final String PARAM_GENTOOLTIPS = "pyGenerateToolTips";
	public static final String PARAM_ENABLESMARTTABLEBREAKS = "pyEnableSmartTableBreaks";
	public static final String PARAM_CLEARCACHE = "isClearCache";
	public static final String PARAM_FOOTER = "footer";
	public static final String PARAM_HEADER = "header";
	public static final String PARAM_START_PAGE = "startPage";

	public static final String PARAM_OUTLINES = "pyEnableOutlines";

	public static final String PARAM_HTML_WIDTH = "htmlWidth";
  public static final String PARAM_SHOWWARNING = "pyShowWarning";
  
  public static final String PARAM_EDITABLE_PDF = "pyEditablePDF";

	public abstract byte[] generatePDF(final String aHtml);

	/**
	 * Settings in aParameters are keyed by the PARAM_ names declared above.
	 */
	public abstract byte[] generatePDF(final String aHtml, final StringMap aParameters);

}
