package com.lanritec.belvarex.session.internal.mgmt.autostreams;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.priv.generator.LibrarySupport;
import com.lanritec.belvarex.priv.runtime.ICellRuntime;
import com.lanritec.belvarex.priv.runtime.IControlRuntime;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.internal.mgmt.StreamBuilderTools;

import java.util.HashMap;

public class CellRuntime implements ICellRuntime
{
    private static final String VERSION = ModuleVersion.register("$Id: CellRuntime.java 125629 2015-02-25 12:47:00Z jsmith $");
    private StreamBuilderTools mTools;
    private AutoStreamRuntimeImpl mAuto;
    private ControlRuntime mControl;

    /**
     *
     * @param isCellRO          - value from the control Read Only flag
     * @param readOnlyWhen      - value from the When Condition
     * @param roClassName       - value from the data-field class
     * @param rwClassName       - value from data-field ControlClassName
     * @return                  - the appropriate CSS class
     *
     * This method evaluates the IF read-only to return the rwClassName
     * or roClassName as referenced by
     *
     * <STREAM ONLY>
     */
    /********************************************************************
     *
     * getCustomStyle
     * <STREAM ONLY>
     *
     *******************************************************************/
    public String getCustomStyle(boolean isCellRO,
                                 String readOnlyWhen,
                                 String roClassName,
                                 String rwClassName)
    {
        boolean whenResult = false;
        String result = "";

        if (isCellRO)
        {
            if ( readOnlyWhen != null && ! "".equals(readOnlyWhen) )
            {
                whenResult = mAuto.evaluateWhen(readOnlyWhen, null, false);

                if (whenResult)
                {
                    result = roClassName;
                }
                else
                {
                    result = rwClassName;
                }
            }
            else
            {
                result = roClassName;
            }
        }
        else
        {

            if( mTools.hasInputEnabled() )  // If in a cell ..
            {
                result = rwClassName;
            }
            else
                result = roClassName;
            }

        result = StringUtils.crossScriptingFilter(result);
        return result;
    }


    public String getErrorMessagesHTML(String layoutFormatType, String isReadOnly)
    {
    	StringBuilder retStr = StringBuilderFactory.acquire();
        if(mTools.getActive() != null)
        {
            if (mTools.getActive().getMessageCount() > 0  || (!("true".equals(isReadOnly)) && mTools.getActive().isBad()))
            {
                String message = mTools.getLocalizedTextForString("pxRequestor.pyMessageLabel", mTools.getActive().getMessages());
               
                // XSS to avoid HTML characters
                message = message.replaceAll("<", "&lt;").replaceAll(">", "&gt;");
                String[] messageArray = message.split("\\n");
                if (message != null)
                {
                    message = message.replaceAll("&#39;", "'");
                    message = StringUtils.crossScriptingFilter(message);

                    // ErrorText shows the message on one line; otherwise line breaks are kept as entities
                    if(mTools.getSaveValue("FieldError").equals("ERRORTEXT"))
                    {
                        message = message.replaceAll ("\n", " ");
                    }
                    else
                    {
                        message = message.replaceAll ("\n", "&#10");
                    }
                }

                String errorDivStyle = null;
                String errorSpanStyle = null;
                boolean isPortal = mTools.getRequestor().getTypeName().equalsIgnoreCase("PORTAL");
                boolean isErrorText = (mTools.getSaveValue("FieldError").equals("ERRORTEXT"));

                if (isPortal)
                {
                    errorDivStyle = "";
                    errorSpanStyle = "";
                }
                else if (isErrorText)
                {
                    errorDivStyle = "inputErrorDiv";
                    errorSpanStyle = "inputError";
                }
                else
                {
                    errorDivStyle = "iconErrorDiv";
                    errorSpanStyle = "iconError";
                }

                retStr.append("<div id=\"");
                retStr.append(mTools.getActive().getEntryHandle());
                if("SIMPLELAYOUT".equalsIgnoreCase(layoutFormatType))
                {
                    errorDivStyle =  errorDivStyle + " dynamic-icon-error-div";
                    errorSpanStyle = errorSpanStyle + " dynamic-icon-error";
                    retStr.append("Error\" class=\"" + errorDivStyle + "\">" );
                    for(int i=0; i < messageArray.length; i++)
                    {
                        retStr.append("<span class=\"" + errorSpanStyle + "\" errId=\"\" id=\"BelvaRexErrorFlag\">");
                        if(messageArray[i].indexOf("&#39;") != -1)
                        {   messageArray[i] = messageArray[i].replaceAll("&#39;", "'");
                            retStr.append(messageArray[i]);
                        }
                        else
                        {   retStr.append(messageArray[i]);
                        }
                        retStr.append("</span>");
                    }
                }
                else
                {
                    retStr.append("Error\" class=\"" + errorDivStyle + "\" style=\"display:block;\"><span class=\"" + errorSpanStyle + "\" errId=\"\" title=\"");
                    retStr.append(message);
                    retStr.append("\" id=\"BelvaRexErrorFlag\">");  //Retain Flag

                    if(isPortal)
                           retStr.append("<b style=\"font-family: wingdings;color:red;cursor:hand\">x</b>");   /* original error char for portal */
                    else if(isErrorText)
                           retStr.append(message);
                    retStr.append("</span>");
                }
                retStr.append("</div>");
            }    // if getMessageCount() > 0 ... || handling bad and not readonly
        }  // if Active != null

		return StringBuilderFactory.exchangeForString(retStr);
	}

    /**
     * @param pyOnInput            - onInput information from the cell
     * @param pyEditValidate       - validate information from the cell
     * @param pyStringType         - stringtype information from the cell
     * @param validationString     - validation string from either onInput or Validate rules
     * @return                     - client validation attributes
     *
     * For controls which support it, the client-side validations will
     * be rendered as attributes.
     *
     * <STREAM ONLY>
     */
    /********************************************************************
     *
     * getClientValidationAttributes
     * <STREAM ONLY>
     *
     *******************************************************************/
    public String getClientValidationAttributes(String pyOnInput,
                                                String pyEditValidate,
                                                String pyStringType,
                                                String validationString
    )
    {

        String retStr = null;
        StringBuilder validationAttr = StringBuilderFactory.acquire();
        validationAttr.append(mTools.getParamValue( "pega_attributes" ));

        boolean bAddedValidationType = false;
        if (mTools.getActive() != null)
        {
            if ( ("true".equals(mTools.getSaveValue("bClientValidation"))) ||
                 ("true".equals(mTools.getParamValue( "PVClientVal"))))
            {
                if ("".equals(pyOnInput))
                {
                    if ( ! ("".equals(pyEditValidate)) )
                    {
                        validationAttr.append(pyEditValidate);
                        bAddedValidationType = true;
                    }
                    if ( ! ("text".equalsIgnoreCase(pyStringType)) )
                    {
                        if (bAddedValidationType)
                        {
                            validationAttr.append(",");
                        }
                        else
                        {
                            bAddedValidationType = true;
                        }
                        validationAttr.append(pyStringType.toLowerCase());
                    }
                    if ( ! ("".equals(validationString)) )
                    {
                        if (bAddedValidationType)
                        {
                            validationAttr.append(",");
                        }
                        else
                        {
                            bAddedValidationType = true;
                        }
                        validationAttr.append(validationString);
                    }
                }
                else    // onInput has some value and "" is not a valid value for IsEditValidate
                {
                    if ( ! ("text".equalsIgnoreCase(pyStringType)) )
                    {
                        if (bAddedValidationType)
                        {
                            validationAttr.append(",");
                        }
                        else
                        {
                            bAddedValidationType = true;
                        }
                        validationAttr.append(pyStringType.toLowerCase());
                    }
                    if ( ! ("".equals(validationString)) )
                    {
                        if (bAddedValidationType)
                        {
                            validationAttr.append(",");
                        }
                        validationAttr.append(validationString);
                    }
                }

            }

            if (validationAttr.length() > 0)
            {
            	String validationAttrStr = StringBuilderFactory.exchangeForString(validationAttr);
            	
            	String requiredWhen = mTools.getParamValue("REQUIRED_WHEN");
				String requiredWhenROC = mTools.getParamValue("REQUIRED_WHEN_ROC");
				boolean genReqWhen = false;

        		boolean keep = true;

				if (!( "".equals(requiredWhen) || "always".equals(requiredWhen) || "null".equals(requiredWhen) ))
				{
					if ("never".equals(requiredWhen))
					{
						keep = false;
					}
					else
					{
						genReqWhen = true;
						if (!("true".equals(requiredWhenROC)))
						{
							StringMap whenKeys = new HashStringMap();
							whenKeys.putString("pyBlockName", requiredWhen);

							// Evaluate the expression
							if (!(mAuto.evaluateWhen(requiredWhen, null, false)))
							{
								keep = false;
							}
						}
					}

					if (!keep  && !("true".equals(requiredWhenROC)))
					{
						validationAttrStr = validationAttrStr.replace("required", "");
					}

				}

            	retStr = " validationType='" + validationAttrStr +"'";
				if (genReqWhen && "true".equals(requiredWhenROC))
				{
					String strRQWP = (String)LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_harness", "GetClientWhenProperties--(String)", new String[]{requiredWhen});

					retStr = retStr + " data-required=\"" + keep + "\" data-required-when = \"" + requiredWhen.replace('\"', '\'') + "\" data-required-when-props = \"" + strRQWP +"\" ";
				}
            }
        }

        if (retStr == null)
        {
            retStr = StringBuilderFactory.exchangeForString(validationAttr);
        }
        return retStr;
    }

    /**
     * Returns a CSS class (labelError) used in passed page to mark a field which has an error.
     * <CELL Fold only>
     * @param pageName   - name of page to use, uses current step page if not passed in
     * @param propertyName - name of property field to mark
     * @return  CSS class if error message found, or emptry string
     */
    /********************************************************************
     *
     * getLabelForError
     *  <CELL Fold  only>
     *
     * @param pageName
     * @param propertyName
     *
     *******************************************************************/
    public String getLabelForError(String pageName, String propertyName)
    {
        ClipboardPage page = null;

        if ((pageName != null) && (!("".equals(pageName))))
        {
            page = mTools.findPage(pageName);
        }
        else
        {
            page = mTools.getStepPage();
        }
        if ( (page != null) && (! ( (page.getMessages(propertyName)).equals("") ) ) )
        {
            return("class=\"labelError\"");
        }
        else
            return("");
    }

    /**
     *
     * @param strToolTip     - String for title and alt values if a localized string is not needed
     * @param strValue       - String value for src
     * @param bLocalize      - Boolean if localized title and alt string is needed
     *
     *
     * <STREAM ONLY>
     */
    /********************************************************************
     *
     * includeImage
     * <STREAM ONLY>
     *
     *******************************************************************/
    public void includeImage(String strToolTip, String strValue, boolean bLocalize)
    {
        if (bLocalize)
        {
            strToolTip = mTools.getLocalizedTextForString(".pyActionPrompt", strToolTip);
        }

        mTools.appendString("<img src='");
        mTools.appendString( strValue );
        mTools.appendString("' ");
        mTools.appendString("title='"); // e.g. display name of control
        mTools.appendString( strToolTip );
        mTools.appendString("' alt='");
        mTools.appendString( strToolTip );
        mTools.appendString("' />");

    }


    /**
     * Run-Time static methods to be accessed by Control JSPs
     *
     * @return                   - Run-Time static method object
     */
    /********************************************************************
     *
     * getControl
     *
     *
     *******************************************************************/
    public IControlRuntime getControl()
    {
        if ( mControl == null) {
            mControl = new ControlRuntime();
            // Pass in the current Tools object
            mControl.setStreamTools(mTools);
            mControl.setAutoRuntime(mAuto);
        }
        return mControl;
    }


    /**
     * Changes the streams tool.  This is used to clues from one clipboard page to another.
     * @param tools  Used to access and append chunks of HTML to the output
     */
    /********************************************************************
     *
     * setStreamTools
     *
     *
     * @param tools
     *******************************************************************/
    public void setStreamTools(StreamBuilderTools tools)
    {
        mTools = tools;

        if (mControl != null)
            mControl.setStreamTools(mTools);
    }

    /**
     * Changes the autostream runtime.  This is used to access the test ids.
     * @param autoRuntime  Used to access and the UI defination and context.
     */
    /********************************************************************
     *
     * setAutoRuntime
     *
     *
     * @param autoRuntime
     *******************************************************************/
    public void setAutoRuntime(AutoStreamRuntimeImpl autoRuntime) {
        mAuto = autoRuntime;
        if (mControl != null)
            mControl.setAutoRuntime(mAuto);

    }

    /**
     *
     * @param testId     String literal test id in quotes.
     * <CELL fold only>
     */
    /********************************************************************
     *
     * getTestIdIfEnabled
     *
     * <CELL Folding only>
     *
     * @param testId
     *******************************************************************/
    public String getTestIdIfEnabled(String testId)
    {
        return mAuto.getTestIdIfEnabled(testId);
    }

    /**
     *
     * @param testId     String literal test id in quotes.
     * @param ignoreDataTestId - boolean to determine whether or not to write data-test-id tag
     * <CELL fold only>
     */
    /********************************************************************
     *
     * getTestIdIfEnabled
     *
     * <CELL Folding only>
     *
     * @param testId
     * @param ignoreDataTestId boolean
     *******************************************************************/
    public String getTestIdIfEnabled(String testId, boolean ignoreDataTestId)
    {
        return mAuto.getTestIdIfEnabled(testId, ignoreDataTestId);
    }

    /**
     * Return the information regarding the rule (if available) and key details for inspection.
     *
     * @param subType   - The sub element type (PF, PL or none specified)
     * @param propertyName - The reference of the property
     * @return          - String (literal version of inspector JSON data variable)
     */
    /********************************************************************
     *
     * getInspectorData
     *
     * <CELL Fold only>
     *
     * @param subType
     * @param propertyName
     *******************************************************************/
    public String getInspectorData(String subType, String propertyName)
    {
        return this.getInspectorData(subType, propertyName, null, null);
    }

    /**
     * Return the information regarding the rule (if available) and key details for inspection.
     *
     * @param subType   - The sub element type (PF, PL or none specified)
     * @param propertyName - The reference of the property
     * @param className -- override the Target className for inspection
     * @return          - String (literal version of inspector JSON data variable)
     */
    public String getInspectorData(String subType, String propertyName, String className)
    {
        return this.getInspectorData(subType, propertyName, className, null);
    }

    /**
     * Return the information regarding the rule (if available) and key details for inspection.
     *
     * @param subType   - The sub element type (PF, PL or none specified)
     * @param propertyName - The reference of the property
     * @param className -- override the Target className for inspection
     * @param pgReference -- override the Target pgReference for inspection
     * @return          - String (literal version of inspector JSON data variable)
     */
    public String getInspectorData(String subType, String propertyName, String className, String pgReference)
    {
        return this.getAdditionalInspectorData("Cell", subType, propertyName, null, null, className, pgReference );

    }

    /**
     * Return the information regarding the rule (if available) and key details for inspection. -- Targeted toward Direct models
     *
     * @param subType   - The sub element type (PF, PL or none specified)
     * @param propertyName - The reference of the property
     * @return          - String (literal version of inspector JSON data variable)
     */
    public String getInspectorDataDynamic(String subType, String propertyName)
    {
    	return getInspectorDataDynamic(subType, propertyName, null);
    }

    /**
     * Return the information regarding the rule (if available) and key details for inspection. -- Targeted toward Direct models
     *
     * @param subType   - The sub element type (PF, PL or none specified)
     * @param propertyName - The reference of the property
     * @param pgReference -- override the Target pgReference for inspection
     * @return          - String (literal version of inspector JSON data variable)
     */
    public String getInspectorDataDynamic(String subType, String propertyName, String pgReference)
    {
    	String className = "";

    	ClipboardPage pg = mTools.getStepPage();
        if( pg != null )
        {
        	className =  pg.getString(".pxObjClass");

        	try
        	{
        		if (! "SUB_SECTION".equals(subType) && isValidCellProperty(propertyName))
        		{
        			ClipboardProperty prop = pg.getIfPresent(propertyName);
        			if (prop!= null){
        				ClipboardPage pgParent = prop.getParentPage();
        				if( pgParent != null  )
        				{
        					className = pgParent.getString(".pxObjClass");
        				}
        			}
        		}

        	}catch( Exception e)
        	{
        		mTools.getStepStatus().backoutWorst();
        	}
        }

    	return this.getAdditionalInspectorData("Cell", subType, propertyName, null, null, className, pgReference);
    }

    /**
     * A cell property reference is usable when it is non-empty and contains no '/'.
     * @param sPropRef
     * @return
     */
    /********************************************************************
     *
     * isValidCellProperty
     *
     *
     * @param sPropRef
     *******************************************************************/
    private boolean isValidCellProperty(String sPropRef){
    	if (sPropRef != null && sPropRef.length() > 0 && sPropRef.indexOf('/') < 0){
    		return true;
    	}
    	return false;
    }
    /**
     * Returns the JSON to be used as inspector data for the Cell folding elements.
     * @param type
     * @param subType
     * @param aReference
     * @param ruleName
     * @param objClass
     * @param applyTo
     * @param pgReference
     * @return
     */
    /********************************************************************
     *
     * getAdditionalInspectorData
     *
     * @param type
     * @param subType
     * @param aReference
     * @param ruleName
     * @param objClass
     * @param applyTo
     * @param pgReference
     *******************************************************************/
    private String getAdditionalInspectorData(String type, String subType, String aReference, String ruleName, String objClass, String applyTo, String pgReference)
    {
        // Need to add the declarative properties
        HashMap hAdditionalJSON = new HashMap();

        //dont put the pgReference into the map unless its changed/set.
        if (pgReference != null){
        	hAdditionalJSON.put("pgRef", pgReference);
        }

        try {
        	if (! "SUB_SECTION".equals(subType) && isValidCellProperty(aReference))
        	{

        		// get the actual top-level page being rendered (this will basically be also used to find out whether the inspector data is for a declarative model)....
        		if ( (mTools != null) && (mAuto != null) && (mAuto.isInspectMode() || mAuto.isFunctionalTestingEnabled()) )
        		{
        			ClipboardPage pgStepPage = mTools.getStepPage();
        			if( (pgStepPage!=null) &&(pgStepPage.getTopLevelPage() != null) && pgStepPage.getIfPresent(aReference) != null && mTools.getInfEngUtils() != null)
        			{
        				//Derived Page Related Code
        				String sTopPageClass  = pgStepPage.getTopLevelPage().getClassName();
        				String sPropName = pgStepPage.getProperty(aReference).getName();

        				// if target page class HAS declarative model , let's fix the top page and topPageClass for inspector...
        				if (( sTopPageClass!= null && sPropName != null && applyTo != null
        					) && !("".equals(sTopPageClass) || "".equals(sPropName) || "".equals(applyTo)
        					) && mTools.getInfEngUtils().getTrackingInfoForTargetProperty(sTopPageClass, applyTo, sPropName) != null )
        				{
        					String sTopPageName = pgStepPage.getTopLevelPage().getReference();
        					if (sTopPageName != null){
        						hAdditionalJSON.put("declarative", "true");
        						hAdditionalJSON.put("topPage",sTopPageName);
        						hAdditionalJSON.put("topPageClass", sTopPageClass);
        					}
        				}
        			}
        		}
        	}
        }catch (java.lang.Throwable e)
        {
        	/* intentionally ignore to not break inspector/test frameowork */
        }

        // get the data, passing in additional data collected above.
        return mAuto.getInpectorDataIfEnabled(
                    "Cell",
                    subType,
                    aReference,
                    ruleName,
                    objClass,
                    applyTo,
                    hAdditionalJSON );
    }

    /**
     * Release runtime resources
     */
    /********************************************************************
     *
     * clean
     *
     *
     *******************************************************************/
    public void clean()
    {
        // Just a clear to make sure all references are null
        mTools = null;
        mAuto = null;

        // Release the references held by the control runtime as well
        if (mControl!=null)
        	mControl.clean();
    }

    /********************************************************************
     *
     * beginCell
     *
     *
     * @param cellPrefix
     * @param UIMetaData
     * @param paramData
     * @param classStyles
     * @param inlineStyles
     * @param bStyleContainsJSP
     * @param strWhenCondition
     *******************************************************************/
    public void beginCell(String cellPrefix,   String UIMetaData, String paramData, String classStyles, String inlineStyles, boolean bStyleContainsJSP, String strWhenCondition)
    {
		if (!strWhenCondition.equals("") && !mAuto.evaluateWhen(strWhenCondition, null, true ))
		{
			// @INV Invisible cells have width = 0?
			inlineStyles = "height:0px;border-color:transparent !important;" + inlineStyles;

		}
		mTools.appendString("<");
		mTools.appendString(cellPrefix);
		mTools.appendString(" ");
		mTools.appendString(UIMetaData);
		mTools.appendString(" ");
		mTools.appendString(paramData);
		if (!classStyles.equals(""))
		{
		    mTools.appendString(" class='");
		    classStyles = classStyles.replaceAll("&quot;", "");
		    mTools.appendString(classStyles+ "'");
		}
		// When the styles contain a JSP command, the style attribute and the
		// closing '>' of the tag are left to the caller.
		if (!bStyleContainsJSP)
		{
			if (!inlineStyles.equals(""))
			{
			    mTools.appendString(" style='");
			    mTools.appendCSF(inlineStyles);
			    mTools.appendString("'");
			}
		    mTools.appendString(">");
		}
	}

    /**
     * Ends a Cell
     * @param cellPrefix  The prefix String (typically 'cell')
     */
    /********************************************************************
     *
     * endCell
     *
     *
     * @param cellPrefix
     *******************************************************************/
    public void endCell(String cellPrefix)
    {

        mTools.appendString("</");
        mTools.appendString(cellPrefix);
        mTools.appendString(">");
    }

    /**
     * To set the default value if it is RO depending on readOnlyWhen condition
     * @param isReadOnly        Whether the cell is readOnly.
     * @param strReadOnlyWhen   ReadOnlyWhen condition.
     * @param propertyName      The name for the property to set the value into.
     * @param propertyValue     The value to assign to the property.
     */
    /********************************************************************
     *
     * setCellDefaultValue
     *
     *
     * @param isReadOnly
     * @param strReadOnlyWhen
     * @param propertyName
     * @param propertyValue
     *******************************************************************/
    public void setCellDefaultValue(boolean isReadOnly, String strReadOnlyWhen, String propertyName, Object propertyValue)
    {
        if(isReadOnly)
        {
            if(! mAuto.evaluateWhen(strReadOnlyWhen, null, true))
            {
                // Set the value of input field if it is empty
                setDefaultValue(propertyName, propertyValue);
            }
        }
        else
        {
        	// Set the value of input field if it is empty
        	setDefaultValue(propertyName, propertyValue);
        }
    }

    /**
     * To set the default value of in input field if it is empty
     * @param propertyName      The name for the property to set the value into.
     * @param propertyValue     The value to assign to the property.
     */
    /********************************************************************
     *
     * setDefaultValue
     *
     *
     * @param propertyName
     * @param propertyValue
     *******************************************************************/
    private  void setDefaultValue(String propertyName, Object propertyValue)
    {
    	String cond = propertyName + "==\"\"";
    	if(mAuto.evaluateWhen(cond, null, true))
    	{
    		mTools.getProperty(propertyName).setValue(propertyValue.toString());
    	}
    }

    /********************************************************************
     *
     * beginCellWhen
     *
     *
     * @param cellPrefix
     * @param UIMetaData
     * @param paramData
     * @param classStyles
     * @param inlineStyles
     * @param bStyleContainsJSP
     * @param compiledWhenCond
     * @param strWhenCondition
     *******************************************************************/
    public void beginCellWhen(String cellPrefix,   String UIMetaData, String paramData
            , String classStyles, String inlineStyles, boolean bStyleContainsJSP, String compiledWhenCond, String strWhenCondition)
    {
		if (!strWhenCondition.equals(""))
        {
            boolean ret = mAuto.handleEvaluateWhen(compiledWhenCond, strWhenCondition, "Cell", "Visible");
            if (!ret)
            {
                // @INV Invisible cells have width = 0?
                inlineStyles = "height:0px;border-color:transparent !important;" + inlineStyles;
            }
        }
        StringBuilder sb = new StringBuilder();
        sb.append("<").append(cellPrefix).append(" ").append(UIMetaData).append(" ").append(paramData);
		if (!classStyles.equals(""))
		{
            sb.append(" class='");
            StringBuilder newClassStyles = new StringBuilder(); // copy the class styles, skipping each "&quot" sequence
            for (int i = 0; i < classStyles.length(); i++)
            {
                if (i + 4 < classStyles.length() && classStyles.charAt(i) == '&' && classStyles
                        .charAt(i + 1) == 'q' && classStyles.charAt(i + 2) == 'u' && classStyles
                        .charAt(i + 3) == 'o' && classStyles.charAt(i + 4) == 't')
                {
                    i += 4;
                }
                else
                {
                    newClassStyles.append(classStyles.charAt(i));
                }
            }
            sb.append(newClassStyles).append("'");

		}
		// When the styles contain a JSP command, the style attribute and the
		// closing '>' of the tag are left to the caller.
		if (!bStyleContainsJSP)
		{
			if (!inlineStyles.equals(""))
			{
				sb.append(" style='").append(inlineStyles).append("'");
			}
			sb.append(">");
		}

	 mTools.appendString(sb.toString());
	}

    /********************************************************************
     *
     * setCellDefaultValueWhen
     *
     *
     * @param isReadOnly
     * @param compiledReadOnlyWhen
     * @param strReadOnlyWhen
     * @param propertyName
     * @param propertyValue
     *******************************************************************/
    public void setCellDefaultValueWhen(boolean isReadOnly, String compiledReadOnlyWhen, String strReadOnlyWhen, String propertyName, Object propertyValue)
    {
        if(isReadOnly)
        {
            if(! mAuto.handleEvaluateWhen(compiledReadOnlyWhen, strReadOnlyWhen, "Cell", "active"))
            {
                // Set the value of input field if it is empty
                setDefaultValue(propertyName, propertyValue);
            }
        }
        else
        {
            // Set the value of input field if it is empty
            setDefaultValue(propertyName, propertyValue);
        }
    }

    /********************************************************************
     *
     * setDefaultValueWhen
     *
     *
     * @param propertyName
     * @param propertyValue
     *******************************************************************/
    private  void setDefaultValueWhen(String propertyName, Object propertyValue)
    {
    	String cond = propertyName + "==\"\"";
    	if(mAuto.evaluateCompiledWhen(cond))
    	{
    		mTools.getProperty(propertyName).setValue(propertyValue.toString());
    	}
    }


}
