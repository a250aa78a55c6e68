package com.lanritec.belvarex.session.external.mgmt;

import com.lanritec.belvarex.monitor.external.runtime.ApplicationProfiler;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.runtime.PegaStreamAPI;
import com.lanritec.belvarex.priv.util.JSPResponse;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.runtime.StreamBuilderToolKit;
import com.lanritec.belvarex.pub.util.StringMap;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.Map;

/**
 * The interface for Stream Builder "tool" functionality.
 */
public interface IStreamBuilderTools extends IExecutable, PegaStreamAPI, JSPResponse {
   /**
    * Source version identifier, registered with ModuleVersion.
    */
   static final String VERSION = ModuleVersion.register("$Id: IStreamBuilderTools.java 39186 2012-11-12 22:29:46Z UserAlpha $");

   /**
    * These three names are string constants the stream builder uses to tell display, input and
    * editable modes apart. Comparisons made against them are case-sensitive.
    */
   static final String sDisplay = "Display";
   static final String sInput = "Input";
   static final String sEditable = "Editable";

   /**
    * Determine if in research mode
    * 
    * @return true, if in research mode
    */
   boolean isResearchMode();

   /**
    * Perform a research on a property
    * 
    * @param sPName The property reference to research
    * @param sClass The property class
    * @return true, if the property was handled
    */
   boolean researchPropertyReference(String sPName, String sClass);

   /**
    * (Optional) to get access to the current stream being built
    * 
    * @return String - current stream being built
    */
   String getCurrentStream();

   /**
    * Append a string to the current stream being built
    * 
    * @param s The string to append
    */
   void appendString(String s);

   /**
    * Append a formatted string to the current stream being built
    * 
    * @param s The string to append
    * @param type PropertyInfo.fFORMAT... format type
    */
   void appendFormatted(String s, byte type);

   /**
    * Append the stream for the StreamRef identified in StringMap aStreamRef
    * 
    * @param aStreamRef The StreamRef identifying the Stream to append
    */
   void appendStream(StringMap aStreamRef);

   /**
    * Append the stream for the StreamRef identified in StringMap aStreamRef - note: the aStreamRef
    * should contain the specified homePage
    * 
    * @param aStreamRef The StreamRef identifying the Stream to append
    * @param homePage The clipboard page to use as the Me() home page
    * @param pageContextKeepProperties turn on or off the new page contexts behavior
    * @param parmsPage The clipboard page containing the Param. name/value pairs for this new
    *        context
    * @param usingSpecificWriter indicates whether a new writer is provided to set the output
    */
   void appendStream(StringMap aStreamRef,
                     ClipboardPage homePage,
                     boolean pageContextKeepProperties,
                     ParameterPage parmsPage,
                     Writer usingSpecificWriter);

   /**
    * Append the stream for the StreamRef identified in StringMap aStreamRef - note: the aStreamRef
    * should contain the specified homePage
    * 
    * @param aStreamRef The StreamRef identifying the Stream to append
    * @param homePage The clipboard page to use as the Me() home page
    * @param preservePageContext A flag indicating if the page context should be preserved
    * @param parmsPage The clipboard page containing the Param. name/value pairs for this new
    *        context
    * @param usingSpecificWriter indicates whether a new writer is provided to set the output
    */
   void appendStreamKeepProperties(StringMap aStreamRef,
                                   ClipboardPage homePage,
                                   boolean preservePageContext,
                                   ParameterPage parmsPage,
                                   Writer usingSpecificWriter);

   /**
    * Append a property to the current stream/form being built
    * 
    * @param p The property to append
    * @param sClass The class of the property
    * @param isForm true, if we are rendering a form
    */
   void appendProperty(ClipboardProperty p, String sClass, boolean isForm);

   /**
    * Append a URL component to the current stream being built
    * 
    * @param url The URL component to append
    */
   void appendURL(String url);

   /**
    * Sets the active property to the specified property
    * 
    * @param p The specified property
    * @return ClipboardProperty the active element before replacement
    */
   ClipboardProperty putActive(ClipboardProperty p);

   /**
    * Return the active property
    * 
    * @return ClipboardProperty the active property
    */
   ClipboardProperty getActive();

   /**
    * Return name for the active property - usually the HTML Field Name
    * 
    * @return String the active property name
    */
   String getActiveName();

   /**
    * Return a "Save Value" for the active property
    * 
    * @return String the active property value
    */
   String getActiveValue();

   /**
    * Save the specified Target property or page
    * 
    * @param o ClipboardProperty or ClipboardPage specifying target to save
    */
   void putTarget(Object o);

   /**
    * Return the name of the saved Target
    * 
    * @return String name of the target
    */
   String getTargetName();

   /**
    * Return the value of the saved Target
    * 
    * @return String value of the target
    */
   String getTargetValue();

   /**
    * Save name, value pair for use by a tool
    * 
    * @param name The name part of the name, value pair
    * @param value The value part of the name, value pair
    */
   void putSaveValue(String name, String value);

   /**
    * Obtain previously saved value based on the specified name
    * 
    * @param name The name to of the value to recover
    * @return String containing the saved value
    */
   String getSaveValue(String name);

   /**
    * Does this invocation enable Input
    * 
    * @return true, if this invocation enables Input
    */
   boolean hasInputEnabled();

   /**
    * Does this invocation enable Editable
    * 
    * @return true, if this invocation enables Editable
    */
   boolean hasEditableEnabled();

   /**
    * Use "input"/false, or "output"/true modes
    * 
    * @param use true => "output" mode, false => "input" mode
    */
   void setInput(boolean use);

   /**
    * accessor (used primarily by primitive processing)
    * 
    * @return true if using "output" mode, false if using "input" mode
    */
   boolean useModeInput();

   /**
    * enable the indicated mode
    * 
    * @param enable true to enable the indicated mode
    */
   void setModeInput(boolean enable);

   /**
    * accessor (used primarily by primitive processing)
    * 
    * @return true if ENABLE_MODE_SHOWME_INSERT
    */
   boolean isShowMeInsertEnabled();

   /**
    * accessor (used primarily by primitive processing)
    * 
    * @return true if ENABLE_MODE_SHOWME_PROPERTY
    */
   boolean isShowMePropertyEnabled();

   /**
    * accessor (used primarily by primitive processing)
    * 
    * @return true if ENABLE_MODE_SHOWME_DECLARATIVE
    */
   boolean isShowMeDeclarativeEnabled();

   /**
    * accessor (used primarily by primitive processing)
    * 
    * @return true if ENABLE_MODE_SHOWME_FIELDVALUE
    */
   boolean isShowMeFieldValueEnabled();

   /**
    * enable/disable the indicated mode
    * 
    * @param enable true to enable the indicated mode
    * @return previous value of enable
    */
   boolean enableShowMeInsert(boolean enable);

   /**
    * enable/disable the indicated mode
    * 
    * @param enable true to enable the indicated mode
    * @return previous value of enable
    */
   boolean enableShowMeProperty(boolean enable);

   /**
    * enable/disable the indicated mode
    * 
    * @param enable true to enable the indicated mode
    * @return previous value of enable
    */
   boolean enableShowMeDeclarative(boolean enable);

   /**
    * enable/disable the indicated mode
    * 
    * @param enable true to enable the indicated mode
    * @return previous value of enable
    */
   boolean enableShowMeFieldValue(boolean enable);

   /**
    * Return the JSP base class name
    * 
    * @return String the JSP base class name
    */
   String getJspBaseClass();

   /**
    * set stream properties (parms and flags) from a Map
    * 
    * @param props Map of parms and flags to set for the current stream
    */
   void setStreamProperties(Map props);

   /**
    * get stream properties into a HashMap
    * 
    * @return Map of current stream properties (essentially Als)
    */
   Map getStreamProperties();

   /**
    * get property definitions
    * 
    * @return Map of property definitions, keyed by property reference
    */
   Map getPropertyDefinitions();

   /**
    * Given access to the Public APIs
    * 
    * @return PublicAPI the public APIs
    */
   PublicAPI getPublicAPI();

   /**
    * Given access to the Private Pega APIs
    * 
    * @return PegaAPI private APIs
    */
   PegaAPI getPegaAPI();

   /**
    * Get a toolkit for this Stream Builder Tool
    * 
    * @return StreamBuilderToolKit
    */
   StreamBuilderToolKit getToolsAPI();

   // ----- response interface methods -------
   boolean containsHeader(String name);

   /**
    * The methods below follow the servlet response contract. They let a stream builder tool stand
    * in for the HTTP response while it renders, so callers can set headers, status and output
    * without knowing which one they hold.
    */
   void sendError(int sc, String msg) throws IOException;

   /**
    * This variant sends the error status without a message.
    */
   void sendError(int sc) throws IOException;

   void sendRedirect(String location) throws IOException;

   void setHeader(String name, String value);

   void addHeader(String name, String value);

   void setStatus(int sc);

   /**
    * Output written through this writer goes to the response. Text added with appendString goes to
    * the current stream body instead.
    */
   PrintWriter getWriter() throws IOException;

   void setContentLength(int len);

   void setContentType(String type);

   /**
    * Once isCommitted returns true, calls that change the status, the headers or the buffer size
    * can no longer take effect on the response.
    */
   void setBufferSize(int size);

   void flushBuffer() throws IOException;

   boolean isCommitted();

   void reset();

   /**
    * The int is a single character code written to the output, as with Writer.write(int). It is
    * not a count.
    */
   void write(int c);

   /**
    * Start a new nested stream body
    * 
    * @return StringBuilder the new stream body
    */
   StringBuilder pushStreamBody();

   /**
    * End the current nested stream body
    */
   void popStreamBody();

   /**
    * Return the profiler of the stream caller
    * 
    * @return ApplicationProfiler the caller's profiler
    */
   ApplicationProfiler getStreamCallerProfiler();

   /**
    * Return true if this is a preview (browser) request
    * 
    * @return true, if this is a preview (browser) request
    */
   boolean isPreviewMode();

   // ----- additional (to PegaStreamAPI) Pega generated API's ---------------------
   /**
    * Safely convert object to String
    * 
    * @param o The Object to be converted to a string representation
    * @return String The string representation (or null)
    */
   String toString(Object o); // convert to String

   /**
    * Format a byte according to the standard
    * 
    * @param b The byte to be formatted
    * @return String The formatted byte
    */
   String toString(byte b);

   /**
    * Format a boolean according to the standard
    * 
    * @param bool The boolean to be formatted
    * @return String The formatted boolean
    */
   String toString(boolean bool);

   /**
    * Format a short according to the standard
    * 
    * @param s The short to be formatted
    * @return String The formatted short
    */
   String toString(short s);

   /**
    * Format an int according to the standard
    * 
    * @param i The int to be formatted
    * @return String The formatted int
    */
   String toString(int i);

   /**
    * Format a float according to the standard
    * 
    * @param f The float to be formatted
    * @return String The formatted float
    */
   String toString(float f);

   /**
    * Format a long according to the standard
    * 
    * @param l The long to be formatted
    * @return String The formatted long
    */
   String toString(long l);

   /**
    * Format a double according to the standard
    * 
    * @param d The double to be formatted
    * @return String The formatted double
    */
   String toString(double d);

   /**
    * Format a char according to the standard
    * 
    * @param c The char to be formatted
    * @return String The formatted char
    */
   String toString(char c);

   /**
    * Method used to check for StreamBuilderTools interfaces on the request or response
    * 
    * @return true if Stream Builder tools should track missing properties
    */
   public boolean doTrackMissingProperties();
}
