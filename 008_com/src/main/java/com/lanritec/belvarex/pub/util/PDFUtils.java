/*
 * Declares an HTML-to-PDF conversion contract: generatePDF turns HTML text into PDF bytes, either
 * with no options or with a ParameterPage of settings, and the string constants name the
 * parameters that can go on that page.
 */
package com.lanritec.belvarex.pub.util;

import com.lanritec.belvarex.pub.runtime.ParameterPage;

/**
 * Provides supporting operations for PDF generation 
 *         
 */

public interface PDFUtils
{  
  // Common parameters for all transformers
  public static final String PARAM_PAGESIZE            = "pyPDFPageSize";
  /**
   * Each value is a compile-time constant that Java copies into the classes that use it, so
   * changing a value means recompiling those classes too.
   */
  public static final String PARAM_ORIENTATION         = "pyPDFPageOrientation";
  /**
   * startPage and htmlWidth lack the py prefix that most keys carry, as do isClearCache,
   * customCss, keepMsTags, disableXHTML and keepXMLElements, so write each key exactly as given
   * here.
   */
  public static final String PARAM_START_PAGE          = "startPage";
  public static final String PARAM_HEADERHTML          = "pyPDFHeaderHTMLTemplate";
  public static final String PARAM_FOOTERHTML          = "pyPDFFooterHTMLTemplate";
  public static final String PARAM_PDF_FORMAT          = "pyPDFFormat";
  public static final String PARAM_HTML_WIDTH          = "htmlWidth";
  public static final String PARAM_DONOT_ADJUST_HTML_WIDTH = "pyDoNotAdjustHtmlWidth";
  public static final String PARAM_FONTSDIR            = "pyPDFFontsDirectory";
  public static final String PARAM_EMBEDFONT           = "pyPDFEmbedFont";
  public static final String PARAM_PROPSDIR            = "pyPDFPropsDirectory";
  public static final String PARAM_KEEPPROPS           = "pyKeepPropsFile";
  public static final String PARAM_ENABLEHYPERLINKS    = "pyPDFEnableHyperlinks";
  public static final String PARAM_ENABLESMARTTABLEBREAKS = "pyEnableSmartTableBreaks";
  public static final String PARAM_OUTLINES            = "pyEnableOutlines";
  public static final String PARAM_GENTOOLTIPS         = "pyGenerateToolTips";
  public static final String PARAM_EDITABLE_PDF        = "pyEditablePDF";
  public static final String PARAM_PDFA                = "pyPDFGeneratePDFA";
  public static final String PARAM_CLEARCACHE          = "isClearCache";   // parameter to clear local cache of resource locator
  public static final String PARAM_MEDIA_ENABLE_SCREEN = "pyMediaEnableScreen";
  public static final String PARAM_CUSTOM_CSS          = "customCss";
  public static final String PARAM_HTMLDISABLEPROCESSING = "pyHTMLDisableProcessing";
  /**
   * HaltOnHTMLError and HaltOnHTMLWarning are the only keys that start with a capital letter, so
   * write them exactly as given here.
   */
  public static final String PARAM_HALT_ERR            = "HaltOnHTMLError";
  public static final String PARAM_HALT_WARN           = "HaltOnHTMLWarning";
  public static final String PARAM_SHOWWARNING         = "pyShowWarning";
  public static final String PARAM_KEEP_MS_TAGS        = "keepMsTags";
  public static final String PARAM_DISABLE_XHTML       = "disableXHTML";
  public static final String PARAM_KEEP_XML_ELEMENTS   = "keepXMLElements";
    
  /**
   *  Transform the HTML data (available as a String) to PDF.
   * 
   */
  public byte[] generatePDF(String  html);

  /**
   *  Transform the HTML data (available as a String) to PDF using the passed parameters.
   */
  public byte[] generatePDF(String  html, ParameterPage parameters);
}
