package com.lanritec.belvarex.priv.runtime;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.StreamBuilderToolKit;
import com.lanritec.belvarex.pub.util.StringMap;

import java.io.Writer;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletRequest;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.JspTagException;

/**
 * The PegaStreamAPI class contains a set of high-level functions.
 * @apionly
 */
public interface PegaStreamAPI extends PegaAPI, StreamBuilderToolKit
{

	/** Implemntation Version.
	 */
    public static final String VERSION = ModuleVersion.register("$Id: PegaStreamAPI.java 140997 2015-06-19 14:35:10Z CaseyHart $");

	/** Show-Me Insert Mode.
	 */
	public static final int SHOW_ME_INSERT = 0x01;

	/** Show-Me Property Mode.
	 */
	public static final int SHOW_ME_PROPERTY = 0x10;

	/** Show-Me Declarative Mode.
	 */
	public static final int SHOW_ME_DECLARATIVE = 0x100;

	/** Show-Me Field Value Mode.
	 */
	public static final int SHOW_ME_FIELD_VALUE = 0x1000;

	/**
	 * streamProlog
	 * 
	 * @param originalTrace traceInfo
	 * @return boolean
	 */
	boolean streamProlog(RuleTraceInfo originalTrace);

	/**
	 * streamEpilog
	 * 
	 * @param originalTrace traceInfo
	 * @param fWasEnabled wasEnabled
	 */
	void streamEpilog(RuleTraceInfo originalTrace, boolean fWasEnabled);

	/**
	 * getJSPFactory
	 * 
	 * @return JspFactory
	 */
	JspFactory getJSPFactory();

	/**
	 * returnHTTPServletRequest
	 * 
	 * @param request the request object
	 */
	void returnHTTPServletRequest(Object request);

	/**
	 * appendStream
	 * 
	 * @param templateName String
	 * @param outputPage clpbrd
	 * @param clearPage boolean
	 * @param parameterPage parmPage
	 * @param writer out
	 */
	void appendStream(StringMap templateName, ClipboardPage outputPage, boolean clearPage, ParameterPage parameterPage, Writer writer);

	/**
	 * setStreamProperties
	 * 
	 * @param streamProperties the stream properties
	 */
	void setStreamProperties(Map streamProperties);

	/**
	 * getStreamProperties
	 * 
	 * @return props streamProperties
	 */
	Map getStreamProperties();

	/**
	 * isShowMeInsertEnabled
	 * 
	 * @return boolean
	 */
	boolean isShowMeInsertEnabled();

	/**
	 * isShowMePropertyEnabled
	 * 
	 * @return boolean
	 */
	boolean isShowMePropertyEnabled();

	/**
	 * isShowMeDeclarativeEnabled
	 * 
	 * @return boolean
	 */
	boolean isShowMeDeclarativeEnabled();

	/**
	 * isShowMeFieldValueEnabled
	 * 
	 * @return boolean
	 */
	boolean isShowMeFieldValueEnabled();

	/**
	 * enableShowMeInsert
	 * 
	 * @param enable enable
	 * @return boolean
	 */
	boolean enableShowMeInsert(boolean enable);

	/**
	 * enableShowMeProperty
	 * 
	 * @param enable enable
	 * @return boolean
	 */
	boolean enableShowMeProperty(boolean enable);

	/**
	 * enableShowMeDeclarative
	 * 
	 * @param enable enable
	 * @return boolean
	 */
	boolean enableShowMeDeclarative(boolean enable);

	/**
	 * enableShowMeFieldValue
	 * 
	 * @param enable enable
	 * @return boolean
	 */
	boolean enableShowMeFieldValue(boolean enable);

	/**
	 * disableShowMe
	 * 
	 * @return int
	 */
	int disableShowMe();

	/**
	 * enableShowMe
	 * 
	 * @param showMeMode showMeMode
	 */
	void enableShowMe(int showMeMode);

	/**
	 * Returns true if the temporary answers will be used to render values instead of using whats saved in the clipboard/database.
	 * 
	 * @return boolean Preview Mode
	 */
	boolean isPreviewMode();

	/**
	 * Returns true if the system is in Research Mode
	 * 
	 * @return boolean research mode
	 */
	boolean isResearchMode();
	
	/**
	 * Returns true if the system is in Live Design mode
	 * 
	 * @return boolean live design mode
	 */
	boolean isLiveDesignViewMode();	

	/**
	 * researchPropertyReference
	 * 
	 * @param name the property name
	 * @param address the property address
	 * @return flag
	 */
	boolean researchPropertyReference(String name, String address);

	/**
	 * getPropertyDefinitions
	 * 
	 * @return defs a map of property definitions
	 */
	Map getPropertyDefinitions();

	/**
	 * setModeInput
	 * 
	 * @param modeInput the mode
	 */
	void setModeInput(boolean modeInput);

	/**
	 * checkOnlyOnce
	 * 
	 * @param label the label for this checkpoint
	 * @return first time? (made it here for first time)
	 */
	boolean checkOnlyOnce(String label);

	/**
	 * getNewOnlyOnceNames
	 * 
	 * @return the only once names.
	 */
	Set getNewOnlyOnceNames();

	/**
	 * alwaysShowAlerts
	 * 
	 * @return boolean alwaysShowAlerts
	 */
	boolean alwaysShowAlerts();

	/**
	 * getValueFromBeanInfoPropertyEditor
	 * 
	 * @param beanClass the class of the bean that has the property
	 * @param strPropName the property name
	 * @param strValue the string from property tag
	 * @param targetClass the return class
	 * @return Object value for property
	 */
	Object getValueFromBeanInfoPropertyEditor(Class beanClass, String strPropName, String strValue, Class targetClass);

	/**
	 * getValueFromPropertyEditorManager
	 * 
	 * @param targetClass the return class
	 * @param strPropName the property name
	 * @param strValue the string from property tag
	 * @return Object valueFromPropertyEditorManager
	 */
	Object getValueFromPropertyEditorManager(Class targetClass, String strPropName, String strValue);

	/**
	 * Set an object's properties based on servlet parameters.
	 * 
	 * @param beanObj the target Java bean
	 * @param servletRequest the servlet request object
	 */
	void introspect(Object beanObj, ServletRequest servletRequest);

	/**
	 * Set an object's properties based on servlet parameters.
	 * 
	 * @param beanObj The target Java bean.
	 * @param strPropName The name of the property to set.
	 * @param strDefault The default value for the property.
	 * @param servletRequest The servlet request object.
	 * @param editorClassName The property editor object class name, or null to use default editor.
	 * @param throwException Whether errors should be thrown.
	 */
	void introspectHelper(Object beanObj, String strPropName, String strDefault, ServletRequest servletRequest, String editorClassName, boolean throwException);

	/**
	 * This method uses introspection to set the property value of an object, maintaining profiling stats and supporting research through this central point (rather than having to modify
	 * every place we end up using introspection).
	 * 
	 * @param beanObj The bean object to update.
	 * @param strPropName The name of the property.
	 * @param propertyValue The value to assign to the property.
	 */
	void handleSetProperty(Object beanObj, String strPropName, Object propertyValue);

	/**
	 * setProperty - supports research and profiling
	 * 
	 * @param beanObj the bean
	 * @param strPropName the property
	 * @param value int value
	 */
	void handleSetProperty(Object beanObj, String strPropName, int value);

	/**
	 * setProperty - supports research and profiling
	 * 
	 * @param beanObj the bean
	 * @param strPropName the property
	 * @param value short value
	 */
	void handleSetProperty(Object beanObj, String strPropName, short value);

	/**
	 * setProperty - supports research and profiling
	 * 
	 * @param beanObj the bean
	 * @param strPropName the property
	 * @param value long value
	 */
	void handleSetProperty(Object beanObj, String strPropName, long value);

	/**
	 * setProperty - supports research and profiling
	 * 
	 * @param beanObj the bean
	 * @param strPropName the property
	 * @param value double value
	 */
	void handleSetProperty(Object beanObj, String strPropName, double value);

	/**
	 * setProperty - supports research and profiling
	 * 
	 * @param beanObj the bean
	 * @param strPropName the property
	 * @param value float value
	 */
	void handleSetProperty(Object beanObj, String strPropName, float value);

	/**
	 * setProperty - supports research and profiling
	 * 
	 * @param beanObj the bean
	 * @param strPropName the property
	 * @param value char value
	 */
	void handleSetProperty(Object beanObj, String strPropName, char value);

	/**
	 * setProperty - supports research and profiling
	 * 
	 * @param beanObj the bean
	 * @param strPropName the property
	 * @param value byte value
	 */
	void handleSetProperty(Object beanObj, String strPropName, byte value);

	/**
	 * setProperty - supports research and profiling
	 * 
	 * @param beanObj the bean
	 * @param strPropName the property
	 * @param b boolean value
	 */
	void handleSetProperty(Object beanObj, String strPropName, boolean b);

	/**
	 * Converts an object to a string.
	 * 
	 * @param value The value to convert to a string.
	 * @return The string value.
	 */
	String toString(Object value);

	/**
	 * toString
	 * 
	 * @param i byte
	 * @return String
	 */
	String toString(byte i);

	/**
	 * toString
	 * 
	 * @param b boolean
	 * @return String
	 */
	String toString(boolean b);

	/**
	 * toString
	 * 
	 * @param s short
	 * @return String
	 */
	String toString(short s);

	/**
	 * toString
	 * 
	 * @param i int
	 * @return String
	 */
	String toString(int i);

	/**
	 * toString
	 * 
	 * @param f float
	 * @return String
	 */
	String toString(float f);

	/**
	 * toString
	 * 
	 * @param l long
	 * @return String
	 */
	String toString(long l);

	/**
	 * toString
	 * 
	 * @param d double
	 * @return String
	 */
	String toString(double d);

	/**
	 * toString
	 * 
	 * @param c char
	 * @return String
	 */
	String toString(char c);

	/**
	 * Implements raw property getting.
	 * 
	 * @param beanObj The object whose properties are being gotten.
	 * @param strPropName The name of the property whose value is to be returned.
	 * @return A string representing the property's value.
	 */
	Object handleGetProperty(Object beanObj, String strPropName);

	/**
	 * getValue
	 * 
	 * @param address the address
	 * @return String
	 * @throws JspTagException when there is a bad address specified
	 */
	String getValue(String address) throws JspTagException;

	/**
	 * Register a property as something we are tracking.
	 * 
	 * @param propName The property to track.
	 */
	void setTrackMissingProperties(String propName);

	/**
	 * Checks to see if an active property referenced by a Show-Me Declarative expression is still present in the stream.  Usually it will not be present as it is only present because of Show-Me
	 * Insert.   If it is not present and Show-Me is not enabled, then log this info as it may represent a problem.
	 * 
	 */
	void checkIfActivePropertyMissing();

	/**
	 * Used to let the PegaStreamAPI object know if an active property was found or not.  Needed for Show-Me Declarative.
	 */
	void noteActiveInputProperty();

	/**
	 * Register a property that is being used by Show-Me Declarative.
	 * 
	 * @param propName The property to track.
	 */
	void setExpressionTarget(String propName);

	/**
	 * Has a particular property been registered as being a Show-Me Declarative target.
	 * 
	 * @param propName The property to check.
	 */
	boolean isExpressionTarget(String propName);

	/**
	 * Return the set of expression targets.
	 * 
	 * @return target names
	 */
	HashSet getExpressionTargets();

	/**
	 * Returns the associated autoStreamRuntime object
	 * 
	 * @return IAutoStreamRuntime
	 */
	IAutoStreamRuntime getAutoStreamRuntime();

	/**
	* Initializes the temporary output buffer to be itself.
	* "go direct" to the output stream.
	*
	* @returns true if direct streaming can start, false if already started
	*/
	boolean enableDirectStreaming();
	

	/**
	* Forcibly enables direct streaming even though it is disabled by StreamDevice.
	*
	* @returns true if direct streaming can start, false if already started
	*/
	boolean forceDirectStreaming();
	
	/**
	* End Direct Streaming.  Causes output to be directed to a temporary buffer. 
	* We cannot go back from Direct Streaming to Non-Direct Streaming because StringWriters do not offer a means to take characters
	* that have been buffered and output them.
	* Disable direct streaming if it is presently enabled.
	*/
	void disableDirectStreaming();

	/**
	 * Return a boolean indicating whether we are playing around with output streams.
	 * 
	 * @return boolean
	 */
	boolean isDirectStreamingEnabled();


	/**
	* Returns true if the output stream has been redirected.
	* 
	* Note: this is different from isDirectStreamingEnabled() because this modifiesBuffer is not changed by StreamDevice.
	* 
	* @return boolean
	* @see #isDirectStreamingEnabled
	*/
	boolean isDirectStreaming();
	
	/**
	* Force data to be flushed from buffered output streams.
	* 
	* @returns true if there was data to be flushed
	*/
	boolean flush();
	
	/**
	* Partial stream buffers to the browser if the output page is enabled for streaming in Rules Preferences.
	* It is left to the caller to only call this method if the output page is streaming. 
	* 
	* @returns true if there was data to be flushed
	*/
	boolean flushToBrowser();

	/**
	 * Invokes the given When condition for a string.
	 * 
	 * @param when When Rule
	 * @param source Source string
	 * @param operator Operator
	 * @param isTrue If you want a runtime true/false, set to true.  If you want to determine the Selected result, set to false.
	 * @return Was When satisfied.
	 */
	boolean invokeWhen(String when, String source, String operator, boolean isTrue);

}
