package com.lanritec.belvarex.jsptags;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.generation.external.stream.runtime.jsp.ShowMe;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.priv.runtime.PegaStreamAPI;
import com.lanritec.belvarex.priv.util.JSPResponse;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.LiteweightPropertyDefinition;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringMapFactory;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.external.mgmt.IStreamBuilderTools;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Renders a property or reserved reference, formatted according to the tag's
 * mode and format.
 */
public class ReferenceTag extends PegaTagSupport {

    private static final long serialVersionUID = -7732171905041331259L;

    private static final String VERSION = ModuleVersion.register("$Id: ReferenceTag.java 182149 2016-03-16 17:06:05Z DeveloperA $");
    private static final LogHelper oLog = new LogHelper(ReferenceTag.class);

    private String mName;
    private String mFormat;
    private String mMode;

    /**
     * Getter for name property.
     *
     * @return pName.
     */
    public String getName() {
        return mName;
    }

    /**
     * Setter for name Property.
     *
     * @param pName
     *            The property to set.
     */
    public void setName(String pName) {
        mName = pName;
    }

    /**
     * Getter for format property.
     *
     * @return pFormat.
     */
    public String getFormat() {
        return mFormat;
    }

    /**
     * Setter for format property.
     *
     * @param pFormat
     *            The property to set.
     */
    public void setFormat(String pFormat) {
        mFormat = pFormat;
    }

    /**
     * Getter for mode property.
     *
     * @return Returns the mode.
     */
    public String getMode() {
        return mMode;
    }

    /**
     * @param aMode
     *            the mode to to set.
     */
    public void setMode(String aMode) {
        mMode = aMode;
    }

    /**
     * setter for n property.
     *
     * @param aName
     *            name to set
     */
    public void setN(String aName) {
        mName = aName;
    }

    /**
     * getter for n property.
     *
     * @return name
     */
    public String getN() {
        return mName;
    }

    /**
     * setter for f property.
     *
     * @param aFormat
     *            format to set
     */
    public void setF(String aFormat) {
        mFormat = aFormat;
    }

    /**
     * getter for f property.
     *
     * @return format
     */
    public String getF() {
        return mFormat;
    }

    /**
     * setter for m property.
     *
     * @param aMode
     *            the mode to set
     */
    public void setM(String aMode) {
        mMode = aMode;
    }

    /**
     * getter for m property.
     *
     * @return mode
     */
    public String getM() {
        return mMode;
    }

    @Override
    public void cleanForReuse() {
        mName = null;
        mMode = null;
        mFormat = null;
    }

    /**
     * Appends input to the output page context.
     *
     * @param aValue
     *            the value to append to the output pagecontext
     * @throws IOException if an error occurs while writing the value to the page context
     */
    private void writeOutput(String aValue) throws IOException {
        pageContext.getOut().print(aValue);
    }

    /*
     * (non-Javadoc)
     *
     * @see javax.servlet.jsp.tagext.TagSupport#doStartTag()
     */
    public int doStartTag() throws JspException {
        return TagSupport.EVAL_BODY_INCLUDE;
    }

    /*
     * (non-Javadoc)
     *
     * @see javax.servlet.jsp.tagext.TagSupport#doEndTag()
     */
    public int doEndTag() throws JspException {
        byte referenceType;
        // The parameter page is built before the branches and is shared by both applyFormat calls;
        // appendFormattedProperty may still build its own when this one is null.
        ParameterPage paramPage = this.createParamPage();
        try {

            // Check for missing properties, if doTrackMissingProperties is turned on
            checkForMissingProperty();

            ClipboardProperty prop = null;

            // The property is a nested property, e.g., this(blah).blah.blah
            if ((referenceType = getStreamTools().isNestedThis(getName())) != -1) {
                // Can't sniff the parent if there is no parent
                if (getToolsAPI().getActive() != null) {
                    prop = getStreamTools().getNestedProperty(getName(), getToolsAPI(), referenceType);
                }
                if (prop != null) {
                    // The active property and stream properties are captured before applyFormat,
                    // because appendFormattedProperty calls putActive on the formatted property.
                    ClipboardProperty prevActiveClipboardProperty = getToolsAPI().getActive();
                    Map streamPropertiesOfIncludingStream = getToolsAPI().getStreamProperties();
                    Map sStreamPropertiesOfIncludedStream;
                    try {
                        applyFormat(prop, paramPage);
                        // The included stream's properties are read inside the try, before the
                        // finally block puts back the including stream's map. Reading them later
                        // would only return the restored map.
                        sStreamPropertiesOfIncludedStream = ((JSPResponse) getToolsAPI()).getStreamProperties();
                    } finally {
                        // Remember to restore active page regardless of exceptions
                        getToolsAPI().setStreamProperties(streamPropertiesOfIncludingStream);
                        getToolsAPI().putActive(prevActiveClipboardProperty);
                    }
                    // ShowMe gets both the outer and the inner stream properties, so it runs only
                    // after the state has been restored.
                    doShowMe(prop, streamPropertiesOfIncludingStream, sStreamPropertiesOfIncludedStream);
                }
                return TagSupport.EVAL_PAGE;
            } else if ((referenceType = getStreamTools().isReservedStringRef(getName())) != -1) {
                // This is a string like property that does not babble in PageLists
                // eg. process, action, operator etc.
                String value = getStreamTools().getStringValue(getName(), getToolsAPI(), referenceType);
                String sMode = getMode();

                // When no mode is given, filter the value for cross-site scripting.
                if ((sMode == null) || (sMode.length() == 0)) {
                    value = StringUtils.crossScriptingFilter(value);
                }

                // reference type 14 is filtered and formatted by mode and format
                if (referenceType == 14) {

                    if (sMode != null) {

                        if (sMode.equalsIgnoreCase("richtext")) {
                            // If the mode actually is RichText, then we filter it RichText style
                            value = StringUtils.filterRichText(value);
                        } else if (!sMode.equalsIgnoreCase("literal")) {
                            // else, if it's anything but a Literal, then CrossScripting Filter it.
                            value = StringUtils.crossScriptingFilter(value);
                        }

                        String sFormat = getFormat();

                        if (sFormat != null) {
                            // A format such as "checkbox(Yes)" gives formatObj "checkbox" and
                            // formatVal "Yes". A format beginning with "(" gives an empty
                            // formatObj and skips formatting.
                            String formatObj = getFormatObj(sFormat);
                            String formatVal = getFormatVal(sFormat);
                            if (!(formatObj.equals(""))) {
                                // on formatting parameters with mask field the proper format will be applied
                                value = formatParameter(formatObj, formatVal, value, sMode);
                            }
                        } else {
                            if (sMode.equalsIgnoreCase("input") || sMode.equalsIgnoreCase("editable")) {
                                value = formatParameter("text", "", value, sMode);
                            }
                        }
                    }

                    if (value != null) {
                        writeOutput(value);
                    }
                } else if (value != null) {
                    // if there is a mode, then format using the mode
                    if (getMode() == null) {
                        writeOutput(value);
                    } else if (getMode().equalsIgnoreCase("input") || getMode().equalsIgnoreCase("display") || getMode().equalsIgnoreCase("editable")) {
                        // if in a form, print the value as a getform or display
                        writeOutput(value);
                    } else {
                        appendUnformattedValue(value);
                    }
                }
                return TagSupport.EVAL_PAGE;
            }

            // Replace a single property subscript reference with the value of that property.
            String originalReference = getName();
            // Only one subscript that is itself a property reference is supported, and its value
            // replaces the text inside the parentheses. More than one causes an exception below.
            ArrayList<String> listOfSubscripRef = getStreamTools().getListOfPropertySubscriptRef(originalReference);
            if (listOfSubscripRef != null) {
                if (listOfSubscripRef.size() == 1) {
                    String subscripPropRef = StringUtils.concat(0, ".", listOfSubscripRef.get(0));
                    // getProperty is dereferenced without a null check, so the subscript property
                    // must resolve.
                    String subscripPropRefValue = getStreamTools().getProperty(subscripPropRef, getToolsAPI()).getStringValue();

                    // Go through the original reference
                    String backwardIterator = originalReference;
                    boolean subscriptFound = false;
                    // This walks backwards through earlier occurrences of the subscript reference
                    // until one comes directly after "(". For example, "A(.B).C" with subscript
                    // ".B" whose value is "2" becomes "A(2).C". If no occurrence follows "(", the
                    // loop ends in a StringIndexOutOfBoundsException.
                    while (!subscriptFound) {
                        String parentName = backwardIterator.substring(0, backwardIterator.lastIndexOf(subscripPropRef)).trim();
                        if ((parentName.charAt(parentName.length() - 1)) == '(') {
                            int nSubscriptPropRefIndex = parentName.length() - 1;
                            // The search for the closing parenthesis starts at the "(" position in
                            // the original reference, so the first ")" after it ends the
                            // subscript.
                            int nCloseParens = originalReference.indexOf((char) ')', nSubscriptPropRefIndex);
                            String sParentRef = originalReference.substring(0, nSubscriptPropRefIndex + 1);
                            String sLeafRef = originalReference.substring(nCloseParens);

                            originalReference =
                                StringUtils.concat(0, sParentRef, //
                                    subscripPropRefValue, //
                                    sLeafRef);

                            subscriptFound = true;
                        }
                        backwardIterator = parentName;
                    }

                } else if (listOfSubscripRef.size() > 1) {
                    throw new JspException("Invalid reference: Multiple property subscript reference in a single pega:reference tag " + "is not valid.");
                }
            }
            prop = getStreamTools().getProperty(originalReference, getToolsAPI());

            if (prop == null) {
                // This tag isn't transmitting any info, that's odd, but it can happen, so just go away quietly.
                return TagSupport.EVAL_PAGE;
            }

            // In research mode the reference is only recorded and nothing is rendered.
            if (getToolsAPI().isResearchMode() && getToolsAPI().researchPropertyReference(getMode(), prop.getReference())) {
                // Just reference-chasing; don't actually render anything
                return TagSupport.EVAL_PAGE;
            }

            // The property is registered as an input on the thread before rendering, so it is
            // known as a form input.
            if ("input".equalsIgnoreCase(getMode()) || "editable".equalsIgnoreCase(getMode())) {
                ((IPRThread) getToolsAPI().getThread()).noteInputProperty(prop.getReference());
            }

            ClipboardProperty prevActiveClipboardProperty = getToolsAPI().getActive();
            Map streamPropertiesOfIncludingStream = getToolsAPI().getStreamProperties();
            Map sStreamPropertiesOfIncludedStream;
            try {
                applyFormat(prop, paramPage);
                sStreamPropertiesOfIncludedStream = ((JSPResponse) getToolsAPI()).getStreamProperties();
            } finally {
                // Remember to restore active page regardless of exceptions
                getToolsAPI().setStreamProperties(streamPropertiesOfIncludingStream);
                getToolsAPI().putActive(prevActiveClipboardProperty);
            }
            doShowMe(prop, streamPropertiesOfIncludingStream, sStreamPropertiesOfIncludedStream);
        } catch (IOException ioe) {
            // Only the IOException message is kept; the cause and stack trace are dropped.
            throw new JspException(ioe.getMessage());
        } catch (JspTagException ex) {
            throw ex;
        }

        return TagSupport.EVAL_PAGE;
    }

    private void doShowMe(ClipboardProperty aProperty, Map aIncludingStreamProperties, Map aIncludedStreamProperties) {
        ShowMe showMe = PREngineProvider.getGen().getShowMeProperty();
        // doShowMe() is called only if shouldShowMeBePerformed() gives true and the ShowMe kind is enabled.
        if (showMe.shouldShowMeBePerformed(aIncludingStreamProperties, aIncludedStreamProperties, getMode(), getToolsAPI())) {
            if (getToolsAPI().isShowMePropertyEnabled()) {
                // Scope 1 is page scope, so this is the current JspWriter of the page.
                showMe.doShowMe(getToolsAPI(), aProperty, aIncludedStreamProperties, (Writer) pageContext.getAttribute("javax.servlet.jsp.jspOut", 1));
            }
        }
        showMe = PREngineProvider.getGen().getShowMeDeclarative();
        if (showMe.shouldShowMeBePerformed(aIncludingStreamProperties, aIncludedStreamProperties, getMode(), getToolsAPI())) {
            if (getToolsAPI().isShowMeDeclarativeEnabled()) {
                showMe.doShowMe(getToolsAPI(), aProperty, aIncludedStreamProperties, (Writer) pageContext.getAttribute("javax.servlet.jsp.jspOut", 1));
            }
        }

    }

    private String getFormatVal(String fmt) {
        return extractFromFmt(fmt, "Val");
    }

    private String getFormatObj(String fmt) {
        return extractFromFmt(fmt, "Obj");
    }

    /**
     * Only the first "(" and the first ")" are used. With no "(", Obj is the whole string and Val
     * is "". A ")" before "(" makes substring throw for Val.
     */
    private String extractFromFmt(String fmt, String type) {
        String first = fmt;
        int open = first.indexOf("(");
        int close = first.indexOf(")");

        //if there are no parameters for the format
        if (open < 0) {
            open = first.length();
            close = -1;
        }

        // open is never negative at this point, so Obj always returns something.
        if (open > -1 && type.equals("Obj")) {
            return first.substring(0, open);
        } else if (close > -1 && open > -1 && type.equals("Val")) {
            return first.substring(open + 1, close);
        } else {
            return "";
        }

    }

    private String formatParameter(String formatType, String formatValue, String strParam, String strMode) {
        // The name is assumed to be non-null; a null name throws a NullPointerException.
        String PROPERTY_REFERENCE = getName();

        StringBuilder result = StringBuilderFactory.acquire(200);

        //formats the string to compare
        String fmt = formatType;

        //the property name returned is prefaced with 'this.' - parse this off
        int paramprefix = PROPERTY_REFERENCE.indexOf(".");
        String param = PROPERTY_REFERENCE;
        if (paramprefix > -1) {
            param = PROPERTY_REFERENCE.substring(paramprefix + 1);
        }

        // The checkbox is checked, or the checkmark image shown, only when a value is given and it
        // matches the property value, ignoring case. The hidden field with a space value is
        // written only in the checked case.
        if (fmt.equalsIgnoreCase("checkbox")) // this is for non-mask field - handle and return
        {
            if (strMode.equalsIgnoreCase("input")) {
                if (!(formatValue.equals("")) && (strParam.equalsIgnoreCase(formatValue))) {
                    result.append("<input type=\"hidden\" name=\"").append(param).append("\" value=\" \">\n");
                    result.append("<input type=\"checkbox\" checked name=\"").append(param).append("\" value=\"").append(formatValue).append("\">");
                } else {
                    result.append("<input type=\"checkbox\" name=\"").append(param).append("\" value=\"").append(formatValue).append("\">");
                }
            } else {
                if (!(formatValue.equals("")) && (strParam.equalsIgnoreCase(formatValue))) {
                    result.append("<img src=\"desktopimages/checkmark.gif\" border=\"0\">");
                } else {
                    result.append("");
                }
            }
        } else {
            // we are using a mask field and this is an input mask - handle and return
            if (strMode.equalsIgnoreCase("input")) {
                // In input mode the text field holds the property value;
                // display shows the value that was passed in.
                result.append("<input type=\"text\" name=\"").append(param).append("\" value=\"").append(strParam).append("\">");
            } else {
                // handle displaying the param with values format type values below
                result.append(strParam);
            }
        }

        // The pooled builder acquired above is returned to the pool here. An early return would
        // leak it.
        return StringBuilderFactory.exchangeForString(result);
    }

    private void applyFormat(ClipboardProperty aProp, ParameterPage aParamPage) throws JspTagException {

        // A format given together with any mode wins over the mode's own handling. Unrecognised
        // modes without a format fall through to appendUnformattedValue.
        if (getMode() != null) {
            String sMode = getMode();
            if (getFormat() != null) {
                appendFormattedProperty(aProp, getFormat(), sMode != null && ((sMode.equalsIgnoreCase("input")) || (sMode.equalsIgnoreCase("editable"))), getToolsAPI(),
                    getThread(), getPropertyDefinitions(), getName(), aParamPage);
            } else if (sMode.equalsIgnoreCase("display")) {
                appendFormattedProperty(aProp, getFormat(), false, getToolsAPI(), getThread(), getPropertyDefinitions(), getName(), aParamPage);
            } else if ((sMode.equalsIgnoreCase("input")) || (sMode.equalsIgnoreCase("editable"))) {
                appendFormattedProperty(aProp, getFormat(), true, getToolsAPI(), getThread(), getPropertyDefinitions(), getName(), aParamPage);
            } else {
                appendUnformattedValue(aProp.getStringValue());
            }
        } else {
            // use formatting if present
            appendFormattedProperty(aProp, getFormat(), false, getToolsAPI(), getThread(), getPropertyDefinitions(), getName(), aParamPage);
        }
    }

    private void appendFormattedProperty(ClipboardProperty aProperty, String aStreamSpec, boolean aWantInput, PegaStreamAPI aTools, IPRThread aThread,
        Map aPropertyDefinitions, String aOriginalName, ParameterPage aParamPage) throws JspTagException {

        // The thread's executable context is saved and always restored in finally, because the
        // stream invocation below may change it.
        IExecutable ieOld = aThread.retrieveContext();

        try {
            boolean allowInput = aTools.hasInputEnabled();

            // A null property is only logged here. A missing stream spec would then dereference it
            // and throw a NullPointerException.
            if (aProperty == null) {
                oLog.error(StringUtils.concat(0, "Cannot apply formatting \"", aStreamSpec, "\" to property \"", //
                        aOriginalName, "\" because the property does not exist"));
            }

            if (aStreamSpec == null || aStreamSpec.length() == 0) {
                // Not explicitly specified, so look up the stream spec from the property definition
                ClipboardPage parent = aProperty.getParentPage();
                // check to see if this property has a custom display using a rule html property
                if (parent != null && aPropertyDefinitions != null) {
                    String pageClass = parent.getClassName();
                    String propName = aOriginalName;
                    String index = getStreamTools().buildPropDefIndex(propName, pageClass);
                    LiteweightPropertyDefinition propDef = (LiteweightPropertyDefinition) aPropertyDefinitions.get(index);

                    if (propDef != null) {
                        //check if we have a rule-html-property to display this property
                        aStreamSpec = propDef.getRuleHTMLProperty();
                        // Parameters from the property definition are used only when no parameter
                        // page was passed in. Pairs with an empty name or value, and the
                        // placeholder name, are skipped.
                        if (aStreamSpec != null && aParamPage == null) {
                            // build the parameter page
                            String[] parameNames = propDef.getRuleHTMLPropParamNames();
                            String[] paramValues = propDef.getRuleHTMLPropParamValues();
                            if (parameNames != null && paramValues != null) {
                                // Name and value arrays must have the same length; a mismatch is
                                // logged and all parameters are ignored.
                                if (parameNames.length == paramValues.length) {
                                    for (int i = 0; i < parameNames.length; i++) {
                                        if (parameNames[i].length() > 0 && paramValues[i].length() > 0 && !("pyTempPlaceHolder".equalsIgnoreCase(parameNames[i]))) {
                                            // the parameter page is created on the first non-empty parameter
                                            if (aParamPage == null) {
                                                aParamPage = PREngineProvider.getSession().ctorParameterPage();
                                            }
                                            aParamPage.putParamValue(parameNames[i], paramValues[i]);
                                        }
                                    }

                                } else {
                                    oLog.error(StringUtils.concat(0, "Parameters and values of Html-Property \"", //
                                            aStreamSpec, "\" applied to property \"", aOriginalName, "\" do not match!"));

                                }
                            }

                        }
                    }
                }

                // we didn't find an rule html property, check for default display
                if (aStreamSpec == null || aStreamSpec.length() == 0) {
                    // The dictionary's stream name is the fallback, and "Default" is used when it
                    // has none.
                    aStreamSpec = aThread.getDictionary().getStreamName(aProperty);
                    if (aStreamSpec == null || aStreamSpec.length() == 0) {
                        aStreamSpec = "Default";
                    } else {
                        // put the HTML property parameters on the parameter page for rule html resolution
                        if (aParamPage == null) {
                            HashMap smHtmlPropParams = aThread.getDictionary().getHTMLPropertyParams(aProperty);
                            if (smHtmlPropParams != null) {
                                Iterator paramIter = smHtmlPropParams.entrySet().iterator();
                                while (paramIter.hasNext()) {
                                    Map.Entry entry = (Map.Entry) paramIter.next();
                                    String paramName = (String) entry.getKey();
                                    String paramValue = (String) entry.getValue();

                                    if (paramName.length() > 0 && paramValue.length() > 0) {
                                        // the parameter page is created on the first non-empty parameter
                                        if (aParamPage == null) {
                                            aParamPage = PREngineProvider.getSession().ctorParameterPage();
                                        }
                                        aParamPage.putParamValue(paramName, paramValue);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // An input request is dropped to display when input is disabled, the property cannot
            // be modified, or it is special.
            if (aWantInput && (!allowInput || !aProperty.isModifiable() || aProperty.isSpecial())) {
                aWantInput = false;
            }

            // Invoke the stream named in aStreamSpec, leaving the focus on aProperty
            StringMapFactory smFactory = PREngineProvider.getExec().getThreadLocalStringMapFactory();
            StringMap keys = smFactory.acquire();
            keys.putString("pxObjClass", "Rule-HTML-Property");
            keys.putString("pyStreamName", aStreamSpec);
            // Editable mode always asks for input, whatever the input checks above decided.
            // Otherwise the choice is Input, Display or NoInput.
            if ("editable".equalsIgnoreCase(getMode())) {
                keys.putString("pzInput", "Input");
            } else {
                keys.putString("pzInput", allowInput ? (aWantInput ? "Input" : "Display") : "NoInput");
            }
            aTools.putActive(aProperty);
            if ("editable".equalsIgnoreCase(getMode())) {
                ((IStreamBuilderTools) aTools).setModeInput(true);
                ((IStreamBuilderTools) aTools).setEditable(true);
            } else {
                ((IStreamBuilderTools) aTools).setModeInput(aWantInput);
                ((IStreamBuilderTools) aTools).setEditable(false);
            }
            ((IStreamBuilderTools) aTools).appendStreamKeepProperties(keys, null, false, aParamPage, null);
            // The keys map is not released if appendStreamKeepProperties throws.
            smFactory.release(keys);
        } finally {
            aThread.updateContext(ieOld);
        }
    }

    private void appendUnformattedValue(String aVal) throws JspTagException {

        // These numeric codes are passed on to appendFormatted; the mode names map to them as
        // shown.
        byte nMode;

        // A null mode throws a NullPointerException here. Callers reach this method only once a
        // mode is set.
        if (getMode().equalsIgnoreCase("literal")) {
            nMode = 0;
        } else if (getMode().equalsIgnoreCase("text")) {
            nMode = 4;
        } else if (getMode().equalsIgnoreCase("block")) {
            nMode = 3;
        } else if (getMode().equalsIgnoreCase("stream")) {
            nMode = 2;
        } else if (getMode().equalsIgnoreCase("normal")) {
            nMode = 1;
        } else if (getMode().equalsIgnoreCase("javascript")) {
            nMode = 5;
        } else if (getMode().equalsIgnoreCase("richtext")) {
            nMode = 6;
        } else {
            throw new JspTagException(getMode() + " is not recognized as a valid input mode for this tag");
        }

        getToolsAPI().appendFormatted(aVal, nMode);
    }

    /**
     * Checks for missing property using this tag's name (must be set before calling this method).
     */
    private void checkForMissingProperty() {
        if (!(((IStreamBuilderTools) getToolsAPI()).doTrackMissingProperties())) {
            // No need to track properties
            return;
        }

        ClipboardProperty prop = null;
        byte referenceType;
        if ((referenceType = getStreamTools().isNestedThis(getName())) == -1) {
            if ((referenceType = getStreamTools().isReservedStringRef(getName())) == -1) {
                // Scalar properties
                prop = TagTools.getProperty(getName(), getToolsAPI(), getPropertyDefinitions());
                if (prop != null) {
                    getStreamTools().checkIfPropertyMissing(getToolsAPI(), prop);
                }
            } else if (referenceType == 3) {
                if (getToolsAPI().getActive() != null) {
                    getStreamTools().checkIfPropertyMissing(getToolsAPI(), getToolsAPI().getActive());
                }
            }
        } else {
            // PageLists properties, like this(aa).bb.cc
            if (getToolsAPI().getActive() != null) {
                prop = TagTools.getNestedProperty(getName(), getToolsAPI(), referenceType, getPropertyDefinitions());
                if (prop != null) {
                    getStreamTools().checkIfPropertyMissing(getToolsAPI(), prop);
                }
            }
        }
    }

}
