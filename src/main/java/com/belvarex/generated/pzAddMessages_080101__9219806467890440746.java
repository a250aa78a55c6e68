package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.StreamBuilderToolKit;

/**
 * <code>pzAddMessages_080101__9219806467890440746</code> -
 * Rule-Utility-Function PZCONTROL pzAddMessages
 */
public class pzAddMessages_080101__9219806467890440746 extends
		pega_uiengine_pzcontrol implements Function {

	// Set up logging for this class
	private final static LogHelper oLog = new LogHelper(
			pega_uiengine_pzcontrol.class);

	/**
	 * Sole method in the function interface. Routes it into the static code.
	 * 
	 * @param aArgs
	 *            the arguments (appropriate for this rule)
	 * 
	 * @return always null
	 */
	public Object invoke(Object[] aArgs) throws java.lang.Exception {
		// The arguments are the toolkit, the layout format type and isReadOnly, cast in that
		// order.
		pzAddMessages08_01_01((StreamBuilderToolKit) aArgs[0],
				(java.lang.String) aArgs[1], (java.lang.String) aArgs[2]);
		return null;
	}

	/**
	 * The handler for the static method being used to display the error
	 * message.
	 * 
	 * @param tools
	 *            The toolkit of this control
	 * 
	 * @param layoutFormatType
	 *            The layout format; "SIMPLELAYOUT" writes one span per message
	 * 
	 * @param isReadOnly
	 *            "true" if the control is read-only
	 */
	@SuppressWarnings("unused")
	public static final void pzAddMessages08_01_01(
			StreamBuilderToolKit tools, java.lang.String layoutFormatType,
			java.lang.String isReadOnly) {

		String sMessageArray[];
		String sItem = null;
		String sMessage = "";
		String sErrorDivStyle = null, sErrorSpanStyle = null;

		// write nothing unless there is an active property that has messages,
		// or that is bad while not read-only
		if ((tools.getActive() == null)
				|| ((tools.getActive().getMessageCount() <= 0) && ("true"
						.equals(isReadOnly) || !tools.getActive().isBad()))) {
			// Nothing is written when there is no active property, or when it has no messages and
			// is read-only or not bad.
			return;
		}

		// The message may have newline(s) character in it.
		// So, we have to expand it and write out the message behind.
		sItem = tools.getActive().getMessages();
		// Each line is localized separately, then the lines are joined again with newlines.
		sMessageArray = sItem.split("\\n");
		for (String sPropmessage : sMessageArray) {
			if (sMessage != "") {
				sMessage += "\n";
			}
			sMessage += tools
					.getLocalizedTextForString("pxRequestor.pyMessageLabel",
							sPropmessage);
		}
		// The split is done again because localized text may itself contain newlines. One
		// SIMPLELAYOUT span is written per resulting line.
		sMessageArray = sMessage.split("\\n");
		boolean bIsPortal = tools.getRequestor().getTypeName()
				.equalsIgnoreCase("PORTAL");
		boolean bIsErrorText = "ERRORTEXT".equals(tools.getSaveValue("FieldError"));
		// A portal requestor gets empty classes. FieldError "ERRORTEXT" gets the input-error
		// classes, and everything else gets the icon classes.
		if (bIsPortal) {
			sErrorDivStyle = "";
			sErrorSpanStyle = "";
		} 
		else if(bIsErrorText){
			sErrorDivStyle = "inputErrorDiv";
			sErrorSpanStyle ="inputError";
		}
		else {
			sErrorDivStyle = "iconErrorDiv";
			sErrorSpanStyle ="iconError";
		}
		// Write the error div holding the message span(s)
		tools.appendString("<div id=\"");
		// The div id is the entry handle followed by "Error".
		tools.appendString(tools.getActive().getEntryHandle());
		if("SIMPLELAYOUT".equalsIgnoreCase(layoutFormatType)){
			sErrorDivStyle+=" dynamic-icon-error-div";
			sErrorSpanStyle+=" dynamic-icon-error";
			tools.appendString("Error\" class=\""+sErrorDivStyle+"\">");
			for(int i=0; i<sMessageArray.length; i++){
				tools.appendString("<span class=\""+sErrorSpanStyle+"\" errId=\"\" data-dl=\"1\" id=\"BelvaRexErrorFlag\" role=\"alert\" aria-live=\"assertive\" aria-relevant=\"text\" aria-atomic=\"true\">");
				tools.appendCSF(sMessageArray[i]);
				tools.appendString("</span>");
			}
		} else {
			// In this layout the whole message goes into the span's title attribute. The visible
			// text is written only for ERRORTEXT, and a portal gets an "x" glyph instead.
			tools.appendString("Error\" class=\""+sErrorDivStyle+"\" style=\"display:block;\">"
					+"<span class=\""+sErrorSpanStyle+"\" errId=\"\" role=\"alert\" aria-live=\"assertive\" aria-relevant=\"text\" aria-atomic=\"true\" title=\"");
					
			tools.appendCSF(sMessage);		
			tools.appendString("\" id=\"BelvaRexErrorFlag\">");	
			if (bIsPortal) {
				tools.appendString("<b style=\"font-family: wingdings;color:red;cursor:hand\">x</b>");
			}
			else if(bIsErrorText){
				tools.appendCSF(sMessage);		
			}
			tools.appendString("</span>");
				
		 }
			// Closes the div in both layouts.
			tools.appendString("</div>");
	}

	private static final String[] pzMetadataString = {
			"pzAddMessages",
			"RULE-UTILITY-FUNCTION PZCONTROL PZADDMESSAGES--(STREAMBUILDERTOOLKIT,STRING,STRING) #20180713T133344.737 GMT",
			"08-01-01", "20180713T133344.737 GMT", "Pega-UIEngine", "Final" };

	public final String[] pzGetMetaData() {

		return (pzMetadataString);

	}

	public static String[] getRuleSetForUnqualifiedVersion() {
		return (new String[] { pzMetadataString[4], pzMetadataString[2] });
	}

}
